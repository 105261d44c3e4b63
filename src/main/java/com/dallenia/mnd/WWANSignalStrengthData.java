/*
 * Collects one snapshot of cellular radio readings for CDMA, EVDO and LTE, plus a list of neighbor
 * cells. Each setter logs the raw platform value, then stores it either unchanged or replaced by
 * an RSSIItem.DEFAULT_ERROR code that says whether the value was the API default or fell above or
 * below the accepted range. setRSCP and CheckLteSignal derive state from values stored by earlier
 * setters, so they belong after the setters of a snapshot. Neighbor cells arrive through either
 * addPotentialNeighborCell overload and leave as one string of "cid|rssi" items joined by ";".
 * clear resets everything so the object can be reused.
 */
package com.dallenia.mnd;

import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dallenia.nwd.log.MNDLog;

import java.util.ArrayList;
import java.util.List;

public class WWANSignalStrengthData {

    public static final String TAG = WWANSignalStrengthData.class.getSimpleName();
    /**
     * Measured values hold RSSIItem's NWD default error code until a setter stores a reading.
     * m_nEvdoSNR, the ASU and level values, CQI, the eNodeB id and the RNC id use -1 as their
     * unset value instead, as clear shows.
     */
    private int m_nCdmaRSSI, m_nCdmaECIO, m_nEvdoRSSI, m_nEvdoECIO;
    private int m_nEvdoSNR;
    private int m_nRSCP, m_nSignalStrengthAsASU, m_nSignalStrengthAsLevel;
    private int m_nLteRSSI, m_nLteRSRP, m_nLteRSRQ, m_nLteSNR, m_nLteCQI, m_nLteEnodeBID;
    private int m_nRadioNetworkControllerId;

    // Upper bound for RSSI values; used to clip off higher values when building the neighbor list.
    private final int MAX_RSSI_DEFINED = -30;
    /**
     * Neighbor cells in insertion order. The NeighboringCellInfo path keeps at most one entry per
     * cell id, while the CellInfo path appends on every call.
     */
    private List<NeighborCell> m_listNeighbors;

    /**
     * Delegates to clear so a new object starts with the unset markers rather than Java's zero
     * defaults.
     */
    public WWANSignalStrengthData() {
        clear();
    }

    /**
     * Restores every unset marker and replaces the neighbor list with a fresh empty one, so one
     * object can be reused for the next snapshot.
     */
    public void clear() {
        m_nCdmaRSSI = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
        m_nCdmaECIO = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
        m_nEvdoRSSI = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
        m_nEvdoECIO = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
        m_nEvdoSNR = -1;
        m_nRSCP = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
        m_nSignalStrengthAsASU = -1;
        m_nSignalStrengthAsLevel = -1;
        m_nLteRSSI = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
        m_nLteRSRP = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
        m_nLteRSRQ = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
        m_nLteSNR = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
        m_nLteCQI = -1;
        m_nLteEnodeBID = -1;
        m_nRadioNetworkControllerId = -1;
        m_listNeighbors = new ArrayList<>();
    }

    /**
     * Needs the LTE setters to have run first. The ids are reset only when RSSI, RSRP and RSRQ all
     * still hold the NWD error code. SNR and CQI are not consulted, so one valid reading among the
     * three keeps both ids.
     */
    public void CheckLteSignal() {
        // when no LTE signal values are available, drop the eNodeB and RNC ids
        if ((m_nLteRSSI == RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value()) &&
                (m_nLteRSRP == RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value()) &&
                (m_nLteRSRQ == RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value())) {
            m_nLteEnodeBID = -1;
            m_nRadioNetworkControllerId = -1;
        }
    }

    public int getCdmaRSSI() {
        return m_nCdmaRSSI;
    }

    public int getCdmaECIO() {
        return m_nCdmaECIO;
    }

    public int getEvdoRSSI() {
        return m_nEvdoRSSI;
    }

    public int getEvdoECIO() {
        return m_nEvdoECIO;
    }

    public int getEvdoSNR() {
        return m_nEvdoSNR;
    }

    public int getRSCP() {
        return m_nRSCP;
    }

    public int getSignalStrengthAsASU() {
        return m_nSignalStrengthAsASU;
    }

    public int getSignalStrengthAsLevel() {
        return m_nSignalStrengthAsLevel;
    }

    public int getLteRSSI() {
        return m_nLteRSSI;
    }

    public int getLteRSRP() {
        return m_nLteRSRP;
    }

    public int getLteRSRQ() {
        return m_nLteRSRQ;
    }

    public int getLteSNR() {
        return m_nLteSNR;
    }

    public int getLteCQI() {
        return m_nLteCQI;
    }

    public int getLteENodeBID() {
        return m_nLteEnodeBID;
    }

    public int getRadioNetworkControllerId() {
        return m_nRadioNetworkControllerId;
    }

    /**
     * Goes through GetSignalStrengthParamValue. A reading of -85 is stored as is, while -1, -120,
     * values of 0 or more and values of -121 or less become error codes.
     */
    public void setCdmaRSSI(int cdmaRssi) {
        MNDLog.i(TAG, "[NWD-4190] CDMA RSSI: " + cdmaRssi);
        m_nCdmaRSSI = GetSignalStrengthParamValue(cdmaRssi);
    }

    public void setEvdoRSSI(int evdoRssi) {
        MNDLog.i(TAG, "[NWD-4190] EVDO RSSI: " + evdoRssi);
        m_nEvdoRSSI = GetSignalStrengthParamValue(evdoRssi);
    }

    /**
     * The reading is sorted in this order. The API default of -16 maps to the default-value code,
     * values below -119 map to the lower code and values above -1 map to the higher code. Anything
     * else from -119 to -1, such as -8, is kept.
     */
    public void setCdmaECIO(int cdmaECIO) {
        MNDLog.i(TAG, "[NWD-4190] CDMA EC/IO: " + cdmaECIO);
        if (cdmaECIO == -16) { // Android API default value
            m_nCdmaECIO = RSSIItem.DEFAULT_ERROR.ANDROID_API_DEFAULT_VALUE.value();
        } else if (cdmaECIO < -119) {
            m_nCdmaECIO = RSSIItem.DEFAULT_ERROR.ANDROID_API_LOWER_THAN_EXPECTED.value();
        } else if (cdmaECIO > -1) {
            m_nCdmaECIO = RSSIItem.DEFAULT_ERROR.ANDROID_API_HIGHER_THAN_EXPECTED.value();
        } else {
            m_nCdmaECIO = cdmaECIO;
        }
    }

    /**
     * Same mapping as setCdmaECIO, except that an incoming NWD default error code is kept as is.
     * Testing it before the range checks means the sentinel is never reclassified by the checks
     * that follow.
     */
    public void setEvdoECIO(int evdoECIO) {
        MNDLog.i(TAG, "[NWD-4190] EVDO EC/IO: " + evdoECIO);
        if (evdoECIO == -16) { // Android API default value
            m_nEvdoECIO = RSSIItem.DEFAULT_ERROR.ANDROID_API_DEFAULT_VALUE.value();
        } else if (evdoECIO == RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value()) { // NWD default value
            m_nEvdoECIO = evdoECIO;
        } else if (evdoECIO < -119) {
            m_nEvdoECIO = RSSIItem.DEFAULT_ERROR.ANDROID_API_LOWER_THAN_EXPECTED.value();
        } else if (evdoECIO > -1) {
            m_nEvdoECIO = RSSIItem.DEFAULT_ERROR.ANDROID_API_HIGHER_THAN_EXPECTED.value();
        } else {
            m_nEvdoECIO = evdoECIO;
        }
    }

    public void setEvdoSNR(int evdoSNR) {
        MNDLog.i(TAG, "[NWD-4190] EVDO SNR: " + evdoSNR);
        m_nEvdoSNR = evdoSNR;
    }

    /**
     * Derives RSCP from values already stored, so it belongs after the RSSI and EC/IO setters.
     * EVDO takes precedence over CDMA. Within the chosen technology, the RSSI is used alone when
     * its EC/IO fails RSSIItem's check; otherwise RSSI and EC/IO are added, so an EVDO RSSI of -80
     * with EC/IO -6 gives -86. When neither RSSI is valid, the NWD error code is stored.
     */
    public void setRSCP() {
        if (RSSIItem.isValidWWANRSSIValue(m_nEvdoRSSI)) {
            if (!RSSIItem.isValidWWANECIOValue(m_nEvdoECIO)) {
                m_nRSCP = m_nEvdoRSSI;
            } else {
                m_nRSCP = m_nEvdoRSSI + m_nEvdoECIO;
            }
        } else if (RSSIItem.isValidWWANRSSIValue(m_nCdmaRSSI)) {
            if (!RSSIItem.isValidWWANECIOValue(m_nCdmaECIO)) {
                m_nRSCP = m_nCdmaRSSI;
            } else {
                m_nRSCP = m_nCdmaRSSI + m_nCdmaECIO;
            }
        } else {
            m_nRSCP = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
        }
    }

    /**
     * 99 is the platform's unknown ASU value and is stored as -1. Every other value, including
     * negatives, passes through.
     */
    public void setSignalStrengthAsASU(int asu) {
        MNDLog.i(TAG, "[NWD-4190] RSSI ASU: " + asu);
        if (asu == 99) {
            m_nSignalStrengthAsASU = -1;
        } else {
            m_nSignalStrengthAsASU = asu;
        }
    }

    /**
     * Only levels 0 to 4 are kept; any other level, such as 5 or -2, becomes -1.
     */
    public void setSignalStrengthAsLevel(int level) {
        MNDLog.i(TAG, "[NWD-4190] RSSI Level: " + level);
        if (level < 0 || level > 4) {
            m_nSignalStrengthAsLevel = -1;
        } else {
            m_nSignalStrengthAsLevel = level;
        }
    }

    public void setLteENodeBID(int lteENodeBID) {
        m_nLteEnodeBID = lteENodeBID;
    }

    public void setRadioNetworkControllerId(int rncId) {
        m_nRadioNetworkControllerId = rncId;
    }

    /**
     * -1 and 99 become the NWD error code. Any other value is stored without a range check, unlike
     * in the RSRP and RSRQ setters.
     */
    public void setLteRSSI(int lteSignalStrength) {
        MNDLog.i(TAG, "[NWD-4190] LTE RSSI: " + lteSignalStrength);
        if ((lteSignalStrength == -1) ||
                (lteSignalStrength == 99)  // 99 means ASU is unknown
                ) {
            m_nLteRSSI = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
        } else {
            m_nLteRSSI = lteSignalStrength;
        }
    }

    public void setLteRSRP(int lteRSRP) {
        MNDLog.i(TAG, "[NWD-4190] LTE RSRP: " + lteRSRP);
        m_nLteRSRP = GetSignalStrengthParamValue(lteRSRP);
    }

    public void setLteRSRQ(int lteRSRQ) {
        MNDLog.i(TAG, "[NWD-4190] LTE RSRQ: " + lteRSRQ);
        m_nLteRSRQ = GetSignalStrengthParamValue(lteRSRQ);
    }

    /**
     * Integer division by 10 truncates toward zero, so 135 is stored as 13 and -25 as -2. Only -1
     * marks a missing value.
     */
    public void setLteSNR(int lteSNR) {
        MNDLog.i(TAG, "[NWD-4190] LTE SNR: " + lteSNR);
        if (lteSNR != -1) {
            m_nLteSNR = lteSNR / 10;
        } else {
            m_nLteSNR = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
        }
    }

    public void setLteCQI(int lteCQI) {
        m_nLteCQI = lteCQI;
    }

    /**
     * Shared by the CDMA, EVDO, RSRP and RSRQ setters, and the order of tests matters. -120 is
     * caught by the first test before the below -119 test, so only -121 and lower map to the lower
     * code. 0 and above map to the higher code, and -119 to -2 return unchanged, so -95 stays -95.
     */
    private int GetSignalStrengthParamValue(int param_value) {
        int result = param_value;

        if ((param_value == -1) ||
                (param_value == -120)) {  // treated as API default value, like -1
            result = RSSIItem.DEFAULT_ERROR.ANDROID_API_DEFAULT_VALUE.value();
        } else if (param_value > -1) {  // received positive value
            result = RSSIItem.DEFAULT_ERROR.ANDROID_API_HIGHER_THAN_EXPECTED.value();
        } else if (param_value < -119) { // received negative value lower than expected
            result = RSSIItem.DEFAULT_ERROR.ANDROID_API_LOWER_THAN_EXPECTED.value();
        }
        return result;
    }

    /**
     * Each handled CellInfo subtype yields a cell id and a dBm reading. The reading is clamped
     * between the NWD error code and MAX_RSSI_DEFINED, so an LTE reading of -25 dBm is stored as
     * -30 and -70 stays -70. The result goes straight to addNeighborCell with no duplicate check,
     * unlike the NeighboringCellInfo overload.
     */
    public void addPotentialNeighborCell(CellInfo ci) {
        int cid = Integer.MAX_VALUE;
        int rssi = Integer.MAX_VALUE;
        int foundRssi = Integer.MAX_VALUE;

        if (ci instanceof CellInfoLte) {
            final CellInfoLte lte = (CellInfoLte) ci;
            final CellIdentityLte id = ((CellInfoLte) ci).getCellIdentity();
            cid = id.getCi();
            final CellSignalStrengthLte ss = lte.getCellSignalStrength();
            foundRssi = ss.getDbm();
            rssi = Math.max(RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value(), Math.min(MAX_RSSI_DEFINED, foundRssi));
        } else if (ci instanceof CellInfoWcdma) {
            final CellInfoWcdma wcdma = (CellInfoWcdma) ci;
            final CellIdentityWcdma id = ((CellInfoWcdma) ci).getCellIdentity();
            cid = id.getCid();
            final CellSignalStrengthWcdma ss = wcdma.getCellSignalStrength();
            foundRssi = ss.getDbm();
            rssi = Math.max(RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value(), Math.min(MAX_RSSI_DEFINED, foundRssi));
        } else if (ci instanceof CellInfoCdma) {
            final CellInfoCdma cdma = (CellInfoCdma) ci;
            final CellIdentityCdma id = ((CellInfoCdma) ci).getCellIdentity();
            cid = id.getBasestationId();
            final CellSignalStrengthCdma ss = cdma.getCellSignalStrength();
            // For CDMA the EVDO dBm is preferred. The code falls back to the CDMA dBm only when
            // the EVDO value lies below the NWD error code.
            foundRssi = ss.getEvdoDbm();
            if (RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value() > foundRssi) {
                foundRssi = ss.getCdmaDbm();
            }
            rssi = Math.max(RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value(), Math.min(MAX_RSSI_DEFINED, foundRssi));
        } else if (ci instanceof CellInfoGsm) {
            final CellInfoGsm gsm = (CellInfoGsm) ci;
            final CellIdentityGsm id = ((CellInfoGsm) ci).getCellIdentity();
            cid = id.getCid();
            final CellSignalStrengthGsm ss = gsm.getCellSignalStrength();
            foundRssi = ss.getDbm();
            rssi = Math.max(RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value(), Math.min(MAX_RSSI_DEFINED, foundRssi));
        }

        // foundRssi is still Integer.MAX_VALUE when the CellInfo matched none of the four handled
        // types, or when the platform reports the signal strength as unavailable.
        if (foundRssi == Integer.MAX_VALUE) {
            rssi = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
        }
        if (cid == Integer.MAX_VALUE) {
            cid = -1; // placeholder id so the neighbor list can still be built
        }
        MNDLog.v(TAG, "[NWD-662]: Found neighbor cell '" + Integer.toString(cid) + "|" + Integer.toString(rssi) + "', original RSSI = " + foundRssi);
        addNeighborCell(rssi, cid);
    }

    /**
     * Converts GSM ASU to dBm, then rejects any reading outside the range from the NWD error code
     * to MAX_RSSI_DEFINED. It also rejects any cell id already listed, since NeighborCell equality
     * compares only the id.
     */
    public void addPotentialNeighborCell(NeighboringCellInfo nci) {
        final int cid = nci.getCid();
        final int rawRssi = nci.getRssi();
        final int type = nci.getNetworkType();
        // GSM neighbors report ASU (0..31, 99 unknown); convert to dBm like the other types.
        final boolean isGsmAsu = (type == TelephonyManager.NETWORK_TYPE_GPRS || type == TelephonyManager.NETWORK_TYPE_EDGE)
                && rawRssi != NeighboringCellInfo.UNKNOWN_RSSI;
        // dBm = -113 + 2 * ASU, so ASU 10 gives -93 and ASU 31 gives -51. Other network types are
        // taken as already in dBm.
        final int rssi = isGsmAsu ? (-113 + 2 * rawRssi) : rawRssi;
        final NeighborCell nc = new NeighborCell(rssi, cid);

        if ((rssi < RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value()) || (rssi > MAX_RSSI_DEFINED)) {
            MNDLog.v(TAG, "[NWD-1745]: Discarding neighbor cell as RSSI out of range '" + nc.toString() + "'");
        } else if (m_listNeighbors.contains(nc)) {
            MNDLog.v(TAG, "[NWD-662]: Found duplicate neighbor cell '" + nc.toString() + "'");
        } else {
            MNDLog.v(TAG, "[NWD-662]: Found neighbor cell '" + nc.toString() + "'");
            m_listNeighbors.add(nc);
        }
    }

    private void addNeighborCell(int rssi, int cid) {
        m_listNeighbors.add(new NeighborCell(rssi, cid));
    }

    /**
     * TextUtils.join calls each NeighborCell's toString, producing for example "17|-70;42|-95". An
     * empty list yields an empty string.
     */
    public String getNeighborCellsAsString() {
        return (TextUtils.join(";", m_listNeighbors));
    }

    public boolean hasNeighborCells() {
        return (m_listNeighbors.size() > 0);
    }

    public void clearNeighbors() {
        m_listNeighbors.clear();
    }

    /**
     * Pairs a cell id with its RSSI. Equality looks only at the id, which the duplicate check in
     * the NeighboringCellInfo overload relies on.
     */
    private class NeighborCell {
        private int iRSSI, iCID;

        public NeighborCell(int rssi, int cid) {
            iRSSI = rssi;
            iCID = cid;
        }

        @Override
        public String toString() {
            return (Integer.toString(iCID) + "|" + Integer.toString(iRSSI));
        }

        @Override
        public boolean equals(Object o) {
            return (o == this) || (o instanceof NeighborCell && ((NeighborCell) o).iCID == iCID);
        }
    }
}
