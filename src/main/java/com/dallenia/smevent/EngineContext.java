/*
 * Bundles a wrapper, an ISEvent input queue, a thread and an engine in public fields that start
 * null.
 */
package com.dallenia.smevent;

import java.util.concurrent.BlockingQueue;

public class EngineContext {
		public EngineContext() {
			
		}
	
		// Public data members

		public SMEventEngineWrapper m_wrapper = null;
		public BlockingQueue<ISEvent> m_MainEngineInputQueue = null;
		public Thread m_Thread = null;
		public ISMEventEngine m_Engine = null;

}
