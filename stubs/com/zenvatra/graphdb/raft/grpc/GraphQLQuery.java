// Stand-in for the cluster's protobuf message of a GraphQL query.
package com.zenvatra.graphdb.raft.grpc;

/**
 * No equals: compares by identity, unlike protobuf messages, which are equal by field values.
 */
public final class GraphQLQuery {
    private final String repository;
    private final String query;
    private final String trackAlias;

    private GraphQLQuery(Builder builder) {
        repository = builder.repository;
        query = builder.query;
        trackAlias = builder.trackAlias;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(GraphQLQuery prototype) {
        return newBuilder().setRepository(prototype.repository).setQuery(prototype.query).setTrackAlias(prototype.trackAlias);
    }

    public String getRepository() {
        return repository;
    }

    public String getQuery() {
        return query;
    }

    public String getTrackAlias() {
        return trackAlias;
    }

    public static final class Builder {
        private String repository = "";
        private String query = "";
        private String trackAlias = "";

        /**
         * These setters store null, where generated protobuf setters throw NullPointerException.
         */
        public Builder setRepository(String repository) {
            this.repository = repository;
            return this;
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder setTrackAlias(String trackAlias) {
            this.trackAlias = trackAlias;
            return this;
        }

        public GraphQLQuery build() {
            return new GraphQLQuery(this);
        }
    }
}
