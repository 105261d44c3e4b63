package com.dallenia.p2m.plugin.framework;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Interface that has to be implemented for giving plugin available visual representation in P2M. It describes the
 * activity events. This interface should be implemented in plugin extending
 * {@link AbstractPlugin} class.
 * <p>
 * Activities are registered by {@link PluginRegistry#withActivity(String)}.
 *
 * @see AbstractPlugin
 * @see AbstractGenericActivity
 */
public interface IGenericActivity<T extends AbstractPlugin> {

   /**
    * Plugin action that has to be included in activity intent.
    */
   String PLUGIN_ACTION = "PluginActionActivity";

   /**
    * Returns plugin, that is being invoked.
    *
    * @return plugin responsible for handling this action
    */
   T getPlugin ();

   /**
    * Called when activity is being created. You can provide information about
    * whether you override some of the methods defined in {@link IGenericActivity} interface and return them.
    *
    * @param context Context in which activity was started
    * @param savedInstanceState If the activity is being re-initialized after previously being shut down, then this
    *           parameter has the most recent data saved. Can be null.
    * @return instance of {@link ActivityOverrides} containing information about which methods are overridden by plugin
    */
   ActivityOverrides onCreate (Context context, Bundle savedInstanceState);

   /**
    * Gets called when the activity is paused.
    *
    * @param context Context in which activity was started
    */
   void onPause (Context context);

   /**
    * Gets called when the activity is resumed.
    *
    * @param context Context in which activity was started
    */
   void onResume (Context context);

   /**
    * Gets called when the activity is started.
    *
    * @param context Context in which activity was started
    */
   void onStart (Context context);

   /**
    * Gets called when a previously stopped activity is restarted.
    *
    * @param context Context in which activity was started
    */
   void onRestart (Context context);

   /**
    * Gets called when activity is being stopped.
    *
    * @param context Context in which activity was started
    */
   void onStop (Context context);

   /**
    * Gets called when activity is being destroyed.
    *
    * @param context Context in which activity was started
    */
   void onDestroy (Context context);

   /**
    * Gets called with the result of an activity started for result.
    *
    * @param context Context in which activity was started
    * @param requestCode unique identifier of call.
    * @param result result of the executed activity
    * @param intent resulted intent from the executed activity
    */
   void onActivityResult (Context context, int requestCode, int result, Intent intent);

   /**
    * Called to create dialogs.
    *
    * @param context Context in which activity was started
    * @param dialogstring ID of the dialog to create
    */
   Dialog onCreateDialog (Context context, int dialogstring);

   /**
    * Gets called when user has clicked back button.
    * 
    * @param context Context in which activity was started
    */
   void onBackPressed (Context context);

   /**
    * Gets called with the result of a permission request.
    *
    * @param context Context in which activity was started
    * @param requestCode request code of the permission request.
    * @param permission permissions requested
    * @param grantResults result of asking user
    */
   void onRequestPermissionsResult (Context context, int requestCode, String[] permission, int[] grantResults);

}
