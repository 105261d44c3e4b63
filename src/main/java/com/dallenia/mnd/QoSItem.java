/*
 * Represents one QoS measurement taken against a network: identifiers, location, time, a score and
 * a typed value with its unit. It moves between processes as a Parcelable and can be turned into a
 * JSON object. Setters return the item so calls can be chained, and the parcel constructor uses
 * them to rebuild an item in the exact field order writeToParcel writes. Timestamps travel as text
 * in the storedTimeFormat pattern, and the string constants name a SQLite database file, a table
 * and its columns.
 */
package com.dallenia.mnd;

import android.os.Parcel;
import android.os.Parcelable;

import com.dallenia.nwd.common.NWDQoSMetricInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QoS item
 */
public final class QoSItem implements Parcelable {

	public static final int VERSION = 1;
	/**
	 * SQLite Database related constants
	 */
	public static final String DB_NAME = "qrdata.db";
	public static final String TABLE_NAME = "QRdata";
    public static final String BSSID = "bssid";
    public static final String SSID ="ssid";
	public static final String LATITUDE = "lat";
	public static final String LONGITUDE = "lng";
	public static final String MEASURED_RESULT = "measurement_result"; //score
	public static final String TIMESTAMP = "time_stamp";
    public static final String MEASURED_TYPE = "measurement_type";
	public static final String MEASURED_VALUE = "measurement_value";
    public static final String MEASURED_UNIT = "measurement_unit";

    public enum CONNECTED_STATE {
        NETWORK_CONNECTED_STATE_UNKNOWN,
        NETWORK_CONNECTED,
        NETWORK_CONNECTED_SSID_MISMATCH,
        NETWORK_CONNECTED_BSSID_MISMATCH,
        NETWORK_DISCONNECTED
    }

    /**
	 * QoS record ID
	 */
	private long id = 0;
	/**
	 * MAC address of the AP involved in the test
	 */
	private String bssid;
    /**
     * SSID of the AP involved in the test
     */
    private String ssid;
	/**
	 * Geolocation coordinates
	 */
	private double longitude;
	private double latitude;
	/**
	 * Timestamp
	 */
    private Date timestamp;
    /**
     * Test result
     */
    private int result;
    /**
     * Type of test being measured
     */
    private NWDQoSMetricInfo.NWDQoSMetricType measured_type;
    /**
     * Result of test measurement
     */
    private double measured_value;

    /**
     * Result unit of test measurement
     */
    private NWDQoSMetricInfo.NWDQoSMetricUnit unit;

    /**
     * Stamps the item with the creation time; every other field keeps its Java default, so
     * measured type and unit stay null until set. writeToParcel needs both of them, and
     * toJSONObject needs the type.
     */
    public QoSItem() {
        timestamp = new Date();
    }

	/**
	 * Reads fields in the same order writeToParcel writes them, so changing one side without the
	 * other misaligns every later read. The id is not in the parcel, so a rebuilt item has id 0,
	 * and the timestamp text carries whole seconds only, so milliseconds are lost. Type and unit
	 * are restored with valueOf, which needs the written text to be the constant's name.
	 */
	private QoSItem(Parcel in) throws ParseException {
        this.setBSSID(in.readString());
        this.setSSID(in.readString());
        this.setLongitude(in.readDouble());
        this.setLatitude(in.readDouble());
        this.setTimestamp(QoSItem.storedTimeFormat().parse(in.readString()));
        this.setScore(in.readInt());
        this.setMeasuredType(NWDQoSMetricInfo.NWDQoSMetricType.valueOf(in.readString()));
        this.setMeasuredValue(in.readDouble());
        this.setUnit(NWDQoSMetricInfo.NWDQoSMetricUnit.valueOf(in.readString()));
	}
	
	/**
	 * Returns a new SimpleDateFormat on each call, so no formatter instance is shared between
	 * callers; it formats in the default time zone.
	 */
	public static SimpleDateFormat storedTimeFormat() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
	}
	
	public long getID() {
		return this.id;
	}
	public QoSItem setID(long id) {
		this.id = id;
		return this;
	}
	
	public String getBSSID() {
		return bssid;
	}
	public QoSItem setBSSID(String bSSID) {
		bssid = bSSID;
		return this;
	}
	
	public String getSSID() {
		return ssid;
	}
	public QoSItem setSSID(String sSID) {
        this.ssid = sSID;
        return this;
	}
	
	public double getLongitude() {
		return longitude;
	}
	public QoSItem setLongitude(double longitude) {
		this.longitude = longitude;
		return this;
	}
	
	public double getLatitude() { 
		return latitude;
	}
	public QoSItem setLatitude(double latitude) {
		this.latitude = latitude;
		return this;
	}
	
	public Date getTimestamp() {
		return timestamp;
	}
	public QoSItem setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
		return this;
	}
	
	public int getScore() {
		return result;
	}
	public QoSItem setScore(int score) {
		result = score;
		return this;
	}

    public NWDQoSMetricInfo.NWDQoSMetricType getMeasuredType() {
        return measured_type;
    }

    public QoSItem setMeasuredType(NWDQoSMetricInfo.NWDQoSMetricType measured_type) {
        this.measured_type = measured_type;
        return this;
    }

    public double getMeasuredValue() {
        return measured_value;
    }

    public QoSItem setMeasuredValue(double measured_value) {
        this.measured_value = measured_value;
        return this;
    }

    public NWDQoSMetricInfo.NWDQoSMetricUnit getUnit() {
        return unit;
    }

    public QoSItem setUnit(NWDQoSMetricInfo.NWDQoSMetricUnit unit) {
        this.unit = unit;
        return this;
    }

	/**
	 * Compares BSSID, SSID, location, score, type, value and unit, with the strings compared by
	 * compareTo, so both items need a non-null BSSID and SSID. The id and timestamp are ignored,
	 * so two readings taken at different times with the same values are equal.
	 */
	@Override
	public boolean equals(Object other) {
        if (other == null) return false;
        if (other.getClass() != this.getClass()) return false;
        return (
                ((QoSItem)other).getBSSID().compareTo(this.getBSSID()) == 0
                && ((QoSItem)other).getSSID().compareTo(this.getSSID()) == 0
                && ((QoSItem)other).getLongitude() == this.getLongitude()
                && ((QoSItem)other).getLatitude() == this.getLatitude()
                && ((QoSItem)other).getScore() == this.getScore()
                && ((QoSItem)other).getMeasuredType() == this.getMeasuredType()
                && ((QoSItem)other).getMeasuredValue() == this.getMeasuredValue()
                && ((QoSItem)other).getUnit() == this.getUnit()
                );
	}
	
	/**
	 * Returns 0 because the parcel holds only strings and numbers, no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getBSSID());
        dest.writeString(this.getSSID());
        dest.writeDouble(this.getLongitude());
        dest.writeDouble(this.getLatitude());
        dest.writeString(QoSItem.storedTimeFormat().format(this.getTimestamp()));
        dest.writeInt(this.getScore());
        dest.writeString(this.getMeasuredType().toString());
        dest.writeDouble(this.getMeasuredValue());
        dest.writeString(this.getUnit().toString());
    }
    @Override
    public String toString() {
		String s = " BSSID: " + this.getBSSID();
        String s1 = " SSID: " + this.getSSID();
		String s2 = " Latitude " + this.getLatitude();
		String s3 = " Longitude " + this.getLongitude();
		String s4 = " Timestamp " + storedTimeFormat().format(this.getTimestamp());
        String s5 = " MeasurementResult " + this.getScore();
        String s6 = " MeasurementType " + this.getMeasuredType();
        String s7 = " MeasurementValue " + this.getMeasuredValue();
        String s8 = " MeasurementUnit " + this.getUnit();
        return s + s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8;
	}

    /**
     * The result always has time_stamp and a qos flag that is 1 when the score is positive and 0
     * otherwise; for example, score 3 gives 1, while score 0 or -2 gives 0. For pre-connect
     * throughput, the BSSID value goes under cell_id and no SSID is written; for every other type,
     * bssid and ssid are written. putTestResult then adds the type-specific key.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject result = new JSONObject().put("time_stamp", QoSItem.storedTimeFormat().format(this.getTimestamp()));
        if (this.getMeasuredType() == NWDQoSMetricInfo.NWDQoSMetricType.PRE_CONNECT_THROUGHPUT_RESPONSE)
            result.put("cell_id", this.getBSSID());
        else {
            result.put("bssid",   this.getBSSID());
            result.put("ssid",    this.getSSID());
        }
        result.put("qos", this.getScore() > 0 ? 1 : 0);

        putTestResult(result);
        return result;
    }

    /**
     * Adds at most one key, chosen by measured type. Throughput values are scaled by 1024, so 2.5
     * becomes 2560.0, and latency is copied as is. The DHCP, DNS, internet and WISPR tests become
     * S when the score is positive and F otherwise. Any other type adds nothing, and a null type
     * throws NullPointerException at the switch.
     */
    public void putTestResult(JSONObject result) throws JSONException {
        switch (this.getMeasuredType()) {
            case PRE_CONNECT_THROUGHPUT_RESPONSE:
                // download bandwidth to KB/s (measured value is in MB)
                result.put("cell_throughput", this.getMeasuredValue() * 1024);
                break;

            case POST_CONNECT_THROUGHPUT_RESPONSE:
                // download bandwidth to KB/s (measured value is in MB)
                result.put("wifi_throughput", this.getMeasuredValue() * 1024);
                break;

            case POST_CONNECT_DHCP_RESPONSE:
                result.put("dhcp_test", this.getScore() > 0 ? "S" : "F");
                break;

            case POST_CONNECT_DNS_RESPONSE:
                result.put("dns_test", this.getScore() > 0 ? "S" : "F");
                break;

            case POST_CONNECT_INTERNET_RESPONSE:
                result.put("internet_test", this.getScore() > 0 ? "S" : "F");
                break;

            case POST_CONNECT_LATENCY_RESPONSE:
                result.put("latency", this.getMeasuredValue());
                break;

            case PRE_CONNECT_DHCP_RESPONSE:
                result.put("dhcp_test", this.getScore() > 0 ? "S" : "F");
                break;

            case NWDQoSMetricType_SBM_WISPR_AUTH:
                result.put("wispr_test", this.getScore() > 0 ? "S" : "F");
                break;
            default:
                break;
        }
    }

	/**
	 * Returns null instead of throwing when the timestamp text cannot be parsed, so callers of
	 * createFromParcel have to expect a null item. An unknown type or unit name still throws out
	 * of it.
	 */
	public static final Parcelable.Creator<QoSItem> CREATOR =
            new Parcelable.Creator<QoSItem>() {
                @Override
                public QoSItem createFromParcel(Parcel in) {
                    QoSItem qosItem = null;
					try {
						qosItem = new QoSItem(in);
					} catch (ParseException e) {
						e.printStackTrace();
                    }
                    return qosItem;
                }

                @Override
                public QoSItem[] newArray(int size) {
                    return new QoSItem[size];
                }
            };
}
