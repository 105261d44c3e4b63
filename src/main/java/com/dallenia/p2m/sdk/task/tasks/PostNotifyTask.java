/*
 * Reports the outcome of an earlier send for one server to the SDK's server state and, if the send
 * succeeded, passes any response body on to a RequestExecTask. getStartIntent packs the server id,
 * the result flag and the body into an intent, and the intent constructor copies them into fields.
 * doWork does the reporting and nextTask handles the hand-off.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.util.Logger;

public final class PostNotifyTask extends TaskBase {
    private static final String LOG_TAG = "P2M_PostNotifyTask";

    public static final String ACTION = "PostNotifyTaskAction";

    public final static String EXTRA_RESULT = "EXTRA_RESULT";
    public final static String EXTRA_SERVER_ID = "EXTRA_SERVER_ID";
    public final static String EXTRA_RESPONSE_BODY = "EXTRA_RESPONSE_BODY";

    private boolean sendSuccess;

    private String responseBody;

    private int serverId;

    private Intent intent = null;

    private TaskResult result = TaskResult.ERROR;

    public PostNotifyTask() {
    }

    public PostNotifyTask(Intent i) {
        intent = i;
        // If an extra is missing, the flag defaults to false, which reports a failure, and the
        // server id defaults to 0.
        sendSuccess = intent.getBooleanExtra(EXTRA_RESULT, false);
        serverId = intent.getIntExtra(EXTRA_SERVER_ID, 0);
        responseBody = intent.getStringExtra(EXTRA_RESPONSE_BODY);
    }

    public static Intent getStartIntent(Bundle extras, boolean resultToSend, String responseBody) {

        Intent intent = new Intent(ACTION);
        // The server id is copied from the caller's bundle under the same key, and Bundle.getInt
        // gives 0 when the key is absent.
        intent.putExtra(EXTRA_SERVER_ID, extras.getInt(EXTRA_SERVER_ID));
        intent.putExtra(EXTRA_RESULT, resultToSend);
        intent.putExtra(EXTRA_RESPONSE_BODY, responseBody);

        return intent;
    }

    @Override
    public String getAction() {
        return ACTION;
    }

    @Override
    public TaskResult doWork() {

        // The default constructor leaves the intent null, so nothing is reported.
        if (intent == null) {
            Logger.d(LOG_TAG, "mIntent is null");
            return TaskResult.ERROR;
        }

        // Notify SDK.
        P2MError error = sendSuccess ? P2MError.P2M_NO_ERROR : P2MError.P2M_503_SERVICE_UNAVAILABLE;
        // A successful send is reported as P2M_NO_ERROR and a failed one as
        // P2M_503_SERVICE_UNAVAILABLE, both for the server id taken from the intent.
        P2MCore.instance(mContext).getServerState().notifyTaskResult(serverId, error);

        result = TaskResult.SUCCESS;
        return result;
    }

    @Override
    public TaskBase nextTask(TaskResult res) {
        // The choice depends on sendSuccess, not on res. A failed send, or a null or empty body,
        // ends the chain with no next task.
        if (sendSuccess) {
            if (!TextUtils.isEmpty(responseBody)) {
                return TaskFactory.create(mContext, RequestExecTask.getStartIntent(responseBody));
            }
        }
        return null;
    }
}
