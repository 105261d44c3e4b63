// Stand-in for a hotspot's captive portal (a real one can't be had here): a small working portal
// on loopback (com.sun.net.httpserver). Until a client logs in, the connectivity probe
// /generate_204 is answered with a 302 to the login form /login; with WISPr on, the redirect
// body and the login page carry the WISPr XML (MessageType 100 "Initial", LoginURL), as a hotspot
// serves it to a client that follows redirects. It has one account, its caller's user name and
// password: POST /login with them logs in; the probe then answers 204; a failed login shows the
// form again. GET /logout logs out again.
package com.dallenia.stubs.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class CaptivePortal {

    private final HttpServer server;
    private final String user, password;
    private volatile boolean wispr;
    private volatile boolean loggedIn;

    /** Serves on 127.0.0.1; port 0 picks a free port. Its one account is user with password. */
    public CaptivePortal(int port, boolean wispr, String user, String password) throws IOException {
        this.wispr = wispr;
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/generate_204", this::probe);
        server.createContext("/login", this::login);
        server.createContext("/logout", ex -> {
            loggedIn = false;
            send(ex, 200, "text/html", "<html><body>Logged out</body></html>");
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setWispr(boolean wispr) {
        this.wispr = wispr;
    }

    public void stop() {
        server.stop(0);
    }

    private void probe(HttpExchange ex) throws IOException {
        if (loggedIn) {
            ex.sendResponseHeaders(204, -1);
            ex.close();
            return;
        }
        String loginUrl = baseUrl() + "/login";
        ex.getResponseHeaders().set("Location", loginUrl);
        String body = wispr
                ? "<html>" + wisprRedirect() + "</html>"
                : "<html><body><a href=\"" + loginUrl + "\">Sign in</a></body></html>";
        send(ex, 302, "text/html", body);
    }

    /** The WISPr Redirect message (Initial), in an HTML comment as hotspots put it on their pages. */
    private String wisprRedirect() {
        return "<!--<?xml version=\"1.0\" encoding=\"UTF-8\"?><WISPAccessGatewayParam"
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><Redirect>"
                + "<AccessProcedure>1.0</AccessProcedure><AccessLocation>loopback</AccessLocation>"
                + "<LocationName>Loopback Hotspot</LocationName><LoginURL>" + baseUrl() + "/login</LoginURL>"
                + "<MessageType>100</MessageType><ResponseCode>0</ResponseCode></Redirect>"
                + "</WISPAccessGatewayParam>-->";
    }

    private void login(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 200, "text/html", form(""));
            return;
        }
        Map<String, String> form = parseForm(ex.getRequestBody());
        loggedIn = user.equals(form.get("UserName")) && password.equals(form.get("Password"));
        if (wispr) {
            // WISPr Authentication Reply: 50 login succeeded, 100 login failed
            send(ex, 200, "text/xml", "<WISPAccessGatewayParam><AuthenticationReply><MessageType>120</MessageType>"
                    + "<ResponseCode>" + (loggedIn ? 50 : 100) + "</ResponseCode>"
                    + (loggedIn ? "<LogoffURL>" + baseUrl() + "/logout</LogoffURL>" : "")
                    + "</AuthenticationReply></WISPAccessGatewayParam>");
        } else {
            // A failed login shows the form again, with the reason, as portals commonly do.
            send(ex, 200, "text/html", loggedIn
                    ? "<html><body>You are connected</body></html>"
                    : form("<p>Login failed</p>"));
        }
    }

    private String form(String message) {
        return "<html><head><title>Hotspot login</title></head><body>" + message + (wispr ? wisprRedirect() : "")
                + "<form action=\"" + baseUrl() + "/login\" method=\"post\">"
                + "<input type=\"text\" name=\"UserName\"/><input type=\"password\" name=\"Password\"/>"
                + "<input type=\"hidden\" name=\"FNAME\" value=\"0\"/>"
                + "<input type=\"submit\" name=\"button\" value=\"Login\"/></form></body></html>";
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) != -1; ) {
            buf.write(b, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : buf.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
