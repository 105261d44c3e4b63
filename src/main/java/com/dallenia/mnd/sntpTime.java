package com.dallenia.mnd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISMEventEngineWrapper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * All state except the handler and service is static, so each new instance overwrites host,
 * timeout, wrapper and policy flag for every caller of the class.
 */
public class sntpTime
{
	private static final String TAG = "MNDLOG_SNTPTime";
	private static boolean m_bStopped = false;
	private static ISMEventEngineWrapper m_wrapper = null;
	private static boolean isStopped = true;
	private static String m_sHostName = "";
	private static int m_iTimeout = 2000;
	private static long m_lNtpTime = -1;
	private static long m_lNTPTimeDifferenceInMS = -1;
	private static long m_lLastSentNTPDelta = -1;
	private static int count = 0;
	private static boolean hasValidValue = false;
	private static boolean ntpEnabledViaPolicy = false;
	protected MessageHandler m_handler = null;
	protected MNDService m_service = null;
	public static final String NTPTIME = "smsi_ntptime";
	public static final int ERROR_INITIALVALUE = -1;
	public static final int ERROR_DISABLEDVIAPOLICY = -2;
	public static final int ERROR_UNKNOWNHOST = -3;
	public static final int ERROR_SOCKETTIMEOUT = -4;
	public static final int ERROR_IOEXCEPTION = -5;
	public static final int ERROR_GENERALEXCEPTION = -6;
	public static final int ERROR_SOCKETEXCEPTION = -7;
	private static final int MAX_RETRY = 3; 

	 public sntpTime()
	 {
	 }
	 /**
	  * Registers a handler for system intents and loads the last saved OS-minus-server difference.
	  * The default -1 equals ERROR_INITIALVALUE, so isNTPTimeEmpty stays true until a query
	  * succeeds.
	  */
	 public sntpTime(MNDService service, String host, int timeout, ISMEventEngineWrapper wrapper, boolean ntpEnabled)
	 {
		 m_sHostName = host;
		 m_iTimeout = timeout;
		 m_service = service;
		 m_handler = new MessageHandler();
		 SystemActionListener.getInstance().registerHandler(m_handler, 0);
		 m_wrapper = wrapper;
		 isStopped = false;
		 ntpEnabledViaPolicy = ntpEnabled;

		 //Get value from shared preferences
		 SharedPreferences pref = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

		 if (pref!=null)
			 //Get the NTPTIME from SharedPreferences (Set Default to -1)
			 m_lNTPTimeDifferenceInMS=pref.getLong(NTPTIME, -1);
	}

	/**
	 * Send request to NTP server.
	 * @return true if request was successful, false otherwise
	 */
	public boolean requestNTPTime()
	{

		boolean retval = true;

		if (ntpEnabledViaPolicy) {
			DatagramSocket socket = null;
			try
			{
				socket = new DatagramSocket();
				// m_iTimeout is in milliseconds; receive throws SocketTimeoutException once it
				// passes.
				socket.setSoTimeout(m_iTimeout);
				InetAddress address = InetAddress.getByName(m_sHostName);


				//NTP works on UDP Protocol, so give it the UDP buffer
				byte[] buf = new byte[NTP_PACKET_SIZE];
				DatagramPacket packet = new DatagramPacket(buf, buf.length, address, NTP_PORT);

				// set mode = 3 (client) and version = 3  00 011 011 binary
				// mode is in low 3 bits of first byte
				// version is in bits 3-5 of first byte
				buf[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

				// write the transmit time stamp to the request packet
				writeTimeStamp(buf, TRANSMIT_TIME_OFFSET);

				socket.send(packet);

				// read the response
				DatagramPacket response = new DatagramPacket(buf, buf.length);
				// The reply is read into the same buffer as the request, so the offsets read below
				// refer to the server's bytes.
				socket.receive(response);
				long now = osTime();
				socket.close();

				// receiveTimeStamp is the time when NTP server received our request
				m_lNtpTime = readTimeStamp(buf, RECEIVE_TIME_OFFSET);
				
				if (now != -1 && m_lNtpTime != -1)
				{
					// delta between OS time and server time, in milliseconds
					m_lNTPTimeDifferenceInMS=now-m_lNtpTime;
					MNDLog.d(TAG, "Difference (OS - Server): " + Long.toString(m_lNTPTimeDifferenceInMS));

				}
				hasValidValue = true;
				retval = true;

			}
			catch (UnknownHostException ex)
			{
				// Caught ahead of IOException, its superclass, so it keeps its own code. The same
				// holds for SocketTimeoutException.
				MNDLog.d(TAG, "requestNTPTime :: UnknownHostException ");
				m_lNTPTimeDifferenceInMS = ERROR_UNKNOWNHOST;
				m_lNtpTime = ERROR_UNKNOWNHOST;
				hasValidValue = false;
				retval = false;

			}
			catch (SocketTimeoutException ex)
			{
				MNDLog.d(TAG, "requestNTPTime :: SocketTimeoutException ");
				m_lNTPTimeDifferenceInMS = ERROR_SOCKETTIMEOUT;
				m_lNtpTime = ERROR_SOCKETTIMEOUT;
				hasValidValue = false;
				retval = false;
			}
			catch (SocketException ex)
			{
				MNDLog.d(TAG, "requestNTPTime :: SocketException ");
				m_lNTPTimeDifferenceInMS = ERROR_SOCKETEXCEPTION;
				m_lNtpTime = ERROR_SOCKETEXCEPTION;
				hasValidValue = false;
				retval = false;
			}
			catch (IOException ex)
			{
				MNDLog.d(TAG, "requestNTPTime :: IOException ");
				m_lNTPTimeDifferenceInMS = ERROR_IOEXCEPTION;
				m_lNtpTime = ERROR_IOEXCEPTION;
				hasValidValue = false;
				retval = false;
			}
			catch (Exception ex)
			{
				MNDLog.d(TAG, "requestNTPTime :: General Exception ");
				m_lNTPTimeDifferenceInMS = ERROR_GENERALEXCEPTION;
				m_lNtpTime = ERROR_GENERALEXCEPTION;
				hasValidValue = false;
				retval = false;
			}
			finally
			{
				if (socket != null)
					socket.close();
			}
		} else {
			m_lNTPTimeDifferenceInMS = ERROR_DISABLEDVIAPOLICY;
			m_lNtpTime = ERROR_DISABLEDVIAPOLICY;
			hasValidValue = false;
			retval = false;
		}

		return retval;
	}

	
	/**
	 * commit is synchronous, and sendToCPP reads the value back from the preferences, so the write
	 * must finish before the send.
	 */
	public void saveResultsToSharedPreferences() {
		//Store results to SharedPreferences
		SharedPreferences pref = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

		if (pref!=null){

			//Store NTPTimeDifferenceInMS into SharedPreferences
			MNDLog.d(TAG, "sntp: Putting in: " + m_lNTPTimeDifferenceInMS + " into shared preferences");
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong(NTPTIME, m_lNTPTimeDifferenceInMS);
			editor.commit();
		}
		//Short sleep before sending the stored value to CPP.
		try {
			Thread.sleep(100);
		} catch (Exception e) { }
		sntpTime.sendToCPP(m_service);
	}
	
	/**
	 * Persists and sends -1 before any new query runs.
	 */
	public void clearNTPValues() {
		hasValidValue = false;
		m_lNtpTime = -1;
		m_lNTPTimeDifferenceInMS = -1;
		saveResultsToSharedPreferences();
	}
	/**
	 * Get the NTP time
	 * @return long
	 */
	public long getNtpTime()
	{
		return m_lNtpTime;
	}

	/**
	 * Get the difference between OS time and NTP time, in milliseconds
	 * @return long
	 */
	public long getNTPTimeDifference()	{
		return m_lNTPTimeDifferenceInMS;
	}
	
	
	
	public static void sendToCPP(MNDService service) {

		//Send the stored value if it differs from the last one sent, retrying up to MAX_RETRY times
		//Get value from shared preferences
		SharedPreferences pref = service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

		// Sent as is if the preferences cannot be opened.
		long NTPTime = -999999999;
		long lastNTPTime = m_lLastSentNTPDelta;
		
		if (pref!=null){
			//Get the NTPTIME from SharedPreferences (Set default to -1)
			NTPTime = pref.getLong(NTPTIME, -1);
		}
		
		MNDLog.d(TAG, "Last Sent NTPTime: " + lastNTPTime);
		MNDLog.d(TAG, "Current NTPTime: " + NTPTime);

		// Sends when policy is on and the stored value differs from the last one sent, or while
		// fewer than MAX_RETRY sends have been counted. A new value resets the count to 0.
		if ((ntpEnabledViaPolicy && (lastNTPTime != NTPTime)) || (count < MAX_RETRY)){
			if (lastNTPTime!= NTPTime){
				count = 0;
			}
			MNDLog.d(TAG, "Attempt sending NTPTime == " + ++count);
			MNDLog.d(TAG, "Need to send new NTPTime to CPP");
			try{
				CSEvent csNTPNotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);				
				csNTPNotify.SetFromJava();
				csNTPNotify.SetCommand("ntpparameters");
				csNTPNotify.SetModule("smpolicysettingseng");
				csNTPNotify.SetSourcingModule("smpolicysettingseng");
				csNTPNotify.SetOriginalModule("smpolicysettingseng");
				csNTPNotify.SetInt64("ntptime", NTPTime);
				// m_wrapper is set only by the constructor. m_lLastSentNTPDelta moves only after a
				// send returns, so a failed send is retried on the next call.
				m_wrapper.SendMessage(csNTPNotify);
				m_lLastSentNTPDelta = NTPTime;

				MNDLog.d(TAG, "Value sent to CPP:  " + NTPTime);

			} catch (Exception e) {
				MNDLog.d(TAG, "Error sending ntptime parameter to cpp, will resend at next intent.");
			}
		} else {
			MNDLog.d(TAG, "Don't need to send NTPTime as it's already current.");
		}
	}

	/**
	 * Read an unsigned 32-bit integer from the specified position in the byte array.
	 * 
	 * @param data The array to read from.
	 * @param offset The offset of the first byte of the 32-bit number.
	 */
	private long read32(byte[] data, int offset)
	{
		byte b0 = data[offset+0];
		byte b1 = data[offset+1];
		byte b2 = data[offset+2];
		byte b3 = data[offset+3];

		// Turns a signed byte into 0..255: byte 0xF0 (-16) becomes 0x70 + 0x80 = 240.
		int i0 = ((b0 & 0x80) == 0x80 ? (b0 & 0x7F) + 0x80 : b0);
		int i1 = ((b1 & 0x80) == 0x80 ? (b1 & 0x7F) + 0x80 : b1);
		int i2 = ((b2 & 0x80) == 0x80 ? (b2 & 0x7F) + 0x80 : b2);
		int i3 = ((b3 & 0x80) == 0x80 ? (b3 & 0x7F) + 0x80 : b3);

		return ((long)i0 << 24) + ((long)i1 << 16) + ((long)i2 << 8) + (long)i3;
	}

	/**
	 * Reads the NTP time stamp at the given offset in the buffer and returns 
	 * it as a system time (milliseconds since January 1, 1970). 
	 */
	private long readTimeStamp(byte[] buf, int offset)
	{
		long seconds = read32(buf, offset);
		long fraction = read32(buf, offset + 4);
		// The fraction counts units of 1/2^32 second, so 0x80000000 gives 500 ms.
		// OFFSET_1900_TO_1970 is 25,567 days, or 2,208,988,800 seconds.
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
	}


	/**
	 * Write a zero NTP time stamp at the given offset in the buffer.
	 */
	private void writeTimeStamp(byte[] buf, int offset)
	{
		// Zero milliseconds, so all eight bytes written are 0.
		long msSince1970 = 0;
		long seconds = msSince1970 / 1000;
		long milliseconds = msSince1970 - seconds * 1000;
		long fraction = milliseconds * 0x100000000L / 1000;

		// write seconds in big endian format
		buf[offset++] = (byte)(seconds >> 24);
		buf[offset++] = (byte)(seconds >> 16);
		buf[offset++] = (byte)(seconds >> 8);
		buf[offset++] = (byte)(seconds >> 0);

		// write fraction in big endian format
		buf[offset++] = (byte)(fraction >> 24);
		buf[offset++] = (byte)(fraction >> 16);
		buf[offset++] = (byte)(fraction >> 8);
		buf[offset++] = (byte)(fraction >> 0);

	}

	/**
	 * Month is shifted by one because Calendar.MONTH starts at 0. Fields are not zero-padded.
	 */
	public String convertTimeWithTimeZome(long time)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(time);
		return  cal.get(Calendar.YEAR) + " " + (cal.get(Calendar.MONTH) + 1) + " " + cal.get(Calendar.DAY_OF_MONTH) + " " +
				cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND) + "." + cal.get(Calendar.MILLISECOND) +
				" (" + cal.getTimeZone().getDisplayName() + ")";
	}

	public boolean isNTPTimeEmpty() {

		MNDLog.d(TAG, "m_lNtpTime = " + m_lNtpTime);
		MNDLog.d(TAG, "m_lNTPTimeDifferenceInMS = " + m_lNTPTimeDifferenceInMS);

		// Any difference equal to one of the error codes, -1 through -7, counts as empty.
		if (m_lNTPTimeDifferenceInMS == ERROR_DISABLEDVIAPOLICY
			|| m_lNTPTimeDifferenceInMS == ERROR_GENERALEXCEPTION
			|| m_lNTPTimeDifferenceInMS == ERROR_INITIALVALUE
			|| m_lNTPTimeDifferenceInMS == ERROR_IOEXCEPTION
			|| m_lNTPTimeDifferenceInMS == ERROR_SOCKETEXCEPTION
			|| m_lNTPTimeDifferenceInMS == ERROR_SOCKETTIMEOUT
			|| m_lNTPTimeDifferenceInMS == ERROR_UNKNOWNHOST)
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Offset of the 'transmit' field in the packet data.
	 */
	private static final int TRANSMIT_TIME_OFFSET = 40;

	public long osTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Offset of the 'receive' field in the packet data.
	 */
	private static final int RECEIVE_TIME_OFFSET = 32;

	
	/**
	 * Mode field value for client.
	 */
	private static final int NTP_MODE_CLIENT = 3;

	/**
	 * Version field value.
	 */
	private static final int NTP_VERSION = 3;

	/**
	 * Length of an NTP Packet (in bytes).
	 */
	private static final int NTP_PACKET_SIZE = 48;
	
	/** The number of seconds between Jan 1, 1900 and Jan 1, 1970.  We need this
	 * to convert NTP time (seconds since Jan 1, 1900) to system time (milliseconds
	 * since Jan 1, 1970).
	 */
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	class MessageHandler extends Handler 
	{ 
		@Override 
		public void handleMessage(Message message) {  
			// Handles the intent first, then lets the base Handler run.
			this.HandleMessage(message);
			super.handleMessage(message);
		} 

		public void HandleMessage(Message message) {
			if( false == m_bStopped ) {
				// message.obj must be an Intent with a non-null action.
				Intent intent = (Intent) message.obj;

				if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")){
					MNDLog.d(TAG, intent.getAction() + ":  Checking to see if we have a valid NTP Time");
					// On a connectivity change, the server is queried only when no valid
					// difference is stored. Otherwise the stored one is resent.
					if (isNTPTimeEmpty()){
						MNDLog.d(TAG, "NTPTime is empty, Let's try to query again.");
						requestNTPTime();
						saveResultsToSharedPreferences();

					} else {
						sntpTime.sendToCPP(m_service);
						MNDLog.d(TAG, "NTPTime is not empty, we don't need to query the server.");
					}
				} else if (intent.getAction().equals("android.intent.action.DATE_CHANGED") 
						|| intent.getAction().equals("android.intent.action.TIME_SET")
						|| intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED")){

					MNDLog.d(TAG, "Clearing SharedPreference value due to: " + intent.getAction());
					// A clock or zone change makes the stored difference stale, so it is cleared
					// and then queried again.
					clearNTPValues();
					MNDLog.d(TAG, "Attempting to recalculate NTPTime");
					requestNTPTime();
					saveResultsToSharedPreferences();

				}

			}
		}
	}

	/**
	 * Port number for NTP requests.
	 */

	private static final int NTP_PORT = 123;

}
