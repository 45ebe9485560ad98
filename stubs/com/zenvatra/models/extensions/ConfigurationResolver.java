// Stand-in for the SOML library's configuration lookup hook.
package com.zenvatra.models.extensions;

public interface ConfigurationResolver {
    <T> T resolve(String key, Class<T> type, T defaultValue);
}
