// Stand-in for the SOML library's registry of thread-local state copied to SPARQL endpoint threads.
package com.zenvatra.sparql;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class SparqlEndpointRequestContext {
    private static final List<ThreadLocalStateCopier<?>> COPIERS = new CopyOnWriteArrayList<>();

    private SparqlEndpointRequestContext() {
    }

    public static <T> ThreadLocalStateCopier<T> addCopyConfig(Supplier<T> getter, Consumer<T> setter) {
        ThreadLocalStateCopier<T> copier = new ThreadLocalStateCopier<>(getter, setter);
        COPIERS.add(copier);
        return copier;
    }

    public static final class ThreadLocalStateCopier<T> {
        private final Supplier<T> getter;
        private final Consumer<T> setter;

        ThreadLocalStateCopier(Supplier<T> getter, Consumer<T> setter) {
            this.getter = getter;
            this.setter = setter;
        }
    }
}
