/*
 * Implements the plugin API on Android and does two jobs. It builds intents that route plugin
 * actions to the SDK's generic activities, broadcast receiver and service, and it queues activity
 * launches through ActivityQueueManager. It also stores resource values in SharedPreferences files
 * named after the object id, keyed by P2MUri strings. A multi-valued resource is stored as one key
 * per item (the key plus '/' and the index) and a companion key ending in _SIZE that holds the
 * item count. The id, instance and resource overloads look up the resource description in the core
 * to get its type and multiplicity, then call the string-URI methods, which all encode through
 * writeValue.
 */
package com.dallenia.p2m.sdk.plugin.framework;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.dallenia.p2m.core.ICore;
import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MObjectValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.data.P2MValueType;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.framework.IClientUtils;
import com.dallenia.p2m.plugin.framework.IDbHelper;
import com.dallenia.p2m.plugin.framework.IP2MApi;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.util.Logger;
import com.dallenia.p2m.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ClientApiImpl implements IP2MApi {

    private static final String LOG_TAG = "P2M_ClientApiImpl";

    public static final String INTENT_ACTION_VIEW = "com.dallenia.p2m.sdk.plugin.intent.action.INTENT_ACTION_VIEW";
    public static final String INTENT_ACTION_DELETE = "com.dallenia.p2m.sdk.plugin.intent.action.INTENT_ACTION_DELETE";

    /**
     * Appended to a multi-valued resource's key to form the key that holds its item count; the
     * items themselves live under key + '/' + index.
     */
    private static final String SIZE_SUFFIX = "_SIZE";

    /**
     * Job id passed with each work item given to GenericService.enqueueWork, so all service work
     * enqueued through this class shares one id.
     */
    private static final int SERVICE_JOB_ID = 32423556;

    private final Context context;
    private final P2MCore core;
    private final IClientUtils utils = new ClientUtilsImpl();
    private final ActivityQueueManager activityQueue;

    public ClientApiImpl(Context ctx, P2MCore core) {
        // Keeps the application context rather than the caller's, so this object never holds a
        // reference to an activity; the same context opens every SharedPreferences file used
        // below.
        this.context = ctx.getApplicationContext();
        this.core = core;
        this.activityQueue = new ActivityQueueManager();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public ICore getObjectCore() {
        return core;
    }

    @Override
    public void pluginServiceFinished(int pluginId) {
        Logger.d(LOG_TAG, "pluginServiceFinished called");
        PluginServiceManager.getInstance(context).removeActivePluginService(context, pluginId, false);
    }

    @Override
    public Intent getPluginActivityIntent(String action) {
        // All three activity builders follow one pattern: an SDK action, the plugin action under
        // the PluginActionActivity extra, new-task plus multiple-task flags so the intent can
        // start from a non-activity context, and setPackage so it resolves only inside this app.
        Intent intent = new Intent("com.dallenia.p2m.sdk.intent.action.GENERIC_PLUGIN_ACTION_ACTIVITY");
        intent.putExtra("PluginActionActivity", action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.setPackage(getContext().getPackageName());
        return intent;
    }

    @Override
    public void startQueuedPluginActivity(Intent intent, String[] discardableExtras) {
        // Only intents from the three activity builders (standard, portrait, dialog) can be
        // queued; broadcast and service intents are rejected with IllegalArgumentException before
        // they reach the queue.
        if(!isSupportedPluginAction(intent))
            throw new IllegalArgumentException("Action " + intent.getAction() + " not supported.");

        Logger.d(LOG_TAG, "startQueuedPluginActivity intent:" + intent.getAction());
        // Launching is handed to the queue; finishedQueuedPluginActivity later reports completion
        // to the same queue instance.
        activityQueue.enqueueActivity(context, intent, discardableExtras);
    }

    @Override
    public void finishedQueuedPluginActivity(String action) {
        Logger.d(LOG_TAG, "finishedQueuedPluginActivity action:" + action);
        activityQueue.handleActivityFinished(context, action);
    }

    @Override
    public Intent getPluginPortraitActivityIntent(String action) {
        Intent intent = new Intent("com.dallenia.p2m.sdk.intent.action.GENERIC_PLUGIN_ACTION_PORTRAIT_ACTIVITY");
        intent.putExtra("PluginActionActivity", action);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(getContext().getPackageName());
        return intent;
    }

    @Override
    public Intent getPluginDialogActivityIntent(String action) {
        Intent intent = new Intent("com.dallenia.p2m.sdk.intent.action.GENERIC_PLUGIN_ACTION_DIALOG_ACTIVITY");
        intent.putExtra("PluginActionActivity", action);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(getContext().getPackageName());
        return intent;
    }

    @Override
    public Intent getPluginBroadcastIntent(String action) {
        // Unlike the activity intents, no task flags are added, and the plugin action goes under
        // the PluginAction extra.
        Intent intent = new Intent("com.dallenia.p2m.sdk.intent.action.GENERIC_PLUGIN_ACTION");
        intent.putExtra("PluginAction", action);
        intent.setPackage(getContext().getPackageName());
        return intent;
    }

    @Override
    public Intent getPluginServiceIntent(String action) {
        Intent intent = new Intent("com.dallenia.p2m.sdk.intent.action.GENERIC_PLUGIN_ACTION_SERVICE");
        // Service intents carry the action in the data URI instead of an extra, under the
        // PluginActionService key; extractServicePluginAction reads it back with that same key.
        preparePluginActionIntent(intent, "PluginActionService", action);
        intent.setPackage(getContext().getPackageName());
        return intent;
    }

    @Override
    public void enqueueServiceWork(Intent work) {
        GenericService.enqueueWork(context, SERVICE_JOB_ID, work);
    }

    /**
     * Prepares the Intent to carry the specified PluginAction
     */
    @Override
    public Intent preparePluginActionIntent(Intent i, String key, String action) {
        // Builds a fixed http URI whose only variable part is the query parameter; for key
        // PluginActionService and action X it ends in /extra?PluginActionService=X, with X
        // URI-encoded by the builder. Any data URI already on the intent is replaced.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http").authority("smsi.com").appendPath("extra")
                .appendQueryParameter(key, action);
        Uri uri = builder.build();
        i.setData(uri);
        return i;
    }

    /**
     * Extracts the Plugin Action from the Service Intent
     */
    @Override
    public String extractServicePluginAction(Intent i) {
        return extractPluginActionStatic(i, "PluginActionService");
    }

    /**
     * Extracts the PluginAction from the specified Intent. String contained
     * under the given key will be returned.
     */
    public static String extractPluginActionStatic(Intent i, String key) {
        // Returns null when the intent has no data URI or when the URI lacks the key.
        Uri uri = i.getData();
        if (uri != null) {
            return uri.getQueryParameter(key);
        } else {
            return null;
        }
    }

    private static boolean isSupportedPluginAction(Intent intent) {
        // The list is rebuilt on every call; an intent whose action is null matches no entry and
        // is rejected.
        List<String> supportedActions = Arrays.asList(
                "com.dallenia.p2m.sdk.intent.action.GENERIC_PLUGIN_ACTION_ACTIVITY",
                "com.dallenia.p2m.sdk.intent.action.GENERIC_PLUGIN_ACTION_PORTRAIT_ACTIVITY",
                "com.dallenia.p2m.sdk.intent.action.GENERIC_PLUGIN_ACTION_DIALOG_ACTIVITY");

        return supportedActions.contains(intent.getAction());
    }

    @Override
    public Bundle callPlugin(Intent intent) {
        return PluginCallback.call(context, intent);
    }

    @Override
    public IClientUtils getUtils() {
        return utils;
    }

    @Override
    public P2MValue readFromStorage(int objID, String uri, P2MValueType type) {

        // objID only selects which preferences file is read, so the same uri under another object
        // id is a separate value.
        Objects.requireNonNull(uri);
        Objects.requireNonNull(type);

        P2MValue value;
        SharedPreferences prefs = context.getSharedPreferences(String.valueOf(objID), Context.MODE_PRIVATE);
        // Multi values are read item by item: with uri R and a stored R_SIZE of 3, the keys R/0,
        // R/1 and R/2 are each read recursively as single values of the element type.
        if (type.isMultiType()) {
            // A missing size key yields 0 items, so an absent multi resource comes back as an
            // empty list rather than EMPTY_VALUE.
            int size = prefs.getInt(uri + SIZE_SUFFIX, 0);
            List<P2MValue> items = new ArrayList<>(size);
            P2MValueType singleValueType = P2MValueType.forSingle(type.getType());
            for (int i = 0; i < size; ++i) {
                P2MValue item = readFromStorage(objID, uri + '/' + i, singleValueType);
                // An item that reads back null or empty is added as null, so each list position
                // still matches its key index; for example, if only R/1 is gone the result is [v0,
                // null, v2].
                if (item != null && !item.isEmpty()) {
                    items.add(item);
                } else {
                    items.add(null);
                }
            }
            value = new P2MValue(items, type.getType());
        } else {
            // The declared type chooses the typed getter, so it must match the type that was
            // written; the contains check means the default arguments below are never returned for
            // a stored key.
            if (prefs.contains(uri)) {
                switch (type.getType()) {
                    case NONE:
                        throw new IllegalArgumentException("Cannot read a value of type NONE from storage");

                    case STRING:
                        value = new P2MValue(prefs.getString(uri, ""));
                        break;

                    case INTEGER:
                        value = new P2MValue(prefs.getInt(uri, 0));
                        break;

                    case FLOAT:
                        value = new P2MValue(prefs.getFloat(uri, 0.0f));
                        break;

                    case BOOLEAN:
                        value = new P2MValue(prefs.getBoolean(uri, false));
                        break;

                    case TIME: {
                        // TIME is kept as epoch milliseconds in a long, matching what writeValue
                        // stores.
                        value = new P2MValue(new Date(prefs.getLong(uri, 0)));
                        break;
                    }

                    case OPAQUE: {
                        // OPAQUE bytes are stored as a Base64 string without line breaks and
                        // decoded back to a byte array here.
                        value = new P2MValue(Base64.decode(prefs.getString(uri, null), Base64.NO_WRAP));
                        break;
                    }

                    default:
                        throw new IllegalArgumentException("readFromStorage() encountered unrecognized type of value: " + type);
                }
            } else {
                // An absent single key gives EMPTY_VALUE, not null.
                value = P2MValue.EMPTY_VALUE;
            }
        }
        return value;
    }

    @Override
    public P2MValue readFromStorage(int objID, long objInst, int resource) {
        // The resource description from the core supplies both the value type and whether the
        // resource is multi-valued.
        IP2MResourceDesc desc = core.getObjectById(objID).getResources().get(resource).getDesc();
        P2MUri uri = new P2MUri(objID, objInst, resource);
        return readFromStorage(objID, uri.toString(), new P2MValueType(desc.getType(), desc.isMulti()));
    }

    @Override
    public P2MObjInstanceValue readFromStorage(int objID, long objInst) {
        IP2MObject obj = core.getObjectById(objID);
        return readInstance(obj, objInst);
    }

    @Override
    public P2MObjectValue readFromStorage(int objID) {
        IP2MObject object = core.getObjectById(objID);
        P2MObjectValue objectValue = new P2MObjectValue();

        // Only instances that the object's operations report are read; keys in storage for any
        // other instance are not included.
        for (long instId : object.getOperations().getInstances()) {
            P2MObjInstanceValue instValue = readInstance(object, instId);
            objectValue.instances.put(instId, instValue);
        }
        return objectValue;
    }

    private P2MObjInstanceValue readInstance(IP2MObject obj, long objInst) {
        int objID = obj.getId();

        P2MObjInstanceValue value = new P2MObjInstanceValue();

        for (IP2MResource res : obj.getResources().values()) {
            IP2MResourceDesc resDesc = res.getDesc();

            // Unreadable resources are left out of the result map entirely rather than mapped to
            // an empty value.
            if (resDesc.isReadable()) {
                int resID = resDesc.getId();
                P2MValue resValue = readFromStorage(objID, new P2MUri(objID, objInst, resID).toString(),
                        new P2MValueType(resDesc.getType(), resDesc.isMulti()));
                value.resources.put(resID, resValue);
            }
        }

        return value;
    }

    @Override
    public boolean writeToStorage(int objID, String uri, P2MValue value) {
        // All keys for the value go into one editor, so commit persists them together and its
        // boolean result reports whether that succeeded.
        SharedPreferences prefs = context.getSharedPreferences(String.valueOf(objID), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        writeValue(uri, value, editor);

        return editor.commit();
    }

    private void writeValue(String uri, P2MValue value, SharedPreferences.Editor editor) {
        Objects.requireNonNull(uri);
        Objects.requireNonNull(value);
        // A multi value becomes one entry per item plus the size key; 3 items under R write R/0,
        // R/1, R/2 and R_SIZE=3.
        if (value.isMulti()) {
            List<P2MValue> items = value.asList();
            int itemsSize = items.size();
            for (int i = 0; i < itemsSize; ++i) {
                P2MValue item = items.get(i);
                if (item != null) {
                    writeValue(uri + '/' + i, item, editor);
                } else {
                    // A null item removes its key, so a later read returns null at that index.
                    editor.remove(uri + '/' + i);
                }
            }
            // Stored items at indexes beyond the new size stay in the file, but reads stop at the
            // stored size and never reach them.
            writeValue(uri + SIZE_SUFFIX, new P2MValue(itemsSize), editor);
        } else {
            switch (value.getType()) {
                case NONE:
                    throw new IllegalArgumentException("Cannot write a value of type NONE into storage");

                case STRING:
                    editor.putString(uri, value.asString());
                    break;

                case INTEGER:
                    editor.putInt(uri, value.asInteger());
                    break;

                case FLOAT:
                    // FLOAT is taken through asDouble and narrowed to float, so precision beyond
                    // float is lost.
                    editor.putFloat(uri, (float) value.asDouble());
                    break;

                case BOOLEAN:
                    editor.putBoolean(uri, value.asBoolean());
                    break;

                case TIME: {
                    editor.putLong(uri, value.asDate().getTime());
                    break;
                }

                case OPAQUE: {
                    editor.putString(uri, Base64.encodeToString(value.asOpaque(), Base64.NO_WRAP));
                    break;
                }

                default:
                    throw new IllegalArgumentException("writeValueToStorage(): Unsupported type: " + value.getType() + ", value: " + value);
            }
        }
    }

    @Override
    public boolean writeToStorage(int objID, long objInst, int resID, P2MValue value) {
        P2MUri uri = new P2MUri(objID, objInst, resID);
        return writeToStorage(objID, uri.toString(), value);
    }

    @Override
    public boolean writeToStorage(int objID, long objInst, P2MObjInstanceValue instanceValue) {
        SharedPreferences prefs = context.getSharedPreferences(String.valueOf(objID), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Every resource in the map shares one editor and one commit; resources absent from the
        // map keep their stored values.
        for (Map.Entry<Integer, P2MValue> entry : instanceValue.resources.entrySet()) {
            int resID = entry.getKey();
            P2MValue value = entry.getValue();
            String uri = new P2MUri(objID, objInst, resID).toString();
            writeValue(uri, value, editor);
        }
        return editor.commit();
    }

    @Override
    public boolean deleteFromStorage(int objID, String uri, boolean isMulti) {
        SharedPreferences prefs = context.getSharedPreferences(String.valueOf(objID), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // For a multi resource, the stored size decides how many item keys are removed before the
        // size key itself; with no size key the loop removes nothing.
        if(isMulti){
            String sizeKey = uri + SIZE_SUFFIX;
            int size = prefs.getInt(sizeKey, 0);
            for (int i = 0; i < size; ++i) {
                editor.remove(uri + '/' + i);
            }
            editor.remove(sizeKey);
        } else {
            editor.remove(uri);
        }
        return editor.commit();
    }

    @Override
    public boolean deleteFromStorage(int objID, long objInst, int resID) {
        // The description's multiplicity decides whether item and size keys are removed or only
        // the plain key.
        IP2MResourceDesc desc = core.getObjectById(objID).getResources().get(resID).getDesc();
        String uri = new P2MUri(objID, objInst, resID).toString();
        return deleteFromStorage(objID, uri, desc.isMulti());
    }

    @Override
    public boolean deleteFromStorage(int objID, long objInst) {
        // Removes every key in the object's preferences file that begins with the instance URI
        // string built from objID and objInst, whether it is a plain, item or size key, all in one
        // commit.
        String uriBase = new P2MUri(objID, objInst).toString();
        SharedPreferences prefs = context.getSharedPreferences(String.valueOf(objID), Context.MODE_PRIVATE);
        // The key set is taken before editing; removals are only queued on the editor and take
        // effect at commit.
        Set<String> keys = prefs.getAll().keySet();
        SharedPreferences.Editor editor = prefs.edit();
        for (String uri : keys) {
            if (uri.startsWith(uriBase)) {
                editor.remove(uri);
            }
        }
        return editor.commit();
    }

    @Override
    public boolean createInStorage(int objID, String uri, P2MValue value) {
        // Creating is identical to writing: a value already stored at the key is overwritten.
        return writeToStorage(objID, uri, value);
    }

    @Override
    public boolean createInStorage(int objID, long objInst, int resID, P2MValue value) {
        return writeToStorage(objID, objInst, resID, value);
    }

    @Override
    public boolean createInStorage(int objID, long objInst, P2MObjInstanceValue instanceValue) {
        return writeToStorage(objID, objInst, instanceValue);
    }

    @Override
    public boolean isQueryingSupported() {
        // Reports that querying is unavailable; doQuery throws UnsupportedOperationException for
        // every call.
        return false;
    }

    @Override
    public Map<Long, P2MObjInstanceValue> doQuery(int objID, Set<Integer> resourceIds, String whereConditionRawSql) {
        throw new UnsupportedOperationException("Querying is not supported");
    }

    @Override
    public void onObjectUpdated(int objID) {
        // not used
    }

    @Override
    public void clearData() {
        // data is not cleared
    }

    @Override
    public IDbHelper getDbHelper() {
        // Callers receive null here and must handle it.
        return null; // not supported
    }

}
