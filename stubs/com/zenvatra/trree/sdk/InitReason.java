// Stand-in for the database engine's reason of a plug-in start.
package com.zenvatra.trree.sdk;

public enum InitReason {
    DEFAULT
}
