package com.dallenia.mnd;

/*
 * This class is a simple data structure for organizing the Google
 * activity recognition policy settings in a heap object.
 */
public class GoogleActivityRecognitionData {
    public boolean     m_bEnableGoogleActivityRecognitionApi = false;
    /**
     * The only constructor overwrites all three fields, so 75 and 30 act only as the declared
     * values.
     */
    public int m_nConfidenceThreshold = 75;
    public int m_nGoogleActivityRecogntionUpdateInterval = 30;

    /*
     * This is the simple constructor for this class.
     *
     * In the parameters are the Google activity recognition policy
     * settings that are to be encapsulated into this class's
     * container.
     */
    GoogleActivityRecognitionData(boolean bEnableGoogleActivityRecognitionApi, int nConfidenceThreshold, int nGoogleActivityRecogntionUpdateInterval){
        // The constructor is package-private, so only this package can create instances.
        this.m_bEnableGoogleActivityRecognitionApi = bEnableGoogleActivityRecognitionApi;
        this.m_nConfidenceThreshold = nConfidenceThreshold;
        this.m_nGoogleActivityRecogntionUpdateInterval = nGoogleActivityRecogntionUpdateInterval;
    }
}
