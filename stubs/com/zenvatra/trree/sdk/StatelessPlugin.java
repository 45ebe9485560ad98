// Stand-in for the database engine's mark of a plug-in that keeps no state in the repository.
package com.zenvatra.trree.sdk;

public interface StatelessPlugin {
}
