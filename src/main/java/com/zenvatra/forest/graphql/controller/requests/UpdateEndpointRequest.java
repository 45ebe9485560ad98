/*
 * Carries an endpoint edit: a new id, the active and default flags, a label, a description and an
 * option set. Each is held as an object so that a missing value differs from false. Nothing here
 * validates values, and the getters return exactly what was set.
 */
package com.zenvatra.forest.graphql.controller.requests;

/**
 * Changes to an endpoint; a null field is left as it is.
 */
public class UpdateEndpointRequest {

    private String id;
    private Boolean active;
    private String label;
    private String description;
    private EndpointOptions options;
    private Boolean isDefault;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the boxed Boolean, so unboxing it directly throws NullPointerException when the
     * field was never set.
     */
    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public EndpointOptions getOptions() {
        return options;
    }

    public void setOptions(EndpointOptions options) {
        this.options = options;
    }

    /**
     * Like isActive, this is null when unset, so check it before unboxing.
     */
    public Boolean isDefault() {
        return isDefault;
    }

    public void setDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }
}
