/*
 * Placeholder provisioning client that stores one listener; start immediately reports a credential
 * error to it, so no credentials are ever delivered. Stop, reset and every setter do nothing, and
 * the error and reply-code queries return fixed values.
 */
package com.dallenia.mnd;

import android.content.Context;

import com.dallenia.nwd.log.MNDLog;

import java.util.Hashtable;

import org.apache.http.auth.UsernamePasswordCredentials;

// Stub implementation
public class ProvSDK_wrapper {

    /**
     * Callbacks for a provisioning run; this class only ever invokes onCredentialError.
     */
    public static interface ProvisionerListenerWrapper
    {
        public void onCredentialReceive(Hashtable<String, UsernamePasswordCredentials> credentials);
        public void onCredentialError();
        public void onLogging(String log);
    }

    private static final String LOGTAG = "MNDLOG_JAVA_" + NetWiseCredentialProvider.class.getSimpleName() + " - STUB";

    private ProvisionerListenerWrapper mListener = null;

    public ProvSDK_wrapper(Context context, Thread.UncaughtExceptionHandler u)
    {
        MNDLog.v(LOGTAG,"ProvSDK_wrapper()");
    }

    public void registerProvisionerListener(ProvisionerListenerWrapper listener)
    {
        mListener = listener;
    }

    public void start()
    {
        // With no listener registered, start has no effect.
        if(mListener!=null)
            mListener.onCredentialError();
    }
    public void stop()
    {
    }
    public void reset()
    {
    }
    public void setProxyAuth(String headerValue)
    {
    }
    public void setHttpDeviceId(String deviceIdValue)
    {
    }
    public void setServerAddress(String address)
    {
    }
    public void setProxyAddress(String address)
    {
    }
    public void setHttpTimeout(int number)
    {
    }
    public String getErrorString()
    {
        return "STUB";
    }
    public int getReplyCode()
    {
        return -1000;   // not HTTP code
    }
}
