// Stand-in for the SOML library's parsed schema.
package com.zenvatra.models;

import com.zenvatra.metamodel.storage.SomlIdManager;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class SomlSchema {
    private final String yaml;
    private final Map<String, Object> document;
    private final String id;
    private final Configs config = new Configs();
    private final Rbac rbac = new Rbac();
    private boolean tracking;

    SomlSchema(String yaml, Map<String, Object> document) {
        this.yaml = yaml;
        this.document = document;
        String rawId = Objects.toString(document.get("id"), null);
        id = rawId == null || rawId.isBlank() ? rawId : SomlIdManager.INSTANCE.referenceToSomlId(rawId);
        section(document, "config").forEach((key, value) -> config.put(key,
                "lang".equals(key) && value instanceof Map<?, ?> lang ? SchemaLangConfig.fromMap(lang) : value));
        Roles roles = new Roles();
        section(section(document, "rbac"), "roles").forEach((name, role) -> roles.put(name, new Roles.Role(role, false)));
        roles.putIfAbsent(config.getDefaultRole().orElse("Default"), new Roles.Role(new LinkedHashMap<>(), true));
        rbac.setRoles(roles);
    }

    @SuppressWarnings("unchecked")
    private static <T> Map<String, T> section(Map<String, ?> map, String key) {
        return map.get(key) instanceof Map<?, ?> section ? (Map<String, T>) section : Map.of();
    }

    public String getId() {
        return id;
    }

    public Configs getConfig() {
        return config;
    }

    public Rbac getRbac() {
        return rbac;
    }

    public Map<String, Map<String, Object>> getObjects() {
        return section(document, "objects");
    }

    public Map<String, Map<String, Object>> getProperties() {
        return section(document, "properties");
    }

    /**
     * An attribute of an object's property: from its own definition, else from the shared property.
     */
    public Object getPropertyAttribute(Object own, String property, String key) {
        Object value = own instanceof Map<?, ?> map ? map.get(key) : null;
        Map<String, Object> shared = getProperties().get(property);
        return value != null || shared == null ? value : shared.get(key);
    }

    public Map<String, String> getPrefixes() {
        return section(document, "prefixes");
    }

    public void startTracking() {
        tracking = true;
    }

    /**
     * Before tracking the YAML as it came; after, the document with the current config and roles.
     */
    public String toYaml() {
        if (!tracking) {
            return yaml;
        }
        Map<String, Object> cfg = new LinkedHashMap<>();
        config.forEach((key, value) -> cfg.put(key, value instanceof SchemaLangConfig lang ? lang.toMap() : value));
        Map<String, Object> roles = new LinkedHashMap<>();
        rbac.getRoles().forEach((name, role) -> roles.put(name, role.definition));
        Map<String, Object> rbacMap = new LinkedHashMap<>(section(document, "rbac"));
        putOrRemove(rbacMap, "roles", roles);
        Map<String, Object> out = new LinkedHashMap<>(document);
        putOrRemove(out, "config", cfg);
        putOrRemove(out, "rbac", rbacMap);
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(out);
    }

    private static void putOrRemove(Map<String, Object> map, String key, Map<String, Object> value) {
        if (value.isEmpty()) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }
}
