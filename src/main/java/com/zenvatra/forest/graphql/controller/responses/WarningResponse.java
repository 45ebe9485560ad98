/*
 * Mirrors ErrorResponse for warnings: it adds a fixed WarningCode to BaseResponse's request id and
 * message.
 */
package com.zenvatra.forest.graphql.controller.responses;

import com.zenvatra.soaas.common.WarningCode;

public class WarningResponse extends BaseResponse {

    private final WarningCode code;

    public WarningResponse(String requestId, WarningCode code, String message) {
        super(requestId, message);
        this.code = code;
    }

    public WarningCode getCode() {
        return code;
    }
}
