package com.dallenia.mnd;
import android.os.AsyncTask;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISMEventEngine;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for connectivity engines. m_ConnectivityEngineTypeDesc is appended to every log tag, so
 * subclasses should set it before any task runs.
 */
public abstract class ConnectivityEngine extends ISMEventEngine 
{
	protected String m_ConnectivityEngineTypeDesc;

    /**
     * Runs netcfg off the calling thread and returns the output line for the interface named in
     * intf[0].
     */
    private class GetInterfaceStatusTask extends AsyncTask<String, Integer, String> 
    {
    	@Override 
    	protected String doInBackground( String... intf ) 
    	{
    		// The caller must pass at least one interface name; an empty argument list throws
    		// ArrayIndexOutOfBoundsException here.
    		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"GetInterfaceStatusTask: doInBackground()" + intf[0]);

    		// "DOWN" is returned on cancellation before start, on a start failure, on a null
    		// process, on exit code 255 and on interruption.
    		String returnResult = "DOWN";
    		DataInputStream input = null; 
    		
    		if (!isCancelled()) 
			{ 
    	    	Process p = null;
    	    	try 
    	    	{
    	    		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"GetInterfaceStatusTask: creating instances of process builder");

    	    		
    	    		//setup the process builder
    	    		final List<String> commands = new ArrayList<String>();
    	    		commands.add("sh");                         //spawn the shell
    	    		commands.add("-c");                         //tell the shell to execute the following string:
    	    		commands.add("netcfg");  //execute the command "netcfg"
    	    		final ProcessBuilder processBuilder = new ProcessBuilder().command(commands);

    	    		// Cancellation is checked between setup steps, so a cancelled task returns
    	    		// before any process is spawned.
    	    		if (isCancelled()) 
    				{
    	    			return returnResult;
    	    		}
    	    		
    	    		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"GetInterfaceStatusTask: calling ProcessBuilder::redirectErrorStream()");

    				//redirect error stream so only one output stream needs to be read
    				processBuilder.redirectErrorStream(true);
    				
    				if (isCancelled()) 
    				{
    					return returnResult;
    				}
    				
    	    		try 
    	    		{
        				MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"GetInterfaceStatusTask: calling ProcessBuilder::start()");
    	    			p = processBuilder.start();
    	    		}
    	    		catch( IOException e ) 
    	    		{
    					MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"GetInterfaceStatusTask: Exception calling ProcessBuilder::start()" + MNDLog.GetExceptionMessage(e));
    	    			return returnResult;
    	    		}	
    	        	
    	        	if (p == null) 
    	        	{
    	        		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"GetInterfaceStatusTask: Failed to get process instance");
    	        		return returnResult; //not an error...just return
    	        	}
    	        	else
    	        	{
    	        		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"GetInterfaceStatusTask: creating instances of input streams");

    	        		//setup the input streams
        	        	input = new DataInputStream(p.getInputStream());	
    	        	}

    	    		String s; 
    	    		try 
    	    		{
    					MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"GetInterfaceStatusTask: waiting for shell process to exit");
    					// Output is read only after the shell has exited. If this wait is
    					// interrupted, the lines are never read and the result keeps its current
    					// value.
    					p.waitFor();
    					
    					// Exit code 255 is treated as a failure of the shell, so the result stays
    					// "DOWN". Any other exit code resets the result to "", so an interface
    					// that netcfg does not list yields an empty string rather than "DOWN".
    					if (p.exitValue() != 255)
    					{
    						returnResult = "";
	    					for (;;) 
	    					{
	    						// If the task is cancelled mid-read, the loop stops and returns
	    						// the "" set above, not "DOWN".
	    						if (isCancelled()) 
	    						{ 
	    							break; 
	    						}
	    						
	    						s = input.readLine(); 
	    						
	    						if (s == null) break; 
	    						
	    						// This is a substring test on the raw line, and the first matching
	    						// line is returned whole and unparsed. For intf[0] = "wlan0", the
	    						// result is the full netcfg line that mentions wlan0.
	    						if (s.contains(intf[0]))
	    						{
	    							// update status based on results from netcfg
	    							returnResult = s;
	    							break;  //no need to continue...we found what we are looking for
	    						}
	    					}
    					}
                    } 
    	    		catch( InterruptedException e ) { }
    	    		
    	    		
    	    		if (input != null) 
    	    		{

    	    			try 
    	    			{ 
    	    				input.close(); 
    	    			} 
    	    			catch (IOException e) {	}
    	    		}
    	    		
    	    	} 
    	    	catch( IOException e ) 
    	    	{

				} 
    	    	finally
    	    	{
    	    		// This close also runs on the IOException path, which skips the close inside
    	    		// the try.
    	    		if (input != null)
                	{
                		try
                		{
                			input.close();
                		}
                		catch (IOException e) { }
                	}
    	    	}
    		}
    		return returnResult;
    	}
    }

    /**
     * Checks the kernel routing table for a line that names the interface given in intf[0].
     */
    private class HasRouteTask extends AsyncTask<String, Integer, Boolean> 
    {
    	     @Override 
    	     protected Boolean doInBackground( String... intf ) 
    	     {
    	 		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"HasRouteTask: doInBackground()" + intf[0]);

    	    	 // The result starts as true, and that value is returned on cancellation, on a
    	    	 // start failure and when no line matches.
    	    	 Boolean retData = true;
    	    	 boolean bOutputStreamCreated = false;
     	    	DataInputStream input = null;
     	    	DataOutputStream output = null;
    	         
    	         if (!isCancelled()) 
    	   		 { 
    	        	Process p = null;
    	        	try 
    	        	{
    	        		
    	        		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"HasRouteTask: creating instance of process builder");

    	        		List<String> commands = new ArrayList<String>();
    	        		commands.add("sh");
    	        		commands.add("-c");
    	        		// /proc/net/route has one header line and then one line per route, each
    	        		// beginning with its interface name. The header cannot match an interface
    	        		// name in the usual form.
    	        		String cmd = "cat /proc/net/route\n";
    	        		commands.add(cmd);
    	        		ProcessBuilder processBuilder = new ProcessBuilder().command(commands);
    	    
    	        		if (isCancelled()) 
    	    			{
    	        			return retData;
    	        		}

    	        		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"HasRouteTask: calling ProcessBuilder::redirectErrorStream()");
    	        		processBuilder.redirectErrorStream(true);
    	        		
    	    			if (isCancelled()) 
    	    			{
    	    				return retData;
    	    			}
    	    			
        	    		try 
        	    		{
    	    				MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"HasRouteTask: calling ProcessBuilder::start()");
        	    			p = processBuilder.start();
        	    		}
        	    		catch( Exception e ) 
        	    		{
    					    MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"HasRouteTask: Exception calling ProcessBuilder::start()" + e.getMessage());
        	    			return retData;
        	    		}	

        	        	
        	        	if (p == null) 
        	        	{
        	        		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"HasRouteTask: Failed to get process instance");
        	        		return retData; //not an error...just return
        	        	}
        	        	else
        	        	{
        	        		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"HasRouteTask: creating instances of input and output streams");

        	        		//setup the input stream
        	        		input = new DataInputStream(p.getInputStream());	
        	        	}

        	    		String s; 
        	    		try 
        	    		{
    	    				MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"HasRouteTask: waiting for shell process to exit");
        	    			p.waitFor();
        	                if (p.exitValue() != 255) 
        	                {
        	                	for (;;) 
        	                	{
        	                		if (isCancelled()) 
        	                		{ 
        	                			break; 
        	                		}
        	                		
        	                		s = input.readLine();
        	                		
        	                		if (s == null)break; 
        	                		
        	                		// The first line that contains the name ends the scan.
        	                		if (s.contains(intf[0]))
        	                		{
        	                			retData =  true;
        	                			break;
        	                		}
        	                	} 	         
        	                }
        	            } 
        	    		catch( InterruptedException e ) { }

    	                
    	         
    	         
    	    		if (bOutputStreamCreated)
    	    		{
    	    			output.close();
    	    		}
    	    		
    	    		if (input != null) 
    	    		{

    	    			try 
    	    			{ 
    	    				input.close(); 
    	    			} 
    	    			catch (IOException e) {	}
    	        	
    	    		}
    	    		
    	    	} 
    	    	catch( IOException e ) {	}
    	    	finally
    	    	{
    	    		if (bOutputStreamCreated)
    	    		{
    	    			try{ 
    	    				output.close();	
    	    			}
    	    			catch (IOException e){}
    	    		}
    	    		
    	        	if (input != null)
    	        	{
    	        		try{ 
    	        			input.close();	
    	        		}
    	        		catch (IOException e){}
    	        	}
    	    	}
    	   	}
    	    return retData;
    	} 
    }

  
}
