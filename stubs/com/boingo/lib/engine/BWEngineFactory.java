/*
 * Stand-in for the hotspot SDK's engine (com.boingo.lib.engine), which can't be had. It knows the
 * networks listed in <dataDir>/def.xml, in this stand-in's own format:
 *   <networks version="1"><network ssid="..." probe="true|false" user="..." password="..."/></networks>
 * getNetwork finds a listed network, login checks the account given against the one listed, probe
 * compares the device's current Wi-Fi network with the one asked about, and a config update reads
 * def.xml again.
 */
package com.boingo.lib.engine;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public class BWEngineFactory {
    private static BWEngineFactory sInstance;

    private final File mDefXml;
    private final Context mContext;
    private Map<String, BWNetworkInterface> mNetworks = new HashMap<String, BWNetworkInterface>();
    private String mVersion = "";
    private final Set<String> mLoggedIn = new HashSet<String>();

    BWEngineFactory(String dataDir, Context context)
            throws EngineExceptions.DefaultXmlNotFoundException, EngineExceptions.InvalidConfigurationException {
        mDefXml = new File(dataDir, "def.xml");
        mContext = context;
        load();
    }

    public static BWEngineFactory createInstance(EngineTypes.InitData data)
            throws EngineExceptions.DefaultXmlNotFoundException, EngineExceptions.InvalidConfigurationException {
        sInstance = new BWEngineFactory(data.dataDir, data.context);
        return sInstance;
    }

    public static BWEngineFactory getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("engine not created");
        }
        return sInstance;
    }

    /** Reads def.xml; true when its version differs from the one loaded before. */
    synchronized boolean load() throws EngineExceptions.DefaultXmlNotFoundException, EngineExceptions.InvalidConfigurationException {
        if (!mDefXml.isFile()) {
            throw new EngineExceptions.DefaultXmlNotFoundException(mDefXml.getPath());
        }
        Map<String, BWNetworkInterface> networks = new HashMap<String, BWNetworkInterface>();
        String version;
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mDefXml).getDocumentElement();
            version = root.getAttribute("version");
            NodeList list = root.getElementsByTagName("network");
            for (int i = 0; i < list.getLength(); i++) {
                Element n = (Element) list.item(i);
                networks.put(n.getAttribute("ssid"), new BWNetworkInterface(n.getAttribute("ssid"),
                        "true".equals(n.getAttribute("probe")), n.getAttribute("user"), n.getAttribute("password")));
            }
        } catch (Exception e) {
            throw new EngineExceptions.InvalidConfigurationException(mDefXml.getPath() + ": " + e.getMessage());
        }
        boolean changed = !version.equals(mVersion);
        mNetworks = networks;
        mVersion = version;
        return changed;
    }

    public String getConfigVersion() {
        return mVersion;
    }

    public synchronized BWNetworkInterface getNetwork(String ssid) throws EngineExceptions.NetworkNotFoundException {
        BWNetworkInterface network = mNetworks.get(ssid);
        if (network == null) {
            throw new EngineExceptions.NetworkNotFoundException(ssid);
        }
        return network;
    }

    public boolean probe(String ssid) throws EngineExceptions.NetworkNotFoundException, EngineExceptions.ProbeInconclusiveException {
        return probeNetwork(ssid, null);
    }

    /** True when the device is on the network ssid (and on the access point bssid, if given). */
    boolean probeNetwork(String ssid, String bssid)
            throws EngineExceptions.NetworkNotFoundException, EngineExceptions.ProbeInconclusiveException {
        getNetwork(ssid);
        WifiInfo info = ((WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        String current = (info == null || info.getSSID() == null) ? WifiManager.UNKNOWN_SSID : info.getSSID().replace("\"", "");
        if (current.equals(WifiManager.UNKNOWN_SSID) || current.isEmpty()) {
            throw new EngineExceptions.ProbeInconclusiveException("current Wi-Fi network unknown");
        }
        return current.equals(ssid) && (bssid == null || bssid.equalsIgnoreCase(info.getBSSID()));
    }

    public synchronized void login(String ssid, String uid, String pwd)
            throws EngineExceptions.NetworkNotFoundException, EngineExceptions.RadiusRejectException {
        if (!getNetwork(ssid).accepts(uid, pwd)) {
            throw new EngineExceptions.RadiusRejectException("credentials refused on " + ssid);
        }
        mLoggedIn.add(ssid);
    }

    public synchronized void logout(String ssid) throws EngineExceptions.NetworkNotFoundException {
        getNetwork(ssid);
        if (!mLoggedIn.remove(ssid)) {
            throw new IllegalStateException("not logged in on " + ssid);
        }
    }

    public BWUpdaterInterface getBWUpdaterInterface() {
        return new BWUpdaterInterface() {
            @Override
            public boolean updateConfig(String username, String password) throws Exception {
                return load();
            }
        };
    }
}
