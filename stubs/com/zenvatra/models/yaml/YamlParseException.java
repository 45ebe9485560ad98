// Stand-in for the SOML library's YAML syntax error.
package com.zenvatra.models.yaml;

public class YamlParseException extends RuntimeException {
    public YamlParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
