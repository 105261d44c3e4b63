package com.dallenia.p2m.plugin.framework;

import java.util.ArrayList;

/**
 * Class to register activities, services, receivers and callbacks in one place.
 */
public final class PluginRegistry {

   /**
    * The lists are public and can be changed directly. The with* methods append without checking
    * for null or duplicates, so registering the same action twice lists it twice.
    */
   public final ArrayList<String> receiverActions = new ArrayList<String>();
   public final ArrayList<String> activities = new ArrayList<String>();
   public final ArrayList<String> services = new ArrayList<String>();
   public final ArrayList<String> callbacks = new ArrayList<String>();

   /**
    * Add activity to plugin registry.
    * 
    * @param action of activity to invoke.
    * @return {@link PluginRegistry}
    */
   public PluginRegistry withActivity (String action) {
      // Returns this so calls can be chained: new
      // PluginRegistry().withActivity("a").withService("b").
      activities.add(action);
      return this;
   }

   /**
    * Add service to plugin registry.
    * 
    * @param action of service to invoke.
    * @return {@link PluginRegistry}
    */
   public PluginRegistry withService (String action) {
      services.add(action);
      return this;
   }

   /**
    * Add broadcast receiver to plugin registry.
    * 
    * @param action of broadcast receiver to invoke.
    * @return {@link PluginRegistry}
    */
   public PluginRegistry withReceiver (String action) {
      receiverActions.add(action);
      return this;
   }

   /**
    * Add callback to plugin registry.
    * 
    * @param action of callback to invoke.
    * @return {@link PluginRegistry}
    */
   public PluginRegistry withCallback (String action) {
      callbacks.add(action);
      return this;
   }
}
