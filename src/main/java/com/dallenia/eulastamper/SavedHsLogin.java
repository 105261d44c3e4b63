/*
 * Serializable record of one saved hotspot login form: the form's action URL, the network's SSID
 * and BSSID, the page URL and the submitted field values, plus the hsInfoId, tocHash and
 * tocLastModified values. The constructor stores the given array reference as is.
 */
package com.dallenia.eulastamper;

import java.io.Serializable;
import java.util.Date;

public class SavedHsLogin implements Serializable {

    public SavedFormParameter[]         savedParams;                
    public String                       actionUrl;
    public String                       SSID;
    public String                       BSSID;
	public String                       URL;
    /**
     * Not set by the constructor, so it stays 0 until assigned.
     */
    public long                         id;
    
    
    public int                          hsInfoId;                           
    public long                         tocHash;   
    public Date                         tocLastModified;
    
    public SavedHsLogin (SavedFormParameter[] params, String actionUrl, String SSID, String BSSID, String URL, int hsInfoId, long tocHash, Date tocLastModified) {
        super();
        this.savedParams = params;
        this.actionUrl = actionUrl;   
        this.SSID = SSID;
        this.BSSID = BSSID;
        this.URL   = URL;
        
        this.hsInfoId = hsInfoId;        
        this.tocHash = tocHash;
        this.tocLastModified = tocLastModified;
    }
    
    /**
     * One submitted form field as a name, type and value. It is Serializable as well, so the array
     * serializes along with its owner.
     */
    public static class SavedFormParameter implements Serializable {
        public String name;
        public String type;        
        public String value;             
        
        public SavedFormParameter (String name, String type, String value) {
            this.name = name;
            this.type = type;         
            this.value = value;            
        }
    }
}
