/*
 * Keeps the list of active plugin services in memory as a lazily created singleton and mirrors it
 * to an encrypted private file so it survives restarts. Public methods call
 * loadActivePluginServices first, which reads the file once per instance and resolves each stored
 * entry to a plugin and its service. Add and remove then rewrite the file through
 * saveActivePluginServices. List changes lock the activeServices list while load and save lock the
 * manager itself, and plugin callbacks run outside the list lock on copies or collected entries;
 * when the last entry is removed the GenericService is stopped.
 */
package com.dallenia.p2m.sdk.plugin.framework;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.sdk.plugin.framework.db.ClientApiDbImpl;
import com.dallenia.p2m.sdk.util.AesWrapper;
import com.dallenia.p2m.sdk.util.SQLiteWrapper;
import com.dallenia.p2m.util.Logger;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class manage the list of currently running PluginService
 */
public class PluginServiceManager
{	
	// tag for Logger
	private static final String LOG_TAG = "P2M_PluginServiceManager";
	// the file containing info about the current active plugin services
	public static final String ACTIVE_PLUGIN_SERVICES_FILE = "active_plugin_services";
	/**
	 * Save writes here first and then renames this file over ACTIVE_PLUGIN_SERVICES_FILE, so the
	 * target is only replaced after the whole encrypted list has been written.
	 */
	private static final String TEMP_FILE_NAME = "active_plugin_services_temp";

	/** the singleton instance */
	private volatile static PluginServiceManager instance = null;

	/** the list of currently active services */
	ArrayList<ServiceInfo> activeServices = new ArrayList<ServiceInfo>();
	
	/**
	 * Set after the first load attempt with a non-null context, whether it succeeded or not; later
	 * loads return at once, so the file is read at most once per manager instance.
	 */
	private boolean initialized = false;

	/**
	 * Loads the persisted list immediately, so the context from the first getInstance call decides
	 * what is restored.
	 */
	private PluginServiceManager(Context context)
	{
		loadActivePluginServices(context);
	}

	/**
	 * Get the instance.
	 * 
	 * @param context
	 * @return the singleton instance of the PluginServiceManager.
	 */
	public static PluginServiceManager getInstance(Context context)
	{
		// The unsynchronized check avoids locking once the instance exists; the second check
		// inside the lock stops two threads from both constructing it.
		if (instance == null)
		{
			synchronized (PluginServiceManager.class)
			{
				if (instance == null)
				{
					instance = new PluginServiceManager(context);
				}
			}
		}
		return instance;
	}

	public ArrayList<ServiceInfo> getRespondingPluginServices(Context context, Intent intent)
	{
		Logger.d(LOG_TAG, "getRespondingPluginServices called");
		ArrayList<ServiceInfo> respondingServices = new ArrayList<ServiceInfo>();
		if (intent != null)
		{
			// The action is read from the intent under the PluginActionService key and used to
			// find the plugins registered for it; plugins without a service object are left out,
			// and the returned entries are not added to the active list and have shouldRestart
			// false.
			String pluginAction = ClientApiDbImpl.extractPluginActionStatic(intent, "PluginActionService");
			Logger.d(LOG_TAG, "pluginAction: " + pluginAction);
			List<AbstractPlugin> servicePlugins = (PluginManager.instance().getPluginsForServiceAction(
					context, pluginAction));
			for (AbstractPlugin servicePlugin : servicePlugins)
			{
				ServiceInfo serviceInfo = new ServiceInfo();
				serviceInfo.plugin = servicePlugin;
				IGenericService<?> service = servicePlugin.getPluginService();
				if (service != null)
				{
					serviceInfo.pluginService = service;
					respondingServices.add(serviceInfo);
				}
			}
		}
		return respondingServices;
	}
	
	/**
	 * Returns the live list itself, so callers that iterate it lock on it as
	 * restartAllActivePluginServices does.
	 */
	public List<ServiceInfo> getAllActivePluginServices(Context context)
	{
		loadActivePluginServices(context);
		return activeServices;
	}
	
	public ServiceInfo getActivePluginService(Context context, AbstractPlugin pluginFolder)
	{
		ServiceInfo activePluginService = null;
		if (pluginFolder != null)
		{
			loadActivePluginServices(context);
			synchronized (activeServices)
			{
				for (ServiceInfo serviceInfo : activeServices)
				{
					// Matching uses the plugin's equals, and the first matching entry wins if the
					// same plugin was added more than once.
					if (pluginFolder.equals(serviceInfo.plugin))
					{
						activePluginService = serviceInfo;
						break;
					}
				}
			}
		}
		return activePluginService;
	}
	
	public boolean removeActivePluginService(Context context, int pluginId, boolean forceStop)
	{
		boolean stopRequested = false;
		AbstractPlugin plugin = PluginManager.instance().getPluginById(context, pluginId);
		// An unknown id logs an error and returns false without touching the list or the file.
		if (plugin == null) 
		{
			Logger.e(LOG_TAG, "removeActivePluginService - unknown plugin id: " + pluginId);
		} else
		{
			Logger.d(LOG_TAG, "removeActivePluginService called, should forceStop service: " + forceStop);
			loadActivePluginServices(context);

			List<ServiceInfo> toBeStopped = new ArrayList<ServiceInfo>();

			synchronized (activeServices)
			{
				Iterator<ServiceInfo> it = activeServices.iterator();
				while (it.hasNext())
				{
					ServiceInfo si = it.next();
					// Every entry for the plugin is removed, but only those with a service are
					// kept for stopping, and only when forceStop is true; the file is rewritten
					// while still holding the list lock.
					if (si.plugin != null && si.plugin.equals(plugin))
					{
						if (forceStop && si.pluginService != null)
						{
							toBeStopped.add(si);
						} 
						it.remove();
					}
				}
				saveActivePluginServices(context);
			}
			
			// onStopCurrentWork runs after the lock is released so plugin code does not hold up
			// other list users; an exception from one plugin is logged, the rest are still
			// stopped, and true is returned even if a stop threw.
			if (toBeStopped.size() > 0)
			{
				for (ServiceInfo stopMe : toBeStopped)
				{
					try 
					{
						stopMe.pluginService.onStopCurrentWork(context);
					} catch (Exception ex) 
					{
						Logger.e("Plugin threw exception", ex);
					}
				}
				stopRequested = true;
			}
			// if there aren't any more services to run, stop generic service
			synchronized (activeServices)
			{
				// Checked after any removal, so GenericService is stopped whenever the list ends
				// up empty, including when the plugin had no entries.
				if (activeServices.size() == 0)
				{
					Logger.d(LOG_TAG, "Stopping GenericService because there's no active PluginServices left");
					GenericService.stopService();
				}
			}
		}
		return stopRequested;
	}

	public boolean addActivePluginService(Context context, ServiceInfo serviceInfo)
	{
		boolean serviceAdded = false;
		if (serviceInfo != null)
		{
			Logger.d(LOG_TAG,
					"addActivePluginService called, pluginName: " + serviceInfo.plugin);
			synchronized (activeServices)
			{
				// Duplicates are not checked, so adding the same plugin twice gives two entries;
				// the new list is saved right away.
				serviceAdded = activeServices.add(serviceInfo);
				saveActivePluginServices(context);
			}
		}
		else
		{
			Logger.d(LOG_TAG, "addActivePluginService called with null serviceInfo!");
		}
		return serviceAdded;
	}
	
	public int restartAllActivePluginServices(Context context, Intent intent)
	{
		int numberOfRestartedServices = 0;
		Logger.d(LOG_TAG, "restartAllActivePluginServices called");
		List<ServiceInfo> activeList = getAllActivePluginServices(context);
		List<ServiceInfo> services;
		// A copy taken under the lock lets onCreate and onHandleWork run without holding it and
		// keeps the loop unaffected if the list changes meanwhile.
		synchronized (activeList)
		{
			services = new ArrayList<ServiceInfo>(activeList);
		}
		for (ServiceInfo serviceInfo : services)
		{
			if (serviceInfo.shouldRestart)
			{
				if (serviceInfo.pluginService != null)
				{
					try
					{
						serviceInfo.pluginService.onCreate(context);
						serviceInfo.pluginService.onHandleWork(context, null);
					}
					catch (Exception ex)
					{
						Logger.e("Plugin " + serviceInfo.plugin + "threw exception", ex);
					}
					// The count rises even if the plugin threw: with three entries, one not
					// flagged for restart, one without a service and one whose onCreate throws,
					// the result is 1.
					numberOfRestartedServices++;
					Logger.d(LOG_TAG, serviceInfo.plugin + " PluginService is restarted");
				}
			}
		}

		return numberOfRestartedServices;
	}

	/**
	 * Info about an active plugin service; only the plugin id and the
	 * restart flag are persisted, the rest is resolved again in init().
	 */
	public static class ServiceInfo implements Externalizable
	{
		private static final long serialVersionUID = 1L;

		// only for serialization
		int pluginId;
		/**
		 * plugin and pluginService are not written to the stream; after reading they stay null
		 * until init resolves them from pluginId.
		 */
		AbstractPlugin plugin;
		IGenericService<?> pluginService;
		boolean shouldRestart;

		@Override
		public void readExternal(ObjectInput in) throws IOException
		{
			pluginId = in.readInt();
			shouldRestart = in.readBoolean();
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException
		{
			// The stored id is taken from the plugin's first object rather than from pluginId, so
			// plugin must be set; init later looks that id up with getPluginById.
			out.writeInt(plugin.getObjects().get(0).getId());
			out.writeBoolean(shouldRestart);
		}
		
		public void init(Context context) throws ClassNotFoundException
		{
			plugin = PluginManager.instance().getPluginById(context, pluginId);
			// An id that no longer resolves throws here, which makes the whole load fail, empty
			// the list and delete the file.
			if (plugin == null) {
				throw new ClassNotFoundException();
			}
			pluginService = plugin.getPluginService();
		}
	}
	
	/**
	 * Save the current active plugin services.
	 * This file is encrypted by AesWrapper.
	 */
	private synchronized void saveActivePluginServices(Context context)
	{
		Logger.d(LOG_TAG, "saveActivePluginServices called");
		if (context != null)
		{
			FileOutputStream fout = null;
			try
			{
				// Runs under the manager's monitor, and from add or remove also under the list
				// lock; a null context skips saving, and every failure is only logged, never
				// reported to the caller.
				fout = context.openFileOutput(
						TEMP_FILE_NAME, Context.MODE_PRIVATE);
				ObjectOutputStream encOutputStream = AesWrapper.getInstance(context).
						getEncryptionOutputStream(fout);
				encOutputStream.writeObject(activeServices);
				encOutputStream.flush();
				encOutputStream.close();
				
				// the activeServices is now saved to the TEMP_FILE,
				// let's rename that file to file that is used during loading
				File oldFile = new File(context.getFilesDir(), TEMP_FILE_NAME);
				// without encryption the target file is deleted before rename
				if(!SQLiteWrapper.isEncryptionEnabled())
				{
					File newFile = new File(context.getFilesDir(), ACTIVE_PLUGIN_SERVICES_FILE);
					newFile.delete();
					Logger.d(LOG_TAG, 
							"Deleting the target before renaming the original");
				}
				oldFile.renameTo(new File(context
						.getFilesDir(), ACTIVE_PLUGIN_SERVICES_FILE) );
			} catch(FileNotFoundException ex)
			{
				Logger.e(LOG_TAG, ex.toString());
				ex.printStackTrace();
			} catch(Exception ex)
			{
				Logger.e(LOG_TAG, ex.toString());
				ex.printStackTrace();
			} finally
			{
				try {
					if(fout!=null)
						fout.close();
				}catch(Exception ex)
				{
					Logger.e(LOG_TAG, ex.toString());
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reload the current active plugin services list.
	 * 
	 * If the encrypted file can't be loaded, it is deleted and ignored.
	 */
	private synchronized void loadActivePluginServices(Context context)
	{
		Logger.d(LOG_TAG, "loadActivePluginServices called, isInitialized: " + initialized);
		// With a null context nothing is read and initialized stays false, so a later call with a
		// context can still load.
		if (!initialized && context != null)
		{
			FileInputStream fin = null;
			try
			{
				fin = context.openFileInput(ACTIVE_PLUGIN_SERVICES_FILE);

				if (fin == null)
				{
					activeServices = new ArrayList<ServiceInfo>();
				} else
				{
					ObjectInputStream is = null;
					is = AesWrapper.getInstance(context).getDecryptionInputStream(fin);
					if (is != null)
					{
						// The whole list is replaced by the deserialized one, then each entry is
						// resolved in order; the first failing entry aborts the rest.
						activeServices = (ArrayList<ServiceInfo>) is.readObject();
						for (ServiceInfo serviceInfo : activeServices)
						{
							serviceInfo.init(context);
						}
						is.close();
					}

					logActivePluginServices();
				}
			} catch (FileNotFoundException fnfEx)
			{
				Logger.w(
						LOG_TAG,
						"active_plugin_services not found, this should happen only during first start-up when no plugin service has been started yet: "
								+ fnfEx);
			} catch (Exception e)
			{
				// Any read, decryption or resolution error lands here and empties the list,
				// whereas a missing file keeps whatever list is already in memory.
				Logger.e(LOG_TAG, "Generic Service load active plugin services exception: " + e);
				activeServices = new ArrayList<ServiceInfo>();

				// if the ACTIVE_PLUGIN_SERVICES_FILE file can't be loaded, delete it
				File activeServicesFile = new File(context.getFilesDir(), ACTIVE_PLUGIN_SERVICES_FILE);
				if (activeServicesFile.exists())
				{
					Logger.d(LOG_TAG, "Removing ACTIVE_PLUGIN_SERVICES_FILE");
					activeServicesFile.delete();
				}
			} finally
			{
				// marked as initialized even if loading failed
				initialized = true;

				// The file stream is closed whichever path was taken; the decryption stream is
				// closed only after a successful read.
				try
				{
					if (fin != null)
					{
						fin.close();
					}
				} catch (Exception ex)
				{
					Logger.e(LOG_TAG, ex.toString());
				}
			}
		}

	}

	// some debug functions

	private void logActivePluginServices()
	{
		// Walks the list only when logging is on, so the lock is not taken otherwise.
		if (Logger.isLogEnabled())
		{
			synchronized (activeServices)
			{
				for (ServiceInfo serviceInfo : activeServices)
				{
					Logger.d(LOG_TAG,
							"activePluginService: " + serviceInfo.plugin);
					Logger.d(LOG_TAG, "service: "
							+ serviceInfo.pluginService);
				}
			}
		}
	}
}
