/*
 * Stand-in for the hotspot SDK app layer's exceptions (com.boingo.bal), which can't be had: the
 * ones its callers catch. They are unchecked here, so a method declares only what it throws.
 */
package com.boingo.bal.base.external;

public class BoingoAppLayerExceptions {

    public static class AppLayerException extends RuntimeException {
        public AppLayerException(String msg) { super(msg); }
    }

    public static class EngineShutdownFailedException extends AppLayerException {
        public EngineShutdownFailedException(String msg) { super(msg); }
    }
    public static class ProbeCacheExternalizeFailedException extends AppLayerException {
        public ProbeCacheExternalizeFailedException(String msg) { super(msg); }
    }
    public static class ProbeCacheInternalizeFailedException extends AppLayerException {
        public ProbeCacheInternalizeFailedException(String msg) { super(msg); }
    }
    public static class RequestInProgressException extends AppLayerException {
        public RequestInProgressException(String msg) { super(msg); }
    }
    public static class InvalidConfigurationException extends AppLayerException {
        public InvalidConfigurationException(String msg) { super(msg); }
    }
    public static class DownloadFailedException extends AppLayerException {
        public DownloadFailedException(String msg) { super(msg); }
    }
    public static class InvalidCredentialsException extends AppLayerException {
        public InvalidCredentialsException(String msg) { super(msg); }
    }
    public static class EventRegistrationFailureException extends AppLayerException {
        public EventRegistrationFailureException(String msg) { super(msg); }
    }
    public static class NetworkNotConnectedException extends AppLayerException {
        public NetworkNotConnectedException(String msg) { super(msg); }
    }
    public static class ScriptFatalException extends AppLayerException {
        public ScriptFatalException(String msg) { super(msg); }
    }
    public static class NetworkNotFoundException extends AppLayerException {
        public NetworkNotFoundException(String msg) { super(msg); }
    }
    public static class TimedOutException extends AppLayerException {
        public TimedOutException(String msg) { super(msg); }
    }
    public static class AdapterNotConnectedException extends AppLayerException {
        public AdapterNotConnectedException(String msg) { super(msg); }
    }
}
