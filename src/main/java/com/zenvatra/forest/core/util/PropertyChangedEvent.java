/*
 * Carries a key and an optional value through Spring's event publisher. The key is also passed as
 * the event source, so it must not be null, because a java.util.EventObject rejects a null source.
 */
package com.zenvatra.forest.core.util;

import org.springframework.context.ApplicationEvent;

/**
 * Tells the application that a setting or a state of the server changed.
 */
public class PropertyChangedEvent extends ApplicationEvent {

    private final String key;
    private final String value;

    public PropertyChangedEvent(String key, String value) {
        super(key);
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
