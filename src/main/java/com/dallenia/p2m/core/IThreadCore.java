package com.dallenia.p2m.core;

/**
 * Never call runNowInTaskQueue from the sync thread, or it can deadlock. Check isTaskQueueThread()
 * first and use runLaterInTaskQueue there instead.
 */
public interface IThreadCore {

	/**
	 * Add a task into the task queue associated with the sync thread.
	 * 
	 * This method doesn't block, it asynchronously adds the task into the mutation queue inside the
	 * sync thread.
	 * 
	 * @param task the task to run inside the sync thread.
	 */
	public void runLaterInTaskQueue(Runnable task);
	
	/**
	 * Add a task into the task queue associated with the sync thread.
	 * 
	 * This method doesn't block, it asynchronously adds the task into the mutation queue inside the
	 * sync thread.
	 * 
	 * Caller must ensure that the method is called *NOT* inside of the SyncThread otherwise
	 * deadlock can occur.
	 * 
	 * @param task the task to run inside the sync thread.
	 */
	public void runNowInTaskQueue(Runnable task);
	
	/**
	 * Checks if current execution is inside the sync thread.
	 * 
	 * @return true if the current execution runs inside of Thread&Queue that belongs to one of the core objects.
	 */
	public boolean isTaskQueueThread();
}
