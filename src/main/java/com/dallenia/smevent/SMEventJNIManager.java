/*
 * Loads a native library once and connects it to Java engines. Each added engine gets its own
 * input queue and worker thread. SendEventToJava routes native events to that queue by module
 * name, and every worker puts its results on one shared output queue. A listener thread started by
 * startManager drains that queue and hands each CSEvent to the native side. The engine map is
 * guarded by this object's monitor, while native notifications and thread starts happen outside
 * the lock. startManager must run before events flow out, and stopManager stops the engines before
 * it ends the listener and the native side.
 */
package com.dallenia.smevent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SMEventJNIManager implements Runnable
{
	static Object sm_SingletonLock	=	new Object();
	static SMEventJNIManager sm_instance =	null;
	
	private boolean m_LinkedOK = true;
	private Map<String, EngineContext> m_engines =	new HashMap<String, EngineContext>();
	private BlockingQueue<ISEvent> m_MainEngineOutputQueue =	new LinkedBlockingQueue<ISEvent>();
	
	public enum JNIManagerError
	{
		SUCCESS,
		ENGINE_NAME_NOT_UNIQUE,
		ENGINE_NAME_DOES_NOT_EXIST
	};
	
	Thread	m_ListenForMsgsThread =	null;
	
	
	//Public functions
	public static SMEventJNIManager getInstance(String LibName, Boolean bPath)
	{
		// Uses double-checked locking, so only the first call loads a library; LibName and bPath
		// passed on later calls are ignored.
		if(sm_instance ==	null)
		{
			synchronized(sm_SingletonLock)
			{
				if(sm_instance	==	null)
				{
					sm_instance =	new SMEventJNIManager(LibName, bPath);
				}
			}
		}
		return	sm_instance;
	}
	public static SMEventJNIManager getInstance(String LibName)
	{
		return (getInstance(LibName, false));
	}
	
	public boolean GetLinkedOK()
	{
		return	m_LinkedOK;
	}
	
	public JNIManagerError AddEngine(String pName, ISMEventEngine pEngine)
	{
		assert(pEngine !=	null);
		
		assert(pName.length()	!=	0);
		
		// Stays ENGINE_NAME_NOT_UNIQUE if the name is already taken, and then nothing is created
		// or started.
		JNIManagerError	errCode	= 	JNIManagerError.ENGINE_NAME_NOT_UNIQUE;
		EngineContext ec =	null;
		
		synchronized(this)
		{
			if(m_engines.containsKey(pName)	==	false)
			{
				ec	=	new	EngineContext();
				ec.m_Engine	=	pEngine;
				ec.m_MainEngineInputQueue =	new	LinkedBlockingQueue<ISEvent>();
				ec.m_wrapper =	new	SMEventEngineWrapper(ec.m_MainEngineInputQueue,	m_MainEngineOutputQueue, pEngine);
				ec.m_Thread	= new Thread(ec.m_wrapper);
				
				m_engines.put(pName, ec);
				errCode	=	JNIManagerError.SUCCESS;
			}
		}
	
		// The native notification, StartAction and the thread start run outside the lock, and only
		// for a newly added context.
		if(ec	!=	null)
		{
			NotifySMEventOfNewEngine(pName);
			pEngine.StartAction();
			ec.m_Thread.start();
		}
	
		return	errCode;
	}
	
	public JNIManagerError StopEngine(String pName)
	{
		assert(pName.length()	!=	0);
		
		JNIManagerError	errCode	= 	JNIManagerError.ENGINE_NAME_DOES_NOT_EXIST;
		
		EngineContext ec =	GetEngineContext(pName);
		
		if(ec	!=	null)
		{
			NotifySMEventOfDeletedEngine(pName);
			// The context is removed before its thread is ended, so SendEventToJava stops routing
			// events to it.
			DeleteEngineContext(pName);
			
			EndThreadMsg etm =	new EndThreadMsg();
	
			try {
				ec.m_MainEngineInputQueue.put(etm);
				ec.m_Thread.join();
	
			} catch (InterruptedException ie) {
	
				System.out.println(ie.getMessage());
	
			}
	
			// This runs even if the join was interrupted.
			ec.m_Engine.StopAction();
			errCode	=	JNIManagerError.SUCCESS;
		}
	
		return	errCode;
	}
	
	public void StopAllEngines()
	{
		// Works on a copy of the names, so StopEngine can remove map entries during the loop.
		List<String> engineAliases	=	GetAllEngineNames();
	
		Iterator<String> nameIter	=	engineAliases.iterator();
						
		while(nameIter.hasNext())
		{
			String engName	=	nameIter.next();
			StopEngine(engName);
	   }
	}
	
	public void SendEventToJava(CSEvent evt)
	{
	
		EngineContext ec =	GetEngineContext(evt.GetModule());
		if(ec	!=	null)
		{
			// add does not block on this unbounded queue; events for a module with no engine are
			// dropped.
			ec.m_MainEngineInputQueue.add(evt);
		}
	}
	
	public CSEvent CreateEvent()
	{
		return	new	CSEvent(ISEvent.SMEvtMessageType.COMMAND_MSG);
	}
	
	public	void startManager()
	{
		StartSMEvent(this);
	
		m_ListenForMsgsThread =	new Thread(this);
		m_ListenForMsgsThread.start();
	}
	
	public	void stopManager()
	{
		StopAllEngines();
		try
		{
			EndThreadMsg etm =	new EndThreadMsg();
			// This message is queued behind any responses the stopped engines left, so the
			// listener forwards those before it exits.
			m_MainEngineOutputQueue.put(etm);
			m_ListenForMsgsThread.join();
	
		}
		catch(InterruptedException ie)
		{
			System.out.println(ie.getMessage());
		}
	
	
		StopSMEvent();
	}
	
	private SMEventJNIManager(String LibName, Boolean bPath)
	{
		//Use false if library is on your default search path
		//Use true if library is not visible in your default search path
		//and you can give it a full path
		try
		{
			if(bPath)
				System.load(LibName);
			else
				System.loadLibrary(LibName);
	
			m_LinkedOK = true;
		}
		catch(Exception | UnsatisfiedLinkError e)
		{
			m_LinkedOK = false;
			System.out.println(e.toString());
		}
	}
	public void run()
	{
		boolean	stopnow	=	false;
		while(stopnow == false)
		{
			ISEvent	currEvt	= null;
			try
			{
				currEvt = m_MainEngineOutputQueue.take();
	
			}
			catch(InterruptedException	ie)
			{
				// currEvt stays null in this case, so the else branch below does nothing.
				stopnow	=	true;
			}
	
			if(currEvt	instanceof EndThreadMsg)
			{
				stopnow	=	true;
			}
			else
			{
					CSEvent	currCSEvt	= null;
					if(currEvt instanceof	CSEvent)
					{
					currCSEvt	= (CSEvent)	currEvt;
					}
	
					if(currCSEvt !=	null)
					{
					SendEventToNative(currCSEvt);
					currCSEvt.finalize();
					}
			}
		}
	}
	private EngineContext GetEngineContext(String pName)
	{
		EngineContext ec =	null;
	
		synchronized(this)
		{
			if(m_engines.containsKey(pName))
			ec = m_engines.get(pName);
		}
		return	ec;
	}
	private void DeleteEngineContext(String pName)
	{
		synchronized(this)
		{
			if(m_engines.containsKey(pName))
				m_engines.remove(pName);
		}
	}
	private List<String> GetAllEngineNames()
	{
		List<String> engineAliases =	new	ArrayList<String>();
	
		synchronized(this)
		{
			engineAliases.addAll(m_engines.keySet());
		}
	
		return	engineAliases;
	}

	private native void StartSMEvent(SMEventJNIManager manager);
	private native void NotifySMEventOfNewEngine(String pName);
	private native void NotifySMEventOfDeletedEngine(String pName);
	
	public native void SendEventToNative(CSEvent evt);
	
	private native void StopSMEvent();
}
