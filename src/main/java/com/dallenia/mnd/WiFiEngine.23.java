package com.dallenia.mnd;

import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UserCredentials;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.common.WagType;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler
{
    /**
     * This count is measured against 8 when spacing out deferred WAG SDK shutdown retries.
     */
    private int m_WagScanIterationCount=0;
    Object m_ConnectLock = new Object();
    /**
     * This lock serializes WAG login, logout, init and shutdown so they never overlap with one
     * another.
     */
    Object m_WagOperationLock = new Object();

    /**
     * This is the last Boingo SSID that has been used to successfully connect with WAG.
     */
    public String m_sLastWAGConnectedSSID;

    /**
     * This is the last Boingo Bssid that has been used to successfully connect with WAG.
     */
    public String m_sLastWAGConnectedBSSID;

    /** Network id from the last 'connect' command received. */
    private int m_nLastConnectCommandNetworkID;

    /** Provider of stored network credentials. */
    private NetWiseCredentialProvider m_CredentialProvider;

    /**
     * Boingo WAG authentication state; reset when the WAG SDK is shut down.
     */
    private Boolean m_bWAGauthenticated;

    /**
     * SDK wrapper for Boingo specific functions
     */
    private WAGSDKWrapper m_wagWrapper;

    /** Connection analytics data processed/returned as part of the wifi engine connectionnotify command. */
    private ConnectionAnalytics m_ConnectionAnalytics;

    // for CDMA_Auth: true while a pre-connect credential request is still pending
    Boolean m_bPreConnectCredentialRequested = false;
    // last connect command received, cached
    ISEvent m_Connectcommand = null;

    /**
     * This flag is cleared together with the other Boingo session state after a successful WAG SDK
     * shutdown.
     */
    private boolean m_bBoingoBssidSwitchMode;

    /**
     * Logs in to a WAG network and always sends a waglogin response, whether the login is refused,
     * succeeds or fails.
     */
    public void OnCommand_waglogin(ISEvent command, ISEvent response)
    {
        synchronized (m_WagOperationLock) {
            String ssid = command.GetString("wagssid");
            String bssid = command.GetString("wagbssid");
            int wagType = command.GetInt("wagaggregatortype");
            String userName = command.GetString("wagusername");

            CSEvent wagResp = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);

            // While a Boingo session is in progress and the wrapper is not initialised, login is
            // refused with a permission-denied error, and the last connected SSID/BSSID are
            // cleared.
            if (IsBoingoSessionInProgress() && !m_wagWrapper.BoingoInitialised()) {

                MNDLog.i("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking] OnCommand_waglogin -WAG_SDK: Skipping  Executing m_wagWrapper.Login for command = " + wagResp.GetCommand() + " as IsBoingoSessionInProgress() is true");

                m_sLastWAGConnectedSSID = "";
                m_sLastWAGConnectedBSSID = "";

                wagResp.SetError(WAGSDKWrapper.WAG_ERROR.WAG_ERROR_BOINGO_OPERATION_PERMISSION_DENIED.ordinal());

            } else {


                // The wrapper is initialised here, so any pending BOINGO_SESSION_IN_PROGRESS
                // message is cancelled before login proceeds.
                if (IsBoingoSessionInProgress()) {

                    MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_waglogin -[Boingo_JIT_Tracking] Removing BOINGO_SESSION_IN_PROGRESS as m_wagWrapper.BoingoInitialised() is " + m_wagWrapper.BoingoInitialised());
                    // BOINGO_SESSION_IN_PROGRESS
                    m_handler.removeMessages(109);
                }
                boolean retVal;
                // wagType is used as an ordinal index into WagType.values(). A value outside the
                // enum range throws ArrayIndexOutOfBoundsException.
                WagType[] allWagTypes = WagType.values();
                if (allWagTypes[wagType] == WagType.WAG_TYPE_BOINGO_SPRINT) {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_waglogin -WAG_SDK:[CDMA_Auth] wagaggregatortype:" + WagType.WAG_TYPE_BOINGO_SPRINT.name());
                }


                //
                // Execute action based on WAG Type
                //
                m_service.ToastMessage("BOINGO LOGIN FOR : " + ssid, 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_waglogin -WAG_SDK: Executing WAG Login Command for ssid=" + ssid + " bssid=" + bssid + " Username= " + userName + " Password= <hidden>");
                if (allWagTypes[wagType] == WagType.WAG_TYPE_BOINGO_SPRINT) {
                    // For the Sprint Boingo type, the command's wagusername and wagpassword are
                    // ignored and stored credentials are used instead. With no provider or no
                    // stored user, login gets an empty user id and a null password.
                    if (IsCredentialsPopulated(NetWiseConstants.CredentialType.CR_SPRINT_PARTNER_BOINGO)) {
                        UserCredentials uc = null;
                        if (null != m_CredentialProvider) {
                            uc = m_CredentialProvider.retrieveUserCredentials(NetWiseConstants.CredentialType.CR_SPRINT_PARTNER_BOINGO);
                        }
                        String thisUserID;
                        byte[] bs;

                        thisUserID = (uc == null) ? "" : uc.getUserID();
                        bs = (uc == null) ? null : uc.getBytePassword();
                        retVal = m_wagWrapper.Login(ssid, bssid, thisUserID, bs, allWagTypes[wagType]);

                        // The password bytes are zeroed and the credentials cleared only after
                        // Login returns, so the secret is held in memory no longer than the call
                        // needs.
                        if (null != bs) {
                            Arrays.fill(bs, (byte) 0);
                        }

                        if (null != uc) {
                            uc.clearPassword();
                        }

                        MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_waglogin - [CDMA_Auth]  Executed wag login for CR_SPRINT_PARTNER_BOINGO");
                    } else {
                        retVal = m_wagWrapper.Login(ssid, bssid, "", null, allWagTypes[wagType]);
                        MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_waglogin - [CDMA_Auth] Executed wag login");

                    }

                } else {
                    // Every other WAG type logs in with the username and password carried by the
                    // command itself.
                    retVal = m_wagWrapper.Login(ssid, bssid, userName, UtilityFuncs.getBytes(command.GetString("wagpassword")), allWagTypes[wagType]);
                    MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_waglogin -Executed wag login");
                }

                // Prepare Response for this Command
                wagResp.SetFromJava();
                wagResp.SetModule("smwifi");
                wagResp.SetSourcingModule("smwifi");
                wagResp.SetOriginalModule("smwifi");
                wagResp.SetCommand("waglogin");
                wagResp.SetInt(("wagaggregatortype"), wagType);

                // The last connected SSID/BSSID are recorded only on a successful login and
                // cleared on failure.
                if (retVal) {
                    m_sLastWAGConnectedSSID = ssid;
                    m_sLastWAGConnectedBSSID = command.GetString("wagbssid");

                    wagResp.SetError(0);
                } else {

                    m_sLastWAGConnectedSSID = "";
                    m_sLastWAGConnectedBSSID = "";
                    // Errors are sent as the WAG_ERROR ordinal, so the receiver depends on the
                    // enum's declaration order.
                    wagResp.SetError(m_wagWrapper.GetlastError().ordinal());
                }

            }

            MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_waglogin -WAG_SDK: Executing SendEvent for command = " + wagResp.GetCommand());
            SendEvent(wagResp);
        }


    }

    /**
     * Logs out of the WAG session and always sends a waglogout response.
     */
    public void OnCommand_waglogout(ISEvent command, ISEvent response) {

        synchronized (m_WagOperationLock) {

            String ssid = command.GetString("ssid");
            int wagType = command.GetInt("wagaggregatortype");
            CSEvent wagResp = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);

            if (WagType.values()[wagType] == WagType.WAG_TYPE_BOINGO_SPRINT) {
                MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_waglogout -WAG_SDK:[CDMA_Auth] wagaggregatortype:" + WagType.WAG_TYPE_BOINGO_SPRINT.name());
            }
            //
            // Execute Logout
            //
            MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_waglogout -WAG_SDK: Executing WAG Logout Command for ssid= " + ssid + ", wagType=" + wagType);

            // Logout follows the same guard as login: it is refused while a session is in progress
            // and the wrapper is not initialised.
            if (IsBoingoSessionInProgress() && !m_wagWrapper.BoingoInitialised()) {

                MNDLog.i("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking] OnCommand_waglogout -WAG_SDK: Skipping  Executing m_wagWrapper.Logout for command = " + wagResp.GetCommand() + " as IsBoingoSessionInProgress() is true");

                m_sLastWAGConnectedSSID = "";
                m_sLastWAGConnectedBSSID = "";

                wagResp.SetError(WAGSDKWrapper.WAG_ERROR.WAG_ERROR_BOINGO_OPERATION_PERMISSION_DENIED.ordinal());
            } else {

                if (IsBoingoSessionInProgress()) {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_waglogout -[Boingo_JIT_Tracking] Removing BOINGO_SESSION_IN_PROGRESS as m_wagWrapper.BoingoInitialised() is " + m_wagWrapper.BoingoInitialised());
                    // BOINGO_SESSION_IN_PROGRESS
                    m_handler.removeMessages(109);
                }

                boolean retVal = m_wagWrapper.Logout(WagType.values()[wagType]);
                MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_waglogout -WAG_SDK: m_wagWrapper.Logout: retVal=" + retVal);


                //
                // Prepare Response for this Command
                //
                wagResp.SetFromJava();
                wagResp.SetModule("smwifi");
                wagResp.SetSourcingModule("smwifi");
                wagResp.SetOriginalModule("smwifi");
                wagResp.SetInt(("wagaggregatortype"), wagType);
                wagResp.SetCommand("waglogout");

                // The last connected SSID/BSSID are cleared only on a successful logout. A failed
                // logout keeps the previous values.
                if (retVal) {
                    m_sLastWAGConnectedSSID = "";
                    m_sLastWAGConnectedBSSID = "";
                    wagResp.SetError(0);
                } else {
                    wagResp.SetError(m_wagWrapper.GetlastError().ordinal());
                }
            }

            MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_waglogout -WAG_SDK: Executing SendEvent for command = " + wagResp.GetCommand());
            SendEvent(wagResp);
        }

    }

    /**
     * Handles the wagupdateconfig command; no action is taken.
     * @param command wagupdateconfig command
     * @param response response event
     */
    public void OnCommand_wagupdateconfig(ISEvent command, ISEvent response) {
    }


    /**
     * Executes wag init command
     * @param command wag init command
     * @param response response event
     */
    public void OnCommand_waginit(ISEvent command, ISEvent response) {

        // Sprint-family flavors return here without sending any waginit response.
        if (SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily()){
            MNDLog.v("MNDLOG_JAVA_WIFI", "Skipping WAG SDK initialization at startup.");
            return;
        }

        synchronized (m_WagOperationLock) {

            int wagType = command.GetInt("wagaggregatortype");

            CSEvent wagResp = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
            wagResp.SetFromJava();
            wagResp.SetModule("smwifi");
            wagResp.SetSourcingModule("smwifi");
            wagResp.SetOriginalModule("smwifi");
            wagResp.SetCommand("waginit");

            MNDLog.v("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking][OnCommand_waginit]  Executing ExecuteWAGSDKOperation (waginit,wagType)");
            // The result is reported both as the WAG_ERROR ordinal and as its name in the error
            // string.
            WAGSDKWrapper.WAG_ERROR error = ExecuteWAGSDKOperation("waginit",wagType);
            wagResp.SetError(error.ordinal());
            wagResp.SetErrorString("Error desc is " + error.name());

            MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_waginit -WAG_SDK: Executing SendEvent for command = " + wagResp.GetCommand());
            SendEvent(wagResp);
        }

    }

    /**
     * Executes wagshutdown command and sends a response that includes an error code indicating the result of the request
     * @param command wagshutdown command
     * @param response response event
     */
    public void OnCommand_wagshutdown(ISEvent command, ISEvent response) {

        synchronized (m_WagOperationLock) {

            int wagType = command.GetInt("wagaggregatortype");

            CSEvent wagResp = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
            wagResp.SetFromJava();
            wagResp.SetModule("smwifi");
            wagResp.SetSourcingModule("smwifi");
            wagResp.SetOriginalModule("smwifi");
            wagResp.SetCommand("wagshutdown");


            MNDLog.v("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking][OnCommand_wagshutdown]  Executing ExecuteWAGSDKOperation (wagshutdown,wagType)");
            WAGSDKWrapper.WAG_ERROR error = ExecuteWAGSDKOperation("wagshutdown",wagType);

            wagResp.SetError(error.ordinal());
            wagResp.SetErrorString("Error desc is " + error.name());

            MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_wagshutdown -WAG_SDK: Executing SendEvent for command = " + wagResp.GetCommand());
            SendEvent(wagResp);
        }
    }

    /**
     * Helper for OnCommand_waginit and OnCommand_wagshutdown
     * @param sAPI  identifies the action based on which the WAG SDK API is decided[init/shutdown]
     * @param wagType identifies the wag aggregator type
     * @return WAG_ERROR error code indicating the result of the waginit and wagshutdown request
     */
    private WAGSDKWrapper.WAG_ERROR ExecuteWAGSDKOperation(String sAPI,int wagType){
        WAGSDKWrapper.WAG_ERROR error = WAGSDKWrapper.WAG_ERROR.WAG_ERROR_OK;
        // sAPI is matched without regard to case. A value matching neither "wagshutdown" nor
        // "waginit" leaves error at WAG_ERROR_OK.
        if( sAPI.compareToIgnoreCase("wagshutdown")==0){
            // Each deferral waits one minute per remaining retry out of 8. For example, with
            // m_WagScanIterationCount at 5, nRemianingCount is 3 and the next
            // BOINGO_SESSION_IN_PROGRESS fires after 3 * 60000 = 180000 ms. At a count of 8 it
            // becomes 0, and the check below raises it to 1.
            int nRemianingCount = 8 - m_WagScanIterationCount;
            if  (CanExecuteSDKShutDownOperation()){

                Map<String, WagType> boingoSSIDList = GetBoingoSSIDList();
                // While Boingo SSIDs are still in the scan list, shutdown is deferred rather than
                // run. The method still returns WAG_ERROR_OK in that case, even though Shutdown
                // was never called.
                if (!boingoSSIDList.isEmpty())
                {
                    String sKey ;
                    // The SSID list is built only for the log and toast lines. Every key gets a
                    // trailing comma, so keys A and B give "A,B,".
                    int nCount = boingoSSIDList.size();
                    String sBoingoSSIDList = "";
                    Enumeration<String> ssidEnum = Collections.enumeration(boingoSSIDList.keySet());
                    while( ssidEnum.hasMoreElements()){
                        sKey = ssidEnum.nextElement();
                        sKey = sKey + ",";
                        sBoingoSSIDList = sBoingoSSIDList + sKey;
                    }

                    // Always schedule at least one more retry
                    if ( nRemianingCount == 0){
                        nRemianingCount = 1;
                    }
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking] Skipping WAGConstants.WAGActions.ACTION_SHUTDOWN as ScanList has (" + nCount + ") Networks available OTA . sBoingoSSIDList is  " + sBoingoSSIDList);
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking] Posting BOINGO_SESSION_IN_PROGRESS as a retry mechanism . nRemianingRetryCount is " + nRemianingCount + " m_WagScanIterationCount is " + m_WagScanIterationCount);
                    m_service.ToastMessage("Skipping WAGSDK Uninitialized as scan list has " + sBoingoSSIDList + " networks", 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                    // BOINGO_SESSION_IN_PROGRESS, one minute per remaining retry
                    m_handler.sendEmptyMessageDelayed(109, 1 * 60 * 1000 * nRemianingCount);
                    m_service.ToastMessage("Re-Posting  BOINGO_SESSION_IN_PROGRESS " + nRemianingCount + " minutes" , 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);


                }
                else
                {
                    // Post BOINGO_SESSION_IN_PROGRESS
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking] Posting BOINGO_SESSION_IN_PROGRESS as WAGConstants.WAGActions.ACTION_SHUTDOWN started");
                    // This is posted before Shutdown is attempted, so the one-minute message is
                    // pending whether Shutdown succeeds or fails.
                    m_handler.sendEmptyMessageDelayed(109, 1 * 60 * 1000L);

                    if (m_wagWrapper.Shutdown(WagType.values()[wagType])) {
                        error = WAGSDKWrapper.WAG_ERROR.WAG_ERROR_OK;

                        //For safety Reset all Boingo Session global & timers
                        MNDLog.i("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking]  WAG SDK Shutdown success..Reset all Boingo variables m_bWAGauthenticated,m_bBoingoBssidSwitchMode,m_sLastWAGConnectedSSID,m_sLastWAGConnectedBSSID and removing timers BOINGO_SESSION_MAXED_OUT ,CLEAR_AND_RETRIEVE_CREDENTIALS ");
                        // After a successful shutdown, authentication, switch mode and the last
                        // connected SSID/BSSID are cleared. Pending BOINGO_SESSION_MAXED_OUT and
                        // CLEAR_AND_RETRIEVE_CREDENTIALS messages are removed so they cannot act
                        // on a session that no longer exists.
                        m_bWAGauthenticated = false;
                        m_bBoingoBssidSwitchMode = false;
                        m_sLastWAGConnectedSSID = "";
                        m_sLastWAGConnectedBSSID = "";

                        // BOINGO_SESSION_MAXED_OUT
                        if (m_handler.hasMessages(105)) {
                            m_handler.removeMessages(105);
                        }

                        // CLEAR_AND_RETRIEVE_CREDENTIALS
                        if (m_handler.hasMessages(106)) {
                            m_handler.removeMessages(106);
                        }
                        m_service.ToastMessage("WAG SDK Uninitialized for Proximity Reason" , 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                    } else {
                        error = m_wagWrapper.GetlastError();
                        m_service.ToastMessage("WAGSDK Uninitialized Failed with " + error.name() , 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                    }

                }

            } else {
                // Shutdown is refused when CanExecuteSDKShutDownOperation reports that it may not
                // run.
                error = WAGSDKWrapper.WAG_ERROR.WAG_ERROR_BOINGO_OPERATION_PERMISSION_DENIED;
                m_service.ToastMessage("Skipping WAG SDK Uninitialized for Session In Progress. " + error.name() , 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
            }
        }
        if( sAPI.compareToIgnoreCase("waginit")==0){
            if (CanExecuteSDKInitOperation())
            {
                // Post BOINGO_SESSION_IN_PROGRESS
                MNDLog.i("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking] Posting BOINGO_SESSION_IN_PROGRESS as WAGConstants.WAGActions.ACTION_INIT started");
                // As with shutdown, this is posted before Init is called, so it stays pending
                // whether Init succeeds or fails.
                m_handler.sendEmptyMessageDelayed (109,   1 * 60* 1000L );


                if (m_wagWrapper.Init(WagType.values()[wagType])) {
                    error = WAGSDKWrapper.WAG_ERROR.WAG_ERROR_OK;
                    m_service.ToastMessage("WAG SDK Initialized for Proximity Reason" , 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                } else {
                    error = m_wagWrapper.GetlastError();
                    m_service.ToastMessage("WAG SDK Initialized Failed with " + error.name() , 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                }

            }
            else
            {
                error = WAGSDKWrapper.WAG_ERROR.WAG_ERROR_BOINGO_OPERATION_PERMISSION_DENIED;
                m_service.ToastMessage("Skipping WAG SDK Initialized for Session In Progress. " + error.name() , 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
            }
        }

        return error;
    }


    /**
     * Handles a request to connect to a particular wifi network.
     * @param command    connect command
     * @param response   response to connect command
     */
    public void OnCommand_connect(ISEvent command, ISEvent response) {
        // Connect commands are serialized on m_ConnectLock, which is separate from
        // m_WagOperationLock. A connect can therefore run alongside a WAG login, logout, init or
        // shutdown.
        synchronized (m_ConnectLock) {
            MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- [MNDPM] ENTER. m_nLastConnectCommandNetworkID = " + m_nLastConnectCommandNetworkID);
            // CHECK_DISCONNECTED_STATUS
            if (m_handler.hasMessages(10)) {
                MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- Removing  CHECK_DISCONNECTED_STATUS;");
                m_handler.removeMessages(10);
            }

            // for  no race, lock the Connection payload request
            if (m_bPreConnectCredentialRequested) {
                MNDLog.e("MNDLOG_JAVA_WIFI", "OnCommand_connect:- [CDMA_Auth] - Sending Disconnect due to previous request m_bPreConnectCredentialRequested still not completed");
                CSEvent dresponse = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                dresponse.SetModule("smwifi");
                dresponse.SetSourcingModule("smwifi");
                dresponse.SetOriginalModule("smwifi");
                dresponse.SetCommand("connectionnotify");
                dresponse.SetString("state", "disconnected");
                dresponse.SetInt("offloaded", m_ConnectionAnalytics.getOffloaded());
                // LAST_PROMPT_ACTIVE
                dresponse.SetError(3209);
                dresponse.SetErrorString("LAST_PROMPT_ACTIVE,");

                SendEventDelayed(dresponse, 2000);
            }
            else {
                MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- [CDMA_Auth] -caching last connect command");
                // The latest accepted connect command is copied into m_Connectcommand before the
                // helper runs, replacing any earlier one.
                m_Connectcommand = new CSEvent(ISEvent.SMEvtMessageType.COMMAND_MSG);
                m_Connectcommand.Copy((CSEvent) command, true);
                OnCommand_connect_helper(command, response);
            }
        }
    }

}
