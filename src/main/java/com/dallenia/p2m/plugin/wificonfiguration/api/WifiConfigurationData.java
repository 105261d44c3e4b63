/*
 * Holds one Wi-Fi configuration instance (type, credential status, SSID, security mode, username
 * and password) read from the numbered resources of a P2MObjInstanceValue. The constructor first
 * applies the WifiConfigurationPlugin defaults and then overwrites each field whose resource is
 * present, so a null value, null resources or a missing resource leaves the default in place. Enum
 * fields are kept in resources as ordinals and turned back into constants by indexing values().
 */
package com.dallenia.p2m.plugin.wificonfiguration.api;

import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.plugin.wificonfiguration.WifiConfigurationPlugin;

public final class WifiConfigurationData
{
    public enum TYPE
    {
        OPERATOR,
        USER
    }
    public enum CREDENTIAL_STATUS
    {
        UNKNOWN,
        STORED,
        PASSED,
        FAILED,
        CLEARED,
        REMOVED
    }
    public enum SECURITY
    {
        OPEN,
        WEP_64,
        WEP_128,
        WPA2_PSK,
        WPAWPA2_PSK,
        EAP_TTLS_PAP,
        EAP_PEAP_MSCHAPV2,
        UNKNOWN
    }
    /**
     * These initializers are never observed, because the only constructor reassigns every field,
     * starting from the WifiConfigurationPlugin defaults.
     */
    private TYPE type = TYPE.OPERATOR;
    private CREDENTIAL_STATUS credentialStatus = CREDENTIAL_STATUS.UNKNOWN;
    private String ssid;
    private SECURITY security = SECURITY.WPAWPA2_PSK;
    private String username;
    private String password;
    private long instanceIndex = -1;

    public WifiConfigurationData(long index, P2MObjInstanceValue instValue)
    {
        instanceIndex = index;

        type = WifiConfigurationPlugin.DEFAULT_TYPE;
        credentialStatus = WifiConfigurationPlugin.DEFAULT_CRED_STATUS;
        ssid = "";
        security = WifiConfigurationPlugin.DEFAULT_SECURITY;
        username = "";
        password = "";

        if (instValue != null)
        {
            if (instValue.resources != null)
            {
                // Resource 0 holds the TYPE ordinal and getOrElse falls back to the default's
                // ordinal; a stored ordinal outside 0..1 would throw
                // ArrayIndexOutOfBoundsException when indexing values().
                if (instValue.resources.get(0) != null)
                {
                    type = TYPE.values()[instValue.resources.get(0)
                        .getOrElse(WifiConfigurationPlugin.DEFAULT_TYPE.ordinal())];
                }
                if (instValue.resources.get(1) != null)
                {
                    // Same ordinal lookup for resource 1: for example a stored 3 becomes FAILED,
                    // since values() lists UNKNOWN, STORED, PASSED, FAILED and so on.
                    credentialStatus = CREDENTIAL_STATUS.values()[instValue.resources
                            .get(1)
                            .getOrElse(WifiConfigurationPlugin.DEFAULT_CRED_STATUS.ordinal())];
                }
                // String resources fall back to an empty string through getOrElse.
                if (instValue.resources.get(20) != null)
                {
                    ssid = instValue.resources.get(20).getOrElse("");
                }
                if (instValue.resources.get(21) != null)
                {
                    // Resource 21 maps to SECURITY by ordinal, so for example 3 yields WPA2_PSK.
                    security = SECURITY.values()[
                            instValue.resources.get(21).getOrElse(WifiConfigurationPlugin.DEFAULT_SECURITY.ordinal())];
                }
                if (instValue.resources.get(23) != null)
                {
                    username = instValue.resources.get(23).getOrElse("");
                }
                // Resource 22 feeds the password and 23 the username, the reverse of the order
                // they are read in.
                if (instValue.resources.get(22) != null)
                {
                    password = instValue.resources.get(22).getOrElse("");
                }
            }
        }
    }

    public long getInstanceIndex()
    {
        return instanceIndex;
    }

    public TYPE getType()
    {
        return type;
    }

    /**
     * Setters only change this object; nothing here writes the values back to the resources they
     * were read from.
     */
    public void setType(TYPE type)
    {
        this.type = type;
    }

    public CREDENTIAL_STATUS getCredentialStatus()
    {
        return credentialStatus;
    }

    public void setCredentialStatus(CREDENTIAL_STATUS credentialStatus)
    {
        this.credentialStatus = credentialStatus;
    }

    public String getSSID()
    {
        return ssid;
    }

    public void setSSID(String ssid)
    {
        this.ssid = ssid;
    }

    public SECURITY getSecurity()
    {
        return security;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(final String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(final String password)
    {
        this.password = password;
    }

    @Override
    public String toString()
    {
        return "WifiConfigurationData{"
            + "mInsstanceIndex=\'" + instanceIndex +
            "\'mType='" + type + '\'' +
            ", mCredentialStatus='" + credentialStatus + '\'' +
            ", mSSID=" + ssid +
            ", mSecurity=" + security +
            ", mUsername='" + username + '\'' +
            ", mPassword='" + password + '\'' +
            '}';
    }
}
