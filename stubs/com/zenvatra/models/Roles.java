// Stand-in for the SOML library's rbac roles.
package com.zenvatra.models;

import java.util.LinkedHashMap;

public class Roles extends LinkedHashMap<String, Roles.Role> {

    /**
     * Whether the role was declared in the YAML, not added by the parser.
     */
    public boolean isTracked(String name) {
        Role role = get(name);
        return role != null && !role.synthetic;
    }

    public static class Role {
        final Object definition;
        private final boolean synthetic;

        Role(Object definition, boolean synthetic) {
            this.definition = definition;
            this.synthetic = synthetic;
        }

        public boolean isSynthetic() {
            return synthetic;
        }
    }
}
