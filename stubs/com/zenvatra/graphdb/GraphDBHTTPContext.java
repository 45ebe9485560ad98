// Stand-in for the database server's per-request HTTP context.
package com.zenvatra.graphdb;

import java.util.stream.Stream;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public final class GraphDBHTTPContext {

    private static final ThreadLocal<String> TRACK_ALIAS = new ThreadLocal<>();

    private GraphDBHTTPContext() {}

    public static String getTrackAlias() {
        return TRACK_ALIAS.get();
    }

    public static void setTrackAlias(String trackAlias) {
        TRACK_ALIAS.set(trackAlias);
    }

    /**
     * The user of Spring Security's current authentication, or one with no name and no roles.
     */
    public static User getAuthenticatedUser() {
        return new User(SecurityContextHolder.getContext().getAuthentication());
    }

    public record User(Authentication authentication) {

        public String getUsername() {
            return authentication == null ? null : authentication.getName();
        }

        public Stream<String> getRoles() {
            return authentication == null ? Stream.empty()
                    : authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority);
        }
    }
}
