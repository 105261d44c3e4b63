/*
 * Task that turns a list of notify items into a JSON-RPC payload and then hands it to a send task
 * aimed at the notifications URL from the config plugin. Items arrive as a serializable intent
 * extra and are kept across persistence by writeExternal and readExternal. doWork builds one
 * request per item into mResponseData, and nextTask reads that field, so doWork must run first.
 * One item is sent as a bare object and several as an array. If no URL is available, nextTask
 * reports a 503 to the server state instead of sending.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MMethod;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.config.IConfigPluginApi;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskBaseManager;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.task.tasks.fileUpload.SendTask;
import com.dallenia.p2m.sdk.transport.TransportUtil;
import com.dallenia.p2m.sdk.transport.json.AndroidJSONValue;
import com.dallenia.p2m.sdk.transport.json.JsonRpcParser;
import com.dallenia.p2m.sdk.transport.json.JsonRpcRequest;
import com.dallenia.p2m.sdk.transport.json.MalformedJsonException;
import com.dallenia.p2m.util.Logger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task with list of Notify Item to deliver.
 */
public class NotifyTask extends TaskBase {

    protected static final int SERVER_ID = 0;
    /**
     * Zero retries for the send task; NotifyAltTask hides this with its own value.
     */
    protected static final int MAX_RETRIES = 0;

    protected List<Item> mItems = null;

    /**
     * Written by doWork and read by nextTask. writeExternal does not save it, so a restored task
     * has no payload until doWork runs again.
     */
    protected String mResponseData = null;

    public static final String ACTION = "NotifyTaskAction";
    public static final String EXTRA_ITEMS = "ITEMS";

    public static final String EXTRA_SKIP_POST_NOTIFY = "SKIP_PN";

    public NotifyTask() {
        super();
    }

    /**
     * Unchecked cast of the ITEMS extra; if the extra is missing, mItems is null.
     */
    public NotifyTask(Intent intent) {
        mItems = (List<Item>) intent.getSerializableExtra(EXTRA_ITEMS);
    }

    @Override
    public String getAction() {
        return ACTION;
    }

    @Override
    public TaskBase nextTask(TaskResult taskResult) {
        TaskBase result = null;
        // A send follows only when doWork produced a payload; a null or empty string returns null
        // and ends the chain.
        if (!TextUtils.isEmpty(mResponseData)) {
            String url = getNotificationsUrl();
            if (url == null) {
                Logger.d("P2M_", "no noti url, service is unavailable");
                // Reports service unavailable for server 0 in place of queueing a send.
                P2MCore.instance(mContext).getServerState().notifyTaskResult(
                        SERVER_ID, P2MError.P2M_503_SERVICE_UNAVAILABLE);
            } else {
                // Extras handed to the send task for its up-stream callback.
                Bundle upStreamCallbackExtra = new Bundle();
                // Key and value are literal strings, so they must match what the receiving side
                // looks up.
                upStreamCallbackExtra.putString("SendTaskTaskAction",
                        "PostNotifyTaskAction");
                upStreamCallbackExtra.putInt("EXTRA_SERVER_ID", SERVER_ID);

                // The payload is encoded with SecurityHelper.CRYPTO_CHARSET; in this class both
                // the server id and the retry count are 0.
                Intent sendIntent = SendTask.getStartIntent(url, mResponseData.getBytes(SecurityHelper.CRYPTO_CHARSET),
                        upStreamCallbackExtra, SERVER_ID, MAX_RETRIES);
                // The send task built from the intent is returned as the task that follows this
                // one.
                result = TaskFactory.create(mContext, sendIntent);
            }
        }
        return result;
    }

    /**
     * The cast needs a list that is Serializable, such as an ArrayList, or it throws
     * ClassCastException before anything is queued.
     */
    public static void startNotifyTask(Context context, List<Item> items) {
        Intent intent = new Intent();
        intent.setAction(NotifyTask.ACTION);
        intent.putExtra(EXTRA_ITEMS, (Serializable) items);
        TaskBaseManager.startTask(context, intent);
    }

    /**
     * Starts the notify task with the given items; the skip flag is not used.
     *
     * @param context             the context.
     * @param items               the items to notify.
     * @param skipPostNotifyTask flag indicating whether we should skip the post notify task or not.
     */
    private static void enqueueNotifyTask(Context context, List<Item> items, boolean skipPostNotifyTask) {
        Intent intent = new Intent();
        intent.setAction(NotifyTask.ACTION);
        intent.putExtra(EXTRA_ITEMS, (Serializable) items);

        TaskBaseManager.startTask(context, intent);
    }

    @Override
    public TaskResult doWork() {
        // The payload is built only when P2M_204_CHANGED reports success; otherwise mResponseData
        // stays null and nextTask sends nothing.
        if (P2MError.P2M_204_CHANGED.isSuccess()) {
            JSONArray jsonArray = new JSONArray();
            // Holds the last built request so a single-item list can be sent without the array
            // wrapper.
            JSONObject requestItem = null;
            for (Item item : mItems) {
                // Every request uses id "0" and the NOTIFY method, takes uri, token and data from
                // the item, and takes the client id from TransportUtil.
                JsonRpcRequest.Builder builder = new JsonRpcRequest.Builder()
                        .requestId("0")
                        .method(P2MMethod.NOTIFY)
                        .clientId(TransportUtil.getClientId(mContext))
                        .uri(item.uri)
                        .token(item.token)
                        .data(item.data);
                try {
                    requestItem = JsonRpcParser.requestToJson(builder.build());
                    jsonArray.put(requestItem);
                } catch (JSONException e) {
                    // JSONException is rewrapped as the unchecked MalformedJsonException, which
                    // leaves doWork without returning a result.
                    throw new MalformedJsonException(e);
                }
            }
            // Example: one item yields {...} as a bare object, and three items yield
            // [{...},{...},{...}]. An empty list has length 0, so mResponseData becomes "[]",
            // which is non-empty and still gets sent.
            if (jsonArray.length() == 1) {
                mResponseData = requestItem.toString();
            } else {
                mResponseData = jsonArray.toString();
            }
        }

        return TaskResult.SUCCESS;
    }

    /**
     * Returns null when no config plugin API is registered; callers treat that as having no URL.
     */
    protected String getNotificationsUrl() {
        String url = null;
        IConfigPluginApi configPluginApi = P2MCore.instance(mContext).
                getUniquePluginAPI(IConfigPluginApi.class);
        if (configPluginApi == null) {
            Logger.e("P2M_", "getNotificationsUrl: config plugin api is null");
        } else {
            url = configPluginApi.getNotificationUrl();
        }
        return url;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Must read in the same order as writeExternal: superclass state first, then the item
        // list.
        super.readExternal(in);
        mItems = (List<Item>) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(mItems);
    }

    /**
     * Notify entry holding a URI, a token and a JSON value, serialized by hand as three strings
     * plus a type ordinal.
     */
    public static class Item implements Externalizable {
        private static final long serialVersionUID = 1L;
        private P2MUri uri;
        private String token;
        private AndroidJSONValue data;

        /**
         * Externalizable needs a public no-arg constructor to recreate the object before
         * readExternal fills it.
         */
        public Item() {
            /* nothing to do */
        }

        public Item(P2MUri uri, String token, AndroidJSONValue data) {
            this.uri = uri;
            this.token = token;
            this.data = data;
        }

        @Override
        public String toString() {
            return "NotifyTask.Item[" + "uri=" + uri.toString() + ", token=" + token
                    + ", value=" + data.toString() + "]";
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException {
            // Fields are read in the exact order writeExternal writes them: URI text, token, type
            // ordinal, JSON text.
            uri = P2MUri.fromString(in.readUTF());
            token = in.readUTF();
            // The type is read before the JSON text because parseJsonString needs it to rebuild
            // the value.
            AndroidJSONValue.AndroidJSONType type =
                    AndroidJSONValue.AndroidJSONType.createFrom(in.readInt());
            data = AndroidJSONValue.parseJsonString(in.readUTF(), type);
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeUTF(uri.toString());
            out.writeUTF(token);
            // Stores the enum ordinal, so reordering the AndroidJSONType constants would misread
            // items already stored.
            out.writeInt(data.type().ordinal());
            // writeUTF limits the encoded string to 65535 bytes; larger JSON values fail with
            // UTFDataFormatException.
            out.writeUTF(data.toString());
        }
    }

}
