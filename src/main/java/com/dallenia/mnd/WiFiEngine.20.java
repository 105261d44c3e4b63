package com.dallenia.mnd;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import com.dallenia.analytics.Events;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UserCredentials;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {

    private NetWiseCredentialProvider m_CredentialProvider;
    private WAGSDKWrapper m_wagWrapper;

    //***************** EAP profile support ********************* starts

    private void UpdateEAPProfile(String ssid,
            WiFiProfilePolicyData.EAPProfileData eapData,
            String sVendorID,String sNapID,
            WifiConfiguration profile) {


        // retrieve data from policy
        if (eapData == null) {
            MNDLog.v("MNDLOG_JAVA_WIFI", "UpdateEAPProfile - [_TRUSTED_WIFI_]:  EAP data is null");
            return;
        }

        byte[] btPassword = null;

        String sSSID = ssid;
        profile.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

        String sEAPType = eapData.m_sEAPType;
        String sPhase2AuthType = eapData.m_sPhase2AuthType;
        String sAnonymousIdentity = eapData.m_sAnonymousIdentity;
        String sIdentity = eapData.m_sIdentity;
        btPassword = UtilityFuncs.getBytes(eapData.m_sPassword);
        String sServerCertificateSubjectMatchString = "";
        String sBase64UserPFX = "";
        String sClientCert = "";
        if (!TextUtils.isEmpty(eapData.m_sCertName))
            sClientCert = "keystore://USRCERT_" + eapData.m_sCertName;


        // eap-sim/aka is not supported
        if (sEAPType.equals("SIM") || sEAPType.equals("AKA")) {
            MNDLog.v("MNDLOG_JAVA_WIFI","UpdateEAPProfile - [_TRUSTED_WIFI_]: Unsupported Update EAP Type: " + sEAPType);

        } else {
            String sSecurity = eapData.m_sSecurity;
            if(sSecurity.contentEquals("wepeap")) {
                profile.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                profile.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                profile.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            } else {
                profile.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);

                profile.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

                profile.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                profile.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

                profile.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                profile.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                profile.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                profile.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            }

            sServerCertificateSubjectMatchString = eapData.m_sServerCertificateSubjectMatchString;

            String sPhase2authmode = eapData.m_sPhase2AuthMode;
            // update phase2 user credential based on phase2authmode
            // phase2authmode: 4 - API
            if(sPhase2authmode.equalsIgnoreCase("4")) {

                UserCredentials uc = null;
                if(m_CredentialProvider != null)
                    uc = m_CredentialProvider.retrieveUserCredentials(NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API);

                btPassword = (uc == null) ? null : uc.getBytePassword();
                sIdentity = (uc == null) ? "" : uc.getUserID();
                sBase64UserPFX = (uc == null) ? "" : uc.getBase64UserPFX();
                if (uc != null) {
                    uc.clearPassword();
                }
            }

            if(sPhase2authmode.equalsIgnoreCase("3")) {
                // update if empty
                if(sIdentity.isEmpty()) {

                    UserCredentials uc = new UserCredentials();
                    boolean bVal = false;
                    if(m_CredentialProvider != null)
                        bVal = m_CredentialProvider.RetrieveWISPrCredentialFromConnMO(sNapID, sVendorID, uc);

                    btPassword = (bVal == true) ? uc.getBytePassword() : null;
                    sIdentity = (bVal == true) ? uc.getUserID() : "";
                    if (uc != null) {
                        uc.clearPassword();
                    }
                }
            }

            if (Build.VERSION.SDK_INT < 18) {
                Class<?> wcEnterpriseField = null;
                Field wcefAnonymousId = null;

                // Reflection: Cert verification
                Field wcefCaCert = null;
                Field wcefClientCert = null;
                Field wcefEap = null;
                Field wcefIdentity = null;
                Field wcefPid = null;
                Field wcefPhase2 = null;
                Field wcefPrivateKey = null;
                Method wcefSetValue = null;
                // Reflection methods to ensure backwards compatibility

                Class<?>[] wcClasses = WifiConfiguration.class.getClasses();

                // Reflection to get map of enterprise fields
                if (null != wcClasses) {
                    for (Class<?> wcClass : wcClasses)
                        if (wcClass.getName().equals(
                                "android.net.wifi.WifiConfiguration$EnterpriseField")) {
                            wcEnterpriseField = wcClass;
                            break;
                        }

                    if(wcEnterpriseField == null) {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "UpdateEAPProfile - [EAP_ConnMo][_TRUSTED_WIFI_]:  UpdateEAPProfile(1) EXIT as wcEnterpriseFiled is null");
                        return; // can't support on this device
                    }

                    // Reflection to get fields
                    Field[] wcefFields = WifiConfiguration.class.getFields();
                    if (null != wcefFields) {
                        for (Field wcefField : wcefFields) {
                            if (wcefField.getName().equals("anonymous_identity"))
                                wcefAnonymousId = wcefField;
                            else if (wcefField.getName().equals("ca_cert"))
                                wcefCaCert = wcefField;
                            else if (wcefField.getName().equals("client_cert"))
                                wcefClientCert = wcefField;
                            else if (wcefField.getName().equals("eap"))
                                wcefEap = wcefField;
                            else if (wcefField.getName().equals("identity"))
                                wcefIdentity = wcefField;
                            else if (wcefField.getName().equals("password"))
                                wcefPid = wcefField;
                            else if (wcefField.getName().equals("phase2"))
                                wcefPhase2 = wcefField;
                            else if (wcefField.getName().equals("private_key"))
                                wcefPrivateKey = wcefField;
                        }
                    }

                    // Reflection to get methods
                    Method[] wcefMethods = wcEnterpriseField.getMethods();
                    if (null != wcefMethods) {
                        for (Method wcefMethod : wcefMethods) {
                            if (wcefMethod.getName().trim().equals("setValue"))
                                wcefSetValue = wcefMethod;
                        }
                    }
                }

                try {
                    // Reflection methods require the use of try/catch
                    if (null != wcefSetValue) {
                        if (null != wcefAnonymousId)
                            wcefSetValue.invoke(wcefAnonymousId.get(profile),
                                    sAnonymousIdentity);

                        // set to empty string instead of null
                        if (null != wcefCaCert)
                            wcefSetValue.invoke(wcefCaCert.get(profile), "");

                        // set to empty string instead of null
                        if (null != wcefPrivateKey)
                            wcefSetValue.invoke(wcefPrivateKey.get(profile), "");

                        if (null != wcefIdentity)
                            wcefSetValue.invoke(wcefIdentity.get(profile),
                                    sIdentity);

                        if (null != wcefPid)
                            wcefSetValue.invoke(wcefPid.get(profile),
                                    UtilityFuncs.getString(btPassword));

                        if (null != wcefClientCert)
                            wcefSetValue.invoke(wcefClientCert.get(profile),
                                    sClientCert);

                        if (null != wcefEap) {

                            if (sEAPType.contains("md5"))

                            {
                                wcefSetValue.invoke(wcefEap.get(profile), "MD5");

                            } else if (sEAPType.contains("ttls"))

                            {
                                wcefSetValue.invoke(wcefEap.get(profile), "TTLS");
                            } else if (sEAPType.contains("tls")) {
                                wcefSetValue.invoke(wcefEap.get(profile), "TLS");
                            } else
                            {
                                if (sEAPType.contains("leap")) {
                                    wcefSetValue.invoke(wcefEap.get(profile),
                                            "LEAP");
                                } else if (sEAPType.contains("peap")) {
                                    wcefSetValue.invoke(wcefEap.get(profile),
                                            "PEAP");
                                } else if (sEAPType.contains("mschapv2")) {
                                    wcefSetValue.invoke(wcefEap.get(profile),
                                            "MSCHAPV2");
                                } else if (sEAPType.contains("fast")) {
                                    wcefSetValue.invoke(wcefEap.get(profile),
                                            "FAST");
                                }
                            }
                        }

                        if (null != wcefPhase2) {
                            if (sPhase2AuthType.contains("md5")) {
                                wcefSetValue.invoke(wcefPhase2.get(profile),
                                        "auth=MD5");
                            } else if (sPhase2AuthType.contains("ttls")) {
                                wcefSetValue.invoke(wcefPhase2.get(profile),
                                        "auth=TTLS");
                            } else if (sPhase2AuthType.contains("tls")) {
                                wcefSetValue.invoke(wcefPhase2.get(profile),
                                        "auth=TLS");
                            } else
                            {
                                if (sPhase2AuthType.contains("leap")) {
                                    wcefSetValue.invoke(
                                            wcefPhase2.get(profile),
                                            "auth=LEAP");
                                } else if (sPhase2AuthType.contains("peap")) {
                                    wcefSetValue.invoke(
                                            wcefPhase2.get(profile),
                                            "auth=PEAP");
                                } else if (sPhase2AuthType.contains("mschapv2")) {
                                    wcefSetValue.invoke(
                                            wcefPhase2.get(profile),
                                            "auth=MSCHAPV2");
                                } else if (sPhase2AuthType.contains("fast")) {
                                    wcefSetValue.invoke(
                                            wcefPhase2.get(profile),
                                            "auth=FAST");
                                } else if (sPhase2AuthType.contains("pap")) {
                                    wcefSetValue.invoke(
                                            wcefPhase2.get(profile),
                                            "auth=PAP");
                                }
                            }
                        }
                    } else {
                        MNDLog.e("MNDLOG_JAVA_WIFI", "UpdateEAPProfile - [CDMA_Auth][_TRUSTED_WIFI_]:  wcefSetValue is null");
                    }

                    updateNetwork(getWifiManager(m_service), profile);
                } catch (IllegalArgumentException e) {

                    MNDLog.e("MNDLOG_JAVA_WIFI", e.getMessage());
                } catch (IllegalAccessException e) {
                    MNDLog.e("MNDLOG_JAVA_WIFI", e.getMessage());
                } catch (InvocationTargetException e) {
                    MNDLog.e("MNDLOG_JAVA_WIFI", e.getMessage());
                }
            } else {
                if (sEAPType.equalsIgnoreCase("peap") && sPhase2AuthType.equalsIgnoreCase("mschapv2")) {
                    setEnterpriseConfigForPeapMschapv2WithApi18(profile, UtilityFuncs.getString(btPassword), 
                            sIdentity, sSSID, sServerCertificateSubjectMatchString);
                }
                else if (sEAPType.equalsIgnoreCase("ttls") && sPhase2AuthType.equalsIgnoreCase("pap")) {
                    setEnterpriseConfigForTtlsPapWithApi18(profile, UtilityFuncs.getString(btPassword), 
                            sIdentity, sSSID, sServerCertificateSubjectMatchString);
                }
                else if (sEAPType.equalsIgnoreCase("tls")) {
                    setEnterpriseConfigForEapTlsWithApi18(profile, UtilityFuncs.getString(btPassword), 
                            sIdentity, sSSID, sServerCertificateSubjectMatchString, sBase64UserPFX);
                }
                else {
                    MNDLog.e("MNDLOG_JAVA_WIFI", "UpdateEAPProfile - Unknown EAP type: ");
                    return;
                }

                updateNetwork(getWifiManager(m_service), profile);
            }
            if (btPassword != null) {
                Arrays.fill(btPassword, (byte) 0);
            }
            MNDLog.v("MNDLOG_JAVA_WIFI", "UpdateEAPProfile - [CDMA_Auth][_TRUSTED_WIFI_]:  UpdateEAPProfile EXIT");
        }
    }

    //***************** EAP profile support ********************* ends

    private void ResendPossibleLostNotifications() {
        if (!m_handler.hasMessages(113)) {
            if (this.IsConnected(m_service) == 1) {

                PolicyOverrides po = PolicyOverrides.GetInstance();
                Boolean bCMSuspended = po.getCMSuspended();
                Boolean bExecute = true;
                if ((bCMSuspended == true)) {
                    bExecute = true;
                } else if (m_bRetryForceThroughputCheck) {
                    bExecute = true;
                }

                if (bExecute) {
                    WifiManager wifimanager = this.getWifiManager(m_service);
                    if (wifimanager != null)  {
                        WifiInfo wifiinfo = this.getConnectionInfo(wifimanager);

                        if (wifiinfo != null) {
                            String strconnectedssid = this.getCurrentSSID(m_service);
                            String strconnectedbssid = this.getCurrentBSSID(m_service);

                            MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_8326][ResendPossibleLostNotifications] Executing " +
                                    "'ExecuteCaptivePortalForPassiveModeAndExternallyConnected'  [ " +
                                    "strconnectedssid:" + strconnectedssid + ",strconnectedbssid:" + strconnectedbssid + ",m_bRetryForceThroughputCheck set to " + m_bRetryForceThroughputCheck + "]");

                            int nError = ExecuteCaptivePortalForPassiveModeAndExternallyConnected(strconnectedssid, strconnectedbssid, true );
                            if (nError > 0) {
                                MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_8326][ResendPossibleLostNotifications] CONNECTED Failed with Error " + nError + " for ExecuteCaptivePortalForPassiveModeAndExternallyConnected");
                            }
                        }
                    }
                } else {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_8326][ResendPossibleLostNotifications] Skipping as m_bRetryForceThroughputCheck is " 
                            + m_bRetryForceThroughputCheck);
                }
            }
        } else {
            MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_8326][ResendPossibleLostNotifications] Skipping as REDIRECT_CHECK_IN_PROGRESS is in still in MQ");
        }

        //Post a waginitnotify to resend the WAG init notification
        if (m_wagWrapper.BoingoInitialised()) {
            CSEvent wagResp = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
            wagResp.SetFromJava();
            wagResp.SetModule("smwifi");
            wagResp.SetSourcingModule("smwifi");
            wagResp.SetOriginalModule("smwifi");
            wagResp.SetCommand("waginitnotify");
            wagResp.SetString("wagssid", "");
            wagResp.SetString("wagbssid", "");
            wagResp.SetInt("wagaggregatortype", 0);
            wagResp.SetError(0);
            wagResp.SetErrorString("");
            SendEvent(wagResp);
        }

        // trigger ACTIVE_ANALYTICS_CHECK when connected and none is queued yet
        if ((false == Events.Performance.IsEnabledForWIFI())
                && (1 == IsConnected(m_service))
                && !m_handler.hasMessages(108)) {
            MNDLog.i("MNDLOG_JAVA_WIFI", "[CARRIER_KPI][ACTIVE_ANALYTICS_CHECK_" + m_nActiveThroughputCheckCount +
                       "]. OnCommand_initwlan:ResendPossibleLostNotifications Executing Post_ACTIVE_ANALYTICS_CHECK() ,m_nActiveThroughputCheckCount is " + m_nActiveThroughputCheckCount);
            Post_ACTIVE_ANALYTICS_CHECK();
        }
    }
}
