/*
 * Stores plugin object data in one SQLite database file in the app's files directory and
 * implements IP2MApi's storage, query and plugin-intent operations. Key-value data goes into
 * per-object KV_ tables; object instances go into OBJ_ tables with one R<resourceId> column per
 * resource, optional indices, and an optional R*Tree table kept in step on each instance write.
 * Tables are created lazily on first write and dropped once their last row is deleted, and
 * tableExistsCache must be invalidated on every create or drop. onObjectUpdated migrates schemas
 * and may rebuild the R*Tree in a background task, while per-object locks make the public storage
 * calls for that object wait.
 */
package com.dallenia.p2m.sdk.plugin.framework.db;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;
import android.util.SparseArray;

import com.dallenia.p2m.core.ICore;
import com.dallenia.p2m.core.IP2MDbIndex;
import com.dallenia.p2m.core.IP2MDbRTreeTable;
import com.dallenia.p2m.core.IP2MDbRTreeTableConverter;
import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.P2MResourceOrder;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MObjectValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.data.P2MValueType;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.plugin.framework.IClientUtils;
import com.dallenia.p2m.plugin.framework.IDbHelper;
import com.dallenia.p2m.plugin.framework.IP2MApi;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.framework.ActivityQueueManager;
import com.dallenia.p2m.sdk.plugin.framework.ClientUtilsImpl;
import com.dallenia.p2m.sdk.plugin.framework.GenericService;
import com.dallenia.p2m.sdk.plugin.framework.PluginCallback;
import com.dallenia.p2m.sdk.plugin.framework.PluginServiceManager;
import com.dallenia.p2m.sdk.util.AesWrapper;
import com.dallenia.p2m.sdk.util.DatabaseErrorHandlerWrapper;
import com.dallenia.p2m.sdk.util.SQLExceptionWrapper;
import com.dallenia.p2m.sdk.util.SQLiteWrapper;
import com.dallenia.p2m.util.FileUtils;
import com.dallenia.p2m.util.HexUtil;
import com.dallenia.p2m.util.Logger;
import com.dallenia.p2m.util.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide singleton obtained through getInstance. Every table, cache and lock below belongs
 * to the one open SQLiteWrapper held in database, and most schema-changing methods synchronize on
 * this instance.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class ClientApiDbImpl implements IP2MApi {

	/**
	 * Returned by isQueryingSupported.
	 */
	private static final boolean enabledFlag = true;
	private static final boolean disabledFlag = false;

	private static final String LOG_TAG = "P2M_ClientApiDbImpl";

	private final IClientUtils clientUtils = new ClientUtilsImpl();

	/**
	 * Not final, because clearData sets it to null and the corruption handler in openDatabase
	 * replaces it with a freshly opened handle.
	 */
	private SQLiteWrapper database;

	/**
	 * Volatile for the double-checked locking in getInstance; clearData resets it to null so the
	 * next getInstance builds a new instance.
	 */
	private static volatile ClientApiDbImpl instance = null;
	private final Context appContext;
	private final P2MCore core;

	private static final String DB_FILE_NAME = "P2M_db";

	/**
	 * Naming scheme: KV_ plus object id names a key-value table, OBJ_ plus object id names an
	 * instance table, and R plus resource id names a column, so resource 5 of object 7 lives in
	 * column R5 of OBJ_7.
	 */
	static final String KV_PREFIX = "KV_";
	static final String OBJ_PREFIX = "OBJ_";
	static final String RESOURCE_PREFIX = "R";
	private static final String RTREE_PREFIX = "RTREE_";
	/**
	 * R*Tree columns are named MIN_i and MAX_i for dimension i, so a tree over two resources has
	 * columns MIN_0, MAX_0, MIN_1, MAX_1. queryObjects looks for these prefixes in a condition to
	 * decide whether to join the R*Tree table.
	 */
	static final String MIN_PREFIX = "MIN_";
	static final String MAX_PREFIX = "MAX_";
	/**
	 * A multi-value under key "pos" is spread over key-value rows: "pos_SIZE" holds the element
	 * count and "pos[:]0", "pos[:]1" and so on hold the elements.
	 */
	private static final String SIZE_SUFFIX = "_SIZE";
	private static final String INDEX_SEPARATOR = "[:]";

	/**
	 * Key in the object's key-value table that records the version id of the R*Tree definition the
	 * RTREE_ table was built from; onObjectUpdated compares it with the current definition.
	 */
	private static final String RTREE_VERSION_KEY = "_RTREE_VERSION_ID";

	private final ActivityQueueManager activityQueue;

	/**
	 * Job id passed to GenericService.enqueueWork for every intent given to enqueueServiceWork.
	 */
	private static final int SERVICE_JOB_ID = 33324563;

	/**
	 * Keeps the application context rather than the one passed in, and opens the database
	 * immediately, so building the singleton performs disk I/O.
	 */
	private ClientApiDbImpl(Context context, P2MCore plugin) {
		this.appContext = context.getApplicationContext();
		this.core = plugin;
		this.activityQueue = new ActivityQueueManager();
		this.database = openDatabase();
	}

	/**
	 * Later calls ignore their arguments and return the existing instance until clearData resets
	 * it.
	 */
	public static ClientApiDbImpl getInstance(Context context, P2MCore plugin) {
		if (instance == null) {
			synchronized (ClientApiDbImpl.class) {
				if (instance == null) {
					instance = new ClientApiDbImpl(context, plugin);
				}
			}
		}
		return instance;
	}

	/**
	 * Closes the database if this instance is collected while a handle is still held.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (this.database != null) {
			this.database.close();
		}
		super.finalize();
	}

	/**
	 * Closes the handle, forgets cached table existence so no stale entry survives, deletes the
	 * file and drops both the handle and the singleton. Storage calls on this object afterwards
	 * find database null; getInstance builds a new instance, which recreates the file.
	 */
	@Override
	public void clearData() {
		String dbPath = FileUtils.join(appContext.getFilesDir()
			.getAbsolutePath(), DB_FILE_NAME);
		database.close();
		tableExistsCache.clear();
		SQLiteWrapper.deleteDatabase(new File(dbPath));

		database = null;
		instance = null;
	}

	/**
	 * Opens or creates P2M_db, applies a key when the SQLite wrapper supports encryption, and
	 * checks integrity. When the check fails or throws, the corruption handler deletes and reopens
	 * the file and stores the new handle in database, and that handle is what gets returned.
	 */
	private SQLiteWrapper openDatabase() {
		final String dbPath = FileUtils.join(this.appContext.getFilesDir()
			.getAbsolutePath(), DB_FILE_NAME);

		// On corruption this closes the broken handle (ignoring close failures), clears
		// tableExistsCache because every table is about to vanish, deletes the file and reopens
		// through openDatabase, assigning the result to database.
		DatabaseErrorHandlerWrapper errorHandler = new DatabaseErrorHandlerWrapper() {
			@Override
			public void onCorruption(SQLiteWrapper dbObj) {
				Logger.e(
					ClientApiDbImpl.LOG_TAG,
					"Database is corrupted, recreating db!");

				if (dbObj != null) {
					try {
						dbObj.close();
					} catch (Exception e) {
						Logger.w(ClientApiDbImpl.LOG_TAG,
								"Failed to close corrupted db",
								e);
					}
				}

				tableExistsCache.clear();
				SQLiteWrapper.deleteDatabase(new File(dbPath));
				database = openDatabase();
			}
		};

		SQLiteWrapper databaseOpened = SQLiteWrapper.openOrCreateDatabase(
			dbPath,
			errorHandler);

		if (SQLiteWrapper.hasCodec()) {
			AesWrapper aes = AesWrapper.getInstance(this.appContext);
			byte[] salt = new byte[]{ (byte) 0x00, (byte) 0x00 };
			byte[] keyData = aes.getKeyingData(salt, 0x20);
			String keyInHex = "6165733235363a" + HexUtil.bytesToHexString(
				keyData,
				false);

			try {
				databaseOpened.execSQL("PRAGMA hexkey = '" + keyInHex + "'");
			} catch (Exception e) {
				Logger.e(LOG_TAG, e);
			}
		} else {
			Logger.w(LOG_TAG, "Database isn't encryptable");
		}

		// A false result and an exception both take the corruption path; the handler reassigns
		// database, so the reopened handle is read back from the field.
		try {
			if (!databaseOpened.isDatabaseIntegrityOk()) {
				throw new RuntimeException("Database integrity is bad");
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, "DB integrity check", e);
			errorHandler.onCorruption(databaseOpened);
			databaseOpened = this.database;
		}

		return databaseOpened;
	}

	@Override
	public Context getContext() {
		return appContext;
	}

	@Override
	public ICore getObjectCore() {
		return core;
	}

	/**
	 * Delegates to PluginServiceManager to drop the service registered for this object id, passing
	 * false as its last flag.
	 */
	@Override
	public void pluginServiceFinished(int objId) {
		Logger.d(LOG_TAG, "pluginServiceFinished called");
		PluginServiceManager.getInstance(this.appContext)
			.removeActivePluginService(appContext, objId, false);
	}

	/**
	 * The action name travels as the "PluginActionActivity" extra. The intent is pinned to this
	 * app's package and flagged NEW_TASK and MULTIPLE_TASK. The portrait and dialog variants below
	 * differ only in the intent action.
	 */
	@Override
	public Intent getPluginActivityIntent(String action) {
		Intent intent = new Intent("com.dallenia.p2m.sdk.intent.action.GENERIC_PLUGIN_ACTION_ACTIVITY");
		intent.putExtra("PluginActionActivity", action);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		intent.setPackage(this.getContext()
			.getPackageName());
		return intent;
	}

	/**
	 * Only the three activity actions listed in isSupportedPluginAction are queued, together with
	 * the then array; broadcast or service intents throw IllegalArgumentException.
	 */
	@Override
	public void startQueuedPluginActivity(Intent intent, String[] then) {
		if (isSupportedPluginAction(intent)) {
			Logger.d(
				LOG_TAG,
				"startQueuedPluginActivity intent:" + intent.getAction());
			activityQueue.enqueueActivity(appContext, intent, then);
		} else {
			throw new IllegalArgumentException("Action " + intent.getAction() +
					" not supported.");
		}
	}

	@Override
	public void finishedQueuedPluginActivity(String action) {
		Logger.d(LOG_TAG, "finishedQueuedPluginActivity action:" + action);
		activityQueue.handleActivityFinished(appContext, action);
	}

	@Override
	public Intent getPluginPortraitActivityIntent(String action) {
		Intent intent = new Intent("com.dallenia.p2m.sdk.intent.action.GENERIC_PLUGIN_ACTION_PORTRAIT_ACTIVITY");
		intent.putExtra("PluginActionActivity", action);
		intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setPackage(this.getContext()
			.getPackageName());
		return intent;
	}

	@Override
	public Intent getPluginDialogActivityIntent(String action) {
		Intent intent = new Intent("com.dallenia.p2m.sdk.intent.action.GENERIC_PLUGIN_ACTION_DIALOG_ACTIVITY");
		intent.putExtra("PluginActionActivity", action);
		intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setPackage(this.getContext()
			.getPackageName());
		return intent;
	}

	/**
	 * Unlike the activity intents, the action is carried in the data URI under the "PluginAction"
	 * query parameter, not as an extra.
	 */
	@Override
	public Intent getPluginBroadcastIntent(String action) {
		Intent intent = new Intent("com.dallenia.p2m.sdk.intent.action.GENERIC_PLUGIN_ACTION");
		this.preparePluginActionIntent(
			intent,
			"PluginAction",
			action);
		intent.setPackage(this.getContext()
			.getPackageName());
		return intent;
	}

	/**
	 * The action is stored in the data URI under "PluginActionService", which is the key
	 * extractServicePluginAction reads back.
	 */
	@Override
	public Intent getPluginServiceIntent(String action) {
		Intent intent = new Intent("com.dallenia.p2m.sdk.intent.action.GENERIC_PLUGIN_ACTION_SERVICE");
		this.preparePluginActionIntent(
			intent,
			"PluginActionService",
			action);
		intent.setPackage(this.getContext()
			.getPackageName());
		return intent;
	}

	/**
	 * The log line calls intent.getData().toString(), so the intent must carry data; intents from
	 * getPluginServiceIntent do, while one without data throws NullPointerException before
	 * anything is enqueued.
	 */
	@Override
	public void enqueueServiceWork(Intent intent) {
		Logger.i(LOG_TAG,
				"enqueueServiceWork with intent data: " +
						intent.getData()
							.toString());
		GenericService.enqueueWork(appContext, SERVICE_JOB_ID, intent);
	}

	@Override
	public Intent preparePluginActionIntent(
			Intent intent,
			String key,
			String action) {
		return ClientApiDbImpl.preparePluginActionIntentStatic(
			intent,
			key,
			action);
	}

	@Override
	public String extractServicePluginAction(Intent intent) {
		return ClientApiDbImpl.extractPluginActionStatic(
			intent,
			"PluginActionService");
	}

	/**
	 * Replaces the intent's data with a URI that has a fixed scheme, authority and path and a
	 * single query parameter named key holding action; Uri.Builder encodes the value. The same
	 * intent object is returned.
	 */
	public static Intent preparePluginActionIntentStatic(
			Intent intent,
			String key,
			String action) {

		Uri.Builder data = new Uri.Builder();
		data.scheme("http")
			.authority("plugin.example")
			.appendPath("extra")
			.appendQueryParameter(key, action);
		intent.setData(data.build());
		return intent;
	}

	/**
	 * Returns null when the intent has no data or the URI lacks the parameter; otherwise returns
	 * the decoded query value.
	 */
	public static String extractPluginActionStatic(Intent intent, String key) {
		String result = null;
		Uri uri = intent.getData();
		if (uri != null) {
			result = uri.getQueryParameter(key);
		}
		return result;
	}

	/**
	 * Compares the intent action with the three activity actions; a null action matches none of
	 * them.
	 */
	private static boolean isSupportedPluginAction(Intent intent) {
		final List<String> supportedPluginActions = Arrays.asList(
			"com.dallenia.p2m.sdk.intent.action.GENERIC_PLUGIN_ACTION_ACTIVITY",
			"com.dallenia.p2m.sdk.intent.action.GENERIC_PLUGIN_ACTION_PORTRAIT_ACTIVITY",
			"com.dallenia.p2m.sdk.intent.action.GENERIC_PLUGIN_ACTION_DIALOG_ACTIVITY");
		return supportedPluginActions.contains(intent.getAction());
	}

	@Override
	public Bundle callPlugin(Intent request) {
		return PluginCallback.call(this.appContext, request);
	}

	@Override
	public IClientUtils getUtils() {
		return this.clientUtils;
	}

	/**
	 * Maps a table name to its last known existence. Both true and false are cached, so every path
	 * that creates or drops a table removes the entry, and clearData and the corruption handler
	 * clear the whole map.
	 */
	private final HashMap<String, Boolean> tableExistsCache = new HashMap<String, Boolean>();

	/**
	 * On a cache miss, counts sqlite_master rows of type table with that exact name and caches
	 * whether the count was positive.
	 */
	private synchronized boolean tableExists(final String tableName) {
		boolean result;

		if (tableExistsCache.containsKey(tableName)) {
			result = tableExistsCache.get(tableName);
		} else {
			String query = "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?";
			final Cursor cursor = database.rawQuery(query, new String[]{
					"table", tableName });

			if (!cursor.moveToFirst()) {
				result = false;
			} else {
				int count = cursor.getInt(0);
				cursor.close();
				result = count > 0;
			}

			tableExistsCache.put(tableName, result);
		}

		return result;
	}

	/**
	 * Key-value layout: key_str is indexed but not unique, so writeToStorage checks the row count
	 * for a key itself instead of relying on a constraint.
	 */
	private static final String CREATE_TABLE_SQL =
		"CREATE TABLE \"%s\" ( id INTEGER PRIMARY KEY, key_str TEXT NOT NULL, value TEXT NOT NULL )";

	private static final String CREATE_INDEX_SQL =
		"CREATE INDEX \"%s\" ON \"%s\" (key_str)";

	private static final String KEY_INDEX_SUFFIX = "_key_str_idx";

	/**
	 * Creates the table and an index named tag plus "_key_str_idx"; deleteKeyValueTableIfEmpty
	 * drops the index by that same name. A failure in either statement is logged and gives false,
	 * and the cache entry is removed in both cases.
	 */
	private synchronized boolean createKeyValueTable(String tag) {
		boolean result = true;
		final String tableName = tag;

		try {
			String createKVIndexQuery = String.format(
				Locale.US,
				CREATE_TABLE_SQL,
				tableName);
			String indexName = tableName + KEY_INDEX_SUFFIX;
			String createIndexQuery = String.format(
				Locale.US,
				CREATE_INDEX_SQL,
				indexName,
				tableName);

			database.execSQL(createKVIndexQuery);
			database.execSQL(createIndexQuery);
		} catch (Exception e) {
			result = false;
			Logger.e(LOG_TAG, e);
		}

		// ensure re-checking table existence on next query
		tableExistsCache.remove(tableName);

		return result;
	}

	/**
	 * Multi-values are always TEXT because packMultiValue serializes them to one string. Single
	 * BOOLEAN, INTEGER and TIME map to INTEGER, FLOAT to REAL, OPAQUE and STRING to TEXT; any
	 * other type throws IllegalArgumentException.
	 */
	private String toSqlType(P2MType type, boolean isMulti) {
		String result = null;

		if (isMulti) {
			result = "TEXT";
		} else {
			switch (type) {
				case BOOLEAN:
				case INTEGER:
				case TIME:
					result = "INTEGER";
					break;
				case FLOAT:
					result = "REAL";
					break;
				case OPAQUE:
				case STRING:
					result = "TEXT";
					break;
				default:
					throw new IllegalArgumentException(
						"Cannot convert type to SQL type: " + type);
			}
		}
		return result;
	}

	private static final Locale ROOT_LOCALE = Locale.ROOT;

	/**
	 * Builds one column per readable or writable resource, then adds the object's indices and
	 * optional R*Tree. Example: object 7 with resources 1 (single INTEGER) and 5 (multi) gives
	 * "CREATE TABLE OBJ_7 ( id INTEGER PRIMARY KEY, R1 INTEGER, R5 TEXT )". Only
	 * SQLExceptionWrapper is caught; other exceptions propagate to the caller.
	 */
	private synchronized boolean createObjectTable(int objId) {
		boolean result = true;

		final String tableQuotedName = OBJ_PREFIX + objId;

		try {
			final StringBuilder stringBuilder = new StringBuilder(256);

			stringBuilder.append("CREATE TABLE ")
				.append(tableQuotedName)
				.append(" ( id INTEGER PRIMARY KEY,");

			// The object must be registered with core and have resources; otherwise
			// UnsupportedOperationException propagates, since it is not caught below.
			final IP2MObject obj = core.getObjectById(objId);
			if (obj == null || obj.getResources() == null) {
				throw new UnsupportedOperationException(String.format(
					ROOT_LOCALE,
					"Object %d isn't initialized, avoid writing to storage before plugin.onInitFinished() is called!",
					objId));
			}

			Map<Integer, IP2MResource> resources = obj.getResources();
			for (Integer resourceId : resources.keySet()) {
				IP2MResourceDesc resource = resources.get(resourceId)
					.getDesc();

				if (resource.isReadable() || resource.isWritable()) {
					stringBuilder.append(" ")
						.append(ClientApiDbImpl.RESOURCE_PREFIX)
						.append(resourceId.toString())
						.append(" ")
						.append(toSqlType(
							resource.getType(),
							resource.isMulti()))
						.append(",");
				}
			}

			// Removes the trailing comma. If no resource qualified, it removes the comma after
			// PRIMARY KEY, leaving "( id INTEGER PRIMARY KEY )".
			stringBuilder.setLength(stringBuilder.length() - 1);
			stringBuilder.append(" )");

			final String createTableQuery = stringBuilder.toString();

			database.execSQL(createTableQuery);

			// add indexes
			createIndices(obj);
			// add optionally R* tree
			createRTreeTable(obj);
		} catch (SQLExceptionWrapper e) {
			result = false;
			Logger.e(LOG_TAG, e);
		}

		// ensure re-checking table existence on next query
		tableExistsCache.remove(tableQuotedName);

		return result;
	}

	/**
	 * RTREE_ plus object id, so object 7 uses RTREE_7.
	 */
	static String rtreeTableName(int objId) {
		return RTREE_PREFIX + objId;
	}

	/**
	 * Uses SQLite's rtree module for DOUBLE trees and rtree_i32 for INT trees, with an id column
	 * plus a MIN/MAX pair per indexed resource. Afterwards the definition's version id is stored
	 * under RTREE_VERSION_KEY so onObjectUpdated can detect a changed definition.
	 */
	private synchronized void createRTreeTable(IP2MObject obj) {
		IP2MDbRTreeTable table = obj.getDbRTreeTable();
		if (table != null) {
			final int columnNum = table.getResources()
				.size();
			final String tableName = rtreeTableName(obj.getId());
			final StringBuilder sb = new StringBuilder(128);

			sb.append("CREATE VIRTUAL TABLE ")
				.append(tableName)
				.append(" USING ");
			switch (table.getType()) {
				case DOUBLE:
					sb.append("rtree");
					break;
				case INT:
					sb.append("rtree_i32");
					break;
				default:
					throw new IllegalStateException(
						"Unknown type of R* Tree given!");
			}
			// Example: two resources give "CREATE VIRTUAL TABLE RTREE_7 USING rtree( id, MIN_0,
			// MAX_0, MIN_1, MAX_1);".
			sb.append("( id");
			for (int i = 0; i < columnNum; i++) {
				sb.append(", ")
					.append(MIN_PREFIX)
					.append(i)
					.append(", ")
					.append(MAX_PREFIX)
					.append(i);
			}
			sb.append(");");
			String createRTreeQuery = sb.toString();

			try {
				database.execSQL(createRTreeQuery);
			} catch (SQLExceptionWrapper e) {
				Logger.e(LOG_TAG, e);
			}

			// Existence is re-queried on next use instead of assumed, since the CREATE above may
			// have failed.
			tableExistsCache.remove(tableName);
			writeToStorage(
				obj.getId(),
				RTREE_VERSION_KEY,
				new P2MValue(table.getVersionId()));
		}
	}

	/**
	 * Index names are OBJ_<id>_<indexId>, which onObjectUpdated matches against the current
	 * definitions. One try wraps the whole loop, so the first failing CREATE stops the remaining
	 * indices and is only logged.
	 */
	private synchronized void createIndices(IP2MObject obj) {
		final String tableQuotedName = ClientApiDbImpl.OBJ_PREFIX + obj.getId();
		final List<IP2MDbIndex> indices = obj.getDbIndices();

		// Create indices
		try {
			if (indices != null) {
				for (IP2MDbIndex index : indices) {
					final StringBuilder sb = new StringBuilder(128);
					sb.append("CREATE ");
					if (index.isUnique()) {
						sb.append("UNIQUE ");
					}
					sb.append("INDEX ")
						.append(tableQuotedName)
						.append("_")
						.append(index.getId())
						.append(" ON ")
						.append("\"")
						.append(tableQuotedName)
						.append("\" (");
					// Raw SQL replaces the generated column list verbatim. Otherwise unique index
					// 2 on resource 1 ascending and 3 descending gives "CREATE UNIQUE INDEX
					// OBJ_7_2 ON "OBJ_7" (R1 ASC, R3 DESC )".
					if (index.getRawSQL() != null) {
						sb.append(index.getRawSQL());
					} else {
						//first index segment doesn't need ", "
						boolean first = true;
						Pair<IP2MResourceDesc, P2MResourceOrder> rp;
						// first is cleared in the loop's update clause, so the separator is added
						// before every segment except the first.
						for (Iterator<Pair<IP2MResourceDesc,
							P2MResourceOrder>> li =
								index.getIndexedResources().iterator();
								li.hasNext(); first = false) {
							rp = li.next();
							if (!first) {
								sb.append(", ");
							}
							sb.append(RESOURCE_PREFIX)
								.append(rp.first.getId());
							switch (rp.second) {
								case ASCENDING:
									sb.append(" ASC");
									break;
								case DESCENDING:
									sb.append(" DESC");
									break;
								default:
									break;
							}
						}
					}

					sb.append(" )");

					final String createIndexQuery = sb.toString();
					database.execSQL(createIndexQuery);
				}
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, "Creating table indexes failed!");
			Logger.e(LOG_TAG, e);
		}
	}

	/**
	 * Produces the column text for a value: a serialized list for multi-values, a single packed
	 * string otherwise.
	 */
	private String packValue(final P2MValue value) {
		if (value.isMulti()) {
			return packMultiValue(value);
		} else {
			return packSingleValue(value, false);
		}
	}

	/**
	 * Reads a column in the representation the pack methods wrote. A NULL multi column becomes an
	 * empty list through unpackMultiValue, and a NULL single column becomes EMPTY_VALUE.
	 */
	private P2MValue readValueFromCursor(

		Cursor cursor,
		int offset,
		P2MType type,
		boolean isMulti) {

		P2MValue result;

		if (isMulti) {
			result = unpackMultiValue(cursor.getString(offset), type);
		} else {
			if (cursor.isNull(offset)) {
				result = P2MValue.EMPTY_VALUE;
			} else {
				switch (type) {
					// FLOAT columns are REAL, so the double is read directly instead of being
					// parsed from text.
					case FLOAT:
						result = new P2MValue(cursor.getDouble(offset));
						break;
					default:
						result = unpackSingleValue(
							cursor.getString(offset),
							type,
							false);
						break;
				}
			}
		}

		return result;
	}

	/**
	 * Returns null for a null value or a NONE value, so the column is set to SQL NULL, and also
	 * for a multi value, which is not handled here. BOOLEAN becomes "1" or "0" and TIME its epoch
	 * milliseconds.
	 */
	private String packSingleValue(
		final P2MValue value,
		final boolean isArrayElement) {

		String ret = null;

		if (value == null) {
			return null;
		}
		if (value.isMulti()) {
			// not supported!
		} else {
			switch (value.getType()) {
				case NONE:
					ret = null;
					break;
				case BOOLEAN:
					ret = value.asBoolean() ? "1" : "0";
					break;
				case INTEGER:
				case FLOAT:
					ret = value.toString();
					break;
				case TIME:
					ret = String.valueOf(value.asDate()
						.getTime());
					break;
				case OPAQUE:
					ret = Base64.encodeToString(
						value.asOpaque(),
						Base64.NO_WRAP);
					break;
				case STRING:
					// List elements are Base64-encoded because that alphabet contains neither ';'
					// nor ':', the separators of the packMultiValue format; a standalone string is
					// stored as is.
					ret = isArrayElement ?
							Base64.encodeToString(
								value.asString()
									.getBytes(),
								Base64.NO_WRAP) :
							value.asString();
					break;
				default:
					throw new IllegalArgumentException(
						"packSingleValue() encountered unrecognized type of value: " +
								value.getType());
			}
		}

		return ret;
	}

	/**
	 * Reverses packSingleValue. Text that does not parse as a number gives EMPTY_VALUE rather
	 * than an exception. BOOLEAN is true for any value > 0.
	 */
	private P2MValue unpackSingleValue(
		final String str,
		P2MType expectedType,
		boolean isArrayElement) {

		P2MValue result;

		if (str == null) {
			result = P2MValue.EMPTY_VALUE;
		} else {
			try {
				switch (expectedType) {
					case NONE:
						throw new IllegalArgumentException(
							"Cannot unpack a value of type NONE");
					case BOOLEAN:
						result = new P2MValue(Integer.parseInt(str) > 0);
						break;
					case INTEGER:
						result = new P2MValue(Long.parseLong(str));
						break;
					case TIME:
						result = new P2MValue(new Date(Long.parseLong(str)));
						break;
					case FLOAT:
						result = new P2MValue(Double.parseDouble(str));
						break;
					case OPAQUE: {
						// Base64.DEFAULT decoding also accepts the NO_WRAP output written by
						// packSingleValue.
						result = new P2MValue(Base64.decode(str, Base64.DEFAULT));
						break;
					}
					// Reverses the Base64 encoding that packSingleValue applies to string list
					// elements.
					case STRING:
						result = isArrayElement ?
								new P2MValue(new String(Base64.decode(
									str,
									Base64.DEFAULT))) :
								new P2MValue(str);
						break;
					default:
						throw new IllegalArgumentException(
							"packSingleValue() encountered unrecognized type of value: " +
									expectedType);
				}
			} catch (NumberFormatException nfe) {
				result = P2MValue.EMPTY_VALUE;
				Logger.e(
					LOG_TAG,
					"unpackSingleValueFromString: " + str + ", ex: " +
							nfe.toString());
			}
		}

		return result;
	}

	/**
	 * Format is "<count>:<e0>;<e1>;...". Example: INTEGER list [3, 7] becomes "2:3;7", the string
	 * list ["a b"] becomes "1:YSBi", and an empty list becomes "0:". A non-multi value returns
	 * null.
	 */
	private String packMultiValue(final P2MValue value) {
		String result = null;

		if (value.isMulti()) {
			List<P2MValue> values = value.asList();
			StringBuilder serialized = new StringBuilder(256);

			serialized.append(values.size())
				.append(':');
			for (int i = 0; i < values.size(); i++) {
				if (i > 0) {
					serialized.append(';');
				}
				final String packed = packSingleValue(values.get(i), true);
				serialized.append(packed);
			}

			result = serialized.toString();
		}

		return result;
	}

	/**
	 * A null column gives an empty list. The count before the first ':' is parsed only when ':' is
	 * past position 0, and an unparsable count leaves the whole string to be split.
	 */
	private P2MValue unpackMultiValue(
		String strUnparsed,
		final P2MType elementType) {

		P2MValue ret;

		if (strUnparsed == null) {
			ret = new P2MValue(Collections.emptyList(), elementType);
		} else {
			Integer declaredListSize = null;
			int delimPos = strUnparsed.indexOf(':');

			if (delimPos > 0) {
				try {
					declaredListSize = Integer.parseInt(strUnparsed.substring(
						0,
						delimPos));
					strUnparsed = strUnparsed.substring(delimPos + 1);
				} catch (NumberFormatException e) {
					Logger.w(
						LOG_TAG,
						"couldn't parse multivalue's element number from: " +
								strUnparsed);
				}
			}

			// A declared count of 0 must be checked here, because splitting the remaining empty
			// string would yield one empty entry.
			if (declaredListSize != null && declaredListSize == 0) {
				ret = new P2MValue(Collections.emptyList(), elementType);
			} else {
				List<P2MValue> values;
				String[] entries = strUnparsed.split(";");

				// A count mismatch is only logged; the split entries decide the list length.
				// Example: "2:3;7" gives entries "3" and "7".
				if (declaredListSize != null && entries.length !=
						declaredListSize) {
					Logger.w(
						LOG_TAG,
						"Declared number of elements in multivalue(" +
								declaredListSize + ") differs from parsed value(" +
								entries.length +
								")! Preparsed value: " +
								strUnparsed);
				}

				values = new ArrayList<P2MValue>(entries.length);

				for (int i = 0; i < entries.length; i++) {
					P2MValue val = unpackSingleValue(
						entries[i],
						elementType,
						true);
					values.add(i, val);
				}

				ret = new P2MValue(values, elementType);
			}
		}

		return ret;
	}

	/**
	 * Used as the "nothing stored" result: an empty list of the element type for multi types,
	 * otherwise EMPTY_VALUE.
	 */
	private static P2MValue emptyValueOfType(P2MValueType type) {
		return emptyValue(type.getType(), type.isMultiType());
	}

	/**
	 * isMulti selects an empty list of the given type; otherwise the shared EMPTY_VALUE is
	 * returned.
	 */
	private static P2MValue emptyValue(P2MType type, boolean isMulti) {
		return isMulti ? new P2MValue(Collections.emptyList(), type) :
				P2MValue.EMPTY_VALUE;
	}

	/**
	 * Reads one value from the object's key-value table. A missing table or key gives an empty
	 * value of the expected type. This overload does not wait for an object lock.
	 */
	@Override
	public P2MValue readFromStorage(

		final int objId,
		final String key,
		final P2MValueType expectedType) {

		P2MValue result;

		Objects.requireNonNull(key);
		Objects.requireNonNull(expectedType);

		// Negative ids get a leading "0" instead of '-', so object 12 maps to KV_12 and object -3
		// to KV_03. The same expression appears in every key-value method.
		final String tag = KV_PREFIX + (objId >= 0 ? objId : "0" + (-objId));

		if (!tableExists(tag)) {
			result = emptyValueOfType(expectedType);
		} else {
			// A multi-value is rebuilt from its _SIZE row and one element row per index, each read
			// back through this method as a single value.
			if (expectedType.isMultiType()) {
				// Read size of multi-value array
				P2MValue sizeValue = readFromStorage(
					objId,
					key + SIZE_SUFFIX,
					P2MValueType.forSingle(P2MType.INTEGER));

				// An absent size row counts as 0, so the result is an empty list.
				int size = (!sizeValue.isEmpty()) ?
						sizeValue.asInteger() :
						0;

				// Read each element as a single value
				List<P2MValue> list;

				list = new ArrayList<P2MValue>(size);
				if (size > 0) {
					// composite element value item
					String indexedKey;
					P2MValue indexedValue;
					P2MValueType type =
						P2MValueType.forSingle(expectedType.getType());
					for (int i = 0; i < size; i++) {
						indexedKey = key + INDEX_SEPARATOR + i;
						indexedValue = readFromStorage(
							objId,
							indexedKey,
							type);
						// Elements that are missing or empty become null entries, keeping
						// positions aligned with their indices.
						list.add(
							indexedValue == null || indexedValue.isEmpty() ?
									null :
									indexedValue);
					}
				}

				// Create multi-value
				result = new P2MValue(list, expectedType.getType());
			} else {
				Cursor cursor = null;
				try {
					cursor = database.rawQuery(
						"SELECT value FROM " + tag + " WHERE key_str=?",
						new String[]{ key });

					if (!cursor.moveToFirst()) {
						// Key is not stored yet
						result = emptyValueOfType(expectedType);
					} else {
						// The value column is TEXT; SQLite converts the stored "1"/"0", integer
						// and decimal strings when read through getShort, getLong and getDouble.
						switch (expectedType.getType()) {
							case NONE:
								throw new IllegalArgumentException(
									"Cannot read a value of type NONE from storage");
							case BOOLEAN:
								result = new P2MValue(cursor.getShort(0) > 0);
								break;
							case INTEGER:
								result = new P2MValue(cursor.getLong(0));
								break;
							case TIME:
								result = new P2MValue(new Date(cursor.getLong(0)));
								break;
							case FLOAT:
								result = new P2MValue(cursor.getDouble(0));
								break;
							//saved on client side Base64
							case OPAQUE:
								result = new P2MValue(Base64.decode(
									cursor.getString(0),
									Base64.DEFAULT));
								break;
							case STRING:
								result = new P2MValue(
									cursor.getString(0));
								break;
							default:
								throw new IllegalArgumentException(
									"readFromStorage() encountered unrecognized type of value: " +
											expectedType);
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
		return result;
	}

	/**
	 * The object and the resource id must be known to core, since the descriptor is looked up
	 * without null checks. A missing table or row, or any query exception, gives the descriptor's
	 * empty value.
	 */
	@Override
	public P2MValue readFromStorage(

		final int objId,
		final long instanceId,
		final int resourceId) {

		P2MValue result;

		waitForObjectUnlock(objId);

		final String tag = OBJ_PREFIX + objId;

		// The descriptor supplies the type and multi flag that decide how the column is decoded.
		final IP2MObject obj = core.getObjectById(objId);
		Map<Integer, IP2MResource> res = obj.getResources();
		IP2MResourceDesc resDesc = res.get(resourceId)
			.getDesc();

		if (!tableExists(tag)) {
			result = emptyValue(resDesc.getType(), resDesc.isMulti());
		} else {
			Cursor cursor = null;
			// Selects the single resource column plus id, so the value is decoded from column 0.
			try {
				// Return value of requested resource
				cursor = database.rawQuery("SELECT R" + resourceId + ", id FROM " +
								tag + " WHERE id=?"
						, new String[]{
								instanceId + ""
						});

				if (!cursor.moveToFirst()) {
					// Instance doesn't exist or resource is not yet typed
					result = emptyValue(resDesc.getType(), resDesc.isMulti());
				} else {
					result = readValueFromCursor(
						cursor,
						0,
						resDesc.getType(),
						resDesc.isMulti());
				}
			} catch (Exception e) {
				Logger.e(LOG_TAG, e);
				result = emptyValue(resDesc.getType(), resDesc.isMulti());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return result;
	}

	/**
	 * Returns null only when core does not know the object; a missing table or row gives an
	 * instance with no resources.
	 */
	@Override
	public P2MObjInstanceValue readFromStorage(

		final int objId,
		final long instanceId) {

		waitForObjectUnlock(objId);
		final IP2MObject obj = core.getObjectById(objId);

		return (obj == null) ? null : readInstance(obj, instanceId);
	}

	/**
	 * Iterates the instance ids reported by the object's operations rather than the table's rows,
	 * reading each instance with its own query. An id without a row yields an empty instance
	 * value.
	 */
	@Override
	public P2MObjectValue readFromStorage(final int objId) {
		waitForObjectUnlock(objId);

		final IP2MObject obj = core.getObjectById(objId);
		final P2MObjectValue result = new P2MObjectValue();
		// The object must be registered with core; a null object throws NullPointerException here.
		for (Long instanceId : obj.getOperations()
			.getInstances()) {
			P2MObjInstanceValue instance = readInstance(obj, instanceId);
			if (instance != null) {
				result.instances.put(instanceId, instance);
			}
		}
		return result;
	}

	/**
	 * Runs SELECT * for the row and fills the instance with one decoded value per readable
	 * resource. Any exception is logged and leaves whatever resources were read so far.
	 */
	private P2MObjInstanceValue readInstance(
		final IP2MObject obj,
		long instanceId) {

		final int objId = obj.getId();
		final String tag = OBJ_PREFIX + objId;

		final P2MObjInstanceValue instance = new P2MObjInstanceValue();
		if (tableExists(tag)) {
			Cursor cursor = null;
			try {
				cursor = database.rawQuery(
					"SELECT * FROM " + tag + " WHERE id=?",
					new String[]{ instanceId + "" });

				if (!cursor.moveToFirst()) {
					// Instance doesn't exist
				} else {
					List<IP2MResource> resources = new ArrayList<IP2MResource>(
						obj.getResources()
							.values());
					// Unreadable resources are skipped even when their column exists.
					for (IP2MResource res : resources) {
						IP2MResourceDesc resDesc = res.getDesc();
						if (!resDesc.isReadable()) {
							continue;
						}
						int resId = resDesc.getId();
						// Columns are found by name, so a resource whose column does not exist
						// yet, for example one not yet added by onObjectUpdated, is only logged.
						int columnIndex = cursor.getColumnIndex("R" + resId);

						if (columnIndex > -1) {
							P2MValue prop = readValueFromCursor(
								cursor,
								columnIndex,
								resDesc.getType(),
								resDesc.isMulti());
							instance.resources.put(resId, prop);
						} else {
							Logger.w(
								LOG_TAG, "Resource id " + resId +
										" of object " + objId +
										" has no table column associated with it!");
						}
					}
				}
			} catch (Exception e) {
				Logger.e(LOG_TAG, e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return instance;
	}

	/**
	 * Creates the key-value table on first use. Multi-values are written as one row per element
	 * plus the _SIZE row; single values are stored as text in the value column.
	 */
	@Override
	public synchronized boolean writeToStorage(

		final int objId,
		final String key,
		final P2MValue value) {

		boolean result;

		Objects.requireNonNull(key);
		Objects.requireNonNull(value);

		final String tag = KV_PREFIX + (objId >= 0 ? objId : "0" + (-objId));

		// The second condition runs only when the table is missing; a failed creation returns
		// false.
		if (!tableExists(tag) && (!createKeyValueTable(tag))) {
			result = false;
		} else {
			// Example: key "pos" with [4, 9] writes "pos[:]0"="4", "pos[:]1"="9" and then
			// "pos_SIZE"="2". A null element writes nothing, so that index keeps whatever row it
			// already had.
			if (value.isMulti()) {
				List<P2MValue> array = value.asList();

				final int size = array.size();
				for (int i = 0; i < size; i++) {
					P2MValue tempEntry = array.get(i);
					if (tempEntry != null) {
						// Write modified multi-values array element
						final String innerkey =
								key + INDEX_SEPARATOR + i;
						writeToStorage(
							objId,
							innerkey,
							tempEntry);
					}
				}

				// Update size of multi-value array
				writeToStorage(
					objId,
					key + SIZE_SUFFIX,
					new P2MValue(size));
				result = true;
			} else {
				String str_value = null;

				// Same encodings as packSingleValue, except that strings are stored through
				// toString without Base64.
				switch (value.getType()) {
					case NONE:
						throw new IllegalArgumentException(
							"Cannot write a value of type NONE into storage");
					case BOOLEAN:
						str_value = value.asBoolean() ? "1" : "0";
						break;
					case INTEGER:
						str_value = value.toString();
						break;
					case TIME:
						str_value = String.valueOf(value.asDate()
							.getTime());
						break;
					case FLOAT:
						str_value = value.toString();
						break;
					case OPAQUE:
						// forcing storing bytes as base64 string
						str_value = Base64.encodeToString(
							value.asOpaque(),
							Base64.NO_WRAP);
						break;
					case STRING:
						str_value = value.toString();
						break;
					default:
						throw new IllegalArgumentException(
							"writeValueToStorage(): Unsupported type: " +
									value.getType() + ", value: " + value);
				}

				// Check whether row has already been created
				Cursor cursor = null;
				// key_str has no unique constraint, so the row count decides the action: 0
				// inserts, 1 updates, and more than 1 deletes every row for the key and then
				// inserts one.
				try {
					cursor = database.rawQuery(
						"SELECT COUNT(*) FROM " + tag +
								" WHERE key_str=?",
						new String[]{ key });
					int count = 0;

					if (cursor.moveToFirst()) {
						count = cursor.getInt(0);
					}

					// Cleanup possible extra rows
					if (count > 1) {
						database.execSQL(
							"DELETE FROM " + tag +
									" WHERE key_str=?",
							new String[]{ key });
						Logger.i(
							LOG_TAG, "Cleaned up extra key-value instances");
						count = 0;
					}

					// And insert if necessary
					if (count == 0) {
						database.execSQL(
							"INSERT INTO " + tag +
									" (key_str, value) VALUES (?, ?)",
							new String[]{
									key, str_value
							});
					} else {
						database.execSQL("UPDATE " + tag +
								" SET value=? WHERE key_str=?",
								new String[]{
										str_value, key
								});
					}
					result = true;
				} catch (Exception e) {
					result = false;
					Logger.e(LOG_TAG, e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
		return result;
	}

	/**
	 * NONE, the type of an empty value, matches every resource type, so EMPTY_VALUE can be written
	 * into any resource to clear it.
	 */
	private static boolean isTypeCompatible(
		final P2MType valType,
		final P2MType expected) {
		return valType.equals(P2MType.NONE) || valType.equals(expected);
	}

	/**
	 * Ensures the object table exists, then writes the value, inserting the instance row if it is
	 * missing.
	 */
	private synchronized boolean createResource(
		final int objId,
		final long instanceId,
		final int resourceId,
		final P2MValue value) {
		// Ensure the containing table is there
		return (tableExists(OBJ_PREFIX + objId) || createObjectTable(objId))
				&&
				writeResourceInternal(
					objId,
					instanceId,
					resourceId,
					value,
					false);
	}

	/**
	 * Writes one resource column. When core knows the object, the value's type and multi flag are
	 * checked against the descriptor first, and the resource id must exist in it. A missing row is
	 * inserted with only its id, then the single column is updated and the R*Tree row refreshed.
	 * Every caller in this class passes expectInstanceExist as false.
	 */
	private synchronized boolean writeResourceInternal(

		final int objId,
		final long instanceId,
		final int resourceId,
		final P2MValue value,
		boolean expectInstanceExist) {

		final String tag = OBJ_PREFIX + objId;

		if (!tableExists(tag)) {
			Logger.w(LOG_TAG, String.format(
				ROOT_LOCALE,
				"writeToStorage(%d, %d, %d) - no table is created, use createInStorage()",
				objId,
				instanceId,
				resourceId));
			if (!createObjectTable(objId)) {
				return false;
			}
		}

		// Checks run only when core knows the object; otherwise the value is written unchecked.
		final IP2MObject obj = core.getObjectById(objId);
		Map<Integer, IP2MResource> resources = (obj != null) ?
				obj.getResources() :
				null;

		if (resources != null) {
			IP2MResourceDesc resDesc = resources.get(resourceId).getDesc();
			final P2MType valType = value.getType();
			final P2MType resType = resDesc.getType();
			if (!isTypeCompatible(valType, resType)) {
				Logger.e(LOG_TAG, new RuntimeException(
					"Writing value of type " + valType.toString() +
							" into resource of type " +
							resType.toString()));
				return false;
			}

			// Empty values skip the multi check, so a single EMPTY_VALUE can clear a multi column.
			if (!value.isEmpty() && value.isMulti() != resDesc.isMulti()) {
				Logger.e(
					LOG_TAG, "Mismatched multi/single values [1]");
				return false;
			}
		}

		//Check whether row has already been created
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
				"SELECT COUNT(*) FROM " + tag + " WHERE id=?",
				new String[]{ String.valueOf(instanceId) });

			if (!cursor.moveToFirst() || (cursor.getInt(0) == 0)) {
				if (expectInstanceExist) {
					Logger.e(
						LOG_TAG, String.format(
								ROOT_LOCALE,
								"writeToStorage(%d, %d, %d) - Can't write resource, instance doesn't exist",
								objId,
								instanceId,
								resourceId),
							new Throwable(""));
					return false;
				}
				//and insert if necessary
				database.execSQL("INSERT INTO " + tag + " (id) VALUES (?)",
						new Long[]{ instanceId });
			}

			//update only resource value
			final String query = "UPDATE " + tag + " SET R" + resourceId +
					"=? WHERE id=?";
			// EMPTY_VALUE packs to null, which stores SQL NULL; deleteFromStorage for a resource
			// relies on this.
			final String packedValue = packValue(value);

			database.execSQL(query, new String[]{
					packedValue, instanceId + ""
			});
		} catch (Exception e) {
			Logger.e(LOG_TAG, e);
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Runs only after a successful update, so the R*Tree bounds are derived from the stored
		// row.
		updateRTreeRow(objId, instanceId);

		return true;
	}

	/**
	 * Waits while the object's R*Tree is being rebuilt, then writes the same way as
	 * createInStorage for a resource, including creating the table and instance row when missing.
	 */
	@Override
	public boolean writeToStorage(

		final int objId,
		final long instanceId,
		final int resourceId,
		final P2MValue value) {

		Objects.requireNonNull(value);

		waitForObjectUnlock(objId);
		return writeResourceInternal(
			objId,
			instanceId,
			resourceId,
			value,
			false);
	}

	/**
	 * Recomputes the instance's R*Tree row. The stored instance is read back and passed to the
	 * definition's converter, which returns a flat array of bounds or null. A null result deletes
	 * the tree row, so the instance drops out of spatial queries.
	 */
	private void updateRTreeRow(
		final int objId,
		final long instanceId) {

		final String tableName = rtreeTableName(objId);

		if (!tableExists(tableName)) {
			return;
		}

		final IP2MDbRTreeTable dbRTreeTable = core.getObjectById(objId)
			.getDbRTreeTable();
		if (dbRTreeTable == null) {
			Logger.w(
				LOG_TAG, "getDbRTreeTable returned null but R* Tree table exists");
			return;
		}

		final int columnNum = dbRTreeTable.getResources()
			.size();
		Object[] converted;

		// The whole instance is re-read because the bounds can depend on resources other than the
		// one just written.
		final P2MObjInstanceValue inst = readFromStorage(
			objId,
			instanceId);
		converted = dbRTreeTable
			.getConverter()
			.convert(instanceId, inst);

		// An array of any other length than two entries per indexed resource throws
		// IllegalStateException.
		if (converted == null) {
			try {
				database.execSQL(
					"DELETE FROM " + tableName +
							" WHERE id=?",
					new String[]{ String.valueOf(instanceId) });
			} catch (SQLExceptionWrapper e) {
				Logger.e(LOG_TAG, e);
			}
			return;
		} else if (converted.length != columnNum * 2) {
			throw new IllegalStateException(
				"Converter returned array of unexpected length - " +
						converted.length);
		}

		try {
			final StringBuilder sb = new StringBuilder(256);
			sb.append("INSERT OR REPLACE INTO ")
				.append(tableName)
				.append(" (id");
			for (int i = 0; i < columnNum; i++) {
				sb.append(", ")
					.append(MIN_PREFIX)
					.append(i)
					.append(", ")
					.append(MAX_PREFIX)
					.append(i);
			}
			sb.append(") VALUES (?");
			for (int i = 0; i < columnNum; i++) {
				sb.append(", ?, ?");
			}
			sb.append(");");
			final String query = sb.toString();

			// Bounds are bound in the order MIN_0, MAX_0, MIN_1, MAX_1, so with two columns the
			// array [1.0, 2.0, 3.0, 4.0] gives MIN_0=1.0, MAX_0=2.0, MIN_1=3.0 and MAX_1=4.0.
			String[] values = new String[columnNum * 2 + 1];
			values[0] = String.valueOf(instanceId);
			// The array must be Double[] for DOUBLE trees and Integer[] for INT trees; any other
			// array type fails the cast, and the exception is logged by the catch below.
			if (dbRTreeTable.getType() == IP2MDbRTreeTable.RTreeType.DOUBLE) {
				Double[] valuesDouble = (Double[]) converted;
				for (int i = 0; i < converted.length; i++) {
					values[i + 1] = String.valueOf(valuesDouble[i]);
				}
			} else {
				Integer[] valuesInt = (Integer[]) converted;
				for (int i = 0; i < converted.length; i++) {
					values[i + 1] = String.valueOf(valuesInt[i]);
				}
			}
			database.execSQL(query, values);
		} catch (Exception e) {
			Logger.e(LOG_TAG, e);
		}
	}

	/**
	 * Writes several resources of one instance in one UPDATE. Every value is checked before any
	 * SQL runs, so one bad value leaves the row untouched. Resources absent from inst keep their
	 * current column values.
	 */
	private synchronized boolean writeInstance(

		final int objId,
		final long instanceId,
		final P2MObjInstanceValue inst) {

		final String tag = OBJ_PREFIX + objId;

		if (!tableExists(tag)) {
			Logger.w(LOG_TAG, String.format(
				ROOT_LOCALE,
				"writeToStorage(%d, %d, inst) - no table is created, use createInStorage()",
				objId,
				instanceId));
			if (!createObjectTable(objId)) {
				return false;
			}
		}

		boolean result;

		final List<Integer> list = new ArrayList<Integer>(inst.resources.size());
		final String[] values = new String[inst.resources.size()];
		int i = 0;

		final IP2MObject obj = core.getObjectById(objId);
		Map<Integer, IP2MResource> resources = (obj != null) ?
				obj.getResources() :
				null;

		// Ids and packed values are collected in the same iteration order so that the n-th
		// placeholder binds the n-th value.
		for (Map.Entry<Integer, P2MValue> entry : inst.resources.entrySet()) {
			int resourceId = entry.getKey();
			P2MValue resource = entry.getValue();

			if (resources != null) {
				IP2MResourceDesc resDesc = resources.get(resourceId).getDesc();
				final P2MType valType = resource.getType();
				final P2MType resType = resDesc.getType();
				if (!isTypeCompatible(valType, resType)) {
					Logger.e(LOG_TAG, new RuntimeException(
						"Writing value of type " + valType.toString() +
								" into resource of type " +
								resType.toString()));
					return false;
				}

				if (!resource.isEmpty() && resource.isMulti() !=
						resDesc.isMulti()) {
					Logger.e(
						LOG_TAG,
						"Mismatched multi/single values [2]");
					return false;
				}
			}

			// Each resource id must exist in the object's descriptors when core knows the object;
			// the lookup above has no null check.
			list.add(resourceId);
			values[i] = packValue(resource);
			i++;
		}

		// The R*Tree row is refreshed only after the column update succeeded.
		result = updateInstanceResources(instanceId, tag, list, values);

		if (result) {
			updateRTreeRow(objId, instanceId);
		}
		return result;
	}

	/**
	 * Waits for any running R*Tree rebuild of the object, then writes the instance's resources.
	 */
	@Override
	public boolean writeToStorage(
		final int objId,
		final long instanceId,
		final P2MObjInstanceValue inst) {

		waitForObjectUnlock(objId);
		return writeInstance(objId, instanceId, inst);
	}

	/**
	 * Inserts a bare id row if none exists, then sets all listed columns in one statement.
	 * Example: ids [1, 5] for instance 42 give "UPDATE OBJ_7 SET R1=?, R5=? WHERE id=42" bound to
	 * the two packed values.
	 */
	private boolean updateInstanceResources(

		final long instanceId,
		final String tableName,
		final List<Integer> list,
		final String[] values) {

		boolean result;

		//Check whether row has already been created
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT COUNT(*) FROM " + tableName +
					" WHERE id=?", new String[]{
					String.valueOf(instanceId)
			});

			// An inserted row starts with every resource column NULL; the UPDATE then fills the
			// listed ones.
			if (!cursor.moveToFirst() || (cursor.getInt(0) == 0)) {
				database.execSQL(
					"INSERT INTO " + tableName + " (id) VALUES (?)",
					new Long[]{ instanceId });
			}

			final StringBuilder sb = new StringBuilder(256);

			sb.append("UPDATE ")
				.append(tableName)
				.append(" SET ");
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(RESOURCE_PREFIX)
					.append(list.get(i))
					.append("=?");
			}
			// The id is a long and is appended directly; only the resource values are bound.
			sb.append(" WHERE id=")
				.append(instanceId);
			String query = sb.toString();
			database.execSQL(query, values);

			result = true;
		} catch (Exception e) {
			result = false;
			Logger.e(LOG_TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	private boolean insertOrReplaceResources(
		final long instanceId,
		final String tableName,
		final List<Integer> list,
		final String[] values) {
		boolean result;
		try {
			final StringBuilder sb = new StringBuilder();

			sb.append("INSERT OR REPLACE INTO ")
				.append(tableName)
				.append(" (id");
			for (Integer i : list) {
				sb.append(", ")
					.append(ClientApiDbImpl.RESOURCE_PREFIX)
					.append(i);
			}
			sb.append(") VALUES (");
			sb.append(instanceId);
			for (int i = 0; i < list.size(); i++) {
				sb.append(", ?");
			}
			sb.append(")");
			String query = sb.toString();

			database.execSQL(query, values);
			result = true;
		} catch (Exception e) {
			result = false;
			Logger.e(LOG_TAG, e);
		}
		return result;
	}

	/**
	 * Deletes a key-value entry and drops the table when it becomes empty. Returns false when the
	 * table, key or size row is missing or a statement fails.
	 */
	@Override
	public synchronized boolean deleteFromStorage(
		final int objId,
		final String key,
		final boolean isMulti) {

		boolean ret = false;

		Objects.requireNonNull(key);

		final String tag = ClientApiDbImpl.KV_PREFIX +
				(objId >= 0 ? objId : "0" + (-objId));

		if (!tableExists(tag)) {
			return false;
		}

		// For a multi-value, the _SIZE row supplies both the element count and its own row id,
		// which is used to delete it after the elements.
		if (isMulti) {
			final String sizeKey = key + ClientApiDbImpl.SIZE_SUFFIX;
			Cursor cursor = null;
			try {
				cursor = database.rawQuery(
					"SELECT id, value FROM " + tag +
							" WHERE key_str=?",
					new String[]{ sizeKey });
				if (!cursor.moveToFirst()) {
					return ret;
				}
				int id = cursor.getInt(0);
				// The count was stored as text by writeToStorage; a non-numeric value throws
				// NumberFormatException, which is caught and returns false.
				int size = Integer.valueOf(cursor.getString(1));
				for (int i = 0; i < size; i++) {
					String arrayKey =
							key + ClientApiDbImpl.INDEX_SEPARATOR + i;
					// Each element is removed through the single-value branch; the _SIZE row still
					// exists at that point, so these calls never drop the table.
					deleteFromStorage(objId, arrayKey, false);
				}
				database.execSQL(
					"DELETE FROM " + tag + " WHERE id=?",
					new String[]{ String.valueOf(id) });
			} catch (Exception e) {
				Logger.e(LOG_TAG, e);
				return ret;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			// A failed count is only logged and the DELETE is still attempted; a successful count
			// of 0 returns false.
			Cursor cursor = null;
			try {
				cursor = database.rawQuery(
					"SELECT COUNT(*) FROM " + tag +
							" WHERE key_str=?",
					new String[]{ key });
				if (!cursor.moveToFirst() || (cursor.getInt(0) == 0)) {
					return ret;
				}
			} catch (Exception e) {
				// counting failed, still attempt the deletion below
				Logger.e(
					LOG_TAG, "Failed to count rows with given key", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			try {
				database.execSQL("DELETE FROM " + tag +
						" WHERE key_str=?", new String[]{ key });
			} catch (Exception e) {
				Logger.e(LOG_TAG, e);
				return ret;
			}
		}
		// Reached only after the delete succeeded.
		ret = true;

		// post-deletion clean-up

		deleteKeyValueTableIfEmpty(objId);

		return ret;
	}

	/**
	 * Drops the key-value table and its key_str index once the table has no rows, so the next
	 * write recreates both.
	 */
	private boolean deleteKeyValueTableIfEmpty(final int objId) {
		boolean ret = false;

		final String tag = ClientApiDbImpl.KV_PREFIX +
				(objId >= 0 ? objId : "0" + (-objId));

		if (tableExists(tag)) {
			Cursor cursor = null;
			try {
				cursor = database.rawQuery(
					"SELECT COUNT(*) FROM \"" + tag + "\"", null);
				if (!cursor.moveToFirst()) {
					return ret;
				}
				final long count = cursor.getLong(0);
				if (count <= 0) {
					// The index name must match the one built in createKeyValueTable; a failing
					// drop is logged, and the table is then left in place.
					database.execSQL(
						"DROP INDEX " + tag + KEY_INDEX_SUFFIX);
					database.execSQL("DROP TABLE " + tag);
					tableExistsCache.remove(tag);
					ret = true;
				}
			} catch (Exception e) {
				Logger.e(LOG_TAG, e);
				return ret;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return ret;
	}

	/**
	 * Clears the column by writing EMPTY_VALUE, which stores NULL and leaves the instance row in
	 * place. Like any write here, a missing instance row is inserted first.
	 */
	@Override
	public boolean deleteFromStorage(
		final int objId,
		final long instanceId,
		final int resourceId) {
		return writeToStorage(
			objId,
			instanceId,
			resourceId,
			P2MValue.EMPTY_VALUE);
	}

	/**
	 * Returns false when the table or the row is missing. After deleting the row and its R*Tree
	 * entry, the object table is dropped once empty, so the next write recreates it from the
	 * current resource list.
	 */
	private synchronized boolean deleteInstance(
		final int objId,
		long instanceId) {

		boolean result = false;

		final String tag = OBJ_PREFIX + objId;

		if (tableExists(tag)) {
			Cursor cursor = null;
			try {
				cursor = database.rawQuery("SELECT COUNT(*) FROM " + tag +
						" WHERE id=?", new String[]{
						String.valueOf(instanceId)
				});

				if (!cursor.moveToFirst() || (cursor.getInt(0) == 0)) {
					return false;
				}

				database.execSQL(
					"DELETE FROM " + tag + " WHERE id=?",
					new String[]{ String.valueOf(instanceId) });
				// The R*Tree row shares the instance id and is removed together with the instance.
				String rtreeTable = rtreeTableName(objId);
				if (tableExists(rtreeTable)) {
					database.execSQL(
						"DELETE FROM " + rtreeTable +
								" WHERE id=?",
						new String[]{ String.valueOf(instanceId) });
				}
				result = true;

				// post-deletion clean-up

				deleteObjectTableIfEmpty(objId);
			} catch (Exception e) {
				Logger.e(LOG_TAG, e);
				result = false;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	@Override
	public boolean deleteFromStorage(
		final int objId,
		final long instanceId) {

		waitForObjectUnlock(objId);
		return deleteInstance(objId, instanceId);
	}

	/**
	 * Lists the names of indices that sqlite_master records for the table; no rows or a failed
	 * query give an empty list.
	 */
	private List<String> listIndexNames(final String tableName) {
		List<String> result = Collections.emptyList();

		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
				"SELECT name FROM sqlite_master WHERE type == 'index' AND tbl_name == ?",
				new String[]{ tableName });

			if (!cursor.moveToFirst()) {
				return result;
			}

			result = new ArrayList<String>(cursor.getCount());
			boolean goOn;

			do {
				result.add(cursor.getString(0));
				goOn = cursor.moveToNext();
			} while (goOn);
		} catch (Exception e) {
			Logger.e(LOG_TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * One try wraps the loop, so the first failing DROP stops the remaining ones and gives false.
	 */
	private synchronized boolean dropIndices(final String tableName) {
		boolean result;
		final List<String> indices = listIndexNames(tableName);

		try {
			for (String loop_indexName : indices) {
				database.execSQL("DROP INDEX " + loop_indexName);
			}

			result = true;
		} catch (Exception e) {
			Logger.e(LOG_TAG, "Deleting index failed!");
			Logger.e(LOG_TAG, e);
			result = false;
		}
		return result;
	}

	/**
	 * Drops RTREE_<id> when present and invalidates its cache entry even if the DROP failed.
	 */
	private synchronized void dropRTreeTable(int objId) {
		final String tableName = rtreeTableName(objId);

		if (tableExists(tableName)) {
			try {
				database.execSQL("DROP TABLE " + tableName);
			} catch (SQLExceptionWrapper e) {
				Logger.e(LOG_TAG, e);
			}
			tableExistsCache.remove(tableName);
		}
	}

	/**
	 * Runs once the object table has no rows, dropping dependents first: indices, then the R*Tree
	 * table, then the object table itself.
	 */
	private synchronized boolean deleteObjectTableIfEmpty(final int objId) {
		boolean ret = false;

		final String tag = OBJ_PREFIX + objId;

		if (tableExists(tag)) {
			Cursor cursor = null;
			try {
				cursor = database.rawQuery("SELECT COUNT(*) FROM \"" + tag +
						"\"", null);
				if (!cursor.moveToFirst()) {
					return ret;
				}
				final long count = cursor.getLong(0);
				if (count <= 0) {
					// dropIndices lists indices through sqlite_master by table name, which also
					// covers indices whose definitions have since been removed.
					dropIndices(tag);
					dropRTreeTable(objId);
					database.execSQL("DROP TABLE " + tag);
					tableExistsCache.remove(tag);
					ret = true;
				}
			} catch (Exception e) {
				Logger.e(LOG_TAG, e);
				return ret;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return ret;
	}

	/**
	 * Creating a key-value entry is the same as writing it; the table is created on demand.
	 */
	@Override
	public boolean createInStorage(

		final int objId,
		final String key,
		final P2MValue value_new) {

		return writeToStorage(objId, key, value_new);
	}

	/**
	 * Waits for any running R*Tree rebuild of the object, then ensures the table and writes the
	 * resource, inserting the instance row if needed.
	 */
	@Override
	public boolean createInStorage(

		final int objId,
		final long instanceId,
		//reference to existing resource
		final int resourceId_new,
		// Initial value
		final P2MValue value_new) {

		waitForObjectUnlock(objId);

		return createResource(
			objId,
			instanceId,
			resourceId_new,
			value_new);
	}

	/**
	 * Ensures the object table, then goes through the public instance write, which waits on the
	 * object lock again before writing.
	 */
	private synchronized boolean createInstance(

		final int objId,
		final long instanceId,
		final P2MObjInstanceValue inst) {

		return (tableExists(OBJ_PREFIX + objId) || createObjectTable(objId)) &&
				//create data if necessary
				writeToStorage(
					objId,
					instanceId,
					inst);
	}

	@Override
	public boolean createInStorage(

		final int objId,
		final long instanceId,
		final P2MObjInstanceValue inst) {

		waitForObjectUnlock(objId);

		return createInstance(objId, instanceId, inst);
	}

	/**
	 * Always reports true, so callers may use doQuery.
	 */
	@Override
	public boolean isQueryingSupported() {
		return enabledFlag;
	}

	/**
	 * The condition is appended after WHERE as raw SQL; a null requested set selects every column,
	 * and the map is keyed by instance id.
	 */
	@Override
	public Map<Long, P2MObjInstanceValue> doQuery(
		final int objId,
		Set<Integer> requestedResourceIds,
		String rawSQLCondition) {

		return queryObjects(
			objId,
			requestedResourceIds,
			rawSQLCondition,
			true);
	}

	/**
	 * Builds a SELECT over the object table and decodes each row into an instance keyed by id. A
	 * missing table gives an empty map. acquireLock is false only for the rebuild task, which
	 * holds the object's lock itself and would otherwise wait for itself.
	 */
	private Map<Long, P2MObjInstanceValue> queryObjects(

		final int objId,
		Set<Integer> requestedResourceIds,
		String rawSQLCondition,
		boolean acquireLock) {

		// The lock must be skipped when the caller already holds it.
		if (acquireLock) {
			waitForObjectUnlock(objId);
		}

		final String tableName = OBJ_PREFIX + objId;

		// Object doesn't exist yet, so no value shall be read
		if (!tableExists(tableName)) {
			return Collections.emptyMap();
		}

		Map<Long, P2MObjInstanceValue> resultSet = null;

		final IP2MObject obj = core.getObjectById(objId);
		final Map<Integer, IP2MResource> resources = (obj != null) ?
				obj.getResources() :
				null;

		Cursor cursor = null;
		try {
			final StringBuilder sb = new StringBuilder(256);
			sb.append("SELECT ");
			// The id column is table-qualified because a join with the R*Tree table brings a
			// second id column.
			if (requestedResourceIds == null) {
				sb.append("*");
			} else {
				sb.append(tableName)
					.append(".id, ");
				for (Integer id : requestedResourceIds) {
					sb.append(ClientApiDbImpl.RESOURCE_PREFIX)
						.append(id)
						.append(", ");
				}
				// Trims the final ", ". With requested ids {1, 5} this gives "SELECT OBJ_7.id, R1,
				// R5"; an empty set leaves "SELECT OBJ_7.id".
				sb.setLength(sb.length() - 2);
			}
			sb.append(" FROM ")
				.append(tableName);

			if (rawSQLCondition != null) {
				final String rtreeTableName = rtreeTableName(objId);
				// A condition mentioning MIN_ or MAX_ joins the R*Tree table on id, e.g. "FROM
				// OBJ_7, RTREE_7 WHERE OBJ_7.id=RTREE_7.id AND <condition>". Without an R*Tree
				// table the condition is applied to the object table alone.
				if (tableExists(rtreeTableName) &&
						(rawSQLCondition.contains(MIN_PREFIX) ||
								rawSQLCondition.contains(MAX_PREFIX))) {
					// Query contains R Tree columns, perform a join-like
					// query
					sb.append(", ")
						.append(rtreeTableName)
						.append(" WHERE ");
					sb.append(tableName)
						.append(".id=")
						.append(rtreeTableName)
						.append(".id AND ");
				} else {
					sb.append(" WHERE ");
				}
				sb.append(rawSQLCondition);
			}
			String query = sb.toString();

			cursor = database.rawQuery(query, null);

			// The cursor starts before the first row, so the moveToNext loop below visits every
			// row.
			if (cursor.getCount() <= 0) {
				// No result set is returned
				resultSet = Collections.emptyMap();
			} else {
				resultSet = new HashMap<Long, P2MObjInstanceValue>();

				String[] columnNames = cursor.getColumnNames();

				int idColumnOffset = -1;
				// Holds the resource id for each R column and -1 for every other column, such as
				// id or MIN_/MAX_ columns.
				int[] resourceIdMap = new int[cursor.getColumnCount()];
				Arrays.fill(resourceIdMap, -1);

				if (columnNames != null) {
					for (int i = 0; i < columnNames.length; i++) {
						// Only the first id column is used; with SELECT * and a join, the object
						// table comes first in FROM, so its id is the one taken.
						if (idColumnOffset == -1 &&
								columnNames[i].equals("id")) {
							idColumnOffset = i;
						} else if (columnNames[i].startsWith(
							RESOURCE_PREFIX)) {
							try {
								resourceIdMap[i] = Integer.parseInt(
									columnNames[i].substring(
										RESOURCE_PREFIX.length()));
							} catch (Exception e) {
								Logger.e(LOG_TAG, e);
							}
						}
					}
				}

				if (idColumnOffset < 0) {
					throw new RuntimeException(
						"Result missing primary key column");
				}

				// Later rows with the same id replace earlier ones in the map.
				while (cursor.moveToNext()) {
					P2MObjInstanceValue instance =
							new P2MObjInstanceValue();
					long primaryKey = cursor.getLong(
						idColumnOffset);

					for (int i = 0; i < cursor.getColumnCount(); i++) {
						if (resourceIdMap[i] >= 0) {
							int resId = resourceIdMap[i];
							// Decoding requires the object to be known to core and every returned
							// R column to have a descriptor; otherwise a NullPointerException
							// propagates.
							IP2MResourceDesc desc =
									resources.get(resId)
										.getDesc();
							P2MValue propVal =
									readValueFromCursor(
										cursor,
										i,
										desc.getType(),
										desc.isMulti());
							instance.resources.put(resId, propVal);
						}
					}
					resultSet.put(primaryKey, instance);
				}
			}
		} catch (SQLExceptionWrapper e) {
			// Only SQL errors are turned into an empty map; other exceptions propagate to the
			// caller.
			resultSet = Collections.emptyMap();
			Logger.e(LOG_TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return resultSet;
	}

	/**
	 * The volatile flag marks a rebuild in progress, and the object itself is the monitor that
	 * waiters block on and that unlockObject notifies.
	 */
	private static final class ObjectLock {
		volatile boolean locked;

		ObjectLock(boolean value) {
			this.locked = value;
		}
	}

	/**
	 * Null whenever no object is locked; read and written only while holding this instance's
	 * monitor.
	 */
	private SparseArray<ObjectLock> lockedObjects = null;

	/**
	 * Marks the object locked before the rebuild starts, reusing an existing entry so earlier
	 * waiters keep watching the same lock.
	 */
	private ObjectLock lockObject(int objId) {
		Logger.d(LOG_TAG, "Locking object " + objId);
		synchronized (this) {
			if (lockedObjects == null) {
				lockedObjects = new SparseArray<ObjectLock>();
			}
			ObjectLock item = lockedObjects.get(objId);
			if (item != null) {
				item.locked = true;
			} else {
				item = new ObjectLock(true);
				lockedObjects.put(objId, item);
			}
			return item;
		}
	}

	/**
	 * Removes the map entry under this instance's monitor, then clears the flag and wakes waiters
	 * under the lock's own monitor. Waiters that already fetched the lock see the cleared flag;
	 * later callers find no entry at all.
	 */
	private void unlockObject(ObjectLock lock, int objId) {
		Logger.d(LOG_TAG, "Unlocking object " + objId);
		synchronized (this) {
			lockedObjects.remove(objId);
			if (lockedObjects.size() == 0) {
				lockedObjects = null;
			}
		}
		// Flag and notifyAll are set under the same monitor that waitForObjectUnlock waits on.
		synchronized (lock) {
			lock.locked = false;
			lock.notifyAll();
		}
	}

	/**
	 * The map is read under the instance monitor. The timed wait re-checks the flag each second,
	 * and interrupts are logged while waiting continues.
	 */
	private void waitForObjectUnlock(int objId) {
		ObjectLock lock;
		synchronized (this) {
			lock = (lockedObjects != null) ? lockedObjects.get(objId) : null;
		}
		// A cheap unsynchronized check; the flag is re-read inside the monitor before every wait.
		if (lock != null && lock.locked) {
			Logger.d(LOG_TAG, "Waiting on object " + objId);
			synchronized (lock) {
				while (lock.locked) {
					try {
						lock.wait(1000);
					} catch (InterruptedException e) {
						Logger.e(LOG_TAG, e);
					}
				}
			}
			Logger.d(LOG_TAG, "Unlocked object " + objId);
		}
	}

	/**
	 * Rebuilds R*Tree contents on an AsyncTask background thread and releases each object's lock
	 * afterwards, even when the rebuild threw.
	 */
	private class RepopulateTask
			extends AsyncTask<IP2MObject, Integer, Object> {
		private final ObjectLock lock;

		RepopulateTask(ObjectLock lock) {
			this.lock = lock;
		}

		/**
		 * Reads every instance without taking the lock, converts each to bounds and inserts them
		 * all in a single multi-row INSERT. Instances whose converter returns null are left out of
		 * the tree. Insert failures are only logged; the elapsed milliseconds of each phase are
		 * logged at debug level.
		 */
		private void repopulateRTree(IP2MObject obj) {
			IP2MDbRTreeTable table = obj.getDbRTreeTable();
			IP2MDbRTreeTableConverter converter = table.getConverter();
			final int columnNum = table.getResources()
				.size();
			final IP2MDbRTreeTable.RTreeType rtreeType = table.getType();

			long startTime = System.nanoTime() / 1000000;
			// acquireLock must be false here: this task holds the object's lock, and waiting on it
			// would never end.
			Map<Long, P2MObjInstanceValue> query = queryObjects(
				obj.getId(),
				null,
				null,
				false);
			if (query.size() == 0) {
				Logger.d(LOG_TAG, "repopulateRTreeTable: source table empty");
				return;
			}
			long intermediaryTime = System.nanoTime() / 1000000;

			Object[] converted;
			final StringBuilder sb = new StringBuilder(256);
			// Example: two instances give "INSERT INTO RTREE_7 (id, MIN_0, MAX_0) VALUES (3, 1.0,
			// 2.0), (8, 0.5, 0.7)".
			sb.append("INSERT INTO ")
				.append(rtreeTableName(obj.getId()))
				.append(" (id");
			for (int i = 0; i < columnNum; i++) {
				sb.append(", ")
					.append(MIN_PREFIX)
					.append(i)
					.append(", ")
					.append(MAX_PREFIX)
					.append(i);
			}
			sb.append(") VALUES ");
			for (Map.Entry<Long, P2MObjInstanceValue> entry : query.entrySet()) {
				converted = converter.convert(
					entry.getKey(),
					entry.getValue());
				// A wrong array length throws IllegalStateException, which doInBackground logs
				// before unlocking.
				if (converted == null) {
					continue;
				} else if (converted.length != columnNum * 2) {
					throw new IllegalStateException(
						"Converter returned array of unexpected length - " +
								converted.length);
				}

				sb.append("(")
					.append(entry.getKey().longValue())
					.append(", ");
				if (rtreeType == IP2MDbRTreeTable.RTreeType.DOUBLE) {
					Double[] valuesDouble = (Double[]) converted;
					for (int i = 0; i < converted.length; i++) {
						sb.append(valuesDouble[i])
							.append(", ");
					}
				} else {
					Integer[] valuesInt = (Integer[]) converted;
					for (int i = 0; i < converted.length; i++) {
						sb.append(valuesInt[i])
							.append(", ");
					}
				}
				sb.setLength(sb.length() - 2);
				sb.append("), ");
			}
			// Removes the ", " after the last row group.
			sb.setLength(sb.length() - 2);

			String insertSql = sb.toString();
			long prepareEndTime = System.nanoTime() / 1000000;
			try {
				database.execSQL(insertSql);
			} catch (Exception e) {
				Logger.e(LOG_TAG, e);
			}
			long endTime = System.nanoTime() / 1000000;
			Logger.d(LOG_TAG, String.format(
				ROOT_LOCALE,
				"Repopulated RTree table with %d entries: query took %d ms, preparing statement %d ms, executing sql %d ms",
				query.size(),
				intermediaryTime - startTime,
				prepareEndTime - intermediaryTime,
				endTime - prepareEndTime));
		}

		/**
		 * Each object is unlocked right after its own rebuild attempt.
		 */
		@Override
		protected Object doInBackground(IP2MObject... params) {
			for (IP2MObject obj : params) {
				try {
					repopulateRTree(obj);
				} catch (Exception e) {
					Logger.e(LOG_TAG, e);
				}
				// Runs after success and failure alike, so waiting callers are never left blocked
				// by a failed rebuild.
				unlockObject(lock, obj.getId());
			}
			return null;
		}
	}

	/**
	 * The lock is taken on the calling thread before the task is queued, so calls arriving before
	 * the task starts already wait.
	 */
	private void repopulateRTreeAsync(IP2MObject obj) {
		ObjectLock lock = lockObject(obj.getId());
		new RepopulateTask(lock).execute(obj);
	}

	/**
	 * Brings an existing object table in line with the current object definition: missing resource
	 * columns are added, indices are rebuilt when they changed, and the R*Tree is created, dropped
	 * or rebuilt. A missing table needs nothing, since the next write creates it from the current
	 * definition.
	 */
	@Override
	public synchronized void onObjectUpdated(final int objId) {
		final String objectTable = OBJ_PREFIX + objId;

		if (!tableExists(objectTable)) {
			return;
		}

		final String query = String.format(
			Locale.US,
			"PRAGMA table_info(%s)",
			objectTable);
		Set<String> columns;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(query, null);
			if (!cursor.moveToFirst()) {
				Logger.w(LOG_TAG, "Getting Table info failed! Obj " + objId);
				return;
			}

			columns = new HashSet<String>(cursor.getCount() *
					2);
			do {
				// Collects existing column names to compare with R<resourceId> below.
				columns.add(cursor.getString(1));
			} while (cursor.moveToNext());
		} catch (Exception e) {
			Logger.e(LOG_TAG, e);
			return;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		final IP2MObject obj = core.getObjectById(objId);
		final Map<Integer, IP2MResource> resources = obj.getResources();

		final ArrayList<IP2MResource> resourcesToAdd =
				new ArrayList<IP2MResource>();
		// Only readable or writable resources get columns, matching createObjectTable. Existing
		// columns are never dropped or retyped here.
		for (IP2MResource res : resources.values()) {
			IP2MResourceDesc resDesc = res.getDesc();
			if ((resDesc.isReadable() || resDesc.isWritable())) {
				if (!columns.contains(RESOURCE_PREFIX + resDesc.getId())) {
					resourcesToAdd.add(res);
				}
			}
		}

		if (resourcesToAdd.size() == 0) {
			// No resources added, check indices changes instead
			final List<IP2MDbIndex> indices = obj.getDbIndices();
			final List<IP2MDbIndex> realIndices =
					(indices != null) ?
							indices :
							Collections.<IP2MDbIndex>emptyList();
			final List<String> indicesNames = listIndexNames(objectTable);
			boolean indicesOutdated;
			// Index definitions count as changed when the counts differ or a definition's name is
			// missing; e.g. names OBJ_7_1 and OBJ_7_2 against index ids 1 and 3 miss OBJ_7_3, so
			// all indices are rebuilt.
			if (realIndices.size() != indicesNames.size()) {
				indicesOutdated = true;
			} else {
				indicesOutdated = false;
				for (IP2MDbIndex idx : realIndices) {
					if (!indicesNames.contains(
						objectTable + "_" + idx.getId())) {
						indicesOutdated = true;
						break;
					}
				}
			}

			if (indicesOutdated) {
				// Out with the old, in with the new!
				dropIndices(objectTable);
				createIndices(obj);
			}

		} else {
			// Drop indices, recreate when all resources are added
			dropIndices(objectTable);

			// Each column is added by its own ALTER TABLE, and a failure is only logged so the
			// other columns are still added.
			for (IP2MResource res : resourcesToAdd) {
				final StringBuilder sb = new StringBuilder(128);
				sb.append("ALTER TABLE ")
					.append(objectTable)
					.append(" ADD COLUMN ");
				IP2MResourceDesc resDesc = res.getDesc();
				sb.append(RESOURCE_PREFIX)
					.append(resDesc.getId())
					.append(" ")
					.append(
						toSqlType(
							resDesc.getType(),
							resDesc.isMulti()));

				final String alterTableQuery = sb.toString();

				try {
					database.execSQL(alterTableQuery);
				} catch (Exception e) {
					Logger.e(LOG_TAG, e);
				}
			}

			// Create renewed indices
			createIndices(obj);
		}

		// Update R* Tree table and content if version ids differ
		IP2MDbRTreeTable dbRTreeTable = obj.getDbRTreeTable();
		// The stored version decides whether an existing tree matches the current definition.
		if (tableExists(rtreeTableName(objId))) {
			if (dbRTreeTable == null) {
				// R* Tree no longer defined, drop the table
				dropRTreeTable(objId);
			} else {
				// Detect renewed table definition
				final P2MValue value = readFromStorage(
					objId,
					RTREE_VERSION_KEY,
					P2MValueType.forSingle(P2MType.INTEGER));
				// A missing version row compares as 0.
				final int currentRTreeVersion = value.getOrElse(0);
				// A changed version drops and recreates the empty tree, then fills it from
				// existing rows in the background while the object's storage calls wait.
				if (dbRTreeTable.getVersionId() != currentRTreeVersion) {
					Logger.d(
						LOG_TAG,
						"Rebuilding R*Tree due to version change, object " +
								objId);
					dropRTreeTable(objId);
					createRTreeTable(obj);

					// Populate table with existing data
					repopulateRTreeAsync(obj);
				}
			}
		} else if (dbRTreeTable != null) {
			// R tree introduced, wasn't enabled on insertions, populate it
			// with existing values
			Logger.d(LOG_TAG, "Adding R*Tree, object " + objId);
			// A newly defined tree starts empty, because earlier writes skipped updateRTreeRow
			// without an R*Tree table, so it is filled from existing rows.
			createRTreeTable(obj);

			// Populate table with existing data
			repopulateRTreeAsync(obj);
		}
	}

	@Override
	public IDbHelper getDbHelper() {
		return DbHelper.getInstance();
	}
}
