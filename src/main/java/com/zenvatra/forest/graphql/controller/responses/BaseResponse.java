/*
 * Stores the request id and message shared by error and warning responses. It satisfies
 * ResponseMessage by returning them unchanged, and subclasses add their own code.
 */
package com.zenvatra.forest.graphql.controller.responses;

public abstract class BaseResponse implements ResponseMessage {

    private final String requestId;
    private final String message;

    protected BaseResponse(String requestId, String message) {
        this.requestId = requestId;
        this.message = message;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
