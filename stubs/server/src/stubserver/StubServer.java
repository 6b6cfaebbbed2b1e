// Stand-in for the app's backend, which can't be had here: the endpoints that the app calls, on a
// loopback port, keeping what the app sends in memory, starting from seed.json beside this folder.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public final class StubServer {
    public static final Path SEED = Path.of("stubs/server/seed.json");
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final JsonObject state;
    /** secretId -> [secret, user id] */
    private final Map<String, String[]> sessions = new HashMap<>();
    /** the media store: "bucket/key" -> bytes */
    private final Map<String, byte[]> objects = new HashMap<>();
    /** PubNub's part: what was published ({c: channel, t: timetoken, i: publisher, d: message}), and who is on each channel, last heard when */
    private final java.util.List<JsonObject> published = new java.util.ArrayList<>();
    private final Map<String, Map<String, Long>> present = new HashMap<>();
    /** The channels that a subscription has asked for (a message published before that is not delivered to it). */
    private final java.util.Set<String> subscribed = new java.util.HashSet<>();
    private long lastTimetoken;
    private boolean stopped;

    private StubServer(JsonObject seed, int port) throws IOException {
        state = seed;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // a realtime subscription waits for what is published: the other calls go on meanwhile
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        server.start();
    }

    /**
     * Starts with the state that the seed file gives, on the loopback port that the app's server
     * setting (the system property lippert.server.url) names, or else on a free one.
     */
    public static StubServer start(Path seed) throws IOException {
        String setting = System.getProperty("lippert.server.url");
        int port = setting == null ? 0 : URI.create(setting).getPort();
        StubServer server;
        try (Reader reader = Files.newBufferedReader(seed)) {
            server = new StubServer(JsonParser.parseReader(reader).getAsJsonObject(), port);
        }
        // the seeded posts' pictures and videos, in the media store under seed/
        Path media = seed.resolveSibling("media");
        if (Files.isDirectory(media)) try (java.util.stream.Stream<Path> files = Files.list(media)) {
            for (Path file : (Iterable<Path>) files::iterator)
                server.objects.put(string(server.state.getAsJsonObject("upload"), "bucketName") + "/seed/" + file.getFileName(), Files.readAllBytes(file));
        }
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Path.of(args[0]) : SEED);
        System.out.println(s.url());
    }

    /** The base address that the app's server_url setting takes. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        server.stop(0);
    }

    /** The server's state, for a test to read or change (the community, users, groups, ...). */
    public synchronized JsonObject state() {
        return state;
    }

    /** An object that the app uploaded to the media store, or null. */
    public synchronized byte[] object(String bucketAndKey) {
        return objects.get(bucketAndKey);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve(HttpExchange exchange) throws IOException, InterruptedException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        JsonObject user = signedInUser(exchange);
        try {
            JsonObject upload = state.getAsJsonObject("upload");
            // A PUT into the bucket is stored without reading any credentials or signature from
            // the request. Amazon S3 instead checks the Signature Version 4 Authorization header
            // of a signed request and refuses the upload when the signature does not match.
            if (method.equals("PUT") && path.startsWith("/" + string(upload, "bucketName") + "/")) {
                putObject(exchange, path.substring(1));
                return;
            }
            if (method.equals("GET") && objects.containsKey(path.substring(1))) {
                byte[] bytes = objects.get(path.substring(1));
                // The object goes back with no Content-Type header. S3 instead answers a GET with
                // the Content-Type that was stored with the object at upload, or a binary default
                // when none was given.
                exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
                if (bytes.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
                exchange.close();
                return;
            }
            if (method.equals("POST") && path.equals("/api/v1/account/avatar")) {
                // the member's new picture: an upload of theirs to the media store
                if (user == null) { error(exchange, 401, "Not signed in."); return; }
                String key = string(body(exchange), "key");
                String object = string(upload, "bucketName") + "/" + key;
                if (key == null || !objects.containsKey(object)) { error(exchange, 422, "No such upload."); return; }
                user.addProperty("avatarUrl", url() + object);
                user.addProperty("avatar", url() + object);
                JsonObject answer = new JsonObject();
                answer.addProperty("avatarUrl", url() + object);
                send(exchange, 201, answer);
                return;
            }
            if (method.equals("POST") && path.matches("/api/v1/activities/[^/]+/read")) {
                if (user == null) { error(exchange, 401, "Not signed in."); return; }
                String id = path.split("/")[4];
                for (JsonElement activity : activities(user)) {
                    if (id.equals(string(activity.getAsJsonObject(), "id"))) activity.getAsJsonObject().addProperty("seen", true);
                }
                send(exchange, 204, null);
                return;
            }
            if (handlePubNub(exchange, method)) return;
            if (path.matches("/api/v1/videos/\\d+") && method.equals("GET")) {
                // where a post's video plays: its upload in the media store
                if (user == null) { error(exchange, 401, "Not signed in."); return; }
                JsonObject found = null;
                if (state.has("videos")) for (JsonElement v : state.getAsJsonArray("videos")) if (path.endsWith("/" + string(v.getAsJsonObject(), "id"))) found = v.getAsJsonObject();
                if (found == null) { error(exchange, 404, "No such video."); return; }
                JsonObject answer = new JsonObject();
                answer.add("id", found.get("id"));
                answer.addProperty("url", url() + string(upload, "bucketName") + "/" + string(found, "key"));
                send(exchange, 200, answer);
                return;
            }
            if (handleProfiles(exchange, method, path, user)) return;
            if (handleEvents(exchange, method, path, user)) return;
            if (handleMembers(exchange, method, path, user)) return;
            if (handleConversations(exchange, method, path, user)) return;
            if (handleComments(exchange, method, path, user)) return;
            if (handleGifsAndStickers(exchange, method, path, user)) return;
            if (handleArchive(exchange, method, path, user)) return;
            if (handleArticles(exchange, method, path, user)) return;
            if (handleFriendLists(exchange, method, path, user)) return;
            if (handlePosts(exchange, method, path, user)) return;
            if (handleLiveStreams(exchange, method, path, user)) return;
            if (handleWriting(exchange, method, path, user)) return;
            if (path.equals("/api/v2/account/referral_invite_link") && method.equals("GET")) {
                if (user == null) { error(exchange, 401, "Not signed in."); return; }
                // the member's own invitation: the community's address with their username
                JsonObject link = new JsonObject();
                link.addProperty("url", url() + "invite/" + string(user, "username"));
                JsonObject answer = new JsonObject();
                answer.add("invite_link", link);
                send(exchange, 200, answer);
                return;
            }
            if (path.equals("/api/v1/notification_blocks") && (method.equals("GET") || method.equals("PUT"))) {
                if (user == null) { error(exchange, 401, "Not signed in."); return; }
                // the kinds of push notification that the member turned off: none until they do
                if (method.equals("PUT")) user.add("notificationBlocks", body(exchange).getAsJsonObject("notification_blocks"));
                JsonObject answer = new JsonObject();
                answer.add("notification_blocks", user.has("notificationBlocks") ? user.get("notificationBlocks") : new JsonObject());
                send(exchange, 200, answer);
                return;
            }
            if (path.startsWith("/api/v1/notifications/counts/walls/") && method.equals("DELETE")) {
                if (user == null) { error(exchange, 401, "Not signed in."); return; }
                if (user.has("unreadByWall")) user.getAsJsonObject("unreadByWall").remove(path.substring(path.lastIndexOf('/') + 1));
                send(exchange, 204, null);
                return;
            }
            if (path.equals("/api/v1/hashtags/following") && (method.equals("POST") || method.equals("DELETE"))) {
                if (user == null) { error(exchange, 401, "Not signed in."); return; }
                // the member follows a tag ("#" and its text), or stops following it
                String tag = query(exchange).getOrDefault("text", "");
                if (!tag.startsWith("#") || tag.length() < 2) { error(exchange, 422, "Not a hashtag."); return; }
                if (!user.has("followedHashtags")) user.add("followedHashtags", new JsonArray());
                com.google.gson.JsonPrimitive followed = new com.google.gson.JsonPrimitive(tag);
                if (method.equals("POST") && !user.getAsJsonArray("followedHashtags").contains(followed)) user.getAsJsonArray("followedHashtags").add(followed);
                if (method.equals("DELETE") && !user.getAsJsonArray("followedHashtags").remove(followed)) { error(exchange, 404, "Not followed."); return; }
                send(exchange, 204, null);
                return;
            }
            if (path.equals("/api/v1/hashtags/following") && method.equals("GET")) {
                if (user == null) { error(exchange, 401, "Not signed in."); return; }
                // the tags that the member follows, each with the number of posts that carry it
                JsonArray hashtags = new JsonArray();
                for (String tag : list(user, "followedHashtags")) {
                    int count = 0;
                    for (JsonElement p : state.getAsJsonArray("posts"))
                        if (p.getAsJsonObject().has("hashtags") && p.getAsJsonObject().getAsJsonArray("hashtags").asList().stream().anyMatch(h -> tag.equalsIgnoreCase("#" + string(h.getAsJsonObject(), "text")))) count++;
                    JsonObject item = new JsonObject();
                    item.addProperty("text", tag);
                    item.addProperty("count", count);
                    hashtags.add(item);
                }
                JsonObject answer = new JsonObject();
                answer.add("hashtags", hashtags);
                send(exchange, 200, answer);
                return;
            }
            if (path.equals("/api/v2/account/marketing_preferences") && (method.equals("GET") || method.equals("PATCH"))) {
                if (user == null) { error(exchange, 401, "Not signed in."); return; }
                // the e-mails that the member said yes or no to; what they never answered is absent
                if (!user.has("marketingPreferences")) user.add("marketingPreferences", new JsonObject());
                JsonObject preferences = user.getAsJsonObject("marketingPreferences");
                if (method.equals("PATCH")) for (Map.Entry<String, JsonElement> e : body(exchange).entrySet()) preferences.add(e.getKey(), e.getValue());
                JsonObject answer = new JsonObject();
                answer.add("preferences", preferences);
                send(exchange, 200, answer);
                return;
            }
            if (method.equals("POST") && path.matches("/api/v2/mailing_lists/[^/]+/registration")) {
                if (user == null) { error(exchange, 401, "Not signed in."); return; }
                if (!user.has("mailingLists")) user.add("mailingLists", new JsonArray());
                user.getAsJsonArray("mailingLists").add(path.split("/")[4]);
                send(exchange, 204, null);
                return;
            }
            switch (method + " " + path) {
                case "POST /api/v1/sessions": {
                    JsonObject body = body(exchange);
                    JsonObject found = userBy("email", string(body, "email"));
                    if (found == null || !string(found, "password").equals(string(body, "password"))) {
                        error(exchange, 401, "The e-mail or password is wrong.");
                    } else {
                        send(exchange, 201, newSession(found));
                    }
                    return;
                }
                case "POST /api/v1/accounts": {
                    JsonObject body = body(exchange);
                    String email = string(body, "email");
                    String password = string(body, "password");
                    if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { fieldError(exchange, "email", "invalid"); return; }
                    if (userBy("email", email) != null) { fieldError(exchange, "email", "taken"); return; }
                    if (password == null || password.length() < 10) { fieldError(exchange, "password", "too_short"); return; }
                    JsonObject created = new JsonObject();
                    created.addProperty("id", String.valueOf(nextId(state.getAsJsonArray("users"))));
                    created.addProperty("email", email);
                    created.addProperty("password", password);
                    created.addProperty("username", email.substring(0, email.indexOf('@')));
                    created.addProperty("displayName", email.substring(0, email.indexOf('@')));
                    created.addProperty("roleType", "member");
                    created.addProperty("onboardingCompleted", false);
                    created.addProperty("walkthroughCompleted", false);
                    state.getAsJsonArray("users").add(created);
                    JsonObject registered = new JsonObject();
                    registered.add("user", publicUser(created));
                    send(exchange, 201, registered);
                    return;
                }
                case "POST /api/v2/account/email": {
                    if (user == null) { error(exchange, 401, "Not signed in."); return; }
                    String email = string(body(exchange), "email");
                    if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { error(exchange, 422, "That is no e-mail address."); return; }
                    JsonObject holder = userBy("email", email);
                    if (holder != null && holder != user) { error(exchange, 422, "That e-mail address is taken."); return; }
                    user.addProperty("email", email);
                    // The confirmation link goes out by e-mail; here the address is kept in the state.
                    if (!state.has("sentConfirmations")) state.add("sentConfirmations", new JsonArray());
                    state.getAsJsonArray("sentConfirmations").add(email);
                    JsonObject changed = new JsonObject();
                    changed.addProperty("email", email);
                    send(exchange, 200, changed);
                    return;
                }
                case "POST /api/v2/magic_links": {
                    // The code goes out by e-mail; here it is kept in the state, under the address.
                    String email = string(body(exchange), "email");
                    if (userBy("email", email) == null) { error(exchange, 404, "No member has that e-mail address."); return; }
                    if (!state.has("magicLinkCodes")) state.add("magicLinkCodes", new JsonObject());
                    state.getAsJsonObject("magicLinkCodes").addProperty(email, String.format("%06d", new Random().nextInt(1_000_000)));
                    send(exchange, 204, null);
                    return;
                }
                case "POST /api/v2/magic_sessions": {
                    String code = string(body(exchange), "code");
                    JsonObject codes = state.has("magicLinkCodes") ? state.getAsJsonObject("magicLinkCodes") : new JsonObject();
                    for (String email : codes.keySet()) {
                        if (codes.get(email).getAsString().equals(code)) {
                            codes.remove(email);
                            send(exchange, 201, newSession(userBy("email", email)));
                            return;
                        }
                    }
                    error(exchange, 401, "The code is wrong or was used already.");
                    return;
                }
                case "POST /api/v1/passwords": {
                    if (!state.has("passwordResets")) state.add("passwordResets", new JsonArray());
                    state.getAsJsonArray("passwordResets").add(string(body(exchange), "email"));
                    send(exchange, 204, null);
                    return;
                }
                case "DELETE /api/v1/account": {
                    if (user == null) { error(exchange, 401, "Not signed in."); return; }
                    state.getAsJsonArray("users").remove(user);
                    sessions.values().removeIf(session -> session[1].equals(string(user, "id")));
                    send(exchange, 200, new JsonObject());
                    return;
                }
                case "DELETE /api/v1/session": {
                    sessions.remove(exchange.getRequestHeaders().getFirst("X-Secret-Id"));
                    // the installation's push registration ends with the session
                    String query = exchange.getRequestURI().getQuery();
                    if (query != null && query.startsWith("registration_id=") && state.has("pushRegistrations")) {
                        String token = query.substring("registration_id=".length());
                        state.getAsJsonArray("pushRegistrations").asList().removeIf(r -> token.equals(string(r.getAsJsonObject(), "token")));
                    }
                    send(exchange, 204, null);
                    return;
                }
                case "POST /api/v1/push_registrations":
                    if (!state.has("pushRegistrations")) state.add("pushRegistrations", new JsonArray());
                    state.getAsJsonArray("pushRegistrations").add(body(exchange));
                    send(exchange, 201, new JsonObject());
                    return;
                case "GET /api/v1/account":
                    if (user == null) { error(exchange, 401, "Not signed in."); return; }
                    JsonObject account = new JsonObject();
                    account.add("user", publicUser(user));
                    send(exchange, 200, account);
                    return;
                case "GET /api/v1/pubnub/publish_key": {
                    // the key to publish on the realtime channels goes to verified staff alone
                    if (user == null) { error(exchange, 401, "Not signed in."); return; }
                    if (!isStaffVerified(user, "isStaff") || !isStaffVerified(user, "isVerified")) { error(exchange, 403, "For verified staff only."); return; }
                    JsonObject key = new JsonObject();
                    key.add("publish_key", state.getAsJsonObject("community").get("pubnubPublishKey"));
                    send(exchange, 200, key);
                    return;
                }
                case "GET /api/v1/settings":
                    if (user == null) { error(exchange, 401, "Not signed in."); return; }
                    send(exchange, 200, user.has("settings") ? user.get("settings") : new JsonObject());
                    return;
                case "PATCH /api/v1/settings": {
                    if (user == null) { error(exchange, 401, "Not signed in."); return; }
                    if (!user.has("settings")) user.add("settings", new JsonObject());
                    JsonObject settings = user.getAsJsonObject("settings");
                    body(exchange).entrySet().forEach(e -> settings.add(e.getKey(), e.getValue()));
                    send(exchange, 200, settings);
                    return;
                }
                case "GET /api/v1/activities": {
                    if (user == null) { error(exchange, 401, "Not signed in."); return; }
                    JsonObject answer = new JsonObject();
                    answer.add("activities", activities(user));
                    send(exchange, 200, answer);
                    return;
                }
                case "POST /api/v1/activities/read":
                    if (user == null) { error(exchange, 401, "Not signed in."); return; }
                    for (JsonElement activity : activities(user)) activity.getAsJsonObject().addProperty("seen", true);
                    send(exchange, 204, null);
                    return;
                case "GET /api/v1/notifications/counts": {
                    if (user == null) { error(exchange, 401, "Not signed in."); return; }
                    JsonObject counts = new JsonObject();
                    counts.add("groups", user.has("unreadByGroup") ? user.get("unreadByGroup") : new JsonObject());
                    // the unread posts by wall, and the conversations with a message that the member has not read
                    counts.add("walls", user.has("unreadByWall") ? user.get("unreadByWall") : new JsonObject());
                    counts.addProperty("messaging_bubble_count", memberConversations(string(user, "id")).stream().filter(c -> list(c, "unreadBy").contains(string(user, "id"))).count());
                    send(exchange, 200, counts);
                    return;
                }
                case "GET /api/v1/startup":
                    send(exchange, 200, startup(user));
                    return;
                case "GET /api/v1/configuration": {
                    // the analytics upload comes back to this server
                    JsonObject configuration = state.getAsJsonObject("configuration").deepCopy();
                    configuration.addProperty("analytics_url", url() + "api/v1/analytics");
                    configuration.add("application_id", state.getAsJsonObject("community").get("name"));
                    send(exchange, 200, configuration);
                    return;
                }
                case "POST /api/v1/analytics":
                    if (!state.has("analytics")) state.add("analytics", new JsonArray());
                    state.getAsJsonArray("analytics").add(body(exchange));
                    send(exchange, 201, new JsonObject());
                    return;
                case "GET /api/v1/groups": {
                    if (user == null) { error(exchange, 401, "Not signed in."); return; }
                    // each with how many members it has (the activity feed's group holds everyone)
                    JsonArray groups = new JsonArray();
                    for (JsonElement g : state.getAsJsonArray("groups")) groups.add(groupView(g.getAsJsonObject(), user));
                    send(exchange, 200, groups);
                    return;
                }
                case "POST /api/v1/federated_credentials":
                    if (user == null) { error(exchange, 401, "Not signed in."); return; }
                    send(exchange, 200, upload);
                    return;
                case "PUT /api/v1/account": {
                    if (user == null) { error(exchange, 401, "Not signed in."); return; }
                    JsonObject body = body(exchange);
                    String displayName = string(body, "displayName");
                    JsonObject holder = displayName == null ? null : userBy("displayName", displayName);
                    if (holder != null && holder != user) {
                        JsonObject answer = new JsonObject();
                        answer.addProperty("error", "That name is taken.");
                        JsonObject errors = new JsonObject();
                        errors.addProperty("display_name", "taken");
                        answer.add("errors", errors);
                        send(exchange, 422, answer);
                        return;
                    }
                    for (String field : new String[]{"displayName", "firstName", "lastName", "location", "bio"}) {
                        if (body.has(field) && !body.get(field).isJsonNull()) user.add(field, body.get(field));
                    }
                    JsonObject updated = new JsonObject();
                    updated.add("user", publicUser(user));
                    send(exchange, 200, updated);
                    return;
                }
                case "GET /api/v2/custom_user_fields":
                    send(exchange, 200, state.get("customUserFields"));
                    return;
                case "PATCH /api/v2/account/custom_user_values":
                    if (user == null) { error(exchange, 401, "Not signed in."); return; }
                    user.add("customUserValues", body(exchange).get("values"));
                    send(exchange, 200, new JsonObject());
                    return;
                case "GET /api/v2/mailing_lists": {
                    JsonObject lists = new JsonObject();
                    lists.add("mailingLists", state.get("mailingLists"));
                    send(exchange, 200, lists);
                    return;
                }
                case "POST /api/v2/account/complete_onboarding":
                    if (user == null) { error(exchange, 401, "Not signed in."); return; }
                    user.addProperty("onboardingCompleted", true);
                    send(exchange, 200, new JsonObject());
                    return;
                case "POST /api/v1/purchases/android": {
                    if (user == null) { error(exchange, 401, "Not signed in."); return; }
                    JsonObject purchase = body(exchange);
                    JsonObject owner = ownerOf(purchase);
                    if (owner != null && owner != user) {
                        JsonObject errors = new JsonObject();
                        errors.addProperty("purchase_id", "exclusive");
                        JsonObject refusal = new JsonObject();
                        refusal.add("errors", errors);
                        send(exchange, 400, refusal);
                        return;
                    }
                    if (!user.has("verifiedPurchases")) user.add("verifiedPurchases", new JsonArray());
                    user.getAsJsonArray("verifiedPurchases").add(purchase);
                    send(exchange, 201, new JsonObject());
                    return;
                }
                case "PATCH /api/v2/account/legal_document_agreement": {
                    if (user == null) { error(exchange, 401, "Not signed in."); return; }
                    JsonObject agreement = body(exchange);
                    user.add("legalAgreement", agreement);
                    send(exchange, 200, agreement);
                    return;
                }
                case "GET /api/v2/paywall":
                    send(exchange, 200, state.get("paywall"));
                    return;
                default:
                    error(exchange, 404, "No such endpoint: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "Bad request: " + e.getMessage());
        }
    }

    /** The member whose verified purchases hold this purchase's token, or null. */
    private JsonObject ownerOf(JsonObject purchase) {
        for (JsonElement u : state.getAsJsonArray("users")) {
            JsonArray verified = u.getAsJsonObject().getAsJsonArray("verifiedPurchases");
            if (verified == null) continue;
            for (JsonElement v : verified) {
                if (v.getAsJsonObject().get("token").equals(purchase.get("token"))) return u.getAsJsonObject();
            }
        }
        return null;
    }

    /** Stores the body as the object; an aws-chunked body is decoded first. Answers with the MD5 as ETag. */
    private void putObject(HttpExchange exchange, String bucketAndKey) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        // Each chunk's chunk-signature is read past and dropped, and only the data bytes are kept.
        // S3 instead checks every chunk signature in the chain against the seed signature and
        // refuses the whole upload if one of them is wrong.
        if (sha != null && sha.startsWith("STREAMING-")) body = decodeAwsChunked(body);
        objects.put(bucketAndKey, body);
        try {
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) md5.append(String.format("%02x", b));
            exchange.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    /** "size;chunk-signature=...\r\n" data "\r\n", until a chunk of size 0. */
    private static byte[] decodeAwsChunked(byte[] body) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = at;
            while (body[lineEnd] != '\r') lineEnd++;
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) break;
            out.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private JsonObject startup(JsonObject user) {
        JsonObject community = state.getAsJsonObject("community");
        JsonObject startup = new JsonObject();
        startup.addProperty("premium", community.get("premium").getAsBoolean());
        startup.add("eligiblePlans", community.get("plans"));
        if (user != null) {
            JsonObject startupUser = new JsonObject();
            startupUser.addProperty("onboarding_completed", user.has("onboardingCompleted") && user.get("onboardingCompleted").getAsBoolean());
            startupUser.addProperty("is_staff", isStaffVerified(user, "isStaff"));
            startupUser.addProperty("is_verified", isStaffVerified(user, "isVerified"));
            startup.add("user", startupUser);
            startup.addProperty("walkthrough_completed", user.has("walkthroughCompleted") && user.get("walkthroughCompleted").getAsBoolean());
            JsonObject counts = new JsonObject();
            long unread = memberConversations(string(user, "id")).stream().filter(c -> isUnread(c, string(user, "id"))).count();
            counts.addProperty("messaging_bubble_count", unread);
            counts.add("groups", user.has("unreadByGroup") ? user.get("unreadByGroup") : new JsonObject());
            startup.add("notification_count_data", counts);
        }
        return startup;
    }

    /**
     * The member's private conversations and messages, friends and friend requests; false when
     * the path is none of theirs. Conversations come newest first, in pages of PAGE_SIZE.
     */
    /**
     * The lists of members: the community's (the newest first), a group's (the activity feed's
     * group holds everyone; its admins, or the asker's friends among them), who liked a post, and
     * the requests to join a group, which its admins accept or decline.
     */
    /**
     * A member's profile as another sees it, their badges, and what one member does to another:
     * a friend request, ending a friendship, following, blocking, reporting. False when the path
     * is none of theirs.
     */
    private boolean handleProfiles(HttpExchange exchange, String method, String path, JsonObject user) throws IOException {
        String[] parts = path.split("/");
        boolean users = parts.length >= 5 && parts[3].equals("users");
        boolean friends = parts.length == 5 && parts[3].equals("friends") && method.equals("DELETE");
        String action = users && parts.length == 6 ? parts[5] : users && parts.length == 5 ? "" : null;
        if (!friends && (action == null || !java.util.List.of("", "badges", "friend_request", "follow", "block", "reports").contains(action))) return false;
        if (action != null && action.equals("friend_request") && !method.equals("POST")) return false;
        if (user == null) { error(exchange, 401, "Not signed in."); return true; }
        String me = string(user, "id");
        JsonObject other = userBy("id", parts[4]);
        if (other == null) { error(exchange, 404, "No such member."); return true; }
        String id = parts[4];
        com.google.gson.JsonPrimitive meValue = new com.google.gson.JsonPrimitive(me), idValue = new com.google.gson.JsonPrimitive(id);
        if (friends) {
            if (!list(user, "friends").contains(id)) { error(exchange, 404, "Not friends."); return true; }
            user.getAsJsonArray("friends").remove(idValue);
            if (other.has("friends")) other.getAsJsonArray("friends").remove(meValue);
        } else if (action.isEmpty() && method.equals("GET")) {
            send(exchange, 200, userView(id, me));
            return true;
        } else if (action.equals("badges") && method.equals("GET")) {
            JsonObject badges = new JsonObject();
            badges.add("badges", other.has("badges") ? other.get("badges") : new JsonArray());
            send(exchange, 200, badges);
            return true;
        } else if (action.equals("friend_request")) {
            if (id.equals(me) || list(user, "friends").contains(id)) { error(exchange, 422, "Already friends."); return true; }
            if (!other.has("friendRequests")) other.add("friendRequests", new JsonArray());
            if (!list(other, "friendRequests").contains(me)) other.getAsJsonArray("friendRequests").add(meValue);
        } else if (action.equals("follow") && (method.equals("POST") || method.equals("DELETE"))) {
            if (!user.has("following")) user.add("following", new JsonArray());
            user.getAsJsonArray("following").remove(idValue);
            if (method.equals("POST")) user.getAsJsonArray("following").add(idValue);
        } else if ((action.equals("block") || action.equals("reports")) && method.equals("POST")) {
            JsonObject report = action.equals("reports") ? body(exchange) : null;
            if (report != null && (string(report, "reason") == null || string(report, "reason").isBlank())) { error(exchange, 422, "A report needs a reason."); return true; }
            if (report != null) {
                report.addProperty("user", id);
                report.addProperty("by", me);
                if (!state.has("reports")) state.add("reports", new JsonArray());
                state.getAsJsonArray("reports").add(report);
            }
            if (report == null || report.has("block") && report.get("block").getAsBoolean()) {
                if (!user.has("blocked")) user.add("blocked", new JsonArray());
                if (!list(user, "blocked").contains(id)) user.getAsJsonArray("blocked").add(idValue);
                if (user.has("friends")) user.getAsJsonArray("friends").remove(idValue);
                if (other.has("friends")) other.getAsJsonArray("friends").remove(meValue);
            }
        } else {
            error(exchange, 405, "Not allowed.");
            return true;
        }
        send(exchange, 204, null);
        return true;
    }

    /**
     * The community's events, upcoming or past by their time; each member's answer to one (going,
     * interested, not going), and who goes, with the asking member's friends among them.
     */
    private boolean handleEvents(HttpExchange exchange, String method, String path, JsonObject user) throws IOException {
        if (!path.startsWith("/api/v1/events")) return false;
        String[] parts = path.split("/");
        if (parts.length == 6 && parts[5].equals("attendees")) return false;
        if (user == null) { error(exchange, 401, "Not signed in."); return true; }
        String me = string(user, "id");
        Map<String, String> query = query(exchange);
        java.util.List<String> asked = query.containsKey("event_ids[]") ? java.util.Arrays.asList(query.get("event_ids[]").split(",")) : java.util.List.of();
        if (path.equals("/api/v1/events") && method.equals("GET")) {
            boolean future = !"past".equals(query.get("timeframe"));
            JsonArray events = new JsonArray();
            for (JsonElement e : state.getAsJsonArray("events")) {
                JsonObject event = e.getAsJsonObject();
                if (java.time.Instant.parse(string(event, "at")).isAfter(java.time.Instant.now()) == future) events.add(eventView(event));
            }
            JsonObject answer = new JsonObject();
            answer.add("events", events);
            send(exchange, 200, answer);
            return true;
        }
        if (path.equals("/api/v1/events/user_rsvps") && method.equals("GET")) {
            JsonArray answers = new JsonArray();
            for (String id : asked) {
                JsonObject event = eventBy(id);
                if (event == null || !rsvps(event).has(me)) continue;
                JsonObject answer = new JsonObject();
                answer.addProperty("event_id", id);
                answer.add("value", rsvps(event).get(me));
                answers.add(answer);
            }
            send(exchange, 200, answers);
            return true;
        }
        if (path.equals("/api/v1/events/rsvps") && method.equals("GET")) {
            JsonArray counts = new JsonArray();
            for (String id : asked) {
                JsonObject event = eventBy(id);
                if (event == null) continue;
                java.util.List<String> going = going(event);
                java.util.List<String> friends = new java.util.ArrayList<>(going);
                friends.retainAll(list(user, "friends"));
                JsonObject count = new JsonObject();
                count.addProperty("event_id", id);
                count.add("going_friends", userViews(friends, me));
                count.addProperty("going_friends_count", friends.size());
                count.addProperty("going_users_count", going.size());
                counts.add(count);
            }
            send(exchange, 200, counts);
            return true;
        }
        JsonObject event = parts.length >= 5 ? eventBy(parts[4]) : null;
        if (event == null) { error(exchange, 404, "No such event."); return true; }
        if (parts.length == 5 && method.equals("GET")) {
            JsonObject answer = new JsonObject();
            answer.add("event", eventView(event));
            send(exchange, 200, answer);
            return true;
        }
        if (parts.length == 6 && parts[5].equals("rsvp") && method.equals("PUT")) {
            String value = string(body(exchange), "value");
            if (!java.util.List.of("going", "interested", "not_going").contains(value)) { fieldError(exchange, "value", "invalid"); return true; }
            if (!event.has("rsvpable") || !event.get("rsvpable").getAsBoolean()) { error(exchange, 422, "This event takes no answers."); return true; }
            rsvps(event).addProperty(me, value);
            send(exchange, 204, null);
            return true;
        }
        error(exchange, 404, "Not found.");
        return true;
    }

    private JsonObject eventBy(String id) {
        for (JsonElement e : state.getAsJsonArray("events")) if (id.equals(string(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject rsvps(JsonObject event) {
        if (!event.has("rsvps")) event.add("rsvps", new JsonObject());
        return event.getAsJsonObject("rsvps");
    }

    /** The members who answered that they go to the event. */
    private static java.util.List<String> going(JsonObject event) {
        java.util.List<String> going = new java.util.ArrayList<>();
        for (Map.Entry<String, JsonElement> rsvp : rsvps(event).entrySet()) if (rsvp.getValue().getAsString().equals("going")) going.add(rsvp.getKey());
        return going;
    }

    /** An event as the app receives it: without the members' answers, which come on their own. */
    private static JsonObject eventView(JsonObject event) {
        JsonObject view = event.deepCopy();
        view.remove("rsvps");
        return view;
    }

    /** A group as the member sees it: how many members it has, whether it has admins, and the member's own standing and role. */
    private JsonObject groupView(JsonObject stored, JsonObject user) {
        JsonObject group = stored.deepCopy();
        boolean everyone = group.has("isActivityFeed") && group.get("isActivityFeed").getAsBoolean();
        group.addProperty("membersCount", everyone ? state.getAsJsonArray("users").size() : list(group, "members").size());
        group.addProperty("hasAdmins", !list(group, "admins").isEmpty());
        group.addProperty("hasNewMembers", !list(group, "members").isEmpty());
        // everyone belongs to the activity feed's group
        String me = string(user, "id");
        if (everyone || list(group, "members").contains(me)) group.addProperty("membership", "member");
        else group.addProperty("membership", list(group, "membershipRequests").contains(me) ? "requested" : "not_member");
        if (list(group, "admins").contains(me)) group.addProperty("userRole", "admin");
        return group;
    }

    private boolean handleMembers(HttpExchange exchange, String method, String path, JsonObject user) throws IOException {
        String[] parts = path.split("/");
        if (method.equals("GET") && (path.equals("/api/v1/members/filters") || path.equals("/api/v1/members/search"))) {
            if (user == null) { error(exchange, 401, "Not signed in."); return true; }
            if (path.endsWith("filters")) {
                // each profile field that the profiles show, with the values that members gave it
                JsonArray filters = new JsonArray();
                for (JsonElement f : state.getAsJsonArray("customUserFields")) {
                    JsonObject field = f.getAsJsonObject();
                    if (!field.has("displayed") || !field.get("displayed").getAsBoolean()) continue;
                    java.util.TreeSet<String> values = new java.util.TreeSet<>();
                    for (JsonElement u : state.getAsJsonArray("users")) {
                        JsonObject given = u.getAsJsonObject().has("customUserValues") && u.getAsJsonObject().get("customUserValues").isJsonObject() ? u.getAsJsonObject().getAsJsonObject("customUserValues") : new JsonObject();
                        if (given.has(field.get("id").getAsString())) values.add(given.get(field.get("id").getAsString()).getAsString());
                    }
                    JsonObject filter = new JsonObject();
                    filter.addProperty("id", field.get("id").getAsString());
                    filter.addProperty("title", string(field, "label"));
                    JsonArray options = new JsonArray();
                    for (String value : values) { JsonObject option = new JsonObject(); option.addProperty("id", value); option.addProperty("label", value); options.add(option); }
                    filter.add("options", options);
                    filters.add(filter);
                }
                send(exchange, 200, filters);
                return true;
            }
            // the members whose fields hold one of the chosen values of each field asked (field_<id>=a,b)
            Map<String, String> query = query(exchange);
            JsonArray users = new JsonArray();
            for (JsonElement u : state.getAsJsonArray("users")) {
                JsonObject member = u.getAsJsonObject();
                JsonObject given = member.has("customUserValues") && member.get("customUserValues").isJsonObject() ? member.getAsJsonObject("customUserValues") : new JsonObject();
                boolean matches = true;
                for (Map.Entry<String, String> asked : query.entrySet()) {
                    if (!asked.getKey().startsWith("field_")) continue;
                    String field = asked.getKey().substring("field_".length());
                    matches &= given.has(field) && java.util.Arrays.asList(asked.getValue().split(",")).contains(given.get(field).getAsString());
                }
                if (!matches) continue;
                JsonObject view = new JsonObject();
                view.addProperty("id", string(member, "id"));
                view.addProperty("display_name", string(member, "displayName"));
                // under the name, the value of the community's first profile field
                String first = state.getAsJsonArray("customUserFields").get(0).getAsJsonObject().get("id").getAsString();
                view.addProperty("title", given.has(first) ? given.get(first).getAsString() : null);
                view.add("relationship", userView(string(member, "id"), string(user, "id")).get("relationship"));
                users.add(view);
            }
            JsonObject data = new JsonObject();
            data.add("users", users);
            data.addProperty("total_count", users.size());
            JsonObject page = new JsonObject();
            page.add("data", data);
            send(exchange, 200, page);
            return true;
        }
        // the member joins a group (a private one takes a request), leaves it, or takes back their request
        if (parts.length == 6 && parts[3].equals("groups") && (parts[5].equals("membership") || parts[5].equals("membership_request"))) {
            if (user == null) { error(exchange, 401, "Not signed in."); return true; }
            JsonObject group = groupBy("key", parts[4]);
            if (group == null) { error(exchange, 404, "No such group."); return true; }
            com.google.gson.JsonPrimitive me = new com.google.gson.JsonPrimitive(string(user, "id"));
            if (!group.has("members")) group.add("members", new JsonArray());
            if (!group.has("membershipRequests")) group.add("membershipRequests", new JsonArray());
            String type = group.has("type") ? string(group, "type") : "public";
            if (parts[5].equals("membership") && method.equals("POST")) {
                if (type.equals("secret")) { error(exchange, 403, "A secret group is joined by invitation."); return true; }
                JsonArray to = type.equals("private") ? group.getAsJsonArray("membershipRequests") : group.getAsJsonArray("members");
                if (!to.contains(me)) to.add(me);
                send(exchange, 200, groupView(group, user));
            } else if (method.equals("DELETE")) {
                if (parts[5].equals("membership") && type.equals("mandatory")) { error(exchange, 403, "Everyone belongs to this group."); return true; }
                JsonArray from = parts[5].equals("membership") ? group.getAsJsonArray("members") : group.getAsJsonArray("membershipRequests");
                if (!from.remove(me)) { error(exchange, 404, "Not there."); return true; }
                if (parts[5].equals("membership") && group.has("admins")) group.getAsJsonArray("admins").remove(me);
                send(exchange, 204, null);
            } else return false;
            return true;
        }
        if (parts.length == 6 && parts[3].equals("users") && parts[5].equals("friend_request") && method.equals("DELETE")) {
            if (user == null) { error(exchange, 401, "Not signed in."); return true; }
            JsonObject other = userBy("id", parts[4]);
            if (other == null || !other.has("friendRequests") || !other.getAsJsonArray("friendRequests").remove(new com.google.gson.JsonPrimitive(string(user, "id")))) { error(exchange, 404, "No such request."); return true; }
            send(exchange, 204, null);
            return true;
        }
        boolean users = path.equals("/api/v1/users");
        boolean groupList = parts.length == 6 && parts[3].equals("groups") && (parts[5].equals("members") || parts[5].equals("membership_requests"));
        boolean likes = method.equals("GET") && parts.length == 6 && parts[3].equals("posts") && parts[5].equals("likes");
        boolean answer = parts.length >= 7 && parts[3].equals("groups") && parts[5].equals("membership_requests");
        boolean attendees = parts.length == 6 && parts[3].equals("events") && parts[5].equals("attendees");
        if (!users && !groupList && !likes && !answer && !attendees) return false;
        if (user == null) { error(exchange, 401, "Not signed in."); return true; }
        String me = string(user, "id");
        java.util.List<String> ids = new java.util.ArrayList<>();
        if (users) for (JsonElement u : state.getAsJsonArray("users")) ids.add(string(u.getAsJsonObject(), "id"));
        if (attendees) {
            JsonObject event = eventBy(parts[4]);
            if (event == null) { error(exchange, 404, "No such event."); return true; }
            ids.addAll(going(event));
        }
        if (likes) {
            JsonObject post = null;
            for (JsonElement p : state.getAsJsonArray("posts")) if (parts[4].equals(string(p.getAsJsonObject(), "id"))) post = p.getAsJsonObject();
            if (post == null) { error(exchange, 404, "No such post."); return true; }
            ids.addAll(list(post, "likes"));
        }
        if (groupList || answer) {
            JsonObject group = groupBy("key", parts[4]);
            if (group == null) { error(exchange, 404, "No such group."); return true; }
            if (!group.has("members")) {
                group.add("members", new JsonArray());
                if (group.has("isActivityFeed") && group.get("isActivityFeed").getAsBoolean()) for (JsonElement u : state.getAsJsonArray("users")) group.getAsJsonArray("members").add(string(u.getAsJsonObject(), "id"));
            }
            if (!group.has("membershipRequests")) group.add("membershipRequests", new JsonArray());
            if (answer) {
                if (!list(group, "admins").contains(me)) { error(exchange, 403, "Only the group's admins answer its requests."); return true; }
                com.google.gson.JsonPrimitive asker = new com.google.gson.JsonPrimitive(parts[6]);
                if (!group.getAsJsonArray("membershipRequests").remove(asker)) { error(exchange, 404, "No such request."); return true; }
                if (method.equals("POST")) group.getAsJsonArray("members").add(asker);
                send(exchange, 204, null);
                return true;
            }
            if (parts[5].equals("membership_requests")) {
                JsonArray requests = new JsonArray();
                for (String id : list(group, "membershipRequests")) {
                    JsonObject request = new JsonObject();
                    request.addProperty("id", id);
                    request.add("user", userView(id, me));
                    requests.add(request);
                }
                JsonObject page = new JsonObject();
                page.add("membership_requests", requests);
                page.add("meta", new JsonObject());
                send(exchange, 200, page);
                return true;
            }
            Map<String, String> query = query(exchange);
            for (String id : list(group, "members")) {
                if ("admin".equals(query.get("role")) && !list(group, "admins").contains(id)) continue;
                if ("friend".equals(query.get("relationship")) && !list(user, "friends").contains(id)) continue;
                ids.add(id);
            }
        }
        if (users || groupList) ids.sort(java.util.Comparator.comparing((String id) -> Long.parseLong(id)).reversed());
        JsonObject page = new JsonObject();
        page.add("members", userViews(ids, me));
        page.add("meta", new JsonObject());
        page.addProperty("total_count", ids.size());
        send(exchange, 200, page);
        return true;
    }

    private boolean handleConversations(HttpExchange exchange, String method, String path, JsonObject user) throws IOException {
        if (!path.startsWith("/api/v1/conversations") && !path.startsWith("/api/v1/messages/") && !path.startsWith("/api/v1/friend")) return false;
        if (user == null) { error(exchange, 401, "Not signed in."); return true; }
        String me = string(user, "id");
        String[] parts = path.split("/");
        Map<String, String> query = query(exchange);
        JsonObject answer = new JsonObject();
        if (method.equals("GET") && path.equals("/api/v1/conversations")) {
            java.util.List<JsonObject> mine = memberConversations(me);
            mine.sort(java.util.Comparator.comparing((JsonObject c) -> lastMessageTime(c)).reversed());
            if (query.containsKey("user_ids")) {
                java.util.Set<String> others = new java.util.HashSet<>(java.util.List.of(query.get("user_ids").split(",")));
                mine.removeIf(c -> { java.util.Set<String> members = members(c); members.remove(me); return !members.equals(others); });
                // none yet with those members: a new one, when they are all the member's friends
                if (mine.isEmpty()) {
                    if (!list(user, "friends").containsAll(others)) { error(exchange, 403, "Conversations are between friends."); return true; }
                    JsonObject conversation = new JsonObject();
                    conversation.addProperty("id", nextId(state.getAsJsonArray("conversations")));
                    JsonArray members = new JsonArray();
                    members.add(me);
                    for (String other : others) members.add(other);
                    conversation.add("members", members);
                    conversation.add("unreadBy", new JsonArray());
                    conversation.add("messages", new JsonArray());
                    state.getAsJsonArray("conversations").add(conversation);
                    mine.add(conversation);
                }
            }
            int page = Integer.parseInt(query.getOrDefault("page", "1"));
            JsonArray shown = new JsonArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(mine.size(), page * PAGE_SIZE); i++) shown.add(conversationView(mine.get(i), me));
            answer.add("conversations", shown);
            if (page == 1 && !query.containsKey("user_ids")) answer.add("friend_requests", userViews(list(user, "friendRequests"), me));
            if (mine.size() > page * PAGE_SIZE) answer.addProperty("next_page", page + 1);
            send(exchange, 200, answer);
            return true;
        }
        if (parts.length >= 5 && parts[3].equals("conversations")) {
            JsonObject conversation = null;
            for (JsonObject c : memberConversations(me)) if (string(c, "id").equals(parts[4])) conversation = c;
            if (conversation == null) { error(exchange, 404, "No such conversation."); return true; }
            String part = parts.length > 5 ? parts[5] : "";
            if (method.equals("GET") && part.isEmpty()) {
                answer.add("conversation", conversationView(conversation, me));
                send(exchange, 200, answer);
            } else if (method.equals("GET") && part.equals("messages")) {
                java.util.List<JsonElement> messages = new java.util.ArrayList<>(conversation.getAsJsonArray("messages").asList());
                java.util.Collections.reverse(messages);
                int page = Integer.parseInt(query.getOrDefault("page", "1"));
                JsonArray shown = new JsonArray();
                for (int i = (page - 1) * PAGE_SIZE; i < Math.min(messages.size(), page * PAGE_SIZE); i++) shown.add(messageView(messages.get(i).getAsJsonObject(), me));
                answer.add("messages", shown);
                if (messages.size() > page * PAGE_SIZE) answer.addProperty("next_page", page + 1);
                send(exchange, 200, answer);
            } else if (method.equals("POST") && part.equals("messages")) {
                String content = string(body(exchange), "content");
                if (content == null || content.isBlank()) { error(exchange, 422, "A message needs some text."); return true; }
                JsonObject message = new JsonObject();
                message.addProperty("id", String.valueOf(nextId(allMessages())));
                message.addProperty("author", me);
                message.addProperty("content", content);
                message.addProperty("sent_at", java.time.Instant.now().toString());
                conversation.getAsJsonArray("messages").add(message);
                for (String member : members(conversation)) if (!member.equals(me)) conversation.getAsJsonArray("unreadBy").add(member);
                answer.add("message", messageView(message, me));
                send(exchange, 201, answer);
            } else if (method.equals("DELETE") && part.equals("membership")) {
                conversation.getAsJsonArray("members").remove(new com.google.gson.JsonPrimitive(me));
                send(exchange, 204, null);
            } else {
                error(exchange, 404, "Not found.");
            }
            return true;
        }
        if (method.equals("POST") && parts.length == 6 && parts[3].equals("messages") && parts[5].equals("read")) {
            for (JsonObject c : memberConversations(me)) {
                for (JsonElement m : c.getAsJsonArray("messages")) {
                    if (!parts[4].equals(string(m.getAsJsonObject(), "id"))) continue;
                    c.getAsJsonArray("unreadBy").remove(new com.google.gson.JsonPrimitive(me));
                    send(exchange, 204, null);
                    return true;
                }
            }
            error(exchange, 404, "No such message.");
            return true;
        }
        if (method.equals("GET") && path.equals("/api/v1/friends")) {
            int page = Integer.parseInt(query.getOrDefault("page", "1"));
            String perPage = query.getOrDefault("per_page", "");
            int size = perPage.isEmpty() ? PAGE_SIZE : Integer.parseInt(perPage);
            java.util.List<String> friends = new java.util.ArrayList<>(list(user, "friends"));
            String search = query.getOrDefault("search", "").toLowerCase();
            if (!search.isEmpty()) friends.removeIf(id -> !String.valueOf(string(userBy("id", id), "displayName")).toLowerCase().contains(search));
            answer.add("friends", userViews(friends.subList(Math.min(friends.size(), (page - 1) * size), Math.min(friends.size(), page * size)), me));
            send(exchange, 200, answer);
            return true;
        }
        if (method.equals("GET") && path.equals("/api/v1/friend_requests")) {
            answer.add("friend_requests", userViews(list(user, "friendRequests"), me));
            send(exchange, 200, answer);
            return true;
        }
        if (parts.length >= 5 && parts[3].equals("friend_requests")) {
            String from = parts[4];
            JsonArray requests = user.getAsJsonArray("friendRequests");
            JsonObject sender = userBy("id", from);
            if (requests == null || sender == null || !requests.remove(new com.google.gson.JsonPrimitive(from))) { error(exchange, 404, "No such friend request."); return true; }
            if (method.equals("POST") && parts.length == 6 && parts[5].equals("acceptance")) {
                befriend(user, from);
                befriend(sender, me);
                boolean talking = memberConversations(me).stream().anyMatch(c -> members(c).equals(java.util.Set.of(me, from)));
                if (!talking) {
                    JsonObject conversation = new JsonObject();
                    conversation.addProperty("id", nextId(state.getAsJsonArray("conversations")));
                    JsonArray members = new JsonArray();
                    members.add(me);
                    members.add(from);
                    conversation.add("members", members);
                    conversation.add("unreadBy", new JsonArray());
                    conversation.add("messages", new JsonArray());
                    state.getAsJsonArray("conversations").add(conversation);
                }
            }
            send(exchange, 204, null);
            return true;
        }
        error(exchange, 404, "Not found.");
        return true;
    }

    /**
     * The walls' posts, each marked for the member (liked, voted), newest first in pages of
     * PAGE_SIZE: by list (/walls/{wall}, /groups/{key}), the feed, a hashtag, a member's; likes,
     * poll votes, notification blocks, share links, edits, reports. False when the path is none
     * of theirs.
     */
    private boolean handlePosts(HttpExchange exchange, String method, String path, JsonObject user) throws IOException {
        String[] parts = path.split("/");
        boolean listPath = parts.length == 6 && parts[5].equals("posts") && !parts[3].equals("posts");
        if (!path.startsWith("/api/v1/posts") && !path.equals("/api/v1/feed") && !path.startsWith("/api/v1/poll_questions/") && !listPath
                && !path.equals("/api/v1/likes") && !path.equals("/api/v1/poll_votes")) return false;
        if (user == null) { error(exchange, 401, "Not signed in."); return true; }
        String me = string(user, "id");
        Map<String, String> query = query(exchange);
        if (!state.has("posts")) state.add("posts", new JsonArray());
        java.util.List<JsonObject> visible = new java.util.ArrayList<>();
        for (JsonElement p : state.getAsJsonArray("posts")) if (!list(user, "hiddenPosts").contains(string(p.getAsJsonObject(), "id"))) visible.add(p.getAsJsonObject());
        if (method.equals("GET") && (listPath || path.equals("/api/v1/feed"))) {
            java.util.function.Predicate<JsonObject> shown = post -> true;
            if (listPath && parts[3].equals("walls")) shown = post -> parts[4].equals(string(post, "wall"));
            else if (listPath && parts[3].equals("groups")) { JsonObject group = groupBy("key", parts[4]) != null ? groupBy("key", parts[4]) : groupBy("id", parts[4]); if (group == null) { error(exchange, 404, "No such group."); return true; } shown = post -> string(group, "wallId").equals(string(post, "wall")); }
            else if (listPath && parts[3].equals("hashtags")) shown = post -> post.has("hashtags") && post.getAsJsonArray("hashtags").asList().stream().anyMatch(h -> parts[4].equalsIgnoreCase(string(h.getAsJsonObject(), "text")));
            else if (listPath && parts[3].equals("users")) shown = post -> parts[4].equals(string(post, "author"));
            else if (listPath) { error(exchange, 404, "Not found."); return true; }
            String search = query.getOrDefault("search", "").toLowerCase();
            java.util.List<JsonObject> found = new java.util.ArrayList<>();
            for (JsonObject post : visible) if (shown.test(post) && string(post, "content").toLowerCase().contains(search)) found.add(post);
            String asset = query.getOrDefault("asset_type", "");
            if (!asset.isEmpty()) found.removeIf(post -> !post.has(asset + "s") || post.getAsJsonArray(asset + "s").size() == 0);
            java.util.Comparator<JsonObject> newest = java.util.Comparator.comparing((JsonObject post) -> string(post, "published_at")).reversed();
            if ("hottest".equals(query.get("sort"))) found.sort(java.util.Comparator.comparing((JsonObject post) -> -list(post, "likes").size()).thenComparing(newest));
            else found.sort(newest);
            int page = Integer.parseInt(query.getOrDefault("page", "1"));
            JsonArray posts = new JsonArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) posts.add(postView(found.get(i), me));
            JsonObject meta = new JsonObject();
            if (found.size() > page * PAGE_SIZE) {
                String others = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery().replaceAll("(^|&)page=[^&]*", "");
                meta.addProperty("next", path + "?page=" + (page + 1) + (others.isEmpty() ? "" : "&" + others.replaceAll("^&", "")));
            }
            meta.addProperty("can_post", true);
            JsonObject answer = new JsonObject();
            answer.add("posts", posts);
            answer.add("meta", meta);
            send(exchange, 200, answer);
            return true;
        }
        if (path.startsWith("/api/v1/poll_questions/") && method.equals("POST") && parts.length == 6 && parts[5].equals("votes")) {
            for (JsonObject post : visible) {
                if (!post.has("poll")) continue;
                for (JsonElement q : post.getAsJsonObject("poll").getAsJsonArray("questions")) {
                    if (!parts[4].equals(string(q.getAsJsonObject(), "id"))) continue;
                    if (!list(q.getAsJsonObject(), "voters").contains(me)) q.getAsJsonObject().getAsJsonArray("voters").add(me);
                    JsonObject answer = new JsonObject();
                    answer.add("poll", postView(post, me).get("poll"));
                    send(exchange, 201, answer);
                    return true;
                }
            }
            error(exchange, 404, "No such poll answer.");
            return true;
        }
        if (path.equals("/api/v1/likes") || path.equals("/api/v1/poll_votes")) {
            boolean likes = path.equals("/api/v1/likes");
            java.util.List<String> ids = java.util.Arrays.asList(query.getOrDefault(likes ? "ids[]" : "question_ids[]", "").split(","));
            JsonArray marked = new JsonArray();
            for (JsonObject post : visible) {
                java.util.List<JsonObject> items = new java.util.ArrayList<>();
                if (likes) items.add(post);
                else if (post.has("poll")) for (JsonElement q : post.getAsJsonObject("poll").getAsJsonArray("questions")) items.add(q.getAsJsonObject());
                for (JsonObject item : items) {
                    if (!ids.contains(string(item, "id")) || !list(item, likes ? "likes" : "voters").contains(me)) continue;
                    JsonObject mark = new JsonObject();
                    mark.addProperty(likes ? "likeable_id" : "question_id", Long.parseLong(string(item, "id")));
                    marked.add(mark);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add(likes ? "likes" : "votes", marked);
            send(exchange, 200, answer);
            return true;
        }
        if (path.equals("/api/v1/posts") && method.equals("POST")) {
            JsonObject request = body(exchange);
            JsonObject options = request.getAsJsonObject("options");
            String content = request.has("content") && !request.get("content").isJsonNull() ? request.get("content").getAsString() : "";
            // the wall is named by its group's key or id, or by itself
            JsonObject group = groupBy("key", string(options, "wall"));
            if (group == null) group = groupBy("id", string(options, "wall"));
            String wall = group != null ? string(group, "wallId") : string(options, "wall");
            if (content.isBlank() && request.getAsJsonArray("images").size() == 0 && request.getAsJsonArray("videos").size() == 0) { fieldError(exchange, "content", "blank"); return true; }
            if (wall == null || wall.isEmpty()) { fieldError(exchange, "wall", "blank"); return true; }
            long id = 0;
            for (JsonElement p : state.getAsJsonArray("posts")) id = Math.max(id, Long.parseLong(string(p.getAsJsonObject(), "id")));
            JsonObject post = new JsonObject();
            post.addProperty("id", id + 1);
            post.addProperty("wall", wall);
            post.addProperty("author", me);
            post.addProperty("content", content);
            post.addProperty("published_at", java.time.Instant.now().toString());
            post.add("likes", new JsonArray());
            post.addProperty("comments_count", 0);
            for (String field : new String[]{"mentions", "images", "videos", "link"}) if (request.has(field)) post.add(field, request.get(field));
            // its pictures and videos are processed before they can be shown (finishProcessing)
            if (!list(post, "images").isEmpty() || !list(post, "videos").isEmpty()) post.addProperty("processing", true);
            state.getAsJsonArray("posts").add(post);
            JsonObject answer = new JsonObject();
            answer.add("post", postView(post, me));
            send(exchange, 201, answer);
            return true;
        }
        if (path.equals("/api/v1/posts/read") && method.equals("POST")) {
            user.add("unreadByGroup", new JsonObject());
            send(exchange, 204, null);
            return true;
        }
        if (parts.length < 5) { error(exchange, 404, "Not found."); return true; }
        JsonObject post = null;
        for (JsonObject p : visible) if (parts[4].equals(string(p, "id"))) post = p;
        if (post == null) { error(exchange, 404, "No such post."); return true; }
        String part = (parts.length > 5 ? parts[5] : "");
        JsonObject answer = new JsonObject();
        if (part.isEmpty() && method.equals("GET")) {
            answer.add("post", postView(post, me));
        } else if (part.isEmpty() && method.equals("DELETE")) {
            if (!me.equals(string(post, "author"))) { error(exchange, 403, "Only its author may delete a post."); return true; }
            state.getAsJsonArray("posts").remove(post);
            send(exchange, 204, null);
            return true;
        } else if (part.isEmpty() && method.equals("PATCH")) {
            if (!me.equals(string(post, "author"))) { error(exchange, 403, "Only its author may edit a post."); return true; }
            post.addProperty("content", string(body(exchange), "content"));
            answer.add("post", postView(post, me));
        } else if (part.equals("likes")) {
            if (!post.has("likes")) post.add("likes", new JsonArray());
            post.getAsJsonArray("likes").remove(new com.google.gson.JsonPrimitive(me));
            if (method.equals("POST")) post.getAsJsonArray("likes").add(me);
            answer.add("post", postView(post, me));
        } else if (part.equals("notification_block")) {
            if (!user.has("blockedPosts")) user.add("blockedPosts", new JsonArray());
            JsonArray blocked = user.getAsJsonArray("blockedPosts");
            com.google.gson.JsonPrimitive id = new com.google.gson.JsonPrimitive(string(post, "id"));
            if (method.equals("GET")) answer.addProperty("blocked", blocked.contains(id));
            else { blocked.remove(id); if (method.equals("POST")) blocked.add(id); send(exchange, 204, null); return true; }
        } else if (part.equals("share_links") && method.equals("POST")) {
            JsonObject link = new JsonObject();
            link.addProperty("url", url() + "p/" + string(post, "id"));
            answer.add("post_share_link", link);
        } else if (part.equals("reports") && method.equals("POST")) {
            JsonObject report = body(exchange);
            report.addProperty("by", me);
            if (!state.has("reports")) state.add("reports", new JsonArray());
            state.getAsJsonArray("reports").add(report);
            if (report.has("hide") && report.get("hide").getAsBoolean()) {
                if (!user.has("hiddenPosts")) user.add("hiddenPosts", new JsonArray());
                user.getAsJsonArray("hiddenPosts").add(string(post, "id"));
            }
            answer.addProperty("message", "Thank you: the community's team will look at this post.");
        } else {
            error(exchange, 404, "Not found.");
            return true;
        }
        send(exchange, 200, answer);
        return true;
    }

    /**
     * The artists' live streams: one that may go live (canGoLive) creates a stream for a group,
     * with the broadcaster application id to send it with; its status goes to standby, then live
     * with the broadcast's id; its audience is counted. False when the path is none of theirs.
     */
    private boolean handleLiveStreams(HttpExchange exchange, String method, String path, JsonObject user) throws IOException {
        if (!path.startsWith("/api/v1/live_streams")) return false;
        if (user == null) { error(exchange, 401, "Not signed in."); return true; }
        if (!state.has("liveStreams")) state.add("liveStreams", new JsonArray());
        JsonArray streams = state.getAsJsonArray("liveStreams");
        String[] parts = path.split("/");
        if (parts.length == 4 && method.equals("POST")) {
            if (!user.has("canGoLive") || !user.get("canGoLive").getAsBoolean()) { error(exchange, 403, "Only artists may go live."); return true; }
            JsonObject request = body(exchange);
            JsonObject stream = new JsonObject();
            stream.addProperty("id", String.valueOf(streams.size() + 1));
            stream.addProperty("artist", string(user, "id"));
            if (request.has("group_id") && !request.get("group_id").isJsonNull()) stream.add("group", request.get("group_id"));
            stream.addProperty("status", "created");
            streams.add(stream);
            JsonObject data = new JsonObject();
            data.add("stream_id", stream.get("id"));
            data.addProperty("publish_url", string(state.getAsJsonObject("liveStreaming"), "applicationId"));
            JsonObject answer = new JsonObject();
            answer.add("data", data);
            send(exchange, 201, answer);
            return true;
        }
        JsonObject stream = null;
        for (JsonElement s : streams) if (parts.length > 4 && parts[4].equals(string(s.getAsJsonObject(), "id"))) stream = s.getAsJsonObject();
        if (stream == null) { error(exchange, 404, "No such live stream."); return true; }
        String part = parts.length > 5 ? parts[5] : "";
        if (part.equals("status") && (method.equals("PUT") || method.equals("PATCH"))) {
            if (!string(user, "id").equals(string(stream, "artist"))) { error(exchange, 403, "Not your live stream."); return true; }
            Map<String, String> query = query(exchange);
            stream.addProperty("status", query.getOrDefault("status", ""));
            if (query.containsKey("broadcast_id")) stream.addProperty("broadcast", query.get("broadcast_id"));
            JsonObject answer = new JsonObject();
            answer.addProperty("success", true);
            send(exchange, 200, answer);
        } else if (part.equals("url") && method.equals("GET")) {
            // where the stream plays: its broadcast at the broadcaster's application
            JsonObject data = new JsonObject();
            data.addProperty("url", "https://broadcasts.example/" + string(state.getAsJsonObject("liveStreaming"), "applicationId") + "/" + (stream.has("broadcast") ? string(stream, "broadcast") : string(stream, "id")));
            JsonObject answer = new JsonObject();
            answer.add("data", data);
            send(exchange, 200, answer);
        } else if (part.equals("messages") && method.equals("POST")) {
            // a member's message in the stream's chat goes out on the live stream's realtime channel, marked as the
            // chat's (the app's control channel handler passes over it)
            JsonObject message = body(exchange);
            if (string(message, "message") == null || string(message, "message").isBlank()) { fieldError(exchange, "message", "blank"); return true; }
            message.addProperty("is_live_stream_message", true);
            publish(string(state.getAsJsonObject("configuration").getAsJsonObject("pubnub").getAsJsonObject("channels"), "livestream"), message, string(user, "id"));
            send(exchange, 201, message);
        } else if (part.equals("viewers") && method.equals("POST")) {
            stream.add("viewers", body(exchange).get("viewers"));
            send(exchange, 204, null);
        } else {
            error(exchange, 404, "Not found.");
        }
        return true;
    }

    /**
     * PubNub's realtime service, as the app's PubNub client calls it at the origin that the setting
     * lippert.pubnub.origin names: who is on a channel (here now, heartbeat, leave), publishing, and
     * subscribing, which answers with what was published on the channels since the timetoken that
     * it names, waiting a few seconds for some when there is none yet. False when the path is none of
     * PubNub's.
     */
    private boolean handlePubNub(HttpExchange exchange, String method) throws IOException, InterruptedException {
        String[] parts = exchange.getRequestURI().getRawPath().split("/");
        for (int i = 0; i < parts.length; i++) parts[i] = java.net.URLDecoder.decode(parts[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        Map<String, String> query = query(exchange);
        String uuid = query.getOrDefault("uuid", "");
        JsonObject answer = new JsonObject();
        // Only the answers to here now, heartbeat and leave are given here. PubNub also publishes
        // join, leave and timeout events on each channel's -pnpres companion channel, which
        // subscribers to that channel receive; here those events never appear.
        if (parts.length >= 6 && parts[1].equals("v2") && parts[2].equals("presence")) {
            String channel = parts[5];
            String action = parts.length > 6 ? parts[6] : "";
            if (action.equals("leave")) {
                for (String c : channel.split(",")) present.getOrDefault(c, new HashMap<>()).remove(uuid);
                answer.addProperty("action", "leave");
            } else if (action.equals("heartbeat")) {
                for (String c : channel.split(",")) present.computeIfAbsent(c, k -> new HashMap<>()).put(uuid, System.currentTimeMillis());
            } else {
                JsonArray uuids = new JsonArray();
                // A client counts as present when it was heard within the last 30 seconds.
                // PubNub's default presence timeout is 300 seconds. The whole path segment is also
                // looked up as one channel name, whereas PubNub answers a here now for several
                // comma-separated channels with a per-channel payload and totals.
                present.getOrDefault(channel, new HashMap<>()).forEach((who, heard) -> { if (System.currentTimeMillis() - heard < 30_000) uuids.add(who); });
                answer.addProperty("occupancy", uuids.size());
                answer.add("uuids", uuids);
            }
            answer.addProperty("status", 200);
            answer.addProperty("message", "OK");
            answer.addProperty("service", "Presence");
            send(exchange, 200, answer);
            return true;
        }
        if (parts.length >= 8 && parts[1].equals("publish")) {
            // Only the publish key in the path is compared. The subscribe key in parts[3] and the
            // signature in parts[4] are never read. PubNub refuses a publish whose subscribe key
            // it does not know.
            if (!parts[2].equals(string(state.getAsJsonObject("community"), "pubnubPublishKey"))) { error(exchange, 403, "Invalid publish key."); return true; }
            long timetoken = publish(parts[5], JsonParser.parseString(parts[7]), uuid);
            JsonArray sent = new JsonArray();
            sent.add(1);
            sent.add("Sent");
            sent.add(String.valueOf(timetoken));
            send(exchange, 200, sent);
            return true;
        }
        if (parts.length >= 5 && parts[1].equals("v2") && parts[2].equals("subscribe")) {
            // Only the channels in the path are taken. A channel-group query parameter, which
            // PubNub resolves into the channels of that group, has no effect here.
            java.util.List<String> channels = java.util.List.of(parts[4].split(","));
            for (String c : channels) present.computeIfAbsent(c, k -> new HashMap<>()).put(uuid, System.currentTimeMillis());
            long since = Long.parseLong(query.getOrDefault("tt", "0"));
            // a subscription starts with a call without a timetoken: the earlier tests' apps, still
            // listening on the same port, go on with theirs and are not counted
            if (since == 0) subscribed.addAll(channels);
            if (since > 0) {
                for (String c : channels) finishProcessing(c);
                announceLiveStreams(channels, uuid);
            }
            JsonArray messages = new JsonArray();
            // A subscription with nothing new waits at most five seconds before it answers with an
            // empty list. PubNub holds such a long-poll open for several minutes before answering
            // empty.
            long deadline = System.currentTimeMillis() + 5_000;
            // the first call only asks where the channels stand; the next ones wait for what comes after
            while (since > 0 && !stopped) {
                for (JsonObject m : published)
                    if (m.get("t").getAsLong() > since && channels.contains(string(m, "c"))) messages.add(subscribeMessage(m));
                long left = deadline - System.currentTimeMillis();
                if (messages.size() > 0 || left <= 0) break;
                wait(left);
            }
            JsonObject cursor = new JsonObject();
            cursor.addProperty("t", String.valueOf(Math.max(since, lastTimetoken == 0 ? timetoken() : lastTimetoken)));
            cursor.addProperty("r", 1);
            answer.add("t", cursor);
            answer.add("m", messages);
            send(exchange, 200, answer);
            return true;
        }
        return false;
    }

    /** Publishes [message] on [channel] as [publisher] would, for the subscriptions waiting and to come; its timetoken. */
    private long publish(String channel, JsonElement message, String publisher) {
        JsonObject m = new JsonObject();
        m.addProperty("c", channel);
        m.addProperty("t", timetoken());
        m.addProperty("i", publisher);
        m.add("d", message);
        published.add(m);
        notifyAll();
        return m.get("t").getAsLong();
    }

    /** Whether a subscription to [channel] has started on this server (tests wait for it before publishing). */
    public synchronized boolean subscribedTo(String channel) {
        return subscribed.contains(channel);
    }

    private long timetoken() {
        lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10_000);
        return lastTimetoken;
    }

    private JsonObject subscribeMessage(JsonObject m) {
        JsonObject message = new JsonObject();
        message.addProperty("a", "1");
        message.addProperty("f", 0);
        message.add("i", m.get("i"));
        JsonObject when = new JsonObject();
        when.addProperty("t", m.get("t").getAsString());
        when.addProperty("r", 1);
        message.add("p", when);
        message.add("k", state.getAsJsonObject("configuration").getAsJsonObject("pubnub").get("subscribeKey"));
        message.add("c", m.get("c"));
        message.add("b", m.get("c"));
        message.add("d", m.get("d"));
        return message;
    }

    /** when each client was last told of the live streams */
    private final Map<String, Long> lastAnnounced = new HashMap<>();

    /**
     * A broadcast in progress keeps announcing itself on the control channel, as the artist's
     * broadcaster does every few seconds while it streams: the live streams that the state holds
     * are announced so to those who listen there.
     */
    private void announceLiveStreams(java.util.List<String> channels, String listener) {
        String control = string(state.getAsJsonObject("configuration").getAsJsonObject("pubnub").getAsJsonObject("channels"), "control_v2");
        if (!channels.contains(control) || System.currentTimeMillis() - lastAnnounced.getOrDefault(listener, 0L) < 3_000 || !state.has("liveStreams")) return;
        lastAnnounced.put(listener, System.currentTimeMillis());
        for (JsonElement s : state.getAsJsonArray("liveStreams")) {
            if (!"live".equals(string(s.getAsJsonObject(), "status"))) continue;
            JsonObject streaming = new JsonObject();
            streaming.addProperty("action", "streaming");
            streaming.add("stream_id", s.getAsJsonObject().get("id"));
            publish(control, streaming, "backend");
        }
    }

    /**
     * A new post's media are processed by the time somebody listens for them: their versions are
     * set, and the processed post is announced on its channel (&lt;application id&gt;.post.&lt;id&gt;.processed).
     */
    private void finishProcessing(String channel) {
        String prefix = string(state.getAsJsonObject("community"), "name") + ".post.";
        if (!channel.startsWith(prefix) || !channel.endsWith(".processed")) return;
        String id = channel.substring(prefix.length(), channel.length() - ".processed".length());
        for (JsonElement p : state.getAsJsonArray("posts")) {
            JsonObject post = p.getAsJsonObject();
            if (!id.equals(string(post, "id")) || !post.has("processing")) continue;
            post.remove("processing");
            JsonObject processed = new JsonObject();
            processed.addProperty("post_id", id);
            publish(channel, processed, "backend");
        }
    }

    /**
     * What a member writing a text may name: the other members whose username or name starts with
     * what they typed, the posts' hashtags that do, and the preview card of a link, read from the
     * linked page's title and og: tags. False when the path is none of theirs.
     */
    private boolean handleWriting(HttpExchange exchange, String method, String path, JsonObject user) throws IOException {
        if (!method.equals("GET") || !(path.equals("/api/v1/mentions/users") || path.equals("/api/v1/hashtags") || path.equals("/api/v1/preview_cards"))) return false;
        if (user == null) { error(exchange, 401, "Not signed in."); return true; }
        Map<String, String> query = query(exchange);
        JsonObject answer = new JsonObject();
        if (path.equals("/api/v1/preview_cards")) {
            String url = query.getOrDefault("url", "");
            String page;
            try {
                java.net.http.HttpResponse<String> response = java.net.http.HttpClient.newBuilder().followRedirects(java.net.http.HttpClient.Redirect.NORMAL).connectTimeout(java.time.Duration.ofSeconds(5)).build()
                    .send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(url)).timeout(java.time.Duration.ofSeconds(5)).build(), java.net.http.HttpResponse.BodyHandlers.ofString());
                page = response.body();
            } catch (Exception e) {
                fieldError(exchange, "url", "unreadable");
                return true;
            }
            JsonObject og = new JsonObject();
            og.addProperty("url", url);
            for (String tag : new String[]{"title", "description", "image", "site_name", "type"}) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("<meta[^>]+property=\"og:" + tag + "\"[^>]+content=\"([^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(page);
                if (m.find()) og.addProperty(tag.equals("image") ? "image_url" : tag, m.group(1));
            }
            java.util.regex.Matcher title = java.util.regex.Pattern.compile("<title>([^<]*)</title>", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(page);
            if (!og.has("title") && title.find()) og.addProperty("title", title.group(1).trim());
            JsonObject link = new JsonObject();
            link.addProperty("canonical_url", url);
            link.add("og_metadata", og);
            answer.add("external_link", link);
        } else if (path.equals("/api/v1/hashtags")) {
            String typed = query.getOrDefault("query", "").replaceFirst("^#", "").toLowerCase();
            java.util.Set<String> found = new java.util.TreeSet<>();
            for (JsonElement p : state.getAsJsonArray("posts")) {
                if (!p.getAsJsonObject().has("hashtags")) continue;
                for (JsonElement h : p.getAsJsonObject().getAsJsonArray("hashtags")) {
                    String text = string(h.getAsJsonObject(), "text");
                    if (text.toLowerCase().startsWith(typed)) found.add(text);
                }
            }
            JsonArray hashtags = new JsonArray();
            for (String text : found) {
                JsonObject h = new JsonObject();
                h.addProperty("text", "#" + text);
                // how many posts carry it
                int count = 0;
                for (JsonElement p : state.getAsJsonArray("posts"))
                    if (p.getAsJsonObject().has("hashtags") && p.getAsJsonObject().getAsJsonArray("hashtags").asList().stream().anyMatch(t -> text.equalsIgnoreCase(string(t.getAsJsonObject(), "text")))) count++;
                h.addProperty("count", count);
                hashtags.add(h);
            }
            answer.add("hashtags", hashtags);
        } else {
            String typed = query.getOrDefault("query", "").toLowerCase();
            JsonArray users = new JsonArray();
            for (JsonElement u : state.getAsJsonArray("users")) {
                JsonObject other = u.getAsJsonObject();
                if (string(other, "id").equals(string(user, "id"))) continue;
                boolean named = false;
                for (String field : new String[]{"username", "displayName"}) named |= String.valueOf(string(other, field)).toLowerCase().startsWith(typed);
                if (named) users.add(userView(string(other, "id"), string(user, "id")));
            }
            answer.add("users", users);
        }
        send(exchange, 200, answer);
        return true;
    }

    /**
     * The comments on posts and articles, with their replies: a page of an asset's comments (oldest
     * first, the last COMMENTS_PAGE, or those around one comment), a comment's replies, a new
     * comment or reply (the post's count follows), edits and deletions by their author, likes and
     * reports (a blank reason refused). False when the path is none of theirs.
     */
    private boolean handleComments(HttpExchange exchange, String method, String path, JsonObject user) throws IOException {
        String[] parts = path.split("/");
        // an article is a file of the archive: its comments are written as the file's and read as the article's
        if (parts.length == 6 && parts[3].equals("files")) parts[3] = "articles";
        boolean assetPath = parts.length == 6 && parts[5].equals("comments") && (parts[3].equals("posts") || parts[3].equals("articles"));
        if (!assetPath && !path.startsWith("/api/v1/comments/")) return false;
        if (user == null) { error(exchange, 401, "Not signed in."); return true; }
        String me = string(user, "id");
        if (!state.has("comments")) state.add("comments", new JsonArray());
        JsonArray all = state.getAsJsonArray("comments");
        if (assetPath) {
            String asset = parts[3], assetId = parts[4];
            if (method.equals("GET")) {
                java.util.List<JsonObject> found = new java.util.ArrayList<>();
                for (JsonElement c : all) { JsonObject comment = c.getAsJsonObject(); if (asset.equals(string(comment, "asset")) && assetId.equals(string(comment, "assetId")) && !comment.has("parent_id")) found.add(comment); }
                String around = query(exchange).get("around");
                int end = found.size();
                if (around != null) for (int i = 0; i < found.size(); i++) if (around.equals(string(found.get(i), "id"))) end = Math.min(found.size(), i + 1 + COMMENTS_PAGE / 2);
                send(exchange, 200, commentsPage(found, Math.max(0, end - COMMENTS_PAGE), end, me));
                return true;
            }
            if (method.equals("POST")) {
                JsonObject request = body(exchange);
                JsonObject draft = request.getAsJsonObject("comment");
                String text = draft.has("message") && !draft.get("message").isJsonNull() ? draft.get("message").getAsString() : "";
                boolean attached = (request.has("upload_ids") && request.getAsJsonArray("upload_ids").size() > 0) || draft.has("sticker") || draft.has("link");
                if (text.isBlank() && !attached) { fieldError(exchange, "message", "blank"); return true; }
                long id = 0;
                for (JsonElement c : all) id = Math.max(id, Long.parseLong(string(c.getAsJsonObject(), "id")));
                JsonObject comment = new JsonObject();
                comment.addProperty("id", String.valueOf(id + 1));
                comment.addProperty("asset", asset);
                comment.addProperty("assetId", assetId);
                if (request.has("parent_id") && !request.get("parent_id").isJsonNull()) comment.add("parent_id", request.get("parent_id"));
                comment.addProperty("author", me);
                comment.addProperty("text", text);
                comment.addProperty("created_at", java.time.Instant.now().toString());
                comment.add("likes", new JsonArray());
                JsonArray images = new JsonArray();
                if (request.has("upload_ids")) for (JsonElement upload : request.getAsJsonArray("upload_ids")) {
                    JsonObject image = new JsonObject();
                    image.add("id", upload);
                    boolean gif = "giphy".equals(string(draft, "attachmentType"));
                    JsonObject found = gif ? byId("gifs", upload.getAsString()) : null;
                    image.addProperty("url", mediaUrl(found != null ? string(found, "file") : upload.getAsString()));
                    image.addProperty("gif", gif);
                    images.add(image);
                }
                comment.add("images", images);
                if (draft.has("sticker")) comment.add("sticker", draft.get("sticker"));
                if (draft.has("link")) comment.add("link", draft.get("link"));
                all.add(comment);
                if (asset.equals("posts")) for (JsonElement p : state.getAsJsonArray("posts")) if (assetId.equals(string(p.getAsJsonObject(), "id"))) p.getAsJsonObject().addProperty("comments_count", p.getAsJsonObject().get("comments_count").getAsInt() + 1);
                JsonObject answer = new JsonObject();
                answer.add("comment", commentView(comment, me));
                send(exchange, 201, answer);
                return true;
            }
            error(exchange, 404, "Not found.");
            return true;
        }
        JsonObject comment = null;
        for (JsonElement c : all) if (parts.length > 4 && parts[4].equals(string(c.getAsJsonObject(), "id"))) comment = c.getAsJsonObject();
        if (comment == null) { error(exchange, 404, "No such comment."); return true; }
        String part = parts.length > 5 ? parts[5] : "";
        JsonObject answer = new JsonObject();
        if (part.equals("before") && method.equals("GET")) {
            java.util.List<JsonObject> found = new java.util.ArrayList<>();
            for (JsonElement c : all) { JsonObject other = c.getAsJsonObject(); if (string(comment, "asset").equals(string(other, "asset")) && string(comment, "assetId").equals(string(other, "assetId")) && !other.has("parent_id")) found.add(other); }
            int end = found.indexOf(comment);
            JsonObject page = commentsPage(found, Math.max(0, end - COMMENTS_PAGE), end, me);
            page.addProperty("next_count", 0);
            send(exchange, 200, page);
            return true;
        }
        if (part.equals("replies") && method.equals("GET")) {
            java.util.List<JsonObject> found = new java.util.ArrayList<>();
            for (JsonElement c : all) if (string(comment, "id").equals(string(c.getAsJsonObject(), "parent_id"))) found.add(c.getAsJsonObject());
            send(exchange, 200, commentsPage(found, 0, found.size(), me));
            return true;
        } else if (part.isEmpty() && (method.equals("PATCH") || method.equals("DELETE"))) {
            if (!me.equals(string(comment, "author"))) { error(exchange, 403, "Only its author may change a comment."); return true; }
            if (method.equals("DELETE")) {
                all.remove(comment);
                for (JsonElement p : state.getAsJsonArray("posts")) if (string(comment, "assetId").equals(string(p.getAsJsonObject(), "id")) && !comment.has("parent_id")) p.getAsJsonObject().addProperty("comments_count", Math.max(0, p.getAsJsonObject().get("comments_count").getAsInt() - 1));
                send(exchange, 204, null);
                return true;
            }
            JsonObject draft = body(exchange).getAsJsonObject("comment");
            comment.addProperty("text", string(draft, "message"));
            comment.addProperty("edited", true);
        } else if (part.equals("likes")) {
            comment.getAsJsonArray("likes").remove(new com.google.gson.JsonPrimitive(me));
            if (method.equals("POST")) comment.getAsJsonArray("likes").add(me);
        } else if (part.equals("reports") && method.equals("POST")) {
            JsonObject report = body(exchange);
            if (string(report, "reason") == null || string(report, "reason").isBlank()) { fieldError(exchange, "reason", "blank"); return true; }
            report.addProperty("by", me);
            report.addProperty("comment", string(comment, "id"));
            if (!state.has("reports")) state.add("reports", new JsonArray());
            state.getAsJsonArray("reports").add(report);
            answer.addProperty("message", "Thank you: the community's team will look at this comment.");
            send(exchange, 200, answer);
            return true;
        } else {
            error(exchange, 404, "Not found.");
            return true;
        }
        answer.add("comment", commentView(comment, me));
        send(exchange, 200, answer);
        return true;
    }

    /**
     * The archive's folders and items (the seed's "archive": a folder's items name it as their parent; the music's albums
     * are the folders under "music", their tracks the albums' items), the single items that the member bought, and the search.
     */
    private boolean handleArchive(HttpExchange exchange, String method, String path, JsonObject user) throws IOException {
        if (!method.equals("GET") || !(path.startsWith("/api/v1/archive/") || path.startsWith("/api/v1/music/") || path.equals("/api/v1/purser/owned_products"))) return false;
        if (user == null) { error(exchange, 401, "Not signed in."); return true; }
        String[] parts = path.split("/");
        if (path.equals("/api/v1/purser/owned_products")) {
            JsonObject answer = new JsonObject();
            answer.add("products", GSON.toJsonTree(list(user, "ownedProducts")));
            send(exchange, 200, answer);
        } else if (path.equals("/api/v1/music/albums")) {
            send(exchange, 200, archiveChildren("music", null));
        } else if (parts.length == 7 && parts[3].equals("music") && parts[6].equals("tracks")) {
            send(exchange, 200, archiveChildren(parts[5], false));
        } else if (path.equals("/api/v1/archive/search")) {
            String term = query(exchange).getOrDefault("term", "").toLowerCase();
            JsonArray items = new JsonArray();
            for (JsonElement e : state.getAsJsonArray("archive")) {
                JsonObject item = e.getAsJsonObject();
                if (!term.isEmpty() && string(item, "name").toLowerCase().contains(term)) items.add(archiveView(item));
            }
            send(exchange, 200, archivePage(items));
        } else if (parts.length == 6 && (parts[4].equals("folders") || parts[4].equals("tags"))) {
            JsonObject folder = null;
            for (JsonElement e : state.getAsJsonArray("archive"))
                if (parts[5].equals(string(e.getAsJsonObject(), parts[4].equals("tags") ? "tag" : "id"))) folder = e.getAsJsonObject();
            if (folder == null) { error(exchange, 404, "No such folder."); return true; }
            JsonObject answer = new JsonObject();
            answer.add("data", archiveView(folder));
            send(exchange, 200, answer);
        } else if (parts.length == 7 && parts[4].equals("folders") && (parts[6].equals("folders") || parts[6].equals("files"))) {
            send(exchange, 200, archivePage(archiveChildren(parts[5], parts[6].equals("folders"))));
        } else {
            return false;
        }
        return true;
    }

    /** A member's friends and the members that they follow, as the signed-in member sees them. */
    private boolean handleFriendLists(HttpExchange exchange, String method, String path, JsonObject user) throws IOException {
        String[] parts = path.split("/");
        if (!method.equals("GET") || parts.length != 6 || !parts[3].equals("users") || !(parts[5].equals("friends") || parts[5].equals("following"))) return false;
        if (user == null) { error(exchange, 401, "Not signed in."); return true; }
        JsonObject member = userBy("id", parts[4]);
        if (member == null) { error(exchange, 404, "No such member."); return true; }
        send(exchange, 200, userViews(list(member, parts[5]), string(user, "id")));
        return true;
    }

    /** The seed's articles: each with its likes and comments, its page (amp), and the member's likes added and taken back. */
    private boolean handleArticles(HttpExchange exchange, String method, String path, JsonObject user) throws IOException {
        String[] parts = path.split("/");
        if (!path.startsWith("/api/v2/articles/") || parts.length < 5) return false;
        JsonObject article = byId("articles", parts[4]);
        if (article == null) { error(exchange, 404, "No such article."); return true; }
        if (parts.length == 6 && parts[5].equals("amp") && method.equals("GET")) {
            byte[] page = ("<html><body>" + string(article, "body") + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
            return true;
        }
        if (user == null) { error(exchange, 401, "Not signed in."); return true; }
        String me = string(user, "id");
        JsonArray likes = article.getAsJsonArray("likes");
        if (parts.length == 6 && parts[5].equals("likes") && (method.equals("POST") || method.equals("DELETE"))) {
            likes.remove(new com.google.gson.JsonPrimitive(me));
            if (method.equals("POST")) likes.add(me);
        } else if (parts.length != 5 || !method.equals("GET")) {
            return false;
        }
        JsonObject view = new JsonObject();
        view.addProperty("id", Long.parseLong(string(article, "id")));
        view.addProperty("name", string(article, "name"));
        view.addProperty("likes_count", likes.size());
        view.addProperty("liked", likes.contains(new com.google.gson.JsonPrimitive(me)));
        int comments = 0;
        if (state.has("comments")) for (JsonElement c : state.getAsJsonArray("comments"))
            if ("articles".equals(string(c.getAsJsonObject(), "asset")) && string(article, "id").equals(string(c.getAsJsonObject(), "assetId"))) comments++;
        view.addProperty("comments_count", comments);
        JsonObject file = new JsonObject();
        file.addProperty("public_url", url() + "articles/" + string(article, "id"));
        view.add("file", file);
        send(exchange, 200, view);
        return true;
    }

    /** The items in [parent]: only its folders, only its files, or (null) all. */
    private JsonArray archiveChildren(String parent, Boolean folders) {
        JsonArray items = new JsonArray();
        for (JsonElement e : state.getAsJsonArray("archive")) {
            JsonObject item = e.getAsJsonObject();
            if (parent.equals(string(item, "parent")) && (folders == null || folders == "folder".equals(string(item, "file_type")))) items.add(archiveView(item));
        }
        return items;
    }

    private static JsonObject archivePage(JsonArray items) {
        JsonObject page = new JsonObject();
        page.add("items", items);
        page.add("meta", new JsonObject());
        return page;
    }

    /** An item as the backend sends it: its file and cover from the media store. */
    private JsonObject archiveView(JsonObject item) {
        JsonObject view = item.deepCopy();
        view.addProperty("id", Long.parseLong(string(item, "id")));
        view.remove("parent");
        boolean nested = false;
        for (JsonElement e : state.getAsJsonArray("archive"))
            nested |= string(item, "id").equals(string(e.getAsJsonObject(), "parent")) && "folder".equals(string(e.getAsJsonObject(), "file_type"));
        view.addProperty("has_nested_folders", nested);
        if (item.has("file")) {
            JsonObject file = item.getAsJsonObject("file").deepCopy();
            file.addProperty("url", mediaUrl(string(file, "key")));
            if (!file.has("public_url")) file.addProperty("public_url", mediaUrl(string(file, "key")));
            if (string(file, "key").endsWith(".png")) file.add("image", archiveImage(string(file, "key")));
            file.remove("key");
            view.add("file", file);
        }
        if (item.has("meta") && item.getAsJsonObject("meta").has("cover")) {
            JsonObject meta = item.getAsJsonObject("meta").deepCopy();
            meta.add("cover_image", archiveImage(string(meta, "cover")));
            meta.remove("cover");
            view.add("meta", meta);
        }
        return view;
    }

    private JsonObject archiveImage(String key) {
        JsonObject image = new JsonObject();
        image.addProperty("id", 1);
        image.add("versions", GSON.toJsonTree(Map.of("original", Map.of("url", mediaUrl(key)))));
        return image;
    }

    private static final int COMMENTS_PAGE = 20;

    /** Where the media store serves [key] (an upload's, or a seeded file's under seed/). */
    private String mediaUrl(String key) {
        return url() + string(state.getAsJsonObject("upload"), "bucketName") + "/" + key;
    }

    private JsonObject byId(String list, String id) {
        for (JsonElement item : state.getAsJsonArray(list)) if (id.equals(string(item.getAsJsonObject(), "id"))) return item.getAsJsonObject();
        return null;
    }

    /**
     * The GIF search (/api/v1/gifs/search?q=, /api/v1/gifs/trending: the seed's GIFs whose titles
     * hold the words, or all) a page at a time from offset, and the sticker packs. False when the
     * path is none of theirs.
     */
    private boolean handleGifsAndStickers(HttpExchange exchange, String method, String path, JsonObject user) throws IOException {
        if (!path.startsWith("/api/v1/gifs/") && !path.equals("/api/v1/sticker_packs")) return false;
        if (user == null) { error(exchange, 401, "Not signed in."); return true; }
        JsonObject answer = new JsonObject();
        if (path.equals("/api/v1/sticker_packs")) {
            JsonArray packs = new JsonArray();
            for (JsonElement p : state.getAsJsonArray("stickerPacks")) {
                JsonObject pack = p.getAsJsonObject().deepCopy();
                for (JsonElement one : pack.getAsJsonArray("stickers")) one.getAsJsonObject().addProperty("image_url", mediaUrl(string(one.getAsJsonObject(), "file")));
                packs.add(pack);
            }
            answer.add("sticker_packs", packs);
            send(exchange, 200, answer);
            return true;
        }
        Map<String, String> query = query(exchange);
        String words = path.endsWith("/search") ? query.getOrDefault("q", "").toLowerCase() : "";
        java.util.List<JsonObject> found = new java.util.ArrayList<>();
        for (JsonElement g : state.getAsJsonArray("gifs")) if (string(g.getAsJsonObject(), "title").contains(words)) found.add(g.getAsJsonObject());
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        JsonArray gifs = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + GIFS_PAGE); i++) {
            JsonObject gif = new JsonObject();
            gif.add("id", found.get(i).get("id"));
            gif.addProperty("image", mediaUrl(string(found.get(i), "file")));
            gifs.add(gif);
        }
        answer.add("gifs", gifs);
        if (found.size() > offset + GIFS_PAGE) answer.addProperty("next_offset", offset + GIFS_PAGE);
        send(exchange, 200, answer);
        return true;
    }

    private static final int GIFS_PAGE = 24;

    /** Comments from..to of found, with how many come before and after. */
    private JsonObject commentsPage(java.util.List<JsonObject> found, int from, int to, String me) {
        JsonArray comments = new JsonArray();
        for (int i = from; i < to; i++) comments.add(commentView(found.get(i), me));
        JsonObject page = new JsonObject();
        page.add("comments", comments);
        page.addProperty("previous_count", from);
        if (from > 0) page.addProperty("previous", "/api/v1/comments/" + string(found.get(from), "id") + "/before");
        page.addProperty("next_count", found.size() - to);
        return page;
    }

    private JsonObject commentView(JsonObject comment, String me) {
        JsonObject view = new JsonObject();
        for (String field : new String[]{"id", "parent_id", "text", "created_at", "edited", "images", "link"}) if (comment.has(field)) view.add(field, comment.get(field));
        JsonObject author = new JsonObject();
        JsonObject user = userBy("id", string(comment, "author"));
        author.addProperty("id", string(comment, "author"));
        author.addProperty("name", user == null ? "" : string(user, "displayName"));
        author.addProperty("avatar_url", user == null ? null : string(user, "avatar"));
        view.add("author", author);
        java.util.List<String> likes = list(comment, "likes");
        view.addProperty("liked", likes.contains(me));
        view.addProperty("likes_count", likes.size());
        int replies = 0;
        for (JsonElement c : state.getAsJsonArray("comments")) if (string(comment, "id").equals(string(c.getAsJsonObject(), "parent_id"))) replies++;
        view.addProperty("replies_count", replies);
        if (comment.has("sticker")) {
            JsonObject sticker = new JsonObject();
            sticker.add("id", comment.get("sticker"));
            JsonObject picture = null;
            for (JsonElement pack : state.getAsJsonArray("stickerPacks")) for (JsonElement one : pack.getAsJsonObject().getAsJsonArray("stickers")) if (comment.get("sticker").getAsString().equals(string(one.getAsJsonObject(), "id"))) picture = one.getAsJsonObject();
            sticker.addProperty("url", picture == null ? null : mediaUrl(string(picture, "file")));
            view.add("sticker", sticker);
        }
        return view;
    }

    private JsonObject postView(JsonObject post, String me) {
        JsonObject view = new JsonObject();
        for (String field : new String[]{"id", "wall", "content", "published_at", "comments_count", "hashtags"}) if (post.has(field)) view.add(field, post.get(field));
        JsonObject author = userView(string(post, "author"), me);
        author.addProperty("id", Long.parseLong(string(post, "author")));
        view.add("author", author);
        java.util.List<String> likes = list(post, "likes");
        view.addProperty("liked", likes.contains(me));
        view.addProperty("likes_count", likes.size());
        JsonObject group = groupBy("wallId", string(post, "wall"));
        if (group != null) {
            JsonObject postGroup = new JsonObject();
            postGroup.add("key", group.get("key"));
            postGroup.add("name", group.get("name"));
            view.add("group", postGroup);
        }
        // the uploaded media, from the media store once processed (a video by its id, where /api/v1/videos finds it)
        for (String kind : new String[]{"images", "videos"}) {
            JsonArray media = new JsonArray();
            java.util.List<String> keys = list(post, kind);
            for (int i = 0; i < keys.size(); i++) {
                JsonObject item = new JsonObject();
                item.addProperty("id", kind.equals("videos") ? videoId(keys.get(i)) : i + 1);
                String address = url() + string(state.getAsJsonObject("upload"), "bucketName") + "/" + keys.get(i);
                JsonObject versions = new JsonObject();
                if (kind.equals("videos")) versions.addProperty("low_quality", address);
                else versions.add("original", GSON.toJsonTree(Map.of("url", address)));
                if (!post.has("processing")) item.add("versions", versions);
                media.add(item);
            }
            if (!keys.isEmpty()) view.add(kind, media);
        }
        if (post.has("poll")) {
            JsonObject poll = post.getAsJsonObject("poll").deepCopy();
            for (JsonElement q : poll.getAsJsonArray("questions")) {
                JsonObject question = q.getAsJsonObject();
                java.util.List<String> voters = list(question, "voters");
                question.addProperty("votes_count", voters.size());
                question.addProperty("voted", voters.contains(me));
                question.remove("voters");
            }
            view.add("poll", poll);
        }
        return view;
    }

    /** The id of the video uploaded under [key], given it the first time it is asked for. */
    private long videoId(String key) {
        if (!state.has("videos")) state.add("videos", new JsonArray());
        JsonArray videos = state.getAsJsonArray("videos");
        for (JsonElement v : videos) if (key.equals(string(v.getAsJsonObject(), "key"))) return v.getAsJsonObject().get("id").getAsLong();
        JsonObject video = new JsonObject();
        video.addProperty("id", videos.size() + 1);
        video.addProperty("key", key);
        videos.add(video);
        return videos.size();
    }

    private JsonObject groupBy(String field, String value) {
        for (JsonElement g : state.getAsJsonArray("groups")) if (value != null && value.equals(string(g.getAsJsonObject(), field))) return g.getAsJsonObject();
        return null;
    }

    private static final int PAGE_SIZE = 20;

    private java.util.List<JsonObject> memberConversations(String me) {
        java.util.List<JsonObject> mine = new java.util.ArrayList<>();
        if (!state.has("conversations")) state.add("conversations", new JsonArray());
        for (JsonElement c : state.getAsJsonArray("conversations")) if (members(c.getAsJsonObject()).contains(me)) mine.add(c.getAsJsonObject());
        return mine;
    }

    private JsonArray allMessages() {
        JsonArray all = new JsonArray();
        for (JsonElement c : state.getAsJsonArray("conversations")) all.addAll(c.getAsJsonObject().getAsJsonArray("messages"));
        return all;
    }

    private static java.util.Set<String> members(JsonObject conversation) {
        return new java.util.HashSet<>(list(conversation, "members"));
    }

    private static boolean isUnread(JsonObject conversation, String me) {
        return list(conversation, "unreadBy").contains(me);
    }

    private static String lastMessageTime(JsonObject conversation) {
        JsonArray messages = conversation.getAsJsonArray("messages");
        return messages.isEmpty() ? "" : string(messages.get(messages.size() - 1).getAsJsonObject(), "sent_at");
    }

    private static java.util.List<String> list(JsonObject object, String field) {
        java.util.List<String> values = new java.util.ArrayList<>();
        if (object.has(field)) for (JsonElement e : object.getAsJsonArray(field)) values.add(e.getAsString());
        return values;
    }

    private static void befriend(JsonObject user, String friend) {
        if (!user.has("friends")) user.add("friends", new JsonArray());
        if (!list(user, "friends").contains(friend)) user.getAsJsonArray("friends").add(friend);
    }

    /** A member as another member sees them: name, picture and how they stand to each other. */
    private JsonObject userView(String id, String me) {
        JsonObject user = userBy("id", id);
        JsonObject view = new JsonObject();
        view.addProperty("id", id);
        view.addProperty("display_name", user == null ? null : string(user, "displayName"));
        view.addProperty("username", user == null ? null : string(user, "username"));
        view.addProperty("avatar", user == null ? null : string(user, "avatar"));
        JsonObject viewer = userBy("id", me);
        view.addProperty("relationship", id.equals(me) ? "self" : list(viewer, "friends").contains(id) ? "friend" : "no_relation");
        if (user != null) view.add("custom_user_values", user.get("customUserValues"));
        view.addProperty("following", list(viewer, "following").contains(id));
        // a request between them that waits for an answer: one that the viewer received, or sent
        view.addProperty("friend_request", list(viewer, "friendRequests").contains(id) ? "received" : user != null && list(user, "friendRequests").contains(me) ? "sent" : null);
        return view;
    }

    private JsonArray userViews(java.util.List<String> ids, String me) {
        JsonArray views = new JsonArray();
        for (String id : ids) views.add(userView(id, me));
        return views;
    }

    private JsonObject conversationView(JsonObject conversation, String me) {
        JsonObject view = new JsonObject();
        view.add("id", conversation.get("id"));
        JsonArray memberships = new JsonArray();
        for (String member : list(conversation, "members")) {
            JsonObject membership = new JsonObject();
            membership.add("user", userView(member, me));
            memberships.add(membership);
        }
        view.add("memberships", memberships);
        JsonArray messages = conversation.getAsJsonArray("messages");
        if (!messages.isEmpty()) view.add("last_message", messageView(messages.get(messages.size() - 1).getAsJsonObject(), me));
        view.addProperty("unread", isUnread(conversation, me));
        return view;
    }

    private JsonObject messageView(JsonObject message, String me) {
        JsonObject view = new JsonObject();
        view.add("id", message.get("id"));
        view.add("author", userView(string(message, "author"), me));
        view.add("content", message.get("content"));
        view.add("sent_at", message.get("sent_at"));
        return view;
    }

    /** One more than the largest numeric id among the objects. */
    private static long nextId(JsonArray objects) {
        long max = 0;
        for (JsonElement e : objects) {
            try { max = Math.max(max, Long.parseLong(string(e.getAsJsonObject(), "id"))); } catch (NumberFormatException ignored) { }
        }
        return max + 1;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return values;
        for (String pair : query.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) values.merge(java.net.URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8), java.net.URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8), (a, b) -> a + "," + b);
        }
        return values;
    }

    /** A refusal that names the field and the server's code for what was wrong with it. */
    private static void fieldError(HttpExchange exchange, String field, String code) throws IOException {
        JsonObject errors = new JsonObject();
        errors.addProperty(field, code);
        JsonObject answer = new JsonObject();
        answer.addProperty("error", field + " " + code);
        answer.add("errors", errors);
        send(exchange, 422, answer);
    }

    /** The member's notification centre, kept with the member. */
    private static JsonArray activities(JsonObject user) {
        if (!user.has("activities")) user.add("activities", new JsonArray());
        return user.getAsJsonArray("activities");
    }

    private static boolean isStaffVerified(JsonObject user, String flag) {
        return user.has(flag) && user.get(flag).getAsBoolean();
    }

    private JsonObject newSession(JsonObject user) {
        String secretId = UUID.randomUUID().toString();
        String secret = UUID.randomUUID().toString();
        sessions.put(secretId, new String[]{secret, string(user, "id")});
        JsonObject session = new JsonObject();
        session.addProperty("secretId", secretId);
        session.addProperty("secret", secret);
        JsonObject response = new JsonObject();
        response.add("session", session);
        return response;
    }

    private JsonObject signedInUser(HttpExchange exchange) {
        String[] session = sessions.get(exchange.getRequestHeaders().getFirst("X-Secret-Id"));
        if (session == null || !session[0].equals(exchange.getRequestHeaders().getFirst("X-Secret"))) return null;
        return userBy("id", session[1]);
    }

    private JsonObject userBy(String field, String value) {
        for (JsonElement element : state.getAsJsonArray("users")) {
            JsonObject candidate = element.getAsJsonObject();
            if (value != null && value.equalsIgnoreCase(string(candidate, field))) return candidate;
        }
        return null;
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private static String string(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        send(exchange, status, error);
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        exchange.close();
    }
}
