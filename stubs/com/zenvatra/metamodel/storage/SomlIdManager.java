// Stand-in for the SOML library's mapping between endpoint references and schema ids.
package com.zenvatra.metamodel.storage;

public enum SomlIdManager {
    INSTANCE;

    private static final String PREFIX = "/soml/";

    /**
     * "movies" becomes "/soml/movies"; a schema id stays as it is.
     */
    public String referenceToSomlId(String reference) {
        return reference.startsWith(PREFIX) ? reference : PREFIX + reference;
    }

    public String somlIdToReference(String somlId) {
        return somlId.startsWith(PREFIX) ? somlId.substring(PREFIX.length()) : somlId;
    }
}
