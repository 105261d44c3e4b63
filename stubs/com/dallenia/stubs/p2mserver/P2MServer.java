// Stand-in for the device-management (P2M) server that commands the devices running the P2M SDK.
// It serves on loopback only and speaks the SDK's JSON-RPC over HTTP: bootstrap (under the
// device's bootstrap PSK), register, poll, operation results and notifications, each device on
// its own URLs and under its own AES key handed out at bootstrap. Commands queued for a device
// go out on its next poll or in a push message; the replies, notifications and uploads it sends
// are kept for the caller. It also serves the files (policies, packages) devices download; made
// busy, it answers a download 503 with the seconds the device is to wait before it tries again.
package com.dallenia.stubs.p2mserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class P2MServer implements AutoCloseable {

    /** Security object resources and modes, as the SDK numbers them. */
    private static final int MODE_PSK = 0;
    private static final int SERVER_ID = 0;

    /** One managed device: its URLs' token, key, registration and traffic. */
    public static final class Device {
        public final String clientId;
        final String token;
        final byte[] key;
        volatile JSONObject registration;
        final List<JSONObject> pending = new ArrayList<>();
        final Map<String, JSONObject> results = new HashMap<>();
        final List<JSONObject> notifications = new ArrayList<>();
        final List<byte[]> uploads = new ArrayList<>();

        Device(String clientId, String token, byte[] key) {
            this.clientId = clientId;
            this.token = token;
            this.key = key;
        }
    }

    private final byte[] bootstrapPsk;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> byClientId = new HashMap<>();
    private final Map<String, Device> byToken = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextCommandId = 1;
    private int busyFor = -1;

    /**
     * @param bootstrapPsk the key provisioned in the devices' bootstrap security instance
     *                     (16 bytes: the SDK's cipher uses the key length as IV length)
     */
    public P2MServer(byte[] bootstrapPsk) throws IOException {
        this(bootstrapPsk, 0);
    }

    /** @param port the loopback port to serve on (0: any free one) */
    public P2MServer(byte[] bootstrapPsk, int port) throws IOException {
        this.bootstrapPsk = bootstrapPsk.clone();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String bootstrapUrl() {
        return baseUrl() + "/bootstrap";
    }

    @Override
    public void close() {
        http.stop(0);
        executor.shutdownNow();
    }

    public synchronized Device device(String clientId) {
        return byClientId.get(clientId);
    }

    /** The register request's params, or null while the device has not registered. */
    public synchronized JSONObject registration(String clientId) {
        Device d = byClientId.get(clientId);
        return d == null ? null : d.registration;
    }

    /**
     * Queues a JSON-RPC request for the device's next poll and returns its id.
     */
    public synchronized String command(String clientId, String method, String uri, Object data) {
        Device d = byClientId.get(clientId);
        if (d == null) {
            throw new IllegalStateException("Unknown device " + clientId);
        }
        String id = "c" + (nextCommandId++);
        try {
            JSONObject params = new JSONObject().put("uri", uri);
            if (data != null) {
                params.put("data", data);
            }
            d.pending.add(new JSONObject().put("jsonrpc", "2.0").put("id", id)
                    .put("method", method).put("params", params));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return id;
    }

    /** Queues a request exactly as given (for requests the SDK should refuse). */
    public synchronized void rawCommand(String clientId, JSONObject request) {
        byClientId.get(clientId).pending.add(request);
    }

    /**
     * Takes the device's queued commands into a push message payload, as the push service would
     * carry it: {"p": Base64 of the commands encrypted under the device's key}.
     */
    public synchronized String pushPayload(String clientId) {
        Device d = byClientId.get(clientId);
        JSONArray batch = new JSONArray();
        for (JSONObject command : d.pending) {
            batch.put(command);
        }
        d.pending.clear();
        try {
            return new JSONObject().put("p", Base64.getEncoder().encodeToString(encrypt(batch.toString(), d.key))).toString();
        } catch (GeneralSecurityException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Publishes a file for devices to download and returns its URL. */
    public synchronized String publish(String name, byte[] content) {
        files.put(name, content.clone());
        return baseUrl() + "/files/" + name;
    }

    /** Makes the file server busy for the next download, which it answers 503 with the seconds to wait. */
    public synchronized void busy(int retrySeconds) {
        busyFor = retrySeconds;
    }

    /** The bodies the device uploaded, in order. */
    public synchronized List<byte[]> uploads(String clientId) {
        Device d = byClientId.get(clientId);
        return d == null ? new ArrayList<byte[]>() : new ArrayList<>(d.uploads);
    }

    /** The device's reply to the request with this id, or null until it came. */
    public synchronized JSONObject result(String clientId, String id) {
        Device d = byClientId.get(clientId);
        return d == null ? null : d.results.get(id);
    }

    public synchronized List<JSONObject> notifications(String clientId) {
        Device d = byClientId.get(clientId);
        return d == null ? new ArrayList<JSONObject>() : new ArrayList<>(d.notifications);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] path = ex.getRequestURI().getPath().split("/");
            byte[] body = readAll(ex.getRequestBody());
            if (path.length == 2 && "bootstrap".equals(path[1]) && "POST".equals(ex.getRequestMethod())) {
                bootstrap(ex, body);
                return;
            }
            if (path.length == 3 && "files".equals(path[1]) && "GET".equals(ex.getRequestMethod())) {
                file(ex, path[2]);
                return;
            }
            Device d;
            synchronized (this) {
                d = path.length == 4 && "d".equals(path[1]) ? byToken.get(path[2])
                        // log uploads name their device in the plain Client-ID header
                        : path.length == 2 && "upload".equals(path[1])
                        ? byClientId.get(ex.getRequestHeaders().getFirst("Client-ID")) : null;
            }
            if (d == null) {
                // Unknown device: the SDK answers 401 by bootstrapping again.
                reply(ex, 401, new byte[0]);
                return;
            }
            if (!d.clientId.equals(decryptHeader(ex, "X-Client-Id", d.key))) {
                reply(ex, 403, new byte[0]);
                return;
            }
            String endpoint = path[path.length - 1];
            if ("poll".equals(endpoint) && "GET".equals(ex.getRequestMethod())) {
                poll(ex, d);
            } else if ("register".equals(endpoint) && "POST".equals(ex.getRequestMethod())) {
                register(ex, d, new JSONObject(decrypt(body, d.key)));
            } else if ("ops".equals(endpoint) && "POST".equals(ex.getRequestMethod())) {
                results(d, decrypt(body, d.key));
                reply(ex, 200, new byte[0]);
            } else if ("notify".equals(endpoint) && "POST".equals(ex.getRequestMethod())) {
                notification(d, decrypt(body, d.key));
                reply(ex, 200, new byte[0]);
            } else if ("upload".equals(endpoint) && "POST".equals(ex.getRequestMethod())) {
                // uploads come as sent, not under the device's key
                synchronized (this) {
                    d.uploads.add(body);
                }
                reply(ex, 200, new byte[0]);
            } else {
                reply(ex, 404, new byte[0]);
            }
        } catch (GeneralSecurityException | JSONException e) {
            reply(ex, 400, new byte[0]);
        } catch (RuntimeException e) {
            reply(ex, 500, new byte[0]);
        }
    }

    /**
     * Takes the device under management: fresh URLs and key, written into the SDK's config
     * object and a new security instance (server id 0) that the SDK then registers with.
     */
    private void bootstrap(HttpExchange ex, byte[] body) throws IOException, GeneralSecurityException, JSONException {
        JSONObject request = new JSONObject(decrypt(body, bootstrapPsk));
        String clientId = request.getJSONObject("params").getString("clientId");
        if (!"bootstrap".equals(request.getString("method"))
                || !clientId.equals(decryptHeader(ex, "X-Client-Id", bootstrapPsk))) {
            reply(ex, 400, new byte[0]);
            return;
        }
        byte[] token = new byte[8];
        byte[] key = new byte[16];
        random.nextBytes(token);
        random.nextBytes(key);
        Device d = new Device(clientId, hex(token), key);
        synchronized (this) {
            Device old = byClientId.put(clientId, d);
            if (old != null) {
                byToken.remove(old.token);
            }
            byToken.put(d.token, d);
        }
        String deviceUrl = baseUrl() + "/d/" + d.token + "/";
        JSONArray commands = new JSONArray()
                .put(rpc("b1", "delete", "/0", null))
                .put(rpc("b2", "write", "/1002/0", senml(
                        item("1", "sv", deviceUrl + "ops"),
                        item("2", "sv", deviceUrl + "poll"),
                        item("3", "sv", deviceUrl + "notify"))))
                .put(rpc("b3", "create", "/0", senml(
                        item("0", "sv", deviceUrl + "register"),
                        item("1", "bv", "false"),
                        item("2", "v", Integer.toString(MODE_PSK)),
                        item("5", "sv", Base64.getEncoder().encodeToString(key)),
                        item("10", "v", Integer.toString(SERVER_ID)))));
        JSONObject response = new JSONObject().put("jsonrpc", "2.0").put("id", request.getString("id"))
                .put("result", new JSONObject().put("status", "OK").put("commands", commands));
        reply(ex, 200, encrypt(response.toString(), bootstrapPsk));
    }

    private void register(HttpExchange ex, Device d, JSONObject request) throws IOException, GeneralSecurityException, JSONException {
        JSONObject params = request.getJSONObject("params");
        if (!"register".equals(request.getString("method")) || !d.clientId.equals(params.getString("clientId"))) {
            reply(ex, 400, new byte[0]);
            return;
        }
        d.registration = params;
        JSONObject response = new JSONObject().put("jsonrpc", "2.0").put("id", request.getString("id"))
                .put("result", new JSONObject().put("status", "OK").put("commands", new JSONArray()));
        reply(ex, 200, encrypt(response.toString(), d.key));
    }

    private void poll(HttpExchange ex, Device d) throws IOException, GeneralSecurityException {
        if (!d.clientId.equals(decryptHeader(ex, "UUID", bootstrapPsk))) {
            reply(ex, 403, new byte[0]);
            return;
        }
        JSONArray batch = new JSONArray();
        synchronized (this) {
            for (JSONObject command : d.pending) {
                batch.put(command);
            }
            d.pending.clear();
        }
        reply(ex, 200, batch.length() == 0 ? new byte[0] : encrypt(batch.toString(), d.key));
    }

    private void file(HttpExchange ex, String name) throws IOException {
        byte[] content;
        int busy;
        synchronized (this) {
            content = files.get(name);
            busy = busyFor;
            busyFor = -1;
        }
        if (busy >= 0) {
            reply(ex, 503, String.valueOf(busy).getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(ex, content == null ? 404 : 200, content == null ? new byte[0] : content);
    }

    private void results(Device d, String body) throws JSONException {
        JSONArray replies = body.trim().startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
        synchronized (this) {
            for (int i = 0; i < replies.length(); i++) {
                JSONObject reply = replies.getJSONObject(i);
                d.results.put(reply.getString("id"), reply);
            }
        }
    }

    private void notification(Device d, String body) throws JSONException {
        JSONArray notes = body.trim().startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
        synchronized (this) {
            for (int i = 0; i < notes.length(); i++) {
                d.notifications.add(notes.getJSONObject(i));
            }
        }
    }

    private static JSONObject rpc(String id, String method, String uri, Object data) throws JSONException {
        JSONObject params = new JSONObject().put("uri", uri);
        if (data != null) {
            params.put("data", data);
        }
        return new JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params);
    }

    private static JSONObject senml(JSONObject... items) throws JSONException {
        JSONArray e = new JSONArray();
        for (JSONObject item : items) {
            e.put(item);
        }
        return new JSONObject().put("e", e);
    }

    private static JSONObject item(String name, String kind, String value) throws JSONException {
        return new JSONObject().put("n", name).put(kind, value);
    }

    /** The SDK's cipher: AES/CBC/PKCS5Padding, IV of zero bytes as long as the cipher's block. */
    private static Cipher cipher(int mode, byte[] key) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[c.getBlockSize()]));
        return c;
    }

    private static String decrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(data), StandardCharsets.UTF_8);
    }

    private static byte[] encrypt(String text, byte[] key) throws GeneralSecurityException {
        return cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String decryptHeader(HttpExchange ex, String name, byte[] key) throws GeneralSecurityException {
        String value = ex.getRequestHeaders().getFirst(name);
        return value == null ? null : decrypt(Base64.getMimeDecoder().decode(value), key);
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
