package com.dallenia.mnd;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class ResourceMap {

	private static Map<String,Integer> m_IDMap = new HashMap<String, Integer>();

	/**
	 * Expects "R.<type>.<name>". For example, "R.string.smsi_mnd_cancel" looks up name
	 * "smsi_mnd_cancel" of type "string". Tries package com.dallenia.mnd first, then the app's
	 * own package. Only nonzero IDs are cached, so a missing resource is looked up again on every
	 * call and returns 0.
	 */
	public final synchronized static int GetID(String local_resource_id) {
		int nID = 0;
		if (m_IDMap.containsKey(local_resource_id))
		{
			nID = m_IDMap.get(local_resource_id);
		}
		else
		{
			String str[] = local_resource_id.split("\\.");
			nID = SMSIMNDApplication.getContext().getResources().getIdentifier(str[2], str[1], "com.dallenia.mnd");
			if( nID == 0 ) {
				Log.v("ResourceMap", "Resource not found using default NWD package name. Trying again using getPackageName()");
				nID = SMSIMNDApplication.getContext().getResources().getIdentifier(str[2], str[1], SMSIMNDApplication.getContext().getPackageName());
			}
			if( nID != 0 ) {
				Log.v("ResourceMap", "Mapping resource: "+local_resource_id+" to ID: "+nID );
				m_IDMap.put(local_resource_id, nID);
			}
			else {
				Log.e("ResourceMap", "Resource Not Found: "+local_resource_id);
			}
		}
		return nID;
	}
}
