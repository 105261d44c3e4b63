/*
 * Runs the commands of a bootstrap response carried in its start intent, one at a time, and on
 * success hands the server URL and server id it found to a PreRegisterTask. getStartIntent packs
 * the response string into an intent, and the intent constructor stores that intent. doWork parses
 * the string, runs each command through P2MJsonExecutor, and fills serverUrl and serverId from the
 * security instance named by a created resource. nextTask reads those two fields, so it depends on
 * doWork having run first. A parse error, a missing security plugin or any failed command ends the
 * run with ERROR.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Intent;
import android.text.TextUtils;
import android.util.MalformedJsonException;

import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MMethod;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.core.P2MJsonExecutor;
import com.dallenia.p2m.sdk.plugin.security.ISecurityPluginApi;
import com.dallenia.p2m.sdk.plugin.security.SecurityInstance;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.transport.json.AndroidJSONValue;
import com.dallenia.p2m.sdk.transport.json.BootstrapResponse;
import com.dallenia.p2m.sdk.transport.json.JsonRpcParser;
import com.dallenia.p2m.sdk.transport.json.JsonRpcRequest;
import com.dallenia.p2m.sdk.transport.json.JsonRpcResponse;
import com.dallenia.p2m.util.Logger;

import java.util.Iterator;

/**
 * Task that executes the commands of the bootstrap response 
 * received from the server
 *
 */
public class PostBootstrapTask extends TaskBase
{
    public static final String ACTION = "com.dallenia.p2m.sdk.task.ACTION_POST_BOOTSTRAP_TASK";
    static final String EXTRA_BOOTSTRAP_RESPONSE = "com.dallenia.p2m.sdk.task.EXTRA_RESPONSE_POST_BOOTSTRAP_TASK";
    private static final String EXTRA_SERVER_ID = "com.dallenia.p2m.sdk.task.EXTRA_SERVER_ID";

    private static final String LOG_TAG = "P2M_PostBootstrapTask";
    
    /**
     * Stays null when the task is built with the default constructor, and doWork then returns
     * ERROR at once.
     */
    private Intent intent; 
    /**
     * Set in doWork from the security instance of each matching 201 response, so the last match
     * wins, and read by nextTask to build the PreRegisterTask intent.
     */
    private String serverUrl;
    private int serverId;
	
    /**
     * Default constructor. 
     */
    public PostBootstrapTask() {
    }
    
    /**
     * Constructor with intent
     * @param i the start intent
     */
    public PostBootstrapTask(Intent i) {
        // Failing here, rather than later in doWork, means a task built this way always has a
        // start intent to read the response from.
        if (i == null) {
            throw new IllegalArgumentException("PostBootstrapTask constructor needs a non-null Intent parameter.");
        } else {
            intent = i;
        }
    }
    
    /**
     * Get the intent to start this task with
     * @return the intent
     */
	public static Intent getStartIntent(String bootstrapResponse) {
		Intent intent = new Intent(ACTION);
		intent.putExtra(EXTRA_BOOTSTRAP_RESPONSE, bootstrapResponse);
		return intent;
	}
	
	/**
	 * Executes the task
	 * @return the TaskResult object
	 */
	@Override
	public TaskResult doWork() 
	{
	    TaskResult result = TaskResult.ERROR;
	    
        if (intent == null) {
            Logger.e(LOG_TAG, "PostBootstrapTask: intent member field is null");
            return result;
        }

        String response = intent.getStringExtra(EXTRA_BOOTSTRAP_RESPONSE);
        if (TextUtils.isEmpty(response)) {
            Logger.e(LOG_TAG, "PostBootstrapTask: received an empty response from server.");
            return result;
        }
		
		BootstrapResponse bootstrapResponse = null;
        JsonRpcParser jsonParser = new JsonRpcParser();
        try {
            bootstrapResponse = jsonParser.parseBootstrapResponse(response);
            Logger.i("P2M_PostBoostrap_", "Bootstrap response received, " + response.length() + " chars");
        } catch (MalformedJsonException e) {
            Logger.e(LOG_TAG, "PostBootstrapTask: Json parser could not parse the bootstrap response - "+
                    e.getMessage());
            return result;
        }
        
        ISecurityPluginApi security = P2MCore.instance(mContext).getUniquePluginAPI(ISecurityPluginApi.class);
        if (security == null) {
            Logger.e(LOG_TAG, "PostBootstrapTask: security plugin API is null");
            return result;
        }

        P2MJsonExecutor exec = new P2MJsonExecutor(mContext);
        P2MUri uriOfJustCreatedInstance;
        boolean bootstrapSuccess = false;
        // The loop stops at the first failed command and returns ERROR, and it does not undo
        // commands that already ran before that failure.
        Iterator<JsonRpcRequest> iterator = bootstrapResponse.getCommands().iterator();
        while (iterator.hasNext()) {
            JsonRpcRequest command = iterator.next();
            // A DELETE whose URI has neither an instance nor a resource set is not sent to the
            // executor. It only clears the non-bootstrap instances through the security plugin.
            if (isNonBootstrapDelete(command)) {
                security.deleteNonBootstrapInstances();
                continue;
            }
            JsonRpcResponse jsonRpcResponse = exec.executeJson(command);
            // A response without a status is treated as a 500, so it counts as a failure and ends
            // the run.
            P2MError status = jsonRpcResponse.getStatus().getOrElse(P2MError.P2M_500_INTERNAL_SERVER_ERROR);
            boolean success = status.isSuccess() && !jsonRpcResponse.isErrorResponse();
            if (!success) {
                Logger.e(LOG_TAG, "PostBootstrapTask: Execution failed for command from server: " + jsonRpcResponse);
                return result;
            }
            uriOfJustCreatedInstance = jsonRpcResponse.getUri().getOrElse(null);
            // Only a 201 Created response whose URI has object id 0 yields server details. Its
            // data holds a URI string, and the instance id in that URI selects the security
            // instance whose URL and id are kept.
            if (isCreatedWithoutObjectId(status, uriOfJustCreatedInstance)) {
                AndroidJSONValue data = jsonRpcResponse.getData().getOrElse(null);
                if (data != null && !data.isNull()) {
                    P2MUri uriOfResource = P2MUri.fromString(data.asString());
                    if (uriOfResource.isInstanceSet()) {
                        SecurityInstance securityInstance = security.findInstanceByInstanceId(uriOfResource.getInstanceId());
                        serverUrl = securityInstance.getServerUrl();
                        serverId = securityInstance.getServerId();
                        // This is reassigned on every match, so a later match with a null URL
                        // turns an earlier success back into ERROR.
                        bootstrapSuccess = serverUrl != null;
                    }
                }
            } else {
                Logger.w(LOG_TAG, "Received unexpected command from the server upon bootstrap (no special handling implemented yet)");
            }
        }
        
        // Successful commands alone are not enough. For example, a DELETE followed by a 201 on
        // object 0 whose instance has a URL gives SUCCESS, while a list of only 200 responses
        // gives ERROR.
        return bootstrapSuccess ? TaskResult.SUCCESS : TaskResult.ERROR;
	}

    @Override
    public TaskBase nextTask(TaskResult taskResult) {
        TaskBase ret = null;
        if (taskResult == TaskResult.SUCCESS) {
            Intent startIntent = PreRegisterTask.getStartIntent(mContext, serverUrl, serverId);
            ret = TaskFactory.create(mContext, startIntent);
        } else {
            Logger.e(LOG_TAG, "PostBootstrapTask returned an unexpected ERROR result.");
        }
        return ret;
    }
    
    private boolean isNonBootstrapDelete(JsonRpcRequest command) {
        // For example, a DELETE on a URI with just an object id returns true, while one that also
        // names an instance returns false and runs normally.
        if (command.getMethod() == P2MMethod.DELETE) {
            P2MUri uri = command.getUri().getOrElse(null);
            return uri != null && (!uri.isInstanceSet()) && (!uri.isResourceSet());
        }
        return false;
    }
    
    private boolean isCreatedWithoutObjectId(P2MError status, P2MUri uriOfJustCreatedInstance) {
        return status == P2MError.P2M_201_CREATED && uriOfJustCreatedInstance != null && uriOfJustCreatedInstance.getObjectId() == 0;
    }
}
