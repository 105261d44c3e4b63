/*
 * Collects byte counters for mobile, Wi-Fi, WiMAX and total traffic, taking them from the platform
 * TrafficStats counters or from per-interface statistics files. captureNetworkMeasurements takes
 * one snapshot into instance fields, which the getCached getters then return. It persists the last
 * raw totals, the last mobile values and a correction offset in the "netwise_preferences" file, so
 * a later call can detect counters that restarted and can keep results from going backwards.
 * Static helpers store total and mobile pairs as delimited strings in the same file, and the
 * context-taking Wi-Fi getters derive Wi-Fi as stored total minus stored mobile. getUidRxTxBytes
 * sums mobile and Wi-Fi buckets from NetworkStatsManager for one app uid.
 */
package com.dallenia.mnd;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.dallenia.analytics.Data.RxTxData;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.permissions.PermissionsHelper;

public class NetworkStatisticsHTCEVO4G extends NetworkStatistics
{
	private static final String LOGTAG              = "MNDLOG_JAVA_" +  NetworkStatisticsHTCEVO4G.class.getSimpleName();
	/**
	 * Separates rx and tx in the stored preference strings, written as "rx_tx_" (for example
	 * "5000_3000_"); split drops the trailing empty piece, leaving the two numbers at indexes 0
	 * and 1.
	 */
	public static final String DATAUSAGE_DELIMITER = "_";
	/**
	 * Result codes of getUidRxTxBytes. Its SecurityException paths return a literal -1, which has
	 * the same value as MISSING_USAGE_PERMISSIONS, so callers cannot tell those two cases apart.
	 */
	public static final int BYTE_COUNT_OK = 0;
	public static final int MISSING_USAGE_PERMISSIONS = -1;
	public static final int MISSING_API_SUPPORT = -2;
	public static final int DEFAULT_EXCEPTION_HANDLER = -3;

	/**
	 * Preference keys used only by captureNetworkMeasurements. The two TOTAL keys hold raw
	 * TrafficStats totals without the offset, so each call compares raw against raw.
	 */
	private static final String LAST_RX_TOTAL  = "LAST_RX_TOTAL";
	private static final String LAST_TX_TOTAL  = "LAST_TX_TOTAL";
	private static final String LAST_RX_OFFSET = "LAST_RX_OFFSET";
	private static final String LAST_TX_OFFSET = "LAST_TX_OFFSET";
	private static final String LAST_RX_MOBILE = "LAST_RX_MOBILE";
	private static final String LAST_TX_MOBILE = "LAST_TX_MOBILE";
	
	/**
	 * Snapshot produced by the most recent captureNetworkMeasurements and returned by the
	 * getCached getters; all are zero before the first capture.
	 */
	private long lTotalRx = 0;
	private long lTotalTx = 0;
	
	private long lMobileRx = 0;
	private long lMobileTx = 0;
	
	private long lWifiRx = 0;
	private long lWifiTx = 0;
	
	/**
	 * In-memory values from the previous capture, used as floors so cached values never drop
	 * between calls. They are not persisted, so a new instance starts its floors at zero.
	 */
	private long lLastMobileRx = 0;
	private long lLastMobileTx = 0;
	
	private long lLastWifiRx = 0;
	private long lLastWifiTx = 0;
	
	private long lTotalRxOffset = 0;
	private long lTotalTxOffset = 0;
	
	/**
	 * Overwritten by UpdateBasePath in the constructor, because field initializers run before the
	 * constructor body.
	 */
	private String basepath = "/sys/class/net/";
	private String procnetdevFile = "/proc/net/dev";
	/**
	 * Suffixes appended after basepath plus an interface name to form a statistics file path.
	 */
	private String txbytesmobile = "/statistics/tx_bytes" ;
	private String rxbytesmobile = "/statistics/rx_bytes";
	
	private String txbytesWimax = "/statistics/tx_bytes" ;
	private String rxbytesWimax = "/statistics/rx_bytes";
	
	private String txbytesWifi = "/statistics/tx_bytes" ;
	private String rxbytesWifi = "/statistics/rx_bytes";

	/**
	 * Counts UpdateBasePath calls; used only in its log line.
	 */
	private int   updateCount = 0;

	public NetworkStatisticsHTCEVO4G()
	{
		UpdateBasePath();
	}

	/**
	 * Holds the rx and tx byte columns of one /proc/net/dev line as raw strings, filled by
	 * GetRxTxFromDevLineString; both start empty, which the count getters report as -1.
	 */
	public class DevRxTxBytes{
		private String mRxBytes = "";
		private String mTxBytes = "";

		public void setRxBytes( String rxBytes )
		{
			mRxBytes = rxBytes;
		}
		public void setTxBytes( String txBytes )
		{
			mTxBytes = txBytes;
		}

		public String getRxBytes()
		{
			return mRxBytes;
		}

		public String getTxBytes()
		{
			return mTxBytes;
		}

		/**
		 * Returns -1 when the rx string is null, empty or not a valid long; the unbraced if makes
		 * the whole try/catch its body. For example, "1234" gives 1234 and "12a" gives -1.
		 */
		public long getRxByteCount() {
			long lRes = -1;
			if ( (mRxBytes != null) && (mRxBytes.length() != 0) )
			try {
				lRes = Long.parseLong( mRxBytes );
			} catch (NumberFormatException ex) {
						MNDLog.e( LOGTAG, ex.getMessage() );
						ex.printStackTrace();
						lRes = -1;
			}
			else {
				MNDLog.v( LOGTAG, "DevRxTxBytes.getRxByteCount() to return '-1' as mRxBytes = " + mRxBytes );
			}
			return lRes;
		}
		/**
		 * Same as getRxByteCount for the tx column: -1 on a null, empty or unparsable string.
		 */
		public long getTxByteCount() {
			long lRes = -1;
			if ( (mTxBytes != null) && (mTxBytes.length() != 0) ) {
				try {
					lRes = Long.parseLong(mTxBytes);
				} catch (NumberFormatException ex) {
					MNDLog.e(LOGTAG, ex.getMessage());
					ex.printStackTrace();
					lRes = -1;
				}
			} else {
				MNDLog.v( LOGTAG, "DevRxTxBytes.getTxByteCount() to return '-1' as mTxBytes = " + mTxBytes );
			}
			return lRes;
		}
		/**
		 * Any ByteCountType other than Rx or Tx falls to the default case and returns -1.
		 */
		public long getByteCount(ByteCountType type) {
			long res = -1;
			switch( type ){
				case Rx:
					res = getRxByteCount();
					break;
				case Tx:
					res = getTxByteCount();
					break;
				default:
					break;
			}
			return res;
		}
	};

	/**
	 * Must run before the getCached getters are read, since they only return the fields set here.
	 * Both branches end by copying the result into the lLast floors used on the next call.
	 */
	@Override
	public void captureNetworkMeasurements()
	{
		// GetDataUsingTrafficStatsAPI returns true in this class, so the file branch below is only
		// reached if a subclass overrides it.
		if (GetDataUsingTrafficStatsAPI())
		{
			long measuredMobileRX = TrafficStats.getMobileRxBytes();
			long measuredMobileTX = TrafficStats.getMobileTxBytes();
			long measuredTotalRX = TrafficStats.getTotalRxBytes();
			long measuredTotalTX = TrafficStats.getTotalTxBytes();
			// Stored values default to 0 on first use, which disables the offset detection below
			// until one capture has been saved.
			final SharedPreferences prefs = SMSIMNDApplication.getContext().getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE);
			long lastMeasuredTotalRX = prefs.getLong(LAST_RX_TOTAL, 0);
			long lastMeasuredTotalTX = prefs.getLong(LAST_TX_TOTAL, 0);
			long offsetRX = prefs.getLong(LAST_RX_OFFSET, 0);
			long offsetTX = prefs.getLong(LAST_TX_OFFSET, 0);
			long lastMobileRX = prefs.getLong(LAST_RX_MOBILE, 0);
			long lastMobileTX = prefs.getLong(LAST_TX_MOBILE, 0);
			// A total below its stored value means the counters restarted, for example after a
			// reboot, so every stored baseline and the offset are cleared and differences are
			// taken from zero.
			if ((measuredTotalRX < lastMeasuredTotalRX) || (measuredTotalTX < lastMeasuredTotalTX))
			{
				offsetRX = 0;
				offsetTX = 0;
				lastMobileRX = 0;
				lastMobileTX = 0;
				lastMeasuredTotalRX = 0;
				lastMeasuredTotalTX = 0;
			}
			// Mobile readings are accepted only when both are nonzero and neither fell below the
			// stored value; otherwise the stored mobile values are kept, which makes both mobile
			// differences below zero.
			if( measuredMobileRX != 0 && measuredMobileTX != 0 &&
				measuredMobileRX >= lastMobileRX && measuredMobileTX >= lastMobileTX )
			{
				lMobileRx = measuredMobileRX;
				lMobileTx = measuredMobileTX;
			} else {
				lMobileRx = lastMobileRX;
				lMobileTx = lastMobileTX;
			}
			long mobileRxDiff = (lMobileRx - lastMobileRX);
			long mobileTxDiff = (lMobileTx - lastMobileTX);
			long totalRxDiff = (measuredTotalRX - lastMeasuredTotalRX);
			long totalTxDiff = (measuredTotalTX - lastMeasuredTotalTX);
			// Mobile growth cannot exceed total growth, so when it does the mobile difference
			// becomes a one-time offset. Example: stored total rx 1000, stored mobile rx 400, now
			// total 1200 and mobile 700; mobileRxDiff 300 > totalRxDiff 200, so offsetRX = 300.
			// The offset is only computed while both offsets are zero and a previous total exists,
			// and it persists until a counter restart clears it.
			if ((offsetRX==0) && (offsetTX==0) && ((lastMeasuredTotalRX>0) || (lastMeasuredTotalTX>0)) && ((mobileRxDiff>totalRxDiff) || (mobileTxDiff>totalTxDiff)))
			{
				offsetRX = mobileRxDiff;
				offsetTX = mobileTxDiff;
				MNDLog.d(LOGTAG, "captureNetworkMeasurements detected erroneous mobile values, computing offset: mobilerx=" + measuredMobileRX +
						", mobiletx=" + measuredMobileTX + ", lastmobilerx=" + lastMobileRX + ", lastmobiletx= " + lastMobileTX +
						", totalRxDiff=" + totalRxDiff + ", totalTxDiff=" + totalTxDiff + ", mobileRxDiff=" + mobileRxDiff + ", mobileTxDiff=" + mobileTxDiff);
			}
			// Continuing the example: total rx becomes 1200 + 300 = 1500 and Wi-Fi rx becomes 1500
			// - 700 = 800.
			lTotalRx = measuredTotalRX + offsetRX;
			lTotalTx = measuredTotalTX + offsetTX;
			lWifiRx = lTotalRx - lMobileRx;
			lWifiTx = lTotalTx - lMobileTx;
			// Wi-Fi is floored at the previous in-memory value; because that floor starts at zero
			// and only ever receives nonnegative values, Wi-Fi never goes negative even when
			// mobile exceeds total.
			if( lWifiRx < lLastWifiRx )
				lWifiRx = lLastWifiRx;
			if( lWifiTx < lLastWifiTx )
				lWifiTx = lLastWifiTx;
			// apply writes asynchronously. The offset-adjusted totals are not stored, only the raw
			// measured ones, so the next call's differences are not skewed by the offset.
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(LAST_RX_TOTAL, measuredTotalRX);
			editor.putLong(LAST_TX_TOTAL, measuredTotalTX);
			editor.putLong(LAST_RX_MOBILE, lMobileRx);
			editor.putLong(LAST_TX_MOBILE, lMobileTx);
			editor.putLong(LAST_RX_OFFSET, offsetRX);
			editor.putLong(LAST_TX_OFFSET, offsetTX);
			editor.apply();
			MNDLog.v(LOGTAG, "captureNetworkMeasurements calculated values: TotalRx=" + lTotalRx + ", TotalTx=" + lTotalTx +
					", MobileRx=" + lMobileRx + ", MobileTx=" + lMobileTx + ", WifiRx=" + lWifiRx + ", WifiTx=" + lWifiTx);
			MNDLog.d(LOGTAG, "captureNetworkMeasurements measured values: measuredMobileRX=" + measuredMobileRX + ", measuredMobileTX=" + measuredMobileTX);
		} else {
			// File branch: each path is basepath + interface name + suffix; getBytesFromFile
			// yields -1 when a file cannot be read or parsed.
			lMobileRx = getBytesFromFile( basepath + GetInterfaceNamesmobile() + rxbytesmobile );
			lWifiRx = getBytesFromFile( basepath + GetInterfaceNamesWifi() + rxbytesWifi );
			lMobileTx = getBytesFromFile( basepath + GetInterfaceNamesmobile() + txbytesmobile );
			lWifiTx = getBytesFromFile( basepath + GetInterfaceNamesWifi() + txbytesWifi );
			// A failed or decreasing reading reverts rx and tx together to the previous values, so
			// one bad counter discards its partner's reading too.
			if( lMobileRx < 0 || lMobileTx < 0 ||
				lMobileRx < lLastMobileRx || lMobileTx < lLastMobileTx )
			{
				lMobileRx = lLastMobileRx;
				lMobileTx = lLastMobileTx;
			}
			if( lWifiRx < 0 || lWifiTx < 0 ||
				lWifiRx < lLastWifiRx || lWifiTx < lLastWifiTx )
			{
				lWifiRx = lLastWifiRx;
				lWifiTx = lLastWifiTx;
			}
			// In this branch the total is simply mobile plus Wi-Fi; no offset is applied.
			lTotalRx = lMobileRx + lWifiRx;
			lTotalTx = lMobileTx + lWifiTx;
			MNDLog.i(LOGTAG, "captureNetworkMeasurements Using device files: TotalRx=" + lTotalRx + ", TotalTx=" + lTotalTx +
					", MobileRx=" + lMobileRx + ", MobileTx=" + lMobileTx + ", WifiRx=" + lWifiRx + ", WifiTx=" + lWifiTx);
		}
		lLastMobileRx = lMobileRx;
		lLastMobileTx = lMobileTx;
		lLastWifiRx = lWifiRx;
		lLastWifiTx = lWifiTx;
	}

	/**
	 * These getters do no measuring; they return the fields set by the last
	 * captureNetworkMeasurements.
	 */
	@Override
	public long getCachedMobileRxBytes() {
		return lMobileRx;
	}
	
	@Override
	public long getCachedMobileTxBytes() {
		return lMobileTx;
	}
	
	@Override
	public long getCachedWifiRxBytes() {
		return lWifiRx;
	}
	
	@Override
	public long getCachedWifiTxBytes() {
		return lWifiTx;
	}
	
	@Override
	public long getCachedTotalRxBytes() {
		return lTotalRx;
	}
	
	@Override
	public long getCachedTotalTxBytes() {
		return lTotalTx;
	}
	
	/**
	 * ReadFile reports failure by returning the string "error", checked here by content. Success
	 * sets m_ResultCode to OK, a parse failure sets NUMBER_FORMAT_EXCEPTION, and a read failure
	 * returns -1 and leaves m_ResultCode unchanged. The warning text names the mobile rx file
	 * whatever path was passed.
	 */
	private long getBytesFromFile( String fname ){
		long lRes = -1;
		String sBytes;
		sBytes = ReadFile( fname );
		if( sBytes.contentEquals( "error")== false ){
			try {
				lRes = Long.parseLong( sBytes );
				m_ResultCode = RESULT_CODE.OK;
				return lRes;
			} catch (NumberFormatException e) {
				MNDLog.e( LOGTAG, e.getMessage() );
				e.printStackTrace();
				m_ResultCode = RESULT_CODE.NUMBER_FORMAT_EXCEPTION;
				lRes = -1;
			}
		}
		else {
			MNDLog.w( LOGTAG, "Error Opening Mobile RxBytes File" );
			lRes = -1L;
		}
		return lRes;
	}

	/**
	 * Replaces basepath with the root returned by SetupConfigurationsHelper; later file paths are
	 * built from whatever value is current when they are read.
	 */
	public void UpdateBasePath(){
		basepath =  SetupConfigurationsHelper.GetTrafficStatsRootPath( );
		MNDLog.d( LOGTAG, "UpdateBasePath " + ++updateCount + ": " + basepath );
	}

	/**
	 * Splits on runs of whitespace; token 0 is the interface name with its colon, rx bytes are
	 * token 1 and tx bytes token 9, so at least 10 tokens are required. Example: "wlan0: 1234 10 0
	 * 0 0 0 0 0 5678 20" sets rx "1234" and tx "5678". On failure rxtxData is left untouched and
	 * false is returned.
	 */
	private boolean GetRxTxFromDevLineString( String sDevRxTx, DevRxTxBytes rxtxData )
	{
		boolean bRes = true;
		MNDLog.v(  LOGTAG, "GetRxTxFromDevLineString() sDevRxTx = " + sDevRxTx );
		String[] tokens = sDevRxTx.split("\\s+"); //"\\s" stands for whitespace and '+' is for one or more occurrences of whitespace.
		if (tokens.length < 10) { // Rx bytes are the 1st column and Tx bytes the 9th column after the interface name.
			MNDLog.e( LOGTAG, "GetRxTxFromDevLineString(String sDevRxTx, DevRxTxBytes rxtxData): DevLineString data format is invalid!!" );
			bRes = false;
		} else {
			rxtxData.setRxBytes( tokens[1] );
			rxtxData.setTxBytes( tokens[9] );
			MNDLog.v( LOGTAG, "GetRxTxFromDevLineString(String sDevRxTx, DevRxTxBytes rxtxData) Rx bytes = " + rxtxData.getRxBytes() + " Tx bytes = " + rxtxData.getTxBytes() );
		}

		return bRes;
	}
	/**
	 * Chooses between TrafficStats and the interface files in captureNetworkMeasurements and in
	 * the mobile byte getters.
	 */
	@Override
	public boolean GetDataUsingTrafficStatsAPI(){
		return true;
	}

	/**
	 * Above SDK 23 this returns -1 without reading anything; otherwise it reads the Wi-Fi tx
	 * statistics file, returning -1 on a read or parse failure.
	 */
	public long getWifiTxBytesFromNetworkInterfaceFile()
	{
		long lRes = -1;
		if( android.os.Build.VERSION.SDK_INT > 23 ){
			MNDLog.w(LOGTAG, "getWifiTxBytesFromNetworkInterfaceFile- Cannot access the file in OS Version N and Above " );
			lRes = -1L;
		}
		else {
			String RxTxBytes = ReadFile(basepath + GetInterfaceNamesWifi() + txbytesWifi);
			if (RxTxBytes.contentEquals("error") == false) {
				try {
					lRes = Long.parseLong(RxTxBytes);
					m_ResultCode = RESULT_CODE.OK;
					return lRes;
				} catch (NumberFormatException e) {
					MNDLog.e(LOGTAG, e.getMessage());
					e.printStackTrace();
					m_ResultCode = RESULT_CODE.NUMBER_FORMAT_EXCEPTION;
					lRes = -1;
				}
			} else {
				MNDLog.w(LOGTAG, "Error Opening Wifi TxBytes File: " + txbytesWifi);
				lRes = -1L;
			}
		}
		return lRes;
	}

	/**
	 * Reads the Wi-Fi tx statistics file; its else branch falls back to parsing the Wi-Fi line of
	 * /proc/net/dev. A parse failure returns -1 with NUMBER_FORMAT_EXCEPTION set.
	 */
	@Override
	public long GetTxBytesWifi()
	{
		long lRes = -1;
		String RxTxBytes = ReadFile( basepath + GetInterfaceNamesWifi() + txbytesWifi );
		if( RxTxBytes != "error" ){  // comparing two Strings based on object address.
			try {
				lRes = Long.parseLong( RxTxBytes );
				m_ResultCode = RESULT_CODE.OK;
			} catch (NumberFormatException e) {
				MNDLog.e( LOGTAG, e.getMessage() );
				e.printStackTrace();
				m_ResultCode = RESULT_CODE.NUMBER_FORMAT_EXCEPTION;
				lRes = -1;
			}
		}
		else {
			MNDLog.w(LOGTAG, "Error Opening Wifi TxBytes File: " + txbytesWifi + ". Next, try opening: " + procnetdevFile);
			lRes = getByteCountFromDeviceFile( GetInterfaceNamesWifi(), ByteCountType.Tx );
		}
		return lRes;
	}

	/**
	 * Rx counterpart of getWifiTxBytesFromNetworkInterfaceFile, with the same SDK 23 cutoff and -1
	 * results.
	 */
	public long getWifiRxBytesFromNetworkInterfaceFile()
	{
		long lRes = -1;
		if( android.os.Build.VERSION.SDK_INT > 23 ){
			MNDLog.w(LOGTAG, "getWifiRxBytesFromNetworkInterfaceFile- Cannot access the file in OS Version N and Above " );
			lRes = -1L;
		}
		else {
			String RxTxBytes = ReadFile(basepath + GetInterfaceNamesWifi() + rxbytesWifi);
			if (RxTxBytes.contentEquals("error") == false) {
				try {
					lRes = Long.parseLong(RxTxBytes);
					m_ResultCode = RESULT_CODE.OK;
					return lRes;
				} catch (NumberFormatException e) {
					MNDLog.e(LOGTAG, e.getMessage());
					e.printStackTrace();
					m_ResultCode = RESULT_CODE.NUMBER_FORMAT_EXCEPTION;
					lRes = -1;
				}
			} else {
				MNDLog.w(LOGTAG, "Error Opening Wifi RxBytes File: " + rxbytesWifi);
				lRes = -1L;
			}
		}
		return lRes;
	}

	/**
	 * Reads the Wi-Fi rx statistics file; when ReadFile reports "error" it falls back to the rx
	 * column of the Wi-Fi line in /proc/net/dev.
	 */
	@Override
	public long GetRxBytesWifi()
	{
		long lRes = -1;
		String RxTxBytes = ReadFile( basepath + GetInterfaceNamesWifi() + rxbytesWifi );
		if (RxTxBytes.contentEquals("error") == false) {
			try {
				lRes = Long.parseLong( RxTxBytes );
				m_ResultCode = RESULT_CODE.OK;
			} catch (NumberFormatException e) {
				MNDLog.e( LOGTAG, e.getMessage() );
				e.printStackTrace();
				m_ResultCode = RESULT_CODE.NUMBER_FORMAT_EXCEPTION;
				lRes = -1;
			}
		}
		else {
			MNDLog.w(LOGTAG, "Error Opening Wifi RxBytes File: " + rxbytesWifi + ". Next, try opening: " + procnetdevFile);
			lRes = getByteCountFromDeviceFile( GetInterfaceNamesWifi(), ByteCountType.Rx );
		}
		return lRes;
	}

	/**
	 * Convenience wrappers that fill in the mobile or Wi-Fi interface name.
	 */
	public long getMobileByteCountFromDeviceFile( ByteCountType type ){
		return getByteCountFromDeviceFile( GetInterfaceNamesmobile(), type );
	}

	public long getWifiByteCountFromDeviceFile( ByteCountType type ){
		return getByteCountFromDeviceFile( GetInterfaceNamesWifi(), type );
	}

	/**
	 * Returns -1 when the /proc/net/dev line cannot be found or parsed, or when the chosen column
	 * is empty or not a number.
	 */
	public long getByteCountFromDeviceFile( String networkInterfaceName, ByteCountType type ) {
		long lRes = -1;
		DevRxTxBytes devRxTxData = getDevRxTxBytesFromDeviceFile( networkInterfaceName );
		if( devRxTxData == null ) {
			lRes = -1L;
		} else {
			lRes = devRxTxData.getByteCount( type );
		}
		return lRes;
	}

	/**
	 * Returns null on any failure: empty or "error" text from ReadFile (compared ignoring case),
	 * an interface name absent from the text, or a line with too few columns.
	 */
	public DevRxTxBytes getDevRxTxBytesFromDeviceFile( String networkInterfaceName ){
		DevRxTxBytes rxtxData = new DevRxTxBytes();
		String RxTxBytes = ReadFile( procnetdevFile, networkInterfaceName );
		if (RxTxBytes != null && RxTxBytes.length() != 0 && RxTxBytes.compareToIgnoreCase( "error" ) != 0) {
			int i = RxTxBytes.indexOf(networkInterfaceName);
			if (i < 0) {
				MNDLog.w(LOGTAG, "getDevRxTxBytesFromDeviceFile(): error at RxTxBytes.indexOf()! RxTxBytes: " + RxTxBytes +
						" | networkInterfaceName: " + networkInterfaceName);
				rxtxData = null;
			} else {
				// parse from the interface name onwards, dropping anything before it
				if (!GetRxTxFromDevLineString(RxTxBytes.substring(i), rxtxData)) {
					MNDLog.w(LOGTAG, "getDevRxTxBytesFromDeviceFile(): error at GetRxTxFromDevLineString()! RxTxBytes: " + RxTxBytes +
							" | networkInterfaceName: " + networkInterfaceName);
					rxtxData = null;
				}
			}
		} else{
				MNDLog.w(LOGTAG, "getDevRxTxBytesFromDeviceFile(): error at ReadFile()! procnetdevFile: " + procnetdevFile +
						" | networkInterfaceName: " + networkInterfaceName);
				rxtxData = null;
		}
		return rxtxData;
	}

	/**
	 * Reads the WiMAX tx statistics file with no fallback; -1 on a read or parse failure.
	 */
	@Override
	public long GetTxBytesWimax()
	{
		long lRes = -1;
		String RxTxBytes = ReadFile( basepath + GetInterfaceNamesWimax() + txbytesWimax );
		if (RxTxBytes.contentEquals("error") == false) {
			try {
				lRes = Long.parseLong( RxTxBytes );
				m_ResultCode = RESULT_CODE.OK;
			} catch (NumberFormatException e) {
				MNDLog.e( LOGTAG, e.getMessage() );
				e.printStackTrace();
				m_ResultCode = RESULT_CODE.NUMBER_FORMAT_EXCEPTION;
				lRes = -1;
			}
		}
		else {
			MNDLog.w(LOGTAG, "Error Opening Wimax TxBytes File");
			lRes = -1L;
		}
		return lRes;
	}

	/**
	 * Reads the WiMAX rx statistics file with no fallback; -1 on a read or parse failure. The
	 * warning text says Wifi although the path is the WiMAX one.
	 */
	@Override
	public long GetRxBytesWimax()
	{
		long lRes = -1;
		String RxTxBytes = ReadFile( basepath + GetInterfaceNamesWimax() + rxbytesWimax );
		if (RxTxBytes.contentEquals("error") == false) {
			try {
				lRes = Long.parseLong( RxTxBytes );
				m_ResultCode = RESULT_CODE.OK;
			} catch (NumberFormatException e) {
				MNDLog.e( LOGTAG, e.getMessage() );
				e.printStackTrace();
				m_ResultCode = RESULT_CODE.NUMBER_FORMAT_EXCEPTION;
				lRes = -1;
			}
		}
		else {
			MNDLog.w(LOGTAG, "Error Opening Wifi RxBytes File");
			lRes = -1L;
		}
		return lRes;
	}

	/**
	 * Computes Wi-Fi tx from stored preferences rather than live counters: stored total tx minus
	 * stored mobile tx. Example: total "5000_3000_" and mobile "1200_800_" give 3000 - 800 = 2200.
	 */
	@Override
	public long GetTxBytesWifi( Context mContext )
	{

		long lTx =-1L;
		RxTxData lasttotal = GetTotalRxTxFromSharedPreference( mContext );
		RxTxData lastmobile = GetMobileRxTxFromSharedPreference( mContext );
		// The mobile reader returns -1 fields instead of null when nothing is stored, so the
		// TxBytes >= 0 test is what catches a missing mobile value; the total reader returns null
		// instead.
		if( lasttotal!= null && lastmobile!= null && lastmobile.TxBytes >= 0 )
		{
			long lastTotalTx = lasttotal.TxBytes;
			long lastMobileTx = lastmobile.TxBytes;
			lTx = lastTotalTx - lastMobileTx;
			// A negative difference becomes -1, yet m_ResultCode is still set to OK, so callers
			// must check the returned value itself.
			if( lTx < 0 ){
				MNDLog.e( LOGTAG, "[NWD_2305][ERROR] -GetTxBytesWifi where <lastTotalTx(" + lastTotalTx + ") - lastMobileTx(" + lastMobileTx + ") == " + lTx + " and lTx set to -1");
				lTx = -1L;
			}
			m_ResultCode = RESULT_CODE.OK;
		}
		else
		{
			MNDLog.e(LOGTAG, "[NWD_2305][ERROR] -GetTxBytesWifi where lasttotal == null && lastmobile ==null !!!");
			m_ResultCode = RESULT_CODE.NUMBER_FORMAT_EXCEPTION;
		}
		MNDLog.d( LOGTAG, "[NWD_2305][VERIFY]-GetTxBytesWifi(context) is " + lTx);

		// Cross-verification against the interface stats file; switched off by bVerify.
		Boolean bVerify = false;
		// bVerify is a local false, so the verification block never runs and the else branch
		// always logs.
		if ((android.os.Build.VERSION.SDK_INT <= 23) && bVerify ){

			long lTxFromFile = GetTxBytesWifi();
			MNDLog.d( LOGTAG, "[NWD_2305][VERIFY]-GetTxBytesWifi() is " + lTx + " and lTxFromFile is " +lTxFromFile  );
			long lOut = TrafficStats.getMobileTxBytes();
			MNDLog.e( LOGTAG, "[NWD_2305][VERIFY] TrafficStats.getMobileTxBytes() reporting lOut as " + lOut);
		}
		else
		{
			MNDLog.d( LOGTAG, "[NWD_2305][VERIFY]- Skipping Cross Verification with stats fils as the OS is N or Above" );
		}

		return lTx;
	}

	/**
	 * Rx counterpart of GetTxBytesWifi(Context): stored total rx minus stored mobile rx, -1 when
	 * negative or when the stored values are missing.
	 */
	@Override
	public long GetRxBytesWifi(Context mContext )
	{

		long lRx = -1L;
		RxTxData lasttotal = GetTotalRxTxFromSharedPreference( mContext );
		RxTxData lastmobile = GetMobileRxTxFromSharedPreference( mContext );
		if( lasttotal!= null && lastmobile!= null && lastmobile.RxBytes >= 0 )
		{
			long lastTotalRx = lasttotal.RxBytes;
			long lastMobileRx = lastmobile.RxBytes;
			lRx = lastTotalRx - lastMobileRx;
			if( lRx < 0 ){
				MNDLog.e( LOGTAG, "[NWD_2305][ERROR] -GetRxBytesWifi where <lastTotalRx(" + lastTotalRx + ") - lastMobileRx(" + lastMobileRx + ") == " + lRx + " and lRx set to -1");
				lRx = -1L;
			}
			m_ResultCode = RESULT_CODE.OK;
		}
		else
		{
			MNDLog.e(LOGTAG, "[NWD_2305][ERROR] -GetRxBytesWifi where lasttotal == null && lastmobile ==null !!!");
			m_ResultCode = RESULT_CODE.NUMBER_FORMAT_EXCEPTION;
		}
		MNDLog.d( LOGTAG, "[NWD_2305][VERIFY]-GetRxBytesWifi(context) is " + lRx);

		// Cross-verification against the interface stats file; switched off by bVerify.
		Boolean bVerify = false;
		if ((android.os.Build.VERSION.SDK_INT <= 23) && bVerify ){

			long lRxFromFile = GetRxBytesWifi();
			MNDLog.d( LOGTAG, "[NWD_2305][VERIFY]-GetRxBytesWifi() is " + lRx + " and lRxFromFile is " +lRxFromFile  );
			long lOut = TrafficStats.getMobileRxBytes();
			MNDLog.e( LOGTAG, "[NWD_2305][VERIFY] TrafficStats.getMobileRxBytes() reporting lOut as " + lOut);
		}
		else
		{
			MNDLog.d( LOGTAG, "[NWD_2305][VERIFY]- Skipping Cross Verification with stats fils as the OS is N or Above" );
		}

		return lRx;
	}
	
	/**
	 * Reads the "total" key with MODE_MULTI_PROCESS and returns null when the context is null or
	 * nothing is stored. A stored string that does not yield two parsable longs throws, since
	 * nothing here catches it.
	 */
	public static RxTxData GetTotalRxTxFromSharedPreference( Context mContext ){

		RxTxData latestrxtxfromTrafficStats = new RxTxData();
		String[] packagestotrackdata;
		String sVal = "";
		String sKey = "total";
		String defValue = "";
		latestrxtxfromTrafficStats.Reset();
		latestrxtxfromTrafficStats.nType = 8;
		latestrxtxfromTrafficStats.RxBytes = -1L;
		latestrxtxfromTrafficStats.TxBytes = -1L;
		if( mContext != null ) {
			final SharedPreferences prefs = mContext.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS );
			sVal = prefs.getString(sKey, defValue );
		} else {
			MNDLog.e( LOGTAG, "[NWD_2305] -GetTotalRxTxFromSharedPreference input context is null" );
		}
		if( sVal != null && ( sVal.length() > 0 ) ){
			packagestotrackdata = sVal.split( DATAUSAGE_DELIMITER );

			latestrxtxfromTrafficStats.RxBytes = Long.parseLong( packagestotrackdata[0] );
			latestrxtxfromTrafficStats.TxBytes = Long.parseLong( packagestotrackdata[1] );
			MNDLog.d( LOGTAG, "[NWD_2305] -GetTotalRxTxFromSharedPreference for " + sKey + " is " + latestrxtxfromTrafficStats.ValueString() );
		}
		else {
			latestrxtxfromTrafficStats = null;
			MNDLog.e( LOGTAG, "[NWD_2305] -GetTotalRxTxFromSharedPreference for " + sKey + " is null" );
		}
		return latestrxtxfromTrafficStats;
	}
	
	/**
	 * With null data, current TrafficStats totals are stored instead, and a reported 0 is stored
	 * as -1. Returns true whenever a context is given, because data is never null by the time it
	 * is checked.
	 */
	public static Boolean SetTotalRxTxToSharedPreference( RxTxData data, Context mContext, String source )
	{
		Boolean bRetVal = false;
		if( data == null){
			data = new RxTxData();
			data.Reset();
			data.nType = 8;
			long lOutTx = TrafficStats.getTotalTxBytes();
			if( lOutTx == 0 ){
				MNDLog.e( LOGTAG, "[NWD_2305] -SetTotalRxTxToSharedPreference TrafficStats.getTotalTxBytes() reporting 0. source is " + source );
				lOutTx = -1L;
			}
			data.TxBytes = lOutTx;
			long lOutRx = TrafficStats.getTotalRxBytes();
			if( lOutRx == 0 ){
				MNDLog.e( LOGTAG, "[NWD_2305] -SetTotalRxTxToSharedPreference TrafficStats.getMobileRxBytes() reporting 0. source is " + source );
				lOutRx = -1L;
			}
			data.RxBytes = lOutRx;
		}
		if( mContext != null && data != null ) {
			bRetVal = true;
			String sKey = "total";
			String sVal = Long.toString(data.RxBytes) + DATAUSAGE_DELIMITER + Long.toString(data.TxBytes) + DATAUSAGE_DELIMITER;
			final SharedPreferences prefs = mContext.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS );
			final SharedPreferences.Editor editor = prefs.edit();
			// The key is removed and committed before the new value is put and committed again, so
			// each call performs two synchronous writes.
			editor.remove(sKey);
			editor.commit();
			editor.putString(sKey, sVal);
			editor.commit();
			MNDLog.d( LOGTAG, "[NWD_2305] -SetTotalRxTxToSharedPreference. Key:" + sKey + ",Val:" + sVal + " ,source is " + source );
		}
		else{
			if( data == null ){
				MNDLog.e( LOGTAG, "[NWD_2305] -SetTotalRxTxToSharedPreference input data  is null ,source is " + source  );
			}
			if( mContext == null ){
				MNDLog.e( LOGTAG, "[NWD_2305] -SetTotalRxTxToSharedPreference input context  is null ,source is " + source );
			}
		}
		return bRetVal;
	}

	/**
	 * Unlike the total reader, this returns an object with rx and tx of -1 instead of null when
	 * nothing is stored; a malformed stored string throws.
	 */
	public static RxTxData GetMobileRxTxFromSharedPreference( Context mContext ){

		RxTxData latestrxtxfromTrafficStats = new RxTxData();
		String[] packagestotrackdata;
		String sVal = "";
		String sKey = "mobile";
		String defValue = "";
		latestrxtxfromTrafficStats.Reset();
		latestrxtxfromTrafficStats.nType = 0;
		latestrxtxfromTrafficStats.RxBytes = -1L;
		latestrxtxfromTrafficStats.TxBytes = -1L;
		if( mContext != null ) {
			final SharedPreferences prefs = mContext.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS );
			sVal = prefs.getString(sKey, defValue);
		} else {
			MNDLog.e( LOGTAG, "[NWD_2305][ERROR] -GetMobileRxTxFromSharedPreference input context is null" );
		}
		if( sVal != null && ( sVal.length() > 0 ) ){
			packagestotrackdata = sVal.split( DATAUSAGE_DELIMITER );

			latestrxtxfromTrafficStats.RxBytes = Long.parseLong( packagestotrackdata[0] );
			latestrxtxfromTrafficStats.TxBytes = Long.parseLong( packagestotrackdata[1] );
			MNDLog.d( LOGTAG, "[NWD_2305] -GetMobileRxTxFromSharedPreference for " + sKey + " is " + latestrxtxfromTrafficStats.ValueString() );
		}
		else{
			MNDLog.e( LOGTAG, "[NWD_2305][ERROR] -GetMobileRxTxFromSharedPreference for " + sKey + " is null" );
		}
		return latestrxtxfromTrafficStats;
	}
	
	/**
	 * With null data, a 0 from TrafficStats mobile tx or rx returns false without writing
	 * anything, while the total setter stores -1 in that case. Tx is checked before rx.
	 */
	public static Boolean SetMobileRxTxToSharedPreference( RxTxData data, Context mContext, String source ){
		Boolean bRetVal = false;
		if( data == null)
		{
			data = new RxTxData();
			data.Reset();
			data.nType = 0;
			long lOutTx = TrafficStats.getMobileTxBytes();
			if( lOutTx == 0 ){
				MNDLog.e( LOGTAG, "[NWD_2305] -SetMobileRxTxToSharedPreference TrafficStats.getMobileTxBytes() reporting 0. source is " + source );
				return bRetVal;
			}
			data.TxBytes = lOutTx;
			long lOutRx = TrafficStats.getMobileRxBytes();
			if( lOutRx == 0 ){
				MNDLog.e( LOGTAG, "[NWD_2305] -SetMobileRxTxToSharedPreference TrafficStats.getMobileRxBytes() reporting 0. source is " + source );
				return bRetVal;
			}
			data.RxBytes = lOutRx;
		}
		if( mContext != null && data != null ) {
			bRetVal = true;
			String sKey = "mobile";
			String sVal = Long.toString(data.RxBytes) + DATAUSAGE_DELIMITER + Long.toString(data.TxBytes) + DATAUSAGE_DELIMITER;
			final SharedPreferences prefs = mContext.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS );
			final SharedPreferences.Editor editor = prefs.edit();
			editor.remove(sKey);
			editor.commit();
			editor.putString(sKey, sVal);
			editor.commit();
			MNDLog.d( LOGTAG, "[NWD_2305] -SetMobileRxTxToSharedPreference. Key:" + sKey + ",Val:" + sVal + " , source is " + source );
		}
		else
		{
			if( data == null ){
				MNDLog.e( LOGTAG, "[NWD_2305] -SetMobileRxTxToSharedPreference input data  is null . source is " + source );
			}
			if( mContext == null ){
				MNDLog.e( LOGTAG, "[NWD_2305] -SetMobileRxTxToSharedPreference input context  is null. source is " + source );
			}
		}
		return bRetVal;
	}

	/**
	 * The tx statistics file is read before the branch is chosen, but its content is used only on
	 * the file path. On the TrafficStats path a 0 becomes -1 and m_ResultCode is left as it was.
	 */
	@Override
	public long GetTxBytesMobile()
	{
		long lRes = -1;
		String RxTxBytes = ReadFile( basepath + GetInterfaceNamesmobile() + txbytesmobile );
		if( GetDataUsingTrafficStatsAPI()== true )
		{
			MNDLog.e( LOGTAG, "[NWD_2305] Executing TrafficStats.getMobileTxBytes() m_ResultCode is " + m_ResultCode.name() );
			lRes = TrafficStats.getMobileTxBytes();
			if( lRes == 0 ){
				MNDLog.e( LOGTAG, "[NWD_2305][ERROR] TrafficStats.getMobileTxBytes() reporting 0");
				lRes = -1L;
			}
		}
		else{
			if (RxTxBytes.contentEquals("error") == false) {
				try {
					lRes = Long.parseLong(RxTxBytes);
					m_ResultCode = RESULT_CODE.OK;
				} catch (NumberFormatException e) {
					MNDLog.e(LOGTAG, e.getMessage());
					e.printStackTrace();
					m_ResultCode = RESULT_CODE.NUMBER_FORMAT_EXCEPTION;
					lRes = -1;
				}
			} else {
				MNDLog.w(LOGTAG, "Error Opening Mobile TxBytes File");
				lRes = -1L;
			}
		}
		return lRes;
	}

	/**
	 * Above SDK 23 this returns -1 without reading; otherwise it parses the mobile tx statistics
	 * file, with -1 on a read or parse failure.
	 */
	public long getMobileTxBytesFromNetworkInterfaceFile()
	{
		long lRes = -1;
		if( android.os.Build.VERSION.SDK_INT > 23 ){
			MNDLog.w(LOGTAG, "getMobileTxBytesFromNetworkInterfaceFile- Cannot access the file in OS Version N and Above " );
			lRes = -1L;
		}
		else {
			String RxTxBytes = ReadFile(basepath + GetInterfaceNamesmobile() + txbytesmobile);

			if (RxTxBytes.contentEquals("error") == false) {
				try {
					lRes = Long.parseLong(RxTxBytes);
					m_ResultCode = RESULT_CODE.OK;
				} catch (NumberFormatException e) {
					MNDLog.e(LOGTAG, e.getMessage());
					e.printStackTrace();
					m_ResultCode = RESULT_CODE.NUMBER_FORMAT_EXCEPTION;
					lRes = -1;
				}
			} else {
				MNDLog.w(LOGTAG, "Error Opening Mobile TxBytes File: " + txbytesmobile);
				lRes = -1L;
			}
		}
		return lRes;
	}

	/**
	 * Rx counterpart of GetTxBytesMobile: TrafficStats when enabled, with 0 mapped to -1,
	 * otherwise the mobile rx statistics file.
	 */
	@Override
	public long GetRxBytesMobile()
	{
		long lRes = -1;
		String RxTxBytes = ReadFile( basepath + GetInterfaceNamesmobile() + rxbytesmobile );

		if( GetDataUsingTrafficStatsAPI()== true )
		{
			MNDLog.e( LOGTAG, "[NWD_2305] Executing TrafficStats.getMobileRxBytes() m_ResultCode is " + m_ResultCode.name() );
			lRes = TrafficStats.getMobileRxBytes();
			if( lRes == 0 ){
				MNDLog.e( LOGTAG, "[NWD_2305][ERROR] TrafficStats.getMobileRxBytes() reporting 0");
				lRes = -1L;
			}
		}
		else{
			if (RxTxBytes.contentEquals("error") == false) {
				try {
					lRes = Long.parseLong(RxTxBytes);
					m_ResultCode = RESULT_CODE.OK;
				} catch (NumberFormatException e) {
					MNDLog.e(LOGTAG, e.getMessage());
					e.printStackTrace();
					m_ResultCode = RESULT_CODE.NUMBER_FORMAT_EXCEPTION;
					lRes = -1;
				}
			} else {
				MNDLog.w(LOGTAG, "Error Opening Mobile RxBytes File");
				lRes = -1L;
			}
		}


		return lRes;
	}

	/**
	 * Same SDK 23 cutoff as the tx variant, reading the mobile rx statistics file instead.
	 */
	public long getMobileRxBytesFromNetworkInterfaceFile()
	{
		long lRes = -1;

		if( android.os.Build.VERSION.SDK_INT > 23 ){
			MNDLog.w(LOGTAG, "getMobileRxBytesFromNetworkInterfaceFile- Cannot access the file in OS Version N and Above ");
			lRes = -1L;
		}
		else {
			String RxTxBytes = ReadFile(basepath + GetInterfaceNamesmobile() + rxbytesmobile);

			if (RxTxBytes.contentEquals("error") == false) {
				try {
					lRes = Long.parseLong(RxTxBytes);
					m_ResultCode = RESULT_CODE.OK;
				} catch (NumberFormatException e) {
					MNDLog.e(LOGTAG, e.getMessage());
					e.printStackTrace();
					m_ResultCode = RESULT_CODE.NUMBER_FORMAT_EXCEPTION;
					lRes = -1;
				}
			} else {
				MNDLog.w(LOGTAG, "Error Opening Mobile RxBytes File: " + rxbytesmobile);
				lRes = -1L;
			}
		}
		return lRes;
	}

	/**
	 * A 0 from TrafficStats is reported as -1, so callers see one failure value from every getter
	 * here.
	 */
	@Override
	public long GetTxBytesTotal()
	{
		long lOut = TrafficStats.getTotalTxBytes();

		if( lOut == 0 ){
			MNDLog.e( LOGTAG, "[NWD_2305][ERROR] -GetTxBytesTotal() TrafficStats.getTotalTxBytes() reporting 0");
			lOut = -1L;
		}
		return lOut;
	}

	@Override
	public long GetRxBytesTotal()
	{
		long lOut = TrafficStats.getTotalRxBytes();

		if( lOut == 0 ){
			MNDLog.e( LOGTAG, "[NWD_2305][ERROR] -GetRxBytesTotal() TrafficStats.getTotalRxBytes() reporting 0");
			lOut = -1L;
		}
		return lOut;
	}

	/**
	 * Sums this uid's mobile and Wi-Fi bytes into retVal after resetting it; below SDK 23 it
	 * returns MISSING_API_SUPPORT, because NetworkStatsManager does not exist there.
	 */
	@Override
	public int getUidRxTxBytes(final Context context, int appUid, @NonNull final RxTxData retVal){
		retVal.Reset();
		int nResult = BYTE_COUNT_OK;

		if( android.os.Build.VERSION.SDK_INT  < 23 ){
			nResult = MISSING_API_SUPPORT;
		}
		else {
			boolean bPermitted = PermissionsHelper.getInstance().isUsageAccessGranted();
			if( bPermitted ) {
				// Query from the stored start time (6 hours before the first call) until 2 hours from now
				final SharedPreferences prefs = context.getSharedPreferences( "netwise_preferences", 0 );
				final long nCurrentTime = System.currentTimeMillis();
				// The start time is written once and then reused, so the window grows over time.
				// Example: a first call at time T stores T - 21,600,000 ms, and a call one hour
				// later queries from that same stored start until its own now + 7,200,000 ms.
				long nStartTime = prefs.getLong( "NetworkStatsStartTimeMillis", -1L );
				if ( nStartTime == -1L) {
					nStartTime = nCurrentTime - 21600000L;
					SharedPreferences.Editor ed = prefs.edit();
					ed.putLong( "NetworkStatsStartTimeMillis", nStartTime );
					ed.apply();
				}
				final long nStopTime = nCurrentTime + 7200000L;
				NetworkStatsManager networkStatsManager = (NetworkStatsManager)context.getApplicationContext().getSystemService( Context.NETWORK_STATS_SERVICE );
				NetworkStats.Bucket bucket;
				// Starts as null so the finally block can tell whether a query ran; no mobile
				// query is made when no subscriber ID is read.
				NetworkStats netStats = null;
				try {
					bucket = new NetworkStats.Bucket();
					String subscriberID = UtilityFuncs.ReadPhoneState( context, "getSubscriberId" );
					if (subscriberID != null) {
						netStats = networkStatsManager.queryDetailsForUid( ConnectivityManager.TYPE_MOBILE, subscriberID, nStartTime, nStopTime, appUid );
					}
					while (netStats != null && netStats.hasNextBucket()) {
						// getNextBucket refills the same Bucket object each time, so its values
						// are added before the next fetch.
						netStats.getNextBucket(bucket);
						retVal.RxBytes += bucket.getRxBytes();
						retVal.TxBytes += bucket.getTxBytes();
					}
				}
				catch( SecurityException ex ){
					MNDLog.e( LOGTAG, "[NetworkStats_GetUidRxTxBytes] Remote or Security exception: " + ex.toString() );
					// Exceptions in the mobile part return before the Wi-Fi query, leaving retVal
					// with the mobile sums counted so far.
					return -1;
				}
				catch( Exception ex ){
					MNDLog.e( LOGTAG, "[NetworkStats_GetUidRxTxBytes] exception: " + ex.toString() );
					return DEFAULT_EXCEPTION_HANDLER;
				}
				finally {
					if ( netStats != null) {
						netStats.close();
					}
				}

				try {
					bucket = new NetworkStats.Bucket();
					// The Wi-Fi query passes an empty subscriber ID. Only SecurityException is
					// caught here; other exceptions reach the caller.
					netStats = networkStatsManager.queryDetailsForUid( ConnectivityManager.TYPE_WIFI, "", nStartTime, nStopTime, appUid );
					// Wi-Fi buckets are added on top of the mobile sums, so retVal ends holding
					// the combined total for the whole window.
					while (netStats != null && netStats.hasNextBucket()) {
						netStats.getNextBucket(bucket);
						retVal.RxBytes += bucket.getRxBytes();
						retVal.TxBytes += bucket.getTxBytes();
					}
				}
				catch( SecurityException ex ){
					MNDLog.e( LOGTAG, "[NetworkStats_GetUidRxTxBytes] exception: " + ex.toString() );
					return -1;
				}
				finally {
					if ( netStats != null) {
						netStats.close();
					}
				}
			}
			else{
				MNDLog.e( LOGTAG, "[NetworkStats_GetUidRxTxBytes] Missing permissions for usage access" );
				// Without usage access, retVal stays in its reset state and
				// MISSING_USAGE_PERMISSIONS is returned.
				nResult = MISSING_USAGE_PERMISSIONS;
			}
		}

		return nResult;
	}
}
