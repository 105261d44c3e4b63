/*
 * Runs one engine on its own thread. run takes events from the engine's input queue, builds a
 * response copy of each CSEvent, passes both to the engine and puts any non-null result on the
 * output queue shared with other wrappers. An EndThreadMsg or an interrupt ends the loop. The
 * engine also receives this wrapper at construction, so it can push events onto the output queue
 * itself through SendMessage.
 */
package com.dallenia.smevent;

import java.util.concurrent.BlockingQueue;

public class SMEventEngineWrapper implements Runnable, ISMEventEngineWrapper
{
	public boolean m_stopThread;

	private ISMEventEngine m_engine;
	private BlockingQueue<ISEvent> m_mainEngineInputQueue;
	private BlockingQueue<ISEvent> m_mainEngineOutputQueue;
	private volatile long m_workerThreadId;

	public SMEventEngineWrapper(	BlockingQueue<ISEvent> pMainEngineInputQueue,
									BlockingQueue<ISEvent> pMainEngineOutputQueue,
									ISMEventEngine pEngine)
	{
		m_stopThread = false;
		m_engine = null;
		m_mainEngineInputQueue = null;
		m_mainEngineOutputQueue = null;

		assert(pMainEngineInputQueue != null);
		assert(pMainEngineOutputQueue != null);
		assert(pEngine != null);

		m_mainEngineInputQueue = pMainEngineInputQueue;
		m_mainEngineOutputQueue = pMainEngineOutputQueue;
		m_engine = pEngine;
		// Registering here gives the engine a reference to this wrapper before run has started.
		m_engine.SetCoreEngineWrapper(this);
	}

	public void run()
	{
		// GetThreadID reads this from other threads, which is why the field is volatile.
		m_workerThreadId = Thread.currentThread().getId();
		while (m_stopThread == false)
		{
			ISEvent msg = null;
			try
			{
				msg = m_mainEngineInputQueue.take();
			}
			catch(InterruptedException ie)
			{
				msg = new EndThreadMsg();
			}
			// Events that are neither EndThreadMsg nor CSEvent are taken off the queue and
			// dropped.
			if (msg instanceof	EndThreadMsg)
			{
				m_stopThread = true;
			}
			else if (msg instanceof CSEvent)
			{
				CSEvent concreteMsg = (CSEvent) msg;
				CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
				response.Copy(concreteMsg, true);

				ISEvent i_response = m_engine.ProcessCommand(msg, response);
				if (i_response != null)
				{
					try
					{
						m_mainEngineOutputQueue.put(i_response);
					}
					catch(InterruptedException ie)
					{
						m_stopThread = true;
					}
				}
			}
		}
	}

	/**
	 * Returns the id of the worker thread that runs run(), or 0 before run() has started.
	 */
	public long GetThreadID()
	{
		return m_workerThreadId;
	}

	public void SendMessage(ISEvent command)
	{
		try
		{
			m_mainEngineOutputQueue.put(command);
		}
		catch(InterruptedException ie)
		{
			m_stopThread = true;
			Thread.currentThread().interrupt();
		}
	}
}
