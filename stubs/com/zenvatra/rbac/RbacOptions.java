// Stand-in for the SOML library's RBAC options.
package com.zenvatra.rbac;

@FunctionalInterface
public interface RbacOptions {
    String getManagerRole();
}
