package com.dallenia.p2m.plugin.framework;

/**
 * Plugin callback class that provides access to the {@link AbstractPlugin} class.
 * 
 * @param <T> Type of the enclosing plugin class
 */
public abstract class AbstractPluginCallback<T extends AbstractPlugin> implements IPluginCallback<T> {

   protected final T plugin;

   public AbstractPluginCallback (T plugin) {
      this.plugin = plugin;
   }

   /**
    * Delegates to the plugin, so this yields null if it is called before the plugin's init has
    * run, for example from a constructor.
    */
   protected IP2MApi p2mApi () {
      return plugin.p2mApi();
   }

   protected IPluginLog pluginLog () {
      return plugin.pluginLog();
   }

   @Override
   public T getPlugin () {
      return plugin;
   }
}
