/*
 * Robolectric tests that launch each activity of the app with chosen extras and stored
 * preferences, then check the texts its window and its new dialogs show. open turns name/value
 * pairs into an Intent, notes how many dialogs were already shown, drives the activity to resumed
 * and visible, and keeps its controller. shown, and assertShows on top of it, read the texts of
 * that latest screen and of the dialogs opened since, so they must run after open. prefs writes
 * the preference store the screens read, and must run before the screen that reads it is opened.
 */
package com.dallenia.mnd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.preference.CheckBoxPreference;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import com.dallenia.eulastamper.SmartShowToastTransparent;
import com.dallenia.eulastamper.SmartWebviewActivity;
import com.dallenia.eulastamper.SmartWebviewActivityTransparent;
import com.dallenia.mnd.generic.ui.MainActivity;
import com.dallenia.permissions.PermissionExplanation;
import com.dallenia.permissions.PermissionsActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Each screen of the manifest opens with the views and texts it looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The test Application, taken fresh in setUp and passed to the app's singleton before any
     * screen opens.
     */
    private Application app;
    /**
     * Controller of the most recently opened activity, replaced by every open; shown reads its
     * window and tests pause or stop it through this field.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Number of dialogs shown before the latest open, so shown only takes dialogs that screen
     * opened: with 3 earlier dialogs and 1 new one, subList(3, 4) yields just the new one.
     */
    private int dialogsBefore;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SMSIMNDApplication.setContext(app);   // the singleton keeps its Context in a static
    }

    /**
     * Extras come as alternating name/value pairs, and the value's type picks the putExtra
     * overload: ("mode", 1, "ssid", "CorpNet") gives an int extra mode=1 and a String extra ssid.
     * A value of any other type is cast to String and throws ClassCastException, and an odd count
     * of entries throws ArrayIndexOutOfBoundsException.
     */
    private <T extends Activity> T open(Class<T> cls, Object... extras) {
        Intent intent = new Intent(app, cls);
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            if (v instanceof Integer) intent.putExtra((String) extras[i], (Integer) v);
            else if (v instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) v);
            else intent.putExtra((String) extras[i], (String) v);
        }
        return open(cls, intent);
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Counted before create, because dialogs shown during create or resume must count as this
        // screen's.
        dialogsBefore = ShadowDialog.getShownDialogs().size();
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).create();
        // The launcher's two ordered broadcasts share one result receiver; Robolectric needs the
        // first delivered before onResume sends the second.
        shadowOf(Looper.getMainLooper()).idle();
        // visible() attaches the window, which findViewById checks and isShown() need;
        // topActivityResumed(true) completes the resumed state.
        controller = c.start().postCreate(null).resume().visible().topActivityResumed(true);
        return c.get();
    }

    /** Texts (and hints) of the visible views of the screen and the dialogs it showed. */
    private List<String> shown() {
        // The activity's own views come first, then each new dialog in the order it was shown.
        List<String> out = new ArrayList<>();
        collect(controller.get().getWindow().getDecorView(), out);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog d : dialogs.subList(dialogsBefore, dialogs.size())) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is not VISIBLE skips its whole subtree, so the children of a hidden layout
        // are left out even when they are VISIBLE themselves.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
            // A hint is added as its own entry, so an empty input field can match by its
            // placeholder, such as "User name".
            if (((TextView) v).getHint() != null) out.add(((TextView) v).getHint().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private void assertShows(String... texts) {
        List<String> shown = shown();
        // Matching uses List.contains, so an expected text must equal a whole view text, not just
        // a part of it; the failure message lists everything shown.
        for (String t : texts) assertTrue(t + " not in " + shown, shown.contains(t));
    }

    private void prefs(String key, Object value) {
        // Same store name the screens read; MODE_MULTI_PROCESS is passed as the screens use it.
        android.content.SharedPreferences.Editor e = app.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS).edit();
        if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, (String) value);
        // commit writes synchronously, so the value is in place before the next open.
        e.commit();
    }

    @Test
    public void launcherShowsVersionAndLicences() {
        // The version name is set in the shadow package info before launch, so the launcher reads
        // "4.2.0".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "4.2.0";
        MainActivity main = open(MainActivity.class);
        assertEquals("4.2.0", ((TextView) main.findViewById(ResourceMap.GetID("R.id.textViewAppVer"))).getText().toString());
        // The licence list resource is expected joined with newlines into one text view.
        assertEquals(TextUtils.join("\n", app.getResources().getStringArray(ResourceMap.GetID("R.array.smsi_mnd_o_s_license_list"))),
                ((TextView) main.findViewById(ResourceMap.GetID("R.id.textViewOSLicenseList"))).getText().toString());
        assertTrue(main.findViewById(ResourceMap.GetID("R.id.textView_policyName")).isShown());
        controller.pause();   // stops the policy-name timer
    }

    @Test
    public void eulaShowsStoredTextOrTheSetupWizardText() throws Exception {
        // The stored text carries a <br> tag, and the screen shows it as a line break:
        // "Terms<br>of use" shows as "Terms\nof use".
        prefs("EULAText", "Terms<br>of use");
        prefs("EULAAcceptButtonText", "Accept");
        prefs("EULADeclineButtonText", "Decline");
        open(UserAcceptance.class);
        assertShows("Terms\nof use", "Accept", "Decline");

        // Wizard mode takes the body from the shipped Setup.xml instead of the stored text.
        String shipped = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(app.getAssets().open("Setup.xml"))
                .getElementsByTagName("OEMSetupWizardEulaText").item(0).getTextContent();
        // MNDSettingsWiz is opened as a UserAcceptance, so it takes the same button texts from the
        // stored preferences.
        UserAcceptance wiz = open(MNDSettingsWiz.class);
        assertEquals(shipped.replace("<br>", "\n"), ((TextView) wiz.findViewById(ResourceMap.GetID("R.id.smsi_mnd_message"))).getText().toString());
        assertShows("Accept", "Decline");
        // The stored body must be absent in wizard mode, not merely shown beside the shipped text.
        assertFalse(shown().contains("Terms\nof use"));
    }

    @Test
    public void settingsShowTheStoredEnabledState() {
        // With the stored enabled flag false, the check box shows unchecked and the two other
        // preferences are disabled.
        prefs("mnd_enabled", false);
        MNDSettings settings = open(MNDSettings.class);
        assertShows(app.getString(ResourceMap.GetID("R.string.smsi_mnd_settings_text")));
        CheckBoxPreference enabled = (CheckBoxPreference) settings.findPreference("mnd_enabled");
        assertEquals(app.getString(ResourceMap.GetID("R.string.smsi_mnd_app_name")), enabled.getTitle());
        assertFalse(enabled.isChecked());
        assertFalse(settings.findPreference("premium_wifi_preference").isEnabled());
        assertFalse(settings.findPreference("clear_eula_data_preference").isEnabled());
    }

    @Test
    public void alertsShowTheirDialogs() {
        // Stored with markup; the location alert shows it as plain "Turn on location".
        prefs("GLSText", "<b>Turn on</b> location");
        // Each row holds an activity class, its extras as name/value pairs, and the texts that
        // must appear among its views and dialogs.
        Object[][] screens = {
            {MNDGenericAlert.class, new Object[] {"title", "Reminder", "messageText", "Please review", "dismissText", "Settings", "EulaReminder", true},
                new String[] {"Reminder", "Please review", "Settings", "Cancel"}},
            {MNDGLSAlert.class, new Object[] {},
                new String[] {"Location is off", "Turn on location", "Location settings", "Remind me later"}},
            {MNDCredentialPrompt.class, new Object[] {"mode", 1, "ssid", "CorpNet", "bssid", "00:11:22:33:44:55"},
                new String[] {"Sign in to CorpNet", "User name", "Password", "Sign in", "Cancel"}},
            {BlackListAlertDialog.class, new Object[] {"ssid", "SlowNet", "bssid", "00:11:22:33:44:66"},
                new String[] {"Slow Wi-Fi", "The network SlowNet is slow. Keep using it?", "Yes", "No"}},
            {PromotionalMessage.class, new Object[] {"promotionalMessage", "<i>Free</i> Wi-Fi", "ssid", "CafeNet", "timeout", 5},
                new String[] {"Free Wi-Fi"}},
            {WiFiFailureAlert.class, new Object[] {"ssid", "CafeNet", "messageText", "<b>Wrong</b> password", "dismissText", "Close"},
                new String[] {"Unable to connect to CafeNet", "Wrong password", "Close"}},
            {ResetCaptivePortalCredentials.class, new Object[] {},
                new String[] {"Hotspot sign-in data", "Remove the saved sign-in data of all hotspots?", "Remove", "Cancel"}},
        };
        // All screens open in one test; dialogsBefore keeps each check to the dialogs of its own
        // screen.
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked") Class<? extends Activity> cls = (Class<? extends Activity>) s[0];
            open(cls, (Object[]) s[1]);
            assertShows((String[]) s[2]);
        }
        // SMSI_MND runs without a title bar and shows no text; allMatch also holds when it shows
        // no text view at all.
        Activity empty = open(SMSI_MND.class);
        assertTrue(empty.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue(shown().stream().allMatch(String::isEmpty));
    }

    @Test
    public void blacklistDialogAnswerGoesToThisAppOnly() {
        open(BlackListAlertDialog.class, "ssid", "SlowNet", "bssid", "00:11:22:33:44:66");
        // Clicking the positive button broadcasts the answer; idling the main looper delivers
        // anything posted by the click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The answer is taken as the last broadcast sent after the click.
        Intent answer = sent.get(sent.size() - 1);
        assertEquals("com.dallenia.netwise.BLACKLIST_DIALOG_RESPONSE", answer.getAction());
        assertTrue(answer.getBooleanExtra("result", false));
        assertEquals("SlowNet", answer.getStringExtra("ssid"));
        // The package set on the answer limits delivery to this app.
        assertEquals(app.getPackageName(), answer.getPackage());
    }

    @Test
    public void wifiAlertCountsNetworksAndOffersNeverOnTheLastReminder() {
        // Location permission is granted before the two scan results are put in place for the
        // alert to count.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "00:11:22:33:44:01", "[WPA2]", -50, 2412),
                ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:02", "", -60, 2437)));
        open(MNDWiFiAlert.class);
        // Two scan results give the count in the message: "2 networks were found".
        assertShows("Wi-Fi available", "Wi-Fi networks are near you. 2 networks were found. Connect to save mobile data.",
                "View networks", "Remind me later");
        assertFalse(shown().contains("Never remind me"));
        // The first alert is paused and stopped before the second one opens.
        controller.pause().stop();

        // With a reminder count of 1 stored, the alert adds the "Never remind me" choice that the
        // first run lacked.
        prefs(MNDWiFiAlert.ReminderCountKey, 1);
        open(MNDWiFiAlert.class);
        assertShows("Never remind me");
    }

    @Test
    public void permissionScreensExplainWhatIsAsked() {
        // Location mode is set to off, so the screen shows the disabled-location warning with its
        // two buttons.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        open(PermissionsActivity.class, "showlocation_warning", true);
        assertShows("Location Services is currently disabled",
                "Connection Manager needs location services to be enabled in order to manage the connections.\tPlease click the Location button below to open the location settings.",
                "Location", "Close");

        // The explanation PermissionsActivity opens before the system request, with the permissions asked.
        String[] asked = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION};
        // The explanation screen reads the asked permissions from this extra.
        Intent intent = new Intent(app, PermissionExplanation.class).putExtra(".extra_required_permissions", asked);
        PermissionExplanation explanation = open(PermissionExplanation.class, intent);
        assertEquals("Connection Manager", explanation.getTitle().toString());
        assertShows(app.getString(ResourceMap.GetID("R.string.smsi_mnd_permission_why_title2")),
                app.getString(ResourceMap.GetID("R.string.smsi_mnd_permission_why_Phone2")),
                app.getString(ResourceMap.GetID("R.string.smsi_mnd_permission_why_Location2")), "OK");
        explanation.findViewById(ResourceMap.GetID("R.id.okButton")).performClick();
        // OK returns the same permissions, in the same order, in the result intent.
        assertArrayEquals(asked, shadowOf(explanation).getResultIntent().getStringArrayExtra(".extra_required_permissions"));
    }

    @Test
    public void captivePortalScreensLoadThePageOrShowTheToast() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Hotspot");
        // The connected network's SSID matches the ssid extra passed to the captive-portal
        // screens.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        String page = "http://127.0.0.1:18081/portal";

        SmartWebviewActivity web = open(SmartWebviewActivity.class, SmartWebviewActivity.WEBVIEWTARGET, page,
                "ssid", "Hotspot", "enableCaptivePortalUserChoice", true);
        WebView view = web.findViewById(ResourceMap.GetID("R.id.eulaWebview"));
        // The shadow WebView records the last URL loaded, which must be the target extra.
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        assertTrue(view.isShown());
        assertShows(app.getString(ResourceMap.GetID("R.string.smsi_mnd_textAutomaticLogin")));

        // Without a silent login page the transparent variant hands the page to the visible one.
        SmartWebviewActivityTransparent transparent = open(SmartWebviewActivityTransparent.class, SmartWebviewActivity.WEBVIEWTARGET, page, "ssid", "Hotspot");
        // The transparent screen starts the visible one with the same target and finishes itself.
        Intent handed = shadowOf(app).getNextStartedActivity();
        assertEquals(SmartWebviewActivity.class.getName(), handed.getComponent().getClassName());
        assertEquals(page, handed.getStringExtra(SmartWebviewActivity.WEBVIEWTARGET));
        assertTrue(transparent.isFinishing());

        // The icon name "WIFI" selects the wifi drawable of the custom toast view.
        SmartShowToastTransparent toast = open(SmartShowToastTransparent.class, "message", "Connecting to Wi-Fi", "icon", "WIFI");
        View toastView = ShadowToast.getLatestToast().getView();
        assertEquals("Connecting to Wi-Fi", ((TextView) toastView.findViewById(ResourceMap.GetID("R.id.text"))).getText().toString());
        ImageView icon = toastView.findViewById(ResourceMap.GetID("R.id.image"));
        // The drawable is matched by the resource id it was created from.
        assertEquals(ResourceMap.GetID("R.drawable.wifi"), shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(toast.isFinishing());
    }
}
