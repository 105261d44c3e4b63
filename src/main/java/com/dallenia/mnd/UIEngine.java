/*
 * Connects a state-machine event engine to the Android UI layer. ProcessCommand takes engine
 * commands (connection updates, credential requests, promotional messages, toasts) and turns them
 * into broadcasts, activity launches and messages to the service messenger. Prompt results come
 * back as intents through MessageHandler, which StartAction registers with SystemActionListener
 * and StopAction removes; the handler turns them into 'wisprcredentials' responses sent through
 * SendAMessage. Credentials typed at a login prompt wait in the pending fields until an updateui
 * CONNECTED event for the same SSID arrives, and are then written to the WISPr table and wiped.
 * m_bWAGConnection, set while credentials are resolved, decides whether those responses carry an
 * actualssid.
 */
package com.dallenia.mnd;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.widget.Toast;

import com.dallenia.analytics.AnalyticsReportingData;
import com.dallenia.nwd.common.AESEncryptDecrypt;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UserCredentials;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.common.WWANState;
import com.dallenia.nwd.common.WiFiState;
import com.dallenia.nwd.db.MNDTableWISPR;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISMEventEngine;
import com.dallenia.smevent.ISMEventEngineWrapper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses ISMEventEngine so the event engine can call ProcessCommand on it. Outbound events go
 * through the wrapper returned by EngineUtils, as used in SendAMessage.
 */
public class UIEngine extends ISMEventEngine
{
    /**
     * Owning service. It supplies contexts, system services, the credential provider, the WISPr
     * SSID and the messenger that updateui messages are sent to, and it is the sender of every
     * broadcast.
     */
    MNDService m_service;
    /**
     * The 'what' code for the delayed message that carries a prepared 'wisprcredentials' response.
     * It is kept apart from 0, which MessageHandler reads as a message carrying an Intent.
     */
    private static final int SEND_CREDENTIAL_PROMPT_RESULT                         = 20;
    /**
     * The two screen-state values are passed on as the 'screenstate' int in the screen
     * notification event.
     */
    private static final int SCREEN_STATE_OFF = 1;
    private static final int SCREEN_STATE_ON = 2;
    private static final String LOGTAG = "MNDLOG_JAVA_UI";
    /**
     * A single handler is created in the constructor. The same instance is registered with and
     * removed from SystemActionListener, and it is also used to post the delayed credential result
     * to itself.
     */
    protected MessageHandler m_handler = null;
    /**
     * The three pending fields are filled only when a prompt result has selection 1. An empty SSID
     * means nothing is pending. They are cleared after the save attempt in updateui, and the
     * password bytes are zeroed before the reference is dropped.
     */
    private String m_PendingCredentialsSaveSSID;
    private String m_PendingCredentialsSaveUsername;
    private byte[] m_PendingCredentialsSavePassword;
    /**
     * Set on each GetWISPRCredentials command to whether the actual SSID differs
     * (case-sensitively) from the WISPr SSID. It stays set for the prompt results that follow,
     * which add an 'actualssid' string only when it is true.
     */
    private boolean m_bWAGConnection = false;
    /**
     * May be null. The screen-state handler checks for null before it reads the tracking flag.
     */
    private PolicySettingsEngine m_PolicySettingsEngine;

    public UIEngine(MNDService service, PolicySettingsEngine policySettingsEngine)
    {
        // The pending SSID starts out empty rather than null, so the length check in updateui can
        // run before any prompt result has arrived.
        m_service = service;
        m_handler = new MessageHandler();
        m_PendingCredentialsSaveSSID = "";
        m_PendingCredentialsSaveUsername = "";
        m_PendingCredentialsSavePassword = null;
        m_PolicySettingsEngine = policySettingsEngine;  // this is to be able access the EnableScreenStateTracking member of a PoliceSettingsEngine instance.
    }

    // ----------------------------------------------------------------------------------------------------------
    public ISEvent ProcessCommand(
            ISEvent    command,
            ISEvent    response)
    {
        // Handles one engine command by comparing its command string against each known name in
        // turn. The names are distinct, so at most one branch runs. The response error is set to 0
        // up front. Any exception is printed and swallowed, so a failing branch still reaches
        // finalize, and the method returns null in every case.
        MNDLog.v(LOGTAG, "Process Command" + command.toString());
        response.SetError(0);
        try
        {
            String strEvent = command.GetCommand();
            MNDLog.v(LOGTAG, "ReceiveSMEvent: Command = " + strEvent);

            int nTID = 0;
            int nEID = 0;

            // The descriptive fields are read for every command, though only updateui uses most of
            // them. The later branches read their own keys.
            nEID = command.GetInt("EID");

            String sEidDesc = command.GetString("EID_DESC");

            nTID = command.GetInt("TID");

            String sTidDesc = command.GetString("TID_DESC");

            String sConnStateDesc = command.GetString("CONN_STATE_DESC");

            String strSSID = command.GetString("SSID");
            String strProfileInfo = command.GetString("PROFILE_TYPE");
            int nRSSI = command.GetInt("RSSI");

            int nIPSecTID = command.GetInt("IPSEC_TID");

            // updateui first completes a pending credential save if this is a Wi-Fi CONNECTED
            // event, then updates the Wi-Fi or WWAN state broadcast, then forwards the event to
            // the service messenger.
            if (strEvent.contentEquals("updateui"))
            {
                MNDLog.v(LOGTAG, "MND-4068 updateui, called");
                if(nTID == 3) /* Wi-Fi */
                {
                    if(sEidDesc.compareTo("CONNECTED") == 0)
                    {
                        MNDLog.v(LOGTAG, "MND-4068 updateui CONNECTED");
                        // A save is attempted only when a login prompt result (selection 1) left a
                        // pending SSID and the network that just connected matches it, ignoring
                        // case.
                        if(m_PendingCredentialsSaveSSID.length() > 0)
                        {
                            if (strSSID.compareToIgnoreCase(m_PendingCredentialsSaveSSID) == 0)
                            {
                                String SSIDToSave;
                                // For a WAG connection the row key starts as a fixed constant
                                // SSID; otherwise it is the SSID entered at the prompt.
                                if(m_bWAGConnection == true)
                                {
                                    SSIDToSave = "NWD_BOINGO_SSID";
                                }
                                else
                                {
                                    SSIDToSave = m_PendingCredentialsSaveSSID;
                                }

                                MNDLog.v(LOGTAG, "MND-4068 updateui, saving: "+SSIDToSave+", pending..: "+m_PendingCredentialsSaveSSID);
                                // After this check the key always matches getWisprSSID() ignoring
                                // case. For example, if the pending SSID is "CafeNet" and
                                // getWisprSSID() returns "Hotspot", the credentials are stored
                                // under "Hotspot".
                                if(SSIDToSave.compareToIgnoreCase(m_service.getWisprSSID()) != 0)
                                {
                                    MNDLog.v(LOGTAG, "MND-4068 updateui, translating for local testing :- saving: "+SSIDToSave+", pending..: "+m_PendingCredentialsSaveSSID);
                                    SSIDToSave = m_service.getWisprSSID();
                                }
                                // Stores the username and password bytes under the chosen key. The
                                // result decides only whether the update broadcast is sent.
                                MNDTableWISPR wisprDB = new MNDTableWISPR(m_service.getApplicationContext());
                                boolean bSuccess = wisprDB.addWISPRUserCredential(SSIDToSave,
                                        m_PendingCredentialsSaveUsername, m_PendingCredentialsSavePassword);

                                if(!bSuccess)
                                {
                                    MNDLog.e(LOGTAG, "HSAuth:MND-4068 updateui, Calling addWISPRUserCredential failed.");
                                }
                                else
                                {
                                    MNDLog.v(LOGTAG, "HSAuth:MND-4068 updateui, broadcasting " +
                                            "NOTIFY_WISPR_CREDENTIALS_POPULATED_IN_SERVICE for updating credentials SSID: " + SSIDToSave + ", crdential are saved from NetWise: " + m_PendingCredentialsSaveSSID);

                                    // The broadcast carries the SSID as entered at the prompt, not
                                    // the key used in the table, together with the user id and a
                                    // source value of 1.
                                    int nSource = 1;
                                    Intent intent = new Intent();
                                    intent.setAction("com.dallenia.netwise.NOTIFY_WISPR_CREDENTIALS_UPDATED");

                                    intent.putExtra("user_id", m_PendingCredentialsSaveUsername);
                                    intent.putExtra("com.dallenia.netwise.extra.SSID", m_PendingCredentialsSaveSSID);
                                    intent.putExtra("source", nSource);
                                    UtilityFuncs.SendBroadcast(m_service, intent);
                                }
                                // The pending state is cleared whether or not the save succeeded,
                                // so a failed write is not retried on the next CONNECTED event.
                                m_PendingCredentialsSaveSSID = "";
                                m_PendingCredentialsSaveUsername = "";
                                if (m_PendingCredentialsSavePassword != null) {
                                    Arrays.fill(m_PendingCredentialsSavePassword, (byte) 0);
                                }
                                m_PendingCredentialsSavePassword = null;
                            }
                        }
                    }
                }

                // TID 2 yields a WWAN state with an empty network name, and TID 3 yields a Wi-Fi
                // state. Any other TID skips the state broadcast but still reaches the debug log
                // and the messenger below.
                switch(nTID)
                {
                  case 2: /* cellular data */
                        notifyWwanUI(sEidDesc, "", nRSSI);
                        break;
                  case 3: /* Wi-Fi */
                        notifyWiFiUI(sEidDesc, strSSID, strProfileInfo, nRSSI);
                        break;
                }
                /* IPSec */
                {
                    // Logs a tab-separated line of TID description, EID description, connection
                    // state and IPSec TID under the IPSEC_DEBUG tag.
                    StringBuffer b = new StringBuffer();
                    b.append(sTidDesc).append("\t\t");
                    b.append(sEidDesc).append("\t\t");
                    b.append(sConnStateDesc).append("\t\t");
                    b.append(nIPSecTID);

                    MNDLog.v("IPSEC_DEBUG", b.toString());
                }

                // Message what 3 carries EID in arg1 and TID in arg2, and the descriptive fields
                // go in the bundle. Messenger.send can throw RemoteException, which the first
                // catch handles.
                Message msg = Message.obtain(null, 3, nEID, nTID);
                Bundle data = new Bundle();
                data.putString("event", command.toString());
                data.putString("TID_DESC", sTidDesc);
                data.putString("EID_DESC", sEidDesc);
                data.putString("CONN_STATE_DESC", sConnStateDesc);
                data.putInt("RSSI", nRSSI);
                data.putInt("IPSEC_TID", nIPSecTID);
                data.putString("com.dallenia.netwise.extra.SSID", strSSID);
                data.putString("PROFILE_TYPE", strProfileInfo);

                msg.setData(data);
                m_service.mMessenger.send(msg);
            }
            // A pre-connect request opens the credential prompt in mode 1 for the SSID, or reports
            // a dismissal at once if the prompt must not be shown.
            if (strEvent.contentEquals("preconnectcredentialrequested"))
            {
                String sSSID = command.GetString("ssid");
                String sBSSID = command.GetString("bssid");

                MNDLog.v(LOGTAG, "CDMA_Auth:Credential_tracking: SSID:"+sSSID+",BSSID:"+sBSSID);

                // The component is set explicitly to the prompt activity in this package. NEW_TASK
                // is required because the launch comes from a service context.
                Intent dialogintent = new Intent(m_service.getBaseContext(),
                        MNDCredentialPrompt.class);
                dialogintent.setComponent(new ComponentName(m_service.getPackageName(),
                        "com.dallenia.mnd.MNDCredentialPrompt"));
                dialogintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogintent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                Bundle b = new Bundle();
                b.putString("ssid", sSSID);
                b.putInt("mode",1); // to distinguish between wispr and EAP credential prompt
                dialogintent.putExtras(b);


                // When the ApplicationMonitor check returns true, no prompt is shown. A dismissal
                // broadcast with selection -1 stands in for a user cancel and carries the SSID,
                // the BSSID and the reason name.
                if (ApplicationMonitor
                        .isActiveWithCameraOrPhoneCallOrGoogleMap(m_service)) {
                    // dismiss the CredentialPrompt by simulating the user cancelling it
                    MNDLog.v(LOGTAG,"HSAuth-Client:WISPR_Credential_tracking: call state == UtilityFuncs.CALL_STATE_RINGING, abort Credential Prompt");
                    MNDLog.v(LOGTAG,"HSAuth-Client:WISPR_Credential_tracking: simulate user cancelling Credential Prompt");

                    Intent responseintent = new Intent();
                    responseintent.setAction("dallenia.mnd.action.PRE_CREDENTIAL_PROMPT_DISMISSED");
                    responseintent.putExtra("carrierssid", sSSID);
                    responseintent.putExtra("carrierbssid", sBSSID);
                    responseintent.putExtra("selection", -1);

                    // The reason is sent as the enum constant's name() string, not as its ordinal.
                    String sReasonToDismiss = NetWiseConstants.PreConnectCredentialPromptDismissReason.CALL_STATE_RINGING.name();
                    responseintent.putExtra("reasontodismiss", sReasonToDismiss);

                    UtilityFuncs.SendBroadcast(m_service, responseintent);

                } else {
                    MNDLog.v(LOGTAG,"[CDMA_Auth]:Credential_tracking: prompt for credentials. Executing startActivity(dialogIntent).mode ==1");
                    // Launches through the Application context rather than the service.
                    UtilityFuncs.StartActivity(m_service.getApplication(), dialogintent);
                    MNDLog.v(LOGTAG,"[CDMA_Auth]:Credential_tracking: prompted for credentials. Executed startActivity(dialogIntent).mode ==1");
                }

            }
            // GetWISPRCredentials finds credentials in one of four ways: ConnMO (mode "3"), the
            // credential provider (mode "4"), deleting the cached row when clearcache is "yes", or
            // otherwise reading the WISPr table. What happens afterwards depends on whether uc
            // ends up holding credentials.
            if (strEvent.contentEquals("GetWISPRCredentials"))
            {
                String sWisprSSID = command.GetString("wisprssid");
                String sActualSSID=command.GetString("actualssid");
                String sWISPrDeleteCahcedEntry = command.GetString("clearcache");
                String sWISPrCredentialsRetrievalMode = command.GetString("WISPrCredentialsRetrievalMode");
                String sWISPrNapId = command.GetString("WISPrNapId");
                String sWISPrVendorId = command.GetString("WISPrVendorId");

                String user_name = "";
                byte[] byte_password=null;

                boolean bConnMoAccess=false;
                boolean bAPIAccess=false;

                MNDLog.v(LOGTAG,"HSAuth-Client:ConnMo_Tracking:WISPR_Credential_tracking: wisprSSID:"+sWisprSSID+" actualSSID: "+sActualSSID+" WISPrCredentialsRetrievalMode:"+sWISPrCredentialsRetrievalMode+" WISPrNapId:"+sWISPrNapId+" WISPrVendorId:"+sWISPrVendorId);

                // A WAG connection is one where the SSID being joined differs from the WISPr SSID
                // under which credentials are kept. This flag also decides the row key used later
                // in updateui.
                m_bWAGConnection = !sActualSSID.equals(sWisprSSID);

                MNDLog.v(LOGTAG, "MND-4068 GetWISPRCredentials wisprSSID: "+sWisprSSID+", actualSSID: "+sActualSSID);

                // uc is filled by whichever source applies and is checked after the branches. Its
                // password is cleared at the end of this command.
                UserCredentials uc = new UserCredentials();

                MNDTableWISPR tw=new MNDTableWISPR(m_service.getApplicationContext());
                if (sWISPrCredentialsRetrievalMode.equalsIgnoreCase("3"))
                {
                    // This marks the request as ConnMO-sourced, so no manual prompt is shown later
                    // even if the lookup fails.
                    bConnMoAccess=true;
                    MNDLog.v(LOGTAG,"[EAP_ConnMo] HSAuth-Client:ConnMo_Tracking:WISPR_Credential_tracking: Accessing EMCS Content Provider for Credentials");
                    boolean bVal=false;
                    // With no credential provider, bVal stays false and the access-failure branch
                    // runs.
                    NetWiseCredentialProvider credProvider = m_service.getCredentialProvider();
                    if ( credProvider != null)
                        bVal = credProvider.RetrieveWISPrCredentialFromConnMO(sWISPrNapId,sWISPrVendorId,uc);
                    MNDLog.i(LOGTAG, "[EAP_ConnMo] HSAuth-Client:WISPR_Credential_tracking:ConnMo_tracking:- Executed WiFiEngine.RetrieveWISPrCredentialFromConnMO. bVal:" + bVal);
                    // A successful call that returns empty credentials counts as a failure: a
                    // selection 2 dismissal is broadcast with AUTH_CONNMO_EMPTY_DATA, and an error
                    // response is also sent through WiFiEngine.
                    if (bVal)
                    {
                        user_name = uc.getUserID();
                        byte_password = uc.getBytePassword();

                        if(!uc.isCredentialEmpty())
                        {
                            MNDLog.i(LOGTAG, "[EAP_ConnMo] HSAuth-Client:WISPR_Credential_tracking:ConnMo_tracking:- Executing WiFiEngine.RetrieveWISPrCredentialFromConnMO Success");
                            m_service.ToastMessage("ConnMO Success", Toast.LENGTH_LONG, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                        }
                        else
                        {
                            MNDLog.i(LOGTAG, "[EAP_ConnMo] HSAuth-Client:WISPR_Credential_tracking:ConnMo_tracking:- Executing WiFiEngine.RetrieveWISPrCredentialFromConnMO Failed. username and password are empty");
                            MNDLog.i(LOGTAG, "[EAP_ConnMo] HSAuth-Client:WISPR_Credential_tracking:ConnMo_tracking:- Posting dallenia.mnd.action.CREDENTIAL_PROMPT_DISMISSED. simulate user cancelling WiSPR Credential Prompt");

                            Intent responseintent = new Intent();
                            responseintent.setAction("dallenia.mnd.action.CREDENTIAL_PROMPT_DISMISSED");
                            responseintent.putExtra("wisprssid", sActualSSID);
                            responseintent.putExtra("selection", 2);
                            responseintent.putExtra("WISPrCredentialsRetrievalMode", sWISPrCredentialsRetrievalMode);
                            responseintent.putExtra("EXTRA_WISPR_ERROR_CODE", "AUTH_LOGIN_FAILURE");
                            responseintent.putExtra("EXTRA_WISPR_DETAILED_ERROR", "AUTH_CONNMO_EMPTY_DATA");
                            UtilityFuncs.SendBroadcast(m_service, responseintent);

                            MNDLog.i(LOGTAG, "[EAP_ConnMo] HSAuth-Client:WISPR_Credential_tracking:ConnMo_tracking:-Executing SendConnMOErrorResponse(m_service, 'AUTH_CONNMO_EMPTY_DATA', 'AUTH_LOGIN_FAILURE')");
                            WiFiEngine.SendConnMOErrorResponse(m_service, "AUTH_CONNMO_EMPTY_DATA","AUTH_LOGIN_FAILURE");
                            m_service.ToastMessage("ConnMO Failure(0)", Toast.LENGTH_LONG, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                        }
                    }
                    else
                    {
                        // post Credential dimissed with error details
                        MNDLog.v(LOGTAG,"HSAuth-Client:ConnMo_Tracking:WISPR_Credential_tracking:Posting dallenia.mnd.action.CREDENTIAL_PROMPT_DISMISSED. simulate user cancelling WiSPR Credential Prompt");

                        // A failed ConnMO access sends the same selection 2 dismissal, but with
                        // AUTH_CONMO_ACCESS_FAILURE as the detailed error.
                        Intent responseintent = new Intent();
                        responseintent.setAction("dallenia.mnd.action.CREDENTIAL_PROMPT_DISMISSED");
                        responseintent.putExtra("wisprssid", sActualSSID);
                        responseintent.putExtra("selection", 2);
                        responseintent.putExtra("WISPrCredentialsRetrievalMode", sWISPrCredentialsRetrievalMode);
                        responseintent.putExtra("EXTRA_WISPR_ERROR_CODE","AUTH_LOGIN_FAILURE");
                        responseintent.putExtra("EXTRA_WISPR_DETAILED_ERROR", "AUTH_CONMO_ACCESS_FAILURE");
                        UtilityFuncs.SendBroadcast(m_service, responseintent);

                        MNDLog.v(LOGTAG, "HSAuth-Client:ConnMo_Tracking:WISPR_Credential_tracking: Executing SendConnMOErrorResponse(m_service, 'AUTH_CONMO_ACCESS_FAILURE', 'AUTH_LOGIN_FAILURE')");
                        WiFiEngine.SendConnMOErrorResponse(m_service, "AUTH_CONMO_ACCESS_FAILURE","AUTH_LOGIN_FAILURE");
                        m_service.ToastMessage("ConnMO Failure(1)", Toast.LENGTH_LONG, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                    }
                }
                else if (sWISPrCredentialsRetrievalMode.equalsIgnoreCase("4"))
                {
                    // This marks the request as provider-sourced (mode "4"), which again
                    // suppresses the manual prompt.
                    bAPIAccess=true;
                    NetWiseCredentialProvider credProvider = m_service.getCredentialProvider();
                    // When there is no provider, uc keeps the fresh instance created above.
                    if ( credProvider != null)
                        uc = credProvider.retrieveUserCredentials(NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API);
                    // Empty provider credentials produce a selection 2 dismissal with
                    // POST_WIFI_CREDENTIALS_EMPTY. When they are present, the common path below
                    // handles them.
                    if (uc.isCredentialEmpty()) {
                        MNDLog.v(LOGTAG, "HSAuth-Client:ConnMo_Tracking:WISPR_Credential_tracking:Posting dallenia.mnd.action.CREDENTIAL_PROMPT_DISMISSED. simulate user cancelling WiSPR Credential Prompt");
                        Intent responseintent = new Intent();
                        responseintent.setAction("dallenia.mnd.action.CREDENTIAL_PROMPT_DISMISSED");
                        responseintent.putExtra("wisprssid", sActualSSID);
                        responseintent.putExtra("selection", 2);
                        responseintent.putExtra("WISPrCredentialsRetrievalMode", sWISPrCredentialsRetrievalMode);
                        responseintent.putExtra("EXTRA_WISPR_ERROR_CODE", "AUTH_LOGIN_FAILURE");
                        responseintent.putExtra("EXTRA_WISPR_DETAILED_ERROR", "POST_WIFI_CREDENTIALS_EMPTY");
                        UtilityFuncs.SendBroadcast(m_service, responseintent);
                    }
                }
                else if(sWISPrDeleteCahcedEntry.equalsIgnoreCase("yes"))
                {
                    // Only the cached row for the WISPr SSID is removed here. uc is not filled in
                    // this branch.
                    tw.deleteWISPRUserCredential(sWisprSSID);
                    MNDLog.v(LOGTAG, "WISPR_Credential_tracking: MND-4068 GetWISPRCredentials call deleteWISPRUserCredendials wisprSSID: "+sWisprSSID);
                }
                else
                {
                    MNDLog.v(LOGTAG, "WISPR_Credential_tracking: MND-4068 GetWISPRCredentials get credentials");
                    // Fills uc from the row stored under the WISPr SSID. Its return value only
                    // selects which log line is written and whether user_name and byte_password
                    // are copied.
                    boolean bVal = tw.getWISPRUserCredential(sWisprSSID,uc);

                    if (bVal)
                    {
                        user_name = uc.getUserID();
                        byte_password = uc.getBytePassword();
                        MNDLog.v(LOGTAG, "WISPR_Credential_tracking: MND-4068 ... returned true");
                    }
                    else {
                        MNDLog.v(LOGTAG, "WISPR_Credential_tracking: MND-4068 GetWISPRCredentials ... returned false");
                    }
                }
                // With credentials in hand, they are placed in application state under the wispr_*
                // keys and a selection 3 dismissal is broadcast. The selection 3 handling later
                // reads them back from there.
                if (!uc.isCredentialEmpty())
                {
                    MNDLog.v(LOGTAG, "HSAuth-Client:ConnMo_Tracking:WISPR_Credential_tracking: Posting dallenia.mnd.action.CREDENTIAL_PROMPT_DISMISSED");
                    Intent responseintent = new Intent();
                    responseintent.setAction("dallenia.mnd.action.CREDENTIAL_PROMPT_DISMISSED");

                    SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
                    appState.setString("wispr_username", user_name);
                    appState.setByteArray("wispr_password", byte_password);
                    appState.setString("wispr_ssid", sWisprSSID);
                    // actualssid is stored only for WAG connections, matching where the selection
                    // 3 handler reads it.
                    if (m_bWAGConnection == true)
                    {
                        appState.setString("actualssid", sActualSSID);
                    }
                    responseintent.putExtra("WISPrCredentialsRetrievalMode", sWISPrCredentialsRetrievalMode);
                    responseintent.putExtra("selection", 3); /* SETTINGS */
                    UtilityFuncs.SendBroadcast(m_service, responseintent);
                    MNDLog.v(LOGTAG, "HSAuth-Client:ConnMo_Tracking:WISPR_Credential_tracking: MND-4068 sending credentials back");
                }
                else
                {
                    // The manual prompt runs only for the table-lookup and cache-delete paths. The
                    // ConnMO and provider paths have already broadcast their own dismissal.
                    if ((bConnMoAccess == false) && (bAPIAccess == false)) {
                        MNDLog.v(LOGTAG, "HSAuth-Client:WISPR_Credential_tracking: MND-4068 prompt for credentials");
                        Intent dialogintent = new Intent(m_service.getBaseContext(),
                                MNDCredentialPrompt.class);
                        dialogintent.setComponent(new ComponentName(m_service.getPackageName(),
                                "com.dallenia.mnd.MNDCredentialPrompt"));
                        dialogintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        dialogintent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        Bundle b = new Bundle();
                        b.putString("wisprssid", sActualSSID);
                        // Mode 0 marks a WISPr login prompt, as opposed to mode 1 for the
                        // pre-connect prompt. The prompt's result intent carries the SSID back
                        // under 'wisprssid' in this mode.
                        b.putInt("mode", 0);
                        dialogintent.putExtras(b);


                        // A suppressed prompt gets a selection -1 dismissal, which carries no
                        // retrieval mode or error extras.
                        if (ApplicationMonitor
                                .isActiveWithCameraOrPhoneCallOrGoogleMap(m_service)) {
                            // dismiss the WiSPR Credential Prompt by simulating the user cancelling it
                            MNDLog.v(LOGTAG,
                                    "HSAuth-Client:WISPR_Credential_tracking: call state == Telephony Manager.CALL_STATE_RINGING, abort WiSPR Credential Prompt");
                            MNDLog.v(LOGTAG,
                                    "HSAuth-Client:WISPR_Credential_tracking: simulate user cancelling WiSPR Credential Prompt");

                            Intent responseintent = new Intent();
                            responseintent.setAction("dallenia.mnd.action.CREDENTIAL_PROMPT_DISMISSED");
                            responseintent.putExtra("wisprssid", sActualSSID);
                            responseintent.putExtra("selection", -1);
                            UtilityFuncs.SendBroadcast(m_service, responseintent);

                        } else {
                            UtilityFuncs.StartActivity(m_service.getApplication(), dialogintent);
                        }
                    }
                    else {
                        MNDLog.w(LOGTAG, "HSAuth-Client:WISPR_Credential_tracking: Skipping prompt for credentials as access is via ConnMO. bConnMoAccess:" + bConnMoAccess);
                    }
                }

                // The local password copy is zeroed and uc's password cleared once the credentials
                // have been handed on, whichever branch ran.
                if (byte_password != null) {
                    // cleanup
                    Arrays.fill(byte_password, (byte) 0);
                }
                if (uc != null) {
                    uc.clearPassword();
                }
            }
            // Joins the numbered params into one space-separated message and opens the promotional
            // activity with the SSID and timeout.
            if (strEvent.contentEquals("DisplayPromotionalMessage"))
            {
                String PromotionalMessage = "";
                String SSID = command.GetString("ssid");
                int Timeout = command.GetInt("timeout");

                // The loop reads param0 up to param(count-2). For example, with a count of 4 it
                // joins param0, param1 and param2 into "a b c".
                for (Integer i = 0; i < command.GetCountParam()-1; i++)
                {
                    if (i != 0)
                        PromotionalMessage += " ";
                    PromotionalMessage += command.GetString("param" + i.toString());
                }

                MNDLog.v(LOGTAG, "there are " + command.GetCountParam() + " parameters");
                MNDLog.v(LOGTAG, "Received promotional message ("+PromotionalMessage+") for SSID: "+SSID+" Timeout(s): "+Timeout);

                Intent dialogintent = new Intent("com.dallenia.mnd.PromotionalMessage");
                dialogintent.setComponent(new ComponentName(m_service.getPackageName(),"com.dallenia.mnd.PromotionalMessage"));
                dialogintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogintent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                dialogintent.putExtra("ssid", SSID);
                dialogintent.putExtra("promotionalMessage", PromotionalMessage);
                dialogintent.putExtra("timeout", Timeout);

                // When the ApplicationMonitor check returns true, the message is dropped without
                // any broadcast.
                if (ApplicationMonitor.isActiveWithCameraOrPhoneCallOrGoogleMap(m_service)) {
                    MNDLog.v(LOGTAG, "call state == CALL_STATE_RINGING, abort promotional message");
                } else {
                    UtilityFuncs.StartActivity(m_service, dialogintent);
                }
            }// end DisplayPromotionalMessage Command
            // Shows the given text through the service toast at debug priority.
            if (strEvent.contentEquals("ToastMessage"))
            {
                String strMessage = command.GetString("message");

                MNDLog.v(LOGTAG, "Received toast message ("+strMessage+")");
                m_service.ToastMessage(strMessage, Toast.LENGTH_LONG, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
            }
        }
        catch (RemoteException e)
        {
            // Raised only by the messenger send in updateui. It is printed, and the method still
            // finalizes the response.
            e.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // finalize is called explicitly on the response before returning null.
        response.finalize();

        return null;
    }

    /**
     * Turns an EID description into a Wi-Fi state. DEVICE_NOT_DETECTED gives the default state,
     * DEVICE_DETECTED and DISCONNECTED use the boolean constructor, and CONNECTED and
     * RSSI_INFO_RECVD carry the SSID, profile type and RSSI.
     */
    private void notifyWiFiUI(String eventDesc, String strSSID, String profileType, int rssi) {
        final String EID_DEVICE_NOT_DETECTED	= "DEVICE_NOT_DETECTED";
        final String EID_DEVICE_DETECTED		= "DEVICE_DETECTED";
        final String EID_CONNECTED 			    = "CONNECTED";
        final String EID_DISCONNECTED			= "DISCONNECTED";
        final String EID_RSSI_INFO_RECEIVED 	= "RSSI_INFO_RECVD";

        boolean isNotify = false;
        WiFiState wifiState = null;

        if (eventDesc.equals(EID_DEVICE_NOT_DETECTED)) {
            isNotify = true;
            wifiState = new WiFiState();
        }
        else if (eventDesc.equals(EID_DEVICE_DETECTED) || eventDesc.equals(EID_DISCONNECTED)) {
            isNotify = true;
            wifiState = new WiFiState(true);
        }
        else if (eventDesc.equals(EID_CONNECTED) || eventDesc.equals(EID_RSSI_INFO_RECEIVED)) {
            isNotify = true;
            wifiState = new WiFiState(strSSID, profileType, rssi);
        }

        // Other descriptions leave isNotify false, so no broadcast is sent and the null state is
        // never passed on.
        if (isNotify)
            notifyWiFiState(wifiState);
    }

    /**
     * Same mapping for cellular data, with NETWORK_MODIFIED added to the connected group. updateui
     * always passes an empty network name.
     */
    private void notifyWwanUI(String eventDesc, String network, int rssi) {
        final String EID_DEVICE_NOT_DETECTED	= "DEVICE_NOT_DETECTED";
        final String EID_DEVICE_DETECTED		= "DEVICE_DETECTED";
        final String EID_DISCONNECTED			= "DISCONNECTED";
        final String EID_CONNECTED 				= "CONNECTED";
        final String EID_RSSI_INFO_RECEIVED 	= "RSSI_INFO_RECVD";
        final String EID_NETWORK_MODIFIED		= "NETWORK_MODIFIED";

        boolean isNotify = false;
        WWANState wwanState = null;

        if (eventDesc.equals(EID_DEVICE_NOT_DETECTED)) {
            isNotify = true;
            wwanState = new WWANState();
        }
        else if (eventDesc.equals(EID_DEVICE_DETECTED) || eventDesc.equals(EID_DISCONNECTED)) {
            isNotify = true;
            wwanState = new WWANState(true);
        }
        else if (eventDesc.equals(EID_CONNECTED) 			||
                eventDesc.equals(EID_RSSI_INFO_RECEIVED) 	||
                eventDesc.equals(EID_NETWORK_MODIFIED)) {
            isNotify = true;
            wwanState = new WWANState(network, rssi);
        }

        if (isNotify)
            notifyWwanState(wwanState);
    }

    /**
     * Hands an event to the engine wrapper. If EngineUtils returns null, the event is dropped
     * without notice.
     */
    public void SendAMessage(ISEvent msg)
    {
        ISMEventEngineWrapper wrapper = EngineUtils();

        if (wrapper!=null)
        {
            wrapper.SendMessage(msg);
        }
    }

    /**
     * Registers m_handler with SystemActionListener, with 0 as the second argument; 0 is also the
     * 'what' value MessageHandler treats as an intent message. Call StopAction with the same
     * handler to remove it.
     */
    public void StartAction()
    {
        SystemActionListener listener = SystemActionListener.getInstance();

        listener.registerHandler(m_handler, 0);
    }

    /**
     * Unregisters the same handler instance registered in StartAction.
     */
    public void StopAction()
    {
        SystemActionListener listener = SystemActionListener.getInstance();

        listener.unregisterHandler(m_handler);

    }

    /**
     * Broadcasts the Wi-Fi state. For a connected state it adds the BSSID and a frequency band.
     */
    private void notifyWiFiState(WiFiState wifiState) {
        MNDLog.v(LOGTAG, "notifyWiFiState(), " + wifiState.toString());

        Intent intent = new Intent();
        intent.setAction("com.dallenia.netwise.WIFI_STATE_CHANGED");
        intent.putExtra("com.dallenia.netwise.extra.WIFI_STATE", wifiState);

        // BSSID and frequency are added only when the state reports connected. Disconnected
        // broadcasts carry the state and the marker extra only.
        if (wifiState.isConnected()) {
            WifiManager wifiMgr = (WifiManager)m_service.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            String BSSID = wifiInfo.getBSSID();
            String frequency = "";
            // Without coarse location permission the frequency stays an empty string, but the
            // BSSID is still sent.
            if (UtilityFuncs.getInstance(m_service.getApplicationContext())
                    .isPermissionGranted(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                // Before API 21 the band is found by matching the connected BSSID against scan
                // results. If no scan entry matches, the frequency stays empty.
                if (Build.VERSION.SDK_INT < 21) {
                    List<ScanResult> scans = wifiMgr.getScanResults();

                    for(ScanResult s : scans)
                    {
                        if(s.BSSID.equals(BSSID))
                        {
                            // Frequencies are in MHz, and anything below 3000 counts as 2.4 GHz.
                            // For example, 2437 gives "2.4 GHz" and 5180 gives "5 GHz".
                            if(s.frequency < 3000)
                            {
                                frequency = "2.4 GHz";
                            }
                            else
                            {
                                frequency = "5 GHz";
                            }
                            break;
                        }
                    }
                } else {
                    // From API 21, WifiInfo.getFrequency gives the band directly and the same 3000
                    // MHz threshold applies.
                    if (wifiInfo.getFrequency() < 3000) {
                        frequency = "2.4 GHz";
                    } else {
                        frequency = "5 GHz";
                    }
                }
            }
            intent.putExtra("com.dallenia.netwise.extra.BSSID", BSSID);
            intent.putExtra("com.dallenia.netwise.extra.FREQUENCY", frequency);
        }

        // The same constant marker string is attached to both state broadcasts in this class.
        intent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
        UtilityFuncs.SendBroadcast(m_service, intent);
    }

    /**
     * Broadcasts the WWAN state with CDMA cell identifiers and the network type from
     * GetPhoneState.
     */
    private void notifyWwanState(WWANState wwanState) {
        MNDLog.v(LOGTAG, "notifyWwanState(), " + wwanState.toString());
        CdmaCellLocation ccl = null;
        if (UtilityFuncs.getInstance(m_service.getApplicationContext())
                .isPermissionGranted(android.Manifest.permission.ACCESS_COARSE_LOCATION)){
            CellLocation loc = UtilityFuncs.GetCellLocation(m_service);

            if (loc != null) {
                // Only a CDMA location fills the identifiers. A GSM location, a null location or
                // missing permission leaves all three as empty strings.
                if (loc instanceof CdmaCellLocation) {
                    ccl = (CdmaCellLocation)loc;
                }
            }
        }

        String bSID = "";
        String sSID = "";
        String nID  = "";

        // The ids are sent as decimal strings. For example, base station id 1234 becomes "1234".
        if (ccl != null) {
            bSID = Integer.toString(ccl.getBaseStationId());
            sSID = Integer.toString(ccl.getSystemId());
            nID  = Integer.toString(ccl.getNetworkId());
        }

        Intent intent = new Intent();
        intent.setAction("com.dallenia.netwise.WWAN_STATE_CHANGED");
        intent.putExtra("com.dallenia.netwise.extra.WWAN_STATE", wwanState);
        intent.putExtra("com.dallenia.netwise.extra.BSID", bSID);
        intent.putExtra("com.dallenia.netwise.extra.SID", sSID);
        intent.putExtra("com.dallenia.netwise.extra.NID", nID);
        intent.putExtra("com.dallenia.netwise.extra.TYPE", UtilityFuncs.GetPhoneState(m_service, "getNetworkType"));
        intent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
        UtilityFuncs.SendBroadcast(m_service, intent);
    }

    /**
     * Runs on the thread that created it, which is the thread that built UIEngine. It handles the
     * delayed credential result and intents delivered with what 0.
     */
    class MessageHandler extends Handler {
        public void handleMessage(Message msg) {
            Intent intent;
            String wisprSSID = "";
            int selection;
            switch (msg.what) {

                // Posted by the selection 2 branch 15 seconds after a cancel. It sends the
                // prepared error response, after the filterssid command has already gone out.
                case SEND_CREDENTIAL_PROMPT_RESULT:
                {
                    MNDLog.i(LOGTAG, "WISPR_Credential_tracking:- Handling SEND_CREDENTIAL_PROMPT_RESULT");

                    CSEvent respevent = (CSEvent)msg.obj;

                    MNDLog.i(LOGTAG, "WISPR_Credential_tracking:-Sending 'wisprcredentials' Command");
                    SendAMessage(respevent);
                }
                break;
                // The action is checked against each known name in turn. Prompt results, the
                // service stop request and screen on/off are the actions handled.
                case 0:
                    intent = (Intent) msg.obj;
                    // For a PEAP prompt result, only the credentials saved in preferences are
                    // copied into application state; no response event is sent.
                    if(intent.getAction().equals("dallenia.mnd.action.PEAP_CREDENTIAL_PROMPT_DISMISSED"))
                    {
                        int selection1 = intent.getIntExtra("selection", -1);
                        MNDLog.i(LOGTAG, "[CDMA_Auth]:- Handling dallenia.mnd.action.PEAP_CREDENTIAL_PROMPT_DISMISSED intent. User selection: "+selection1);
                        boolean has_credential = intent.getBooleanExtra("has_credential", false);
                        if (has_credential) {
                            // The prompt result carries only the has_credential flag. The username
                            // and password are read from shared preferences and copied into the
                            // application state, with the password decrypted and stored as bytes.
                            SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
                            SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
                            String strTmp = prefs.getString("peap_username", "");
                            appState.setString("peap_username", strTmp);
                            // The stored password is decrypted with the hand-over key from the
                            // prompt class and kept in application state as bytes.
                            byte[] strTmpPwd = UtilityFuncs.getBytes(AESEncryptDecrypt.decryptV2(prefs.getString("peap_password", ""), MNDCredentialPrompt.getHandOverKey(m_service)));
                            appState.setByteArray("peap_password", strTmpPwd);
                        }

                    }
                    // Handles a WISPr or pre-connect prompt result by its selection: -1 suppressed
                    // or dismissed, 1 login, 2 cancel, 3 credentials already in application state.
                    if(intent.getAction().equals("dallenia.mnd.action.CREDENTIAL_PROMPT_DISMISSED"))
                    {
                        MNDLog.i(LOGTAG, "WISPR_Credential_tracking:- Handling dallenia.mnd.action.CREDENTIAL_PROMPT_DISMISSED");

                        selection = intent.getIntExtra("selection", -1);

                        // Mode 1 marks the pre-connect prompt and 0 the WISPr prompt. The mode
                        // decides which extra holds the SSID.
                        int mode = intent.getIntExtra("mode", 0);

                        boolean has_credential = intent.getBooleanExtra("has_credential", false);
                        if(has_credential)
                        {
                            // MODE_MULTI_PROCESS makes the preferences re-read values written by
                            // another process. Loading happens before the selection branches so
                            // selection 1 finds them in application state.
                            SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
                            SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
                            String strTmp = prefs.getString("wispr_username", "");
                            appState.setString("wispr_username", strTmp);
                            byte[] strTmpPwd = UtilityFuncs.getBytes(AESEncryptDecrypt.decryptV2(prefs.getString("wispr_password",""), MNDCredentialPrompt.getHandOverKey(m_service)));
                            appState.setByteArray("wispr_password", strTmpPwd);
                        }

                        if(mode == 1)
                            MNDLog.i(LOGTAG, "[CDMA_Auth]:- Handling dallenia.mnd.action.CREDENTIAL_PROMPT_DISMISSED intent. User selection:"+selection);

                        // Selection 3 is excluded, so wisprSSID stays "" there and that branch
                        // takes the SSID from application state instead.
                        if ( selection  < 3 )
                        {
                            if(mode == 1) {
                                wisprSSID = intent.getStringExtra("ssid");
                                MNDLog.i(LOGTAG, "[CDMA_Auth]:- Handling dallenia.mnd.action.CREDENTIAL_PROMPT_DISMISSED intent. User ssid:" + wisprSSID);
                            }
                            else {
                                 wisprSSID = intent.getStringExtra("wisprssid");
                            }
                        }

                        // A dismissal without credentials returns error 2 in the
                        // 'wisprcredentials' response at once.
                        if (selection == -1)
                        {
                            MNDLog.i(LOGTAG, "WISPR_Credential_tracking:- HandleMessage: CREDENTIAL_PROMPT_DISMISSED.selection == -1");
                            CSEvent respevent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                            respevent.SetModule("MNDUIMonitor");
                            respevent.SetCommand("wisprcredentials");
                            respevent.SetSourcingModule("MNDUIMonitor");
                            respevent.SetOriginalModule("MNDUIMonitor");
                            if(m_bWAGConnection == true)
                            {
                                respevent.SetString("actualssid", wisprSSID);
                            }
                            respevent.SetError(2);
                            MNDLog.i(LOGTAG, "WISPR_Credential_tracking:- [filterssid] HandleMessage: CREDENTIAL_PROMPT_DISMISSED. Sending 'wisprcredentials' Command");
                            SendAMessage(respevent);
                        }
                        else if (selection == 1)
                        {
                            // The credentials are kept as pending so updateui can save them once
                            // the same SSID reports CONNECTED.
                            MNDLog.i(LOGTAG, "WISPR_Credential_tracking:-HandleMessage: CREDENTIAL_PROMPT_LOGIN. selection == 1");
                            m_PendingCredentialsSaveSSID = wisprSSID;

                            SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
                            m_PendingCredentialsSaveUsername = appState.getString("wispr_username");
                            m_PendingCredentialsSavePassword = appState.getByteArray("wispr_password");

                            // Application state is emptied after the copy, so the pending fields
                            // become the only holder of this login.
                            appState.setString("wispr_username", "");
                            appState.setByteArray("wispr_password", new byte[0]);

                            CSEvent respevent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                            respevent.SetModule("MNDUIMonitor");
                            respevent.SetCommand("wisprcredentials");
                            respevent.SetSourcingModule("MNDUIMonitor");
                            respevent.SetOriginalModule("MNDUIMonitor");
                            // The password goes into the event as a String built from the pending
                            // bytes. The byte array itself is kept for the later save.
                            respevent.SetString("WISPR username", m_PendingCredentialsSaveUsername);
                            respevent.SetString("WISPR userpwd", UtilityFuncs.getString(m_PendingCredentialsSavePassword));
                            if (m_bWAGConnection == true)
                            {
                                respevent.SetString("actualssid", m_PendingCredentialsSaveSSID);
                            }
                            respevent.SetError(0);
                            SendAMessage(respevent);
                        }
                        else if (selection == 2)
                        {
                            // A cancel replies with error 2, but only after a delay. A filterssid
                            // command for the SSID goes to the Wi-Fi module first.
                            CSEvent respevent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                            respevent.SetModule("MNDUIMonitor");
                            respevent.SetCommand("wisprcredentials");
                            respevent.SetSourcingModule("MNDUIMonitor");
                            respevent.SetOriginalModule("MNDUIMonitor");
                            if (m_bWAGConnection == true)
                            {
                                respevent.SetString("actualssid", wisprSSID);
                            }
                            // A missing retrieval mode is sent as "None", so the event always has
                            // a value for this key.
                            String sWISPrCredentialsRetrievalMode = intent.getStringExtra("WISPrCredentialsRetrievalMode");

                            if(sWISPrCredentialsRetrievalMode == null)
                            {
                                sWISPrCredentialsRetrievalMode = "None";
                            }

                            respevent.SetString("WISPrCredentialsRetrievalMode", sWISPrCredentialsRetrievalMode);

                            // Only modes "3" and "4" pass a detailed error to the engine. It
                            // defaults to "None" when the intent has no such extra.
                            if (sWISPrCredentialsRetrievalMode.equalsIgnoreCase("3") ||  // ConnMO Mode
                                    sWISPrCredentialsRetrievalMode.equalsIgnoreCase("4"))    // Managed(Post WIFI Credentials web services)
                            {
                                String strDetailedError = "None";

                                if(intent.hasExtra("EXTRA_WISPR_DETAILED_ERROR"))
                                {
                                    strDetailedError = intent.getStringExtra("EXTRA_WISPR_DETAILED_ERROR");
                                }
                                MNDLog.i(LOGTAG, "HSAuth-Client:WISPR_Credential_tracking:ConnMo_tracking:- HandleMessage: CREDENTIAL_PROMPT_CANCELED selection:"+selection + ",sErroCode:"+strDetailedError);
                                respevent.SetString("EXTRA_WISPR_DETAILED_ERROR", strDetailedError);
                            }
                            else
                            {
                                MNDLog.i(LOGTAG, "WISPR_Credential_tracking:-HandleMessage: CREDENTIAL_PROMPT_CANCELED.selection == 2");
                            }
                            respevent.SetError(2);

                            // Sends a filterssid command with this SSID to the smwifi module.
                            CSEvent wifievt = new CSEvent(ISEvent.SMEvtMessageType.COMMAND_MSG);
                            wifievt.SetModule("smwifi");
                            wifievt.SetCommand("filterssid");
                            wifievt.SetString("ssid", wisprSSID);
                            wifievt.SetSourcingModule("MNDUIMonitor");
                            wifievt.SetOriginalModule("MNDUIMonitor");
                            MNDLog.i(LOGTAG, "WISPR_Credential_tracking:-[filterssid] HandleMessage: CREDENTIAL_PROMPT_CANCELED. Sending 'filterssid' Command. sWisprSSID == " + wisprSSID);

                            SendAMessage(wifievt);

                            MNDLog.i(LOGTAG,"WISPR_Credential_tracking:-Posting : SEND_CREDENTIAL_PROMPT_RESULT with delay of 30 Seconds");

                            // The delay is 30000 / 2 ms, or 15 seconds. The response event itself
                            // goes into obj and is read back by the SEND_CREDENTIAL_PROMPT_RESULT
                            // case.
                            Message msgsendcrdential = Message.obtain(null, SEND_CREDENTIAL_PROMPT_RESULT);
                            msgsendcrdential.obj = respevent;

                            m_handler.sendMessageDelayed(msgsendcrdential, 30000 / 2);
                        }
                        else if (selection == 3)
                        {
                            // Sends credentials that were resolved earlier, with error 0. The SSID
                            // comes from application state, not from the intent.
                            MNDLog.i(LOGTAG, "WISPR_Credential_tracking:-HandleMessage: CREDENTIAL_PROMPT_DISMISSED: Credentials from settings");

                            SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
                            CSEvent respevent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                            respevent.SetModule("MNDUIMonitor");
                            respevent.SetCommand("wisprcredentials");
                            respevent.SetSourcingModule("MNDUIMonitor");
                            respevent.SetOriginalModule("MNDUIMonitor");

                            String sWISPrCredentialsRetrievalMode = intent.getStringExtra("WISPrCredentialsRetrievalMode");

                            if(sWISPrCredentialsRetrievalMode == null)
                            {
                                sWISPrCredentialsRetrievalMode = "None";
                            }

                            respevent.SetString("WISPrCredentialsRetrievalMode", sWISPrCredentialsRetrievalMode);

                            // Mode "4" fetches the credentials from the provider again. If there
                            // is no provider, empty strings are sent.
                            if (sWISPrCredentialsRetrievalMode.equalsIgnoreCase("4"))    // Managed(Post WIFI Credentials web services)
                            {
                                UserCredentials uc = null;
                                NetWiseCredentialProvider credProvider = m_service.getCredentialProvider();
                                if ( credProvider != null)
                                   uc = credProvider.retrieveUserCredentials(NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API);
                                respevent.SetString("WISPR username", uc !=null ? uc.getUserID():"");
                                respevent.SetString("WISPR userpwd", uc!= null? UtilityFuncs.getString(uc.getBytePassword()) :"");

                            }
                            else {
                                // For other modes, the values stored by GetWISPRCredentials are
                                // sent and then wiped from application state.
                                respevent.SetString("WISPR username", appState.getString("wispr_username"));
                                respevent.SetString("WISPR userpwd", UtilityFuncs.getString(appState.getByteArray("wispr_password")));

                                appState.setString("wispr_username", "");
                                appState.setByteArray("wispr_password", new byte[0]);
                            }

                            // wispr_ssid is written only in GetWISPRCredentials, so this value
                            // comes from the most recent lookup that found credentials.
                            respevent.SetString("ssid", appState.getString("wispr_ssid"));

                            if(m_bWAGConnection == true)
                            {
                                respevent.SetString("actualssid", appState.getString("actualssid"));
                            }
                            respevent.SetError(0);
                            SendAMessage(respevent);
                        }
                    }
                    // Writes the request's extras to preferences before stopping the service
                    // through the application context.
                    if(intent.getAction().equals("com.dallenia.netwise.REQUEST_NWD_SERVICE_STOP"))
                    {
                        MNDLog.i(LOGTAG, "MNDSettings_mnd_enabled_Tracking::WISPR_Credential_tracking:- Handling com.dallenia.netwise.REQUEST_NWD_SERVICE_STOP");
                        MNDService.WriteExtrasToPreference(intent);
                        Intent serviceIntent = new Intent();
                        serviceIntent.setAction(MNDService.class.getName());
                        serviceIntent.setComponent(new ComponentName(m_service.getPackageName(), MNDService.class.getName()));
                        SMSIMNDApplication.getContext().stopService(serviceIntent);
                    }

                    // The screen cases return straight away; the result is the same as breaking
                    // out of the switch.
                    if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                    {
                        handleMessageScreenStateChange(SCREEN_STATE_OFF);
                        return;
                    }

                    if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
                    {
                        handleMessageScreenStateChange(SCREEN_STATE_ON);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends a screen-state event to the engine, giving the state value and the matching
     * user-action reason ordinal.
     */
    private void handleMessageScreenStateChange(int iScreenStateChanged)
    {
        CSEvent cse;
        String sScreenEvent;
        int iUserActionReason;

        // For example, SCREEN_STATE_OFF (1) gives "OFF" and the SCREEN_OFF reason ordinal. Any
        // other value, including 2, is treated as ON.
        sScreenEvent = iScreenStateChanged == SCREEN_STATE_OFF ? "OFF" : "ON";
        iUserActionReason = iScreenStateChanged == SCREEN_STATE_OFF ? AnalyticsReportingData.UserActionEventReason.E_USERACTIONREASON_SCREEN_OFF.ordinal() : AnalyticsReportingData.UserActionEventReason.E_USERACTIONREASON_SCREEN_ON.ordinal();

        MNDLog.i(LOGTAG, "[Sprint_NTK] Handling Intent ACTION_SCREEN_"+sScreenEvent);

        // The event is sent only when a policy engine exists and its screen-state tracking flag is
        // set. Otherwise the change is just logged.
        if(m_PolicySettingsEngine != null && m_PolicySettingsEngine.m_bEnableScreenStateTracking)
        {
            cse = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
            cse.SetModule("MNDUIMonitor");
            cse.SetCommand("screenstatechangednotify");
            cse.SetSourcingModule("MNDUIMonitor");
            cse.SetOriginalModule("MNDUIMonitor");
            cse.SetInt("useractionreason", iUserActionReason);
            cse.SetInt("screenstate", iScreenStateChanged);
            cse.SetError(0);
            SendAMessage(cse);
        }
        else
        {
            MNDLog.i(LOGTAG, "[NWD-3501] No generation of UserAction event due to EnableScreenStateTracking being false.");
        }
    }

}
