package com.dallenia.mnd;

/**
 * One SID/NID/BSID key tried against the radio policy list; -99 marks a field left out of the key.
 */
class RadioManagementValues {
    public int sid;
    public int nid;
    public int bsid;

    public RadioManagementValues(int sid, int nid, int bsid) {
        this.sid = sid;
        this.nid = nid;
        this.bsid = bsid;
    }
}
