// Stand-in for the SOML service's bad request error.
package com.zenvatra.soaas.common.exceptions;

import com.zenvatra.soaas.common.ErrorCode;

public class BadRequestException extends RuntimeException {
    private final ErrorCode errorCode;

    public BadRequestException(String message, ErrorCode code) {
        super(message);
        this.errorCode = code;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
