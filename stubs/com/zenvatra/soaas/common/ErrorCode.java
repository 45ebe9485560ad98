// Stand-in for the SOML service's error codes.
package com.zenvatra.soaas.common;

public enum ErrorCode {
    MALFORMED_SOML, MISSING_SOML, INVALID_HEADER_VALUE
}
