/*
 * Stand-in for the hotspot SDK's network handle (com.boingo.lib.engine), which can't be had: one
 * network as def.xml defines it.
 */
package com.boingo.lib.engine;

public class BWNetworkInterface {
    final String ssid;
    private final boolean probe;
    private final String user;
    private final String password;

    BWNetworkInterface(String ssid, boolean probe, String user, String password) {
        this.ssid = ssid;
        this.probe = probe;
        this.user = user;
        this.password = password;
    }

    /** Whether def.xml asks for a probe of this network before login. */
    public boolean hasProbe() {
        return probe;
    }

    /** The account the network's authentication server accepts. */
    boolean accepts(String uid, String pwd) {
        return user.equals(uid) && password.equals(pwd);
    }
}
