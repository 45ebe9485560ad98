// Stand-in for the database engine's plug-in base class.
package com.zenvatra.trree.sdk;

public abstract class PluginBase implements Plugin {

    public void initialize(InitReason reason, PluginConnection pluginConnection) {
    }

    public void shutdown(ShutdownReason reason) {
    }
}
