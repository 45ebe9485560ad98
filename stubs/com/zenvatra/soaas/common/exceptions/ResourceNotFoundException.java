// Stand-in for the SOML service's not-found error.
package com.zenvatra.soaas.common.exceptions;

import com.zenvatra.soaas.common.ErrorCode;

public class ResourceNotFoundException extends RuntimeException {
    private final ErrorCode errorCode;

    public ResourceNotFoundException(String id, String what, ErrorCode code) {
        super(what + " '" + id + "' not found");
        this.errorCode = code;
    }

    public static ResourceNotFoundException somlNotFound(String id) {
        return new ResourceNotFoundException(id, "SOML schema", ErrorCode.MISSING_SOML);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
