/*
 * Bridges the WiMAX radio to the shared connectivity engine. It turns OS radio and connection
 * changes into "smwimax" events for the state machine and keeps three policy engines informed of
 * radio and network state. State-machine commands enter through ProcessCommand, which uses
 * reflection to call a public OnCommand_ handler. The initialize handler schedules handler
 * messages that run device detection a few seconds later. HandleMessage drives that detection,
 * syncs the radio state, and reacts to radio enable and disable broadcasts. Two flags,
 * m_bDeviceSelected and m_bDeviceEnabled, decide whether state and rx/tx notifications are sent at
 * all.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WiMaxEngine extends ConnectivityEngine
{
    private static final String LOGTAG = "MNDLOG_JAVA_WIMAX";
    private static final String CONTEXT_WIMAX_SERVICE = "wimax";
    
	/**
	 * Values that GetExactRadioState can return for a settled radio. Any other value is treated as
	 * an intermediate state and only logged, including the -1 returned when there is no radio
	 * manager.
	 */
	private static final int STATE_DISABLED = 0;
	private static final int STATE_ENABLED = 1;
	    
    private RadioPolicyEngine m_radioPolicyEngine=null;     
    private WiFiPromotionPolicyEngine m_wifiPromotionPolicyEngine=null;     
    private DataDownloadPolicyEngine m_dataDownloadPolicyEngine=null;
    private IMNDRadioManager mndRadioManger=null;
    /**
     * Holds the last DetailedState actually notified. It is recorded only while the device is
     * selected and stays null until then, so the first radio-off check counts as "not
     * DISCONNECTED" and sends a disconnect.
     */
    private DetailedState m_LastState=null;
    /**
     * The last radio on/off state seen. It is set from the exact radio state during detection and
     * toggled by enable-change broadcasts, and rx/tx reports go out only while it is true.
     */
    Boolean m_bDeviceEnabled=false;
    /**
     * Becomes true only when detection (message 11) finds the device, and StopAction clears it.
     * While it is false, SendNetworkStateNotification returns at once and enable changes do not
     * reach the policy engines.
     */
    Boolean m_bDeviceSelected=false;
    
    public WiMaxEngine(RadioPolicyEngine radioPolicyEngine, WiFiPromotionPolicyEngine wifiPromotionPolicyEngine, DataDownloadPolicyEngine dataDownloadPolicyEngine, MNDService service)
    {
        // The base engine receives the WiMAX connectivity type and the "WIMAX" description. The
        // radio manager is built and initialized here, before any handler message can ask it for
        // the radio state.
        super(service, null, ConnectivityManager.TYPE_WIMAX, "WIMAX", null);                                      
        mndRadioManger=new MNDRadioManagementHelper();
        mndRadioManger.Initialize(service,"WIMAX");
        m_radioPolicyEngine=radioPolicyEngine;
        m_wifiPromotionPolicyEngine=wifiPromotionPolicyEngine;
        m_dataDownloadPolicyEngine=dataDownloadPolicyEngine;

    }

    @Override
    public void StartAction()
    {
        // Clears the stop flag before listening resumes. Cell-location updates are requested only
        // when coarse location permission is granted, so without it the listener stays idle.
        m_bStopped = false;                             
        if(m_service.isCoarseLocationPermissionGranted()) 
            UtilityFuncs.TMListen(m_service,mPhoneListener, PhoneStateListener.LISTEN_CELL_LOCATION);            

    }

    @Override
    public void StopAction()
    {
		// Unregisters the handler that PolicyEngineSettingsReady registered with
		// SystemActionListener.
		SystemActionListener.getInstance().unregisterHandler(m_handler);
                  
        m_bStopped = true;
        // Deselecting the device makes later state notifications return early until detection runs
        // again.
        m_bDeviceSelected=false;
        // Listening is turned off whether or not StartAction registered it.
        UtilityFuncs.TMListen(m_service,mPhoneListener, PhoneStateListener.LISTEN_NONE);
        StopConnectionStatusPolling(true);

        // Drops pending messages 7, 16 and 15; messages 16 and 15 are the timers scheduled by
        // OnCommand_initializefsm. Pending detection messages 6 and 11 are left queued.
        if (m_handler.hasMessages(7)) {
            m_handler.removeMessages(7);
        }
        if (m_handler.hasMessages(16)) {
            m_handler.removeMessages(16);
        }
        if (m_handler.hasMessages(15)) {
            m_handler.removeMessages(15);
        }
        
    }
    
    @Override
    public ISEvent ProcessCommand(ISEvent command, ISEvent response)
	{
    	String sExceptionMessage="";
    	String sExceptionType="";
    	
    	Boolean bHandleExceptionOccured=false;
    	
    	try
    	{
	    	//Synchronous
	        String sCommand=command.GetCommand();  
	        // Strips at most two leading characters when the command contains a dash. For example,
	        // "--initializefsm" becomes "-initializefsm" and then "initializefsm", and "-i"
	        // becomes "i", which dispatches to OnCommand_i.
	        if(sCommand.contains("-"))
	    	{        	
	    		sCommand=sCommand.substring(1);
	    		if(sCommand.contains("-"))
		    	{        	
		    		sCommand=sCommand.substring(1);
		    	}
	    	}      
	        // Looks up a public method named "OnCommand_" plus the command, taking (ISEvent,
	        // ISEvent). A non-public handler or an unknown command raises NoSuchMethodException,
	        // which is logged and followed by a toast and a delayed restart, and the response's
	        // error code is left as it was.
	        Method myCommandHandler = getClass().getMethod("OnCommand_"+sCommand, ISEvent.class, ISEvent.class);
	        // The error is reset to 0 before the call so handlers can overwrite it. The connect
	        // and disconnect handlers, for example, set it to 1.
	        response.SetError(0);      	        	          	        
	        myCommandHandler.invoke(this, command,response);
	        
	        // The stripped command name is echoed only when the handler returns normally, because
	        // any exception skips this line.
	        response.SetCommand(sCommand); 	
    	}
    	/*
    	 * On a SecurityException, report the error as a toast message
    	 * and request a delayed service restart before rethrowing.
    	 */
    	catch (SecurityException e)
    	{
            e.printStackTrace();
            sExceptionMessage = e.getMessage();
			sExceptionType = e.toString();
			bHandleExceptionOccured=true;    		
    		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Handling SecurityException thrown while processing command: " + MNDLog.GetExceptionMessage(e));            
    		throw e;
    	}
    	catch (NoSuchMethodException e)
    	{
    		// Unlike the security and argument exceptions, this one is swallowed, so processing
    		// continues to finalize the command and return the response.
    		sExceptionMessage = e.getMessage();
			sExceptionType = e.toString();
			bHandleExceptionOccured=true;    		    		 
    		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Handling NoSuchMethodException thrown while processing command: " + MNDLog.GetExceptionMessage(e));            
    	}        
        catch (IllegalArgumentException e)
        {
        	e.printStackTrace();
            sExceptionMessage = e.getMessage();
			sExceptionType = e.toString();
			bHandleExceptionOccured=true;    		
    		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Handling IllegalArgumentException thrown while processing command: " + MNDLog.GetExceptionMessage(e));                    
    		throw e;
        }        
        catch (IllegalAccessException e)
        {
        	e.printStackTrace();
            sExceptionMessage = e.getMessage();
			sExceptionType = e.toString();
			bHandleExceptionOccured=true;    		
    		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Handling IllegalAccessException thrown while processing command: " + MNDLog.GetExceptionMessage(e));        
        }
        catch (InvocationTargetException e)
        {
        	e.printStackTrace();
            sExceptionMessage = e.getMessage();
			sExceptionType = e.toString();
			bHandleExceptionOccured=true;    		
            // An exception thrown inside the handler marks the response as failed. The toast then
            // shows the handler's own exception message rather than the reflective wrapper's.
            response.SetError(1);
            Throwable te = e.getTargetException();
            if (te != null)
            {
                te.printStackTrace();
                sExceptionMessage = te.getMessage();
				sExceptionType = te.toString();
            }
    		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Handling InvocationTargetException thrown while processing command: " + MNDLog.GetExceptionMessage(e));            
        }
    	finally
        {
         	// The finally block also runs for the two rethrown exceptions, so they still produce
         	// the toast and the delayed restart request, but the caller never gets the response.
         	if (bHandleExceptionOccured)
         	{
				m_service.ToastMessage(sExceptionMessage, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
				MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"QualifiedRestartServiceDelayed: - WiMaxEngine.ProcessCommand Executing QualifiedRestartServiceDelayed");
				QualifiedRestartServiceDelayed (true, "Exception." + sExceptionType);
         	}
        }             
        // Reached only when no exception propagates, so the command is finalized on the success
        // path and on the swallowed-exception paths.
        command.finalize();
                		  
        return response;
	}        

    private int GetExactRadioState()
    {
        // Returns -1 when no radio manager exists. The callers read -1 as neither enabled nor
        // disabled.
        int wimaxState = -1;
        if(mndRadioManger!=null)
        {
           wimaxState =mndRadioManger.GetExactRadioState();
        }
        return wimaxState;
    } 
    
    @Override
    public void HandleMessage(Message msg)
    {
        int nWimaxState = -1;
        switch(msg.what)
        {
            case 0:
            {
                // Message 0 carries an Intent in msg.obj and is branched on its action string.
                // Only the radio-enabled-change and battery actions do any work.
                Intent intent = (Intent) msg.obj;
                    if(intent.getAction().equals("com.htc.net.wimax.WIMAX_ENABLED_CHANGED"))
                    {                           
                        // The current radio state is queried instead of read from the intent. A
                        // value other than 0 or 1 falls through to the log-only branch.
                        nWimaxState = GetExactRadioState();
                        if ( nWimaxState == STATE_DISABLED )
                        {
                            MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"TRACKRADIO: Handling  WIMAX_STATE_DISABLED Notification From OS . m_bDeviceEnabled is now " + m_bDeviceEnabled);                                    
                            // The "Not Connected" broadcast goes out on every disabled report,
                            // even when the radio was already known to be off.
                            Intent intent2 = new Intent();
                            intent2.setAction("com.dallenia.netwise.WIMAX_STATE_CHANGED");
                            intent2.putExtra("com.dallenia.netwise.extra.CONNECTED_STATE", "Not Connected");
                            intent2.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
                            UtilityFuncs.SendBroadcast(m_service,intent2);
                                    
                            // The policy engines and polling react only to a real on-to-off
                            // transition, so repeated disabled broadcasts notify them once. The
                            // policy engines also hear of it only when the device was selected
                            // during detection.
                            if ( m_bDeviceEnabled )
                            {
                                if ( m_bDeviceSelected )
                                {
                                    m_radioPolicyEngine.UpdateRadioState(RADIO_STATE.DISABLED , ConnectivityManager.TYPE_WIMAX);      
                                    m_dataDownloadPolicyEngine.UpdateRadioState(RADIO_STATE.DISABLED ,ConnectivityManager.TYPE_WIMAX);
                                    m_wifiPromotionPolicyEngine.UpdateRadioState(RADIO_STATE.DISABLED,ConnectivityManager.TYPE_WIMAX);
                                }
                                m_bDeviceEnabled = false;
                                // Polling is stopped with false here, whereas StopAction and the
                                // non-connected notifications pass true.
                                StopConnectionStatusPolling(false);
                            
                                // Avoids sending a second disconnect when the last notified state
                                // is already DISCONNECTED. Even when sent, it is dropped unless
                                // the device is selected.
                                if ( m_LastState != DetailedState.DISCONNECTED )
                                {
                                    MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Sending Disconnect due to radio off");
                                    DetailedState state = DetailedState.DISCONNECTED;
                                    SendNetworkStateNotification(state, 0);
                                } 
                            }
                            return;
                                }
                                else if ( nWimaxState == STATE_ENABLED )
                        {                               
                            Intent intent2 = new Intent();
                            intent2.setAction("com.dallenia.netwise.WIMAX_STATE_CHANGED");
                            intent2.putExtra("com.dallenia.netwise.extra.CONNECTED_STATE", "Connected");
                            intent2.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
                            UtilityFuncs.SendBroadcast(m_service,intent2);
                                    
                            MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"TRACKRADIO: Handling  WIMAX_STATE_ENABLED Notification From OS . m_bDeviceEnabled is now " + m_bDeviceEnabled);                                    
                            // Mirrors the disabled branch: the "Connected" broadcast is always
                            // sent, while the policy engines and the flag change only on an
                            // off-to-on transition.
                            if ( !m_bDeviceEnabled )
                            {
                                if ( m_bDeviceSelected )
                                {
                                    m_radioPolicyEngine.UpdateRadioState(RADIO_STATE.ENABLED , ConnectivityManager.TYPE_WIMAX);         
                                    m_dataDownloadPolicyEngine.UpdateRadioState(RADIO_STATE.ENABLED ,ConnectivityManager.TYPE_WIMAX);
                                    m_wifiPromotionPolicyEngine.UpdateRadioState(RADIO_STATE.ENABLED,ConnectivityManager.TYPE_WIMAX); 
                                }
                                m_bDeviceEnabled = true;                                
                            }
                            return;
                        }
                        else
                        {
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"TRACKRADIO: HANDLING intermediate Radio State (" + nWimaxState + ") .No action taken");                                    
                        }                                        
                    }            
                    else if(intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
                    {
                    }
                    else if(intent.getAction().equals(Intent.ACTION_DATE_CHANGED))
                    {                                
                    }
                    else if(intent.getAction().equals(Intent.ACTION_TIME_CHANGED))
                    {                                
                    }            
                    else if(intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED))
                    {                                
                    }
                    else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT))
                    {
                    }
                    else if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
                    {
                        m_BatteryStatus.UpdateBatteryStatus(intent);
                        // Battery level is a fraction scaled to a rounded percent; for example,
                        // 0.456 gives 45.6 and rounds to 46. A negative fraction yields -1, which
                        // also hits the invalid-level log below.
                        int batteryLevel = (int)((m_BatteryStatus.GetBatteryLevel() >= 0)?Math.round(m_BatteryStatus.GetBatteryLevel()*100.0):-1);
                        if(batteryLevel <0 || batteryLevel > 100)
                        {
                            MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Invalid calculated battery level.");
                        }                                
                    }
                }
                break;
            // Sent 2 seconds after initializefsm. It announces initialization and detection in
            // progress, then schedules the actual detection (message 11) 5 seconds later, so
            // detection runs about 7 seconds after the command.
            case 6:
            {                            
            	    CSEvent notification2 = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
            		notification2.SetFromJava();
            		notification2.SetModule("smwimax");
            		notification2.SetCommand("wmxfsminitializedandstarted");
            		notification2.SetError(0);
            		SendEvent(notification2);         

            		CSEvent notification3 = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
            		notification3.SetFromJava();
            		notification3.SetModule("smwimax");
            		notification3.SetCommand("devicedetectioninprogress");
            		notification3.SetError(0);
            		SendEvent(notification3);            

                    m_handler.sendEmptyMessageDelayed(11, 5000); 
            }
            break;
            case 11:
            {
	            // Detection succeeds only when the "wimax" system service exists and the inherited
	            // interface name is non-empty. Otherwise "devicenotdetected" is sent and the
	            // device stays unselected.
	            if((m_service.getSystemService(CONTEXT_WIMAX_SERVICE) != null)&&(m_InterfaceName.length()!= 0))
	            {
	                // Selecting the device here is what allows the state notifications sent below,
	                // and all later ones, to go out.
	                m_bDeviceSelected=true;
	                
		            CSEvent notification4 = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
		            notification4.SetFromJava();
		            notification4.SetModule("smwimax");
		            notification4.SetCommand("devicedetected");
		            notification4.SetError(0);                
		            
		            notification4.SetString("devinstid",m_InterfaceName);
		            notification4.SetString("adaptername", m_InterfaceName);
		            SendEvent(notification4);

		            CSEvent notification5 = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
		            notification5.SetFromJava();
		            notification5.SetModule("smwimax");
		            notification5.SetCommand("radioon");
		            notification5.SetError(0);   	            
		            
					/* The device detected event is sent before radio on,
					 * so that the device id is set first.
					 */	
		            notification5.SetString("devinstid",m_InterfaceName);
		            notification5.SetString("adaptername", m_InterfaceName);
		            // Delaying radioon by 1000 ms keeps it behind devicedetected.
		            SendEventDelayed(notification5, 1000);
					
	                // account for the radio state in case the phone booted up with the radio turned on
	                m_NetworkInfo = null;
	                // Policy engines and m_bDeviceEnabled get the current radio state directly;
	                // rx/tx reports wait for m_bDeviceEnabled.
	                nWimaxState =GetExactRadioState();
	                // Pushes the boot-time radio state straight to the policy engines, because no
	                // enable-change broadcast may arrive for a radio that was already on or off.
	                if(nWimaxState == STATE_DISABLED)
	                {
	                	m_radioPolicyEngine.UpdateRadioState(RADIO_STATE.DISABLED , ConnectivityManager.TYPE_WIMAX);      
	                	m_dataDownloadPolicyEngine.UpdateRadioState(RADIO_STATE.DISABLED ,ConnectivityManager.TYPE_WIMAX);      
	                	m_wifiPromotionPolicyEngine.UpdateRadioState(RADIO_STATE.DISABLED,ConnectivityManager.TYPE_WIMAX);      
	                }
	                else if(nWimaxState == STATE_ENABLED)  
	                {
	                	m_radioPolicyEngine.UpdateRadioState(RADIO_STATE.ENABLED , ConnectivityManager.TYPE_WIMAX);         
	                	m_dataDownloadPolicyEngine.UpdateRadioState(RADIO_STATE.ENABLED ,ConnectivityManager.TYPE_WIMAX);      
	                	m_wifiPromotionPolicyEngine.UpdateRadioState(RADIO_STATE.ENABLED,ConnectivityManager.TYPE_WIMAX);         
	                }
	                if(nWimaxState == STATE_DISABLED || nWimaxState == STATE_ENABLED)
	                    m_bDeviceEnabled = (nWimaxState == STATE_ENABLED);
	                // Cleared above and re-read here, so any failure to read leaves it null rather
	                // than stale.
	                m_NetworkInfo = UtilityFuncs.GetNetworkInfo(m_service,ConnectivityManager.TYPE_WIMAX);
	                if(m_NetworkInfo != null)
	                    {
	                		if(m_NetworkInfo.getDetailedState() == DetailedState.CONNECTED)
	                    {
	                			MNDLog.v(LOGTAG," WiMax is externally connected on Startup");	                  
	                    }
	                			else
	                    {
	                    	MNDLog.v(LOGTAG," WiMax is disonnected on Startup , but scanningfornetworks");	                  
	                        CSEvent notification6 = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                            notification6.SetFromJava();
                            notification6.SetModule("smwimax");
                            notification6.SetCommand("scanningfornetworks");
                            notification6.SetError(0);
                            // The staggered delays order the startup events: radioon at 1 s,
                            // scanningfornetworks at 2 s, networkfoundreadytoconnect at 3 s, and
                            // the current state at 5 s. These events are sent only when WiMAX is
                            // not already connected.
                            SendEventDelayed(notification6, 2000);
                            
	                    	MNDLog.v(LOGTAG," WiMax is disonnected on Startup , but network is available");	                  
	                        CSEvent notification7 = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                            notification7.SetFromJava();
                            notification7.SetModule("smwimax");
                            notification7.SetCommand("networkfoundreadytoconnect");
                            notification7.SetError(0);
                            SendEventDelayed(notification7, 3000);
	                			
	                			SendNetworkStateNotification(m_NetworkInfo.getDetailedState(), 5000);
	                    }
	                }
	                else
	                {
	                	MNDLog.v(LOGTAG," m_NetworkInfo != null on Startup");	                  
	                }
	            }
	            else
	            {            
	                CSEvent notification4 = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
	                notification4.SetFromJava();
	                notification4.SetModule("smwimax");
	                notification4.SetCommand("devicenotdetected");
	                notification4.SetError(0);
	                SendEvent(notification4);
                }
            }
            break; 
            case 12:
            {            	
        		CSEvent notification1 = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
        		notification1.SetFromJava();
        		notification1.SetModule("smwimax");
        		notification1.SetCommand("wmxfsmuninitialized");
        		notification1.SetError(0);
        		SendEvent(notification1);
            }
            break;
            default:
                break;
        }
    }

 
    @Override
    public void SendNetworkStateNotification(NetworkInfo networkInfo)
    {
        // The detailed state goes to the state machine at once. The policy engines then get only
        // the coarse State, and they receive it even when the device is unselected and the call
        // above returned without sending anything.
        DetailedState state = networkInfo.getDetailedState();        
    	SendNetworkStateNotification(state,0);
        m_radioPolicyEngine.UpdateNetworkState(networkInfo.getState() , ConnectivityManager.TYPE_WIMAX);  
        m_dataDownloadPolicyEngine.UpdateNetworkState(networkInfo.getState() ,ConnectivityManager.TYPE_WIMAX);  
        m_wifiPromotionPolicyEngine.UpdateNetworkState(networkInfo.getState() , ConnectivityManager.TYPE_WIMAX);
   } 


    public void SendNetworkStateNotification(DetailedState state, int nDelayedms)
    {                       
        // Every state event depends on detection having selected the device. Returning here also
        // skips recording m_LastState and any change to polling.
        if ( m_bDeviceSelected == false )
        {
            MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Returning without action as m_bDeviceSelected is false");                    
            return;
        }
               
        m_LastState = state;        
        
        CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
        response.SetFromJava();
        response.SetModule("smwimax");
        // Maps the platform state to a state-machine command. IDLE, SCANNING and DISCONNECTED all
        // report "disconnected", and OBTAINING_IPADDR reports "connecting" without the
        // "externally" prefix.
        if(state == DetailedState.AUTHENTICATING)
        {
            MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"NetworkInfo.DetailedState.AUTHENTICATING");                    
            response.SetCommand("authenticating");                
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"TRACKRADIO: authenticating");                 
        }
        else if(state == DetailedState.CONNECTED)
        {
            MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"NetworkInfo.DetailedState.CONNECTED");                    
            response.SetCommand("externallyconnected");
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"TRACKRADIO: externallyconnected");
            
                // The base-station id is fetched by reflection: getConnectionInfo() on the
                // "fourG_wimax" service, then getBSID() on its result. If the service is absent,
                // s.getClass() throws NullPointerException, which is caught, and the event is sent
                // without a BSID.
                Object s = m_service.getSystemService("fourG_wimax");
                try
                {
                    Method m = s.getClass().getMethod("getConnectionInfo");
                    Object r = m.invoke(s);

                    Method getBsid = r.getClass().getMethod("getBSID");
                    String bsid = (String) getBsid.invoke(r);

                    MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"MND-2155 BSID: " + bsid);                    
                    //Report the BSID of the connected base station
                    response.SetString("BSID", bsid);
                    MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"MND-2155 SendNetworkStateNotification setting BSID to: " + bsid);
                }
                catch (SecurityException e)
                {
                    MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"MND-2155 Exception getting BSID: " + MNDLog.GetExceptionMessage(e));
                    // Security and argument exceptions propagate out of this method, so no state
                    // event is sent and polling is left unchanged. The other caught exceptions
                    // only log.
                    throw e;
                }
                catch (NoSuchMethodException e)
                {
                    MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"MND-2155 Exception getting BSID: " + MNDLog.GetExceptionMessage(e));
                }
                catch (IllegalArgumentException e)
                {
                    MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"MND-2155 Exception getting BSID: " + MNDLog.GetExceptionMessage(e));
                    throw e;
                }
                catch (IllegalAccessException e)
                {
                    MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"MND-2155 Exception getting BSID: " + MNDLog.GetExceptionMessage(e));
                }
                catch (InvocationTargetException e)
                {
                    MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"MND-2155 Exception getting BSID: " + MNDLog.GetExceptionMessage(e));
                }
                catch (NullPointerException e)
                {
                    MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"MND-2155 Exception getting BSID: " + MNDLog.GetExceptionMessage(e));
                }
        }
        else if(state == DetailedState.CONNECTING)
        {
            MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"NetworkInfo.DetailedState.CONNECTING");                    
            response.SetCommand("externallyconnecting");                
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"TRACKRADIO: connecting");                
        }
        else if(state == DetailedState.DISCONNECTED)
        {
            MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"NetworkInfo.DetailedState.DISCONNECTED");                    
            response.SetCommand("disconnected");                
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"TRACKRADIO: disconnected");                
        }
        else if(state == DetailedState.DISCONNECTING)
        {
            MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"NetworkInfo.DetailedState.DISCONNECTING");                    
            response.SetCommand("externallydisconnecting");                                   
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"TRACKRADIO: externallydisconnecting");                
        }
        else if(state == DetailedState.FAILED)
        {
            MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"NetworkInfo.DetailedState.FAILED");                    
            response.SetCommand("connectionfailed");                
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"TRACKRADIO: connectionfailed");                
            
        }    
        else if(state == DetailedState.IDLE)
        {
            MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"NetworkInfo.DetailedState.IDLE");                    
            response.SetCommand("disconnected");                
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"TRACKRADIO: disconnected");                
        }    
        else if(state == DetailedState.OBTAINING_IPADDR)
        {
            MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"NetworkInfo.DetailedState.OBTAINING_IPADDR");                    
            response.SetCommand("connecting");                
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"TRACKRADIO: connecting");                
        }
        else if(state == DetailedState.SCANNING)
        {
            MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"NetworkInfo.DetailedState.SCANNING");                    
            response.SetCommand("disconnected");         
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"TRACKRADIO: scanning ---> disconnected");                
        }
        
        // Polling runs only while connected: a CONNECTED state starts it and any other state stops
        // it.
        if ( state != DetailedState.CONNECTED )
        {
            MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Executing StopConnectionStatusPollingThread();");                    
            StopConnectionStatusPolling(true);                             
        }
        else
        {
            MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Executing StartConnectionStatusPollingThread();");                    
            StartConnectionStatusPolling();                     
        }

        response.SetError(0);             
        MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Executing SendEvent()");                    
        
        // A delay of zero or less sends the event immediately. Detection passes 5000 so this event
        // arrives after the earlier delayed startup events.
        if(nDelayedms > 0)
        {
            SendEventDelayed(response, nDelayedms);            
        }
        else
        {
            SendEvent(response);            
        }
		        
    }
            
    @Override
    public void SendConnectionStatusNotification()
    {
        // Reports are sent only for a detected device with its radio on. Otherwise the periodic
        // call does nothing.
        if ( m_bDeviceSelected && m_bDeviceEnabled )
        {
            // Bytes are deltas from the initial counters; for example, a current RX count of 15000
            // and an initial count of 10000 report 5000. Negative deltas are logged but still sent
            // as they are.
            long rxBytes =(m_lCurrentRXByteCount-m_lInitialRxTxDataRXByteCount);
            long txBytes =(m_lCurrentTXByteCount-m_lInitialRxTxDataTXByteCount);
                                                       
            if(txBytes < 0)
            {
                MNDLog.i(LOGTAG, "SendConnectionStatusNotification txBytes is negative");
            }          
            if(rxBytes < 0)
            {
                MNDLog.i(LOGTAG, "SendConnectionStatusNotification rxBytes is negative");
            }          
            MNDLog.v(LOGTAG,"MND_ANALYTICS, WimaxEngine::SendConnectionStatusNotification(),ReportingIntervalRXBytes,m_RXBytes,"+rxBytes);              
            MNDLog.v(LOGTAG,"MND_ANALYTICS, WimaxEngine::SendConnectionStatusNotification(),ReportingIntervalTXBytes,m_TXBytes,"+txBytes);              
            
            CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
            response.SetFromJava();
            response.SetModule("smwimax");
            response.SetCommand("exupdaterxtx");
            
            response.SetInt64("exbytesreceived",rxBytes);
            response.SetInt64("exbytestransmitted",txBytes);
            
                // Uses the same percent conversion as the battery intent handling, stored as a
                // 64-bit value, with -1 when the level is unknown.
                response.SetInt64( "BatteryLevel" , (int)((m_BatteryStatus.GetBatteryLevel() >= 0)?Math.round(m_BatteryStatus.GetBatteryLevel()*100.0):-1));                
                response.SetInt("BatteryState" , m_BatteryStatus.GetBatteryState() );
                response.SetError(0);

            
            SendEvent(response);
        }
    }    
    
    /**
     * Registered only by StartAction with permission. It only logs null cell locations and does
     * nothing with real ones.
     */
    private PhoneStateListener mPhoneListener = new PhoneStateListener() 
    {    
        @Override
        public void onCellLocationChanged(CellLocation location)                        
        {                
            
            if(location == null)
            {
                MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "HandleCallback PhoneStateListener::onCellLocationChanged(). Skipping as location ==null");
            }
        }            
    };

    private BatteryStatus m_BatteryStatus=new BatteryStatus();                    
    protected int m_nCellID=-1;    
    /**
     * One-letter alias so the short command "i" reaches the same handler through reflection; "u",
     * "c", "d" and "g" below work the same way.
     */
    public void OnCommand_i(ISEvent command, ISEvent response)
    {
    	OnCommand_initializefsm(command, response);
    }
        
    public void OnCommand_initializefsm(ISEvent command, ISEvent response)
    {       
    	// Both timer values are in seconds and are multiplied by 1000 for the handler. A value of
    	// zero or less leaves that message unscheduled.
    	m_nRxTxReportingTimer = command.GetInt("RxTxReportingTimer");
    	m_nRxTxPollingTimer = command.GetInt("RxTxPollingTimer");
		   
    	if ( m_nRxTxReportingTimer > 0)
		{
			m_handler.sendEmptyMessageDelayed(16, 
										(m_nRxTxReportingTimer*1000));
		}
		if ( m_nRxTxPollingTimer > 0)
		{
			m_handler.sendEmptyMessageDelayed(15, 
					  					 	  (m_nRxTxPollingTimer*1000));
		}
    	
    	// Detection is always started, whatever the timers are, by message 6 two seconds later.
    	m_handler.sendEmptyMessageDelayed(6, 
				  					 	  2*1000);    	
	}
    
    public void OnCommand_u(ISEvent command, ISEvent response)
    {
    	OnCommand_uninitializefsm(command, response);
    }
    
    public void OnCommand_uninitializefsm(ISEvent command, ISEvent response)
    {       
    }
    
    public void OnCommand_c(ISEvent command, ISEvent response)
    {
    	OnCommand_connect(command, response);
    }
    
    public void OnCommand_connect(ISEvent command, ISEvent response)
    {         
    	// Overrides the 0 that ProcessCommand set before the call, so connect requests are always
    	// answered with error 1.
    	response.SetError(1);
    }   

    public void OnCommand_d(ISEvent command, ISEvent response)
    {   
    	OnCommand_disconnect(command, response);
    }
    
    public void OnCommand_disconnect(ISEvent command, ISEvent response)
    {         
    	// Same as connect: always answered with error 1.
    	response.SetError(1);
    }   
    
    public void OnCommand_g(ISEvent command, ISEvent response)
    {
    	OnCommand_getstate(command, response);		
    }  
    
    /**
     * Does nothing, so the response keeps error 0 and the echoed command name.
     */
    public void OnCommand_getstate(ISEvent command, ISEvent response)
    { 
    }

    public 
        @Override
        void RxTxBytesPolled2(long Rx, long Tx)
    {
    }

    @Override
     public void RxTxBytesPolled()
    {
    }

    @Override
    public void HandlePostSendEvent( CSEvent event)
    {
    }

    @Override
    protected Boolean IsBoingoNetwork(String ssid)
    {
        return false;
    }

    @Override
    public int IsConnected(Context context)
    {
        // Returns 1 only when the WiMAX NetworkInfo exists and its coarse state is CONNECTED. A
        // missing NetworkInfo gives 0.
        int nConnected=0;

        NetworkInfo ni = UtilityFuncs.GetNetworkInfo(context, ConnectivityManager.TYPE_WIMAX);
        if (ni != null && ni.getState() == State.CONNECTED)
        {
        	   nConnected=1;
        }
        return nConnected;
    }

    @Override
    public CanExecuteThroughputResults CanExecuteActiveThroughputCheck(String sid)
    {
        // Both flags are false whatever sid is, so an active throughput check is never run for
        // WiMAX.
        CanExecuteThroughputResults throughputResultObj = new CanExecuteThroughputResults();
        throughputResultObj.bExecuteActiveThroughputCheck =false;
        throughputResultObj.bIsSkippingThroughputBecauseOfSsid =false;
        return throughputResultObj;
    }

    @Override
    public int ParseMacAddressAndGetByteVal()
    {
        // Returns a fixed value without reading any address.
        return 45;
    }
    
	@Override
	protected void ProcessActionQosResult (Bundle bundle)
	{
     	// QoS results are ignored for this engine.
     	return;  		
	}
    
	// ProcessPreConnectDHCPResponse dummy implementation
	@Override
	protected void ProcessPreConnectDHCPResponse ()
	{		
	}

	
	// ProcessPostConnectDNSResponse dummy implementation
	@Override
	protected void ProcessPostConnectDNSResponse (QoSItem qosItem, int result)
	{
	}	
	
	@Override
	protected QoSItem SetQosItem (Bundle bundle, QoSItem qosItem)
	{
		// Returns the given item unchanged and ignores the bundle.
		return qosItem;
	}
	
	// SetQosItem with single argument
	@Override
	protected QoSItem SetQosItem (QoSItem qosItem)
	{
		// Returns the given item unchanged.
		return qosItem;
	}
	

    public void PolicyEngineSettingsReady()
    {
        // Registers the handler with SystemActionListener, passing 0; StopAction unregisters it.
        SystemActionListener.getInstance().registerHandler(m_handler,  0);
    }

    @Override
    protected void checkForThroughputSamplesEvent()
    {
        // Only logs, so no throughput-sample event is raised for this engine.
        MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-1133] checkForThroughputSamplesEvent not implemented for WIMAX");
    }
    
    @Override
    public boolean CanStartRxTxPolling()
    {
    	// Polling is always allowed here; whether reports go out is decided later by the device
    	// flags in SendConnectionStatusNotification.
    	return true;      	
    }
}
