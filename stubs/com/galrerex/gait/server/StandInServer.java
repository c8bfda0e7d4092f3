/*
 * One synchronized handler serves every request. It routes by method and path, and any exception,
 * such as malformed JSON, a missing field or a bad number, becomes status 400; unknown routes get
 * 404. An empty reply is sent with length -1, which means no body. Signup gives users ids of "1",
 * "2" and so on, with the email's part before '@' as the name. Paths under /users/{id}/ with a
 * known id go to userRequest, which returns a status and a reply. A pair forms only when an
 * accdata post takes a user to 100, and posting messages needs a pair that no one has blocked.
 * Messages come back newest first.
 */
package com.galrerex.gait.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's API server, which can't be had here: a small HTTP server on 127.0.0.1
 * (the JDK's com.sun.net.httpserver) that keeps its state in memory and serves the requests
 * NetworkManager sends. Access codes are the ones it is started with.
 *
 * The real server's gait analysis is not rebuilt either: a user's WalkingProgress is the share of
 * READINGS_FOR_MATCH accelerometer readings that AccService has sent, capped at 100, and a user
 * who reaches 100 is matched with each other user already there, with a chat for each pair.
 */
public class StandInServer {

    public static final int READINGS_FOR_MATCH = 1000;

    public final List<String> interests = new ArrayList<>();
    public final List<JSONObject> reports = new ArrayList<>();
    public final List<Pair> pairs = new ArrayList<>();
    public final List<JSONObject> messages = new ArrayList<>();
    final Set<String> accessCodes;
    final Map<String, User> users = new HashMap<>();
    final HttpServer http;

    static class User {
        String id, email, password, name;
        int readings;

        int progress() {
            return Math.min(100, readings * 100 / READINGS_FOR_MATCH);
        }
    }

    /** A match between two users, and the chat that comes with it. */
    public static class Pair {
        public final String first, second;
        public final Set<String> blockedBy = new HashSet<>();
        final long timestamp = System.currentTimeMillis() / 1000;

        Pair(String first, String second) {
            this.first = first;
            this.second = second;
        }

        boolean has(String a, String b) {
            return (first.equals(a) && second.equals(b)) || (first.equals(b) && second.equals(a));
        }

        boolean includes(String id) {
            return first.equals(id) || second.equals(id);
        }

        String other(String id) {
            return first.equals(id) ? second : first;
        }
    }

    public StandInServer(String... accessCodes) throws IOException {
        this.accessCodes = new HashSet<>(Arrays.asList(accessCodes));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status;
        Object reply = null;
        try {
            String method = ex.getRequestMethod();
            String[] path = ex.getRequestURI().getPath().substring(1).split("/");
            String query = ex.getRequestURI().getQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

            if (method.equals("POST") && path.length == 1 && path[0].equals("interests")) {
                interests.add(new JSONObject(body).getString("Email"));
                status = 201;
            } else if (method.equals("POST") && String.join("/", path).equals("accesscode/validate")) {
                status = 200;
                reply = new JSONObject().put("IsValid", accessCodes.contains(new JSONObject(body).optString("AccessCode")));
            } else if (method.equals("POST") && String.join("/", path).equals("users/login")) {
                JSONObject login = new JSONObject(body);
                User user = byEmail(login.getString("Email"));
                if (user == null) {
                    status = 406;
                } else if (!user.password.equals(login.getString("Password"))) {
                    status = 401;
                } else {
                    status = 200;
                    reply = new JSONObject().put("UserId", user.id).put("Username", user.name);
                }
            } else if (method.equals("POST") && path.length == 1 && path[0].equals("users")) {
                JSONObject signup = new JSONObject(body);
                String email = signup.getString("Email");
                if (byEmail(email) != null) {
                    status = 409;
                } else {
                    User user = new User();
                    user.id = String.valueOf(users.size() + 1);
                    user.email = email;
                    user.password = signup.getString("Password");
                    user.name = email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
                    users.put(user.id, user);
                    status = 201;
                    reply = new JSONObject().put("UserId", user.id).put("Username", user.name);
                }
            } else if (path.length >= 3 && path[0].equals("users") && users.containsKey(path[1])) {
                User user = users.get(path[1]);
                Object[] result = userRequest(method, user, Arrays.copyOfRange(path, 2, path.length), query, body);
                status = (Integer) result[0];
                reply = result[1];
            } else {
                status = 404;
            }
        } catch (Exception e) {
            status = 400;
        }

        byte[] bytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Requests under /users/{id}/: the status and the reply. */
    private Object[] userRequest(String method, User user, String[] rest, String query, String body) throws Exception {
        String what = rest[0];
        if (method.equals("GET") && what.equals("extrainfo")) {
            return new Object[]{200, new JSONObject().put("WalkingProgress", String.valueOf(user.progress()))};
        }
        if (method.equals("POST") && what.equals("accdata")) {
            boolean walking = user.progress() < 100;
            user.readings += new JSONArray(body).length();
            if (walking && user.progress() == 100) {
                for (User other : users.values()) {
                    if (other != user && other.progress() == 100) {
                        pairs.add(new Pair(other.id, user.id));
                    }
                }
            }
            return new Object[]{201, null};
        }
        if (method.equals("GET") && what.equals("chats")) {
            JSONArray chats = new JSONArray();
            for (Pair pair : pairs) {
                if (!pair.includes(user.id)) {
                    continue;
                }
                String other = pair.other(user.id);
                JSONObject last = lastMessage(user.id, other);
                chats.put(new JSONObject()
                        .put("SenderId", user.id)
                        .put("ReceiverId", other)
                        .put("ReceiverUsername", users.get(other).name)
                        .put("IsChatActive", pair.blockedBy.isEmpty())
                        .put("IsChatBlockedBySender", pair.blockedBy.contains(user.id))
                        .put("IsChatBlockedByReceiver", pair.blockedBy.contains(other))
                        .put("LastMessage", last == null ? "" : last.getString("Text"))
                        .put("Timestamp", last == null ? pair.timestamp : last.getLong("Timestamp")));
            }
            return new Object[]{200, chats};
        }
        if (method.equals("GET") && what.equals("match")) {
            JSONObject matches = new JSONObject();
            for (Pair pair : pairs) {
                if (pair.includes(user.id)) {
                    String other = pair.other(user.id);
                    matches.put(String.valueOf(matches.length()), new JSONObject()
                            .put("UserId", user.id)
                            .put("MatchedUserId", other)
                            .put("MatchedUsername", users.get(other).name)
                            .put("Timestamp", pair.timestamp));
                }
            }
            return new Object[]{200, matches};
        }
        if (method.equals("PUT") && what.equals("chats") && rest.length == 2) {
            Pair pair = pair(user.id, rest[1]);
            if (pair == null) {
                return new Object[]{404, null};
            }
            String action = query == null ? "" : query.replace("action=", "");
            if (action.equals("block")) {
                pair.blockedBy.add(user.id);
            } else if (action.equals("unblock")) {
                pair.blockedBy.remove(user.id);
            } else if (action.equals("delete")) {
                pairs.remove(pair);
            } else {
                return new Object[]{400, null};
            }
            return new Object[]{200, new JSONObject().put("Action", action)};
        }
        if (what.equals("messages") && rest.length == 2) {
            String other = rest[1];
            if (method.equals("GET")) {
                long from = query != null && query.startsWith("startdate=") ? Long.parseLong(query.substring(10)) : Long.MIN_VALUE;
                JSONArray found = new JSONArray();
                for (int i = messages.size() - 1; i >= 0; i--) {
                    JSONObject message = messages.get(i);
                    if (between(message, user.id, other) && message.getLong("Timestamp") >= from) {
                        found.put(message);
                    }
                }
                return new Object[]{200, found};
            }
            if (method.equals("POST")) {
                Pair pair = pair(user.id, other);
                if (pair == null) {
                    return new Object[]{404, null};
                }
                if (!pair.blockedBy.isEmpty()) {
                    return new Object[]{403, null};
                }
                JSONObject sent = new JSONObject(body);
                JSONObject message = new JSONObject()
                        .put("MessageId", String.valueOf(messages.size() + 1))
                        .put("SenderId", user.id)
                        .put("ReceiverId", other)
                        .put("Text", sent.getString("Text"))
                        .put("IsRead", false)
                        .put("Timestamp", sent.getLong("Timestamp"));
                messages.add(message);
                return new Object[]{201, message};
            }
        }
        if (method.equals("DELETE") && what.equals("messages") && rest.length == 1) {
            JSONArray named = new JSONArray(body);
            for (int i = 0; i < named.length(); i++) {
                JSONObject n = named.getJSONObject(i);
                Iterator<JSONObject> it = messages.iterator();
                while (it.hasNext()) {
                    JSONObject message = it.next();
                    if (message.getString("SenderId").equals(n.getString("SenderId"))
                            && message.getString("ReceiverId").equals(n.getString("ReceiverId"))
                            && message.getLong("Timestamp") == n.getLong("Timestamp")
                            && between(message, user.id, null)) {
                        it.remove();
                    }
                }
            }
            return new Object[]{200, new JSONObject().put("Deleted", true)};
        }
        if (method.equals("POST") && what.equals("report")) {
            JSONObject report = new JSONObject(body).put("ReportedUserId", user.id);
            reports.add(report);
            return new Object[]{201, report};
        }
        return new Object[]{404, null};
    }

    private User byEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equals(email)) {
                return user;
            }
        }
        return null;
    }

    private Pair pair(String a, String b) {
        for (Pair pair : pairs) {
            if (pair.has(a, b)) {
                return pair;
            }
        }
        return null;
    }

    /** Whether the message is between a and b; with b null, whether a sent or received it. */
    private static boolean between(JSONObject message, String a, String b) throws Exception {
        String sender = message.getString("SenderId"), receiver = message.getString("ReceiverId");
        if (b == null) {
            return sender.equals(a) || receiver.equals(a);
        }
        return (sender.equals(a) && receiver.equals(b)) || (sender.equals(b) && receiver.equals(a));
    }

    private JSONObject lastMessage(String a, String b) throws Exception {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (between(messages.get(i), a, b)) {
                return messages.get(i);
            }
        }
        return null;
    }
}
