// Stand-in for the SOML library's schema validator.
package com.zenvatra.validator;

import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.ValidatingException;
import com.zenvatra.models.extensions.OperationResponse;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SomlSchemaValidator {
    private static final Set<String> SCALARS = Set.of("string", "langString", "stringOrLangString", "boolean", "int",
            "integer", "long", "float", "double", "decimal", "date", "dateTime", "time", "ID", "iri");

    /**
     * Property ranges must be scalars or defined objects (errors); objects need properties (warnings).
     *
     * @throws ValidatingException with the report when it has errors
     */
    public OperationResponse validateSchema(SomlSchema schema) {
        OperationResponse report = new OperationResponse();
        Map<String, Map<String, Object>> objects = schema.getObjects();
        objects.forEach((object, definition) -> {
            if (definition == null || !(definition.get("props") instanceof Map<?, ?> props) || props.isEmpty()) {
                report.addWarning("Object " + object + " has no properties");
                return;
            }
            props.forEach((property, own) -> {
                String name = Objects.toString(schema.getPropertyAttribute(own, property.toString(), "range"), "string");
                if (!SCALARS.contains(name) && !objects.containsKey(name)) {
                    report.addError("Object " + object + ", property " + property + ": unknown range " + name);
                }
            });
        });
        if (!report.isValid()) {
            throw new ValidatingException(report);
        }
        return report;
    }
}
