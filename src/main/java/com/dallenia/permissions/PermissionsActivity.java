/*
 * Drives the app's runtime-permission flow, plus two other modes selected by intent extras: a
 * location-services warning and a usage-access check. In the default mode it asks
 * PermissionsHelper which permissions are still missing. Until the user has once accepted
 * PermissionExplanation, it launches that screen for a result and records the acceptance in shared
 * preferences; after that it calls requestPermissions directly. onRequestPermissionsResult then
 * branches on whether any permission was denied. Success shows the location warning for the SDK
 * flavor and sends a dismissal broadcast otherwise; denial may show a Phone-permission dialog.
 * Dialog buttons and the final handlers close the activity with finish().
 */
package com.dallenia.permissions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;

import com.dallenia.mnd.MNDService;
import com.dallenia.mnd.SMSIMNDApplication;

import java.util.Arrays;
import java.util.List;

@TargetApi(23)
@SuppressWarnings("WeakerAccess")
public class PermissionsActivity extends Activity {
	/**
	 * Set in onCreate from the application label and used in dialog text.
	 */
	private String m_app_name = "";
	/**
	 * Once set to true, nothing here resets it, so the explanation screen appears only until it is
	 * first accepted.
	 */
	private static final String KEY_PERMISSION_EXPLANATION_ACCEPTED = ".key_permission_explanation_accepted";
	private static final String SHAREDPREFS_FILENAME = ".nwd_permssactvy";
	private static final String LOGTAG = "MNDLOG_JAVA_PERMSSACTVY";

	/**
	 * Acts only on PermissionExplanation results that carry the permission array. OK saves the
	 * acceptance and starts the system request with the same code, so the answer comes back
	 * through onRequestPermissionsResult. CANCELED, from Back, goes straight to denied handling.
	 * Any other result code is ignored.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data ) {
		if (Build.VERSION.SDK_INT < 23)
			Log.e(LOGTAG, "onActivityResult():Why are we starting PermissionsExplanation in less than M?");
		else if (requestCode != PermissionExplanation.REQUEST_CODE)
			Log.d(LOGTAG, "onActivityResult(): requestCode = " + requestCode);
		else if (!data.hasExtra(PermissionExplanation.EXTRA_REQUIRED_PERMISSIONS))
			Log.e(LOGTAG, "onActivityResult(): 'data' does not contain EXTRA_REQUIRED_PERMISSIONS!");
		else if (resultCode ==  Activity.RESULT_OK) {
			SharedPreferences prefs = getSharedPreferences(SHAREDPREFS_FILENAME, 0);
			prefs.edit().putBoolean(KEY_PERMISSION_EXPLANATION_ACCEPTED, true).apply();

			String[] requiredPermissions = data.getStringArrayExtra(PermissionExplanation.EXTRA_REQUIRED_PERMISSIONS);
			requestPermissions(requiredPermissions, PermissionExplanation.REQUEST_CODE);
		}
		else if (resultCode ==  Activity.RESULT_CANCELED) {
			handlePermissionsDenied();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT < 26)
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Log.d(LOGTAG, "onCreate(): Build Version = " + android.os.Build.VERSION.SDK_INT);
		m_app_name = getString(getApplicationInfo().labelRes);

		// showlocation_warning takes priority over check_usage_access_permission. With no extras,
		// or with neither flag true, the permission request runs.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			if (bundle.getBoolean("showlocation_warning"))
				showLocationWarning();
			else if (bundle.getBoolean("check_usage_access_permission"))
				checkUsageAccessPermission();
			else
				requestRequiredPermissions();
		}
		else
			requestRequiredPermissions();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		Log.d(LOGTAG, "onRequestPermissionsResult(): permissions = " + Arrays.toString( permissions ) );
		Log.d(LOGTAG, "onRequestPermissionsResult(): grantResults = " + Arrays.toString( grantResults ) );

		boolean allPermissionsGranted = true;
		// If grantResults is empty, the loop never runs and the outcome counts as all granted.
		for (int i=0; i<grantResults.length; ++i) {
			if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				allPermissionsGranted = false;
				break;
			}
		}

		if ( allPermissionsGranted )
			handleAllPermissionsGranted();
		else
			handlePermissionsDenied();
	}

	/**
	 * If Phone is already granted, only a log line is written. Otherwise the dialog cannot be
	 * cancelled, so OK is its only exit, and OK broadcasts the dismissal and finishes.
	 */
	private void alertUserOnPhonePermission() {
		PermissionsHelper permsHelper = PermissionsHelper.getInstance();
		if ( permsHelper.isPhonePermissionGranted() )
			Log.v(LOGTAG, "alertUserOnPhonePermission(): 'Phone' permission is already granted; no need to alert the user");
		else {
			String phone_rationale_message = "To be able to manage the connections, " + m_app_name + " must be granted the Phone permission:\n\nPlease go to Settings -> Apps -> "
					+ m_app_name + " -> Permissions, grant Phone and try again";
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("Need Permissions!")
					.setMessage(phone_rationale_message)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							notifyPermissionActivityDismissed();
							PermissionsActivity.this.finish();
						}
					})
					.create();
			alertDialog.setCancelable(false);
			alertDialog.show();
		}
	}

	private void checkUsageAccessPermission() {
		// Usage access is not checked at API 23 or below; the activity just finishes.
		if (Build.VERSION.SDK_INT <= 23) {
			Log.d( LOGTAG, "checkUsageAccessPermission(): Will not check for permissions as we are running on SDK < N" );
			finish();
		}
		else
		{
			boolean    usage_access_permission_enabled = PermissionsHelper.getInstance().isUsageAccessGranted();

			// OK opens the usage-access settings screen in a new task and finishes. Cancelling the
			// dialog also finishes, and an existing grant finishes at once.
			if ( !usage_access_permission_enabled )
			{
				String msg = m_app_name + " needs usage access permission to track Rx/Tx data. Please select OK to turn on the permission.";
				AlertDialog.Builder   dlgAlert  = new AlertDialog.Builder(this);
				dlgAlert.setMessage(msg);
				dlgAlert.setTitle("Usage access permission is turned OFF");
				dlgAlert.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@SuppressLint("InlinedApi")
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i);
								PermissionsActivity.this.finish();
							}
						});
				dlgAlert.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								PermissionsActivity.this.finish();
							}
						});
				dlgAlert.create().show();
			}
			else
				finish();
		}
	}

	private void handleAllPermissionsGranted() {
		// The SDK flavor goes on to the location warning instead.
		// notifyPermissionActivityDismissed sends nothing for that flavor anyway.
		if (SMSIMNDApplication.getFlavor().isFlavorSDK())
			showLocationWarning();
		else {
			notifyPermissionActivityDismissed();
			finish();
		}
	}

	private void handlePermissionsDenied() {

		PermissionsHelper permsHelper = PermissionsHelper.getInstance();
		// The Phone dialog appears only when Phone is still missing and the system says a
		// rationale should be shown. In every other case the dismissal is broadcast and the
		// activity finishes.
		if ( !permsHelper.isPhonePermissionGranted() && shouldShowRationale() ) {
			alertUserOnPhonePermission();
		} else {
			notifyPermissionActivityDismissed();
			finish();
		}
	}

	private void notifyPermissionActivityDismissed()
	{
		if( !SMSIMNDApplication.getFlavor().isFlavorSDK() ) {
			Intent notificationintent = new Intent();
			// For a package named "com.example.app", the action is
			// "com.example.app.NOTIFY_NWD_PERMISSION_ACTIVITY_DISMISSED".
			notificationintent.setAction(getPackageName() + ".NOTIFY_NWD_PERMISSION_ACTIVITY_DISMISSED");

			sendBroadcast(notificationintent);
		}
	}

	private void requestRequiredPermissions() {
		// Below API 23 this method does nothing.
		if (Build.VERSION.SDK_INT >= 23) {
			PermissionsHelper permsHelper = PermissionsHelper.getInstance();
			List<String> permissionsToRequest = permsHelper.getPermissionsToRequest();

			// An empty list means every needed permission is already held, so the request is
			// skipped.
			if (permissionsToRequest.isEmpty())
				handleAllPermissionsGranted();
			else {
				String[] permissionsToRequestArray = permissionsToRequest.toArray(new String[0]);

				SharedPreferences prefs = getSharedPreferences(SHAREDPREFS_FILENAME, 0);
				boolean permissionExplanationAccepted =  prefs.getBoolean(KEY_PERMISSION_EXPLANATION_ACCEPTED, false);
				if (!permissionExplanationAccepted) {
					Intent i = new Intent(this, PermissionExplanation.class);
					i.putExtra(PermissionExplanation.EXTRA_REQUIRED_PERMISSIONS, permissionsToRequestArray);
					// Limits the explanation intent to this app's own package.
					i.setPackage(getPackageName());
					startActivityForResult(i, PermissionExplanation.REQUEST_CODE);
				}
				else
					requestPermissions(permissionsToRequestArray, PermissionExplanation.REQUEST_CODE);
			}
		}
	}

	@SuppressLint("InlinedApi")
	private boolean shouldShowRationale() {
		return (Build.VERSION.SDK_INT < 23)
				? false
				: shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE);
	}

	private void showLocationWarning() {
		// No dialog appears if location is already on. The dialog cannot be cancelled: Location
		// opens the location settings in a new task, and both buttons finish the activity without
		// sending a broadcast.
		if (MNDService.isLocationEnabled(getApplicationContext())) {
			Log.d( LOGTAG, "showLocationWarning(): Location Services are enabled; warning is not needed" );
			finish();
		}
		else {
			String location_services_disabled_message = m_app_name + " needs location services to be enabled in order to manage the connections.\tPlease click the Location button below to open the location settings.";
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("Location Services is currently disabled")
					.setMessage(location_services_disabled_message)


					.setPositiveButton("Location", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							PermissionsActivity.this.finish();
						}

					})

					.setNegativeButton("Close", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							PermissionsActivity.this.finish();
						}
					})
					.create();

			alertDialog.setCancelable(false);
			alertDialog.show();
		}
	}
}
