// Stand-in for the SOML service's per-thread logging context.
package com.zenvatra.soaas.common.logging;

public final class LoggingContext {
    private static final ThreadLocal<String> REQUEST_ID = new ThreadLocal<>();

    private LoggingContext() {
    }

    public static String getRequestId() {
        return REQUEST_ID.get();
    }

    public static void setRequestId(String requestId) {
        REQUEST_ID.set(requestId);
    }
}
