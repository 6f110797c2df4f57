// Stand-in for the arena server of the com.calrolin arena connector library (the maker's server): a small
// working server on 127.0.0.1 that speaks the library's protocols and keeps everything in memory.
//  - gate (TCP): greeting "welcome to arena gate\n", one JSON request ended by "\r", a Base64 JSON reply, close;
//    method auth_player binds the device (udid) of an app to a player, anonymous until it registers;
//  - REST (HTTP POST <method>.php, body and reply Base64 JSON): login, register_player, update_player, logout,
//    delete_account, reset_password, get_player(s)_info, load/report achievements, the push methods;
//  - leaderboards and push feedback (TCP): greeting, one JSON request ended by "\r", a Base64 reply ended by "\r";
//  - chat (TCP, see ArenaChatService), at the chat host and port that the auth reply names.
// The apps it serves, with their leaderboards and achievements, are set up by addApp/addLeaderboard/addAchievement
// (the server's own configuration). useForLibrary() points the library at it through the system properties that
// BDArenaSettings reads.
package standin.arena;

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
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ArenaStandInServer {

    /** A player account of one app. */
    static class Player {
        int auid;
        String appKey;
        String nickname;
        String email = "";
        String password;
        boolean registered;
        boolean male = true;
        int dateOfBirth;
        String accessToken;
        String deviceModel = "";
        String deviceSystemName = "";
        String deviceSystemVersion = "";
        byte[] avatar;
        boolean chatAdministrator;
        final List<String> pushChannels = new ArrayList<>();
        final Map<Integer, Float> achievements = new HashMap<>();
    }

    static class App {
        final String appKey;
        final String pushSenderId;
        final Map<Integer, String> leaderboards = new LinkedHashMap<>();
        final Map<Integer, JSONObject> achievements = new LinkedHashMap<>();
        /** leaderboard id -> auid -> score */
        final Map<Integer, Map<Integer, Integer>> scores = new HashMap<>();

        App(String appKey, String pushSenderId) {
            this.appKey = appKey;
            this.pushSenderId = pushSenderId;
        }
    }

    final Map<String, App> apps = new ConcurrentHashMap<>();
    final Map<Integer, Player> players = new ConcurrentHashMap<>();
    /** appKey + "|" + udid -> auid */
    final Map<String, Integer> devices = new ConcurrentHashMap<>();
    /** push device token -> auid */
    final Map<String, Integer> pushTokens = new ConcurrentHashMap<>();
    /** pushes sent, and feedback received (the raw params) */
    final List<JSONObject> sentPushes = new CopyOnWriteArrayList<>();
    final List<JSONObject> pushFeedback = new CopyOnWriteArrayList<>();
    /** e-mail -> the new password the reset sent there */
    final Map<String, String> passwordMails = new ConcurrentHashMap<>();
    private int nextAuid = 1000;

    private final List<ServerSocket> sockets = new ArrayList<>();
    private ServerSocket gateSocket, leaderboardsSocket, pushSocket;
    private HttpServer http;
    private ExecutorService httpExecutor;
    private ArenaChatService chat;

    public synchronized void start() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        gateSocket = listen(local, "welcome to arena gate\n", false, this::gate);
        leaderboardsSocket = listen(local, "welcome to arenaleaderboard\n", true, this::leaderboards);
        pushSocket = listen(local, "welcome to arenapush\n", true, this::pushFeedbackRequest);
        chat = new ArenaChatService(this);
        chat.start(local);
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        http.createContext("/", this::rest);
        httpExecutor = Executors.newCachedThreadPool();
        http.setExecutor(httpExecutor);
        http.start();
    }

    public void stop() {
        for (ServerSocket s : sockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        if (chat != null)
            chat.stop();
        if (http != null) {
            http.stop(0);
            httpExecutor.shutdownNow();
        }
    }

    /** Points the arena library at this server (the system properties BDArenaSettings reads). */
    public void useForLibrary() {
        System.setProperty("bdarena.host", "127.0.0.1");
        System.setProperty("bdarena.gate.port", String.valueOf(gateSocket.getLocalPort()));
        System.setProperty("bdarena.leaderboards.port", String.valueOf(leaderboardsSocket.getLocalPort()));
        System.setProperty("bdarena.push.port", String.valueOf(pushSocket.getLocalPort()));
        System.setProperty("bdarena.rest.url", restUrl());
    }

    public String restUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    // ---- configuration of the served apps ----

    public void addApp(String appKey, String pushSenderId) {
        apps.put(appKey, new App(appKey, pushSenderId));
    }

    public void addLeaderboard(String appKey, int id, String title) {
        apps.get(appKey).leaderboards.put(id, title);
    }

    public void addAchievement(String appKey, int id, String title, String description, int points) {
        JSONObject a = new JSONObject();
        try {
            a.put("id", id).put("title", title).put("description", description).put("points", points);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        apps.get(appKey).achievements.put(id, a);
    }

    public void setChatAdministrator(int auid, boolean administrator) {
        players.get(auid).chatAdministrator = administrator;
    }

    // ---- what a run can look at ----

    public String lastPasswordMailedTo(String email) {
        return passwordMails.get(email);
    }

    public List<JSONObject> pushFeedback() {
        return Collections.unmodifiableList(pushFeedback);
    }

    public Integer auidForPushToken(String token) {
        return pushTokens.get(token);
    }

    public byte[] avatarOf(int auid) {
        Player player = players.get(auid);
        return player == null ? null : player.avatar;
    }

    public boolean hasPlayer(int auid) {
        return players.containsKey(auid);
    }

    // ---- sockets ----

    interface Handler {
        JSONObject handle(JSONObject request) throws JSONException;
    }

    private ServerSocket listen(InetAddress local, String greeting, boolean endWithCr, Handler handler) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, local);
        sockets.add(server);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serveOnce(s, greeting, endWithCr, handler), "arena-standin-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "arena-standin-" + greeting.trim());
        t.setDaemon(true);
        t.start();
        return server;
    }

    private void serveOnce(Socket s, String greeting, boolean endWithCr, Handler handler) {
        try (Socket socket = s) {
            socket.setSoTimeout(30000);
            OutputStream out = socket.getOutputStream();
            out.write(greeting.getBytes(StandardCharsets.UTF_8));
            out.flush();
            String line = readUntilCr(socket.getInputStream());
            if (line == null)
                return;
            JSONObject reply;
            try {
                reply = handler.handle(new JSONObject(line));
            } catch (JSONException e) {
                reply = error(400, "Bad request");
            }
            out.write(encode(reply.toString()).getBytes(StandardCharsets.US_ASCII));
            if (endWithCr)
                out.write('\r');
            out.flush();
        } catch (IOException | JSONException ignored) {
        }
    }

    static String readUntilCr(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\r')
                return line.toString(StandardCharsets.UTF_8.name());
            line.write(c);
        }
        return null;
    }

    static String encode(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String b64(String s) {
        return encode(s == null ? "" : s);
    }

    static String unb64(String s) {
        return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
    }

    static JSONObject error(int code, String description) throws JSONException {
        return new JSONObject().put("error_code", code).put("error_description", description);
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("error_code", 0);
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes()))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The request signature the library puts in "hash": MD5 of the named fields joined by ':'. */
    static boolean hashMatches(JSONObject p, String... keys) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            if (i > 0)
                sb.append(':');
            Object value = p.opt(keys[i]);
            try {
                sb.append(value instanceof Number ? JSONObject.numberToString((Number) value) : String.valueOf(value));
            } catch (JSONException e) {
                return false;
            }
        }
        return md5(sb.toString()).equals(p.optString("hash"));
    }

    // ---- gate ----

    private JSONObject gate(JSONObject request) throws JSONException {
        if (!"auth_player".equals(request.optString("method")))
            return error(400, "Unknown method");
        JSONObject p = request.getJSONObject("params");
        App app = apps.get(p.optString("app_key"));
        if (app == null)
            return error(501, "Invalid app key");
        String udid = p.optString("udid", "");
        if (udid.length() == 0)
            return error(400, "Missing parameters in request");
        boolean alreadyMet;
        Player player;
        synchronized (this) {
            Integer auid = devices.get(app.appKey + "|" + udid);
            alreadyMet = auid != null && players.containsKey(auid);
            if (alreadyMet) {
                player = players.get(auid);
            } else {
                player = newPlayer(app.appKey);
                devices.put(app.appKey + "|" + udid, player.auid);
            }
            player.deviceModel = unb64(p.optString("device_model", ""));
            player.deviceSystemName = unb64(p.optString("device_system_name", ""));
            player.deviceSystemVersion = unb64(p.optString("device_system_version", ""));
            player.accessToken = UUID.randomUUID().toString();
        }
        JSONObject appData = new JSONObject()
                .put("play_host", "127.0.0.1").put("play_port", chat.playPort())
                .put("chat_host", "127.0.0.1").put("chat_port", chat.port())
                .put("frequency_cap_settings", new JSONObject()).put("frequency_cap_checksum", "");
        if (app.pushSenderId != null)
            appData.put("android_push_sender_id", app.pushSenderId);
        JSONObject playerData = gatePlayerData(player).put("alreadyMet", alreadyMet ? 1 : 0);
        return ok().put("app_data", appData).put("player_data", playerData);
    }

    private Player newPlayer(String appKey) {
        Player player = new Player();
        player.auid = nextAuid++;
        player.appKey = appKey;
        player.nickname = "Guest" + player.auid;
        players.put(player.auid, player);
        return player;
    }

    private String avatarUrl(Player player) {
        return player.avatar == null ? "" : restUrl() + "avatars/" + player.auid + ".jpg";
    }

    /** The player as the gate and the profile methods send it. */
    JSONObject gatePlayerData(Player player) throws JSONException {
        return new JSONObject().put("auid", player.auid).put("nickname", b64(player.nickname))
                .put("accessToken", player.accessToken).put("registered", player.registered ? 1 : 0)
                .put("dateOfBirth", player.dateOfBirth).put("gender", player.registered ? (player.male ? "M" : "F") : "U")
                .put("email", b64(player.email)).put("avatarImageOriginal", avatarUrl(player))
                .put("avatarImageThumb", avatarUrl(player));
    }

    /** The player as other players see it (chat, scores, player info). */
    JSONObject publicPlayerData(Player player, String room) throws JSONException {
        return new JSONObject().put("auid", String.valueOf(player.auid)).put("nickname", b64(player.nickname))
                .put("device_model", b64(player.deviceModel)).put("device_system_name", b64(player.deviceSystemName))
                .put("device_system_version", b64(player.deviceSystemVersion)).put("device_name", b64("-"))
                .put("registered", player.registered ? "1" : "0").put("gender", player.registered ? (player.male ? "M" : "F") : "U")
                .put("date_of_birth", player.dateOfBirth).put("avatar_image_original", b64(avatarUrl(player)))
                .put("avatar_image_thumb", b64(avatarUrl(player))).put("chat_is_administrator", player.chatAdministrator ? 1 : 0)
                .put("chat_restriction_mask", room == null ? 0 : chat.restrictionMask(room, player.auid));
    }

    /** The player the auid and access token of a request name, or null. */
    Player authenticated(JSONObject p) {
        Player player = players.get(p.optInt("auid", -1));
        if (player == null || player.accessToken == null || !player.accessToken.equals(p.optString("accessToken", null)))
            return null;
        return player;
    }

    Player byToken(String accessToken) {
        for (Player player : players.values())
            if (accessToken.equals(player.accessToken))
                return player;
        return null;
    }

    // ---- REST ----

    private void rest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        int status = 200;
        try {
            if (path.startsWith("/avatars/")) {
                Player player = players.get(Integer.parseInt(path.substring(9).replace(".jpg", "")));
                if (player == null || player.avatar == null) {
                    status = 404;
                    reply = new byte[0];
                } else {
                    reply = player.avatar;
                }
            } else {
                String method = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
                JSONObject p = new JSONObject(unb64(body));
                reply = encode(restMethod(method, p).toString()).getBytes(StandardCharsets.US_ASCII);
            }
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            reply = new byte[0];
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        if (reply.length > 0)
            exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private synchronized JSONObject restMethod(String method, JSONObject p) throws JSONException {
        switch (method) {
            case "login": return login(p);
            case "register_player": return registerOrUpdate(p, true);
            case "update_player": return registerOrUpdate(p, false);
            case "logout": return logout(p, false);
            case "delete_account": return logout(p, true);
            case "reset_password": return resetPassword(p);
            case "get_player_info": return playerInfo(p);
            case "get_players_info": return playersInfo(p);
            case "load_achievements": return loadAchievements(p);
            case "report_achievement": return reportAchievement(p);
            case "register_push_device_token": return registerPushToken(p);
            case "get_push_subscriptions": return pushSubscriptions(p);
            case "subscribe_to_push_channel": return pushChannel(p, true);
            case "unsubscribe_from_push_channel": return pushChannel(p, false);
            case "send_push_to_channel":
            case "send_push_to_player": return sendPush(p);
            default: return error(400, "Unknown method");
        }
    }

    private JSONObject login(JSONObject p) throws JSONException {
        App app = apps.get(p.optString("app_key"));
        if (app == null || !p.has("email") || !p.has("password") || !p.has("udid"))
            return error(400, "Missing parameters in request");
        String email = unb64(p.getString("email")).toLowerCase();
        String password = unb64(p.getString("password"));
        for (Player player : players.values()) {
            if (player.appKey.equals(app.appKey) && email.equals(player.email)) {
                if (!player.registered)
                    return error(411, "Player not registered yet");
                if (!password.equals(player.password))
                    break;
                devices.put(app.appKey + "|" + p.getString("udid"), player.auid);
                player.accessToken = UUID.randomUUID().toString();
                return ok().put("player_data", gatePlayerData(player));
            }
        }
        return error(409, "No player found with given credentials");
    }

    private JSONObject registerOrUpdate(JSONObject p, boolean register) throws JSONException {
        Player player = authenticated(p);
        if (player == null)
            return error(401, "Player not found");
        if (!p.has("nickname") || (register && (!p.has("email") || !p.has("password"))))
            return error(400, "Missing parameters in request");
        if (register && player.registered)
            return error(402, "Player already registered");
        if (!register && !player.registered)
            return error(411, "Player not registered yet");
        String nickname = unb64(p.getString("nickname"));
        String email = register ? unb64(p.getString("email")).toLowerCase() : player.email;
        for (Player other : players.values()) {
            if (other == player || !other.appKey.equals(player.appKey) || !other.registered)
                continue;
            if (other.nickname.equalsIgnoreCase(nickname))
                return error(403, "Nickname already in use");
            if (other.email.equals(email))
                return error(404, "E-mail already in use");
        }
        if (register) {
            player.email = email;
            player.password = unb64(p.getString("password"));
        } else if (p.has("newPassword")) {
            if (!p.has("oldPassword"))
                return error(405, "Old password missing");
            if (!unb64(p.getString("oldPassword")).equals(player.password))
                return error(406, "Old password wrong");
            player.password = unb64(p.getString("newPassword"));
        }
        player.nickname = nickname;
        player.male = p.optBoolean("gender", player.male);
        player.dateOfBirth = p.optInt("dateOfBirth", player.dateOfBirth);
        if (p.has("image"))
            player.avatar = Base64.getDecoder().decode(p.getString("image"));
        player.registered = true;
        return ok().put("player_data", gatePlayerData(player));
    }

    private JSONObject logout(JSONObject p, boolean deleteAccount) throws JSONException {
        Player player = authenticated(p);
        if (player == null)
            return error(401, "Player not found");
        if (!player.registered)
            return error(411, "Player not registered yet");
        devices.values().removeIf(auid -> auid == player.auid);
        player.accessToken = null;
        if (deleteAccount) {
            players.remove(player.auid);
            pushTokens.values().removeIf(auid -> auid == player.auid);
            for (App app : apps.values())
                for (Map<Integer, Integer> board : app.scores.values())
                    board.remove(player.auid);
        }
        return ok();
    }

    private JSONObject resetPassword(JSONObject p) throws JSONException {
        if (!p.has("email") || !p.has("hash"))
            return error(400, "Missing parameters in request");
        if (!hashMatches(p, "email", "auid", "accessToken", "udid", "appKey") || authenticated(p) == null)
            return error(401, "Request not valid");
        String email = unb64(p.getString("email"));
        for (Player player : players.values()) {
            if (player.registered && player.email.equals(email) && player.appKey.equals(p.optString("appKey"))) {
                player.password = UUID.randomUUID().toString().substring(0, 8);
                passwordMails.put(email, player.password);
                return ok().put("email", b64(email));
            }
        }
        return error(411, "Player not registered yet");
    }

    private JSONObject playerInfo(JSONObject p) throws JSONException {
        Player requester = players.get(p.optInt("requesterAuid", -1));
        if (requester == null || !p.optString("accessToken").equals(requester.accessToken))
            return error(504, "Authentication required");
        Player player = players.get(p.optInt("auid", -1));
        if (player == null)
            return error(401, "Player not found");
        return ok().put("player_data", publicPlayerData(player, null));
    }

    private JSONObject playersInfo(JSONObject p) throws JSONException {
        Player requester = players.get(p.optInt("requesterAuid", -1));
        if (requester == null || !p.optString("accessToken").equals(requester.accessToken))
            return error(504, "Authentication required");
        JSONArray list = new JSONArray();
        JSONArray auids = p.optJSONArray("auids");
        for (int i = 0; auids != null && i < auids.length(); i++) {
            Player player = players.get(auids.optInt(i, -1));
            if (player != null)
                list.put(publicPlayerData(player, null));
        }
        return ok().put("players", list);
    }

    private JSONObject achievementJson(App app, Player player, int id) throws JSONException {
        JSONObject a = app.achievements.get(id);
        Float percent = player.achievements.get(id);
        return new JSONObject().put("id", id).put("points", a.getInt("points"))
                .put("title", b64(a.getString("title"))).put("description", b64(a.getString("description")))
                .put("percent_complete", String.valueOf(percent == null ? 0f : percent));
    }

    private JSONObject loadAchievements(JSONObject p) throws JSONException {
        Player player = authenticated(p);
        App app = apps.get(p.optString("appKey"));
        if (player == null || app == null)
            return error(504, "Authentication required");
        JSONArray list = new JSONArray();
        for (int id : app.achievements.keySet())
            list.put(achievementJson(app, player, id));
        return ok().put("achievements", list);
    }

    private JSONObject reportAchievement(JSONObject p) throws JSONException {
        Player player = authenticated(p);
        App app = apps.get(p.optString("appKey"));
        if (player == null || app == null)
            return error(504, "Authentication required");
        if (!hashMatches(p, "auid", "accessToken", "appKey", "achievementId", "percentComplete"))
            return error(401, "Request not valid");
        int id = p.optInt("achievementId", -1);
        if (!app.achievements.containsKey(id))
            return error(404, "Achievement not found");
        float percent = Math.max(0f, Math.min(100f, (float) p.optDouble("percentComplete", 0)));
        Float old = player.achievements.get(id);
        if (old == null || percent > old)
            player.achievements.put(id, percent);
        return ok().put("achievement", achievementJson(app, player, id));
    }

    private Player pushPlayer(JSONObject p) {
        Player player = players.get(p.optInt("auid", -1));
        if (player == null || !p.optString("accessToken").equals(player.accessToken))
            return null;
        return player;
    }

    private JSONObject registerPushToken(JSONObject p) throws JSONException {
        Player player = players.get(p.optInt("auid", -1));
        App app = apps.get(p.optString("app_key"));
        if (player == null || app == null || app.pushSenderId == null)
            return error(900, "Push notification module not enabled");
        String token = p.optString("device_token", "");
        if (!token.startsWith(app.pushSenderId + ":"))
            return error(400, "Device token not issued for this sender");
        pushTokens.put(token, player.auid);
        return ok();
    }

    private JSONObject pushSubscriptions(JSONObject p) throws JSONException {
        Player player = pushPlayer(p);
        if (player == null)
            return error(504, "Authentication required").put("channels", new JSONArray());
        return ok().put("channels", new JSONArray(player.pushChannels));
    }

    private JSONObject pushChannel(JSONObject p, boolean subscribe) throws JSONException {
        Player player = pushPlayer(p);
        String channel = p.optString("channel_name", "");
        if (player == null)
            return error(504, "Authentication required").put("already_subscribed", false).put("auid_found_in_channel", false);
        boolean present = player.pushChannels.contains(channel);
        if (subscribe && !present)
            player.pushChannels.add(channel);
        if (!subscribe)
            player.pushChannels.remove(channel);
        return ok().put("already_subscribed", present).put("auid_found_in_channel", present);
    }

    private JSONObject sendPush(JSONObject p) throws JSONException {
        if (pushPlayer(p) == null)
            return error(504, "Authentication required");
        sentPushes.add(p);
        return ok();
    }

    // ---- leaderboards ----

    private synchronized JSONObject leaderboards(JSONObject request) throws JSONException {
        JSONObject p = request.getJSONObject("params");
        Player player = authenticated(p);
        App app = apps.get(p.optString("appKey"));
        if (player == null || app == null)
            return error(504, "Authentication required");
        String method = request.optString("method");
        int id = p.optInt("leaderboardId", -1);
        if (method.equals("get_leaderboards")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<Integer, String> e : app.leaderboards.entrySet())
                list.put(new JSONObject().put("id", e.getKey()).put("leaderboard_title", b64(e.getValue())));
            return ok().put("leaderboards", list);
        }
        if (!app.leaderboards.containsKey(id))
            return error(404, "Leaderboard not found");
        Map<Integer, Integer> board = app.scores.computeIfAbsent(id, k -> new HashMap<>());
        switch (method) {
            case "get_score_for_leaderboard": {
                List<Map.Entry<Integer, Integer>> ranking = ranking(board);
                int start = p.optInt("start", 0), limit = p.optInt("limit", 25);
                JSONArray scores = new JSONArray();
                for (int i = start; i < ranking.size() && i < start + limit; i++) {
                    Player ranked = players.get(ranking.get(i).getKey());
                    scores.put(new JSONObject().put("score", ranking.get(i).getValue()).put("rank", i + 1)
                            .put("player_data", publicPlayerData(ranked, null)));
                }
                return ok().put("scores", scores);
            }
            case "get_score_for_player": {
                Player requested = players.get(p.optInt("requestedAuid", -1));
                if (requested == null || !board.containsKey(requested.auid))
                    return error(404, "No score for player");
                return ok().put("score", board.get(requested.auid)).put("placement", placement(board, requested.auid))
                        .put("player_data", publicPlayerData(requested, null));
            }
            case "post_score":
            case "set_score":
            case "set_highscore": {
                if (!hashMatches(p, "auid", "accessToken", "appKey", "leaderboardId", "score"))
                    return error(401, "Request not valid");
                int value = p.optInt("score", 0);
                int old = board.containsKey(player.auid) ? board.get(player.auid) : 0;
                int now = method.equals("post_score") ? old + value : method.equals("set_score") ? value : Math.max(old, value);
                board.put(player.auid, now);
                JSONObject reply = ok().put("placement", placement(board, player.auid));
                if (method.equals("post_score"))
                    return reply.put("score", old).put("new_score", now);
                if (method.equals("set_highscore"))
                    return reply.put("score", now).put("old_high_score", old);
                return reply.put("score", now);
            }
            default:
                return error(400, "Unknown method");
        }
    }

    private List<Map.Entry<Integer, Integer>> ranking(Map<Integer, Integer> board) {
        List<Map.Entry<Integer, Integer>> ranking = new ArrayList<>(board.entrySet());
        ranking.removeIf(e -> !players.containsKey(e.getKey()));
        ranking.sort((a, b) -> b.getValue() != a.getValue().intValue() ? Integer.compare(b.getValue(), a.getValue()) : Integer.compare(a.getKey(), b.getKey()));
        return ranking;
    }

    private int placement(Map<Integer, Integer> board, int auid) {
        List<Map.Entry<Integer, Integer>> ranking = ranking(board);
        for (int i = 0; i < ranking.size(); i++)
            if (ranking.get(i).getKey() == auid)
                return i + 1;
        return 0;
    }

    // ---- push feedback ----

    private JSONObject pushFeedbackRequest(JSONObject request) throws JSONException {
        if (!"save_feedback".equals(request.optString("method")))
            return error(400, "Unknown method");
        JSONObject p = request.getJSONObject("params");
        if (p.optString("identifier", "").length() == 0 || p.optString("udid", "").length() == 0)
            return error(400, "Missing parameters in request");
        pushFeedback.add(p);
        return ok();
    }
}
