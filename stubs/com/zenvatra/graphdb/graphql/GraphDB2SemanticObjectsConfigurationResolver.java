// Stand-in for the database server's resolver of SOML library settings from its configuration.
package com.zenvatra.graphdb.graphql;

import com.zenvatra.graphdb.Config;
import com.zenvatra.models.extensions.ConfigurationResolver;

public enum GraphDB2SemanticObjectsConfigurationResolver implements ConfigurationResolver {
    INSTANCE;

    @Override
    public <T> T resolve(String key, Class<T> type, T defaultValue) {
        String value = Config.getProperty(key, null);
        if (value == null) {
            return defaultValue;
        }
        if (type == Boolean.class) {
            return type.cast(Boolean.valueOf(value));
        }
        if (type == Integer.class) {
            return type.cast(Integer.valueOf(value));
        }
        return type.cast(value);
    }
}
