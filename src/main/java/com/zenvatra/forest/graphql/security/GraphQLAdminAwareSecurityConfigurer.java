/*
 * Decides the role check from the administrator flag alone: an admin passes, and every other
 * context fails here whatever roles it holds.
 */
package com.zenvatra.forest.graphql.security;

import com.zenvatra.graphdb.graphql.GraphQLSecurityConfigurer;
import com.zenvatra.rbac.SecurityContext;

/**
 * Lets an administrator pass the endpoints' role checks.
 */
public class GraphQLAdminAwareSecurityConfigurer implements GraphQLSecurityConfigurer {

  @Override
  public boolean passesRbac(SecurityContext securityContext) {
    return securityContext.isAdmin();
  }
}
