// Stand-in for the database server's user roles.
package com.zenvatra.graphdb.security;

public enum Role {
    ROLE_ADMIN, ROLE_REPO_MANAGER, ROLE_USER
}
