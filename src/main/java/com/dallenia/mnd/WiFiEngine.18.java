package com.dallenia.mnd;
import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiEnterpriseConfig.Eap;
import android.net.wifi.WifiEnterpriseConfig.Phase2;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import com.dallenia.nwd.common.AESEncryptDecrypt;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler
{	
	private BatteryStatus m_BatteryStatus;
	private ArrayList<String> m_listCACerts;
	
	
	private Boolean m_bDeviceSelected;
	
	/**
	 * Reads a field declared on the destination's own class (superclasses are not searched) and
	 * invokes a public method on the object it holds. With a non-null argument, the method is
	 * found by the argument's exact runtime class, so a parameter declared as a supertype or
	 * primitive will not match.
	 */
	private Object invokeMemberFieldMethod(Object destination, String feildName, String methodName, Object arg1)
				throws SecurityException, NoSuchFieldException,
				IllegalArgumentException, IllegalAccessException,
				NoSuchMethodException, InvocationTargetException {
			Field field = destination.getClass().getDeclaredField(feildName);
			Object member_obj = field.get(destination);
			Method member_method = null;
			Object o = null;
	
			if(arg1 == null) {
				member_method = member_obj.getClass().getMethod(methodName);
				o = member_method.invoke(member_obj);
			}
			else {
				member_method = member_obj.getClass().getMethod(methodName, arg1.getClass());
				o = member_method.invoke(member_obj, arg1);
			}
			return o;
		}

	@Override
	public void SendConnectionStatusNotification()
	{
		if (m_bDeviceSelected)
		{
			long lCurrentTime_ms = System.currentTimeMillis();
			// Measures from the previous notification if there was one, otherwise from the
			// connection start.
			long lTimeElapsed_ms = lCurrentTime_ms - (m_TimeOfLastRxTxNotification_ms > 0 ? m_TimeOfLastRxTxNotification_ms : m_ConnectionStartTime_ms);
			if (lTimeElapsed_ms == lCurrentTime_ms)
			{
				// no reference time available: report no elapsed time
				lTimeElapsed_ms = 0; 
			}
			// Updated only after the elapsed time is computed, so the next call measures from now.
			m_TimeOfLastRxTxNotification_ms = lCurrentTime_ms;
			
			CSEvent response = new CSEvent( ISEvent.SMEvtMessageType.RESPONSE_MSG );
	        response.SetFromJava();
	        response.SetModule("smwifi");
	        response.SetSourcingModule("smwifi");
			response.SetOriginalModule("smwifi");
	        response.SetCommand("callstatisticsnotify");
	        // Sent as 0 when no connection start time is recorded.
	        response.SetInt64("totaltimeelapsed", m_ConnectionStartTime_ms > 0 ? lCurrentTime_ms - m_ConnectionStartTime_ms : 0);
	        response.SetInt64("timeelapsed", lTimeElapsed_ms);
	        
			//send only the most recent linkspeed data point from the LinkSpeedDataSet
			if (!m_LinkSpeedDataSet.isEmpty()) {  
				response.SetInt64("linkspeed", m_LinkSpeedDataSet.get(m_LinkSpeedDataSet.size() - 1));
				MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2167] Setting link speed for RxTxData to " + m_LinkSpeedDataSet.get(m_LinkSpeedDataSet.size() - 1));
			} else {
				//if the LinkSpeedDataSet is empty, fall back to the current linkspeed
				response.SetInt64("linkspeed", GetCurrentLinkSpeed());
				MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2167] Setting link speed for RxTxData to 0 since the m_LinkSpeedDataSet is empty");
			}
			
			// Deltas since the previous notification. Example: a current count of 5000 with a
			// baseline of 3000 sends 2000, and the baseline becomes 5000.
			long rxBytes = m_lCurrentRXByteCount - m_lInitialRxTxDataRXByteCount;
			long txBytes = m_lCurrentTXByteCount - m_lInitialRxTxDataTXByteCount;

			m_lInitialRxTxDataRXByteCount = m_lCurrentRXByteCount;
			m_lInitialRxTxDataTXByteCount = m_lCurrentTXByteCount;
			
			// A negative delta is only logged and is still sent as is.
			if (txBytes < 0)
			{
				MNDLog.i("MNDLOG_JAVA_WIFI", "SendConnectionStatusNotification m_TXBytes is negative");
			}
			if (rxBytes < 0)
			{
				MNDLog.i("MNDLOG_JAVA_WIFI", "SendConnectionStatusNotification m_RXBytes is negative");
			}
			MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-5150] SendConnectionStatusNotification(): rxBytes = " + rxBytes);
			MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-5150] SendConnectionStatusNotification(): txBytes = " + txBytes);
			
			// txoctets and rxoctets: send dummy values
			response.SetInt64("txoctets", 0);
			response.SetInt64("rxoctets", 0);
			// totaltxoctets and totalrxoctets: bytes since the previous notification
			response.SetInt64("totaltxoctets", txBytes);
			response.SetInt64("totalrxoctets", rxBytes);
			
			// The battery level is a fraction scaled to a percent, with -1 when unknown. Example:
			// 0.473 gives 47.
			long lBatteryLevel = (long)(-1.0);
			if (m_BatteryStatus.GetBatteryLevel() >= 0.0)
				lBatteryLevel = (long)Math.round(m_BatteryStatus.GetBatteryLevel() * 100.0);
	        response.SetInt64("BatteryLevel", lBatteryLevel);
	        response.SetInt("BatteryState", m_BatteryStatus.GetBatteryState());
	        
	        //handle the datasets
	        if (m_LinkSpeedDataSet.size() == m_UplinkThroughputDataSet.size() && 
		        m_LinkSpeedDataSet.size() == m_DownlinkThroughputDataSet.size())
	        {
				if (m_LinkSpeedDataSet.size() > 0)
				{
					response.SetListBegin();
					for (int i = 0; i < m_LinkSpeedDataSet.size(); i++)
					{
						response.SetInt64("linkspeeddatapoint",
								m_LinkSpeedDataSet.get(i));
						response.SetDouble("uplinkthroughputdatapoint",
								m_UplinkThroughputDataSet.get(i));
						response.SetDouble("downlinkthroughputdatapoint",
								m_DownlinkThroughputDataSet.get(i));
						response.NextItem();
					}
				}
	        }
	        else
	        {
	        	MNDLog.i("MNDLOG_JAVA_WIFI",
						"differing sizes in rxtx datasets detected! " +
						"m_LinkSpeedDataSet.size()=" + m_LinkSpeedDataSet.size() +
						", m_UplinkThroughputDataSet.size()=" + m_UplinkThroughputDataSet.size() +
						", m_DownlinkThroughputDataSet.size()=" + m_DownlinkThroughputDataSet.size()
				);
	        }
			
	        response.SetError(0);
	        MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][SMEVENT][SendConnectionStatusNotification] Executing SendEvent for command = " + response.GetCommand()
			+ " ,totaltxoctets = "+ txBytes +" ,totalrxoctets = " + rxBytes);
	        SendEvent(response);
		}
	}

	/**
	 * Returns the bare numeric name without either suffix.
	 */
	private String getUnusedFilename() {
		File currDir = m_service.getFilesDir();
		String unusedFilename;
		do {
			String newFilename = AESEncryptDecrypt.encryptV2(""
					+ (System.currentTimeMillis() % 10000), ""
					+ System.nanoTime());
			long num = 0;
			// Each character is shifted into the long by 8 bits per position, but Java uses only
			// the low 6 bits of a long shift count, so from the ninth character on the shifts wrap
			// and overlap earlier bytes. Example: "AB" gives 65 + (66 << 8) = 16961.
			for (int i = 0; i < newFilename.length(); i++)
				num += ((long) newFilename.charAt(i)) << (i * 8);
			unusedFilename = ""+num;
			final String newFilenameConf = unusedFilename + "..conf";
			final String newFilenameUser = unusedFilename + "..user";
			File[] files = currDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return (filename.contentEquals(newFilenameConf) || filename
							.contentEquals(newFilenameUser));
				}
			});
			// A name is rejected if either "<num>..conf" or "<num>..user" already exists. The loop
			// retries with a new time-based value until neither exists. A null listing counts as
			// no collision.
			if (files != null && files.length > 0)
				unusedFilename = "";
		} while (unusedFilename.isEmpty());

		return unusedFilename;
	}

	/**
	 * Only "yes" in any letter case gives true, and every other string gives false. A null input
	 * throws NullPointerException.
	 */
	private boolean TranslateToBoolean(String input) {
		boolean bretval = false;
		
		// case-insensitive comparison
		if (input.compareToIgnoreCase ("yes") == 0)
			{
			bretval = true;
			}
		
		return bretval;
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean setEnterpriseConfigForEapAkaOrEapSimWithApi18(
			WifiConfiguration wifiConfig, String sEAPType, String password,
			String myIdentity)
	{
		boolean bret = false;
		final WifiEnterpriseConfig enterpriseConfig = wifiConfig.enterpriseConfig;

		try {
			enterpriseConfig.setIdentity(myIdentity);
			enterpriseConfig.setPassword(password);
			enterpriseConfig.setPhase2Method(Phase2.NONE);
			// Clears the anonymous identity, CA certificate and client key so values from an
			// earlier configuration do not carry over.
			enterpriseConfig.setAnonymousIdentity("");
			enterpriseConfig.setCaCertificate(null);
			enterpriseConfig.setClientKeyEntry(null, null);

			Field field_mFields = null;
			Class<?> c = WifiEnterpriseConfig.class;
			try {
				field_mFields = c.getDeclaredField("mFields");
			} catch (NoSuchFieldException e1) {
				MNDLog.e("MNDLOG_JAVA_WIFI setEnterpriseConfigForEapAkaOrEapSimWithApi18",
						e1.getMessage());
				return bret;
			}
			if (field_mFields == null) {
				MNDLog.e("MNDLOG_JAVA_WIFI setEnterpriseConfigForEapAkaOrEapSimWithApi18",
						" failed on getting Field mFields");
				return bret;
			}
			field_mFields.setAccessible(true);
			HashMap<String, String> value_mFields = null;
			try {
				value_mFields = (HashMap<String, String>) field_mFields
						.get(enterpriseConfig);
			} catch (IllegalAccessException e) {
				MNDLog.e("MNDLOG_JAVA_WIFI setEnterpriseConfigForEapAkaOrEapSimWithApi18",
						e.getMessage());
				e.printStackTrace();
				return bret;
			} catch (IllegalArgumentException e) {
				MNDLog.e("MNDLOG_JAVA_WIFI setEnterpriseConfigForEapAkaOrEapSimWithApi18",
						e.getMessage());
				e.printStackTrace();
				return bret;
			}
			if (value_mFields == null) {
				MNDLog.e("MNDLOG_JAVA_WIFI setEnterpriseConfigForEapAkaOrEapSimWithApi18",
						" failed on getting mFields value");
				return bret;
			}
			// Writes the EAP type string straight into the private mFields map instead of calling
			// setEapMethod, so the value is stored exactly as passed. If the field is missing or
			// unreadable, this returns false, but the identity, password and cleared entries set
			// above stay applied.
			value_mFields.put("eap", sEAPType);

			bret = true;
		} catch (Exception ex) {
			MNDLog.e("MNDLOG_JAVA_WIFI setEnterpriseConfigForEapAkaOrEapSimWithApi18",
					ex.getMessage());
			ex.printStackTrace();
		}

		return bret;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean setEnterpriseConfigForPeapMschapv2WithApi18(
			WifiConfiguration wifiConfig, String password, String myIdentity,
			String ssid, String subjectMatch)
	{
		boolean bRet = false;
		try {
			final WifiEnterpriseConfig enterpriseConfig = wifiConfig.enterpriseConfig;
			enterpriseConfig.setEapMethod(Eap.PEAP);
			enterpriseConfig.setIdentity(myIdentity);
			enterpriseConfig.setPassword(password);
			enterpriseConfig.setPhase2Method(Phase2.MSCHAPV2);
			// The CA certificate comes from the asset "<ssid lowercased>_ca_pem" and may be null
			// if that asset is not found. A null ssid or subjectMatch throws, and the catch turns
			// that into false.
			X509Certificate cacert = getCertFromAssets(ssid.toLowerCase()
					+ "_ca_pem");
			// The subject match is set only when it is non-empty.
			if (subjectMatch.length() > 0) {
				MNDLog.v("MNDLOG_JAVA_WIFI",
						"setEnterpriseConfigForPeapMschapv2WithApi18: Calling setSubjectMatch()");
				enterpriseConfig.setSubjectMatch(subjectMatch);
			}
			enterpriseConfig.setCaCertificate(cacert);
			enterpriseConfig.setClientKeyEntry(null, null);
			bRet = true;
		} catch (Exception ex) {
			MNDLog.e("MNDLOG_JAVA_WIFI setEnterpriseConfigForPeapMschapv2WithApi18",
					ex.getMessage());
			ex.printStackTrace();
		}

		return bRet;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean setEnterpriseConfigForTtlsPapWithApi18(
			WifiConfiguration wifiConfig, String password, String myIdentity,
			String ssid, String subjectMatch) {
		// Starts true and becomes false only in the catch, which gives the same outcome as the
		// PEAP variant.
		boolean bRet = true;
		try {
			final WifiEnterpriseConfig enterpriseConfig = wifiConfig.enterpriseConfig;
			enterpriseConfig.setEapMethod(Eap.TTLS);
			enterpriseConfig.setIdentity(myIdentity);
			enterpriseConfig.setPassword(password);
			enterpriseConfig.setPhase2Method(Phase2.PAP);
			X509Certificate cacert = getCertFromAssets(ssid.toLowerCase()
					+ "_ca_pem");
			if (subjectMatch.length() > 0) {
				MNDLog.v("MNDLOG_JAVA_WIFI",
						"setEnterpriseConfigForTtlsPapWithApi18: Calling setSubjectMatch()");
				enterpriseConfig.setSubjectMatch(subjectMatch);
			}
			enterpriseConfig.setCaCertificate(cacert);
			enterpriseConfig.setClientKeyEntry(null, null);
		} catch (Exception ex) {
			MNDLog.e("MNDLOG_JAVA_WIFI setEnterpriseConfigForTtlsPapWithApi18",
					ex.getMessage());
			ex.printStackTrace();
			bRet = false;
		}

		return bRet;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean setEnterpriseConfigForEapTlsWithApi18(
			WifiConfiguration wifiConfig, String password, String myIdentity,
			String ssid, String subjectMatch, String sBase64UserPFX) {
		boolean bRet = false;
		try {
			final WifiEnterpriseConfig enterpriseConfig = wifiConfig.enterpriseConfig;
			enterpriseConfig.setEapMethod(Eap.TLS);
			enterpriseConfig.setIdentity(myIdentity);
			enterpriseConfig.setPhase2Method(Phase2.NONE);
			if (!TextUtils.isEmpty(subjectMatch)) {
				MNDLog.v("MNDLOG_JAVA_WIFI",
						"setEnterpriseConfigForEapTlsWithApi18: Calling setSubjectMatch()");
				enterpriseConfig.setSubjectMatch(subjectMatch);
			}
			X509Certificate cacert = getCertFromAssets(ssid.toLowerCase()
					+ "_ca_pem");
			// The subject match and CA certificate are applied before the PFX is checked, so an
			// early false return leaves them set on the configuration.
			enterpriseConfig.setCaCertificate(cacert);

			if (TextUtils.isEmpty(sBase64UserPFX)) {
				MNDLog.w("MNDLOG_JAVA_WIFI",
						"setEnterpriseConfigForEapTlsWithApi18: sBase64UserPFX is null or empty");
				return bRet;
			}
			
			// Base64.decode throws IllegalArgumentException on malformed input, and the outer
			// catch reports that as false.
			InputStream in = new ByteArrayInputStream(Base64.decode(sBase64UserPFX, Base64.DEFAULT));
			if (in == null) {
				MNDLog.w("MNDLOG_JAVA_WIFI",
						"setEnterpriseConfigForEapTlsWithApi18: Failed to create InputStream from sBase64UserPFX");
				return bRet;
			}

			KeyStore pkcs12ks = KeyStore.getInstance("pkcs12");
			if (pkcs12ks == null) {
				MNDLog.w("MNDLOG_JAVA_WIFI",
						"setEnterpriseConfigForEapTlsWithApi18: Failed to get KeyStore instance");
				return bRet;
			}
			pkcs12ks.load(in, password != null ? password.toCharArray() : null);

			Enumeration<String> aliases = pkcs12ks.aliases();
			if (!aliases.hasMoreElements()) {
				MNDLog.w("MNDLOG_JAVA_WIFI",
						"setEnterpriseConfigForEapTlsWithApi18: No aliases found");
				return bRet;
			}

			// Every alias that has both a certificate and a key overwrites the client key entry,
			// so the last matching alias wins. The result is true if at least one key was set and
			// no exception followed.
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				X509Certificate cert = (X509Certificate) pkcs12ks
						.getCertificate(alias);
				if (cert != null) {
					if (SMSIMNDApplication.getFlavor().isFlavorComcastSDK()) {
						X500Principal subjectX500Principal = cert
								.getSubjectX500Principal();
						if (subjectX500Principal != null) {
							String dn = subjectX500Principal.getName();
							MNDLog.d("MNDLOG_JAVA_WIFI",
									"setEnterpriseConfigForEapTlsWithApi18: Subject DN = "
											+ dn);
							X500Name x500name = new X500Name(subjectX500Principal
									.getName("RFC1779"));
							if (x500name != null) {
								// Throws ArrayIndexOutOfBoundsException when the subject has no
								// CN. The catch below turns that into false.
								RDN cn = x500name.getRDNs(BCStyle.CN)[0];
								if (cn != null) {
									MNDLog.d("MNDLOG_JAVA_WIFI",
											"setEnterpriseConfigForEapTlsWithApi18: Subject RDN-CN = "
													+ IETFUtils.valueToString(cn.getFirst()
															.getValue()));
									// Replaces the identity passed in with the first CN of the
									// certificate subject.
									enterpriseConfig.setIdentity(IETFUtils
											.valueToString(cn.getFirst()
													.getValue()));
								}
							}
						}
					}

					PrivateKey key = (PrivateKey) pkcs12ks.getKey(alias,
							password.toCharArray());
					if (key != null) {
						enterpriseConfig.setClientKeyEntry(key, cert);
						bRet = true;
						MNDLog.d("MNDLOG_JAVA_WIFI",
								"setEnterpriseConfigForEapTlsWithApi18: Client key set");
					}
				}
			}
		} catch (Exception ex) {
			MNDLog.e("MNDLOG_JAVA_WIFI", "setEnterpriseConfigForEapTlsWithApi18: "
					+ ex.getMessage());
			ex.printStackTrace();
			bRet = false;
		}

		return bRet;
	}
	
	private boolean hasCACertFile(String path) {
		boolean bRet = false;

		// The asset list is built once, on first call. An IOException leaves it empty, and it is
		// not retried because the list is already non-null.
		if (m_listCACerts == null) {
			m_listCACerts = new ArrayList<String>();

			AssetManager assets = m_service.getResources().getAssets();
			try {
				String[] listAssets = assets.list("");
				for (String assetPath : listAssets) {
					if (assetPath.contains("_ca_pem"))
						m_listCACerts.add(assetPath);
				}
				MNDLog.v("MNDLOG_JAVA_WIFI", "hasCACertFile: m_listCACerts = "
						+ m_listCACerts.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Requires an exact match with the lowercased path plus "_ca_pem".
		if (m_listCACerts.contains(path.toLowerCase() + "_ca_pem"))
			bRet = true;

		MNDLog.v("MNDLOG_JAVA_WIFI", "hasCACertFile: path = " + path
				+ ", bRet = " + bRet);
		return bRet;
	}

	/**
	 * Returns null when neither an asset nor a raw resource can be opened. Parse failures are
	 * thrown to the caller.
	 */
	private X509Certificate getCertFromAssets(String path) throws Exception {
		AssetManager assets = m_service.getResources().getAssets();

		InputStream inputStream = null;
		try {
			inputStream = assets
					.open(path);
		} catch (IOException e) {
			MNDLog.v("MNDLOG_JAVA_WIFI",
					"getCertFromAssets: failed to open from assets.  Trying raw resources");
			try {
				// The raw resource name is the text before the first dot, lowercased. If
				// getIdentifier finds no resource, it returns 0, openRawResource then throws
				// NotFoundException, and the method returns null.
				String[] parts = path.split("\\.");
				inputStream = m_service.getResources().openRawResource(
						m_service
								.getResources()
								.getIdentifier(parts[0].toLowerCase(), "raw",
										m_service.getPackageName()));
			} catch (Resources.NotFoundException nfe) {
				MNDLog.v("MNDLOG_JAVA_WIFI",
						"getCertFromAssets: failed to open from raw resources");
				e.printStackTrace();
				nfe.printStackTrace();
				return null;
			}
		}

		final InputStream caInput = new BufferedInputStream(inputStream);
		CertificateFactory cf = CertificateFactory.getInstance("X509");
		X509Certificate cert = null;
		cert = (X509Certificate) cf.generateCertificate(caInput);
		if (cert != null)
			MNDLog.v("MNDLOG_JAVA_WIFI", "getCertFromAssets: CA cert created: "
					+ cert.toString());
		else
			MNDLog.v("MNDLOG_JAVA_WIFI",
					"getCertFromAssets: Failed to create CA cert");

		return cert;
	}
}
