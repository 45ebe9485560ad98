// Stand-in for the cluster's protobuf message of a result chunk.
package com.zenvatra.graphdb.raft.grpc;

public record Data(String node, String content) {
}
