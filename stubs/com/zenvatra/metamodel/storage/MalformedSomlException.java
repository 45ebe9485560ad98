// Stand-in for the SOML library's failure to parse a stored schema.
package com.zenvatra.metamodel.storage;

public class MalformedSomlException extends SomlStoreException {

    public MalformedSomlException(String message, Throwable cause) {
        super(message, cause);
    }
}
