package com.dallenia.p2m.plugin.framework;

/**
 * Plugin service class that provides access to the {@link AbstractPlugin} classes and methods.
 * 
 * @param <T> Type of the enclosing {@link AbstractPlugin} class
 */
public abstract class AbstractGenericService<T extends AbstractPlugin> implements IGenericService<T> {

   protected final T plugin;

   public AbstractGenericService (T pluginManager) {
      this.plugin = pluginManager;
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
