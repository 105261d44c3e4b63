package com.dallenia.mnd;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISMEventEngine;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base for per-technology engines. m_ConnectivityEngineTypeDesc is appended to "MNDLOG_JAVA_" to
 * form the log tag. m_InterfaceName holds the result of the last GetInterfaceName call.
 */
public abstract class ConnectivityEngine extends ISMEventEngine {

    protected MNDService m_service;
    protected Context m_context;
    protected String m_ConnectivityEngineTypeDesc;
    protected String m_InterfaceName;

    /**
     * Outcome of GetInterfaceName. NONE is returned even when no name could be found, so callers
     * must also check m_InterfaceName for an empty string.
     */
    public enum ErrorResult {
        NONE,
        NO_INTERFACE,
        NULL_POINTER_EXCEPTION,
        SOCKET_EXCEPTION
    }

    /**
     * Synchronized, so concurrent callers queue and each may block for up to 8 seconds. Returns
     * false on interruption or task failure, but true on timeout.
     */
    public synchronized Boolean HasRoute(String ifName) {
        String ContextStatus = "valid";
        if (m_context == null) {
            ContextStatus = "null";
        }

        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "HasRoute ENTER :- Interface name is  = " + ifName + " m_context:" + ContextStatus);
        Boolean bReturn = false;
        HasRouteTask task = new HasRouteTask();
        try {
            // Waits at most 8000 ms for the task's result.
            bReturn = task.execute(new String[] { ifName }).get(8000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "HasRoute Interrupted Exception: " + MNDLog.GetExceptionMessage(e));
            if(!task.cancel(true)) {
                // Task has already completed
            }
        } catch (ExecutionException e) {
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "HasRoute Execution Exception: " + MNDLog.GetExceptionMessage(e));
            if (!task.cancel(true)) {
                // Task has already completed
            }
        } catch (TimeoutException e) {
            // Cancels the task so it does not keep running after the timeout.
            task.cancel(true);
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "HasRoute Timeout Exception: " + MNDLog.GetExceptionMessage(e));

            // On timeout assume a route exists and schedule a service restart
            bReturn = true;

            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"QualifiedRestartServiceDelayed: -HasRoute. Executing QualifiedRestartServiceDelayed");
            // Called only on the timeout path. Interrupt and execution failures just return false.
            QualifiedRestartServiceDelayed(true, e.toString());
        }
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "HasRoute EXIT :- sReturn is  = " + bReturn.toString());
        return bReturn;
    }

    /*
     * Determines the network interface name for the given connectivity type, first via
     * NetworkInfo.getInterface() and otherwise from the system's interface list and
     * device-specific defaults.
     */
    protected ErrorResult GetInterfaceName (int nType) {
        NetworkInfo[] ni = null;
        WifiManager wm = null;
        NetworkInterface intf = null;
        // Build fields are lower-cased once here, so every device match below compares against
        // lower-case literals.
        String sMake = Build.MANUFACTURER.toLowerCase();
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "MANUFACTURER: " + sMake);
        String sBrand = Build.BRAND.toLowerCase();
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "BRAND: " + sBrand);
        String sModel = Build.MODEL.toLowerCase();
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "MODEL: " + sModel);
        String sProduct = Build.PRODUCT.toLowerCase();
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "PRODUCT: " + sProduct);
        int n = 0;

        if (m_service != null) {
            wm = (WifiManager) m_service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        // Reset first, so a failed lookup never leaves the previous call's name behind.
        m_InterfaceName = "";

        ni = UtilityFuncs.GetAllNetworkInfo(m_service);

        Boolean bTechAvailable = false;

        if (ni != null) {
            for (n = 0; n < ni.length; n++) {
                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, ni[n].toString());
                if (ni[n] != null) {
                    // Only the first entry of the requested type is used, because every path
                    // through the reflective lookup below leaves the loop.
                    if (ni[n].getType() == nType) {
                        // In UNKNOWN state, WiFi counts as available only if the WifiManager was
                        // obtained, and mobile always counts. Any other type in UNKNOWN state
                        // stays unavailable, so no name is assigned for it.
                        if (ni[n].getState() == NetworkInfo.State.UNKNOWN) {

                            if (ni[n].getType() == ConnectivityManager.TYPE_WIFI) {
                                if (wm != null) {
                                    bTechAvailable = true;
                                }
                            }

                            if (ni[n].getType() == ConnectivityManager.TYPE_MOBILE) {
                                bTechAvailable = true;
                            }

                        } else {
                            bTechAvailable = true;
                        }

                        Method getInterface;
                        try {
                            // NetworkInfo.getInterface is looked up by reflection. If the method
                            // is missing or the call fails, the name stays empty and the
                            // interface-list fallback below runs.
                            getInterface = ni[n].getClass().getMethod("getInterface", new Class[] {});
                            if (getInterface != null) {
                                m_InterfaceName = (String) getInterface.invoke(ni[n]);
                                if (m_InterfaceName == null) {
                                    m_InterfaceName = "";
                                }
                            }
                            break;
                        } catch ( SecurityException e) {
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "SecurityException: " + MNDLog.GetExceptionMessage(e));
                            m_InterfaceName = "";
                            // SecurityException and IllegalArgumentException are unchecked and
                            // propagate to the caller. The other reflection failures only end the
                            // search.
                            throw e;
                        } catch ( NoSuchMethodException e) {
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "NoSuchMethodException: " + MNDLog.GetExceptionMessage(e));
                            m_InterfaceName = "";
                            break;
                        } catch ( IllegalArgumentException e) {
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "IllegalArgumentException: " + MNDLog.GetExceptionMessage(e));
                            m_InterfaceName = "";
                            throw e;
                        } catch (IllegalAccessException e) {
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "IllegalAccessException: " + MNDLog.GetExceptionMessage(e));
                            m_InterfaceName = "";
                            break;
                        } catch (InvocationTargetException e) {
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "InvocationTargetException: " + MNDLog.GetExceptionMessage(e));
                            m_InterfaceName = "";
                            break;
                        }
                    }
                } else {
                    MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName() ni[" + n + "]" + " is returning null"); ;
                }
            }
        } else {
            MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "getAllNetworkInfo returned NULL");
        }

        // The fallback runs only when NetworkInfo gave no name.
        if(m_InterfaceName.length() == 0) {
            StringBuffer sbInterfaces = new StringBuffer();

            Boolean retry = true;
            int count = 0;

            while(retry){
                // A NullPointerException is retried for up to 5 attempts, with a 200 ms sleep
                // after each of the first four (about 800 ms in total). The fifth failure returns
                // NULL_POINTER_EXCEPTION.
                count++;
                try {
                    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

                    // Cleared before enumerating, so a successful pass ends the loop. An exception
                    // thrown by getNetworkInterfaces itself leaves it true and causes a retry.
                    retry = false;

                    if(en != null) {
                        while (en.hasMoreElements()) {
                            intf = en.nextElement();
                            // Each name is wrapped as "_name_", so interfaces lo, wlan0 and rmnet0
                            // give "_lo__wlan0__rmnet0_". The substring slices below end at the
                            // next "_" after a match.
                            sbInterfaces.append("_" + intf.getName() + "_");
                        }
                    }else{
                        MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"No interface is available!!");

                        m_InterfaceName = "";
                        return ErrorResult.NO_INTERFACE;
                    }
                } catch (NullPointerException e) {
                    MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,MNDLog.GetExceptionMessage(e));

                    // Retry a few times before giving up
                    if (count < 5) {
                        try {
                            MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Retry after sleep 200ms!!");
                            Thread.sleep(200);
                        } catch (InterruptedException e1) {
                            // An interrupted sleep is logged and the loop continues with the next
                            // attempt.
                            MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"sleep is interrupted!!");
                        }
                    } else {
                        MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"No interface is available!!");

                        m_InterfaceName = "";
                        return ErrorResult.NULL_POINTER_EXCEPTION;
                    }
                } catch (SocketException e){
                    MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,MNDLog.GetExceptionMessage(e));

                    m_InterfaceName = "";
                    return ErrorResult.SOCKET_EXCEPTION;
                }
            }
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, sbInterfaces.toString());

            String sInterfaces = sbInterfaces.toString();

            switch (nType) {
                case ConnectivityManager.TYPE_MOBILE: {
                    // Order matters. Device-specific model and brand rules come before the generic
                    // interface-name searches, and the first matching branch wins.
                    if (bTechAvailable) {
                        if ( sModel.contains("alcatel_5098o") && sBrand.contains("tcl") && sInterfaces.contains("rmnet_data0") ) {
                            m_InterfaceName = "rmnet_data0";
                        } else if ( sBrand.contains("lge") && sInterfaces.contains("rmnet_data0") &&
                                (sModel.contains("lg-k450") || sModel.contains("lg-k423") || sModel.contains("lg-k212") || sModel.contains("lgm153") || sModel.contains("lg-k540")) ) {
                            m_InterfaceName = "rmnet_data0";
                        } else if ((sModel.contains("sm-g935") || sModel.contains("sm-g930")) && sInterfaces.contains("rmnet_data1")) {
                            m_InterfaceName = "rmnet_data1";
                        } else if ( sBrand.contains("htc") && sModel.contains("htcone") && sInterfaces.contains("rmnet_usb0") ) {
                            m_InterfaceName = "rmnet_usb0";
                        } else if ( sBrand.contains("zte") && sInterfaces.contains("rmnet_data0") &&
                                (sModel.contains("n9518") || sModel.contains("n9521") || sModel.contains("z956"))) {
                            m_InterfaceName = "rmnet_data0";
                        } else if ( sModel.contains("sch-i925") || sModel.contains("gt-i9505g") || sModel.contains("sph-l720")) {
                            m_InterfaceName = "rmnet_usb0";
                        } else if (sModel.contains("sch-i545")) {
                            m_InterfaceName = "rmnet_usb1";
                        } else if (sInterfaces.contains("ccmni0")) {
                            m_InterfaceName = "ccmni0";
                        } else if (sInterfaces.contains("rmnet0")) {
                            m_InterfaceName = "rmnet0";
                        } else if (sInterfaces.contains("rmnet_data0")) {
                            m_InterfaceName = "rmnet_data0";
                        } else if (sInterfaces.contains("rmnet_data")) {
                            int nStart = sInterfaces.indexOf("rmnet_data");
                            // Starting the search at nStart + 6 skips the "_" inside "rmnet_". For
                            // example, "_lo__rmnet_data3_" gives nStart 5, nEnd 16 and the name
                            // "rmnet_data3".
                            int nEnd = sInterfaces.indexOf("_", nStart + 6); //for rmnet_dataXY
                            m_InterfaceName = sInterfaces.substring(nStart,nEnd);
                        } else if (sInterfaces.contains("rmnet")) {
                            int nStart = sInterfaces.indexOf("rmnet");
                            int nEnd = sInterfaces.indexOf("_", nStart);
                            m_InterfaceName = sInterfaces.substring(nStart,nEnd);
                        } else if (sInterfaces.contains("pdp")) {
                            int nStart = sInterfaces.indexOf("pdp");
                            int nEnd = sInterfaces.indexOf("_", nStart);
                            m_InterfaceName = sInterfaces.substring(nStart,nEnd);
                        } else if (sInterfaces.contains("ppp")) {
                            int nStart = sInterfaces.indexOf("ppp");
                            int nEnd = sInterfaces.indexOf("_", nStart);
                            m_InterfaceName = sInterfaces.substring(nStart,nEnd);
                        } else {
                            // These checks do not stop at the first match, so a later match
                            // overrides an earlier one. For example, brand "sprint" first sets
                            // ppp0, and make "htc" then resets it to rmnet0. contentEquals
                            // requires the whole model string to match, while contains matches any
                            // part of it.
                            if (sBrand.contains("htc") || sBrand.contains("zte")) {
                                m_InterfaceName = "rmnet0";
                            }
                            if (sBrand.contains("samsung")) {
                                m_InterfaceName = "pdp0";
                            }
                            if (sBrand.contains("sprint")) {
                                m_InterfaceName = "ppp0";
                            }
                            if (sBrand.contains("verizon")) {
                                m_InterfaceName = "ppp0";
                            }
                            if (sBrand.contains("google")) {
                                m_InterfaceName = "rmnet0";
                            }
                            if (sBrand.contains("generic")) {
                                m_InterfaceName = "eth0";
                            }

                            if (sBrand.contains("sprint") && sMake.contains("htc")) {
                                m_InterfaceName = "rmnet0";
                            }
                            if (sBrand.contains("tmous") && sMake.contains("samsung")) {
                                m_InterfaceName = "pdp0";
                            }
                            if (sBrand.contains("orange_uk") && sMake.contains("htc")) {
                                m_InterfaceName = "rmnet0";
                            }
                            if (sBrand.contains("samsung") && sModel.contentEquals("sch-r720")) {
                                m_InterfaceName = "ppp0";
                            }
                            if (sBrand.contains("samsung") && sModel.contentEquals("sch-r920")) {
                                m_InterfaceName = "ppp0";
                            }
                            if (sBrand.contains("lge") && sModel.contentEquals("lg-p990h")) {
                                m_InterfaceName = "vsnet0";
                            }
                            if ((sBrand.contains("zte") && sMake.contains("zte") && sModel.contentEquals("n860"))
                                    || (sModel.contentEquals("n800") && sProduct.contains("zte_warp"))
                                    || (sProduct.contains("zte_nex"))) {
                                m_InterfaceName = "rmnet0";
                            }
                            if (sBrand.contains("lge") && (sModel.contentEquals("lg-m327") || sModel.contentEquals("lg-m322"))) {
                                m_InterfaceName = "rmnet_data0";
                            }

                            // Last resort when no brand or model rule applied.
                            if(m_InterfaceName.length() == 0) {
                                m_InterfaceName = "rmnet0";
                            }
                        }

                        m_service.m_NetworkStatistics.SetInterfaceNamesmobile(m_InterfaceName);
                    }
                    break;
                }
                case ConnectivityManager.TYPE_WIFI: {
                    if (bTechAvailable) {
                        try {
                            // The WiFi interface name is read from the "wifi.interface" system
                            // property through the hidden SystemProperties.get. Any failure is
                            // logged, and the interface-list search below takes over.
                            Class<?> classSystemProperties = Class.forName("android.os.SystemProperties");

                            // Parameters Types
                            @SuppressWarnings("rawtypes")
                            Class[] paramTypes = { String.class };

                            Method methodGet = classSystemProperties.getMethod("get", paramTypes);

                            // Parameters
                            Object[] params = { "wifi.interface" };
                            // get is static, so the receiver passed to invoke is ignored.
                            m_InterfaceName = (String) methodGet.invoke(classSystemProperties, params);
                            MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "classSystemProperties for wifi.interface returned: " + m_InterfaceName);
                        } catch (Exception e) {
                            MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "exception when useing classSystemProperties");
                            e.printStackTrace();
                        }

                        // invoke may return null, so both null and empty lead to the
                        // interface-list search.
                        if (m_InterfaceName == null || m_InterfaceName.length() == 0) {
                            // "tiwlan" must be tested before "wlan", because "tiwlan0" also
                            // contains "wlan". Otherwise the slice would yield "wlan0".
                            if (sInterfaces.contains("tiwlan")) {
                                int nStart = sInterfaces.indexOf("tiwlan");
                                int nEnd = sInterfaces.indexOf("_", nStart);
                                m_InterfaceName = sInterfaces.substring(nStart,nEnd);
                            } else if (sInterfaces.contains("wlan")) {
                                int nStart = sInterfaces.indexOf("wlan");
                                int nEnd = sInterfaces.indexOf("_", nStart);
                                m_InterfaceName = sInterfaces.substring(nStart,nEnd);
                            } else if (sInterfaces.contains("eth")) {
                                int nStart = sInterfaces.indexOf("eth");
                                int nEnd = sInterfaces.indexOf("_", nStart);
                                m_InterfaceName = sInterfaces.substring(nStart,nEnd);
                            } else {
                                // Default to wlan0 unless WiFi is known to be not enabled
                                if (wm == null || wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                                    m_InterfaceName = "wlan0";
                                } else {
                                    m_InterfaceName = "";
                                }
                            }
                        }

                        m_service.m_NetworkStatistics.SetInterfaceNamesWifi(m_InterfaceName);
                    }
                    break;
                }
                case ConnectivityManager.TYPE_WIMAX: {
                    if (bTechAvailable) {
                        if (sInterfaces.contains("wimax")) {
                            int nStart = sInterfaces.indexOf("wimax");
                            int nEnd = sInterfaces.indexOf("_", nStart);
                            m_InterfaceName = sInterfaces.substring(nStart,nEnd);
                        } else if (sInterfaces.contains("uwbr0")) {
                            int nStart = sInterfaces.indexOf("uwbr0");
                            int nEnd = sInterfaces.indexOf("_", nStart);
                            m_InterfaceName = sInterfaces.substring(nStart,nEnd);
                        } else {
                            // A Sprint brand selects wimax0 for HTC makes and uwbr0 for Samsung
                            // makes. All other devices fall through to wimax0.
                            if (sMake.contains("htc")) {
                                if (sBrand.contains("sprint")) {
                                    m_InterfaceName = "wimax0";
                                }
                            } else if (sMake.contains("samsung")) {
                                if (sBrand.contains("sprint")) {
                                    m_InterfaceName = "uwbr0";
                                }
                            }
                            if(m_InterfaceName.length() == 0) {
                                m_InterfaceName = "wimax0";
                            }
                        }

                        m_service.m_NetworkStatistics.SetInterfaceNamesWimax(m_InterfaceName);
                    }
                    break;
                }
                // Other types get no fallback name, and the method still returns NONE.
                default: {
                    break;
                }
            }
        }
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, String.valueOf(nType) + " GetInterfaceName Interface: " + m_InterfaceName);

        return ErrorResult.NONE;
    }
}
