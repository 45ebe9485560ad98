// Stand-in for the cluster's gRPC client of a remote node.
package com.zenvatra.graphdb.raft.grpc;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RpcNodeClient {
    public enum Status { IN_SYNC, OUT_OF_SYNC }

    private final String address;
    private final List<GraphQLQuery> receivedQueries = new CopyOnWriteArrayList<>();
    private final Set<String> runningAliases = ConcurrentHashMap.newKeySet();
    private volatile Status status = Status.IN_SYNC;
    private volatile long lastLogIndex;
    private volatile boolean graphQLChannelOpen;

    public RpcNodeClient(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public long getLastLogIndex() {
        return lastLogIndex;
    }

    public void setLastLogIndex(long lastLogIndex) {
        this.lastLogIndex = lastLogIndex;
    }

    public void openGraphQLChannel() {
        graphQLChannelOpen = true;
    }

    public void closeGraphQLChannel() {
        graphQLChannelOpen = false;
    }

    public boolean isGraphQLChannelOpen() {
        return graphQLChannelOpen;
    }

    /** Answers one Data naming this node and the query it ran. */
    public Iterator<Data> evaluateGraphQL(GraphQLQuery query) {
        if (!graphQLChannelOpen) {
            throw io.grpc.Status.UNAVAILABLE.withDescription("GraphQL channel of " + address + " is closed").asRuntimeException();
        }
        receivedQueries.add(query);
        if (status != Status.IN_SYNC) {
            throw io.grpc.Status.FAILED_PRECONDITION.withDescription("Node " + address + " is " + status).asRuntimeException();
        }
        if (!query.getTrackAlias().isEmpty()) {
            runningAliases.add(query.getTrackAlias());
        }
        return List.of(new Data(address, query.getQuery())).iterator();
    }

    /** True when a query with the record's alias was running; it is then aborted. */
    public boolean abortGraphQLQuery(TrackRecordData trackRecord) {
        return runningAliases.remove(trackRecord.getTrackAlias());
    }

    public List<GraphQLQuery> getReceivedQueries() {
        return receivedQueries;
    }

    public boolean isRunning(String trackAlias) {
        return runningAliases.contains(trackAlias);
    }
}
