/*
 * Extends the listing row with the endpoint's option set and its warning and error texts. Both
 * start null and are filled only by the setters. The inherited counts therefore match these lists
 * only if whoever fills them keeps them in step.
 */
package com.zenvatra.forest.graphql.controller.responses;

import com.zenvatra.forest.graphql.controller.requests.EndpointOptions;

/**
 * An endpoint with its options and its validation messages.
 */
public class GraphQLEndpointReport extends GraphQLEndpoint {

    private EndpointOptions options;
    private ValidationMessages messages;

    public GraphQLEndpointReport(String id) {
        super(id);
    }

    public EndpointOptions getOptions() {
        return options;
    }

    public void setOptions(EndpointOptions options) {
        this.options = options;
    }

    public ValidationMessages getMessages() {
        return messages;
    }

    public void setMessages(ValidationMessages messages) {
        this.messages = messages;
    }
}
