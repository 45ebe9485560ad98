// Stand-in for the SOML library's validation report.
package com.zenvatra.models.extensions;

import java.util.ArrayList;
import java.util.List;

public class OperationResponse {
    private final List<OperationMessage> errors = new ArrayList<>();
    private final List<OperationMessage> warnings = new ArrayList<>();

    public void addError(String message) {
        errors.add(new OperationMessage(message));
    }

    public void addWarning(String message) {
        warnings.add(new OperationMessage(message));
    }

    public boolean isValid() {
        return errors.isEmpty();
    }

    public List<OperationMessage> getErrors() {
        return errors;
    }

    public List<OperationMessage> getWarnings() {
        return warnings;
    }

    public static class OperationMessage {
        private final String message;

        public OperationMessage(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
