/*
 * Stand-in for the app's own server, the REST API behind connect.ApiManager: a plain HTTP server
 * on 127.0.0.1:8890. It holds users, devices with their statuses, event logs, battery names,
 * firmware files and push tokens, loaded from a seed file and changed by the requests it gets.
 * It finds the user from the payload of the bearer token (an unsigned JWT-shaped string).
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ApiServer {

    public static final int PORT = 8890;
    private static final String BASE = "http://127.0.0.1:" + PORT + "/";

    private static HttpServer server;
    private static File filesDir;
    private static JSONObject seed;
    private static final List<JSONObject> users = new ArrayList<>();
    private static final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private static final List<JSONObject> events = new ArrayList<>();

    /** An error answer: the HTTP status and a message. */
    private static class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Loads the seed (its firmware files are in files/ beside it) and starts listening. A server
     * already running is stopped first, so each start begins from the seed.
     */
    public static synchronized void start(File seedFile) throws IOException, JSONException {
        stop();
        // A relative name is the project's: the tests run from "/", as an app does.
        if (!seedFile.isAbsolute()) seedFile = new File(System.getProperty("basedir"), seedFile.getPath());
        seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        filesDir = new File(seedFile.getAbsoluteFile().getParentFile(), "files");
        users.clear();
        devices.clear();
        events.clear();
        JSONArray list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject user = list.getJSONObject(i);
            user.put("pushTokens", new JSONArray());
            users.add(user);
        }
        list = seed.getJSONArray("devices");
        for (int i = 0; i < list.length(); i++)
            devices.put(list.getJSONObject(i).getString("imei"), list.getJSONObject(i));
        list = seed.getJSONArray("events");
        for (int i = 0; i < list.length(); i++)
            events.add(list.getJSONObject(i));

        // Another run on this machine may hold the port for a while: wait for it.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (java.net.BindException busy) {
                if (tries == 3000) throw busy;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw busy;
                }
            }
        }
        server.createContext("/", ApiServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The stored record of the user with this login or e-mail (push tokens included), or null. */
    public static synchronized JSONObject user(String loginOrEmail) throws JSONException {
        for (JSONObject user : users)
            if (loginOrEmail.equals(user.getString("login")) || loginOrEmail.equalsIgnoreCase(user.getString("email")))
                return new JSONObject(user.toString());
        return null;
    }

    /** The stored record of the device (its owner's id in userId), or null. */
    public static synchronized JSONObject device(String imei) throws JSONException {
        JSONObject device = devices.get(imei);
        return device == null ? null : new JSONObject(device.toString());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    query(exchange.getRequestURI().getRawQuery()),
                    body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)),
                    exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (Status e) {
            code = e.code;
            answer = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (JSONException | IllegalArgumentException e) {
            code = 400;
            answer = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] out;
        String type = "application/json";
        if (answer instanceof byte[]) {
            out = (byte[]) answer;
            type = "application/octet-stream";
        } else {
            out = answer.toString().getBytes(StandardCharsets.UTF_8);
            if (answer instanceof String && !answer.toString().startsWith("{")) type = "text/html; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static synchronized Object route(String method, String path, Map<String, String> params,
                                             JSONObject body, String auth) throws IOException, JSONException {
        if (path.startsWith("/files/")) return file(path.substring(7));
        if (path.startsWith("/pages/")) {
            JSONObject pages = seed.getJSONObject("pages");
            String name = path.substring(7);
            if (!pages.has(name)) throw new Status(404, "no page " + name);
            return pages.getString(name);
        }
        if (path.equals("/shop/ordermoredata/") || path.equals("/shop/ordermoredata")) return orderPage(params.get("iccid"));
        if (!path.startsWith("/api/")) throw new Status(404, "unknown path");

        String[] parts = path.substring(5).split("/");
        String route = method + " " + parts[0] + (parts.length > 1 ? "/" + (parts[0].equals("devices") ? "{imei}" : parts[1]) : "")
                + (parts.length > 2 ? "/" + parts[2] : "");
        JSONObject user = userFor(auth);
        if (route.equals("POST user/login")) {
            if (user == null) throw new Status(409, "wrong login");
            return shownUser(user);
        }
        if (user == null) throw new Status(401, "unknown user");
        String userId = user.getString("id");
        long now = System.currentTimeMillis() / 1000L;

        switch (route) {
            case "PUT user":
                if (!body.isNull("login")) user.put("login", body.getString("login"));
                if (!body.isNull("email")) user.put("email", body.getString("email"));
                if (!body.isNull("loginType")) user.put("primaryLogin", body.getString("loginType"));
                return shownUser(user);
            case "DELETE user":
                users.remove(user);
                for (Iterator<JSONObject> it = devices.values().iterator(); it.hasNext(); ) {
                    JSONObject device = it.next();
                    if (userId.equals(device.optString("userId"))) it.remove();
                }
                return new JSONObject();
            case "POST user/logoff":
                user.put("pushTokens", new JSONArray());
                return new JSONObject();
            case "PUT user/pushtoken":
                user.getJSONArray("pushTokens").put(body.getString("token"));
                return new JSONObject();
            case "GET devices": {
                JSONArray list = new JSONArray();
                for (JSONObject device : devices.values())
                    if (userId.equals(device.optString("userId"))) list.put(shownDevice(device));
                return list;
            }
            case "POST devices":
                return shownDevice(addDevice(userId, body, now));
            case "GET batteries": {
                JSONArray list = new JSONArray();
                JSONArray names = seed.getJSONArray("batteries");
                for (int i = 0; i < names.length(); i++)
                    list.put(new JSONObject().put("name", names.getString(i)));
                return list;
            }
        }
        if (parts[0].equals("firmware") && parts.length == 2 && method.equals("GET"))
            return firmware(Integer.parseInt(parts[1]), "true".equals(params.get("beta")));
        if (!parts[0].equals("devices") || parts.length < 2) throw new Status(404, "unknown path");

        JSONObject device = devices.get(parts[1]);
        if (device == null) throw new Status(404, "unknown device");
        if (!userId.equals(device.optString("userId"))) throw new Status(409, "not the user's device");

        switch (route) {
            case "DELETE devices/{imei}":
                device.remove("userId");
                return new JSONObject();
            case "PUT devices/{imei}":
                device.put("name", body.getString("name"));
                return shownDevice(device);
            case "GET devices/{imei}/status":
                return shownDevice(device);
            case "GET devices/{imei}/log":
                return log(device.getString("imei"), Integer.parseInt(params.get("page")), Integer.parseInt(params.get("size")));
            case "PUT devices/{imei}/disarm": {
                int hours = body.optInt("hours", 0);
                device.put("disarmStart", now);
                device.put("disarmDuration", hours);
                device.put("status", hours > 0 ? 4 : 0);
                device.put("lastMessageType", hours > 0 ? 101 : 1);
                device.put("updatedAt", now);
                return new JSONObject().put("disarmStart", now).put("disarmDuration", hours);
            }
            case "PUT devices/{imei}/alarm":
                device.put("force", body.getBoolean("force"));
                return new JSONObject().put("force", device.getBoolean("force"));
            case "GET devices/{imei}/alarm":
                return new JSONObject().put("force", device.getBoolean("force"));
            case "PUT devices/{imei}/battery":
                device.put("batteryProfile", body.getString("batteryProfile"));
                return new JSONObject();
        }
        throw new Status(404, "unknown path");
    }

    /** The user whose phone (digits only) or e-mail is in the token's payload; null if none is. */
    private static JSONObject userFor(String auth) throws JSONException {
        if (auth == null || !auth.startsWith("Bearer ")) throw new Status(401, "no token");
        String[] token = auth.substring(7).split("\\.");
        if (token.length < 2) throw new Status(401, "bad token");
        JSONObject claims;
        try {
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            throw new Status(401, "bad token");
        }
        String phone = claims.optString("phone_number").replaceAll("[^0-9]", "");
        String email = claims.optString("email");
        for (JSONObject user : users)
            if (!phone.isEmpty() && phone.equals(user.getString("login"))) return user;
        for (JSONObject user : users)
            if (!email.isEmpty() && email.equalsIgnoreCase(user.getString("email"))) return user;
        return null;
    }

    private static JSONObject shownUser(JSONObject user) throws JSONException {
        JSONObject shown = new JSONObject(user.toString());
        shown.remove("id");
        shown.remove("pushTokens");
        return shown;
    }

    private static JSONObject shownDevice(JSONObject device) throws JSONException {
        JSONObject shown = new JSONObject(device.toString());
        shown.remove("userId");
        return shown;
    }

    /**
     * Registers the device to the user from the seed's newDevice fields; a device the user already
     * has keeps its fields and takes the new names. 409 if another user has the imei.
     */
    private static JSONObject addDevice(String userId, JSONObject body, long now) throws JSONException {
        String imei = body.getString("imei");
        JSONObject device = devices.get(imei);
        if (device != null && device.has("userId") && !userId.equals(device.getString("userId")))
            throw new Status(409, "the device belongs to another user");
        if (device == null) {
            device = new JSONObject(seed.getJSONObject("newDevice").toString());
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            StringBuilder hex = new StringBuilder();
            for (byte b : key) hex.append(String.format("%02x", b));
            device.put("imei", imei).put("btAesKey", hex.toString());
            devices.put(imei, device);
        }
        if (!device.has("userId")) device.put("updatedAt", now).put("activatedAt", now);
        device.put("userId", userId);
        if (!body.isNull("blename")) device.put("blename", body.getString("blename"));
        if (!body.isNull("name")) device.put("name", body.getString("name"));
        return device;
    }

    /** Page of the device's events, newest first; empty past the end. */
    private static JSONArray log(String imei, int page, int size) throws JSONException {
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject event : events)
            if (imei.equals(event.getString("imei"))) own.add(event);
        own.sort((a, b) -> Long.compare(b.optLong("actualTime"), a.optLong("actualTime")));
        JSONArray list = new JSONArray();
        for (int i = page * size; i < own.size() && i < (page + 1) * size; i++)
            list.put(own.get(i));
        return list;
    }

    /** The beta firmware of the type when asked for and present, else the release one. */
    private static JSONObject firmware(int type, boolean beta) throws JSONException {
        JSONObject found = null;
        JSONArray list = seed.getJSONArray("firmware");
        for (int i = 0; i < list.length(); i++) {
            JSONObject fw = list.getJSONObject(i);
            if (fw.getInt("fwType") != type) continue;
            if (fw.optBoolean("beta") == beta) found = fw;
            else if (found == null && !fw.optBoolean("beta")) found = fw;
        }
        if (found == null) throw new Status(404, "no firmware of type " + type);
        return new JSONObject().put("fwVersion", found.getString("fwVersion"))
                .put("fwUri", BASE + "files/" + found.getString("file"));
    }

    private static byte[] file(String name) throws IOException {
        File file = new File(filesDir, name);
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") || !file.isFile()) throw new Status(404, "no file " + name);
        return Files.readAllBytes(file.toPath());
    }

    private static String orderPage(String iccid) throws JSONException {
        for (JSONObject device : devices.values())
            if (iccid != null && !iccid.isEmpty() && iccid.equals(device.optString("iccid"))) {
                String until = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(device.getLong("simPaidUntil") * 1000L));
                return "<html><body><h1>Order more data</h1><p>SIM card " + iccid + " of " + device.getString("name")
                        + "</p><p>Paid until " + until + "</p></body></html>";
            }
        throw new Status(404, "unknown SIM card");
    }
}
