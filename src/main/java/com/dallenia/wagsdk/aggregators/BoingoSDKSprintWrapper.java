/*
 * Wraps the Boingo app layer SDK behind calls that report results as WAGError values and as
 * broadcasts. initialize creates the data and log directories, copies bundled config files, then
 * builds the SDK instance that every later call relies on through mBAL. login stores the
 * credentials and connects at once if the requested SSID/BSSID pair is already listed as
 * available; otherwise it arms a 60 second timer and forces a scan, and
 * BALEventHandler.onNetworkAvailable retries the match. login, logout and updateConfig return
 * success right away and do the work on new threads. Their real outcome arrives later as a
 * broadcast sent through SendResponseIntent or the connect timer.
 */
package com.dallenia.wagsdk.aggregators;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.boingo.bal.base.external.BALFeatures;
import com.boingo.bal.base.external.BaseServicesMgmt;
import com.boingo.bal.base.external.BoingoAppLayerExceptions;
import com.boingo.bal.base.external.BoingoAppLayerInitData;
import com.boingo.bal.base.external.Credentials;
import com.boingo.bal.wifi.external.AvailableNetwork;
import com.boingo.bal.wifi.external.BoingoAppLayer;
import com.boingo.bal.wifi.external.BoingoAppLayerFactory;
import com.boingo.bal.wifi.external.ConnectInfo;
import com.boingo.bal.wifi.external.DefaultWiFiEventHandler;
import com.boingo.lib.engine.BWNetworkInterface;
import com.boingo.lib.engine.BWWiFiEngineFactory;
import com.boingo.lib.engine.EngineExceptions;
import com.dallenia.wagsdk.WAGSDK;
import com.dallenia.wagsdk.errors.WAGError;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This class wraps Boingo SDK login, logout, connect and other calls.
 * 
 */
public class BoingoSDKSprintWrapper
{
	/**
	 * The log tag is the simple name of BoingoWiFiAggregatorFactory, so entries from this class
	 * appear under that name.
	 */
	private static final String TAG = BoingoWiFiAggregatorFactory.class.getSimpleName();

	/**
	 * Passed to the SDK init data and used for every broadcast; broadcasts are skipped while it is
	 * null.
	 */
	private Context mContext = null;
	/**
	 * True only after BoingoAppLayerFactory.instance succeeds, and cleared only by a successful
	 * destroy.
	 */
	private boolean mInitialized = false;
	private boolean mDebugMode = false;
	
	private String mAppDataDir = null;
	private String mAppLogDir = null;
	/**
	 * Read by BALEventHandler.onGetCredentials during a connect when the SDK cannot generate
	 * credentials itself.
	 */
	private String mUsername = "";
	private String mPassword = "";	
	/**
	 * Pending connect target, kept only while mConnectFlag is true and the connect timer is armed.
	 */
	private String mConnectSSID = "";
	private String mConnectBSSID= "";
	private boolean mConnectFlag = false;
	/**
	 * Delay in milliseconds: 60000 ms is 60 seconds.
	 */
	private final long CONNECT_TIMER_DELAY = 60000;
	/**
	 * Written by IsNetworkAvailable and read by the ConnectTask thread when it runs, not captured
	 * when the thread is started.
	 */
	private AvailableNetwork mNetwork = null;
	private BALEventHandler mBALEventHandler = new BALEventHandler();
	private BoingoAppLayer mBAL = null;
	/**
	 * new Handler() binds to the Looper of the thread that constructs this object, so the timer
	 * runnable runs on that thread, and construction needs a thread that has a Looper.
	 */
	private Handler mConnectTimerHandler = new Handler();
	/**
	 * One lock per task kind, so connect, logout and config-update threads of the same kind run
	 * one after another.
	 */
	private Object m_WagLoginLock = new Object();
	private Object m_WagLogoutLock = new Object();
	private Object m_WagConfigUpdateLock = new Object();

	public BoingoSDKSprintWrapper(boolean debugMode)
	{
		mDebugMode = debugMode;
	}
	
    /**
     * init calls Boingo SDK initialization
     * 
     * @param context the context from which it is called (Activity or Service)
     */
	public WAGError initialize(Context context)
	{		
		mContext = context;
		// mContext is replaced even on repeat calls. Only the first successful call after
		// construction or destroy sets up the SDK; any later call returns 10006 without touching it.
		if(mInitialized == false)
		{
			// Boingo app data directory
			mAppDataDir = context.getFilesDir().getAbsolutePath().concat(File.separator).concat("wagsdk/data");
	
			// SD card folder
			String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MND/";
			// A single-level mkdir is enough here because the folder's parent is the external
			// storage root; its result is not checked.
			File folder = new File(sdcardPath);
			if(!folder.exists()) 
		    {            
		          folder.mkdir();   
		    }  
	
			// Boingo log directory
			mAppLogDir = sdcardPath + "wagsdk/logs";
	
			// copySDKFiles creates both directories and copies the resource files; a failure
			// returns 10006 before the SDK is touched and leaves mInitialized false, so a later
			// call can retry.
			if (!copySDKFiles())
			{
				Log.e(TAG, "initSDK() failed");
				return new WAGError(true, 10006);
			}
			
			// Initialize the Boingo SDK
			BALFeatures featureSet = new BALFeatures(2);
			
			// Debug mode passes feature value 2 and normal mode passes 0; both branches replace
			// the value created just above.
			if(mDebugMode)
			{
				featureSet = new BALFeatures(2);
			}
			else
			{
				featureSet = new BALFeatures(0);
			}
			
			// Bundles the two directories, fixed app name, version and language strings, the
			// feature set, an empty string, the context, and the same event handler for both
			// handler arguments.
			BoingoAppLayerInitData balid = new BoingoAppLayerInitData(
				mAppDataDir,
				mAppLogDir,
				"WAG SDK",
				"1.0.0",
				"en",
				featureSet,
				"",
				mContext,
				mBALEventHandler,
				mBALEventHandler);
		    
			try 
			{
				// If the version lookup in the log line below throws, mInitialized is already
				// true, yet control falls through to the 10006 return.
				mBAL = BoingoAppLayerFactory.instance(balid);
				mInitialized = true;
				Log.d(TAG, "initialize: configVersion=" + mBAL.getBaseServicesMgmt().getSDKSupportInfo().getConfigServerVersion());
				return new WAGError(false, 0);
			} 
			catch (Exception e) 
			{
				Log.e(TAG, "Startup BAL failed to initialize BoingoAppLayerFactory instance");
				Log.e(TAG, e.toString());
			}
		}
		
		// Reached on a repeat call while already initialized, or when the SDK instance could not
		// be created.
		return new WAGError(true, 10006);
	}
	
	public WAGError destroy(Context context)
	{
		Log.d(TAG, "BoingoSDKSprintWrapper::destroy() - start");
		
		mContext = context;
		
		// Calling destroy when not initialized does nothing and reports success.
		if(mInitialized)
		{
			try
			{
				// On any of the three caught exceptions mInitialized stays true, -1 is returned,
				// and initialize keeps returning 10006.
				BoingoAppLayerFactory.instanceDestroy();
				mInitialized = false;
			}
			catch(IllegalStateException e)
			{
				Log.e(TAG, "destroy() - IllegalStateException: " + e.toString());
				return new WAGError(true, -1);
			}
			catch(BoingoAppLayerExceptions.EngineShutdownFailedException e)
			{
				Log.e(TAG, "destroy() - EngineShutdownFailedException: " + e.toString());
				return new WAGError(true, -1);
			}
			catch(InterruptedException e)
			{
				Log.e(TAG, "destroy() - InterruptedException: " + e.toString());
				return new WAGError(true, -1);
			}
		}
		
		Log.d(TAG, "BoingoSDKSprintWrapper::destroy() - finished");
		
		return new WAGError(false, 0);
	}
	
	/**
     * login
     * 
     * @param ssid the SSID of the Boingo network
     * @param bssid the BSSID of the Boingo network
     * @param username the Boingo account username
     * @param password the Boingo account password
     * @return WAGError Error code and message
     */
	public WAGError login(String ssid, String bssid, String username, String password)
	{
		Log.d(TAG, "BoingoSDKSprintWrapper::login() - start");
		
		// Credentials must be stored before the connect starts, because the SDK asks for them
		// through onGetCredentials while connecting.
		setUserNamePassword(username, password);		
		
		startConnectSequence(ssid, bssid);				
		
		// This only means the sequence started; the result comes as an ACTION_LOGIN broadcast from
		// onConnectComplete, a ConnectTask exception (-1), or timer expiry (10008).
		return new WAGError(false, 0);
	}
	
	/**
     * logout
     * 
     * @param ssid the SSID of the Boingo network
     * @return WAGError Error code and message
     */
	public WAGError logout(String ssid)
	{
		Log.d(TAG, "BoingoSDKSprintWrapper::logout() - start");
		
		// The ssid argument is not used; LogoutTask disconnects whatever the SDK is connected to.
		LogoutTask();
		
		return new WAGError(false, 0);
	}
	
    /**
     * probe
     * 
     * @param ssid the SSID of the Boingo network
     * @param bssid the BSSID of the Boingo network
     * @return WAGError Error code and message
     */
	public WAGError probe(String ssid, String bssid)
	{
		WAGError e;
		try 
		{
			// A network with no probe counts as success without probing; any exception, including
			// an unknown SSID, becomes 10001.
			BWNetworkInterface netIntf = BWWiFiEngineFactory.getInstance().getNetwork(ssid);
			if ( netIntf.hasProbe() )
			{
				boolean probeSucess = BWWiFiEngineFactory.getInstance().probe(ssid, bssid);
				if (probeSucess == false)
				{
					e = new WAGError(true, 10001);
				}
				else
				{
					e = new WAGError(false, 0);
				}
			}
			else
			{
				e = new WAGError(false, 0);
			}	
		} 
		catch (Exception ex) 
		{
			Log.d(TAG, ex.toString());
			e = new WAGError(true, 10001);
		}

		return e;
	}
	
    /**
     * hasNetwork
     * 
     * @param ssid the SSID of the Boingo network
     * @return WAGError Error code and message
     */
	public WAGError hasNetwork(String ssid)
	{
		WAGError e;

		BWNetworkInterface netInf = null;
		try 
		{
			// An unknown SSID maps to -26; any other exception is only logged, netInf stays null,
			// and the result is -1.
			netInf = BWWiFiEngineFactory.getInstance().getNetwork(ssid);
		} 
		catch (EngineExceptions.NetworkNotFoundException ex) 
		{
			return new WAGError(true, -26);
		}
		catch (Exception ex) 
		{
			Log.d(TAG, ex.toString());
		}

		if ( netInf != null )
		{
			e = new WAGError(false, 0);
		}
		else
		{
			Log.d(TAG, "BWWiFiEngineFactory.getInstance().getNetwork(ssid) returned null.");
			e = new WAGError(true, -1);
		}

		return e;
	}

	public WAGError updateConfig(String username, String password)
	{
		Log.d(TAG, "BoingoSDKSprintWrapper::updateConfig() - start");

		setUserNamePassword(username, password);

		// The return below does not reflect the update; its outcome arrives as an
		// ACTION_UPDATE_CONFIG broadcast.
		ConfigUpdateTask();

		return new WAGError(false, 0);
	}

	private void ConfigUpdateTask()
	{
		// Config Update Task
    	new Thread(new Runnable()
	    {
			@Override
			public void run()
			{
				synchronized(m_WagConfigUpdateLock)
				{
					Log.d(TAG, "ConfigUpdateTask start");
					int errorCode = 0;
	
					try 
					{
						// A false result means no update was available and becomes 10007. Each
						// caught SDK exception maps to the negative code that
						// translateErrorCodeToString names the same way, for example
						// InvalidCredentialsException to -18; any other exception gives 10004.
						if (mBAL.getConfigUpdateMgmt().updateConfiguration(null))
						{
							Log.d(TAG, "ConfigUpdateTask success: configVersion=" + mBAL.getBaseServicesMgmt().getSDKSupportInfo().getConfigServerVersion());
						}
						else
						{
							Log.d(TAG, "ConfigUpdateTask: No updates available!");
							errorCode = 10007;
						}
					}
					catch (BoingoAppLayerExceptions.ProbeCacheExternalizeFailedException e) 
					{
						Log.e(TAG, "ConfigUpdateTask: " + e.toString());
						errorCode = -6;
					} 
					catch (BoingoAppLayerExceptions.RequestInProgressException e) 
					{
						Log.e(TAG, "ConfigUpdateTask: " + e.toString());
						errorCode = -21;
					} 
					catch (BoingoAppLayerExceptions.InvalidConfigurationException e) 
					{
						Log.e(TAG, "ConfigUpdateTask: " + e.toString());
						errorCode = -20;
					} 
					catch (BoingoAppLayerExceptions.DownloadFailedException e) 
					{
						Log.e(TAG, "ConfigUpdateTask: " + e.toString());
						errorCode = -19;
					} 
					catch (BoingoAppLayerExceptions.InvalidCredentialsException e) 
					{
						Log.e(TAG, "ConfigUpdateTask: " + e.toString());
						errorCode = -18;
					} 
					catch (BoingoAppLayerExceptions.EventRegistrationFailureException e) 
					{
						Log.e(TAG, "ConfigUpdateTask: " + e.toString());
						errorCode = -3;
					} 
					catch (BoingoAppLayerExceptions.ProbeCacheInternalizeFailedException e) 
					{
						Log.e(TAG, "ConfigUpdateTask: " + e.toString());
						errorCode = -7;
					} 
					catch (Exception e) 
					{
						Log.e(TAG, "ConfigUpdateTask: " + e.toString());
						errorCode = 10004;
					}
	
					Log.d(TAG, "ConfigUpdateTask: errorCode=" + errorCode);
					
					SendResponseIntent("com.dallenia.wagsdk.ACTION_UPDATE_CONFIG", errorCode);
				}
			}
	    }).start();
	}

	private void startConnectSequence(String ssid, String bssid)
	{
		// A new login replaces any earlier pending target and its timer.
		mConnectTimerHandler.removeCallbacks(runnableConnectTimer);
		// Clearing the flag first means an onNetworkAvailable event during this call does not act
		// on the old target.
		mConnectFlag = false;
		
		// When the pair is already listed, IsNetworkAvailable has already started ConnectTask and
		// no timer is armed.
		if (IsNetworkAvailable(ssid, bssid) == true)
		{
			return;
		}
		
		Log.d(TAG, "ConnectTimer started: Waiting for Boingo SDK to detect available Boingo networks.");
		
		// The target is stored before the timer is posted, because both the timer and
		// onNetworkAvailable read these fields.
		mConnectSSID = ssid;
		mConnectBSSID = bssid;
		mConnectFlag = true;
		
		// Start the timer to expire after 60 seconds
		mConnectTimerHandler.postDelayed(runnableConnectTimer, CONNECT_TIMER_DELAY);
		
		// Asks the SDK to re-check networks so onNetworkAvailable can fire before the 60 second
		// timer runs out.
		ForceBoingoSDKNetworkScan();
	}

	private void ForceBoingoSDKNetworkScan()
	{
		new Thread(new Runnable()
	    {
			@Override
			public void run()
			{
				Log.d(TAG, "Force Boingo SDK to do a network scan.");

				try 
				{
					// Runs on its own thread; an exception is only logged and the armed timer
					// still decides the outcome.
					mBAL.getNetworkMgmt().checkNetworkState();
				} 
				catch (Exception e) 
				{
					Log.e(TAG, "Boingo SDK NetworkMgmt::checkNetworkState() Exception: " + e.toString());
				}
			}			
	    }).start();		
	}
	
	/**
	 * Returns true only when the exact SSID/BSSID pair is listed, and in that case has already
	 * started ConnectTask as a side effect.
	 */
	private boolean IsNetworkAvailable(String ssid, String bssid)
	{
		boolean status = false;
		
		// Overwritten on every lookup, including with null when the pair is not listed.
		mNetwork = getAvailableNetwork(ssid, bssid);

		if(mNetwork != null)
		{
			ConnectTask();			
			
			status = true;
		}
		
		return status;
	}
	
	private void ConnectTask()
	{
		// Connect Task
    	new Thread(new Runnable()
	    {
			@Override
			public void run()
			{
				synchronized(m_WagLoginLock)
				{
			    	Log.d(TAG, "ConnectTask: start");
				    try 
				    {
						// An exception here is logged and reported as an ACTION_LOGIN failure
						// with ERROR -1.
						mBAL.getNetworkMgmt().connect(mNetwork, mBALEventHandler);
						// If there is no exception, the response should come from onConnectComplete()
					}
				    catch (Exception e) 
				    {
				    	Log.e(TAG, "ConnectTask: " + e.toString());
				    	SendResponseIntent("com.dallenia.wagsdk.ACTION_LOGIN", -1);
					}
				}
			}
	    }).start();
	}
	
	/**
	 * Runs on the handler's thread 60 s after being posted, unless startConnectSequence or
	 * onNetworkAvailable removes it first. It clears the pending target and broadcasts
	 * ACTION_LOGIN with RESPONSE false and ERROR 10008, the same extras SendResponseIntent builds
	 * for a nonzero code.
	 */
	private Runnable runnableConnectTimer = new Runnable()
	{
		public void run()
		{
			Log.e(TAG, "ConnectTimer expired: Boingo SDK failed to detect '" + mConnectSSID + "'. Canceling authentication sequence!");
			
			// Cancel connect pending flags
			mConnectSSID = "";
			mConnectBSSID = "";
			mConnectFlag = false;
			
			Intent responseIntent = new Intent("com.dallenia.wagsdk.ACTION_LOGIN");
			responseIntent.putExtra("com.dallenia.key.AGGREGATOR_TYPE", "com.dallenia.aggregator.BOINGO");
			responseIntent.putExtra("com.dallenia.key.RESPONSE", false);
			responseIntent.putExtra("com.dallenia.key.ERROR", 10008);
			
			if(mContext != null)
			{
				WAGSDK.SendBroadcast(mContext, responseIntent);
			}
		}		
	};
	
	private void LogoutTask()
	{
		// Logout Task
    	new Thread(new Runnable()
	    {
			@Override
			public void run()
			{
				synchronized(m_WagLogoutLock)
				{
					Log.d(TAG, "LogoutTask: start");
					int errorCode = 0;
					
				    try 
				    {
						// Passing null as the argument means the call names no network; failures
						// are mapped to SDK codes, for example NetworkNotConnectedException to
						// -28, with 10005 for anything else.
						mBAL.getNetworkMgmt().disconnect(null);
					}
				    catch (BoingoAppLayerExceptions.NetworkNotConnectedException e)
				    {
				    	Log.e(TAG, "LogoutTask: " + e.toString());
				    	errorCode = -28;
				    }
				    catch (BoingoAppLayerExceptions.ScriptFatalException e)
				    {
				    	Log.e(TAG, "LogoutTask: " + e.toString());
				    	errorCode = -25;
				    }
				    catch (BoingoAppLayerExceptions.InvalidConfigurationException e)
				    {
				    	Log.e(TAG, "LogoutTask: " + e.toString());
				    	errorCode = -20;
				    }
				    catch (BoingoAppLayerExceptions.RequestInProgressException e)
				    {
				    	Log.e(TAG, "LogoutTask: " + e.toString());
				    	errorCode = -21;
				    }
				    catch (BoingoAppLayerExceptions.NetworkNotFoundException e)
				    {
				    	Log.e(TAG, "LogoutTask: " + e.toString());
				    	errorCode = -26;
				    }
				    catch (BoingoAppLayerExceptions.TimedOutException e)
				    {
				    	Log.e(TAG, "LogoutTask: " + e.toString());
				    	errorCode = -23;
				    }
				    catch (BoingoAppLayerExceptions.AdapterNotConnectedException e)
				    {
				    	Log.e(TAG, "LogoutTask: " + e.toString());
				    	errorCode = -27;
				    } 
				    catch (BoingoAppLayerExceptions.ProbeCacheInternalizeFailedException e) 
				    {
				    	Log.e(TAG, "LogoutTask: " + e.toString());
				    	errorCode = -7;
					}
				    catch (Exception e)
				    {
				    	Log.e(TAG, "LogoutTask: " + e.toString());
				    	errorCode = 10005;
				    }				    

			    	Log.d(TAG, "LogoutTask: errorCode=" + errorCode);
				    
				    SendResponseIntent("com.dallenia.wagsdk.ACTION_LOGOUT", errorCode);
				}
			}
	    }).start();		
	}
	
	/**
	 * Code 0 gives RESPONSE true and no ERROR extra; any other code gives RESPONSE false plus
	 * ERROR. For example onConnectComplete(-24) sends RESPONSE false, ERROR -24.
	 */
	private void SendResponseIntent(String action, int error_code)
	{
	    Intent responseIntent = new Intent(action);
	    responseIntent.putExtra("com.dallenia.key.AGGREGATOR_TYPE", "com.dallenia.aggregator.BOINGO");
	    
	    if(error_code == 0)
	    {
		    responseIntent.putExtra("com.dallenia.key.RESPONSE", true);		    
	    }
	    else
	    {
	    	responseIntent.putExtra("com.dallenia.key.RESPONSE", false);
	    	responseIntent.putExtra("com.dallenia.key.ERROR", error_code);
	    }
	    
	    if(mContext != null)
	    {
	    	WAGSDK.SendBroadcast(mContext, responseIntent);
	    }
	}
	
    /**
     * Copies a file from the resource directory to the mobile device under default directory.
     * An existing file is not overwritten.
     * @param fileToCopy string with the filename to load
     * @throws IOException
     */
	private void copyFileFromResourceToDevice(String fileToCopy, String outputFileName) throws IOException
    {       
        // An existing target file is kept as is, so a changed resource only reaches the device
        // once the old file is gone.
        File file = new File(mAppDataDir, outputFileName) ;
        
        if(!file.exists())
        {
            file.createNewFile() ;
            
            BufferedOutputStream bufWriter = new BufferedOutputStream(new FileOutputStream(new File(mAppDataDir, outputFileName))) ;
            // Resource names start with "/" and so resolve from the classpath root rather than
            // from this class's package.
            BufferedInputStream bufReader = new BufferedInputStream(this.getClass().getResourceAsStream(fileToCopy)) ;
            
            // Copies in chunks of up to 2000 bytes; read returns -1 at end of stream and ends the
            // loop.
            byte[] byteBuf = new byte[2000];
            int readBytes = 0;
            
            try {
                while((readBytes = bufReader.read(byteBuf)) != -1) {
                    bufWriter.write(byteBuf, 0, readBytes) ;
                }
                
                bufWriter.flush() ;
            }
            catch (IOException e)
            {
                // The partial file is deleted before rethrowing, so the exists check above does
                // not skip it on the next initialize.
                file.delete() ;
                throw e ;
            }
            finally
            {
                // Both streams are closed on success and on failure.
                bufWriter.close() ;
                bufReader.close() ;
            }
        }
    }

    /**
     * Saves the username and password to later call back the onGetCredentials function.
     * @param username
     * @param password
     */
	private void setUserNamePassword(String username, String password)
    {
        mUsername = username;
        mPassword = password;
    }
	
	/**
	 * One instance serves as the SDK's event handler and as the connect callback, and forwards
	 * results to broadcasts.
	 */
	private class BALEventHandler extends DefaultWiFiEventHandler
	{ 
		
		/**
		 * Provides Boingo Credentials for authentication after a provider is selected for connection
		 */
		public Credentials onGetCredentials() 
		{
			// SDK-generated credentials win when supported; otherwise the pair stored by the
			// latest login or updateConfig is returned.
			BaseServicesMgmt bsm = mBAL.getBaseServicesMgmt();

			Credentials creds = null;
			
			if (bsm.credentialsGenerationSupported()) 
			{
				// Consumers that require generation of credentials by the application should implement
				// in this function the call for credential generation
				creds = bsm.generateCredentials();
			}
			else
			{
				// Consumers that do not require credential generation can simply return a Credentials 
				// object with the username and password as parameters
				creds = new Credentials(mUsername,mPassword);
			}
			
			return creds;
		}
		
		
		/**
		 * Notification sent after a previously initiated call to connect has completed
		 * 
		 * @param errorCode  
		 *      Integer value for the connect result
		 * @param connectInfo 
		 *      The ConnectInfo object reference                               
		 */
		public void onConnectComplete(int errorCode, ConnectInfo connectInfo)
		{
			// The SDK code goes out unchanged as the broadcast ERROR, so 0 reports a successful
			// login.
			Log.d(TAG, "onConnectComplete() errorCode=" + errorCode + "(" + translateErrorCodeToString(errorCode) + ")");
			
			SendResponseIntent("com.dallenia.wagsdk.ACTION_LOGIN", errorCode);
		}
		
		/**
		 * Notification sent when a Boingo network becomes available.
		 * 
		 * @param networkQuality      
		 *   Integer value indicating the network quality
		 * @param networkSSID      
		 *   The SSID of the network that is available
		 *                               
		 */
		public void onNetworkAvailable(int networkQuality, String networkSSID)
		{
			Log.e(TAG, "onNetworkAvailable(): networkSSID=" + networkSSID);
			
			// In debug mode the full available list is logged on each event, numbered from 1.
			if(mDebugMode)
			{
				Vector<AvailableNetwork> networks = mBAL.getNetworkMgmt().getAvailableNetworks();
				
				Log.e(TAG, "Boingo Networks Available List: ");		
				
				for(int i = 0; i < networks.size(); i++)
				{
					Log.d(TAG, (i+1) + ": ssid=" + networks.get(i).getSSID() + ", bssid=" + networks.get(i).getBSSID());
				}
			}
			
			
			// Acts only while a connect is pending, and uses the stored pair, not the networkSSID
			// argument. With no match it keeps waiting for the next event or the timer.
			if(mConnectFlag == true)
			{
				if(IsNetworkAvailable(mConnectSSID, mConnectBSSID) == true)
				{
					// Cancel connect pending flags
					mConnectSSID = "";
					mConnectBSSID = "";
					mConnectFlag = false;
	
					// Remove the connect timer
					mConnectTimerHandler.removeCallbacks(runnableConnectTimer);
				}
			}
		}
	}
	
	/**
	 * Checks if the network is listed as a Boingo avaliable network
	 * 
	 * @return AvailableNetwork
	 * 		AvailableNetwork object, or null if not listed
	 */
	private AvailableNetwork getAvailableNetwork(String ssid, String bssid)
	{
		// Linear scan that needs exact, case-sensitive equality of both SSID and BSSID; the first
		// match wins. For example, if SSID X is listed only with BSSID b1, a request for X with b2
		// returns null and login takes the timer path.
		Vector<AvailableNetwork> networks = mBAL.getNetworkMgmt().getAvailableNetworks();
		for(int i = 0; i < networks.size(); i++)
		{
			if(networks.get(i).getSSID().equals(ssid))
			{
				if(networks.get(i).getBSSID().equals(bssid))
				{
					return networks.get(i);
				}
				
			}
		}
		
		return null;
	}
	
	private boolean copySDKFiles()
	{
		boolean status = false;
		File dir = new File(mAppDataDir);
        File log = new File(mAppLogDir);

        // mkdirs creates any missing parent folders; its result is ignored, and a failure shows up
        // as an IOException during the copy.
        dir.mkdirs();
        log.mkdirs();


		try 
        {
            // Several resources are saved under shorter names, for example def_ext.xml as def.xml.
            // The first failing copy skips the rest and makes the method return false.
            copyFileFromResourceToDevice("/def_ext.xml", "def.xml");
            copyFileFromResourceToDevice("/caps_ext.xml", "caps.xml");
            copyFileFromResourceToDevice("/sdk_ext.properties", "sdk.properties");
            copyFileFromResourceToDevice("/bal.properties", "bal.properties");
            copyFileFromResourceToDevice("/freeexclusions.dat", "freeexclusions.dat");

    		status = true;
        }
		catch (Exception e) 
        {
           		Log.e(TAG, "copySDKFiles errMsg: " + e.toString());
        }
		
		return status;
	}
	
	/**
	 * Used only for logging in onConnectComplete. Codes -11 to -13, positive codes such as 10008,
	 * and any unlisted value all give ERROR_BOINGO_UNKNOWN.
	 */
	private String translateErrorCodeToString(int errorCode)
	{
		String error = "ERROR_BOINGO_UNKNOWN";
		switch (errorCode)
		{
			case 0: 
				error = "BOINGO_SUCCESS";
				break;
			case -1: 
				error = "BOINGO_FAILED";
				break;
			case -2: 
				error = "ENGINE_INSTANTIATION_FAILED";
				break;
			case -3:
				error = "EVENT_REGISTRATION_FAILURE";
				break;
			case -4:
				error = "EVENT_HANDLER_ALREADY_EXISTS";
				break;
			case -5:
				error = "EVENT_HANDLER_DOESNT_EXIST";
				break;
			case -6:
				error = "PROBE_CACHE_EXTERNALIZE_FAILED";
				break;
			case -7:
				error = "PROBE_CACHE_INTERNALIZE_FAILED";
				break;
			case -8:
				error = "CHECK_NETWORK_SCRIPT_FAILED";
				break;
			case -9:
				error = "RATINGS_EXTERNALIZED_FAILED";
				break;
			case -10:
				error = "RATINGS_INTERNALIZE_FAILED";
				break;
			case -14:
				error = "BMS_REQUEST_FAILED";
				break;
			case -15:
				error = "FREE_EXCLUSIONS_EXTERNALIZE_FAILED";
				break;
			case -16:
				error = "FREE_EXCLUSIONS_INTERNALIZE_FAILED";
				break;
			case -17:
				error = "GET_FREE_EXCLUSIONS_FAILED";
				break;
			case -18:
				error = "INVALID_CREDENTIALS";
				break;
			case -19:
				error = "DOWNLOAD_FAILED";
				break;
			case -20:
				error = "INVALID_CONFIGURATION";
				break;
			case -21:
				error = "REQUEST_IN_PROGRESS";
				break;
			case -22:
				error = "DEFAULT_XML_NOT_FOUND";
				break;
			case -23:
				error = "TIMED_OUT";
				break;
			case -24:
				error = "RADIUS_REJECT";
				break;
			case -25:
				error = "SCRIPT_FATAL";
				break;
			case -26:
				error = "NETWORK_NOT_FOUND";
				break;
			case -27:
				error = "ADAPTER_NOT_CONNECTED";
				break;
			case -28:
				error = "NETWORK_NOT_CONNECTED";
				break;
			case -29:
				error = "ADAPTER_ASSOCIATION";
				break;
			case -30:
				error = "OPERATION_CANCELED";
				break;
			case -31:
				error = "OPERATION_FAILED";
				break;
			case -32:
				error = "PROBE_FAILED";
				break;
			case -33:
				error = "NETWORK_DYNAMICALLY_EXCLUDED";
				break;
			case -34:
				error = "TIMESTAMP_READ_FAILED";
				break;
			case -35:
				error = "TIMESTAMP_WRITE_FAILED";
				break;
			case -36:
				error = "PRE_BMS_RESPONSE";
				break;
			case -37:
				error = "FAILURE_BMS_REQUEST_FAILED";
				break;
			case -38:
				error = "CAPTCHA_REQUIRED";
				break;
			case -39:
				error = "PRE_BMS_REQUEST_FAILED";
				break;
			case -40:
				error = "GET_OFFLINE_CONTENT_FAILED";
				break;
			case -41:
				error = "READ_DATA_FROM_FILE_FAILED";
				break;
			case -42:
				error = "WRITE_DATA_TO_FILE_FAILED";
				break;
			case -43:
				error = "VPN_NOT_CONNECTED";
				break;
			case -44:
				error = "CREDENTIALS_STORAGE_ERROR";
				break;
			case -45:
				error = "VPNCERT_NOT_INSTALLED";
				break;				
			case -46:
				error = "EXTERNAL_STORAGE_ERROR";
				break;				
			case -47:
				error = "USER_INPUT_REQUIRED";
				break;				
			case -48:
				error = "NO_SIGNALS_TRIED";
				break;				
			case -49:
				error = "ENGINE_SHUTDOWN_FAILED";
				break;				
		}
		return error;
	}
	
}
