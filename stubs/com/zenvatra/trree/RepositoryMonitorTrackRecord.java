// Stand-in for the database engine's record of a running operation.
package com.zenvatra.trree;

public interface RepositoryMonitorTrackRecord {

    enum Type {
        QUERY, UPDATE, GRAPHQL
    }

    String getTrackAlias();

    Type getType();
}
