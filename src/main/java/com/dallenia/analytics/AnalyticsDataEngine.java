/*
 * Abstract base for analytics engines that turn network, roaming, throughput, screen and similar
 * updates into events. Subclasses implement the Update methods and HandleMessage; QueueUpdates
 * posts a Message to a Handler, which calls back into HandleMessage on that Handler's thread. Byte
 * counters are kept under a lock shared by every instance: AccumulateRxTxDelta adds each change
 * since the previous reading into a running total, which GetRxTxDelta reads and ResetDelta clears.
 * Events reach the wrapper through SendEventToTitan only while m_bStopped is false.
 */
package com.dallenia.analytics;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.ServiceState;

import com.dallenia.analytics.Data.RxTxData;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISMEventEngineWrapper;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

public abstract class AnalyticsDataEngine {
	
	int m_ConnectivityEngineType;
	String m_ConnectivityEngineTypeDesc ="";
	protected Context m_context = null;
	RxTxData m_RxTxPolled;
	RxTxData m_AccumulatedRxTx;
	String m_AnalyticsEngineTypeDesc;
	/**
	 * Starts true, so SendEventToTitan drops every event until a subclass sets it to false.
	 */
	protected Boolean m_bStopped = true;
	/**
	 * False until the first reading arrives, so that reading only sets the baseline and adds
	 * nothing to the total.
	 */
	private Boolean m_bAccumulatedRxTxInitialized = false;

	public static long GenerateUUID(int nTechID, int nEventID)
	{
		long analyticsSessionID = 0;
		
		Calendar cal = Calendar.getInstance();
		Date dateVal = cal.getTime();
		long tv_sec = dateVal.getTime()/1000;
		
		// Shifts are int-sized and << binds tighter than &, so the event part is (|event| << 20)
		// masked to 31 bits. Example: tech 1, event 3, tv_sec 1000 gives 1000 ^ 0x300000 ^
		// 0x10000000 = 271582184. A tech ID of 8 or more overflows the int shift, and a negative
		// result is sign-extended into the upper long bits.
		analyticsSessionID = tv_sec ^ (Math.abs(nEventID) << 20 & 0x7FFFFFFF) ^ (Math.abs(nTechID) << 28) ;
		MNDLog.v("MNDLOG_JAVA_Analytics_Tracking", "AnalyticsDataEngine:" + "GenerateUUID." +
								    		    	" analyticsSessionID == " + analyticsSessionID + 
								    		    	" input 1 nTechID == " + nTechID +  						    		    	
								    		    	" input 2 nEventID == " + nEventID + 
								    		    	" input 3 tv_sec == " + tv_sec
								    		    	);		    		    	
		return analyticsSessionID;
	}
	
	public abstract void UpdateNetworkState(NetworkInfo.State state, int networkType);
	public abstract void UpdateRxTxPolledData(long newRxData, long newTxData);
	public abstract void UpdateRoamingState(int nRoaming);
	public abstract void UpdateThroughputState(int state);
	public abstract void UpdateForegroundApp(String packageName);
	public abstract void UpdateInterfaceState(int interfaceType, int intefaceState);
	public abstract void UpdateServiceState(ServiceState ServiceState);	
	public abstract void UpdateSALEvents(Message msg);
	/**
	 * Static, so one lock guards the counters of all engine instances.
	 */
	static final Object m_RxTxLock = new Object();
	
	static final int SERVICE_LEVEL_STATE_EVENT = 1;
	static final int NETWORK_STATE_EVENT = 2;
	static final int ROAMING_INDICATOR_STATE_EVENT = 3;
	static final int RXTX_DATA_EVENT = 4;
	public static final int SAL_DATA_EVENT = 5;
	static final int THROUGHPUT_THRESHOLD_STATE_EVENT = 6;
	public static final int IFR_STATE_EVENT = 7;
	static final int SEND_EVENT = 8;
	static final int FOREGROUND_APP_STATE_EVENT = 9;
	static final int INTERFACE_STATE_EVENT = 10;
	static final int MCCMNC_STATE_EVENT = 11;
	static final int WWANENGINE_INITIALIZED_EVENT = 12;
	static final int SCREEN_STATE_EVENT = 13;
	static final int FOREGROUND_APP_DATA_EVENT = 14;	
	static final int CAPTIVE_PORTAL_EVENT = 15;
	
	// Cached state names
	static final String IFR_STATE_CACHED				 = "ifr";
	static final String IFR_SESSIONID_CACHED			 = "ifrsessionid";
	static final String IFR_SESSIONID2_CACHED		 = "ifrsessionid2";

	protected MessageHandler m_handler = null;
	ISMEventEngineWrapper m_wrapper = null;

	/**
	 * Holds the engine through a WeakReference so that queued messages do not keep it alive; once
	 * the engine is collected, its messages are ignored.
	 */
	static class MessageHandler extends Handler
	{
		private WeakReference<AnalyticsDataEngine> m_DataEngineRef = null;
		MessageHandler(AnalyticsDataEngine dataEngine)
		{
			m_DataEngineRef = new WeakReference<AnalyticsDataEngine>(dataEngine);
		}


		@Override
		public void handleMessage(Message msg)
		{
			AnalyticsDataEngine dataEngine = m_DataEngineRef.get();
			if (dataEngine != null)
			{
				dataEngine.HandleMessage(msg);			
			}
			super.handleMessage(msg);
		}	
	}

	AnalyticsDataEngine(){
		// Handler's no-argument constructor binds to the calling thread's Looper, so engines must
		// be constructed on a thread that has one.
		m_handler = new MessageHandler(this);
	}

	protected abstract void HandleMessage(Message msg);
	
	void SendEventToTitan( CSEvent message ){
		
		if (! m_bStopped)
		{		
			if (null == m_wrapper){
				MNDLog.e("MNDLOG_JAVA_" + m_AnalyticsEngineTypeDesc, GetDebugLogTrackingString() + "::SendEventToTitan" + " Sending SMEvent: Failed to get ISMEventEngineWrapper!");
			}
			else {
				m_wrapper.SendMessage( message);
			}
		}
	}
	
	RxTxData GetRxTxDelta()
	{
		synchronized (m_RxTxLock)
		{
			// Returns the accumulator object itself, not a snapshot.
			return m_AccumulatedRxTx;
		}
	}

	/**
	 * Neither RxTx field is assigned in this class, so a subclass must create both before the
	 * first call.
	 */
	void AccumulateRxTxDelta( RxTxData newRxTx )
	{
		synchronized (m_RxTxLock)
		{		
			if (false == m_bAccumulatedRxTxInitialized)
			{
				m_bAccumulatedRxTxInitialized = true;
			}
			else 
			{
				m_AccumulatedRxTx.Add(m_RxTxPolled.Delta(newRxTx));
			}
	
			// Storing the new reading as the baseline makes the next call add only the change
			// since this one.
			m_RxTxPolled.Copy(newRxTx);
		}
	}

	void ResetDelta( )
	{
		synchronized (m_RxTxLock)
		{
			// Clears only the total; the baseline stays, so accumulation carries on from the last
			// reading.
			m_AccumulatedRxTx.Reset();	
		}
	}

	void QueueUpdates( Message msg )
	{
		boolean bVal = false;
		String sErr = "";
		if( null != m_handler && null != msg)
		{
			// sendMessage returns false when the Handler's Looper is quitting, and the message is
			// then lost.
			bVal = m_handler.sendMessage( msg );
			if( !bVal )
				sErr="m_handler.sendMessage(msg) Failed";
		}
		if( !bVal ){
			if( null == m_handler ){
				sErr="m_handler==null";
			} 
			// Checked last, so a null msg is the logged reason even when the handler is also null.
			if( null == msg ){
				sErr="msg==null";
			}
			MNDLog.e("MNDLOG_JAVA_" + m_AnalyticsEngineTypeDesc, GetDebugLogTrackingString() + "::QueueUpdates" + " AS error == " + sErr );
		}
	}

	/**
	 * True only for the six state-change codes listed; network, service, RxTx, SAL and other codes
	 * give false.
	 */
	boolean IsQualifiedStateChangeEvent( int input )
	{
		boolean bVal = false;		
		switch( input )
		{	
			case ROAMING_INDICATOR_STATE_EVENT:
			case THROUGHPUT_THRESHOLD_STATE_EVENT:
			case IFR_STATE_EVENT:
			case FOREGROUND_APP_STATE_EVENT:
			case SCREEN_STATE_EVENT:
			case INTERFACE_STATE_EVENT:
			{
				bVal = true;
			}
			break;
		}
		return bVal;
	}	
	
    String GetMessageType( Message msg )
	{
		// A null msg throws NullPointerException here.
		return GetMessageType(msg.what);
	}
	
	String GetMessageType( int msg )
	{
		// Codes without a case, such as 7's neighbours outside 1–15 or any unlisted value, stay
		// "Unknown".
		String SmessageDesc = "Unknown";
		switch( msg ){
		case ROAMING_INDICATOR_STATE_EVENT:			
			{
				SmessageDesc =  "ROAMING_INDICATOR_STATE_EVENT" ;
			}
			break;
		case RXTX_DATA_EVENT:			
			{
				SmessageDesc =  "RXTX_DATA_EVENT" ;
			}
			break;
		case SAL_DATA_EVENT:			
			{
				SmessageDesc =  "SAL_DATA_EVENT" ;
			}
			break;			
		case THROUGHPUT_THRESHOLD_STATE_EVENT:			
			{
				SmessageDesc =  "THROUGHPUT_THRESHOLD_STATE_EVENT" ;
			}
			break;
		case IFR_STATE_EVENT:			
			{
				SmessageDesc =  "IFR_STATE_EVENT" ;
			}
			break;		  
		case NETWORK_STATE_EVENT:			
			{
				SmessageDesc =  "NETWORK_STATE_EVENT" ;
			}
			break;		
		case SERVICE_LEVEL_STATE_EVENT:			
			{
				SmessageDesc =  "SERVICE_LEVEL_STATE_EVENT" ;
			}
			break;	
		case SEND_EVENT:			
			{
				SmessageDesc =  "SEND_EVENT" ;
			}
			break;	
		case FOREGROUND_APP_STATE_EVENT:			
		{
			SmessageDesc =  "FOREGROUND_APP_STATE_EVENT" ;
		}
		break;	
		case INTERFACE_STATE_EVENT:			
		{
			SmessageDesc =  "INTERFACE_STATE_EVENT" ;
		}
		break;	
		case MCCMNC_STATE_EVENT:			
		{
			SmessageDesc =  "MCCMNC_STATE_EVENT" ;
		}
		break;	
		case WWANENGINE_INITIALIZED_EVENT:			
		{
			SmessageDesc =  "WWANENGINE_INITIALIZED_EVENT" ;
		}
		break;	
		case SCREEN_STATE_EVENT:			
		{
			SmessageDesc =  "SCREEN_STATE_EVENT" ;
		}
		break;		
		case FOREGROUND_APP_DATA_EVENT:			
		{
			SmessageDesc =  "FOREGROUND_APP_DATA_EVENT" ;
		}
		break;		
		case CAPTIVE_PORTAL_EVENT:			
		{
			SmessageDesc =  "CAPTIVE_PORTAL_EVENT" ;
		}
		break;		
	}
		return SmessageDesc;
	}
	
	String GetAnalyticsEngineType(String sType)
	{
		String analyticstype = "ANALYTICS";// Default
		// Matches exactly and case-sensitively; a null sType throws, and anything else yields the
		// default.
		if ( sType.compareTo("MOBILE") == 0) analyticstype = "MOBILE_ANALYTICS";
		if ( sType.compareTo("WIFI") == 0) analyticstype = "WIFI_ANALYTICS";
		if ( sType.compareTo("WIMAX") == 0) analyticstype = "WIMAX_ANALYTICS";
		return analyticstype;
	}
	
	String GetTargetModule()
	{
		String target = "Analytics_Tracking";// Default
		// Needs m_ConnectivityEngineTypeDesc to be non-null; its initial empty string gives the
		// default target.
		if ( m_ConnectivityEngineTypeDesc.compareTo("MOBILE") == 0) target = "smwwan";
		if ( m_ConnectivityEngineTypeDesc.compareTo("WIFI") == 0) target = "smwifi";
		if ( m_ConnectivityEngineTypeDesc.compareTo("WIMAX") == 0) target = "smwimax";
		return target;
	}
	
	private String GetDebugLogTrackingString()
	{
		String tracker = "Analytics_Tracking";// Default
	
		if( m_ConnectivityEngineTypeDesc != null )
		{
			if(  m_ConnectivityEngineTypeDesc.compareTo("MOBILE") == 0) tracker = "WWANAnalytics_Tracking";
			if(  m_ConnectivityEngineTypeDesc.compareTo("WIFI") == 0) tracker = "WLANAnalytics_Tracking";
			if(  m_ConnectivityEngineTypeDesc.compareTo("WIMAX") == 0) tracker = "WIMAXAnalytics_Tracking";
		}
		return tracker;
	}
	
	boolean IsScreenOn()
	{
		// Needs m_context to be set before the call.
		PowerManager pwrMgr = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);
	
		// isInteractive is used from API 20 on, isScreenOn below that
 		if( Build.VERSION.SDK_INT < 20 )
 		{
 			return pwrMgr.isScreenOn();
 		} 
 		else 
 		{
 			return pwrMgr.isInteractive();
 		}
	}
	
}
