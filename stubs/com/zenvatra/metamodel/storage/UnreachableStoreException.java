// Stand-in for the SOML library's failure to reach a repository's schema storage.
package com.zenvatra.metamodel.storage;

public class UnreachableStoreException extends SomlStoreException {

    public UnreachableStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
