// Stand-in for the cluster's protobuf message naming a tracked query.
package com.zenvatra.graphdb.raft.grpc;

public final class TrackRecordData {
    private final String repoId;
    private final String trackAlias;

    private TrackRecordData(Builder builder) {
        repoId = builder.repoId;
        trackAlias = builder.trackAlias;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getRepoId() {
        return repoId;
    }

    public String getTrackAlias() {
        return trackAlias;
    }

    public static final class Builder {
        private String repoId = "";
        private String trackAlias = "";

        /**
         * Stores null, where a generated protobuf setter throws NullPointerException.
         */
        public Builder setRepoId(String repoId) {
            this.repoId = repoId;
            return this;
        }

        public Builder setTrackAlias(String trackAlias) {
            this.trackAlias = trackAlias;
            return this;
        }

        public TrackRecordData build() {
            return new TrackRecordData(this);
        }
    }
}
