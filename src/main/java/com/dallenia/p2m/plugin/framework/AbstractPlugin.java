package com.dallenia.p2m.plugin.framework;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.IPluginAPIRegistry;

import java.util.List;

/**
 * Main abstract plugin class that defines plugin capabilities and provides details such as API version required to
 * communicate with the current P2M implementation.
 * <p>
 * P2M plugin should extend this class.
 */
public abstract class AbstractPlugin {

   private IP2MApi api;
   private IPluginLog log;
   /**
    * Only init sets this to true, and p2mApi and pluginLog check it. Nothing sets it back to
    * false.
    */
   private boolean initialized = false;

   /**
    * Gets the P2M Plugin API major version of this plugin.
    *
    * @return API major version
    */
   public abstract int getAPIMajorVersion ();

   /**
    * Gets required minor version of given plugin, i.e. the minimum minor version of the P2M Plugin API major version
    * required by the plugin.
    * <p>
    * The value can be equal to the one defined in {@link #getAPITargetMinorVersion()}.
    *
    * @return required minor version of this plugin
    */
   public abstract int getAPIRequiredMinorVersion ();

   /**
    * Gets target minor version of this plugin, i.e. the minor version of the P2M Plugin API major version the plugin
    * has been designed for.
    *
    * @return target minor version of this plugin
    */
   public abstract int getAPITargetMinorVersion ();

   /**
    * Gets human-readable version of the plugin.
    *
    * @return plugin version as human-readable string
    */
   public abstract String pluginVersion ();

   /**
    * Gets human-readable name of the plugin.
    *
    * @return plugin name as human-readable string
    */
   public abstract String pluginName ();

   /**
    * Gets highest allowed Android SDK version. By default there is no limit.
    * 
    * @return highest allowed Android SDK version
    */
   public int maxAndroidVersion () {
      // Integer.MAX_VALUE means there is no upper limit on the SDK version.
      return Integer.MAX_VALUE;
   }

   /**
    * Gets list of P2M objects that are supported by this plugin.
    *
    * @return list of supported P2M objects
    */
   public abstract List<IP2MObject> getObjects ();

   /**
    * Gets plugin activity that implements {@link IGenericActivity} interface. Simply create class that
    * extends {@link AbstractGenericActivity} and implement {@link AbstractPlugin#getPluginActivity()} that returns it.
    *
    * @return plugin activity
    */
   public abstract IGenericActivity<? extends AbstractPlugin> getPluginActivity ();

   /**
    * Gets plugin service that implements {@link IGenericService} interface. Simply create class that extends
    * {@link AbstractGenericService} and implement {@link AbstractPlugin#getPluginService()} that returns it.
    *
    * @return plugin service
    */
   public abstract IGenericService<? extends AbstractPlugin> getPluginService ();

   /**
    * Gets plugin broadcast receiver that implements {@link IGenericReceiver} interface. Simply create class
    * that extends {@link AbstractGenericReceiver} and implement {@link AbstractPlugin#getPluginReceiver()} that returns
    * it.
    *
    * @return plugin broadcast receiver
    */
   public abstract IGenericReceiver<? extends AbstractPlugin> getPluginReceiver ();

   /**
    * Gets plugin callback that implements {@link IPluginCallback} interface. Simply create class that
    * extends {@link AbstractPluginCallback} and implement
    * {@link AbstractPlugin#getPluginCallback()} that returns it.
    * <p>
    * By default there is no callback and null is returned.
    *
    * @return plugin callback
    */
   public IPluginCallback<? extends AbstractPlugin> getPluginCallback () {
      // Returning null means the plugin has no callback.
      return null;
   }

   /**
    * Override to expose plugin custom API.
    *
    * @param registry plugin API registry
    */
   public void onRegisterPluginAPI (IPluginAPIRegistry registry) {}

   /**
    * Gets plugin registry of its activities, services, broadcast receivers and callbacks.
    *
    * @return plugin registry
    */
   public abstract PluginRegistry getRegistry ();

   /**
    * Method that will be invoked at the plugin unregister event.
    */
   public void unregister () {}

   /**
    * Initialization entry point for each plugin. Stores the P2M API and log interfaces and then calls
    * {@link #onInit(boolean, boolean)}.
    *
    * @param api a P2M API interface
    * @param log PluginLog interface
    * @param isFirstRun first run after the plugin was installed
    * @param isRebootstrapScheduled whether task was scheduled to reinitialize the plugin
    */
   public final void init (IP2MApi api, IPluginLog log, boolean isFirstRun, boolean isRebootstrapScheduled) {
      // Both interfaces are stored and the flag is set before onInit runs, so onInit can already
      // use p2mApi() and pluginLog(). Because init is final, subclasses hook in through onInit
      // instead.
      this.api = api;
      this.log = log;
      initialized = true;
      onInit(isFirstRun, isRebootstrapScheduled);
   }

   /**
    * Helper function that you can override in plugins.
    * 
    * @param isFirstRun first run after the plugin was installed
    * @param isRebootstrapScheduled whether task was scheduled to reinitialize the plugin
    */
   protected void onInit (boolean isFirstRun, boolean isRebootstrapScheduled) {}

   /**
    * Called when initialization has finished.
    * 
    * @param isFirstRun first run after the plugin was installed
    */
   public void onInitFinished (boolean isFirstRun) {}

   /**
    * Get P2M API interface
    *
    * @return interface to P2M API
    */
   protected IP2MApi p2mApi () {
      // Reads the plain fields, so it relies on init having run before any thread calls this.
      if (initialized) {
         return api;
      } else {
         // The assert only fires when assertions are enabled. Otherwise the caller gets null
         // without any error.
         assert (false) : "p2mApi is not initialized. It cannot be used in plugin constructor. Use it in onInit() instead.";
         return null;
      }
   }

   /**
    * Get PluginLog interface
    *
    * @return plugin log interface
    */
   protected IPluginLog pluginLog () {
      // Reads the plain field, so it relies on init having run before any thread calls this.
      if (initialized) {
         return log;
      } else {
         // The assert only fires when assertions are enabled. Otherwise the caller gets null
         // without any error.
         assert (false) : "PluginLog is not initialized. It cannot be used in plugin constructor. "
                  + "Use it in onInit() instead.";
         return null;
      }
   }

}
