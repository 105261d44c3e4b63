package com.dallenia.p2m.plugin.framework;

import android.content.Context;
import android.content.Intent;

/**
 * Interface that has to be implemented for providing services functionality for plugin. It describes the background
 * work of plugin. This interface should be implemented in plugin extending {@link AbstractPlugin} class.
 * <p>
 * Services are registered by {@link PluginRegistry#withService(String)}.
 *
 * @see AbstractPlugin
 * @see AbstractGenericService
 */
public interface IGenericService<T extends AbstractPlugin> {

   /**
    * Plugin action that has to be included in service intent.
    */
   String PLUGIN_ACTION = "PluginActionService";

   /**
    * Returns plugin, that is being invoked.
    *
    * @return plugin responsible for handling this action
    */
   T getPlugin ();

   /**
    * Called when the service is created.
    *
    * @param context Context in which service was started
    * @return overrides information about the service.
    */
   ServiceOverrides onCreate (Context context);

   /**
    * Main background work of the service.
    *
    * @param context Context in which service was started
    * @param intent Intent describing the work to do
    * @return result code of the work handling
    */
   int onHandleWork (Context context, Intent intent);

   /**
    * Called to stop the current work.
    *
    * @param context Context in which service was started
    * @return true if the work was stopped
    */
   boolean onStopCurrentWork (Context context);

   /**
    * Called to send the result of the service work.
    *
    * @param context Context in which service was started
    */
   void sendResult (Context context);

}
