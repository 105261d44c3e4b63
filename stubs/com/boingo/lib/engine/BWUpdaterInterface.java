/*
 * Stand-in for the hotspot SDK's configuration updater (com.boingo.lib.engine), which can't be had.
 */
package com.boingo.lib.engine;

public interface BWUpdaterInterface {
    /** Loads the network definitions again; true when they changed (a new version). */
    boolean updateConfig(String username, String password) throws Exception;
}
