// Stand-in for the database engine's dictionary of values and their entity ids (0 = none).
package com.zenvatra.trree.sdk;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.rdf4j.model.Value;

public class Entities {

    public enum Scope {
        DEFAULT
    }

    private final Map<Value, Long> ids = new HashMap<>();
    private final Map<Long, Value> values = new HashMap<>();

    public synchronized long put(Value value, Scope scope) {
        return ids.computeIfAbsent(value, v -> {
            long id = ids.size() + 1L;
            values.put(id, v);
            return id;
        });
    }

    public synchronized Value get(long id) {
        return values.get(id);
    }
}
