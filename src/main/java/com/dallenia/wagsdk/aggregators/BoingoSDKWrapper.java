package com.dallenia.wagsdk.aggregators;

import android.content.Context;
import android.util.Log;

import com.boingo.lib.engine.BWEngineFactory;
import com.boingo.lib.engine.BWNetworkInterface;
import com.boingo.lib.engine.BWUpdaterInterface;
import com.boingo.lib.engine.EngineExceptions;
import com.boingo.lib.engine.EngineTypes;
import com.dallenia.wagsdk.errors.WAGError;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Turns each call into a WAGError result, where (false, 0) means success and every failure is
 * (true, code).
 */
public class BoingoSDKWrapper {
    /**
     * @see java.lang.Class#getSimpleName()
     */
    private static final String LOG_TAG = BoingoWiFiAggregatorFactory.class.getSimpleName();
    
    private String mDataDir = "";
    private String mLogDir = "";
    private boolean mIsInitialized = false;

    /**
     * This method copies needed files from the zipped Aggregator SDK to device memory and initializes the 
     * aggregator SDK.
     * @param context The application's context.
     * @return <code>WAGError</code>
     */
    public WAGError initialize (Context context)
    {
        WAGError retVal = null;
        try
        {
            // Runs once per wrapper. Repeat calls report success without touching the engine
            // again.
            if (!mIsInitialized)
            {
                String separator = File.separator;
                // For example, <filesDir>/wagsdk/data and <filesDir>/wagsdk/logs; both paths are
                // handed to the engine in InitData below.
                mDataDir = context.getFilesDir().getAbsolutePath().concat(separator)
                        .concat(BoingoWiFiAggregatorFactory.DATA_DIR_NAME);
                mLogDir = context.getFilesDir().getAbsolutePath().concat(separator)
                        .concat(BoingoWiFiAggregatorFactory.LOG_DIR_NAME);
                
                // Copy needed files from jar assets to device storage
                // Copy def.xml
                copyFileFromResourceToDevice("/def.xml", "def.xml", context);

                // Copy caps.xml
                copyFileFromResourceToDevice("/caps.xml", "caps.xml", context);

                // Copy sdk.properties
                copyFileFromResourceToDevice("/sdk.properties", "sdk.properties", context);

                // Creating Boingo SDK instance
                EngineTypes.InitData data = new EngineTypes.InitData(
                             mDataDir,
                             mLogDir,
                             "1.0",
                             "WAG SDK",
                             true,
                             "en",
                             context);

                // The engine is created only after def.xml, caps.xml and sdk.properties are in
                // mDataDir, the directory passed in InitData.
                BWEngineFactory.createInstance(data);
                              
                // Set only after createInstance returns, so a failed attempt is tried again on the
                // next call.
                mIsInitialized = true;
                retVal = new WAGError(false, 0);
            }
            else
            {
                retVal = new WAGError(false, 0);
            }
        }
        catch (EngineExceptions.DefaultXmlNotFoundException e)
        {
            Log.e(LOG_TAG, e.toString());
        }
        catch (EngineExceptions.InvalidConfigurationException e)
        {
            Log.e(LOG_TAG, e.toString());
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, e.toString());
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, e.toString());
        }
        
        // Every caught exception leaves retVal null, so any init failure reports code 10006.
        if (retVal == null)
        {
            retVal = new WAGError(true, 10006);
        }
        
        return retVal;
    }

    /**
     * This method has nothing to release for this SDK and always reports success.
     * @param context The application's context.
     * @return <code>WAGError</code>
     */
    public WAGError destroy(Context context) {
    	
        return new WAGError(false, 0);
    }

    /**
     * This method performs a login request to the specified Access Point.
     * @param ssid The external Wi-Fi access point identifier.
     * @param bssid A unique identifier intended to differentiate between physical access points.
     * @param uid The username info.
     * @param pwd The password info.
     * @return <code>WAGError</code> object containing error code and Error message for the result.
     */
    public WAGError login(String ssid, String bssid, String uid, String pwd) {
        BWNetworkInterface network = null;
        try
        {
            // check if the ssid is valid
            network = BWEngineFactory.getInstance().getNetwork(ssid);
        }
        catch (EngineExceptions.NetworkNotFoundException e)
        {
            // An unknown SSID gives 10003, the same code as a generic login failure below.
            Log.e(LOG_TAG, e.toString());
            return new WAGError(true, 10003);
        }
            
        try
        {
            // In some networks the probe operation could be not implemented, just skip it
            if (network.hasProbe())
            {
                // An inconclusive probe counts as success, so the login still goes ahead. In
                // probe() the same exception ends as 10001.
                boolean isSucceed = false;
                try
                {
                    isSucceed = BWEngineFactory.getInstance().probe(ssid);
                }
                catch (EngineExceptions.ProbeInconclusiveException e)
                { 
                    //For inconclusive, set to be true
                    Log.d(LOG_TAG, "ProbeInconclusive: " + e.toString());
                    isSucceed = true;
                }
                if (!isSucceed)
                {
                    return new WAGError(true, 10001); 
                }
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, e.toString());
            // Any other probe failure, including hasProbe throwing, returns 10001 before login is
            // tried.
            return new WAGError(true, 10001);
        }
              
        try
        {
            // A RadiusRejectException maps to 10002; any other engine error maps to 10003.
            BWEngineFactory.getInstance().login(ssid, uid, pwd);  
        }
        catch (EngineExceptions.RadiusRejectException e)
        {
            Log.e(LOG_TAG, e.toString());
            return new WAGError(true, 10002);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, e.toString());
            return new WAGError(true, 10003);
        }
        
        return new WAGError(false, 0);
    }

 
   public WAGError logout(String ssid) {
    	
    	// Every failure, whatever its cause, maps to 10005.
    	WAGError retVal = null;
    	
    	try {
    		
    		BWEngineFactory.getInstance().logout(ssid);
            retVal = new WAGError(false, 0);
            
    	} catch(Exception e) {
   
    		  Log.d(LOG_TAG, e.toString());
			  retVal = new WAGError(true, 10005);
    	 } 

        return retVal;
    }
    
    /**
     * This method performs a probe request to the specified Access Point.
     * @param ssid The external Wi-Fi access point identifier.
     * @param bssid A unique identifier intended to differentiate between physical access points.
     * @return <code>WAGError</code> object containing error code and Error message for the result.
     */
    public WAGError probe(String ssid, String bssid) {
    	// Unlike login, an unknown SSID here is caught by the general handler and reported as
    	// 10001.
    	WAGError retVal = null;

        try
        {
            // check if the ssid is valid
            BWNetworkInterface network = BWEngineFactory.getInstance().getNetwork(ssid);
            
            // In some networks the probe operation could be not implemented, just skip it
            if (network.hasProbe())
            {
                boolean isSucceed = BWEngineFactory.getInstance().probe(ssid);
                             
                if (!isSucceed)
                {
                    return new WAGError(true, 10001); 
                }   
            }
            retVal = new WAGError(false, 0);
        }
        catch (Exception e)
        {
            Log.d(LOG_TAG, e.toString());
            retVal =  new WAGError(true, 10001);
        }
        
        return retVal;
    }
    
    /**
     * This method performs a hasNetwork request to the specified Access Point.
     * @param ssid The external Wi-Fi access point identifier.
     * @return <code>WAGError</code> object containing error code and Error message for the result.
     */
    public WAGError hasNetwork(String ssid) {
    	// A network that is found gives (false, 0). Not found, a null network or any other
    	// exception all end as (true, -1).
    	WAGError retVal = null;
    		
    		BWNetworkInterface netInf = null;
            try
            {
                Log.d(LOG_TAG, "Getting network for: " + ssid);
            	netInf = BWEngineFactory.getInstance().getNetwork(ssid);
            }
            catch (EngineExceptions.NetworkNotFoundException e)
            {
            	Log.d(LOG_TAG, "NetworkNotFound: " + e.toString());
                retVal =  new WAGError(true, -1);
            }
            catch (Exception e)
            {
                Log.d(LOG_TAG, "Network Exception e: " + e.toString());
            }
           
            if (retVal == null)
            {
            	if(netInf != null){
            		retVal = new WAGError(false, 0);	
            	}
            	else{
            		Log.d(LOG_TAG, "BWEngineFactory.getInstance().getNetwork(ssid) returned null.");
            		retVal =  new WAGError(true, -1);
            	}
                
            }
            
        return retVal;
    }
    
    /**
     * This method performs update to the aggregator configuration.
     * @param username The username info.
     * @param password The password info.
     * @return <code>WAGError</code> object containing error code and Error message for the result.
     */
    public WAGError updateConfig(String username, String password) {
    	WAGError retVal = null;
    	
        // This lookup sits outside the try, so an exception here reaches the caller instead of
        // becoming 10004.
        BWUpdaterInterface updIntf = BWEngineFactory.getInstance().getBWUpdaterInterface();
        try
        {
        	// A false return and an exception both map to 10004.
        	if (updIntf.updateConfig(username, password)) {
        		retVal = new WAGError(false, 0);
        	} else {
        		retVal = new WAGError(true, 10004);
        	}
        }
        catch (Exception e)
        {
        	Log.d(LOG_TAG, e.toString());
            retVal = new WAGError(true, 10004);
        }
        
        return retVal;
    }
    
    private void copyFileFromResourceToDevice(String fileToCopy, String outputFileName, Context context) throws FileNotFoundException, IOException, NullPointerException
    {
         File dir = new File(mDataDir);

         // If there isn't already a directory, create one
         dir.mkdirs();

         File f = new File(mDataDir, outputFileName);
         // A file that already holds a copy is kept, so a changed resource never replaces an
         // earlier copy; an empty one left by a failed copy is copied again.
         if (!f.exists() || f.length() == 0)
         {
             //Creates an empty file
             f.createNewFile();
     
             //Copying file
             BufferedInputStream bufReader = new BufferedInputStream(this.getClass().getResourceAsStream(fileToCopy));
             try
             {
                 BufferedOutputStream bufWriter = new BufferedOutputStream(new FileOutputStream(new File(mDataDir,
                         outputFileName)));
                 try
                 {
                     // Copied in chunks of up to 2000 bytes; a 4500-byte file takes reads of 2000, 2000
                     // and 500.
                     byte[] byteBuf = new byte[2000];
                     int readBytes;

                     // Copy until the end of the stream is reached
                     while ((readBytes = bufReader.read(byteBuf)) != -1)
                     {
                         bufWriter.write(byteBuf, 0, readBytes);
                     }

                     bufWriter.flush();
                 }
                 finally
                 {
                     bufWriter.close();
                 }
             }
             catch (IOException e)
             {
                 // A partly copied file would be kept by later runs
                 f.delete();
                 throw e;
             }
             finally
             {
                 bufReader.close();
             }
         }
    }
}
