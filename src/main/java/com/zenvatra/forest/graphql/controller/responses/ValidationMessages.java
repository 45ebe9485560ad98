/*
 * Holds a warning list and an error list as given, without copying. Either may be null; the
 * service tests expect a null error list after a report is confirmed.
 */
package com.zenvatra.forest.graphql.controller.responses;

import java.util.List;

public class ValidationMessages {

    private final List<String> warnings;
    private final List<String> errors;

    public ValidationMessages(List<String> warnings, List<String> errors) {
        this.warnings = warnings;
        this.errors = errors;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public List<String> getErrors() {
        return errors;
    }
}
