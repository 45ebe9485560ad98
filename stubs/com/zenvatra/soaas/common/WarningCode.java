// Stand-in for the SOML service's warning codes.
package com.zenvatra.soaas.common;

public enum WarningCode {
    SOML_WARNINGS
}
