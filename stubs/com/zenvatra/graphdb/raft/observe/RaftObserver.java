// Stand-in for the Raft cluster's listener of cluster changes.
package com.zenvatra.graphdb.raft.observe;

import com.zenvatra.graphdb.raft.NodeState;

public interface RaftObserver {
    void update(NodeState state);

    void update(String leaderRpcAddress, String leaderHttpAddress);

    void update(long term);

    void nodeAdded(String rpcAddress, String httpAddress);

    void nodeRemoved(String rpcAddress, String httpAddress);
}
