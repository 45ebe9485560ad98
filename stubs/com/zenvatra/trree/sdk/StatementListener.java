// Stand-in for the database engine's plug-in hook for every added or removed statement.
package com.zenvatra.trree.sdk;

public interface StatementListener {

    boolean statementAdded(long subject, long predicate, long object, long context, boolean explicit,
                           PluginConnection pluginConnection);

    boolean statementRemoved(long subject, long predicate, long object, long context, boolean explicit,
                             PluginConnection pluginConnection);
}
