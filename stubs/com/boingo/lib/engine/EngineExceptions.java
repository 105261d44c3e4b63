/*
 * Stand-in for the hotspot SDK's engine exceptions (com.boingo.lib.engine), which can't be had:
 * the ones its callers catch.
 */
package com.boingo.lib.engine;

public class EngineExceptions {

    /** The network definition file def.xml is missing from the data directory. */
    public static class DefaultXmlNotFoundException extends Exception {
        public DefaultXmlNotFoundException(String msg) { super(msg); }
    }

    /** def.xml could not be read as a network definition. */
    public static class InvalidConfigurationException extends Exception {
        public InvalidConfigurationException(String msg) { super(msg); }
    }

    /** No network with that SSID is defined. */
    public static class NetworkNotFoundException extends Exception {
        public NetworkNotFoundException(String msg) { super(msg); }
    }

    /** The device's current Wi-Fi network is unknown, so a probe can't tell. */
    public static class ProbeInconclusiveException extends Exception {
        public ProbeInconclusiveException(String msg) { super(msg); }
    }

    /** The network refused the credentials. */
    public static class RadiusRejectException extends Exception {
        public RadiusRejectException(String msg) { super(msg); }
    }
}
