package com.dallenia.p2m.core;

import java.util.Set;

/**
 * All three methods are notifications that return at once. Use the narrowest one: a single
 * resource, a set of resources within one instance, or asyncInstanceChange for an added or removed
 * instance or an ACL change, which resets observations and discovery.
 */
public interface IResourceCore {
	
	/** 
	 * Info about a change will be send to the CoAP library flushing the cache.
	 * 
	 * Call this method when given resource was changed and this information needs to be sent to the
	 * server immediately or it should be monitored.
	 * 
	 * It's recommended not to call this method too often otherwise it could unnecessarily stress the
	 * system if there are many observers.
	 */
	public void asyncResourceChange(final int objectId, final long instId, final int resourceId);
	
	/**
	 * Info about a change will be send to the CoAP library flushing the cache.
	 * 
	 * Call this method when one or more resources within one instance was changed and additional
	 * data needs to be sent to the server immediately or some parameters were changed and
	 * additional values depend on these parameters.
	 * 
	 * It's recommended not to call this method too often otherwise it could unnecessarily stress the
	 * system if there are many observers.
	 */
	public void asyncResourceChange(final int objectId, final long instId, final Set<Integer> resourceIds);
	
	/**
	 * Info about a change will be send to the CoAP library flushing the cache.
	 * 
	 * Call this method when given instance was added or removed and this information needs to be
	 * sent to server. Additionally when ACL was changed. All the observations and discovery was
	 * reset.
	 */
	public void asyncInstanceChange(final int objectId, final long instId);
	
}
