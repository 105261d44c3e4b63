/*
 * Mutable holder for one position fix and a mobility state. clear puts every field back to a
 * marker value, and the constructor calls it so a new object starts in that state. Setters store
 * what they are given, and getters return the stored values unchanged.
 */
package com.dallenia.mnd;

public class LocationData {
    /**
     * Values for the mobility field; clear sets it to -1, equal to STATE_UNKNOWN.
     */
    public static final int STATE_UNKNOWN       = -1;
    public static final int STATE_STATIONARY    = 0;
    public static final int STATE_MOBILE        = 1; 
    
    private double  m_dbLatitude;           //  Latitude.
    private double  m_dbLongitude;          //  Longitude.
    private int     m_nAltitude;            //  Altitude.
    private int     m_nAccuracy;            //  Horizontal position error.
    private int     m_nSatelliteCount;      //  Number of satellites used to calculate position fix
    /**
     * Stores any int; no constants for the type values are defined here.
     */
    private int     m_nLocationType;        // Radio/Gps/Hybrid
    private int     m_nMobilityState;       // Stationary or mobile
    
    public LocationData()
    {
        clear();
    }

    public void clear()
    {
        // -999 lies outside the valid range of latitude (-90 to 90) and longitude (-180 to 180),
        // so it can mark a coordinate that was never set.
        m_dbLatitude = -999.0;
        m_dbLongitude = -999.0;
        m_nAltitude = -999;
        m_nAccuracy = 0;
        // -1 for count, type and mobility marks these as not set, since a real satellite count is
        // never negative.
        m_nSatelliteCount = -1;
        m_nLocationType = -1;
        m_nMobilityState = -1;
    }
    
    public double getLatitude()
    {
        return m_dbLatitude;
    }
    
    public double getLongitude()
    {
        return m_dbLongitude;
    }
    
    public int getAltitude()
    {
        return m_nAltitude;
    }
    
    public int getAccuracy()
    {
        return m_nAccuracy;
    }
    
    public int getSatelliteCount()
    {
        return m_nSatelliteCount;
    }
    
    public int getLocationType()
    {
        return m_nLocationType;
    }
    
    public int getMobilityState()
    {
        return m_nMobilityState;
    }
    
    public void setLatitude(double latitude)
    {
        m_dbLatitude= latitude;
    }
    
    public void setLongitude(double longitude)
    {
        m_dbLongitude = longitude;
    }
    
    public void setAltitude(int altitude)
    {
        m_nAltitude = altitude;
    }
    
    public void setAccuracy(int accuracy)
    {
        m_nAccuracy = accuracy;
    }
    
    public void setSatelliteCount(int count)
    {
        m_nSatelliteCount = count;
    }
    
    public void setLocationType(int type)
    {
        m_nLocationType = type;
    }
    
    /**
     * Any int is accepted, e.g. setMobilityState(2) is stored as is even though only -1, 0 and 1
     * are named above.
     */
    public void setMobilityState(int state)
    {
        m_nMobilityState = state;
    }
}
