package com.dallenia.mnd;
import android.net.wifi.WifiConfiguration;
import android.os.Build;

import com.dallenia.EapConf.EapConf;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UserCredentials;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISEvent;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** 
 *  WiFi connectivity engine
 */
public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {

	//EAP
    	private NetWiseCredentialProvider m_CredentialProvider;
    
        /**
         * Builds up an EAP profile from the connect command
         * @param sSecurity - Security string like "wepeap"
         * @param command - Original connect command
         * @param wifiConfig - Wifi configuration
         */
        @SuppressWarnings("deprecation")
	private void CreateEAPProfile(String sSecurity, ISEvent command, WifiConfiguration wifiConfig)
        {
            String sEAPType = command.GetString("eaptype");
            String sPhase2AuthType = command.GetString("phase2authenticationtype");
            String sAnonymousIdentity = command.GetString("wifianonymousstring");
            
            //Fallback to Inner identity as identity is empty
            String sIdentity = command.GetString("identity");
            if(sIdentity.length() == 0) {
                sIdentity = command.GetString("phase2username");
            }
            
            //Fallback to Inner Password as password is empty
            String sPid = command.GetString("s.password");
            if(sPid.length() == 0) {
                sPid = command.GetString("s.phase2password");
            }
            String sBase64UserPFX = null;
            
            String sCertName = command.GetString("friendlyname");
            String sClientCert = "";
            
            if(sCertName.length() > 0) {
                sClientCert = "keystore://" + "USRCERT_" + command.GetString("friendlyname");
            }
            
            if(sEAPType.equals("SIM") || sEAPType.equals("AKA"))
            {
                EapConf eapConf = new EapConf();
                if(!eapConf.Create()){
                    MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]  Failed to create EapConf object");
                    return;
                }
                //  Extract values from command
                String realm = command.GetString( "realm" );
                String domain = command.GetString( "realm" );
                
                boolean benable_fast_reauth = TranslateToBoolean( command.GetString( "enable_fast_reauth" ) );
                boolean benable_pseudonym = TranslateToBoolean( command.GetString( "enable_pseudonym" ) );
                boolean benable_result_indication = TranslateToBoolean( command.GetString( "enable_result_indication" ) );
                
                boolean bgraceful_downgrade = TranslateToBoolean( command.GetString( "graceful_downgrade" ) );
                boolean benable_checkcodes = TranslateToBoolean( command.GetString( "enable_checkcodes" ) );
                
                boolean bappend_domain_all_ids = TranslateToBoolean( command.GetString( "append_domain_all_ids" ) );
                boolean bFullIMSI = TranslateToBoolean( command.GetString( "fullimsi" ) );
                
                if( bappend_domain_all_ids == true )
                    realm = "@" + domain;
                
                MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: bappend_domain_all_ids    = " + bappend_domain_all_ids );
                MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: benable_fast_reauth       = " + benable_fast_reauth );
                MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: benable_pseudonym         = " + benable_pseudonym );
                MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: benable_result_indication = " + benable_result_indication );
                MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: benable_checkcodes        = " + benable_checkcodes );
                MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: bgraceful_downgrade       = " + bgraceful_downgrade );
                MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: bFullIMSI                 = " + bFullIMSI );
                
                String spin = "";
                
                if( sEAPType.equals("SIM"))
                {
                    eapConf.SetSimConf(benable_fast_reauth, 0, benable_pseudonym, benable_result_indication);
                    eapConf.SetSimData(realm, spin);
                }
                else
                {
                    // aka...
                    eapConf.SetAkaConf(benable_fast_reauth, 0, benable_pseudonym, benable_result_indication, benable_checkcodes, bgraceful_downgrade);
                    eapConf.SetAkaData(realm, spin);
                }
                
                byte[] confExport = eapConf.ExportEapConf();
                byte[] userExport = eapConf.ExportEapUser();
                eapConf.Destroy();
                
                String filename = getUnusedFilename();
                
                String confFilename = filename + ".conf";
                String userFilename = filename + ".user";
                
                MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: confFilename = " + confFilename );
                MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: userFilename = " + userFilename );
                
                FileOutputStream eapExportfs = null;
                try {
                    eapExportfs =
                            UtilityFuncs.getInstance(m_service.getApplicationContext()).openFileOutput(confFilename,
                            android.content.Context.MODE_WORLD_READABLE);
                    eapExportfs.write(confExport);
                    eapExportfs.flush();
                    eapExportfs.close();
                    eapExportfs =
                            UtilityFuncs.getInstance(m_service.getApplicationContext()).openFileOutput(userFilename,
                            android.content.Context.MODE_WORLD_READABLE);
                    eapExportfs.write(userExport);
                    eapExportfs.flush();
                    eapExportfs.close(); 
                } catch (FileNotFoundException e) {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: FileNotFoundException from openFileOutput API- "
                                  +MNDLog.GetExceptionMessage(e));
                    return;
                } catch (IOException e) {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: IOException from "
                                  +" flush,close,write  API's- "+MNDLog.GetExceptionMessage(e));
                } finally {
                    if (eapExportfs != null) {
                        try {
                            eapExportfs.close();
                        } catch (IOException e) {
                              MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: Exception from close "
                                            +"API- "+MNDLog.GetExceptionMessage(e));
                        }
                    }
                }
                
                String fullFilePaths = m_service.getFileStreamPath(confFilename) + ";" + m_service.getFileStreamPath(userFilename);
                MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: fullfilepath for wifi configuration = " + fullFilePaths );
                
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                
                String myIdentity = sIdentity;
                
                if (domain.length() != 0) {
                    myIdentity += "@" + domain;
                }
                
                MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: FullIMSI = " + bFullIMSI );
                
                if (Build.VERSION.SDK_INT >= 18) {
                	setEnterpriseConfigForEapAkaOrEapSimWithApi18 (wifiConfig, sEAPType,fullFilePaths,myIdentity);
                } else {
                    try {
                        
                        invokeMemberFieldMethod(wifiConfig,"eap","setValue",sEAPType);
                        invokeMemberFieldMethod(wifiConfig,"identity","setValue",myIdentity);
                        
                        MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: Executing invokeMemberFieldMethod for MethodFiled 'password' where value is " + fullFilePaths );
                        
                        invokeMemberFieldMethod(wifiConfig,"password","setValue",fullFilePaths);
                        
                        MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: Executing invokeMemberFieldMethod for MethodFiled 'phase2' where value is " );
                        
                        invokeMemberFieldMethod(wifiConfig,"phase2","setValue","");
                        invokeMemberFieldMethod(wifiConfig,"anonymous_identity","setValue","");
                        
                        MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: Executing invokeMemberFieldMethod for MethodFiled 'client_cert' where value is " );
                        
                        invokeMemberFieldMethod(wifiConfig,"client_cert","setValue","");
                        
                    } catch (SecurityException e) {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: Exception from invokeMemberFieldMethod function:- "
                                      +MNDLog.GetExceptionMessage(e));
                    } catch (IllegalArgumentException e) {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: Exception from invokeMemberFieldMethod function:- "
                                      +MNDLog.GetExceptionMessage(e));
                    } catch (NoSuchFieldException e) {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: Exception from invokeMemberFieldMethod function:- "
                                      +MNDLog.GetExceptionMessage(e));
                    } catch (IllegalAccessException e) {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: Exception from invokeMemberFieldMethod function:- "
                                      +MNDLog.GetExceptionMessage(e));
                    } catch (NoSuchMethodException e) {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: Exception from invokeMemberFieldMethod function:- "
                                      +MNDLog.GetExceptionMessage(e));
                    } catch (InvocationTargetException e) {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]: Exception from invokeMemberFieldMethod function:- "
                                      +MNDLog.GetExceptionMessage(e));
                    }
                }
                
                MNDLog.v(" MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]:  CreateEAPProfile(0) EXIT");
            }
            else
            {
                if(sSecurity.contentEquals("wepeap"))
                {
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                }
                else //EAP, WPA-PEAP
                {
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                    wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                }
                
                boolean bServerCertificateSubjectMatchEnabled = TranslateToBoolean( command.GetString( "ServerCertificateSubjectMatchEnabled" ) );

                String sServerCertificateSubjectMatchString = "";
                
                if(bServerCertificateSubjectMatchEnabled)
                    sServerCertificateSubjectMatchString = command.GetString( "ServerCertificateSubjectMatchString" );
                    
                String sPhase2authmode = command.GetString( "innercredentialmode" );
                
                if(sPhase2authmode.equalsIgnoreCase("4"))
                {
                    UserCredentials uc = null;
                    if( m_CredentialProvider != null )
                    	uc = m_CredentialProvider.retrieveUserCredentials(NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API );
                    sPid = uc == null ? "" : uc.getPassword();
                    sIdentity = uc == null ? "" : uc.getUserID();
                    if(uc != null)
                            uc.clearPassword();
                    sBase64UserPFX = uc == null ? null : uc.getBase64UserPFX();
                }
                else if(sPhase2authmode.equalsIgnoreCase("3"))
                {
                    // try to get username and password from Connmo
                    if(sPid.isEmpty() && sIdentity.isEmpty())
                    {           
                        boolean bVal = false;
                        String sConnMoNapId = command.GetString("connmonapid");
                        String sConnMoVendorId = command.GetString("connmovendorid");
                        UserCredentials uc = new UserCredentials();
                        if(m_CredentialProvider != null)
                            bVal = m_CredentialProvider.RetrieveWISPrCredentialFromConnMO( sConnMoNapId,sConnMoVendorId,uc );
                        sPid = bVal ? uc.getPassword() : "";
                        sIdentity = bVal ? uc.getUserID() : "";
                        if(uc != null)
                            uc.clearPassword();
                    }
                }
                
                String ssid = command.GetString("ssid");
                if((null != ssid) && (!ssid.isEmpty()))
                {
                    WiFiProfilePolicyData.setEAPData
                    (
                        ssid, 
                        sSecurity,
                        sEAPType,
                        sPhase2AuthType,
                        sPhase2authmode,
                        sIdentity,
                        sAnonymousIdentity,
                        sPid,
                        sCertName,
                        sServerCertificateSubjectMatchString,
                        sBase64UserPFX
                    );
                }
                
                boolean bUseAnonymousForPhase1 = command.GetBool("wifiuseanonymousforphase1");
                
                
                if(Build.VERSION.SDK_INT < 18)
                {
                    Class<?> wcEnterpriseField = null;
                    for(Class<?> wcClass: WifiConfiguration.class.getClasses())
                    {
                        if(wcClass.getName().equals("android.net.wifi.WifiConfiguration$EnterpriseField"))
                        {
                            wcEnterpriseField = wcClass;
                            break;
                        }
                    }
                    
                    if(null == wcEnterpriseField)
                    {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]:  CreateEAPProfile(1) EXIT as wcEnterpriseFiled is null");
                        return;
                    }
                
                    Field wcefAnonymousId = null, wcefCaCert = null, wcefClientCert = null, wcefEap = null, 
                          wcefIdentity = null, wcefPid = null, wcefPhase2 = null, wcefPrivateKey = null;
                    
                    Field[] wcefFields = WifiConfiguration.class.getFields();
                    
                    for (Field wcefField : wcefFields) {
                        if(wcefField.getName().equals("anonymous_identity"))
                        {
                            wcefAnonymousId = wcefField;
                        }
                        else if(wcefField.getName().equals("ca_cert"))
                        {
                            wcefCaCert = wcefField;
                        }
                        else if(wcefField.getName().equals("client_cert"))
                        {
                            wcefClientCert = wcefField;
                        }
                        else if(wcefField.getName().equals("eap"))
                        {
                            wcefEap = wcefField;
                        }
                        else if(wcefField.getName().equals("identity"))
                        {
                            wcefIdentity = wcefField;
                        }
                        else if(wcefField.getName().equals("password"))
                        {
                            wcefPid = wcefField;
                        }
                        else if(wcefField.getName().equals("phase2"))
                        {
                            wcefPhase2 = wcefField;
                        }
                        else if(wcefField.getName().equals("private_key"))
                        {
                            wcefPrivateKey = wcefField;
                        }
                    }
                    
                    Method wcefSetValue = null;
                    
                    for(Method m: wcEnterpriseField.getMethods())
                    {
                        if(m.getName().trim().equals("setValue"))
                        {
                            wcefSetValue = m;
                        }
                    }
                    
                    try 
                    {
                    	if( wcefSetValue != null )
                    	{
		                        if( wcefAnonymousId != null && bUseAnonymousForPhase1 )
		                        {
		                        	wcefSetValue.invoke(wcefAnonymousId.get(wifiConfig), sAnonymousIdentity);
		                        }
		                        if(wcefCaCert != null)
		                        {
		                            wcefSetValue.invoke(wcefCaCert.get(wifiConfig), "");
		                        }
		                        if(wcefPrivateKey != null)
		                        {
		                            wcefSetValue.invoke(wcefPrivateKey.get(wifiConfig),"");
		                        }
		                        if(wcefIdentity != null)
		                        {
		                            wcefSetValue.invoke(wcefIdentity.get(wifiConfig),sIdentity);
		                        }
		                        if(wcefPid != null)
		                        {
		                            wcefSetValue.invoke(wcefPid.get(wifiConfig),sPid);
		                        }
		                        if(wcefClientCert != null)
		                        {
		                            wcefSetValue.invoke(wcefClientCert.get(wifiConfig),sClientCert);
		                        }
		                        if(wcefEap != null)
		                        {
		                            if(sEAPType.contains("md5"))
		                            {
		                                wcefSetValue.invoke(wcefEap.get(wifiConfig), "MD5");
		                            }
		                            else if(sEAPType.contains("ttls"))
		                            {
		                                wcefSetValue.invoke(wcefEap.get(wifiConfig), "TTLS");
		                            }
		                            else if(sEAPType.contains("tls"))
		                            {
		                                wcefSetValue.invoke(wcefEap.get(wifiConfig), "TLS");
		                            }
		                            else if(sEAPType.contains("leap"))
		                            {
		                                wcefSetValue.invoke(wcefEap.get(wifiConfig), "LEAP");
		                            }
		                            else if(sEAPType.contains("peap"))
		                            {
		                                wcefSetValue.invoke(wcefEap.get(wifiConfig), "PEAP");
		                            }   
		                            else if(sEAPType.contains("mschapv2"))
		                            {
		                                wcefSetValue.invoke(wcefEap.get(wifiConfig), "MSCHAPV2");
		                            }
		                            else if(sEAPType.contains("fast"))
		                            {
		                                wcefSetValue.invoke(wcefEap.get(wifiConfig), "FAST");
		                            }
		                            
		                        }
		                        if(wcefPhase2 != null)
		                        {
		                            if( sPhase2AuthType.contains("md5"))
		                            {
		                                wcefSetValue.invoke(wcefPhase2.get(wifiConfig), "auth=MD5");
		                            }
		                            else if(sPhase2AuthType.contains("ttls"))
		                            {
		                                wcefSetValue.invoke(wcefPhase2.get(wifiConfig), "auth=TTLS");
		                            }  
		                            else if(sPhase2AuthType.contains("tls"))
		                            {
		                                wcefSetValue.invoke(wcefPhase2.get(wifiConfig), "auth=TLS");
		                            }
		                            else if(sPhase2AuthType.contains("leap"))
		                            {
		                                wcefSetValue.invoke(wcefPhase2.get(wifiConfig), "auth=LEAP");
		                            }
		                            else if(sPhase2AuthType.contains("peap"))
		                            {
		                                wcefSetValue.invoke(wcefPhase2.get(wifiConfig), "auth=PEAP");
		                            }
		                            else if(sPhase2AuthType.contains("mschapv2"))
		                            {
		                                wcefSetValue.invoke(wcefPhase2.get(wifiConfig), "auth=MSCHAPV2");
		                            }
		                            else if(sPhase2AuthType.contains("fast"))
		                            {
		                                wcefSetValue.invoke(wcefPhase2.get(wifiConfig), "auth=FAST");
		                            }
		                            else if(sPhase2AuthType.contains("pap"))
		                            {
		                                wcefSetValue.invoke(wcefPhase2.get(wifiConfig), "auth=PAP");
		                            }
		                        }
                    	} 
                    	else
                    	{
                    		MNDLog.e("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]:  wcefSetValue is null");
                    	}
                    } 
                    catch (IllegalArgumentException e1) 
                    {
                        MNDLog.e("MNDLOG_JAVA_WIFI", e1.getMessage());
                    } 
                    catch (IllegalAccessException e1) 
                    {
                        MNDLog.e("MNDLOG_JAVA_WIFI", e1.getMessage());
                    } 
                    catch (InvocationTargetException e1) 
                    {
                        MNDLog.e("MNDLOG_JAVA_WIFI", e1.getMessage());
                    }
                }
                else
                {
	                if(sEAPType.equalsIgnoreCase("peap") &&
	                   sPhase2AuthType.equalsIgnoreCase("mschapv2"))
	                {
	                    if(bUseAnonymousForPhase1)
	                    {
	                        wifiConfig.enterpriseConfig.setAnonymousIdentity(sAnonymousIdentity);
	                    }                
	                    setEnterpriseConfigForPeapMschapv2WithApi18 (wifiConfig,sPid,sIdentity,command.GetString("ssid"),sServerCertificateSubjectMatchString);
	                    
	                }
	                else if(sEAPType.equalsIgnoreCase("ttls") && 
	                        sPhase2AuthType.equalsIgnoreCase("pap"))
	                {
	                    if(bUseAnonymousForPhase1)
	                    {
	                        wifiConfig.enterpriseConfig.setAnonymousIdentity(sAnonymousIdentity);
	                    }
	                    setEnterpriseConfigForTtlsPapWithApi18 (wifiConfig,sPid,sIdentity,command.GetString("ssid"),sServerCertificateSubjectMatchString);
	                    
	                }
	                else if(sEAPType.equalsIgnoreCase("tls"))
	                {
	                    setEnterpriseConfigForEapTlsWithApi18 (wifiConfig,sPid,sIdentity,command.GetString("ssid"),sServerCertificateSubjectMatchString,sBase64UserPFX);
	                    
	                }
	                else
	                {
	                    return;
	                }
                }
                
                MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - [CDMA_Auth][_TRUSTED_WIFI_]:  CreateEAPProfile EXIT");
            }
        }
    
}
