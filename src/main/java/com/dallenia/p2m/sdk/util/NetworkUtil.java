/*
 * Helpers for the SDK's HTTP transport: connectivity and airplane-mode checks, reading a response
 * stream into bytes or a string, and preparing an HttpURLConnection with timeouts and identity
 * headers. The header methods take the client id from TransportUtil. When the SecurityHelper
 * reports it is encrypting, they send the id encrypted and Base64-encoded through encryptToBase64;
 * otherwise they send it as plain text. Request properties must be set before the connection is
 * opened, since HttpURLConnection refuses them afterwards.
 */
package com.dallenia.p2m.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;

import com.dallenia.p2m.sdk.config.PlatformDataHolder;
import com.dallenia.p2m.sdk.task.tasks.SecurityHelper;
import com.dallenia.p2m.sdk.transport.TransportUtil;
import com.dallenia.p2m.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class NetworkUtil
{
    public final static String CLIENT_ID_HEADER = "X-Client-Id";

    private static final String logTag = "P2M_NetworkUtil";
    private static final String cacheControlHeader = "Cache-Control";
	private static final String appIdHeader = "X-App-Id";
	private static final String appVersionHeader = "X-App-Version";
    private static final String uuidHeader = "UUID";

    public static boolean isNetworkAlive(Context ctx)
    {
        // check network connectivity
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and the null check
        // covers that case.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isAvailable() && info.isConnected();
    }

    public static boolean isAirplaneModeActive(Context ctx)
    {
        // A missing setting reads as 0, which counts as airplane mode off.
        return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Reads 1024 bytes at a time until read returns 0 or -1, and closes the stream in every case.
     * Example: a 2500-byte body arrives as 1024 + 1024 + 452 bytes and yields a 2500-byte array. A
     * null stream gives null, not an empty array.
     */
    public static byte[] readBytesFromStream(InputStream responseIS) throws IOException
    {
        if (responseIS == null)
            return null;

        byte[] b = new byte[1024];
        int n = 0;
        byte[] tmp = new byte[0];
        try {
            while((n = responseIS.read(b)) > 0) {
                tmp = appendBytes(tmp, b, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The exception is printed and rethrown, and the finally block still closes the
            // stream.
            throw e;
        } finally {
            try {
                responseIS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tmp;
    }

    /**
     * Returns a new array holding all of ra followed by the first n bytes of rb. Example: a
     * 2048-byte ra with n of 452 gives 2500 bytes.
     */
    private static byte[] appendBytes( byte ra[], byte rb[], int n )
    {
        final int a = ra.length;
        final byte[] r = new byte[a+n];

        System.arraycopy(ra, 0, r, 0, a);
        System.arraycopy( rb, 0, r, a, n);
        return r;
    }

    /**
     * A null stream gives "" rather than null. The bytes are turned into text with the platform
     * default charset by ByteArrayOutputStream.toString.
     */
    public static String readStringFromStream(InputStream responseIS) throws IOException
    {
        if (responseIS != null) {
            DataInputStream di = new DataInputStream(responseIS);
            byte[] b = new byte[1024];
            int n = 0;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            while((n = di.read(b)) > 0) {
                buffer.write(b, 0, n);
            }
            di.close();
            return buffer.toString();
        }
        return "";
    }

    public static void addRequestTimeouts(HttpURLConnection urlConnection)
    {
        if(urlConnection != null)
        {
            urlConnection.setConnectTimeout(60000);    // timeout value to be set as 60secs
            urlConnection.setReadTimeout(60000);
        }
    }

    /**
     * Sets nothing when the context or the connection is null. Cache-Control is set first, so it
     * stays on the request even if a later encryption step throws and the exception is only
     * logged.
     */
    public static void addCommonRequestHeader(HttpURLConnection urlConnection, Context ctx, SecurityHelper securityHelper)
    {
        if(ctx == null)
        {
            Logger.e(logTag, "addHashRequestHeader context is null!");
            return;
        }
        if(urlConnection == null)
        {
            Logger.e(logTag, "addHashRequestHeader request is null!");
            return;
        }
        try {
            urlConnection.setRequestProperty(cacheControlHeader, "no-cache");

            if ( securityHelper.isEncrypting()) {
				// Encrypt the X-Client-Id header
                urlConnection.setRequestProperty(CLIENT_ID_HEADER, encryptToBase64(TransportUtil.getClientId(ctx), securityHelper));

				// Only for server id 10, the app id and app version headers are added, encrypted
				// the same way as the client id.
				if (securityHelper.getServerId() == 10) {
					PlatformDataHolder platformData = PlatformDataHolder.getInstance(ctx);
					urlConnection.setRequestProperty(appIdHeader, encryptToBase64(platformData.getAppId(), securityHelper));
					urlConnection.setRequestProperty(appVersionHeader, encryptToBase64(platformData.getAppVersion(), securityHelper));
				}
            } else {
				urlConnection.setRequestProperty(CLIENT_ID_HEADER, TransportUtil.getClientId(ctx));
			}
        }
        catch (Exception ex)
        {
            Logger.e(logTag, "Couldn't generate http header hash ex:" + ex.toString());
        }
    }

    /**
     * Despite the method name, the header value is the client id, sent under the UUID header name;
     * it is encrypted only when the helper is encrypting.
     */
    public static void addDeviceSerialHeader(HttpURLConnection urlConnection, SecurityHelper securityHelper, Context context)
    {
        if(urlConnection == null)
        {
            Logger.e(logTag, "urlConnection is null!");
            return;
        }

        if(securityHelper == null)
        {
            Logger.e(logTag, "securityHelper is null!");
            return;
        }

        try {
            if( securityHelper.isEncrypting()) {
                // Encrypt the UUID header
                urlConnection.setRequestProperty(uuidHeader, encryptToBase64(TransportUtil.getClientId(context), securityHelper));
            }
            else {
                urlConnection.setRequestProperty(uuidHeader, TransportUtil.getClientId(context));
            }
        }
        catch (Exception ex)
        {
            Logger.e(logTag, "Couldn't generate http header hash exception:" + ex.toString());
        }
    }

    public static String getClientIdHeader( Context ctx, SecurityHelper securityHelper )
    {
        // Encrypts the id whether or not securityHelper reports that it is encrypting.
        return encryptToBase64(TransportUtil.getClientId(ctx), securityHelper);
    }

    // Encrypts the value and encodes it as Base64 for use in a header
    private static String encryptToBase64(String clientId, SecurityHelper securityHelper )
    {

        byte [] clientIdEncrypted = securityHelper.encrypt(clientId);
        // NO_WRAP keeps the encoded value on one line, so no line break ends up inside the header
        // value.
        return  Base64.encodeToString(clientIdEncrypted, Base64.NO_WRAP);
    }

}
