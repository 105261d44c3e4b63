package com.dallenia.p2m.plugin.framework;

import android.content.Context;
import android.content.Intent;

/**
 * Interface that has to be implemented for broadcast receiver events being captured by plugin. This interface should
 * be implemented in plugin extending {@link AbstractPlugin} class.
 * <p>
 * Broadcast receivers are registered by {@link PluginRegistry#withReceiver(String)}.
 *
 * @see AbstractPlugin
 * @see AbstractGenericReceiver
 */
public interface IGenericReceiver<T extends AbstractPlugin> {

   /**
    * Plugin action that has to be included in broadcast receiver intent.
    */
   String PLUGIN_ACTION = "PluginAction";

   /**
    * Returns plugin, that is being invoked.
    *
    * @return plugin responsible for handling this action
    */
   T getPlugin ();

   /**
    * Called when a broadcast is received.
    *
    * @param context Context in which method was started
    * @param intent received intent
    */
   void onReceive (Context context, Intent intent);

}
