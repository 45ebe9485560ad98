// Stand-in for the cluster's read consistency levels.
package com.zenvatra.graphdb.replicationcluster;

public enum LocalConsistency { NONE, LAST_COMMITTED }
