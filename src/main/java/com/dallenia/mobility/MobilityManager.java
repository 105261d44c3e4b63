/*
 * MobilityManager feeds cell IDs to a MobilityAlgorithm and reports the resulting mobility state
 * to a MobilityListener. Cell IDs and status changes arrive as broadcast Intents in messages with
 * what 0, which SystemActionListener delivers to m_handler. A background MobilityStatusRunnable
 * wakes at a fixed step and, once the polling interval has passed, posts CHECK_LOCATION to the
 * same handler. On that message the manager evaluates mobility, feeds the last cell ID back in and
 * notifies the listener. The handler, the status thread and Stop() share the volatile m_bStopped
 * flag and m_handler, and Stop() must be called to unregister the handler and end the thread.
 */
package com.dallenia.mobility;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.dallenia.mnd.SystemActionListener;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import java.util.ArrayList;

/**
 * Each data-set method of the interface passes the call to m_Algo. The airplane-mode flag and the
 * message handling in this class decide when IDs are fed in and when an evaluation runs.
 */
public final class MobilityManager implements ILocationMobilityManagerDataSet
{
    /**
     * This is the msg.what value the status thread posts to request an evaluation. HandleMessage
     * treats what == 0 as a broadcast Intent, so this code must stay nonzero.
     */
    public static final int CHECK_LOCATION=404;
    private MobilityAlgorithm m_Algo= null;
    private MobilityStatusRunnable m_locationStatusRunnable= null;
    private Thread m_locationStatusRunnableThread= null;
    /**
     * Stop() sets this on the caller's thread. The status thread and HandleMessage read it, which
     * is why it is volatile.
     */
    private volatile Boolean m_bStopped=false;
    private MessageHandler m_handler=null;


    /**
     * These hold the last CDMA and LTE cell IDs seen, so a repeated broadcast for the same cell is
     * dropped. "-1" means no ID has been seen yet.
     */
    String m_sCelliD= "-1";
    String m_sLTECelliD= "-1";

    //Status
    boolean m_bServiceAvailable= true;     //Default Can be updated after receiving Intents


    //Output of Algorithm
    NetWiseConstants.MobilityState m_mobilityStateV2= NetWiseConstants.MobilityState.UNKNOWN;

    MobilityListener m_locationMobilityListener=null;

    /**
     * The polling interval in milliseconds, converted from the seconds passed to the constructor.
     */
    long m_nCheckLocationPollingIntervalInMs=0;


    /**
     * This holds the most recent cell ID from either a CDMA or an LTE broadcast.
     * DuplicateLastCellIDIfRequired treats both "-1" and this initial value as "no cell received".
     */
    String m_sLastCelliD= "123456";//some dummy value shall be helpful to track the stage and delay in receiving first locattion change.
    private Context m_context=null; //used for reading the airplane mode setting
    /**
     * This is refreshed at construction and on each airplane-mode broadcast. While it is true,
     * AccumulateCellIDs ignores every ID.
     */
    private boolean m_bAirplane_Mode_Enabled=false;//Default boolean value

    /**
     * The interval is given in seconds. lml must be non-null, because it is called directly during
     * construction.
     */
    public MobilityManager(int nAllowedCellLocationBuckets, int nLocationPollingInterval, MobilityListener lml, MobilityAlgorithm.LocationMobilityAlgoStatusListener lml2, Context mndService)
    {
        if(lml2!=null)
        {
            m_Algo= new MobilityAlgorithm(nAllowedCellLocationBuckets,lml2);
        }
        else
        {
            // Instance field initializers run before the constructor body, so the no-op listener
            // declared further down is already set here.
            m_Algo= new MobilityAlgorithm(nAllowedCellLocationBuckets, m_LocationMobilityListenerAlgoStatus);
        }

        // For example, an interval of 60 gives 60000 ms.
        m_nCheckLocationPollingIntervalInMs = nLocationPollingInterval *1000;

        m_bStopped=false;
        MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "ALGO_DATA :- CheckLocationPollingIntervalInMs:- " + m_nCheckLocationPollingIntervalInMs);

        //context
        m_context=mndService;

        m_locationMobilityListener=lml;
        // The listener gets an initial UNKNOWN before any evaluation has run.
        m_locationMobilityListener.MobilityStateChanged(m_mobilityStateV2);

        //Start the status runnable
        m_locationStatusRunnable= new MobilityStatusRunnable(this);
        // The thread wakes every 10 seconds and posts at most once per polling interval in
        // seconds, so 60000 ms becomes 60. An interval of 0 makes run() fall back to 240 seconds.
        m_locationStatusRunnable.SetParameters(10, (int)(m_nCheckLocationPollingIntervalInMs/1000));//10 seconds & interval
        m_locationStatusRunnableThread= new Thread(m_locationStatusRunnable);
        // m_finished is cleared before start() so that the loop in run() is entered.
        m_locationStatusRunnable.ClearFinished();
        m_locationStatusRunnableThread.start();
        SetAirplaneMode();

        //.modifying the thread Priority
        m_locationStatusRunnableThread.setPriority(Thread.MAX_PRIORITY);//Managed in Mobility Manager
        MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "ThreadPriority: calling setThreadPriority(THREAD_PRIORITY_BACKGROUND)");
        int threadPriotiry= m_locationStatusRunnableThread.getPriority();
        MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "ThreadPriority: getThreadPriority="+threadPriotiry);




        // The Handler is bound to the Looper of the thread that builds the manager, so
        // HandleMessage runs there. Registering it with SystemActionListener is what routes
        // broadcasts into case 0.
        m_handler= new MessageHandler();
        SystemActionListener.getInstance().registerHandler(m_handler,0);

    }

    @Override
    public ArrayList<String> GetReferenceSet() {
        ArrayList<String> lst = new ArrayList<String>();
        lst=m_Algo.GetReferenceSet();
        return lst;
    }

    @Override
    public void AddSet(ArrayList<String> set) {
        m_Algo.AddSet(set);
    }

    @Override
    public ArrayList<String> GetMobilitySet() {

        return m_Algo.GetMobilitySet();
    }

    @Override
    public ArrayList<String> GetMobilitySet(int index) {
        ArrayList<String> lst = new ArrayList<String>();
        lst=m_Algo.GetMobilitySet(index);
        return lst;
    }

    @Override
    public ArrayList<String> GetMobilitySetIntersection() {
        ArrayList<String> lst = new ArrayList<String>();
        lst=m_Algo.GetMobilitySetIntersection();
        return lst;
    }

    @Override
    public ArrayList<String> GetCurrentSet() {
        ArrayList<String> lst = new ArrayList<String>();
        lst=m_Algo.GetCurrentSet();
        return lst;
    }


    /**
     * Only a setting value of exactly 1 counts as enabled, so a missing setting, which reads as
     * the default -1, counts as off.
     */
    private  void SetAirplaneMode(){
        m_bAirplane_Mode_Enabled = UtilityFuncs.getInstance(m_context).getSystemSettingValue("airplane_mode_on", -1) == 1;
    }

    /**
     * In airplane mode this returns 0 without touching the algorithm. Otherwise it returns
     * whatever the algorithm returns.
     */
    @Override
    public int AccumulateCellIDs(String CellID) {
        if(m_bAirplane_Mode_Enabled)
        {
            return 0;
        }
        else
        return (m_Algo.AccumulateCellIDs(CellID));
    }

    @Override
    public String GetLastCellID() {
        return (m_Algo.GetLastCellID());
    }

    @Override
    public NetWiseConstants.MobilityState EvaluateMobility() {
        NetWiseConstants.MobilityState ms = NetWiseConstants.MobilityState.UNKNOWN;
        ms=m_Algo.EvaluateMobility();
        return ms;
    }

    /**
     * Any message arriving after Stop() is ignored, including a CHECK_LOCATION that was still
     * queued.
     */
    public void HandleMessage(Message msg)
    {
        //added boolean for no operation in case of stoped service......
        if(m_bStopped==true){
            return;
        }

        switch (msg.what)
        {
            case CHECK_LOCATION:
            {
                // Any further queued CHECK_LOCATION is dropped, so one trigger leads to one
                // evaluation.
                m_handler.removeMessages(CHECK_LOCATION);
                MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "HandleMessage:CHECK_LOCATION -ENTER");
                if (m_bServiceAvailable == false)
                {
                    MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "HandleMessage:CHECK_LOCATION -Skipping Handling as No WWAN Service");
                    return;
                }
                NetWiseConstants.MobilityState mobilityState = NetWiseConstants.MobilityState.UNKNOWN;
                // The evaluation runs first. The algorithm's last cell ID is then fed back in,
                // unless it is "-1", so the current cell counts again even without a cell-change
                // broadcast.
                mobilityState = EvaluateMobility();

                String LastCellID=GetLastCellID();
                if(LastCellID.contentEquals("-1") == false)
                {
                    AccumulateCellIDs(LastCellID);
                }

                // The listener is notified on every CHECK_LOCATION, whether or not the state
                // changed.
                if(m_mobilityStateV2 != mobilityState)
                {
                    m_mobilityStateV2 = mobilityState;
                }

                if(m_locationMobilityListener != null) {

                    m_locationMobilityListener.MobilityStateChanged(m_mobilityStateV2);
                    MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "Executed  EvaluateMobility -Current   m_mobilityStateV2:" + m_mobilityStateV2.name());
                }
                MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "HandleMessage:CHECK_LOCATION -EXIT");
            }
            break;
            // msg.obj must be an Intent with a non-null action. Another kind of object would fail
            // the cast.
            case 0:    //Phone and GSM related broadcasts
                Intent intent = (Intent)msg.obj;

                    // Screen on and off broadcasts are only logged.
                    if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                        MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY", "HandleMessage: ACTION_SCREEN_ON");
                    }
                    else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                    MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY", "HandleMessage: ACTION_SCREEN_OFF");
                    }
                else if(intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)){
                    MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY", "HandleMessage: ACTION_AIRPLANE_MODE_CHANGED");
                    // Only entering airplane mode clears the algorithm's data sets and reports
                    // UNKNOWN. Leaving it only clears the flag, so accumulation resumes.
                    SetAirplaneMode();
                    if(m_bAirplane_Mode_Enabled){
                    m_mobilityStateV2 = NetWiseConstants.MobilityState.UNKNOWN;
                    m_Algo.ResetDataSets();
                    m_locationMobilityListener.MobilityStateChanged(m_mobilityStateV2);
                    }
                }
                else if(intent.getAction().equals("com.dallenia.netwise.WWAN_NO_SERVICE")){
                    // The log line is written only on the transition, not on repeated broadcasts.
                    if(m_bServiceAvailable == true)
                    {
                        m_bServiceAvailable = false;
                        MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "HandleMessage: com.dallenia.netwise.WWAN_NO_SERVICE");
                    }
                }
                else if(intent.getAction().equals("com.dallenia.netwise.WWAN_SERVICE_READY")){
                    if(m_bServiceAvailable == false)
                    {
                        m_bServiceAvailable = true;
                        MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "HandleMessage: com.dallenia.netwise.WWAN_SERVICE_READY");
                    }
                }

                else if(intent.getAction().equals("com.dallenia.netwise.CDMA_CELL_LOC_CHANGED")){ //for CDMA we get difference broadcast

                    MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "HandleMessage: com.dallenia.netwise.CDMA_CELL_LOC_CHANGED");

                    // A present CellId extra is expected to be a non-null String. It is compared
                    // only against the last CDMA ID, so only a new cell is recorded and
                    // accumulated.
                    if (intent.hasExtra("CellId") == true)
                    {
                        String CellId = intent.getStringExtra("CellId");

                        if(CellId.contentEquals(m_sCelliD) == false)
                        {
                            m_sCelliD = CellId;
                            {
                                MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "HandleMessage: com.dallenia.netwise.CDMA_CELL_LOC_CHANGED. Updating m_sLastCelliD From <" + m_sLastCelliD + "> to " + CellId);
                                m_sLastCelliD = CellId;

                                AccumulateCellIDs(CellId);

                            }

                        }//.End of if(CellId.contentEquals(m_sCelliD) == false)
                    }

                }
                else if(intent.getAction().equals("com.dallenia.netwise.LTE_CELL_LOC_CHANGED"))// for LTE we get diffrerent broadcast
                {
                    MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "HandleMessage: com.dallenia.netwise.LTE_CELL_LOC_CHANGED");
                    if(intent.hasExtra("CellId") == true)
                    {
                        String CellId =  intent.getStringExtra("CellId");///< This is the LTE cell id
                        // LTE keeps its own last-ID field. For example, LTE "A", then CDMA "B",
                        // then LTE "A" drops the third broadcast, because m_sLTECelliD is still
                        // "A".
                        if(CellId.contentEquals(m_sLTECelliD) == false)
                        {
                            m_sLTECelliD = CellId;

                            AccumulateCellIDs(CellId);

                            MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "HandleMessage: com.dallenia.netwise.LTE_CELL_LOC_CHANGED. Updating m_sLastCelliD From <" + m_sLastCelliD + "> to " + CellId);
                            m_sLastCelliD = CellId;


                        }//< End of  if(CellId.contentEquals(m_sLTECelliD) == false)

                    }//< End of (intent.hasExtra("CellId") == true)

                }
                else if(intent.getAction().equals("com.dallenia.netwise.SERVICE_STATE_CHANGED")) {

                        // -999 marks a missing extra. Both values are only logged, and no state
                        // changes.
                        int nNetworkTypeFamily = -999;
                        if (intent.hasExtra("com.dallenia.netwise.extra.NETWORK_TYPE_FAMILY") == true) {
                            nNetworkTypeFamily = intent.getIntExtra("com.dallenia.netwise.extra.NETWORK_TYPE_FAMILY", 99);
                        }
                        int nLastNetworkTypeFamily = -999;
                        if (intent.hasExtra("com.dallenia.netwise.extra.PREV_NETWORK_TYPE_FAMILY") == true) {
                            nLastNetworkTypeFamily = intent.getIntExtra("com.dallenia.netwise.extra.PREV_NETWORK_TYPE_FAMILY", 99);
                        }

                        MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "HandleMessage: com.dallenia.netwise.SERVICE_STATE_CHANGED. Service Type Changing from <LastNetworkTypeFamily>:" + nLastNetworkTypeFamily + ", to <NetworkTypeFamily>:" + nNetworkTypeFamily);
                    }


                break;
                default:
                    break;

        }

    }



    /**
     * If the algorithm's current set is empty and a real cell ID has been received, that ID is
     * accumulated once. The method returns the set size read afterwards, or the original size
     * otherwise.
     */
    private int DuplicateLastCellIDIfRequired()
    {

        ArrayList<String> lst= new ArrayList<String>();
        lst=GetCurrentSet();

        int nCount = lst.size();

        // The condition needs all three to hold: an empty set, a last ID that is not "-1", and a
        // last ID that is not the initial value.
        if((nCount == 0) && (m_sLastCelliD.compareToIgnoreCase("-1") != 0) && ((m_sLastCelliD.compareToIgnoreCase("123456") != 0)))
        {
            MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "DuplicateLastCellIDIfRequired- Executing AccumulateCellIDs for Adding LastellID:" + m_sLastCelliD + " as no cell chang happen in last CHECK_LOCATION interval ");

            AccumulateCellIDs(m_sLastCelliD);
            lst=GetCurrentSet();
            nCount =lst.size();
            MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "DuplicateLastCellIDIfRequired- Executed AccumulateCellIDs for Last CellID nCount:" + nCount);
        }
        else
        {
            MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "DuplicateLastCellIDIfRequired- No CellLocation Changes in Last duration and Last Cell Id is still -1");

        }

        return nCount;
    }

    /**
     * The handler is unregistered first, so no new broadcasts arrive. m_bStopped then makes any
     * message already queued a no-op, and finally the status thread is told to finish.
     */
    public void Stop()
    {
        MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "Executing Stop");
        SystemActionListener.getInstance().unregisterHandler(m_handler);
        m_bStopped=true;
        //Stop the Thread
        if (m_locationStatusRunnableThread != null) {
            if (m_locationStatusRunnableThread.isAlive()) {
                m_locationStatusRunnable.SetFinished();
                int nRetry = 0;
                // The status thread checks m_finished after each one-second sleep. So it normally
                // ends within this wait of up to 30 × 100 ms, and the join that follows returns
                // promptly.
                while (m_locationStatusRunnableThread.isAlive() && (++nRetry <= 30)) {
                    //wait here for not more than 3 seconds
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Wait for the thread to finish
                try {
                    m_locationStatusRunnableThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }
            // Nulling the thread makes a second Stop() skip the thread shutdown.
            m_locationStatusRunnableThread= null;
        }

        MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "Stop. EXIT");


    }


    /**
     * This listener ignores every status callback. It is used when the constructor receives a null
     * algorithm listener.
     */
    MobilityAlgorithm.LocationMobilityAlgoStatusListener m_LocationMobilityListenerAlgoStatus = new MobilityAlgorithm.LocationMobilityAlgoStatusListener()
    {
        @Override
        public void MobilityAlgoStateChangedEx(MobilityAlgorithm.MobilityAlgoExecutionStatus mobilityalgoState, ArrayList<String> dataset)
        {

        }
    };

    /**
     * The runnable reads m_bStopped and m_handler through the manager passed to it, not through
     * the enclosing instance.
     */
    public class MobilityStatusRunnable implements Runnable
    {
        private volatile boolean m_finished=false;
        private MobilityManager m_locationMgr=null;
        /**
         * These defaults apply only until SetParameters is called.
         */
        private int m_nSleepDurationSeconds=300;
        private int m_nUpdateDurationSeconds=300;


        public void SetFinished()
        {
            m_finished=true;
        }
        public void ClearFinished()
        {
            m_finished=false;
        }
        public MobilityStatusRunnable(MobilityManager locationMgr)
        {
            m_locationMgr= locationMgr;
        }

        /**
         * nSleepDelay is the number of one-second steps between checks. nCheckDelay is the minimum
         * number of seconds between CHECK_LOCATION posts.
         */
        public void SetParameters(int nSleepDelay, int nCheckDelay )
        {
            MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_STATUS_THREAD", "ALGO_DATA :- Thread Sleep Duration in Seconds:- " + nSleepDelay);
            m_nSleepDurationSeconds= nSleepDelay;
            m_nUpdateDurationSeconds= nCheckDelay;
        }

        @Override
        public void run()
        {
            Thread.currentThread().setName("Mobility Manager Thread");

            // A zero or negative interval becomes 240 seconds.
            if(m_nUpdateDurationSeconds<=0) m_nUpdateDurationSeconds = 240;
            // The first post therefore comes no earlier than one full interval after the thread
            // starts.
            long lTimeNextLocationUpdate = SystemClock.elapsedRealtime() + m_nUpdateDurationSeconds*1000;

            MNDLog.v("MNDLOG_JAVA_LOCATION_MOBILITY_STATUS_THREAD",  "THREAD ENTER. <m_nUpdateDurationSeconds> is "+m_nUpdateDurationSeconds+" and next <lTimeNextLocationUpdate> is "+lTimeNextLocationUpdate+"<m_finished> is "+m_finished);

            int nRepeat=m_nSleepDurationSeconds;//sleeps in one second steps so that finishing is noticed quickly
            while(m_finished==false) {
                try {

                    if(!m_locationMgr.m_bStopped){

                            nRepeat=m_nSleepDurationSeconds;
                            // The sleep is done one second at a time, so SetFinished takes effect
                            // within about a second.
                            while((nRepeat--)>0){
                                Thread.sleep(1000);
                                if(m_finished==true)
                                {
                                    MNDLog.v("MNDLOG_JAVA_LOCATION_MOBILITY_STATUS_THREAD",  "THREAD Exitiing(0) as <m_finished> is "+m_finished);
                                    break;
                                }
                            }

                        if (m_finished == false) {
                            long lNow = SystemClock.elapsedRealtime();
                            // Deadlines are only checked on wake-ups. With a 10 s step and a 60 s
                            // interval, a post happens at the first wake-up past the deadline, and
                            // the next deadline is counted from that moment.
                            if (lNow > lTimeNextLocationUpdate) {
                                lTimeNextLocationUpdate = SystemClock.elapsedRealtime() + m_nUpdateDurationSeconds * 1000;

                                MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_STATUS_THREAD", "HandleMessage: Removing CHECK_LOCATION");
                                // Removing any pending CHECK_LOCATION before sending keeps at most
                                // one queued for the handler thread.
                                m_locationMgr.m_handler.removeMessages(CHECK_LOCATION);
                                MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_STATUS_THREAD", "onLocationChanged:- Posting : CHECK_LOCATION after  ( " + m_nCheckLocationPollingIntervalInMs + " ) Ms delay elapsed");
                                m_locationMgr.m_handler.sendEmptyMessage(CHECK_LOCATION);//let the Location Mobility Algorithm Execure.
                            }
                        }


                    }
                    else{

                        // After Stop() sets m_bStopped, the thread idles in 10-second blocks and
                        // exits once m_finished is set.
                        nRepeat= 10;
                        while ((nRepeat--)>0){
                            Thread.sleep(1000);
                            if(m_finished==true)
                            {
                                MNDLog.v("MNDLOG_JAVA_LOCATION_MOBILITY_STATUS_THREAD",  "THREAD Exitiing(1) as <m_finished> is "+m_finished);
                                break;
                            }
                        }
                    }


                } catch (InterruptedException ee) {
                    // An interruption is only logged and the loop continues. Only m_finished ends
                    // the thread.
                    MNDLog.v("MNDLOG_JAVA_LOCATION_MOBILITY_STATUS_THREAD",  "THREAD Exception :- "+MNDLog.GetExceptionMessage(ee));
                }
            }
            MNDLog.v("MNDLOG_JAVA_LOCATION_MOBILITY_STATUS_THREAD",  "THREAD EXIT. <m_finished>"+m_finished);
        }
    }

     /**
      * Each message is forwarded to the enclosing manager's HandleMessage, on this handler's
      * Looper thread.
      */
     class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg)
        {
            HandleMessage(msg);
            super.handleMessage(msg);
        }
    }


}
