/*
 * Turns operation messages and severity-tagged strings into error or warning responses stamped
 * with the current request id from the logging context. The two function factories read that id
 * once, when the function is built, so every message it later maps carries the same id; transform
 * reads it on each call.
 */
package com.zenvatra.forest.graphql.controller.responses;

import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.Severity;
import com.zenvatra.soaas.common.ErrorCode;
import com.zenvatra.soaas.common.WarningCode;
import com.zenvatra.soaas.common.logging.LoggingContext;

import java.util.function.Function;

import org.apache.commons.lang3.ObjectUtils;

public class ResponseMapper {

    private static final String MISSING_REQUEST_ID = "MISSING_X_REQUEST_ID";

    private ResponseMapper() {}

    public static Function<OperationResponse.OperationMessage, ErrorResponse> toErrorResponse() {
        // The id is read here rather than inside the lambda, so applying the function later or
        // elsewhere still uses this value.
        String requestId = getRequestId();
        return message -> toError(requestId, message.toString());
    }

    private static ErrorResponse toError(String requestId, String message) {
        return new ErrorResponse(requestId, ErrorCode.MALFORMED_SOML, message);
    }

    public static Function<OperationResponse.OperationMessage, WarningResponse> toWarningResponse() {
        String requestId = getRequestId();
        return message -> toWarning(requestId, message.toString());
    }

    private static WarningResponse toWarning(String requestId, String message) {
        return new WarningResponse(requestId, WarningCode.SOML_WARNINGS, message);
    }

    /**
     * WARN becomes a warning; ERROR and FATAL become errors; any other severity throws, and a null
     * severity fails in the switch.
     */
    public static ResponseMessage transform(String message, Severity messageType) {
        switch (messageType) {
            case WARN:
                return toWarning(getRequestId(), message);

            case ERROR:
            case FATAL:
                return toError(getRequestId(), message);

            default:
                throw new IllegalArgumentException("Unsupported message type: " + messageType);
        }
    }

    public static String getRequestId() {
        // Falls back to the fixed marker when no request id is set.
        return ObjectUtils.defaultIfNull(LoggingContext.getRequestId(), MISSING_REQUEST_ID);
    }
}
