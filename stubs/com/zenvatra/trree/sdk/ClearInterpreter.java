// Stand-in for the database engine's plug-in hook around a clear (context 0 = all).
package com.zenvatra.trree.sdk;

public interface ClearInterpreter {

    void beforeClear(long context, PluginConnection pluginConnection);

    void afterClear(long context, PluginConnection pluginConnection);
}
