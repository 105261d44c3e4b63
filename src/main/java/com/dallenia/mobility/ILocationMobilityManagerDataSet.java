/*
 * Declares operations over lists of cell ID strings: adding sets, reading the current, reference
 * and mobility sets and their intersection, accumulating IDs from a log buffer, and evaluating a
 * MobilityState.
 */
package com.dallenia.mobility;

import com.dallenia.nwd.common.NetWiseConstants;

import java.util.ArrayList;

public interface ILocationMobilityManagerDataSet {
	void AddSet(ArrayList<String> newSet);

	String GetLastCellID();

	ArrayList<String> GetMobilitySet();

	ArrayList<String> GetMobilitySet(int minimumTimeInMS);

	ArrayList<String> GetReferenceSet();

	ArrayList<String> GetMobilitySetIntersection();

	ArrayList<String> GetCurrentSet();

	NetWiseConstants.MobilityState EvaluateMobility();

	int AccumulateCellIDs(String CellLogBuffer);
}
