/*
 * Keeps one process-wide list of registered plugins and answers lookups over it. For an action
 * string, it collects plugins whose registry lists that action among activities, receiver actions,
 * callbacks or services. For an id, it finds the plugin owning an object with that id. Each lookup
 * first calls P2MCore.init with the given context, and results follow registration order.
 */
package com.dallenia.p2m.sdk.plugin.framework;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.sdk.core.P2MCore;

import java.util.ArrayList;
import java.util.List;

public class PluginManager {
    /**
     * volatile so that the double-checked creation in instance() publishes a fully built object to
     * other threads.
     */
    private volatile static PluginManager soleInstance;
    /**
     * Keeps registration order and allows the same plugin twice; clearAll empties it.
     */
    private List<AbstractPlugin> plugins = new ArrayList<AbstractPlugin>();

    private PluginManager() {
    }

    public static PluginManager instance() {
        if (soleInstance == null) {//check 1
            synchronized (PluginManager.class) {
                if (soleInstance == null) {//check2
                    soleInstance = new PluginManager();
                }
            }
        }
        return soleInstance;
    }

    public void registerPlugin(AbstractPlugin plugin) {
        plugins.add(plugin);
    }

    public void clearAll() {
        plugins.clear();
    }

    public boolean isEmpty() {
        return plugins.isEmpty();
    }

    /**
     * Compares action against each plugin's activities, ignoring case, and skips plugins without a
     * registry. A plugin is added once per matching entry, so a registry listing "OPEN" and "open"
     * yields it twice for "Open". No match gives an empty list.
     */
    public ArrayList<AbstractPlugin> getPluginsForActivityAction(Context context, String action) {
        P2MCore.init(context);
        ArrayList<AbstractPlugin> matchedActivities = new ArrayList<AbstractPlugin>();
        for (AbstractPlugin plugin: plugins) {
            if (plugin.getRegistry() != null) {
                for (String pluginAction: plugin.getRegistry().activities) {
                    if (pluginAction.equalsIgnoreCase(action)) {
                        matchedActivities.add(plugin);
                    }
                }
            }
        }
        return matchedActivities;
    }

    /**
     * Same scan as the activity lookup, over receiver actions.
     */
    public ArrayList<AbstractPlugin> getPluginsForReceiverAction(Context context, String action) {
        P2MCore.init(context);
        ArrayList<AbstractPlugin> matchedReceivers = new ArrayList<AbstractPlugin>();
        for (AbstractPlugin plugin: plugins) {
            if (plugin.getRegistry() != null) {
                for (String pluginAction: plugin.getRegistry().receiverActions) {
                    if (pluginAction.equalsIgnoreCase(action)) {
                        matchedReceivers.add(plugin);
                    }
                }
            }
        }
        return matchedReceivers;
    }

    /**
     * Same scan as the activity lookup, over callbacks.
     */
    public ArrayList<AbstractPlugin> getPluginsForCallbackAction(Context context, String action) {
        P2MCore.init(context);
        ArrayList<AbstractPlugin> matchedCallbacks = new ArrayList<AbstractPlugin>();
        for (AbstractPlugin plugin: plugins) {
            if (plugin.getRegistry() != null) {
                for (String pluginAction: plugin.getRegistry().callbacks) {
                    if (pluginAction.equalsIgnoreCase(action)) {
                        matchedCallbacks.add(plugin);
                    }
                }
            }
        }
        return matchedCallbacks;
    }

    /**
     * Same scan as the activity lookup, over services.
     */
    public ArrayList<AbstractPlugin> getPluginsForServiceAction(Context context, String action) {
        P2MCore.init(context);
        ArrayList<AbstractPlugin> matchedServices = new ArrayList<AbstractPlugin>();
        for (AbstractPlugin plugin: plugins) {
            if (plugin.getRegistry() != null) {
                for (String pluginAction: plugin.getRegistry().services) {
                    if (pluginAction.equalsIgnoreCase(action)) {
                        matchedServices.add(plugin);
                    }
                }
            }
        }
        return matchedServices;
    }

    /**
     * Returns the first plugin, in registration order, owning an object whose id equals id, or
     * null if none does.
     */
    public AbstractPlugin getPluginById(Context context, int id) {
        P2MCore.init(context);
        for (AbstractPlugin plugin : plugins) {
            for (IP2MObject obj : plugin.getObjects()) {
                if (obj.getId() == id) {
                    return plugin;
                }
            }
        }

        return null;
    }

    /**
     * Sends the action as an extra on an "ACTION_POKE" intent through PluginCallback.call;
     * package-private, so only this package can trigger it.
     */
    static void sendPoke(Context context, String action) {
        Intent intent = new Intent("ACTION_POKE");
        intent.putExtra("EXTRA_PLUGIN_ACTION", action);
        PluginCallback.call(context, intent);
    }
}
