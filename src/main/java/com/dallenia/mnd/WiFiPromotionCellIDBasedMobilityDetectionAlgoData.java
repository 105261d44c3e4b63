/*
 * Holds the settings for cell-ID-based mobility detection: an enable flag, a collection duration
 * in seconds, and a bucket count. The field defaults of false, 300 and 3 are replaced by the only
 * constructor.
 */
package com.dallenia.mnd;

public class WiFiPromotionCellIDBasedMobilityDetectionAlgoData {

	
	    public boolean m_bEnableCellIDBasedMobilityDetection = false;
	    public int m_nDataCollectionDurationInSec = 300;
	    public int m_nAllowedDataSetBuckets = 3;
	    
	    
	    
	    WiFiPromotionCellIDBasedMobilityDetectionAlgoData(boolean bEnableCellIDBasedMobilityDetection,  
	    		int nDataCollectionDurationInSec, int nAllowedDataSetBuckets) {
	    	m_bEnableCellIDBasedMobilityDetection = bEnableCellIDBasedMobilityDetection;
	    	m_nDataCollectionDurationInSec = nDataCollectionDurationInSec;
	    	m_nAllowedDataSetBuckets = nAllowedDataSetBuckets;
	    }
	    
	    
}
