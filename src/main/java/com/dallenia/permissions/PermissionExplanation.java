/*
 * Screen shown before the runtime permission request. It explains the phone and location
 * permissions and returns the list of requested permissions to the caller. Layout and view ids are
 * looked up by name through ResourceMap. The phone and location permission-group icons are filled
 * in, and a fixed product name in three text views is replaced with this app's label. OK finishes
 * with RESULT_OK and Back with RESULT_CANCELED; both hand back the permission array so
 * PermissionsActivity can act on it.
 */
package com.dallenia.permissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.regex.Matcher;

import com.dallenia.mnd.ResourceMap;

@SuppressWarnings("WeakerAccess")
public class PermissionExplanation extends Activity {
	/**
	 * Intent extra key for the String[] of permissions still to request. PermissionsActivity
	 * passes it in, and this screen echoes it back in the result.
	 */
	static final String EXTRA_REQUIRED_PERMISSIONS = ".extra_required_permissions";
	/**
	 * Also used by PermissionsActivity as the requestPermissions code, so both the activity result
	 * and the permission result carry it.
	 */
	static final int REQUEST_CODE = 1;

	Button okButton;

	@Override
	@TargetApi(23)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT <26)
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		String app_name = getString(getApplicationInfo().labelRes);

		setContentView(ResourceMap.GetID("R.layout.smsi_mnd_permissions"));
		setTitle(app_name);

		setImage(ResourceMap.GetID("R.id.imagePhone"), Manifest.permission_group.PHONE);
		setImage(ResourceMap.GetID("R.id.imageLocation"), Manifest.permission_group.LOCATION);

		replaceApplicationName(ResourceMap.GetID("R.id.text_top2"), app_name);
		replaceApplicationName(ResourceMap.GetID("R.id.textPhone2"), app_name);
		replaceApplicationName(ResourceMap.GetID("R.id.textLocation2"), app_name);

		okButton = (Button) findViewById(ResourceMap.GetID("R.id.okButton"));
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setResult(Activity.RESULT_OK, getReturnIntent());
				PermissionExplanation.this.finish();
			}
		});
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final boolean ret;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_CANCELED, getReturnIntent());
			PermissionExplanation.this.finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}


	private void setImage(int imageId, String permission) {
		ImageView img = (ImageView) findViewById(imageId);
		Drawable theDrawable = getPermissionIcon(permission);
		// getPermissionIcon returns null for an unknown group. A missing view or icon leaves the
		// image as the layout defines it.
		if (img != null && theDrawable != null)
			img.setImageDrawable(theDrawable);
	}
	private void replaceApplicationName(int textViewId, String app_name) {
		TextView tv = (TextView) findViewById(textViewId);

		if (tv != null) {
			String text = tv.getText().toString();
			// quoteReplacement inserts the label literally, so characters such as '$' or '\' in
			// the app name are not read as group references.
			text = text.replaceAll("NetWise Director", Matcher.quoteReplacement(app_name));
			tv.setText(text);
		}
	}

	private Drawable getPermissionIcon(String permission) {
		PackageManager pm = getPackageManager();
		Drawable drawable = null;

		try {
			PermissionGroupInfo info = pm.getPermissionGroupInfo( permission,  PackageManager.GET_META_DATA );
			drawable = info.loadIcon( pm );
		} catch (PackageManager.NameNotFoundException e) {
		}

		return drawable;
	}

	private Intent getReturnIntent() {
		Intent returnIntent = new Intent();
		// The extra is copied only when the launching intent had it; PermissionsActivity logs an
		// error and does nothing when it is absent.
		if ( getIntent().hasExtra( EXTRA_REQUIRED_PERMISSIONS ) )
			returnIntent.putExtra( EXTRA_REQUIRED_PERMISSIONS, getIntent().getStringArrayExtra( EXTRA_REQUIRED_PERMISSIONS ) );
		return returnIntent;
	}
}
