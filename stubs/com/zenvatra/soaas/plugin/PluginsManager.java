// Stand-in for the SOML service's extension registry.
package com.zenvatra.soaas.plugin;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

public final class PluginsManager {
    private static final Map<Class<?>, Supplier<?>> CONFIGS = new ConcurrentHashMap<>();
    private static volatile Function<Class<?>, Collection<?>> beanResolver;

    private PluginsManager() {
    }

    public static <T> void addConfig(Class<T> type, Supplier<T> supplier) {
        CONFIGS.put(type, supplier);
    }

    public static void setBeanResolver(Function<Class<?>, Collection<?>> resolver) {
        beanResolver = resolver;
    }
}
