/*
 * Adds one step to the inherited UserAcceptance screen for use from the setup wizard: disabling
 * its own manifest component. Once a selection is recorded (m_nCurrentSelection is not -1),
 * pausing disables this component without killing the app and finishes the screen, so the wizard
 * entry does not appear again.
 */
package com.dallenia.mnd;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dallenia.nwd.common.UtilityFuncs;

public class MNDSettingsWiz extends UserAcceptance {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("MNDLOG_JAVA_SETTINGSWIZ", "onCreate() ENTER");

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause()
	{
		Log.d("MNDLOG_JAVA_SETTINGSWIZ", "onPause() ENTER");
		// The component is disabled before super.onPause runs. Without a selection, nothing
		// changes.
		if (m_nCurrentSelection != -1) {
			PackageManager pckm = getPackageManager();
			ComponentName name = new ComponentName(this, MNDSettingsWiz.class);
			pckm.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			finish();
		}
		super.onPause();
	}

	@Override
	public void onStop()
	{
		Log.d("MNDLOG_JAVA_SETTINGSWIZ", "onStop() ENTER");
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		Log.d("MNDLOG_JAVA_SETTINGSWIZ", "onDestroy() ENTER");
		super.onDestroy();
	}

	private void disableNWDSettingsWizAndLaunchNextDefaultHomeActivity()
	{
		Log.d("MNDLOG_JAVA_SETTINGSWIZ", "disableNWDSettingsWizAndLaunchNextDefaultHomeActivity() ENTER");
		// With a selection, this only disables the component. Without one, it opens the home
		// screen and leaves the component enabled.
		if (m_nCurrentSelection != -1) {
			PackageManager pckm = getPackageManager();
			ComponentName name = new ComponentName(this, MNDSettingsWiz.class);
			pckm.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		} else {
			// Disabling or EULA Not accepted
			Log.d("MNDLOG_JAVA_SETTINGSWIZ", "disableNWDSettingsWizAndLaunchNextDefaultHomeActivity() - calling startActivity()..");
			UtilityFuncs.StartActivity(this, (new Intent(Intent.ACTION_MAIN, null))
					.addCategory(Intent.CATEGORY_HOME)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
		}
	}
}
