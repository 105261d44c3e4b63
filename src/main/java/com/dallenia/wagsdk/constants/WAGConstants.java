package com.dallenia.wagsdk.constants;

/**
 * Holds the strings shared by senders and receivers of SDK intents. Both sides match on the text
 * itself, so changing a value breaks any side still using the old one.
 */
public class WAGConstants {

    public interface WAGActions {

        /**
         * Probe for HotSpots.
         */
        String ACTION_PROBE = "com.dallenia.wagsdk.ACTION_PROBE";

        /**
         * Log into HotSpot.
         */
        String ACTION_LOGIN = "com.dallenia.wagsdk.ACTION_LOGIN";

        /**
         * Log out of HotSpot.
         */
        String ACTION_LOGOUT = "com.dallenia.wagsdk.ACTION_LOGOUT";

        /**
         * Update the Config File.
         */
        String ACTION_UPDATE_CONFIG = "com.dallenia.wagsdk.ACTION_UPDATE_CONFIG";

        /**
         * Probe for HotSpots network.
         */
        String ACTION_HAS_NETWORK = "com.dallenia.wagsdk.ACTION_HAS_NETWORK";

        /**
         * Initialize WAG Plugin.
         */
        String ACTION_INIT = "com.dallenia.wagsdk.ACTION_INIT";

        /**
         * Shutdown WAG Plugin.
         */
        String ACTION_SHUTDOWN = "com.dallenia.wagsdk.ACTION_SHUTDOWN";


    }

    /**
     * Extra keys use the com.dallenia.key prefix, not the action prefix. Each key must be
     * unique, or one extra overwrites another in the same Intent.
     */
    public interface WAGExtrasKey {

        /**
         * Key for retrieving response from Intent extras.
         */
        String KEY_RESPONSE = "com.dallenia.key.RESPONSE";

        /**
         * Key for retrieving error from Intent extras.
         */
        String KEY_ERROR = "com.dallenia.key.ERROR";

        /**
         * Key for retrieving AggregatorType from Intent extras.
         */
        String KEY_AGGREGATOR_TYPE = "com.dallenia.key.AGGREGATOR_TYPE";


        /**
         * Key for retrieving bssid from Intent extras.
         */
        String KEY_BSSID = "com.dallenia.key.BSSID";


        /**
         * Key for retrieving ssid from Intent extras.
         */
        String KEY_SSID = "com.dallenia.key.SSID";

        /**
         * Key for retrieving process id.
         */
        String KEY_PID = "com.dallenia.key.PID";

        /**
         * Key for retrieving debug mode from Intent extras.
         */
        String KEY_DEBUG_MODE = "com.dallenia.key.DEBUG_MODE";

        /**
         * Key for retrieving SDK type from Intent extras.
         */
        String KEY_SDK_TYPE = "com.dallenia.key.SDK_TYPE";

        /**
         * Key for retrieving UID from Intent extras.
         */
        String KEY_UID = "com.dallenia.key.UID";

    }

    /**
     * Only one aggregator type is defined, meant to be sent under KEY_AGGREGATOR_TYPE.
     */
    public interface WAGAggregatorType {

        /**
         * AggregatorType. definition for Boingo.
         */
        String AGGREGATOR_BOINGO = "com.dallenia.aggregator.BOINGO";

    }

}
