/*
 * Publishes device identity and build details as one read-only object (id 10) with eleven string
 * resources. getObjects builds that object once from the list made by createResources and two
 * handlers. objectOperations answers whole-instance reads by filling every resource id.
 * resourceOperations answers single-resource reads by matching the requested id. Both handlers
 * call the same getters, which are also offered to callers through IDevInfoPluginApi. unregister
 * drops the cached object, list and registry, so the next getObjects call builds them again.
 */
package com.dallenia.p2m.plugin.DevInfo;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.IPluginAPIRegistry;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.callbacks.IP2MImmutableObjectOperations;
import com.dallenia.p2m.core.callbacks.IP2MResourceOperations;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;
import com.dallenia.p2m.core.factory.P2MImmutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MResourceFactory;
import com.dallenia.p2m.plugin.DevInfo.api.IDevInfoPluginApi;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.PluginRegistry;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DevInfoPlugin extends AbstractPlugin implements IDevInfoPluginApi {

    private static final String TAG = "Device Info";

	/**
	 * Cached object: null until the first getObjects call and again after unregister.
	 */
	private IP2MObject deviceObject;

	/**
	 * Built once by createResources and then shared by the cached object; unregister resets it to
	 * null.
	 */
	private List<IP2MResource> resourceList = null;

	private final static String OBJECT_NAME	 = "Device Info";
	private final static int OBJECT_ID		 = 10;
	
	/**
	 * Resource ids 1 to 11 are the keys used in three places: createResources, the map filled by
	 * onReadInst, and the dispatch in onRead. A new resource has to be added in all three or it is
	 * left out of one of the read paths.
	 */
	private final static int DEVICE_ID_RESOURCE	     = 1;
	private final static int MFG_RESOURCE            = 2;
	private final static int MODEL_RESOURCE          = 3;
	private final static int PLATFORM_RESOURCE       = 4;
	private final static int FIRMWARE_RESOURCE       = 5;
	private final static int OS_RESOURCE             = 6;
	private final static int TIME_RESOURCE           = 7;
	private final static int IMEI_RESOURCE           = 8;
	private final static int IMSI_RESOURCE           = 9;
	private final static int MEID_RESOURCE           = 10;
	private final static int ADV_ID_RESOURCE         = 11;
	
	private PluginRegistry registry = null;

	@Override
	public List<IP2MObject> getObjects() {
		// Both operation fields are set by field initializers during construction, so they are
		// non-null by the time this lazy build passes them on.
		if(deviceObject == null) {
			deviceObject = P2MImmutableObjectFactory.createObject(OBJECT_ID, OBJECT_NAME, createResources(), objectOperations);
		}
		
		// Returns a one-element, fixed-size list wrapping the cached object.
		return Arrays.asList(deviceObject);
	}	

	@Override
	public void unregister() {
		super.unregister();
		
		// Clearing these caches means that registering again creates a new object and resource
		// list instead of reusing the old ones.
		deviceObject = null;
		resourceList = null;
		registry = null;	
	}

	private List<IP2MResource> createResources() {
		if(resourceList == null) {
			resourceList = new ArrayList<IP2MResource>();
			// Every resource is a read-only STRING. All of them share one resourceOperations
			// instance, which tells them apart by resource id.
			resourceList.add(P2MResourceFactory.createReadOnlyResource(DEVICE_ID_RESOURCE, "DeviceID", P2MType.STRING, resourceOperations));
			resourceList.add(P2MResourceFactory.createReadOnlyResource(MFG_RESOURCE, "Mfg", P2MType.STRING, resourceOperations));
			resourceList.add(P2MResourceFactory.createReadOnlyResource(MODEL_RESOURCE, "Model", P2MType.STRING, resourceOperations));
			resourceList.add(P2MResourceFactory.createReadOnlyResource(PLATFORM_RESOURCE, "Platform", P2MType.STRING, resourceOperations));
			resourceList.add(P2MResourceFactory.createReadOnlyResource(FIRMWARE_RESOURCE, "Firmware", P2MType.STRING, resourceOperations));
			resourceList.add(P2MResourceFactory.createReadOnlyResource(OS_RESOURCE, "OS", P2MType.STRING, resourceOperations));
			resourceList.add(P2MResourceFactory.createReadOnlyResource(TIME_RESOURCE, "Time", P2MType.STRING, resourceOperations));
			resourceList.add(P2MResourceFactory.createReadOnlyResource(IMEI_RESOURCE, "IMEI", P2MType.STRING, resourceOperations));
			resourceList.add(P2MResourceFactory.createReadOnlyResource(IMSI_RESOURCE, "IMSI", P2MType.STRING, resourceOperations));
			resourceList.add(P2MResourceFactory.createReadOnlyResource(MEID_RESOURCE, "MEID", P2MType.STRING, resourceOperations));
			resourceList.add(P2MResourceFactory.createReadOnlyResource(ADV_ID_RESOURCE, "Advertising ID", P2MType.STRING, resourceOperations));
		}

		return resourceList;		
	}

	@Override
	public PluginRegistry getRegistry() {
		// Created lazily and kept until unregister clears it.
		if(registry == null) {
			registry = new PluginRegistry();
		}
		
		return registry;
	}

	@Override
	public IGenericActivity<? extends AbstractPlugin> getPluginActivity() {
		// This plugin supplies no activity, receiver or service, so all three getters return null.
		return null;
	}

	@Override
	public IGenericReceiver<? extends AbstractPlugin> getPluginReceiver() {
		return null;
	}

	@Override
	public IGenericService<? extends AbstractPlugin> getPluginService() {
		return null;
	}

	@Override
	public int getAPIMajorVersion() {
		return 0;
	}

	@Override
	public int getAPITargetMinorVersion() {
		return 0;
	}

	@Override
	public int getAPIRequiredMinorVersion() {
		return 0;
	}	

	@Override
	public String pluginName() {
		return "Device Information";
	}

	@Override
	public void onRegisterPluginAPI(IPluginAPIRegistry registry) {		
		// Registers this instance under IDevInfoPluginApi, so the public getters below can be
		// reached through the API registry.
		registry.registerPluginAPI(IDevInfoPluginApi.class, this);
	}

	@Override
	public String pluginVersion() {
		return "1.1.0";
	}
	
	IP2MImmutableObjectOperations objectOperations =
	new IP2MImmutableObjectOperations() {

		@Override
		public P2MError onWriteInst(P2MUri uri, P2MObjInstanceValue val) {
			return null;
		}

		@Override
		public ReadResult<P2MObjInstanceValue> onReadInst(P2MUri uri) {
			// Builds a fresh snapshot on every read, so Time reflects the moment of the request.
			// This call blocks until the advertising-ID thread has finished. The result code is
			// always 205 Content, even when a getter has fallen back to an empty string.
			P2MObjInstanceValue obj = new P2MObjInstanceValue();
			obj.resources.put(DEVICE_ID_RESOURCE, new P2MValue(getSerialNumber()));
			obj.resources.put(MFG_RESOURCE, new P2MValue(getManufacturer()));
			obj.resources.put(MODEL_RESOURCE, new P2MValue(getModel()));
			obj.resources.put(PLATFORM_RESOURCE, new P2MValue(getHardware()));
			obj.resources.put(FIRMWARE_RESOURCE, new P2MValue(getFirmwareVersion()));
			obj.resources.put(OS_RESOURCE, new P2MValue(getOS()));
			obj.resources.put(TIME_RESOURCE, new P2MValue(getCurrentTime()));
			obj.resources.put(IMEI_RESOURCE, new P2MValue(getIMEI(p2mApi().getContext())));
			obj.resources.put(IMSI_RESOURCE, new P2MValue(getIMSI()));
			obj.resources.put(MEID_RESOURCE, new P2MValue(getMEID(p2mApi().getContext())));
			obj.resources.put(ADV_ID_RESOURCE, new P2MValue(getAdvID(p2mApi().getContext())));

			return new ReadResult<P2MObjInstanceValue>(P2MError.P2M_205_CONTENT, obj);
		}
	};

	private final IP2MResourceOperations resourceOperations = new P2MDefaultResourceOperations(){
		@Override
		public ReadResult<P2MValue> onRead(P2MUri uri) {
			P2MError result;
			P2MValue resultValue;

			if(DEVICE_ID_RESOURCE  == uri.getResourceId()) {
				result = P2MError.P2M_205_CONTENT;
				resultValue = new P2MValue(getSerialNumber());
				return new ReadResult<P2MValue>(result, resultValue);
			}
			
			if(MFG_RESOURCE== uri.getResourceId()) {
				result = P2MError.P2M_205_CONTENT;
				resultValue = new P2MValue(getManufacturer());
				return new ReadResult<P2MValue>(result, resultValue);
			}
			
			if(MODEL_RESOURCE== uri.getResourceId()) {
				result = P2MError.P2M_205_CONTENT;
				resultValue = new P2MValue(getModel());
				return new ReadResult<P2MValue>(result, resultValue);
			}
			
			if(PLATFORM_RESOURCE== uri.getResourceId()) {
				result = P2MError.P2M_205_CONTENT;
				resultValue = new P2MValue(getHardware());
				return new ReadResult<P2MValue>(result, resultValue);
			}
			
			if(FIRMWARE_RESOURCE== uri.getResourceId()) {
				result = P2MError.P2M_205_CONTENT;
				resultValue = new P2MValue(getFirmwareVersion());
				return new ReadResult<P2MValue>(result, resultValue);
			}
			
			if(OS_RESOURCE== uri.getResourceId()) {
				result = P2MError.P2M_205_CONTENT;
				resultValue = new P2MValue(getOS());
				return new ReadResult<P2MValue>(result, resultValue);
			}
			
			if(TIME_RESOURCE== uri.getResourceId()) {
				result = P2MError.P2M_205_CONTENT;
				resultValue = new P2MValue(getCurrentTime());
				return new ReadResult<P2MValue>(result, resultValue);
			}
			
			if(IMEI_RESOURCE== uri.getResourceId()) {
				result = P2MError.P2M_205_CONTENT;
				resultValue = new P2MValue(getIMEI(p2mApi().getContext()));
				return new ReadResult<P2MValue>(result, resultValue);
			}
			
			if(IMSI_RESOURCE== uri.getResourceId()) {
				result = P2MError.P2M_205_CONTENT;
				resultValue = new P2MValue(getIMSI());
				return new ReadResult<P2MValue>(result, resultValue);
			}
			
			if(MEID_RESOURCE== uri.getResourceId()) {
				result = P2MError.P2M_205_CONTENT;
				resultValue = new P2MValue(getMEID(p2mApi().getContext()));
				return new ReadResult<P2MValue>(result, resultValue);
			}
			
			if(ADV_ID_RESOURCE== uri.getResourceId()) {
				result = P2MError.P2M_205_CONTENT;
				resultValue = new P2MValue(getAdvID(p2mApi().getContext()));
				return new ReadResult<P2MValue>(result, resultValue);
			}
			
			// Any id outside 1 to 11 is handled by the default operations.
			return super.onRead(uri);			
		}
	};

	@Override
	@TargetApi(Build.VERSION_CODES.O)
	public String getSerialNumber() {
		// Starts as an empty string, so if the permission check fails on newer platforms the
		// method returns "" and does not throw.
		String sn = "";
		// Below API 26 the serial number is read from the Build.SERIAL field. From API 26 on,
		// Build.getSerial needs phone-state permission and throws SecurityException without it;
		// that exception is caught and logged. @TargetApi stops lint from flagging that call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			sn = Build.SERIAL;
		} else {
			try {
				sn = Build.getSerial();
			} catch (SecurityException e) {
				pluginLog().e(TAG, "Don't have permission to read serial number: " + e.toString());
			}
		}

		return sn;
	}

	@Override
	public String getManufacturer() {
		return Build.MANUFACTURER;
	}

	@Override
	public String getModel() {
		return Build.MODEL;
	}
	
	private String getHardware() {
		return Build.HARDWARE;
	}
	
	private String getFirmwareVersion() {
		// Joins the build id and the incremental version with a dot: an ID of "ABC" and an
		// INCREMENTAL of "123" give "ABC.123".
		return Build.ID + "." + Build.VERSION.INCREMENTAL;
	}
	
	@Override
	public String getOS() {
		// A RELEASE value of "9" gives "Android: 9".
		return "Android: " + Build.VERSION.RELEASE;
	}
	
	private String getCurrentTime() {
		// Uses Date.toString, which gives the "EEE MMM dd HH:mm:ss zzz yyyy" layout in the default
		// time zone.
		return new Date(System.currentTimeMillis()).toString();
	}

	@Override
	public String getIMEI(Context context) {  
		String result = "";
		
        // getSystemService can return null, for example where there is no telephony feature. In
        // that case the method returns "".
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
    		// For GSM phones, getDeviceId gives the IMEI. Other phone types go through getImei.
    		if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
    			 try {
    				 // A null value or a SecurityException both leave the result as "".
    				 result = telephonyManager.getDeviceId();
    				 if(null == result) {
    					 result = "";
    				 }
                 } catch (SecurityException se) {
                 }
    	   	} else {
    	   		// Use reflection to call getImei
    			try {
    				// The call is made by reflection, so it links even where getImei does not
    				// exist. Any failure, such as a missing method or an exception thrown inside
    				// getImei, is caught and leaves "".
    				Method method = telephonyManager.getClass().getMethod("getImei");
    				result = (String) method.invoke(telephonyManager);	
    				if(null == result) {
    					result = "";
    				}
    			} catch (Exception e) {
    			}	
        	}
        }
        
		return result;
	}
	
	@Override
	public String getMEID(Context context) {
		String result = "";

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		try {	
			if (telephonyManager != null) {
				// getDeviceId is read first for every phone type. The value is then cleared for
				// GSM phones, so only non-GSM phone types return a value here.
				result = telephonyManager.getDeviceId();
				if (null == result) {
					result = "";
				}
				else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
					// no MEID is reported for GSM devices
					result = "";
				}
			}
		} catch (SecurityException e) {
		}


		return result;

	}

	@Override
    public String getIMSI()
    {
		String result = "";
    	// Takes the context from p2mApi and not from a parameter, unlike getIMEI and getMEID.
    	TelephonyManager mTM = (TelephonyManager) p2mApi().getContext().getSystemService(Context.TELEPHONY_SERVICE);
    	if(mTM != null) {
    		 try {
    			 // A null subscriber id, for example when no SIM is present, or a
    			 // SecurityException both become "".
    			 result = mTM.getSubscriberId();
    			 if(null == result) {
    				 result = "";
    			 }
            } catch (SecurityException se) {
            }
    	}
    	return result;
    }

	/**
	 * Attempt to get the advertising ID from the google play services api. 
	 * If it is not available return the empty string.
	 * @return The advertising ID or the empty string. 
	 */
	@Override
	public String getAdvID(Context context) {
		// AdvertisingIdClient rejects calls made on the main thread, so the lookup runs on a new
		// thread while the caller waits in join.
		AdvIdFetcher adv = new AdvIdFetcher(context);
		Thread t = new Thread(adv);
		t.start();
		try {
			// The join makes sure advId, written by the worker thread, is visible when it is read
			// below. If the wait is interrupted, the stack trace is printed and the current value
			// of advId is returned, which may still be "".
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return adv.getAdvId();
	}
	
	private class AdvIdFetcher implements Runnable{
		private Context context;
		/**
		 * Defaults to "" so that every failure path in run leaves an empty string.
		 */
		private String advId = "";
		
		public AdvIdFetcher(Context con) {
			context = con;
		}

		@Override
		public void run() {
			try {
				// Blocking call into Google Play services. Its checked exceptions are logged: a
				// missing Play services install is logged at debug level, while I/O and repairable
				// errors are logged as errors.
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				if(null != adInfo){
					advId = adInfo.getId();
				} else {
					// A null info object is logged as a warning and leaves advId as "".
					pluginLog().w(TAG, "Variable adInfo is null. Couldn't get advertising info id.");
				}
			}
			catch (IOException e){
				pluginLog().e(TAG, e.toString());
			}
			catch (GooglePlayServicesNotAvailableException e) {
				// Google Play services not available on the device
				pluginLog().d(TAG, e.toString());
			}
			catch (GooglePlayServicesRepairableException e) {
				// Google Play services needs to be repaired or updated
				pluginLog().e(TAG, e.toString());
			}
		}
		
		/**
		 * Read by getAdvID only after join has returned.
		 */
		public String getAdvId(){
			return advId;
		}
	}

}
