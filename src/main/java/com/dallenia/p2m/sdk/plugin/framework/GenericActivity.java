/*
 * Hosts a plugin-supplied screen: onCreate looks up plugins for the action in the intent extra
 * "PluginActionActivity", takes the first one that offers an activity implementation and lets it
 * build the screen, getting an ActivityOverrides object back. Each later lifecycle, dialog,
 * back-key, activity-result and permission callback checks those overrides and forwards to the
 * plugin only when it opted in, otherwise keeping default behavior. pluginActivity and overrides
 * are set once in onCreate and shared by all callbacks, so nothing is forwarded unless onCreate
 * succeeded. An exception thrown by the plugin is logged and ends the activity with finish().
 */
package com.dallenia.p2m.sdk.plugin.framework;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.ActivityOverrides;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.util.ExceptionHandler;
import com.dallenia.p2m.util.Logger;

import java.util.ArrayList;

public class GenericActivity extends Activity {
	static private final String logTag = "P2M_GenericActivity";

	/**
	 * Cached result of the plugin lookup for this activity's action, filled lazily on the first
	 * findPluginActivity call.
	 */
	private ArrayList<AbstractPlugin> pluginList = null;
	/**
	 * Returned by the plugin's onCreate; stays null if no plugin was found or its onCreate threw,
	 * which leaves every later callback with default behavior only.
	 */
	private ActivityOverrides overrides = null;
	private IGenericActivity<?> pluginActivity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionHandler.setDefaultUncaughtExceptionHandler();

		Intent thisIntent = this.getIntent();
		// Without an intent there is no action extra to find a plugin by, so the activity closes.
		if (thisIntent == null) {
			Logger.e(logTag, "onCreateInst NO INTENT");
			GenericActivity.this.finish();
		} else {
			Logger.d(logTag, "onCreateInst action: " + getIntent().getAction());
			// A disabled SDK closes the activity before any plugin lookup, so overrides stays
			// null.
			if (P2MSDK.isP2MDisabled(this)) {
				Logger.d(logTag, "OnCreate: P2M is disabled, ignore received intent");
				this.finish();
				return;
			}

			pluginActivity = findPluginActivity();
			if (pluginActivity == null) {
				GenericActivity.this.finish();
			} else {
				Logger.d(logTag, "call onCreateInst for: " + pluginActivity.toString());
				Intent intent = getIntent();
				// The launching action is replaced with the plugin's own action from the extra
				// before control passes to the plugin, so the plugin's onCreate and every later
				// getIntent().getAction(), including the log lines in other callbacks, see the
				// plugin action.
				intent.setAction(intent.getStringExtra("PluginActionActivity"));
				this.setIntent(intent);

				try {
					overrides = pluginActivity.onCreate(this, savedInstanceState);
				} catch (Exception e) {
					// overrides is not assigned when the plugin's onCreate throws, so no later
					// callback reaches this plugin.
					Logger.e("Plugin threw exception", e);
					GenericActivity.this.finish();
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Only onStart repeats the disabled check, so an SDK disabled after creation ends the
		// activity on its next start.
		if (P2MSDK.isP2MDisabled(this)) {
			Logger.d(logTag, "onStart: P2M is disabled, ignore received intent");
			this.finish();
			return;
		}

		// Each callback asks overrides with its own power-of-two value (1 here, then 2, 4, 8, 16,
		// 32, 64 and 128 in the callbacks below) and forwards only when the plugin declared that
		// callback.
		if ((overrides != null) && (overrides.isOverriden(1) == true)) {
			Logger.d(logTag, "onStart action: " + getIntent().getAction());
			if (pluginActivity == null) {
				GenericActivity.this.finish();
			} else {
				try {
					pluginActivity.onStart(this);
				} catch (Exception e) {
					Logger.e("Plugin threw exception", e);
					GenericActivity.this.finish();
				}
			}
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();

		if ((overrides != null) && (overrides.isOverriden(2) == true)) {
			Logger.d(logTag, "onRestart action: " + getIntent().getAction());

			if (pluginActivity == null) {
				GenericActivity.this.finish();
			} else {
				try {
					pluginActivity.onRestart(this);
				} catch (Exception e) {
					Logger.e("Plugin threw exception", e);
					GenericActivity.this.finish();
				}
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		if ((overrides != null) && (overrides.isOverriden(4) == true)) {

			Logger.d(logTag, "onResume action: " + getIntent().getAction());

			if (pluginActivity == null) {
				GenericActivity.this.finish();
			} else {
				try {
					pluginActivity.onResume(this);
				} catch (Exception e) {
					Logger.e("Plugin threw exception", e);
					GenericActivity.this.finish();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if ((overrides != null) && (overrides.isOverriden(8) == true)) {

			Logger.d(logTag, "onPause action: " + getIntent().getAction());

			if (pluginActivity == null) {
				GenericActivity.this.finish();
			} else {
				try {
					pluginActivity.onPause(this);
				} catch (Exception e) {
					Logger.e("Plugin threw exception", e);
					GenericActivity.this.finish();
				}
			}
		}
	}

	@Override
	public void onStop() {

		// Unlike the other lifecycle callbacks, the plugin runs before the framework's own onStop
		// handling.
		if ((overrides != null) && (overrides.isOverriden(16) == true)) {
			Logger.d(logTag, "onStop action: " + getIntent().getAction());

			if (pluginActivity == null) {
				GenericActivity.this.finish();
				return;
			} else {
				try {
					pluginActivity.onStop(this);
				} catch (Exception e) {
					Logger.e("Plugin threw exception", e);
					GenericActivity.this.finish();
				}
			}
		}

		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if ((overrides != null) && (overrides.isOverriden(32) == true)) {

			Logger.d(logTag, "onDestroy action: " + getIntent().getAction());

			if (pluginActivity == null) {
				GenericActivity.this.finish();
			} else {
				try {
					pluginActivity.onDestroy(this);
				} catch (Exception e) {
					Logger.e("Plugin threw exception", e);
					GenericActivity.this.finish();
				}
			}
		}

	}

	@Override
	public Dialog onCreateDialog(int id) {

		// When the plugin handles it, its dialog is returned as is, even if null; if the plugin
		// throws, the activity is finished and the default dialog creation still runs.
		if ((overrides != null) && (overrides.isOverriden(64) == true)) {
			Logger.d(logTag, "onCreateDialog action: " + getIntent().getAction());

			if (pluginActivity == null) {
				GenericActivity.this.finish();
			} else {
				try {
					return pluginActivity.onCreateDialog(this, id);
				} catch (Exception e) {
					Logger.e("Plugin threw exception", e);
					GenericActivity.this.finish();
				}
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results reach the plugin only for request codes listed in overrides; the first matching
		// entry forwards once and returns, so a code listed twice is not delivered twice. Unlisted
		// codes, or no list at all, call nothing else, not even super.
		if ((overrides != null) && (overrides.getResultRequestCodes() != null)) {
			int[] resultRequestCodes = overrides.getResultRequestCodes();
			for (int resultRequestCode : resultRequestCodes) {
				if (resultRequestCode == requestCode) {
					Logger.d(logTag, "call onactivityresult for request code: " + resultRequestCode);

					if (pluginActivity == null) {
						GenericActivity.this.finish();
						return;
					} else {
						try {
							pluginActivity.onActivityResult(this, requestCode, resultCode, data);

							return;
						} catch (Exception e) {
							Logger.e("Plugin threw exception", e);
							GenericActivity.this.finish();
							return;
						}
					}
				}
			}
		} else {
			Logger.d(logTag, "no result request codes");
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Uses the same request-code list as onActivityResult, so a permission request must use a
		// code from that list to reach the plugin.
		if ((overrides != null) && (overrides.getResultRequestCodes() != null)) {
			int[] resultRequestCodes = overrides.getResultRequestCodes();
			for (int resultRequestCode : resultRequestCodes) {
				if (resultRequestCode == requestCode) {
					Logger.d(logTag, "call onRequestPermissionsResult for request code: " + resultRequestCode);

					if (pluginActivity == null) {
						GenericActivity.this.finish();
						return;
					} else {
						try {
							pluginActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults);

							return;
						} catch (Exception e) {
							Logger.e("Plugin threw exception", e);
							GenericActivity.this.finish();
							return;
						}
					}
				}
			}
		} else {
			Logger.d(logTag, "no result request codes");
		}
	}

	@Override
	public void onBackPressed() {
		// An opted-in plugin handles the back key alone, since super.onBackPressed() is not
		// called, so the plugin must finish the activity itself if it should close.
		if ((overrides != null) && (overrides.isOverriden(128) == true)) {
			Logger.d(logTag, "onBackPressed()");

			if (pluginActivity == null) {
				GenericActivity.this.finish();
			} else {
				try {
					pluginActivity.onBackPressed(this);
				} catch (Exception e) {
					Logger.e("Plugin threw exception", e);
					GenericActivity.this.finish();
				}
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The first plugin in the manager's list whose getPluginActivity() is non-null wins and later
	 * plugins are not consulted; null means no plugin offers an activity for this action.
	 */
	private IGenericActivity<?> findPluginActivity() {
		// extract action
		String action = getIntent().getStringExtra("PluginActionActivity");
		// Fetched once per activity instance and reused if this method runs again.
		if (pluginList == null) {
			pluginList = PluginManager.instance().getPluginsForActivityAction(getApplicationContext(), action);
		}
		for (AbstractPlugin plugin : pluginList) {
			Logger.d(logTag, "get activity with action: " + action);
			IGenericActivity<?> activity = plugin.getPluginActivity();
			if (activity != null) {
				Logger.d(logTag, "process activity with action: " + action);
				return activity;
			} else {
				continue;
			}
		}
		Logger.w(logTag, "Didn't found activity with action: " + action);
		return null;
	}

}
