/*
 * Stand-in for the hotspot SDK app layer's account credentials (com.boingo.bal), which can't be had.
 */
package com.boingo.bal.base.external;

public class Credentials {
    private final String username;
    private final String password;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
