// Stand-in for the database engine's plug-in hook for updates of chosen predicates.
package com.zenvatra.trree.sdk;

public interface UpdateInterpreter {

    long[] getPredicatesToListenFor();

    boolean interpretUpdate(long subject, long predicate, long object, long context, boolean isAddition,
                            boolean isExplicit, PluginConnection pluginConnection);
}
