// Stand-in for the Raft cluster's node roles.
package com.zenvatra.graphdb.raft;

public enum NodeState { LEADER, FOLLOWER, CANDIDATE }
