// Stand-in for the SOML library's schema config section.
package com.zenvatra.models;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class Configs extends LinkedHashMap<String, Object> {

    @SuppressWarnings("unchecked")
    public Optional<Map<String, Object>> getSparqlFederatedServices() {
        return get("sparqlFederatedServices") instanceof Map<?, ?> services
                ? Optional.of((Map<String, Object>) services) : Optional.empty();
    }

    public Optional<Object> getSparqlFederatedServicesPriority() {
        return Optional.ofNullable(get("sparqlFederatedServicesPriority"));
    }

    public Optional<String> getDefaultRole() {
        return Optional.ofNullable(get("defaultRole")).map(String::valueOf);
    }
}
