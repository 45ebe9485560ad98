/*
 * A ValidatingException that carries only a message, so callers can catch this failure apart from
 * other validation errors.
 */
package com.zenvatra.forest.graphql.controller;

import com.zenvatra.models.ValidatingException;

/**
 * A schema that fails the checks made before it is stored, such as a malformed id.
 */
public class PreSerializationSchemaValidationException extends ValidatingException {

    public PreSerializationSchemaValidationException(String message) {
      super(message);
    }
}
