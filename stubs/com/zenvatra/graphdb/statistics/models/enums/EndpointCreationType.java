// Stand-in for the database server's record of how an endpoint was made.
package com.zenvatra.graphdb.statistics.models.enums;

import java.util.Locale;

public enum EndpointCreationType {
    UPLOAD;

    public String toLower() {
        return name().toLowerCase(Locale.ROOT);
    }
}
