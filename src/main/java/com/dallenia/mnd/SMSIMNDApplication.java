/*
 * Keeps process-wide shared state for the service in a lazily created singleton: the Context, a
 * wifi manager override, the service and exception-handler references, running flags, service
 * state and an in-memory key/value Bundle. The constructor reads the flavor from a string resource
 * and packs two int-array resources into byte buffers that it hands to AESEncryptDecrypt, so a
 * Context must be reachable before the first getInstance or getFlavor call. When no Context was
 * set, getContext looks one up by reflection on ActivityThread: first on the calling thread, then
 * on the main looper, waiting up to 100 ms.
 */
package com.dallenia.mnd;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dallenia.nwd.common.AESEncryptDecrypt;
import com.dallenia.nwd.common.NWDFlavors;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.log.MNDLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public final class SMSIMNDApplication {

	private final static String LOGTAG = "MNDLOG_JAVA_" + SMSIMNDApplication.class.getSimpleName();

	/**
	 * Monitor shared by retrieveAppContext and the Runnable it posts to the main thread; the
	 * Runnable writes m_Context and then notifies under this lock.
	 */
	private static final Object contextWaiter = new Object();
	/**
	 * Set by setContext or filled lazily by retrieveAppContext; static, so it outlives any one
	 * instance.
	 */
	private static Context m_Context = null;
	/**
	 * Optional override; while it is null, getMNDWifiManager builds a fresh MNDWifiManager on
	 * every call.
	 */
	private static IMNDWifiManager m_MNDWifiManager = null;
	private static MNDService mMNDService = null;
	private static NWDUncaughtExceptionHandler mNWDExceptionHandler = null;
	private static SMSIMNDApplication m_instance = null;
	private Boolean bMNDUIRunning = false;
	private Boolean bMNDServiceRunning = false;
	private Bundle m_bundle = null;
	private NWDFlavors mFlavor = NWDFlavors.UNKNOWN;

	// state of the MND service
	protected NetWiseConstants.ServiceState m_ServiceState = NetWiseConstants.ServiceState.UNKNOWN;

	private SMSIMNDApplication() {
		m_bundle = new Bundle();
		// getContext is dereferenced here, so it must return non-null by now, through setContext
		// or the reflection lookup.
		mFlavor = NWDFlavors.getFlavor(getContext().getString(ResourceMap.GetID("R.string.smsi_mnd_customer")));
		Log.i(LOGTAG, "Constructor, Flavor: " + mFlavor.name());
		
		// Called only for its side effect; the returned instance is discarded.
		P2MSDK_wrapper.getInstance();
		
		// set the WISPr key
		ByteBuffer bbuf = ByteBuffer.allocate(24);
		// Each putInt adds 4 bytes in ByteBuffer's default big-endian order, and the loop stops
		// once 24 bytes are written. For example, eight ints use only the first six, while a
		// shorter array leaves the buffer partly filled.
		int totalPutBytes = 0;
		int[] keyInts = getContext().getResources().getIntArray(ResourceMap.GetID("R.array.smsi_mnd_wispr_bytes"));
		for( int byteInt : keyInts){
			bbuf.putInt(byteInt);
			totalPutBytes += 4;
			if(totalPutBytes >= 24)
				break;
		}
		
		// array() hands over the whole 24-byte backing array, however many bytes were put.
		AESEncryptDecrypt.setKey( bbuf.array() );
		
		// set the policy key
		bbuf = ByteBuffer.allocate(16);
		// Same packing as above, but four ints fill the 16-byte buffer.
		totalPutBytes = 0;
		int[] aInts = getContext().getResources().getIntArray(ResourceMap.GetID("R.array.smsi_policy_bytes"));
		for( int byteInt : aInts){
			bbuf.putInt(byteInt);
			totalPutBytes += 4;
			if(totalPutBytes >= 16)
				break;
		}
		
		AESEncryptDecrypt.setPKey(bbuf.array());
	}

	static
	public final SMSIMNDApplication getInstance(){
		
		if (null == m_instance) {
			Log.d(LOGTAG, "getInstance() creating instance" );
			m_instance = new SMSIMNDApplication();
		}
				
		return m_instance;
	}
	
	static
	public final NWDFlavors getFlavor(){
		// Creates the instance if needed, so the constructor's resource reads run here on first
		// use.
		return getInstance().mFlavor;
	}
	
	public void setServiceState(NetWiseConstants.ServiceState serviceState)
	{
		MNDLog.i(LOGTAG, "SMSIMNDApplication::setServiceState(" + serviceState + ")");
		m_ServiceState = serviceState;
	}

	public NetWiseConstants.ServiceState getServiceState()
	{
		MNDLog.i(LOGTAG, "SMSIMNDApplication::getServiceState() returned: " + m_ServiceState);
		return m_ServiceState;
	}

	public Boolean IsMNDUIRunning() {
		return bMNDUIRunning;
	}

	public void setMNDUIRunning(Boolean bRunning) {
		bMNDUIRunning = bRunning;
	}

	public Boolean IsMNDServiceRunning() {
		return bMNDServiceRunning;
	}

	public void setServiceRunning(Boolean bRunning) {
		bMNDServiceRunning = bRunning;
	}

	public void setNWDUncaughtExceptionHandler(NWDUncaughtExceptionHandler exHandler) {
		mNWDExceptionHandler = exHandler; 
	}
	
	public NWDUncaughtExceptionHandler getNWDUncaughtExceptionHandler() {
		return mNWDExceptionHandler; 
	}
	
	public void setMNDService(MNDService mndService) {
		mMNDService = mndService;
	}
	
	public MNDService getMNDService() {
		return mMNDService;
	}
	
	
	/**
	 * Values live only in this instance's Bundle; getString returns null for a key never set.
	 */
	public void setString( String key, String value ){
		m_bundle.putString( key, value );
	}

	public String getString( String key ){
		return m_bundle.getString( key );
	}

	public void setByteArray( String key, byte[] value ){
		m_bundle.putByteArray( key, value );
	}

	public byte[] getByteArray( String key ){
		return m_bundle.getByteArray( key );
	}
	
	
	public static void setContext(Context context){
		m_Context = context;
	}

	public static Context getContext() {
		// Falls back to the reflection lookup only when nothing was set.
		if (null == m_Context) {
			retrieveAppContext();
		}

		// The lookup can still fail; this is only logged, and callers receive null.
		if (null == m_Context) {
			Log.e(LOGTAG, "Failed to retrieve Context");
		}

		return m_Context;
	}

	public IMNDWifiManager getMNDWifiManager() {
		// Without an override, each call returns a new object, so state is not shared between
		// calls.
		if (null != m_MNDWifiManager) {
			return m_MNDWifiManager;
		} else {
			return new MNDWifiManager(getContext());
		}
	}

	public static void setMNDWifiManager(IMNDWifiManager mndWifiManager) {
		m_MNDWifiManager = mndWifiManager;
	}

	/**
	 * The cache directory's parent is the app's data directory; every entry in it except "lib" is
	 * removed recursively.
	 */
	public void clearApplicationData() {
		File cache = getContext().getCacheDir();
		File appDir = new File(cache.getParent());
		if (appDir.exists()) {
			String[] children = appDir.list();
			for (String s : children) {
				if (!s.equals("lib")) {
					deleteDir(new File(appDir, s));
					MNDLog.i(LOGTAG, "**************** File /data/data/com.dallenia.mnd/" + s + " DELETED *******************");
				}
			}
		}
	}

	/**
	 * Removes children first, because File.delete only removes empty directories. It returns false
	 * at the first failure, leaving the remaining entries in place.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}


	// tries to find a Context from the current Thread
	private synchronized static Context retrieveAppContext() {
		m_Context = retrieveAppContextViaReflection();

		// we didn't get the context?
		if( null == m_Context )
		{
			Log.d(LOGTAG, "retrieveAppContext() - try UI/Main thread");

			// then try to retrieve it from the Main/UI thread
			Handler handler = new Handler(Looper.getMainLooper());

			// The posted Runnable runs on the main thread, tries the reflection lookup there and
			// notifies the waiter.
			handler.post(
				new Runnable(){
					@Override
					public void run() {
						synchronized( contextWaiter ) {
							try{
								m_Context = retrieveAppContextViaReflection();
							}catch(Exception ex){
								ex.printStackTrace();
							}

							contextWaiter.notify();
						}
					}
				}
			);

			synchronized( contextWaiter ) {
				// If the Runnable already set m_Context, there is no wait. Otherwise the wait
				// lasts at most 100 ms, and m_Context may still be null when this returns.
				if( null == m_Context )
				{
					try {
						contextWaiter.wait(100);
					}catch(InterruptedException ie){
						ie.printStackTrace();
					}
				}
			}
		}

		return m_Context;
	}

	// use reflection to get the active app's Context
	private static Context retrieveAppContextViaReflection()
	{
		Log.d(LOGTAG, "retrieveAppContextViaReflection()");
		        
        Context appContext = null;

        try {
            // ActivityThread is a hidden framework class, so it is reached only by reflection;
            // currentApplication is static, so it is invoked with a null receiver.
            Class<?> activityThreadClass =
                    Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getMethod("currentApplication");
            Application app = (Application) method.
                    invoke(null, (Object[]) null);
            // A null Application makes this throw, which the Throwable branch below catches,
            // leaving appContext null.
            appContext = app.getApplicationContext();
        } catch (NoSuchMethodException e) {
            // fall back for older Android versions
            if( null == appContext )
                appContext = retrieveAppContextViaReflectionOldAndroid();
        } catch (Throwable e) {
            // Any other failure is only printed, and the method returns null.
            e.printStackTrace();
        }

        return appContext;
	}


	// Reflect to get the Context on an older Android SDK
    private static Context retrieveAppContextViaReflectionOldAndroid()
    {
        Log.d(LOGTAG, "retrieveAppContextViaReflectionOldAndroid()");
        Context appContext = null;

        try {
            Class<?> activityThreadClass =
                       Class.forName("android.app.ActivityThread");
            // Gets the static ActivityThread, then reads its private mInitialApplication field
            // after making it accessible.
            Method method = activityThreadClass.getMethod("currentActivityThread");
            Object activityThread = method.invoke(null, (Object[]) null);
            Field f = activityThreadClass.getDeclaredField("mInitialApplication");
            f.setAccessible(true);
            Application app = (Application) f.get(activityThread);
            appContext = app.getApplicationContext();
        }catch(Throwable ex){
            ex.printStackTrace();
        }

        return appContext;
    }

}
