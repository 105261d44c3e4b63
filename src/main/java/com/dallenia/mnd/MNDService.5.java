package com.dallenia.mnd;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UserCredentials;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

public class MNDService extends Service  {
	MNDProxy			mnd_proxy;

	Messenger 						mMessenger = null;


	public Boolean					m_bCDMAAutomationBroadcastEnabled = false;


	// Handles automation API broadcasts; result code 0 means success, 4 means not ready
	public void HandleAutomationAPIBroadcastIntent(final ServiceManagerSecure ThisServiceManagerSecure, Context context, Intent ThisIntent)
	{

		String strActionString = ThisIntent.getAction();

		if (strActionString == null) {
			MNDLog.v("MNDLOG_JAVA_SERVICE", "Datausage_Tracking:- ENTER HandleAutomationAPIBroadcastIntent onReceive . Intent = null ");
			return;
		}
		MNDLog.v("MNDLOG_JAVA_SERVICE", "Datausage_Tracking:- ENTER ServiceManager HandleAutomationAPIBroadcastIntent . Intent = " + strActionString);
		switch (strActionString) {
			case "SIMULATION_UNREGISTER_FOR_DATA_USAGE_NOTIFICATIONS":
				ToastMessage("Rcvd (Sim)UNREGISTER_FOR_DATA_USAGE_NOTIFICATIONS", MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
				MNDLog.v("MNDLOG_JAVA_SERVICE", "Datausage_Tracking:- NWD service running, Handling SIMULATION_UNREGISTER_FOR_DATA_USAGE_NOTIFICATIONS");
				if ((mnd_proxy != null) && mnd_proxy.m_datausagePolicyEngine != null) {
					String sSubscriberId = ThisIntent.getStringExtra("subscriber_id");
				    boolean bClearData = ThisIntent.getBooleanExtra("clear_cached_data", false);

					mnd_proxy.m_datausagePolicyEngine.UpdatePolicyServerSettingsForUnRegistration(bClearData, this, sSubscriberId);

					ThisServiceManagerSecure.setResultCode(0);
				}
				else {
					ThisServiceManagerSecure.setResultCode(4);
				}
				ThisServiceManagerSecure.abortBroadcast();
				break;
			case "SIMULATION_REGISTER_FOR_DATA_USAGE_NOTIFICATIONS":
				ToastMessage("Rcvd (Sim)REGISTER_FOR_DATA_USAGE_NOTIFICATIONS", MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
				MNDLog.v("MNDLOG_JAVA_SERVICE", "Datausage_Tracking:- NWD service running, Handling SIMULATION_REGISTER_FOR_DATA_USAGE_NOTIFICATIONS");

				if ((mnd_proxy != null) && mnd_proxy.m_datausagePolicyEngine != null) {
					double MaximumAllowedDataUsageLimit = ThisIntent.getLongExtra("maximum_data_usage_allowed_monthly", 0);
					double MinimumRequiredDataUsageLimit = ThisIntent.getLongExtra("minimum_data_usage_required_monthly", 0);
					int nMaximumAllowedDaystohitMinimumRequiredDataUsageLimit = ThisIntent.getIntExtra("minimum_days_required_monthly ", 0);
					int nStartBillingDateOftheMonth = ThisIntent.getIntExtra("start_day_of_billing", 0);
					String sSubscriberId = ThisIntent.getStringExtra("subscriber_id");
					Intent replyTo = (Intent) ThisIntent.getParcelableExtra("reply_to");

					MNDLog.v("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:- Executing (AutomationAPI)  DataUsagePolicyEngine::UpdatePolicyServerSettingsForRegistration");

					mnd_proxy.m_datausagePolicyEngine.UpdatePolicyServerSettingsForRegistration(MaximumAllowedDataUsageLimit, MinimumRequiredDataUsageLimit, nMaximumAllowedDaystohitMinimumRequiredDataUsageLimit, nStartBillingDateOftheMonth, this, replyTo, sSubscriberId);

					ThisServiceManagerSecure.setResultCode(0);
				}
				else {
					ThisServiceManagerSecure.setResultCode(4);
				}
				ThisServiceManagerSecure.abortBroadcast();
				break;
			case "RESET_CAPTIVE_PORTAL_CREDENTIALS":
				if ((mnd_proxy == null) || (mnd_proxy.m_wifieng == null))
					MNDLog.v("MNDLOG_JAVA_SERVICE", "Unable to call ClearHotspotDatabase since mnd_proxy or m_wifieng are null");
				else
					((WiFiEngine) mnd_proxy.m_wifieng).ClearHotspotDatabase();
				break;
			case "RESTART_SERVICE":
				Message msg = Message.obtain(null, 5, 0, 0);
				try {
					mMessenger.send(msg);
				} catch (RemoteException e) {
					MNDLog.e("MNDLOG_JAVA_SERVICE", "RemoteException: " + e.getMessage());
				}

				// The pending restart is set before the service is stopped
				SetPendingServiceRestart();

				Intent serviceIntent = new Intent();
				serviceIntent.setComponent(new ComponentName(getPackageName(), MNDService.class.getName()));
				serviceIntent.setAction(MNDService.class.getName());
				MNDLog.v("MNDLOG_JAVA_SERVICE", "HandleAutomationAPIBroadcastIntent(): Executing context.stopService(serviceIntent), for automation RESTART_SERVICE action");
				stopService(serviceIntent);
				break;
			case "CLEAR_DATA_AND_STOP":
				msg = Message.obtain(null, 5, 0, 0);
				try {
					mMessenger.send(msg);
				} catch (RemoteException e) {
					MNDLog.e("MNDLOG_JAVA_SERVICE", "RemoteException: " + e.getMessage());
				}

				if (mnd_proxy != null) {
					SMSIMNDApplication.getInstance().setString("clearAppData", "true");

					serviceIntent = new Intent();

					serviceIntent.setComponent(new ComponentName(getPackageName(), MNDService.class.getName()));
					serviceIntent.setAction(MNDService.class.getName());
					MNDLog.v("MNDLOG_JAVA_SERVICE", "HandleAutomationAPIBroadcastIntent(): Executing context.stopService(serviceIntent) due to CLEAR_DATA_AND_STOP intent");
					stopService(serviceIntent);
				} else
					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;
			case "DECRYPT_EVENTS_LOG_FILE":
				MNDLog.v("MNDLOG_JAVA_SERVICE", "decryptFile");
				if (mnd_proxy != null)
					mnd_proxy.sendDecryptRequest();
				else
					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;
			case "COPY_BOINGO_DB_FILE":
				MNDLog.v("MNDLOG_JAVA_SERVICE", "copyBoingoDB");
				if (mnd_proxy != null)
					mnd_proxy.sendBoingoDBCopyRequest();
				else
					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;
			case "COPY_NETWORKS_DB_FILE":
				MNDLog.v("MNDLOG_JAVA_SERVICE", "copyNetworksDB");
				if (mnd_proxy != null)
					mnd_proxy.sendNetworksCopyRequest();
				else
					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;
			case "BATTERY_CHANGE":
				if (mnd_proxy != null)
					SystemActionListener.getInstance().SimulatedBatteryStatus(ThisIntent);
				else
					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;
			case "com.dallenia.netwise.REQUEST_POLICY_SETTINGS_FOR_WIFI":
				if (mnd_proxy != null)
					mnd_proxy.handleActionRequestPolicySettingsForWiFi();
				break;
			case "THROW_NULL_POINTER_EXCEPTION":
				// Deliberately raises a NullPointerException for automation testing
				MNDLog.v("MNDLOG_JAVA_SERVICE", "Unable to call ClearHotspotDatabase since mnd_proxy or m_wifieng are null");
				mnd_proxy = null;
				boolean bPolicyPushed = mnd_proxy.bPolicyPushed;
				break;

			case "GET_BSID_LIST":
				Bundle b = new Bundle();
				if (mnd_proxy != null) {
					if (mnd_proxy.m_policysettingseng.ArePolicySettingsReady()) {
						RadioPolicyListManager lm = RadioPolicyListManager.GetInstance();
						if (lm.GetPolicySettings(b)) {
							ThisServiceManagerSecure.setResultExtras(b);
							ThisServiceManagerSecure.setResultCode(0);
						} else
							ThisServiceManagerSecure.setResultCode(4);
					} else
						ThisServiceManagerSecure.setResultCode(4);
				} else
					ThisServiceManagerSecure.setResultCode(4);
				ThisServiceManagerSecure.abortBroadcast();
				break;

			case "NEW_BSID":
				if (mnd_proxy != null) {
					MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[CELL_LOCATION_CHANGED][SimulatedBSID] -executing mnd_proxy.m_radioPolicyEngine.SimulatedBSID");
					mnd_proxy.m_radioPolicyEngine.SimulatedBSID(ThisIntent.getIntExtra("BSID", -1), ThisIntent.getIntExtra("SID", -1), ThisIntent.getIntExtra("NID", -1));
					mnd_proxy.m_wifiProximityManager.SimulatedBSID(ThisIntent.getIntExtra("BSID", -1), ThisIntent.getIntExtra("SID", -1), ThisIntent.getIntExtra("NID", -1));
					((WWANEngine) mnd_proxy.m_wwaneng).SimulatedBSID(ThisIntent.getIntExtra("BSID", -1), ThisIntent.getIntExtra("SID", -1), ThisIntent.getIntExtra("NID", -1));
				} else
					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;

			case "MOBILITY_CHANGE":
				if (mnd_proxy != null)
					mnd_proxy.SimulatedMobility(ThisIntent.getIntExtra("mode", -1));
				else
					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;

			case "ROAMING_CHANGE":
				if (mnd_proxy != null)
					mnd_proxy.SimulatedRoaming(ThisIntent.getIntExtra("mode", -1));
				else
					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;

			case "GET_MOBILITY_STATE":
				Bundle b2 = new Bundle();
				if (mnd_proxy != null) {
					b2.putString("mobility_state", mnd_proxy.getMobilityState().toString());
					ThisServiceManagerSecure.setResultExtras(b2);
					ThisServiceManagerSecure.setResultCode(0);
				} else
					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;

			case "GET_MCCMNC_LIST":
				if (mnd_proxy != null) {
					Bundle b3 = new Bundle();
					if (mnd_proxy.m_policysettingseng.ArePolicySettingsReady()) {
						mnd_proxy.m_policysettingseng.ifrpolicylistmanager.GetHomeNetworkMCCMNC(b3);
						ThisServiceManagerSecure.setResultExtras(b3);
						ThisServiceManagerSecure.setResultCode(0);
					} else {
						ThisServiceManagerSecure.setResultCode(4);
					}
				} else

					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;

			case "NEW_MCCMNC":
				if (mnd_proxy != null)
					mnd_proxy.m_ifrPolicyEngine.SimulatedMCCMNC(ThisIntent.getStringExtra("MCCMNC"));
				else
					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;

			case "GET_CREDENTIALS":
				if (mnd_proxy != null) {
					NetWiseCredentialProvider thisCredProvider = mnd_proxy.getCredentialProvider();
					if (thisCredProvider != null) {

						int mode = ThisIntent.getIntExtra("mode", 0);
						UserCredentials uc = null;
						if (mode == 0) {
							uc = thisCredProvider.retrieveUserCredentials(NetWiseConstants.CredentialType.CR_SPRINT_PARTNER_BOINGO);
						} else if (mode == 1) {
							uc = thisCredProvider.retrieveUserCredentials(NetWiseConstants.CredentialType.CR_SPRINT_PEAP_MSCHAPV2);
						}

						Bundle b4 = new Bundle();
						if (uc != null) {
							b4.putString("username", uc.getUserID());
							b4.putString("password", uc.getPassword());

							uc.clearPassword();
						}
						ThisServiceManagerSecure.setResultExtras(b4);
						ThisServiceManagerSecure.setResultCode(0);
					} else
						ThisServiceManagerSecure.setResultCode(4);
				} else
					ThisServiceManagerSecure.setResultCode(4);
				ThisServiceManagerSecure.abortBroadcast();
				break;

			case "SET_CREDENTIALS":
				if (mnd_proxy != null) {
					NetWiseCredentialProvider thisCredProvider = mnd_proxy.getCredentialProvider();
					if (thisCredProvider != null) {

						NetWiseConstants.CredentialType nCredentialType;
						int mode = ThisIntent.getIntExtra("mode", 0);
						if (mode == 0) {
							nCredentialType = NetWiseConstants.CredentialType.CR_SPRINT_PARTNER_BOINGO;
						} else {
							nCredentialType = NetWiseConstants.CredentialType.CR_SPRINT_PEAP_MSCHAPV2;
						}

						UserCredentials uc = new UserCredentials(ThisIntent.getStringExtra("username"), UtilityFuncs.getBytes(ThisIntent.getStringExtra("password")), null, nCredentialType);

						thisCredProvider.persistUserCredentials(uc);

						uc.clearPassword();

						ThisServiceManagerSecure.setResultCode(0);
					} else
						ThisServiceManagerSecure.setResultCode(4);
				} else
					ThisServiceManagerSecure.setResultCode(4);
				ThisServiceManagerSecure.abortBroadcast();
				break;

			case "GET_BLACKLIST_AP_LIST":
				if (mnd_proxy != null) {
					mnd_proxy.SendBlacklistAPListIntent();
				}
				ThisServiceManagerSecure.setResultCode(4);
				ThisServiceManagerSecure.abortBroadcast();
				break;

			case "GET_BUILD_INFO":
				try {
					PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, PackageManager.GET_META_DATA);

					Bundle b4 = new Bundle();
					b4.putBoolean("isDebugBuild", ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));
					ThisServiceManagerSecure.setResultExtras(b4);
				} catch (PackageManager.NameNotFoundException e) {
					MNDLog.e("MNDLOG_JAVA_SERVICE", "NameNotFoundException: " + e.getMessage());
				}
				ThisServiceManagerSecure.setResultCode(0);
				break;


			case "com.dallenia.mnd.action.SERVICE_STATUS":
				MNDLog.v("MNDLOG_JAVA_SERVICE", "NWD service status queried");
				Bundle b5 = new Bundle();
				NetWiseConstants.ServiceState sState = NetWiseConstants.ServiceState.UNKNOWN;

				b5.putInt("com.dallenia.mnd.NWD_SDK_API_SERVICE_STATUS", SMSIMNDApplication.getInstance().getServiceState().ordinal());
				ThisServiceManagerSecure.setResultExtras(b5);
				ThisServiceManagerSecure.setResultCode(0);
				break;

			case "ENABLE_CDMA_AUTH_BROADCAST":
				MNDLog.v("MNDLOG_JAVA_SERVICE", "NWD service running, Handling ENABLE_CDMA_AUTH_BROADCAST");
				m_bCDMAAutomationBroadcastEnabled = true;
				break;
			case "DISABLE_CDMA_AUTH_BROADCAST":
				MNDLog.v("MNDLOG_JAVA_SERVICE", "NWD service running, Handling DISABLE_CDMA_AUTH_BROADCAST");
				m_bCDMAAutomationBroadcastEnabled = false;
				break;
			default:
				break;
		}

	}
}
