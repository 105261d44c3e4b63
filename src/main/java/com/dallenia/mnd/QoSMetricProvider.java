/*
 * Base for QoS metric providers. It holds the per-provider state and runs a worker thread with its
 * own Looper, whose handler takes system broadcasts from SystemActionListener and passes each
 * message to the subclass's HandleSystemNotifications. The constructor starts that worker; Stop
 * marks it finished, unregisters its handler and quits its looper. EvaluateMetric records the
 * requested metric and source technology, and PrepareResponse sends a placeholder response through
 * the event wrapper. Static helpers route connection checks to WWANEngine or WiFiEngine by tech
 * type, and ShouldEvaluateMetricOnProfile joins per-profile or global metric settings with the
 * engine interface's decision.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dallenia.mnd.QoSItem.CONNECTED_STATE;
import com.dallenia.nwd.common.NWDQoSMetricInfo;
import com.dallenia.nwd.common.NWDQoSMetricInfo.NWDQoSMetricResponseCode;
import com.dallenia.nwd.common.NWDQoSMetricInfo.NWDQoSMetricType;
import com.dallenia.nwd.common.NWDQoSMetricInfo.NWDQoSMetricUnit;
import com.dallenia.nwd.common.NWDQoSMetricInfo.NWDQoSProviderOperationMode;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISEvent.SMEvtMessageType;
import com.dallenia.smevent.ISMEventEngineWrapper;

public abstract class QoSMetricProvider extends IQoSMetricProvider 
{
	/**
	 * Only ShouldEvaluateMetricOnProfile logs under this tag; the other messages build their tag
	 * from m_QosProviderTypeDesc.
	 */
	private static final String LOGTAG 
		= "MNDLOG_JAVA_" + QoSMetricProvider.class.getSimpleName();

	/**
	 * The mode is only stored for subclasses to read. The constructor calls this too, so the log
	 * line also appears at construction.
	 */
	public void SetOperationMode(NWDQoSProviderOperationMode mode)
	{
		MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "Executing SetOperationMode as mode = " + mode.name());
		this.m_OperationMode = mode;
		return;
	}	


	public String GetTargetEngine()
	{
		return this.m_sTargetEngine;
	}

	public void SetTargetEngine(String engine)
	{
		MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "Executing SetTargetEngine as " + engine);
		this.m_sTargetEngine = engine;
		return;
	}
	/**
	 * The finished flag is set before the looper quits, so any message still being delivered is
	 * dropped rather than handled. Unregistering stops SystemActionListener from posting to a
	 * handler whose looper is gone. If the worker has not yet created mHandler, only the flag is
	 * set.
	 */
	public void Stop(NWDQoSMetricType metricType )
	{ 
		if( workermessagethread != null )
		{
			MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "Executing workermessagethread.SetFinished()");
			workermessagethread.SetFinished() ; 
			MessageHandler handler = workermessagethread.mHandler;
			if( handler != null )
			{
				SystemActionListener sal = SystemActionListener.getInstance();
				if( sal != null )
				{
					sal.unregisterHandler(handler);
				}
				// The handler was built on the worker thread, so this is the worker's looper;
				// quitting it lets Looper.loop in run return and the thread end.
				handler.getLooper().quit();
			}
		}
		return;
	}

	public abstract void UpdateNetworkState(State status, int nType);
	public abstract void HandleSystemNotifications( Message msg);
	

	/**
	 * Set by EvaluateMetric and read by ShouldEvaluateMetricOnProfile, so that check depends on
	 * EvaluateMetric having run first.
	 */
	NWDQoSMetricType m_MetricType;
	protected NWDQoSMetricInfo m_MetricInfoForQos; 
	@Override
	public boolean EvaluateMetric( NWDQoSMetricInfo metricinfo) 
	{ 
		// A source tech type of -1 (the field's starting value) is only logged as an error; the
		// method still returns true. IsConnectedOrConnecting later passes this tech type on, and
		// -1 yields 0 there.
		this.m_MetricType=metricinfo.m_MetricType; 
		
		this.m_MetricInfoForQos = metricinfo; 
	
		this.m_nQosSourceTechType = metricinfo.m_nSourceTechType;
		if( this.m_nQosSourceTechType == -1 )
		{
			MNDLog.e("MNDLOG_JAVA_QOSProvider", "[MNDPM][EvaluateMetric] m_nQosSourceTechType == " + m_nQosSourceTechType );
		}
		return true; 
	}

	@Override
	public boolean PrepareResponse( NWDQoSMetricType metricType) 
	{
		MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, " :[PrepareResponse] Default response");

		// Every field holds a placeholder: SSID "UNKNOWN", type and unit UNKNOWN, value 0, status
		// true, no SSID/BSSID mismatch, RESPONSECODE_DEFAULT. Enums are sent as ordinals, so the
		// receiver must share the same enum order.
		CSEvent response = new CSEvent( SMEvtMessageType.RESPONSE_MSG);	
		response.SetFromJava();
		response.SetModule( "smqosmetric" );
		response.SetCommand( NWDQoSMetricInfo.QOS_METRIC_EXECUTED_NOTIFICATION);
		response.SetString( NWDQoSMetricInfo.QOS_METRIC_INFO_SSID, "UNKNOWN"); 
		response.SetInt( NWDQoSMetricInfo.QOS_METRIC_TYPE, NWDQoSMetricType.UNKNOWN.ordinal() );
		response.SetInt( NWDQoSMetricInfo.QOS_METRIC_VALUE, 0 ); 
		response.SetInt( NWDQoSMetricInfo.QOS_METRIC_UNIT, NWDQoSMetricUnit.UNKNOWN.ordinal());
		response.SetBool( NWDQoSMetricInfo.QOS_METRIC_EXECUTION_STATUS, true ); 
		response.SetBool( NWDQoSMetricInfo.QOS_METRIC_SSID_BSSID_MISMATCH, false ); 
		response.SetInt( NWDQoSMetricInfo.QOS_METRIC_RESPONSE_CODE, NWDQoSMetricResponseCode.RESPONSECODE_DEFAULT.ordinal() );

		response.SetError( 0 );
		SendAMessage(response);
		return true; 
	}
	/**
	 * With no wrapper, the event is dropped without a log entry.
	 */
	public void SendAMessage(ISEvent command )
	{
		if( m_Wrapper != null ) 
		{
			m_Wrapper.SendMessage( command);
		}

	}
	/**
	 * Returns 30 for the success, DHCP and default codes listed, and 0 for any other code. For
	 * example, RESPONSECODE_DHCP_TIMED_OUT gives 30.
	 */
	protected int GetTTLForTheNWDQoSMetricResponseCode(	NWDQoSMetricResponseCode responsecode  )
	{
		int nTTL=0;
		switch( responsecode) 
		{
			case RESPONSECODE_SUCCESS:
			case RESPONSECODE_DHCP_TIMED_OUT:
			case  RESPONSECODE_DHCP_REQUEST_GREATER_THAN_SET_THRESHOLD:
			case   RESPONSECODE_DHCP_REQUEST_LESS_THAN_SET_THRESHOLD:
			case  RESPONSECODE_DHCP_IP_INVALID:
			case RESPONSECODE_DHCP_GATEWAYIP_INVALID:
			case RESPONSECODE_DHCP_DNS_INVALID:
			case RESPONSECODE_DHCP_LEASE_DURATION_INVALID:
			case  RESPONSECODE_DHCP_INFO_INVALID:
			case RESPONSECODE_DEFAULT:
				nTTL=30;
				break;
		}
		return nTTL;
	}
	/**
	 * The instance forms differ only in arguments: IsConnected takes the tech type from the
	 * caller, while IsConnectedOrConnecting also accepts a connecting state and uses this
	 * provider's m_nQosSourceTechType.
	 */
	public int IsConnected( MNDService mndService,int nTechType ) { return QoSMetricProvider.IsConnected( false, mndService,nTechType ); }
	public int IsConnectedOrConnecting(MNDService mndService ) { return QoSMetricProvider.IsConnected( true, mndService,this.m_nQosSourceTechType );  }

	// nTechType: 0 = mobile (WWAN), 1 = Wi-Fi
	public static int IsConnected( Boolean bOrConnecting, MNDService mndService, int nTechType )
	{
		MNDLog.d("MNDLOG_JAVA_QOSProvider", "[QoS_Tracking][IsConnected]  ENTER  bOrConnecting:" + bOrConnecting + ",nTechType:" + nTechType );
		// 0 means not connected and is also returned for an invalid tech type. The mobile boolean
		// becomes 1 or 0, and WiFiEngine's int is returned unchanged.
		int nResult = 0;
		if( nTechType == 0 )
		{
			nResult = (WWANEngine.IsMobileConnected( bOrConnecting, mndService ) ) ? 1 : 0;
		}
		else if( nTechType == 1 )
		{
			nResult = WiFiEngine.IsConnected(bOrConnecting, mndService);
		}
		else
		{
			MNDLog.e("MNDLOG_JAVA_QOSProvider", "[QoS_Tracking][IsConnected]  ENTER  bOrConnecting:" + bOrConnecting + ",Invalid nTechType:" + nTechType);
		}
		MNDLog.d("MNDLOG_JAVA_QOSProvider", "[QoS_Tracking][IsConnected]  EXIT:nTechType:" + nTechType + ",nResult:" + nResult);
		return nResult;
	}
	public static  CONNECTED_STATE IsNetworkConnected(Context context, String target,String bssid, int nTechType )
	{
		// The target and bssid are used only on the Wi-Fi branch. A tech type that is neither 0
		// nor 1 returns NETWORK_CONNECTED_STATE_UNKNOWN.
		CONNECTED_STATE state = CONNECTED_STATE.NETWORK_CONNECTED_STATE_UNKNOWN;
		
		MNDLog.d("MNDLOG_JAVA_QOSProvider", "[QoS_Tracking][IsNetworkConnected]  ENTER nTechType:" + nTechType );
		if( nTechType == 0 )
		{
			state =  WWANEngine.GetNetworkConnectionState(context) ;
		}
		else if(  nTechType == 1 )
		{
			state =  WiFiEngine.GetNetworkConnectionState(context,target,bssid);
		}
		else
		{
			MNDLog.e("MNDLOG_JAVA_QOSProvider", "[QoS_Tracking][IsNetworkConnected]  ENTER Invalid nTechType:" + nTechType );
		}
		MNDLog.d("MNDLOG_JAVA_QOSProvider", "[QoS_Tracking][IsNetworkConnected]  EXIT:nTechType:" + nTechType + ", state:"+state );
		return state;
	}
	QoSMetricProvider( MNDService service, Context context, String sType ,ISMEventEngineWrapper wrapper, NWDQoSProviderOperationMode mode, QoSEngineInterface qoSEngineInterface)
	{
		// The type description is assigned first because SetOperationMode logs with it.
		// ClearFinished runs before start so that run enters the looper branch. The thread starts
		// last, after the fields its messages may touch are set.
		this.m_QosProviderTypeDesc = sType; 
		this.m_Service = service;
		this.m_Context = context; 	
		mEngineInterface = qoSEngineInterface;

		SetOperationMode( mode);
		this.m_NetworkDetailedState = DetailedState.DISCONNECTED;
		this.m_NetworkState = State.DISCONNECTED;
		this.m_ResponseRequired = false;
		this.m_Wrapper = wrapper;
		this.workermessagethread = new HandleMessageWorker(); 
		this.workermessagethread.ClearFinished();
		this.workermessagethread.start();

	}

	/**
	 * One worker per provider; Stop reaches its handler through this field.
	 */
	protected  HandleMessageWorker workermessagethread;
	protected String m_QosProviderTypeDesc = "QOSProvider";
	protected MNDService m_Service;
	protected Context m_Context; 
	protected DetailedState m_NetworkDetailedState;
	protected State m_NetworkState;
	protected boolean m_ResponseRequired;
	protected String m_sTargetEngine = "smqosmetric";
	protected int m_nQosSourceTechType = -1;
	protected NWDQoSProviderOperationMode m_OperationMode;
	protected WifiInfo m_QosWifiInfo;
	protected QoSEngineInterface mEngineInterface;
	ISMEventEngineWrapper m_Wrapper;

	/**
	 * Supplied to the constructor. It makes the final call in ShouldEvaluateMetricOnProfile once
	 * the metric is known to be enabled.
	 */
	interface QoSEngineInterface {
		boolean ShouldQoSRunOnProfile( String ssid, String bssid, WiFiProfilePolicyData profilePolicyData);
	}


	/**
	 * Created inside run after Looper.prepare, so the no-argument Handler constructor binds it to
	 * the worker's looper. Without a listener it neither registers nor queues message 102.
	 */
	class MessageHandler extends Handler 
	{
		public MessageHandler()
		{
			SystemActionListener sal = SystemActionListener.getInstance();
			if( sal != null )
			{
				// Register for broadcast actions and post message 102 after one second
				sal.registerHandler(this, 0);
				this.sendEmptyMessageDelayed(102, 1000L );
			}
			else
			{
				MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "MessageHandler could not register ACTION_BROADCAST handler, m_sal == null");
			}
		}
	}


	class HandleMessageWorker extends Thread 
	{
		/**
		 * Volatile so that Stop, on another thread, sees the handler that the worker thread
		 * assigns.
		 */
		public volatile MessageHandler mHandler;

		/**
		 * Set by Stop and read on the worker thread in run and in each handleMessage.
		 */
		protected Boolean m_bFinshed = false;
		public void SetFinished() {  this.m_bFinshed = true; }
		public void ClearFinished() {  this.m_bFinshed = false; }
		public void run() 
		{
			Thread.currentThread().setName("QoS Metric Provider Thread");
			// If Stop ran before the thread got here, no looper is prepared and the thread simply
			// ends.
			if( this.m_bFinshed == false )
			{
				MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[Worker] Executing Looper.Prepare");
				Looper.prepare();
				this.mHandler = new MessageHandler() 
				{	
					@Override
					public void handleMessage(Message msg) 
					{
						// Stop sets this flag and quits the looper; any message still delivered
						// before the looper ends is logged and dropped instead of handled.
						if( m_bFinshed == false )
						{
							HandleSystemNotifications( msg );
							// Handler's default handleMessage does nothing, so the subclass
							// callback does all the work.
							super.handleMessage(msg);
						}
						else
						{
							MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[Worker] Skipping Executing HandleSystemNotifications as m_bFinshed = " + m_bFinshed );
						}
					}
				};

				// Blocks, dispatching messages, until Stop quits this looper.
				Looper.loop();
			}
			else
			{
				MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[Worker] Skipping Executing Looper.Prepare as m_bFinshed = " + m_bFinshed);
			}
		}		
	}


	/**
	 * If the SSID's profile overrides the global settings, the profile's entry for m_MetricType
	 * decides; otherwise QoSMetricEngine's global entry does. A missing or disabled entry returns
	 * false without asking the interface. For example, if a profile exists but does not override
	 * and the global metric is enabled, the interface decides and receives that profile data,
	 * which may be null.
	 */
	boolean ShouldEvaluateMetricOnProfile(String ssid, String bssid) {
		WiFiEngine wifiengine = (WiFiEngine)m_Service.mnd_proxy.m_wifieng;
		WiFiProfilePolicyData profilePolicyData = wifiengine.GetProfilePolicyData(ssid);
		NWDQoSMetricInfo metricInfo;
		if ((profilePolicyData != null) && (profilePolicyData.areGlobalQoSSettingsOverriden())) {
			metricInfo = profilePolicyData.getMetricinfo(m_MetricType);
			if ((metricInfo == null) || (metricInfo.m_bEnabled == false)) {
				MNDLog.v(LOGTAG, "ShouldEvaluateMetricOnProfile(), Metric " + m_MetricType + " is disabled for SSID " + ssid);
				return false;
			}
		} else {
			metricInfo = QoSMetricEngine.getQoSMetricInfo(m_MetricType);
			if ((metricInfo == null) || (metricInfo.m_bEnabled == false)) {
				MNDLog.v(LOGTAG, "ShouldEvaluateMetricOnProfile(), Metric " + m_MetricType + " is disabled globally.");
				return false;
			}
		}
		return mEngineInterface.ShouldQoSRunOnProfile(ssid, bssid, profilePolicyData);
	}

}
