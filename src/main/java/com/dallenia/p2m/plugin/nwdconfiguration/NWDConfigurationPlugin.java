/*
 * Exposes one device-management plugin object with ten resources for policy download, emergency
 * shutdown and resume, enabled state and log-level override, and relays analytics events to
 * registered observers. Stored values live in the plugin API storage under the plugin id and
 * instance 0, and changes to policy status, current version and enabled state are written there
 * and then announced with asyncResourceChange. Executable resources reach onExec, which broadcasts
 * intents to components in the app's own package. For shutdown, resume and log-level override,
 * onExec blocks for up to 30 seconds on a semaphore that ResultBroadcastReceiver releases. A
 * policy download is first marked DOWNLOAD_PENDING and moves on to doPolicyDownload when
 * updateCanDownload(true) arrives while it is still pending.
 */
package com.dallenia.p2m.plugin.nwdconfiguration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.IPluginAPIRegistry;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.data.P2MValueType;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;
import com.dallenia.p2m.core.factory.P2MImmutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MResourceFactory;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.IPluginCallback;
import com.dallenia.p2m.plugin.framework.PluginRegistry;
import com.dallenia.p2m.plugin.nwdconfiguration.api.INWDObserver;
import com.dallenia.p2m.plugin.nwdconfiguration.api.NWDConfigurationPluginAPI;
import com.dallenia.p2m.util.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Serves both the plugin framework hooks and NWDConfigurationPluginAPI, and registers itself as
 * the implementation of that API.
 */
public class NWDConfigurationPlugin extends AbstractPlugin implements NWDConfigurationPluginAPI {

	/**
	 * Shared by pluginLog(), Logger and android.util.Log calls, so all of this plugin's messages
	 * can be filtered together.
	 */
	static final String TAG = "NWDCONFIGURATION";

	/**
	 * Storage key under which doPolicyDownload saves the version that was current before a new
	 * download starts.
	 */
	static final String LAST_POLICY_VERSION_KEY = "LAST_POLICY_VER";
	static final String APPLY_POLICY_START_KEY = "APPLY_POLICY_START";
	static final String POLICY_FILE_NAME = "policy.mnd";
	
	// Policy processing timeout (5 minutes)
	static final long POLICY_TIMEOUT_MS = 5*60*1000;
	
	/**
	 * Statuses are persisted in ID_POLICY_UPDATE_STATUS by their value field, not their ordinal,
	 * and are read back through intToStatus.
	 */
	public static enum PolicyStatus {
		IDLE(0), DOWNLOAD_PENDING(1), DOWNLOADING_POLICY(2), POLICY_DOWNLOAD_FAILED(3), 
		APPLYING_POLICY(4), POLICY_APPLY_FAILED(5), POLICY_APPLY_SUCCESS(6);

		// Lookup from status value to status, built lazily
		static SparseArray<PolicyStatus> statusByValue = null;
		/**
		 * The number written to storage. intToStatus looks a status up by this number, so each
		 * constant needs a distinct value.
		 */
		private int value;
		
		/**
		 * Only DOWNLOADING_POLICY and APPLYING_POLICY count as working. doPolicyDownload refuses
		 * with 503 while either one is stored.
		 */
		public boolean isWorkingState() {
			return this == DOWNLOADING_POLICY || this == APPLYING_POLICY;
		}
		
		/**
		 * Every other status is final, including IDLE and DOWNLOAD_PENDING.
		 */
		public boolean isFinalState() {
			return !isWorkingState();
		}
		
		private PolicyStatus(int value) {
			this.value = value;
		}
		
		/**
		 * Maps each of the seven constants by its value. If two constants shared a value, the
		 * later one would overwrite the earlier entry.
		 */
		public static SparseArray<PolicyStatus> buildMapping() {
			SparseArray<PolicyStatus> mapping = new SparseArray<PolicyStatus>();
			for(PolicyStatus s: PolicyStatus.values()) {
				mapping.put(s.value, s);
			}
			return mapping;
		}
		
		/**
		 * Builds the map on the first call and reuses it afterwards. Example: 4 returns
		 * APPLYING_POLICY; a value with no constant, such as 9, returns null because
		 * SparseArray.get yields null for a missing key.
		 */
		public static PolicyStatus intToStatus(int val) {
			if(statusByValue == null)
				statusByValue = buildMapping();
			return statusByValue.get(val);
		}
	};
	
	/**
	 * Declaration order matters: onExec indexes values() with the stored int, so 0 is UNKNOWN, 1
	 * ENABLED and 2 DISABLED, matching the numbering documented on updateEnabledStatus.
	 */
	public static enum enabledStatus {
		UNKNOWN,
		ENABLED,
		DISABLED
	};
	
	public static final String PLUGIN_NAME = "NWDConfiguration";
	/**
	 * Object id that keys all storage reads, writes and resource-change notices in this plugin.
	 */
	public static final int ID_PLUGIN = 401;
	
	/**
	 * Resource ids inside the plugin object; createResources binds each one to a name, a type and
	 * an access mode.
	 */
	public static final Integer ID_AVAILABLE_POLICY_URL = 0;
	public static final Integer ID_AVAILABLE_POLICY_VERSION = 1;
	public static final Integer ID_POLICY_UPDATE_STATUS = 2;
	public static final Integer ID_CURRENT_POLICY_VERSION = 3;
	public static final Integer ID_EMERGENCY_SHUTDOWN = 10;
	public static final Integer ID_EMERGENCY_RESUME = 11;
	public static final Integer ID_ENABLED_STATE = 12;
	public static final Integer ID_DOWNLOAD_AND_INSTALL_POLICY = 13;
	public static final Integer ID_OVERRIDE_LOG_TRACE_LEVEL = 14;
	public static final Integer ID_OVERRIDE_LOG_TRACE_LEVEL_EXEC = 15;

	// NOTE: The actions to be used for the emergency shutdown/resume are 
	//defined in ServiceManager
	private static final String SHUTDOWN_ACTION = "SHUTDOWN";
	/**
	 * ResultBroadcastReceiver compares incoming actions against these strings to tell which
	 * ordered broadcast has replied.
	 */
	private static final String RESUME_ACTION = "RESUME";
	
	/**
	 * Returned by getPluginReceiver, and asked to check policy application whenever
	 * updatePolicyVersion stores a new version.
	 */
	private NWDConfigurationReceiver receiver = null;

	private PluginRegistry registry = null;
	private IP2MObject object = null;
	private List<IP2MResource> resources = null;
	
	/**
	 * Holds the first Systeminfo event; later Systeminfo events are merged into it.
	 */
	protected TitanData mSystemInfo = null;
	/**
	 * Observers are called in the order they were added.
	 */
	protected List<INWDObserver> mObservers = null;

	public NWDConfigurationPlugin() {
		receiver = new NWDConfigurationReceiver(this);
		registry = null;
		object = null;
		resources = null;
		mObservers = new LinkedList<INWDObserver>();
	}
	
	@Override
	public void onRegisterPluginAPI(IPluginAPIRegistry registry) {
		registry.registerPluginAPI(NWDConfigurationPluginAPI.class, this);
	}
	
	@Override
	public List<IP2MObject> getObjects() {
		// Created once and cached, so every call returns a single-element list holding the same
		// object.
		if (object == null) {
			object = P2MImmutableObjectFactory.createStoredObject(ID_PLUGIN, PLUGIN_NAME, createResources(), p2mApi());
		}
		return Collections.singletonList(object);
	}
	
	/**
	 * Built once and cached: three read-write stored resources, three read-only stored resources
	 * and four executable ones. Stored resources are served from storage through p2mApi();
	 * executable ones route to resourceOperations.onExec. Arrays.asList gives a fixed-size list.
	 */
	private List<IP2MResource> createResources() {
		if (resources == null) {
			resources = Arrays.asList(
					P2MResourceFactory.createReadWriteStoredResource(ID_AVAILABLE_POLICY_URL,
															"Available Policy URL", P2MType.STRING, p2mApi()),
					P2MResourceFactory.createReadWriteStoredResource(ID_AVAILABLE_POLICY_VERSION,
															"Available Policy Version", P2MType.STRING, p2mApi()),
					P2MResourceFactory.createReadOnlyStoredResource(ID_POLICY_UPDATE_STATUS,
															"Policy Update Status", P2MType.INTEGER, p2mApi()),
					P2MResourceFactory.createReadOnlyStoredResource(ID_CURRENT_POLICY_VERSION,
															"Current Policy Version", P2MType.STRING, p2mApi()),
					P2MResourceFactory.<String>createExecutableResource(ID_DOWNLOAD_AND_INSTALL_POLICY,
													"DownloadAndInstallPolicy", P2MType.NONE, resourceOperations),
					P2MResourceFactory.<String>createExecutableResource(ID_EMERGENCY_SHUTDOWN,
													"Emergency Shutdown", P2MType.NONE, resourceOperations),
					P2MResourceFactory.<String>createExecutableResource(ID_EMERGENCY_RESUME,
													"Emergency Resume", P2MType.NONE, resourceOperations),
					P2MResourceFactory.createReadOnlyStoredResource(ID_ENABLED_STATE,
															"Enable State", P2MType.INTEGER, p2mApi()),
					P2MResourceFactory.createReadWriteStoredResource(ID_OVERRIDE_LOG_TRACE_LEVEL,
															"Override Log Trace Level", P2MType.INTEGER, p2mApi()),
					P2MResourceFactory.<String>createExecutableResource(ID_OVERRIDE_LOG_TRACE_LEVEL_EXEC,
													"Execute Override Log Trace Level", P2MType.NONE, resourceOperations)
					);
		}
		return resources;
	}
	
	/**
	 * Each branch sets its own status. An executable id not matched by any branch keeps 405.
	 */
	private P2MDefaultResourceOperations resourceOperations = new P2MDefaultResourceOperations() {
		@Override
		public P2MError onExec(P2MUri uri, P2MValue data) {
			P2MError status = P2MError.P2M_405_METHOD_NOT_ALLOWED;
			if (uri.getResourceId() == ID_DOWNLOAD_AND_INSTALL_POLICY)
			{
				// schedule a policy download with MND
				enabledStatus enabledState = enabledStatus.values()[p2mApi().readFromStorage(ID_PLUGIN, 0, ID_ENABLED_STATE).getOrElse(0)];
				// The enabled state is read (a missing value counts as 0, UNKNOWN) and only
				// logged; it does not decide whether registration goes ahead.
				pluginLog().d(TAG, "onExec: ID_DOWNLOAD_AND_INSTALL_POLICY: status = " + enabledState);
				
				// Cancel a pending registration before registering again
				if(getPolicyStatus() == PolicyStatus.DOWNLOAD_PENDING)
				{
					// A pending registration is withdrawn first. Deleting taskdate here means the
					// registration below gets a fresh timestamp, and the broadcast with
					// register=false cancels the earlier one.
					p2mApi().deleteFromStorage(ID_PLUGIN, "taskdate", false);
					// Unregister with MND
					Intent regIntent = new Intent("REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS");
					regIntent.setComponent(new ComponentName(p2mApi().getContext().getPackageName(), "com.dallenia.mnd.ServiceManager"));
					regIntent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
					regIntent.putExtra("register", false);
					p2mApi().getContext().sendBroadcast(regIntent);
				}
				
				Date taskDate;
				// Example: with status IDLE and a taskdate stored earlier, that earlier time is
				// reused. With no stored date, or right after the deletion above, the current time
				// is stored and used.
				if((taskDate = p2mApi().readFromStorage(ID_PLUGIN, "taskdate", P2MValueType.forSingle(P2MType.TIME)).getOrElse((Date)null)) == null)
				{
					taskDate = new Date(System.currentTimeMillis());
					p2mApi().writeToStorage(ID_PLUGIN, "taskdate", new P2MValue(taskDate));
				}

				// Register with MND
				setPolicyStatus(PolicyStatus.DOWNLOAD_PENDING);
				// The status becomes DOWNLOAD_PENDING before this broadcast, and the download
				// itself waits for updateCanDownload(true). The branch returns 204 as soon as the
				// intent is sent, without waiting for any reply.
				Intent regIntent = new Intent("REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS");
				regIntent.setComponent(new ComponentName(p2mApi().getContext().getPackageName(), "com.dallenia.mnd.ServiceManager"));
				regIntent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
				regIntent.putExtra("register", true);
				regIntent.putExtra("timestamp", taskDate.getTime());
				p2mApi().getContext().sendBroadcast(regIntent);											
				
				status = P2MError.P2M_204_CHANGED;				
			}
			else if (uri.getResourceId() == ID_EMERGENCY_RESUME)
			{
				// Send a resume intent to the SDK
				// and wait for the receiver to get the resultCode
				resultSemaphore = new Semaphore(0);				
				// resultSemaphore and resultCode are fields shared with ResultBroadcastReceiver.
				// They are reset before sending, so the wait below can end only on this
				// broadcast's reply or on the timeout.
				ResultBroadcastReceiver resultReceiver = new ResultBroadcastReceiver();
				Intent intent = new Intent(RESUME_ACTION);
				resultCode = -1;
				intent.setComponent(new ComponentName(p2mApi().getContext().getPackageName(), "com.dallenia.mnd.ServiceManager"));
				intent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
				// Ordered broadcast whose initial result is Activity.RESULT_OK, which is -1. Only
				// a final code of 0 counts as success below, so a reply that leaves the initial
				// result unchanged is treated as an error.
				p2mApi().getContext().sendOrderedBroadcast(intent, 
															null, // receiverPermission
															resultReceiver,
															null,
															Activity.RESULT_OK,
															null,
															null);
				
				// tryAcquire gives up after 30 seconds and its return value is ignored. A timeout
				// therefore leaves resultCode at -1, which produces 500.
				try {
					// Allow for enough time for the MND to complete processing
					resultSemaphore.tryAcquire(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		        // Any nonzero code maps to 500, including -1 from a timeout or an unchanged
		        // initial result; only 0 maps to 204.
		        if(resultCode != 0)
		        {
		            Log.e(TAG, "Emergency Task finishes with error: " + resultCode);
		            status = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
		        }
		        else
        		{
        			status = P2MError.P2M_204_CHANGED;
        		}
			}
			else if (uri.getResourceId() == ID_EMERGENCY_SHUTDOWN)
			{
				// Send a shutdown intent to the SDK
				// and wait for the receiver to get the resultCode
				resultSemaphore = new Semaphore(0);				
				// Same sequence as the resume branch, but sends SHUTDOWN_ACTION.
				ResultBroadcastReceiver resultReceiver = new ResultBroadcastReceiver();
				Intent intent = new Intent(SHUTDOWN_ACTION);
				resultCode = -1;
				intent.setComponent(new ComponentName(p2mApi().getContext().getPackageName(), "com.dallenia.mnd.ServiceManager"));
				intent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
				p2mApi().getContext().sendOrderedBroadcast(intent, 
															null, // receiverPermission
															resultReceiver,
															null,
															Activity.RESULT_OK,
															null,
															null);
				
				try {
					// Allow for enough time for the MND to complete processing
					resultSemaphore.tryAcquire(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		        if(resultCode != 0)
		        {
		            Log.e(TAG, "Emergency Task finishes with error: " + resultCode);
		            status = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
		        }
		        else
        		{
        			status = P2MError.P2M_204_CHANGED;
        		}				
			}
			else if (uri.getResourceId() == ID_OVERRIDE_LOG_TRACE_LEVEL_EXEC)
			{
				// Send an OVERRIDE_LOG_TRACE_LEVEL intent to the SDK
				Integer log_trace_level = p2mApi().readFromStorage(ID_PLUGIN, 0, ID_OVERRIDE_LOG_TRACE_LEVEL).getOrElse(-1);
				// A missing stored level defaults to -1.
				pluginLog().d(TAG, "onExec: ID_OVERRIDE_LOG_TRACE_LEVEL_EXEC: level = " + log_trace_level);
				// Only levels -1 through 5 are broadcast. Example: a stored 7 is never sent and
				// the method returns 203.
				if (log_trace_level >= -1 && log_trace_level <= 5) {
					// Wait for the receiver to get the resultCode
					resultSemaphore = new Semaphore(0);				
					ResultBroadcastReceiver resultReceiver = new ResultBroadcastReceiver();
					Intent intent = new Intent();
					resultCode = -1;
			        // Targets a different component from the emergency branches, carries the level
			        // as an extra, and sends no magicword extra.
			        intent.setComponent(new ComponentName(p2mApi().getContext().getPackageName(), "com.dallenia.mnd.SDKAPIReceiver"));
			        intent.setAction("com.dallenia.mnd.action.OVERRIDE_LOG_TRACE_LEVEL");
					intent.putExtra("log_trace_level", log_trace_level);
					p2mApi().getContext().sendOrderedBroadcast(intent, 
																null, // receiverPermission
																resultReceiver,
																null,
																Activity.RESULT_OK,
																null,
																null);
					
					try {
						// Allow for enough time for the MND to complete processing
						resultSemaphore.tryAcquire(30, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			        if(resultCode != 0)
			        {
			            Log.e(TAG, "onExec: ID_OVERRIDE_LOG_TRACE_LEVEL_EXEC: finishes with error: " + resultCode);
			            status = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
			        }
			        else
	        		{
	        			status = P2MError.P2M_204_CHANGED;
	        		}				
				}
				else
					status = P2MError.P2M_203_NOT_MODIFIED;
			}
			return status;
		}
	};
	
	/**
	 * -1 means no usable reply; it is reset before each synchronous broadcast.
	 */
	private int resultCode = -1;
	Semaphore resultSemaphore = null;
    /**
     * Runs as the final receiver of each ordered broadcast and copies the result code for the
     * three known actions. For any other action resultCode keeps the -1 set before sending.
     */
    private class ResultBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.D(TAG, "ResultBroadcastReceiver:onReceive intent action = " + action);
			if(action.equals(SHUTDOWN_ACTION))
			{
				int code = getResultCode();
				resultCode = code;
			}
			else if (action.equals(RESUME_ACTION))
			{
				int code = getResultCode();
				resultCode = code;			
			}
			else if (action.equals("com.dallenia.mnd.action.OVERRIDE_LOG_TRACE_LEVEL"))
			{
				int code = getResultCode();
				resultCode = code;			
			}
			Log.d(TAG, "ResultBroadcastReceiver: mResultErrorCode = " + resultCode);
			// The release happens for every action. Without it, onExec would always wait the full
			// 30 seconds.
			resultSemaphore.release();
		}
	}


	/**
	 * Built once. Lists the three actions the plugin receiver subscribes to, including the
	 * download-report action that doPolicyDownload passes to downloadPackage.
	 */
	@Override
	public PluginRegistry getRegistry() {
		if (registry == null) {
			registry = new PluginRegistry();
			registry.receiverActions.add("com.dallenia.p2m.plugin.NWDCONFIGURATION.intent.action.INTENT_ACTION_DOWNLOAD_REPORT");
			registry.receiverActions.add("com.dallenia.p2m.plugin.NWDCONFIGURATION.intent.action.INTENT_ACTION_POLICY_UPDATE_REPORT");
			registry.receiverActions.add("com.dallenia.p2m.plugin.NWDCONFIGURATION.intent.action.START_DOWNLOAD");
		}
		return registry;
	}

	@Override
	public IGenericActivity<NWDConfigurationPlugin> getPluginActivity() {
		return null;
	}

	@Override
	public IGenericReceiver<NWDConfigurationPlugin> getPluginReceiver() {
		return receiver;
	}

	@Override
	public IGenericService<NWDConfigurationPlugin> getPluginService() {
		return null;
	}

	@Override
	public IPluginCallback<NWDConfigurationPlugin> getPluginCallback() {
		return null;
	}

	@Override
	public int getAPIMajorVersion() {
		return 1;
	}

	@Override
	public int getAPITargetMinorVersion() {
		return 1;
	}

	@Override
	public int getAPIRequiredMinorVersion() {
		return 1;
	}
	
	@Override
	public String pluginName() {
		return "NWD Configuration";
	}

	@Override
	public String pluginVersion() {
		return "1.0.5";
	}
	
	/**
	 * Calls super first. Defaults are written only when no status has been stored yet, so later
	 * starts keep the persisted values.
	 */
	@Override
	public void onInitFinished(boolean firstRun) {
		super.onInitFinished(firstRun);
		
		pluginLog().d(TAG, "onInitFinished(" + firstRun + ")");
		// The presence of the status record is used as the marker that all the defaults below
		// already exist.
		if (p2mApi().readFromStorage(ID_PLUGIN, 0, ID_POLICY_UPDATE_STATUS).isEmpty()) {
			pluginLog().d(TAG, "onInitFinished() initializing resources");
			p2mApi().writeToStorage(ID_PLUGIN, 0, ID_POLICY_UPDATE_STATUS, new P2MValue(0));
			p2mApi().writeToStorage(ID_PLUGIN, 0, ID_AVAILABLE_POLICY_URL, new P2MValue(""));
			p2mApi().writeToStorage(ID_PLUGIN, 0, ID_AVAILABLE_POLICY_VERSION, new P2MValue(""));
			p2mApi().writeToStorage(ID_PLUGIN, 0, ID_ENABLED_STATE, new P2MValue(0));
			p2mApi().writeToStorage(ID_PLUGIN, 0, ID_OVERRIDE_LOG_TRACE_LEVEL, new P2MValue(-1));
			// Stores candownload as false. With false, updateCanDownload never starts a download.
			updateCanDownload(false);
		}
	}
	
	/**
	 * Tries to start the download policy flow.
	 */
	public P2MError doPolicyDownload() {

		// 204 means the download was started; the branches below replace it when the request is
		// rejected.
		P2MError status = P2MError.P2M_204_CHANGED;

		String pkgUrl = p2mApi().readFromStorage(ID_PLUGIN, 0, ID_AVAILABLE_POLICY_URL).getOrElse((String) null);
		
		pluginLog().d(TAG, "doPolicyDownload() pkgUrl = " + pkgUrl);
		// A missing or empty URL gives 400, and a working state gives 503. Example: status
		// DOWNLOAD_PENDING with a URL set goes ahead, because pending is a final state.
		if (pkgUrl == null || pkgUrl.length() == 0) {
			status = P2MError.P2M_400_BAD_REQUEST;
		} else if (getPolicyStatus().isWorkingState()) {
			// DM can't initiate a new policy download when active.
			status = P2MError.P2M_503_SERVICE_UNAVAILABLE;
		} else {
		    // getDownloadFolder always ends in a separator, so appending POLICY_FILE_NAME gives a
		    // path directly inside the cache directory. The result of mkdirs is ignored.
		    String downloadFolder = getDownloadFolder(p2mApi().getContext());
		    File folder = new File(downloadFolder);
		    folder.mkdirs();
		    String filepath = downloadFolder + POLICY_FILE_NAME;
			// set policy status to DOWNLOADING_POLICY
			setPolicyStatus(PolicyStatus.DOWNLOADING_POLICY);
			
			// save the previous version
			P2MValue currentPolicyVersion = p2mApi().readFromStorage(ID_PLUGIN, 0, ID_CURRENT_POLICY_VERSION);
			// The prior version is copied under LAST_POLICY_VERSION_KEY before the download
			// begins. It is stored as a plugin-level key, not as a numbered resource.
			p2mApi().writeToStorage(ID_PLUGIN, LAST_POLICY_VERSION_KEY, currentPolicyVersion);
			
			// download the new package
			p2mApi().getUtils().downloadPackage(p2mApi().getContext(), pkgUrl, filepath, 
					"com.dallenia.p2m.plugin.NWDCONFIGURATION.intent.action.INTENT_ACTION_DOWNLOAD_REPORT", 0);
		}
		return status;
	}

	/**
	 * Stores the status's value field, not its ordinal. A failed write is only logged, and the
	 * change notice is sent either way.
	 */
	public void setPolicyStatus(PolicyStatus newStatus) {

		pluginLog().d(TAG, "setPolicyStatus(" + newStatus + ")");
		int status = newStatus.value;
		P2MValue value = new P2MValue(status);
		if (!p2mApi().writeToStorage(ID_PLUGIN, 0, ID_POLICY_UPDATE_STATUS, value)) {
			Logger.e(TAG, "Failed to save new status");
		}

		p2mApi().getObjectCore().asyncResourceChange(ID_PLUGIN, 0, ID_POLICY_UPDATE_STATUS);
	}
	
	/**
	 * A missing record reads as IDLE. A stored int with no matching constant returns null.
	 */
	public PolicyStatus getPolicyStatus() {
		int policyStatus = p2mApi().readFromStorage(ID_PLUGIN, 0, ID_POLICY_UPDATE_STATUS)
										.getOrElse(PolicyStatus.IDLE.value);
		pluginLog().d(TAG, "getPolicyStatus() returning " + policyStatus);
		return PolicyStatus.intToStatus(policyStatus);
	}
	
	/**
	 * Example: a cache path without a trailing separator gets one appended; a path that already
	 * ends in one is returned unchanged.
	 */
	public static String getDownloadFolder(Context context) {
		String ret = context.getCacheDir().getAbsolutePath();
		if (!ret.endsWith(File.separator)) ret += File.separator;
		Logger.d(TAG, "getDownloadFolder() returned: " + ret);
		return ret;
	}
	
	public static void deleteDownloadedPolicy(Context context) {
	}
	
	/**
	 * Update the version string of the current policy.
	 */
	@Override
	public boolean updatePolicyVersion(String version) {
		boolean success = true;
		pluginLog().d(TAG, "updatePolicyVersion(" + version + ")");
		// Check if this is a policy version update.
		String currentVersion = p2mApi().readFromStorage(object.getId(), 0, ID_CURRENT_POLICY_VERSION).getOrElse((String) null);
	
		if(currentVersion != null)
			pluginLog().d(TAG, "updatePolicyVersion() Current version is: " + currentVersion);
		else
			pluginLog().d(TAG, "updatePolicyVersion() Current version is null");
		// Writing, notifying and checking a policy being applied happen only when the version
		// actually changes; the same version returns true and does nothing else.
		if(currentVersion == null || !version.equals(currentVersion)) {
			// The change is announced and the receiver asked to check only after a successful
			// write. On failure the method returns false and nothing is notified.
			if (p2mApi().writeToStorage(object.getId(), 0, ID_CURRENT_POLICY_VERSION, new P2MValue(version))) {
				p2mApi().getObjectCore().asyncResourceChange(object.getId(), 0, ID_CURRENT_POLICY_VERSION);
				if(receiver != null)
				{
					// No intent is passed; the check is triggered by the version change alone.
					receiver.checkApplyPolicy(p2mApi().getContext(), null);
				}
			} else {
				pluginLog().e(TAG, "updatePolicyVersion() Failed to writeToStorage");
				success = false;
			}
		} else {
			pluginLog().d(TAG, "updatePolicyVersion() No change.");
		}
		
		return success;
	}

	/**
	 * Update the DM initiated download status of the soft client. Value is true/false.
	 */
	@Override
	public boolean updateCanDownload(boolean candownload) {
		pluginLog().d(TAG, "updateCanDownload(" + candownload + ")");
		// Stored under the plain key "candownload", and no resource-change notice is sent. A
		// download starts only when the value is true and the status is DOWNLOAD_PENDING;
		// doPolicyDownload's result is ignored, and the method returns only the write result.
		boolean result = p2mApi().writeToStorage(object.getId(), "candownload", new P2MValue(candownload));
		if(candownload && getPolicyStatus() == PolicyStatus.DOWNLOAD_PENDING)
			doPolicyDownload();
		return result;
	}
	
	/**
	 * Update the Enable state. Value is 0=Unknown, 1=Enabled, 2=Disabled.
	 */
	@Override
	public boolean updateEnabledStatus(int enabledState) {
		boolean success = true;
		pluginLog().d(TAG, "updateEnabledStatus(" + enabledState + ")");
		// Writes the int as given. On success the change is announced; on failure the method
		// returns false.
		if (p2mApi().writeToStorage(object.getId(), 0, ID_ENABLED_STATE, new P2MValue(enabledState))) {
			p2mApi().getObjectCore().asyncResourceChange(object.getId(), 0, ID_ENABLED_STATE);
		} else {
			pluginLog().e(TAG, "updateEnabledStatus() Failed to writeToStorage");
			success = false;
		}
		return success;
	}
	
	@Override
	public void addObserver(INWDObserver observer)
	{
		// A LinkedList allows duplicates, so an observer added twice gets every event twice. Each
		// remove call drops one occurrence.
		mObservers.add(observer);
	};
	
	@Override
	public void removeObserver(INWDObserver observer)
	{
		mObservers.remove(observer);
	};

	
	/**
	 * Each notify method logs the session, then calls every observer in add order on the caller's
	 * thread.
	 */
	private void notifyConnect(long session_id)
	{
		pluginLog().d(TAG, "Connect session_id:"  + session_id);
		for ( INWDObserver observer : mObservers )
		{
			observer.onConnect(session_id);
		}
	}
	
	private void notifyDisconnect(long session_id)
	{
		pluginLog().d(TAG, "Disconnect session_id:"  + session_id);
		for ( INWDObserver observer : mObservers )
		{
			observer.onDisconnect(session_id);
		}
	}
	
	private void notifyPerformance(long session_id)
	{
		pluginLog().d(TAG, "Performance session_id:"  + session_id);
		for ( INWDObserver observer : mObservers )
		{
			observer.onPerformance(session_id);
		}
	}	
	
	private void notifyRxTxData(long session_id, long bRx, long bTx)
	{
		pluginLog().d(TAG, "RxTx session_id:"  + session_id);
		for ( INWDObserver observer : mObservers )
		{
			observer.onRxTxData(session_id, bRx, bTx);
		}
	}	

	//------------------------------------------------
	// Titan Analytics events handling
	//------------------------------------------------

	@Override
	public void handleAnalyticsEvent(String eventTypeCode, HashMap<String,String> data){
		
		// TITAN LOGGING
		pluginLog().d(TAG, "handleAnalyticsEvent: " + eventTypeCode);
		
		// The raw map is wrapped once and dispatched by exact, case-sensitive code; unknown codes
		// are logged as errors.
		TitanData tlvEvent = new TitanData(data);
		if (eventTypeCode.equals("Systeminfo"))
			updateSystemInfo(tlvEvent);
		else if (eventTypeCode.equals("Connection"))
			onConnectionEvent(tlvEvent);
		else if (eventTypeCode.equals("Disconnect"))
			onDisconnectionEvent(tlvEvent);
		else if (eventTypeCode.equals("RxTxData"))
			onRxTxDataEvent(tlvEvent);
		else if (eventTypeCode.equals("KPInfo"))
			onKpInfoEvent(tlvEvent);
		else if (eventTypeCode.equals("Location"))
			onLocationEvent(tlvEvent);
		else if (eventTypeCode.equals("UserAction"))
			onUserActionEvent(tlvEvent);
		else if (eventTypeCode.equals("AppInfo"))
			onAppInfoEvent(tlvEvent);
		else if (eventTypeCode.equals("Performance"))
			onPerformanceEvent(tlvEvent);
		else
			pluginLog().e(TAG,"handleAnalyticsEvent - UNHANDLED code:" + eventTypeCode);
	}
	

	/**
	 * The first snapshot is kept as is, and each later one is merged in through update.
	 */
	private void updateSystemInfo(TitanData eventData){
		if (mSystemInfo == null)
			mSystemInfo = eventData;
		else
			mSystemInfo.update(eventData);
	}
	
	private void onConnectionEvent(TitanData eventData){
		// The value under key "205", or 0 when absent, is passed as the session id.
		final long session_id = eventData.getData("205", 0L);
		notifyConnect(session_id);
	}
	
	private void onDisconnectionEvent(TitanData eventData){
		final long session_id = eventData.getData("205", 0L);
		notifyDisconnect(session_id);
	}
	
	
	private void onRxTxDataEvent(TitanData eventData){
		final long session_id = eventData.getData("205", 0L);
		// Keys "207" and "208" feed bRx and bTx, each 0 when absent.
		final long bRx = eventData.getData("207", 0L);
		final long bTx = eventData.getData("208", 0L);
		final long nAppPerfDataCount  = eventData.getData("264", 0L);
		if ( nAppPerfDataCount > 0 )
		{
		}
		notifyRxTxData(session_id, bRx, bTx);
	}
	
	private void onKpInfoEvent(TitanData eventData){
		
	}
	
	private void onLocationEvent(TitanData eventData){
		
	}
	
	private void onUserActionEvent(TitanData eventData){
		
	}
	
	private void onAppInfoEvent(TitanData eventData){
		
	}
	
	private void onPerformanceEvent(TitanData eventData){
		// Reads the session id from the same key, "205", as the connection events.
		final long session_id = eventData.getData("205", 0L);
		notifyPerformance(session_id);
	}
}
