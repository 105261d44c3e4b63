package com.dallenia.titan.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Front of the titan library: one instance holds one event store (through HandleParameters and
 * its EventManager), builds one event at a time as a JSON object between titan_event_begin and
 * titan_event_end, and uploads what is stored with titan_send.
 */
public class Titan {

	/**
	 * Timestamp layouts selected by the format index 0 to 3 (EventManager.SetTimestampFmt): local
	 * time, UTC, local ISO 8601 with offset, UTC ISO 8601 with milliseconds.
	 */
	private static final String[] TIMESTAMP_FORMATS = {
		"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" };

	private HandleParameters m_handle = null;
	private boolean m_logVerbose;
	private TitanLastError m_lastError = new TitanLastError();

	/**
	 * The context and the progress callback are not needed by the upload path; downloads, the only
	 * user of a progress callback, have no caller.
	 */
	public Titan(Context context, IProgressCallback callback, boolean logVerbose) {
		m_logVerbose = logVerbose;
	}

	// ------------------------------------------------------------------------------------------
	// initialize
	// Opens the event store. With logToDB set the events go to <eventLogPath>.db, otherwise they
	// are appended to the text file eventLogPath. An empty uniqueId lets EventManager load or
	// create one.
	// ------------------------------------------------------------------------------------------
	public boolean initialize(String url, String eventLogPath, String pidPath, String appId, String appVer,
			String certFile, String credFile, String uniqueId, int logToDB, int tsFmt) {
		m_lastError.clear();
		if (url == null || url.isEmpty()) {
			m_lastError.setError(titan_error.titan_error_url_is_null, "Titan::initialize(): url is empty");
			return false;
		}
		if (eventLogPath == null || eventLogPath.isEmpty()) {
			m_lastError.setError(titan_error.titan_error_path_is_null, "Titan::initialize(): event log path is empty");
			return false;
		}

		m_handle = new HandleParameters();
		m_handle.m_parms = new titan_initialization_parameters();
		m_handle.m_parms.m_titan_url = url;
		m_handle.m_parms.m_event_log_path = eventLogPath;
		m_handle.m_parms.m_unique_id_file_path = pidPath;
		m_handle.m_parms.m_unique_id = uniqueId;
		m_handle.m_parms.m_application_id = appId;
		m_handle.m_parms.m_application_version = appVer;
		m_handle.m_parms.m_certificate_file = certFile;
		m_handle.m_parms.m_certificate_credentials_file = credFile;

		if (!m_handle.InitEventMgr(url, m_logVerbose)) {
			m_lastError.setError(titan_error.titan_error_failed, "Titan::initialize(): InitEventMgr failed");
			return false;
		}
		EventManager em = m_handle.GetEventMgr();
		em.SetEventLogFilePath(eventLogPath);
		em.SetPidFilePath(pidPath);
		em.SetApplicationId(appId);
		em.SetApplicationVersion(appVer);
		em.SetCertificateFile(certFile);
		em.SetCertificateCredentialsFile(credFile);
		em.SetTimestampFmt(tsFmt);

		if (logToDB != 0) {
			em.enableDB();
			em.openDBVer2();
		}
		if (!em.isTableCreated4DB()) {
			// EventManager appends to the text file only when it exists
			File logFile = new File(eventLogPath);
			try {
				logFile.createNewFile();
			} catch (Exception e) {
				TitanLog.e("Titan::initialize()", "Cannot create [" + eventLogPath + "]: " + e.getMessage());
			}
			if (!logFile.canWrite()) {
				m_lastError.setError(titan_error.titan_error_bad_path, "Titan::initialize(): cannot write [" + eventLogPath + "]");
				em.Close();
				return false;
			}
		}

		if (uniqueId != null && !uniqueId.isEmpty()) {
			em.SetUniqueId(uniqueId, false);
		} else {
			em.GetUniqueId();
		}
		return true;
	}

	public void enableLogVerbose(boolean bEnable) {
		m_logVerbose = bEnable;
		if (m_handle != null) {
			m_handle.EnableLogVerbose(bEnable);
		}
	}

	public EventManager getEventManager() {
		return (m_handle == null) ? null : m_handle.GetEventMgr();
	}

	private boolean isReady() {
		EventManager em = getEventManager();
		if (em == null || !em.IsInitialized()) {
			m_lastError.setError(titan_error.titan_error_null_handle, "Titan not initialized");
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------------------------------
	// Event building: begin opens the event's object, the add calls put one field each, end logs
	// the event to the store and abort drops it.
	// ------------------------------------------------------------------------------------------
	public titan_error titan_event_begin(String eventCode) throws JSONException {
		if (!isReady()) {
			return m_lastError.getCode();
		}
		if (m_handle.m_eventInProgress) {
			m_lastError.setError(titan_error.titan_error_event_in_progress, "Event [" + m_handle.m_eventCode + "] in progress");
			return m_lastError.getCode();
		}
		m_handle.m_eventCode = eventCode;
		m_handle.m_jsonWriter = new JSONStringer();
		m_handle.m_jsonWriter.object();
		m_handle.m_nestedObjectTypes.clear();
		m_handle.m_nestedObjectCount = 0;
		m_handle.pushNestedObjectType(NestedObject.objType.objObject);
		m_handle.m_eventInProgress = true;
		m_lastError.clear();
		return titan_error.titan_error_success;
	}

	private titan_error addValue(String name, Object value) {
		if (!isReady()) {
			return m_lastError.getCode();
		}
		if (!m_handle.m_eventInProgress) {
			m_lastError.setError(titan_error.titan_error_no_event_in_progress, "No event in progress for [" + name + "]");
			return m_lastError.getCode();
		}
		if (m_handle.getTopObjectType() != NestedObject.objType.objObject) {
			m_lastError.setError(titan_error.titan_error_object_function_used_on_array, "Named value [" + name + "] inside an array");
			return m_lastError.getCode();
		}
		try {
			m_handle.m_jsonWriter.key(name).value(value);
		} catch (JSONException e) {
			m_lastError.setError(titan_error.titan_error_failed, "Titan::add [" + name + "]: " + e.getMessage());
			return m_lastError.getCode();
		}
		return titan_error.titan_error_success;
	}

	public titan_error titan_name_string_add(String name, String value) {
		return addValue(name, value);
	}

	public titan_error titan_name_int32_add(String name, int value) {
		return addValue(name, value);
	}

	public titan_error titan_name_int64_add(String name, long value) {
		return addValue(name, value);
	}

	/**
	 * With asString set the value is stored as its decimal text, which also carries NaN and
	 * infinities that a JSON number cannot.
	 */
	public titan_error titan_name_float64_add(String name, double value, boolean asString) {
		return asString ? addValue(name, String.valueOf(value)) : addValue(name, value);
	}

	public titan_error titan_event_end() {
		if (!isReady()) {
			return m_lastError.getCode();
		}
		if (!m_handle.m_eventInProgress) {
			m_lastError.setError(titan_error.titan_error_no_event_in_progress, "titan_event_end: no event in progress");
			return m_lastError.getCode();
		}
		if (m_handle.m_nestedObjectCount > 1) {
			m_lastError.setError(titan_error.titan_error_elements_in_progress, "titan_event_end: nested elements still open");
			return m_lastError.getCode();
		}
		titan_error rv = titan_error.titan_error_success;
		try {
			m_handle.m_jsonWriter.endObject();
			if (!m_handle.GetEventMgr().LogEvent(m_handle.m_eventCode, m_handle.m_jsonWriter, null)) {
				m_lastError.setError(titan_error.titan_error_write, "LogEvent failed for [" + m_handle.m_eventCode + "]");
				rv = titan_error.titan_error_write;
			}
		} catch (JSONException e) {
			m_lastError.setError(titan_error.titan_error_failed, "titan_event_end: " + e.getMessage());
			rv = titan_error.titan_error_failed;
		}
		titan_event_abort();
		return rv;
	}

	public titan_error titan_event_abort() {
		if (m_handle == null || !m_handle.m_eventInProgress) {
			return titan_error.titan_error_no_event_in_progress;
		}
		m_handle.m_eventInProgress = false;
		m_handle.m_jsonWriter = null;
		m_handle.m_eventCode = null;
		m_handle.m_nestedObjectTypes.clear();
		m_handle.m_nestedObjectCount = 0;
		return titan_error.titan_error_success;
	}

	// ------------------------------------------------------------------------------------------
	// titan_send
	// Uploads every stored event in one post. On success the store is emptied when bDelete is set;
	// on failure it is kept for the next send.
	// ------------------------------------------------------------------------------------------
	public titan_error titan_send(boolean bDelete) {
		if (!isReady()) {
			return m_lastError.getCode();
		}
		if (m_handle.m_uploadInProgress) {
			m_lastError.setError(titan_error.titan_error_send, "Upload in progress");
			return m_lastError.getCode();
		}
		EventManager em = m_handle.GetEventMgr();
		File logFile = new File(m_handle.m_parms.m_event_log_path);
		String data = em.isTableCreated4DB() ? em.LoadDataToSend() : readTextFile(logFile, "UTF-8");
		if (data == null) {
			m_lastError.setError(titan_error.titan_error_failed, "Cannot read the stored events: " + em.GetLastError().getDesc());
			return m_lastError.getCode();
		}
		if (data.isEmpty()) {
			m_lastError.clear();
			return titan_error.titan_error_success;
		}

		m_handle.m_uploadInProgress = true;
		int status = em.UploadData(data);
		m_handle.m_uploadInProgress = false;

		titan_error rv = Titan_private.convert_httpStatus2titan_error(status == 200, status);
		if (rv != titan_error.titan_error_success) {
			m_lastError.setError(rv, "Upload failed: status " + status + " [" + em.GetLastResponse() + "]");
			return rv;
		}
		m_lastError.clear();
		if (bDelete) {
			if (em.isTableCreated4DB()) {
				em.dropEventTable();
			} else {
				try {
					new FileOutputStream(logFile).close();
				} catch (Exception e) {
					TitanLog.e("Titan::titan_send()", "Cannot empty [" + logFile + "]: " + e.getMessage());
				}
			}
		}
		return rv;
	}

	public TitanLastError titan_get_last_error() {
		return m_lastError;
	}

	public String titan_get_last_error_desc() {
		return m_lastError.getDesc();
	}

	// ------------------------------------------------------------------------------------------
	// Database size
	// ------------------------------------------------------------------------------------------
	public TitanReturnType titan_get_db_size() {
		TitanReturnType ret = new TitanReturnType();
		ret.eError = titan_error.titan_error_failed;
		if (isReady() && getEventManager().isTableCreated4DB()) {
			ret.lDatabaseSize = getEventManager().getDatabaseSize();
			ret.lRowCount = getEventManager().countRows();
			if (ret.lRowCount >= 0) {
				ret.eError = titan_error.titan_error_success;
			}
		}
		return ret;
	}

	/**
	 * When the store is larger than lMaxSize, deletes the oldest nPercentage percent of its events
	 * (at least one) and compacts the file. The deleted range is given as first and last row ids and
	 * the timestamps of those two events. No event type is kept back from deletion.
	 */
	public TitanReturnType titan_reduce_db_size(long lMaxSize, int nPercentage) {
		TitanReturnType ret = titan_get_db_size();
		if (ret.eError != titan_error.titan_error_success || ret.lDatabaseSize <= lMaxSize) {
			return ret;
		}
		EventManager em = getEventManager();
		int nDelete = (int) Math.max(1, ret.lRowCount * nPercentage / 100);
		EventManager.EventRow[] rows = em.ReadRows(nDelete, null);
		if (rows == null || !em.deleteRows(rows[0].id, rows[1].id, null)) {
			ret.eError = titan_error.titan_error_failed;
			return ret;
		}
		em.vacuumDatabase();
		ret.lDeletedEventStartSequence = rows[0].id;
		ret.lDeletedEventEndSequence = rows[1].id;
		ret.sDeletedEventStartTime = eventTime(rows[0].mesg);
		ret.sDeletedEventEndTime = eventTime(rows[1].mesg);
		ret.lDatabaseSize = em.getDatabaseSize();
		ret.lRowCount = em.countRows();
		return ret;
	}

	/**
	 * The timestamp is the second entry of a stored record, "" when the record is not one.
	 */
	private static String eventTime(String mesg) {
		try {
			return new JSONArray(mesg).optString(1);
		} catch (JSONException e) {
			return "";
		}
	}

	// ------------------------------------------------------------------------------------------
	// titan_log_decode
	// Reads all events of another event database file, decrypted with the given key and type.
	// ------------------------------------------------------------------------------------------
	public String titan_log_decode(String logFile, byte[] key, e_PIIEncrypt encType) {
		if (!isReady()) {
			return "";
		}
		EventManager em = getEventManager();
		String content = em.LoadLogFile(logFile, key, encType, encType != e_PIIEncrypt.ENCRYPT_NONE);
		m_lastError.setError(em.GetLastError().getCode(), em.GetLastError().getDesc());
		return (content == null) ? "" : content;
	}

	public void titan_shutdown() {
		if (m_handle != null && m_handle.GetEventMgr() != null) {
			titan_event_abort();
			m_handle.GetEventMgr().Close();
			m_handle.ReleaseEventMgr();
		}
	}

	// ******************************************************************************************
	// Helpers for EventManager
	// ******************************************************************************************

	/**
	 * Appends text and a line break, creating the file if needed.
	 */
	public static boolean writeTextFile(File file, String text) {
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			writer.write(text);
			writer.write("\n");
			writer.close();
			return true;
		} catch (Exception e) {
			TitanLog.e("Titan::writeTextFile()", "[" + file + "]: " + e.getMessage());
			return false;
		} finally {
			if (writer != null) try { writer.close(); } catch (Exception ignored) { }
		}
	}

	/**
	 * Returns the file's lines joined by "\n" (no trailing line break), or null when it cannot be
	 * read.
	 */
	public static String readTextFile(File file, String charsetName) {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charsetName));
			String line;
			while ((line = reader.readLine()) != null) {
				if (sb.length() > 0) sb.append("\n");
				sb.append(line);
			}
			reader.close();
		} catch (Exception e) {
			TitanLog.e("Titan::readTextFile()", "[" + file + "]: " + e.getMessage());
			return null;
		} finally {
			if (reader != null) try { reader.close(); } catch (Exception ignored) { }
		}
		return sb.toString();
	}

	/**
	 * AES (key of 16, 24 or 32 bytes) with PKCS5 padding; CBC output starts with its random
	 * 16-byte IV. SHA1 gives the one-way digest and NONE the UTF-8 bytes. Null on failure, with
	 * the reason in lastError.
	 */
	public static byte[] encryptString(String text, byte[] key, e_PIIEncrypt encType, TitanLastError lastError) {
		try {
			byte[] clear = text.getBytes("UTF-8");
			switch (encType) {
			case ENCRYPT_AES_ECB: {
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
				return cipher.doFinal(clear);
			}
			case ENCRYPT_AES_CBC: {
				byte[] iv = new byte[16];
				new SecureRandom().nextBytes(iv);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
				byte[] sealed = cipher.doFinal(clear);
				byte[] out = new byte[iv.length + sealed.length];
				System.arraycopy(iv, 0, out, 0, iv.length);
				System.arraycopy(sealed, 0, out, iv.length, sealed.length);
				return out;
			}
			case ENCRYPT_SHA1:
				return AESimpleSHA.SHA1Raw(text);
			default:
				return clear;
			}
		} catch (Exception e) {
			lastError.setError(titan_error.titan_error_failed, "Titan::encryptString(): " + e.getMessage());
			return null;
		}
	}

	/**
	 * Reverses encryptString. A SHA1 digest cannot be reversed: null, with
	 * titan_error_function_not_supported.
	 */
	public static String decryptString(byte[] data, byte[] key, e_PIIEncrypt encType, TitanLastError lastError) {
		try {
			switch (encType) {
			case ENCRYPT_AES_ECB: {
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
				return new String(cipher.doFinal(data), "UTF-8");
			}
			case ENCRYPT_AES_CBC: {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
				return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
			}
			case ENCRYPT_SHA1:
				lastError.setError(titan_error.titan_error_function_not_supported, "Titan::decryptString(): SHA1 is one-way");
				return null;
			default:
				return new String(data, "UTF-8");
			}
		} catch (Exception e) {
			lastError.setError(titan_error.titan_error_failed, "Titan::decryptString(): " + e.getMessage());
			return null;
		}
	}

	public static String generate_uuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * SHA-256 of the unique ID; its hex form is the "t" field that goes with "g" in an upload.
	 */
	public static byte[] generateHash(String uniqueId) throws UnsupportedEncodingException {
		try {
			return AESimpleSHA.SHABase(uniqueId, "SHA-256");
		} catch (java.security.NoSuchAlgorithmException e) {
			TitanLog.e("Titan::generateHash()", "NoSuchAlgorithmException: " + e.getMessage());
			return null;
		}
	}

	public static String left(String s, int n) {
		return s.substring(0, Math.min(n, s.length()));
	}

	/**
	 * Appends the current time in the layout chosen by format 0 to 3 (TIMESTAMP_FORMATS); formats 1
	 * and 3 are in UTC.
	 */
	public static void getCurrentDateTime(StringBuilder out, int format) {
		int fmt = (format < 0 || format > 3) ? 0 : format;
		SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMATS[fmt], Locale.US);
		if (fmt == 1 || fmt == 3) {
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		out.append(sdf.format(new Date()));
	}
}
