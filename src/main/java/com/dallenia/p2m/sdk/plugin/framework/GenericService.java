/*
 * Job service that passes each queued intent to the plugin services responding to it, creating
 * those not yet active and registering them with PluginServiceManager. The first job after
 * creation also restarts the previously active plugin services. While any plugin service counts as
 * active, onHandleWork blocks on a static semaphore that enqueueWork and stopService release,
 * which keeps the job running. On destroy or when the system stops the work, each active plugin
 * service is asked to stop its current work.
 */
package com.dallenia.p2m.sdk.plugin.framework;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.plugin.framework.db.ClientApiDbImpl;
import com.dallenia.p2m.sdk.util.ExceptionHandler;
import com.dallenia.p2m.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Generic P2M Core Service.
 */
public class GenericService extends JobIntentService {
	private final static String logTag = "P2M_GenericService";
	/**
	 * Shared by all instances and starting at -1: acquire needs a positive count, so from a fresh
	 * start two releases (from enqueueWork or stopService) must happen before the first waiting
	 * job continues; each later release lets one more acquire through.
	 */
	private final static Semaphore semaphore = new Semaphore(-1);

	private PluginServiceManager serviceManager;
	/**
	 * Makes the restart of previously active plugin services happen only on the first job this
	 * instance handles.
	 */
	private boolean pluginServicesRestarted = false;

	@Override
	public void onCreate() {
		Logger.d(logTag,"onCreate called");
		super.onCreate();
		ExceptionHandler.setDefaultUncaughtExceptionHandler();
		// When disabled, serviceManager stays null, and stopActivePluginServices then has nothing
		// to stop.
		if (P2MSDK.isP2MDisabled(this)) {
			Logger.d(logTag, "OnCreate: P2M is disabled, ignore received intent");
			stopSelf();
		} else {
			serviceManager = PluginServiceManager.getInstance(this);
		}
	}

	public static void stopService() {
		Logger.d(logTag,"Stopping GenericService, releasing semaphore.");
		semaphore.release();
	}

	public static void enqueueWork(@NonNull Context context, int jobId, @NonNull Intent work) {
		Logger.d(logTag, "Enqueuing intent : " + work);
		enqueueWork(context, GenericService.class, jobId, work);
		// Every enqueue adds a permit, so a job blocked in onHandleWork is released as new work
		// arrives.
		semaphore.release();
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		Logger.d(logTag,"onHandleWork called, intent: " + intent);

		if (P2MSDK.isP2MDisabled(this)){
			Logger.d(logTag, "onHandleWork: P2M is disabled, ignore received intent");
			return;
		}

		int activeJobs;
	
		if (!pluginServicesRestarted) {
			activeJobs = serviceManager.restartAllActivePluginServices(getApplicationContext(), intent);
			pluginServicesRestarted = true;
		} else {
			List<PluginServiceManager.ServiceInfo> activeServices = serviceManager.getAllActivePluginServices(getApplicationContext());

			activeJobs = (activeServices != null) ? activeServices.size() : 0;
		}

		if (intent != null) {
			List<PluginServiceManager.ServiceInfo> respondingServices = serviceManager.getRespondingPluginServices(getApplicationContext(), intent);
			PluginServiceManager.ServiceInfo activeService = null;

			// Each responding plugin service adds one active job, whether it was already active or
			// newly created.
			for (PluginServiceManager.ServiceInfo pluginServ : respondingServices) {
				activeService = serviceManager.getActivePluginService(getApplicationContext(), pluginServ.plugin);

				if (activeService != null) {
					Logger.d(logTag, pluginServ.plugin + " plugin already has active service for action: " + intent.getAction() + ", only onHandleWork is called");

					try {
						// An already active plugin only gets onHandleWork, with this service as
						// context.
						activeService.pluginService.onHandleWork(this, intent);
					} catch (Exception e) {
						Logger.e("Plugin " + pluginServ.plugin + " + threw exception", e);
					}

				} else {
					Logger.d(logTag, pluginServ.plugin + " plugin isn't currently active for action: " + intent.getAction() + ", onCreateInst and onHandleWork are called");

					try {
						// A new plugin service gets onCreate with this service but onHandleWork
						// with the application context; a return code of 0 or 1 marks it for
						// restart.
						pluginServ.pluginService.onCreate(this);
						int pluginOnHandleWorkRetCode = pluginServ.pluginService.onHandleWork(getApplicationContext(), intent);

						if (pluginOnHandleWorkRetCode == 1
							|| pluginOnHandleWorkRetCode == 0) {
							pluginServ.shouldRestart = true;
						}
					} catch (Exception e) {
						Logger.e("Plugin " + pluginServ.plugin + " + threw exception", e);
					}

					// Registration happens even when the plugin threw, so it counts as active
					// afterwards.
					serviceManager.addActivePluginService(getApplicationContext(), pluginServ);
				}
				activeJobs++;
			}

			// The poke uses the "PluginActionService" extra, not the intent's action.
			String pluginAction = ClientApiDbImpl.extractPluginActionStatic(intent, "PluginActionService");
			PluginManager.sendPoke(getApplicationContext(), pluginAction);
		}

		// With nothing active the job returns at once; otherwise it waits for a permit, which
		// holds the job open.
		if (activeJobs > 0) {
			try {
				semaphore.acquire();
			} catch (InterruptedException e) {
				Logger.e(logTag, "Generated InterruptedException while waiting on semaphore: " + e);
			}
		}
		Logger.d(logTag,"onHandleWork ended");
	}

	private boolean stopActivePluginServices() {
		List<PluginServiceManager.ServiceInfo> activeServices;

		boolean shouldRestart = false;

		if (serviceManager != null) {
			List<PluginServiceManager.ServiceInfo> activeList = serviceManager.getAllActivePluginServices(getApplicationContext());
			// The list is copied while locked on it, so the plugin callbacks below run without
			// holding that lock.
			synchronized (activeList) {
				activeServices = new ArrayList<PluginServiceManager.ServiceInfo>(activeList);
			}

			for (PluginServiceManager.ServiceInfo pluginServ : activeServices) {
				try {
					// Results are OR-ed, so one plugin asking for a restart makes the answer true;
					// a plugin that throws adds false and does not stop the others.
					shouldRestart |= pluginServ.pluginService.onStopCurrentWork(getApplicationContext());
				} catch (Exception e) {
					Logger.e("Plugin threw exception", e);
				}
			}
		}

		return shouldRestart;
	}


	@Override
	public void onDestroy() {
		Logger.d(logTag,"onDestroy called");
		// The restart answer is discarded here; onDestroy only tells the plugins to stop.
		stopActivePluginServices();
		super.onDestroy();
	}

	@Override
	public boolean onStopCurrentWork() {
		Logger.d(logTag,"onStopCurrentWork called");
		// The combined answer tells JobIntentService whether the interrupted work should be
		// rescheduled.
		return stopActivePluginServices();
	}

}
