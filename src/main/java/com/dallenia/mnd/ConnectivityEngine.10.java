package com.dallenia.mnd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Build;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISMEventEngine;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConnectivityEngine extends ISMEventEngine {
    // Different types of RX/TX byte counters
    public enum BYTE_COUNTER { RX, TX }

    public enum RADIO_STATE {
        ENABLED,
        DISABLED,
        ENABLING,
        DISABLING,
        UNKNOWN
    }

    public enum RXTX_POLLING_TRIGGERED_VIA {
        STOPPING_STATS,
        POLLING_TIMER,
        PENDING_DISCONNECT,
        DISCONNECTED,
        FORCE_THROUGHPUT
    }

    /**
     * Ids are explicit, not ordinals, so reordering the constants does not change the values getId
     * returns.
     */
    public enum KPIDATA {
        LOGINTIME(1),
        THROUGHPUT(2),
        LATENCY(3),
        THROUGHPUT_ACTIVE_ANALYTICS(4),
        ASSOCIATIONTIME(5),
        AUTHENTICATIONTIME(6),
        OBTAININGIPADDRESS(7),
        NETWORKCONNECTTIME(8),
        CAPTIVEPORTALDURATIONTIME(9),
        INTERNETDETECTIONTIME(10),
        EXTERNALIPADDRESS(11),
        CAPTIVEPORTALINDICATOR(12),
        WISPRAUTHENTICATIONTIME(13),
        WISPRAUTHENTICATIONRESULT(14);

        private int id;
        KPIDATA(int id) { this.id = id; }
        public int getId() { return id; }
    };

    protected PolicySettingsEngine m_policySettingsEngine = null;
    protected GetExternalIpAddrTask m_ExternalIpAddrTask = null;
    protected MNDService m_service;
    protected String m_ConnectivityEngineTypeDesc;
    protected Context m_context;

    /**
     * The defaults mean no active throughput check, no reason to skip, and a success error code
     * until a caller sets otherwise.
     */
    public class CanExecuteThroughputResults {
        public boolean bExecuteActiveThroughputCheck = false;
        public boolean bIsSkippingThroughputBecauseOfSsid = false;
        public int nRunLatencyThroughputTestErrorCode = LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.ErrorSuccess.getNumVal();
        public boolean bIsSkippingThroughputBecauseOfPolicy = false;

        CanExecuteThroughputResults() {}
    };

    // Task to kick off obtaining the external IP address
    private class GetExternalIpAddrTask extends AsyncTask<Void,Void,String> {
        @Override
        protected String doInBackground(Void... params) {
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] GetExternalIpAddrTask: doInBackground");
            String retval = "";
            if (m_policySettingsEngine == null) {
                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] GetExternalIpAddrTask: m_policySettingsEngine is null - aborting");
            } else {
                String sUrl = m_policySettingsEngine.m_sExternalIpServerURL;
                StringBuilder sb = new StringBuilder();
                boolean done = false;
                boolean needSleep = false;
                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] GetExternalIpAddrTask URL: '"+sUrl+"'");

                int timeoutMillis = m_policySettingsEngine.m_iExternalIpTimeout;
                // A zero or negative timeout skips all requests, and the task returns the empty
                // string.
                if(0 >= timeoutMillis) {
                    MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] GetExternalIpAddrTask: Invalid timeout value " + timeoutMillis);
                }
                else if (! isCancelled()) {
                    // Only a parsed address or a malformed URL sets done. Read and parse failures
                    // retry after a sleep, and there is no cap on attempts, so the loop ends
                    // otherwise only through the isCancelled checks.
                    while (! done) {
                        try {
                            // While not on Wi-Fi, each pass sleeps timeoutMillis, so the same
                            // value is the retry delay as well as the connect and read timeout.
                            // For example, 5000 means a 5 s wait between checks.
                            if (needSleep || !isConnectedOnWifi()) {
                                if (isCancelled()) {
                                    return retval;
                                }
                                else {
                                    MNDLog.d("[ALF]","Waiting for network for " + timeoutMillis + " ms");
                                    Thread.sleep(timeoutMillis);
                                    needSleep = false;
                                }
                            } else {
                                Thread.sleep(100);
                                HttpURLConnection urlConn = UtilityFuncs.OpenConnection(sUrl);
                                // Cancellation is checked again after the blocking open and read,
                                // so a cancelled task returns the empty string instead of a late
                                // address.
                                if (isCancelled()) { return retval; }
                                urlConn.setConnectTimeout(timeoutMillis);
                                urlConn.setReadTimeout(timeoutMillis);
                                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] GetExternalIpAddrTask timeout(ms): " + timeoutMillis);
                                InputStream is = new BufferedInputStream(urlConn.getInputStream());
                                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                                String line;
                                // Reset on each attempt, so the parse error log shows only the
                                // latest response, cut to its first 30 characters.
                                sb = new StringBuilder();
                                while ((line = br.readLine()) != null) {
                                    sb.append(line);
                                }
                                is.close();
                                if (isCancelled()) { return retval; }

                                // response should be in the format:
                                // {"external_ip_address":"203.0.113.10"}

                                if (sb.length() == 0 || sb.charAt(0) != '{') {
                                    throw new JSONException("Not a valid JSON string");
                                }
                                JSONObject jsonReader = new JSONObject(sb.toString());
                                // getString throws JSONException if the key is missing, which also
                                // leads to a retry.
                                retval = jsonReader.getString("external_ip_address");
                                // JSON payload has valid data so exit
                                done = true;
                            }
                        } catch (MalformedURLException e) {
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] Malformed URL '" + sUrl + "': " + e.toString());
                            // Something wrong with the URL
                            // Let the loop end
                            done = true;
                        } catch(IOException e) {
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] Could not read from HttpURLConnection: " + e.toString());
                            // Assume it's a temporary problem
                            // Wait a while before trying again
                            needSleep = true;
                        } catch(JSONException e) {
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] Could not parse JSON response '" + sb.substring(0, Math.min(30, sb.length())) +
                                    "': " + e.toString());
                            // Assume it's a temporary HTTP problem
                            // Wait a while before trying again
                            needSleep = true;
                        } catch(InterruptedException e) {
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] Interrupted: " + e.toString());
                        } finally {
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] finally reached");
                        }
                    }
                    MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] GetExternalIpAddrTask EXIT: " + retval);
                }
            }

            return retval;
        }

        // Success: send the KPI
        @Override
        protected void onPostExecute(String ipAddr) {
            // This runs on every completion that was not cancelled. That includes the empty-string
            // results from a null policy engine, an invalid timeout or a malformed URL, so the KPI
            // may carry an empty address.
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] GetExternalIpAddrTask onPostExecute(" + ipAddr + ")");
            SendKPIEvent("extipaddr", ipAddr);
            // Clearing the reference here and in onCancelled means a non-null m_ExternalIpAddrTask
            // marks a task still in progress. AsyncTask calls only one of the two.
            m_ExternalIpAddrTask = null;
        }

        // Cancelled: log it and drop the task reference
        @Override
        protected void onCancelled(String result) {
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] GetExternalIpAddrTask onCancelled(" + result + ")");
            m_ExternalIpAddrTask = null;
        }

        // Check to see we're connected on Wi-Fi
        @SuppressLint("InlinedApi")
        private boolean isConnectedOnWifi() {
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] GetExternalIpAddrTask isConnectedOnWifi()");
            boolean retVal = false;
            // From API 23, only the active network counts. It must be Wi-Fi with internet and no
            // captive portal.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] API 23 or greater");

                Network network = UtilityFuncs.GetActiveNetwork(m_context);
                // No active network counts as not connected.
                if (null != network) {
                    NetworkCapabilities nc = UtilityFuncs.GetNetworkCapabilities(m_context, network);

                    if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                            !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                        retVal = true;
                    } else {
                        retVal = false;
                    }
                }
                else {
                    // network was null
                    retVal = false;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] API 21 or greater");

                // On API 21 and 22, the first Wi-Fi network in the list decides. If there is no
                // Wi-Fi network, the result stays false.
                Network[] nets = UtilityFuncs.GetAllNetworks(m_service);
                for (Network net : nets) {
                    NetworkCapabilities nc = UtilityFuncs.GetNetworkCapabilities(m_context, net);

                    // The first Wi-Fi network found decides the result
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                                !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                            retVal = true;
                        } else {
                            retVal = false;
                        }

                        break;
                    }
                } // end for
            } else {
                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] API 20 or lesser");

                // For older releases only check that there's no cellular.
                if (!WWANEngine.IsMobileConnected(false, m_service)) {
                    retVal = true;
                } else {
                    retVal = false;
                }
            }
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] isConnectedOnWifi() returns " + retVal);
            return retVal;
        }
    }

    public enum ErrorResult { NONE, NO_INTERFACE, NULL_POINTER_EXCEPTION, SOCKET_EXCEPTION };
}
