// Stand-in for the carrier's game portal REST API, for running and testing the app on this machine;
// in-memory data; not the real server.
// Routes: <host>/v2/api?r=<route> (also /v2/api/?r=...), images at /img/..., download files at /download/<id>.apk.
// It is the carrier's billing too and it never charges: paid content and packages answer "402 unpaid".
// Only test code may mark a purchase paid, by changing the public state directly
// (user.owned.add(contentId), user.packages.put(packageId, expiredAtSeconds)).
package portal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs an HTTP server on the loopback address, seeded by PortalSeed, whose one handler splits
 * requests by path into API calls, generated images and download files. For an API call, api
 * merges query parameters with a form or JSON body into a Req and finds the caller from a Bearer
 * header or an access-token parameter. It then calls route while holding the server's monitor, so
 * API calls run one at a time against the shared public maps and lists. Every API answer is sent
 * with HTTP status 200 and carries its own statusCode, success, message and data envelope; the
 * routes listed in knownUserRoute need a token that matches a user. Images are PNGs built once per
 * path and cached, and a download streams file_size bytes of a repeated 64 KiB pattern. A paid
 * download also needs a ticket from content/buy-content held by a user who owns the content.
 */
public class PortalServer {

    public static class User {
        public final int id;
        public String username, password, full_name, email, phone_number, company = "";
        public boolean verified = true;
        public String otp;
        /** Paid content this user has bought. The server never adds to it; only tests may. */
        public final Set<Integer> owned = ConcurrentHashMap.newKeySet();
        /** My-apps: content id -> time (seconds) of the first download. */
        public final Map<Integer, Long> downloaded = new ConcurrentHashMap<Integer, Long>();
        public final Set<Integer> favorites = ConcurrentHashMap.newKeySet();
        public final Set<Integer> friends = ConcurrentHashMap.newKeySet();
        /** Package id -> expired_at (seconds); past = expired. The server only removes; only tests may add. */
        public final Map<Integer, Long> packages = new ConcurrentHashMap<Integer, Long>();
        public final List<Transaction> transactions = new CopyOnWriteArrayList<Transaction>();

        public User(int id, String username, String password, String fullName, String email) {
            this.id = id;
            this.username = username;
            this.password = password;
            this.full_name = fullName;
            this.email = email;
            this.phone_number = username;
        }
    }

    public static class Content {
        public int id, type, price, version_code, download_count, seedRatingCount, seedFavorites;
        public List<Integer> categories = new ArrayList<Integer>();
        public String name, developer_name, package_id, description, version_name;
        public long file_size, created_at;
        public double seedRatingSum;
        /** Downloads per epoch day (seconds / 86400). */
        public final Map<Long, Integer> dailyDownloads = new ConcurrentHashMap<Long, Integer>();
    }

    public static class Category {
        public final int id, type;
        public final String display_name;

        public Category(int id, int type, String displayName) {
            this.id = id;
            this.type = type;
            this.display_name = displayName;
        }
    }

    public static class Comment {
        public int id, userId, contentId, rating;
        public String title, content;
        public long updated_at;
    }

    public static class Pkg {
        public int id, price, days, free_download_count, free_gift_count;
        public String name, description;
        public List<Integer> games = new ArrayList<Integer>();
    }

    public static class Transaction {
        public int id, cost, content_id, package_id;
        public String type, content_name, package_name, time_amount, receiver, description;
        public long time;
    }

    public static class FriendRequest {
        public int from, to;
        public long time;
    }

    public static class Suggestion {
        public int by, to, suggested;
        public long time;
    }

    public static class Ad {
        public int contentId;
        public String name;
    }

    public static class AppFeedback {
        public Integer userId;
        public int type;
        public String title, content;
        public long time;
    }

    public final Map<String, User> users = new ConcurrentHashMap<String, User>();
    public final Map<String, Integer> tokens = new ConcurrentHashMap<String, Integer>();
    public final Map<Integer, Content> contents = new ConcurrentHashMap<Integer, Content>();
    public final Map<Integer, Category> categories = new ConcurrentHashMap<Integer, Category>();
    public final Map<Integer, Pkg> packages = new ConcurrentHashMap<Integer, Pkg>();
    public final List<Comment> comments = new CopyOnWriteArrayList<Comment>();
    public final List<FriendRequest> friendRequests = new CopyOnWriteArrayList<FriendRequest>();
    public final List<Suggestion> suggestions = new CopyOnWriteArrayList<Suggestion>();
    public final List<Ad> ads = new CopyOnWriteArrayList<Ad>();
    public final List<AppFeedback> appFeedback = new CopyOnWriteArrayList<AppFeedback>();
    /** The phone number the carrier network reports for mobile-data requests; null = cannot detect. */
    public volatile String msisdn = emptyToNull(System.getProperty("portal.msisdn"));

    final AtomicInteger nextId = new AtomicInteger(1000);
    private final Map<String, int[]> tickets = new ConcurrentHashMap<String, int[]>();
    private final Map<String, byte[]> imageCache = new ConcurrentHashMap<String, byte[]>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpServer http;
    private ExecutorService pool;

    public static PortalServer start(int port) throws IOException {
        PortalServer s = new PortalServer();
        PortalSeed.seed(s);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.pool = Executors.newFixedThreadPool(8);
        s.http.setExecutor(s.pool);
        final PortalServer self = s;
        s.http.createContext("/", ex -> self.handle(ex));
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public String apiHost() {
        return base() + "/v2/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        PortalServer s = start(Integer.getInteger("portal.port", 8080));
        System.out.println("Stand-in game portal on " + s.apiHost() + " (API: " + s.apiHost() + "api?r=...)"
                + (s.msisdn != null ? ", carrier msisdn " + s.msisdn : ""));
        // Serve until the process is stopped, also when run inside Maven (exec:java).
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/v2/api") || path.equals("/v2/api/")) {
                api(ex);
            } else if (path.startsWith("/img/")) {
                image(ex, path);
            } else if (path.startsWith("/download/")) {
                file(ex, path);
            } else {
                sendJson(ex, 404, env(404, false, "Not found", null));
            }
        } catch (Exception e) {
            try {
                sendJson(ex, 500, env(500, false, "Server error: " + e, null));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void sendJson(HttpExchange ex, int httpCode, Object body) throws IOException {
        send(ex, httpCode, "application/json; charset=UTF-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int httpCode, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(httpCode, head ? -1 : bytes.length);
        if (!head) {
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.flush();
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(urlDecode(k), urlDecode(v));
        }
        return m;
    }

    static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String emptyToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** One API call: merged query and body parameters, the caller's token and user. */
    static class Req {
        String route;
        Map<String, String> p = new HashMap<String, String>();
        Headers headers;
        String token;
        User user;
        boolean badToken;

        String s(String k) {
            String v = p.get(k);
            return v == null ? null : v.trim();
        }

        int i(String k, int def) {
            try {
                String v = s(k);
                return v == null || v.isEmpty() ? def : (int) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    private void api(HttpExchange ex) throws IOException {
        Req q = new Req();
        q.headers = ex.getRequestHeaders();
        q.p.putAll(parseForm(ex.getRequestURI().getRawQuery()));
        byte[] body = readAll(ex.getRequestBody());
        if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            String type = String.valueOf(q.headers.getFirst("Content-Type")).toLowerCase();
            if (type.contains("json") || text.startsWith("{")) {
                try {
                    JsonElement el = JsonParser.parseString(text);
                    if (el.isJsonObject()) {
                        for (Map.Entry<String, JsonElement> e : ((JsonObject) el).entrySet()) {
                            if (e.getValue().isJsonNull()) continue;
                            q.p.put(e.getKey(), e.getValue().isJsonPrimitive()
                                    ? e.getValue().getAsString() : e.getValue().toString());
                        }
                    }
                } catch (RuntimeException e) {
                    sendJson(ex, 200, env(400, false, "Malformed JSON body", null));
                    return;
                }
            } else {
                q.p.putAll(parseForm(text));
            }
        }
        q.route = q.s("r") == null ? "" : q.s("r");
        String auth = q.headers.getFirst("Authorization");
        if (auth != null && auth.trim().regionMatches(true, 0, "Bearer ", 0, 7)) {
            q.token = emptyToNull(auth.trim().substring(7));
        }
        if (q.token == null) q.token = emptyToNull(q.s("access-token"));
        Map<String, Object> res;
        synchronized (this) {
            if (q.token != null) {
                Integer uid = tokens.get(q.token);
                q.user = uid == null ? null : userById(uid);
                q.badToken = q.user == null;
            }
            res = route(q);
        }
        sendJson(ex, 200, res);
    }

    // ---------------------------------------------------------------- envelope helpers

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> env(int code, boolean success, String message, Object data) {
        return map("statusCode", code, "success", success, "message", message, "data", data);
    }

    static Map<String, Object> ok(String message, Object data) {
        return env(200, true, message, data);
    }

    static Map<String, Object> fail(int code, String message) {
        return env(code, false, message, null);
    }

    static Map<String, Object> unauthorized() {
        return fail(401, "Please log in: missing or invalid access token");
    }

    static Map<String, Object> msg(String message) {
        return map("message", message);
    }

    static String days(int n) {
        return n == 1 ? "1 day" : n + " days";
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private Map<String, Object> page(List<?> all, Req q, int defaultPer) {
        int per = q.i("per-page", defaultPer);
        if (per <= 0) per = defaultPer;
        per = Math.min(per, 100);
        int page = Math.max(1, q.i("page", 1));
        int total = all.size();
        int from = (int) Math.min((long) (page - 1) * per, total);
        List<Object> items = new ArrayList<Object>(all.subList(from, Math.min(from + per, total)));
        return map("items", items, "_meta", map("totalCount", total, "pageCount", (total + per - 1) / per,
                "currentPage", page, "perPage", per));
    }

    // ---------------------------------------------------------------- lookups and JSON shapes

    public User userById(int id) {
        for (User u : users.values()) if (u.id == id) return u;
        return null;
    }

    User userByPhone(String phone) {
        if (phone == null) return null;
        User u = users.get(phone);
        if (u != null) return u;
        for (User x : users.values()) if (phone.equals(x.phone_number)) return x;
        return null;
    }

    User userByRef(String ref) {
        if (ref == null || ref.isEmpty()) return null;
        User u = userByPhone(ref);
        if (u == null && ref.matches("\\d{1,8}")) u = userById(Integer.parseInt(ref));
        return u;
    }

    String img(String kind, String name) {
        return base() + "/img/" + kind + "/" + name + ".png";
    }

    List<Comment> commentsOf(int contentId) {
        List<Comment> out = new ArrayList<Comment>();
        for (Comment c : comments) if (c.contentId == contentId) out.add(c);
        Collections.sort(out, (a, b) -> Long.compare(b.updated_at, a.updated_at) != 0
                ? Long.compare(b.updated_at, a.updated_at) : b.id - a.id);
        return out;
    }

    int ratingCount(Content c) {
        return c.seedRatingCount + commentsOf(c.id).size();
    }

    double rating(Content c) {
        double sum = c.seedRatingSum;
        List<Comment> list = commentsOf(c.id);
        for (Comment m : list) sum += m.rating;
        int n = c.seedRatingCount + list.size();
        return n == 0 ? 0 : Math.round(sum / n * 10) / 10.0;
    }

    int favoriteCount(Content c) {
        int n = c.seedFavorites;
        for (User u : users.values()) if (u.favorites.contains(c.id)) n++;
        return n;
    }

    int downloadsSince(Content c, int days) {
        if (days <= 0) return c.download_count;
        long today = now() / 86400;
        int n = 0;
        for (Map.Entry<Long, Integer> e : c.dailyDownloads.entrySet()) if (e.getKey() > today - days) n += e.getValue();
        return n;
    }

    Map<String, Object> contentJson(Content c, User u, boolean detail, boolean expandCategories) {
        Map<String, Object> m = map("id", c.id, "content_id", c.id, "type", c.type, "name", c.name,
                "developer_name", c.developer_name, "package_id", c.package_id, "logos", img("icon", "" + c.id),
                "price", u != null && u.owned.contains(c.id) ? -1 : c.price,
                "rating", rating(c), "rating_count", ratingCount(c),
                "download_count", String.valueOf(c.download_count), "favorite_count", String.valueOf(favoriteCount(c)),
                "is_favorite", u != null && u.favorites.contains(c.id),
                "short_description", c.description.split("\\. ")[0],
                "created_at", c.created_at,
                "version", map("name", c.version_name, "code", c.version_code, "file_size", c.file_size));
        if (detail) {
            String site = c.developer_name.toLowerCase().replaceAll("[^a-z0-9]", "");
            m.put("description", c.description);
            m.put("website", "http://www." + site + ".example");
            m.put("email", "support@" + site + ".example");
            m.put("link_qrcode", apiHost() + "api?r=content/detail&content_id=" + c.id);
            List<String> shots = new ArrayList<String>();
            for (int k = 1; k <= 3; k++) shots.add(img("shot", c.id + "-" + k));
            m.put("screenshots", shots);
            if (expandCategories) {
                List<Object> cats = new ArrayList<Object>();
                for (int id : c.categories) {
                    Category cat = categories.get(id);
                    if (cat != null) cats.add(map("id", cat.id, "display_name", cat.display_name));
                }
                m.put("categories", cats);
            }
        }
        return m;
    }

    List<Object> contentList(List<Content> list, User u) {
        List<Object> out = new ArrayList<Object>();
        for (Content c : list) out.add(contentJson(c, u, false, false));
        return out;
    }

    List<Content> sortedContents() {
        List<Content> all = new ArrayList<Content>(contents.values());
        Collections.sort(all, Comparator.comparingInt(c -> c.id));
        return all;
    }

    Map<String, Object> userJson(User u) {
        return map("id", u.id, "username", u.username, "full_name", enc(u.full_name), "email", u.email,
                "phone_number", u.phone_number, "company", enc(u.company));
    }

    Map<String, Object> signIn(User u) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x));
        tokens.put(t.toString(), u.id);
        Map<String, Object> m = userJson(u);
        m.put("access_token", t.toString());
        return m;
    }

    String otp() {
        return String.format("%06d", random.nextInt(1000000));
    }

    int packageState(User u, Pkg p) {
        Long exp = u == null ? null : u.packages.get(p.id);
        return exp == null ? 0 : exp > now() ? 1 : 2;
    }

    Map<String, Object> packageJson(Pkg p, User u) {
        Long exp = u == null ? null : u.packages.get(p.id);
        return map("id", p.id, "name", p.name, "description", p.description, "price", p.price,
                "thumbnail", img("pkg", "" + p.id), "time_amount", days(p.days),
                "expired_at", exp == null ? 0L : exp, "free_download_count", p.free_download_count,
                "free_gift_count", p.free_gift_count, "is_my_packages", packageState(u, p),
                "game_count", p.games.size());
    }

    Map<String, Object> friendRow(User other, Suggestion s) {
        Map<String, Object> m = map("friend_id", other.id, "full_name", enc(other.full_name),
                "username", enc(other.username));
        if (s != null) {
            User by = userById(s.by);
            m.put("suggest_by", String.valueOf(s.by));
            m.put("suggest_name", enc(by == null ? "" : by.full_name));
        }
        return m;
    }

    FriendRequest findRequest(int from, int to) {
        for (FriendRequest r : friendRequests) if (r.from == from && r.to == to) return r;
        return null;
    }

    int friendState(User me, User other) {
        if (me.friends.contains(other.id)) return 10;
        if (findRequest(me.id, other.id) != null) return 1;
        if (findRequest(other.id, me.id) != null) return 2;
        return 0;
    }

    Transaction addTransaction(User u, String type, int cost, Content c, Pkg p, String description) {
        Transaction t = new Transaction();
        t.id = nextId.incrementAndGet();
        t.type = type;
        t.cost = cost;
        t.time = now();
        t.description = description;
        if (c != null) {
            t.content_id = c.id;
            t.content_name = c.name;
        }
        if (p != null) {
            t.package_id = p.id;
            t.package_name = p.name;
            t.time_amount = days(p.days);
        }
        u.transactions.add(t);
        return t;
    }

    static Map<String, Object> unpaid(String what) {
        return fail(402, "Payment required: your carrier account could not be charged for " + what + ".");
    }

    // ---------------------------------------------------------------- routes

    private Map<String, Object> route(Req q) {
        switch (q.route) {
            case "user/login": return login(q);
            case "user/register": return register(q);
            case "user/verify": return verify(q);
            case "user/register-via3g": return registerVia3g(q);
            case "app/get-msisdn": return getMsisdn();
            case "app/get-otp": return getOtp(q);
            case "user/reset-password": return resetPassword(q);
            case "user/public-info": return publicInfo(q);
            case "content/contents":
            case "content/top-rank":
            case "content/free-zone":
            case "content/related":
            case "package/get-game":
                return q.badToken ? unauthorized() : contentLists(q);
            case "content/detail": return q.badToken ? unauthorized() : detail(q);
            case "package": return q.badToken ? unauthorized() : ok("", page(packageList(q.user), q, 10));
            case "category": return categoryList(q);
            case "content/comments": return commentList(q);
            case "content/ads": return adList();
            case "content/check-update": return checkUpdate(q);
            case "content/feedback-vgame": return feedbackApp(q);
            case "package/user-package": return userPackage(q);
            default:
        }
        if (!knownUserRoute(q.route)) return fail(404, "Unknown route: " + q.route);
        if (q.user == null) return unauthorized();
        User u = q.user;
        switch (q.route) {
            case "user/change-password": return changePassword(q, u);
            case "user/edit-profile": return editProfile(q, u);
            case "user/logout":
                tokens.remove(q.token);
                return ok("Logged out", map());
            case "user/user-info": return ok("", userJson(u));
            case "content/buy-content": return buyContent(q, u);
            case "user/favorite": return favorite(q, u);
            case "user/favorites": return favorites(q, u);
            case "content/feedback": return postFeedback(q, u);
            case "content/my-feedback": return myFeedback(q, u);
            case "user/transaction": return transactions(q, u);
            case "user/my-apps": return myApps(q, u);
            case "user/packages": return ok("", packageList(u));
            case "user/buy-package": return buyPackage(q, u);
            case "user/drop-package": return dropPackage(q, u);
            case "user/send-gift": return sendGift(q, u);
            default: return friends(q, u);
        }
    }

    static boolean knownUserRoute(String r) {
        return java.util.Arrays.asList("user/change-password", "user/edit-profile", "user/logout", "user/user-info",
                "content/buy-content", "user/favorite", "user/favorites", "content/feedback", "content/my-feedback",
                "user/transaction", "user/my-apps", "user/packages", "user/buy-package", "user/drop-package",
                "user/send-gift", "user/friends", "user/request-list", "user/list-request-sent", "user/find-friend",
                "user/request-friend", "user/accept-friend", "user/reject-friend", "user/cancel-request-friend",
                "user/unfriend", "user/suggest-friend").contains(r);
    }

    // ---- account

    private Map<String, Object> login(Req q) {
        String name = q.s("username"), pass = q.p.get("password");
        if (name == null || name.isEmpty() || pass == null || pass.isEmpty())
            return fail(400, "Please enter your phone number and password");
        User u = userByPhone(name);
        if (u == null || !pass.equals(u.password)) return fail(400, "Wrong phone number or password");
        if (!u.verified) return fail(403, "This account is not verified yet: enter the code from the SMS");
        return ok("Login successful", signIn(u));
    }

    private Map<String, Object> register(Req q) {
        String phone = q.s("phone_number") != null ? q.s("phone_number") : q.s("username");
        String pass = q.p.get("password");
        if (phone == null || !phone.matches("\\+?\\d{9,13}")) return fail(400, "Please enter a valid phone number");
        if (pass == null || pass.length() < 6 || pass.length() > 16)
            return fail(400, "The password must have 6 to 16 characters");
        User u = userByPhone(phone);
        if (u != null && u.verified) return fail(409, "This phone number is already registered");
        if (u == null) {
            u = new User(nextId.incrementAndGet(), phone, pass, phone, "");
            u.verified = false;
            users.put(phone, u);
        }
        u.password = pass;
        u.otp = otp();
        return ok("Registered, waiting for verification",
                map("otp", u.otp, "message", "Your verification code is " + u.otp));
    }

    private Map<String, Object> verify(Req q) {
        User u = userByPhone(q.s("username"));
        String code = q.s("otp");
        if (u == null || u.otp == null || code == null || !code.equals(u.otp))
            return fail(400, "Wrong verification code");
        u.otp = null;
        u.verified = true;
        return ok("Your account is verified", signIn(u));
    }

    private Map<String, Object> registerVia3g(Req q) {
        String phone = msisdn != null ? msisdn : emptyToNull(q.headers.getFirst("msisdn"));
        if (phone == null) return fail(400, "No phone number reported by the carrier network");
        User u = userByPhone(phone);
        boolean created = u == null;
        if (created) {
            u = new User(nextId.incrementAndGet(), phone, otp(), phone, "");
            users.put(phone, u);
        }
        u.verified = true;
        u.otp = null;
        return ok(created ? "Account created for " + phone : "Welcome back, " + phone, signIn(u));
    }

    private Map<String, Object> getMsisdn() {
        String phone = msisdn;
        if (phone == null) return fail(400, "Your phone number cannot be detected on this network");
        User u = userByPhone(phone);
        if (u == null || !u.verified)
            return ok("Phone number " + phone + " detected, no account yet", map("id", 0, "phone_number", phone));
        return ok("Signed in as " + phone, signIn(u));
    }

    private Map<String, Object> getOtp(Req q) {
        User u = userByPhone(q.s("msisdn"));
        if (u == null) u = userByPhone(msisdn);
        if (u == null) return env(404, false, "No account for this phone number", map());
        u.password = otp();
        u.verified = true;
        return ok("A new password was made for " + u.username + ":", map("password", u.password));
    }

    private Map<String, Object> resetPassword(Req q) {
        String email = q.s("email");
        if (email != null && !email.isEmpty()) {
            for (User u : users.values()) {
                if (email.equalsIgnoreCase(u.email)) {
                    u.password = otp();
                    return ok("Your password was reset. New password: " + u.password, null);
                }
            }
        }
        return fail(404, "No account with this email address");
    }

    private Map<String, Object> changePassword(Req q, User u) {
        String old = q.p.get("old_password"), neu = q.p.get("new_password");
        if (old == null || !old.equals(u.password)) return fail(400, "The current password is wrong");
        if (neu == null || neu.length() < 6 || neu.length() > 16)
            return fail(400, "The new password must have 6 to 16 characters");
        u.password = neu;
        return ok("Password changed", map());
    }

    private Map<String, Object> editProfile(Req q, User u) {
        boolean json = String.valueOf(q.headers.getFirst("Content-Type")).contains("json");
        String name = q.p.get("full_name"), company = q.p.get("company");
        String email = q.s("email"), phone = q.s("phone_number");
        if (email != null && !email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+"))
            return fail(400, "Please enter a valid email address");
        if (name != null) u.full_name = json ? urlDecode(name) : name;
        if (company != null) u.company = json ? urlDecode(company) : company;
        if (email != null) u.email = email;
        if (phone != null && !phone.isEmpty()) u.phone_number = phone;
        return ok("Profile updated", userJson(u));
    }

    private Map<String, Object> publicInfo(Req q) {
        User u = userById(q.i("user_id", -1));
        if (u == null || !u.verified) return fail(404, "User not found");
        return ok("", userJson(u));
    }

    // ---- catalogue

    private Map<String, Object> contentLists(Req q) {
        List<Content> list = new ArrayList<Content>();
        final long today = now() / 86400;
        Comparator<Content> newest = (a, b) -> Long.compare(b.created_at, a.created_at);
        switch (q.route) {
            case "content/contents": {
                int type = q.i("type", 0), category = q.i("category", 0), filter = q.i("filter", 0);
                String kw = q.s("keyword") == null ? "" : q.s("keyword").toLowerCase();
                for (Content c : sortedContents()) {
                    if (type != 0 && c.type != type) continue;
                    if (category != 0 && !c.categories.contains(category)) continue;
                    if (!kw.isEmpty() && !c.name.toLowerCase().contains(kw)) continue;
                    if (filter == 3 && !inAnyPackage(c)) continue;
                    list.add(c);
                }
                if (filter == 1 || filter == 3) Collections.sort(list, newest);
                if (filter == 2) Collections.sort(list, (a, b) -> downloadsSince(b, 7) - downloadsSince(a, 7));
                break;
            }
            case "content/top-rank": {
                final int type = q.i("type", 1), period = q.i("period", 0);
                for (Content c : sortedContents()) {
                    if (type != 2 && period > 0 && c.created_at < (today - period + 1) * 86400) continue;
                    list.add(c);
                }
                if (type == 2) Collections.sort(list, (a, b) -> downloadsSince(b, period) - downloadsSince(a, period));
                else if (type == 3) Collections.sort(list, (a, b) -> Double.compare(rating(b), rating(a)));
                else Collections.sort(list, newest);
                break;
            }
            case "content/free-zone":
                for (Content c : sortedContents()) if (c.price == 0) list.add(c);
                break;
            case "content/related": {
                int category = q.i("category", 0);
                for (Content c : sortedContents()) if (category == 0 || c.categories.contains(category)) list.add(c);
                Collections.sort(list, (a, b) -> downloadsSince(b, 30) - downloadsSince(a, 30));
                break;
            }
            default: {
                Pkg p = packages.get(q.i("package_id", -1));
                if (p == null) return fail(404, "Package not found");
                for (int id : p.games) if (contents.containsKey(id)) list.add(contents.get(id));
            }
        }
        Map<String, Object> data = page(list, q, 10);
        List<Object> items = new ArrayList<Object>();
        for (Object c : (List<?>) data.get("items")) items.add(contentJson((Content) c, q.user, false, false));
        data.put("items", items);
        return ok("", data);
    }

    boolean inAnyPackage(Content c) {
        for (Pkg p : packages.values()) if (p.games.contains(c.id)) return true;
        return false;
    }

    private Map<String, Object> detail(Req q) {
        Content c = contents.get(q.i("content_id", -1));
        if (c == null) return fail(404, "Content not found");
        String expand = q.s("expand");
        return ok("", contentJson(c, q.user, true, expand != null && expand.contains("categories")));
    }

    private Map<String, Object> categoryList(Req q) {
        int type = q.i("type", 0);
        List<Object> list = new ArrayList<Object>();
        List<Category> cats = new ArrayList<Category>(categories.values());
        Collections.sort(cats, Comparator.comparingInt(c -> c.id));
        for (Category cat : cats) {
            if (type != 0 && cat.type != type) continue;
            int n = 0;
            for (Content c : contents.values()) if (c.categories.contains(cat.id)) n++;
            list.add(map("id", cat.id, "display_name", cat.display_name, "type", cat.type,
                    "image", img("cat", "" + cat.id), "content_count", n));
        }
        return ok("", page(list, q, 10));
    }

    private Map<String, Object> commentJson(Comment m) {
        User u = userById(m.userId);
        return map("id", String.valueOf(m.id), "user_id", String.valueOf(m.userId),
                "username", u == null ? "" : u.username, "content_id", m.contentId,
                "title", enc(m.title), "content", enc(m.content), "rating", String.valueOf(m.rating),
                "updated_at", m.updated_at);
    }

    private Map<String, Object> commentList(Req q) {
        Content c = contents.get(q.i("content_id", -1));
        if (c == null) return env(404, false, "Content not found", map("items", new ArrayList<Object>()));
        List<Object> items = new ArrayList<Object>();
        for (Comment m : commentsOf(c.id)) items.add(commentJson(m));
        return ok("", map("items", items));
    }

    private Map<String, Object> postFeedback(Req q, User u) {
        Content c = contents.get(q.i("content_id", -1));
        if (c == null) return env(404, false, "Content not found", map("rating", 0.0, "rating_count", 0));
        int r = q.i("rating", -1);
        String title = q.p.get("title") == null ? "" : q.p.get("title").trim();
        String text = q.p.get("content") == null ? "" : q.p.get("content").trim();
        if (r < 0 || r > 5) return env(400, false, "The rating must be 0 to 5 stars", map("rating", rating(c), "rating_count", ratingCount(c)));
        if (title.isEmpty() && text.isEmpty()) return env(400, false, "Please write a title or a comment", map("rating", rating(c), "rating_count", ratingCount(c)));
        if (String.valueOf(q.headers.getFirst("Content-Type")).contains("json")) {
            title = urlDecode(title);
            text = urlDecode(text);
        }
        Comment m = null;
        for (Comment x : comments) if (x.contentId == c.id && x.userId == u.id) m = x;
        boolean replaced = m != null;
        if (m == null) {
            m = new Comment();
            m.id = nextId.incrementAndGet();
            m.userId = u.id;
            m.contentId = c.id;
        }
        m.title = title;
        m.content = text;
        m.rating = r;
        m.updated_at = now();
        if (!replaced) comments.add(m);
        return ok(replaced ? "Your review was updated" : "Thank you for your review",
                map("rating", rating(c), "rating_count", ratingCount(c), "currentRating", r));
    }

    private Map<String, Object> myFeedback(Req q, User u) {
        List<Object> out = new ArrayList<Object>();
        for (Comment m : commentsOf(q.i("content_id", -1))) if (m.userId == u.id) out.add(commentJson(m));
        return ok("", out);
    }

    private Map<String, Object> adList() {
        List<Object> items = new ArrayList<Object>();
        int n = 0;
        for (Ad a : ads) {
            n++;
            items.add(map("id", n, "name", a.name, "image", img("ad", "" + n), "content_id", a.contentId));
        }
        return ok("", map("items", items));
    }

    private Map<String, Object> checkUpdate(Req q) {
        String pkg = q.s("package_id");
        for (Content c : sortedContents()) {
            if (c.package_id.equals(pkg))
                return ok("", map("id", c.id, "version_code", c.version_code, "version_name", c.version_name,
                        "download_url", base() + "/download/" + c.id + ".apk"));
        }
        return fail(404, "Unknown package");
    }

    private Map<String, Object> feedbackApp(Req q) {
        String title = urlDecode(q.p.get("title") == null ? "" : q.p.get("title")).trim();
        String text = urlDecode(q.p.get("content") == null ? "" : q.p.get("content")).trim();
        if (title.isEmpty() && text.isEmpty()) return fail(400, "Please write your feedback");
        AppFeedback f = new AppFeedback();
        f.userId = q.user == null ? null : q.user.id;
        f.type = q.i("type", 0);
        f.title = title;
        f.content = text;
        f.time = now();
        appFeedback.add(f);
        return ok("Feedback received", msg("Thank you for your feedback"));
    }

    // ---- favourites, downloads, my apps

    private Map<String, Object> favorite(Req q, User u) {
        Content c = contents.get(q.i("content_id", -1));
        if (c == null) return fail(404, "Content not found");
        int type = q.i("type", 0);
        if (type == 1) u.favorites.add(c.id);
        else if (type == 2) u.favorites.remove(c.id);
        else return fail(400, "type must be 1 (add) or 2 (remove)");
        return ok(type == 1 ? "Added to favourites" : "Removed from favourites",
                map("favorite_count", favoriteCount(c), "is_favorite", type == 1));
    }

    private Map<String, Object> favorites(Req q, User u) {
        String kw = q.s("keyword") == null ? "" : q.s("keyword").toLowerCase();
        List<Content> list = new ArrayList<Content>();
        for (Content c : sortedContents())
            if (u.favorites.contains(c.id) && c.name.toLowerCase().contains(kw)) list.add(c);
        Map<String, Object> data = page(contentList(list, u), q, 10);
        return ok("", data);
    }

    private Map<String, Object> buyContent(Req q, User u) {
        Content c = contents.get(q.i("content_id", -1));
        if (c == null) return fail(404, "Content not found");
        boolean owns = u.owned.contains(c.id);
        if (c.price > 0 && !owns) return unpaid(c.name);
        String url = base() + "/download/" + c.id + ".apk";
        if (c.price > 0) {
            byte[] b = new byte[12];
            random.nextBytes(b);
            StringBuilder t = new StringBuilder();
            for (byte x : b) t.append(String.format("%02x", x));
            tickets.put(t.toString(), new int[]{u.id, c.id});
            url += "?ticket=" + t;
        }
        c.download_count++;
        c.dailyDownloads.merge(now() / 86400, 1, Integer::sum);
        if (!u.downloaded.containsKey(c.id)) u.downloaded.put(c.id, now());
        return ok("Downloading " + c.name, map("download_url", url, "content_id", c.id));
    }

    private Map<String, Object> myApps(Req q, User u) {
        final Map<Integer, Long> when = new HashMap<Integer, Long>();
        for (int id : u.owned) when.put(id, 0L);
        for (Transaction t : u.transactions) if ("5".equals(t.type) && u.owned.contains(t.content_id)) when.put(t.content_id, t.time);
        when.putAll(u.downloaded);
        List<Integer> ids = new ArrayList<Integer>(when.keySet());
        Collections.sort(ids, (a, b) -> when.get(b).equals(when.get(a)) ? a - b : Long.compare(when.get(b), when.get(a)));
        List<Object> rows = new ArrayList<Object>();
        for (int id : ids) {
            Content c = contents.get(id);
            if (c == null) continue;
            Map<String, Object> m = contentJson(c, u, false, false);
            long t = when.get(id) == 0 ? c.created_at : when.get(id);
            m.put("user_id", u.id);
            m.put("status", 1);
            m.put("platform", 1);
            m.put("is_newest_version", 1);
            m.put("updated_at", t);
            m.put("created_at", t);
            rows.add(m);
        }
        return ok("", page(rows, q, 10));
    }

    // ---- packages and billing history

    private List<Object> packageList(User u) {
        List<Pkg> list = new ArrayList<Pkg>(packages.values());
        Collections.sort(list, Comparator.comparingInt(p -> p.id));
        List<Object> out = new ArrayList<Object>();
        for (Pkg p : list) out.add(packageJson(p, u));
        return out;
    }

    private Map<String, Object> userPackage(Req q) {
        User u = userById(q.i("user_id", -1));
        if (u == null) return env(404, false, "User not found", new ArrayList<Object>());
        List<Object> out = new ArrayList<Object>();
        for (Object o : packageList(u)) if (!Integer.valueOf(0).equals(((Map<?, ?>) o).get("is_my_packages"))) out.add(o);
        return ok("", out);
    }

    private Map<String, Object> buyPackage(Req q, User u) {
        Pkg p = packages.get(q.i("package_id", -1));
        if (p == null) return fail(404, "Package not found");
        if (packageState(u, p) == 1) return fail(409, "You already have the " + p.name + " package");
        return unpaid("the " + p.name + " package");
    }

    private Map<String, Object> dropPackage(Req q, User u) {
        Pkg p = packages.get(q.i("package_id", -1));
        if (p == null) return fail(404, "Package not found");
        if (u.packages.remove(p.id) == null) return fail(400, "You do not have the " + p.name + " package");
        addTransaction(u, "2", 0, null, p, "Cancelled " + p.name);
        return ok("The " + p.name + " package was cancelled", map());
    }

    private Map<String, Object> transactions(Req q, User u) {
        List<Transaction> list = new ArrayList<Transaction>(u.transactions);
        Collections.sort(list, (a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : b.id - a.id);
        List<Object> rows = new ArrayList<Object>();
        for (Transaction t : list) {
            rows.add(map("id", t.id, "user_id", u.id, "username", u.username, "msisdn", u.phone_number,
                    "type", t.type, "cost", t.cost, "content_id", t.content_id, "content_name", t.content_name,
                    "package_id", t.package_id, "package_name", t.package_name, "time_amount", t.time_amount,
                    "receiver", t.receiver, "description", t.description, "status", 1,
                    "created_at", t.time, "updated_at", String.valueOf(t.time)));
        }
        return ok("", page(rows, q, 10));
    }

    private Map<String, Object> sendGift(Req q, User u) {
        Content c = contents.get(q.i("content_id", -1));
        if (c == null) return fail(404, "Content not found");
        User to = userByRef(q.s("receiver"));
        if (to == null || !to.verified) return fail(404, "The receiver was not found");
        if (to.id == u.id) return fail(400, "You cannot send a gift to yourself");
        if (c.price > 0) return unpaid("the gift " + c.name);
        Transaction t = addTransaction(u, "4", 0, c, null, "Gift of " + c.name + " to " + to.username);
        t.receiver = to.username;
        return ok("Sent", msg("Sent"));
    }

    // ---- friends

    private Map<String, Object> friends(Req q, User me) {
        String r = q.route;
        if (r.equals("user/friends") || r.equals("user/request-list") || r.equals("user/list-request-sent")) {
            List<Object> rows = new ArrayList<Object>();
            if (r.equals("user/friends")) {
                List<Integer> ids = new ArrayList<Integer>(me.friends);
                Collections.sort(ids);
                for (int id : ids) {
                    User f = userById(id);
                    if (f != null) rows.add(friendRow(f, null));
                }
            } else {
                List<Object[]> timed = new ArrayList<Object[]>();
                boolean sent = r.equals("user/list-request-sent");
                for (FriendRequest fr : friendRequests) {
                    User other = userById(sent ? fr.to : fr.from);
                    if ((sent ? fr.from : fr.to) == me.id && other != null)
                        timed.add(new Object[]{fr.time, friendRow(other, null)});
                }
                if (!sent) {
                    for (Suggestion s : suggestions) {
                        User other = userById(s.suggested);
                        if (s.to == me.id && other != null) timed.add(new Object[]{s.time, friendRow(other, s)});
                    }
                }
                Collections.sort(timed, (a, b) -> Long.compare((Long) b[0], (Long) a[0]));
                for (Object[] t : timed) rows.add(t[1]);
            }
            return ok("", page(rows, q, 10));
        }
        if (r.equals("user/find-friend")) {
            String text = q.s("username") == null ? "" : q.s("username").toLowerCase();
            List<User> found = new ArrayList<User>();
            for (User u : users.values()) {
                if (u.id == me.id || !u.verified) continue;
                if (u.username.toLowerCase().contains(text) || u.full_name.toLowerCase().contains(text)) found.add(u);
            }
            Collections.sort(found, Comparator.comparingInt(u -> u.id));
            List<Object> rows = new ArrayList<Object>();
            for (User u : found)
                rows.add(map("id", u.id, "full_name", enc(u.full_name), "username", enc(u.username),
                        "is_my_friend", friendState(me, u)));
            return ok("", page(rows, q, 10));
        }
        if (r.equals("user/suggest-friend")) {
            User a = userById(q.i("friend_a", -1)), b = userById(q.i("friend_b", -1));
            if (a == null || b == null || a.id == b.id) return fail(400, "Choose two different friends");
            if (!me.friends.contains(a.id) || !me.friends.contains(b.id))
                return fail(403, "You can only suggest your friends to your friends");
            if (a.friends.contains(b.id)) return fail(409, a.full_name + " and " + b.full_name + " are already friends");
            for (Suggestion s : suggestions)
                if (s.to == a.id && s.suggested == b.id) return fail(409, "This suggestion was already sent");
            Suggestion s = new Suggestion();
            s.by = me.id;
            s.to = a.id;
            s.suggested = b.id;
            s.time = now();
            suggestions.add(s);
            return ok("Suggestion sent", msg("You suggested " + b.full_name + " to " + a.full_name));
        }
        int otherId = r.equals("user/accept-friend") || r.equals("user/reject-friend")
                ? q.i("request_friend_id", q.i("friend_id", -1)) : q.i("friend_id", -1);
        User o = userById(otherId);
        if (o == null || !o.verified) return fail(404, "User not found");
        switch (r) {
            case "user/request-friend": {
                if (o.id == me.id) return fail(400, "You cannot add yourself");
                if (me.friends.contains(o.id)) return fail(409, "You are already friends with " + o.full_name);
                if (findRequest(me.id, o.id) != null) return fail(409, "You already sent a request to " + o.full_name);
                if (findRequest(o.id, me.id) != null) return fail(409, o.full_name + " already sent you a request: accept it instead");
                FriendRequest fr = new FriendRequest();
                fr.from = me.id;
                fr.to = o.id;
                fr.time = now();
                friendRequests.add(fr);
                removeSuggestions(me.id, o.id);
                return ok("Friend request sent", msg("Friend request sent to " + o.full_name));
            }
            case "user/accept-friend": {
                FriendRequest fr = findRequest(o.id, me.id);
                if (fr == null) return fail(404, "No friend request from " + o.full_name);
                friendRequests.remove(fr);
                FriendRequest back = findRequest(me.id, o.id);
                if (back != null) friendRequests.remove(back);
                me.friends.add(o.id);
                o.friends.add(me.id);
                removeSuggestions(me.id, o.id);
                removeSuggestions(o.id, me.id);
                return ok("Friend request accepted", msg("You are now friends with " + o.full_name));
            }
            case "user/reject-friend": {
                FriendRequest fr = findRequest(o.id, me.id);
                boolean any = fr != null && friendRequests.remove(fr);
                any |= removeSuggestions(me.id, o.id);
                if (!any) return fail(404, "No request or suggestion of " + o.full_name);
                return ok("Rejected", msg("Rejected " + o.full_name));
            }
            case "user/cancel-request-friend": {
                FriendRequest fr = findRequest(me.id, o.id);
                if (fr == null) return fail(404, "No request sent to " + o.full_name);
                friendRequests.remove(fr);
                return ok("Request cancelled", msg("Request to " + o.full_name + " cancelled"));
            }
            default: {
                if (!me.friends.remove(o.id)) return fail(404, "You are not friends with " + o.full_name);
                o.friends.remove(me.id);
                return ok("Unfriended", msg("You are no longer friends with " + o.full_name));
            }
        }
    }

    private boolean removeSuggestions(int to, int suggested) {
        boolean any = false;
        for (Suggestion s : suggestions) {
            if (s.to == to && s.suggested == suggested) any |= suggestions.remove(s);
        }
        return any;
    }

    // ---------------------------------------------------------------- images and download files

    private void image(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[3].matches("[0-9]+(-[0-9]+)?\\.png")
                || !java.util.Arrays.asList("icon", "shot", "ad", "pkg", "cat").contains(parts[2])) {
            send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] png = imageCache.get(path);
        if (png == null) {
            String kind = parts[2];
            String name = parts[3].substring(0, parts[3].length() - 4);
            int n = Integer.parseInt(name.split("-")[0]) + (name.contains("-") ? 7 * Integer.parseInt(name.split("-")[1]) : 0);
            int w = kind.equals("shot") ? 180 : kind.equals("ad") ? 480 : 96;
            int h = kind.equals("shot") ? 320 : kind.equals("ad") ? 200 : 96;
            png = PortalSeed.png(w, h, PortalSeed.colour(n + kind.length()), kind.equals("shot") || kind.equals("ad"));
            imageCache.put(path, png);
        }
        ex.getResponseHeaders().set("Cache-Control", "max-age=3600");
        send(ex, 200, "image/png", png);
    }

    private void file(HttpExchange ex, String path) throws IOException {
        Content c = null;
        if (path.matches("/download/[0-9]{1,8}\\.apk")) c = contents.get(Integer.parseInt(path.substring(10, path.length() - 4)));
        if (c == null) {
            sendJson(ex, 404, env(404, false, "No such file", null));
            return;
        }
        if (c.price > 0) {
            int[] t = tickets.get(String.valueOf(parseForm(ex.getRequestURI().getRawQuery()).get("ticket")));
            User u = t == null || t[1] != c.id ? null : userById(t[0]);
            if (u == null || !u.owned.contains(c.id)) {
                sendJson(ex, 402, unpaid(c.name));
                return;
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + c.package_id + ".apk\"");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(c.file_size));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, c.file_size);
        OutputStream out = ex.getResponseBody();
        byte[] chunk = new byte[65536];
        for (int k = 0; k < chunk.length; k++) chunk[k] = (byte) (k * 31 + c.id);
        System.arraycopy(new byte[]{'P', 'K', 3, 4}, 0, chunk, 0, 4);
        long left = c.file_size;
        while (left > 0) {
            int n = (int) Math.min(chunk.length, left);
            out.write(chunk, 0, n);
            left -= n;
        }
        out.flush();
    }
}
