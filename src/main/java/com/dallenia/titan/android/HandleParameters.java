/*
 * Owns an EventManager and a stack of nested object types used while building an event's JSON.
 * InitEventMgr creates the manager and an empty type stack, so the stack methods need it to be
 * called first. ReleaseEventMgr drops the manager only once it no longer reports being
 * initialized.
 */
package com.dallenia.titan.android;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONStringer;

/**
 * Holds the event manager and the nested object state used to construct
 * the json payload for an event.
 */

class HandleParameters {

	public String m_eventCode;
	private EventManager m_manager;
	public JSONStringer m_jsonWriter;
	private boolean m_logVerbose;
	public boolean m_eventInProgress;
	public boolean m_uploadInProgress;

	public List<NestedObject.objType> m_nestedObjectTypes;
	public int m_nestedObjectCount;
	titan_initialization_parameters m_parms;
	
	public JSONStringer mJsonWriterForDiagnosis = null;
	
	public HandleParameters() {
		m_manager = null;
		m_jsonWriter = null;
		m_logVerbose = false;
		m_eventInProgress = false;
		m_uploadInProgress = false;
		m_nestedObjectTypes = null;
		m_nestedObjectCount = 0;
		m_parms = null;
		mJsonWriterForDiagnosis = null;
	}

	public void EnableLogVerbose(boolean bEnable) {
		// A later InitEventMgr overwrites this stored flag with its own argument.
		m_logVerbose = bEnable;
		if (m_manager != null) {
			m_manager.EnableLogVerbose(bEnable);
		}
	}

	//Works as a factory for event manager:
	public boolean InitEventMgr(String urlApiKey, boolean logVerbose) {
		boolean rv = false;
		m_logVerbose = logVerbose;
		m_manager = new EventManager(urlApiKey);
		// Each call starts a fresh, empty stack.
		m_nestedObjectTypes = new ArrayList<NestedObject.objType>();
		if (m_manager != null) {
			titan_error error = m_manager.Init(m_logVerbose);
			if (error == titan_error.titan_error_success) {
				rv = true;
			} else {
				TitanLog.e("HandleParameters::InitEventMgr() Failed", "Manager Init() Failed");
			}
		} else {
			TitanLog.e("HandleParameters::InitEventMgr() Failed", "manager is null");
		}

		return rv;
	}

	public boolean ReleaseEventMgr() {
		boolean rv = true;
		// Returns false and keeps the manager while it reports being initialized.
		if (m_manager.IsInitialized ()) {
			rv = false;
			TitanLog.e("HandleParameters::ReleaseEventMgr() Failed", "Manager is still initialized, Close first!");
		}
		else {
			m_manager = null;
		}
		return rv;
	}

	public EventManager GetEventMgr() {
		return m_manager;
	}

	public NestedObject.objType getTopObjectType() {
		// Returns the last pushed type, or null when the stack is empty.
		return ((m_nestedObjectTypes.size() > 0) ? m_nestedObjectTypes.get(m_nestedObjectTypes.size() - 1) : null);
	}

	public void pushNestedObjectType(NestedObject.objType objtype) {
		m_nestedObjectTypes.add(objtype);
		// m_nestedObjectCount changes with each push and each successful pop.
		m_nestedObjectCount++;
	}

	public boolean popNestedObjectType() {
		boolean rv;
		// The bottom entry is never removed: a pop needs two or more entries, so with one entry it
		// logs and returns false.
		if ((m_nestedObjectTypes.size() - 1) > 0) {
			m_nestedObjectTypes.remove(m_nestedObjectTypes.size() - 1);
			m_nestedObjectCount--;
			rv = true;
		} else {
			TitanLog.e("Titan::popNestedObjectType():", "Pop Failed!  Nothing to pop off!");
			rv = false;
		}
		return rv;
	}

}
