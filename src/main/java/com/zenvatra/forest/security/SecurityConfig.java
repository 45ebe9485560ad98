/*
 * Reads security.enabled afresh on each call. A missing property, or any value other than "true"
 * ignoring case, counts as disabled.
 */
package com.zenvatra.forest.security;

import com.zenvatra.graphdb.Config;

import org.springframework.stereotype.Component;

@Component
public class SecurityConfig {

    public boolean isEnabledSecurity() {
        return Boolean.parseBoolean(Config.getProperty("security.enabled", "false"));
    }
}
