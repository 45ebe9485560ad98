/*
 * Reads the current thread's Spring Security authentication and compares each granted authority
 * string with the names of two Role constants. With no authentication it answers false.
 */
package com.zenvatra.forest.security.utils;

import com.zenvatra.graphdb.security.Role;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public final class SecurityUtils {

    private SecurityUtils() {}

    /**
     * Whether the current user is an administrator or a repository manager.
     */
    public static boolean hasManagerOrAdminAccess() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null && authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .anyMatch(role -> Role.ROLE_ADMIN.name().equals(role) || Role.ROLE_REPO_MANAGER.name().equals(role));
    }
}
