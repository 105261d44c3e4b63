package com.dallenia.nwd.common;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

//NWDScanResult class to contain a standard SDK scanresult and NWD specific properties

//
// Important Note
// -------------- 
// The NWDScanResult Parcelable is used for passing NWDScanResult objects
// between processes.
//
public class NWDScanResult implements Parcelable {
		
	/**
	 * Shared by reference, never copied. A null here means the network has no live scan entry.
	 */
	private ScanResult 	m_ScanResult 	=	null;
	//Note: ScanResult may be null, e.g. for entries that were not found in a current scan
	
	private WagType 	m_WagType 		=	WagType.WAG_TYPE_NONE;
	// This will be WAG_TYPE_NONE for regular networks loaded from a scan
	
	private int 	m_ScanIndex 		=	-1;		//index in current Java SDK list [none to -1]
    /**
     * Like m_ScanIndex, -1 is the "not set" value that updateNWDScanResult() skips when merging.
     */
    private long    m_TimeEntered       =   -1;     //[none to -1]
	private boolean m_IsBlackListed 	=	false;	//isBlackListed attribute
	
	private boolean m_bHasActiveDataTransfer = false;
	
	// Attributes Time-In-Range support 
	private Date   m_DateInRange = null;
	private double m_Latitude    = 0.0;
	private double m_Longitude   = 0.0;		
	
	// Location Reminder support
	private boolean m_IsReminderOn       = false;
	private Date   m_ReminderNextTime   = null;
												
	
	// Committed WiFi Profile Info.
	private WiFiProfileInfo m_MappedWiFiProfile	= null;
								
	//Constructors
	
	//Assume to be constructed from a new scanResult (e.g. from a scan in progress)
	public NWDScanResult(ScanResult pScanResult, WiFiProfileInfo pMappedProfileInfo) {		
		super();
		m_ScanResult = pScanResult;
		m_MappedWiFiProfile = pMappedProfileInfo;
	}

	// NWDScanResult created from stored details
	public NWDScanResult(ScanResult pScanResult, 
						 Date pDateInRange,
						 double pLatitude, 
						 double pLongitude,
						 boolean pReminderOn,
						 Date pReminderNextTime) {
		super();
		
		m_ScanResult        = pScanResult;
		m_DateInRange       = pDateInRange;
		m_Latitude          = pLatitude;
		m_Longitude         = pLongitude;
		m_IsReminderOn      = pReminderOn;
		m_ReminderNextTime  = pReminderNextTime;
	}

	/**
	 * Delegates with a null profile, so MappedWiFiProfileInfo() then returns a default-valued
	 * instance rather than null.
	 */
	public NWDScanResult(ScanResult pScanResult) {
		this(pScanResult, null);
	}
	
	// CONSTRUCTOR ADDED FOR SUPPORTING FRAMEWORK - PARCELABLE INTERFACE IMPLEMENTATION
	protected NWDScanResult(Parcel in) {
		// Fields must be read in exactly the order writeToParcel() writes them. Any change to one
		// side must be made on the other.
		m_ScanResult       = (ScanResult) in.readParcelable(ScanResult.class.getClassLoader());
		// The enum travels by name, so both processes must know the same WagType constant names.
		// An unknown name makes valueOf() throw.
		m_WagType          = WagType.valueOf(in.readString());
		m_ScanIndex        = in.readInt();
		m_TimeEntered      = in.readLong();
		m_IsBlackListed    = in.readByte() != 0;
		m_bHasActiveDataTransfer = in.readByte() != 0;
		
		// -1 marks a missing date
		long dateInRangeMilliSeconds = in.readLong();
		// A stored date whose getTime() is exactly -1 comes back as null as well.
		if (dateInRangeMilliSeconds != (-1)) {
			m_DateInRange = new Date(dateInRangeMilliSeconds);
		}
		
		m_Latitude         = in.readDouble();
		m_Longitude        = in.readDouble();
		
		m_IsReminderOn     = in.readByte() != 0;
		long reminderMilliSeconds = in.readLong();
		if (reminderMilliSeconds != (-1)) {
			m_ReminderNextTime = new Date(reminderMilliSeconds);
		}
		
		// Need to de-serialize the Parcellable object to retrieve the WiFi Profile
		m_MappedWiFiProfile = (WiFiProfileInfo) in.readParcelable(WiFiProfileInfo.class.getClassLoader());
	}

	public NWDScanResult(NWDScanResult pNewScanResult)
	{
		// A null source leaves every field at its declared default.
		super();
		if (pNewScanResult != null) {
			// ScanResult and the two Date fields are shared by reference. Only the profile is
			// copied, through MappedWiFiProfileInfo().
			m_ScanResult         = pNewScanResult.ScanResult();
			m_WagType 		     = pNewScanResult.getWagType();
			m_ScanIndex 	     = pNewScanResult.ScanIndex();
			m_TimeEntered	     = pNewScanResult.TimeEntered();
			m_IsBlackListed      = pNewScanResult.IsBlackListed();
			m_DateInRange        = pNewScanResult.m_DateInRange;
			m_Latitude           = pNewScanResult.Latitude();
			m_Longitude          = pNewScanResult.Longitude();
			
			// Reminder stuff
			m_IsReminderOn       = pNewScanResult.m_IsReminderOn;
			m_ReminderNextTime   = pNewScanResult.m_ReminderNextTime;
			
			// Never null after this line, even when the source had no profile.
			m_MappedWiFiProfile  = pNewScanResult.MappedWiFiProfileInfo();
			 
			m_bHasActiveDataTransfer = pNewScanResult.HasActiveData();
		}
	}	
	
	//public interface methods

	public boolean HasActiveData() { return m_bHasActiveDataTransfer; }
	
	public android.net.wifi.ScanResult  ScanResult() 	{ return m_ScanResult;   }
	public WagType  					getWagType() 	{ return m_WagType;      }
	public int 							ScanIndex() 	{ return m_ScanIndex;    } 
	public long 						TimeEntered() 	{ return m_TimeEntered;  } 
	
 	public boolean 						IsBlackListed() { return m_IsBlackListed; }

 	public double Latitude() { return m_Latitude; }
 	public double Longitude() { return m_Longitude; }
	
 	//Note: need to return a copy, to avoid returning a pointer to internal private data
	public WiFiProfileInfo MappedWiFiProfileInfo() {
		// The copy constructor accepts null, so a missing profile yields a default-valued
		// WiFiProfileInfo, never null.
		return new WiFiProfileInfo(m_MappedWiFiProfile);
	}
	
	public void markBlackListed(boolean pIsBlackListed) {
		m_IsBlackListed = pIsBlackListed;
	}
	
	public void markActiveData(boolean bHasActiveData) {
		m_bHasActiveDataTransfer = bHasActiveData;
	}
	
	public void setScanIndex(int pScanIndex)   { m_ScanIndex = pScanIndex;   }
	
	public void setTimeEntered(long pTimeEntered)  { m_TimeEntered = pTimeEntered;  }
	
	public void setWagType(WagType pWagType)   { m_WagType = pWagType;   }
	
	public void updateScanResult(ScanResult pScanResult) {
		m_ScanResult = pScanResult;
	}
	
	/**
	 * Merges rather than replaces. Source values equal to a "not set" marker (null, -1, 0.0) leave
	 * the current value in place. WagType and the boolean flags are always overwritten. A
	 * coordinate of exactly 0.0 can therefore never be merged in.
	 */
	public void updateNWDScanResult(NWDScanResult pNewScanResult) {
		if (pNewScanResult != null) {
			if (pNewScanResult.ScanResult() != null) {
				m_ScanResult = pNewScanResult.ScanResult();
			}
			m_WagType = pNewScanResult.getWagType();
			if (pNewScanResult.ScanIndex() != -1) {
				m_ScanIndex = pNewScanResult.ScanIndex();
			}
			if (pNewScanResult.TimeEntered() != -1) {
				m_TimeEntered = pNewScanResult.TimeEntered();
			}
			m_IsBlackListed = pNewScanResult.IsBlackListed();
			m_bHasActiveDataTransfer = pNewScanResult.HasActiveData();
			if (pNewScanResult.m_DateInRange != null) {
				m_DateInRange = pNewScanResult.m_DateInRange;
			}
			if (pNewScanResult.Latitude() != 0.0) {
				m_Latitude = pNewScanResult.Latitude();
			}
			if (pNewScanResult.Longitude() != 0.0) {
				m_Longitude = pNewScanResult.Longitude();
			}
			// Reminder Stuff...
			m_IsReminderOn       = pNewScanResult.m_IsReminderOn;
			if (pNewScanResult.m_ReminderNextTime != null) {
				m_ReminderNextTime   = pNewScanResult.m_ReminderNextTime;
			}
			if (pNewScanResult.m_MappedWiFiProfile != null) {
				m_MappedWiFiProfile = pNewScanResult.MappedWiFiProfileInfo();
			}
		}
	}

	public void mapToWiFiProfile(WiFiProfileInfo pWiFiProfileInfo) {
		m_MappedWiFiProfile = pWiFiProfileInfo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pOutParcel, int flags) {
		// Write order is the wire format read back by NWDScanResult(Parcel). A null Parcelable is
		// written as null and read back as null.
		pOutParcel.writeParcelable(m_ScanResult, 0);
		pOutParcel.writeString(m_WagType.name());
		pOutParcel.writeInt(m_ScanIndex);
		pOutParcel.writeLong(m_TimeEntered);
		pOutParcel.writeByte((byte) (m_IsBlackListed?1:0));
		pOutParcel.writeByte((byte) (m_bHasActiveDataTransfer?1:0));
		
		// -1 marks a missing date
		pOutParcel.writeLong((m_DateInRange != null) ? m_DateInRange.getTime() : -1);
		
		pOutParcel.writeDouble(m_Latitude);
		pOutParcel.writeDouble(m_Longitude);
		
		pOutParcel.writeByte((byte) (m_IsReminderOn ? 1 : 0));
		pOutParcel.writeLong((m_ReminderNextTime != null) ? m_ReminderNextTime.getTime() : -1);
		
		pOutParcel.writeParcelable(m_MappedWiFiProfile, 0);
	}

	public static final Parcelable.Creator<NWDScanResult> CREATOR = new Parcelable.Creator<NWDScanResult>() {
        
		@Override
		public NWDScanResult createFromParcel(Parcel in) {
			return new NWDScanResult(in);
		}

		@Override
		public NWDScanResult[] newArray(int size) {
			return new NWDScanResult[size];
		}
    };
}
