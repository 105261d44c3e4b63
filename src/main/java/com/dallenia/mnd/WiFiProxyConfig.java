/*
 * Reads and changes the HTTP proxy stored in a WifiConfiguration by reaching through reflection
 * into its linkProperties object and its proxySettings enum field. The two setters build or null a
 * ProxyProperties object, pass it to LinkProperties.setHttpProxy, and only afterwards switch
 * proxySettings to STATIC or NONE, so a failed proxy call leaves the mode unchanged.
 * getHttpProxyConfig reads the same state back into an HttpProxyConfig. The three proxy methods do
 * nothing below API level 12 (HONEYCOMB_MR1) and report failure by logging rather than throwing.
 */
package com.dallenia.mnd;

import android.net.wifi.WifiConfiguration;
import android.os.Build;

import com.dallenia.nwd.log.MNDLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads, sets and clears the HTTP proxy of a WiFi configuration through reflection.
 */
public class WiFiProxyConfig {

	private static final String LOGCAT_TAG = "MNDLOG_JAVA_WIFI_PROXY";
	private static final String LINK_PROPERTIES = "linkProperties";
	
	/**
	 * Looks up a public field, including one inherited from a superclass, and reads it; when the
	 * class has no such public field it throws NoSuchFieldException rather than returning null.
	 */
	public static Object getField(Object obj, String name)
    		throws SecurityException, NoSuchFieldException,
    		IllegalArgumentException, IllegalAccessException {
    	
    	Object out = null;
    	Field f = obj.getClass().getField(name);
        out = f.get(obj);
        return out;
	}

	/**
	 * Unlike getField, this finds only fields declared by the object's own class, private ones
	 * included, and makes them accessible before reading; an inherited field is not found here.
	 */
	public static Object getDeclaredField(Object obj, String name)
		throws SecurityException, NoSuchFieldException,
		IllegalArgumentException, IllegalAccessException {
		
		Object out = null;
		
		Field f = obj.getClass().getDeclaredField(name);
		f.setAccessible(true);
		out = f.get(obj);
		return out;
	}

    /**
     * The constant name is converted to the field's own enum type, so value must match a constant
     * name exactly; "STATIC" on a field whose enum lacks that constant makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    public static void setEnumField(Object obj, String value, String name)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Field f = obj.getClass().getField(name);
        f.set(obj, Enum.valueOf((Class<Enum>) f.getType(), value));
    }
    
	private static void setProxySettings(String assign , WifiConfiguration wifiConf)
			throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException {
		setEnumField(wifiConf, assign, "proxySettings");
	}
	
	
	/**
	 * Returns true only when the API level is high enough, linkProperties exists and every
	 * reflective step succeeds; every other path leaves res false.
	 */
	public static Boolean setWiFiProxySettings(WifiConfiguration config, String hostname, int port) {
		Boolean res = false;
		try {
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {	// setHttpProxy method only exists in Android 3.1 and up 
				
				// get the link properties from the wifi configuration passed to this method
				Object linkProperties = getField(config, LINK_PROPERTIES);
				
				// A null linkProperties is logged and the method returns false without touching
				// proxySettings.
				if( null == linkProperties ) {
					MNDLog.e( LOGCAT_TAG, "setWiFiProxySettings:- null linkProperties, SSID: " + config.SSID );
				} else {
					
			    	Class  proxyPropClass = Class.forName("android.net.ProxyProperties");
			    	Class[] setHttpProxyPrams = new Class[1];
			    	setHttpProxyPrams[0] = proxyPropClass;
			    	Class lpClass = Class.forName("android.net.LinkProperties");
			    	Method method = lpClass.getDeclaredMethod("setHttpProxy", setHttpProxyPrams);
			    	method.setAccessible(true);
			    	// pass the values to create the proxy properties
			    	Class[] params = new Class[3];
			        params[0] = String.class;
			        params[1] = Integer.TYPE;
			        params[2] = String.class;
			    	Constructor c = proxyPropClass.getConstructor(params);
			    	// call using reflection
			      	Object[] cprms = new Object[3];
			    	cprms[0] = hostname;
			    	// The int port is autoboxed into the Object array and unboxed again by the
			    	// reflective constructor call to match Integer.TYPE.
			    	cprms[1] = port;
			    	cprms[2] = "";  // empty exclusion list
			    	Object  proxySettings = c.newInstance(cprms);
			    	Object[] prms = new Object[1];
			    	prms[0] = proxySettings;
			    	method.invoke(linkProperties, prms);
			    	// The mode switches to STATIC only after setHttpProxy succeeded; if an earlier
			    	// step throws, the configuration keeps its previous mode.
			    	setProxySettings("STATIC", config);
			    	res = true; 
				}
			}
		} catch (NoSuchFieldException nsfe) {
			String errMsg = nsfe.getMessage();
			if( errMsg.compareTo(LINK_PROPERTIES) != 0 ) {	// just trying to avoid filling logs with 'nonexistent field' errors
				MNDLog.e(LOGCAT_TAG, errMsg);
			}
		} catch( Exception e ) {
			MNDLog.e( LOGCAT_TAG, e.getMessage() );
		}
		return res;
	}

	/**
	 * Mirrors setWiFiProxySettings but hands setHttpProxy a null ProxyProperties and then sets
	 * proxySettings to NONE; it returns nothing, so callers cannot tell whether the proxy was
	 * cleared.
	 */
	public static void clearWifiProxySettings(WifiConfiguration config) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {	// setHttpProxy method only exists in Android 3.1 and up 
				// get the link properties from the wifi configuration passed to this method
				Object linkProperties = getField(config, LINK_PROPERTIES);
				if( null != linkProperties ) {
					
					Class  proxyPropClass = Class.forName("android.net.ProxyProperties");
			    	Class[] setHttpProxyPrams = new Class[1];
			    	setHttpProxyPrams[0] = proxyPropClass;
			    	Class lpClass = Class.forName("android.net.LinkProperties");
			    	Method method = lpClass.getDeclaredMethod("setHttpProxy", setHttpProxyPrams);
			    	method.setAccessible(true);
			    	// call using reflection
					Object[] prms = new Object[1];
					// The null goes inside a one-element array so it reaches setHttpProxy as its
					// argument; passing a null array to invoke would instead mean no arguments.
					prms[0] = null;
					method.invoke(linkProperties, prms);
					setProxySettings("NONE", config);
	    		}
	    	}
		} catch (NoSuchFieldException nsfe) {
			String errMsg = nsfe.getMessage();
			if( errMsg.compareTo(LINK_PROPERTIES) != 0 ) {	// just trying to avoid filling logs with 'nonexistent field' errors
				MNDLog.e(LOGCAT_TAG, errMsg);
			}
		} catch( Exception e ) {
			MNDLog.e( LOGCAT_TAG, e.getMessage() );
		}
	}

	/**
	 * Returns null below API level 12, when no proxy is set, when linkProperties or its mHttpProxy
	 * is null, or when any reflective read fails.
	 */
	public static HttpProxyConfig getHttpProxyConfig(WifiConfiguration wifiConfig) {
		HttpProxyConfig	proxyConfig = null;
    	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ) {
    		HttpProxyType type = HttpProxyType.UNASSIGNED;
    		try {
    			final Object proxySetting = getField(wifiConfig, "proxySettings");
    			// The platform enum is matched to HttpProxyType by ordinal only, so HttpProxyType
    			// must keep NONE and UNASSIGNED at the same positions as the platform constants;
    			// any other ordinal is treated as STATIC.
    			final int proxySettingsOrdinal = ((Enum)proxySetting).ordinal();
    			if(proxySettingsOrdinal == HttpProxyType.NONE.ordinal() || proxySettingsOrdinal == HttpProxyType.UNASSIGNED.ordinal()) {
    				// no proxy so get out of here
    				return proxyConfig;
    			} else {
    				type = HttpProxyType.STATIC;
    			}
    			Object linkProperties = getField(wifiConfig, LINK_PROPERTIES);
    			if( null != linkProperties ) {
    				Object mHttpProxy = getDeclaredField(linkProperties, "mHttpProxy");
    				if( null != mHttpProxy ) {
    					String mHost = (String)getDeclaredField(mHttpProxy, "mHost");
    					// The boxed Integer is unboxed here; a null mPort throws, lands in the
    					// catch below, and the method returns null.
    					int mPort = (Integer)getDeclaredField(mHttpProxy, "mPort");
    					String mExclusionList = (String)getDeclaredField(mHttpProxy, "mExclusionList");
    					proxyConfig = new HttpProxyConfig(type, mHost, mPort, mExclusionList);
    				}
    			}
    		} catch (Exception e) {
    			MNDLog.e("MNDLOG_JAVA_WIFI_PROXY", e.getMessage());
      	}
    	}
		return proxyConfig;
	}

}
