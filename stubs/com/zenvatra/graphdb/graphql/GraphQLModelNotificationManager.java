// Stand-in for the database server's hook that joins schema-change listeners to a repository.
package com.zenvatra.graphdb.graphql;

public interface GraphQLModelNotificationManager {

    void register(String repositoryId, GraphQLModelNotifiable notifiable);

    void unregister(String repositoryId, GraphQLModelNotifiable notifiable);
}
