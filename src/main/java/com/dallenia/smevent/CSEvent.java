/*
 * Holds one event: header fields (time, modules, command, message type, error, ids) plus typed
 * named parameters stored as text in numbered groups. Group 0 holds common parameters and groups
 * from 1 hold list items; the cursor m_nItem picks the group that every Set* and Get* call uses,
 * so callers move it first with SetCommonParameters, SetListBegin, NextItem or SetCurrentListItem.
 * IterateParams and toString walk all groups in ascending order, moving the cursor and then
 * restoring it. UnloadParamsToNative flattens the parameters once and hands them out 25 per call.
 * Event ids come from a static counter shared by all instances.
 */
package com.dallenia.smevent;

import android.util.Log;

import com.dallenia.smevent.ParamValue.FieldType;

import java.text.SimpleDateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SimpleTimeZone;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

public class CSEvent implements ISEvent {

	private boolean m_fromJava 	= false;
	/**
	 * Count of entries already returned by UnloadParamsToNative; while it is 0, the next call
	 * fills m_unloadlist from m_params.
	 */
	private int m_unloadedcount	= 0;
	/**
	 * Set once the last entry of m_unloadlist has been returned; after that UnloadParamsToNative
	 * returns null.
	 */
	private boolean m_unloaddone = false;
	/**
	 * Flat snapshot of the stored ParamValue objects, in group order, that UnloadParamsToNative
	 * returns in chunks.
	 */
	private ArrayList<ParamValue> m_unloadlist = new ArrayList<ParamValue>();
	/**
	 * Chunk size for UnloadParamsToNative: a chunk ends each time m_unloadedcount reaches a
	 * multiple of this.
	 */
	private int TRANSFER_AMNT = 25;
	
 	/**
 	 * Reset zeroes both ids, then the event takes the next shared event id; the transaction id
 	 * stays 0 and the cursor starts on the common group.
 	 */
 	public CSEvent (SMEvtMessageType msg_type ) {
		m_msg_type = msg_type;
		Reset();
		
	 	SetCurrentGMTTime();
		m_ulEventID		= GetNextEventID();
		m_nItem 		= 0;
		m_bConfirmation = false; 
		
	}

 	
 	/**
 	 * Same as the one-argument constructor, then stores the module name unless it is null.
 	 */
 	public CSEvent (SMEvtMessageType msg_type, String pModule) {
		m_msg_type = msg_type;
		Reset();
		
	 	SetCurrentGMTTime();
		m_ulEventID		= GetNextEventID();
		m_nItem 		= 0;
		m_bConfirmation = false; 
		SetModule(pModule);
	}	
 	
 	
	/**
	 * Group number to parameters by name. The TreeMap keeps groups in ascending order, which fixes
	 * the group order of IterateParams, toString and UnloadParamsToNative; inner HashMaps give no
	 * fixed name order.
	 */
	private SortedMap<Integer, Map<String, ParamValue>>		m_params = new TreeMap<Integer, Map<String, ParamValue>>();

	private String 			m_time; 		/// time stamp
	private String 			m_module; 		/// internal id of module
	private String 			m_originalModule; 		/// who originally generated it
	private String 			m_sourcingModule; 		/// who sourced it
	private String 			m_command; 

	private SMEvtMessageType m_msg_type;			/// command or response
	private int m_errorcode;						/// error code. must be expicitly sent on error. 
	private String m_errorstring;					/// error description for UI
	

	
	long 					m_ulEventID;					/// mesage sequence number
	int 					m_ulTransactionID;				/// transaction id

	int m_nItem; 	/// Item in List that Set* and Get* functions work on. Common parms have this set to 0.
	
	boolean 				m_bConfirmation;				/// whether this is a confirmation


	 static  int sm_ulEventID;

	/// =======================================================
	/// Utility methods

	private String CheckString (String str)
	{
		// Null becomes "", so stored parameter text is never null.
		return (str==null) ? "" : str;
	}

	/**
	 * The class-level lock makes the increment and read one step across threads; the first call
	 * returns 1, and GetNextEventID works the same way.
	 */
	public static synchronized int GetNextTransactionID ()
	{
		sm_ulTransactionID++;
		return sm_ulTransactionID;

	}

	public static synchronized int GetNextEventID ()
	{
		sm_ulEventID++;
		return sm_ulEventID;

	}

	 static int sm_ulTransactionID;

	public int GetCurrentListItem ()
	{
		return m_nItem;
	}

	/**
	 * No range check: a number with no stored group makes Get* return defaults, and a later Set*
	 * creates that group.
	 */
	public void SetCurrentListItem (int listItem)
	{
		m_nItem = listItem;
	}

	@Override
	public void SetFromJava() {
		m_fromJava	= true;
	}
	
	
	/**
	 * valueOf throws IllegalArgumentException for any name other than COMMAND_MSG or RESPONSE_MSG;
	 * null leaves the type unchanged.
	 */
	public void SetType (String typ)
	{
		if(typ != null)
			m_msg_type = SMEvtMessageType.valueOf(typ);
	}

	public void SetType (SMEvtMessageType typ)
	{
		m_msg_type = typ;
	}

	public SMEvtMessageType GetType ()
	{
		return m_msg_type;
	}

	@Override
	public void SetTime (String time)
	{
		if(time != null)
			m_time = time;
	}

	void SetCurrentGMTTime ()
	{
		m_time =GetGMTTime(); 
	}

	@Override
	public String GetTime ()
	{
		return m_time;
	}

	@Override
	public void SetModule (String pModule)
	{
		if(pModule != null)
			m_module = pModule;
	}

	@Override
	public void SetOriginalModule (String pOriginalModule)
	{
		if(pOriginalModule != null)
			m_originalModule = pOriginalModule;
	}

	@Override
	public String GetModule ()
	{
		return m_module;
	}

	@Override
	public String GetOriginalModule ()
	{
		return m_originalModule;
	}

	@Override
	public void SetCommand (String pCommand)
	{
		if(pCommand != null)
			m_command = pCommand;
	}

	@Override
	public String GetCommand ()
	{
		return m_command;
	}

	@Override
	public void SetSourcingModule (String pSourcingModule)
	{
		if(pSourcingModule != null)
			m_sourcingModule = pSourcingModule;
	}

	@Override
	public String GetSourcingModule ()
	{
		return m_sourcingModule;
	}

	/**
	 * Zeroes only the two ids; the constructors call it before assigning a fresh event id, while
	 * Clear resets the rest.
	 */
	@Override
	public void Reset()
	{
		m_ulEventID = 0;
		m_ulTransactionID	= 0;
	}

	/**
	 * Header text becomes "" rather than null and all parameter groups are dropped; the message
	 * type is kept.
	 */
	@Override
	public void Clear ()
	{
		m_time = "";
		m_module  = "";
		m_sourcingModule = "";
		m_originalModule = "";
		m_command  = "";
		m_ulEventID = 0; 
		m_ulTransactionID	= 0;
		m_nItem = 0; // zero-based Item count in List

		m_params.clear();

		m_bConfirmation = false;
		m_errorcode	= 0;
		m_errorstring = "";
		m_params = new TreeMap<Integer, Map<String, ParamValue>>();
	}

	/**
	 * Overrides Object.finalize, so the garbage collector may call it; it only drops references to
	 * header strings and parameters.
	 */
	@Override
	public void finalize ()
	{
		m_time = null;
		m_module = null;
		m_originalModule = null ;
		m_sourcingModule  = null;
		m_command = null;
		
			if(m_params != null)
				m_params.clear();
		m_params = null;
	}

	@Override
	public int GetTransactionID ()
	{
		return m_ulTransactionID;
	}

	@Override
	public void SetTransactionID (int ulTransactionID)
	{
		m_ulTransactionID = ulTransactionID;
	}

	@Override
	public void SetError (int ulError)
	{
		Log.v("CSEvent","CSEvent::SetError["+ulError+"]");
		m_errorcode = ulError;
	}

	@Override
	public int GetError ()
	{
		return m_errorcode;
	}
	
	@Override
	public void SetErrorString (String pErrorString) {
		if(pErrorString != null)
			m_errorstring = pErrorString;
	}
	
	@Override
	public String GetErrorString() {
		return m_errorstring;
	}

	/**
	 * Writes to the group selected by m_nItem; a null name is ignored, a null value is stored as
	 * "", and a name already in that group is overwritten.
	 */
	@Override
	public void SetString (String pName, String pValue)
	{
		if(pName != null)
		{
			String s = CheckString(pValue);
			
			ParamValue pv = new ParamValue();
			pv.m_value = s;
			pv.makeEncrypted = false;
			pv.isFieldType = FieldType.FIELDTYPE_STRING;
			
			AddValueToSubMap(pName, pv, m_nItem);
		}
	}
	
	// used by jni function
	public void SetStringJNI (String pName, String pValue,String pFieldType,int pPageNum)
	{
		// Unlike SetString, this writes to the group pPageNum given by the caller rather than
		// m_nItem, and takes the field type by name.
		if(pName != null)
		{
			String s = CheckString(pValue);
			String s1 = CheckString(pFieldType);
			
			ParamValue pv = new ParamValue();
			pv.m_value = s;
			pv.makeEncrypted = false;
			// valueOf throws IllegalArgumentException when the type name matches no FieldType
			// constant.
			pv.isFieldType = FieldType.valueOf(s1);
			
			AddValueToSubMap(pName, pv, pPageNum);
		}
	}

	@Override
	public void SetInt (String pName, int nValue)
	{
		if(pName != null)
		{
			// Stored as decimal text, e.g. -42 becomes "-42", which GetInt parses back.
			String sValue = new Integer(nValue).toString();
			
			ParamValue pv = new ParamValue();
			pv.m_value = sValue;
			pv.makeEncrypted = false;
			pv.isFieldType = FieldType.FIELDTYPE_INT;
			
			AddValueToSubMap(pName, pv, m_nItem);
		}
	}

	@Override
	public void SetUint (String pName, int nValue)
	{
		if(pName != null)
		{
			// Stored as signed decimal text with no reinterpretation, so -1 is stored as "-1" and
			// GetUint returns -1.
			String sValue = new Integer(nValue).toString();
			
			ParamValue pv = new ParamValue();
			pv.m_value = sValue;
			pv.makeEncrypted = false;
			pv.isFieldType = FieldType.FIELDTYPE_UINT;
			
			AddValueToSubMap(pName, pv, m_nItem);
		}
	}

	@Override
	public void SetInt64 (String pName, long n64Value)
	{
		if(pName != null)
		{
			String sValue = new Long(n64Value).toString();
			
			ParamValue pv = new ParamValue();
			pv.m_value = sValue;
			pv.makeEncrypted = false;
			pv.isFieldType = FieldType.FIELDTYPE_INT64;
			
			AddValueToSubMap(pName, pv, m_nItem);
		}
	}

	@Override
	public void SetDouble (String pName, double dValue)
	{
		if(pName != null)
		{
			// Double.toString may use exponent form, e.g. 1e10 becomes "1.0E10";
			// Double.parseDouble in GetDouble reads either form back.
			String sValue = new Double(dValue).toString();
			
			ParamValue pv = new ParamValue();
			pv.m_value = sValue;
			pv.makeEncrypted = false;
			pv.isFieldType = FieldType.FIELDTYPE_DOUBLE;
			
			AddValueToSubMap(pName, pv, m_nItem);
		}
	}

	@Override
	public void SetBool (String pName, boolean bFlag)
	{
		if(pName != null)
		{
			String sValue;
			if(bFlag)
				sValue = "true";
			else
				sValue = "false";

			ParamValue pv = new ParamValue();
			pv.m_value = sValue;
			pv.makeEncrypted = false;
			pv.isFieldType = FieldType.FIELDTYPE_BOOL;
			
			AddValueToSubMap(pName, pv, m_nItem);
		}
		
	}

	@Override
	public String GetString (String pName)
	{
		String s;

		// Returns "" instead of null for a null name or a name missing from the current group.
		if (pName == null) {
			s = "";
		} else if (!IsValue(pName)) {
			s = "";
		} else {
			ParamValue Val = GetParameterStringValue(pName);
			s = (Val!=null) ? Val.m_value : "";
		}
		return s;


	}

	@Override
	public int GetInt (String pName)
	{
		int val = 0;
		if (pName == null) {
			val = 0;
		} else if (!IsValue(pName)) {
			val = 0;
		} else {
			ParamValue Val = GetParameterStringValue(pName);
			// parseInt throws NumberFormatException when the stored text is not an integer, for
			// example a double stored under the same name.
			if(Val != null)
				val = Integer.parseInt(Val.m_value);
		}
		return val;
	}

	@Override
	public int GetUint (String pName)
	{
		int val = 0;
		if (pName == null) {
			val = 0;
		} else if (!IsValue(pName)) {
			val = 0;
		} else {
			ParamValue Val = GetParameterStringValue(pName);
			// Reads signed text like GetInt; the UINT type only changes the tag that SetUint sets.
			if(Val != null)
				val = Integer.parseInt(Val.m_value);
		}
		return val;
	}
	
	@Override
	public long GetInt64 (String pName)
	{
		long val = 0;
		if (pName == null) {
			val = 0;
		} else if (!IsValue(pName)) {
			val = 0;
		} else {
			ParamValue Val = GetParameterStringValue(pName);
			if(Val != null)
				val = Long.parseLong(Val.m_value);
		}
		return val;
	}

	@Override
	public double GetDouble (String pName)
	{
		double val = 0;
		if (pName == null) {
			val = 0;
		} else if (!IsValue(pName)) {
			val = 0;
		} else {
			ParamValue Val = GetParameterStringValue(pName);
			if(Val != null)
				val = Double.parseDouble(Val.m_value);
		}
		return val;
		

	}

	@Override
	public boolean GetBool (String pName)
	{
		// Any stored text other than exactly "true", including "" for a missing name, gives false.
		if (pName == null)
			return false;
		String s = GetString (pName);
			return s.equals("true");
	}

	@Override
	public void SetCommonParameters ()
	{
		m_nItem = 0;
	}

	@Override
	public void SetListBegin ()
	{
		// List items start at group 1 because group 0 holds the common parameters.
		m_nItem = 1;	
	}

	@Override
	public int GetListCount ()
	{
		int ListCount = 0;
		assert (m_params.size() >= 0);
		

		// Counts groups, not parameters, and ignores gaps in numbering: groups {0,1,5} give 2,
		// {1,2} give 2, no groups give 0.
		if (m_params.size() == 0)
			ListCount = 0; //no parms at all
		else if (!m_params.containsKey(0))
			ListCount = m_params.size(); //no common parms
		else
			ListCount = m_params.size() - 1; //ignore common parms
		
		return ListCount;
	}

	@Override
	public void NextItem ()
	{
		// The assert runs only with assertions enabled; otherwise stepping from group 0 lands on
		// 1, as SetListBegin does.
		assert (m_nItem != 0);
		++m_nItem;
		
	}

	@Override
	public int GetCountParam ()
	{
		int foundSize = 0;

		// Checked first because GetSubMap would create an empty group for a missing number, which
		// would raise GetListCount.
		if(m_params.containsKey(m_nItem))
		{
			Map<String, ParamValue> refMap = GetSubMap(m_nItem);
			foundSize = refMap.size();
		}
		
		return foundSize;
	}

	@Override
	public void IterateParams (ISEventIterateParamsCallbacks callbacks)
	{
		int old_m_nItem = m_nItem;
		
        Iterator outerIter = m_params.entrySet().iterator();
        while (outerIter.hasNext()) {
            
            Map.Entry outer = (Entry) outerIter.next();
            Map<String, ParamValue> currSubMap = (Map<String, ParamValue>) outer.getValue();
            int currParamGroup = ((Integer)outer.getKey()).intValue();
            
            // The Get* calls below look names up in group m_nItem, so the cursor must point at the
            // group being visited.
            m_nItem = currParamGroup;
            
            Iterator<Entry<String, ParamValue>> iter = currSubMap.entrySet().iterator();
            while(iter.hasNext()){
            	
                Map.Entry<String, ParamValue> pairs = iter.next();
                ParamValue pv = pairs.getValue();
                
                switch(pv.isFieldType)
                {
                	case FIELDTYPE_INT:
                		callbacks.Int32(pairs.getKey(), this.GetInt(pairs.getKey()), currParamGroup);
                		break;
                	case FIELDTYPE_INT64:
                		callbacks.Int64(pairs.getKey(), this.GetInt64(pairs.getKey()), currParamGroup);
                		break;
                	case FIELDTYPE_UINT:
                		// Unsigned values go to the Int64 callback, widened from int with the sign
                		// kept, so -1 is reported as -1.
                		callbacks.Int64(pairs.getKey(), this.GetUint(pairs.getKey()), currParamGroup);
                		break;
                	case FIELDTYPE_DOUBLE:
                		callbacks.Double(pairs.getKey(), this.GetDouble(pairs.getKey()),currParamGroup);
                		break;
                	case FIELDTYPE_BOOL:
                		callbacks.Bool(pairs.getKey(), this.GetBool(pairs.getKey()),currParamGroup);
                		break;
                	case FIELDTYPE_STRING:
                		callbacks.String(pairs.getKey(), this.GetString(pairs.getKey()),currParamGroup);
                		break;
                	default:
                		callbacks.String(pairs.getKey(), this.GetString(pairs.getKey()),currParamGroup);
                		break;
                }

            }
        }
        
        // Restored so the caller keeps its list position.
        m_nItem = old_m_nItem;
        
	}

	// Hands the parameters to the native layer in chunks of TRANSFER_AMNT per call
	public List<ParamValue> UnloadParamsToNative ()
	{
		List<ParamValue> ReturnList = null;

		// The snapshot is built while nothing has been handed out yet; once entries are returned,
		// later Set* calls do not reach it.
		if (m_unloadedcount == 0)
		{
			int old_m_nItem = m_nItem;
	        Iterator<Entry<Integer, Map<String, ParamValue>>> outerIter = m_params.entrySet().iterator();
	        while (outerIter.hasNext()) {
	            
	            Map.Entry<Integer, Map<String, ParamValue>> outer = outerIter.next();
	            Map<String, ParamValue> currSubMap = outer.getValue();
	            int currParamGroup = outer.getKey().intValue();
	            
	            m_nItem = currParamGroup;
	            
	            Iterator<Entry<String, ParamValue>> iter = currSubMap.entrySet().iterator();
	            while(iter.hasNext()){
	                Map.Entry<String, ParamValue> pairs = iter.next();
	                ParamValue pv = pairs.getValue();
	                
	                // Tag the ParamValue with its page and name for the native layer
	                pv.m_PageNum = currParamGroup;
	                pv.m_FieldName = pairs.getKey();
	                
	                // The list holds the same ParamValue objects as m_params, so the page and name
	                // tags stay on the stored values.
	                m_unloadlist.add(pv);
	            }
	        }
	        m_nItem = old_m_nItem;
	     	}
		
		boolean localUnloadDone = false;
		// A chunk is returned only on a chunk boundary and before the end; with nothing stored the
		// result is null.
		if((m_unloadlist.size() != 0) && (m_unloadedcount%TRANSFER_AMNT == 0) && !m_unloaddone)
		{
			ReturnList = new LinkedList<ParamValue>();
			
			// With 60 entries, calls return 0-24, 25-49, then 50-59 with m_unloaddone set, and any
			// later call returns null; with exactly 25, the first call takes all.
			while(!m_unloaddone && !localUnloadDone)
			{
				ReturnList.add(m_unloadlist.get(m_unloadedcount));
				m_unloadedcount++;
				
				if(m_unloadedcount >= m_unloadlist.size())
					m_unloaddone = true;
				
				if(m_unloadedcount%TRANSFER_AMNT == 0)
					localUnloadDone = true;
			}
		}

		return ReturnList;
	}
	
	public ParamValue CreateParamValue() {
		return new ParamValue(); 
	}
	
	public List<ParamValue> CreateParamList() {
		return new LinkedList<ParamValue>();
	}
	
	public void PopulateEvent(List<ParamValue> list) {

	}
	
	
	@Override
	public void Copy (CSEvent pCopyFrom, boolean bCopyParameters)
	{
		assert(pCopyFrom != null);

		 
		// Time, message type and confirmation flag are not copied; the event id is, so the copy
		// carries the source's id.
		m_module = pCopyFrom.m_module;
		m_originalModule = pCopyFrom.m_originalModule;
		m_sourcingModule = pCopyFrom.m_sourcingModule;
		m_command = pCopyFrom.m_command;
		m_errorcode	= pCopyFrom.m_errorcode;
		m_errorstring = pCopyFrom.m_errorstring;
		m_ulEventID	= pCopyFrom.m_ulEventID;
		m_ulTransactionID = pCopyFrom.m_ulTransactionID;

		if (bCopyParameters)
		{
			// putAll copies references to the source's group maps, so both events share those
			// groups and a Set* on either shows in the other; groups present only here are kept.
			m_params.putAll(pCopyFrom.m_params);
			m_nItem = 0;
		}
		else
		{
			m_params.clear();
			m_nItem = 0;
		}

	}

	@Override
	public String toString ()
	{
		
        String result = "  m_time[" + this.m_time + "]\n" +
        				" m_module[" + this.m_module + "]\n" +
        				" m_originalModule[" + this.m_originalModule + "]\n" +
        				" m_sourcingModule[" + this.m_sourcingModule + "]\n" +
        				" m_command[" + this.m_command + "]\n" + 
        				" m_msg_type[" + this.m_msg_type + "]\n" +
        				" m_errorcode[" + this.m_errorcode + "]\n" +
        				" m_errorstring[" + this.m_errorstring + "]\n";

		// The cursor is moved only so each line can print its group number.
		int old_m_nItem = m_nItem;
		
        Iterator outerIter = m_params.entrySet().iterator();
        while (outerIter.hasNext()) {
            
        	Map.Entry outer = (Entry) outerIter.next();
            Map<String, ParamValue> currSubMap = (Map<String, ParamValue>) outer.getValue();
            int currParamGroup = ((Integer)outer.getKey()).intValue();
            
            m_nItem = currParamGroup;
            
            Iterator<Entry<String, ParamValue>> iter = currSubMap.entrySet().iterator();
            while(iter.hasNext()){
                Map.Entry<String, ParamValue> pairs = iter.next();
                ParamValue pv = pairs.getValue();
                // For group 1, name id and value 7 this appends "(1)paramName[id] paramValue[7]
                // paramType[...]".
                result += "(" + m_nItem + ")" + "paramName[" + pairs.getKey() + "]" + " " + "paramValue[" + pv.m_value + "]" + " " + "paramType[" + pv.isFieldType + "]" + "\n";
            }
        }
        
        m_nItem = old_m_nItem;
        
		return result;
	}

	
	/**
	 * Creates and registers an empty group when the number is new, so writers never get null;
	 * readers use m_params.get to avoid creating groups.
	 */
	private Map<String, ParamValue> GetSubMap(int pagenum)
	{
        Map<String, ParamValue> refMap = null;
        
        // check to see if hash exists, if it doesn't, create a new one.
        if(!m_params.containsKey(pagenum))
        {
        	refMap = new HashMap<String, ParamValue>();	
        	m_params.put(pagenum, refMap);
        }
        else
        {
        	refMap = m_params.get(pagenum);
        	
        }
        
        return refMap;
	}
	
	private void AddValueToSubMap(String pName, ParamValue param_value, int ParamGroup)
	{
		// Get Parameter Group
		Map<String, ParamValue> foundSubMap = GetSubMap(ParamGroup);
		
		// assign the value a field in the hash
		foundSubMap.put(pName, param_value);
	}

	/**
	 * Reads only from the current group m_nItem; null when that group or name is missing.
	 */
	private ParamValue GetParameterStringValue(String pName)
	{
		ParamValue retVal = null;

		Map<String, ParamValue> foundSubItem = m_params.get(m_nItem);
		
		if(foundSubItem != null)
			retVal = foundSubItem.get(pName);

		return retVal;
	}



	/**
	 * Both branches come down to one test, that group m_nItem exists and holds pName; without
	 * group 0, item 0 fails that test anyway.
	 */
	private boolean IsValue(String pName)
	{
		boolean bFound = false;
		if (pName != null)
		{
			boolean NoNonListParams = false;

			// if the nonlist parameters are missing, list items are numbered 1..size
			if (!m_params.containsKey(0))
			{
				NoNonListParams = true;
			}

			if (NoNonListParams)
			{
				// Without group 0, any item other than 0 passes, so gaps in the numbering are
				// allowed.
				if(m_nItem != 0)
				{
					bFound = false;
					Map<String, ParamValue> foundSubMap = m_params.get(m_nItem);
					if (foundSubMap != null)
					{
						bFound = foundSubMap.containsKey(pName);
					}
					
				}
			}
			else
			{
				// With group 0 present, any stored group passes. For example, groups {0,1,5}
				// accept items 0, 1 and 5.
				if(m_params.containsKey(m_nItem))
				{
					bFound = false;
					Map<String, ParamValue> foundSubMap = m_params.get(m_nItem);
					
					if (foundSubMap != null)
					{
						bFound = foundSubMap.containsKey(pName);
					}
					
				}
			}
		}

		return bFound;
	}

	/**
	 * The full current offset, daylight saving included, is removed, and the text is labelled
	 * GMT.
	 */
	private static String GetGMTTime() {
		Calendar c = Calendar.getInstance();
		TimeZone z = c.getTimeZone();
		
		// getOffset at the current instant includes daylight saving, e.g. 7,200,000 ms for a zone
		// two hours ahead.
		int offset = z.getOffset(c.getTimeInMillis());
		// Calculate the offset to get from the local time to 
		// GMT by subtracting the offset amount from the 
		// Calendar object date and time.
		int offsetHrs = offset / 1000 / 60 / 60;
		int offsetMins = offset / 1000 / 60 % 60;
		c.add(Calendar.HOUR_OF_DAY, (-offsetHrs));
		c.add(Calendar.MINUTE, (-offsetMins));
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'GMT' yyyy", Locale.US);
		// Formatting in a zone with the same offset adds it back to the shifted instant, so the
		// printed clock is UTC: local 12:00 at +2 hours prints 10:00 GMT.
		f.setTimeZone(new SimpleTimeZone(offset, "GMT"));
		return f.format(c.getTime());
	}
}
