/*
 * Buffers analytics events on an Android device and uploads them to a configured URL. Callers
 * construct it with the upload URL and call Init. They then set paths and application fields, and
 * call enableDB and openDBVer2 to move logging from a plain text file into an SQLite table. Until
 * openDBVer2 confirms a table, every log call and every unique-id call falls back to the files at
 * m_sEventLogPath and m_sPidFilePath. Events are wrapped with common fields, optionally encrypted
 * and Base64-encoded, and inserted as rows, and the read methods reverse that transform.
 * UploadData posts a batch through postHttp, which builds an HTTPS client from a BKS keystore and
 * a password file for every request.
 */
package com.dallenia.titan.android;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class EventManager {
	/**
	 * Result holder filled by postHttp. The status is the server's HTTP code. It is 0 when execute
	 * produced no response and -1 when an exception reached postHttp's outer handlers. The body
	 * holds the server's text or a short label naming the exception.
	 */
	class SMHttpResponse {
		public String m_response = "";
		public int m_statusCode = 0;
		public Map<String, String> m_dataMap = new HashMap<String, String>();

		public SMHttpResponse() {}
	}

	public final String EVENTS_LOG_FILE_NAME = "events.log";
	public final String PID_FILE_NAME = "pid.dat";

	/**
	 * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
	 */
	public final int DEFAULT_EVENT_INTERVAL = 60 * 60 * 1000;

	/**
	 * Set by Init and cleared by Close. While it is false, the path, version, application,
	 * certificate-file and timestamp setters return failure and leave their fields alone, and
	 * countRows returns -1.
	 */
	private boolean m_initialized = false;
	private boolean m_logVerbose = false;
	/**
	 * Shared error record. LoadDataToSend, LoadLogFile, ReadEvents and ReadRows replace it with a
	 * new object. The other methods clear it or set it in place. It is also handed to Titan's
	 * encrypt and decrypt helpers, so read it right after the call you care about.
	 */
	private TitanLastError m_lastError = new TitanLastError();
	
	// ** encrypt/sqlite stuff **
	private boolean m_isTableCreated = false;
	/**
	 * Handle opened by openDBVer2 and released by Close. dropEventTable, countRows, deleteRows and
	 * vacuumDatabase check it for null and also check m_isOpenDB before running SQL.
	 */
	private SQLiteDatabase m_sqliteDB = null;
	/**
	 * True only after openDBVer2 has read isOpen() from the handle. Close resets it.
	 */
	private boolean m_isOpenDB = false;
	/**
	 * Set by enableDB. openDBVer2 does nothing while it is false, so the instance then stays in
	 * file mode.
	 */
	private boolean m_useDB = false;
	/**
	 * When this is ENCRYPT_NONE, the String LogEvent overloads skip the encrypt-and-Base64 step.
	 * LoadDataToSend, ReadEvents and decodeMesg then also skip decoding. encryptDB is the only
	 * method here that changes it after construction.
	 */
	private e_PIIEncrypt m_encryptionType4DB;
	/**
	 * Key used by the encrypt and decrypt calls. A null key set through encryptDB also forces the
	 * type to ENCRYPT_NONE.
	 */
	private byte[] m_encryptionKey4DB;
	/**
	 * Database file path, derived by enableDB from the event log path. getDatabaseSize measures
	 * this file.
	 */
	private String m_logPath4DB;
	/**
	 * Schema version stamped by createTables and by upgradeDbVersionIfNeeded. A database reporting
	 * any other value is rebuilt with the event_type column.
	 */
	public static final int			EVENT_DB_TARGET_VERSION = 2;
	/**
	 * Table name used in the CREATE and migration statements. The constructor also copies it into
	 * m_eventLogTableName for the queries.
	 */
	public static final String		EVENTS_LOG_TABLE_NAME = "eventlogs";
	private String m_eventLogTableName;
	private String m_pidTableName;
	/**
	 * Format selector passed to Titan.getCurrentDateTime when events are wrapped. SetTimestampFmt
	 * accepts only 0 through 3.
	 */
	private int m_timestampFmtType;
	
	// application
	private int m_logVersion;
	/**
	 * Written as the third element of every wrapped event.
	 */
	private String m_applicationId;
	public final String DEFAULT_APPLICATION_VERSION = "";
	/**
	 * Sent as the "v" field of uploads and written as the fourth element of wrapped events.
	 */
	private String m_applicationVersion;
	
	// Parameters
	private HttpURLConnection m_webClient = null;
	/**
	 * Cached device id. The empty string means "not loaded yet", which makes GetUniqueId run
	 * InitUniqueId.
	 */
	private String m_sUniqueId = "";
	
	/**
	 * Set to true while a LogEvent call prepares and writes its row or file line, and reset before
	 * the method returns. This includes the early return on an encryption failure.
	 */
	private boolean m_logBusyMutex = false;
	/**
	 * Upload endpoint given to the constructor. UploadData posts every batch here.
	 */
	private String m_sAnalyticsUrl;
	private String m_sVersion;
	private String m_sLastEvent;
	
	/**
	 * File written by the LogEvent overloads while no table exists. enableDB also derives the
	 * database path from it, so set this before calling enableDB.
	 */
	private String m_sEventLogPath = "";
	/**
	 * File holding the unique id while no table exists. SaveUniqueIdToFile deletes and rewrites it
	 * on each save.
	 */
	private String m_sPidFilePath = "";
	private String m_sApplicationId = "";
	private int    m_nLogVersion = 0;
	/**
	 * BKS keystore file that getClient loads for the https scheme.
	 */
	private String m_sCertificateFile;
	/**
	 * Text file whose entire content becomes the keystore password in getClient. Any trailing
	 * newline is included, because nothing trims it.
	 */
	private String m_sCertificateCredFile;
	
	// output from sending data
	private String m_lastResponse;
	private String m_lastResponseHeader;

	// **************************
	// Constants 
	// **************************
	enum RequestType {
		/**
		 * postHttp treats only GetRequestType specially. Every other value, including
		 * InvalidRequestType and MultiPartFormPostRequestType, is sent as a form-encoded POST.
		 */
		InvalidRequestType(-1),
		GetRequestType(0),
		PostRequestType(1),
		MultiPartFormPostRequestType(2),
		;

		/**
		 * Numeric code exposed through getValue. postHttp compares the enum constants themselves,
		 * not these numbers.
		 */
		private int value;
		public int getValue() { return value; }
		RequestType(int value) {
			this.value = value;
		}
	}
	
	
	// **************************
	// **************************
	public class EventData {
		/**
		 * Holds one event in two forms: the clear JSON text and the Base64 text as stored.
		 * ReadEvents fills both forms when encryption is on. LogEvent(String, JSONStringer,
		 * EventData) fills only the clear form.
		 */
		private String m_eventClear;
		private String m_eventEnc;
		
		/**
		 * Both forms start empty. A record read with encryption off therefore keeps an empty
		 * encrypted form.
		 */
		public EventData() {
			this.m_eventClear = "";
			this.m_eventEnc = "";
		}
		
		public EventData(String eventClear, String eventEnc) {
			this.m_eventClear = eventClear;
			this.m_eventEnc = eventEnc;
		}
		

		public String getClear() { return m_eventClear; }
		public String getEnc() { return m_eventEnc; }
		public void setClear(String data) { this.m_eventClear = data; }
		public void setEnc(String data) { this.m_eventEnc = data; }
		
		
	}	// EventData
	
	
	// **************************
	//
	// PUBLIC INTERFACE
	//
	// **************************

	
	// ------------------------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------------------------
	public EventManager(String analyticsUrl) {
		// Puts every string field to empty, turns encryption off and selects the default table
		// names. No file or database is touched here, and Init must still run before the guarded
		// setters accept values.
		m_isTableCreated = false;
		m_encryptionType4DB = e_PIIEncrypt.ENCRYPT_NONE;
		m_encryptionKey4DB = null;
		m_logPath4DB = "";
		m_eventLogTableName = EVENTS_LOG_TABLE_NAME;
		// PID table name, used by createTables, LoadUniqueIdFromFile and SaveUniqueIdToFile.
		m_pidTableName = "pidsave";

		m_timestampFmtType = 0;
		m_logVersion = 0;
		m_applicationId = "";
		m_applicationVersion = "";
		m_webClient = null; 

		m_sUniqueId = "";
		m_logBusyMutex = false;
		m_sEventLogPath = "";
		m_sPidFilePath = "";
		m_sApplicationId = "";
		m_nLogVersion = 0;
		// The URL is stored as given. It is only checked when HttpPost or HttpGet parses it inside
		// postHttp.
		m_sAnalyticsUrl = analyticsUrl;
		m_sVersion = "";
		m_sLastEvent = "";
		
		m_sCertificateFile = "";
		m_sCertificateCredFile = "";
		
		m_lastResponse = "";
		m_lastResponseHeader = "";
		
		
	}	// Constructor

	
	// ------------------------------------------------------------------------------------------
	// Init
	// ------------------------------------------------------------------------------------------
	public titan_error Init(boolean logVerbose) {
		// Always returns success. It only records the verbose flag and marks the instance
		// initialized, which the guarded setters and countRows require.
		titan_error response = titan_error.titan_error_success;

		m_logVerbose = logVerbose;
		
		m_initialized = true;
		
		return response;	
	}	// Init()

	
	// ------------------------------------------------------------------------------------------
	// Close
	// ------------------------------------------------------------------------------------------
	public void Close() {
		if ( m_logVerbose )
			TitanLog.v("EventManager::Close()", "+   Begin   initialized[" + m_initialized + "]  dbOpen[" + m_isOpenDB + "]");
		
		// The flag drops before the database is closed, so the guarded setters fail after Close
		// whatever happens below.
		m_initialized = false;

		// Only a handle that openDBVer2 marked open is closed here. m_isTableCreated is left as it
		// was.
		if ( m_isOpenDB ) {
			if ( m_logVerbose )
				TitanLog.v("EventManager::Close()", "    Closing DB");
			
			// CLOSE here
			m_sqliteDB.close();
			// Resetting both the flag and the handle makes openDBVer2 reopen the file on its next
			// call. It also makes the null checks elsewhere report "not initialized".
			m_isOpenDB = false;
			m_sqliteDB = null;
			
		}	// close DB

		if ( m_logVerbose )
			TitanLog.v("EventManager::Close()", "-   End");
		
	}	// Close()

	
	// ------------------------------------------------------------------------------------------
	// EnableLogVerbose
	// ------------------------------------------------------------------------------------------
	public void EnableLogVerbose(boolean enable) {
		m_logVerbose = enable;
		
	}	// EnableLogVerbose()

	
	// ------------------------------------------------------------------------------------------
	// Sets the location of the certificate credentials file (i.e. file path to the password).
	//
	// Param		credFilePath: The full path to the certificate credentials file (including the file name).
	// Returns		None.
	// ------------------------------------------------------------------------------------------
	public void SetCertificateCredentialsFile(String credFilePath) {
		// Unlike the other path setters, this one works before Init. A null path is stored as the
		// empty string, so the field is never null.
		if (credFilePath == null) {
			this.m_sCertificateCredFile = "";
		}
		else {
			this.m_sCertificateCredFile = credFilePath;
		}
		
		
	}	// SetCertificateCredentialsFile()

	
	// ------------------------------------------------------------------------------------------
	// Gets the certificate credentials file name (i.e. file path to the password).
	//
	// Param		None.
	// Returns		The full path to the certificate credentials file (including the file name).
	// ------------------------------------------------------------------------------------------
	public String GetCertificateCredentialsFile() {
		return this.m_sCertificateCredFile;
		
	}	// GetCertificateCredentialsFile()

	
	// ------------------------------------------------------------------------------------------
	// IsInitialized
	// ------------------------------------------------------------------------------------------
	public boolean IsInitialized() {
		return m_initialized;
	}	// IsInitialized()

	
	// ------------------------------------------------------------------------------------------
	// GetTitanUrl
	// ------------------------------------------------------------------------------------------
	public String GetTitanUrl() {
		return m_sAnalyticsUrl;
	}	// GetTitanUrl()

	
	// ------------------------------------------------------------------------------------------
	// GetLastError
	// ------------------------------------------------------------------------------------------
	public TitanLastError GetLastError() {
		return m_lastError;
	}	// GetLastError()

	
	// ------------------------------------------------------------------------------------------
	// GetLastResponseSize
	// ------------------------------------------------------------------------------------------
	public int GetLastResponseSize() {
		// Counts the chars of the last upload body as a Java string, not its bytes on the wire.
		return m_lastResponse.length();
	}	// GetLastResponseSize()


	// ------------------------------------------------------------------------------------------
	// GetLastResponse
	// ------------------------------------------------------------------------------------------
	public String GetLastResponse() {
		return m_lastResponse;
	}	// GetLastResponse()


	// ------------------------------------------------------------------------------------------
	// GetLastResponseHeaderSize
	// ------------------------------------------------------------------------------------------
	public int GetLastResponseHeaderSize() {
		return m_lastResponseHeader.length();
	}	// GetLastResponseHeaderSize()


	// ------------------------------------------------------------------------------------------
	// GetLastResponseHeader
	// ------------------------------------------------------------------------------------------
	public String GetLastResponseHeader() {
		return m_lastResponseHeader;
		
	}	// GetLastResponseHeader()


	// ------------------------------------------------------------------------------------------
	// SetEventLogFilePath
	// ------------------------------------------------------------------------------------------
	public titan_error SetEventLogFilePath(String data) {
		titan_error response = titan_error.titan_error_success;

		// Before Init the call fails and keeps the old path. The file's existence is only checked
		// later, when LogEvent writes to it.
		if(!IsInitialized()) {
			response = titan_error.titan_error_failed;
		} else {
			// enableDB builds the database path from this value, so the order of the two calls
			// matters.
			m_sEventLogPath = data;
		}
		return response;
	}	// SetEventLogFilePath()


	// ------------------------------------------------------------------------------------------
	// SetPidFilePath
	// ------------------------------------------------------------------------------------------
	public titan_error SetPidFilePath(String data) {
		titan_error response = titan_error.titan_error_success;

		if(!IsInitialized()) {
			response = titan_error.titan_error_failed;
		} else {
			m_sPidFilePath = data;
		}
		return response;
	}	// SetPidFilePath()

	
	// ------------------------------------------------------------------------------------------
	// SetLogVersion
	// ------------------------------------------------------------------------------------------
	public titan_error SetLogVersion(int data) {
		titan_error response = titan_error.titan_error_success;

		if(!IsInitialized()) {
			response = titan_error.titan_error_failed;
		} else {
			// AddCommonEventFields writes this value as the first element of every wrapped event.
			m_logVersion = data;
		}
		return response;
	}	// SetLogVersion()

	// ------------------------------------------------------------------------------------------
	// GetLogVersion
	// ------------------------------------------------------------------------------------------
	public int GetLogVersion() {
		return this.m_logVersion;
		
	}	// GetLogVersion()

	
	// ------------------------------------------------------------------------------------------
	// SetApplicationId
	// ------------------------------------------------------------------------------------------
	public titan_error SetApplicationId(String data) {
		titan_error response = titan_error.titan_error_success;

		if(!IsInitialized()) {
			response = titan_error.titan_error_failed;
		} else {
			// Read by GetApplicationID when AddCommonEventFields builds a wrapped event.
			m_applicationId = data;
		}
		return response;
	}	// SetApplicationId()


	// ------------------------------------------------------------------------------------------
	// GetApplicationID
	// ------------------------------------------------------------------------------------------
	public String GetApplicationID() {
		return m_applicationId;
		
	}	// GetApplicationID()

	// ------------------------------------------------------------------------------------------
	// queueFileForDownload
	//
	// This method sends a GET request to the specified 'url' and appends the server's
	// response to 'sbResponse'.
	//
	// Param		url: The URL that the request should be sent to.
	// Param		filePath: Not used.
	// Param		callback: Not used.
	// Param		itemId: Not used.
	// Param		sbResponse: The string builder instance to copy the response from the server.
	// Returns		true if the request succeeded with status 200; otherwise, false.
	// ------------------------------------------------------------------------------------------
	public boolean queueFileForDownload(String url, String filePath, IProgressCallback callback, String itemId, StringBuilder sbResponse) {
		boolean bPostSucceeded = true;
		Map<String, String> dataMap = null;

		if ( m_logVerbose )
			TitanLog.v("EventManager::queueFileForDownload()", "+   Start   url[" + url + "]");

		// dataMap is null, so postHttp builds an empty form that a GET never carries. Any
		// parameters must already be in the URL.
		SMHttpResponse resp = execRequest(url, RequestType.GetRequestType, dataMap);
		
		// Any code other than 200 is a failure. This includes 0 when no response arrived and -1
		// when postHttp caught an exception. sbResponse is then left untouched.
		if (resp.m_statusCode != HttpURLConnection.HTTP_OK) {
			bPostSucceeded = false;
			m_lastError.setError(titan_error.titan_error_failed, "EventManager::queueFileForDownload(): ExecRequest() Failed: statusCode = " + resp.m_statusCode);
			TitanLog.e("EventManager::queueFileForDownload()", "execRequest() Failed: statusCode = " + resp.m_statusCode);
		}
		else {
			if ( m_logVerbose )
				TitanLog.w("EventManager::queueFileForDownload()", "Resp = [" + resp.m_response + "]");

			// Appends rather than replaces, so a reused builder gathers the bodies of several
			// calls.
			sbResponse.append(resp.m_response);
		}

		if ( m_logVerbose )
			TitanLog.v("EventManager::queueFileForDownload()", "-   End  Success = " + bPostSucceeded);

		return bPostSucceeded;
	}	// queueFileForDownload()
	
	
	// ------------------------------------------------------------------------------------------
	// getClient
	//
	// This method returns the default-configured HTTP client used by the EventManager to 
	// communicate with the configured 'upload' URL.
	//
	// Param		None.
	// Returns		An instance of the HTTP client; null, if any errors occur creating the instance.
	// ------------------------------------------------------------------------------------------
	public DefaultHttpClient getClient() {
		// Shared by the connection manager and the client: HTTP/1.1 with UTF-8 as the content
		// charset.
		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");

		// Disable "Expect: 100-continue"
		params.setBooleanParameter("http.protocol.expect-continue", false);
		
		KeyStore trusted;
		try {
			// An unavailable BKS keystore type ends the method with null. The keystore and
			// password steps below also return null on failure, so callers get either a null
			// client or a fully registered one.
			trusted = KeyStore.getInstance("BKS");
		} catch (KeyStoreException e) {
			TitanLog.e("EventManager::getClient()", "KeyStoreException: " + e.getLocalizedMessage());
			return null;
			
		}
		
		if ( m_logVerbose)
			TitanLog.w("EventManager::getClient()", "Cert File: " + m_sCertificateFile);
		
		// Convert certificate credentials file into a char[] to be used be KeyStore.load(), below...
		char[] certificatePasswordBytes = null;
		
		FileReader credFileReader = null;

		// Load password from certificate credentials file, read as text
		try {
			// The password file is read as text in the platform default charset and concatenated
			// without trimming.
			credFileReader = new FileReader(new File(this.m_sCertificateCredFile));
			
			char[] tmpBytes = new char[4096];
			int ndx = 0;
			StringBuilder sb = new StringBuilder();
			
			// read fills at most 4096 chars and returns -1 at end of file. ndx is the count
			// actually filled, so only that slice is appended. For example, a 10-char file yields
			// one 10-char slice and then -1.
			while ((ndx = credFileReader.read(tmpBytes)) != -1) {
				String s = new String(tmpBytes, 0, ndx);
				
				sb.append(s);
			}
			certificatePasswordBytes = sb.toString().toCharArray();
			
		}	// try
		catch (FileNotFoundException ex) {
			TitanLog.e("EventManager::getClient(): Exception creating File", "FileNotFoundException: " + ex.getLocalizedMessage());
			return null;
		}
		catch (Exception eex) {
			TitanLog.e("EventManager::getClient(): Exception creating FileReader/File", "Exception: " + eex.getLocalizedMessage());
			return null;
		}
		finally {
			// The finally block runs before any of the early returns above complete, so the reader
			// is closed on both success and failure.
			try {
				if (credFileReader != null) {
					credFileReader.close();
				}
			}
			catch (Exception ex) {
				TitanLog.e("EventManager::getClient(): Exception closing FileReader", ex.getLocalizedMessage());
			}
			
		}
				
		
		// ------------------------------------------
		// Create KeyStore using password and certificate files
		// ------------------------------------------

		// Check for certificate file and load it
		FileInputStream instream = null;

		// A missing or unopenable keystore file returns null before load is attempted.
		try { instream = new FileInputStream(new File(m_sCertificateFile)); }
		catch (FileNotFoundException ex) {
			TitanLog.e("EventManager::getClient(): Exception creating File", "FileNotFoundException: " + ex.getLocalizedMessage());
			return null;
		}
		catch (Exception ex) {
			TitanLog.e("EventManager::getClient(): Exception creating FileInputStream/File", "Exception: " + ex.getLocalizedMessage());
			return null;		
		}
		
		
		try {
			// Unlocks the keystore with the whole password-file content. A wrong password or a
			// damaged file raises IOException here, and the method returns null.
			trusted.load(instream, certificatePasswordBytes);
		} catch (NoSuchAlgorithmException e) {
			TitanLog.e("EventManager::getClient(): Exception KeyStore.load()", "NoSuchAlgorithmException: " + e.getLocalizedMessage());
			return null;
		} catch (CertificateException e) {
			TitanLog.e("EventManager::getClient(): Exception KeyStore.load()", "CertificateException: " + e.getLocalizedMessage());
			return null;
		} catch (IOException e) {
			TitanLog.e("EventManager::getClient(): Exception KeyStore.load()", "IOException: " + e.getLocalizedMessage());
			return null;
		} finally {
			// The stream is closed whether load succeeded or not, and any error from close is
			// ignored.
			try { instream.close(); } catch (Exception e) {}
		}
	
		

		// ------------------------------------------
		// Create SSLSocketFactory
		// ------------------------------------------
		SchemeRegistry registry = new SchemeRegistry();
		
		// Plain HTTP on port 80 uses the stock socket factory. Only https on 443 goes through the
		// keystore-backed factory.
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// Register for port 443 
			
		SSLSocketFactory sslFactory = null;
		
		try {
			// The loaded keystore is the set of certificates the server's chain is checked
			// against.
			sslFactory = new SSLSocketFactory(trusted);
		} catch (KeyManagementException e) {
			TitanLog.e("EventManager::getClient(): Exception creating SSLSocketFactory", "KeyManagementException: " + e.getLocalizedMessage());
		} catch (UnrecoverableKeyException e) {
			TitanLog.e("EventManager::getClient(): Exception creating SSLSocketFactory", "UnrecoverableKeyException: " + e.getLocalizedMessage());
		} catch (NoSuchAlgorithmException e) {
			TitanLog.e("EventManager::getClient(): Exception creating SSLSocketFactory", "NoSuchAlgorithmException: " + e.getLocalizedMessage());
		} catch (KeyStoreException e) {
			TitanLog.e("EventManager::getClient(): Exception creating SSLSocketFactory", "KeyStoreException: " + e.getLocalizedMessage());
		}
		
		// Host names are matched with the library's browser-compatible rules, which let a wildcard
		// certificate cover nested subdomains.
		sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		
		registry.register(new Scheme("https", sslFactory, 443));
		
		// A thread-safe connection manager lets this client be shared across threads. postHttp
		// still creates a new client for every request, rereading both files each time.
		ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(params, registry);
		return new DefaultHttpClient(mgr, params);
	}

	
	// ------------------------------------------------------------------------------------------
	// SetApplicationVersion
	// ------------------------------------------------------------------------------------------
	public titan_error SetApplicationVersion(String data) {
		titan_error response = titan_error.titan_error_success;

		if(!IsInitialized()) {
			response = titan_error.titan_error_failed;
		} else {
			// Sent as the "v" field by UploadData and written as the fourth element of wrapped
			// events.
			m_applicationVersion = data;
		}
		return response;
	}	// SetApplicationVersion()

	
	// ------------------------------------------------------------------------------------------
	// GetApplicationVersion
	// ------------------------------------------------------------------------------------------
	public String GetApplicationVersion() {
		return m_applicationVersion;
		
	}	// GetApplicationVersion()


	// ------------------------------------------------------------------------------------------
	// SetCertificateFile
	// ------------------------------------------------------------------------------------------
	public titan_error SetCertificateFile(String data) {
		titan_error response = titan_error.titan_error_success;

		if(!IsInitialized()) {
			response = titan_error.titan_error_failed;
		} else {
			m_sCertificateFile = data;
		}
		return response;
	}	// SetCertificateFile()


	
	// ------------------------------------------------------------------------------------------
	// SetTimestampFmt
	// ------------------------------------------------------------------------------------------
	public titan_error SetTimestampFmt(int format) {
		titan_error response = titan_error.titan_error_success;

		if(!IsInitialized()) {
			response = titan_error.titan_error_failed;
		} else {
			// Only 0 through 3 are accepted. For example, 4 returns failure and the format keeps
			// its previous value, which is 0 after construction.
			if ( format < 0 || format > 3 )
				response = titan_error.titan_error_failed;
			else
				m_timestampFmtType = format;
		}
		return response;
	}	// SetTimestampFmt()


	// ------------------------------------------------------------------------------------------
	// GetTimestampFmt
	// ------------------------------------------------------------------------------------------
	public int GetTimestampFmt() {
		return this.m_timestampFmtType;
		
	}	// GetTimestampFmt()


	// ------------------------------------------------------------------------------------------
	// AddCommonEventFields
	// ------------------------------------------------------------------------------------------
	public JSONStringer AddCommonEventFields(JSONStringer event) throws JSONException {
		// The caller must already have opened a JSON array. Five positional values follow: log
		// version, timestamp, application id, application version and unique id. The LogEvent
		// wrapper then adds the code and object, giving [logVersion, timestamp, appId, appVersion,
		// uniqueId, code, {...}].
		event.value(GetLogVersion());

		StringBuilder sCurrentDateTime = new StringBuilder();
		// The builder is filled in the format chosen through SetTimestampFmt.
		Titan.getCurrentDateTime(sCurrentDateTime, this.m_timestampFmtType);
		event.value(sCurrentDateTime.toString());

		event.value(GetApplicationID());
		event.value(GetApplicationVersion());
		// On first use GetUniqueId may load the id, or create one and persist it, so wrapping an
		// event can touch the pid file or the pid table.
		event.value(GetUniqueId());
		
		return event;
		
	}	// AddCommonEventFields()
	

	// ------------------------------------------------------------------------------------------
	// getDB
	// ------------------------------------------------------------------------------------------
	public SQLiteDatabase getDB() {
		return m_sqliteDB;
		
	}	// getDB()
	

	// ------------------------------------------------------------------------------------------
	// isEnabledDB
	// ------------------------------------------------------------------------------------------
	public boolean isEnabledDB() {
		return m_useDB;
		
	}	// isEnabledDB()
	

	// ------------------------------------------------------------------------------------------
	// getEncryptionType4DB
	// ------------------------------------------------------------------------------------------
	public e_PIIEncrypt getEncryptionType4DB() {
		return m_encryptionType4DB;
		
	}	// getEncryptionType4DB()
	

	// ------------------------------------------------------------------------------------------
	// getEncryptionKey4DB
	// ------------------------------------------------------------------------------------------
	public byte[] getEncryptionKey4DB() {
		return m_encryptionKey4DB;
		
	}	// getEncryptionKey4DB()
	

	// ------------------------------------------------------------------------------------------
	// getLogFilePath4DB
	// ------------------------------------------------------------------------------------------
	public String getLogFilePath4DB() {
		return m_logPath4DB;
		
	}	// getLogFilePath4DB()
	

	// ------------------------------------------------------------------------------------------
	// isOpenDB
	// ------------------------------------------------------------------------------------------
	public boolean isOpenDB() {
		return m_isOpenDB;
		
	}	// isOpenDB()

		
	// ------------------------------------------------------------------------------------------
	// isTableCreated4DB
	// ------------------------------------------------------------------------------------------
	public boolean isTableCreated4DB() {
		return m_isTableCreated;
		
	}	// isTableCreated4DB()
	

	// ------------------------------------------------------------------------------------------
	// getLogTableName4DB
	// ------------------------------------------------------------------------------------------
	public String getLogTableName4DB() {
		return m_eventLogTableName;
		
	}	// getLogTableName4DB()
	

	// ------------------------------------------------------------------------------------------
	// enableDB
	// ------------------------------------------------------------------------------------------
	public void enableDB() {
		// Derives the database file from the event log path. For example, "/data/x/events.log"
		// becomes "/data/x/events.log.db". Called before SetEventLogFilePath, this yields just
		// ".db".
		m_logPath4DB = m_sEventLogPath + ".db";
		// Only sets the switch. openDBVer2 must still be called to open the file and create the
		// tables.
		m_useDB = true;
		
	}	// enableDB()
	

	// ------------------------------------------------------------------------------------------
	// encryptDB
	// ------------------------------------------------------------------------------------------
	public void encryptDB(byte[] key, e_PIIEncrypt encType) {
		if ( m_logVerbose )
			TitanLog.v("EventManager::encryptDB()", "+   Start  m_useDB[" + m_useDB + "]  encType[" + encType  + "]");
		// Any type other than the two AES modes, ENCRYPT_NONE included, is replaced below with the
		// ECB default. Only a null key turns encryption off.
		m_encryptionType4DB = encType;
		// To disable, pass a null key
		if ( m_encryptionType4DB == e_PIIEncrypt.ENCRYPT_AES_CBC  ||  m_encryptionType4DB == e_PIIEncrypt.ENCRYPT_AES_ECB  ) {
			// OK
		}
		else 
			m_encryptionType4DB = e_PIIEncrypt.ENCRYPT_AES_ECB;	// Default
		
		// The array is kept by reference, so later changes the caller makes to it affect
		// encryption. Rows already stored keep the form they were written in, while the read
		// methods always use the current settings.
		m_encryptionKey4DB = key;
		if ( m_encryptionKey4DB == null ) {
			TitanLog.w("EventManager::encryptDB()", "Key set to null, disabling encryption");
			m_encryptionType4DB = e_PIIEncrypt.ENCRYPT_NONE;
			
		}
		
		if ( m_logVerbose ) {
			TitanLog.w("EventManager::encryptDB()", "**   m_encryptionType4DB["  + m_encryptionType4DB  + "]");
			// Only the key's length reaches the log, never its bytes.
			String keyStr = "null";
			if ( m_encryptionKey4DB != null )
				keyStr = "<" + m_encryptionKey4DB.length + " bytes>";
				
			TitanLog.w("EventManager::encryptDB()", "**   m_encryptionKey4DB["  + keyStr  + "]");
			
		}

	}	// encryptDB()
	

	// ------------------------------------------------------------------------------------------
	// openExtDB
	// ------------------------------------------------------------------------------------------
	private SQLiteDatabase openExtDB(String dbPath, int flags) {
		if ( m_logVerbose )
			TitanLog.v("EventManager::openExtDB", "+   Start   dbPath[" + dbPath + "]");
		// isDBOpen only feeds the closing log line. Callers test the returned handle themselves.
		boolean isDBOpen = false;
		SQLiteDatabase sqlDB = null;
		File file = new File(dbPath);
		
		// A missing file returns null without calling SQLite.
		if ( file.exists() ) {
			try {
				// Only open an existing DB file
				sqlDB = SQLiteDatabase.openDatabase(dbPath, null, flags);
				isDBOpen = sqlDB.isOpen();

			}
			catch (SQLException e) {
				// sqlDB is assigned only by a successful open, so a failed open also returns null.
				TitanLog.e("EventManager::openExtDB", "Failed to open database [" + dbPath + "]");

			}
			
		}
		else {
			TitanLog.e("EventManager::openExtDB", "File does not exist! [" + dbPath + "]");
			
		}

		if ( m_logVerbose ) 
			TitanLog.v("EventManager::openExtDB", "-   End   dbOpen[" + isDBOpen + "]");
		
		return sqlDB;
		
	}	// openExtDB()
	

	// ------------------------------------------------------------------------------------------
	// LogEvent
	// Write event out to database or file
	// ------------------------------------------------------------------------------------------
	public boolean LogEvent(int eventCode, JSONStringer eventObj) {
		// Stores the JSON text exactly as given. Unlike the String overloads, it adds no common
		// fields and does no encryption.
		boolean response = true;
		
		String sLogData;
		File targetLogFile;
		if(eventObj == null) {
			return false;
		}
		if ( m_logVerbose )
			TitanLog.v("EventManager::LogEvent(int)", "+   Start   eventCode = " + eventCode);

		// store text as-is
		sLogData = eventObj.toString();
		
		m_logBusyMutex = true;

		// In file mode the log file must already exist and be writable. Otherwise the call returns
		// false without writing.
		if ( m_isTableCreated == false ) {
			// DB not created for some reason, write to File
			targetLogFile = new File(m_sEventLogPath);
			if(!targetLogFile.exists()) {
				response = false;
			} else if(!targetLogFile.canWrite()) {
				response = false;
			} else {
				response = Titan.writeTextFile(targetLogFile, sLogData);
			}
		}
		else { 
			// DB created
			String queryI = "insert into " + m_eventLogTableName + " values (null, ?, ?);";
			
	    	if ( m_logVerbose )
	    		TitanLog.v("EventManager::LogEvent", "**  Insert into " + m_eventLogTableName);
	      	
	        try {
	        	// The bound values fill event_type and mesg, and the null lets SQLite assign the
	        	// autoincrement id. The code is stored as text, so 42 becomes "42".
	        	m_sqliteDB.execSQL(queryI, new Object[] { Integer.toString(eventCode), String.valueOf(sLogData) });
			}
	        catch (SQLException e) {
	        	response = false;
	          	TitanLog.e("EventManager::LogEvent", "SQLException: " + e.getMessage());
			}
	        catch (Exception e) {
	        	response = false;
	          	TitanLog.e("EventManager::LogEvent", "Exception: " + e.getMessage());
			}
		}
		m_logBusyMutex = false;
		
		return response;
		
	}	// LogEvent(int)

	
	// ------------------------------------------------------------------------------------------
	// LogEvent
	// Write event out to database or file
	// ------------------------------------------------------------------------------------------
	public boolean LogEvent(String eventCode, JSONStringer eventObj, EventData eventData) {
		boolean response = true;
		if(eventObj == null) {
			return false;
		}
		if ( m_logVerbose )
			TitanLog.v("EventManager::LogEvent(str,stringer)", "+   Start   eventCode = " + eventCode);

		// add title and timestamp
		JSONStringer event = new JSONStringer();
		try {
			// Re-parsing embeds the caller's object as a nested JSON value rather than a quoted
			// string. Text that is not a JSON object throws JSONException and returns false before
			// anything is written.
			JSONObject obj = new JSONObject(new JSONTokener(eventObj.toString()));
			event.array();
			event = AddCommonEventFields(event); 
			
			// The event code follows the five common fields, and the parsed object is the last
			// element of the array.
			event.value(eventCode);
			event.value(obj);
			event.endArray();
		}
		catch (JSONException e) {
			TitanLog.e("EventManager::LogEvent(str,stringer) JSONException", "" + e.getLocalizedMessage());
			return false;
		}

		// eventData receives the clear wrapped text before encryption and before the write, so the
		// caller holds it even if the write then fails.
		String sLogData = event.toString();
		if ( eventData != null )
			eventData.setClear(sLogData);
		
		if ( m_logVerbose )
			TitanLog.w("EventManager::LogEvent(str,stringer)", "**  NewEvent = " + sLogData);
		
		m_logBusyMutex = true;

		// PII: encrypt if available
		if ( m_encryptionType4DB != e_PIIEncrypt.ENCRYPT_NONE ) {
			// The cipher bytes are Base64-encoded with DEFAULT flags, which break lines every 76
			// chars. That text is what reaches the table or the file.
			try {
				// Encrypt into encData
				byte[] encData = Titan.encryptString(sLogData, m_encryptionKey4DB, m_encryptionType4DB, m_lastError );
				// And Encode as Base64 string
				sLogData = Base64.encodeToString(encData,  Base64.DEFAULT);
				
				if (m_logVerbose)
					TitanLog.v("EventManager::LogEvent(str,stringer)", "base64Text[" + sLogData.length() + "][" + sLogData + "]");
				
			} catch (Exception e) {
				TitanLog.e("EventManager::LogEvent(str,stringer)", "**  Exception encoding data: " + e.getLocalizedMessage());
				// This early return bypasses the reset at the end of the method, so the busy flag
				// is cleared here.
				m_logBusyMutex = false;
				return false;
			}	// encrypt data
			
		}	// add encryption
		
		
		// Without a table the same encoded text goes to the log file, so the file holds encrypted
		// lines whenever encryption is on.
		if ( m_isTableCreated == false ) {
			// DB not created for some reason, write to File
			TitanLog.e("EventManager::LogEvent(str,stringer)", "**  Table [" + m_eventLogTableName + "] NOT created, try log file");
			File targetLogFile = new File(m_sEventLogPath);
			if(!targetLogFile.exists()) {
				response = false;
			} else if(!targetLogFile.canWrite()) {
				response = false;
			} else {
				response = Titan.writeTextFile(targetLogFile, sLogData);
			}
		}
		else { 
			// DB created
			String queryI = "insert into " + m_eventLogTableName + " values (null, ?, ?);";

			// A null handle returns false with a log line, without running the insert.
			if ( m_sqliteDB != null ) {
				if ( m_logVerbose )
					TitanLog.v("EventManager::LogEvent(str,stringer)", "**  Insert into [" + m_eventLogTableName + "]");

				try {
					m_sqliteDB.execSQL(queryI, new Object[] { String.valueOf(eventCode), String.valueOf(sLogData) });
				}
				catch (SQLException e) {
					response = false;
					TitanLog.e("EventManager::LogEvent(str,stringer)", "SQLException: " + e.getMessage());
				}
				catch (Exception e) {
					response = false;
					TitanLog.e("EventManager::LogEvent(str,stringer)", "Exception: " + e.getMessage());
				}

			}
			else {
				response = false;
				TitanLog.e("EventManager::LogEvent(str,stringer)", "DB is null!");
			}
		}
		m_logBusyMutex = false;
		
		return response;
		
	}	// LogEvent(str)

	
	// ------------------------------------------------------------------------------------------
	// LogEvent
	// Write event out to database or file
	// ------------------------------------------------------------------------------------------
	public boolean LogEvent(String eventCode, String eventData) {
		// Stores the given text as is, with no JSON parsing or common fields. It then applies the
		// same encrypt-and-encode step and the same table-or-file choice as the JSONStringer
		// overload. A null eventCode is stored as the text "null" by String.valueOf.
		boolean response = true;
		if(eventData == null) {
			return false;
		}
		if ( m_logVerbose )
			TitanLog.v("EventManager::LogEvent(str,str)", "+   Start   eventCode = " + eventCode);

		String sLogData = eventData;
		
		if ( m_logVerbose )
			TitanLog.w("EventManager::LogEvent(str,str)", "**  NewEvent = " + sLogData);
		
		m_logBusyMutex = true;

		// PII: encrypt if available
		if ( m_encryptionType4DB != e_PIIEncrypt.ENCRYPT_NONE ) {
			try {
				// Encrypt into encData
				byte[] encData = Titan.encryptString(sLogData, m_encryptionKey4DB, m_encryptionType4DB, m_lastError );
				// And Encode as Base64 string
				sLogData = Base64.encodeToString(encData,  Base64.DEFAULT);
				
				if (m_logVerbose)
					TitanLog.v("EventManager::LogEvent(str,str)", "base64Text[" + sLogData.length() + "][" + sLogData + "]");
				
			} catch (Exception e) {
				TitanLog.e("EventManager::LogEvent(str,str)", "**  Exception encoding data: " + e.getLocalizedMessage());
				m_logBusyMutex = false;
				return false;
			}	// encrypt data
			
		}	// add encryption
		
		
		if ( m_isTableCreated == false ) {
			// DB not created for some reason, write to File
			TitanLog.e("EventManager::LogEvent(str,str)", "**  Table [" + m_eventLogTableName + "] NOT created, try log file");
			File targetLogFile = new File(m_sEventLogPath);
			if(!targetLogFile.exists()) {
				response = false;
			} else if(!targetLogFile.canWrite()) {
				response = false;
			} else {
				response = Titan.writeTextFile(targetLogFile, sLogData);
			}
		}
		else { 
			// DB created
			String queryI = "insert into " + m_eventLogTableName + " values (null, ?, ?);";

			if ( m_sqliteDB != null ) {
				if ( m_logVerbose )
					TitanLog.v("EventManager::LogEvent(str,str)", "**  Insert into [" + m_eventLogTableName + "]");

				try {
					m_sqliteDB.execSQL(queryI, new Object[] { String.valueOf(eventCode), String.valueOf(sLogData) });
				}
				catch (SQLException e) {
					response = false;
					TitanLog.e("EventManager::LogEvent(str,str)", "SQLException: " + e.getMessage());
				}
				catch (Exception e) {
					response = false;
					TitanLog.e("EventManager::LogEvent(str,str)", "Exception: " + e.getMessage());
				}

			}
			else {
				response = false;
				TitanLog.e("EventManager::LogEvent(str,str)", "DB is null!");
			}
		}
		m_logBusyMutex = false;
		
		return response;
		
	}	// LogEvent(str,str)

	
	// ------------------------------------------------------------------------------------------
	// LogEventTest
	// Test only: returns resulting overall event set as string
	// ------------------------------------------------------------------------------------------
	public String LogEventTest(String eventCode, JSONStringer eventObj, boolean addWrapper) {
		// Returns the text the wrapping step would produce, without storing, encrypting or
		// touching the busy flag. Null input returns null.
		if(eventObj == null) {
			return null;
		}
		if ( m_logVerbose )
			TitanLog.v("EventManager::LogEventTest(str-Stringer)", "+   Start   eventCode = " + eventCode);

		String sLogData = eventObj.toString();
		
		if ( m_logVerbose )
			TitanLog.w("EventManager::LogEvent(str,Stringer)", "**  NewEvent = " + sLogData);
		
		// Wraps only when asked to and when the text starts with '{'. An array or any other text
		// comes back unchanged.
		if ( addWrapper && sLogData.charAt(0) == '{' ) {

		// add title and timestamp
			JSONStringer event = new JSONStringer();
			try {
				JSONObject obj = new JSONObject(new JSONTokener(eventObj.toString()));
				event.array();
				event = AddCommonEventFields(event); 
				
				event.value(eventCode);
				event.value(obj);
				event.endArray();
			}
			catch (JSONException e) {
				TitanLog.e("EventManager::LogEventTest(str,Stringer) JSONException", "" + e.getLocalizedMessage());
			}
			
			sLogData = event.toString();
			
			if ( m_logVerbose )
				TitanLog.w("EventManager::LogEventTest(str-Stringer)", "**  Mod NewEvent = " + sLogData);

		}	// wrap JSON object
		
		e_PIIEncrypt encType = e_PIIEncrypt.ENCRYPT_NONE;
		
		return sLogData;
		
	}	// LogEventTest()

	
	// ------------------------------------------------------------------------------------------
	// LoadDataToSend
	// Loads the data from the DB for sending over the network
	// ------------------------------------------------------------------------------------------
	public String LoadDataToSend() {
		// Returns null when no table exists, when the handle is missing or closed, or after a
		// caught SQL error. Otherwise it returns the stored events as text, one line each.
		String response = null;
		
		// The shared error object is replaced here. A reference obtained earlier from GetLastError
		// will not see errors set later.
		m_lastError = new TitanLastError(titan_error.titan_error_success, "");
		
		if ( m_logVerbose ) TitanLog.v("EventManager::LoadDataToSend", "+   Start  m_isTableCreated = " + m_isTableCreated);
		if ( m_isTableCreated ) {
			
			if ( m_sqliteDB == null ) {
				m_lastError.setError(titan_error.titan_error_function_not_supported, "Database is not initialized");
				return null;
			}
			if ( m_isOpenDB == false ) {
				m_lastError.setError(titan_error.titan_error_function_not_supported, "Database is not Open");
				return null;
			}

			m_lastError.clear();

			// select from DB
			String sql = "SELECT mesg FROM " + m_eventLogTableName ;
			
			Cursor cursor;
		    boolean bContinue = true, ok = true;
		    int nRecordCount;
		    String finalData = "";
			String finalPostData = "";
			
			try {
				// Only mesg is selected, in SQLite's default row order. The cursor therefore has
				// one column, and the inner loop runs once per row.
				cursor = m_sqliteDB.rawQuery(sql, null);
				bContinue  = cursor.moveToFirst();
				// An empty table still returns "" rather than null: the column count is 1,
				// moveToFirst returned false, and the loop never runs.
				if(cursor.getCount() <= 0) {
					TitanLog.w("EventManager::LoadDataToSend", "**  query[" + sql + "]  count[" + cursor.getCount() + "]  bContinue[" + bContinue + "]");
				}
				ok = true;
				if( cursor.getColumnCount() <= 0) {
					ok = false;
				} else {
					int cols;
					nRecordCount = 0;

	    			String postData;
					String data;
					
					// One output line per record
					while(bContinue) {
						finalPostData = "";
						cols = cursor.getColumnCount();
	
						if ( m_logVerbose ) TitanLog.v("EventManager::LoadDataToSend", "**  records[" + cursor.getCount() + "]  curRec[" + nRecordCount + "]  cols[" + cols + "]");
						for ( int ix = 0; ix < cols; ix++ ) {
	    					postData = cursor.getString(0);

	    					if ( m_logVerbose ) 
		    					TitanLog.w("EventManager::LoadDataToSend", "col0[" + postData + "]");
	    					
	    					// PII: we have the base64 text stored in DB.  Decode from base64,
	    					// then decrypt back to clear text 
	    					if ( m_encryptionType4DB != e_PIIEncrypt.ENCRYPT_NONE ) {
	    						// Stored text is Base64-decoded and then decrypted with the
	    						// current key. If either step throws, the stored text is kept and
	    						// joined as it is.
	    						try {
	    							// decode first
	    							byte cipherText[] = Base64.decode(postData, Base64.DEFAULT);
	    							postData = Titan.decryptString(cipherText, m_encryptionKey4DB, m_encryptionType4DB, m_lastError);
	    	    		    		
	    						} catch (Exception e) {
	    							TitanLog.e("EventManager::LoadDataToSend", "**  Exception decoding data: " + e.getLocalizedMessage());
	    						}
	    						
	    					}	// decrypt data
	    					
							data = postData;

							// The comma only matters with more than one column. With the single
							// mesg column, each record contributes its text alone.
							if ( ix > 0 ) finalPostData += ", ";
							finalPostData += data;
						}	// for ix

						// Records are joined with newlines and no trailing one. For example,
						// events a, b and c give "a\nb\nc".
						if ( nRecordCount > 0 ) finalData += "\n";
						finalData += finalPostData;
						
						if ( m_logVerbose ) {
							TitanLog.v("EventManager::LoadDataToSend", "**  record[" + nRecordCount + "][" + finalPostData + "]");
							TitanLog.v("EventManager::LoadDataToSend", "**  finalData[" + finalData + "]");
						}
						
						nRecordCount += 1;
						bContinue = cursor.moveToNext();
					} // while
					
					response = finalData;
				}
			
    			// This only triggers for a result with no columns. In that case response stays
    			// null.
    			if ( ok == false ) {
    				TitanLog.e("EventManager::LoadDataToSend", "DB invalid, wrong col count [" + cursor.getColumnCount() + "]");
    			}
				
		        cursor.close();
			}
		    catch (CursorIndexOutOfBoundsException e) {
		    	TitanLog.e("EventManager::LoadDataToSend", "CursorIndexOutOfBoundsException: " + e.getMessage());
			}
		    catch (SQLException e) {
				TitanLog.e("EventManager::LoadDataToSend", "SQLException: " + e.getMessage());
			}
		}
		
		return response;
		
	}	// LoadDataToSend()
	

	// ------------------------------------------------------------------------------------------
	// LoadLogFile
	// Read a local DB file
	// Decrypt if requested.
	// Return all events
	// ------------------------------------------------------------------------------------------
	public String LoadLogFile(String logFile, byte[] key, e_PIIEncrypt encType, boolean decode) {
		// Reads the events of another database file, opened read-only, using the caller's key and
		// type instead of this instance's settings. It returns null when this instance has no
		// table, and "" when the file cannot be opened. It returns null with an error set when the
		// file has no rows, and otherwise the rows joined by newlines.
		String response = null;
		
		m_lastError = new TitanLastError(titan_error.titan_error_success, "");
		
		if ( m_logVerbose ) TitanLog.v("EventManager::LoadLogFile", "+   Start  m_isTableCreated = " + m_isTableCreated);
		// The gate is this instance's own table flag, so openDBVer2 must have succeeded here even
		// though a different file is read.
		if ( m_isTableCreated ) {
			SQLiteDatabase sqlDB = null;
            int flags = SQLiteDatabase.OPEN_READONLY;
            sqlDB = openExtDB(logFile, flags);
			
			if ( sqlDB == null ) {
				m_lastError.setError(titan_error.titan_error_function_not_supported, "Database is not initialized");
				response = "";
				
			}
			else if ( sqlDB.isOpen() == false ) {
				m_lastError.setError(titan_error.titan_error_function_not_supported, "Database is not Open");
				response = "";
				
			}
			else {
				m_lastError.clear();

				// select from DB
				String sql = "SELECT mesg FROM " + m_eventLogTableName ;
				
				Cursor cursor = null;
			    boolean bContinue = true, ok = true;
			    int nRecordCount;
			    String finalData = "";
				String finalPostData = "";
				
				try {
					// The other file must contain a table with this instance's event table name
					// and a mesg column. Otherwise the SQLException is recorded and null returned.
					cursor = sqlDB.rawQuery(sql, null);
					bContinue  = cursor.moveToFirst();
					if(cursor.getCount() > 0) {
						ok = true;
						if( cursor.getColumnCount() <= 0) {
							ok = false;
							
						} else {
							int cols;
							nRecordCount = 0;
		
			    			String postData;
							String data;
							
							// One output line per record
							while(bContinue) {
								finalPostData = "";
								cols = cursor.getColumnCount();
			
								for ( int ix = 0; ix < cols; ix++ ) {
			    					postData = cursor.getString(0);
	
			    					// PII: we have the base64 text stored in DB.  Decode from base64,
			    					// then decrypt back to clear text 
			    					if ( decode ) {
			    						// decode controls both steps. false returns the stored
			    						// Base64 text unchanged, and true decodes and decrypts it
			    						// with key and encType, keeping the stored text if either
			    						// step throws.
			    						try {
			    							// decode first
			    							byte cipherText[] = Base64.decode(postData, Base64.DEFAULT);
			    							postData = Titan.decryptString(cipherText, key, encType, m_lastError);
			    	    		    		
			    						} catch (Exception e) {
			    							TitanLog.e("EventManager::LoadLogFile", "**  Exception decoding data: " + e.getLocalizedMessage());
			    						}
			    						
			    					}	// decrypt data
			    					
									data = postData;
		
									if ( ix > 0 ) finalPostData += ", ";
									finalPostData += data;
								}	// for ix
		
								if ( nRecordCount > 0 ) finalData += "\n";
								finalData += finalPostData;
								
								nRecordCount += 1;
								bContinue = cursor.moveToNext();
							} // while
							
							response = finalData;
						}
					
		    			if ( ok == false ) {
		    				TitanLog.e("EventManager::LoadLogFile", "DB invalid, wrong col count [" + cursor.getColumnCount() + "]");
		    				m_lastError.setError(titan_error.titan_error_failed, "DB invalid, wrong col count [" + cursor.getColumnCount() + "]");
		    			}
					}
					else {
						TitanLog.w("EventManager::LoadLogFile", "**  query[" + sql + "]  count[" + cursor.getCount() + "]  bContinue[" + bContinue + "]");
	    				m_lastError.setError(titan_error.titan_error_failed, "No Events in Log");
					}
				}
			    catch (CursorIndexOutOfBoundsException e) {
			    	TitanLog.e("EventManager::LoadLogFile", "CursorIndexOutOfBoundsException: " + e.getMessage());
		    		m_lastError.setError(titan_error.titan_error_failed, "CursorIndexOutOfBoundsException: " + e.getMessage());
			    	
				}
			    catch (SQLException e) {
					TitanLog.e("EventManager::LoadLogFile", "SQLException: " + e.getMessage());
		    		m_lastError.setError(titan_error.titan_error_failed, "SQLException: " + e.getMessage());
					
				}
			    finally {
		    		// This handle is local and never stored, so the cursor and the database are
		    		// closed on every path.
		    		if ( cursor != null )
		    			cursor.close();
		    		if ( sqlDB.isOpen() )
		    			sqlDB.close();
				}

			}	// sqldb open
			
		}	// is created
		
		return response;
	
	}	// LoadLogFile()
	
	
	// ------------------------------------------------------------------------------------------
	// ReadEvents
	// Returns each event with its stored (base64) text and its decrypted clear text.
	// ------------------------------------------------------------------------------------------
	public EventData[] ReadEvents() {
		// Returns one EventData per row, in query order. An empty table gives a zero-length array.
		// Null is returned when there is no table, when the handle is missing or closed, or after
		// a caught SQL error.
		EventData response[] = null;
		
		m_lastError = new TitanLastError(titan_error.titan_error_success, "");
		
		if ( m_logVerbose ) TitanLog.v("EventManager::ReadEvents", "+   Start  m_isTableCreated = " + m_isTableCreated);
		if ( m_isTableCreated ) {
			
			if ( m_sqliteDB == null ) {
				m_lastError.setError(titan_error.titan_error_function_not_supported, "Database is not initialized");
				return null;
			}
			if ( m_isOpenDB == false ) {
				m_lastError.setError(titan_error.titan_error_function_not_supported, "Database is not Open");
				return null;
			}

			m_lastError.clear();

			// select from DB
			String sql = "SELECT mesg FROM " + m_eventLogTableName ;
			
			Cursor cursor;
		    boolean bContinue = true, ok = true;
		    int nRecordCount;
			String finalPostData = "";
			
			try {
				cursor = m_sqliteDB.rawQuery(sql, null);
				bContinue  = cursor.moveToFirst();
				if(cursor.getCount() <= 0) {
					TitanLog.w("EventManager::ReadEvents", "**  query[" + sql + "]  count[" + cursor.getCount() + "]  bContinue[" + bContinue + "]");
				}
				ok = true;
				if( cursor.getColumnCount() <= 0) {
					ok = false;
				} else {
					int cols;
					nRecordCount = 0;

					// Sized from getCount, which equals the number of cursor steps taken below, so
					// each row fills exactly one slot.
					response = new EventData[cursor.getCount()];

	    			String postData;
					String data;
					while(bContinue) {
						finalPostData = "";
						cols = cursor.getColumnCount();
	
						response[nRecordCount] = new EventData();
						
						if ( m_logVerbose ) TitanLog.v("EventManager::ReadEvents", "**  records[" + cursor.getCount() + "]  curRec[" + nRecordCount + "]  cols[" + cols + "]");

						for ( int ix = 0; ix < cols; ix++ ) {
	    					postData = cursor.getString(0);

	    					if ( m_logVerbose ) 
		    					TitanLog.w("EventManager::ReadEvents", "**  m_encryptionType4DB[" + m_encryptionType4DB + "]");
	    					
	    					// PII: we have the base64 text stored in DB.  Decode from base64,
	    					// then decrypt back to clear text 
	    					if ( m_encryptionType4DB != e_PIIEncrypt.ENCRYPT_NONE ) {
	    						try {
	    	    					if ( m_logVerbose ) 
	    		    					TitanLog.w("EventManager::ReadEvents", "**  before decode postData: [" + postData + "]");
	    							
	    							// set base64 returned to caller
	    							response[nRecordCount].setEnc(postData);
	    							
	    							// decode first, for return
	    							byte cipherText[] = Base64.decode(postData, Base64.DEFAULT);
	    							postData = Titan.decryptString(cipherText, m_encryptionKey4DB, m_encryptionType4DB, m_lastError);
	    	    		    		
	    						} catch (Exception e) {
	    							TitanLog.e("EventManager::ReadEvents", "**  Exception decoding data: " + e.getLocalizedMessage());
	    						}
	    						
	    					}	// decrypt data
	    					
							data = postData;

							finalPostData += data;
						}	// for ix

						// With encryption off, the stored text itself becomes the clear form and
						// getEnc stays empty.
						response[nRecordCount].setClear(finalPostData);
							
						if ( m_logVerbose ) 
							TitanLog.v("EventManager::ReadEvents", "**  record[" + nRecordCount + "][" + finalPostData + "]");
						
						nRecordCount += 1;
						bContinue = cursor.moveToNext();
					} // while
					
				}
			
    			if ( ok == false ) {
    				TitanLog.e("EventManager::ReadEvents", "DB invalid, wrong col count [" + cursor.getColumnCount() + "]");
    			}
				
		        cursor.close();
			}
		    catch (CursorIndexOutOfBoundsException e) {
		    	TitanLog.e("EventManager::ReadEvents", "CursorIndexOutOfBoundsException: " + e.getMessage());
			}
		    catch (SQLException e) {
				TitanLog.e("EventManager::ReadEvents", "SQLException: " + e.getMessage());
			}
		}
		
		return response;
		
	}	// ReadEvents()
	
	
	// ------------------------------------------------------------------------------------------
	// GetPendingEventCount
	// 
	// Returns the count of events pending in the buffer for uploading
	// ------------------------------------------------------------------------------------------
	public int GetPendingEventCount() {
		
		// Counts only table rows, so it returns -1 under the same conditions as countRows. Events
		// written to the fallback file are not counted.
		return countRows();
		
	}	// GetPendingEventCount()
	

	// ------------------------------------------------------------------------------------------
	// dropEventTable
	// Deletes all rows of the event table
	// ------------------------------------------------------------------------------------------
	public boolean dropEventTable() {
		// New rows keep receiving ids above the highest one ever used, because DELETE leaves the
		// AUTOINCREMENT sequence in place.
		boolean response = true;
		
		// Clearing first means a successful call leaves no stale error behind.
		m_lastError.clear();
			
		if(m_sqliteDB == null) {
			TitanLog.e("EventManager::dropEventTable", "Database is not initialized");
			m_lastError.setError(titan_error.titan_error_function_not_supported, "Database is not initialized");
			return false;
		}
		if(m_isOpenDB == false) {
			TitanLog.e("EventManager::dropEventTable", "Database is not Open");
			m_lastError.setError(titan_error.titan_error_function_not_supported, "Database is not Open");
			return false;
		}

		// Delete from table
		String dropTable =  "DELETE FROM " + m_eventLogTableName;
		
	    try {
	 	    m_sqliteDB.execSQL(dropTable);
		}
	    catch (SQLException e) {
			TitanLog.e("EventManager::dropEventTable", "DELETE FROM TABLE SQLException: " + e.getLocalizedMessage());
			m_lastError.setError(titan_error.titan_error_failed,  "SQLException: [" + dropTable + "]" + "[" + e.toString() + "]");
			response = false;
		}

		return response;
		
	}	// dropEventTable()
	

	// ------------------------------------------------------------------------------------------
	// countRows
	// ------------------------------------------------------------------------------------------
	public int countRows() {
		// Returns -1 before Init, without a handle, with a closed database, or on SQL failure.
		// Otherwise it returns the row count, so 0 means an open but empty table.
		int response = -1;
		
		if(IsInitialized() == false) {
			m_lastError.setError(titan_error.titan_error_function_not_supported, "EventManager not initialized");
			return -1;
		}
		if(m_sqliteDB == null) {
			m_lastError.setError(titan_error.titan_error_function_not_supported, "Database name is not initialized");
			return -1;
		}
		if(m_isOpenDB == false) {
			m_lastError.setError(titan_error.titan_error_function_not_supported, "Database is not Open");
			return -1;
		}
			
		m_lastError.clear();
		String sql = "SELECT count(*) FROM " + m_eventLogTableName ;
		Cursor cursor;
		
		int nRecordCount;
		try
		{
			cursor = m_sqliteDB.rawQuery(sql, null);
			// count(*) always yields exactly one row, so moveToFirst succeeds and column 0 holds
			// the count.
			cursor.moveToFirst();
			nRecordCount = cursor.getInt(0);
			response = nRecordCount;
			cursor.close();
		}
		catch (SQLException e) {
			TitanLog.e("EventManager::CountRows", "SELECT Failed");
			m_lastError.setError(titan_error.titan_error_failed, "Exception: CountRows SELECT Failed: [" + sql + "]" + "[" + e.toString() + "]");
			return -1;

		}

		return response;
		
	}	// countRows()

	
	// ------------------------------------------------------------------------------------------
	// LoadUniqueIdFromFile
	// ------------------------------------------------------------------------------------------
	public boolean LoadUniqueIdFromFile() {
		boolean response = true;

		if ( m_logVerbose ) {
			TitanLog.v("EventManager::LoadUniqueIdFromFile", "+   Begin  path:  [" + m_sPidFilePath + "]");
			TitanLog.v("EventManager::LoadUniqueIdFromFile", "+          table: [" + m_pidTableName + "]");
		}

		// Storage follows the same switch as logging: the pid file while no table exists, and the
		// pid table once openDBVer2 has set the flag.
		if ( m_isTableCreated == false ) {
			// 
			// File loading
			// 
			TitanLog.v("EventManager::LoadUniqueIdFromFile", "** Table not created, loading from file,  m_isTableCreated[" + m_isTableCreated + "]");

			// The constructor's empty path is not null, so it reaches the existence check below
			// and fails there.
			if(m_sPidFilePath == null) {
				response = false;
				TitanLog.e("EventManager::LoadUniqueIdFromFile", "File path is null");
			}
			else {
				File targetPidFile = new File(m_sPidFilePath);
				if(targetPidFile.exists() == false) {
					response = false;
					TitanLog.e("EventManager::LoadUniqueIdFromFile", "File does not exist: [" + m_sPidFilePath + "]");
				}
				else {
					// A null result marks failure, and that leads InitUniqueId to generate and
					// save a new id.
					m_sUniqueId = Titan.readTextFile(targetPidFile, "UTF-8");
					if ( m_sUniqueId == null ) {
						response = false;
						TitanLog.e("EventManager::LoadUniqueIdFromFile", "readTextFile() Failed");
					}
					else {
						TitanLog.v("EventManager::LoadUniqueIdFromFile", "readTextFile() Success=" + m_sUniqueId);
					}
				}
			}
		 
		}
		else {
			// 
			// Normal DB
			// 
			if ( m_logVerbose )
				TitanLog.v("EventManager::LoadUniqueIdFromFile", "** Table created, loading from DB,  m_isTableCreated[" + m_isTableCreated + "]");

			// A missing or closed handle returns false directly, which also sends InitUniqueId
			// down the generate-and-save path.
			if (m_sqliteDB == null)
				return false;	// DB not open!
			if ( m_sqliteDB.isOpen() == false ) {
				TitanLog.e("EventManager::LoadUniqueIdFromFile", "DB not open!");
				return false;	// DB not open!
			}
			
			// Rows come newest first by id. Because SaveUniqueIdToFile appends instead of
			// replacing, the most recently saved id wins.
			String query = "select pid from " + m_pidTableName + " order by id desc";
	        Cursor cursor;

			try {
				boolean querySuccess = true;
				cursor = m_sqliteDB.rawQuery(query, null);
				if (cursor == null) {
					response = false;
		        	TitanLog.e("EventManager::LoadUniqueIdFromFile", "rawQuery(" + query + ") Failed" + ", cursor null");
		        	querySuccess = false;
				}
				
				if (querySuccess) {
					// An empty pid table is reported as failure, so a fresh database gets a newly
					// generated id.
					if(cursor.getCount() <= 0) {
						response = false;
			      		TitanLog.e("EventManager::LoadUniqueIdFromFile", "PID not stored in DB!");
					}
					else {
			            int colCount = 0;

			            cursor.moveToFirst();
			            String pid = cursor.getString(colCount);
			        	m_sUniqueId = pid;

					}

				}
				
		        cursor.close();

		        
			}
		    catch (CursorIndexOutOfBoundsException e) {
				response = false;
				TitanLog.e("EventManager::LoadUniqueIdFromFile", "CursorIndexOutOfBoundsException: " + e.getMessage());
				
			}
		    catch (SQLException e) {
				response = false;
				TitanLog.e("EventManager::LoadUniqueIdFromFile", "SQLException: " + e.getMessage());
				
			}

		}	// Table exists
		
		
		if ( m_logVerbose ) TitanLog.v("EventManager::LoadUniqueIdFromFile", "-   End  success: " + response);
		return response;
		
	}	// LoadUniqueIdFromFile()

	
	// ------------------------------------------------------------------------------------------
	// SaveUniqueIdToFile
	// ------------------------------------------------------------------------------------------
	public boolean SaveUniqueIdToFile() {
		boolean response = false;

		if ( m_logVerbose ) TitanLog.v("EventManager::SaveUniqueIdToFile", "+   Begin  file: [" + m_sPidFilePath + "]");
		
		if ( m_isTableCreated == false ) {
			// 
			// File
			// 
			if ( m_logVerbose ) TitanLog.v("EventManager::SaveUniqueIdToFile", "* No Table, write to file: [" + m_sPidFilePath + "]");
			
			if(m_sPidFilePath == null) {
				response = false;
				TitanLog.e("EventManager::SaveUniqueIdToFile", "File path is null");
				
			} else {
				File targetPidFile = new File(m_sPidFilePath);
				// A directory at the path fails without deleting anything.
				if(targetPidFile.isDirectory()) {
					response = false;
					TitanLog.e("EventManager::SaveUniqueIdToFile", "File is Directory, cannot write!");
				}
				else {
					// The old file is removed before the write. If the delete fails the method
					// returns false at once, leaving the old id on disk and the new one unsaved.
					if(targetPidFile.exists()) {
						if(targetPidFile.delete() == false) {
							TitanLog.e("EventManager::SaveUniqueIdToFile", "File exists, delete failed: [" + m_sPidFilePath + "]");
							return false;
						} else {
							TitanLog.w("EventManager::SaveUniqueIdToFile", "File exists, deleted: [" + m_sPidFilePath + "]");
						}
					}
					
					File pidFile = new File(m_sPidFilePath);
					response = Titan.writeTextFile(pidFile, m_sUniqueId);
					if(response != true)
					{
						response = false;
						TitanLog.e("EventManager::SaveUniqueIdToFile", "Failed to write: [" + m_sPidFilePath + "]");
					}
				}
			}
		}	// not created
		else {
			// 
			// INSERT DB
			// 
			if ( m_logVerbose ) 
				TitanLog.v("EventManager::SaveUniqueIdToFile", "* Saving to Table: [" + m_pidTableName + "]");

			// Each save inserts a new row rather than updating one. LoadUniqueIdFromFile reads the
			// row with the highest id, so earlier ids stay in the table but are no longer used.
			String query = "insert into " + m_pidTableName + " values (null, ?);";
			
		    try {
		    	m_sqliteDB.execSQL(query, new Object[] { String.valueOf(m_sUniqueId) });
		    	response = true;
			}
		    catch (SQLException e) {
				response = false;
				TitanLog.e("EventManager::SaveUniqueIdToFile", "SQLException: " + e.getMessage());
				
			}
		    
		}
		
		if ( m_logVerbose )
			TitanLog.v("EventManager::SaveUniqueIdToFile", "-   End  success: " + response);
		
		return response;

	}	// SaveUniqueIdToFile()

	
	// ------------------------------------------------------------------------------------------
	// CreateNewUniqueId
	// ------------------------------------------------------------------------------------------
	public String CreateNewUniqueId() {
		if ( m_logVerbose ) TitanLog.v("EventManager::CreateNewUniqueId", "+   Calling Titan.generate_uuid()");
		// Only returns the generated value. InitUniqueId passes it to SetUniqueId, which hashes
		// and stores it.
		return Titan.generate_uuid();
	}	// CreateNewUniqueId()

	
	// ------------------------------------------------------------------------------------------
	// InitUniqueId
	// ------------------------------------------------------------------------------------------
	public void InitUniqueId() {
		boolean bSuccess = false;
		
		if ( m_logVerbose )
			TitanLog.v("EventManager::InitUniqueId()", "+   Start");
			
		// A loaded id is used exactly as stored. Only when loading fails is a new id generated,
		// hashed (doEncrypt is true) and saved.
		bSuccess = LoadUniqueIdFromFile();
		if(bSuccess == false) {
			TitanLog.w("EventManager::InitUniqueId", "LoadUniqueIdFromFile Failed!, Creating New Unique ID");
			String newUniqueID = CreateNewUniqueId();
			
			bSuccess = SetUniqueId(newUniqueID, true);
			if ( m_logVerbose )
				TitanLog.v("EventManager::InitUniqueId()", "-   End  SetUniqueId = " + bSuccess);

		}
		else if ( m_logVerbose )
			TitanLog.v("EventManager::InitUniqueId()", "-   End  LoadUniqueIdFromFile = " + bSuccess);
		
		return;
	
	}	// InitUniqueId()

	
	// ------------------------------------------------------------------------------------------
	// SetUniqueId
	// ------------------------------------------------------------------------------------------
	public boolean SetUniqueId(String id, boolean doEncrypt) {
		boolean response = true;
		
		if ( m_logVerbose ) TitanLog.v("EventManager::SetUniqueId()", "+   id[" + id + "] doEncrypt[" + doEncrypt + "]");

		// The cache is emptied first. After a hashing failure GetUniqueId therefore sees "" and
		// runs InitUniqueId again on its next call.
		m_sUniqueId = "";

		if (doEncrypt) {
			try {
				// With doEncrypt, the cached, saved and uploaded id is the AESimpleSHA.SHA1 result
				// of the input. The input itself is not kept.
				m_sUniqueId = AESimpleSHA.SHA1(id);
			} catch (NoSuchAlgorithmException e) {
				TitanLog.e("EventManager::SetUniqueId", "SHA1 NoSuchAlgorithmException: " + e.getMessage());
				response = false;
				m_lastError.setError(titan_error.titan_error_failed, "SetUniqueId() SHA1 NoSuchAlgorithmException: " + e.getMessage());
				return response;

			} catch (UnsupportedEncodingException e) {
				TitanLog.e("EventManager::SetUniqueId", "SHA1 UnsupportedEncodingException: " + e.getMessage());
				response = false;
				m_lastError.setError(titan_error.titan_error_failed, "SetUniqueId() SHA1 UnsupportedEncodingException: " + e.getMessage());
				return response;

			}
		}
		else
		{
		    m_sUniqueId = id;
		}

		// The new id stays cached even if saving fails. It is used for the rest of this instance's
		// life, but a later load will not find it.
		response = SaveUniqueIdToFile();
		if(response == false) {
			TitanLog.e("EventManager::SetUniqueId()", "SaveUniqueIdToFile() Failed!");
			m_lastError.setError(titan_error.titan_error_failed, "SetUniqueId() SaveUniqueIdToFile Failed: " +  m_lastError.getDesc());
		}
		
		return response;
		
	}	// SetUniqueId()

	// ------------------------------------------------------------------------------------------
	// GetUniqueId
	// ------------------------------------------------------------------------------------------
	public String GetUniqueId() {
		if ( m_logVerbose )
			TitanLog.v("EventManager::GetUniqueId()", "+   Begin  sUniqueId = " + this.m_sUniqueId);

		// Lazy load: the first call with an empty cache loads the id from the pid file or table,
		// or creates and saves one. Later calls return the cache.
		if(m_sUniqueId.equals("")) {
			// Not Loaded Yet
			TitanLog.v("EventManager::GetUniqueId()", "Calling InitUniqueId()");
			InitUniqueId();
		}

		return m_sUniqueId;
		
	}	// GetUniqueId()
	
	
	// ------------------------------------------------------------------------------------------
	// execRequest
	//
	// This method executes the request defined by the request type.
	//
	// Param		url: The URL that the request should be sent to.
	// Param		postRequestType: The type of request: GET or POST.
	// Param		postDataMap: The data that is to used when posting data to the server;
	// 				null, for all get requests.
	// Returns		The response from the HTTP request.
	// ------------------------------------------------------------------------------------------
	private SMHttpResponse execRequest(String url, RequestType postRequestType, Map<String, String> postDataMap) {
		if ( m_logVerbose )
			TitanLog.v("EventManager::execRequest()", "+   Start  url[" + url + "]");

		// Passes straight through to postHttp. The only addition is verbose logging of the URL.
		SMHttpResponse resp = postHttp(url, postRequestType, postDataMap);
		
		return resp;
		
	}	// execRequest()

	
	// ------------------------------------------------------------------------------------------
	// UploadData
	// formats post params and send off
	// ------------------------------------------------------------------------------------------
	public int UploadData(String logData) {
		
		// Verbose mode logs the batch length and at most its first 40 chars.
		if ( m_logVerbose ) {
			TitanLog.v("EventManager::UploadData()", "+   Begin  logData[" 
					+ logData.length() + "]["
					+ Titan.left(logData, Math.min(logData.length(), 40)) + "]");
					
		}
		String uniqueId = GetUniqueId();
		
	  	// send HASH
    	byte[] arHash = null;
    	try {
			// A hash failure is only logged. The upload goes on with "t" set to the empty string.
			arHash = Titan.generateHash(uniqueId);
		}
		catch (UnsupportedEncodingException e) {
			TitanLog.e("EventManager::UploadData()", "UnsupportedEncodingException: " + e.getLocalizedMessage());
	    }
    	
    	String strHash = "";
    	if (arHash != null)
	    	strHash = AESimpleSHA.convertToHex(arHash);

		// Form fields: "v" is the application version, "g" the unique id, "t" the hex of the hash
		// of that id, and "data" the batch. postHttp copies them in this fixed order and drops any
		// whose value is null.
		Map<String, String> postDataMap = new HashMap<String, String>();
	  	postDataMap.put("v", GetApplicationVersion());
	  	postDataMap.put("g", uniqueId);
	  	postDataMap.put("t", strHash);
	  	postDataMap.put("data", logData);
    	
		if ( m_logVerbose ) {
			TitanLog.w("EventManager::UploadData()", "Before execRequest  url[" + m_sAnalyticsUrl + "]");
		}
		SMHttpResponse resp = execRequest(m_sAnalyticsUrl, RequestType.PostRequestType, postDataMap);
		int statusCode = resp.m_statusCode;
		
		if ( m_logVerbose )
			TitanLog.w("EventManager::UploadData()", "After execRequest");

		// A non-200 code is recorded in the shared error but still returned. 0 means no response
		// was received, and -1 means postHttp caught an exception.
		if (statusCode != HttpURLConnection.HTTP_OK) {
			m_lastError.setError(titan_error.titan_error_failed, "EventManager::UploadData(): ExecRequest() Failed: statusCode = " + statusCode);
			TitanLog.e("EventManager::UploadData()", "execRequest() Failed: statusCode = " +  statusCode);
			
		}

		// The body is kept even on failure, so GetLastResponse shows the server's error text or
		// postHttp's exception label.
		m_lastResponse = resp.m_response;
		
		if ( m_logVerbose ) {
			TitanLog.v("EventManager::UploadData()", "-   End  iStatusCode[" + statusCode + "]");

		}

		return statusCode;
		
	}	// UploadData()	

	
	// ------------------------------------------------------------------------------------------
	// postHttp
	// Sends a GET or POST request to the given URL
	// ------------------------------------------------------------------------------------------
	public SMHttpResponse postHttp(String url, RequestType postRequestType, Map<String, String> postDataMap) {
		if ( m_logVerbose )
			TitanLog.v("EventManager::postHttp()", "+   Start  postRequestType = " + postRequestType);

		SMHttpResponse resp = new SMHttpResponse();
		
		// The status starts at 200 and is overwritten by the server's code. It becomes 0 when
		// execute yields no response and -1 when an exception reaches the outer handlers.
		resp.m_statusCode  = HttpURLConnection.HTTP_OK;
		resp.m_response = "";
		try  {
			String postURI = url;
		
	        // A new client is built per request, so the keystore and password files are read again
	        // on every call.
	        DefaultHttpClient httpclient = getClient();
			
	        HttpPost httppost = new HttpPost(postURI);
			// Both request objects are built from the URL, and only the one matching the request
			// type is executed.
			HttpGet httpget = new HttpGet(postURI);

	        List<NameValuePair> nameValuePairs;
	        // Only the four known keys are copied, in a fixed order, and any other key in the map
	        // is ignored. A null map gives an empty form.
	        if (postDataMap != null) {
		        int dataCount = postDataMap.size();
		        nameValuePairs = new ArrayList<NameValuePair>(dataCount + 1);
		        if (postDataMap.get("v") != null) {
		        	nameValuePairs.add(new BasicNameValuePair("v", postDataMap.get("v")));
		        }
		        if (postDataMap.get("g") != null) {
		        	nameValuePairs.add(new BasicNameValuePair("g", postDataMap.get("g")));
		        }
		        if (postDataMap.get("t") != null) {
		        	nameValuePairs.add(new BasicNameValuePair("t", postDataMap.get("t")));
		        }
		        if (postDataMap.get("data") != null) {
		        	nameValuePairs.add(new BasicNameValuePair("data", postDataMap.get("data")));
		        }
	        }
	        else {
		        nameValuePairs = new ArrayList<NameValuePair>(1);
	        }
	        // The form entity is built for every request but only attached to the POST.
	        UrlEncodedFormEntity urlEntity = new UrlEncodedFormEntity(nameValuePairs);
	        
	        if (postRequestType == RequestType.GetRequestType) {
		        httpget.addHeader(null);
		        httpget.addHeader("Accept", "*/*");
		        httpget.addHeader("Connection", "Keep-Alive");
		        httpget.addHeader("Cache-Control", "no-cache");
	        }
	        else {
		        urlEntity.setContentEncoding("UTF-8");
		        httppost.setEntity(urlEntity);
		        httppost.addHeader(null);
		        httppost.addHeader("Accept", "*/*");
		        httppost.addHeader("Connection", "Keep-Alive");
		        httppost.addHeader("Cache-Control", "no-cache");
	        }

	        
			if ( postRequestType != RequestType.GetRequestType ) {
				if( m_logVerbose ) {
					// In verbose mode the encoded form is read back out of the entity for logging.
					// The entity holds its bytes in memory, so it can still be sent afterwards.
					InputStream inputstream = urlEntity.getContent();
	
					ByteArrayOutputStream content = new ByteArrayOutputStream();
					byte[] sBuffer = new byte[512];
					int readBytes = 0;
					while ((readBytes = inputstream.read(sBuffer)) != -1) {
						content.write(sBuffer, 0, readBytes);
					}
	
					String dataAsString = new String(content.toByteArray());
					
					if ( m_logVerbose )
						TitanLog.v("EventManager::postHttp", "request: [" + dataAsString + "]");
				}
			}	// show request (vs get)
			
			HttpResponse response = null;
			
			// Errors thrown by execute are logged here and leave response null, which the branch
			// below turns into status 0. Errors while building the request or reading the body
			// reach the outer handlers and give -1.
			try {
				if (postRequestType == RequestType.GetRequestType) {
					response = httpclient.execute(httpget);
				}
				else {
					response = httpclient.execute(httppost);
				}
			} // post
			catch (ClientProtocolException e) {
				TitanLog.e("EventManager::postHttp() ClientProtocolException: ", "" + e.getMessage());
				
			}
			catch (IOException e) {
				TitanLog.e("EventManager::postHttp() IOException: ", "" + e.getMessage());
				
			}
			catch (NullPointerException e) {
				TitanLog.e("EventManager::postHttp() NullPointerException: ", "" + e.getMessage());
				
			}
			catch (Exception e) {
				TitanLog.e("EventManager::postHttp() Exception calling httpClient.execute():", "" + e.getMessage());
				if (e.getMessage() == null)
					e.printStackTrace();
				
			}
			
			// Response error is not an actual failure here
			if (response != null) {
				// Any HTTP status, 4xx and 5xx included, counts as a completed call here: the
				// shared error is cleared and the body is read.
				resp.m_statusCode = response.getStatusLine().getStatusCode();
				
				if ( m_logVerbose )
					TitanLog.v("EventManager::postHttp", "statusCode: [" + resp.m_statusCode + "]");
				
				// for log
				m_lastError.clear();

				// read response
				{
					// The body is read fully into memory in 512-byte chunks and decoded with the
					// platform default charset.
					InputStream inputstream = response.getEntity().getContent();
	
					ByteArrayOutputStream content = new ByteArrayOutputStream();
					byte[] sBuffer = new byte[512];
					int readBytes = 0;
					while ((readBytes = inputstream.read(sBuffer)) != -1) {
						content.write(sBuffer, 0, readBytes);
					}
					
					resp.m_response = new String(content.toByteArray());
					
					BufferedReader r = new BufferedReader(new InputStreamReader(inputstream));
					StringBuilder total = new StringBuilder();

			    	String line = null;
			    	while((line = r.readLine()) != null) {
			    		total.append(line);
			    	}
			    	
					if ( m_logVerbose )
						TitanLog.v("EventManager::postHttp", "response: [" + resp.m_response + "]");
					
			    } 	// read response
				
			}	// response
			else {
				TitanLog.e("EventManager::postHttp", "Failed to Execute post");
				
				// 0 separates a request that produced no response from one that hit an exception,
				// which gives -1.
				resp.m_statusCode = 0;
				resp.m_response = "Failed to Execute post";
				
			}
					
		} // try 
		catch (IllegalArgumentException e) {
			// HttpPost and HttpGet reject a malformed URL with IllegalArgumentException, which
			// lands here.
			m_lastError.setError(titan_error.titan_error_failed, "postHttp() IllegalArgumentException: " + e.getMessage());
	    	
			resp.m_statusCode = -1;
			resp.m_response = "IllegalArgumentException";
			TitanLog.e("EventManager::postHttp() IllegalArgumentException: ", e.getMessage());
					
		}
		catch (UnsupportedEncodingException e) {
			m_lastError.setError(titan_error.titan_error_failed, "postHttp() UnsupportedEncodingException: " + e.getMessage());
			
			resp.m_statusCode = -1;
			resp.m_response = "UnsupportedEncodingException";
	    	TitanLog.e("EventManager::postHttp() UnsupportedEncodingException: ", e.getMessage());

	    }
		catch (ClientProtocolException e) {
			m_lastError.setError(titan_error.titan_error_failed, "postHttp() ClientProtocolException: " + e.getMessage());
			
			resp.m_statusCode = -1;
			resp.m_response = "ClientProtocolException";
			TitanLog.e("EventManager::postHttp() ClientProtocolException: ", "" + e.getMessage());
			
		}
		catch (IOException e) {
			m_lastError.setError(titan_error.titan_error_failed, "postHttp() IOException: " + e.getMessage());
			
			resp.m_statusCode = -1;
			resp.m_response = "IOException";
			TitanLog.e("EventManager::postHttp() IOException: ", e.getMessage());
			
		}
		catch (NullPointerException e) {
			m_lastError.setError(titan_error.titan_error_failed, "postHttp() NullPointerException: " + e.getMessage());
			
			resp.m_statusCode = -1;
			resp.m_response = "NullPointerException";
			TitanLog.e("EventManager::postHttp() NullPointerException: ", "" + e.getMessage());
			
		}
		catch (Exception e) {
			m_lastError.setError(titan_error.titan_error_failed, "postHttp() Exception: " + e.getMessage());
			
			resp.m_statusCode = -1;
			resp.m_response = "Exception: " + e.getMessage();
			TitanLog.e("EventManager::postHttp", "Exception: " + e.getMessage());
			if (e.getMessage() == null)
				e.printStackTrace();
			
		}

		if ( m_logVerbose )
			TitanLog.v("EventManager::postHttp()", "-   End");
		
		return resp;
		
	}	// postHttp()


	// *********************************************************
	// 
	// ANALYSIS
	// 
	// *********************************************************
	
	
	// *********************************************************
	// EventRow 
	// *********************************************************
	public class EventRow  {
		
		/**
		 * Filled by ReadRows from SELECT * on the v2 table: column 0 goes to id, column 1 to
		 * eventType and column 2 to mesg.
		 */
		int id;
		String eventType;
		String mesg;
		int rowid;
	}	// EventRow
	
	
	// ------------------------------------------------------------------------------------------
	// getDatabaseSize
	// ------------------------------------------------------------------------------------------
	public long getDatabaseSize() {
		// Size in bytes of the database file. File.length gives 0 for a missing file, for instance
		// before enableDB has set the path.
		File file = new File(m_logPath4DB);
		return file.length();
		
	}	// getDatabaseSize()
	

	// ------------------------------------------------------------------------------------------
	// ReadRows
	// 
	// returns the first and last row of the log, skipping rows of type sExcludeEvent
	// ------------------------------------------------------------------------------------------
	public EventRow[] ReadRows(int nRowCountToRead, String sExcludeEvent) {
		EventRow[] response = null;
		EventRow firstRow = null, lastRow = null;
		m_lastError = new TitanLastError(titan_error.titan_error_success, "");

		if ( m_isTableCreated ) {

			if ( m_sqliteDB == null ) {
				m_lastError.setError(titan_error.titan_error_function_not_supported, "Database is not initialized");
				return null;
			}
			if ( m_isOpenDB == false ) {
				m_lastError.setError(titan_error.titan_error_function_not_supported, "Database is not Open");
				return null;
			}

			m_lastError.clear();

			// first and last
			String sql = "SELECT * FROM " + m_eventLogTableName 
					+ " WHERE event_type <> ?"
					+ " LIMIT " + nRowCountToRead;
		    try {
				// The limit is concatenated into the SQL, so 100 gives "... WHERE event_type <> ?
				// LIMIT 100", while the excluded type is bound. No ORDER BY is given, so SQLite
				// chooses the order. A null exclusion binds the text "null".
				Cursor cursor = m_sqliteDB.rawQuery(sql, new String[] { String.valueOf(sExcludeEvent) });
				
		    	TitanLog.w("EventManager::ReadRows", "sql[" + sql + "]" + "  count[" + cursor.getCount() + "]");
		    	
		    	if ( cursor.getCount() > 0 ) {
		    	
					int cols = cursor.getColumnCount();
					
					// Returns a two-slot array: slot 0 holds the first matching row and slot 1 the
					// last within the limit. With a single match, both slots hold separate objects
					// for that same row.
					if ( cols > 0 ) {
						// allocate first/last if possible
						response = new EventRow[2];
						
						// first row
						if (cursor.moveToFirst()) {
							firstRow = new EventRow();
							// Positions follow the v2 column order: 0 is id, 1 is event_type and 2
							// is mesg.
							firstRow.id = cursor.getInt(0);
							firstRow.eventType = cursor.getString(1);
							// decodeMesg returns "" when decoding fails, so a damaged row still
							// produces a row with empty text.
							firstRow.mesg = decodeMesg(cursor.getString(2));
							response[0] = firstRow;
						}
						// last row
						if ( cursor.moveToLast() ) {
							lastRow = new EventRow();
							lastRow.id = cursor.getInt(0);
							lastRow.eventType = cursor.getString(1);
							lastRow.mesg = decodeMesg(cursor.getString(2));
							response[1] = lastRow;
						}
					}				
					else {
						TitanLog.e("EventManager::ReadRows", "DB invalid, wrong col count [" + cursor.getColumnCount() + "]");
						return null;
					}
		    	}
		    	else {
		    		// An empty result is logged and returned as null, not as an array of nulls.
		    		TitanLog.e("EventManager::ReadRows", "cursor.getCount()=" + cursor.getCount());
		    		cursor.close();
					return null;
		    	}
				
		        cursor.close();
			}
		    catch (CursorIndexOutOfBoundsException e) {
		    	TitanLog.e("EventManager::ReadRows", "CursorIndexOutOfBoundsException: " + e.getMessage());
			}
		    catch (SQLException e) {
				TitanLog.e("EventManager::ReadRows", "SQLException: " + e.getMessage());
			}

		}	// Read first/last
		
		return response;
		
	}	// ReadRows()
	
	
	// ------------------------------------------------------------------------------------------
	// decodeMesg
	// Actual decoding here
	// For ReadRows
	// ------------------------------------------------------------------------------------------
	private String decodeMesg(String sMesg) {
		// Returns "" when Base64 decoding or decryption throws. LoadDataToSend instead keeps the
		// stored text in that case.
		String sOut = "";
		if( m_logVerbose )
			TitanLog.w("EventManager::decodeMesg", "**  m_encryptionType4DB[" + m_encryptionType4DB + "]");
		
		if ( m_encryptionType4DB != e_PIIEncrypt.ENCRYPT_NONE ) {
			try {
				// decode first, for return
				byte cipherText[] = Base64.decode(sMesg, Base64.DEFAULT);
				sOut = Titan.decryptString(cipherText, m_encryptionKey4DB, m_encryptionType4DB, m_lastError);
	    		
			} catch (Exception e) {
				TitanLog.e("EventManager::ReadRows", "**  Exception decoding data: " + e.getLocalizedMessage());
			}
			
		}	// decrypt data
		else {
    		sOut = sMesg;
		}
				
		
		return sOut;
		
	}	// decodeMesg()

	
	// ------------------------------------------------------------------------------------------
	// deleteRows
	// ------------------------------------------------------------------------------------------
	public boolean deleteRows(long lDeleteIdStart, long lDeleteIdEnd, String sExcludeEvent) {
		// Deletes rows whose id lies in the inclusive range and whose type differs from
		// sExcludeEvent. For example, start 10, end 20 and type "keep" remove rows 10 through 20
		// except those of type "keep". A null type binds the text "null".
		boolean response = true;
		
		TitanLog.i("EventManager::deleteRows", "deleteRows ++ nStartId=" + lDeleteIdStart + " nEndId=" + lDeleteIdEnd);
		
		m_lastError.clear();
			
		if(m_sqliteDB == null) {
			TitanLog.e("EventManager::deleteRows", "Database is not initialized");
			m_lastError.setError(titan_error.titan_error_function_not_supported, "Database is not initialized");
			return false;
		}
		if(m_isOpenDB == false) {
			TitanLog.e("EventManager::deleteRows", "Database is not Open");
			m_lastError.setError(titan_error.titan_error_function_not_supported, "Database is not Open");
			return false;
		}

		// Delete from table
		String dropTable =  "DELETE FROM " + m_eventLogTableName
				+ " WHERE id >= " + lDeleteIdStart
				+ " AND id <= " + lDeleteIdEnd
				+ " AND event_type <> ?";
		
	    try {
	    	TitanLog.i("EventManager::deleteRows", "sql[" + dropTable + "]");
	 	    // The bounds are longs formatted into the SQL, so they can only carry digits and a
	 	    // sign. Only the type is bound.
	 	    m_sqliteDB.execSQL(dropTable, new Object[] { String.valueOf(sExcludeEvent) });
		}
	    catch (SQLException e) {
			TitanLog.e("EventManager::deleteRows", "DELETE FROM TABLE SQLException: " + e.getLocalizedMessage());
			m_lastError.setError(titan_error.titan_error_failed,  "SQLException: [" + dropTable + "]" + "[" + e.toString() + "]");
			response = false;
		}

		return response;
		
	}	// deleteRows()

	
	// ------------------------------------------------------------------------------------------
	// countEvent
	// ------------------------------------------------------------------------------------------
	public int countEvent(long lDeleteIdStart, long lDeleteIdEnd, String sEvent) {
		// Counts rows of exactly type sEvent over the same inclusive id range deleteRows uses. It
		// returns -1 on SQL failure.
		int nOut = -1;
		
		TitanLog.i("EventManager::countDeletedRecordsEvent", "deleteRows ++ nStartId=" + lDeleteIdStart + " nEndId=" + lDeleteIdEnd);
		
		m_lastError.clear();
			
		// Count from table
		String sql =  "SELECT count(*) FROM " + m_eventLogTableName
				+ " WHERE id >= " + lDeleteIdStart
				+ " AND id <= " + lDeleteIdEnd
				+ " AND event_type = ?";
		
	    try {
			Cursor cursor = m_sqliteDB.rawQuery(sql, new String[] { String.valueOf(sEvent) });
			cursor.moveToFirst();
			nOut = cursor.getInt(0);

	        cursor.close();

		}
	    catch (SQLException e) {
			TitanLog.e("EventManager::CountRows", "SELECT Failed");
			m_lastError.setError(titan_error.titan_error_failed, "Exception: CountRows SELECT Failed: [" + sql + "]" + "[" + e.toString() + "]");
		}

		return nOut;
	
	}	// countEvent()
	

	// ------------------------------------------------------------------------------------------
	// vacuumDatabase
	// ------------------------------------------------------------------------------------------
	public boolean vacuumDatabase() {
		boolean response = true;
		
		TitanLog.i("EventManager::vacuumDatabase", "Enter");
		
		m_lastError.clear();
			
		if(m_sqliteDB == null) {
			TitanLog.e("EventManager::vacuumDatabase", "Database is not initialized");
			m_lastError.setError(titan_error.titan_error_function_not_supported, "Database is not initialized");
			return false;
		}
		if(m_isOpenDB == false) {
			TitanLog.e("EventManager::vacuumDatabase", "Database is not Open");
			m_lastError.setError(titan_error.titan_error_function_not_supported, "Database is not Open");
			return false;
		}

		String vacuum = "VACUUM";
		
	    try {
	 	    // VACUUM rebuilds the file to release space freed by deletes, so getDatabaseSize can
	 	    // shrink afterwards. SQLite refuses it while a transaction is open.
	 	    m_sqliteDB.execSQL(vacuum);
		}
	    catch (SQLException e) {
			TitanLog.e("EventManager::vacuumDatabase", "VACUUM: " + e.getLocalizedMessage());
			m_lastError.setError(titan_error.titan_error_failed,  "SQLException: [" + vacuum + "]" + "[" + e.toString() + "]");
			response = false;
		}

		return response;
		
	}	// vacuumDatabase()
	

	// *********************************************************
	//
	// DATABASE STUFF 
	// 
	// *********************************************************

	
	// ------------------------------------------------------------------------------------------
	// openDBVer2
	// Opens the DB and creates or upgrades the tables
	// ------------------------------------------------------------------------------------------
	public void openDBVer2() {
		
		boolean			bSucceeded = true;
		
		
		TitanLog.i("EventManager::openDBVer2", "+   Start   m_useDB[" + m_useDB + "]  m_isOpenDB[" + m_isOpenDB + "]");
		
		// Runs only after enableDB. The file at m_logPath4DB is then created if it is missing and
		// opened read-write.
		if ( m_useDB ) {
	        int flags = 0;
	        
	        flags = SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READWRITE;
	        
			// Don't open if open already
			if ( m_sqliteDB == null  ||  m_sqliteDB.isOpen() == false ) {
		        try {
		        	// An already open handle is reused, so a repeat call only reruns the table
		        	// checks, and those only while m_isTableCreated is still false.
		        	m_sqliteDB = SQLiteDatabase.openDatabase(m_logPath4DB, null, flags);

				}
		        catch (SQLException e) {
		        	TitanLog.e("EventManager::openDBVer2", "Failed to open database [" + m_logPath4DB + "]");
					bSucceeded = false;
					m_isOpenDB = false;
				}
			}
	        
			// Post-open: confirm the DB is actually open
			if ( bSucceeded )
				m_isOpenDB = m_sqliteDB.isOpen();
			
			// After a failed open m_isTableCreated stays false, so every LogEvent and unique-id
			// call keeps using the text files.
			if ( m_isOpenDB == false ) {
				TitanLog.e("EventManager::openDBVer2", "Open Failed [" + m_logPath4DB + "]");
				m_lastError.setError(titan_error.titan_error_failed, "DB Open Failed for [" + m_logPath4DB + "]");
			}	// if( m_isOpenDB == false )
			
			else {
				TitanLog.i("EventManager::openDBVer2", "DB opened");

				// ******************************** 
				// open - upgrade or create
				if ( m_isTableCreated ) {
				
					if ( m_logVerbose )
	        			TitanLog.v("EventManager::openDBVer2", "EvtLog table already exists, : m_isTableCreated[" + m_isTableCreated + "]");
				
				} else {
        			// Support DB migration 
        			boolean tableCreated = isTableCreated(m_eventLogTableName);
        			// A missing table means a new file: both tables are created and the version is
        			// stamped. An existing table goes through the version check instead, which may
        			// rebuild it.
        			if ( !tableCreated ) {
    					bSucceeded = createTables();
  						if ( bSucceeded == false )
  		        			TitanLog.e("EventManager::openDBVer2", "createTables Failed");
        				
        			}
        			else {
        				// A failed upgrade returns without setting m_isTableCreated. The database
        				// stays open while logging falls back to the file.
        				if ( !upgradeDbVersionIfNeeded() ) {
        					TitanLog.e("EventManager::openDBVer2", "checkDbVersion Failed");
        					return;
        				}
        			}	// table present
        			
      		        if ( bSucceeded )
      		        	m_isTableCreated = true;
	        		
	        		TitanLog.i("EventManager::openDBVer2", "-   End   m_isOpenDB[" + m_isOpenDB + "] m_isTableCreated=" + m_isTableCreated);
					
					
				}	// create table
				
			}	// is open
			
		}	// enabled

	}	// openDBVer2()
	
	
	// ------------------------------------------------------------------------------------------
	// createTables
	// ------------------------------------------------------------------------------------------
	private boolean createTables() {
		TitanLog.i("EventManager::createTables", "Enter");
		boolean bRet = true;
		
		// (1) Create EVENT LOGS table
		if (m_logVerbose)
            TitanLog.v("EventManager::createTables", "Create EvtLog table [" + m_eventLogTableName + "]");
		
		try {
			// Creates the v2 layout directly and stamps the version, so a fresh file never needs
			// upgradeDbVersionIfNeeded. IF NOT EXISTS makes a rerun harmless.
			String createTable = 
						"CREATE TABLE IF NOT EXISTS " + EVENTS_LOG_TABLE_NAME + " ( "
							+ "id   INTEGER PRIMARY KEY AUTOINCREMENT, "
							// added in v2
							+ " event_type TEXT NOT NULL DEFAULT '', "
							+ "mesg TEXT"
							+ ");";
			
			m_sqliteDB.execSQL(createTable);
			// setVersion writes SQLite's user_version, which upgradeDbVersionIfNeeded reads back.
			m_sqliteDB.setVersion(EVENT_DB_TARGET_VERSION);
		}
		catch (SQLException e) {
        	TitanLog.e("EventManager::createTables", "CREATE TABLE Failed");
    		m_lastError.setError(titan_error.titan_error_failed,  "Exception: CREATE TABLE [" + m_eventLogTableName + "] Failed");
    		bRet = false;
		}
		

		// (2) Create PID table
		if ( bRet == false )
			bRet = false;
		else {
			if (m_logVerbose)
	            TitanLog.v("EventManager::createTables", "Create PID table [" + m_pidTableName + "]");

			try {
				// Reached only if the event table succeeded. It holds one row per saved id, with
				// an autoincrement key that LoadUniqueIdFromFile orders by.
				String createTable = 
							"CREATE TABLE IF NOT EXISTS " + m_pidTableName + " (id INTEGER PRIMARY KEY AUTOINCREMENT, pid TEXT);";
				
				m_sqliteDB.execSQL(createTable);
			}
			catch (SQLException e) {
	        	TitanLog.e("EventManager::createTables", "CREATE TABLE [" + m_eventLogTableName + "] Failed");
	        	m_lastError.setError(titan_error.titan_error_failed, "Exception: CREATE TABLE Failed");
	        	bRet = false;
			}

		}
			
		
		return bRet;
		
	}	// createTables()

	
	// ------------------------------------------------------------------------------------------
	// isTableCreated
	// ------------------------------------------------------------------------------------------
	private boolean isTableCreated(String sTableName) {
		boolean bRet 			= false;
        // sqlite_master lists tables, indexes, views and triggers, so any schema object with this
        // name counts as found.
        String query = "select name from sqlite_master where name='" + sTableName + "'";
		
        if ( m_logVerbose ) 
			TitanLog.v("EventManager::isTableCreated", "Search for table [" + sTableName + "]" + "  query[" + query + "]");

        Cursor cursor;
		
        try {
        	// Try getting any data
        	cursor = m_sqliteDB.rawQuery(query, null);
        	if (cursor != null) {
			
        		// Any returned row means the object exists. Zero rows returns false and logs an
        		// error.
        		if (cursor.getCount() > 0) {
        			if ( m_logVerbose ) 
        				TitanLog.v("EventManager::isTableCreated", "Table EXISTS [" + sTableName + "]" + "  query[" + query + "]");
        			bRet = true;
        			
        		} else {
        			TitanLog.e("EventManager::isTableCreated", "NO table [" + sTableName + "] for query [" + query + "]");
        			
        		}
        	} else {
    			TitanLog.e("EventManager::isTableCreated", "rawQuery for table Failed [" + query + "]");
        		
        	}
			
        	cursor.close();

        } catch(SQLException e) {
  			TitanLog.e("EventManager::isTableCreated", "Table [" + sTableName + "] Not present, will create");
        	
        }
		
		return bRet;
		
	}	// isTableCreated()


	// ------------------------------------------------------------------------------------------
	// upgradeDbVersionIfNeeded
	// Steps when the DB version is not the target version:
	// * Rename eventlogs to tmp_EventLogs
	// * Create eventlogs (with event_type col)
	// * Copy id and mesg from tmp_EventLogs
	// * Drop tmp_EventLogs
	//
	// ------------------------------------------------------------------------------------------
	public boolean upgradeDbVersionIfNeeded() {
		boolean bRet = false;
		// An existing table in a file that was never stamped reads 0 here and is migrated.
		int nVer = m_sqliteDB.getVersion();
		TitanLog.i("EventManager::checkDbVersion", "Current version=" + nVer);
		
		// Any version other than 2 triggers the rebuild, higher ones included.
		if(nVer == EVENT_DB_TARGET_VERSION) {
			return true;
			
		}

		TitanLog.i("EventManager::checkDbVersion", "Upgrading database to version " + EVENT_DB_TARGET_VERSION);
		
		// All five statements run in one transaction, so if any one throws, endTransaction rolls
		// all of them back and the original table is left intact. A leftover temp table is dropped
		// first so that the rename cannot clash with it.
		m_sqliteDB.beginTransaction();
		try {
			// (1) Rename Table
			m_sqliteDB.execSQL(EventLogsTable.DELETE_TABLE_TMP);
			m_sqliteDB.execSQL(EventLogsTable.RENAME_TABLE_EventLogs_TO_TMP);
			// (2) Create updated Table
			m_sqliteDB.execSQL(EventLogsTable.CREATE_TABLE_EventLogs_V2);
			// (3) Copy data
			m_sqliteDB.execSQL(EventLogsTable.COPY_DATA_FROM_TMP_TO_EventLogs);
			// The copy moved only id and mesg, so every migrated row takes event_type '' from the
			// column default. The temp table is then removed.
			m_sqliteDB.execSQL(EventLogsTable.DELETE_TABLE_TMP);
			m_sqliteDB.setTransactionSuccessful();
			bRet = true;
		} catch (SQLException err) {
    		TitanLog.e("EventManager::checkDbVersion", "Error: " + err.getMessage());
    		
		} finally {
			m_sqliteDB.endTransaction();
			
		}

		// The version is stamped only after a committed rebuild, outside the transaction.
		if (bRet) {
			// set new DB version
			m_sqliteDB.setVersion(EVENT_DB_TARGET_VERSION);
			TitanLog.i("EventManager::checkDbVersion", "Database upgraded to version " + EVENT_DB_TARGET_VERSION);

		} else {
			TitanLog.i("EventManager::checkDbVersion", "Database upgrade FAILED !!!");
			
		}
		
		return bRet;
		
	}	// upgradeDbVersionIfNeeded()
	
	
	// ------------------------------------------------------------------------------------------
	// sQuote
	//
	// This method applies single-quotes to the input string and returns a new string.
	//
	// Param		sIn: The input string.
	// Returns		A new string with single-quotes.
	// ------------------------------------------------------------------------------------------
	public static String sQuote(String sIn) {
		// Wraps the text as it is. For example, abc gives 'abc', and a null argument gives 'null'.
		return "'" + sIn + "'";
		
	}	// sQuote()
	
	
	// **************************
	// **************************
	private abstract static class EventLogsTable {

	    // Step 1: Create temp table from original
	    public static final String RENAME_TABLE_EventLogs_TO_TMP = "ALTER TABLE eventlogs" 
	    		+ " RENAME TO [tmp_EventLogs];";
	    /**
	     * IF EXISTS makes this a no-op when there is no temp table. upgradeDbVersionIfNeeded runs
	     * it both before the rename and after the copy.
	     */
	    public static final String DELETE_TABLE_TMP = "DROP TABLE IF EXISTS [tmp_EventLogs]";
	    
	  	// CREATE version 2
	    public static final String CREATE_TABLE_EventLogs_V2 = "CREATE TABLE IF NOT EXISTS " + EVENTS_LOG_TABLE_NAME + " ( "
								+ "id   INTEGER PRIMARY KEY AUTOINCREMENT, "
								// added in v2
								+ " event_type TEXT NOT NULL DEFAULT '', "
								+ "mesg TEXT"
								+ ");";
		
		
		// INSERT-copy version 2
		public static final String COPY_DATA_FROM_TMP_TO_EventLogs = "INSERT INTO eventlogs (id, mesg) SELECT id, mesg FROM [tmp_EventLogs];";		
	}
	
}	// EventManager
