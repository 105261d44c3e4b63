/*
 * Keeps one process-wide snapshot of device byte counters from two sources and exposes it through
 * two inner helpers. The traffic-stats helper copies total and mobile rx/tx counts from the
 * NetworkStatisticsHTCEVO4G singleton after asking it to capture measurements. The network-stats
 * helper queries NetworkStatsManager for device-wide mobile or Wi-Fi totals on API 23 and later.
 * Both inner helpers are inner classes that can read the outer mContext, and updateCachedData
 * refreshes both in one call. The network-stats side stores negative NetworkStatsErrorCode values
 * in place of byte counts when a figure cannot be had.
 */
package com.dallenia.analytics;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.RemoteException;

import com.dallenia.mnd.MNDService;
import com.dallenia.mnd.NetworkStatistics;
import com.dallenia.mnd.NetworkStatisticsHTCEVO4G;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

public class DeviceByteCountHelper
{
    /**
     * Value that TrafficStatsByteCountHelper.resetCachedData writes into every traffic-stats
     * counter; it does not overlap the -10 to -14 codes used for network-stats failures.
     */
    public static final long DEFAULT_VALUE_LONG = -1;
    private static final String LOGCAT_TAG = "MNDLOG_JAVA_DeviceByteCountHelper";
    /**
     * Lazily created singleton; the first MNDService passed to getInstance fixes the context and
     * statistics object for the whole process, and later arguments are ignored.
     */
    private static DeviceByteCountHelper m_instance = null;

	/**
	 * Failure codes stored directly into the network-stats byte fields, so a value from -14 to -10
	 * read from a NetworkStatsByteCountHelper getter is one of these codes rather than a byte
	 * count.
	 */
	public enum NetworkStatsErrorCode {
		UNKNOWN_ERROR(-14),
		NULL_BUCKET(-13),
		REMOTE_EXCEPTION(-12),
		DATA_ACCESS_DENIED(-11),
		UNSUPPORTED_SDK_LEVEL(-10);

		/**
		 * Held as long so it can be assigned straight into the long byte fields.
		 */
		private long codeValue;

		private NetworkStatsErrorCode(int value) {
			this.codeValue = value;
		}
	}

	private Context mContext = null;
	private TrafficStatsByteCountHelper mTrafficStatsHelper = null;
	private NetworkStatsByteCountHelper mNetworkStatsHelper = null;
	private NetworkStatisticsHTCEVO4G mNetworkStatisticsHTCEVO4G = null;

	/**
	 * Private, so instances come only from getInstance. The context is taken before the helpers
	 * are built because NetworkStatsByteCountHelper reads mContext when it later checks
	 * usage-stats access.
	 */
	private DeviceByteCountHelper(MNDService mndService)
	{
		mContext = mndService.getApplicationContext();
		mTrafficStatsHelper = new TrafficStatsByteCountHelper();
		mNetworkStatsHelper = new NetworkStatsByteCountHelper();
		// The service's statistics object must be a NetworkStatisticsHTCEVO4G; any other type
		// makes this cast throw ClassCastException and construction fail.
		mNetworkStatisticsHTCEVO4G = (NetworkStatisticsHTCEVO4G)mndService.m_NetworkStatistics;
	}

	public TrafficStatsByteCountHelper getTrafficStatsHelper() {
		return mTrafficStatsHelper;
	}

	public NetworkStatsByteCountHelper getNetworkStatsHelper() {
		return mNetworkStatsHelper;
	}

	public NetworkStatisticsHTCEVO4G getNetworkStatisticsHTCEVO4G() {
		return mNetworkStatisticsHTCEVO4G;
	}

	public static final DeviceByteCountHelper getInstance(MNDService mndService)
	{
		if (m_instance == null) {
			m_instance = new DeviceByteCountHelper(mndService);
		}

		return m_instance;
	}

	/**
	 * Refreshes traffic-stats counters for all interfaces, then network-stats counters for the
	 * given ConnectivityManager type; for a type other than TYPE_MOBILE or TYPE_WIFI only the
	 * usage-access check can change the network-stats fields.
	 */
	public void updateCachedData(int networkType) {
		mTrafficStatsHelper.updateCachedData();
		mNetworkStatsHelper.updateCachedData(networkType);
	}

	/**
	 * Mirrors the cumulative counters held by the NetworkStatisticsHTCEVO4G singleton; the
	 * constructor fills them at once, so they hold readings from creation until resetCachedData
	 * marks them with DEFAULT_VALUE_LONG.
	 */
	public class TrafficStatsByteCountHelper
	{
		private long cachedTotalTrafficStatsRxBytes = 0;
		private long cachedTotalTrafficStatsTxBytes = 0;
		private long cachedMobileTrafficStatsRxBytes = 0;
		private long cachedMobileTrafficStatsTxBytes = 0;

		public TrafficStatsByteCountHelper() {
			updateCachedData();
		}

		public long getCachedTotalTrafficStatsRxBytes() {
			return cachedTotalTrafficStatsRxBytes;
		}

		public long getCachedTotalTrafficStatsTxBytes() {
			return cachedTotalTrafficStatsTxBytes;
		}

		public long getCachedMobileTrafficStatsRxBytes() {
			return cachedMobileTrafficStatsRxBytes;
		}

		public long getCachedMobileTrafficStatsTxBytes() {
			return cachedMobileTrafficStatsTxBytes;
		}

		public void updateCachedData() {
			// Measurements are captured before any cached getter is read, so the copies taken
			// below follow that capture.
			NetworkStatistics ns = NetworkStatisticsHTCEVO4G.getInstance();
			ns.captureNetworkMeasurements();
			cachedMobileTrafficStatsRxBytes = ns.getCachedMobileRxBytes();
			cachedMobileTrafficStatsTxBytes = ns.getCachedMobileTxBytes();
			cachedTotalTrafficStatsRxBytes = ns.getCachedTotalRxBytes();
			cachedTotalTrafficStatsTxBytes = ns.getCachedTotalTxBytes();
		}

		/**
		 * Marks all four counters as unavailable with -1; the next updateCachedData overwrites the
		 * marks with fresh readings.
		 */
		public void resetCachedData() {
			cachedTotalTrafficStatsTxBytes = DEFAULT_VALUE_LONG;
			cachedMobileTrafficStatsTxBytes = DEFAULT_VALUE_LONG;
			cachedTotalTrafficStatsRxBytes = DEFAULT_VALUE_LONG;
			cachedMobileTrafficStatsRxBytes = DEFAULT_VALUE_LONG;
		}
	}

	/**
	 * Holds device-wide mobile and Wi-Fi rx/tx totals from NetworkStatsManager. mLastCommonError
	 * records the last error applied to all four fields; once it is UNSUPPORTED_SDK_LEVEL, which
	 * only initialize sets below API 23, every later update stops early and the fields stay at
	 * -10.
	 */
	public class NetworkStatsByteCountHelper
	{
		private NetworkStatsErrorCode mLastCommonError = NetworkStatsErrorCode.UNKNOWN_ERROR;
		private NetworkStatsManager networkStatsManager = null;
		private long cachedWifiNetworkStatsTxBytes;
		private long cachedWifiNetworkStatsRxBytes;
		private long cachedMobileNetworkStatsTxBytes;
		private long cachedMobileNetworkStatsRxBytes;

		public NetworkStatsByteCountHelper() {
			initialize();
		}

		@SuppressLint("InlinedApi")
		private boolean isAccessUsageStatsAllowed() {
			boolean res = false;

			AppOpsManager appOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
			int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), mContext.getPackageName());
			if (mode == AppOpsManager.MODE_ALLOWED)
				res = true;

			return res;
		}

		/**
		 * Writes one code into all four byte fields and records it as the common error, which
		 * resetCachedData consults on every later update.
		 */
		private void setAllCachedDataWithErrorCode(NetworkStatsErrorCode errorCode) {
			mLastCommonError = errorCode;
			cachedWifiNetworkStatsTxBytes =
			cachedWifiNetworkStatsRxBytes =
			cachedMobileNetworkStatsTxBytes =
			cachedMobileNetworkStatsRxBytes = errorCode.codeValue;
		}

		private void setCachedMobileDataWithErrorCode(NetworkStatsErrorCode errorCode) {
			cachedMobileNetworkStatsTxBytes =
			cachedMobileNetworkStatsRxBytes = errorCode.codeValue;
		}

		private void setCachedWifiDataWithErrorCode(NetworkStatsErrorCode errorCode) {
			cachedWifiNetworkStatsTxBytes =
			cachedWifiNetworkStatsRxBytes = errorCode.codeValue;
		}

		/**
		 * Returns false only when the SDK was found too old. Otherwise only the pair for the
		 * requested type is set to UNKNOWN_ERROR (-14) before querying, so a query that neither
		 * succeeds nor records its own failure leaves -14, while the other pair keeps its earlier
		 * values, such as -11 from an earlier denied check.
		 */
		private boolean resetCachedData(int networkType) {
			boolean canContinue = true;
			if (mLastCommonError == NetworkStatsErrorCode.UNSUPPORTED_SDK_LEVEL)
				// shortcut for < API 23 - no need for rest of the initialize code
				canContinue = false;
			else {
				switch (networkType) {
				case ConnectivityManager.TYPE_MOBILE:
					setCachedMobileDataWithErrorCode(NetworkStatsErrorCode.UNKNOWN_ERROR);
					break;
				case ConnectivityManager.TYPE_WIFI:
					setCachedWifiDataWithErrorCode(NetworkStatsErrorCode.UNKNOWN_ERROR);
				default:
					break;
				}
			}

			return canContinue;
		}

		@SuppressLint("InlinedApi")
		private void initialize()
		{
			// Example: on API 22 all four fields become -10 and every later updateCachedData
			// returns at once; on API 23 or higher they start at -14 until a query succeeds.
			if (android.os.Build.VERSION.SDK_INT < 23)
			{
				setAllCachedDataWithErrorCode(NetworkStatsErrorCode.UNSUPPORTED_SDK_LEVEL);
			}
			else {
				// re-initialize cached values
				setAllCachedDataWithErrorCode(NetworkStatsErrorCode.UNKNOWN_ERROR);
			}
		}

		/**
		 * Only the mobile query needs a subscriber id, read through UtilityFuncs.ReadPhoneState;
		 * other types return the initial value without reading phone state.
		 */
		private String getSubscriberId(int networkType) {
			String subscriberId = "";
			if (networkType == ConnectivityManager.TYPE_MOBILE) {
				subscriberId = UtilityFuncs.ReadPhoneState(mContext, "getSubscriberId");
			}
			MNDLog.v(LOGCAT_TAG, "[getSubscriberId] subscriberId: " + subscriberId);
			return subscriberId;
		}

		@SuppressLint("InlinedApi")
		public void updateCachedData(int networkType)
		{
			// Order matters: the reset runs before the access check, and a failed check overwrites
			// all four fields with -11, not just the requested type.
			if (resetCachedData(networkType)) {
				if (!isAccessUsageStatsAllowed()) {
					// access denied
					setAllCachedDataWithErrorCode(NetworkStatsErrorCode.DATA_ACCESS_DENIED);
				}
				else
				{
					// The manager is fetched once, on the first update that passes the access
					// check, and reused afterwards.
					if (networkStatsManager == null)
						networkStatsManager = (NetworkStatsManager) mContext.getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
					updateNetworkStats(networkType);
				}
			}
		}

		private void updateNetworkStats(int networkType)
		{
			switch (networkType)
			{
			case ConnectivityManager.TYPE_MOBILE:
				updateMobileNetworkStats();
				break;
			case ConnectivityManager.TYPE_WIFI:
				updateWifiNetworkStats();
				break;
			default:
				//We only require network statics for MOBILE and WIFI network interface type as of now,
				// so we do not update network stats if there's no network or network type is other than MOBILE and WIFI.
				break;
			}
		}

		/**
		 * Queries the range from time 0 to now, so the bucket holds cumulative device totals for
		 * mobile. A RemoteException stores -12 and a null bucket -13 in the mobile pair only,
		 * leaving the Wi-Fi pair untouched. Below API 23 nothing happens, but updateCachedData
		 * cannot reach here in that case because initialize set UNSUPPORTED_SDK_LEVEL.
		 */
		private void updateMobileNetworkStats()
		{
			NetworkStats.Bucket bucket;
			if (android.os.Build.VERSION.SDK_INT >= 23 )
			{
				try {
					bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, getSubscriberId(ConnectivityManager.TYPE_MOBILE), 0, System.currentTimeMillis());
				} catch (RemoteException e) {
					setCachedMobileDataWithErrorCode(NetworkStatsErrorCode.REMOTE_EXCEPTION);
					MNDLog.v(LOGCAT_TAG,
							"[updateMobileNetworkStats] failed due to RemoteException: " + e.getMessage());
					return;
				}
				if(bucket == null) {
					setCachedMobileDataWithErrorCode(NetworkStatsErrorCode.NULL_BUCKET);
					MNDLog.v(LOGCAT_TAG, "[updateMobileNetworkStats] NetworkStatsManager.querySummaryForDevice() returned NULL");
				}
				else {
					cachedMobileNetworkStatsRxBytes = bucket.getRxBytes();
					cachedMobileNetworkStatsTxBytes = bucket.getTxBytes();
				}
			}
		}

		/**
		 * Same flow as the mobile query but with TYPE_WIFI and no subscriber lookup; failures
		 * write -12 or -13 into the Wi-Fi pair only.
		 */
		private void updateWifiNetworkStats()
		{
			NetworkStats.Bucket bucket;
			if (android.os.Build.VERSION.SDK_INT >= 23)
			{
				try {
					bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI, "", 0, System.currentTimeMillis());
				} catch (RemoteException e) {
					setCachedWifiDataWithErrorCode(NetworkStatsErrorCode.REMOTE_EXCEPTION);
					MNDLog.v(LOGCAT_TAG,
							"[updateWifiNetworkStats] failed due to RemoteException: " + e.getMessage());
					return;
				}
				if(bucket == null) {
					setCachedWifiDataWithErrorCode(NetworkStatsErrorCode.NULL_BUCKET);
					MNDLog.v(LOGCAT_TAG, "[updateWifiNetworkStats] NetworkStatsManager.querySummaryForDevice() returned NULL");
				}
				else {
					cachedWifiNetworkStatsRxBytes = bucket.getRxBytes();
					cachedWifiNetworkStatsTxBytes = bucket.getTxBytes();
				}
			}
		}

		/**
		 * Each of these getters returns either a byte count or one of the negative
		 * NetworkStatsErrorCode values, so a negative result is an error code.
		 */
		public long getCachedMobileNetworkStatsRxBytes() {
			return cachedMobileNetworkStatsRxBytes;
		}

		public long getCachedMobileNetworkStatsTxBytes() {
			return cachedMobileNetworkStatsTxBytes;
		}

		public long getCachedWifiNetworkStatsRxBytes() {
			return cachedWifiNetworkStatsRxBytes;
		}

		public long getCachedWifiNetworkStatsTxBytes() {
			return cachedWifiNetworkStatsTxBytes;
		}
	}
}
