/*
 * Adds a fixed ErrorCode to BaseResponse's request id and message; nothing here checks any of the
 * three for null.
 */
package com.zenvatra.forest.graphql.controller.responses;

import com.zenvatra.soaas.common.ErrorCode;

public class ErrorResponse extends BaseResponse {

    private final ErrorCode code;

    public ErrorResponse(String requestId, ErrorCode code, String message) {
        super(requestId, message);
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }
}
