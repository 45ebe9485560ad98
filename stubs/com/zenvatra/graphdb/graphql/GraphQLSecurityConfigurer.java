// Stand-in for the database server's hook that decides on the GraphQL endpoints' role checks.
package com.zenvatra.graphdb.graphql;

import com.zenvatra.rbac.SecurityContext;

public interface GraphQLSecurityConfigurer {

    /**
     * Whether the request of this security context passes the endpoints' role checks.
     */
    boolean passesRbac(SecurityContext securityContext);
}
