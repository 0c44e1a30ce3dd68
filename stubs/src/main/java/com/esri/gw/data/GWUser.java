// Stand-in for the gateway host's user record.
package com.esri.gw.data;

import java.util.Date;

public class GWUser {
    private final String username;
    private final String fullName;
    private final String email;
    private final String accountId;
    private final GWUserRole role;
    private final GWUserLevel level;
    private final Date created;

    public GWUser(String username, String fullName, String email, String accountId, GWUserRole role, GWUserLevel level,
            Date created) {
        this.username = username;
        this.fullName = fullName;
        this.email = email;
        this.accountId = accountId;
        this.role = role;
        this.level = level;
        this.created = created;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public String getAccountId() {
        return accountId;
    }

    public GWUserRole getRole() {
        return role;
    }

    public GWUserLevel getLevel() {
        return level;
    }

    public Date getCreated() {
        return created;
    }
}
