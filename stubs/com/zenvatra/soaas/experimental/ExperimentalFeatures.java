// Stand-in for the SOML service's experimental feature switches.
package com.zenvatra.soaas.experimental;

import java.util.function.BiFunction;

public final class ExperimentalFeatures {
    private static volatile BiFunction<String, Class<?>, Object> resolver;

    private ExperimentalFeatures() {
    }

    public static void configureFeatures(BiFunction<String, Class<?>, Object> resolver) {
        ExperimentalFeatures.resolver = resolver;
    }
}
