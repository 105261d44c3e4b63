/*
 * Runs post-connect Wi-Fi quality-of-service tests and reports their results. It checks internet
 * reachability, checks for captive-portal redirects, and measures latency and throughput. Commands
 * reach ProcessCommand, which uses reflection to call a public OnCommand_ method.
 * OnCommand_executeinitialize stores the per-type settings in the static m_listmetricinfodata,
 * creates the providers and then the message handler. OnCommand_executedelayedandperiodicqosmetric
 * builds the per-connection test list and arms the first START message. HandleSystemNotifications
 * turns START messages into CHECK messages and runs the internet, captive-portal and
 * latency/throughput checks in turn, then re-arms them periodically. The current test travels
 * through shared fields such as m_metricTypeforQoS until SendResponseEvent publishes it and resets
 * it.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.dallenia.mnd.MNDProxy.ToastMessageLevel;
import com.dallenia.nwd.common.BlacklistStruct;
import com.dallenia.nwd.common.NWDQoSMetricInfo;
import com.dallenia.nwd.common.NWDQoSMetricInfo.NWDQoSMetricEngineType;
import com.dallenia.nwd.common.NWDQoSMetricInfo.NWDQoSMetricResponseCode;
import com.dallenia.nwd.common.NWDQoSMetricInfo.NWDQoSMetricType;
import com.dallenia.nwd.common.NWDQoSMetricInfo.NWDQoSMetricUnit;
import com.dallenia.nwd.common.NWDQoSMetricInfo.NWDQoSProviderOperationMode;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISMEventEngine;
import com.dallenia.smevent.ISMUICallback;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import static com.dallenia.mnd.MNDProxy.ToastMessageLevel.PRIORITY_DEBUG;

public class QoSMetricEngine extends ISMEventEngine implements ISystemNotification, HttpRedirectChecker.ResultHandler, QoSMetricProvider.QoSEngineInterface{

	private static final String LOGTAG = "MNDLOG_JAVA_" + NWDQoSMetricInfo.QOS_TAG;
    /**
     * Maps each metric type to the provider that evaluates it. CreateProvider registers one DHCP
     * provider under both DHCP types, and one latency/throughput provider under both the latency
     * and throughput types. The same object can therefore appear under two keys, and code that
     * walks the map reaches it once per key.
     */
    Map <NWDQoSMetricType, IQoSMetricProvider> m_listproviders;
    /**
     * Static, so every engine instance and the static getQoSMetricInfo share the same settings.
     * OnCommand_executeinitialize fills it with one entry per metric type, and a later entry of
     * the same type replaces the earlier one. Nothing here removes entries. UpdateConnectionInfo
     * rewrites the network ids inside the stored objects in place.
     */
    final static Map <NWDQoSMetricType, NWDQoSMetricInfo> m_listmetricinfodata = new HashMap <>();
    /**
     * Tests to run for the current connection. Each accepted executedelayedandperiodicqosmetric
     * command replaces it, and a disconnect clears it. It is null until the first such command,
     * which is why every reader checks for null first. An internet or captive-portal entry selects
     * the internet chain; otherwise a latency or throughput entry selects the latency/throughput
     * chain.
     */
    Map <NWDQoSMetricType, NWDQoSMetricInfo> m_listdelayedAndperiodicmetrictoexecute = null;
    ISMUICallback m_callback;
    /**
     * Message codes posted on m_QoSMsgHandler and handled in HandleSystemNotifications. START
     * codes only arm the matching CHECK code after a delay, and CHECK codes run the test. The
     * values must stay distinct from 0, which HandleSystemNotifications treats as a system intent
     * carrying an Intent in msg.obj.
     */
    public static final int START_INTERNET_DELAY_MESSAGE                   = 100;
    public static final int START_LATENCY_THROUGHPUT_DELAY_MESSAGE         = 101;
    public static final int CHECK_INTERNET                                 = 102;
    public static final int CHECK_LATENCY_THROUGHPUT                       = 103;
    public static final int BLACKLIST_ADDNETWORK_DEFERRED                  = 104;
    private HttpRedirectChecker m_redirectChecker = null;
    private PolicySettingsEngine m_policySettingsEngine = null;
	MNDService m_service = null;
	private Context m_context = null;
	/**
	 * Cached so that CreateProvider builds each provider kind at most once. Later calls reuse the
	 * instance already registered in m_listproviders.
	 */
	protected IQoSMetricProvider m_DHCPProvider = null;
    protected IQoSMetricProvider m_LatencyQoSMetricProvider = null;
	/**
	 * Created only at the end of OnCommand_executeinitialize. Before that, scheduling paths that
	 * check for null do nothing, and paths that dereference it directly must not run.
	 */
	protected SMMessageHandler m_QoSMsgHandler = null;
    private Vector<NWDQoSMetricType> qosMetricTypes = null;

	/**
	 * The test in flight: SSID, BSSID, metric type and result code. They are set when a test is
	 * armed or finishes, and SendResponseEvent reads them. m_nErrorCode equal to
	 * ErrorSuccess.ordinal(), which is 0, means pass; any other value means fail.
	 */
	String m_snetworknameforQoS= "";
	String m_supnetworknameforQoS = "";
	NWDQoSMetricType m_metricTypeforQoS = NWDQoSMetricType.UNKNOWN;
	String m_sErrorString = QoSInternetCheckErrorCodes.ErrorSuccess.name();
	int m_nErrorCode = QoSInternetCheckErrorCodes.ErrorSuccess.ordinal();
	/**
	 * Set by UpdateNetworkState and by a non-empty executedelayedandperiodicqosmetric command.
	 * PerformQoSTestsNow and PostPeriodicQoSTests schedule nothing while it is false.
	 */
	Boolean m_bWIFIConnected = false;
	/**
	 * Delay in milliseconds before a one-shot internet check. It is derived from the metric
	 * threshold and its unit; for example, a threshold of 5 in SECONDS becomes 5000.
	 */
	long m_nInternetChkThreshold = 0;
	String m_sTestURL = "";
	int m_nRepeat = 0;
	/**
	 * True when the START message that armed the current check had arg1 > 0 (periodic).
	 * SendResponseEvent uses these flags to mark the broadcast result as periodic.
	 */
	boolean m_bIsPeriodicInternetCheckStarted = false;
	boolean m_bIsPeriodicThroughputCheckStarted = false;
	/**
	 * Per-profile overrides with three values: -1 means use the global policy, 0 means off and 1
	 * means on. Both are reset to -1 by every executedelayedandperiodicqosmetric command that
	 * carries items, so overrides from an earlier profile do not persist.
	 */
	int m_ProfileInternetCheckIncluldeCaptivePortal = -1;
	int m_PerformQoSPeriodicTestAfterBSSChange = -1;
    /**
     * When true and m_QoSEnforcedUserProfiles is non-empty, ShouldQoSRunOnProfile allows user-type
     * profiles only if their SSID is in that set. Both are loaded by OnCommand_executeinitialize.
     */
    private boolean m_IsQoSLimitedToSpecificUserProfiles = false;
    private Set<String> m_QoSEnforcedUserProfiles = new HashSet<>();
    /**
     * Guard so the post-connect command runs once per connection. It is cleared by a disconnect
     * and by executeinitialize.
     */
    private boolean m_bExecutedPostConnectPeriodicTests = false;

    /**
     * m_qosdisabledlistLock protects m_QoSExclusionList. m_qosSync serializes UpdateNetworkState
     * and SendResponseEvent, so a disconnect reset and a result publish cannot interleave.
     */
    final Object m_qosdisabledlistLock = new Object();
    final Object m_qosSync = new Object();
    /**
     * Static and set through UpdateWiFiEngineInstance. Profile checks and SendResponseEvent call
     * it without a null check, so it must be set before commands or notifications arrive.
     */
    static protected WiFiEngine m_wifiengine = null;

	/**
	 * The source tech type (1) is passed to every NWDQoSMetricInfo, to IsNetworkConnected and to
	 * result intents. The measured and threshold values use -1 for "not set"; SendResponseEvent
	 * restores -1 after each report.
	 */
	protected int m_nQosSourceTechType = 1;
	protected int m_nQoSMeasuredValue = -1;
	protected int m_nQoSThresholdValue = -1;
    /**
     * User-chosen SSID/BSSID pairs for which QoS is skipped. Each
     * NOTIFY_LIST_OF_QOS_DISABLED_PROFILES intent replaces the whole list under
     * m_qosdisabledlistLock.
     */
    ArrayList<BlacklistStruct> m_QoSExclusionList = null;

	/**
	 * Only stores collaborators and empty containers. No message handler or provider exists until
	 * OnCommand_executeinitialize runs, and m_sTestURL is still empty at this point.
	 */
	public QoSMetricEngine(MNDService service, Context context, PolicySettingsEngine policysettingseng) {
		m_listproviders = new HashMap <>();
		m_service = service;
		m_context = context;
        m_policySettingsEngine = policysettingseng;
        m_QoSExclusionList = new ArrayList<BlacklistStruct>();

        qosMetricTypes = new Vector<>(Arrays.asList(NWDQoSMetricType.values()));

    	MNDLog.i(LOGTAG, " QoS_Tracking:- Internet Check TestURL [CTR] is " + m_sTestURL);
    }

	/************************************************************************************************************************************
     * implements
     * HttpRedirectChecker.ResultHandler callback
     ********************************************************************************************************************************************/
    @Override
    public void OnHttpRedirectedCheckerFinished(boolean redirected, String redirectURL, String testURL, int sourceId) {
        // Called by HttpRedirectChecker, and also directly from the CHECK_INTERNET case with
        // redirected=false when captive-portal checking is off. It turns the redirect outcome into
        // the metric type and error code of the result. It may start the latency/throughput stage,
        // and it always publishes the internet result through SendResponseEvent.
        MNDLog.v(LOGTAG, " QoS_Tracking:- OnHttpRedirectedCheckerFinished: redirected == " + redirected);

        MNDLog.v(LOGTAG, "QoS_Tracking:-[OnHttpRedirectedCheckerFinished][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());

        boolean bRunQosTests = true;
        if(redirected)
        {
            // A redirect means the internet result is reported as a captive-portal failure
            // (UnknownHostExceptionError). In that case no latency, throughput or periodic
            // internet round is scheduled, unless analytics-only mode is on. The whole test chain
            // therefore stops here until something else re-arms it.
            bRunQosTests = false;
            m_metricTypeforQoS = NWDQoSMetricType.POST_CONNECT_CP_INTERNET_RESPONSE;

            MNDLog.v(LOGTAG, "QoS_Tracking:- OnHttpRedirectedCheckerFinished, Redirected case [m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());

            m_sErrorString = QoSInternetCheckErrorCodes.UnknownHostExceptionError.name();
            m_nErrorCode = QoSInternetCheckErrorCodes.UnknownHostExceptionError.ordinal();

            if (m_policySettingsEngine != null && m_policySettingsEngine.m_bEnableQoSCreateAnalyticsOnly == true)
            {
                MNDLog.v(LOGTAG,"QoS_Tracking:-[OnHttpRedirectedCheckerFinished][NWD_1668] Allow remaining QoS tests to execute since EnableQoSCreateAnalyticsOnly is "+m_policySettingsEngine.m_bEnableQoSCreateAnalyticsOnly+" in policy");

                bRunQosTests = true;
            }
            else if (m_policySettingsEngine != null)
            {
                MNDLog.v(LOGTAG,"QoS_Tracking:-[OnHttpRedirectedCheckerFinished] Skipping PostPeriodicQoSTest() since EnableQoSCreateAnalyticsOnly is "+m_policySettingsEngine.m_bEnableQoSCreateAnalyticsOnly);
            }
        }
        else
        {
        	m_metricTypeforQoS = NWDQoSMetricType.POST_CONNECT_INTERNET_RESPONSE;
            MNDLog.v(LOGTAG, "QoS_Tracking:- OnHttpRedirectedCheckerFinished, Not Redirected case [m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
        }

        // The next stage is armed before SendResponseEvent runs because
        // StartLatencyThroughputQosTests copies m_metricTypeforQoS into arg2. SendResponseEvent
        // then resets that field to UNKNOWN.
        if(bRunQosTests)
        {
            StartLatencyThroughputQosTests();
        }

        MNDLog.v(LOGTAG, "QoS_Tracking:-[OnHttpRedirectedCheckerFinished][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
        SendResponseEvent();
    }

    /**
     * Posts BLACKLIST_ADDNETWORK_DEFERRED after 100 ms. Its case in HandleSystemNotifications only
     * calls PostPeriodicQoSTests, so this resumes periodic scheduling. The handler must already
     * exist.
     */
    protected void BlacklistDeferred()
    {
        // Post BLACKLIST_ADDNETWORK_DEFERRED after a short delay
        Message msg         = Message.obtain();
        msg.what            = BLACKLIST_ADDNETWORK_DEFERRED;
        m_QoSMsgHandler.SendMessageDelayed(msg, 100);
        MNDLog.v(LOGTAG, "QoS_Tracking:-[BlacklistDeferred][NWD-4261]");
    }

    /**
     * Moves from the internet stage to the next one. If the connection's list has a latency or
     * throughput entry, it arms a one-shot START_LATENCY_THROUGHPUT_DELAY_MESSAGE (arg1 = 0) after
     * 100 ms. Otherwise it goes straight to PostPeriodicQoSTests, which schedules the next
     * internet round. With no handler, the first branch does nothing.
     */
    private void StartLatencyThroughputQosTests()
    {
        if((m_listdelayedAndperiodicmetrictoexecute != null) && ((m_listdelayedAndperiodicmetrictoexecute.get(NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE) != null) ||
                (m_listdelayedAndperiodicmetrictoexecute.get(NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE) != null)))
        {
            if(m_QoSMsgHandler != null)
            {
                // Only one armed latency/throughput start may be pending, so a second chain cannot
                // run next to the first.
                if(m_QoSMsgHandler.HasMessages(START_LATENCY_THROUGHPUT_DELAY_MESSAGE))
                { // Remove any old START_LATENCY_THROUGHPUT_DELAY_MESSAGE messages
                    m_QoSMsgHandler.RemoveMessages(START_LATENCY_THROUGHPUT_DELAY_MESSAGE);
                }

                Message msg         = Message.obtain();
                msg.what            = START_LATENCY_THROUGHPUT_DELAY_MESSAGE;
                msg.arg1            = 0;
                msg.arg2            = m_metricTypeforQoS.ordinal();

                MNDLog.v(LOGTAG, "QoS_Tracking:-[StartLatencyThroughputQosTests] . Posting START_LATENCY_THROUGHPUT_DELAY_MESSAGE with delay set to 100 ms");
                m_QoSMsgHandler.SendMessageDelayed(msg, 100);

                MNDLog.v(LOGTAG, "QoS_Tracking:-[StartLatencyThroughputQosTests][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
            }
        }
        else
        {
            MNDLog.v(LOGTAG, "QoS_Tracking:-[StartLatencyThroughputQosTests][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
            PostPeriodicQoSTests();
        }


    }
	/************************************************************************************************************************************
     * implements
     * ISMEventEngine	
     ********************************************************************************************************************************************/
	@Override
	public ISEvent ProcessCommand(ISEvent command, ISEvent response) {
		
		// Dispatches by reflection to a public method named "OnCommand_" plus the command text,
		// with parameters (ISEvent, ISEvent). Adding a command only needs a public method with
		// that signature. The response is returned even when no method matches.
		Method MyCommandHandler;
		
		try 
		{	
			String sCommand = command.GetCommand();
			
			// If the command contains a dash, the first character is dropped, and one more is
			// dropped if a dash still remains. For example, "--executeinitialize" becomes
			// "-executeinitialize" and then "executeinitialize".
			if (sCommand.contains("-"))
			{
				sCommand = sCommand.substring(1);	
				if (sCommand.contains("-"))
				{
					sCommand = sCommand.substring(1);
				}
			}
			
			// getMethod only finds public methods with exactly this name. An unknown command
			// throws NoSuchMethodException, which is logged below but not rethrown.
			MyCommandHandler = getClass().getMethod("OnCommand_" + sCommand, new Class[] {ISEvent.class, ISEvent.class});
			
			if (MyCommandHandler != null)
			{
				// The error is reset to 0 before the call so the handler can report its own code
				// through SetError. The command name is written back only after the handler
				// returns normally.
				response.SetError(0);
				
				MyCommandHandler.invoke(this, new Object[] {command, response});
			
				response.SetCommand(sCommand);
			}
            else
            {
                MNDLog.v(LOGTAG, " QoS_Tracking:- [ProcessCommand] Skipping execution of Recieved Command: " +sCommand);
            }
		} 
		catch (SecurityException e) 
		{
			if (m_service != null) 
			{
		    	m_service.ToastMessage(e.toString(), PRIORITY_DEBUG);
		    }
			
			MNDLog.v(LOGTAG, " QoS_Tracking:- [ProcessCommand] Exception Message = " + MNDLog.GetExceptionMessage(e));
	        // SecurityException and IllegalArgumentException are rethrown. On those two paths
	        // command.finalize below is skipped and no response is returned.
	        throw e;
	    } 
	    catch (NoSuchMethodException e) 
	    {
	    	if (m_service != null) 
			{
	    		m_service.ToastMessage(e.toString(), PRIORITY_DEBUG);
	    	}
	    	
	    	MNDLog.v(LOGTAG, " QoS_Tracking:- [ProcessCommand] Exception Message = " + MNDLog.GetExceptionMessage(e));
	    } 
	    catch (IllegalArgumentException e) 
	    {
	    	if (m_service != null) 
			{
	    		m_service.ToastMessage(e.toString(), PRIORITY_DEBUG);
	    	}
	    	
	    	MNDLog.v(LOGTAG, " QoS_Tracking:- [ProcessCommand] Exception Message = " + MNDLog.GetExceptionMessage(e));
	        throw e;
	    } 
	    catch (IllegalAccessException e) 
	    {
        	if (m_service != null) 
			{
	    		m_service.ToastMessage(e.toString(), PRIORITY_DEBUG);
	    	}
        	
        	MNDLog.v(LOGTAG, " QoS_Tracking:- [ProcessCommand] Exception Message = " + MNDLog.GetExceptionMessage(e)); 
        	
            e.printStackTrace();
        } 
        catch (InvocationTargetException e) 
        {
        	if (m_service != null) 
			{
	    		m_service.ToastMessage(e.toString(), PRIORITY_DEBUG);
	    	}
        	
        	MNDLog.v(LOGTAG, " QoS_Tracking:- [ProcessCommand] Exception Message = " + MNDLog.GetExceptionMessage(e));
        	
            e.printStackTrace();
            
            Throwable te = e.getTargetException();
            
            if (te != null) 
            {
                te.printStackTrace();
            }

            // A handler that throws is reported with UnknownExceptionError's ordinal. That ordinal
            // overrides whatever error the handler had already set.
            response.SetError(QoSInternetCheckErrorCodes.UnknownExceptionError.ordinal());
        }
		
		// Reached on every path that does not rethrow, including an unknown command and a failing
		// handler.
		command.finalize();
		
		return response;
	}
	
	@Override
	public void StartAction() {
		MNDLog.v(LOGTAG, " QoS_Tracking:- [StartAction] ");
	}
	
	@Override
	public void StopAction() {
		MNDLog.v(LOGTAG, " QoS_Tracking:- [StopAction] ");

		// Pending messages are cancelled first so that no armed check fires after the providers
		// stop. Stop is then called once per map key, so a shared provider, such as the
		// latency/throughput one, is stopped once for each type it serves.
		CancelQoSDelayTimers();
		
		Enumeration<NWDQoSMetricType> NWDQoSMetricInfoEnum;
		NWDQoSMetricInfoEnum = Collections.enumeration(m_listproviders.keySet());
		while(NWDQoSMetricInfoEnum.hasMoreElements())
		{
			NWDQoSMetricType n = NWDQoSMetricInfoEnum.nextElement(); 
			
			IQoSMetricProvider object = m_listproviders.get(n);
			
			if(object != null)
	        {
				object.Stop(n);
	        }
		}
	}
	
	/**
	 * Records Wi-Fi state under m_qosSync and forwards it to the latency/throughput and DHCP
	 * providers. On DISCONNECTED it also clears the once-per-connection guard, so the next
	 * post-connect command is accepted. States other than CONNECTED and DISCONNECTED only reach
	 * the providers.
	 */
	public void UpdateNetworkState(State eState, int nType){
		synchronized(m_qosSync) {
            if (eState == State.CONNECTED) {
                m_bWIFIConnected = true;
            } else if (eState == State.DISCONNECTED) {
                m_bExecutedPostConnectPeriodicTests = false;
                m_bWIFIConnected = false;

                // The rest of the disconnect cleanup runs only when the handler exists, that is,
                // after executeinitialize. Before that, the ids and metric type keep their values.
                if (m_QoSMsgHandler != null) {
                    MNDLog.v(LOGTAG, "QoS_Tracking:-[NetworkInfo.State.DISCONNECTED][0][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
                    CancelQoSDelayTimers();

                    if (m_listdelayedAndperiodicmetrictoexecute != null) {
                        m_listdelayedAndperiodicmetrictoexecute.clear();
                    }

                    m_snetworknameforQoS = "";
                    m_supnetworknameforQoS = "";
                    m_metricTypeforQoS = NWDQoSMetricType.UNKNOWN;

                    MNDLog.v(LOGTAG, "QoS_Tracking:-[NetworkInfo.State.DISCONNECTED][1][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
                    MNDLog.i(LOGTAG, " QoS_Tracking:- Internet Check TestURL [DISCONNECTED] is " + m_sTestURL);

                    m_nRepeat = 0;
                }
            }

            // The shared provider is looked up by the latency type and then by the throughput
            // type, because either key can hold it. The cast relies on CreateProvider storing only
            // LatencyQoSMetricProviderV2 under those keys.
            LatencyQoSMetricProviderV2 provider = (LatencyQoSMetricProviderV2) FindProvider(NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE);
            if (provider == null) {
                provider = (LatencyQoSMetricProviderV2) FindProvider(NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE);
            }
            if (provider == null) {
            }
            else {
                provider.UpdateNetworkState(eState, 1);
            }

            DHCPQoSMetricProvider providerdhcp = (DHCPQoSMetricProvider) FindProvider(NWDQoSMetricType.PRE_CONNECT_DHCP_RESPONSE);
            if (providerdhcp == null) {
            }
            else {
                providerdhcp.UpdateNetworkState(eState, 1);
            }
        }
	}

	/************************************************************************************************************************************
     * implements
     * ISystemNotification	
     ********************************************************************************************************************************************/
	@Override
	public void HandleSystemNotifications(Message msg) {

        // Messages this engine posts come from Message.obtain and leave obj null. The intent is
        // only read in case 0, where a system notification supplies it.
        Intent intent = (Intent) msg.obj;
        int arg1 = msg.arg1;
        int arg2 = msg.arg2;

        // Restores m_metricTypeforQoS from arg2, because SendResponseEvent may have reset it to
        // UNKNOWN between arming and running. The cases are the values MetricTypeEnumFromInt maps
        // to the internet (8, 9, 24), latency (10) and throughput (11) types. Any other arg2
        // leaves the field unchanged.
        switch (arg2)
        {
            case 8:
            case 9:
            case 24:
                m_metricTypeforQoS = NWDQoSMetricType.POST_CONNECT_INTERNET_RESPONSE;
                break;
            case 10:
                m_metricTypeforQoS = NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE;
                break;
            case 11:
                m_metricTypeforQoS = NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE;
                break;
            default:
                break;
        }

        switch (msg.what)
		{
			case (START_INTERNET_DELAY_MESSAGE):
	        {
				// We may need to cancel any pending Blacklist since we are starting QoS
				CancelDeferredBlacklist();

				MNDLog.v(LOGTAG, "QoS_Tracking:- Handling START_INTERNET_DELAY_MESSAGE. arg1 == " + arg1 + "arg2 == " + arg2 + " m_metricTypeforQoS is " + m_metricTypeforQoS.name());
				MNDLog.v(LOGTAG, "QoS_Tracking:-[case START_INTERNET_DELAY_MESSAGE][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
        		
                // Replaces any already-armed check so that repeated START messages leave only one
                // CHECK_INTERNET pending.
                if(m_QoSMsgHandler.HasMessages(CHECK_INTERNET))
				{ // Remove any old CHECK_INTERNET messages
					m_QoSMsgHandler.RemoveMessages(CHECK_INTERNET);
				}

                // A periodic round already waited the repeat timer in its START delay, so its
                // check follows after only 1 s. A one-shot check waits m_nInternetChkThreshold
                // instead; for example, a threshold of 30 in SECONDS gives 30000 ms.
                if(arg1 > 0) // Periodic 
				{
					Message msginternetcheck = Message.obtain();
					msginternetcheck.what	= CHECK_INTERNET;
					msginternetcheck.arg1	= 1;
					msginternetcheck.arg2   = arg2;
					m_bIsPeriodicInternetCheckStarted = true;
					m_QoSMsgHandler.SendMessageDelayed(msginternetcheck, 1000);
					MNDLog.v(LOGTAG, "QoS_Tracking:- Sending  CHECK_INTERNET message...");
					MNDLog.v(LOGTAG, "QoS_Tracking:-[case START_INTERNET_DELAY_MESSAGE][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
					
				}
				else
				{
					Message msginternetcheck = Message.obtain();
					msginternetcheck.what	= CHECK_INTERNET;
					msginternetcheck.arg1	= 0;
                    msginternetcheck.arg2   = arg2;
					m_bIsPeriodicInternetCheckStarted = false;
					
					m_QoSMsgHandler.SendMessageDelayed(msginternetcheck, m_nInternetChkThreshold);
					MNDLog.v(LOGTAG, "QoS_Tracking:- Sending delayed CHECK_INTERNET message..." + m_nInternetChkThreshold );
					MNDLog.v(LOGTAG, "QoS_Tracking:-[case START_INTERNET_DELAY_MESSAGE][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
					
				}
            	break;
			}
			case (START_LATENCY_THROUGHPUT_DELAY_MESSAGE):
			{
				MNDLog.v(LOGTAG, "QoS_Tracking:- Handling START_LATENCY_THROUGHPUT_DELAY_MESSAGE.  arg1 == " + arg1 + "arg2 == " + arg2 + " m_metricTypeforQoS is " + m_metricTypeforQoS.name());

				// The latency/throughput check always runs 5 s after its START message, whether
				// periodic or not. arg1 and arg2 are passed through unchanged so the periodic flag
				// and the type reach CHECK_LATENCY_THROUGHPUT.
				if(m_QoSMsgHandler.HasMessages(CHECK_LATENCY_THROUGHPUT))
				{ // Remove any old CHECK_LATENCY_THROUGHPUT messages
					m_QoSMsgHandler.RemoveMessages(CHECK_LATENCY_THROUGHPUT);
				}

				Message msglatencythroughputcheck = Message.obtain();
				msglatencythroughputcheck.what	= CHECK_LATENCY_THROUGHPUT;
				msglatencythroughputcheck.arg1	= arg1;
				msglatencythroughputcheck.arg2	= arg2;

				if(arg1 > 0) // Periodic
				{
					m_bIsPeriodicThroughputCheckStarted = true;
				}
				else
				{
					m_bIsPeriodicThroughputCheckStarted = false;
				}

				m_QoSMsgHandler.SendMessageDelayed(msglatencythroughputcheck, 5000);
				MNDLog.v(LOGTAG, "QoS_Tracking:-[case START_LATENCY_THROUGHPUT_DELAY_MESSAGE][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
				break;
			}
			// Code 0 carries a system intent. Every action below is tested independently against
			// the same intent, and an unknown action falls through all of them without effect.
			case 0:
	        {
				if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					MNDLog.v(LOGTAG, "[QoS_Tracking][MND_6801] Handling NETWORK_STATE_CHANGED_ACTION.");

                }

                if (intent.getAction().equals("com.dallenia.netwise.NOTIFY_MESH_NETWORK_NODE_SWITCH"))
                {
                    String sSSID = intent.getStringExtra("ssid");
                    String sBSSID = intent.getStringExtra("bssid");
                    String sBSSIDFrom = intent.getStringExtra("bssid_from");
                    String sResult = "ssid: "+sSSID+", bssid: "+sBSSID+"and bssid_from: "+sBSSIDFrom;
                    MNDLog.v(LOGTAG, "QoS_Tracking:-[NOTIFY_MESH_NETWORK_NODE_SWITCH][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name() + " and Results are "+sResult);

                    // All three extras must be present; otherwise the node switch is ignored
                    // entirely.
                    if (sSSID != null && sBSSID != null && sBSSIDFrom != null)
                    {
                        // Only act on the node switch if QoS should run on this profile
                        if (ShouldQoSRunOnProfile(sSSID, sBSSID, m_wifiengine.GetProfilePolicyData(sSSID)))
                        {
                            // We could be connected to a different BSSID, so need to check for this
                            // Skip executing PerformQoSTestsNow if !PerformQoSPeriodicTestAfterBSSChange
                            if(sSSID.equals(m_snetworknameforQoS))
                            {
                                MNDLog.v(LOGTAG, "QoS_Tracking:-[NOTIFY_MESH_NETWORK_NODE_SWITCH] m_supnetworknameforQoS: "+m_supnetworknameforQoS+" do not matches sBSSID: "+sBSSID);
                                // Retesting happens only when the switch stays on the SSID under
                                // test and policy or the per-profile override allows a retest
                                // after a BSS change. The new BSSID is stored before the timers
                                // are cancelled, so the fresh result is reported against it.
                                if(PerformQoSPeriodicTestAfterBSSChange())
                                {
                                    m_supnetworknameforQoS = sBSSID;
                                    MNDLog.v(LOGTAG, "[NWD-985] QoS_Tracking:-[NOTIFY_MESH_NETWORK_NODE_SWITCH] Canceling pending and performing QoS tests now !!! and updated value for m_supnetworknameforQoS is : "+m_supnetworknameforQoS);

                                    // 1. Cancel any pending QoS tests
                                    CancelQoSDelayTimers();

                                    // Notify the QoSMetricProvider that it should stop latency and throughput tests
                                    // that may be already running.
                                    LatencyQoSMetricProviderV2 provider = (LatencyQoSMetricProviderV2) FindProvider(NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE);
                                    if (provider == null) {
                                        provider = (LatencyQoSMetricProviderV2) FindProvider(NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE);
                                    }
                                    if (provider == null) {
                                    }
                                    else {
                                        // The flag lets a latency or throughput run already in
                                        // progress on the old node stop. PerformQoSTestsNow below
                                        // then schedules a fresh run.
                                        provider.setStopLatencyThroughputTests(true);
                                    }

                                    // 2. Update Ids so that QoS is reported to the broadcaster using the latest bssid
                                    UpdateConnectionInfo(sSSID, sBSSID);

                                    // Skips the START stage and posts a CHECK message directly, 10
                                    // s from now.
                                    PerformQoSTestsNow();
                                }
                                else
                                {
                                    MNDLog.v(LOGTAG, "[NWD-985] QoS_Tracking:-[NOTIFY_MESH_NETWORK_NODE_SWITCH] Skipping performing QoS tests now, since this option is disabled!!");
                                }
                            }

                            // Runs for every switch that passes the profile check, including
                            // switches to another SSID and switches where retesting is disabled.
                            // The stored metric settings therefore always carry the latest SSID
                            // and BSSID.
                            UpdateConnectionInfo(sSSID, sBSSID);
                        }else
                        {
                            MNDLog.i(LOGTAG, "[QoS_Tracking][NOTIFY_MESH_NETWORK_NODE_SWITCH] Cannot run QoS test because m_QosSSID: "+sSSID+" does not have EnforceQoS settings enabled in policy");
                        }
                    }
                }

                // Forwards the request to blacklistengine as a removenetwork command. The
                // removeAllSameSSIDRecords flag comes from the intent and defaults to false.
                if (intent.getAction().equals("com.dallenia.netwise.REQUEST_NWD_WHITELIST"))
                {
                    MNDLog.v(LOGTAG, "QoS_Tracking:-[REQUEST_NWD_WHITELIST][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());

                    String sSSID = intent.getStringExtra("ssid");
                    String sBSSID = intent.getStringExtra("bssid");
                    int nReason = intent.getIntExtra("reason",-1);
                    boolean bRemoveAllSameSSIDRecords = intent.getBooleanExtra("removeAllSameSSIDRecords", false);
                    String sResult = "_ssid:"+sSSID+"_bssid:"+sBSSID+"_reason:"+nReason+"_bRemoveAllSameSSIDRecords:"+ bRemoveAllSameSSIDRecords;
                    MNDLog.v(LOGTAG, "[NWD-2953] QoS_Tracking:- [MND_6801][BlackListProfiles....Threshold] [NWD_2953] REQUEST_NWD_WHITELIST Results are  "+ sResult);

                    WhiteListProfile(sSSID, sBSSID,nReason, bRemoveAllSameSSIDRecords);
                }

                // The addnetwork request is sent first, then all pending QoS messages are
                // cancelled. CancelQoSDelayTimers also sends a cancel for any deferred blacklist.
                if (intent.getAction().equals("com.dallenia.netwise.REQUEST_NWD_BLACKLIST"))
                {
                    MNDLog.v(LOGTAG, "QoS_Tracking:-[REQUEST_NWD_BLACKLIST][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());

                    String sSSID = intent.getStringExtra("ssid");
                    String sBSSID = intent.getStringExtra("bssid");
                    int nReason = intent.getIntExtra("reason",-1);
                    int nMetric = intent.getIntExtra("metrictype",-1);
                    String sResult = "_ssid:"+sSSID+"_bssid:"+sBSSID+"_reason:"+nReason+"_metrictype:"+nMetric;
                    MNDLog.v(LOGTAG, "QoS_Tracking:- [MND_6801][REQUEST_NWD_BLACKLIST][BlackListProfiles....Threshold] REQUEST_NWD_BLACKLIST Results are  "+ sResult);

                    BlackListProfile(sSSID, sBSSID, nReason, nMetric);

                    MNDLog.v(LOGTAG, "QoS_Tracking:- [MND_6801][REQUEST_NWD_BLACKLIST] Executing CancelQoSDelayTimers()");
                    CancelQoSDelayTimers();

                }

                if (intent.getAction().equals("com.dallenia.netwise.NOTIFY_NWD_MANAGED_PROFILE_RSSI_CHANGED"))
                {
                    MNDLog.v(LOGTAG, "QoS_Tracking:-[NOTIFY_NWD_MANAGED_PROFILE_RSSI_CHANGED][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
                    // The RSSI metric entry comes from executeinitialize. Without it, this
                    // notification is only logged.
                    NWDQoSMetricInfo metricdetails = m_listmetricinfodata.get(NWDQoSMetricType.NWDQoSMetricType_RSSI_BELOW_DISCONNECT_THRESHOLD);

                    // First check that the connected network is running QoS tests before proceeding
                    String sSSID = intent.getStringExtra("ssid");
                    String sBSSID = intent.getStringExtra("bssid");
                    boolean shouldExecuteQoS = ShouldQoSRunOnProfile(sSSID, sBSSID, m_wifiengine.GetProfilePolicyData(sSSID));

                    // Only proceed if this network is running QoS tests
                    if((metricdetails != null)&&(shouldExecuteQoS == true))
                    {
                        int nProfiletype = intent.getIntExtra("profiletype", -1);
                        int nRssi = intent.getIntExtra("rssi", RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value());
                        int nRssiToDisconnect = metricdetails.m_QoSThreshold;
                        Boolean bConnectedNEtwork = intent.getBooleanExtra("isconnected", false);
                        Boolean bAlreadyBlacklisted = intent.getBooleanExtra("isblacklisted", false);
                        String sResult = "_ssid:"+sSSID+"_bssid:"+sBSSID+"_profiletype:"+nProfiletype+"_rssi:"+nRssi+"_rssidisconnectthreshold:"+nRssiToDisconnect+"_isconnected:"+bConnectedNEtwork+"_isblacklisted:"+bAlreadyBlacklisted;
                        MNDLog.v(LOGTAG, "[MND_6801][QoS_Tracking]:-  Handling NOTIFY_NWD_MANAGED_PROFILE_RSSI_CHANGED, Results are  "+ sResult);

                        Boolean bExecuteBlacklist = false;

                        // Blacklisting needs the RSSI to be strictly below the threshold. For
                        // example, a threshold of -80 with an RSSI of -85 gives -80 > -85, so
                        // blacklist; an RSSI of exactly -80 does not.
                        if(nRssiToDisconnect > nRssi)
                        {
                            bExecuteBlacklist = true;
                        }

                        // SendResponseEvent reads these shared fields and, for this metric type
                        // only, adds the measured RSSI and the threshold. When the RSSI is not
                        // below the threshold and the network is not blacklisted, these fields
                        // stay set and nothing is sent.
                        m_metricTypeforQoS = NWDQoSMetricType.NWDQoSMetricType_RSSI_BELOW_DISCONNECT_THRESHOLD;
                        m_snetworknameforQoS = sSSID;
                        m_supnetworknameforQoS = sBSSID;
                        m_nQoSMeasuredValue = nRssi;
                        m_nQoSThresholdValue = nRssiToDisconnect;

                        if((bExecuteBlacklist)&&(!bAlreadyBlacklisted))
                        {
                            MNDLog.v(LOGTAG, " [MND_6801][QoS_Tracking]:- NOTIFY_NWD_MANAGED_PROFILE_RSSI_CHANGED, Executing BlackList");
                            // Any non-zero error code makes SendResponseEvent report failure, with
                            // the metric type as the response code.
                            m_nErrorCode = 1;
                            SendResponseEvent();
                        }
                        else if(bAlreadyBlacklisted)
                        {
                            MNDLog.v(LOGTAG, " [MND_6801][QoS_Tracking]:- NOTIFY_NWD_MANAGED_PROFILE_RSSI_CHANGED, Skipping BlackList as already blacklisted");
                            // An already blacklisted network is only announced by intent, with no
                            // response event. The result argument is 0 here because
                            // bAlreadyBlacklisted is true in this branch.
                            m_service.SendQoSTestResultIntent(sSSID, sBSSID,  metricdetails.m_MetricType.ordinal(), m_nQoSMeasuredValue, m_nQoSThresholdValue, false,  NWDQoSProviderOperationMode.STANDALONE, bAlreadyBlacklisted ? 0 : 1, m_nQosSourceTechType);
                        }
                    }
                    else
                    {
                        if(shouldExecuteQoS == false)
                        {
                           MNDLog.v(LOGTAG, "@mnd7308 [QoS_Tracking]:-  Skipping NOTIFY_NWD_MANAGED_PROFILE_RSSI_CHANGED as m_bIsQosEnforcedForConnectedProfile is false");
                        }

                        MNDLog.v(LOGTAG, "[MND_6801][QoS_Tracking]:-  Skipping NOTIFY_NWD_MANAGED_PROFILE_RSSI_CHANGED as metricdetails is null!");
                    }
                }

                // Receive the list of SSID/BSSID for which QoS is disabled due to user preference
                if (intent.getAction().equals("com.dallenia.netwise.NOTIFY_LIST_OF_QOS_DISABLED_PROFILES"))
                {
                    MNDLog.v(LOGTAG, "QoS_Tracking:-[NOTIFY_LIST_OF_QOS_DISABLED_PROFILES][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());

                    // Without this extra, the current exclusion list stays unchanged. With it, the
                    // list is replaced wholesale, so an empty extra list clears all exclusions.
                    if (intent.hasExtra("com.dallenia.netwise.extra.BLACKLISTSTRUCT_ARRAY"))
                    {
                        ArrayList<BlacklistStruct> intentList = intent.getParcelableArrayListExtra("com.dallenia.netwise.extra.BLACKLISTSTRUCT_ARRAY");
                        MNDLog.v(LOGTAG, "[MND_6801][QoS_Tracking]:- Handling NOTIFY_LIST_OF_QOS_DISABLED_PROFILES. count of prfiles disabled is " + intentList.size());

                        synchronized(m_qosdisabledlistLock)
                        {
                            m_QoSExclusionList.clear();
                            m_QoSExclusionList.addAll(intentList);
                        }
                    }
                }

                // Nothing is done for a dropped QoS score notification
                if (intent.getAction().equals("com.dallenia.netwise.NOTIFY_NETWORK_QOSSCORE_DROPPED"))
                {
                }

			    break;
			}
            case (BLACKLIST_ADDNETWORK_DEFERRED):
            {
                MNDLog.v(LOGTAG, "QoS_Tracking:-[NWD-4261][case BLACKLIST_ADDNETWORK_DEFERRED]");

                // The deferred blacklist step only resumes periodic scheduling of the next round.
                PostPeriodicQoSTests();
                break;
            }
			case (CHECK_INTERNET):
	        {
                MNDLog.v(LOGTAG, "QoS_Tracking:- Handling CHECK_INTERNET.  arg1 == " + arg1 + "arg2 == " + arg2 + " m_metricTypeforQoS is " + m_metricTypeforQoS.name());

                if(m_service != null) 
                {
                	m_service.ToastMessage("QoS Internet Check...", PRIORITY_DEBUG);
                }
                // The error code is reset before each check so that a failure from an earlier
                // round cannot leak into this result.
                m_sErrorString = QoSInternetCheckErrorCodes.ErrorSuccess.name();
                m_nErrorCode = QoSInternetCheckErrorCodes.ErrorSuccess.ordinal();
                
                
                // Test Internet Connection...
                MNDLog.v(LOGTAG, "QoS_Tracking:- Executing ExecuteInternetCheck() as a general test");

                MNDLog.v(LOGTAG, "QoS_Tracking:-[case CHECK_INTERNET][0][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
                // The check runs synchronously on the thread that handles this message. On
                // success, the chain continues through the captive-portal check, or straight into
                // OnHttpRedirectedCheckerFinished when that check is off. On failure, the chain
                // stops unless analytics-only mode keeps latency/throughput running.
                if (ExecuteInternetCheck())
                {
                	if(IsCheckInternetIncludingCaptivePortalEnabled()) {
                        MNDLog.v(LOGTAG, "QoS_Tracking:-[case CHECK_INTERNET][1][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
                        // Test for Captive Portal if InternetTest passed...
                        ExecuteInternetCheckForCaptivePortal();
                    }
                	else
                	{
                		MNDLog.v(LOGTAG, "QoS_Tracking:-[NWD_45] Skipping captive portal check since this feature is disabled in policy (m_policySettingsEngine.m_bCheckInternetIncludingCaptivePortal=false)");
                        OnHttpRedirectedCheckerFinished(false, "", "", 0);// execute the next test, since this is disabled
                	}
                }
                else
                {
                    MNDLog.v(LOGTAG, "QoS_Tracking:- Internet not available!, m_nErrorCode = " + m_nErrorCode + " m_metricTypeforQoS = " + m_metricTypeforQoS);
                    MNDLog.v(LOGTAG, "QoS_Tracking:-[case CHECK_INTERNET][2][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());

                    if (m_policySettingsEngine != null && m_policySettingsEngine.m_bEnableQoSCreateAnalyticsOnly == true)
                    {
                        MNDLog.v(LOGTAG,"QoS_Tracking:-[case CHECK_INTERNET][3][NWD_1668] Allow remaining QoS tests to execute since EnableQoSCreateAnalyticsOnly is "+m_policySettingsEngine.m_bEnableQoSCreateAnalyticsOnly+" in policy");

                        StartLatencyThroughputQosTests();
                    }
                    else if (m_policySettingsEngine != null)
                    {
                        MNDLog.v(LOGTAG,"QoS_Tracking:-[case CHECK_INTERNET][3] Skipping PostPeriodicQoSTest() since EnableQoSCreateAnalyticsOnly is "+m_policySettingsEngine.m_bEnableQoSCreateAnalyticsOnly);
                    }

                    // Don't check for captive portal if InternetTest failed, directly send the response
                    SendResponseEvent();
                }
                
            	break;
			}

            // Starts one latency or throughput evaluation, then at once re-arms the next periodic
            // round. The re-arm does not wait for the evaluation's result.
            case (CHECK_LATENCY_THROUGHPUT):
            {
                MNDLog.v(LOGTAG, "QoS_Tracking:- Handling CHECK_LATENCY_THROUGHPUT.  arg1 == " + arg1 + "arg2 == " + arg2 + " m_metricTypeforQoS is " + m_metricTypeforQoS.name());

                if(m_service != null)
                {
                    m_service.ToastMessage("QoS Latency-Throughput Check...", PRIORITY_DEBUG);
                }

                MNDLog.v(LOGTAG, "QoS_Tracking:-[case CHECK_LATENCY_THROUGHPUT][0][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
                ExecuteLatencyThroughputCheck();
                MNDLog.v(LOGTAG, "QoS_Tracking:-[case CHECK_LATENCY_THROUGHPUT][1][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
                PostPeriodicQoSTests();

                MNDLog.v(LOGTAG, "QoS_Tracking:-[case CHECK_LATENCY_THROUGHPUT][2][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
                break;
            }
            default:
                break;
	    }
		
	}
	
	/************************************************************************************************************************************
     * Local function to cancel any pending QoS delay timers
     ********************************************************************************************************************************************/
    private void CancelQoSDelayTimers()
    {
        // Removes all four QoS message codes so that no armed or pending check fires, then asks
        // blacklistengine to cancel a deferred blacklist. BLACKLIST_ADDNETWORK_DEFERRED messages
        // on this handler are not removed here.
        if(m_QoSMsgHandler != null)
        {
        	MNDLog.v(LOGTAG, "[NWD-985] QoS_Tracking:- Canceling CHECK_INTERNET delayed message...");
            m_QoSMsgHandler.RemoveMessages(CHECK_INTERNET);

            m_QoSMsgHandler.RemoveMessages(CHECK_LATENCY_THROUGHPUT);
            MNDLog.v(LOGTAG, "[NWD-985] QoS_Tracking:- Canceling CHECK_LATENCY_THROUGHPUT delayed message...");

            m_QoSMsgHandler.RemoveMessages(START_LATENCY_THROUGHPUT_DELAY_MESSAGE);
            MNDLog.v(LOGTAG, "[NWD-985] QoS_Tracking:- Canceling START_LATENCY_THROUGHPUT_DELAY_MESSAGE delayed message...");

            m_QoSMsgHandler.RemoveMessages(START_INTERNET_DELAY_MESSAGE);
            MNDLog.v(LOGTAG, "[NWD-985] QoS_Tracking:- Canceling START_INTERNET_DELAY_MESSAGE delayed message...");

            CancelDeferredBlacklist();
        }
        else
        {
        	MNDLog.w(LOGTAG, "QoS_Tracking:CancelQoSDelayTimers - m_QoSMsgHandler is null");
        }

    }

    /**
     * Sends a canceldeferredblacklist command to blacklistengine through the handler. Before
     * executeinitialize the handler is null and nothing is sent.
     */
    private void CancelDeferredBlacklist()
    {
        if(m_QoSMsgHandler != null)
        {
            CSEvent cancelEvent = new CSEvent(ISEvent.SMEvtMessageType.COMMAND_MSG);
            cancelEvent.SetModule("blacklistengine");
            cancelEvent.SetCommand("blacklistoperation");
            cancelEvent.SetString("type", "canceldeferredblacklist");
            cancelEvent.SetSourcingModule("blacklistengine");
            cancelEvent.SetOriginalModule("blacklistengine");
            m_QoSMsgHandler.SendAMessage(cancelEvent);
        }
    }
    /************************************************************************************************************************************
     * Local function to determine if the user disabled QoS for this SSID/BSSID
     ********************************************************************************************************************************************/
    private boolean IsInQoSExclusionList(String ssid, String bssid)
    {
    	// Matches both SSID and BSSID, ignoring case, against every excluded pair, and the first
    	// match wins. ssid and bssid must not be null because compareToIgnoreCase is called on
    	// them.
    	synchronized(m_qosdisabledlistLock)
        {
            MNDLog.v(LOGTAG, "[MND_6801][QoS_Tracking] IsInQoSExclusionList ssid="+ssid +" bssid="+bssid );

            if(m_QoSExclusionList != null)
            {
                for(int i = 0 ; i < m_QoSExclusionList.size() ; i++ )
                {
                    if((ssid.compareToIgnoreCase(m_QoSExclusionList.get(i).ssid) == 0)&&(bssid.compareToIgnoreCase(m_QoSExclusionList.get(i).bssid) == 0))
                    {
                        MNDLog.v(LOGTAG, "[MND_6801][QoS_Tracking] IsInQoSExclusionList returns true" );
                        return true;
                    }
                }
            }
        }

        return false;
    }
    
    /**
     * Finds the stored metric whose enum ordinal equals the given int and returns its TTL. Note
     * that this compares ordinals, not the wire numbers MetricTypeEnumFromInt decodes. It returns
     * 0 when no entry matches, and callers treat 0 as "use the default TTL".
     */
    private int GetTTLFromMetricType(int nMetricType){
        
    	int nTTL = 0;

        Enumeration<NWDQoSMetricType> NWDQoSMetricInfoEnum;
        NWDQoSMetricInfoEnum = Collections.enumeration(m_listmetricinfodata.keySet());
        while(NWDQoSMetricInfoEnum.hasMoreElements())
        {
            NWDQoSMetricType n = NWDQoSMetricInfoEnum.nextElement();
            if(n.ordinal() == nMetricType)
            {
                NWDQoSMetricInfo object = m_listmetricinfodata.get(n);

                nTTL = object.m_lTTL;
            }
        }
                
        return nTTL;
    }
    
    /**
     * Static lookup into the shared settings map. A type that executeinitialize never stored is
     * logged as an error and gives null.
     */
    static NWDQoSMetricInfo getQoSMetricInfo(NWDQoSMetricType metricType) {

        NWDQoSMetricInfo info = null;
        if (!m_listmetricinfodata.containsKey(metricType)) {
                    MNDLog.e(LOGTAG, "QoS_Tracking:- invalid MetricType: " + metricType.name());
                }
        else {
            info = m_listmetricinfodata.get(metricType);
                    }
        return info;
              }
    
    private NWDQoSMetricInfo createMetricInfoFromCommand(ISEvent command){
    	// The empty prefix reads the flat, unprefixed keys of the current list item, as used by
    	// executeinitialize.
    	return createMetricInfoFromCommand("", command);
    }
    
    // Command parsing helper method that reduces duplicate code
    private NWDQoSMetricInfo createMetricInfoFromCommand(String prefix, ISEvent command){
    	NWDQoSMetricInfo obj;
    	obj = new NWDQoSMetricInfo
    	(
    		command.GetBool(prefix + NWDQoSMetricInfo.QOS_METRIC_ENABLED),
    		 MetricTypeEnumFromInt(command.GetInt(prefix + NWDQoSMetricInfo.QOS_METRIC_TYPE)),
    		NWDQoSMetricEngineType.ENGINE_JAVA,
    		command.GetInt(prefix + NWDQoSMetricInfo.QOS_METRIC_THRESHOLD),
    		MetricUnitEnumFromInt(command.GetInt(prefix + NWDQoSMetricInfo.QOS_METRIC_UNIT)),
    		command.GetString(prefix + NWDQoSMetricInfo.QOS_METRIC_INFO_NETWORK_ID),
    		command.GetString(prefix + NWDQoSMetricInfo.QOS_METRIC_INFO_SUP_NETWORK_ID),
    		command.GetString(prefix + NWDQoSMetricInfo.QOS_METRIC_TEST_URL),
    		command.GetString(prefix + NWDQoSMetricInfo.QOS_METRIC_TEST_URL_PORT),
    		command.GetBool(prefix + NWDQoSMetricInfo.QOS_METRIC_PERIODIC),
    		command.GetInt(prefix + NWDQoSMetricInfo.QOS_METRIC_REPEAT_COUNT),
    		command.GetInt(prefix + NWDQoSMetricInfo.QOS_METRIC_REPEAT_TIMER),
    		command.GetInt(prefix + NWDQoSMetricInfo.QOS_METRIC_RESPONSE_TTL),
    		command.GetInt(prefix + NWDQoSMetricInfo.QOS_METRIC_TEST_READ_TIME_OUT),
    		this.m_nQosSourceTechType
    	);
    	return obj;
    }
    
    /**
     * Reads one metric per requested type from keys prefixed with that type's ordinal and an
     * underscore. For example, a type with ordinal 7 reads "7_" plus each field key. The order of
     * the result follows the order of the arguments.
     */
    List<NWDQoSMetricInfo> createMetricInfoListFromCommand(ISEvent command,
    		NWDQoSMetricType...metricTypes){
    	List<NWDQoSMetricInfo> metricInfoList = new ArrayList<>();
    	for(NWDQoSMetricType qoSMetricType: metricTypes){
    		metricInfoList.add(createMetricInfoFromCommand(qoSMetricType.ordinal() + "_", command));
    	}
    	return metricInfoList;
    }


    /************************************************************************************************************************************
     * Local function to White/Remove any blacklisted profile
     ********************************************************************************************************************************************/
    private Boolean WhiteListProfile(String ssid, String bssid, int nReason, boolean bRemoveAllSameSSIDRecords)
    {
        Boolean bRetVal = false;

        CSEvent whitelistevt = new CSEvent(ISEvent.SMEvtMessageType.COMMAND_MSG);
        whitelistevt.SetModule("blacklistengine");
        whitelistevt.SetCommand("blacklistoperation");
        whitelistevt.SetString("type", "removenetwork");
        whitelistevt.SetInt("metric",NWDQoSMetricType.NWDQoSMetricType_USER_REMOVED_CARRIER_PROFILE.ordinal());
        whitelistevt.SetInt("reason",nReason);
        whitelistevt.SetString("ssid", ssid);
        whitelistevt.SetString("bssid",bssid);
        whitelistevt.SetBool("removeAllSameSSIDRecords", bRemoveAllSameSSIDRecords);
        whitelistevt.SetSourcingModule("blacklistengine");
        whitelistevt.SetOriginalModule("blacklistengine");

        m_QoSMsgHandler.SendAMessage(whitelistevt);

        return bRetVal;

    }

    /************************************************************************************************************************************
     * Local function to Blacklist any QoS failure event
     ********************************************************************************************************************************************/
    private Boolean BlackListProfile(String ssid, String bssid, int reason, int nMetric)
    {
        Boolean bRetVal = false;

        int nTTL = 0;

        CSEvent blacklistevt = new CSEvent(ISEvent.SMEvtMessageType.COMMAND_MSG);
        blacklistevt.SetModule("blacklistengine");
        blacklistevt.SetCommand("blacklistoperation");
        blacklistevt.SetString("type", "addnetwork");
        blacklistevt.SetInt("metric",reason);
        blacklistevt.SetString("ssid", ssid);
        blacklistevt.SetString("bssid",bssid);
        blacklistevt.SetInt("reason",reason);

        NWDQoSMetricResponseCode respcode  = NWDQoSMetricResponseCode.RESPONSECODE_DEFAULT;

        // nTTL is still 0 here, so this reduces to a reason test. This reason matches none of the
        // branches below, so it also reaches the warning log, but the 3600 TTL set here stays in
        // the event.
        if((reason == NWDQoSMetricResponseCode.RESPONSECODE_SERVER_DROPPED_QOS_SCORE_FOR_ROFILE.ordinal())
        && (nTTL == 0))
        {
            nTTL = 3600;

            blacklistevt.SetInt64("ttl", nTTL);
        }

        // The RSSI TTL comes from the stored RSSI metric setting. It falls back to 320 seconds
        // when that entry is missing or its TTL is 0.
        if(reason == NWDQoSMetricResponseCode.RESPONSECODE_RSSI_BELOW_DISCONNECT_THRESHOLD.ordinal() )
        {
            NWDQoSMetricInfo rssiQoS = m_listmetricinfodata.get(NWDQoSMetricType.NWDQoSMetricType_RSSI_BELOW_DISCONNECT_THRESHOLD);
            // Without an RSSI metric entry from executeinitialize, the default TTL below is used.
            nTTL = (rssiQoS != null) ? rssiQoS.m_lTTL : 0;

            if(nTTL == 0)
            {
                nTTL = 320;
            }
            respcode = NWDQoSMetricResponseCode.RESPONSECODE_RSSI_BELOW_DISCONNECT_THRESHOLD;

            blacklistevt.SetInt64("ttl", nTTL);
            MNDLog.v(LOGTAG, "QoS_Tracking:- [MND_6801] [BlackListProfile]   using  "+nTTL+" seconds as TTL");
        }
        else if(reason == NWDQoSMetricResponseCode.RESPONSECODE_USER_REMOVED_CARRIER_PROFILE.ordinal() )
        {
            respcode  =  NWDQoSMetricResponseCode.RESPONSECODE_USER_REMOVED_CARRIER_PROFILE;

            blacklistevt.SetInt64("ttl", 1800);
            MNDLog.v(LOGTAG, "QoS_Tracking:- [MND_6801] [BlackListProfile]   using  1800  seconds as TTL for reason " + NWDQoSMetricResponseCode.RESPONSECODE_USER_REMOVED_CARRIER_PROFILE.name());
        }
        else if(reason == NWDQoSMetricResponseCode.RESPONSECODE_BOINGO_SESSION_MAXED_OUT.ordinal() )
        {
            respcode  =  NWDQoSMetricResponseCode.RESPONSECODE_BOINGO_SESSION_MAXED_OUT;

            blacklistevt.SetInt64("ttl", 60);
            MNDLog.v(LOGTAG, "QoS_Tracking:- [MND_6801] [BlackListProfile]   using  60  seconds as TTL for reason " + NWDQoSMetricResponseCode.RESPONSECODE_BOINGO_SESSION_MAXED_OUT.name());
        }
        else if(reason == NWDQoSMetricResponseCode.RESPONSECODE_BOINGO_STOP_CONNECTION_RETRIES.ordinal() )
        {
            respcode  =  NWDQoSMetricResponseCode.RESPONSECODE_BOINGO_STOP_CONNECTION_RETRIES;

            blacklistevt.SetInt64("ttl", 300);
            MNDLog.v(LOGTAG, "QoS_Tracking:- [MND-7002] [BlackListProfile]   using 300 seconds as TTL for reason " + NWDQoSMetricResponseCode.RESPONSECODE_BOINGO_STOP_CONNECTION_RETRIES.name());
        }
        else if(reason == NWDQoSMetricResponseCode.RESPONSECODE_SBM_WISPR_TIMEOUT.ordinal())
        {
            // The TTL is looked up by the metrictype value from the intent and defaults to 3600
            // seconds when GetTTLFromMetricType returns 0.
            nTTL = GetTTLFromMetricType(nMetric);
            if(nTTL == 0)
            {
                nTTL = 3600;
            }
            respcode = NWDQoSMetricResponseCode.RESPONSECODE_SBM_WISPR_TIMEOUT;

            blacklistevt.SetInt64("ttl", nTTL);
            MNDLog.v(LOGTAG, "QoS_Tracking:- [MND_7312] [BlackListProfile]   using  "+nTTL+" seconds as TTL");
        }
		else if (reason == NWDQoSMetricResponseCode.RESPONSECODE_PRE_CONNECT_THROUGHPUT_RESPONSE.ordinal())
		{
            nTTL = GetTTLFromMetricType(nMetric);
			if(nTTL == 0)
			{
				nTTL = 3600;
			}
            respcode = NWDQoSMetricResponseCode.RESPONSECODE_PRE_CONNECT_THROUGHPUT_RESPONSE;

			blacklistevt.SetInt64("ttl", nTTL);
			MNDLog.v(LOGTAG, "QoS_Tracking:- [MND_7639] [BlackListProfile] using " + nTTL + " seconds as TTL");
		}
		else if (reason == NWDQoSMetricResponseCode.RESPONSECODE_SMART_NETWORK_SWITCH.ordinal()) {
			// The configured network-switch interval is in minutes, so 15 becomes 900 seconds,
			// while 0 means the default of 3600 seconds.
			nTTL = SetupConfigurationsHelper.GetNetworkSwitchBlacklistInterval();
			if (nTTL == 0) {
				nTTL = 3600;
			}
			else {
				nTTL = nTTL * 60;
			}

			respcode = NWDQoSMetricResponseCode.RESPONSECODE_SMART_NETWORK_SWITCH;
			blacklistevt.SetInt64("ttl", nTTL);
			MNDLog.v(LOGTAG, "QoS_Tracking:- [MND_8380] [BlackListProfile] using " + nTTL + " seconds as TTL");
		}
        else
        {
        	// For unlisted reasons the event is sent without a ttl field, and respcode stays
        	// RESPONSECODE_DEFAULT in the toast below.
        	MNDLog.w(LOGTAG, "QoS_Tracking:- [MND_6801] [BlackListProfile] Does not have a TTL for this Error Code");
        }

        blacklistevt.SetSourcingModule("blacklistengine");  
        blacklistevt.SetOriginalModule("blacklistengine");

        m_QoSMsgHandler.SendAMessage(blacklistevt);

        bRetVal = true;

        m_service.ToastMessage("Blacklisted:" + ssid + " for reason " + respcode.name(), android.widget.Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
        return bRetVal;
    }

    /**
     * Must run before any other command. It loads the global metric settings, the list of SSIDs
     * limited for user profiles, the providers and finally the message handler. Each call creates
     * a new handler; messages pending on the previous handler are not cancelled here.
     */
    public void OnCommand_executeinitialize(ISEvent command, ISEvent response)
	{
		int errCode = 0;
		
		// Resetting the guard lets the next post-connect command run, even on a connection that
		// already ran its tests.
		m_bExecutedPostConnectPeriodicTests = false; //reinitialize
		
		int nCount = command.GetInt(NWDQoSMetricInfo.QOS_METRIC_PROVIDER_COUNT);
        NWDQoSMetricType type = NWDQoSMetricType.UNKNOWN;

        MNDLog.v(LOGTAG, "QoS_Tracking:-[OnCommand_executeinitialize][0][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());

		// A count of 0 sets error 1 but processing continues. Because the settings map is static,
		// entries from an earlier initialize can keep it non-empty, so error 2 below need not
		// replace this code.
		if (nCount == 0)
		{
			errCode = 1;
			MNDLog.v(LOGTAG, " QoS_Tracking:-[OnCommand_executeinitialize] nCount of MetricTypes = " + nCount);
		}
		
		// The list is walked with SetListBegin and NextItem. The item's type is read separately,
		// and the entry is keyed by that type.
		command.SetListBegin();
		
		for (int i = 0; i < nCount; ++i) 
		{
			NWDQoSMetricType metrictype = MetricTypeEnumFromInt(command.GetInt(NWDQoSMetricInfo.QOS_METRIC_TYPE));

            MNDLog.v(LOGTAG, "QoS_Tracking:-[OnCommand_executeinitialize][at index " + i + "] [m_metricTypeforQoS_Tracking] val is  " + metrictype.name());

			
			NWDQoSMetricInfo infobject =  createMetricInfoFromCommand(command);
            // Both per-connection flags start false in the global settings.
            // executedelayedandperiodicqosmetric sets them on its own copies.
            infobject.m_bExecuteOnlyLatencyForCDNReason = false;   //initialize
            infobject.m_bExecuteOnlyThroughputForCDNReason = false;  //initialize

            m_listmetricinfodata.put(metrictype, infobject);
			
			MNDLog.v(LOGTAG, " QoS_Tracking:- [OnCommand_executeinitialize] [at index " + i + "] QOS_METRIC_TYPE ("+ metrictype + ") = " + metrictype.toString()
					+ " m_listmetricinfodata Count is " + m_listmetricinfodata.size());
			
			command.NextItem();
		}
				
		// SetCommonParameters closes each list walk before the following top-level reads. The same
		// pattern repeats for the SSID list below.
		command.SetCommonParameters();

        this.m_IsQoSLimitedToSpecificUserProfiles = command.GetBool("IsQoSLimitedToSpecificUserProfiles");
        // Cleared first so the new set replaces, rather than adds to, the profiles from an earlier
        // initialize.
        m_QoSEnforcedUserProfiles.clear();
        int numberOfQoSLimitedSSIDs = command.GetInt("NumberOfQoSLimitedSSIDs");
        command.SetListBegin();
        for (int i=0; i<numberOfQoSLimitedSSIDs; i++)
        {
            m_QoSEnforcedUserProfiles.add(command.GetString("QoSEnforcedSSID"));
            command.NextItem();
        }
        command.SetCommonParameters();
        MNDLog.v(LOGTAG, "OnCommand_executeinitialize() m_IsQoSLimitedToSpecificUserProfiles=" + m_IsQoSLimitedToSpecificUserProfiles + ", m_QoSEnforcedUserProfiles=[" + m_QoSEnforcedUserProfiles + "]");

		int ncountofprovider = m_listmetricinfodata.size(); 
		
		if(ncountofprovider == 0)
		{
			errCode = 2;
			MNDLog.v(LOGTAG, " QoS_Tracking:- [OnCommand_executeinitialize] ncountofprovider of MetricProviders = " + ncountofprovider);
		}
		
		// A provider is requested for every stored type. Types without an implementation only log
		// in CreateProvider.
		Enumeration<NWDQoSMetricType> NWDQoSMetricInfoEnum;
		NWDQoSMetricInfoEnum = Collections.enumeration(m_listmetricinfodata.keySet());
		while(NWDQoSMetricInfoEnum.hasMoreElements())
		{
			NWDQoSMetricType n = NWDQoSMetricInfoEnum.nextElement(); 
			
			NWDQoSMetricInfo object = m_listmetricinfodata.get(n);
			
			MNDLog.v(LOGTAG, " QoS_Tracking:- [OnCommand_executeinitialize] Creating Provider for " + object.m_MetricType.name());

			CreateProvider(object.m_MetricType, null);
		}
		
		m_QoSMsgHandler = new SMMessageHandler(m_service, m_context, NWDQoSMetricInfo.QOS_TAG, this.EngineUtils(), 0, this);
		
		response.SetError(errCode);
	}
	
	/**
	 * Handles the post-connect command. It checks that QoS may run on the profile, copies each
	 * requested metric with this connection's ids into m_listdelayedAndperiodicmetrictoexecute,
	 * and arms the first stage. Error codes: 1 means no items, 2 means an empty test URL, 3 means
	 * missing global settings, and 4 means excluded by the user. Codes 3 and 4 do not stop the
	 * loop.
	 */
	public void OnCommand_executedelayedandperiodicqosmetric(ISEvent command, ISEvent response)
	{
		// Once per connection. The early return leaves the response with the 0 error
		// ProcessCommand set and does not write the command name.
		if(m_bExecutedPostConnectPeriodicTests)
		{
			// Only run once until the next disconnect or initialize
			MNDLog.v(LOGTAG, "OnCommand_executedelayedandperiodicqosmetric() Will not execute command. m_bExecutedPostConnectPeriodicTests=" + m_bExecutedPostConnectPeriodicTests);
			return;
		}
		
		int errCode = 0;
		String strEvent = command.GetCommand();
		
		int nCount = command.GetInt(NWDQoSMetricInfo.QOS_METRIC_PROVIDER_COUNT);
		boolean bOverrideGlobalQoSSettings = command.GetBool("OverrideGlobalQoSSettings");
        NWDQoSMetricType type = NWDQoSMetricType.UNKNOWN;
		
		MNDLog.v(LOGTAG, " QoS_Tracking:-[OnCommand_executedelayedandperiodicqosmetric] nCount of MetricTypes = " + nCount);
		
		if (nCount != 0)
		{
			m_bWIFIConnected = true;//Command recieved is CONNECTED_STATE

            // Reset it here to prevent stale either global or per profile settings from persisting
            m_ProfileInternetCheckIncluldeCaptivePortal = -1;
			m_PerformQoSPeriodicTestAfterBSSChange = -1;

            // For per profile settings, use new values if available. Otherwise they'll default to global
            if(bOverrideGlobalQoSSettings == true)
			{
            	// Only the BSS-change override is read at the top level. The captive-portal
            	// override is read below from the internet items.
            	m_PerformQoSPeriodicTestAfterBSSChange = command.GetBool("PerformQoSPeriodicTestAfterBSSChange") ? 1:0;
			}
			
			// Tell the latency/throughput provider that we are connected
			LatencyQoSMetricProviderV2 provider = (LatencyQoSMetricProviderV2) FindProvider(NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE);
			if(provider == null)
			{
				provider = (LatencyQoSMetricProviderV2) FindProvider(NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE);
			}

            if (provider == null) {
			}
            else {
				provider.UpdateNetworkState(State.CONNECTED, 1);
			}

			// A new map replaces the previous connection's list. If an item is rejected below, the
			// map is left partly filled.
			m_listdelayedAndperiodicmetrictoexecute = new HashMap <>();

			command.SetListBegin();	
			 
			for (int i = 0; i < nCount; i++) 
			{
				String snetworknameforQoS = command.GetString(NWDQoSMetricInfo.QOS_METRIC_INFO_NETWORK_ID);
				String supnetworknameforQoS = command.GetString(NWDQoSMetricInfo.QOS_METRIC_INFO_SUP_NETWORK_ID);

				WiFiProfilePolicyData profilePolicyData = m_wifiengine.GetProfilePolicyData(snetworknameforQoS);
				// Check whether QoS should still run on this network
				if (profilePolicyData == null || !ShouldQoSRunOnProfile(snetworknameforQoS, supnetworknameforQoS, profilePolicyData))
				{
					MNDLog.e(LOGTAG, "OnCommand_executedelayedandperiodicqosmetric() Will not execute command. SSID=" + snetworknameforQoS + ", profilePolicyData=" + profilePolicyData);
					return;
				}

                int nThroughputReadTimeout = command.GetInt(NWDQoSMetricInfo.QOS_METRIC_TEST_READ_TIME_OUT);

                int nVal  = command.GetInt(NWDQoSMetricInfo.QOS_METRIC_TYPE);
			
				NWDQoSMetricType metrictype = MetricTypeEnumFromInt(nVal);

                MNDLog.v(LOGTAG, "QoS_Tracking:-[OnCommand_executedelayedandperiodicqosmetric][at index " + i + "][m_metricTypeforQoS_Tracking] val is  " + metrictype.name());

                // An excluded item sets error 4 and is skipped, but later items are still
                // processed.
                if (IsInQoSExclusionList(snetworknameforQoS, supnetworknameforQoS))
				{
					errCode = 4;
					response.SetErrorString("OnCommand_executedelayedandperiodicqosmetric Skipping QoS as disabled by user");
                    MNDLog.v(LOGTAG, "[MND_6801][QoS_Tracking] Skipping QoS metric type " + metrictype.ordinal() + " as ssid " + snetworknameforQoS + " excluded by user");
                }
				else
				{
					NWDQoSMetricInfo metricdetails;

					// With an override, the item's own fields define the metric, it is always
					// enabled, and the provider receives it as an override. Without one, the
					// global setting is used and any provider override is cleared, so the last
					// item processed decides the provider's override state.
					if(bOverrideGlobalQoSSettings == true)
					{
						metrictype = MetricTypeEnumFromInt(nVal);

                        MNDLog.v(LOGTAG, "QoS_Tracking:-[OnCommand_executedelayedandperiodicqosmetric][at index " + i + "] [NWD-4024] val is  " + metrictype.name() + " input used is " + nVal);

                        // The captive-portal override is taken from whichever internet-type item
                        // carries it. A later such item replaces an earlier value.
                        if (metrictype == NWDQoSMetricType.POST_CONNECT_INTERNET_RESPONSE || metrictype == NWDQoSMetricType.POST_CONNECT_CP_INTERNET_RESPONSE || metrictype == NWDQoSMetricType.POST_CONNECT_CP_SCREENOFF_INTERNET_RESPONSE)
						{
							m_ProfileInternetCheckIncluldeCaptivePortal = command.GetBool(NWDQoSMetricInfo.QOS_METRIC_INCLUDE_CAPTIVE_PORTAL) ? 1:0;
						}
						
						nVal = command.GetInt(NWDQoSMetricInfo.QOS_METRIC_UNIT);
    					NWDQoSMetricUnit metricunit = MetricUnitEnumFromInt(nVal);
    					
    					int threshold = command.GetInt(NWDQoSMetricInfo.QOS_METRIC_THRESHOLD);

						String networkname = command.GetString(NWDQoSMetricInfo.QOS_METRIC_INFO_NETWORK_ID);
                    	String supnetworkname = command.GetString(NWDQoSMetricInfo.QOS_METRIC_INFO_SUP_NETWORK_ID);

                    	String testURL =  command.GetString(NWDQoSMetricInfo.QOS_METRIC_TEST_URL); 
                    	String testURLPort =  command.GetString(NWDQoSMetricInfo.QOS_METRIC_TEST_URL_PORT); 

    					Boolean isPeriodic = command.GetBool(NWDQoSMetricInfo.QOS_METRIC_PERIODIC);
    					int repeatCount = command.GetInt(NWDQoSMetricInfo.QOS_METRIC_REPEAT_COUNT);
    					int repeatTimer = command.GetInt(NWDQoSMetricInfo.QOS_METRIC_REPEAT_TIMER);
                        int nTTL = command.GetInt(NWDQoSMetricInfo.QOS_METRIC_RESPONSE_TTL);
    					
    					metricdetails = new NWDQoSMetricInfo(true, metrictype, NWDQoSMetricEngineType.ENGINE_JAVA, threshold, metricunit,
        						networkname, supnetworkname, testURL,  testURLPort, isPeriodic, repeatCount, repeatTimer, nTTL, nThroughputReadTimeout, this.m_nQosSourceTechType);
						metricdetails.m_bExecuteOnlyLatencyForCDNReason = false;   //initialize
						metricdetails.m_bExecuteOnlyThroughputForCDNReason = false;  //initialize
                        CreateProvider(metrictype, metricdetails);						
					}
					else
					{
						CreateProvider(metrictype, null);
						metricdetails = m_listmetricinfodata.get(metrictype);
					}
					
					if(metricdetails != null)
					{
						// The copy takes the thresholds and timers from the chosen settings, but
						// the SSID and BSSID from this item and the read timeout from this item's
						// QOS_METRIC_TEST_READ_TIME_OUT.
						NWDQoSMetricInfo infobject = new NWDQoSMetricInfo
								(
										metricdetails.m_bEnabled,
										metrictype,
										NWDQoSMetricEngineType.ENGINE_JAVA,
										metricdetails.m_QoSThreshold,
										metricdetails.m_QoSUnit,
										snetworknameforQoS,
										supnetworknameforQoS,
										metricdetails.m_TestURL,
										metricdetails.m_TestURLPort,
										metricdetails.m_IsPeriodic,
										metricdetails.m_RepeatCount,
										metricdetails.m_RepeatTimer,
										metricdetails.m_lTTL,
                                        nThroughputReadTimeout,
                                        this.m_nQosSourceTechType
								);

                        // A periodic latency item sets the latency flag, and a periodic throughput
                        // item sets the throughput flag. The policy check below then sets both
                        // flags whenever latency and throughput are both enabled in policy.
                        if((metrictype == NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE) && (metricdetails.m_IsPeriodic == true))
                        {
                            infobject.m_bExecuteOnlyLatencyForCDNReason = true;
                            MNDLog.v(LOGTAG, " QoS_Tracking:-[OnCommand_executedelayedandperiodicqosmetric] infobject.m_bExecuteOnlyLatencyForCDNReason: "+infobject.m_bExecuteOnlyLatencyForCDNReason+" and infobject.m_bExecuteOnlyThroughputForCDNReason: "+infobject.m_bExecuteOnlyThroughputForCDNReason);
						}
                        else if((metrictype == NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE) && (metricdetails.m_IsPeriodic == true))
                        {
                            infobject.m_bExecuteOnlyThroughputForCDNReason = true;
                            MNDLog.v(LOGTAG, " QoS_Tracking:-[OnCommand_executedelayedandperiodicqosmetric] infobject.m_bExecuteOnlyThroughputForCDNReason: "+infobject.m_bExecuteOnlyThroughputForCDNReason+" and infobject.m_bExecuteOnlyLatencyForCDNReason: "+infobject.m_bExecuteOnlyLatencyForCDNReason);
                        }

                        if ((m_policySettingsEngine != null) && (m_policySettingsEngine.m_bIsQoSLatencyEnabled == true) && (m_policySettingsEngine.m_bIsQoSThroughputEnabled == true)) {
                            infobject.m_bExecuteOnlyLatencyForCDNReason = true;
                            infobject.m_bExecuteOnlyThroughputForCDNReason = true;
                            MNDLog.v(LOGTAG, " QoS_Tracking:- [OnCommand_executedelayedandperiodicqosmetric] Both m_bExecuteOnlyLatencyForCDNReason and m_bExecuteOnlyThroughputForCDNReason set to true");
                        }
                        else if (m_policySettingsEngine == null) {
                            MNDLog.v(LOGTAG, " QoS_Tracking:- [OnCommand_executedelayedandperiodicqosmetric] m_policySettingsEngine is == null");
                        }
                        else {
                            MNDLog.v(LOGTAG, " QoS_Tracking:- [OnCommand_executedelayedandperiodicqosmetric] m_policySettingsEngine.m_bIsQoSLatencyEnabled = " + m_policySettingsEngine.m_bIsQoSLatencyEnabled + " m_policySettingsEngine.m_bIsQoSThroughputEnabled: " + m_policySettingsEngine.m_bIsQoSThroughputEnabled);
                        }

                        m_listdelayedAndperiodicmetrictoexecute.put(metrictype, infobject);
						
						MNDLog.v(LOGTAG, " QoS_Tracking:- [OnCommand_executedelayedandperiodicqosmetric] [at index " + i + "] QOS_METRIC_TYPE ("+ metrictype + ") = " + metrictype.toString()
    								+ " QOS_METRIC_TTL  = " + metricdetails.m_lTTL
									+ " QOS_METRIC_UNIT = " + metricdetails.m_QoSUnit.toString()
									+ " QOS_METRIC_THRESHOLD = " + metricdetails.m_QoSThreshold
									+ " QOS_METRIC_NETWORK_ID = " + snetworknameforQoS
									+ " QOS_METRIC_INFO_SUP_NETWORK_ID = " + supnetworknameforQoS
									+ " testURL =" + metricdetails.m_TestURL
									+ " m_listdelayedAndperiodicmetrictoexecute Count is "	 + m_listdelayedAndperiodicmetrictoexecute.size());
					}
					else
					{
						errCode = 3;
						response.SetErrorString("OnCommand_executedelayedandperiodicqosmetric Failed as it could not find metric details!");
						MNDLog.e(LOGTAG, " QoS_Tracking:-[OnCommand_executedelayedandperiodicqosmetric] no metric details for MetricTypes = " + metrictype);
					}
				}
				
				command.NextItem();
			}
			 
			// Nothing is scheduled without a handler, yet the response and guard are still written
			// below. With no internet item, latency/throughput is armed one-shot after 100 ms;
			// with one, the internet chain is armed instead.
			if(m_QoSMsgHandler != null)
			{
				NWDQoSMetricInfo MetricToExecute;
				if((m_listdelayedAndperiodicmetrictoexecute.get(NWDQoSMetricType.POST_CONNECT_INTERNET_RESPONSE) == null) &&
					(m_listdelayedAndperiodicmetrictoexecute.get(NWDQoSMetricType.POST_CONNECT_CP_INTERNET_RESPONSE) == null))
				{
					//if there is any other eligible QoS tests to execute, fire them off now
					if((m_listdelayedAndperiodicmetrictoexecute.get(NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE) != null) ||
						 (m_listdelayedAndperiodicmetrictoexecute.get(NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE) != null))
					{

                        if(m_QoSMsgHandler != null)
						{
							if(m_QoSMsgHandler.HasMessages(START_LATENCY_THROUGHPUT_DELAY_MESSAGE))
							{ // Remove any old START_LATENCY_THROUGHPUT_DELAY_MESSAGE messages
								m_QoSMsgHandler.RemoveMessages(START_LATENCY_THROUGHPUT_DELAY_MESSAGE);
							}

							Message msg         = Message.obtain();
							msg.what            = START_LATENCY_THROUGHPUT_DELAY_MESSAGE;
							msg.arg1            = 0;
							// m_metricTypeforQoS may still be UNKNOWN or a previous type here.
							// HandleSystemNotifications only restores the type from arg2 for
							// internet, latency and throughput values.
							msg.arg2            = m_metricTypeforQoS.ordinal();

							MNDLog.v(LOGTAG, "QoS_Tracking:-[OnCommand_executedelayedandperiodicqosmetric] . Posting START_LATENCY_THROUGHPUT_DELAY_MESSAGE with delay set to 100 ms");
							m_QoSMsgHandler.SendMessageDelayed(msg, 100);

                            MNDLog.v(LOGTAG, "QoS_Tracking:-[OnCommand_executedelayedandperiodicqosmetric][3][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
                        }
					}
				}
				else
				{
					// The plain internet item wins over the captive-portal item when both are
					// present.
					if(m_listdelayedAndperiodicmetrictoexecute.get(NWDQoSMetricType.POST_CONNECT_INTERNET_RESPONSE) != null)
					{
						MNDLog.v(LOGTAG, " QoS_Tracking:-[OnCommand_executedelayedandperiodicqosmetric] Retrieving setting for NWDQoSMetricType.POST_CONNECT_INTERNET_RESPONSE");
						MetricToExecute = m_listdelayedAndperiodicmetrictoexecute.get(NWDQoSMetricType.POST_CONNECT_INTERNET_RESPONSE);
					}
					else
					{
						MNDLog.v(LOGTAG, " QoS_Tracking:-[OnCommand_executedelayedandperiodicqosmetric] Retrieving setting for NWDQoSMetricType.POST_CONNECT_CP_INTERNET_RESPONSE");
						MetricToExecute = m_listdelayedAndperiodicmetrictoexecute.get(NWDQoSMetricType.POST_CONNECT_CP_INTERNET_RESPONSE);
					}

					MNDLog.v(LOGTAG, "QoS_Tracking:-[OnCommand_executedelayedandperiodicqosmetric][0][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());

					m_sTestURL = "";
				 
					m_metricTypeforQoS = MetricToExecute.m_MetricType;
					m_snetworknameforQoS = MetricToExecute.m_NetworkID;
					m_supnetworknameforQoS = MetricToExecute.m_SupNetWorkID;
					m_sTestURL = MetricToExecute.m_TestURL;

					// For a captive-portal item, the screen state chooses the delay. Screen on
					// uses this item's threshold. Screen off uses the global screen-off entry when
					// it exists, and falls back to this item's threshold when it does not.
					if(m_metricTypeforQoS == NWDQoSMetricType.POST_CONNECT_CP_INTERNET_RESPONSE)
					{
						// Hotspot use case: the delay depends on whether the screen is on

						boolean bScreenON = false;
						final PowerManager powerManager = (PowerManager) m_service.getSystemService(Context.POWER_SERVICE);
						bScreenON = powerManager.isScreenOn();
					
						if(bScreenON)
						{
							m_nInternetChkThreshold = MetricToExecute.m_QoSThreshold;
							MNDLog.v(LOGTAG, "QoS_Tracking:-[OnCommand_executedelayedandperiodicqosmetric] [MND-7616] Use 'Screen ON' TIMER for QoS internet (hotspot) = " + m_nInternetChkThreshold);
						}
						else
						{
							NWDQoSMetricInfo hotspotScreenOff = m_listmetricinfodata.get(NWDQoSMetricType.POST_CONNECT_CP_SCREENOFF_INTERNET_RESPONSE);
							
							if(hotspotScreenOff != null)
							{
								m_nInternetChkThreshold = hotspotScreenOff.m_QoSThreshold;
								MNDLog.v(LOGTAG, "QoS_Tracking:-[OnCommand_executedelayedandperiodicqosmetric] [MND-7616] Use 'Screen OFF' TIMER for QoS internet (hotspot) = " + m_nInternetChkThreshold);
							}
							else
							{
								m_nInternetChkThreshold = MetricToExecute.m_QoSThreshold;
								MNDLog.v(LOGTAG, "QoS_Tracking:-[OnCommand_executedelayedandperiodicqosmetric] [MND-7616] Warning!! 'Screen OFF' TIMER for QoS internet (hotspot) NOT AVAILABLE!! Use 'Screen ON' (hotspot) TIMER, instead = " + m_nInternetChkThreshold);
							}
						}
					}
					else
					{
						m_nInternetChkThreshold = MetricToExecute.m_QoSThreshold;
						MNDLog.v(LOGTAG, "QoS_Tracking:-[OnCommand_executedelayedandperiodicqosmetric] [MND-7616] Use TIMER for QoS internet (non-hotspot) = " + m_nInternetChkThreshold);
					}
				
					NWDQoSMetricUnit QoSunit = MetricToExecute.m_QoSUnit;

                    MNDLog.v(LOGTAG, "QoS_Tracking:-[OnCommand_executedelayedandperiodicqosmetric][1][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());

					// Milliseconds are kept, seconds are multiplied by 1000 and minutes by 60000;
					// for example, 2 minutes becomes 120000. Any other unit leaves the number as
					// if it were already in milliseconds.
					if(QoSunit == NWDQoSMetricUnit.MILLISECONDS) {}
					else if(QoSunit == NWDQoSMetricUnit.SECONDS)
					{
						m_nInternetChkThreshold = m_nInternetChkThreshold*1000;
					}
					else if(QoSunit == NWDQoSMetricUnit.MINUTES)
					{
						m_nInternetChkThreshold = m_nInternetChkThreshold*60*1000;
					}
					
					// An empty URL sets error 2 and arms nothing, so no internet check or later
					// stage runs for this connection.
					if(TextUtils.isEmpty(m_sTestURL))
					{
						errCode = 2;
						response.SetErrorString("OnCommand_executedelayedandperiodicqosmetric Failed as m_sTestURL is empty!");
						MNDLog.i(LOGTAG, " QoS_Tracking:- Internet Check cannot be executed. Test URL is empty!");
					}
					else
					{
						// A URL without this exact prefix gets it prepended before
						// ExecuteInternetCheck opens it.
						if(!m_sTestURL.startsWith("http://"))
						{
							m_sTestURL = "http://"+m_sTestURL;
						}

                        MNDLog.i(LOGTAG, " QoS_Tracking:- Internet Check TestURL [OnCommand_executedelayedandperiodicqosmetric] is " + m_sTestURL);

                        // A negative delay, which can only come from a negative threshold, arms
                        // nothing.
                        if(m_nInternetChkThreshold >= 0)
						{
							Message msg         = Message.obtain();
							msg.what            = START_INTERNET_DELAY_MESSAGE;
							msg.arg1            = 0;
                            // arg2 keeps the chosen item's type, while the field is switched to
                            // the plain internet type before the message is posted. The START
                            // handler then waits m_nInternetChkThreshold before the check.
                            msg.arg2            = m_metricTypeforQoS.ordinal();

                            MNDLog.v(LOGTAG, "QoS_Tracking:-[OnCommand_executedelayedandperiodicqosmetric] . Posting START_INTERNET_DELAY_MESSAGE with delay set to 100 ms");

                            m_metricTypeforQoS = NWDQoSMetricType.POST_CONNECT_INTERNET_RESPONSE;
							m_QoSMsgHandler.SendMessageDelayed(msg, 100);

                            MNDLog.v(LOGTAG, "QoS_Tracking:-[OnCommand_executedelayedandperiodicqosmetric][2][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
						}
						else
						{
							MNDLog.i(LOGTAG, " QoS_Tracking:- m_nInternetChkThreshold < 0 :- for Unit Test!");
						}
					}
				}
			}
		}
		else
		{
			errCode = 1;
			response.SetErrorString("OnCommand_executedelayedandperiodicqosmetric Failed as it could not find QoS metric to execute!");
        }
		
        response.SetCommand(strEvent);
        response.SetError(errCode); 
        
        // Set on every path that reaches here, including error codes 1 to 4, so a failed command
        // is not retried on this connection.
        m_bExecutedPostConnectPeriodicTests = true;
	}

	/**
	 * Relays a DNS test result from a command. The received qosdnstestresult becomes the error
	 * code, so 0 is reported as a pass and any other value as a fail, using the command's SSID and
	 * BSSID.
	 */
	public void OnCommand_BroadcastQoSDnSTestResult(ISEvent command, ISEvent response)
	{
		MNDLog.v(LOGTAG, " QoS_Tracking:- [OnCommand_BroadcastQoSDnSTestResult] ENTER");

		m_metricTypeforQoS = NWDQoSMetricType.POST_CONNECT_DNS_RESPONSE;
		m_snetworknameforQoS = command.GetString("ssid");
		m_supnetworknameforQoS = command.GetString("bssid");

		m_nErrorCode = command.GetInt("qosdnstestresult");

		MNDLog.v(LOGTAG, "ssid=" + m_snetworknameforQoS + ", bssid=" + m_supnetworknameforQoS + ", qosTestResult=" + m_nErrorCode);

		SendResponseEvent();

		MNDLog.v(LOGTAG, " QoS_Tracking:- [OnCommand_BroadcastQoSDnSTestResult] EXIT");
	}

    /************************************************************************************************************************************
     * Local function to run QoS immediately
     ********************************************************************************************************************************************/
    private void PerformQoSTestsNow()
    {
        // Retest after a mesh node switch. It posts a one-shot CHECK message directly after 10 s,
        // skipping the START stage. The internet check wins over latency/throughput whenever an
        // internet-type item exists. Nothing is posted while Wi-Fi is disconnected or before the
        // handler exists.
        MNDLog.v(LOGTAG, "[NWD-985] QoS_Tracking:- PerformQoSTestsNow()...");
        NWDQoSMetricInfo nonhotspotinternetcheck;
        if(m_listdelayedAndperiodicmetrictoexecute != null)
        {
            nonhotspotinternetcheck = m_listdelayedAndperiodicmetrictoexecute.get(NWDQoSMetricType.POST_CONNECT_INTERNET_RESPONSE);
        }
        else{
            nonhotspotinternetcheck = null;
        }

        NWDQoSMetricInfo hotspotinternetcheck;
        if(m_listdelayedAndperiodicmetrictoexecute != null)
        {
            hotspotinternetcheck = m_listdelayedAndperiodicmetrictoexecute.get(NWDQoSMetricType.POST_CONNECT_CP_INTERNET_RESPONSE);
        }
        else{
            hotspotinternetcheck = null;
        }

        NWDQoSMetricInfo latencyMetricInfo;
        if(m_listdelayedAndperiodicmetrictoexecute != null)
        {
            latencyMetricInfo = m_listdelayedAndperiodicmetrictoexecute.get(NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE);
        }
        else{
            latencyMetricInfo = null;
        }

        NWDQoSMetricInfo throughputMetricInfo;
        if(m_listdelayedAndperiodicmetrictoexecute != null)
        {
            throughputMetricInfo = m_listdelayedAndperiodicmetrictoexecute.get(NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE);
        }
        else{
            throughputMetricInfo = null;
        }

        if((nonhotspotinternetcheck == null) && (hotspotinternetcheck == null))
        {
            if((latencyMetricInfo != null) || (throughputMetricInfo != null))
            {
                if((m_bWIFIConnected) && (m_QoSMsgHandler != null))
                {
                    m_metricTypeforQoS = NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE;

                    Message msglatencythroughputcheck    = Message.obtain();
                    msglatencythroughputcheck.what       = CHECK_LATENCY_THROUGHPUT;
                    msglatencythroughputcheck.arg1       = 0;
                    msglatencythroughputcheck.arg2       = m_metricTypeforQoS.ordinal();

                    m_bIsPeriodicThroughputCheckStarted  = false;

                    m_QoSMsgHandler.SendMessageDelayed(msglatencythroughputcheck, 10000);
                    MNDLog.v(LOGTAG, "[NWD-985] QoS_Tracking:- Sending CHECK_LATENCY_THROUGHPUT message...");
                }
            }
            else
            {
                MNDLog.v(LOGTAG, "[NWD-985] QoS_Tracking:- Skipping PerformQoSTestsNow as 'Internet', 'Latency', and 'Throughput' are disabled in policy!");
            }
        }
        else
        {
            if((m_bWIFIConnected) && (m_QoSMsgHandler != null))
            {
                m_metricTypeforQoS = NWDQoSMetricType.POST_CONNECT_INTERNET_RESPONSE;

                Message msginternetcheck	= Message.obtain();
                msginternetcheck.what		= CHECK_INTERNET;
                msginternetcheck.arg1		= 0;
                msginternetcheck.arg2       = m_metricTypeforQoS.ordinal();

                m_bIsPeriodicInternetCheckStarted = false;

                m_QoSMsgHandler.SendMessageDelayed(msginternetcheck, 10000);
                MNDLog.v(LOGTAG, "[NWD-985] QoS_Tracking:- Sending CHECK_INTERNET message...");
            }
        }
    }

    /************************************************************************************************************************************
     * Local function to handle post Periodic QoS tests
     ********************************************************************************************************************************************/
    private Boolean PostPeriodicQoSTests()
    {
    	// Arms the next periodic round as a START message with arg1 = 1, so the check is marked
    	// periodic. The delay is the repeat timer in minutes; for example, 15 gives 15 * 60 * 1000
    	// = 900000 ms. The product is computed in int, so timers above 35791 minutes overflow. It
    	// returns whether the chosen item is periodic.
    	MNDLog.v(LOGTAG, "QoS_Tracking:- PostPeriodicQoSTests()...");
    	
		NWDQoSMetricInfo nonhotspotinternetcheck;
        if(m_listdelayedAndperiodicmetrictoexecute != null)
        {
        	nonhotspotinternetcheck = m_listdelayedAndperiodicmetrictoexecute.get(NWDQoSMetricType.POST_CONNECT_INTERNET_RESPONSE);
        }
        else{
        	nonhotspotinternetcheck = null;
        }
				
		NWDQoSMetricInfo hotspotinternetcheck;
        if(m_listdelayedAndperiodicmetrictoexecute != null)
        {
        	hotspotinternetcheck = m_listdelayedAndperiodicmetrictoexecute.get(NWDQoSMetricType.POST_CONNECT_CP_INTERNET_RESPONSE);
        }
        else{
        	hotspotinternetcheck = null;
        }
		
		NWDQoSMetricInfo latencyMetricInfo;
        if(m_listdelayedAndperiodicmetrictoexecute != null)
        {
        	latencyMetricInfo = m_listdelayedAndperiodicmetrictoexecute.get(NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE);
        }
        else{
        	latencyMetricInfo = null;
        }				
		
		NWDQoSMetricInfo throughputMetricInfo;
        if(m_listdelayedAndperiodicmetrictoexecute != null)
        {
        	throughputMetricInfo = m_listdelayedAndperiodicmetrictoexecute.get(NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE);
        }
        else{
        	throughputMetricInfo = null;
        }		

		Boolean bPeriodicTestEnabled = false;
    	int nPeriodicTimer = 0;    	

		if((nonhotspotinternetcheck == null) && (hotspotinternetcheck == null))
		{
			if((latencyMetricInfo != null) || (throughputMetricInfo != null))
			{
				// Latency is chosen only when it is periodic. Otherwise the throughput item
				// decides with its own periodic flag, and a non-periodic throughput item leaves
				// nothing scheduled.
				if((latencyMetricInfo != null) && (latencyMetricInfo.m_IsPeriodic))
				{
					bPeriodicTestEnabled = latencyMetricInfo.m_IsPeriodic;
					nPeriodicTimer = latencyMetricInfo.m_RepeatTimer;
					m_metricTypeforQoS = NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE;
                    MNDLog.v(LOGTAG, "QoS_Tracking:- m_metricTypeforQoS set to POST_CONNECT_LATENCY_RESPONSE as this is a periodic check");
                    MNDLog.v(LOGTAG, "QoS_Tracking:-[PostPeriodicQoSTests][2][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
				}
				else if(throughputMetricInfo != null)
				{
					bPeriodicTestEnabled = throughputMetricInfo.m_IsPeriodic;
					nPeriodicTimer = throughputMetricInfo.m_RepeatTimer;
					m_metricTypeforQoS = NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE;
                    MNDLog.v(LOGTAG, "QoS_Tracking:- m_metricTypeforQoS set to POST_CONNECT_THROUGHPUT_RESPONSE as this is a periodic check");
                    MNDLog.v(LOGTAG, "QoS_Tracking:-[PostPeriodicQoSTests][3][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
				}

                // No round is re-armed while Wi-Fi is disconnected, which ends the periodic chain
                // until the next post-connect command.
                if((bPeriodicTestEnabled)&&(m_bWIFIConnected)&&(m_QoSMsgHandler != null))
                {
                    if(m_QoSMsgHandler.HasMessages(START_LATENCY_THROUGHPUT_DELAY_MESSAGE))
                    { // Remove any old START_LATENCY_THROUGHPUT_DELAY_MESSAGE messages
                        m_QoSMsgHandler.RemoveMessages(START_LATENCY_THROUGHPUT_DELAY_MESSAGE);
                    }

                    Message msg         = Message.obtain();
                    msg.what            = START_LATENCY_THROUGHPUT_DELAY_MESSAGE;
                    msg.arg1            = 1;
                    msg.arg2            = m_metricTypeforQoS.ordinal();

                    MNDLog.v(LOGTAG, "QoS_Tracking:- Executing  PostPeriodicQoSTests . Posting START_LATENCY_THROUGHPUT_DELAY_MESSAGE with delay set to " + nPeriodicTimer*60*1000+" ms");
                    m_QoSMsgHandler.SendMessageDelayed(msg, nPeriodicTimer*60*1000);

                    MNDLog.v(LOGTAG, "QoS_Tracking:-[PostPeriodicQoSTests][4][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
                }
            }
			else
			{
				MNDLog.v(LOGTAG, " QoS_Tracking:- Skipping PostPeriodicQoSTests as bPeriodicTestEnabled == " + bPeriodicTestEnabled);
			}
		}
		else 
        {
			// The plain internet item is used when it is periodic. Otherwise the captive-portal
			// item decides with its own periodic flag.
			if((nonhotspotinternetcheck != null) && (nonhotspotinternetcheck.m_IsPeriodic))
			{
				bPeriodicTestEnabled = nonhotspotinternetcheck.m_IsPeriodic;
                nPeriodicTimer       = nonhotspotinternetcheck.m_RepeatTimer;
            }
			else if(hotspotinternetcheck != null)
			{
				bPeriodicTestEnabled = hotspotinternetcheck.m_IsPeriodic;
                nPeriodicTimer       = hotspotinternetcheck.m_RepeatTimer;
			}
			
			if((bPeriodicTestEnabled)&&(m_bWIFIConnected)&&(m_QoSMsgHandler != null))
            {

				if(m_QoSMsgHandler.HasMessages(START_INTERNET_DELAY_MESSAGE))
                { // Remove any old START_INTERNET_DELAY_MESSAGE messages
                	m_QoSMsgHandler.RemoveMessages(START_INTERNET_DELAY_MESSAGE);
                }

                Message msg         = Message.obtain();
                msg.what            = START_INTERNET_DELAY_MESSAGE;
                msg.arg1            = 1;

                MNDLog.v(LOGTAG, "QoS_Tracking:-[PostPeriodicQoSTests][0][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
                MNDLog.v(LOGTAG, "QoS_Tracking:- Executing  PostPeriodicQoSTests . Posting START_INTERNET_DELAY_MESSAGE with delay set to " + nPeriodicTimer*60*1000+" ms");

                // The type is set before arg2 so the re-armed START message carries the internet
                // type.
                m_metricTypeforQoS = NWDQoSMetricType.POST_CONNECT_INTERNET_RESPONSE;
                MNDLog.v(LOGTAG, "QoS_Tracking:- m_metricTypeforQoS set to POST_CONNECT_INTERNET_RESPONSE as this is a periodic check");

                msg.arg2 = m_metricTypeforQoS.ordinal();
                m_QoSMsgHandler.SendMessageDelayed(msg, nPeriodicTimer*60*1000);

                MNDLog.v(LOGTAG, "QoS_Tracking:-[PostPeriodicQoSTests][1][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
            }
		}

        return bPeriodicTestEnabled;
    }

	/**
	 * Publishes the current test's result in three ways: a response event through the handler, a
	 * result intent through m_service, and a QR_DATA broadcast carrying a QoSItem. It then resets
	 * the per-test fields. It runs under m_qosSync, and the handler must exist.
	 */
	private void SendResponseEvent() {

        synchronized (m_qosSync) {

            QoSItem.CONNECTED_STATE state = QoSMetricProvider.IsNetworkConnected(m_context, m_snetworknameforQoS, m_supnetworknameforQoS, m_nQosSourceTechType);
            
            MNDLog.v(LOGTAG, "QoS_Tracking:-[SendResponseEvent][0][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name() + "," + "m_nQosSourceTechType is " + m_nQosSourceTechType + " Connection State is: " + state+ " m_snetworknameforQoS: "+m_snetworknameforQoS+ " m_supnetworknameforQoS: "+m_supnetworknameforQoS);

            // Only NETWORK_DISCONNECTED skips the report. The unknown state and the SSID/BSSID
            // mismatch states are still reported.
            if((state == QoSItem.CONNECTED_STATE.NETWORK_DISCONNECTED) &&
                    (state != QoSItem.CONNECTED_STATE.NETWORK_CONNECTED_STATE_UNKNOWN)) {
                MNDLog.v(LOGTAG, "QoS_Tracking:- Skipping [SendResponseEvent] because we are no longer connected, m_metricTypeforQoS val is  " + m_metricTypeforQoS.name());
            } else {
                boolean bperiodic = false;
                CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                response.SetFromJava();
                response.SetModule("smqosmetric");
                response.SetCommand(NWDQoSMetricInfo.QOS_METRIC_EXECUTED_NOTIFICATION);
                response.SetInt(NWDQoSMetricInfo.QOS_METRIC_TYPE, m_metricTypeforQoS.ordinal());

                if ((state == QoSItem.CONNECTED_STATE.NETWORK_CONNECTED_BSSID_MISMATCH) ||
                        (state == QoSItem.CONNECTED_STATE.NETWORK_CONNECTED_SSID_MISMATCH)) {
                    // For a mismatch, the flag sent is WiFiEngine's verdict on whether this SSID
                    // uses BSSID-level connectivity, not simply true.
                    response.SetBool(NWDQoSMetricInfo.QOS_METRIC_SSID_BSSID_MISMATCH, m_wifiengine.ShouldUseBSSIDConnectivity(m_snetworknameforQoS));
                } else {
                    response.SetBool(NWDQoSMetricInfo.QOS_METRIC_SSID_BSSID_MISMATCH, false);
                }
                response.SetString(NWDQoSMetricInfo.QOS_METRIC_INFO_SSID, m_snetworknameforQoS);
                response.SetString(NWDQoSMetricInfo.QOS_METRIC_INFO_BSSID, m_supnetworknameforQoS);

                // On success the response code is 0. On failure it is the metric type's ordinal
                // rather than the error code, so a failed latency test reports the latency type's
                // ordinal.
                if (m_nErrorCode == QoSInternetCheckErrorCodes.ErrorSuccess.ordinal()) {
                    response.SetInt(NWDQoSMetricInfo.QOS_METRIC_RESPONSE_CODE, 0);
                    response.SetBool(NWDQoSMetricInfo.QOS_METRIC_EXECUTION_STATUS, true);
                } else {
                    response.SetInt(NWDQoSMetricInfo.QOS_METRIC_RESPONSE_CODE, m_metricTypeforQoS.ordinal());
                    response.SetBool(NWDQoSMetricInfo.QOS_METRIC_EXECUTION_STATUS, false);
                }

                if (NWDQoSMetricType.NWDQoSMetricType_RSSI_BELOW_DISCONNECT_THRESHOLD == m_metricTypeforQoS) {
                    response.SetInt(NWDQoSMetricInfo.QOS_METRIC_VALUE, m_nQoSMeasuredValue);
                    response.SetInt(NWDQoSMetricInfo.QOS_METRIC_THRESHOLD, m_nQoSThresholdValue);
                    bperiodic = false;
                }

                // A result is marked periodic only when its type matches the kind of check that
                // the periodic flag was armed for. RSSI results are never marked periodic.
                if (((NWDQoSMetricType.POST_CONNECT_INTERNET_RESPONSE == m_metricTypeforQoS) ||
                        (NWDQoSMetricType.POST_CONNECT_CP_INTERNET_RESPONSE == m_metricTypeforQoS)) &&
                        (m_bIsPeriodicInternetCheckStarted)) {
                    bperiodic = true;
                }

                if (((NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE == m_metricTypeforQoS) ||
                        (NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE == m_metricTypeforQoS)) &&
                        (m_bIsPeriodicThroughputCheckStarted)) {
                    bperiodic = true;
                }


                response.SetError(0);
                m_QoSMsgHandler.SendAMessage(response);

                // Broadcast Intent to indicate a QOS test result
                m_service.SendQoSTestResultIntent(m_snetworknameforQoS, m_supnetworknameforQoS, m_metricTypeforQoS.ordinal(), m_nQoSMeasuredValue, m_nQoSThresholdValue, bperiodic, NWDQoSProviderOperationMode.STANDALONE, (m_nErrorCode == QoSInternetCheckErrorCodes.ErrorSuccess.ordinal()) ? 1 : 0, m_nQosSourceTechType);

                QoSItem item = new QoSItem().setBSSID(m_supnetworknameforQoS).setSSID(m_snetworknameforQoS)
                        .setMeasuredType(m_metricTypeforQoS).setMeasuredValue(m_nQoSMeasuredValue)
                        .setScore((m_nErrorCode == QoSInternetCheckErrorCodes.ErrorSuccess.ordinal()) ? 1 : 0)
                        .setUnit(NWDQoSMetricUnit.UNKNOWN);
                Intent QoSIntent = new Intent("com.dallenia.mnd.action.QR_DATA").putExtra("com.dallenia.mnd.qrdata", item);
                UtilityFuncs.SendBroadcast(m_context, QoSIntent);

                // The reset to -1 keeps these values from leaking into the next result, which
                // would otherwise report an old RSSI.
                m_nQoSMeasuredValue = -1;
                m_nQoSThresholdValue = -1;

                // Reset so the next result does not reuse this metric type
                m_metricTypeforQoS = NWDQoSMetricType.UNKNOWN;

                // After a mismatch, the ids are refreshed from the live connection so that the
                // next result is reported against the network actually in use.
                if ((state == QoSItem.CONNECTED_STATE.NETWORK_CONNECTED_BSSID_MISMATCH) ||
                        (state == QoSItem.CONNECTED_STATE.NETWORK_CONNECTED_SSID_MISMATCH)) {
                    m_snetworknameforQoS = WiFiEngine.getCurrentSSID(m_context);
                    m_supnetworknameforQoS = WiFiEngine.getCurrentBSSID(m_context);

                    MNDLog.v(LOGTAG, "QoS_Tracking:- [SendResponseEvent] After SSID/BSSID mismatch updated values for m_snetworknameforQoS : " + m_snetworknameforQoS + " and m_supnetworknameforQoS: " + m_supnetworknameforQoS);
                }


                MNDLog.i(LOGTAG, " QoS_Tracking:- Internet Check TestURL [SendResponseEvent] is " + m_sTestURL);
            }
        }
	}

	/************************************************************************************************************************************
     * Local function to find if a particular provider type of exists
     ********************************************************************************************************************************************/
	private IQoSMetricProvider FindProvider(NWDQoSMetricType nVal)
	{
		// Walks the keys for an identical enum value, which gives the same result as a direct map
		// get. It returns null, and logs, when no provider is registered for that type.
		IQoSMetricProvider object = null; 
		
		Enumeration<NWDQoSMetricType> NWDQoSMetricInfoEnum;
		NWDQoSMetricInfoEnum = Collections.enumeration(m_listproviders.keySet());
		while(NWDQoSMetricInfoEnum.hasMoreElements())
		{
			NWDQoSMetricType n = NWDQoSMetricInfoEnum.nextElement(); 
			
			if(n == nVal)
	        {
	            object = m_listproviders.get(n);
		        break;
	        }
		}

		MNDLog.v(LOGTAG, " QoS_Tracking:- " + (object != null ? "Found" : "Could not find") +" provider for metric for type == " + nVal.toString());
		
		return object;
	}
	
	/************************************************************************************************************************************
     * Local function to create a provider implementation based on type.
     ********************************************************************************************************************************************/
	private void CreateProvider(NWDQoSMetricType nVal, NWDQoSMetricInfo metricInfo)
	{
		// Creates each provider kind at most once and registers it under both of its types. Types
		// other than DHCP, latency and throughput have no provider here.
		switch(nVal)
		{
			case PRE_CONNECT_DHCP_RESPONSE:
			case POST_CONNECT_DHCP_RESPONSE:
			{
				if(m_DHCPProvider == null)
				{
					m_DHCPProvider = new DHCPQoSMetricProvider
										(
												m_service,
												m_context,
												EngineUtils(),
												this
										);

                	m_listproviders.put(NWDQoSMetricType.PRE_CONNECT_DHCP_RESPONSE, m_DHCPProvider);
                	m_listproviders.put(NWDQoSMetricType.POST_CONNECT_DHCP_RESPONSE, m_DHCPProvider);
				}
				else
				{
					MNDLog.v(LOGTAG, " QoS_Tracking:- [CreateProvider] Provider already created  for Type == " + nVal.toString());
				}

				break;
			}
			case POST_CONNECT_LATENCY_RESPONSE:
            case POST_CONNECT_THROUGHPUT_RESPONSE:
            {
                // The provider is built with both thresholds from the global settings, each -1
                // when missing. The defaults of 20 s run time and 15000 ms read timeout are
                // replaced by policy values whenever the policy engine exists.
                if(m_LatencyQoSMetricProvider == null)
                {
                        MNDLog.i(LOGTAG, "[LatencyQoSMetricProvider] Creating LatencyQoSMetricProvider . Type == " + nVal.toString());

                        int LatencyThreshold = -1;
                        NWDQoSMetricInfo latencyobj = m_listmetricinfodata.get(NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE);
                        if(latencyobj != null)
                        {
                            LatencyThreshold         = latencyobj.m_QoSThreshold;
                        }

                        int ThroughputThreshold         = -1;
                        NWDQoSMetricInfo throughputobj = m_listmetricinfodata.get(NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE);
                        if(throughputobj != null)
                        {
                            ThroughputThreshold         = throughputobj.m_QoSThreshold;
                        }

                        int nMaxallowedRunTime         = 20; // use 20 seconds as default

                        int nThroughputReadTimeout = 15000; // use 15 seconds default
                        if(m_policySettingsEngine != null)
                        {
	                        nMaxallowedRunTime         = m_policySettingsEngine.MaxAllowedDwonLoadTimeForSpeedTestsInSeconds;
	                        nThroughputReadTimeout = m_policySettingsEngine.nThroughputReadTimeout;
                        }

                        // With a global setting for this type, the provider uses its test URL and
                        // port, and the URL is passed in two places. Without one but with an
                        // override, it starts with empty URLs. With neither, no provider is made,
                        // and the next call tries again.
                        if(m_listmetricinfodata.get(nVal) != null )
                        {
                            m_LatencyQoSMetricProvider = new LatencyQoSMetricProviderV2
                                            (
                                                    m_service,
                                                    m_context,
                                                    EngineUtils(),
                                                    m_listmetricinfodata.get(nVal).m_TestURL,
                                                    m_listmetricinfodata.get(nVal).m_TestURLPort,
                                                    m_listmetricinfodata.get(nVal).m_TestURL,
                                                    NWDQoSProviderOperationMode.STANDALONE,
                                                    LatencyThreshold,
                                                    ThroughputThreshold,
                                                    nMaxallowedRunTime,
                                                    nThroughputReadTimeout,
                                                    this
                                            );
                        }
                        else if(metricInfo != null)
                        {
                            m_LatencyQoSMetricProvider = new LatencyQoSMetricProviderV2
                                            (
                                                    m_service,
                                                    m_context,
                                                    EngineUtils(),
                                                    "",
                                                    "",
                                                    "",
                                                    NWDQoSProviderOperationMode.STANDALONE,
                                                    LatencyThreshold,
                                                    ThroughputThreshold,
                                                    nMaxallowedRunTime,
                                                    nThroughputReadTimeout,
                                                    this
                                            );
                        }

                        if(m_LatencyQoSMetricProvider != null)
                        {
                            m_listproviders.put(NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE, m_LatencyQoSMetricProvider);
                            m_listproviders.put(NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE, m_LatencyQoSMetricProvider);
                        }
                }
                else
                {
                    MNDLog.v(LOGTAG, " QoS_Tracking:- [CreateProvider] Provider already created  for NWDQoSMetricType = " + nVal.toString());
                }

                // Runs even when the provider already existed, so every call sets or clears the
                // override. The last caller decides which settings the shared provider uses.
                if(m_LatencyQoSMetricProvider != null)
                {
	                if(metricInfo != null)
	                {
	                	((LatencyQoSMetricProviderV2)m_LatencyQoSMetricProvider).SetMetricInfoOverride(metricInfo);
	                }
	                else
	                {
	                	((LatencyQoSMetricProviderV2)m_LatencyQoSMetricProvider).ClearMetricInfoOverride();
	                }
                }
                else
                {
                		MNDLog.w(LOGTAG, "[LatencyQoSMetricProvider] Failed to create LatencyQoSMetricProvider . Type == " + nVal.toString());
                }
                
                break;
            }
			default:
				MNDLog.v(LOGTAG, " QoS_Tracking:- [CreateProvider] No Provider implementation  for NWDQoSMetricType = " + nVal.toString());
				break;
		}
	}

	/************************************************************************************************************************************
     * Local function to convert Enum
     ********************************************************************************************************************************************/
	private NWDQoSMetricType MetricTypeEnumFromInt(int nVal)
	{
		// Decodes the wire number of a metric type. Numbers 22, 23 and any others not listed
		// decode to UNKNOWN.
		NWDQoSMetricType type = NWDQoSMetricType.UNKNOWN;
		
		switch(nVal)
		{
			case 1:
			{
				type = NWDQoSMetricType.PRE_CONNECT_DHCP_RESPONSE; 
				break;
			}
			case 2:
			{
				type = NWDQoSMetricType.POST_CONNECT_DHCP_RESPONSE; 
				break;
			}
			case 3:
			{
				type = NWDQoSMetricType.PRE_CONNECT_GATEWAY_RESPONSE; 
				break;
			}
			case 4:
			{
				type = NWDQoSMetricType.POST_CONNECT_GATEWAY_RESPONSE; 
				break;
			}
			case 5:
			{
				type = NWDQoSMetricType.PRE_CONNECT_DNS_RESPONSE; 
				break;
			}
			case 6:
			{
				type = NWDQoSMetricType.POST_CONNECT_DNS_RESPONSE; 
				break;
			}
			case 7:
			{
				type = NWDQoSMetricType.POST_CONNECT_HTTP_RESPONSE; 
				break;
			}
			case 8:
			{
				type = NWDQoSMetricType.POST_CONNECT_INTERNET_RESPONSE; 
				break;
			}
			case 9:
			{
				type = NWDQoSMetricType.POST_CONNECT_CP_INTERNET_RESPONSE; 
				break;
			}
			case 10:
			{
				type = NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE; 
				break;
			}
			case 11:
			{
				type = NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE; 
				break;
			}
			case 12:
			{
				type = NWDQoSMetricType.POST_CONNECT_PERIODIC_RESPONSE; 
				break;
			}
			case 13:
			{
				type = NWDQoSMetricType.NWDQoSMetricType_USER_REMOVED_CARRIER_PROFILE; 
				break;
			}
			case 14:
			{
				type = NWDQoSMetricType.NWDQoSMetricType_MOBILITY_STATE_CHANGED; 
				break;
			}
			case 15:
			{
				type = NWDQoSMetricType.NWDQoSMetricType_WIFI_RADIO_OFF; 
				break;
			}
			case 16:
			{
				type = NWDQoSMetricType.NWDQoSMetricType_RSSI_BELOW_DISCONNECT_THRESHOLD; 
				break;
			}
			case 17:
			{
				type = NWDQoSMetricType.NWDQoSMetricType_RSSI_ABOVE_DISCONNECT_THRESHOLD; 
				break;
			}
			case 18:
			{
				type = NWDQoSMetricType.NWDQoSMetricType_BOINGO_SESSION_MAXED_OUT; 
				break;
			}
			case 19:
			{
				type = NWDQoSMetricType.NWDQoSMetricType_SERVER_DROPPED_QOS_SCORE; 
				break;
			}
			case 20:
			{
                    type = NWDQoSMetricType.NWDQoSMetricType_SBM_WISPR_AUTH;
				break;
			}
            case 21:
            {
                type = NWDQoSMetricType.PRE_CONNECT_THROUGHPUT_RESPONSE;
                break;
            }

            case 24:
            {
                type = NWDQoSMetricType.POST_CONNECT_CP_SCREENOFF_INTERNET_RESPONSE;
                break;
            }
			default:
				break;
		}
		return type;
	}
	
	/************************************************************************************************************************************
     * Local function to convert Enum
     ********************************************************************************************************************************************/
	public NWDQoSMetricUnit MetricUnitEnumFromInt(int nVal)
	{
		// Decodes the wire number of a unit. Unlisted numbers, including 0, give DEFAULT rather
		// than UNKNOWN.
		NWDQoSMetricUnit unit = NWDQoSMetricUnit.UNKNOWN;
		
		switch(nVal)
		{
			case 1:
			{
				unit = NWDQoSMetricUnit.MILLISECONDS; 
				break;
			}
			case 2:
			{
				unit = NWDQoSMetricUnit.SECONDS; 
				break;
			}
			case 3:
			{
				unit = NWDQoSMetricUnit.MINUTES; 
				break;
			}
			case 4:
			{
				unit = NWDQoSMetricUnit.HOUR; 
				break;
			}
			case 5:
			{
				unit = NWDQoSMetricUnit.DAY; 
				break;
			}
			case 6:
			{
				unit = NWDQoSMetricUnit.METERS; 
				break;
			}
			case 7:
			{
				unit = NWDQoSMetricUnit.COUNT; 
				break;
			}
			case 8:
			{
				unit = NWDQoSMetricUnit.KBPS; 
				break;
			}
			default:
			{
				unit = NWDQoSMetricUnit.DEFAULT; 
				break;
			}	
		}	
		return unit;
	}
	
	/************************************************************************************************************************************
     * Local function to run the captive portal redirect check.
     ********************************************************************************************************************************************/
	private void ExecuteInternetCheckForCaptivePortal() 
	{
        // Any previous checker is cancelled and replaced before the new check starts. The result
        // comes back through OnHttpRedirectedCheckerFinished.
        if(m_redirectChecker != null)
	    {
            m_redirectChecker.Cancel();
            m_redirectChecker = null;
        }

        m_redirectChecker = new HttpRedirectChecker(this, this.m_context);

        try
        {
            if(m_policySettingsEngine != null && m_policySettingsEngine.ArePolicySettingsReady())
            {

                MNDLog.i(LOGTAG,"QoS_Tracking:- Executing m_redirectChecker.CheckRedirect(URLs) with URLs:"+m_policySettingsEngine.captivePortalData.m_URLs
                		+ ", DefaultRedirectURL:"+m_policySettingsEngine.captivePortalData.m_sRedirectURL);
                m_redirectChecker.CheckRedirect(m_policySettingsEngine.captivePortalData.m_URLs, m_policySettingsEngine.captivePortalData.m_sRedirectURL, m_policySettingsEngine.m_bCheckInternetIncludingCaptivePortal);
            }
            else
            {
                // Without ready policy settings, no redirect check runs, and the internet result
                // is reported at once as a captive-portal failure.
                MNDLog.i(LOGTAG,"QoS_Tracking:- Cannot execute Redirect Checker, policy settings not ready!");
                m_sErrorString = QoSInternetCheckErrorCodes.UnknownHostExceptionError.name();
                m_nErrorCode = QoSInternetCheckErrorCodes.UnknownHostExceptionError.ordinal();
                
                SendResponseEvent();
            }
        }
        catch (Exception e)
        {
            // An exception is only logged. No response is sent and no further stage is armed, so
            // the chain stops here.
            MNDLog.i(LOGTAG,"QoS_Tracking:- CheckRedirect exception - e.getMessage(): "+e.getMessage());
        }
	}

    /**
     * Runs one evaluation on the shared provider. The latency item is preferred; the throughput
     * item is used only when there is no latency item or no provider for it. It returns false, and
     * logs, when neither item has a provider.
     */
    private Boolean ExecuteLatencyThroughputCheck()
    {
        Boolean bRetVal = true;

        NWDQoSMetricInfo latencyMetricInfo;
        if(m_listdelayedAndperiodicmetrictoexecute != null)
        {
            latencyMetricInfo = m_listdelayedAndperiodicmetrictoexecute.get(NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE);
        }
        else{
            latencyMetricInfo = null;
        }

        NWDQoSMetricInfo throughputMetricInfo;
        if(m_listdelayedAndperiodicmetrictoexecute != null)
        {
            throughputMetricInfo = m_listdelayedAndperiodicmetrictoexecute.get(NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE);
        }
        else{
            throughputMetricInfo = null;
        }

        IQoSMetricProvider provider = null;
        NWDQoSMetricInfo metricInfofortest = null;

        Boolean bHasProvider = false;

        if(latencyMetricInfo != null)
        {
            provider = FindProvider(latencyMetricInfo.m_MetricType);
            if(provider != null)
            {
                bHasProvider = true;
                metricInfofortest = latencyMetricInfo;
            }
        }

        if((throughputMetricInfo != null) && (bHasProvider == false))
        {
            provider = FindProvider(throughputMetricInfo.m_MetricType);
            if(provider != null)
            {
                bHasProvider = true;
                metricInfofortest = throughputMetricInfo;
            }
        }

        if(bHasProvider == true)
        {

			MNDLog.v(LOGTAG, " QoS_Tracking:- Executing  provider.EvaluateMetric for type == " + metricInfofortest.m_MetricType.toString());

            provider.EvaluateMetric(metricInfofortest);
        }
        else
        {
            bRetVal = false;
            if(metricInfofortest != null)
            {
	            MNDLog.e(LOGTAG, " QoS_Tracking:- [ExecuteLatencyThroughputCheck]:- bHasProvider == " + bHasProvider +
		            " for type == " + metricInfofortest.m_MetricType.toString());
            }
            else
            {
        			MNDLog.e(LOGTAG, " QoS_Tracking:- [ExecuteLatencyThroughputCheck]:- bHasProvider == " + bHasProvider);
            }
        }

        return bRetVal;
    }

    /**
     * Sends a GET to m_sTestURL with a 5 s connect timeout and counts only HTTP 200 as internet
     * access. On failure it sets m_sErrorString and m_nErrorCode; on success it leaves them as the
     * caller reset them. Mesh test settings can then force a failure.
     */
    private Boolean ExecuteInternetCheck()
    {
        Boolean bHasInternetConnection = false;
        HttpURLConnection urlc = null;

        try
        {
            MNDLog.i(LOGTAG, " QoS_Tracking:- Internet Check TestURL [ExecuteInternetcheck] is " + m_sTestURL);

            urlc = UtilityFuncs.OpenConnection(m_sTestURL);
            urlc.setRequestProperty("User-Agent", "Test");
            urlc.setRequestProperty("Connection", "close");
            urlc.setRequestMethod("GET");
            // Give up connecting after 5 seconds
            urlc.setConnectTimeout(5000);
            urlc.connect();
            MNDLog.i(LOGTAG, " QoS_Tracking:- [ExecuteInternetCheck] HttpURLConnection getResponseCode(): " +  urlc.getResponseCode() + " Test URL = "+m_sTestURL);

            bHasInternetConnection = (urlc.getResponseCode() == 200);

            // redirect check
            if (bHasInternetConnection == false)
            {
            	String newRedirectedUrl = urlc.getHeaderField("Location");
                // Only a 302 with a Location header is followed, and only once. Any other non-200
                // code, or a non-200 reply after the redirect, counts as no internet.
                if(newRedirectedUrl != null && urlc.getResponseCode() == 302)
                {
                    MNDLog.i(LOGTAG, " QoS_Tracking:- [ExecuteInternetCheck] HttpURLConnection getResponseMessage(): " +  urlc.getResponseMessage() + " New Redirected Test URL = "+newRedirectedUrl);

                    urlc.disconnect();
                    urlc = null;
                    urlc = UtilityFuncs.OpenConnection(newRedirectedUrl);
                    urlc.setRequestProperty("User-Agent", "Test");
                    urlc.setRequestProperty("Connection", "close");
                    urlc.setRequestMethod("GET");
                    urlc.setConnectTimeout(5000);
                    urlc.connect();
                    MNDLog.i(LOGTAG, " QoS_Tracking:- [ExecuteInternetCheck] HttpURLConnection on new URL, getResponseCode(): " +  urlc.getResponseCode() + " New Redirected Test URL = "+newRedirectedUrl);

                    bHasInternetConnection = (urlc.getResponseCode() == 200);

                    if (bHasInternetConnection == false)
                    {
                        m_sErrorString = QoSInternetCheckErrorCodes.UnknownHostExceptionError.name();
                        m_nErrorCode = QoSInternetCheckErrorCodes.UnknownHostExceptionError.ordinal();
                    }
                }
                else
                {
                    m_sErrorString = QoSInternetCheckErrorCodes.UnknownHostExceptionError.name();
                    m_nErrorCode = QoSInternetCheckErrorCodes.UnknownHostExceptionError.ordinal();
                }
            }
        }
        catch (SocketTimeoutException e) 
        {
            // Timeouts, other I/O errors and bad URLs each map to their own error code. The
            // message text is appended to m_sErrorString only.
            MNDLog.v(LOGTAG, "QoS_Tracking:-[ExecuteInternetCheck][0][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
            MNDLog.i(LOGTAG, " QoS_Tracking:- [ExecuteInternetCheck throws SocketTimeoutException] URL("+m_sTestURL+") e.getMessage():"+e.getMessage());
            m_sErrorString = QoSInternetCheckErrorCodes.SocketTimeoutExceptionError.name()+":-"+e.getMessage();
            m_nErrorCode = QoSInternetCheckErrorCodes.SocketTimeoutExceptionError.ordinal();
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
        	MNDLog.v(LOGTAG, "QoS_Tracking:-[ExecuteInternetCheck][0][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
            MNDLog.i(LOGTAG, " QoS_Tracking:- [ExecuteInternetCheck throws IOException] URL("+m_sTestURL+") e.getMessage():"+e.getMessage());
            m_sErrorString = QoSInternetCheckErrorCodes.IOExceptionError.name()+":-"+e.getMessage();
            m_nErrorCode = QoSInternetCheckErrorCodes.IOExceptionError.ordinal();
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) 
        {
            MNDLog.v(LOGTAG, "QoS_Tracking:-[ExecuteInternetCheck][1][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
            MNDLog.i(LOGTAG, " QoS_Tracking:- [ExecuteInternetCheck throws IllegalArgumentException] URL("+m_sTestURL+") e.getMessage():"+e.getMessage());
            m_sErrorString = QoSInternetCheckErrorCodes.UnknownHostExceptionError.name()+":-"+e.getMessage();
            m_nErrorCode = QoSInternetCheckErrorCodes.UnknownHostExceptionError.ordinal();
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            // connect() throws this if the connection is already established; treat it as connected
            MNDLog.v(LOGTAG, "QoS_Tracking:-[ExecuteInternetCheck][2][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name());
            MNDLog.i(LOGTAG, " QoS_Tracking:- [ExecuteInternetCheck] connection already established, return true. ");
            bHasInternetConnection = true;
        }

        // Both the first and the redirected connection are released here, or inside the redirect
        // branch, on every path.
        if (urlc != null)
        {
            urlc.disconnect();
        }

        // A failure is forced when the configured mesh SSID equals the SSID under test and the
        // BSSID list either starts with "ALL" or contains the current BSSID. The comparison is
        // after trimming and is case-sensitive; for example, the list "aa, bb" matches the BSSID
        // "bb".
        Boolean bForceQoSFailureForMeshTesting = false;

        String meshSSID = SetupConfigurationsHelper.GetMeshSSID();
        if(!TextUtils.isEmpty(meshSSID))
        {
            if(TextUtils.equals(meshSSID, m_snetworknameforQoS))
            {
                String [] names = SetupConfigurationsHelper.GetMeshBSSIDList().split(",");
                if (!TextUtils.equals(names[0], "ALL")) {

                    for (String value : names) {
                        if(TextUtils.equals(value.trim(), m_supnetworknameforQoS))
                        {
                            bForceQoSFailureForMeshTesting = true;
                            break;
                        }
                    }
                }
                else
                {
                    bForceQoSFailureForMeshTesting = true;
                }
            }
        }

        if(bForceQoSFailureForMeshTesting)
        {
            MNDLog.i(LOGTAG, " QoS_Tracking:- Forcing Failure as reqiested in Setup.xml [ExecuteInternetCheck throws IllegalArgumentException] URL("+ m_sTestURL +") e.getMessage(): error");
            bHasInternetConnection = false;
            m_sErrorString = QoSInternetCheckErrorCodes.UnknownHostExceptionError.name();
            m_nErrorCode = QoSInternetCheckErrorCodes.UnknownHostExceptionError.ordinal();
        }

        MNDLog.v(LOGTAG, "QoS_Tracking:-[ExecuteInternetCheck][3][m_metricTypeforQoS_Tracking] val is  " + m_metricTypeforQoS.name() + " Internet Access == " + bHasInternetConnection);

        return bHasInternetConnection;
    }

	/**
	 * QoS disabled globally, or no policy engine, gives false. Otherwise a per-profile override
	 * decides when it is set (1 means true, 0 means false). Without one, the global internet flag
	 * and the captive-portal flag must both be true.
	 */
	public boolean IsCheckInternetIncludingCaptivePortalEnabled()
	{
		boolean bRetVal = false;
		
		if(m_policySettingsEngine != null && m_policySettingsEngine.IsQosEnabled == true)
		{
			
			
			if(m_ProfileInternetCheckIncluldeCaptivePortal >= 0)
			{
				if(m_ProfileInternetCheckIncluldeCaptivePortal == 1)
				{
					MNDLog.v(LOGTAG, "QoS_Tracking:-[IsCheckInternetIncludingCaptivePortalEnabled][4024] Include Captive Portal Override == true");
					
					bRetVal = true;
				}
			}
			else if((m_policySettingsEngine.m_bInternetConnection == true) &&
					(m_policySettingsEngine.m_bCheckInternetIncludingCaptivePortal == true))
			{
				bRetVal = true;
			}
		}
		
		return bRetVal;
	}

	/**
	 * Same precedence as the captive-portal setting above: global QoS must be on, then the
	 * per-profile override (1 or 0) decides, and only when it is -1 is the global BSS-change flag
	 * used.
	 */
	public boolean PerformQoSPeriodicTestAfterBSSChange()
	{
		boolean bRetVal = false;
		
		if(m_policySettingsEngine != null && m_policySettingsEngine.IsQosEnabled == true)
		{
			
			
			if(m_PerformQoSPeriodicTestAfterBSSChange >= 0)
			{
				if(m_PerformQoSPeriodicTestAfterBSSChange == 1)
				{
					MNDLog.v(LOGTAG, "QoS_Tracking:-[PerformQoSPeriodicTestAfterBSSChange][4024] override == true");
					
					bRetVal = true;
				}
			}
			else if(m_policySettingsEngine.m_bPerformQoSPeriodicTestAfterBSSChange == true)
			{
				bRetVal = true;
			}
		}
		return bRetVal;
	}

	/**
	 * Rewrites the SSID and BSSID inside every stored metric object in place. The settings map is
	 * static, so every engine instance sees the new ids.
	 */
	public void UpdateConnectionInfo(String ssid, String bssid)
	{
		if(m_listmetricinfodata != null)
		{
			Enumeration<NWDQoSMetricType> NWDQoSMetricInfoEnum;
			NWDQoSMetricInfoEnum = Collections.enumeration(m_listmetricinfodata.keySet());
			while(NWDQoSMetricInfoEnum.hasMoreElements())
			{
				NWDQoSMetricType n = NWDQoSMetricInfoEnum.nextElement(); 
			
				m_listmetricinfodata.get(n).m_NetworkID = ssid;
				m_listmetricinfodata.get(n).m_SupNetWorkID = bssid;
			}
		}

		if(m_listdelayedAndperiodicmetrictoexecute != null)
		{
			Enumeration<NWDQoSMetricType> NWDQoSMetricInfoEnum;
			NWDQoSMetricInfoEnum = Collections.enumeration(m_listdelayedAndperiodicmetrictoexecute.keySet());
			while(NWDQoSMetricInfoEnum.hasMoreElements())
			{
				NWDQoSMetricType n = NWDQoSMetricInfoEnum.nextElement(); 
			
				m_listdelayedAndperiodicmetrictoexecute.get(n).m_NetworkID = ssid;
				m_listdelayedAndperiodicmetrictoexecute.get(n).m_SupNetWorkID = bssid;
			}
		}
	}

	/*********************************************************************************************************************************************
     * Check whether we should run QoS tests on this SSID/BSSID.
     ********************************************************************************************************************************************/
	@Override
	public boolean ShouldQoSRunOnProfile(String ssid, String bssid, WiFiProfilePolicyData profilePolicyData)
	{
        // The first failing check decides, in this order: global QoS enabled, connection
        // management not suspended, WiFiEngine accepting the profile, and QoS enforced in the
        // profile's policy. The policy engine and m_wifiengine must both be set. A user profile
        // passes when limiting is off or the limited set is empty; otherwise its exact,
        // case-sensitive SSID must be in the set.
        boolean bRetVal = true;

        if (!m_policySettingsEngine.IsQosEnabled)
        {
            MNDLog.v(LOGTAG, "ShouldQoSRunOnProfile(), QoS is disabled globally.");
            bRetVal = false;
        }
        else if(PolicyOverrides.GetInstance().getCMSuspended())
        {
            MNDLog.v(LOGTAG, "ShouldQoSRunOnProfile(), QoS is disabled due to CM being suspended.");
            bRetVal = false;
        }
		else if (!m_wifiengine.IsProfileAQoSCandidate(ssid, bssid))
        {
            MNDLog.v(LOGTAG, "ShouldQoSRunOnProfile(), WiFiEngine did not deem " + ssid + " as a candidate for running QoS.");
            bRetVal = false;

        }
        else  if ((profilePolicyData == null) || (!profilePolicyData.getEnforceQoSValue()))
        {
            MNDLog.v(LOGTAG, "ShouldQoSRunOnProfile(), QoS is not enforced in the policy data for " + ssid + " (" + profilePolicyData + ")");
            bRetVal = false;
        }
		else
        {
            // The stored profile type is used as an index into ProfileType.values(), so it must
            // lie within that enum's range.
            NetWiseConstants.ProfileType profileType = NetWiseConstants.ProfileType.values()[profilePolicyData.getProfileType()];
            if (profileType.IsUserProfile())
            {
                MNDLog.v(LOGTAG, "ShouldQoSRunOnProfile(), " + "m_IsQoSLimitedToSpecificUserProfiles=" + this.m_IsQoSLimitedToSpecificUserProfiles + ", m_QoSEnforcedUserProfiles=[" + m_QoSEnforcedUserProfiles + "], m_QoSEnforcedUserProfiles.contains(" + ssid + ")=" + m_QoSEnforcedUserProfiles.contains(ssid));
                if (m_IsQoSLimitedToSpecificUserProfiles && !m_QoSEnforcedUserProfiles.isEmpty())
                {
                    // user profile, check if this profile has been selected for QoS or not
                    return (m_QoSEnforcedUserProfiles.contains(ssid));
                }
            }
        }

        return bRetVal;

    }

	/**
	 * The field is static, so this sets the WiFiEngine used by every engine instance.
	 */
	void UpdateWiFiEngineInstance(WiFiEngine wifiengine) {
		m_wifiengine = wifiengine;
	}

	/**
	 * The ordinals of these constants are the error codes stored in m_nErrorCode and responses.
	 * ErrorSuccess (0) is the only passing value, and reordering the constants would change the
	 * reported codes.
	 */
	public enum QoSInternetCheckErrorCodes {
		ErrorSuccess,
		UnknownHostExceptionError,
		NoHttpResponseExceptionError,
		HttpRetryExceptionError,
		HttpResponseExceptionError,
		PortUnreachableExceptionError,
		NoRouteToHostExceptionError,
		SocketTimeoutExceptionError,
		SocketExceptionError,
		IOExceptionError,
		UnknownExceptionError
	}
}
