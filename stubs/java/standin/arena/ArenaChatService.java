// Part of the arena stand-in server (see ArenaStandInServer): the chat service. Greeting "welcome to arena proxy\n",
// then requests as JSON lines ended by "\r" and replies and notifications as Base64 JSON ended by "\r". It keeps
// rooms with their members and history, the players each player ignores and the restriction masks set by chat
// administrators (1 = may not write in the room, 2 = may not join it). The play port only accepts and closes:
// multiplayer tables are not served.
package standin.arena;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

class ArenaChatService {

    private static final String P = "arena_internal_";

    private final ArenaStandInServer server;
    private ServerSocket chatSocket, playSocket;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    /** room -> members (auid) */
    private final Map<String, Set<Integer>> rooms = new HashMap<>();
    /** room -> auid -> restriction mask */
    private final Map<String, Map<Integer, Integer>> restrictions = new HashMap<>();
    /** room -> messages (sender auid, message, time) */
    private final Map<String, List<Object[]>> history = new HashMap<>();
    /** auid -> the auids whose messages it ignores */
    private final Map<Integer, Set<Integer>> ignored = new HashMap<>();

    ArenaChatService(ArenaStandInServer server) {
        this.server = server;
    }

    void start(InetAddress local) throws IOException {
        chatSocket = new ServerSocket(0, 50, local);
        playSocket = new ServerSocket(0, 50, local);
        accept(chatSocket, true);
        accept(playSocket, false);
    }

    void stop() {
        try {
            chatSocket.close();
            playSocket.close();
        } catch (IOException ignored) {
        }
        for (Client c : clients)
            c.close();
    }

    int port() {
        return chatSocket.getLocalPort();
    }

    int playPort() {
        return playSocket.getLocalPort();
    }

    private void accept(ServerSocket serverSocket, boolean chat) {
        Thread t = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket s = serverSocket.accept();
                    if (!chat) {
                        s.close();
                        continue;
                    }
                    Client c = new Client(s);
                    new Thread(c::run, "arena-standin-chat-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "arena-standin-chat");
        t.setDaemon(true);
        t.start();
    }

    synchronized int restrictionMask(String room, int auid) {
        Map<Integer, Integer> masks = restrictions.get(room);
        Integer mask = masks == null ? null : masks.get(auid);
        return mask == null ? 0 : mask;
    }

    private class Client {
        final Socket socket;
        OutputStream out;
        ArenaStandInServer.Player player;

        Client(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                out = socket.getOutputStream();
                InputStream in = socket.getInputStream();
                out.write("welcome to arena proxy\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                JSONObject auth = new JSONObject(ArenaStandInServer.readUntilCr(in));
                String token = ArenaStandInServer.unb64(auth.optString("access_token", ""));
                ArenaStandInServer.Player p = server.byToken(token);
                send(new JSONObject().put("response", P + "auth_with_udid_and_token").put("result", p == null ? 0 : 1));
                if (p == null)
                    return;
                player = p;
                clients.add(this);
                String line;
                while ((line = ArenaStandInServer.readUntilCr(in)) != null) {
                    JSONObject reply;
                    try {
                        reply = handle(this, new JSONObject(line));
                    } catch (JSONException | IllegalArgumentException e) {
                        reply = new JSONObject().put("response", "error").put("code", 400).put("description", "Bad request");
                    }
                    if (reply != null)
                        send(reply);
                }
            } catch (IOException | JSONException ignored) {
            } finally {
                leaveAll();
                close();
            }
        }

        synchronized void send(JSONObject message) throws IOException {
            out.write(ArenaStandInServer.encode(message.toString()).getBytes(StandardCharsets.US_ASCII));
            out.write('\r');
            out.flush();
        }

        void close() {
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void leaveAll() {
            if (player == null)
                return;
            synchronized (ArenaChatService.this) {
                for (Set<Integer> members : rooms.values())
                    members.remove(player.auid);
            }
        }
    }

    private JSONObject player(ArenaStandInServer.Player p, String room) throws JSONException {
        return server.publicPlayerData(p, room);
    }

    private void notifyPlayers(Set<Integer> auids, JSONObject message) {
        for (Client c : clients) {
            if (c.player != null && auids.contains(c.player.auid)) {
                try {
                    c.send(message);
                } catch (IOException ignored) {
                }
            }
        }
    }

    private synchronized JSONObject handle(Client me, JSONObject r) throws JSONException {
        return dispatch(me, r.optString("method").replace(P, ""), r);
    }

    private Client clientOf(int auid) {
        for (Client c : clients)
            if (c.player != null && c.player.auid == auid)
                return c;
        return null;
    }

    private JSONObject dispatch(Client me, String method, JSONObject r) throws JSONException {
        ArenaStandInServer.Player self = me.player;
        String encodedRoom = r.optString("room_name", "");
        String room = encodedRoom.length() == 0 ? "" : ArenaStandInServer.unb64(encodedRoom);
        JSONObject reply = new JSONObject().put("response", P + method);
        switch (method) {
            case "ping":
                return null;
            case "join_room": {
                reply.put("room_name", encodedRoom);
                int mask = restrictionMask(room, self.auid);
                if ((mask & 2) != 0)
                    return reply.put("error", -1);
                Set<Integer> members = rooms.computeIfAbsent(room, k -> new LinkedHashSet<>());
                boolean already = !members.add(self.auid);
                JSONArray list = new JSONArray();
                if ("1".equals(r.optString("return_players_list")))
                    for (int auid : members)
                        if (server.players.containsKey(auid))
                            list.put(player(server.players.get(auid), room));
                if (!already) {
                    Set<Integer> others = new HashSet<>(members);
                    others.remove(self.auid);
                    notifyPlayers(others, new JSONObject().put("response", P + "player_joined_room").put("room_name", encodedRoom).put("sender", player(self, room)));
                }
                return reply.put("already_registered", already ? 1 : 0).put("players_array", list)
                        .put("is_administrator", self.chatAdministrator).put("restriction_mask", mask).put("number_of_players", members.size());
            }
            case "leave_room": {
                Set<Integer> members = rooms.get(room);
                reply.put("room_name", encodedRoom);
                if (members == null)
                    return reply.put("result", "-1");
                if (!members.remove(self.auid))
                    return reply.put("result", "0");
                notifyPlayers(members, new JSONObject().put("response", P + "player_left_room").put("room_name", encodedRoom).put("sender", player(self, room)));
                return reply.put("result", "1");
            }
            case "get_players_list_for_room": {
                JSONArray list = new JSONArray();
                for (int auid : rooms.getOrDefault(room, new HashSet<>()))
                    if (server.players.containsKey(auid))
                        list.put(player(server.players.get(auid), room));
                return reply.put("room_name", encodedRoom).put("players_array", list);
            }
            case "get_number_of_players_in_room":
                return reply.put("room_name", encodedRoom).put("number_of_players", rooms.getOrDefault(room, new HashSet<>()).size());
            case "send_message_in_room": {
                reply.put("room_name", encodedRoom);
                Set<Integer> members = rooms.get(room);
                if (members == null)
                    return reply.put("result", "-2");
                if (!members.contains(self.auid))
                    return reply.put("result", "-1");
                if ((restrictionMask(room, self.auid) & 1) != 0)
                    return reply.put("result", "-3");
                String encodedMessage = r.getString("message");
                history.computeIfAbsent(room, k -> new ArrayList<>()).add(new Object[] { self.auid, encodedMessage, System.currentTimeMillis() / 1000L });
                Set<Integer> receivers = new HashSet<>();
                for (int auid : members)
                    if (auid != self.auid && !ignored.getOrDefault(auid, new HashSet<>()).contains(self.auid))
                        receivers.add(auid);
                notifyPlayers(receivers, new JSONObject().put("response", P + "message_received_in_room").put("room_name", encodedRoom)
                        .put("message", encodedMessage).put("sender", player(self, room)));
                return reply.put("result", "0");
            }
            case "send_message_to_player": {
                int auid = r.optInt("auid", -1);
                reply.put("auid", auid);
                if (ignored.getOrDefault(auid, new HashSet<>()).contains(self.auid))
                    return reply.put("result", "-1");
                Client target = clientOf(auid);
                if (target == null)
                    return reply.put("result", "0");
                notifyPlayers(java.util.Collections.singleton(auid), new JSONObject().put("response", P + "message_received_from_player")
                        .put("message", r.getString("message")).put("sender", player(self, null)));
                return reply.put("result", "1");
            }
            case "start_ignoring_messages_from_player":
            case "end_ignoring_messages_from_player": {
                boolean start = method.startsWith("start");
                int auid = r.optInt("auid", -1);
                reply.put("auid", auid);
                if (!server.players.containsKey(auid))
                    return reply.put("result", 602);
                Set<Integer> mine = ignored.computeIfAbsent(self.auid, k -> new HashSet<>());
                boolean changed = start ? mine.add(auid) : mine.remove(auid);
                if (changed)
                    notifyPlayers(java.util.Collections.singleton(auid), new JSONObject().put("response", P + "notification_remote_player_start_end_ignoring_messages")
                            .put("action", start ? "start" : "stop").put("sender", player(self, null)));
                return reply.put("result", changed ? 0 : 1);
            }
            case "get_ignored_players_list": {
                JSONArray list = new JSONArray();
                for (int auid : ignored.getOrDefault(self.auid, new HashSet<>()))
                    if (server.players.containsKey(auid))
                        list.put(player(server.players.get(auid), null));
                return reply.put("result", 0).put("players", list);
            }
            case "add_restriction_for_player_in_room":
            case "remove_restriction_for_player_in_room":
            case "set_restriction_for_player_in_room": {
                int auid = r.optInt("auid", -1);
                int restriction = r.optInt("restriction", 0);
                int old = restrictionMask(room, auid);
                reply.put("response", P + "restriction_updated_for_player_in_room").put("auid", auid).put("room_name", encodedRoom)
                        .put("old_restriction_mask", old);
                ArenaStandInServer.Player target = server.players.get(auid);
                if (!self.chatAdministrator)
                    return reply.put("result", -2).put("new_restriction_mask", old);
                if (target == null)
                    return reply.put("result", -5).put("new_restriction_mask", old);
                if (target.chatAdministrator)
                    return reply.put("result", -3).put("new_restriction_mask", old);
                int mask = method.startsWith("add") ? old | restriction : method.startsWith("remove") ? old & ~restriction : restriction;
                reply.put("new_restriction_mask", mask);
                if (mask == old)
                    return reply.put("result", 1);
                restrictions.computeIfAbsent(room, k -> new HashMap<>()).put(auid, mask);
                notifyPlayers(java.util.Collections.singleton(auid), new JSONObject().put("response", P + "notification_restriction_updated_for_local_player_in_room")
                        .put("sender", player(self, room)).put("room_name", encodedRoom).put("old_restriction_mask", old).put("new_restriction_mask", mask));
                return reply.put("result", 0);
            }
            case "get_restriction_mask_for_player": {
                int auid = r.optInt("auid", -1);
                return reply.put("auid", auid).put("room_name", encodedRoom).put("restriction_mask", restrictionMask(room, auid));
            }
            case "get_restrictions_for_rooms_global": {
                JSONObject byRoom = new JSONObject();
                for (Map.Entry<String, Map<Integer, Integer>> e : restrictions.entrySet()) {
                    JSONArray list = new JSONArray();
                    for (Map.Entry<Integer, Integer> m : e.getValue().entrySet())
                        if (m.getValue() != 0 && server.players.containsKey(m.getKey()))
                            list.put(player(server.players.get(m.getKey()), e.getKey()));
                    if (list.length() > 0)
                        byRoom.put(ArenaStandInServer.b64(e.getKey()), list);
                }
                return reply.put("rooms", byRoom);
            }
            default:
                return new JSONObject().put("response", "error").put("code", 400).put("description", "Unknown method " + method);
        }
    }
}
