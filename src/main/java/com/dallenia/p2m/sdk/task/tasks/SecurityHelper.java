package com.dallenia.p2m.sdk.task.tasks;

import android.content.Context;

import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.security.ISecurityPluginApi;
import com.dallenia.p2m.sdk.plugin.security.SecurityInstance;
import com.dallenia.p2m.sdk.plugin.security.SecurityMode;
import com.dallenia.p2m.sdk.util.AesWrapper;
import com.dallenia.p2m.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

/**
 * Ties one server id to the security instance found for it. It reports whether traffic is
 * encrypted, runs AES-CBC with that instance's private key, and builds TLS trust from the server
 * certificate.
 */
public class SecurityHelper {

	private SecurityInstance securityInstance;
	private int serverId;
	private AesWrapper aesWrapper;

	public static final Charset CRYPTO_CHARSET = AesWrapper.UTF_8;

	private byte[] cachedKey;

	public SecurityHelper(Context context, int serverId) {
		this(context, serverId, false);
	}

	/**
	 * Throws IllegalStateException when no security plugin is registered. The looked-up instance
	 * may still be null. In that case isEncrypting returns false, while the key and certificate
	 * methods throw.
	 */
	public SecurityHelper(Context context, int serverId, boolean useDummySecurityInstance) {
		this.serverId = serverId;
		P2MCore core = P2MCore.instance(context);
		ISecurityPluginApi pluginApi = core.getUniquePluginAPI(ISecurityPluginApi.class);
		if (pluginApi == null) {
			throw new IllegalStateException("security plugin api is null!");
		}
		if (useDummySecurityInstance) {
			// use the default security instance (instance id 0)
			securityInstance = pluginApi.findInstanceByInstanceId(0L);
		} else {
			securityInstance = pluginApi.findInstanceByServerId(serverId);
		}

		aesWrapper = AesWrapper.getInstance(context);
	}

	/**
	 * @return server id associated with this SecurityHelper instance
	 */
	public int getServerId() {
		return serverId;
	}

	/**
	 * Returns an information whether communication with server contacted using this SecurityHelper instance should be encrypted.
	 *
	 * @return <code>true</code> if communication should be encrypted, <code>false</code> otherwise
	 */
	public boolean isEncrypting() {
		boolean isEncrypting = false;

		if (securityInstance != null) {
			SecurityMode securityMode = securityInstance.getSecurityMode();
			if (securityMode != null && securityMode != SecurityMode.NOSEC) {
				isEncrypting = true;
			}
		}

		return isEncrypting;
	}

	/**
	 * The key is read once and kept for the life of this helper, so a key changed later on the
	 * security instance is not seen here. A null or zero-length key throws and is not cached, so
	 * the next call reads it again.
	 */
	private byte[] getKey() {

		if (cachedKey == null) {

			if (securityInstance == null) {

				throw new IllegalStateException("getKey(): " + "securityInstance"
						+ " may not be null");
			}

			byte[] key = securityInstance.getPrivateKey();

			if (key == null || key.length == 0) {

				throw new IllegalStateException("getKey(): " + "privateKey"
						+ " may not be null or empty");
			}

			cachedKey = key;
		}

		return cachedKey;
	}

	/**
	 * Encrypts given text using AES-CBC algorithm and Server's key.
	 *
	 * @param plainText the text to be encrypted
	 * @return byte buffer containing encrypted data
	 */
	public byte[] encrypt(String plainText) {
		return aesWrapper.encryptAesCbc(plainText, getKey());
	}

	/**
	 * Encrypts given data using AES-CBC algorithm and Server's key.
	 *
	 * @param plainText the data to be encrypted
	 * @return byte buffer containing encrypted data
	 */
	public byte[] encrypt(byte[] plainText) {
		return aesWrapper.encryptAesCbc(plainText, getKey());
	}

	/**
	 * Decrypts given byte buffer into text using AES-CBC algorithm and Server's key.
	 *
	 * @param encryptedData byte buffer with encrypted data to be decrypted
	 * @return decrypted text
	 */
	public String decrypt(byte[] encryptedData) {
		return aesWrapper.decryptAesCbc(encryptedData, getKey());
	}

	/**
	 * Decrypts given byte buffer into raw bytes using AES-CBC algorithm and Server's key.
	 *
	 * @param encryptedData byte buffer with encrypted data to be decrypted
	 * @return decrypted bytes
	 */
	public byte[] decryptRaw(byte[] encryptedData) {
		return aesWrapper.decryptRawAesCbc(encryptedData, getKey());
	}

	/**
	 * Check if the Server's certificate is trusted.
	 *
	 * @return CertificateCheckResult instance
	 */
	public CertificateCheckResult checkCertificate() {
		if (securityInstance == null) {
			throw new IllegalStateException( "checkCertificate(): "
					+ "mSecurityInstance" + " may not be null");
		}

		InputStream caInput = null;
		CertificateCheckResult result = null;
		try {
			// A null server identity means the platform's default trust applies. The result is OK
			// but has no SSLContext, so getConnection keeps the default socket factory.
			byte[] identity = securityInstance.getServerIdentity();
			if (identity == null) {
				Logger.v("Dealing with a well known trusted certificate.");
				return CertificateCheckResult.getWellTrusted();
			}
			// Load CA from an InputStream
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			caInput = new BufferedInputStream(new ByteArrayInputStream(identity));
			Certificate ca;

			ca = cf.generateCertificate(caInput);

			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// Loading with a null stream gives an empty store, so the server identity becomes the
			// only trusted certificate for this context.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			// Create an SSLContext that uses our TrustManager
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);

			result = new CertificateCheckResult(context, securityInstance);

		} catch (CertificateException e) {
			Logger.e("P2M_SecurityHelper", e);
			result = CertificateCheckResult.getFalse();
		} catch (NoSuchAlgorithmException e) {
			Logger.e("P2M_SecurityHelper", e);
			result = CertificateCheckResult.getFalse();
		} catch (KeyStoreException e) {
			Logger.e("P2M_SecurityHelper", e);
			result = CertificateCheckResult.getFalse();
		} catch (KeyManagementException e) {
			Logger.e("P2M_SecurityHelper", e);
			result = CertificateCheckResult.getFalse();
		} catch (IOException e) {
			Logger.e("P2M_SecurityHelper", e);
			result = CertificateCheckResult.getFalse();
		} finally {
			// caInput is still null when the method returned early for a null identity.
			if (caInput != null) {
				try {
					caInput.close();
				} catch (IOException e) {
					Logger.e("P2M_SecurityHelper", e);
				}
			}
		}

		return result;
	}

	static class TrustAllHostnameVerifier implements HostnameVerifier {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			Logger.i("P2M_SecurityHelper", "Approving certificate for " + hostname);
			return true;
		}
	}

	/**
	 * Outcome of checkCertificate. OK with no sslContext means platform default trust. OK with a
	 * context means only the server identity certificate is trusted.
	 */
	public static class CertificateCheckResult {

		private SecurityInstance securityInstance;
		private SSLContext sslContext;
		private boolean result = false;

		private CertificateCheckResult() {

		}

		public static CertificateCheckResult getFalse() {
			return new CertificateCheckResult();
		}

		public static CertificateCheckResult getWellTrusted() {
			CertificateCheckResult certificateCheckResult = new CertificateCheckResult();
			certificateCheckResult.result = true;
			return certificateCheckResult;
		}

		/**
		 * Used by checkCertificate once the server certificate has been parsed into an SSLContext.
		 */
		protected CertificateCheckResult(SSLContext sslContext, SecurityInstance securityInstance) {
			this.result = true;
			this.sslContext = sslContext;
			this.securityInstance = securityInstance;
		}

		private boolean isHttpsUrl(URL url) {
			return url.toString().startsWith("https://");
		}

		public boolean isOk() {
			return result;
		}

		public boolean isTrustingAllHosts() {
			return false;
		}

		private boolean isSslContextMissing() {
			return sslContext == null;
		}

		/**
		 * Opens a connection to the given URL; https connections use the trusted SSL context.
		 *
		 * @param url the url of the connection target
		 * @return the instance of the HttpURLConnection
		 */
		public HttpURLConnection getConnection(URL url) throws IOException {
			if (url == null) {
				throw new IllegalArgumentException("Cannot return the HttpsURLConnection, the " +
						"URL provided is null!");
			}
			// Failing results never open a connection.
			if (!result) {
				throw new IllegalStateException("Cannot return the HttpsURLConnection, " +
						"because of the certificate mismatch.");
			}

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// The custom socket factory is set only when a context exists and the URL is https.
			// Otherwise the connection is returned as opened, so an http URL gets no TLS.
			if (!isSslContextMissing() && isHttpsUrl(url)) {
				HttpsURLConnection secureConnection = (HttpsURLConnection) connection;
				secureConnection.setSSLSocketFactory(sslContext.getSocketFactory());
				if (isTrustingAllHosts()) {
					secureConnection.setHostnameVerifier(new TrustAllHostnameVerifier());
				} else {
					// The default verifier is captured when this connection is opened. A later
					// change of the process-wide default does not reach it.
					final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
					secureConnection.setHostnameVerifier(new HostnameVerifier() {

						@Override
						public boolean verify(String hostname, SSLSession session) {
							String hostnameFromSession = session.getPeerHost();
							Logger.d("P2M_SecurityHelper", "Verifying certificate for " + hostname +
									", peer host: " + hostnameFromSession);
							// A null hostname is rejected before the default verifier is asked.
							// The session's peer host is only logged.
							return hostname != null && defaultVerifier.verify(hostname, session);
						}
					});
				}
			}
			return connection;
		}
	}
}
