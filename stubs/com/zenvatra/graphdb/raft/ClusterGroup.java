// Stand-in for the Raft cluster's group of nodes.
package com.zenvatra.graphdb.raft;

import com.zenvatra.graphdb.raft.grpc.RpcNodeClient;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Iterates over the other nodes, in the order they were added. */
public class ClusterGroup implements Iterable<RpcNodeClient> {
    private final String currentAddress;
    private final Map<String, RpcNodeClient> nodes = new LinkedHashMap<>();
    private final TransactionLog transactionLog = new TransactionLog();

    public ClusterGroup(String currentAddress) {
        this.currentAddress = currentAddress;
    }

    public void addNode(RpcNodeClient node) {
        nodes.put(node.getAddress(), node);
    }

    public void removeNode(String address) {
        nodes.remove(address);
    }

    public RpcNodeClient getClusterRpcNode(String address) {
        return nodes.get(address);
    }

    public String getCurrentAddress() {
        return currentAddress;
    }

    public TransactionLog getTransactionLog() {
        return transactionLog;
    }

    @Override
    public Iterator<RpcNodeClient> iterator() {
        return nodes.values().iterator();
    }

    public static class TransactionLog {
        private volatile long lastValidLog;

        public long getLastValidLog() {
            return lastValidLog;
        }

        public void setLastValidLog(long lastValidLog) {
            this.lastValidLog = lastValidLog;
        }
    }
}
