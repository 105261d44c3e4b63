/*
 * Runnable that, until SetFinished is called, sleeps five seconds and then asks the engine to send
 * a connection status notification. The flag is volatile so a stop request from another thread is
 * seen by the loop.
 */
package com.dallenia.mnd;

import com.dallenia.nwd.log.MNDLog;

/*
 * This class periodically sends a connection status notification.
 */
public class EngineConnectionStatusRunnable implements Runnable {
    private volatile boolean m_finished = false;
    private ConnectivityEngine m_engine = null;

    public EngineConnectionStatusRunnable(ConnectivityEngine engine){
        m_engine = engine;
    }

    public void SetFinished(){
        m_finished = true;
    }

    /**
     * Resets the flag so the same object can be run again after it stopped.
     */
    public void ClearFinished(){
        m_finished = false;
    }

    public void run() {
        Thread.currentThread().setName("Connection Status Thread");

        // Send notification every 5 seconds until finished
        while(!m_finished){
            try{
                // The flag is tested only before each sleep, so after SetFinished the thread may
                // still send one more notification and can take up to five seconds to exit.
                Thread.sleep(5000);
                m_engine.SendConnectionStatusNotification();
            }catch(InterruptedException ie){
                ie.printStackTrace();
            }
        }

        MNDLog.v("MNDLOG_JAVA", "EngineConnectionStatus::  THREAD EXIT");
    }
}
