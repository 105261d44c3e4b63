/*
 * Holds the IFR policy settings read from an ISEvent command, including a list of home networks as
 * mcc/mnc pairs. GetHomeNetworkMCCMNC later copies that list into a Bundle under indexed keys.
 */
package com.dallenia.mnd;

import android.os.Bundle;

import com.dallenia.smevent.ISEvent;

import java.util.ArrayList;

public class IFRPolicySettings {
    private static final String STR_ENABLE_IFR_FEATURE = "EnableIFR";
    private static final String STR_DISABLE_MOBILE_DATA = "DisableMobileData";
    private static final String STR_THROUGHPUT_THRESHOLD = "ThroughputThreshold";
    private static final String STR_THRESHOLD_DURATION = "ThresholdDuration";
    private static final String STR_ENABLE_OPERATION_DELAY = "EnableOperationDelay";

    public boolean m_bEnableIFR = false;
    public boolean m_bDisableMobileData = false;
    public int m_nThroughputThreshold = 0;
    public int m_nThresholdDuration = 0;
    public boolean m_bEnableOperationDelay = false;
    public ArrayList<HomeNetworkTuple> m_lHomeNetworkList = null;

    public IFRPolicySettings(ISEvent command)
    {
        m_bEnableIFR = command.GetBool(STR_ENABLE_IFR_FEATURE);
        m_bDisableMobileData = command.GetBool(STR_DISABLE_MOBILE_DATA);
        m_nThroughputThreshold = command.GetInt(STR_THROUGHPUT_THRESHOLD);
        m_nThresholdDuration = command.GetInt(STR_THRESHOLD_DURATION);
        m_bEnableOperationDelay = command.GetBool(STR_ENABLE_OPERATION_DELAY);

        // The list is created even when IFR is disabled, so callers get an empty list rather than
        // null.
        m_lHomeNetworkList = new ArrayList<HomeNetworkTuple>();
        // The count is read whatever the IFR flag says, but entries are only added when IFR is
        // enabled; a count of zero or less adds none.
        int ifrHomeNetworkListSize = command.GetInt("IFRHomeNetworkCount");
        if (m_bEnableIFR) {
            // The loop reads the same "mcc" and "mnc" keys on each pass and calls NextItem after
            // each pair, so the values it gets depend on the event moving between entries;
            // SetCommonParameters follows only when this list walk took place.
            command.SetListBegin();

            for (int i = 0; i < ifrHomeNetworkListSize; i++)
            {
                int mcc = command.GetInt("mcc");
                int mnc = command.GetInt("mnc");

                m_lHomeNetworkList.add(new HomeNetworkTuple(mcc,mnc));
                command.NextItem();
            }

            command.SetCommonParameters();
        }
    }

    /**
     * This constructor has no home-network data, so the list starts empty.
     */
    public IFRPolicySettings(boolean bEnableIFR, boolean bDisableMobileData, int nThroughputThreshold, int nThresholdDuration, boolean bEnableOperationDelay)
    {
        m_bEnableIFR = bEnableIFR;
        m_bDisableMobileData = bDisableMobileData;
        m_nThroughputThreshold = nThroughputThreshold;
        m_nThresholdDuration = nThresholdDuration;
        m_bEnableOperationDelay = bEnableOperationDelay;
        m_lHomeNetworkList = new ArrayList<HomeNetworkTuple>();
    }

    /**
     * Writes "list_size" and then one MCC/MNC key pair per tuple, e.g. two tuples give
     * list_size=2, MCC0, MNC0, MCC1 and MNC1. Returns false only when the public list field has
     * been set to null.
     */
    public Boolean GetHomeNetworkMCCMNC(Bundle bundle)
    {
        Boolean bRet = true;
        if (m_lHomeNetworkList != null)
        {
            bundle.putInt("list_size", m_lHomeNetworkList.size());
            for (int i = 0; i < m_lHomeNetworkList.size() ; i++)
            {
                HomeNetworkTuple t = m_lHomeNetworkList.get(i);
                bundle.putInt("MCC" + String.valueOf(i), t.mcc);
                bundle.putInt("MNC" + String.valueOf(i), t.mnc);
            }
        }
        else
        {
            bRet = false;
        }
        return bRet;
    }

    /**
     * A non-static inner class, so each tuple holds a reference to its IFRPolicySettings and needs
     * one to be created.
     */
    public class HomeNetworkTuple
    {
        public final int mcc;
        public final int mnc;

        HomeNetworkTuple(int mcc,int mnc)
        {
            this.mcc = mcc;
            this.mnc = mnc;
        }
    }
}
