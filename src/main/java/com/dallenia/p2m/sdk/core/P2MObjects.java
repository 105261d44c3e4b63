/*
 * Keeps the registered objects, ordered by id, and answers server requests against them: discover,
 * read, write, execute, create, delete, observe and atomic batches. Requests resolve through
 * getObject and the find methods, which check object, instance and resource and hand ObjectInfo,
 * InstanceInfo or ResourceInfo to the read and write overloads. The objects' own operations do the
 * actual work, and outcomes come back as P2MError statuses. Successful writes report the changed
 * resource ids and the writing server to the shared P2MObserveService, which also holds
 * observations and their attributes. objectAtomic runs requests through a P2MOperationExecutor
 * given this registry and undoes them on failure.
 */
package com.dallenia.p2m.sdk.core;

import android.content.Context;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.bean.DiscoverResult;
import com.dallenia.p2m.core.bean.ObservableResource;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MObjectValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MMethod;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.core.atomic.P2MOperationExecutor;
import com.dallenia.p2m.sdk.core.atomic.P2MOperationRequest;
import com.dallenia.p2m.sdk.core.atomic.P2MOperationResult;
import com.dallenia.p2m.sdk.util.option.Option;
import com.dallenia.p2m.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public final class P2MObjects {

	private static final String LOG_TAG = "P2M_Objects";

	/**
	 * Ordered by object id through the comparator below, so iteration runs in ascending id order
	 * and two objects with the same id count as the same element.
	 */
	private Set<IP2MObject> objects;

	private final P2MObserveService observeService;

	public P2MObjects(Context ctx, P2MServerState serverState) {

		objects = new TreeSet<IP2MObject>(new Comparator<IP2MObject>() {

			public int compare(IP2MObject o1, IP2MObject o2) {

				return compareById(o1, o2);
			}

			public int compareById(IP2MObject o1, IP2MObject o2) {
				int id1 = o1.getId();
				int id2 = o2.getId();

				// Compares explicitly rather than subtracting, giving only -1, 0 or 1; for ids 3
				// and 7 the result is -1.
				return (id1 < id2) ? -1 : (id1 == id2) ? 0 : 1;
			}
		});

		// The observe service gets a back reference to this registry and a registry built on
		// SQLite from the context.
		observeService = new P2MObserveService(this, serverState, new P2MSqliteObserveRegistry(ctx));
	}

	public void clearData() {
		observeService.clearData();
	}

	/**
	 * Observe handling begins only when the caller invokes this; the constructor does not start
	 * the service.
	 */
	public void startWORKAROUND() {
		observeService.start();
	}

	/**
	 * Returns false and keeps the existing entry when an object with the same id is already
	 * registered, because the TreeSet treats a comparator result of 0 as equal.
	 */
	public boolean addObject(IP2MObject object) {
		return objects.add(object);
	}

	/**
	 * Linear scan over the set; returns null when no object has the id, which the callers below
	 * map to 404.
	 */
	public IP2MObject getObject(int objectId) {
		for (IP2MObject object : objects) {
			if (object.getId() == objectId) {
				return object;
			}
		}

		return null;
	}

	/**
	 * Read-only view: callers see later additions and clears but cannot change the set through it.
	 */
	public Set<IP2MObject> getObjects() {
		return Collections.unmodifiableSet(objects);
	}

	public void clearAll() {
		objects.clear();
	}

	/**
	 * Unlike the write paths below, these notifications carry no server id.
	 */
	public void asyncInstanceChange(int objectId, long instanceId) {
		observeService.instanceChangedInternally(objectId, instanceId);
	}

	public void asyncResourceChange(int objectId, long instanceId, Set<Integer> resourceIds) {
		observeService.resourcesChangedInternally(objectId, instanceId, resourceIds);
	}

	/**
	 * The observe service signals a duplicate token with IllegalArgumentException, turned into 400
	 * here; on success the reply is 205 carrying the server, URI and token.
	 */
	public ReadResult<ObservableResource> addObserve(int serverId, P2MUri uri, String token) {
		try {
			observeService.addObservable(uri, serverId, token);
		}
		catch (IllegalArgumentException e) {
			Logger.e(LOG_TAG, "Server sent duplicate token for observe: " + e);
			return new ReadResult<ObservableResource>(P2MError.P2M_400_BAD_REQUEST);
		}

		return new ReadResult<ObservableResource>(P2MError.P2M_205_CONTENT, new ObservableResource(serverId, uri, token, 0));
	}

	/**
	 * Without a URI the token alone selects the observation; errors are only logged, so the caller
	 * gets no status.
	 */
	public void cancelObserveByToken(int serverId, String token) {
		try {
			observeService.removeByToken(serverId, token, Option.<P2MUri>none());
		}
		catch (IllegalArgumentException e) {
			Logger.e(LOG_TAG, "Observe cancellation error: " + e);
		}
	}

	/**
	 * Catches every Exception, so a failure while clearing one server's state is logged and does
	 * not reach the caller.
	 */
	public void cancelAllObservationsByServerAndClearState(int serverId) {
		try {
			observeService.clearServerState(serverId);
		}
		catch (Exception e) {
			Logger.e(LOG_TAG, "Observe cancellation error: " + e);
		}
	}

	/**
	 * With a token, removal goes by token restricted to this URI; without one, it goes by URI and
	 * server. An IllegalArgumentException from either path becomes 402, success 204.
	 */
	public P2MError cancelObserveByUri(P2MUri uri, int serverId, Option<String> token) {
		P2MError result;
		try {
			if (token.nonEmpty()) {
				observeService.removeByToken(serverId, token.get(), Option.of(uri));
			}
			else {
				observeService.removeByUri(uri, serverId);
			}
			result = P2MError.P2M_204_CHANGED;
		}
		catch (IllegalArgumentException e) {
			result = P2MError.P2M_402_BAD_OPTION;
		}
		return result;
	}

	public ReadResult<ObjectInfo> findObject(int objId) {
		IP2MObject object = getObject(objId);

		if (object == null) {
			return new ReadResult<ObjectInfo>(P2MError.P2M_404_NOT_FOUND);
		}

		return new ReadResult<ObjectInfo>(P2MError.P2M_205_CONTENT, new ObjectInfo(object));
	}

	public ReadResult<InstanceInfo> findInstance(int objId, long instId) {
		IP2MObject object = getObject(objId);

		if (object == null) {
			return new ReadResult<InstanceInfo>(P2MError.P2M_404_NOT_FOUND);
		}

		// Instance existence comes from the plugin's current instance set, so an id is found only
		// while the plugin reports it.
		if (!object.getOperations().getInstances().contains(Long.valueOf(instId))) {
			return new ReadResult<InstanceInfo>(P2MError.P2M_404_NOT_FOUND);
		}

		return new ReadResult<InstanceInfo>(P2MError.P2M_205_CONTENT, new InstanceInfo(object, instId));
	}

	public ReadResult<ResourceInfo> findResource(int objId, long instId, int resId) {
		IP2MObject object = getObject(objId);

		if (object == null) {
			return new ReadResult<ResourceInfo>(P2MError.P2M_404_NOT_FOUND);
		}

		Set<Long> instanceIds = object.getOperations().getInstances();
		if (instanceIds.contains(instId)) {
			// Resources are defined per object, so once the instance exists the lookup uses the
			// object's map; a missing instance or resource both yield 404.
			IP2MResource resource = object.getResources().get(resId);
			if (resource == null) {
				return new ReadResult<ResourceInfo>(P2MError.P2M_404_NOT_FOUND);
			}

			return new ReadResult<ResourceInfo>(P2MError.P2M_205_CONTENT, new ResourceInfo(object, instId, resource));
		}

		return new ReadResult<ResourceInfo>(P2MError.P2M_404_NOT_FOUND);
	}

	public ReadResult<P2MObjectValue> readObject(int objId) {
		ReadResult<ObjectInfo> findObject = findObject(objId);
		if (!findObject.getStatus().isSuccess()) {
			return new ReadResult<P2MObjectValue>(findObject.getStatus());
		}

		return readObject(findObject.getValue());
	}

	/**
	 * Reads instances in the order the plugin's set yields them; the first failing instance aborts
	 * the whole read and its status is returned without partial data. An object with no instances
	 * yields 205 with an empty value.
	 */
	public ReadResult<P2MObjectValue> readObject(ObjectInfo info) {

		P2MObjectValue objectValue = new P2MObjectValue();

		for (long instId : info.obj.getOperations().getInstances()) {
			ReadResult<P2MObjInstanceValue> readInstance = readInstanceFromPlugin(info.obj, instId);
			if (!readInstance.getStatus().isSuccess()) {
				return new ReadResult<P2MObjectValue>(readInstance.getStatus());
			}

			objectValue.instances.put(instId, readInstance.getValue());
		}

		return new ReadResult<P2MObjectValue>(P2MError.P2M_205_CONTENT, objectValue);
	}

	public ReadResult<P2MObjInstanceValue> readIntance(int objId, long instId) {
		ReadResult<InstanceInfo> findInstance = findInstance(objId, instId);
		if (!findInstance.getStatus().isSuccess()) {
			return new ReadResult<P2MObjInstanceValue>(findInstance.getStatus());
		}
		return readInstance(findInstance.getValue());
	}

	public ReadResult<P2MObjInstanceValue> readInstance(InstanceInfo info) {
		return readInstanceFromPlugin(info.obj, info.instId);
	}

	/**
	 * Every instance read goes through here; a null result from onReadInst becomes 500, so callers
	 * get a ReadResult in every case.
	 */
	private ReadResult<P2MObjInstanceValue> readInstanceFromPlugin(IP2MObject obj, long instId) {
		ReadResult<P2MObjInstanceValue> result;
		P2MUri uri = new P2MUri(obj.getId(), instId);
		result = obj.getOperations().onReadInst(uri);
		if (result == null) {
			Logger.w(LOG_TAG, "Plugin returned null to readInstance " + uri);
			result = new ReadResult<P2MObjInstanceValue>(P2MError.P2M_500_INTERNAL_SERVER_ERROR);
		}
		return result;
	}

	/**
	 * Every resource in the value is checked before the plugin is called, so one bad entry rejects
	 * the whole write: an unknown id gives 402, a read-only or NONE-typed resource 405, and a
	 * multi value with a null or empty element 402.
	 */
	public P2MError writeInstance(InstanceInfo info, P2MObjInstanceValue instance, int serverId) {
		final Map<Integer, IP2MResource> resources = info.obj.getResources();

		for (Map.Entry<Integer, P2MValue> entry : instance.resources.entrySet()) {
			final int resourceId = entry.getKey();
			final P2MValue value = entry.getValue();

			if (!resources.containsKey(resourceId)) {
				Logger.w(LOG_TAG, "writeInstance() Not found resource /" + info.obj.getId() + "/" + "/" + resourceId);
				return P2MError.P2M_402_BAD_OPTION;
			}

			final IP2MResourceDesc desc = resources.get(resourceId).getDesc();

			if (!desc.isWritable() || desc.getType() == P2MType.NONE) {
				Logger.w(LOG_TAG, "writeInstance() Resource not writable or type NONE. Uri: /" + info.obj.getId() + "/" + "/"
						+ resourceId);
				return P2MError.P2M_405_METHOD_NOT_ALLOWED;
			}

			if (isInvalidValue(value)) {
				return P2MError.P2M_402_BAD_OPTION;
			}
		}

		// Only after a successful plugin write are observers told which resource ids changed and
		// which server wrote them.
		final P2MError result = info.obj.getOperations().onWriteInst(new P2MUri(info.obj.getId(), info.instId), instance);

		if (result.isSuccess()) {
			observeService.resourcesChangedByServer(info.obj.getId(), info.instId, instance.resources.keySet(), serverId);
		}

		return result;
	}

	public ReadResult<P2MValue> readResource(int objId, long instId, int resId) {
		ReadResult<ResourceInfo> findResource = findResource(objId, instId, resId);
		if (!findResource.getStatus().isSuccess()) {
			return new ReadResult<P2MValue>(findResource.getStatus());
		}
		return readResource(findResource.getValue());
	}

	public ReadResult<P2MValue> readResource(ResourceInfo info) {
		ReadResult<P2MValue> result;
		P2MUri uri = new P2MUri(info.obj.getId(), info.instId, info.res.getDesc().getId());
		// The descriptor is checked first, so the plugin's onRead is reached only for readable
		// resources of a type other than NONE.
		if (info.res.getDesc().getType() == P2MType.NONE || !info.res.getDesc().isReadable()) {
			Logger.w(LOG_TAG, "readResource() Resource not readable or type NONE " + uri);
			result = new ReadResult<P2MValue>(P2MError.P2M_405_METHOD_NOT_ALLOWED);
		}
		else {
			result = info.res.getOperations().onRead(uri);
		}
		return result;
	}

	public P2MError writeResource(ResourceInfo info, P2MValue resourceValue, int serverId) {
		// Runs before the descriptor check, so an invalid multi value gets 402 even on a read-only
		// resource.
		if (isInvalidValue(resourceValue)) {
			return P2MError.P2M_402_BAD_OPTION;
		}
		P2MError result;
		P2MUri uri = new P2MUri(info.obj.getId(), info.instId, info.res.getDesc().getId());
		if (info.res.getDesc().getType() == P2MType.NONE || !info.res.getDesc().isWritable()) {
			Logger.w(LOG_TAG, "writeResource() Resource not writable or type NONE. Uri: " + uri);
			result = P2MError.P2M_405_METHOD_NOT_ALLOWED;
		}
		else if (isInvalidValue(resourceValue)) {
			result = P2MError.P2M_402_BAD_OPTION;
		}
		else {
			result = info.res.getOperations().onWrite(uri, resourceValue);
			if (result.isSuccess()) {
				// As in writeInstance: observers learn of the changed resource and the writing server.
				observeService.resourcesChangedByServer(info.obj.getId(), info.instId,
						Collections.singleton(info.res.getDesc().getId()), serverId);
			}
		}
		return result;
	}

	public P2MError writeResource(int objId, long instId, int resId, P2MValue val, int serverId) {
		// Lookup failures (404) are returned unchanged; otherwise the write goes through the
		// descriptor checks of the ResourceInfo overload.
		ReadResult<ResourceInfo> findResource = findResource(objId, instId, resId);
		if (!findResource.getStatus().isSuccess()) {
			return findResource.getStatus();
		}
		else {
			return writeResource(findResource.getValue(), val, serverId);
		}

	}

	/**
	 * Only whole-object discovery is served: the reply lists resource descriptions keyed by
	 * descriptor id plus the plugin's current instance ids.
	 */
	public DiscoverResult objectDiscover(P2MUri uri) {

		IP2MObject object = getObject(uri.getObjectId());

		if (null == object) {
			return new DiscoverResult(P2MError.P2M_404_NOT_FOUND);
		}

		// DISCOVER(/123/1) - Not implemented.
		if (uri.isResourceSet() || uri.isInstanceSet()) {
			return new DiscoverResult(P2MError.P2M_501_NOT_IMPLEMENTED);
		}

		Map<Integer, IP2MResourceDesc> descriptions = extractDescriptions(object.getResources());
		return new DiscoverResult(P2MError.P2M_205_CONTENT, descriptions, object.getOperations().getInstances());
	}

	/**
	 * Checks run in a fixed order and the first failing one decides the status: URI shape 400,
	 * then object, instance and resource 404, multi resource 400, not executable 405, invalid
	 * parameters 402.
	 */
	public P2MError objectExecute(P2MUri uri, P2MValue params) {
		if (!uri.isInstanceSet() || !uri.isResourceSet()) {
			Logger.w(LOG_TAG, "objectExecute() instance or resource not set. Uri: " + uri);
			return P2MError.P2M_400_BAD_REQUEST;
		}

		IP2MObject object = getObject(uri.getObjectId());
		if (null == object) {
			Logger.w(LOG_TAG, "objectExecute() object not found. Object id: " + uri.getObjectId());
			return P2MError.P2M_404_NOT_FOUND;
		}

		final Set<Long> instances = object.getOperations().getInstances();
		if (!instances.contains(uri.getInstanceId())) {
			Logger.w(LOG_TAG, "objectExecute() instance not found. Uri: " + uri);
			return P2MError.P2M_404_NOT_FOUND;
		}

		final int resourceId = uri.getResourceId();
		if (!object.getResources().containsKey(resourceId)) {
			Logger.w(LOG_TAG, "objectExecute() resource not found. Uri: " + uri);
			return P2MError.P2M_404_NOT_FOUND;
		}

		IP2MResource res = object.getResources().get(resourceId);

		if (res.getDesc().isMulti()) {
			Logger.w(LOG_TAG, "objectExecute() execute on multi resource not allowed. Uri: " + uri);
			return P2MError.P2M_400_BAD_REQUEST;
		}

		if (!res.getDesc().isExecutable()) {
			Logger.w(LOG_TAG, "objectExecute() resource is not executable. Uri: " + uri);
			return P2MError.P2M_405_METHOD_NOT_ALLOWED;
		}

		// Parameters are optional; null skips validation and is passed to the plugin as is.
		if (null != params && isInvalidValue(params)) {
			return P2MError.P2M_402_BAD_OPTION;
		}

		try {
			return res.getOperations().onExec(uri, params);
		}
		catch (Throwable e) {
			Logger.e(LOG_TAG, e);
			return P2MError.P2M_500_INTERNAL_SERVER_ERROR;
		}
	}

	/**
	 * The object comes from the caller rather than a lookup here. An instance id already in use
	 * gives 400 and a null or invalid resource value 402, both before onCreateInst is called.
	 */
	public CreateResult objectCreate(P2MUri uri, IP2MObject obj, P2MObjInstanceValue instance) {

		P2MUri suggestedUri;
		if (uri.isInstanceSet()) {
			// an instance id given in the uri is used as is
			suggestedUri = uri;
		}
		else {
			suggestedUri = new P2MUri(uri.getObjectId(), nextFreeInstanceId(obj));
		}
		
		if (obj.getOperations().getInstances().contains(suggestedUri.getInstanceId())) {
			Logger.w(LOG_TAG, "objectCreate() Instance already exists, could not be created. " + "Uri: " + suggestedUri);
			return new CreateResult(P2MError.P2M_400_BAD_REQUEST);
		}

		if (hasInvalidResources(instance)) {
			return new CreateResult(P2MError.P2M_402_BAD_OPTION);
		}

		return obj.getOperations().onCreateInst(suggestedUri, instance);
	}

	public P2MError objectDelete(P2MUri uri) {
		P2MError result;
		// Only /object/instance is accepted; object and instance must exist, checked against the
		// plugin's current instance set, before onDeleteInst runs.
		if (!uri.isInstanceSet() || uri.isResourceSet()) {
			// DELETE(/Obj) and DELETE(/Obj/Inst/Res) are not allowed
			Logger.w(LOG_TAG, "objectDelete() You should specify object and instance id.");
			result = P2MError.P2M_400_BAD_REQUEST;
		}
		else // DELETE(/Obj/inst) (where inst is instance id)
		{
			IP2MObject object = getObject(uri.getObjectId());
			if (null == object) {
				Logger.w(LOG_TAG, "objectDelete() Object not found. " + "Uri: " + uri);
				return P2MError.P2M_404_NOT_FOUND;
			}
			if (!object.getOperations().getInstances().contains(uri.getInstanceId())) {
				Logger.w(LOG_TAG, "objectDelete() Instance not found, it could not be deleted. " + "Uri: " + uri);
				return P2MError.P2M_404_NOT_FOUND;
			}
			result = object.getOperations().onDeleteInst(uri);
		}
		return result;
	};

	/**
	 * Any Exception while storing attributes becomes 500; success is 204.
	 */
	public P2MError writeAttributes(P2MUri uri, int serverId, P2MObserveAttributes attributes) {
		P2MError result;
		try {
			observeService.setObserveAttributes(serverId, uri, attributes);
			result = P2MError.P2M_204_CHANGED;
		}
		catch (Exception e) {
			result = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
		}
		return result;
	}

	/**
	 * Every undo request is built before its operation runs, because it captures the state that
	 * the operation is about to change. If an operation fails, the undos collected so far run in
	 * the reverse of the order the operations ran, and the failing status is returned. For example,
	 * with A, B and C where C fails, B is undone, then A, and C's status is returned. The first undo that
	 * fails stops the rollback, and 500 is returned.
	 */
	public P2MError objectAtomic(List<P2MOperationRequest> p2mOperations, int serverId) {
		P2MError result = P2MError.P2M_204_CHANGED;
		// Undos are collected only for operations that succeeded, so a rollback touches just the
		// ones that took effect.
		List<P2MOperationRequest> undos = new ArrayList<P2MOperationRequest>(p2mOperations.size());

		// One executor bound to the requesting server runs both the operations and their undos.
		final P2MOperationExecutor operationExecutor = new P2MOperationExecutor(this, serverId);
		for (P2MOperationRequest p2mOperation : p2mOperations) {
			final P2MOperationRequest undo;
			try {
				// Built before execute because DELETE and WRITE undos read the current value,
				// which the operation would remove or overwrite.
				undo = createUndoRequest(p2mOperation, operationExecutor);
			}
			catch (RuntimeException e) {
				// A failed preparation stops the batch before this operation runs; the earlier
				// operations are then undone and 500 returned.
				Logger.w(LOG_TAG, "P2M Atomic operation could not be prepared, performing undo: " + e);
				result = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
				break;
			}

			final P2MOperationResult operationResult = operationExecutor.execute(p2mOperation);
			final P2MError status = operationResult.getStatus();
			if (status.isSuccess()) {
				// The undo takes the URI reported by the executor, which for a CREATE can carry
				// the instance id fixed during execution.
				undo.setUri(operationResult.getUri());
				undos.add(undo);
			}
			else {
				Logger.w(LOG_TAG, "P2M Atomic operation failed, performing undo");
				result = status;
				break;
			}
		}

		if (!result.isSuccess()) {
			// Reversed so later operations are undone first, each undo meeting the state its own
			// operation left.
			Collections.reverse(undos);
			for (P2MOperationRequest undo : undos) {
				final P2MOperationResult operationResult = operationExecutor.execute(undo);
				if (!operationResult.getStatus().isSuccess()) {
					Logger.e(LOG_TAG, "Undo failed! URI: " + undo.getUri() + ", method: " + undo.getMethod());
					result = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Maps each operation to its inverse: CREATE to DELETE at the same URI, DELETE to a CREATE
	 * carrying the instance as read now, WRITE to a WRITE of the resource or instance value read
	 * now. A failed read or any other method throws, which objectAtomic turns into 500.
	 */
	private P2MOperationRequest createUndoRequest(P2MOperationRequest p2mOperation, P2MOperationExecutor defaultOperationExecutor) {
		final P2MUri uri = p2mOperation.getUri();
		final P2MMethod method = p2mOperation.getMethod();

		P2MOperationRequest undo;
		switch (method) {
			case CREATE:
				// The URI here may lack an instance id; objectAtomic replaces it with the executed
				// operation's URI before the undo is kept.
				undo = new P2MOperationRequest(uri, P2MMethod.DELETE);
				break;
			case DELETE: {
				final P2MOperationResult instance = defaultOperationExecutor.execute(new P2MOperationRequest(uri, P2MMethod.READ));
				if (!instance.getStatus().isSuccess()) {
					throw new RuntimeException("Could not create undo operation for " + method + " at " + uri);
				}
				undo = new P2MOperationRequest(uri, P2MMethod.CREATE);
				undo.setInstanceValue(instance.getInstanceValue());
				break;
			}
			case WRITE: {
				final P2MOperationResult existing = defaultOperationExecutor.execute(new P2MOperationRequest(uri, P2MMethod.READ));
				if (!existing.getStatus().isSuccess()) {
					throw new RuntimeException("Could not read " + uri);
				}
				undo = new P2MOperationRequest(uri, P2MMethod.WRITE);
				if (uri.isResourceSet()) {
					undo.setResourceValue(existing.getResourceValue());
				}
				else {
					undo.setInstanceValue(existing.getInstanceValue());
				}
				break;
			}
			default:
				throw new IllegalArgumentException("Unsupported method " + method);
		}
		return undo;
	}

	/**
	 * Starts one past the highest known id and probes upward until unused. A SortedSet gives its
	 * last element; otherwise count minus one is a starting guess that the probe corrects. For {0,
	 * 1, 5}: sorted gives 6, unsorted starts at 3 and returns 3; an empty set gives 0.
	 */
	private static long nextFreeInstanceId(IP2MObject object) {
		final Set<Long> instances = object.getOperations().getInstances();

		long suggestedInstanceId = -1;

		final int instanceCount = instances.size();

		if (instanceCount > 0) {

			if (instances instanceof SortedSet<?>) {
				@SuppressWarnings("unchecked")
				SortedSet<Long> sortedResourceIds = (SortedSet<Long>) instances;
				suggestedInstanceId = sortedResourceIds.last();
			}
			else {
				suggestedInstanceId = instanceCount - 1;
			}
		}

		suggestedInstanceId++;

		while (instances.contains(suggestedInstanceId)) {
			suggestedInstanceId++;
		}

		return suggestedInstanceId;
	}

	/**
	 * Keys the result by each descriptor's own id rather than the input map's key; if two
	 * resources report the same id, the one iterated last wins.
	 */
	public static Map<Integer, IP2MResourceDesc> extractDescriptions(Map<Integer, IP2MResource> resources) {
		Map<Integer, IP2MResourceDesc> descMap = new HashMap<Integer, IP2MResourceDesc>();
		for (IP2MResource r : resources.values()) {
			descMap.put(r.getDesc().getId(), r.getDesc());
		}
		return descMap;
	}

	/**
	 * A null resource value counts as invalid here, whereas isInvalidValue expects a non-null
	 * value.
	 */
	private static boolean hasInvalidResources(P2MObjInstanceValue instance) {
		for (P2MValue resVal : instance.resources.values()) {
			if (resVal == null || isInvalidValue(resVal)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only multi values are inspected: any null or empty element makes the value invalid, while a
	 * single value always passes. A list of three with one empty element gives true.
	 */
	private static boolean isInvalidValue(P2MValue resVal) {
		if (resVal.isMulti()) {
			for (P2MValue v : resVal.asList()) {
				if (v == null || v.isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The three Info holders carry a lookup result from the find methods to the read and write
	 * overloads, so a caller locates once and then acts; they hold references and do no checks.
	 */
	public static final class ObjectInfo {
		public final IP2MObject obj;

		public ObjectInfo(IP2MObject o) {
			obj = o;
		}
	}

	public static final class ResourceInfo {
		public final IP2MObject obj;
		public final long instId;
		public final IP2MResource res;

		public ResourceInfo(IP2MObject o, long instId, IP2MResource r) {
			obj = o;
			this.instId = instId;
			res = r;
		}
	}

	public static final class InstanceInfo {
		public final IP2MObject obj;
		public final long instId;

		public InstanceInfo(IP2MObject o, long instId) {
			obj = o;
			this.instId = instId;
		}
	}

}
