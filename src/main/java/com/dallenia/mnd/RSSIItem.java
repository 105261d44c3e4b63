/*
 * Holds one Wi‑Fi scan sample (SSID, BSSID and a signal strength as a double) and lets it travel
 * between Android components as a Parcelable. The parcel carries only those three values, in the
 * order BSSID, SSID, RSSI, so the private Parcel constructor must read them in that same order.
 * The attached ScanResult is never written, so it comes back null after unparcelling. Static
 * helpers check integer readings against exclusive WLAN and WWAN ranges, and DEFAULT_ERROR
 * supplies negative sentinel codes from -200 to -208.
 */
package com.dallenia.mnd;

import android.net.ParseException;
import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class RSSIItem implements Parcelable {
    public static final int ECIO_API_NOT_AVAILABLE = -16;
    public static final int ECIO_WWAN_VALUE_MAX = -1;
    public static final int ECIO_WWAN_VALUE_MIN = -119;
    public static final int ERROR_PERFORMANCE_TEST_NOT_COMPLETED = -205;
    public static final int RSSI_API_NOT_AVAILABLE = -120;
    public static final int RSSI_WLAN_VALUE_MAX = -1;
    public static final int RSSI_WLAN_VALUE_MIN = -127;
    public static final int RSSI_WWAN_VALUE_MAX = -1;
    public static final int RSSI_WWAN_VALUE_MIN = -119;
    public static final String RSSI = "rssi";
    public static final String BSSID = "bssid";
    public static final String SSID = "ssid";
    /**
     * Returns null instead of an item if the Parcel constructor throws ParseException, so code
     * that unparcels these must handle a null element.
     */
    public static final Parcelable.Creator<RSSIItem> CREATOR = new Parcelable.Creator<RSSIItem>() {
        @Override
        public RSSIItem createFromParcel(Parcel in) {
            RSSIItem rssi = null;
            try {
                rssi = new RSSIItem(in);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return rssi;
        }

        @Override
        public RSSIItem[] newArray(int size) {
            return new RSSIItem[size];
        }
    };
    /**
     * Kept only in memory: it is not written to the parcel, and equals, hashCode and toString do
     * not use it.
     */
    private ScanResult scanResult;
    private String bssid;
    private double rssi;
    private String ssid;

    public final ScanResult getScanResult() {
        return this.scanResult;
    }

    public final void setScanResult(ScanResult result) {
        this.scanResult = result;
    }

    public RSSIItem() {
    }

    public RSSIItem(String _ssid, String _bssid, double _rssi) {
        this.ssid = _ssid;
        this.bssid = _bssid;
        this.rssi = _rssi;
    }

    public String getBSSID() {
        return this.bssid;
    }

    public void setBSSID(String _bssid) {
        this.bssid = _bssid;
    }

    public String getSSID() {
        return this.ssid;
    }

    public void setSSID(String _ssid) {
        this.ssid = _ssid;
    }

    public double getRSSI() {
        return this.rssi;
    }

    public void setRSSI(double _rssi) {
        this.rssi = _rssi;
    }

    @Override
    public boolean equals(Object other) {
        // Needs an exact class match, so a subclass instance never equals an RSSIItem;
        // TextUtils.equals treats two null strings as equal.
        if (other == null || other.getClass() != RSSIItem.this.getClass()) {
            return false;
        }
        return TextUtils.equals(((RSSIItem) other).getBSSID(), RSSIItem.this.getBSSID()) && TextUtils.equals(((RSSIItem) other).getSSID(), RSSIItem.this.getSSID()) && ((RSSIItem) other).getRSSI() == RSSIItem.this.getRSSI();
    }

    @Override
    public int hashCode() {
        // RSSI is left out, which still fits equals: items that are equal by BSSID, SSID and RSSI
        // always share a hash. Null fields count as 0.
        int result = getBSSID() != null ? getBSSID().hashCode() : 0;
        return 31 * result + (getSSID() != null ? getSSID().hashCode() : 0);
    }

    /**
     * Reads in the same order that writeToParcel writes; changing one side without the other would
     * swap BSSID and SSID.
     */
    private RSSIItem(Parcel in) throws ParseException {
        setBSSID(in.readString());
        setSSID(in.readString());
        setRSSI(in.readDouble());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getBSSID());
        dest.writeString(getSSID());
        dest.writeDouble(getRSSI());
    }

    @Override
    public String toString() {
        String str = " BSSID: " + getBSSID();
        String str2 = str + " SSID: " + getSSID();
        return str2 + " RSSI " + getRSSI();
    }

    /**
     * Both bounds are exclusive, so -1 and -127 fail while -2 and -126 pass; values equal to
     * RSSI_WLAN_VALUE_MAX or RSSI_WLAN_VALUE_MIN are rejected.
     */
    public static boolean isValidWLANRSSIValue(int _rssi) {
        return _rssi < -1 && _rssi > -127;
    }

    public static boolean isInvalidWLANRSSIValue(int _rssi) {
        return !isValidWLANRSSIValue(_rssi);
    }

    /**
     * Bounds are exclusive here too, so only -118 through -2 pass.
     */
    public static boolean isValidWWANRSSIValue(int _rssi) {
        return _rssi > -119 && _rssi < -1;
    }

    public static boolean isValidWWANECIOValue(int _ecio) {
        return _ecio > -119 && _ecio < -1;
    }

    public enum DEFAULT_ERROR {
        NWD_DEFAULT_ERROR_RSSI(-200),
        RSSI_NOT_OTA(-201),
        RSSI_FROM_SCANRESULT(-202),
        RSSI_FROM_WIFIINFO(-203),
        RSSI_INVALID_BSSID(-204),
        ANDROID_API_HIGHER_THAN_EXPECTED(-205),
        ANDROID_API_LOWER_THAN_EXPECTED(-206),
        ANDROID_API_DEFAULT_VALUE(-207),
        LOCATION_SERVICES_DISABLED(-208);
        
        private final int mErrorValue;

        DEFAULT_ERROR(int value) {
            this.mErrorValue = value;
        }

        public int value() {
            return this.mErrorValue;
        }
    }
}
