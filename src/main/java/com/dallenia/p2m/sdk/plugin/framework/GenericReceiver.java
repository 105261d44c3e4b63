/*
 * Receives broadcasts for plugins and moves their handling to a background thread, using goAsync
 * so the broadcast stays pending until handling ends. The handler tags a copy of the intent with
 * the plugin action, passes it to PluginReceiverTask when at least one plugin is registered for
 * that action, and then sends a poke for the action either way.
 */
package com.dallenia.p2m.sdk.plugin.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.plugin.framework.db.ClientApiDbImpl;
import com.dallenia.p2m.sdk.task.tasks.PluginReceiverTask;
import com.dallenia.p2m.sdk.util.ExceptionHandler;
import com.dallenia.p2m.util.Logger;

import java.util.List;

public class GenericReceiver extends BroadcastReceiver {

	private static final String logTag = "P2M_GenericReceiver";

	@Override
	public void onReceive(final Context context,final Intent intent) {
		// Below the SDK's minimum API level the broadcast is ignored, logged through
		// android.util.Log directly.
		if (Build.VERSION.SDK_INT < P2MSDK.getMinimumSupportedAndroidApiLevel()) {
			Log.e(logTag, "Unsupported device API level");
			return;
		}

		if (intent == null) {
			Logger.e(logTag, "v NO INTENT");
			return;
		}

        final String action = intent.getAction();
		if (action == null) {
			Logger.e(logTag, "v NO action");
			return;
		}

		// goAsync keeps the broadcast alive after onReceive returns; pendingResult.finish() must
		// be called once handling is over.
		final PendingResult pendingResult = goAsync();

		new Thread() {
			@Override
			public void run() {
				handleIntent(context, intent, action);
				pendingResult.finish();
			}
		}.start();
	}

	private void handleIntent(Context context, Intent intent, String action) {
		if (P2MSDK.isP2MDisabled(context)) {
			Logger.d(logTag, "OnCreate: P2M is disabled, ignore received intent");
			return;
		}

		ExceptionHandler.setDefaultUncaughtExceptionHandler();

		// The copy gets the receiver task's action, so the original action has to travel in the
		// "PluginAction" extra; for the generic action nothing is written here, and whatever the
		// incoming intent already carries is what gets extracted.
		Intent clonedIntent = new Intent(intent);
		clonedIntent.setAction("PluginReceiverTaskAction");
		if (!action
				.equalsIgnoreCase("com.dallenia.p2m.sdk.intent.action.GENERIC_PLUGIN_ACTION")) {
			// extract and store action name
			ClientApiDbImpl.preparePluginActionIntentStatic(clonedIntent,
					"PluginAction", action);
		}

		String pluginAction = ClientApiDbImpl.extractPluginActionStatic(clonedIntent,
				"PluginAction");

		Logger.d(logTag, "onReceive: action: " + action + ", pluginAction:" + pluginAction);
		List<AbstractPlugin> pluginList = PluginManager.instance().getPluginsForReceiverAction(context, pluginAction);
		if (pluginList.size() > 0) {
			PluginReceiverTask.sendToPlugin(clonedIntent, context);
		} else {
			Logger.d(logTag, "onReceive - NO plugin is registrated for action: " + pluginAction);
		}

		// The poke is sent even when no plugin is registered for the action.
		PluginManager.sendPoke(context, pluginAction);
	}
}
