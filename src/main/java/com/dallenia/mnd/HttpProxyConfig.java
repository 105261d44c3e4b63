package com.dallenia.mnd;

/*
 * This is a container class for MNDService to internally provide and
 * maintain HTTP proxy policy settings.
 */
public class HttpProxyConfig{
    /**
     * There are no setters, so the values given at construction stay fixed.
     */
    private HttpProxyType Type = HttpProxyType.NONE; // The type of HTTP proxy settings to apply for network interfaces
    private String HostName = ""; // The HostName to apply as a static HTTP proxy (if type == STATIC)
    private int Port = 0; // The TCP port to apply as a static HTTP proxy (if type == STATIC)
    private String BypassList = ""; // The list of domain names to bypass the static proxy (if type == STATIC)

    /**
     * The values are stored as given. HostName, Port and BypassList matter only when type is
     * STATIC.
     */
    public HttpProxyConfig(HttpProxyType type, String hostName, int port, String bypassList) {
        this.Type = type;
        this.HostName = hostName;
        this.Port = port;
        this.BypassList = bypassList;
    }

    public HttpProxyType getType(){
        return this.Type;
    }

    public String getHostName(){
        return this.HostName;
    }

    public int getPort(){
        return this.Port;
    }

    public String getBypassList(){
        return this.BypassList;
    }

    /**
     * Lists all four fields, including host and bypass list, even when type is not STATIC.
     */
    public String toString() { 
        return "HttpProxyConfig [Type=" + this.Type 
            + ", HostName="+ this.HostName 
            + ", Port=" + this.Port 
            + ", BypassList=" + this.BypassList
            + "]"; 
    } 
}
