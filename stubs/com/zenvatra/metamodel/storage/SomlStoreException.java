// Stand-in for the SOML library's storage failure.
package com.zenvatra.metamodel.storage;

import java.io.IOException;

public class SomlStoreException extends IOException {

    public SomlStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
