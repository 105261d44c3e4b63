/*
 * Keeps a process-wide registry of SSIDs marked for filtering, each mapped to the set of
 * FILTER_SSID_Reason values that caused it, and answers which SSIDs are filtered and whether any
 * SSID carries a given reason. All state lives in one static HashMap that every caller shares; the
 * singleton instance holds no state of its own. AddToMap creates or grows an SSID's reason set,
 * while the two RemoveFromMap overloads and ClearMap shrink or drop entries. The add and remove
 * paths never leave an empty set under a key, so a present key has at least one reason. Methods
 * that change or list the map synchronize on m_MapLock, except GetSSIDFilterReasonList, which
 * hands out the stored set itself.
 */
package com.dallenia.mnd;

import com.dallenia.nwd.log.MNDLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NWDSSIDScanListFilter {

    /**
     * Log tag passed to every MNDLog.d call in this class.
     */
    private static String TAG = "MNDLOG_JAVA_NWDSSIDScanListFilter";

    //MAP which stores a List of SSIDs to be filtered based on different reasons
    private static Map <String, EnumSet<FILTER_SSID_Reason>> m_listFilterSSIDReasonMap = new HashMap<String, EnumSet<FILTER_SSID_Reason>>();
    /**
     * Monitor guarding m_listFilterSSIDReasonMap, since HashMap does no locking of its own; any
     * new code touching the map should hold it. It is package-private, so other classes in
     * com.dallenia.mnd can lock on it too.
     */
    static Object m_MapLock = new Object();

    /**
     * Created eagerly; since every member is static, this object only gives callers a handle and
     * all of them share the same map regardless.
     */
    private static final NWDSSIDScanListFilter instanceNWDSSIDScanListFilter = new NWDSSIDScanListFilter();

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private NWDSSIDScanListFilter() {

    }

    /**
     * Returns the same instance on every call; the operations are static, so callers may also
     * invoke them on the class directly.
     */
    public static NWDSSIDScanListFilter getInstance() {
       return instanceNWDSSIDScanListFilter;
    }

    /*
     *  Test code for Map Operations
     */
    public static void NWDSSIDScanListFilterTestCode() {

        // Scripted run of every map operation that logs each return value instead of asserting;
        // the expected figures noted below assume the map starts empty, and the script mutates the
        // shared static map, which it leaves empty at the end.
        int nCount = 0;

        // Expected results for this block: 1, then -2 for the repeated NONE, then 2 and 3 as
        // reasons grow on "1", then 1 each for "2", "3" and "4".
        nCount = NWDSSIDScanListFilter.AddToMap( "1",NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE );
        MNDLog.d( TAG, "AddToMap- Reasons count for 1 :" + nCount);

        nCount = NWDSSIDScanListFilter.AddToMap( "1",NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE );
        MNDLog.d( TAG, "AddToMap- Reasons count for 1 :" + nCount);

        nCount = NWDSSIDScanListFilter.AddToMap( "1",NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NO_API_CREDENTIALS );
        MNDLog.d( TAG, "AddToMap- Reasons count for 1 :" + nCount);

        nCount = NWDSSIDScanListFilter.AddToMap( "1",NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_PREMIUM_WIFI );
        MNDLog.d( TAG, "AddToMap- Reasons count for 1 :" + nCount);

        nCount = NWDSSIDScanListFilter.AddToMap( "2",NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE );
        MNDLog.d( TAG, "AddToMap- Reasons count for 2 :" + nCount);

        nCount = NWDSSIDScanListFilter.AddToMap( "3",NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NO_API_CREDENTIALS );
        MNDLog.d( TAG, "AddToMap- Reasons count for 3 :" + nCount);

        nCount = NWDSSIDScanListFilter.AddToMap( "4",NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_PREMIUM_WIFI );
        MNDLog.d( TAG, "AddToMap- Reasons count for 4 :" + nCount);


        //SSID Filter List of size 4
        ArrayList<String> filterlist = NWDSSIDScanListFilter.GetSSIDFilterList();
        // Four keys are listed here, in HashMap iteration order, which is not fixed.
        MNDLog.d( TAG, "ssid count for filtering :" + filterlist.size() + " , items:" + filterlist.toString());


        // Expected 2 here and 2 again on the repeat, since removing an absent reason leaves the
        // count unchanged; then 1, then 0 once "1" loses its last reason and its key is dropped.
        nCount = RemoveFromMap( "1", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE );
        MNDLog.d( TAG, "Executing RemoveFromMap with Args, Reasons count for 1 :" + nCount);

        nCount = RemoveFromMap( "1", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE );
        MNDLog.d( TAG, "Executing RemoveFromMap with Args, Reasons count for 1 :" + nCount);

        filterlist = NWDSSIDScanListFilter.GetSSIDFilterList();
        MNDLog.d( TAG, "ssid count for filtering :" + filterlist.size() + " , items:" + filterlist.toString());

        nCount = RemoveFromMap( "1", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NO_API_CREDENTIALS );
        MNDLog.d( TAG, "Executing RemoveFromMap with Args, Reasons count for 1 :" + nCount);

        filterlist = NWDSSIDScanListFilter.GetSSIDFilterList();
        MNDLog.d( TAG, "ssid count for filtering :" + filterlist.size() + " , items:" + filterlist.toString());


        nCount = RemoveFromMap( "1", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_PREMIUM_WIFI );
        MNDLog.d( TAG, "Executing RemoveFromMap with Args, Reasons count for 1 :" + nCount);

        filterlist = NWDSSIDScanListFilter.GetSSIDFilterList();
        MNDLog.d( TAG, "ssid count for filtering :" + filterlist.size() + " , items:" + filterlist.toString());


        // Each of these removes the only reason of its SSID, so each returns 0, and the last one
        // leaves the map empty.
        nCount = RemoveFromMap( "2", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE );
        MNDLog.d( TAG, "Executing RemoveFromMap with Args, Reasons count for 2 :" + nCount);

        filterlist = NWDSSIDScanListFilter.GetSSIDFilterList();
        MNDLog.d( TAG, "ssid count for filtering :" + filterlist.size() + " , items:" + filterlist.toString());

        nCount = RemoveFromMap( "3", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NO_API_CREDENTIALS );
        MNDLog.d( TAG, "Executing RemoveFromMap with Args, Reasons count for 3 :" + nCount);

        filterlist = NWDSSIDScanListFilter.GetSSIDFilterList();
        MNDLog.d( TAG, "ssid count for filtering :" + filterlist.size() + " , items:" + filterlist.toString());

        nCount = RemoveFromMap( "4", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_PREMIUM_WIFI );
        MNDLog.d( TAG, "Executing RemoveFromMap with Args, Reasons count for 4 :" + nCount);

        //A filter List with Empty SSIDs
        filterlist = NWDSSIDScanListFilter.GetSSIDFilterList();
        MNDLog.d( TAG, "ssid count for filtering :" + filterlist.size() + " , items:" + filterlist.toString());



        // Same additions as the first block, giving the same counts, to set up the ClearMap
        // checks.
        nCount = AddToMap( "1", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE );
        MNDLog.d( TAG, "AddToMap- Reasons count for 1 :" + nCount);

        nCount = AddToMap( "1", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE );
        MNDLog.d( TAG, "AddToMap- Reasons count for 1 :" + nCount);

        nCount = AddToMap( "1", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NO_API_CREDENTIALS );
        MNDLog.d( TAG, "AddToMap- Reasons count for 1 :" + nCount);

        nCount = AddToMap( "1", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_PREMIUM_WIFI );
        MNDLog.d( TAG, "AddToMap- Reasons count for 1 :" + nCount);

        nCount = AddToMap( "2", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE );
        MNDLog.d( TAG, "AddToMap- Reasons count for 2 :" + nCount);

        nCount = AddToMap( "3", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NO_API_CREDENTIALS );
        MNDLog.d( TAG, "AddToMap- Reasons count for 3 :" + nCount);

        nCount = AddToMap( "4", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_PREMIUM_WIFI );
        MNDLog.d( TAG, "AddToMap- Reasons count for 4 :" + nCount);

        NWDSSIDScanListFilter.FILTER_SSID_Reason reason = NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE;
        MNDLog.d( TAG, "ClearMap(FILTER_SSID_Reason.FILTER_REASON_NONE)");
        // After clearing NONE, "1" keeps two reasons and "2" is dropped, leaving "1", "3" and "4";
        // clearing NO_API_CREDENTIALS then drops "3", and clearing PREMIUM_WIFI empties the map.
        NWDSSIDScanListFilter.ClearMap(reason);
        filterlist = NWDSSIDScanListFilter.GetSSIDFilterList();
        MNDLog.d( TAG, "ssid count for filtering :" + filterlist.size()  +" , items:" + filterlist.toString());

        reason = NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NO_API_CREDENTIALS;
        MNDLog.d( TAG, "ClearMap(FILTER_SSID_Reason.FILTER_REASON_NO_API_CREDENTIALS)");
        NWDSSIDScanListFilter.ClearMap(reason);
        filterlist = NWDSSIDScanListFilter.GetSSIDFilterList();
        MNDLog.d( TAG, "ssid count for filtering :" + filterlist.size() + " , items:" + filterlist.toString());


        reason = NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_PREMIUM_WIFI;
        MNDLog.d( TAG, "ClearMap(FILTER_SSID_Reason.FILTER_REASON_PREMIUM_WIFI)");
        NWDSSIDScanListFilter.ClearMap(reason);
        filterlist = NWDSSIDScanListFilter.GetSSIDFilterList();
        MNDLog.d( TAG, "ssid count for filtering :" + filterlist.size() + " , items:" + filterlist.toString());


        nCount = AddToMap( "1", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE );
        MNDLog.d( TAG, "AddToMap- Reasons count for 1 :" + nCount);

        nCount = AddToMap( "1", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE );
        MNDLog.d( TAG, "AddToMap- Reasons count for 1 :" + nCount);

        nCount = AddToMap( "1", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NO_API_CREDENTIALS );
        MNDLog.d( TAG, "AddToMap- Reasons count for 1 :" + nCount);

        nCount = AddToMap( "1", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_PREMIUM_WIFI );
        MNDLog.d( TAG, "AddToMap- Reasons count for 1 :" + nCount);

        nCount = AddToMap( "2", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE );
        MNDLog.d( TAG, "AddToMap- Reasons count for 2 :" + nCount);

        nCount = AddToMap( "3", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NO_API_CREDENTIALS );
        MNDLog.d( TAG, "AddToMap- Reasons count for 3 :" + nCount);

        nCount = AddToMap( "4", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_PREMIUM_WIFI );
        MNDLog.d( TAG, "AddToMap- Reasons count for 4 :" + nCount);

        reason = null;
        MNDLog.d( TAG, "ClearMap(null)");
        // A null reason takes ClearMap's branch that discards every entry.
        NWDSSIDScanListFilter.ClearMap(reason);

        //Expecting Totally wiped out Filter List
        filterlist = NWDSSIDScanListFilter.GetSSIDFilterList();
        MNDLog.d( TAG, "ssid count for filtering :" + filterlist.size() + " , items:" + filterlist.toString());


        nCount = AddToMap( "1", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE );
        MNDLog.d( TAG, "AddToMap- Reasons count for 1 :" + nCount);

        nCount = AddToMap( "1", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE );
        MNDLog.d( TAG, "AddToMap- Reasons count for 1 :" + nCount);

        nCount = AddToMap( "1", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NO_API_CREDENTIALS );
        MNDLog.d( TAG, "AddToMap- Reasons count for 1 :" + nCount);

        nCount = AddToMap( "1", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_PREMIUM_WIFI );
        MNDLog.d( TAG, "AddToMap- Reasons count for 1 :" + nCount);

        nCount = AddToMap( "2", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE );
        MNDLog.d( TAG, "AddToMap- Reasons count for 2 :" + nCount);

        nCount = AddToMap( "3", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NO_API_CREDENTIALS );
        MNDLog.d( TAG, "AddToMap- Reasons count for 3 :" + nCount);

        nCount = AddToMap( "4", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_PREMIUM_WIFI );
        MNDLog.d( TAG, "AddToMap- Reasons count for 4 :" + nCount);

        // The first call returns 1 and drops "1" with all three reasons; the next three return 0
        // because the key is gone while the map still holds other SSIDs; "2", "3" and "4" then
        // return 1 each.
        nCount = RemoveFromMap("1");
        MNDLog.d( TAG, "Executing RemoveFromMap No Args, Reasons count for 1 :" + nCount);

        nCount = RemoveFromMap("1");
        MNDLog.d( TAG, "Executing RemoveFromMap No Args, Reasons count for 1 :" + nCount);

        nCount = RemoveFromMap("1");
        MNDLog.d( TAG, "Executing RemoveFromMap No Args, Reasons count for 1 :" + nCount);

        nCount = RemoveFromMap("1");
        MNDLog.d( TAG, "Executing RemoveFromMap No Args, Reasons count for 1 :" + nCount);

        nCount = RemoveFromMap("2");
        MNDLog.d( TAG, "Executing RemoveFromMap No Args, Reasons count for 2 :" + nCount);

        nCount = RemoveFromMap("3");
        MNDLog.d( TAG, "Executing RemoveFromMap No Args, Reasons count for 3 :" + nCount);

        nCount = RemoveFromMap("4");
        MNDLog.d( TAG, "Executing RemoveFromMap No Args, Reasons count for 4 :" + nCount);

        // The map is empty by now, so this returns 0 from the early empty-map check.
        nCount = RemoveFromMap("4", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_PREMIUM_WIFI );
        MNDLog.d( TAG, "Executing RemoveFromMap with Args, Reasons count for 4 :" + nCount);

        //A filter List with Empty SSIDs
        filterlist = NWDSSIDScanListFilter.GetSSIDFilterList();
        MNDLog.d( TAG, "ssid count for filtering :" + filterlist.size() + " , items:" + filterlist.toString());

    }

    /**
     * Removes one reason from an SSID and returns how many reasons it still has. It returns 0 when
     * none remain (the key is then dropped), when the map is empty or when the SSID is unknown; -1
     * means an exception was caught. Removing a reason the SSID lacks changes nothing and returns
     * the current count: {NONE, PREMIUM_WIFI} minus NO_API_CREDENTIALS returns 2.
     */
    public static int RemoveFromMap( String ssid, NWDSSIDScanListFilter.FILTER_SSID_Reason eReason ) {

        int nTotalReasonCountforSSID = 0;

        synchronized ( m_MapLock ) {

            try {

                // This 0 cannot be told apart from the other 0 outcomes below.
                if(m_listFilterSSIDReasonMap.isEmpty()) {

                    return 0;
                }

                // Called while m_MapLock is held; the returned set is the stored one, so the
                // remove below edits the map entry in place.
                EnumSet<FILTER_SSID_Reason> ReasonList = GetSSIDFilterReasonList( ssid );

                if(ReasonList != null && ReasonList.size() > 0 ) {

                    ReasonList.remove( eReason );

                    // An emptied set is removed together with its key so no SSID stays listed
                    // without a reason; the result then stays 0.
                    if( ReasonList.size() > 0 )
                        nTotalReasonCountforSSID = ReasonList.size();
                    else
                        m_listFilterSSIDReasonMap.remove(ssid);

                }else {

                    if( ReasonList == null )
                        MNDLog.d( TAG, "RemoveFromMap Fails !!! ReasonList == null");
                    else if ( ReasonList.isEmpty() )
                        MNDLog.d( TAG, "RemoveFromMap Fails !!! ReasonList.isEmpty()");

                    // Reached for an unknown SSID or one mapped to a null or empty set; such a key
                    // is removed so it no longer shows up in GetSSIDFilterList or contains.
                    if( m_listFilterSSIDReasonMap.containsKey(ssid) ) {
                        MNDLog.d( TAG, "RemoveFromMap Fails !!! SSID found with null or empty ReasonList");
                        m_listFilterSSIDReasonMap.remove(ssid);
                    }

                }

            }catch ( Exception ex ) {
                String exdesc = "Exception!!!";
                if ( ex != null )
                    exdesc = exdesc + ex.getMessage();

                MNDLog.d( TAG, exdesc);

                // -1 marks a caught exception, distinct from the 0 and positive counts.
                nTotalReasonCountforSSID = -1;
            }
        }

        return nTotalReasonCountforSSID;

    }

    /**
     * Drops an SSID with all its reasons at once. Returns 1 when a non-empty entry was removed; 0
     * when the map is empty, the SSID is unknown or its set was null or empty; -1 on a caught
     * exception. Unlike the two-argument overload, the result is not a reason count.
     */
    public static int RemoveFromMap( String ssid) {

        int nResult = 0;

        synchronized ( m_MapLock ) {

            try {

                if(m_listFilterSSIDReasonMap.isEmpty()) return nResult;

                EnumSet<FILTER_SSID_Reason> ReasonList = GetSSIDFilterReasonList( ssid );

                if(ReasonList != null && ReasonList.size() > 0 ) {

                    nResult = 1;
                    m_listFilterSSIDReasonMap.remove(ssid);

                }else {

                    if( ReasonList == null )
                        MNDLog.d( TAG, "RemoveFromMap Fails !!! ReasonList == null");
                    else if ( ReasonList.isEmpty() )
                        MNDLog.d( TAG, "RemoveFromMap Fails !!! ReasonList.isEmpty()");

                    // A key holding a null or empty set is still removed here, but the result
                    // stays 0.
                    if( m_listFilterSSIDReasonMap.containsKey(ssid) ) {
                        MNDLog.d( TAG, "RemoveFromMap Fails !!! SSID found with null or empty ReasonList");
                        m_listFilterSSIDReasonMap.remove(ssid);
                    }

                }

            }catch ( Exception ex ) {
                String exdesc = "Exception!!!";
                if ( ex != null )
                    exdesc = exdesc + ex.getMessage();

                MNDLog.d( TAG, exdesc);

                nResult = -1;
            }
        }

        return nResult;

    }

    /**
     * Adds one reason to an SSID, creating its entry when absent, and returns the SSID's reason
     * count afterwards; -2 means the reason was already there and nothing changed, and -1 means an
     * exception was caught. On "1": NONE gives 1, NONE again gives -2, NO_API_CREDENTIALS gives 2.
     * A null eReason makes EnumSet.add throw NullPointerException, which is caught, giving -1 with
     * nothing stored.
     */
    public static int AddToMap ( String ssid , NWDSSIDScanListFilter.FILTER_SSID_Reason eReason ) {

        int nTotalReasonCountforSSID = 0;

        synchronized ( m_MapLock ) {

            try {

                    // On an empty map the SSID cannot be present, so its entry is created directly
                    // and 1 is returned from inside the lock.
                    if(m_listFilterSSIDReasonMap.isEmpty()) {

                        EnumSet<FILTER_SSID_Reason> styles = EnumSet.noneOf( FILTER_SSID_Reason.class );
                        styles.add( eReason );
                        m_listFilterSSIDReasonMap.put( ssid, styles );

                        nTotalReasonCountforSSID = styles.size();
                        return nTotalReasonCountforSSID;
                    }

                // Read straight from the map; this is the same stored set GetSSIDFilterReasonList
                // would return.
                EnumSet<FILTER_SSID_Reason> ReasonList = m_listFilterSSIDReasonMap.get( ssid );

                // The three branches cover a new reason, an unknown SSID and a duplicate; a key
                // holding an empty set matches none of them, and the method returns 0 without
                // changes.
                if (ReasonList != null && ReasonList.size() > 0 && !ReasonList.contains( eReason )) {

                        ReasonList.add(eReason);
                        nTotalReasonCountforSSID = ReasonList.size();

                    }

                    else if( ReasonList == null ) {

                        // New entries always start with exactly one reason, so this branch returns
                        // 1.
                        EnumSet<FILTER_SSID_Reason> styles = EnumSet.noneOf( FILTER_SSID_Reason.class );
                        styles.add( eReason );
                        m_listFilterSSIDReasonMap.put( ssid, styles );

                        nTotalReasonCountforSSID = styles.size();

                    }else if( ReasonList.size() > 0 &&  ReasonList.contains( eReason )){

                        // -2 lets callers tell a duplicate apart from a caught exception (-1).
                        nTotalReasonCountforSSID = -2;
                        MNDLog.d( TAG, "AddToMap Fails !!!. eReason:" + eReason.name() + " already made to the map");
                    }

            }catch ( Exception ex ) {
                String exdesc = "Exception!!!";
                if ( ex != null )
                    exdesc = exdesc + ex.getMessage();

                MNDLog.d( TAG, exdesc);

                nTotalReasonCountforSSID = -1;
            }

        }
        return nTotalReasonCountforSSID;

    }

    /**
     * Returns the stored reason set itself, or null for an unknown SSID. It takes no lock, and
     * changes to the returned set alter the map entry directly; the RemoveFromMap overloads call
     * it while already holding m_MapLock.
     */
    public static EnumSet<FILTER_SSID_Reason> GetSSIDFilterReasonList ( String ssid ) {

        return m_listFilterSSIDReasonMap.get( ssid );
    }

    public static ArrayList<String> GetSSIDFilterList () {

        // Returns a new list of the SSID keys copied under the lock, so later map changes do not
        // alter it; an empty map gives an empty list. If copying throws, the exception is logged
        // and the keys gathered so far are returned.
        ArrayList<String> filterlist = new ArrayList<String>(0);

        synchronized ( m_MapLock ) {

            try {
                if (m_listFilterSSIDReasonMap.size() > 0) {

                    String sKey ="";
                    // Enumeration over the live key set; it is fully consumed before the lock is
                    // released, so no other thread can change the map meanwhile.
                    Enumeration<String> enumerationset = Collections.enumeration(m_listFilterSSIDReasonMap.keySet());

                    while (enumerationset.hasMoreElements()) {
                        sKey = enumerationset.nextElement();
                        filterlist.add(sKey);
                    }

                }
            }catch ( Exception ex ) {
                String exdesc = "Exception!!!";
                if ( ex != null )
                    exdesc = exdesc + ex.getMessage();

                MNDLog.d( TAG, exdesc);
            }
        }

        return filterlist;
    }

    /**
     * Checks key presence only, not any particular reason; a null ssid is looked up like any other
     * key, since HashMap accepts a null key.
     */
    public static boolean contains ( String ssid) {

        synchronized ( m_MapLock ) {

            return m_listFilterSSIDReasonMap.containsKey( ssid );

        }
    }

    /**
     * Scans each SSID's reason set and returns true at the first one containing filterReason; a
     * null reason or an empty map gives false. The cost grows with the number of SSIDs.
     */
    public static boolean containsFilterReason( FILTER_SSID_Reason filterReason ) {

        synchronized ( m_MapLock ) {

            if(filterReason != null) {

                EnumSet<FILTER_SSID_Reason> ReasonList;

                Iterator it = m_listFilterSSIDReasonMap.values().iterator();

                it = m_listFilterSSIDReasonMap.values().iterator();
                while ( it.hasNext() ) {

                    // The raw Iterator needs this cast; AddToMap only ever stores EnumSet values.
                    ReasonList = (EnumSet<FILTER_SSID_Reason>) it.next();

                    if ( ReasonList !=  null && ReasonList.size() > 0  && ReasonList.contains(filterReason) )
                        return true;
                }
            }

            return false;

        }
    }


    /**
     * With a reason, removes it from every SSID and drops each SSID left with no reason; with
     * null, empties the whole map. With "1" mapped to {NONE, PREMIUM_WIFI} and "2" to {NONE},
     * ClearMap(NONE) leaves only "1" with {PREMIUM_WIFI}.
     */
    public static void ClearMap( FILTER_SSID_Reason filterReason ) {

        synchronized ( m_MapLock ) {

            if( filterReason != null ) {

                EnumSet<FILTER_SSID_Reason> ReasonList;
                Enumeration<String> enumerationset = Collections.enumeration( m_listFilterSSIDReasonMap.keySet() );

                Iterator it = m_listFilterSSIDReasonMap.values().iterator();

                it = m_listFilterSSIDReasonMap.values().iterator();
                // Entries are dropped through the values iterator rather than with map.remove,
                // which would make the ongoing iteration fail with
                // ConcurrentModificationException.
                while (it.hasNext()) {

                    ReasonList = (EnumSet<FILTER_SSID_Reason>) it.next();

                    if(ReasonList != null && ReasonList.size() > 0 ) {

                        ReasonList.remove(filterReason);
                        if( ReasonList.size() == 0 )
                            it.remove();

                    } else {

                        // Null or empty sets are only logged here and stay in the map, whereas
                        // RemoveFromMap drops such keys.
                        if( ReasonList == null )
                            MNDLog.d( TAG, "RemoveFromMap Fails !!! ReasonList == null");
                        else if ( ReasonList.isEmpty() )
                            MNDLog.d( TAG, "RemoveFromMap Fails !!! ReasonList.isEmpty()");

                    }
                }
            } else {

                try {
                    // The null-reason branch discards all SSIDs, whatever reasons they carry.
                    m_listFilterSSIDReasonMap.clear();

                }catch (Exception ex ) {
                    String exdesc = "Exception!!!";
                    if ( ex != null )
                        exdesc = exdesc + ex.getMessage();

                    MNDLog.d( TAG, exdesc);
                }
            }


        }

    }


    /**
     * Reasons an SSID can be filtered for, each with a fixed numeric code from 0 to 7 that equals
     * its ordinal. EnumSet orders members by ordinal, while getFILTER_SSID_ReasonValue returns the
     * explicit code, so reordering the constants would change the ordinal but not the code.
     */
    public enum FILTER_SSID_Reason {

        FILTER_REASON_NONE( 0x00 ),
        FILTER_REASON_NO_API_CREDENTIALS( 0x01 ),
        FILTER_REASON_PREMIUM_WIFI( 0x02 ),
        FILTER_REASON_DATA_RATE( 0x03 ),
        FILTER_REASON_CRDENTIAL_STORE_LOCKED( 0x04 ),
        FILTER_REASON_RSSI_THRESHOLD_NOT_MATCHING( 0x05 ),
        FILTER_REASON_CONNECT_DISCONNECT_CYCLE( 0x06 ),
        FILTER_REASON_RESIDUAL_PROFILES ( 0x07 );

        /**
         * Set once per constant by the constructor and never changed afterwards.
         */
        private final long FILTER_SSID_ReasonValue;
        private FILTER_SSID_Reason( long value ) {
            this.FILTER_SSID_ReasonValue = value;
        }

        public long getFILTER_SSID_ReasonValue() {
            return FILTER_SSID_ReasonValue;
        }

    }

}
