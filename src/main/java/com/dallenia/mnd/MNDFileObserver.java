package com.dallenia.mnd;

import android.os.FileObserver;

import com.dallenia.nwd.log.MNDLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MNDFileObserver extends FileObserver {

	private MNDProxy m_proxy = null;		// Proxy notified when the watched file is updated
    private Boolean m_bFirstCheck = true;	// true while the constructor checks for an already existing file
    String m_file;
    String m_path;
    
    //Private lock object for synchronous processing of messages
 	Object m_OnEventLock = new Object();

	/**
	 * Initialize the class. Sets up the proxy object and then makes call
	 * to super class constructor.
	 * @param file the name of the file which is being watched.
	 * @param path the directory in which the file is dropped.
	 * @param mask the mask which interests us. CLOSE_WRITE, MODIFY, etc.
	 * @param proxy the proxy which is notified of updates.
	 * @param mndservice the owning service.
	 */
	public MNDFileObserver(String file, String path, int mask, MNDProxy proxy, MNDService mndservice) {  
		super(path, mask);  
		m_proxy = proxy;
		m_file = file;
		m_path = path; 
		
			
	    /* If the dropped file is already in place at startup, 
	     * process it right away.
		 */  
		
		 if (m_path == null) {
		 	MNDLog.e("MNDLOG_JAVA_DOWNLOADSFILECHANGE", "MNDFileObserver:CTR"+m_path+ " is null");
		 }
		 if (file == null) {
		 	MNDLog.e("MNDLOG_JAVA_DOWNLOADSFILECHANGE", "MNDFileObserver:CTR"+file+ " is null");
        }
		 
		 
		 MNDLog.e("MNDLOG_JAVA_DOWNLOADSFILECHANGE", "MNDFileObserver:CTR, check for existing file <new File(m_path + /MND_ + file)>:" + m_path + "/MND_" + file);
		 
		 File policy_file_drop = new File(m_path + "/" + "MND_" +file);

         if (policy_file_drop != null) {
		     if (policy_file_drop.exists()== true ) {
                 if (policy_file_drop.length() > 0) {
                     onEvent(FileObserver.CLOSE_WRITE, "MND_"+file);
                 }
		     }
         } 
         else {
     	    MNDLog.v("MNDLOG_JAVA_DOWNLOADSFILECHANGE", "MNDFileObserver:CTR, policy_file_drop file object for " +m_path +"/MND_" + file +" is null");		 		
         }
		m_bFirstCheck = false;
		
	}  
	/**
	 * This method is overridden from the super class. This is the event
	 * callback which is created when a FileObserver is set up.
	 */
	@Override  
	public void onEvent(int event, String path) {  
		
		// synchronized the onEvent() method so that consecutive onEvent will not
		// be executed simultaneously
		synchronized(m_OnEventLock){
			if (event == FileObserver.CLOSE_WRITE) {  
				if (path != null) {
					if (path.contentEquals("MND_" + m_file) ){
						if (!m_bFirstCheck) {
							stopWatching();
						}	
						MNDLog.v("MNDLOG_JAVA_DOWNLOADSFILECHANGE", m_file + " changed");
						Boolean bvalid = true;
						OutputStream out = null;
						 
						InputStream in = null;
					    byte[] file_bytes = new byte[1024];
					  
					    //Check for null file_bytes
					    if (file_bytes == null) {
					    	bvalid = false;
				    		MNDLog.v("MNDLOG_JAVA_DOWNLOADSFILECHANGE", m_file + " update error 1. Returning without starting the File watch");					    	
					    }
					 
					    if (bvalid) {
					    	try {
					    		out = null;
					    		in = new FileInputStream(m_path + "/" + path);
					    		out = new FileOutputStream(SMSIMNDApplication.getContext().getApplicationInfo().dataDir + "/" + m_file + ".new");
					    		int len;
					    		
					    		while ( (len = in.read(file_bytes,0,1024)) > 0) {
					    			out.write(file_bytes, 0, len);
					    		}
					    		
					    		in.close();
					    		out.close();
					    		
					    		MNDLog.v("MNDLOG_JAVA_DOWNLOADSFILECHANGE", "Write new file. Path == " +m_path + "/" + path);
					    		
					    		File mnd_file = null;
					    		File mnd_file_new = null;
					    		File mnd_file_drop = null;
					    		
					    		//Delete the dropped file (the one we just copied)
 					    		MNDLog.v("MNDLOG_JAVA_DOWNLOADSFILECHANGE", "Executing download_file_drop.delete(). Path ==  " +m_path + "/" + path);
					    		mnd_file = new File(SMSIMNDApplication.getContext().getApplicationInfo().dataDir +"/"+m_file);
					    		mnd_file_new = new File(SMSIMNDApplication.getContext().getApplicationInfo().dataDir +"/"+m_file+".new");				    
					    		mnd_file_drop = new File(m_path + "/" + path);
                                boolean success = false;

                                
					    		success = mnd_file_drop.delete();
                                if (!success) {
	            					MNDLog.e("MNDLOG_JAVA_DOWNLOADSFILECHANGE", "Failed to delete dropped file!");		                            
                                }
                                
	            				//Rename the file
	            				success = mnd_file_new.renameTo(mnd_file);               
                                if (!success) {
	            					MNDLog.e("MNDLOG_JAVA_DOWNLOADSFILECHANGE", "Failed to rename new file!");		                            
                                }
                                else {
          	    					// Call SetupXMLFileUpdated
          							if (!m_bFirstCheck) {
          								if (m_file.equalsIgnoreCase("Setup.xml")) {                            			
        									MNDLog.v("MNDLOG_JAVA_DOWNLOADSFILECHANGE_OP", "Executing m_proxy.SetupXMLFileUpdated()");
          								}
         								m_proxy.SetupXMLFileUpdated();
          								startWatching();
          	    					}
                                }
					    	} catch (IOException eio) {
					    		MNDLog.v("MNDLOG_JAVA_DOWNLOADSFILECHANGE", "File update error 3. Returning without starting the File watch");					    	
					    		try {
									if ( in != null) in.close();
								} catch (IOException e) {
									e.printStackTrace();
								}	
								try {
									if ( out != null) out.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
					    	}  
					    } // End if bvalid
					} // End if contentEquals
				} //End if path
			} //End if CLOSE_WRITE
		}
	}
}
