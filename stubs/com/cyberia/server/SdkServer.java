/*
 * Stand-in for the SDK's account and payment server, which can't be had here: a small HTTP server
 * on this machine that serves the endpoints RemoteDataSource calls, in the shapes it parses
 * ({"c":0,"d":{...}} for success, c != 0 for a refusal). Accounts, tokens and orders are kept in
 * memory. Purchases are unpaid until a test's own call marks them paid, and the MyCard page's
 * outcome is whatever the page reports.
 */
package com.cyberia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SdkServer {
    private static final int EMAIL = 5;

    private static class User {
        String uid;
        String token;
        String regTime;
        String bind = "";
        String channelId;
        int channelType;
        String key;
    }

    private final String _appId;
    private final String _appKey;
    private HttpServer _server;
    private String _baseUrl;
    private boolean _thirdPartyPayOpen;
    private int _lastUid = 100000;
    private int _lastOrder;

    private final Map<String, User> _byChannel = new HashMap<>();
    private final Map<String, User> _byToken = new HashMap<>();
    private final Set<String> _paid = new HashSet<>();

    public SdkServer(String appId, String appKey) {
        _appId = appId;
        _appKey = appKey;
    }

    public void start(int port) throws IOException {
        _baseUrl = "http://localhost:" + port;
        _server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }

    /**
     * Whether /app_pay/open_third offers third-party payment.
     */
    public synchronized void setThirdPartyPayOpen(boolean open) {
        _thirdPartyPayOpen = open;
    }

    /**
     * Marks a Google Play purchase, by its purchase token, as paid; /app_pay/google accepts it once.
     */
    public synchronized void markPaid(String purchaseToken) {
        _paid.add(purchaseToken);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            if (path.equals("/mycard")) {
                out = myCardPage(exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                String body = read(exchange.getRequestBody());
                JSONObject req = new JSONObject(body.isEmpty() ? "{}" : body);
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                out = answer(path, req, auth == null ? "" : auth).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | RuntimeException e) {
            out = refusal(400, String.valueOf(e.getMessage())).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String path, JSONObject req, String auth) throws JSONException {
        switch (path) {
            case "/app_user/login_third":
                return loginThird(req);
            case "/app_user/regist":
            case "/app_user/login":
                return emailLogin(path.endsWith("regist"), req, auth);
            case "/app_user/get_url":
                return success(new JSONObject().put("url", _baseUrl + "/page/" + req.getString("type")));
        }
        User user = _byToken.get(auth.startsWith("Bearer ") ? auth.substring(7) : "");
        if (user == null)
            return refusal(401, "unknown token");
        switch (path) {
            case "/app_user/refresh_token":
                _byToken.remove(user.token);
                return login(user);
            case "/app_user/bind":
                return bind(user, req.getString("email"));
            case "/app_pay/open_third":
                return _thirdPartyPayOpen ? success(new JSONObject()) : refusal(1, "third-party pay closed");
            case "/app_pay/google":
                return google(req);
            case "/app_pay_mycard/start_payment":
                String order = "MC" + (++_lastOrder);
                return success(new JSONObject().put("order", order).put("url", _baseUrl + "/mycard?order=" + order));
        }
        return refusal(404, "no such endpoint");
    }

    private JSONObject loginThird(JSONObject req) throws JSONException {
        String id = req.getString("third_party_id");
        int type = req.getInt("third_party_type");
        if (!signed(req, id + req.getString("third_party_name") + type + req.getString("device_id")))
            return refusal(2, "bad sign");
        User user = _byChannel.get(type + ":" + id);
        if (user == null)
            user = create(type, id, null);
        return login(user);
    }

    private JSONObject emailLogin(boolean regist, JSONObject req, String auth) throws JSONException {
        String[] credentials = auth.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2)
                : new String[0];
        if (credentials.length != 2 || !signed(req, credentials[0] + credentials[1]))
            return refusal(2, "bad sign");
        User user = _byChannel.get(EMAIL + ":" + credentials[0]);
        if (regist) {
            if (user != null)
                return refusal(3, "account exists");
            user = create(EMAIL, credentials[0], credentials[1]);
            user.bind = credentials[0];
        } else if (user == null || !user.key.equals(credentials[1])) {
            return refusal(4, "wrong account or key");
        }
        return login(user);
    }

    private JSONObject bind(User user, String email) throws JSONException {
        for (User other : _byChannel.values())
            if (other != user && other.bind.equals(email))
                return refusal(5, "email bound to another account");
        user.bind = email;
        return success(new JSONObject());
    }

    private JSONObject google(JSONObject req) throws JSONException {
        String json = new String(Base64.getDecoder().decode(req.getString("google_original_json")), StandardCharsets.UTF_8);
        JSONObject purchase = new JSONObject(json);
        if (!_paid.remove(purchase.getString("purchaseToken")))
            return refusal(6, "purchase not paid");
        return success(new JSONObject().put("sku", purchase.getString("productId"))
                .put("order", purchase.getString("orderId")));
    }

    private String myCardPage(String query) {
        return "<html><body><p>MyCard " + query + "</p>"
                + "<button onclick=\"android.onPayResult(true)\">Pay</button>"
                + "<button onclick=\"android.onPayResult(false)\">Cancel</button></body></html>";
    }

    private User create(int type, String id, String key) {
        User user = new User();
        user.uid = String.valueOf(++_lastUid);
        user.regTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        user.channelType = type;
        user.channelId = id;
        user.key = key;
        _byChannel.put(type + ":" + id, user);
        return user;
    }

    private JSONObject login(User user) throws JSONException {
        user.token = UUID.randomUUID().toString();
        _byToken.put(user.token, user);
        return success(new JSONObject()
                .put("uid", user.uid)
                .put("access_token", user.token)
                .put("reg_time", user.regTime)
                .put("bind", user.bind)
                .put("channel_id", user.channelId)
                .put("channel_type", user.channelType)
                .put("exceed_time", System.currentTimeMillis() / 1000 + 30 * 24 * 3600));
    }

    private boolean signed(JSONObject req, String fields) throws JSONException {
        return _appId.equals(req.getString("app_id")) && md5(_appId + fields + _appKey).equals(req.getString("sign"));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject success(JSONObject d) throws JSONException {
        return new JSONObject().put("c", 0).put("d", d);
    }

    private static JSONObject refusal(int c, String message) {
        try {
            return new JSONObject().put("c", c).put("m", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; )
            buf.write(chunk, 0, n);
        return buf.toString("UTF-8");
    }
}
