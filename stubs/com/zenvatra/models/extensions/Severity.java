// Stand-in for the SOML library's message severity.
package com.zenvatra.models.extensions;

public enum Severity {
    INFO, WARN, ERROR, FATAL
}
