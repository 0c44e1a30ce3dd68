// Stand-in for the gateway host's user roles.
package com.esri.gw.data;

public enum GWUserRole {
    account_admin
}
