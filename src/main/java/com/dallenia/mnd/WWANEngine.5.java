package com.dallenia.mnd;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.widget.Toast;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;

/**
 * Cellular (WWAN) connectivity engine. Each OnCommand_ handler fills the response for one command,
 * and the short-named handlers only delegate to their long-named forms. Several handlers read
 * m_service and m_handler without a null check, so both must be set before commands arrive.
 */
public class WWANEngine extends ConnectivityEngine implements DataUsagePolicyEngine.ResultHandler {

	private int m_nCellID;
	int m_nNetworkType;
	int m_PhoneType;
	/**
	 * Boxed Boolean: OnCommand_getpowerlevel unboxes it, so it must be assigned before that
	 * command runs or it throws a NullPointerException.
	 */
	Boolean m_bDeviceDisabled;
	/**
	 * Used as seconds for the disconnect-status check delay: 10 retries posts message 10 after 10
	 * * 1000 = 10000 ms.
	 */
	int m_nStatusRetries;
	/**
	 * Refreshed only when GetMobileDataType returns 1. For other types it keeps its last value,
	 * which is 0 until it is first read.
	 */
	int m_SIMState;

	private BatteryStatus m_BatteryStatus;

	enum MobileDataState {
		UNKNOWN,
		ENABLING,
		ENABLED,
		DISABLING,
		DISABLED
	};

	private MobileDataState m_MobileDataState;

	private ServiceState m_serviceState;

	/**
	 * Reports whether a usable mobile data device exists. On failure it sets devicefound 0 and
	 * error 2129, and queues a CardNotDetected event 2 s later. On success it lists the device and
	 * queues handler message 4.
	 */
	public void OnCommand_detectdevice(ISEvent command, ISEvent response)
	{
		if (m_service == null)
		{
			MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WWANEngine.OnCommand_detectdevice() m_service == null!!!");
			return;
		}

		m_PhoneType		= UtilityFuncs.GetPhoneState( m_service,  "getPhoneType" );
		m_nNetworkType		= UtilityFuncs.GetPhoneState( m_service,  "getNetworkType" );

		Boolean bSIMReady = true;
		if ( 1 == GetMobileDataType(m_service) )
		{
			m_SIMState = UtilityFuncs.GetPhoneState( m_service,  "getSimState" );
			// SIM states 0-4 (unknown, absent, PIN/PUK required, network locked) mean the SIM is not usable
			switch ( m_SIMState )
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					bSIMReady = false;
					break;
				default:
					break;
			}
		}

		// Used only for the log line. When the SIM state was not re-read above, this label can
		// describe an earlier call's SIM state.
		String sSimstate;
		switch ( m_SIMState )
		{
			case 0:
				sSimstate = "SIM_STATE_UNKNOWN";
				break;
			case 1:
				sSimstate = "SIM_STATE_ABSENT";
				break;
			case 2:
				sSimstate = "SIM_STATE_PIN_REQUIRED";
				break;
			case 3:
				sSimstate = "SIM_STATE_PUK_REQUIRED";
				break;
			case 4:
				sSimstate = "SIM_STATE_NETWORK_LOCKED";
				break;
			default:
				sSimstate = "Default Handler:None of the Above";
		}

		// A missing setting yields -1, which is not 0, so an absent "mobile_data" value does not
		// block detection. The same holds for airplane mode, where only 1 blocks it.
		int data_enabled = Settings.Secure.getInt(m_service.getApplicationContext().getContentResolver(), "mobile_data", -1);
		int airplane_mode_enabled = UtilityFuncs.getInstance( m_context ).getSystemSettingValue(Settings.System.AIRPLANE_MODE_ON, -1);

		// Any one of these marks the card as not detected. m_InterfaceName must be non-null here,
		// because length() is called on it.
		if ( 0 == GetMobileDataType(m_service)
				|| 0 == m_InterfaceName.length()
				|| !bSIMReady
				|| data_enabled == 0
				|| airplane_mode_enabled == 1
			)
		{
			String telephonytype = "";
			if ( 0 == GetMobileDataType(m_service))
			{
				telephonytype = "UtilityFuncs.PHONE_TYPE_NONE";
			}
			response.SetInt("devicefound", 0 );
			response.SetError(2129);

			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Sending CardNotDetected (0) due to airplane_mode_enabled = " + airplane_mode_enabled +
				" And data_enabled = " + data_enabled + " telephonytype = " + telephonytype + " sSimstate = " + sSimstate + " m_InterfaceName = " + (m_InterfaceName == null ? "null" : m_InterfaceName) );

			// Raise the CardNotDetected notification explicitly, delayed by 2 seconds
			CSEvent card_not_detected_notification = new CSEvent( ISEvent.SMEvtMessageType.RESPONSE_MSG );
			card_not_detected_notification.SetFromJava();
			card_not_detected_notification.SetModule("smwwan");
			card_not_detected_notification.SetCommand("CardNotDetected");
			card_not_detected_notification.SetError(0);

			SendEventDelayed(card_not_detected_notification, 2000);
		}
		else
		{
			response.SetInt("devicefound", 1);
			response.SetListBegin();

			//Here we set the Android specific information
			response.SetInt("devicetype", GetMobileDataType(m_service) );

			response.SetString("devicename", m_InterfaceName);
			response.SetString("devicekey", Build.DISPLAY );
			response.SetString("devicefriendlyname", Build.PRODUCT );
			response.SetString("devicemanufacturer", Build.MANUFACTURER);
			response.SetString("devicemodel", Build.MODEL);

			// Both keys are pre-set to empty so they are always present. They are overwritten only
			// when READ_PHONE_STATE is granted and a line number is returned.
			response.SetString("devicephonenumber", "" );
			response.SetString("deviceimeiesn", "" );

			boolean readPhoneStatePermission = UtilityFuncs.getInstance( m_context ).isPermissionGranted(Manifest.permission.READ_PHONE_STATE);
			if ( readPhoneStatePermission )
			{
				String phonenumber = UtilityFuncs.ReadPhoneState( m_service,  "getLine1Number" );
				if ( null != phonenumber )
				{
					response.SetString("devicephonenumber", phonenumber );
					// The IMEI/ESN is read only after a non-null phone number. With no line
					// number, deviceimeiesn stays empty even with the permission granted.
					String imeiesn = UtilityFuncs.ReadPhoneState( m_service,  "getDeviceId" );
					response.SetString("deviceimeiesn", imeiesn );
				}
			}

			response.NextItem();
			m_handler.sendEmptyMessage( 4 );
		}
	}

	public void OnCommand_gd(ISEvent command, ISEvent response)
	{
		OnCommand_getcacheddevice(command, response);
	}

	/**
	 * Lighter than detectdevice: it checks only the phone type (0 means none) and skips the SIM,
	 * mobile-data and airplane-mode checks. It queues no handler message.
	 */
	public void OnCommand_getcacheddevice(ISEvent command, ISEvent response) 
	{
		if (m_service == null)
		{
			MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WWANEngine.OnCommand_detectdevice() m_service == null!!!");
			return;
		}

		int phoneType		= UtilityFuncs.GetPhoneState( m_service,  "getPhoneType" );
		if (phoneType == 0)
		{
			response.SetInt("devicefound", 0 );
		}
		else
		{
			response.SetInt("devicefound", 1 );
			response.SetListBegin();

			//Here we set the Android specific information
			response.SetInt("devicetype", phoneType );

			response.SetString("devicename", m_InterfaceName);
			response.SetString("devicekey", Build.DISPLAY );
			response.SetString("devicefriendlyname", Build.PRODUCT );
			response.SetString("devicemanufacturer", Build.MANUFACTURER);
			response.SetString("devicemodel", Build.MODEL);

			response.SetString("devicephonenumber", "" );
			response.SetString("deviceimeiesn", "" );

			boolean readPhoneStatePermission = UtilityFuncs.getInstance( m_context ).isPermissionGranted(Manifest.permission.READ_PHONE_STATE);
			if ( readPhoneStatePermission )
			{
				String phonenumber = UtilityFuncs.ReadPhoneState( m_service,  "getLine1Number" );
				if ( null != phonenumber )
				{
					response.SetString("devicephonenumber", phonenumber );
					String imeiesn = UtilityFuncs.ReadPhoneState( m_service,  "getDeviceId" );
					response.SetString("deviceimeiesn", imeiesn );
				}
			}

			response.NextItem();
		}
	}

	public void OnCommand_o(ISEvent command, ISEvent response)
	{
		OnCommand_selectdevice( command, response);
	}

	public void OnCommand_opendevice(ISEvent command, ISEvent response)
	{
		OnCommand_selectdevice( command, response);
	}

	/**
	 * Uses the same readiness checks as detectdevice. It never sets devicefound: failure sets
	 * error 2129 and a delayed CardNotDetected, and success only queues message 5.
	 */
	public void OnCommand_selectdevice(ISEvent command, ISEvent response)
	{
		if ( m_service == null )
		{	
			MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WWANEngine.OnCommand_selectdevice() m_service == null!!!");
			return;
		}

		MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WWANEngine.OnCommand_selectdevice() ENTER");
		m_PhoneType		= UtilityFuncs.GetPhoneState( m_service,  "getPhoneType" );
		m_nNetworkType		= UtilityFuncs.GetPhoneState( m_service,  "getNetworkType" );

		Boolean bSIMReady = true;
		if ( 1 == GetMobileDataType(m_service) )
		{
			m_SIMState = UtilityFuncs.GetPhoneState( m_service,  "getSimState" );
			// SIM states 0-4 (unknown, absent, PIN/PUK required, network locked) mean the SIM is not usable
			switch ( m_SIMState )
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					bSIMReady = false;
					break;
				default:
					break;
			}
		}

		int data_enabled = Settings.Secure.getInt(m_service.getApplicationContext().getContentResolver(), "mobile_data", -1);
		int airplane_mode_enabled = UtilityFuncs.getInstance( m_context ).getSystemSettingValue(Settings.System.AIRPLANE_MODE_ON, -1);

		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WWANEngine.OnCommand_selectdevice() SIMReady:" + bSIMReady + " ,data_enabled:" + data_enabled);

		if ( 0 == GetMobileDataType(m_service)
				|| 0 == m_InterfaceName.length()
				|| !bSIMReady
				|| data_enabled == 0
				|| airplane_mode_enabled == 1
			)
		{
			response.SetError(2129);

			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WWANEngine.OnCommand_selectdevice() Sending CardNotDetected (1) due to airplane_mode_enabled = " + airplane_mode_enabled +
					" And data_enabled = " + data_enabled);

			// Raise the CardNotDetected notification explicitly, delayed by 2 seconds
			CSEvent card_not_detected_notification = new CSEvent( ISEvent.SMEvtMessageType.RESPONSE_MSG );
			card_not_detected_notification.SetFromJava();
			card_not_detected_notification.SetModule("smwwan");
			card_not_detected_notification.SetCommand("CardNotDetected");
			card_not_detected_notification.SetError(0);

			SendEventDelayed(card_not_detected_notification, 2000);
		}
		else
		{
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WWANEngine.OnCommand_selectdevice() Posting DEVICE_SELECTED with 5s delay");
			// Message 5 is logged as DEVICE_SELECTED and is delivered 5 s after the command
			// returns, not within this response.
			m_handler.sendEmptyMessageDelayed(5, 5000L);
		}
	}

	public void OnCommand_rst(ISEvent command, ISEvent response)
	{
		OnCommand_resetsdk( command, response);
	}

	public void OnCommand_resetsdk(ISEvent command, ISEvent response)
	{
	}

	public void OnCommand_getdiagnosticsdata(ISEvent command, ISEvent response)
	{
		OnCommand_getdevicedata(command, response);
	}

	public void OnCommand_dd(ISEvent command, ISEvent response)
	{
		OnCommand_getdevicedata(command, response);
	}

	public void OnCommand_getdevicedata(ISEvent command, ISEvent response) {
		if ( m_service == null )
		{	
			MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WWANEngine.OnCommand_getdevicedata() m_service == null!!!");
			return;
		}

		int phoneType		= UtilityFuncs.GetPhoneState( m_service,  "getPhoneType" );
		if (phoneType != 0)
		{
			// Battery level is sent as a percentage, or -1 when unavailable
			response.SetInt("BatteryLevel", ( m_BatteryStatus.GetBatteryLevel() >= 0.0 ? (int)Math.round(m_BatteryStatus.GetBatteryLevel() * 100.0) : -1 ) );
			response.SetString("devicekey", Build.DISPLAY );
			response.SetString("devicefriendlyname", Build.PRODUCT );
			response.SetString("devicemanufacturer", Build.MANUFACTURER);
			response.SetString("devicemodel", Build.MODEL);
			response.SetString("devicephonenumber", "" );
			response.SetString("deviceimeiesn", "" );
			response.SetString("DeviceDriver", "1.0");
			response.SetString("HwId", "android_wwan");
			response.SetString("ModemPort", "1");

			boolean readPhoneStatePermission = UtilityFuncs.getInstance( m_context ).isPermissionGranted(Manifest.permission.READ_PHONE_STATE);
			if ( readPhoneStatePermission )
			{
				String phonenumber = UtilityFuncs.ReadPhoneState( m_context,  "getLine1Number" );
				if ( null != phonenumber )
				{
					response.SetString("devicephonenumber", phonenumber );
					String imeiesn = UtilityFuncs.ReadPhoneState( m_context,  "getDeviceId" );
					response.SetString("deviceimeiesn", imeiesn );
				}
			}
			response.NextItem();
		}
	}

	public void OnCommand_getdevicename(ISEvent command, ISEvent response)
	{
		response.SetString("DeviceName", m_InterfaceName);
	}

	public void OnCommand_getadaptername(ISEvent command, ISEvent response)
	{
		response.SetString("AdapterName", m_InterfaceName);
	}

	public void OnCommand_cn(ISEvent command, ISEvent response)
	{
		OnCommand_connect( command, response);
	}

	public void OnCommand_connect(ISEvent command, ISEvent response)
	{
	}

	public void OnCommand_dn(ISEvent command, ISEvent response)
	{			
		OnCommand_disconnect( command, response);
	}

	public void OnCommand_disconnect(ISEvent command, ISEvent response)
	{
		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "OnCommand_disconnect function called." );

		m_service.ToastMessage("WWAN disconnect cmd for 3G", Toast.LENGTH_SHORT, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);


		// Pending connected (9) and disconnected (10) status checks are dropped first, so at most
		// one disconnect check from this call is queued.
		if (m_handler.hasMessages(9))
		{
			MNDLog.i( "MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "OnCommand_disconnect:- Removing  CHECK_CONNECTED_STATUS and hasMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS) is true" );
			m_handler.removeMessages(9);
		}

		if (m_handler.hasMessages(10))
		{
			MNDLog.i( "MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "OnCommand_disconnect:- Removing  CHECK_DISCONNECTED_STATUS and hasMessages(ConnectivityEngine.CHECK_DISCONNECTED_STATUS) is true" );
			m_handler.removeMessages(10);
		}

		// Post polls for rxtx
		if ( null != command )
		{
			PollRxTxBytes(RXTX_POLLING_TRIGGERED_VIA.PENDING_DISCONNECT);
			m_nStatusRetries = 10;
			MNDLog.i( "MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "OnCommand_disconnect:- Posting  CHECK_DISCONNECTED_STATUS(" + m_nStatusRetries * 1000 + ") && '(command != null)' is true" );
			m_handler.sendEmptyMessageDelayed(10, m_nStatusRetries * 1000);
		}
	}

	public void OnCommand_gs(ISEvent command, ISEvent response)
	{
		OnCommand_getstatus( command, response);
	}

	/**
	 * Status values are fixed except CellId. Each call also queues a connectivity-change message 1
	 * s later, so repeated polling queues repeated messages.
	 */
	public void OnCommand_getstatus(ISEvent command, ISEvent response) {
		response.SetBool( "Enabled" , true );
		response.SetBool( "Connected" , false );
		response.SetBool( "RoamingEnabled", false ); 
		response.SetBool( "CircuitDataSupported", false ); //correspond to CSD device,

		// Statistics are reported as 0
		response.SetInt( "ConnectionSpeed" , 0 );
		response.SetInt( "ConnectDuration" , 0 );
		response.SetInt( "BytesReceived" , 0 );
		response.SetInt( "BytesTransmitted" , 0 );
		response.SetInt( "UserRateUplink" , 0 );
		response.SetInt( "UserRateDownlink" , 0 );
		response.SetInt( "ActualRateUplink" , 0 );
		response.SetInt( "ActualRateDownlink" , 0 );

		response.SetInt64( "ExBytesReceived" , 0 );
		response.SetInt64( "ExBytesTransmitted" , 0 );
		response.SetInt64( "ExUserRateUplink" , 0 );
		response.SetInt64( "ExUserRateDownlink" , 0 );
		response.SetInt64( "ExActualRateUplink" , 0 );
		response.SetInt64( "ExActualRateDownlink" , 0 );

		response.SetInt( "CellId", m_nCellID );
		response.SetInt( "RncId", 0 );
		response.SetInt( "CId", 0 );

		// Post a delayed connectivity change message to the handler
		Message _msg2 = new Message();

		Intent intent = new Intent();
		intent.setAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		// Message 0 carries a CONNECTIVITY_ACTION intent in obj, with arg1 set to 1.
		_msg2.what = 0;
		_msg2.obj = intent;
		_msg2.arg1 = 1;
		m_handler.sendMessageDelayed(_msg2,1000);
	}

	public void OnCommand_eb(ISEvent command, ISEvent response)
	{	
		OnCommand_isenabled( command, response);
	}

	public void OnCommand_isenabled(ISEvent command, ISEvent response)
	{
	}

	public void OnCommand_ic(ISEvent command, ISEvent response)
	{
		OnCommand_isconnected( command, response);
	}

	public void OnCommand_isconnected(ISEvent command, ISEvent response)
	{			
	}

	public void OnCommand_hc(ISEvent command, ISEvent response)
	{
		OnCommand_hasinheritedconnect( command, response);
	}

	public void OnCommand_hasinheritedconnect(ISEvent command, ISEvent response)
	{
		response.SetBool( "InheritedConnected", false );
	}

	public void OnCommand_ir(ISEvent command, ISEvent response)
	{
		OnCommand_isroaming( command, response);
	}

	public void OnCommand_isroaming(ISEvent command, ISEvent response)
	{
	}

	public void OnCommand_gcn(ISEvent command, ISEvent response)
	{
		OnCommand_getcarriername( command, response);
	}

	public void OnCommand_getcarriername(ISEvent command, ISEvent response)
	{
		// "-1" is the reply when no name is available. It stays "-1" when the type is not 1 and no
		// ServiceState has been stored.
		String carrierName = "-1";
		if (GetMobileDataType(m_service) == 1)
		{
			carrierName = UtilityFuncs.ReadPhoneState( m_service, "getSimOperatorName" );
			// Both null and empty names fall back to "-1", so the response always carries a
			// non-empty string.
			if (carrierName == null || carrierName.isEmpty())
			{
				MNDLog.e( "MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD_626] UtilityFuncs.getSimOperatorName() returned '" + carrierName + "'; " +
							"this API is not supported by the OEM for this device!" );
				carrierName = "-1";
			}
		}
		else
		{
			if (m_serviceState != null)
			{
				carrierName = m_serviceState.getOperatorAlphaLong();
				if (carrierName == null || carrierName.isEmpty())
				{
					MNDLog.e( "MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD_626] ServiceState.getOperatorAlphaLong() returned '" + carrierName + "'; " +
							"this API is not supported by the OEM for this device!" );
					carrierName = "-1";
				}
			}
		}
		response.SetString("CarrierName", carrierName);
	}

	public void OnCommand_rssi(ISEvent command, ISEvent response)
	{
		OnCommand_getrssi( command, response);
	}

	public void OnCommand_getrssi(ISEvent command, ISEvent response)
	{

	}

	public void OnCommand_gcs(ISEvent command, ISEvent response)
	{
		OnCommand_getconnectstats( command, response);
	}

	public void OnCommand_getconnectstats(ISEvent command, ISEvent response)
	{

	}

	public void OnCommand_gexcs(ISEvent command, ISEvent response)
	{
		OnCommand_getexconnectstats( command, response);
	}

	public void OnCommand_getexconnectstats(ISEvent command, ISEvent response)
	{

	}

	public void OnCommand_gcsd(ISEvent command, ISEvent response)
	{	
		OnCommand_getconnectspeed( command, response);
	}

	public void OnCommand_getconnectspeed(ISEvent command, ISEvent response) {

	}

	public void OnCommand_gp(ISEvent command, ISEvent response)
	{	
		OnCommand_getusrconnprofile( command, response);
	}

	public void OnCommand_getmipprofile(ISEvent command, ISEvent response)
	{
		OnCommand_getusrconnprofile( command, response);
	}

	public void OnCommand_getusrconnprofile(ISEvent command, ISEvent response) {

	}

	public void OnCommand_gpl(ISEvent command, ISEvent response)
	{
		OnCommand_getpowerlevel( command, response);
	}

	/**
	 * Besides answering, this drops any persisted connection session unless mobile data is ENABLED
	 * and the network reports NETWORK_CONNECTED.
	 */
	public void OnCommand_getpowerlevel(ISEvent command, ISEvent response)
	{
		// Power level 1 when the device is disabled, 2 otherwise
		response.SetInt("PowerLevel", m_bDeviceDisabled ? 1 : 2  );
		response.SetInt("Supported", 1 );
		if (m_MobileDataState != MobileDataState.ENABLED || (GetNetworkConnectionState( m_context ) != QoSItem.CONNECTED_STATE.NETWORK_CONNECTED))
		{
			removePersistedConnectionSession();
		}

	}

	public void OnCommand_sp(ISEvent command, ISEvent response)
	{	
		OnCommand_setusrconnprofile( command, response);
	}

	public void OnCommand_setusrconnprofile(ISEvent command, ISEvent response)
	{
		// The profile in the command is not read; the call only queues handler message 8 after 1
		// s.
		m_handler.sendEmptyMessageDelayed( 8, 1000 );

	}

	public void OnCommand_getdevices(ISEvent command, ISEvent response)
	{
		// Always reports exactly one device with fixed field values, none of them read from the
		// phone.
		response.SetInt("devicesfound", 1 );
		response.SetListBegin();

		//Here we set the Android specific information
		response.SetString("devicename", m_InterfaceName);
		response.SetString("get_devices_key", "key" );
		response.SetString("device_friendly_name_param", "android_3g");
		response.SetString("device_manufacturer_name_param", "sprint");
		response.SetString("device_model_name", "EVO");
		response.SetString("IMEIESN", "234234234" );
		response.SetString("PhoneNumber", "1231231234" );
		response.SetString("ComPort", "1" );
		response.SetBool("IsSupported", true );
		response.SetString("Flags", "Supported[YES] RequireProbe[NO] Removed[NO]");
		response.NextItem();
		response.SetCommand("getdevices");
	}

	public void OnCommand_setactivedevice(ISEvent command, ISEvent response)
	{
		response.SetCommand("setactivedevice");
	}

	public void OnCommand_createaccount(ISEvent command, ISEvent response)
	{
		response.SetCommand("createaccount");
	}
}
