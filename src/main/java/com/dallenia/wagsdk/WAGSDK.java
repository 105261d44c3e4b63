package com.dallenia.wagsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dallenia.wagsdk.aggregators.BoingoWiFiAggregatorFactory;
import com.dallenia.wagsdk.aggregators.IAggregator;
import com.dallenia.wagsdk.errors.WAGError;
import com.dallenia.wagsdk.service.WAGConnectionService;

import java.util.HashMap;

/**
 * The <code>WAGSDK</code> provides a thread-based service and a set of methods
 * to perform Wi-Fi hotspot operations.
 *<p>
 * It makes use of a <i>HandlerThread</i> that processes the requested operations in the background.
 */
public class WAGSDK {
    /**
     * This class is singleton for the process.
     * @see #getInstance(Context context)
     */
    private static WAGSDK instance = null;

    /**
     * Handler for this class.
     * @see #sendMessage(Intent intent)
     */
    private static WAGHandler mHandler = null;
    
    /**
     * Map that holds running aggregators
     */
    private static HashMap<String, IAggregator> mAggregators = new HashMap<String, IAggregator>();
    private static final String LOG_TAG = "WAGSDK";
    private static Context mContext = null;
    private Looper mServiceLooper;
    /**
     * Monitor shared by doAction and WAGHandler. response and isDone are written while it is held.
     */
    private static Object syncObj = new Object();
    /**
     * Lets one doAction request run at a time.
     */
    private static final Object actionLock = new Object();
    /**
     * Marks, in arg1, a message sent by doAction, which waits for its result.
     */
    private static final int DO_ACTION_REQUEST = 1;
    public static volatile WAGError response = null;
    public static boolean isDone = false;
   
    /**
     * Taken from a BOINGO intent's DEBUG_MODE extra and read only when an aggregator is first
     * built. Later changes do not reach an aggregator already in mAggregators.
     */
    public static boolean mDebugMode = false;
    /**
     * SDK variant from the SDK_TYPE extra, 0 when absent. It picks the wrapper for a new
     * aggregator and whether login, logout and update-config results are broadcast.
     */
    private static int mBoingoSdkType = 0;

    /**
     * Number of ACTION_INIT calls not yet matched by ACTION_SHUTDOWN. The handler thread starts
     * when it goes from 0 to 1, unless getWagHandler started it, and stops when it falls to 0 or below.
     */
    private int refCounter = 0;
    
    /**
     * Basic Constructor for the class.
     */
    private WAGSDK() {
        // Ensure the counter is restarted
        refCounter = 0;
    }

    /**
     * Get instance of this class to invoke its method. 
     * @param  context Context of the Application.
     * @return WAGSDK <code>WAGSDK</code> instance. 
     */
    public static WAGSDK getInstance(Context context) {
         // Replaced on every call, even when the instance already exists. The handler and shutdown
         // use whichever context came last.
         mContext = context;
         if(instance == null) {
            instance = new WAGSDK();
         }
         return instance;
    }
    
    /**
     * Handler that executes the actions.
     * The Handler allows to send and process Message and Runnable objects associated with a thread's
     * MessageQueue. Each Handler instance is associated with a single thread and that thread's message
     * queue. When you create a new Handler, it is bound to the thread / message queue of the thread
     * that is creating it -- from that point on, it will deliver messages and runnable to the that
     * message queue and execute them as they come out of the message queue. 
     * @return Handler <code>Handler</code> The Handler executes the request.
     */
     public Handler getWagHandler() {
        // Check that the Handler is not already set
        if(mHandler == null) {
            // Use a thread for all the actions performed in this service
            // This thread has to be created once
            HandlerThread thread = new HandlerThread("WAGSDK");
            // getLooper blocks until the started thread has prepared its looper.
            thread.start();
 
            // Get Looper with the instance of the HandlerThread that was started
            mServiceLooper = thread.getLooper();
 
            // Handler that is going to execute the actions
            mHandler = new WAGHandler(mServiceLooper);
        }
        return mHandler;
    }

   /**
     * This method sends the requested action to the Handler and waits until its result is published.
     * @return <code>WAGError</code>
     */
	public WAGError doAction(Intent intent) {
    	
    	
        // Stays null when no handler exists yet, before the first ACTION_INIT or getWagHandler
        // call.
        WAGError wagError = null;
        
        if(mHandler != null) {
        	
        	synchronized(actionLock) {
        	synchronized(syncObj) {
        		// Cleared before sending, so a result left by an earlier request is not returned.
        		response = null;
        		isDone = false;
        		 // The message is queued while syncObj is held. The handler needs the same lock to
        		 // publish, so it cannot notify before this thread is inside wait().
        		 Message msg = mHandler.obtainMessage();
                 msg.obj = intent;
                
                 // Send message to the Handler; a dead looper rejects it and nothing is awaited
                 msg.arg1 = DO_ACTION_REQUEST;
                 isDone = !mHandler.sendMessage(msg);
                 
                 //Logic to make callable method, wait for result
                 while(!isDone) {
                 	try {
 						// wait() releases syncObj so the handler thread can publish. The loop
 						// re-checks isDone because wait can also return spuriously or on
 						// interrupt.
 						syncObj.wait();
 					} catch (InterruptedException e) {
 						// An interrupt is only logged and waiting goes on; the interrupt status is
 						// not kept.
 						e.printStackTrace();
 					}
                 }
                 
               // Holds the result the handler published for this request, or null when it
               // produced none.
               wagError = response;
        	}
        	}
        	 
         }

        return wagError;
    }
     
    /**
     * This method sends the initialize, login, probe, shutdown operations.
     * @return <code>boolean</code> true if the message was successfully placed in
     *         the Handler message queue. False on failure, usually because the
     *         looper processing the message queue is exiting.
     */
     
    public boolean sendMessage(Intent intent) {
        boolean retVal = true;
        
        // A null action throws NullPointerException here.
        String action = intent.getAction();
         // Check if we are initializing or shutting down
        if (action.equals("com.dallenia.wagsdk.ACTION_INIT")) 
        {
        	// Only the first ACTION_INIT starts the thread, unless getWagHandler already did. Later
        	// ones only count, but still fall through and queue their message, so initialize runs
        	// and broadcasts for each.
        	if (refCounter == 0 && mServiceLooper == null)
        	{
            	// Use a thread for all the actions performed in this service
            	// This thread has to be created once
            	HandlerThread thread = new HandlerThread("WAGSDK");
            	thread.start();
     
            	// Get Looper with the instance of the HandlerThread that was started
            	mServiceLooper = thread.getLooper();
     
            	// Handler that is going to execute the actions
                mHandler = new WAGHandler(mServiceLooper);
        	}
        	refCounter++;
        }
        else if (action.equals("com.dallenia.wagsdk.ACTION_SHUTDOWN")) 
        {
        	// Decrease the counter; the SDK is stopped only when no user is left
        	refCounter--;
        	// Uses <= 0, so an unmatched shutdown also stops the SDK.
        	if (refCounter <= 0)
        	{
	        	if(mServiceLooper != null) {
	        		// quit drops messages still queued, and the destroy below runs on the calling
	        		// thread rather than the handler thread.
	        		mServiceLooper.quit();
	        		mServiceLooper = null;
	        	}
	        	// The aggregator comes from this intent's type; a type never created skips destroy
	        	// and the broadcast.
	        	String aggregatorType = intent.getStringExtra("com.dallenia.key.AGGREGATOR_TYPE");
	        	synchronized (mAggregators) {
	        	IAggregator aggregator = mAggregators.get(aggregatorType);
	        	if (aggregator != null) 
	        	{
	        		WAGError err = aggregator.destroy(mContext);
	        		Intent intent1 = new Intent(action);
	        		intent1.putExtra("com.dallenia.key.AGGREGATOR_TYPE", aggregatorType);
	        		
	        		if (err.isError()) 
	        		{
	        			intent1.putExtra("com.dallenia.key.RESPONSE", false);
	        			intent1.putExtra("com.dallenia.key.ERROR", err.getErrorCode());
	        		} 
	        		else 
	        		{
	        			intent1.putExtra("com.dallenia.key.RESPONSE", true);
	        		}
	        		
	        		// Carries the same extras as a handler broadcast, so receivers treat it like
	        		// any other result.
	        		SendBroadcast(mContext, intent1);
	        	}
	        	// Cleared so the next ACTION_INIT builds a new aggregator with the SDK type and
	        	// debug mode current then.
	        	mAggregators.clear();
	        	}
	        	mContext.stopService(new Intent(mContext, WAGConnectionService.class));
	            // A later getInstance builds a new object whose refCounter starts at 0, so its
	            // first ACTION_INIT starts a new handler thread.
	            instance = null;
	            
	            Log.d(LOG_TAG, "WAG SDK stopped");
        	}
        	else 
        	{
        		Log.d(LOG_TAG, "There are other applications that are still using WAG SDK.");
        	}
        	// Shutdown is never queued, so WAGHandler's ACTION_SHUTDOWN branch is not reached
        	// through this method.
        	return retVal;
        }
        
        // A positive count means an ACTION_INIT on this instance has created mHandler.
        if (refCounter > 0) 
        {
            // Get the WAGHandler Message
            // Each Message has three primary fields int arg1, int arg2, and Object obj.
            Message msg = mHandler.obtainMessage();
            msg.obj = intent;
         
            // Send message to the Handler
            retVal = mHandler.sendMessage(msg);
        } 
        else 
        {
        	Log.e(LOG_TAG, "Invalid mHandler. Ref counter was: " + refCounter + ". Action called after shutdown or before initialize operation");
        	retVal = false;
        }
        
        return retVal;
    }

     /**
      * Sends an Intent to all app Components.
      * A broadcast Intent is sent to all app Components.
      */
     public static void SendBroadcast(Context context, Intent intent) {
    	// A null context or intent drops the broadcast without any error.
    	if(context != null && intent != null) {
    		context.sendBroadcast(intent);
		}
     }
     
     /**
      * This class is handler for incoming messages. It runs on a background thread, 
      * receives the messages, performs the actions initialize, login, probe, shutdown
      * and broadcasts their results.
      */
     private static class WAGHandler extends Handler {
         /**
          * Creates the handler bound to the given looper.
          * @param loop
          */
         public WAGHandler(Looper loop) {
             super(loop); // call Handler's constructor
         }
         
         /**
          * Runs on the handler thread one message at a time, so aggregator calls never overlap.
          * Any exception is logged and the message ends without a broadcast.
          */
         @Override    
         public void handleMessage(Message msg) {
             
        	 synchronized (mAggregators) {
        	 try {
                 // Check that incoming object is of type Intent
                 if (msg.obj instanceof Intent) {
                	 WAGError wagError = null;

                     // Casts the object into a Intent message
                     Intent intent = (Intent) msg.obj;
                     // Gets the action
                     String action =  intent.getAction();
                     
                     
                     // A missing type makes the equals below throw, which the catch at the end
                     // logs.
                     String aggregatorType = intent.getStringExtra("com.dallenia.key.AGGREGATOR_TYPE");
                     
                     if (aggregatorType.equals("com.dallenia.aggregator.BOINGO")) {
                    	 // Read before getAggregator, so a newly built aggregator gets this
                    	 // message's type. Every BOINGO message overwrites it, with 0 when the
                    	 // extra is absent.
                    	 mBoingoSdkType = intent.getIntExtra("com.dallenia.key.SDK_TYPE", 0);
                    	 // Debug mode keeps its last value when the extra is absent.
                    	 if (intent.hasExtra("com.dallenia.key.DEBUG_MODE")) {
                    		 mDebugMode = intent.getBooleanExtra("com.dallenia.key.DEBUG_MODE", false);
                    	 }
                     }
                     
                     IAggregator aggregator = getAggregator(aggregatorType);
                     
                     
                     if (aggregator != null) {
                         if (action.equals("com.dallenia.wagsdk.ACTION_INIT")) {
                        	 wagError = aggregator.initialize(mContext);
                         }
                         else if (action.equals("com.dallenia.wagsdk.ACTION_LOGIN")) {
                             String ssid = intent.getStringExtra("com.dallenia.key.SSID");
                             String bssid = intent.getStringExtra("com.dallenia.key.BSSID");
                             String uid = intent.getStringExtra("com.dallenia.key.UID");
                             String pwd = intent.getStringExtra("com.dallenia.key.PID");
                             wagError = aggregator.login(ssid, bssid, uid, pwd);
                        }
                        else if (action.equals("com.dallenia.wagsdk.ACTION_LOGOUT")) {
                            String ssid = intent.getStringExtra("com.dallenia.key.SSID");
                            wagError = aggregator.logout(ssid);
                        } 
                        else if (action.equals("com.dallenia.wagsdk.ACTION_PROBE")) {
                             String ssid = intent.getStringExtra("com.dallenia.key.SSID");
                             String bssid =  intent.getStringExtra("com.dallenia.key.BSSID");
                             wagError = aggregator.probe(ssid, bssid);
                         } 
                        else if (action.equals("com.dallenia.wagsdk.ACTION_HAS_NETWORK")) {
                            String ssid = intent.getStringExtra("com.dallenia.key.SSID");
                            wagError = aggregator.hasNetwork(ssid);
                        }
                        else if (action.equals("com.dallenia.wagsdk.ACTION_UPDATE_CONFIG")) {
                            String uid = intent.getStringExtra("com.dallenia.key.UID");
                            String pid = intent.getStringExtra("com.dallenia.key.PID");
                            wagError = aggregator.updateConfig(uid, pid);
                        }
                        else if (action.equals("com.dallenia.wagsdk.ACTION_SHUTDOWN")) {
                            wagError = aggregator.destroy(mContext);        		
                        }
                        
                        // Published under syncObj, the lock doAction waits on; the finally
                        // below wakes that waiter.
                        synchronized(syncObj) {
                 			if(msg.arg1 == DO_ACTION_REQUEST){
	                			WAGSDK.response = wagError;
                 		}
                 	}
                        
                        // Verify if we should send the result for this action or not and if needed assign it.                        
                        boolean sendIntent = true;
                        
                        // For BOINGO_SPRINT_SDK, results of update-config, login and logout are
                        // not broadcast.
                        if ((mBoingoSdkType == BoingoWiFiAggregatorFactory.BOINGO_SPRINT_SDK) && 
                        		(action.equals("com.dallenia.wagsdk.ACTION_UPDATE_CONFIG") ||
                        		 action.equals("com.dallenia.wagsdk.ACTION_LOGIN") ||
                        		 action.equals("com.dallenia.wagsdk.ACTION_LOGOUT"))) {
                        	sendIntent = false;
                        }
                        
                        // An action matching none of the branches leaves wagError null, so isError
                        // throws and the catch logs it without a broadcast.
                        if (sendIntent) {
                        	// Used to pass the aggregator type in as a key/value pair
                        	Intent intent1 = new Intent(action);
                        	intent1.putExtra("com.dallenia.key.AGGREGATOR_TYPE", aggregatorType);
                        
                	        //Verify if there is an error
                	        if(wagError.isError()) {
                	        	intent1.putExtra("com.dallenia.key.RESPONSE", false);
                	        	intent1.putExtra("com.dallenia.key.ERROR", wagError.getErrorCode());
                	        }else{
                	        	intent1.putExtra("com.dallenia.key.RESPONSE", true);
                	        }
                	        SendBroadcast(mContext, intent1);
                        }
                     }
                     else
                     {
                    	 Log.d(LOG_TAG, "Aggregator is NULL");
                     }
                 }
             }
             catch (Exception e) 
             {
                 // Log the exception
            	 Log.d(LOG_TAG, "Exception in handling message: " + e.toString());
             }
             finally
             {
            	 // A doAction request is always answered, even when no aggregator handled it.
            	 if (msg.arg1 == DO_ACTION_REQUEST) {
            		 synchronized(syncObj) {
            			 WAGSDK.isDone = true;
            			 syncObj.notifyAll();
            		 }
            	 }
             }
        	 }
         }

		/**
		 * Returns the cached aggregator for the type and builds one only for BOINGO; any other
		 * type yields null. A new aggregator keeps the SDK type and debug mode current at
		 * creation.
		 */
		private IAggregator getAggregator(String aggregatorType) 
		{
			IAggregator aggregator = null;
			
			
			if (mAggregators.containsKey(aggregatorType)) 
			{
				aggregator = mAggregators.get(aggregatorType);
			}
			else if (aggregatorType.equals("com.dallenia.aggregator.BOINGO")) 
			{
				mAggregators.put(aggregatorType, new BoingoWiFiAggregatorFactory(mBoingoSdkType, mDebugMode));
				aggregator = mAggregators.get(aggregatorType);
			}
			else 
			{
				Log.d(LOG_TAG, "Aggregator " + aggregatorType + " does not exist");
			}
			

			return aggregator;
		}
     }
}
