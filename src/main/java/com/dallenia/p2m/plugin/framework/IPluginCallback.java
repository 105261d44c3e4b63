package com.dallenia.p2m.plugin.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Plugin callback interface that provides access to the {@link AbstractPlugin} class.
 * 
 * @param <T> Type of the enclosing plugin class
 */
public interface IPluginCallback<T extends AbstractPlugin> {

   /**
    * Called when this plugin is called.
    * 
    * @param context Context in which the call was started.
    * @param intent containing all necessary information to perform the call.
    * @return Bundle containing the result of the call.
    */
   public Bundle call (Context context, Intent intent);

   /**
    * Returns plugin, that is being invoked.
    * 
    * @return plugin responsible for handling this action
    */
   public T getPlugin ();

}
