/*
 * Synchronously passes an intent to the plugin callbacks registered for its action and returns
 * their result as a Bundle. Each plugin from the manager whose registry lists the action is
 * invoked in turn, and the response is overwritten each time, so the last matching plugin's
 * result, possibly null, is returned.
 */
package com.dallenia.p2m.sdk.plugin.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IPluginCallback;
import com.dallenia.p2m.plugin.framework.PluginRegistry;
import com.dallenia.p2m.util.Logger;

import java.util.List;

public class PluginCallback {

	private static final String logTag = "P2M_PluginCallback";

	/**
	 * Returns null for a missing intent or action, when no plugin's registry lists the action, or
	 * when the last matching plugin has no callback or throws.
	 */
	public static Bundle call(Context context, final Intent intent) {
		Bundle response = null;

		if (intent == null) {
		    Logger.e(logTag, "v NO INTENT");
		    return response;
		}

        String action = intent.getAction();
		if (action == null) {
			Logger.e(logTag, "v NO action");
			return response;
		}

		List<AbstractPlugin> pluginList = PluginManager.instance().getPluginsForCallbackAction(context, action);

		for (AbstractPlugin plugin : pluginList) {
			PluginRegistry pluginRegistry = plugin.getRegistry();

			if (pluginRegistry != null && pluginRegistry.callbacks.contains(action)) {
				response = invokePluginCallback(context, plugin, intent);
			}
		}

		return response;
	}

	/**
	 * A plugin exception is logged and turns into a null response.
	 */
	private static Bundle invokePluginCallback(Context context, AbstractPlugin plugin, Intent intent) {
		Bundle response = null;
		IPluginCallback callback = plugin.getPluginCallback();

		if (callback != null) {
			try {
				response = callback.call(context, intent);
			} catch (Exception e) {
				Logger.e("Plugin " + plugin + "threw exception", e);
			}
		}

		return response;
	}
}
