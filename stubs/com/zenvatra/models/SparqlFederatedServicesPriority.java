// Stand-in for the SOML library's federated services priority.
package com.zenvatra.models;

public enum SparqlFederatedServicesPriority {
    MODEL_FIRST("model"),
    CONFIG_FIRST("config");

    private final String code;

    SparqlFederatedServicesPriority(String code) {
        this.code = code;
    }

    public static SparqlFederatedServicesPriority fromCode(String code) {
        for (SparqlFederatedServicesPriority priority : values()) {
            if (priority.code.equals(code)) {
                return priority;
            }
        }
        throw new IllegalArgumentException("Unknown SPARQL federated services priority: " + code);
    }

    @Override
    public String toString() {
        return code;
    }
}
