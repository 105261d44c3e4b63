/*
 * Holds one Wi-Fi BSS event record: a BSSType marker, equipment and radio-event identifiers, the
 * SSID, the BSSIDs moved from and to, signal strength, security, channel, link and timing values,
 * an error code and a connection state. Fields start at sentinel defaults. Clear() restores those
 * defaults so an instance can be reused, and Init() overwrites every field in one call. The
 * remaining methods are plain getters and setters, plus a toString for logging.
 */
package com.dallenia.mnd;

public final class BSSItem {
    /**
     * Each constant carries a fixed integer id, 0 through 3 in declaration order, which getId()
     * returns.
     */
    public enum BSSType {
        BSSNONE(0),
        BSSSTART(1),
        BSSEND(2),
        BSS_BOTH_END_START(3);

        private int id;

        BSSType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    private String  m_mobileequipmentid           = "";
    private String  m_connectedwifissid           = "";
    private String  m_connectedwifibssid_to       = "";
    private String  m_connectedwifibssid_from     = "";
    private String  m_radiomgmteventid            = "";
    private String  m_technologysignalstrength    = "";
    private String  m_security                    = "";
    /**
     * The integer fields use -1 for "not set", except m_logintime, whose unset value is -3; code
     * that tests for an unset login time must check -3.
     */
    private int     m_channelfreq                 = -1;
    private int     m_channelwidth                = -1;
    private int     m_linkspeed                   = -1;
    private int     m_associationtime             = -1;
    private int     m_logintime                   = -3;
    private int     m_error                       = 0; // 0 means no error

    private String  m_connectionState             = "";
    Object m_Lock = new Object();

    private BSSType eType = BSSType.BSSNONE;
    private boolean m_isDummy = false;

    /**
     * Clear() reassigns the same defaults the field initializers already set, so a new item and a
     * cleared item hold identical values.
     */
    public BSSItem(){
        Clear();
    }

    /**
     * Overwrites every field, including the connection state, and resets the dummy flag to false,
     * so an item that was a dummy becomes a real record. Strings are stored exactly as passed,
     * null included.
     */
    public void Init(BSSType Type,
            String mobileequipmentid,
            String connectedwifissid,
            String connectedwifibssidto,
            String connectedwifibssidfrom,
            String radiomgmteventid,
            String technologysignalstrength,
            String security,
            int channelfreq,
            int channelwidth,
            int linkspeed,
            int associationtime,
            int logintime,
            int error,
            String connectionState) {

        eType                      = Type;
        m_mobileequipmentid        = mobileequipmentid;
        m_connectedwifissid        = connectedwifissid;
        m_connectedwifibssid_to    = connectedwifibssidto;
        m_connectedwifibssid_from  = connectedwifibssidfrom;
        m_radiomgmteventid         = radiomgmteventid;
        m_technologysignalstrength = technologysignalstrength;
        m_security                 = security;
        m_channelfreq              = channelfreq;
        m_channelwidth             = channelwidth;
        m_linkspeed                = linkspeed;
        m_associationtime          = associationtime;
        m_logintime                = logintime;
        m_isDummy                  = false;
        m_error                    = error;
        m_connectionState          = connectionState;
    }

    @Override
    public String toString(){
        // Lists most fields for logging; channel width and connection state are not included.
        String s = "eType:" + eType.name() +
                ",m_mobileequipmentid:" + m_mobileequipmentid +
                ",m_connectedwifissid:" + m_connectedwifissid +
                ",m_connectedwifibssid_to:" + m_connectedwifibssid_to +
                ",m_connectedwifibssid_from:" + m_connectedwifibssid_from +
                ",m_radiomgmteventid:" + m_radiomgmteventid +
                ",m_technologysignalstrength:" + m_technologysignalstrength +
                ",m_security:" + m_security +
                ",m_channelfreq:" + m_channelfreq +
                ",m_linkspeed:" + m_linkspeed +
                ",m_associationtime:" + m_associationtime +
                ",m_logintime:" + m_logintime +
                ",m_isDummy:" + m_isDummy +
                ",m_error:" + m_error;
        return s;
    }

    /**
     * Restores every field to its initial default, including BSSNONE for the type and false for
     * the dummy flag, so the item can be filled again by Init or the setters.
     */
    public void Clear(){
        m_mobileequipmentid        = "";
        m_connectedwifissid        = "";
        m_connectedwifibssid_to    = "";
        m_connectedwifibssid_from  = "";
        m_radiomgmteventid         = "";
        m_technologysignalstrength = "";
        m_security                 = "";
        m_channelfreq              = -1;
        m_channelwidth             = -1;
        m_linkspeed                = -1;
        m_associationtime          = -1;
        m_logintime                = -3;
        eType                      = BSSType.BSSNONE;
        m_isDummy                  = false;
        m_error                    = 0;
        m_connectionState          = "";
    }

    public void SetBSSType(BSSType type){
        eType = type;
    }

    public BSSType GetBSSType(){
        return eType;
    }

    public void SetMobilEquipmentid(String val){
        m_mobileequipmentid = val;
    }

    public String GetMobilEquipmentid(){
        return m_mobileequipmentid;
    }

    public void SetConnectedwifissid(String val){
        m_connectedwifissid = val;
    }

    public String GetConnectedwifissid(){
        return m_connectedwifissid;
    }

    /**
     * This sets the destination BSSID, the one read back by GetConnectedwifibssidTo, even though
     * its name has no To suffix.
     */
    public void SetConnectedwifibssid(String val){
        m_connectedwifibssid_to = val;
    }

    public String GetConnectedwifibssidTo(){
        return m_connectedwifibssid_to;
    }

    public void SetConnectedwifibssidFrom(String val) {
        m_connectedwifibssid_from = val;
    }

    public String GetConnectedwifibssidFrom() {
        return m_connectedwifibssid_from;
    }

    public void SetRadiomgmteventid(String val){
        m_radiomgmteventid = val;
    }

    public String GetRadiomgmteventid(){
        return m_radiomgmteventid;
    }

    public void SetConnectionState(String val){
        m_connectionState= val;
    }

    public String GetConnectionState(){
        return m_connectionState;
    }

    public void SetTechnologysignalstrength(String val){
        m_technologysignalstrength = val;
    }

    /**
     * Parses the stored strength as a decimal integer and returns -200 when it cannot: "-67" gives
     * -67, while "", null or "-67 dBm" all give -200.
     */
    public int GetTechnologysignalstrengthAsInt() {
        int nval = -200;

        try {
            nval  = Integer.parseInt(m_technologysignalstrength);
        } catch(NumberFormatException nfe) {
            // Ignore
        }

        return nval;
    }

    public String GetTechnologysignalstrength(){
        return m_technologysignalstrength;
    }

    public String GetSecurity(){
        return m_security;
    }

    public void SetSecurity(String security){
        m_security = security;
    }

    public void SetChannelfreq(int val){
        m_channelfreq  = val;
    }

    public int GetChannelfreq(){
        return m_channelfreq;
    }

    public void SetChannelwidth(int val){
        m_channelwidth  = val;
    }

    public int GetChannelwidth(){
        return m_channelwidth;
    }

    public void SetLinkspeed(int val){
        m_linkspeed  = val;
    }

    public int GetLinkspeed(){
        return m_linkspeed;
    }

    /**
     * Despite its Get name, this one-argument overload stores the association time; the
     * no-argument overload reads it back.
     */
    public void GetAssociationtime(int val){
        m_associationtime  = val;
    }

    public int GetAssociationtime(){
        return m_associationtime;
    }

    public  int GetLogintime() {
        return m_logintime;
    }

    public void SetLogintime(int val) {
        m_logintime  = val;
    }

    public boolean isDummy() {
        return m_isDummy;
    }

    /**
     * Init and Clear both reset this flag to false, so it has to be set after either call to take
     * effect.
     */
    public void setDummy(boolean val) {
        m_isDummy = val;
    }

    public int GetError() {
        return m_error;
    }

    public void SetError(int val) {
        m_error  = val;
    }
}
