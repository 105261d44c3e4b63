/*
 * Stand-in: replaces the analytics (Titan) upload server that collects events from many devices.
 * It serves HTTPS on loopback only (localhost) and accepts EventManager.UploadData's form POST (fields v, g,
 * t, data) on /upload, answering 200 when all four fields are present and 400 otherwise. Every
 * accepted upload is kept in received(). No secret ships with it: start() makes a fresh key pair
 * and self-signed certificate, and writes the BKS trust store and its password file that
 * EventManager's client reads (BKS comes from spongycastle's provider, registered here).
 */
package com.dallenia.stubs.titanserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TitanServer {

    private final HttpsServer server;
    private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private TitanServer(HttpsServer server) {
        this.server = server;
    }

    /** Starts the server on a free loopback port; see start(File, File, int). */
    public static TitanServer start(File trustStore, File credsFile) throws Exception {
        return start(trustStore, credsFile, 0);
    }

    /**
     * Starts the server on loopback at port (such as the one Setup.xml's analyticsServerURL names;
     * 0 for a free one) and writes trustStore (BKS) and credsFile (its password, the whole file
     * text) for the client.
     */
    public static TitanServer start(File trustStore, File credsFile, int port) throws Exception {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair pair = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=localhost");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 60000L), new Date(now + 86400000L), name, pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
        X509Certificate cert = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));

        char[] password = new BigInteger(80, new SecureRandom()).toString(32).toCharArray();
        KeyStore bks = KeyStore.getInstance("BKS", BouncyCastleProvider.PROVIDER_NAME);
        bks.load(null, null);
        bks.setCertificateEntry("titanserver", cert);
        try (OutputStream out = new FileOutputStream(trustStore)) {
            bks.store(out, password);
        }
        try (OutputStream out = new FileOutputStream(credsFile)) {
            out.write(new String(password).getBytes(StandardCharsets.UTF_8));
        }

        KeyStore own = KeyStore.getInstance("PKCS12");
        own.load(null, null);
        own.setKeyEntry("titanserver", pair.getPrivate(), password, new Certificate[] { cert });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(own, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        TitanServer titanServer = new TitanServer(https);
        https.createContext("/upload", titanServer::handleUpload);
        https.start();
        return titanServer;
    }

    /** The upload URL to give the client as its titan_url. */
    public String url() {
        return "https://localhost:" + server.getAddress().getPort() + "/upload";
    }

    /** The accepted uploads, oldest first, each as its form fields. */
    public List<Map<String, String>> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    private void handleUpload(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> fields = new HashMap<String, String>();
        if ("POST".equals(exchange.getRequestMethod())) {
            InputStream in = exchange.getRequestBody();
            String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"),
                            URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
                }
            }
        }
        boolean complete = fields.containsKey("v") && fields.containsKey("g") && fields.containsKey("t") && fields.containsKey("data");
        if (complete) {
            received.add(fields);
        }
        byte[] answer = (complete ? "OK" : "missing field").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(complete ? 200 : 400, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
