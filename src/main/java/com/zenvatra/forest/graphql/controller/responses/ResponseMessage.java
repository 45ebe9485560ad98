/*
 * Lets error and warning responses be handled alike through their request id and message.
 */
package com.zenvatra.forest.graphql.controller.responses;

/**
 * A message sent back to the client, tied to the request that caused it.
 */
public interface ResponseMessage {

    String getRequestId();

    String getMessage();
}
