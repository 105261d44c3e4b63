/*
 * Boots the app through the boot broadcast and waits until the service has started and its policy
 * settings engine reports ready. It then exercises the location alert and the location and cell
 * mobility managers against Robolectric shadows. Each test reaches into the running service
 * through device.service and mnd_proxy, either to overwrite policy fields or to feed events. It
 * then lets device.runUntil step the device until the broadcast, started activity or state it
 * expects shows up. Teardown stops the service and puts back the default uncaught-exception
 * handler that was in place when the test object was built.
 */
package com.dallenia.mnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;

import com.dallenia.mobility.MobilityListener;
import com.dallenia.mobility.MobilityManager;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.NetWiseConstants.ServiceState;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.SMEventJNIManager;
import com.dallenia.start.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The location alert of the running service: a policy that enables it, location off, the user unlocks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceFileObserver.class, Device.DeviceBroadcastReceiver.class})
public class LocationAlertServiceTest {
    // Captured when the test object is constructed, before boot() starts the service, so tearDown
    // can restore whatever handler was installed before the service ran.
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private Device device;

    @Before
    public void boot() throws Exception {
        device = new Device().grantPermissions();
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Both conditions are needed because the tests read and overwrite fields of the policy
        // settings engine, so waiting for STARTED alone is not enough; runUntil gives false after
        // 30 000 ms without the condition, which fails the test here.
        assertTrue(device.runUntil(() -> SMSIMNDApplication.getInstance().getServiceState() == ServiceState.STARTED
                && device.service(MNDService.class).mnd_proxy.m_policysettingseng.ArePolicySettingsReady(), 30_000));
    }

    @After
    public void shutDown() throws Exception {
        device.shutdown();
        // The result is not asserted, so a slow stop does not fail an otherwise passing test.
        device.runUntil(() -> SMSIMNDApplication.getInstance().getServiceState() == ServiceState.STOPPED, 20_000);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void locationOffShowsTheAlertWhenTheUserUnlocksAndRemindMeKeepsItClosed() throws Exception {
        PolicySettingsEngine policy = device.service(MNDService.class).mnd_proxy.m_policysettingseng;
        // the policy enables the alert (GLSAlertEnabled) with a 30-day reminder (GLSRemainderDays)
        // and Wi-Fi promotion (enableWifiPromotion)
        policy.glsAlertData = new GLSAlertData(true, "Turn on location", 30, 3);
        policy.wifiPromotionData.bWifiPromotionEnabled = true;
        // Location is turned off in the shadow LocationManager, and the PROVIDERS_CHANGED
        // broadcast lets the service notice the change; device.step() then runs the pending work
        // once before the unlock.
        shadowOf((LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        device.app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        device.step();
        // Discards activities started earlier, so the one read after the unlock must come from
        // ACTION_USER_PRESENT.
        shadowOf(device.app).clearNextStartedActivities();
        device.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // A one-element array lets the polled lambda store the intent, because a lambda may only
        // capture effectively final locals; getNextStartedActivity removes what it returns, so the
        // intent must be kept rather than read twice.
        Intent[] started = new Intent[1];
        assertTrue(device.runUntil(() -> (started[0] = shadowOf(device.app).getNextStartedActivity()) != null, 10_000));
        assertEquals(MNDGLSAlert.class.getName(), started[0].getComponent().getClassName());
        // the user presses "Remind me", then unlocks again at once: the alert stays closed
        MNDGLSAlert alert = Robolectric.buildActivity(MNDGLSAlert.class, started[0]).setup().get();
        alert.m_alert.findViewById(ResourceMap.GetID("R.id.smsi_mnd_button_gls_remind_me")).performClick();
        shadowOf(device.app).clearNextStartedActivities();
        device.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // A condition that is never true just lets the device run for 3 000 ms, giving the service
        // time to start the alert if it were going to; the null check below then shows it did not.
        device.runUntil(() -> false, 3_000);
        assertNull(shadowOf(device.app).getNextStartedActivity());
    }

    @Test
    public void neverRemindMeOnTheLastReminderIsReportedAsNever() throws Exception {
        // the policy allows 3 reminders and 2 were given: the remind button reads "Never remind me"
        device.app.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE).edit()
                .putInt(MNDGLSAlert.ReminderMaxCountKey, 3).putInt(MNDGLSAlert.ReminderCountKey, 2).commit();
        // Registered before the click and polled until it is non-empty, so a dismissal sent during
        // performClick is not missed.
        List<Intent> dismissed = Broadcasts.received(device.app, "dallenia.mnd.action.GLSALERT_DISMISSED");
        MNDGLSAlert alert = Robolectric.buildActivity(MNDGLSAlert.class).setup().get();
        Button remind = alert.m_alert.findViewById(ResourceMap.GetID("R.id.smsi_mnd_button_gls_remind_me"));
        assertEquals("Never remind me", remind.getText().toString());
        remind.performClick();
        assertTrue(device.runUntil(() -> !dismissed.isEmpty(), 10_000));
        // The default of -1 makes a missing extra fail the comparison rather than pass by chance.
        assertEquals(2, dismissed.get(0).getIntExtra("gls_alert_selection", -1));   // NeverRemindMeAgain
    }

    @Test
    public void remindMeAfterTheUserCameBackIsTheAlertsOnlyAnswer() throws Exception {
        List<Intent> dismissed = Broadcasts.received(device.app, "dallenia.mnd.action.GLSALERT_DISMISSED");
        // the user presses home while the alert is shown, comes back and presses "Remind me"
        MNDGLSAlert alert = Robolectric.buildActivity(MNDGLSAlert.class).setup().pause().stop().restart().resume().get();
        alert.m_alert.findViewById(ResourceMap.GetID("R.id.smsi_mnd_button_gls_remind_me")).performClick();
        assertTrue(device.runUntil(() -> !dismissed.isEmpty(), 10_000));
        // A further second of running gives any duplicate dismissal time to arrive before the
        // count is checked against exactly one.
        device.runUntil(() -> false, 1_000);
        assertEquals(1, dismissed.size());
        assertEquals(1, dismissed.get(0).getIntExtra("gls_alert_selection", -1));   // RemindMeAgain
    }

    @Test
    public void policyNamingNoPortalURLBecomesReady() throws Exception {
        PolicySettingsEngine policy = device.service(MNDService.class).mnd_proxy.m_policysettingseng;
        SMEventJNIManager hub = SMEventJNIManager.getInstance("MNDProxy");
        // the engine starts afresh (stopping clears its ready flag), then the core hands it a
        // policy that enables the alert and names no captive-portal URL (no HasURL1..5)
        hub.StopEngine("smpolicysettingseng");
        hub.AddEngine("smpolicysettingseng", policy);
        // Addressed to the engine by the name it was just added under, as a COMMAND_MSG with the
        // radiopolicydata command; only GLSAlertEnabled is set.
        CSEvent data = new CSEvent(ISEvent.SMEvtMessageType.COMMAND_MSG, "smpolicysettingseng");
        data.SetCommand("radiopolicydata");
        data.SetBool("GLSAlertEnabled", true);
        hub.SendEventToJava(data);
        // Passes only when the flag carried by the event and the ready flag both hold, so
        // readiness must come without any URL entries.
        assertTrue(device.runUntil(() -> policy.glsAlertData.alertEnabled && policy.ArePolicySettingsReady(), 10_000));
    }

    @Test
    public void aFixAfterTheLastKnownLocationWasReadIsBroadcast() throws Exception {
        LocationMobilityManager mobility = device.service(MNDService.class).getLocationMobilityMgr();
        LocationManager lm = (LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE);
        // The last known GPS location is seeded first, so getCurrentLocation can return a value
        // before any fix is delivered.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(47.60, -122.33));
        // the last known location is read before the provider has sent any fix
        assertTrue(device.runUntil(() -> mobility.getCurrentLocation() != null, 10_000));
        // Collection starts only after the last known location was read, so a broadcast caused by
        // that first reading is not in the list and the first entry must come from the simulated
        // fix.
        List<Intent> locations = Broadcasts.received(device.app, "com.dallenia.netwise.CURRENT_LOCATION");
        shadowOf(lm).simulateLocation(fix(47.61, -122.34));
        assertTrue(device.runUntil(() -> !locations.isEmpty(), 10_000));
        // 47.61 is the simulated fix, not the 47.60 of the last known location; 1e-9 is the
        // allowed difference for doubles.
        assertEquals(47.61, locations.get(0).getDoubleExtra("latitude", 0), 1e-9);
    }

    @Test
    public void aStoppedCellMobilityManagerTakesNoMoreCellChanges() throws Exception {
        // made as the proxy makes it when the policy enables cell-ID mobility detection
        MobilityManager mobility = new MobilityManager(3, 60, new MobilityListener() {
            @Override
            public void MobilityStateChanged(NetWiseConstants.MobilityState state) {
            }
        }, null, device.service(MNDService.class));
        device.app.sendBroadcast(new Intent("com.dallenia.netwise.LTE_CELL_LOC_CHANGED").putExtra("CellId", "1001"));
        // The first cell change must reach the set while the manager runs, showing the broadcast
        // path works before Stop.
        assertTrue(device.runUntil(() -> mobility.GetCurrentSet().contains("1001"), 10_000));
        mobility.Stop();
        device.app.sendBroadcast(new Intent("com.dallenia.netwise.LTE_CELL_LOC_CHANGED").putExtra("CellId", "1002"));
        // Two seconds of running give the second broadcast time to be handled if anything still
        // listened for it.
        device.runUntil(() -> false, 2_000);
        assertFalse(mobility.GetCurrentSet().contains("1002"));
    }

    // Builds a GPS-provider fix with 10 m accuracy, stamped with the current wall-clock time.
    private static Location fix(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
