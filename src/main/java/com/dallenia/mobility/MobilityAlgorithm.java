/*
 * Decides whether a device is stationary or mobile from the cell IDs or SSIDs it sees over
 * successive rounds. Callers feed IDs through AccumulateCellIDs and then call EvaluateMobility,
 * which turns the round's distinct IDs into one bucket of a rolling window, clears the round and
 * returns the updated state. While UNKNOWN or MOBILE, a full window whose buckets share enough IDs
 * switches the state to STATIONARY and keeps the union of the buckets as a reference set. While
 * STATIONARY, a round with no overlap with that reference, or with too many new IDs, switches back
 * to MOBILE and empties the window. One lock guards the shared lists and counters, and the status
 * listener receives copies of the lists as each step runs.
 */
package com.dallenia.mobility;

import com.dallenia.mnd.LocationMobilityManager;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.NetWiseConstants.MobilityState;
import com.dallenia.nwd.log.MNDLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class MobilityAlgorithm{

	private static final String MOBILITY_LOG_TAG = "MNDLOG_JAVA_LOCATION_MOBILITY_V2";

	//object reserved for locking/synchronizing critical sections of code that change the mobility state.
	Object  m_onCellChangedLock = new Object(); 

	MobilityListener m_locationMobilityListener = null;

	/**
	 * Callback for intermediate data. EvaluateMobility invokes it on the calling thread while
	 * m_onCellChangedLock is held, and it always passes a clone of the list, so the receiver
	 * cannot alter the algorithm's own lists.
	 */
	public abstract static class LocationMobilityAlgoStatusListener{
			public abstract void MobilityAlgoStateChangedEx(MobilityAlgoExecutionStatus mobilityExecutionStatus,ArrayList<String> cellIDs );
	}
	
	LocationMobilityAlgoStatusListener m_locationMobilityAlgoStatusListener = null;
	/**
	 * Size of the rolling window of buckets, set by the constructor. Stationary detection only
	 * runs once the map holds exactly this many sets.
	 */
	private int m_nAllowedCellLocationBuckets = 3;


	/**
	 * Counts the non-empty rounds evaluated while UNKNOWN or MOBILE. It is reset to 0 only when
	 * leaving STATIONARY, so after the first full window every later round is evaluated.
	 */
	private Integer m_nCheckLocationCount = 0;

	/**
	 * Distinct IDs gathered since the last EvaluateMobility. That method clears this list at its
	 * end.
	 */
	private ArrayList<String> m_listCurrentCellIDs   = new ArrayList<String>();//will be either CellID's or SSID's
	/**
	 * Union of the window's buckets, captured when the state becomes STATIONARY. Later rounds are
	 * compared against it.
	 */
	private ArrayList<String> m_listReferenceCellIDs = new ArrayList<String>();//will be either CellID's or SSID's

	/**
	 * Rolling window of per-round ID sets, oldest at index 0.
	 */
	private ArrayList<HashSet<String>> m_MobilitySetMap = new ArrayList<HashSet<String>>();//will be either CellID's or SSID's

	/**
	 * IDs common to every bucket in a full window, recomputed on each evaluated round.
	 */
	private ArrayList<String> m_listMobilitySetIntersectionCellIDs = new ArrayList<String>();//will be either CellID's or SSID's

	int m_nNetworkTypeFamily = -999;
	int m_nLastNetworkTypeFamily = -999;
	String m_sNetorkTypefamily = "-999";
	String m_sLastCelliD = "-1";
	boolean m_bServiceAvailable = true;
	
	/**
	 * Current decision. It starts UNKNOWN, and EvaluateMobility moves it only to STATIONARY or
	 * MOBILE.
	 */
	private NetWiseConstants.MobilityState  m_mobilityStateV2 = MobilityState.UNKNOWN;

	/**
	 * Running total of IDs seen outside the reference set while STATIONARY. It is summed across
	 * rounds and reset to 0 only on the switch to MOBILE.
	 */
	private int m_nNewCellIDsAccumulatedDuringStationary = 0;

	/**
	 * How many new IDs STATIONARY tolerates, graded by reference set size (see
	 * GetNewCellIDCountRequiredForTransitioningToMOBILE).
	 */
	private static int NEW_CELLID_COUNT_FOR_REFRENCESET_1_AND_3 = 2;
	private static int NEW_CELLID_COUNT_FOR_REFRENCESET_3_AND_5 = 3;
	private static int NEW_CELLID_COUNT_FOR_REFRENCESET_5_AND_9 = 4;
	private static int NEW_CELLID_COUNT_FOR_REFRENCESET_10_AND_ABOVE = 5;

	/**
	 * Minimum percentage of intersection size over union size for a full window to count as
	 * stationary.
	 */
	private static int INTERSECTION_TO_REFERECE_RATIO = 25;


	/**
	 * Status tags passed to the listener. EvaluateMobility sends CURRENT_MOBILITY_DATASET,
	 * INTERSECTION_DATASET, REFERENCE_DATASET and DIFFERENCE_SET.
	 */
	public enum MobilityAlgoExecutionStatus{


		MOBILE_REPEATING,
		STATIONARY_REPEATING,
		CURRENT_MOBILITY_DATASET,
		INTERSECTION_DATASET,
		REFERENCE_DATASET,
		DIFFERENCE_SET;

	}



	/**
	 * lml2 may be null, because every callback site checks for null. The intersection and union
	 * code reads indexes 0 and 1, so nCellIDBuckets needs to be at least 2.
	 */
	public MobilityAlgorithm(int nCellIDBuckets,LocationMobilityAlgoStatusListener lml2){
		m_locationMobilityAlgoStatusListener = lml2;
		m_nAllowedCellLocationBuckets = nCellIDBuckets;
	}
	
	/**
	 * Last ID that was newly added to a round; repeats of an ID already in the round do not update
	 * it.
	 */
	public String GetLastCellID()
	{
		return m_sLastCelliD;
	}

	/**
	 * Returns the live list, not a copy. A later switch to STATIONARY clears this object and
	 * replaces the field, so an old holder then sees an empty list.
	 */
	public ArrayList<String> GetReferenceSet(){
		synchronized (m_onCellChangedLock) {
			return m_listReferenceCellIDs;	
		}

	}

	/**
	 * Appends a copy of the given list as a new bucket, without trimming the window. An extra
	 * bucket makes the map size differ from the bucket count, which stops intersection until
	 * EvaluateMobility trims it back.
	 */
	public void AddSet(ArrayList<String> set){

		HashSet<String> newSet = new HashSet<String>(set);
		m_MobilitySetMap.add(newSet);

	}

	/**
	 * Concatenates every bucket in window order, so an ID present in several buckets appears once
	 * per bucket, e.g. {A},{A,B} gives three entries.
	 */
	public ArrayList<String> GetMobilitySet(){

		//we return all entries of the CellID/SSID map in one list
		ArrayList<String> mobilitysetall = new ArrayList<String>();


		synchronized (m_onCellChangedLock) {


			for(int i = 0;i < m_MobilitySetMap.size();i++){

				HashSet<String> set = m_MobilitySetMap.get(i);
				mobilitysetall.addAll(set);

			}

			return mobilitysetall;
		}

	}

    /**
     * Copies one bucket; an index outside the window throws IndexOutOfBoundsException from
     * ArrayList.get.
     */
    public ArrayList<String> GetMobilitySet(int index){

        //we return a set which is the data at the specified map index
        ArrayList<String> mobilityset = new ArrayList<String>();
        HashSet<String> set;


        synchronized (m_onCellChangedLock) {

            set = m_MobilitySetMap.get(index);
            mobilityset.addAll(set);

        }
        return mobilityset;
    }

	/**
	 * Live list, replaced on each evaluated round and emptied by ResetDataSets.
	 */
	public ArrayList<String> GetMobilitySetIntersection(){
		synchronized (m_onCellChangedLock) {
			return m_listMobilitySetIntersectionCellIDs;
		}

	}

	/**
	 * Live list, cleared at the end of every EvaluateMobility, so callers holding it see it empty
	 * afterwards.
	 */
	public ArrayList<String> GetCurrentSet(){
		synchronized (m_onCellChangedLock) {
			return m_listCurrentCellIDs;
		}

	}

	/**
	 * Adds an ID to the current round only if it is not already present. It returns the number of
	 * distinct IDs in the round so far, e.g. A, B, A returns 1, 2, 2.
	 */
	public int AccumulateCellIDs(String CellID){

		synchronized (m_onCellChangedLock) {

			MNDLog.i(MOBILITY_LOG_TAG, "ENTER -AccumulateCellIDs- incoming id:"
                    + CellID);

			Boolean bFound = false;
			
			// Linear scan with exact string equality; the loop does not stop early, so cost grows
			// with the round's size.
			for(String s : m_listCurrentCellIDs){
				
				if(s.compareTo(CellID) == 0)
					{
						bFound = true;
					}
				
			}

			if(!bFound)
			{
				m_listCurrentCellIDs.add(CellID);
				m_sLastCelliD = CellID;
				MNDLog.i(MOBILITY_LOG_TAG, "AccumulateCellIDs- Added:"
                        + CellID + ",Updating m_sLastCelliD:" + m_sLastCelliD);
			}
			else{
				MNDLog.i(MOBILITY_LOG_TAG,
						"LTE_CELL_LOC_CHANGED -AccumulateCellIDs- Skipping Adding:"
								+ CellID);

			}



            return (m_listCurrentCellIDs != null) ? m_listCurrentCellIDs
                    .size() : 0;

		}

	}


	/**
	 * Runs one round of the state machine and returns the resulting state. The round's IDs are
	 * consumed whatever branch is taken, so each call should follow a batch of AccumulateCellIDs
	 * calls.
	 */
	public MobilityState EvaluateMobility(){


		synchronized (m_onCellChangedLock) {

			MNDLog.i(MOBILITY_LOG_TAG, "ALGO_EvaluateMobility -ENTER m_MobilitySetMap.size():"+m_MobilitySetMap.size());

			NetWiseConstants.MobilityState MobilityFromLocationAlgo = MobilityState.UNKNOWN;

			switch(m_mobilityStateV2){

			case UNKNOWN:
			case MOBILE:


				// Drops the oldest bucket first so the window stays at the bucket count after the
				// add. This also runs when the round turns out empty, so an empty round shrinks a
				// full window by one.
				if(m_MobilitySetMap.size() >= m_nAllowedCellLocationBuckets){
					m_MobilitySetMap.remove(0);
				}

				HashSet<String> newSet = new HashSet<String>(m_listCurrentCellIDs);

				// An empty round adds no bucket and does not advance m_nCheckLocationCount; the
				// state is left unchanged.
				if(newSet.size() == 0){

					MNDLog.i(MOBILITY_LOG_TAG, "ALGO_EvaluateMobility -case MOBILE/UNKNOWN: Skipping Evaluation as the current set is empty. m_mobilityStateV2:"+m_mobilityStateV2);
					
					break;

				}
				
				m_MobilitySetMap.add(newSet);

				if(m_locationMobilityAlgoStatusListener != null){
					PrintContentOfList(m_listCurrentCellIDs,"CURRENT_MOBILITY_DATASET");
					DataSetToString(m_listCurrentCellIDs);
					m_locationMobilityAlgoStatusListener.MobilityAlgoStateChangedEx(MobilityAlgoExecutionStatus.CURRENT_MOBILITY_DATASET,(ArrayList<String>) m_listCurrentCellIDs.clone());
				}

				// Counts only rounds that produced a bucket; once it reaches the bucket count, the
				// window is full and can be tested.
				m_nCheckLocationCount++;

				if(m_nCheckLocationCount >= m_nAllowedCellLocationBuckets){

					//we have a minimum of "m_nAllowedCellLocationBuckets" buckets to evaluate

					m_listMobilitySetIntersectionCellIDs = PrepareMobilitySetIntersection();

					int nINTERSECTION_TO_REFERECE_RATIO = Calculate_INTERSECTION_TO_REFERECE_RATIO();
					
					MNDLog.i(MOBILITY_LOG_TAG, "ALGO_EvaluateMobility -case MOBILE/UNKNOWN: INTERSECTION_TO_REFERECE_RATIO<calculated>:"
									+ nINTERSECTION_TO_REFERECE_RATIO 
									+ ",INTERSECTION_TO_REFERECE_RATIO<threshold>:" + INTERSECTION_TO_REFERECE_RATIO);
													

					// Needs a non-empty intersection and a ratio at or above 25. Example with
					// three buckets {A,B},{A,C},{A,B,D}: the intersection {A} is 1 and the union
					// is 4, giving 25, so the state becomes STATIONARY.
					if(PrepareMobilitySetIntersection().size() > 0 && nINTERSECTION_TO_REFERECE_RATIO >= INTERSECTION_TO_REFERECE_RATIO){

						if(m_locationMobilityAlgoStatusListener != null){
							PrintContentOfList(m_listMobilitySetIntersectionCellIDs,"INTERSECTION_DATASET");
							m_locationMobilityAlgoStatusListener.MobilityAlgoStateChangedEx(MobilityAlgoExecutionStatus.INTERSECTION_DATASET,(ArrayList<String>) m_listMobilitySetIntersectionCellIDs.clone());
						}

						m_mobilityStateV2 = MobilityState.STATIONARY;

						MNDLog.i(MOBILITY_LOG_TAG, "ALGO_EvaluateMobility -case MOBILE/UNKNOWN: Set MobilityState.STATIONARY");
						
						// The location-based state is only logged here; the method returns
						// m_mobilityStateV2.
						MobilityFromLocationAlgo = getLocationAlgoMobilityState();
						MNDLog.i(MOBILITY_LOG_TAG, "ALGO_Type_Location Mobility State is " + MobilityFromLocationAlgo.name());
						MNDLog.i(MOBILITY_LOG_TAG, "ALGO_Type_CellId   Mobility State is " + m_mobilityStateV2.name());


						// Empties the old object before replacing the field, so earlier holders of
						// GetReferenceSet do not keep stale IDs.
						m_listReferenceCellIDs.clear();
						m_listReferenceCellIDs = CreateReferenceSet();

						if(m_locationMobilityAlgoStatusListener != null){
							PrintContentOfList(m_listReferenceCellIDs,"REFERENCE_DATASET");
							m_locationMobilityAlgoStatusListener.MobilityAlgoStateChangedEx(MobilityAlgoExecutionStatus.REFERENCE_DATASET,(ArrayList<String>) m_listReferenceCellIDs.clone());
						}
					}
					else
					{//it is mobile

						// Only UNKNOWN moves to MOBILE here; a state that is already MOBILE stays
						// MOBILE without a callback.
						if(m_mobilityStateV2 == MobilityState.UNKNOWN){

							if( GetMobilitySet().size() > 0 ){

								m_mobilityStateV2 = MobilityState.MOBILE;


								MobilityFromLocationAlgo = getLocationAlgoMobilityState();
								MNDLog.i(MOBILITY_LOG_TAG, "ALGO_Type_Location Mobility State is " + MobilityFromLocationAlgo.name());
								MNDLog.i(MOBILITY_LOG_TAG, "ALGO_Type_CellId   Mobility State is " + m_mobilityStateV2.name());

								MNDLog.i(MOBILITY_LOG_TAG, "ALGO_EvaluateMobility -case MBILE/UNKNOWN: Set MobilityState.MOBILE");

								if(m_locationMobilityAlgoStatusListener != null){
									PrintContentOfList(m_listCurrentCellIDs,"CURRENT_MOBILITY_DATASET");
									m_locationMobilityAlgoStatusListener.MobilityAlgoStateChangedEx(MobilityAlgoExecutionStatus.CURRENT_MOBILITY_DATASET,(ArrayList<String>) m_listCurrentCellIDs.clone());
								}



							}

						}

					}
				}

				break;

			case STATIONARY:


				// Always graded by reference size here, because this branch runs only while
				// STATIONARY.
				int nNewCellIDLimit = GetNewCellIDCountRequiredForTransitioningToMOBILE();
				MNDLog.i(MOBILITY_LOG_TAG, "ALGO_EvaluateMobility -case STATIONARY: (0) nNewCellIDLimit:" + nNewCellIDLimit);

				// Yields the current IDs that are absent from the reference, e.g. current {A,X}
				// with reference {A,B} gives {X}.
				ArrayList<String> difflist = DifferenceFromReferenceSet(m_listCurrentCellIDs,GetReferenceSet());
				if(difflist.size() > 0){

					int nDiffSize = difflist.size();
					MNDLog.i(MOBILITY_LOG_TAG, "ALGO_EvaluateMobility -case STATIONARY: (2) Current m_nNewCellIDsAccumulatedDuringStationary<"
							+ m_nNewCellIDsAccumulatedDuringStationary
							+ ">Current difference:" + nDiffSize);
					
					// Adds the whole round's difference, so a new ID that repeats across rounds is
					// counted again each round.
					m_nNewCellIDsAccumulatedDuringStationary += nDiffSize;

					MNDLog.i(MOBILITY_LOG_TAG, "ALGO_EvaluateMobility -case STATIONARY: (3) Updated m_nNewCellIDsAccumulatedDuringStationary<"
							+ m_nNewCellIDsAccumulatedDuringStationary
							+ ">");
					
					
					if(m_locationMobilityAlgoStatusListener != null){
						PrintContentOfList(difflist,"DIFFERENCE_DATASET");
						m_locationMobilityAlgoStatusListener.MobilityAlgoStateChangedEx(MobilityAlgoExecutionStatus.DIFFERENCE_SET,(ArrayList<String>) difflist.clone());
					}

				}
				else{

					MNDLog.i(MOBILITY_LOG_TAG, "ALGO_EvaluateMobility -case STATIONARY: (1) Current m_nNewCellIDsAccumulatedDuringStationary:"
							+ m_nNewCellIDsAccumulatedDuringStationary);
				}

				if(m_locationMobilityAlgoStatusListener != null){
					PrintContentOfList(m_listCurrentCellIDs,"CURRENT_MOBILITY_DATASET");
					m_locationMobilityAlgoStatusListener.MobilityAlgoStateChangedEx(MobilityAlgoExecutionStatus.CURRENT_MOBILITY_DATASET,(ArrayList<String>) m_listCurrentCellIDs.clone());
				}

					// Overlap between this round and the reference; zero means none of the
					// stationary IDs were seen.
					int nIntersectionSize = Intersection(m_listReferenceCellIDs,m_listCurrentCellIDs).size();
					MNDLog.i(MOBILITY_LOG_TAG, "ALGO_EvaluateMobility -case STATIONARY: nIntersectionSize:"
							+ nIntersectionSize);
					
					// Example: a reference of 3 IDs gives a limit of 2. Rounds {A,X} then {A,X}
					// add 1 each, so the second round reaches 2 and switches to MOBILE even though
					// A still overlaps.
					if(nIntersectionSize == 0 || m_nNewCellIDsAccumulatedDuringStationary >= nNewCellIDLimit)
					{

						MNDLog.i(MOBILITY_LOG_TAG,
								"ALGO_EvaluateMobility -case STATIONARY: ReSet m_nNewCellIDsAccumulatedDuringStationary<"
										+ m_nNewCellIDsAccumulatedDuringStationary
										+ "> to 0");
						//we leave the stationary state as the current CellID's do not contain atleast one
						//match with the reference CellID's, or too many new CellID's were accumulated
						m_nNewCellIDsAccumulatedDuringStationary = 0;

						m_mobilityStateV2 = MobilityState.MOBILE;

						MNDLog.i(MOBILITY_LOG_TAG,
								"ALGO_EvaluateMobility -case STATIONARY: Set MobilityState.MOBILE");

						//Clear the collected sets as the mobility state has changed
						m_MobilitySetMap.clear();
						// With the window emptied and the count at zero, STATIONARY cannot be
						// reached again until a full window of new buckets has been collected.
						m_nCheckLocationCount = 0;

                        MobilityFromLocationAlgo = getLocationAlgoMobilityState();
						MNDLog.i(MOBILITY_LOG_TAG, "ALGO_Type_Location Mobility State is " + MobilityFromLocationAlgo.name());
						MNDLog.i(MOBILITY_LOG_TAG, "ALGO_Type_CellId   Mobility State is " + m_mobilityStateV2.name());
					}
					else{

						MNDLog.i(MOBILITY_LOG_TAG, "ALGO_EvaluateMobility -case STATIONARY: MobilityState.STATIONARY REPEATING");
						//do nothing as you are already in Stationary state and intersection of common cellID's is nonzero
						//so we are still stationary
					}

				break;

			}


			// Ends the round on every path, including the empty-round break, so IDs never carry
			// over into the next evaluation.
			m_listCurrentCellIDs.clear();
		}

		return m_mobilityStateV2;

	}

	/**
	 * Returns 1 when not STATIONARY. Otherwise a reference of 1 to 3 IDs gives 2, 4 to 5 gives 3,
	 * 6 to 9 gives 4, and anything else, including 0 or 10 and above, gives 5.
	 */
	private int GetNewCellIDCountRequiredForTransitioningToMOBILE(){

		int nCount = 1;

		if(m_mobilityStateV2 == MobilityState.STATIONARY){

			int nReferenceSetSize = GetReferenceSet().size();

			if(nReferenceSetSize >= 1 && nReferenceSetSize <= 3)//If the Reference Set contains 1 or 2 or 3 members then 2 new stations is ok
			{
				nCount = NEW_CELLID_COUNT_FOR_REFRENCESET_1_AND_3;
			}
			else if(nReferenceSetSize > 3 && nReferenceSetSize <= 5)//If the Reference Set contains > 3<upto> 5 members then 3 new stations is ok
			{
				nCount = NEW_CELLID_COUNT_FOR_REFRENCESET_3_AND_5;
			}
			else if(nReferenceSetSize > 5 && nReferenceSetSize <= 9)//If the Reference Set contains > 5<upto> 9 members then 4 new stations is ok
			{
				nCount = NEW_CELLID_COUNT_FOR_REFRENCESET_5_AND_9;
			}
			else//Otherwise (e.g. 10 or more members) 5 new stations is ok
			{
				nCount = NEW_CELLID_COUNT_FOR_REFRENCESET_10_AND_ABOVE;
			}

		}

		return nCount;

	}
	

	/**
	 * Intersection size times 100 over union size, truncated to int; e.g. 1 common ID over a union
	 * of 5 gives 20, below the threshold. It returns 0 when the intersection is empty.
	 */
	private int Calculate_INTERSECTION_TO_REFERECE_RATIO(){
		
		float nRatio = 0;
		
		float nIntersectionCount = GetMobilitySetIntersection().size();
		
		if(nIntersectionCount > 0){
			
			float nRefSetCount = CreateReferenceSet().size();
			
			if(nRefSetCount > 0){
				nRatio = (nIntersectionCount * 100)/nRefSetCount;	
			}
			else{
				nRatio = 100;
			}
			
		}
			
		return (int)nRatio;
	}

	private int GetAccumulateCellIDCountForCurrentduration(){

        synchronized (m_onCellChangedLock) {
            return (m_listCurrentCellIDs != null) ? m_listCurrentCellIDs
                    .size() : 0;
        }
    }

	/**
	 * Folds Intersection across buckets 0 to the bucket count minus 1. If the map size is not
	 * exactly the bucket count, it logs and returns an empty list, which makes the ratio 0.
	 */
	private ArrayList<String> PrepareMobilitySetIntersection(){

		MNDLog.i(MOBILITY_LOG_TAG, "ENTER -PrepareMobilitySetIntersection for m_MobilitySetMap, Size:" + m_MobilitySetMap.size());

		ArrayList<String> list = new ArrayList<String>();

		synchronized (m_onCellChangedLock) {

			if (m_MobilitySetMap.size() == m_nAllowedCellLocationBuckets) {

				list = Intersection(m_MobilitySetMap.get(0),
						m_MobilitySetMap.get(1));

				for (int index = 2; index < m_nAllowedCellLocationBuckets; index++) {

					list = Intersection(list, m_MobilitySetMap.get(index));

				}

			} else {
				MNDLog.e(MOBILITY_LOG_TAG, "Skipping  -PrepareMobilitySetIntersection for All as m_MobilitySetMap.size():"
                        + m_MobilitySetMap.size());
			}

			return list;
		}

	}

	private String DataSetToString(ArrayList<String> dataset)
	{
		String strRefSet = "";
		if (dataset != null && dataset.size() > 0) {

			StringBuilder sb = new StringBuilder();
			for (String str : dataset) {
				sb.append(str).append(";");
			}

			strRefSet = sb.toString();

		}
		return strRefSet;
	}



	/**
	 * Empties the round, the window, the intersection and the reference. It leaves
	 * m_mobilityStateV2, m_nCheckLocationCount and the new-ID counter unchanged, so a STATIONARY
	 * state now faces an empty reference and leaves on its next non-empty round.
	 */
	public  void ResetDataSets(){

		ClearAccumulateCellIDsForCurrentduration();

		ClearMobilityMap();

		ClearMobilitySetIntersectionCellIDs();

		ClearReferenceSetCellIDs();

	}

	private void ClearMobilityMap()
	{

		MNDLog.i(MOBILITY_LOG_TAG, "ENTER -ClearMobilityMap");

		synchronized (m_onCellChangedLock) {

			if (m_MobilitySetMap != null) {
				m_MobilitySetMap.clear();
			} else {
				MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY",
						"ClearMobilitySetIntersectionCellIDs- Skipping removing as m_MobilitySetMap == null");
			}

		}

	}

	private void ClearMobilitySetIntersectionCellIDs()
	{


		MNDLog.i(MOBILITY_LOG_TAG, "ENTER -ClearMobilitySetIntersectionCellIDs");

		synchronized (m_onCellChangedLock) {

			if (m_listMobilitySetIntersectionCellIDs != null) {

				int nCount = m_listMobilitySetIntersectionCellIDs.size();

				for (int index = 0; index < nCount; index++) {

					String s = m_listMobilitySetIntersectionCellIDs.get(index);

					MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY",
							"Removing Item:" + s
									+ " From m_listMobilitySetIntersectionCellIDs map @ index:"
									+ index);

				}

				m_listMobilitySetIntersectionCellIDs.clear();

			} else {
				MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY",
						"ClearMobilitySetIntersectionCellIDs- Skipping removing as m_listReferenceCellIDs == null");
			}

		}

	}

	private void ClearReferenceSetCellIDs()
	{

		MNDLog.i(MOBILITY_LOG_TAG, "ENTER -ClearReferenceSetCellIDs");

		synchronized (m_onCellChangedLock) {

			if (m_listReferenceCellIDs != null) {

				int nCount = m_listReferenceCellIDs.size();

				for (int index = 0; index < nCount; index++) {

					String s = m_listReferenceCellIDs.get(index);

					MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY",
							"Removing Item:" + s
									+ " From m_listReferenceCellIDs map @ index:"
									+ index);

				}

				m_listReferenceCellIDs.clear();

			} else {
				MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY",
						"ClearReferenceSetCellIDs- Skipping removing as m_listReferenceCellIDs == null");
			}

		}

	}



	private void ClearAccumulateCellIDsForCurrentduration()
	{

		MNDLog.i(MOBILITY_LOG_TAG, "ENTER -ClearAccumulateCellIDsForCurrentduration");
		
		synchronized (m_onCellChangedLock) {
			if (m_listCurrentCellIDs != null) {

				int nCount = m_listCurrentCellIDs.size();

				for (int index = 0; index < nCount; index++) {

					String s = m_listCurrentCellIDs.get(index);

					MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY", "Removing SSID:" + s
							+ " From m_listCurrentCellIDs map @ index:"
							+ index);

				}

				m_listCurrentCellIDs.clear();

			} else {
				MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY",
						"AccumulateCellIDs- Skipping removing as m_listCurrentCellIDs == null");
			}

		}

	}
	/**
	 * Takes the symmetric difference and then keeps only the entries missing from refset, which
	 * leaves the entries of collection not in refset, with no duplicates and in hash order.
	 */
	public ArrayList<String> DifferenceFromReferenceSet(Collection<String> collection,Collection<String> refset)
	{
		ArrayList<String> listdiff = new ArrayList<String>();
		ArrayList<String> listtotaldiff = Difference(collection,refset);

		for(int i = 0 ; i < listtotaldiff.size();i++){

			String sVal = listtotaldiff.get(i);

			if(!refset.contains(sVal)){
				listdiff.add(sVal);
			}


		}

		return listdiff;

	}


	/**
	 * Computes the union minus the intersection, e.g. {A,B} and {B,C} give {A,C}. The order
	 * follows HashSet, not the inputs.
	 */
	public ArrayList<String> Difference(Collection<String> collection,Collection<String> collection2){

		ArrayList<String> listdiff = new ArrayList<String>();

		Collection<String> listdifference = new HashSet<String>();


		Collection<String> listsimilar = new HashSet<String>(collection);

		listdifference.addAll(collection);
		listdifference.addAll(collection2);


		if(collection2 != null){
			listsimilar.retainAll(collection2);
		}

		if(listsimilar != null){
			listdifference.removeAll(listsimilar); //give me the difference between union and similars.
		}

		listdiff.addAll(listdifference);

		return listdiff;

	}

	/**
	 * Distinct members of both collections in HashSet order; an empty union gives an empty list.
	 */
	private ArrayList<String> Union(Collection<String> collection,Collection<String> collection2){

		MNDLog.i(MOBILITY_LOG_TAG, "ENTER - Intersection");

		ArrayList<String> listUnion = new ArrayList<String>();

		Set<String> s1 = new HashSet<String>(collection);
		Set<String> s2 = new HashSet<String>(collection2);

		s1.addAll(s2);

		String[] result = (String[]) s1.toArray(new String[s1.size()]);

		if(result != null){

			if(result.length > 0){

				listUnion.clear();

				for(int i1 = 0;i1 < result.length;i1++){
					listUnion.add(result[i1]);
				}
			}

		}

		return listUnion;

	}

	/**
	 * Distinct common members in HashSet order. It returns early only when both inputs are null.
	 */
	private ArrayList<String> Intersection(Collection<String> collection,Collection<String> collection2)
	{

		MNDLog.i(MOBILITY_LOG_TAG, "ENTER - Intersection");

		ArrayList<String> listInterSection = new ArrayList<String>();

		if(collection == null && collection2 == null){

			MNDLog.i(MOBILITY_LOG_TAG, "EXIT - Intersection as inputs are null <collection ==null && collection2 == null>");

			return listInterSection;
		}

		Set<String> s1 = new HashSet<String>(collection);
		Set<String> s2 = new HashSet<String>(collection2);


		if(s1==null || s2==null){

			MNDLog.i(MOBILITY_LOG_TAG, "EXIT - Skipping Intersection as s1 ==null && s2==null");

			return listInterSection;
		}


		boolean bIntersection = s1.retainAll(s2);

		String[] result = (String[]) s1.toArray(new String[s1.size()]);

		if(result != null){

			if(result.length > 0){

				listInterSection.clear();

				for(int i1 = 0;i1 < result.length;i1++){
					listInterSection.add(result[i1]);
				}
			}

		}

		MNDLog.i(MOBILITY_LOG_TAG, "EXIT -  Intersection . bIntersection:" + bIntersection);

		return listInterSection;

	}

	/**
	 * Union of buckets 0 to the bucket count minus 1. It reads those indexes directly, so the map
	 * must hold at least that many sets, and at least two. Callers reach it only after a full
	 * window has yielded a non-empty intersection.
	 */
	private ArrayList<String> CreateReferenceSet(){

		ArrayList<String> listReferenceSet = new ArrayList<String>();
		ArrayList<String> list = null;

		if(m_MobilitySetMap == null){

			MNDLog.i(MOBILITY_LOG_TAG, "ENTER -CreateReferenceSet No Action as m_MobilitySetMap==null");

			return listReferenceSet;
		}

		synchronized (m_onCellChangedLock) {

			list = Union(m_MobilitySetMap.get(0),
					m_MobilitySetMap.get(1));

			for (int index = 2; index < m_nAllowedCellLocationBuckets; index++) {

				list = Union(list,
						m_MobilitySetMap.get(index));

			}

		}

		return list;

	}

	/**
	 * True when a reference set exists and has at least one ID.
	 */
	private boolean IsReferenceSetCreated(){

		boolean bHasReference = false;



		if(m_listReferenceCellIDs != null){

			if(m_listReferenceCellIDs.size()>0)
			{
				bHasReference = true;
			}

		}



		return bHasReference;

	}



	/**
	 * Logs each entry with its index, the current state and the round counter; null or empty input
	 * logs a single error line instead.
	 */
	private  void PrintContentOfList(ArrayList<String> listtoprint,String Source){

		if(listtoprint == null){

			MNDLog.e(MOBILITY_LOG_TAG, "Print:" + Source
                    + "Input is null" + ", Current MobilityState:"
                    + m_mobilityStateV2.name()
                    + " AccumulatedCheckLocationCount:"
                    + m_nCheckLocationCount);


			return ;
		}

		if(listtoprint.size() == 0){

			MNDLog.e(MOBILITY_LOG_TAG, "Print:" + Source
                    + "Input is empty" + ", Current MobilityState:"
                    + m_mobilityStateV2.name()
                    + " AccumulatedCheckLocationCount:"
                    + m_nCheckLocationCount);

			return ;
		}

		int nCount = listtoprint.size();

		for(int i = 0 ; i< nCount;i++){

			String item = listtoprint.get(i);
			MNDLog.i(MOBILITY_LOG_TAG, "Print:" + Source
                    + ":- " + ",CellID:" + item + " @index:" + i
                    + ", Current MobilityState:" + m_mobilityStateV2.name()
                    + " AccumulatedCheckLocationCount:"
                    + m_nCheckLocationCount);

		}

	}


	/**
	 * Maps LocationMobilityManager's value 0 to STATIONARY and 1 to MOBILE; any other value gives
	 * UNKNOWN.
	 */
	private NetWiseConstants.MobilityState getLocationAlgoMobilityState() {

		NetWiseConstants.MobilityState retState= NetWiseConstants.MobilityState.UNKNOWN;
		int nMobilityVal = LocationMobilityManager.getMobilityState();

		if (nMobilityVal == 0) {
			retState = NetWiseConstants.MobilityState.STATIONARY;
		} else if (nMobilityVal == 1) {
			retState = NetWiseConstants.MobilityState.MOBILE;

		}
		return retState;
	}


}
