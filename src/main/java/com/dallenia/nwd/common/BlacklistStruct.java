/*
 * A parcelable record of one blacklisted network, keyed by ssid and bssid, that carries a metric,
 * a reason, a time-to-live, threshold and actual values, and a permanent flag. The constructors
 * chain from fewer to more arguments, so each larger form sets only its extra fields on top of the
 * smaller ones. Parcel reads and writes must keep one field order. adjustExpiryValue converts
 * between a relative time-to-live and the absolute expiry time in epoch seconds that is stored in
 * the database.
 */
package com.dallenia.nwd.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.dallenia.nwd.log.MNDLog;

import java.util.ArrayList;

public class BlacklistStruct implements Parcelable {

    /**
     * Android rebuilds instances through this creator, which hands the parcel to the protected
     * constructor below.
     */
    public static final Parcelable.Creator<BlacklistStruct> CREATOR = new Parcelable.Creator<BlacklistStruct>() {
        public BlacklistStruct createFromParcel(Parcel in) {
            return new BlacklistStruct(in);
        }

        public BlacklistStruct[] newArray(int size) {
            return new BlacklistStruct[size];
        }
    };
    public String ssid = ""; // can be ""
    public String bssid = ""; // can be ""
    public int metric = 0;
    public int reason = 0;

    /**
     * -1 marks an entry with no expiry, the same sentinel that adjustExpiryValue uses for
     * permanent entries.
     */
    public long ttl = -1; // seconds
    public long thresholdvalue = -1;
    public long actualvalue = -1;
    /**
     * Neither changedList nor changeAction is written by writeToParcel or copied by the copy
     * constructor, so a rebuilt or copied instance starts with an empty list and notChanged.
     */
    public ArrayList<BlacklistStruct> changedList = new ArrayList();
    public changeValues changeAction = changeValues.notChanged;
    public boolean bPermanent = false;
    public static enum changeValues {
        notChanged, updated, deleted
    }
    ;
    public static enum normalizeDirection {
        toDatabase, fromDatabase
    }
    ;
    public BlacklistStruct() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them: ssid, bssid, metric, reason,
     * threshold, actual, ttl, then the permanent byte. Reordering either side shifts every later
     * field.
     */
    protected BlacklistStruct(Parcel in) {
        ssid = in.readString();
        bssid = in.readString();
        metric = in.readInt();
        reason = in.readInt();
        thresholdvalue = in.readLong();
        actualvalue = in.readLong();
        ttl = in.readLong();
        bPermanent = in.readByte() != 0;
    }

    public BlacklistStruct(BlacklistStruct bls) {
        ssid = bls.ssid;
        bssid = bls.bssid;
        ttl = bls.ttl;
        metric = bls.metric;
        reason = bls.reason;
        thresholdvalue = bls.thresholdvalue;
        actualvalue = bls.actualvalue;
        bPermanent = bls.bPermanent;
    }

    public BlacklistStruct(String pSSID) {
        ssid = pSSID;
    }

    public BlacklistStruct(String pSSID, String pBSSID) {
        this(pSSID);
        bssid = pBSSID;
    }

    public BlacklistStruct(String pSSID, String pBSSID, int pMetric, int pReason) {
        this(pSSID, pBSSID);
        metric = pMetric;
        reason = pReason;
    }

    public BlacklistStruct(String pSSID, String pBSSID, int pMetric, int pReason, long pTTL) {
        this(pSSID, pBSSID, pMetric, pReason);
        ttl = pTTL;
    }


    /**
     * Unlike the smaller constructors, this one derives bPermanent from the ttl. For example, a
     * ttl of -1 gives true and a ttl of 3600 gives false.
     */
    public BlacklistStruct(String pSSID, String pBSSID, int pMetric, int pReason, long pTTL,
                           long pThresholdvalue, long pActualvalue) {

        this(pSSID, pBSSID, pMetric, pReason, pTTL);
        thresholdvalue = pThresholdvalue;
        actualvalue = pActualvalue;
        bPermanent = (ttl == -1);
    }

    public BlacklistStruct(String pSSID, String pBSSID, int pMetric, int pReason,
                           long pTTL, boolean permanent){

        this(pSSID, pBSSID, pMetric, pReason, pTTL);
        bPermanent = permanent;
    }

    /**
     * The chained call first sets bPermanent from ttl == -1, and the explicit flag then overrides
     * it.
     */
    public BlacklistStruct(String pSSID, String pBSSID, int pMetric, int pReason,
                           long pTTL, boolean permanent,
                           long pThresholdvalue, long pActualvalue) {

        this(pSSID, pBSSID, pMetric, pReason, pTTL, pThresholdvalue, pActualvalue);
        bPermanent = permanent;
    }

    /**
     * For toDatabase, any value of zero or less becomes -1 and is stored as permanent, and a
     * positive value has the current time added. At now=1000, a ttl of 300 is stored as 1300. For
     * fromDatabase, a stored -1 passes through and any other value has now subtracted. Reading
     * 1300 at now=1400 gives -100, which the log treats as already expired.
     */
    public static long adjustExpiryValue(normalizeDirection direction,
                                       long expiryInSeconds) {
        MNDLog.i("MNDLOG_JAVA_BLACKLIST", "ble- adjustExpiryValue() is adjusting expiry value: " + expiryInSeconds + ", "
                + (direction == normalizeDirection.fromDatabase ? "read from" : "which will be used to write to") + " the database");
        // Wall-clock epoch seconds, so a change to the device clock shifts every computed expiry.
        long currentTime = (System.currentTimeMillis() / 1000L);

        if (direction == normalizeDirection.toDatabase) {

            // convert a time-to-live into the absolute expiry time stored in the database (-1 = permanent)
            if (expiryInSeconds <= 0) expiryInSeconds = -1;
            if (expiryInSeconds != -1) {
                long origExpiry = expiryInSeconds;
                expiryInSeconds += currentTime;
                MNDLog.i("MNDLOG_JAVA_BLACKLIST", "ble- adjustExpiryValue() adjustExpiryValue: adjusted time-to-expire (clock time in seconds) to: "
                        + currentTime + " (currentTime) + " + origExpiry + " (origExpiry) = " + expiryInSeconds);
            } else MNDLog.i("MNDLOG_JAVA_BLACKLIST", "ble- adjustExpiryValue() adjustExpiryValue: adjusted time-to-expire is: NEVER!"
                    + " This is a permanent entry...");
        }
        else {
            // convert a stored expiry time back into the remaining time-to-live (-1 = permanent)
            if (expiryInSeconds != -1) expiryInSeconds -= currentTime;

            MNDLog.i("MNDLOG_JAVA_BLACKLIST", "ble- adjustExpiryValue() adjustExpiryValue: adjusted time-to-live (duration remaining, in seconds) is: "
                    + expiryInSeconds + ((expiryInSeconds < -1 ? " (This entry has already expired!)" : "") ));
        }

        return expiryInSeconds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pOutParcel, int flags) {
        pOutParcel.writeString(ssid);
        pOutParcel.writeString(bssid);
        pOutParcel.writeInt(metric);
        pOutParcel.writeInt(reason);
        pOutParcel.writeLong(thresholdvalue);
        pOutParcel.writeLong(actualvalue);
        pOutParcel.writeLong(ttl);
        // The boolean is stored as one byte, and the reader treats any nonzero byte as true.
        pOutParcel.writeByte((byte) (bPermanent ? 1 : 0));
    }
}
