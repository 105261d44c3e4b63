/*
 * Stand-in for the hotspot SDK app layer (com.boingo.bal), which can't be had. It starts the Wi-Fi
 * engine on <dataDir>/def.xml, watches Wi-Fi scan results for the networks defined there (each new
 * one is reported through onNetworkAvailable), connects by logging in on the engine with the
 * account the event handler gives, and updates its configuration by reading def.xml again.
 */
package com.boingo.bal.wifi.external;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.boingo.bal.base.external.BaseServicesMgmt;
import com.boingo.bal.base.external.BoingoAppLayerExceptions;
import com.boingo.bal.base.external.BoingoAppLayerInitData;
import com.boingo.bal.base.external.Credentials;
import com.boingo.lib.engine.BWWiFiEngineFactory;
import com.boingo.lib.engine.EngineExceptions;

import java.util.Vector;

public class BoingoAppLayer {
    private final Context mContext;
    private final DefaultWiFiEventHandler mHandler;
    private final BWWiFiEngineFactory mEngine;
    private final Vector<AvailableNetwork> mAvailable = new Vector<AvailableNetwork>();
    private AvailableNetwork mConnected = null;
    private final NetworkMgmt mNetworkMgmt = new NetworkMgmt();

    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mNetworkMgmt.scanResults();
        }
    };

    BoingoAppLayer(BoingoAppLayerInitData initData)
            throws EngineExceptions.DefaultXmlNotFoundException, EngineExceptions.InvalidConfigurationException {
        mContext = initData.context.getApplicationContext();
        mHandler = initData.wifiEventHandler;
        mEngine = BWWiFiEngineFactory.create(initData.dataDir, mContext);
        mContext.registerReceiver(mScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    void shutdown() {
        mContext.unregisterReceiver(mScanReceiver);
    }

    public BaseServicesMgmt getBaseServicesMgmt() {
        return new BaseServicesMgmt();
    }

    public ConfigUpdateMgmt getConfigUpdateMgmt() {
        return new ConfigUpdateMgmt();
    }

    public NetworkMgmt getNetworkMgmt() {
        return mNetworkMgmt;
    }

    public class ConfigUpdateMgmt {
        /** Reads def.xml again: true when it brought a new version. */
        public boolean updateConfiguration(Credentials credentials) {
            try {
                return mEngine.getBWUpdaterInterface().updateConfig(null, null);
            } catch (Exception e) {
                throw new BoingoAppLayerExceptions.InvalidConfigurationException(e.getMessage());
            }
        }
    }

    public class NetworkMgmt {
        private WifiManager wifi() {
            return (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        }

        /** Asks for a Wi-Fi scan; its results arrive through the scan broadcast. */
        public void checkNetworkState() {
            wifi().startScan();
        }

        void scanResults() {
            for (ScanResult result : wifi().getScanResults()) {
                String ssid = result.SSID;
                try {
                    mEngine.getNetwork(ssid);
                } catch (EngineExceptions.NetworkNotFoundException e) {
                    continue;
                }
                boolean known = false;
                for (AvailableNetwork n : getAvailableNetworks()) {
                    known |= n.getSSID().equals(ssid) && n.getBSSID().equals(result.BSSID);
                }
                if (!known) {
                    mAvailable.add(new AvailableNetwork(ssid, result.BSSID));
                    mHandler.onNetworkAvailable(result.level, ssid);
                }
            }
        }

        public Vector<AvailableNetwork> getAvailableNetworks() {
            return new Vector<AvailableNetwork>(mAvailable);
        }

        /** Logs in on the network with the handler's account; the result goes to onConnectComplete. */
        public void connect(AvailableNetwork network, DefaultWiFiEventHandler handler) {
            Credentials creds = handler.onGetCredentials();
            int errorCode = 0;
            try {
                mEngine.login(network.getSSID(), creds.getUsername(), creds.getPassword());
                mConnected = network;
            } catch (EngineExceptions.RadiusRejectException e) {
                errorCode = -24;
            } catch (EngineExceptions.NetworkNotFoundException e) {
                errorCode = -26;
            }
            handler.onConnectComplete(errorCode, new ConnectInfo(network.getSSID(), network.getBSSID()));
        }

        public void disconnect(DefaultWiFiEventHandler handler) {
            if (mConnected == null) {
                throw new BoingoAppLayerExceptions.NetworkNotConnectedException("no network connected");
            }
            try {
                mEngine.logout(mConnected.getSSID());
            } catch (EngineExceptions.NetworkNotFoundException e) {
                throw new BoingoAppLayerExceptions.NetworkNotFoundException(e.getMessage());
            } finally {
                mConnected = null;
            }
        }
    }
}
