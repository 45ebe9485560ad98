// Stand-in for the database engine's reason of a plug-in stop.
package com.zenvatra.trree.sdk;

public enum ShutdownReason {
    DEFAULT
}
