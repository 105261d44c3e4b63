package com.dallenia.smevent;

/**
 * Sample engine that handles add and subtract and replies to module "ui".
 */
public class SMMathEngineJava extends ISMEventEngine
{
	//Receive the event from SM Event. Receive the same event as a response pointer back and Fill and return.
	public ISEvent ProcessCommand(ISEvent command, ISEvent response)
	{
		// command must be non-null, because equals is called on it.
		String the_command = command.GetCommand( );
		
		//If the command is add, call CommandAdd
		//Else, if the command is subtract, call CommandSubtract
		//Otherwise, send an error
		ISEvent retVal;
		// Short and long command names are accepted: "a"/"add" and "s"/"subtract".
		if (the_command.equals("a") || the_command.equals("add"))
		{
			retVal = CommandAdd( command, response );
		}
		else if (the_command.equals("s") || the_command.equals("subtract"))
		{
			retVal = CommandSubtract( command, response );
		}
		else
		{
			// This reply carries no sourcing module, unlike the arithmetic replies.
			response.SetString("result", "unrecognized command");
			response.SetModule("ui");
			retVal = response; 
		}
		
		return retVal;
	}
	
	public void StartAction() {}

	public void StopAction() {}
	
	private String RESULT_NAME = "resultParam";
	private String VAL1 = "val1";
	private String VAL2 = "val2";
	
	private ISEvent CommandAdd(ISEvent command, ISEvent response)
	{
		int val1 = command.GetInt(VAL1);
		int val2 = command.GetInt(VAL2);
		// int arithmetic wraps, e.g. 2147483647 + 1 gives -2147483648.
		response.SetInt(RESULT_NAME, val1+val2);
		response.SetModule("ui");
		response.SetSourcingModule("math");
		return response;
	}
	
	private ISEvent CommandSubtract( ISEvent command, ISEvent response )
	{
		int val1 = command.GetInt(VAL1);
		int val2 = command.GetInt(VAL2);
		response.SetInt(RESULT_NAME, val1-val2);
		response.SetModule("ui");
		response.SetSourcingModule("math");
		return response;
	}
}
