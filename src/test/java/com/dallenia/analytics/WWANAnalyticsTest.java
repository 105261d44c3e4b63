/*
 * Drives the WWANAnalytics singleton through its update calls with a fake event engine that
 * records each event it is given, then idles the main looper so posted work runs before the
 * assertions. The tests expect an IFR change to yield one "analyticsnotify" event carrying the old
 * and new state, the operator code and the byte counts of the period that ended. They also expect
 * its keys and values to be the same under a Turkish default locale, and nothing to be sent before
 * the engine reaches a network-known state or after Stop.
 */
package com.dallenia.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.dallenia.analytics.AnalyticsStatesTranslator.EngineState;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISMEventEngineWrapper;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WWANAnalyticsTest {

    /**
     * Filled by the fake engine's SendMessage; JUnit builds a new test instance per test, so each
     * test starts with an empty list.
     */
    private final List<ISEvent> sent = new ArrayList<>();

    /**
     * Returns the singleton after Initialize and Start, with every event it sends going into the
     * sent list of the running test.
     */
    private WWANAnalytics start() {
        WWANAnalytics analytics = WWANAnalytics.getInstance();
        analytics.Initialize(new ISMEventEngineWrapper() {
            public void SendMessage(ISEvent e) { sent.add(e); }
            public long GetThreadID() { return 0; }
        }, RuntimeEnvironment.getApplication(), 0, "MOBILE");
        analytics.Start();
        return analytics;
    }

    @Test
    public void ifrChangeBecomesAnEventWithTheBytesOfTheEndingPeriod() {
        WWANAnalytics analytics = start();
        // MCCMNCRCVD is the running state these tests set before expecting any event; the last
        // test shows that no roaming changes are sent while it is unset.
        analytics.UpdateEngineRunningState(EngineState.MCCMNCRCVD.ordinal());
        analytics.UpdateNetworkMCCMNC("310260");
        analytics.UpdateIFRState(1, 0);             // HOME: first known state, no event
        analytics.UpdateRxTxPolledData(1000, 500);  // seeds the baseline
        // Trace: the period's counts are taken from the baseline, 1600 - 1000 = 600 received and
        // 700 - 500 = 200 sent, which are the rxbytes and txbytes expected below.
        analytics.UpdateRxTxPolledData(1600, 700);
        analytics.UpdateIFRState(2, 1);             // ROAMING
        analytics.UpdateIFRState(2, 1);             // unchanged: no event
        // The event is sent from work posted to the main looper, so the looper must be idled
        // before sent is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, sent.size());
        CSEvent e = (CSEvent) sent.get(0);
        assertEquals("smwwan", e.GetModule());
        assertEquals("analyticsnotify", e.GetCommand());
        assertEquals("IFR", e.GetString("changedstate"));
        // ifr holds the state that ended (0, HOME) and newvalue the one now entered (1, ROAMING),
        // as passed in the second argument of UpdateIFRState.
        assertEquals(0, e.GetInt("ifr"));
        assertEquals(1, e.GetInt("newvalue"));
        assertEquals("310260", e.GetString("mccmnc"));
        assertEquals(600, e.GetInt64("rxbytes"));
        assertEquals(200, e.GetInt64("txbytes"));
    }

    @Test
    public void stateKeysAreTheSameUnderATurkishLocale() {
        Locale locale = Locale.getDefault();
        // Under Turkish rules, case conversion of 'i' and 'I' gives dotted or dotless letters, so
        // any key or value built with locale-dependent casing would stop matching here.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            WWANAnalytics analytics = start();
            analytics.UpdateEngineRunningState(EngineState.MCCMNCRCVD.ordinal());
            analytics.UpdateIFRState(1, 0);
            analytics.UpdateIFRState(2, 1);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(1, sent.size());
            CSEvent e = (CSEvent) sent.get(0);
            assertEquals("0", e.GetString("ifr"));
            assertEquals("1", e.GetString("newvalue"));
            assertTrue(e.GetString("interface").length() > 0);
        } finally {
            // Puts the old default locale back, even on a failure, so later tests do not run under
            // Turkish rules.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void nothingIsSentBeforeTheNetworkIsKnownOrAfterStop() {
        WWANAnalytics analytics = start();
        analytics.UpdateRoamingState(0);
        analytics.UpdateRoamingState(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent.isEmpty());

        // A running state is now set, but Stop comes before the roaming change, so the change must
        // still send nothing.
        analytics.UpdateEngineRunningState(EngineState.CELLLOCATIONRCVD.ordinal());
        analytics.Stop();
        analytics.UpdateRoamingState(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent.isEmpty());
    }
}
