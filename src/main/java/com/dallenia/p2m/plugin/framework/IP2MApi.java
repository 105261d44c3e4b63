package com.dallenia.p2m.plugin.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dallenia.p2m.core.ICore;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MObjectValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.data.P2MValueType;

import java.util.Map;
import java.util.Set;

/**
 * P2M API interface for accessing core functionality.
 */
public interface IP2MApi {

   /**
    * Method for calling another plugin in same P2M client.
    *
    * @param intent intent describing the call
    * @return Results in the form of a Bundle.
    */
   public Bundle callPlugin (Intent intent);

   /**
    * Method for extracting the plugin action parameter from the intent.
    *
    * @param intent to extract the action from
    * @return action of plugin
    */
   public String extractServicePluginAction (Intent intent);

   /**
    * Method for preparing the intent with plugin action parameter.
    *
    * @param intent to situate the action into.
    * @param packageName property used for the intent
    * @param action parameter to set action
    * @return intent prepared with action.
    */
   public Intent preparePluginActionIntent (Intent intent, String packageName, String action);

   /**
    * Method getting the P2M core object.
    *
    * @return the P2M core object
    */
   public ICore getObjectCore ();

   /**
    * Method to do query on P2M objects.
    * 
    * @param objectId ID of the object in P2M database.
    * @param properties IDs of particular properties that we want to get from the query.
    * @param query condition for the query
    * @return map of instance IDs to their values.
    */
   public Map<Long, P2MObjInstanceValue> doQuery (int objectId, Set<Integer> properties, String query);

   /**
    * Write value of an object to key-value storage.
    *
    * @param objectId id of the object
    * @param key unique key to use for storing the object
    * @param value value to write
    * @return true in success, false otherwise
    */
   public boolean writeToStorage (int objectId, String key, P2MValue value);

   /**
    * Read value of an object from key-value storage.
    *
    * @param objectId id of the object
    * @param key unique key to use for reading the object
    * @param valueType type of the value being read
    * @return value of key-value
    */
   public P2MValue readFromStorage (int objectId, String key, P2MValueType valueType);

   /**
    * Delete value of an entry from key-value storage.
    * 
    * @param objectId id of the object
    * @param key unique key of the entry
    * @param keyValue additional flag for the deletion
    * @return true in success, false otherwise
    */
   public boolean deleteFromStorage (int objectId, String key, boolean keyValue);

   /**
    * Read value of an object from table.
    *
    * @param objectId id of the object
    * @param instanceId instanceId to read
    * @param resourceId resourceId to read
    * @return value of the resource
    */
   public P2MValue readFromStorage (int objectId, long instanceId, int resourceId);

   /**
    * Delete value of an entry from table.
    *
    * @param objectId id of the object
    * @param instanceId instanceId to delete
    * @param resourceId resourceId to delete
    * @return true in success, false otherwise
    */
   public boolean deleteFromStorage (int objectId, long instanceId, int resourceId);

   /**
    * Write value of an object to table.
    *
    * @param objectId id of the object
    * @param instanceId instanceId to write
    * @param resourceId resourceId to write
    * @param value value to write
    * @return true in success, false otherwise
    */
   public boolean writeToStorage (int objectId, long instanceId, int resourceId, P2MValue value);

   public boolean writeToStorage (int objectId, long instanceId, P2MObjInstanceValue resources);

   /**
    * Read instance of an object from table.
    *
    * @param objectId id of the object
    * @param instanceId instanceId to read
    * @return instance of resources
    */
   public P2MObjInstanceValue readFromStorage (int objectId, long instanceId);

   /**
    * Read object structure of an object from table.
    *
    * @param objectId id of the object
    * @return data with all instances for given object
    */
   public P2MObjectValue readFromStorage (int objectId);

   /**
    * Create instance of resources for given object in table.
    *
    * @param objectId id of the object
    * @param instanceId instanceId to write
    * @param resources resources to write
    * @return true in success, false otherwise
    */
   public boolean createInStorage (int objectId, long instanceId, P2MObjInstanceValue resources);

   /**
    * Delete instance of resources for given object in table.
    *
    * @param objectId id of the object
    * @param instanceId instanceId to delete
    * @return true in success, false otherwise
    */
   public boolean deleteFromStorage (int objectId, long instanceId);

   /**
    * Create a resource value in table.
    *
    * @param objectId id of the resource's object
    * @param instanceId ID of the instance within the object
    * @param resourceId ID of the resource within the instance
    * @param value value to write
    * @return <code>True</code> with succeed, <code>False</code> otherwise
    */
   public boolean createInStorage (int objectId, long instanceId, int resourceId, P2MValue value);

   public boolean createInStorage (int objectId, String key, P2MValue value);

   /**
    * Clears stored data.
    */
   public void clearData ();

   /**
    * Enqueues work for the plugin service.
    *
    * @param intent describing the work
    */
   public void enqueueServiceWork (Intent intent);

   /**
    * Get android context.
    *
    * @return android Context
    */
   public Context getContext ();

   /**
    * Get plugin utils interface for accessing common plugin methods and P2M operations/settings.
    *
    * @return IClientUtils interface for accessing common P2M operations
    */
   public IClientUtils getUtils ();

   /**
    * Get helper interface for accessing database schema.
    * 
    * @return IDbHelper interface for accessing database schema.
    */
   public IDbHelper getDbHelper ();

   /**
    * Notifies P2M that an object was updated.
    *
    * @param objectId id of the updated object
    */
   public void onObjectUpdated (int objectId);

   /**
    * Returns intent to start activity from service.
    *
    * @param action additional action parameter
    * @return intent for starting activity
    */
   public Intent getPluginActivityIntent (String action);

   /**
    * Returns intent to start portrait activity from service.
    *
    * @param action additional action parameter
    * @return intent for starting activity
    */
   public Intent getPluginPortraitActivityIntent (String action);

   /**
    * Returns intent to start dialog activity from service.
    *
    * @param action additional action parameter
    * @return intent for starting activity
    */
   public Intent getPluginDialogActivityIntent (String action);

   /**
    * Notifies P2M that a queued plugin activity has finished.
    * 
    * @param action the activity that has finished
    */
   public void finishedQueuedPluginActivity (String action);
   
   /**
    * Starts the plugin activity with the given permissions.
    * 
    * @param intent intent to start activity
    * @param permissions explicit permissions requested
    */
   public void startQueuedPluginActivity (Intent intent, String[] permissions);

   /**
    * Returns intent to start service from application with plugin action.
    *
    * @param action additional action parameter
    * @return intent for starting service
    */
   public Intent getPluginServiceIntent (String action);

   /**
    * Returns intent to send broadcasts from application with plugin action.
    *
    * @param action additional action parameter
    * @return intent for sending broadcasts
    */
   public Intent getPluginBroadcastIntent (String action);

   /**
    * Returns information about support for querying.
    * 
    * @return true if querying is available, false otherwise.
    */
   public boolean isQueryingSupported ();

   /**
    * Notifies P2M core that plugin service finished itself.
    *
    * @param serviceId service ID that finished
    */
   public void pluginServiceFinished (int serviceId);
}
