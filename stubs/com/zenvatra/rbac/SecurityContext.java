// Stand-in for the SOML library's security context of a request.
package com.zenvatra.rbac;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import java.util.stream.Stream;

public interface SecurityContext {
    @Nullable
    String getUsername();

    @Nullable
    <T> T getClaimValue(String claim, Class<T> valueType);

    @Nonnull
    Stream<String> getAuthorities();

    boolean isAdmin();
}
