// Stand-in for the SOML library's schema id validator.
package com.zenvatra.validator;

import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;

public class SomlIdValidator {

    public OperationResponse validate(SomlSchema schema) {
        OperationResponse report = new OperationResponse();
        String id = schema.getId();
        if (id == null || id.isBlank()) {
            report.addError("Schema id must not be blank");
        } else if (id.chars().anyMatch(Character::isWhitespace)) {
            report.addError("Schema id must not contain white space: " + id);
        }
        return report;
    }
}
