/*
 * Exposes one P2M object, ID 77, whose instance reports application and plugin parameters fetched
 * on demand, plus four stored string lists that can be written. onInit builds the object from
 * createResources and objectOperations, and getObjects hands it to the framework. The read-only
 * resources share resourceOperations, which picks a value by resource ID and fetches it from the
 * SDK's parameter utility on every read. The stored multi-resources get their operations from the
 * resource factory, backed by p2mApi(). Instance-level reads and writes in objectOperations pass
 * through to each resource's own operations, so resource and instance paths return the same
 * values.
 */
package com.dallenia.p2m.plugin.P2MApInfo;

import com.dallenia.p2m.core.IP2MObject;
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
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.PluginRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * P2M AppInfo
 * 
 * The plugin provides read-only and read/write stored resources.
 * 
 * The resources provided (Object 77 - Application Info):
 * 
 * "Name" (R. ID 0) - read-only resource of type String,
 * the AppName parameter
 * 
 * "Version" (R. ID 1) - read-only resource of type String,
 * the ApplicationVersion parameter
 * 
 * "P2M SDK Version" (R. ID 2) - read-only resource of type String,
 * the SdkVersion parameter
 * 
 * "Libs" (R. ID 3) - read-only resource of type String (multiple),
 * names of the plugins
 * 
 * "Libs version" (R. ID 4) - read-only resource of type String (multiple),
 * versions of the plugins
 * 
 * "Application ID" (R. ID 10) - read-only resource of type String,
 * contains the client package name
 * 
 * The plugin also provides a set of stored resources holding key/value pairs.
 * 
 * "Profiles" (R. ID 5) - stored read/write resource of type String (multiple)
 * 
 * "Profiles version" (R. ID 6) - stored read/write resource of type String (multiple)
 * 
 * "Keys" (R. ID 7) - stored read/write resource of type String (multiple)
 * 
 * "Values" (R. ID 8) - stored read/write resource of type String (multiple)
 * 
 */
public class AppInfoPlugin extends AbstractPlugin {

	private static final String logTag = "AppInfo";
	/**
	 * Object ID used to create the object, to build per-resource URIs in the instance operations,
	 * and to delete stored data on unregister.
	 */
	private static final int objectId = 77;
	private static final int nameResourceId = 0;
	private static final int versionResourceId = 1;
	private static final int sdkVersionResourceId = 2;
	private static final int libsResourceId = 3;
	private static final int libsVersionResourceId = 4;
	private static final int profilesResourceId = 5;
	private static final int profilesVersionResourceId = 6;
	private static final int keysResourceId = 7;
	private static final int valuesResourceId = 8;
	private static final int applicationIdResourceId = 10;

	/**
	 * Plugin maintains one P2M object instance (application info)
	 */
	private IP2MObject object;
	/**
	 * Plugin provides the same value for read operations on both resource and object.
	 */
	private final IP2MResourceOperations resourceOperations = new P2MDefaultResourceOperations() {

		@Override
		public ReadResult<P2MValue> onRead(P2MUri uri) {

			// Resources 5 to 8 are created with their own stored operations, so these branches
			// cover the six read-only IDs; any other ID that arrives here ends in a 500 result.
			int rid = uri.getResourceId();
			P2MValue value = null;
			P2MError err = P2MError.P2M_205_CONTENT;

			if (nameResourceId == rid) {
				value = new P2MValue(getAppName());

			} else if (versionResourceId == rid) {
				value = new P2MValue(getAppVersion());

			} else if (sdkVersionResourceId == rid) {
				value = new P2MValue(getSdkVersion());

			} else if (libsResourceId == rid) {
				// A multi-resource becomes a list of single string values in the order the
				// parameter list gives, e.g. names ["A","B"] become two P2MValue entries tagged
				// STRING.
				List<P2MValue> values = toP2MValues(getPluginNames());
				value = new P2MValue(values, P2MType.STRING);

			} else if (libsVersionResourceId == rid) {
				List<P2MValue> values = toP2MValues(getPluginVersions());
				value = new P2MValue(values, P2MType.STRING);

			} else if (applicationIdResourceId == rid) {
				value = new P2MValue(getClientPackageName());

			} else {
				pluginLog().w(AppInfoPlugin.logTag, "Unhandled read! Resource ID: " + rid);
				return new ReadResult<P2MValue>(P2MError.P2M_500_INTERNAL_SERVER_ERROR);
			}

			// err is never changed from 205 CONTENT, so every handled ID returns that status with
			// a freshly fetched value.
			return new ReadResult<P2MValue>(err, value);
		}
	};
	/**
	 * Immutable object operations.
	 */
	private final IP2MImmutableObjectOperations objectOperations = new IP2MImmutableObjectOperations() {

		@Override
		public P2MError onWriteInst(P2MUri uri, P2MObjInstanceValue value) {
			P2MError error;

			// Each supplied value is written through the operations of its own resource, addressed
			// as object 77, this instance, and the resource ID.
			long instanceId = uri.getInstanceId();
			Map<Integer, IP2MResource> resources = object.getResources();
			Set<Entry<Integer, P2MValue>> entrySet = value.resources.entrySet();

			// Entries are processed in the map's iteration order, and the loop stops at the first
			// failure. Writes already applied to earlier entries stay in place, so a partial
			// update is possible. An empty value writes nothing and returns 204 CHANGED.
			for (Entry<Integer, P2MValue> entry : entrySet) {
				Integer key = entry.getKey();
				P2MValue v = entry.getValue();
				IP2MResource resource = resources.get(key);

				if (resource != null) {
					P2MUri resUri = new P2MUri(objectId, instanceId, key);
					IP2MResourceOperations operations = resource.getOperations();
					// Whether a write is refused is decided by the operations the resource was
					// created with; a non-success status is passed back unchanged.
					error = operations.onWrite(resUri, v);

					if (!error.isSuccess()) {
						pluginLog().w(AppInfoPlugin.logTag, "Could not write resource value at " + resUri + ", error: " + error);
						return error; // Fail-fast
					}
				} else {
					// An ID that is not a resource of this object rejects the whole write with 402
					// BAD_OPTION, without trying later entries.
					pluginLog().e(AppInfoPlugin.logTag, "onWriteInst, key " + key + " does not exist");
					error = P2MError.P2M_402_BAD_OPTION;
					return error;
				}
			}

			return P2MError.P2M_204_CHANGED;
		}

		@Override
		public ReadResult<P2MObjInstanceValue> onReadInst(P2MUri uri) {
			// The instance value is built by reading every resource of the object, so read-only
			// values are fetched fresh and stored ones come through their own operations.
			long instanceId = uri.getInstanceId();
			Map<Integer, IP2MResource> resources = object.getResources();
			P2MObjInstanceValue instance = new P2MObjInstanceValue();

			Set<Entry<Integer, IP2MResource>> entrySet = resources.entrySet();
			for (Entry<Integer, IP2MResource> entry : entrySet) {
				Integer key = entry.getKey();
				IP2MResource resource = entry.getValue();

				P2MUri resUri = new P2MUri(objectId, instanceId, key);
				IP2MResourceOperations operations = resource.getOperations();
				ReadResult<P2MValue> readResult = operations.onRead(resUri);

				P2MError error = readResult.getStatus();
				// One failing resource aborts the whole instance read, which then returns only
				// that error status and no partial instance.
				if (error.isSuccess()) {
					instance.resources.put(key, readResult.getValue());
				} else {
					pluginLog().w(AppInfoPlugin.logTag, "Could not read resource value at " + resUri + ", error: " + error);
					return new ReadResult<P2MObjInstanceValue>(error);
				}
			}

			return new ReadResult<P2MObjInstanceValue>(P2MError.P2M_205_CONTENT, instance);
		}
	};

	@Override
	protected void onInit(boolean isFirstRun, boolean isRebootstrapInProgress) {
		super.onInit(isFirstRun, isRebootstrapInProgress);
		// getObjects returns this field, so it holds the object only after onInit has run;
		// createResources hands p2mApi() to the four stored resources at this point.
		object = P2MImmutableObjectFactory.createObject(objectId, "Application Info", createResources(), objectOperations);
	}

	@Override
	public void unregister() {
		super.unregister();
		// Clears stored data for instance 0 of object 77 after the base unregister runs.
		p2mApi().deleteFromStorage(objectId, 0L);
	}

	@Override
	public PluginRegistry getRegistry() {
		// No registry, activity, receiver or service is provided; the plugin acts only through its
		// object.
		return null;
	}

	@Override
	public IGenericActivity<? extends AbstractPlugin> getPluginActivity() {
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
		return 1;
	}

	@Override
	public int getAPITargetMinorVersion() {
		return 1;
	}

	@Override
	public int getAPIRequiredMinorVersion() {
		return 0;
	}

	@Override
	public String pluginName() {
		return "Application Info";
	}

	@Override
	public String pluginVersion() {
		return "1.2.0";
	}

	@Override
	public List<IP2MObject> getObjects() {
		return Collections.singletonList(object);
	}

	/**
	 * List order is the order in which resources are handed to the object factory, with IDs 0 to 8
	 * and then 10. The read-only entries share resourceOperations, while the four
	 * ReadWriteStoredMulti entries keep their values through p2mApi().
	 */
	private List<IP2MResource> createResources() {
		List<IP2MResource> resources = new ArrayList<IP2MResource>();
		resources.add(P2MResourceFactory.createReadOnlyResource(nameResourceId, "Name", P2MType.STRING, resourceOperations));
		resources.add(P2MResourceFactory.createReadOnlyResource(versionResourceId, "Version", P2MType.STRING, resourceOperations));
		resources.add(P2MResourceFactory.createReadOnlyResource(sdkVersionResourceId, "P2M SDK Version", P2MType.STRING, resourceOperations));
		resources.add(P2MResourceFactory.createReadOnlyMultiResource(libsResourceId, "Libs", P2MType.STRING, resourceOperations));
		resources.add(P2MResourceFactory.createReadOnlyMultiResource(libsVersionResourceId, "Libs version", P2MType.STRING, resourceOperations));
		resources.add(P2MResourceFactory.createReadWriteStoredMultiResource(profilesResourceId, "Profiles", P2MType.STRING, p2mApi()));
		resources.add(P2MResourceFactory.createReadWriteStoredMultiResource(profilesVersionResourceId, "Profiles version", P2MType.STRING, p2mApi()));
		resources.add(P2MResourceFactory.createReadWriteStoredMultiResource(keysResourceId, "Keys", P2MType.STRING, p2mApi()));
		resources.add(P2MResourceFactory.createReadWriteStoredMultiResource(valuesResourceId, "Values", P2MType.STRING, p2mApi()));
		resources.add(P2MResourceFactory.createReadOnlyResource(applicationIdResourceId, "Application ID", P2MType.STRING, resourceOperations));
		return resources;
	}

	private String getAppName() {
		// Each getter queries the SDK parameter utility with the current context on every call, so
		// nothing is cached. The parameter key, such as "AppName", is what selects the value.
		return p2mApi().getUtils().getParameterValue(p2mApi().getContext(), "AppName", String.class);
	}

	private String getAppVersion() {
		return p2mApi().getUtils().getParameterValue(p2mApi().getContext(), "ApplicationVersion", String.class);
	}

	private String getSdkVersion() {
		return p2mApi().getUtils().getParameterValue(p2mApi().getContext(), "SdkVersion", String.class);
	}

	/**
	 * The parameter is fetched as a raw List and used as List<String>, which the unchecked
	 * suppression allows; toP2MValues then relies on each element being a String.
	 */
	@SuppressWarnings("unchecked")
	private List<String> getPluginNames() {
		return p2mApi().getUtils().getParameterValue(p2mApi().getContext(), "PluginNames", List.class);
	}

	@SuppressWarnings("unchecked")
	private List<String> getPluginVersions() {
		return p2mApi().getUtils().getParameterValue(p2mApi().getContext(), "PluginVersions", List.class);
	}

	private String getClientPackageName() {
		return p2mApi().getUtils().getClientPackageName(p2mApi().getContext());
	}

	private static List<P2MValue> toP2MValues(List<String> values) {
		// Keeps the input order and presizes the list to the input count.
		List<P2MValue> p2mValues = new ArrayList<P2MValue>(values.size());
		for (String value : values) {
			p2mValues.add(new P2MValue(value));
		}
		return p2mValues;
	}
}
