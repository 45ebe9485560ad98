/*
 * Pairs the fixed description of one option with its present value. The descriptive fields are
 * final, while the value and the list of allowed values can be replaced after construction. The
 * copy constructor lets one template option be reused without one copy's setValue showing in
 * another.
 */
package com.zenvatra.forest.graphql.controller.responses;

import java.util.List;

/**
 * An option of an endpoint or of schema generation, with its current value. The key is the
 * option's name in the endpoint options.
 */
public class ConfigOption {

    private final String key;
    /**
     * Not final, unlike the descriptive fields, because setValue replaces it after construction.
     */
    private Object value;
    private final String label;
    private final String description;
    private final String type;
    private final boolean multiple;
    /**
     * Also replaceable, through setValues; the list reference is stored as given, with no
     * defensive copy.
     */
    private List<String> values;
    private final boolean required;
    private final String pattern;
    private final String group;
    private final boolean advanced;

    public ConfigOption(String key, Object value, String label, String description, String type, boolean multiple,
                        List<String> values, boolean required, String pattern, String group, boolean advanced) {
        this.key = key;
        this.value = value;
        this.label = label;
        this.description = description;
        this.type = type;
        this.multiple = multiple;
        this.values = values;
        this.required = required;
        this.pattern = pattern;
        this.group = group;
        this.advanced = advanced;
    }

    /**
     * A copy, so that a shared option keeps its own value.
     */
    public ConfigOption(ConfigOption other) {
        // Copies field by field, so value and values still point at the source's objects.
        // Replacing them with setValue or setValues affects only this copy, but changing the
        // elements of the shared list shows in both.
        this(other.key, other.value, other.label, other.description, other.type, other.multiple,
                other.values, other.required, other.pattern, other.group, other.advanced);
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public boolean isRequired() {
        return required;
    }

    public String getPattern() {
        return pattern;
    }

    public String getGroup() {
        return group;
    }

    public boolean isAdvanced() {
        return advanced;
    }
}
