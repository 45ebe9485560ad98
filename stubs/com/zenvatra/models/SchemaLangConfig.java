// Stand-in for the SOML library's lang config.
package com.zenvatra.models;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class SchemaLangConfig {
    private String fetch;
    private String validate;
    private String implicit;
    private String defaultNameFetch;
    private Boolean appendDefaultNameFetch;

    static SchemaLangConfig fromMap(Map<?, ?> map) {
        SchemaLangConfig lang = new SchemaLangConfig();
        lang.fetch = Objects.toString(map.get("fetch"), null);
        lang.validate = Objects.toString(map.get("validate"), null);
        lang.implicit = Objects.toString(map.get("implicit"), null);
        lang.defaultNameFetch = Objects.toString(map.get("defaultNameFetch"), null);
        lang.setAppendDefaultNameFetch(Objects.toString(map.get("appendDefaultNameFetch"), null));
        return lang;
    }

    /**
     * The non-null fields by their YAML keys.
     */
    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("fetch", fetch);
        map.put("validate", validate);
        map.put("implicit", implicit);
        map.put("defaultNameFetch", defaultNameFetch);
        map.put("appendDefaultNameFetch", appendDefaultNameFetch);
        map.values().removeIf(Objects::isNull);
        return map;
    }

    public String getFetch() {
        return fetch;
    }

    public void setFetch(String fetch) {
        this.fetch = fetch;
    }

    public String getValidate() {
        return validate;
    }

    public void setValidate(String validate) {
        this.validate = validate;
    }

    public String getImplicit() {
        return implicit;
    }

    public void setImplicit(String implicit) {
        this.implicit = implicit;
    }

    public String getDefaultNameFetch() {
        return defaultNameFetch;
    }

    public void setDefaultNameFetch(String defaultNameFetch) {
        this.defaultNameFetch = defaultNameFetch;
    }

    public Boolean isAppendDefaultNameFetch() {
        return appendDefaultNameFetch;
    }

    public void setAppendDefaultNameFetch(String value) {
        appendDefaultNameFetch = value == null ? null : Boolean.valueOf(value);
    }
}
