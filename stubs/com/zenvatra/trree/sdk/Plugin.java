// Stand-in for the database engine's plug-in interface.
package com.zenvatra.trree.sdk;

public interface Plugin {

    String getName();
}
