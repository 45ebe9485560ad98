// Stand-in for the SOML library's stored endpoint: a schema with its state and messages.
package com.zenvatra.metamodel.storage;

import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SchemaEntity {

    private String schemaId;
    private String originalDefinition;
    private Boolean active;
    private String label;
    private String description;
    private Long lastModified;
    private int objectsCount;
    private int propertiesCount;
    private int warnings;
    private int errors;
    private List<String> warningsMessage;
    private List<String> errorsMessage;
    private String endpointCreationType;

    /**
     * A new, active endpoint of the schema, with the messages of its validation if there was one.
     */
    public static SchemaEntity createSchemaEntity(String yaml, SomlSchema schema, OperationResponse response,
                                                  String creationType) {
        SchemaEntity entity = new SchemaEntity();
        entity.schemaId = schema.getId();
        entity.originalDefinition = yaml;
        entity.setSomlSchema(schema);
        entity.active = true;
        entity.endpointCreationType = creationType;
        if (response != null) {
            entity.warningsMessage = response.getWarnings().stream().map(Object::toString).toList();
            entity.errorsMessage = response.getErrors().stream().map(Object::toString).toList();
            entity.warnings = entity.warningsMessage.size();
            entity.errors = entity.errorsMessage.size();
        }
        return entity;
    }

    public String getSchemaId() {
        return schemaId;
    }

    /**
     * Gives the endpoint another id; the storage moves it there when it is updated.
     */
    public void overrideSchemaId(String schemaId) {
        this.schemaId = schemaId;
    }

    public String getOriginalDefinition() {
        return originalDefinition;
    }

    public void setOriginalDefinition(String originalDefinition) {
        this.originalDefinition = originalDefinition;
    }

    /**
     * Counts the schema's objects and its distinct properties.
     */
    public void setSomlSchema(SomlSchema somlSchema) {
        Set<String> properties = new HashSet<>(somlSchema.getProperties().keySet());
        for (Map<String, Object> object : somlSchema.getObjects().values()) {
            if (object != null && object.get("props") instanceof Map<?, ?> props) {
                props.keySet().forEach(name -> properties.add(name.toString()));
            }
        }
        objectsCount = somlSchema.getObjects().size();
        propertiesCount = properties.size();
    }

    public Boolean getActive() {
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

    public Long getLastModified() {
        return lastModified;
    }

    public void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }

    public int getObjectsCount() {
        return objectsCount;
    }

    public int getPropertiesCount() {
        return propertiesCount;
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

    public List<String> getWarningsMessage() {
        return warningsMessage;
    }

    public void setWarningsMessage(List<String> warningsMessage) {
        this.warningsMessage = warningsMessage;
    }

    public List<String> getErrorsMessage() {
        return errorsMessage;
    }

    public void setErrorsMessage(List<String> errorsMessage) {
        this.errorsMessage = errorsMessage;
    }

    public String getEndpointCreationType() {
        return endpointCreationType;
    }

    public void setEndpointCreationType(String endpointCreationType) {
        this.endpointCreationType = endpointCreationType;
    }
}
