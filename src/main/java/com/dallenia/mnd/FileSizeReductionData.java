/*
 * Holds the file-size reduction policy values, all set once in the constructor. The Boolean fields
 * are wrapper objects, so they hold whatever reference the caller passes, null included.
 */
package com.dallenia.mnd;

public class FileSizeReductionData {
    public long m_nBackOffDuration = 0;
    public Boolean m_bSaveAndReportDeletedEventsRange = false;
    public int m_nPercentageForFileSizeReduction = 0;
    public int m_nMaximumAllowedFileSize = 0;
    public Boolean m_bEnableFileSizeReduction = false;
    
    public FileSizeReductionData(long nBackOffDuration, Boolean bSaveAndReportDeletedEventsRange, int nPercentageForFileSizeReduction, int nMaximumAllowedFileSize, Boolean bEnableFileSizeReduction) {
        m_nBackOffDuration = nBackOffDuration;
        m_bSaveAndReportDeletedEventsRange = bSaveAndReportDeletedEventsRange;
        m_nPercentageForFileSizeReduction = nPercentageForFileSizeReduction;
        m_nMaximumAllowedFileSize = nMaximumAllowedFileSize;
        m_bEnableFileSizeReduction = bEnableFileSizeReduction;
    }
}
