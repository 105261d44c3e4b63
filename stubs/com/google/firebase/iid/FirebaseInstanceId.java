// Stand-in for Firebase's FirebaseInstanceId (Firebase can't be had in this build). Tokens are
// minted on the device itself: one random token per (sender id, scope), kept until deleted.
package com.google.firebase.iid;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseInstanceId {

    private static final String DEFAULT_KEY = "*";
    private static FirebaseInstanceId instance;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new HashMap<>();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** The token last issued for any sender, or null before one was requested. */
    public synchronized String getToken() {
        return tokens.get(DEFAULT_KEY);
    }

    public synchronized String getToken(String senderId, String scope) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = senderId + "/" + scope;
        String token = tokens.get(key);
        if (token == null) {
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            token = sb.toString();
            tokens.put(key, token);
        }
        tokens.put(DEFAULT_KEY, token);
        return token;
    }

    public synchronized void deleteToken(String senderId, String scope) throws IOException {
        String token = tokens.remove(senderId + "/" + scope);
        if (token != null && token.equals(tokens.get(DEFAULT_KEY))) {
            tokens.remove(DEFAULT_KEY);
        }
    }
}
