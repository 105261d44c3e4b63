/*
 * Carries the outcome of an SDK operation as a mutable pair of an error flag and an integer code,
 * and defines the codes the SDK uses. Zero means no error and -1 an unknown one. The engine-level
 * codes fill a negative band from -49 to -2, and per-operation failures such as probe, login,
 * logout, init and config update sit from 10001 to 10008. The flag and the code are stored
 * separately and nothing keeps them in step, so callers set both when they build or change an
 * instance.
 */
package com.dallenia.wagsdk.errors;

public class WAGError {

    /**
     * Zero and -1 are the only codes outside both bands, so a caller can test for them before
     * looking up a specific failure.
     */
    public static final int SMWAG_AGGREGATOR_ERROR_NO_ERROR = 0;
    public static final int SMWAG_AGGREGATOR_ERROR_UNKNOWN_ERROR = -1;

    /**
     * Each engine code is a distinct negative value between -49 and -2, so none can be mistaken
     * for 0, -1 or the positive operation codes.
     */
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_ENGINE_SHUTDOWN_FAILED = -49;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_NO_SIGNALS_TRIED = -48;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_USER_INPUT_REQUIRED = -47;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_EXTERNAL_STORAGE_ERROR = -46;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_VPNCERT_NOT_INSTALLED = -45;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_CREDENTIALS_STORAGE_ERROR = -44;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_VPN_NOT_CONNECTED = -43;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_WRITE_DATA_TO_FILE_FAILED = -42;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_READ_DATA_FROM_FILE_FAILED = -41;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_GET_OFFLINE_CONTENT_FAILED = -40;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_PRE_BMS_REQUEST_FAILED = -39;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_CAPTCHA_REQUIRED = -38;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_FAILURE_BMS_REQUEST_FAILED = -37;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_PRE_BMS_RESPONSE = -36;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_TIMESTAMP_WRITE_FAILED = -35;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_TIMESTAMP_READ_FAILED = -34;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_NETWORK_DYNAMICALLY_EXCLUDED = -33;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_PROBE_FAILED = -32;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_OPERATION_FAILED = -31;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_OPERATION_CANCELED = -30;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_ADAPTER_ASSOCIATION = -29;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_NETWORK_NOT_CONNECTED = -28;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_ADAPTER_NOT_CONNECTED = -27;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_NETWORK_NOT_FOUND = -26;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_SCRIPT_FATAL = -25;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_RADIUS_REJECT = -24;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_TIMED_OUT = -23;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_DEFAULT_XML_NOT_FOUND = -22;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_REQUEST_IN_PROGRESS = -21;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_INVALID_CONFIGURATION = -20;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_DOWNLOAD_FAILED = -19;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_INVALID_CREDENTIALS = -18;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_GET_FREE_EXCLUSIONS_FAILED = -17;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_FREE_EXCLUSIONS_INTERNALIZE_FAILED = -16;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_FREE_EXCLUSIONS_EXTERNALIZE_FAILED = -15;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_BMS_REQUEST_FAILED = -14;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_RATINGS_INTERNALIZE_FAILED = -10;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_RATINGS_EXTERNALIZED_FAILED = -9;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_CHECK_NETWORK_SCRIPT_FAILED = -8;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_PROBE_CACHE_INTERNALIZE_FAILED = -7;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_PROBE_CACHE_EXTERNALIZE_FAILED = -6;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_EVENT_HANDLER_DOESNT_EXIST = -5;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_EVENT_HANDLER_ALREADY_EXISTS = -4;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_EVENT_REGISTRATION_FAILURE = -3;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_ENGINE_INSTANTIATION_FAILED = -2;

    // Wi-Fi Aggregator
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_PROBE_FAIL = 10001;
    /**
     * The codes from 10001 to 10008 report which requested operation failed, in line with the
     * probe, login, logout, init and config update actions. Login has two codes so that invalid
     * credentials can be told apart from other login failures.
     */
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_LOGIN_FAIL_INVALID_CREDENTIALS = 10002;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_LOGIN_FAIL_OTHER = 10003;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_CONFIG_UPDATE_FAILED = 10004;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_LOGOUT_FAIL = 10005;
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_INIT_FAIL = 10006;
    /**
     * A config update with nothing new gets its own code, separate from 10004, so callers can tell
     * an empty update from a failed one.
     */
    public static final int SMWAG_AGGREGATOR_ERROR_BOINGO_CONFIG_NO_UPDATES_AVAILABLE = 10007;
    public static final int SMWAG_AGGREGATOR_ERROR_NETWORK_DETECTION_TIMEOUT = 10008;

    /**
     * Not derived from errorCode: an instance built as WAGError(false, -23) still reports no
     * error.
     */
    private boolean isError;
    private int errorCode;

    /**
     * Stores both values as given with no range check, so any int is accepted as a code.
     */
    public WAGError(boolean isError, int errorCode) {
        this.isError = isError;
        this.errorCode = errorCode;
    }

    public boolean isError() {
        return isError;
    }

    /**
     * Changing the flag leaves errorCode untouched, so both setters are needed to turn a failure
     * into a success.
     */
    public void setError(boolean isError) {
        this.isError = isError;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

}
