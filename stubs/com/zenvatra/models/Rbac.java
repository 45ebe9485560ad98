// Stand-in for the SOML library's rbac section.
package com.zenvatra.models;

public class Rbac {
    private Roles roles;

    public Roles getRoles() {
        return roles;
    }

    public void setRoles(Roles roles) {
        this.roles = roles;
    }
}
