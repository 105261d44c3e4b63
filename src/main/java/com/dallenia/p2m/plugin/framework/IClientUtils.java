package com.dallenia.p2m.plugin.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Set;

/**
 * Interface to manage client-specific items like settings etc.
 */
public interface IClientUtils {

   /**
    * Method to detect if logging is enabled in the Android client.
    * 
    * @return true if logging is enabled, false otherwise.
    */
   public boolean isLogEnabled ();

   /**
    * Method to detect if user interface is enabled in the Android client.
    * 
    * @return true if UI is enabled, false otherwise.
    */
   public boolean isUIEnabled ();

   /**
    * Get IAesWrapper class for accessing data encryption.
    * 
    * @param context Android context
    * @return encryption and decryption class
    */
   public IAesWrapper getAesWrapper (Context context);

   /**
    * Get logging prefix used for logging tags.
    * 
    * @return prefix to use for logging tags.
    */
   public String getLogPrefix ();

   /**
    * Passes a received push message to the Android client.
    * 
    * @param context Android context
    * @param message push message to process.
    */
   public void onPushReceived (Context context, String message);

   /**
    * Sets user profile setting for Android client with new value.
    * 
    * @param context Android context
    * @param key parameter key to set
    * @param value parameter value to set
    */
   public void setParameterValue (Context context, String key, Object value);

   /**
    * Resets Android client setting.
    * 
    * @param context Android context
    * @param key parameter key to reset
    */
   public void resetParameterValue (Context context, String key);

   /**
    * Gets user profile setting for Android client.
    * 
    * @param context Android context
    * @param key key of the parameter to get
    * @param type type of the parameter value
    * @return returns parameter
    */
   public <T> T getParameterValue (Context context, String key, Class<T> type);

   /**
    * Uploads data to remote HTTP server.
    * 
    * @param context Android context
    * @param serverUrl URL to use for upload
    * @param data to upload
    * @param dataLenght length of data to upload
    * @param additionalHeaders additional headers to include in http request
    * @param httpMethod method to use
    * @param retryCodes codes for retrying upload
    * @param timeout time out for the upload
    */
   public void uploadData (Context context, String serverUrl, byte[] data, int dataLenght,
            HashMap<String, String> additionalHeaders, String httpMethod, Integer[] retryCodes, long timeout);

   /**
    * Looks for the free instance ID that can be used for creating new object.
    * 
    * @param usedInstanceIds set of instance IDs already in use.
    * @return returns ID that can be used.
    */
   public int findFreeInstanceId (Set<Integer> usedInstanceIds);

   /**
    * Gets client package name string.
    * 
    * @param context Android context
    * @return package name string of the client's package
    */
   public String getClientPackageName (Context context);


   /**
    * Downloads package.
    * 
    * @param context Android context
    * @param packageExtension extension of downloaded package.
    * @param localPackageName name of the package in the local system.
    * @param url URL to download from
    * @param timeout time out for the download.
    */
   public void downloadPackage (Context context, String packageExtension, String localPackageName, String url, long timeout);

}
