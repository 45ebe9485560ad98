// Stand-in for the SOML library's exception carrying a validation report.
package com.zenvatra.models;

import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.OperationResponse.OperationMessage;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ValidatingException extends RuntimeException {
    private final OperationResponse report;

    public ValidatingException(String message) {
        this(report(message));
    }

    public ValidatingException(OperationResponse report) {
        this(report, null);
    }

    public ValidatingException(OperationResponse report, Throwable cause) {
        super(report.getErrors().stream().map(OperationMessage::getMessage).collect(Collectors.joining("; ")), cause);
        this.report = report;
    }

    static OperationResponse report(String error) {
        OperationResponse report = new OperationResponse();
        report.addError(error);
        return report;
    }

    public OperationResponse getValidationReport() {
        return report;
    }

    public <T> List<T> getWarningMessages(Function<OperationMessage, T> mapper) {
        return report.getWarnings().stream().map(mapper).toList();
    }

    public <T> List<T> getErrorMessages(Function<OperationMessage, T> mapper) {
        return report.getErrors().stream().map(mapper).toList();
    }
}
