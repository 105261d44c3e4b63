package com.dallenia.p2m.core;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;

/**
 * executeUri only queues the task. A null return means it was queued, not that it ran or
 * succeeded; a later failure is never reported back to the caller.
 */
public interface IRequestLayerCore {

	/**
	 * Execute or queue task from URI. Real execution will be done later on by CoAP library fetching
	 * the task queue from SyncThread.
	 * 
	 * The caller doesn't have to know if the executed instruction was queued or even if it failed.
	 * 
	 * This method doesn't block, it asynchronously adds the task into the mutation queue inside the
	 * sync thread.
	 * 
	 * @param uri
	 *            The uri
	 * @param data
	 *            Arguments of the execute operation. Can be null.
	 * @return Error result for getter when queueing the task. If non-nullable, the execute task was
	 *         not queued.
	 */
	public P2MError executeUri(P2MUri uri, P2MValue data);

	/**
	 * Cancel all the currently active observing request by server id. It's used when server is
	 * deregistered.
	 * 
	 * @param serverId
	 *            The target registered server
	 */
	public void cancelAllObservationsByServer(int serverId);
}
