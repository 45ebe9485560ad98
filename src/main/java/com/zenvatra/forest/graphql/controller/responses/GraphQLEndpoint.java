/*
 * A listing row for one endpoint. Only the id is fixed at construction; every other field starts
 * at its Java default (false, null or 0) until a setter fills it. Because the flags and counts are
 * primitives, an unfilled count reads as 0 and an unfilled flag as false, so a reader cannot tell
 * "not filled" from a real zero or false. GraphQLEndpointReport extends it with options and
 * message texts.
 */
package com.zenvatra.forest.graphql.controller.responses;

/**
 * An endpoint of a repository as it is listed.
 */
public class GraphQLEndpoint {

    private final String id;
    private boolean active;
    private boolean isDefault;
    private String label;
    private String description;
    private String lastModified;
    /**
     * The counts are ints that start at 0; the setters accept any int, negative values included.
     */
    private int objectsCount;
    private int propertiesCount;
    /**
     * warnings and errors hold counts only; the message texts live in the report's
     * ValidationMessages.
     */
    private int warnings;
    private int errors;
    /**
     * Kept as a plain string; in the service tests an endpoint created by upload reads "upload".
     */
    private String endpointCreationType;

    public GraphQLEndpoint(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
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

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public int getObjectsCount() {
        return objectsCount;
    }

    public void setObjectsCount(int objectsCount) {
        this.objectsCount = objectsCount;
    }

    public int getPropertiesCount() {
        return propertiesCount;
    }

    public void setPropertiesCount(int propertiesCount) {
        this.propertiesCount = propertiesCount;
    }

    public int getWarnings() {
        return warnings;
    }

    public void setWarnings(int warnings) {
        this.warnings = warnings;
    }

    public int getErrors() {
        return errors;
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }

    public String getEndpointCreationType() {
        return endpointCreationType;
    }

    public void setEndpointCreationType(String endpointCreationType) {
        this.endpointCreationType = endpointCreationType;
    }
}
