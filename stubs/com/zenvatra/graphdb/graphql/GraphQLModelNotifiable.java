// Stand-in for the database server's listener of GraphQL schema changes in a repository.
package com.zenvatra.graphdb.graphql;

public interface GraphQLModelNotifiable {

    void clearAll();

    void clear(String context);

    void defaultSchemaRemoved();

    void schemaChanged(String body, boolean added);

    void endpointActivated(String somlId);

    void endpointDeactivated(String somlId);

    void shutdown();
}
