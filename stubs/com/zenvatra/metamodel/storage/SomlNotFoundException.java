// Stand-in for the SOML library's unknown schema failure.
package com.zenvatra.metamodel.storage;

public class SomlNotFoundException extends SomlStoreException {

    public SomlNotFoundException(String message) {
        super(message, null);
    }

    public static SomlNotFoundException notFound(String id) {
        return new SomlNotFoundException("SOML schema '" + id + "' not found");
    }
}
