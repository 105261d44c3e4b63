package com.dallenia.mnd;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISMEventEngine;
import java.util.ArrayList;

/**
 * Base class for one connection type's byte accounting. Each poll reads that type's RX/TX
 * counters, adds the deltas to the persist buckets while allowing for counter roll-over or reset,
 * and collects uplink and downlink throughput samples.
 */
public abstract class ConnectivityEngine extends ISMEventEngine{

    /**
     * Reason a poll was requested. Within PollRxTxBytes only STOPPING_STATS changes behaviour: it
     * marks the final poll. DISCONNECTED and PENDING_DISCONNECT are still tagged as "polling".
     */
    public static enum RXTX_POLLING_TRIGGERED_VIA
    {
        STOPPING_STATS,
        POLLING_TIMER,
        PENDING_DISCONNECT,
        DISCONNECTED,
        FORCE_THROUGHPUT
    }
    /**
     * Selects which counter UpdateByteCount works on.
     */
    public static enum BYTE_COUNTER
    {
        RX,
        TX
    }

    protected Context m_context = null;
    protected MNDService m_service = null;

    protected DataRateStateManager m_DataRateStateManager = null;

    protected int m_nRxTxPollingTimer = 0;

    protected int m_ConnectivityEngineType = 0;
    protected String m_ConnectivityEngineTypeDesc;

    long m_lCurrentRXByteCount = 0;
    long m_lCurrentTXByteCount = 0;

    /**
     * Counts from the last completed poll. UpdateByteCount diffs against them, so they must only
     * advance once a poll has finished.
     */
    private long m_lPreviousRXByteCount = 0;
    private long m_lPreviousTXByteCount = 0;

    long m_lInitialRxTxDataRXByteCount = 0;
    long m_lInitialRxTxDataTXByteCount = 0;

    long m_lInitialBssRXByteCount = 0;
    long m_lInitialBssTXByteCount = 0;

    protected long m_RXBytesIntoPersistBucket = 0;
    protected long m_TXBytesIntoPersistBucket = 0;


    /**
     * Value the counters are assumed to wrap at. On a drop, the roll-over math counts the bytes
     * from the previous count up to this point, then from zero.
     */
    protected long m_RolloverPoint = 0;

    protected long m_ConnectionStartTime_ms = 0;
    protected long m_TimeOfLastRxTxPoll_ms = 0;

    /**
     * These count only polls where a rate was actually computed. The data sets below gain one
     * entry on every poll, with 0 when no rate was computed.
     */
    protected int m_nRxThroughputSampleCount = 0;
    protected int m_nTxThroughputSampleCount = 0;
    protected ArrayList<Double> m_UplinkThroughputDataSet = new ArrayList<Double>();
    protected ArrayList<Double> m_DownlinkThroughputDataSet = new ArrayList<Double>();

	Boolean m_bConnectionStatsStarted = false;
	Boolean m_bStopped = false;

	private String LOGTG = "";

    /**
	 * Entry point for polling RX and TX byte counters
	 */
	void PollRxTxBytes(RXTX_POLLING_TRIGGERED_VIA pollingTrigger)
	{
		MNDLog.v(LOGTG, "PollRxTxBytes(): ENTER pollingTrigger:" +  pollingTrigger.name()
				+ ", m_bConnectionStatsStarted: " + m_bConnectionStatsStarted
				+ ", m_bStopped: " + m_bStopped
				);
		// These fields are boxed Booleans, so they must never be null; a null would throw here on
		// unboxing.
		if( m_bConnectionStatsStarted == false || m_bStopped == true )
		{
			//POLLING RX/TX bytes was triggered before we were even connected, or after stopping,
			// simply return from this method.
			MNDLog.v(LOGTG,"PollRxTxBytes(): ConnectionStatus not started - m_bStopped = "+ m_bStopped + ", m_bConnectionStatsStarted = " +m_bConnectionStatsStarted);
			return;
		}
		if( m_service == null)
		{
			MNDLog.v(LOGTG, "PollRxTxBytes(): EXIT [0] pollingTrigger:" +  pollingTrigger.name()
					+ ",m_bConnectionStatsStarted:" + m_bConnectionStatsStarted
					+ ",m_bStopped:" + m_bStopped);
			MNDLog.e(LOGTG, "PollRxTxBytes(): EXIT m_service == null");
            return;
		}
        String sourceid = "";

        boolean bFinalPoll = false; //The final poll (connectivity is going away).
		if( RXTX_POLLING_TRIGGERED_VIA.STOPPING_STATS == pollingTrigger )
		{
            //We've been stopped, this is the final poll prior to disconnect.
			bFinalPoll = true;
		}

        m_service.PollDataUsageForApps();

        // Any other engine type leaves sourceid empty.
        switch( m_ConnectivityEngineType )
        {
            case ConnectivityManager.TYPE_MOBILE:
                sourceid = "TYPE_MOBILE, polling";
                if( bFinalPoll )
                {
                    sourceid = "TYPE_MOBILE, disconnected";
                }

                break;
            case ConnectivityManager.TYPE_WIFI:
                sourceid = "TYPE_WIFI, polling";
                if( bFinalPoll )
                {
                    sourceid = "TYPE_WIFI, disconnected";
                }

                break;
			case ConnectivityManager.TYPE_WIMAX:
                sourceid = "TYPE_WIMAX, polling";
				if( bFinalPoll )
				{
                    sourceid = "TYPE_WIMAX, disconnected";
				}

				break;
            default:
                break;
        }
        long lCurrentTime_ms = System.currentTimeMillis();
        // Elapsed time runs from the last poll or, before the first poll, from connection start.
        // If both are 0 the result equals the current time.
        long lTimeElapsed_ms = (lCurrentTime_ms) - ((m_TimeOfLastRxTxPoll_ms > 0) ? m_TimeOfLastRxTxPoll_ms : m_ConnectionStartTime_ms);
        if( lTimeElapsed_ms == lCurrentTime_ms ) //This is if m_ConnectionStartTime_ms is not initialized
        {
            // An elapsed time of 0 suppresses the throughput sample. It also makes the reset
            // threshold in UpdateByteCount 0, so any counter drop on this poll counts as a reset.
            lTimeElapsed_ms = 0; //set to 0 so we don't get a huge value
        }

        // Capture first. Every count read below comes from the cached getters, except WiMAX, which
        // is read directly.
        m_service.m_NetworkStatistics.captureNetworkMeasurements();
        NetworkStatistics.RESULT_CODE result1 =  NetworkStatistics.RESULT_CODE.OK;
        NetworkStatistics.RESULT_CODE result2 =  NetworkStatistics.RESULT_CODE.OK;

        long TotalRXBytes = m_service.m_NetworkStatistics.getCachedTotalRxBytes();
        long TotalTXBytes = m_service.m_NetworkStatistics.getCachedTotalTxBytes();

        com.dallenia.analytics.Data.RxTxData totalforsharedpref = new com.dallenia.analytics.Data.RxTxData();
        totalforsharedpref.nType = 8; //total (all interfaces) byte counts
        totalforsharedpref.RxBytes = TotalRXBytes;
        totalforsharedpref.TxBytes = TotalTXBytes;

        NetworkStatisticsHTCEVO4G.SetTotalRxTxToSharedPreference(totalforsharedpref, m_context, sourceid);

        // For an unlisted type the current counts keep their previous values, so every delta on
        // this poll is 0.
        switch( m_ConnectivityEngineType )
        {
            case ConnectivityManager.TYPE_MOBILE:
					//Obtain current RX And TX byte counts
					m_lCurrentRXByteCount = m_service.m_NetworkStatistics.getCachedMobileRxBytes();
					m_lCurrentTXByteCount = m_service.m_NetworkStatistics.getCachedMobileTxBytes();

                com.dallenia.analytics.Data.RxTxData forsharedpref = new com.dallenia.analytics.Data.RxTxData();
                forsharedpref.nType = ConnectivityManager.TYPE_MOBILE;
                forsharedpref.RxBytes = m_lCurrentRXByteCount;
                forsharedpref.TxBytes = m_lCurrentTXByteCount;

                // Only mobile counts are written to a per-type shared preference.
                NetworkStatisticsHTCEVO4G.SetMobileRxTxToSharedPreference(forsharedpref, m_context, sourceid);

                break;
            case ConnectivityManager.TYPE_WIFI:
				//Obtain Current RX and TX byte counts
					m_lCurrentRXByteCount = m_service.m_NetworkStatistics.getCachedWifiRxBytes();
					m_lCurrentTXByteCount = m_service.m_NetworkStatistics.getCachedWifiTxBytes();

                break;
			case ConnectivityManager.TYPE_WIMAX:
					m_lCurrentRXByteCount = m_service.m_NetworkStatistics.GetRxBytesWimax();
					m_lCurrentTXByteCount = m_service.m_NetworkStatistics.GetTxBytesWimax();
				break;

            default:
                break;
        }

        if( m_context != null )
        {
            Intent i = new Intent();

            // Broadcast action is the package name plus ".RXTX_POLLING". The extras rx_bytes and
            // tx_bytes are longs; techtype is the engine type.
            i.setAction( SMSIMNDApplication.getContext().getPackageName() + ".RXTX_POLLING");
            i.putExtra("rx_bytes", m_lCurrentRXByteCount);
            i.putExtra("tx_bytes", m_lCurrentTXByteCount);
            i.putExtra("techtype", m_ConnectivityEngineType);


            UtilityFuncs.SendBroadcast( m_service, i );

        }

			// Receives the raw current counts before the buckets are updated and before the
			// previous counts advance.
			RxTxBytesPolled2(m_lCurrentRXByteCount, m_lCurrentTXByteCount);

            //Computed accumulated RX and TX byte counts
            long lAccumulatedRxTxDataRXBytes = m_lCurrentRXByteCount - m_lInitialRxTxDataRXByteCount;
            long lAccumulatedRxTxDataTXBytes = m_lCurrentTXByteCount - m_lInitialRxTxDataTXByteCount;

            long lAccumulatedBssRXBytes = m_lCurrentRXByteCount - m_lInitialBssRXByteCount;
            long lAccumulatedBssTXBytes = m_lCurrentTXByteCount - m_lInitialBssTXByteCount;

			MNDLog.v(LOGTG,"[NWD-5150] PollRxTxBytes(): m_lCurrentRXByteCount = " + m_lCurrentRXByteCount);
			MNDLog.v(LOGTG,"[NWD-5150] PollRxTxBytes(): m_lCurrentTXByteCount = " + m_lCurrentTXByteCount);

			MNDLog.v(LOGTG,"[NWD-5150] PollRxTxBytes(): m_lInitialRxTxDataRXByteCount = " + m_lInitialRxTxDataRXByteCount);
			MNDLog.v(LOGTG,"[NWD-5150] PollRxTxBytes(): m_lInitialRxTxDataTXByteCount = " + m_lInitialRxTxDataTXByteCount);

			MNDLog.v(LOGTG,"[NWD-5150] PollRxTxBytes(): m_lInitialBssRXByteCount = " + m_lInitialBssRXByteCount);
			MNDLog.v(LOGTG,"[NWD-5150] PollRxTxBytes(): m_lInitialBssTXByteCount = " + m_lInitialBssTXByteCount);

            MNDLog.v(LOGTG,"[NWD-5150] PollRxTxBytes(): Accumulated RxTx Bytes = " + lAccumulatedRxTxDataRXBytes +"/"+lAccumulatedRxTxDataTXBytes);
            MNDLog.v(LOGTG,"[NWD-5150] PollRxTxBytes(): Accumulated BSS Bytes = " + lAccumulatedBssRXBytes +"/"+ lAccumulatedBssTXBytes);

            MNDLog.v(LOGTG,"MND_ANALYTICS, PollRxTxBytes(): lTimeElapsed_ms = "+lTimeElapsed_ms);

            // Whole seconds, truncated: 2999 ms gives 2.
            long lSecondsSinceLastRxTxPoll = lTimeElapsed_ms / 1000;
            long lSecondsSinceConnectionStart = (System.currentTimeMillis() - m_ConnectionStartTime_ms) / 1000;

            // Debug toast only when the measured interval differs from the configured polling
            // period and is no longer than the connection's age.
            if( lSecondsSinceLastRxTxPoll != m_nRxTxPollingTimer )
            {
                if(lSecondsSinceLastRxTxPoll<=lSecondsSinceConnectionStart)
                {
                    m_service.ToastMessage(
                            m_ConnectivityEngineTypeDesc + " PollRxTxBytes: Seconds since last RxTxPoll = " +
                                    lSecondsSinceLastRxTxPoll,
                            MNDProxy.ToastMessageLevel.PRIORITY_DEBUG
                    );
                }
            }

            //===============================================================================
            // Accumulate the RX/TX byte deltas into the persist buckets, handling
            // byte-count roll-over and reset conditions.
            UpdateByteCount( BYTE_COUNTER.RX, lSecondsSinceLastRxTxPoll );
            UpdateByteCount( BYTE_COUNTER.TX, lSecondsSinceLastRxTxPoll );

			/***************************************************************************************
			 *  Periodically persist total accumulated TX/RX bytes...
			 **************************************************************************************/
            persistDataUsagePeriodically();

            //===============================================================================

            double dUplinkTP_bps = 0;
            double dDownlinkTP_bps = 0;
            long   lTXDeltaBytes = 0;
            long   lRXDeltaBytes = 0;
            double dTimeElapsed_sec = 0;

			/***************************************************************************************
			 *  Compute the uplink/downlink Throughput [in bytes/sec] obtained during the most recent
			 *  byte-count sample, and accumulate the computed samples into the corresponding
			 *  data-sets so that a representative sample can be periodically computed
			 **************************************************************************************/
            if( lTimeElapsed_ms > 0 )
            {
                // Fractional seconds: 2500 ms gives 2.5. With a TX delta of 5000 bytes that yields
                // 2000 bytes/sec.
                dTimeElapsed_sec = (double) lTimeElapsed_ms / 1000;
            }

            MNDLog.v(LOGTG,"MND_ANALYTICS, PollRxTxBytes(), dTimeElapsed_sec,"+String.valueOf(dTimeElapsed_sec));

            lTXDeltaBytes = (m_lCurrentTXByteCount - m_lPreviousTXByteCount);
            lRXDeltaBytes = (m_lCurrentRXByteCount - m_lPreviousRXByteCount);

			// A negative delta means the counter dropped without a detected reset. No rate is
			// computed, and the sample appended below is 0.
			if( ( dTimeElapsed_sec > 0 ) && ( lTXDeltaBytes >= 0 ) )
			{
				//Compute the uplink datarate achieved between the most recent byte-count polling
				// event, versus the previous polling event:
				// data-rate [in bytes/sec] := "bytes-transmitted" / "time"
				// where:
				// "bytes-transmitted" is the number of TX bytes transmitted since the previous poll,
				// "time" is the number of seconds that have elapsed since previous poll event
				dUplinkTP_bps = (double)((double)lTXDeltaBytes / dTimeElapsed_sec);//Bytes/sec
				++m_nTxThroughputSampleCount;
			}

            if( ( dTimeElapsed_sec > 0 ) && ( lRXDeltaBytes >= 0 ) )
            {
                //Compute the downlink datarate achieved between the most recent byte-count polling
                // event, versus the previous polling event:
                // data-rate [in bytes/sec] := "bytes-received" / "time"
                // where:
                // "bytes-received" is the number of RX bytes received since the previous poll,
                // "time" is the number of seconds that have elapsed since previous poll event
                dDownlinkTP_bps =  (double)((double)lRXDeltaBytes / dTimeElapsed_sec);
                m_nRxThroughputSampleCount++;
            }

			MNDLog.v(LOGTG,"MND_ANALYTICS, PollRxTxBytes(), adding dUplinkTP_bps datapoint to m_UplinkThroughputDataSet,"+dUplinkTP_bps);
			//Accumulate the computed uplink data-point into the m_UplinkThroughputDataSet ArrayList
			m_UplinkThroughputDataSet.add( dUplinkTP_bps );

			MNDLog.v(LOGTG,"MND_ANALYTICS, PollRxTxBytes(), adding dDownlinkTP_bps datapoint to m_DownlinkThroughputDataSet,"+dDownlinkTP_bps);
			//Accumulate the computed downlink data-point into the m_DownlinkThroughputDataSet ArrayList
			m_DownlinkThroughputDataSet.add( dDownlinkTP_bps );


            // Advance the baseline only after every use of the previous counts. The poll time is
            // the one taken before the measurements were captured.
            m_lPreviousRXByteCount = m_lCurrentRXByteCount;
            m_lPreviousTXByteCount = m_lCurrentTXByteCount;
            m_TimeOfLastRxTxPoll_ms = lCurrentTime_ms;

            RxTxBytesPolled();

            checkForThroughputSamplesEvent();

            if( m_DataRateStateManager != null )
            {
                // Gets the totals accumulated since the initial snapshot, not this poll's delta.
                m_DataRateStateManager.RxTxBytesPolled( m_ConnectivityEngineType, lAccumulatedRxTxDataRXBytes, lAccumulatedRxTxDataTXBytes );
            }
            else
            {
                MNDLog.w(LOGTG,"DataRateStateManager == null");
            }

			MNDLog.v(LOGTG, "PollRxTxBytes(): EXIT [2] pollingTrigger:" +  pollingTrigger.name()
					+ ",m_bConnectionStatsStarted:" + m_bConnectionStatsStarted
					+ ",m_bStopped:" + m_bStopped);

    }

    /**
     * Adds this poll's delta for one counter to its persist bucket. Equal counts add nothing. A
     * higher count adds the difference. A lower count is treated as a roll-over, or as a reset
     * when the implied delta is larger than the maximum expected rate allows. Expects the previous
     * count to still hold the last poll's value.
     */
    private void UpdateByteCount( BYTE_COUNTER type, long lSecondsSinceLastRxTxPoll ){
        long lAccumulation = 0;

        long lMaxRecordedDataRate = GetMaxExpectedDataRate(type);

        long BytesFromLastPoll = 0;
        long CurrentBytes = 0;

        if( type == BYTE_COUNTER.RX ){
            BytesFromLastPoll = m_lPreviousRXByteCount;
            CurrentBytes      = m_lCurrentRXByteCount;
        }
        else{
            BytesFromLastPoll = m_lPreviousTXByteCount;
            CurrentBytes      = m_lCurrentTXByteCount;
        }

        //Check for typical case: current-count > previous-count:
        if( CurrentBytes > BytesFromLastPoll )    // Usually the case
        {
            lAccumulation = (CurrentBytes - BytesFromLastPoll);  //delta = bytes read now - bytes read at previous poll

            if( lAccumulation > 0 && lSecondsSinceLastRxTxPoll > 0 ){
                // Tracked only when at least one whole second has elapsed.
                CheckandUpdateMaxRecordedDataRate( type, CurrentBytes, BytesFromLastPoll, lSecondsSinceLastRxTxPoll );
            }

            MNDLog.d(LOGTG,"MND_ANALYTICS, UpdateByteCount(), Handling expected case: Currently read byte-count ("+CurrentBytes+") > last read byte-count ("+ BytesFromLastPoll +"); aggregating delta := "+lAccumulation+" into accumulation...");

        }

		/***************************************************************************************
		 *  Verify whether byte-count roll-over or reset has occurred...
		 **************************************************************************************/
        else if( CurrentBytes < BytesFromLastPoll )
        {
            //============================================================================
            //UNEXPECTED BYTE COUNT:  current byte-count is LESS THAN previous byte-count
            // Need to navigate the special case which occurs when the value read for the
            // current byte-count is lower than the previously read value, as might occur
            // when the max achievable byte-count values are reached

            MNDLog.w(LOGTG,"MND_ANALYTICS, UpdateByteCount(), Handling UNEXPECTED case: Currently read byte-count ("+CurrentBytes+") < last read byte-count ("+ BytesFromLastPoll +"): datapoint requires special-handling...");

            // A negative count is dropped: nothing is added to the bucket for this poll.
            if ( CurrentBytes < 0)
            {
                MNDLog.e(LOGTG,"MND_ANALYTICS, UpdateByteCount(), Handling UNEXPECTED case: Currently read byte-count ("+CurrentBytes+") is negative! Skipping this datapoint since this would result in decrementing the aggregate...");

                String strDatarateType = type == BYTE_COUNTER.RX ? "RxRate" : "TxRate";
                long lRate = lSecondsSinceLastRxTxPoll > 0 ? lAccumulation/lSecondsSinceLastRxTxPoll : 0;
                sendDataRateToFabric(strDatarateType, lRate, CurrentBytes, BytesFromLastPoll, lSecondsSinceLastRxTxPoll);
                return;
            }

            MNDLog.d(LOGTG,"MND_ANALYTICS, UpdateByteCount(), Handling UNEXPECTED case: Currently read byte-count ("+CurrentBytes+") < last read byte-count ("+ BytesFromLastPoll +"): Encountered possible byte-count roll-over, or reset, condition! BytesFromLastPoll ("+BytesFromLastPoll+") is close to m_RolloverPoint ("+ m_RolloverPoint +")...");

            //Compute byte accumulation up to the byte-count roll-over point:
            long lAccumulationUpToRollOver = (m_RolloverPoint - BytesFromLastPoll);

            MNDLog.d(LOGTG,"MND_ANALYTICS, UpdateByteCount(), Handling UNEXPECTED case: Currently read byte-count ("+CurrentBytes+") < last read byte-count ("+ BytesFromLastPoll +"): Byte-count roll-over condition: AccumulationUpToRollOver := "+lAccumulationUpToRollOver);

            //Byte-count accumulation from zero through the value of the 'current' byte-count:
            // This assumes roll-over to zero, and that the current byte-count value
            // represents the data counted after the roll-over (or reset)
            lAccumulation = (CurrentBytes + lAccumulationUpToRollOver);

            MNDLog.d(LOGTG,"MND_ANALYTICS, UpdateByteCount(), Handling UNEXPECTED case: Currently read byte-count ("+CurrentBytes+") < last read byte-count ("+ BytesFromLastPoll +"): Byte-count roll-over condition: computed data-point := "+"AccumulationUpToRollOver ("+lAccumulationUpToRollOver+") + Currently read byte-count ("+CurrentBytes+") = "+lAccumulation);

            m_service.ToastMessage(m_ConnectivityEngineTypeDesc + " Roll-over, or reset, detected:  Roll-over accumulation = " + lAccumulation, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);


            /***************************************************************************************
             *  Check for byte-count RESET
             **************************************************************************************/
            long lTheoreticalMAXByteAccumulationBetweenPolls = ( lMaxRecordedDataRate * lSecondsSinceLastRxTxPoll );


            // Continuing the example: a rate of 10 bytes/sec over 10 s gives a threshold of 100.
            // Since 150 >= 100 this is a reset, so only the current 50 bytes are counted.
            if( lAccumulation >= lTheoreticalMAXByteAccumulationBetweenPolls )
            {
                m_service.ToastMessage(m_ConnectivityEngineTypeDesc + " Reset detected", MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);

                MNDLog.d(LOGTG,"MND_ANALYTICS, UpdateByteCount() Handling UNEXPECTED case: Currently read byte-count ("+ CurrentBytes +") < last read byte-count ("+ BytesFromLastPoll+"): Byte-count roll-over condition: Possible byte-count reset detected: delta ("+lAccumulation+") >= lTheoreticalMAXByteAccumulationBetweenPolls ("+lTheoreticalMAXByteAccumulationBetweenPolls+")");
                lAccumulation = CurrentBytes;

                if( type == BYTE_COUNTER.RX )
                {
                    // Zeroing the previous count makes the caller's throughput delta equal the
                    // full current count.
                    m_lPreviousRXByteCount = 0;
                }else{
                    m_lPreviousTXByteCount = 0;
                }

                MNDLog.d(LOGTG,"MND_ANALYTICS, UpdateByteCount() Handling UNEXPECTED case: Currently read byte-count ("+ CurrentBytes +") < last read byte-count ("+ BytesFromLastPoll+"): Byte-count roll-over condition: Possible byte-count reset detected: "+"delta ("+lAccumulation+") will be added to current aggregate value ; this will likely cause the aggregate to rollover as well");
            }
        }//end of 'unexpected' else() handling

        //Add most recently computed accumulated datum to the cumulative total values
        if( type == BYTE_COUNTER.RX ){
            m_RXBytesIntoPersistBucket += lAccumulation;
        }
        else{
            m_TXBytesIntoPersistBucket += lAccumulation;
        }

    }
    
}
