// A small stand-in for the app's cloud server, keeping accounts in memory, for runs and tests on this machine.
// JSON over HTTP on 127.0.0.1; every answer is computed from the requests, nothing is canned.
package uz.englishguard.stub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    // word, IPA, definition; all values differ, so the four options of a question never repeat.
    private static final String[][] WORDS = {
        {"thought", "/θɔːt/", "an idea produced by thinking"}, {"through", "/θruː/", "from one side to the other"},
        {"though", "/ðəʊ/", "despite the fact that"}, {"enough", "/ɪˈnʌf/", "as much as needed"},
        {"island", "/ˈaɪlənd/", "land surrounded by water"}, {"knowledge", "/ˈnɒlɪdʒ/", "what you know from learning"},
        {"vegetable", "/ˈvedʒtəbl/", "a plant eaten as food"}, {"receipt", "/rɪˈsiːt/", "a paper showing you have paid"},
        {"colleague", "/ˈkɒliːɡ/", "a person you work with"}, {"weather", "/ˈweðə/", "rain, sun, wind and temperature"},
        {"schedule", "/ˈʃedjuːl/", "a plan of times for events"}, {"breakfast", "/ˈbrekfəst/", "the first meal of the day"},
        {"honest", "/ˈɒnɪst/", "always telling the truth"}, {"busy", "/ˈbɪzi/", "having a lot to do"},
        {"choir", "/ˈkwaɪə/", "a group of people who sing together"}, {"clothes", "/kləʊðz/", "things you wear"},
    };
    private static final List<String> TYPES = List.of("ipa-word", "word-ipa", "definition-word", "word-definition");
    private static final int TOTAL = 5;
    private static final long INVITE_MS = 5 * 60_000;

    @SuppressWarnings("serial")
    private static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }
    private record Question(String type, String prompt, String[] options, int answer, String explanation) {}
    private record StoredFile(String id, String hash, String name, byte[] bytes) {}
    private static class Account {
        String id, username, salt, password, handle = "", displayName = "";
        int xp, wins;
        final Map<String, String[]> cards = new LinkedHashMap<>();
        final TreeSet<String> completed = new TreeSet<>();
        final Map<String, StoredFile> files = new LinkedHashMap<>();
    }
    private static class Friendship { String id; Account from, to; boolean accepted; }
    private static class Battle {
        String id, status = "invited", winnerId; Account host, guest; long created, startsAt; List<Question> questions;
        final int[][] choices = {{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}}; // [host, guest][question], -1 = none
        final int[] scores = new int[2];
    }
    private static class Practice { String id; Account owner; List<Question> questions; int index, score; }

    private final long countdownMs, roundMs;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>(), logins = new HashMap<>(), tokens = new HashMap<>();
    private final Map<String, Friendship> friendships = new LinkedHashMap<>();
    private final Map<String, Battle> battles = new LinkedHashMap<>();
    private final Map<String, Practice> practices = new HashMap<>();
    private int nextId = 1;
    private HttpServer server;
    private ExecutorService pool;

    public StubServer() { this(3_000, 10_000); }

    /** Battle timing: the countdown after an accepted challenge and the length of each of the 5 rounds. */
    public StubServer(long countdownMs, long roundMs) { this.countdownMs = countdownMs; this.roundMs = roundMs; }

    /** Binds 127.0.0.1 on a free port. */
    public StubServer start() { return start(0); }

    public StubServer start(int port) {
        try { server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0); }
        catch (java.io.IOException e) { throw new IllegalStateException(e); }
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    /** Arguments: [port, default 8080] [countdownMs] [roundMs]. */
    public static void main(String[] args) throws InterruptedException {
        StubServer stub = new StubServer(args.length > 1 ? Long.parseLong(args[1]) : 3_000, args.length > 2 ? Long.parseLong(args[2]) : 10_000);
        System.out.println(stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            byte[] body = ex.getRequestBody().readAllBytes(); // outside the lock, so a slow upload holds up no one
            Object result;
            synchronized (this) { result = route(ex, body); }
            if (result instanceof StoredFile file) { out = file.bytes(); type = "application/octet-stream"; }
            else out = result.toString().getBytes(UTF_8);
        } catch (Fail f) {
            status = f.status; out = error(f.getMessage());
        } catch (JSONException | NumberFormatException e) {
            status = 400; out = error("So‘rov noto‘g‘ri: " + e.getMessage());
        } catch (Exception e) {
            status = 500; out = error("Server xatosi: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (var stream = ex.getResponseBody()) { stream.write(out); }
    }

    private static byte[] error(String message) { return ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(UTF_8); }

    private Object route(HttpExchange ex, byte[] body) throws Exception {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath(), key = method + " " + path;
        JSONObject in = method.equals("POST") && !path.equals("/api/files") ? json(body) : null;
        if (key.equals("POST /api/auth/register")) return register(in);
        if (key.equals("POST /api/auth/login")) return login(in);
        String header = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String token = header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        Account me = tokens.get(token);
        if (me == null) throw new Fail(401, "Avval hisobga kiring.");
        long now = System.currentTimeMillis();
        switch (key) {
            case "POST /api/auth/logout": tokens.remove(token); return obj("ok", true);
            case "POST /api/sync": return sync(me, in);
            case "GET /api/files": {
                JSONArray list = new JSONArray();
                for (StoredFile f : me.files.values()) list.put(fileJson(f));
                return list;
            }
            case "POST /api/files": return upload(me, String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), body);
            case "GET /api/social": return social(me, now);
            case "GET /api/social/search": return search(me, ex.getRequestURI().getRawQuery());
            case "POST /v1/profile": return profile(me, in);
            case "POST /v1/friends/request": return requestFriend(me, in);
            case "POST /v1/friends/respond": return respondFriend(me, in);
            case "POST /v1/battles/challenge": return challenge(me, in, now);
            case "POST /v1/battles/respond": return respondBattle(me, in, now);
            case "POST /v1/practice/start": {
                Practice p = new Practice();
                p.id = id(); p.owner = me; p.questions = questions(mode(in));
                practices.put(p.id, p);
                return practiceState(p);
            }
            default: break;
        }
        String[] p = path.split("/"); // "", "api", kind, id[, "answer"]
        if (p.length == 4 && method.equals("GET") && path.startsWith("/api/files/")) {
            if (!me.files.containsKey(p[3])) throw new Fail(404, "Fayl topilmadi.");
            return me.files.get(p[3]);
        }
        if (p.length == 4 && method.equals("GET") && path.startsWith("/api/battles/")) return battleState(battle(me, p[3]), me, now);
        if (p.length == 5 && method.equals("POST") && p[4].equals("answer")) {
            if (p[2].equals("battles")) return answerBattle(battle(me, p[3]), me, in, now);
            if (p[2].equals("practice")) return answerPractice(me, p[3], in);
        }
        throw new Fail(404, "Topilmadi: " + key);
    }

    private static JSONObject obj(Object... pairs) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o;
    }

    private static JSONObject json(byte[] body) throws Exception {
        String text = new String(body, UTF_8).trim();
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    private String id() { return String.valueOf(nextId++); }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }

    private String randomHex() throws Exception {
        byte[] raw = new byte[24];
        random.nextBytes(raw);
        return sha256(raw);
    }

    private JSONObject session(Account a) throws Exception {
        String token = randomHex();
        tokens.put(token, a);
        return obj("token", token, "username", a.username);
    }

    // Logins are unique ignoring case; passwords are kept only as salted SHA-256.
    private JSONObject register(JSONObject in) throws Exception {
        String username = in.optString("username").trim(), password = in.optString("password");
        if (username.length() < 3 || username.length() > 40) throw new Fail(400, "Login 3–40 belgidan iborat bo‘lsin.");
        if (password.length() < 8) throw new Fail(400, "Parol kamida 8 belgi bo‘lsin.");
        if (logins.containsKey(username.toLowerCase(Locale.ROOT))) throw new Fail(409, "Bu login band.");
        Account a = new Account();
        a.id = id(); a.username = username; a.salt = randomHex(); a.password = sha256((a.salt + password).getBytes(UTF_8));
        accounts.put(a.id, a);
        logins.put(username.toLowerCase(Locale.ROOT), a);
        return session(a);
    }

    private JSONObject login(JSONObject in) throws Exception {
        Account a = logins.get(in.optString("username").trim().toLowerCase(Locale.ROOT));
        String given = a == null ? "" : sha256((a.salt + in.optString("password")).getBytes(UTF_8));
        if (a == null || !MessageDigest.isEqual(a.password.getBytes(UTF_8), given.getBytes(UTF_8)))
            throw new Fail(401, "Login yoki parol noto‘g‘ri.");
        return session(a);
    }

    // Cards merge by id; a new card whose English text (ignoring case) is already stored is skipped.
    private JSONObject sync(Account me, JSONObject in) throws Exception {
        JSONArray cards = in.optJSONArray("cards"), days = in.optJSONArray("completed");
        for (int i = 0; cards != null && i < cards.length(); i++) {
            JSONObject c = cards.getJSONObject(i);
            String id = c.getString("id"), english = c.getString("english");
            boolean skip = me.cards.containsKey(id) || english.isBlank();
            for (String[] old : me.cards.values()) skip |= old[1].trim().equalsIgnoreCase(english.trim());
            if (!skip) me.cards.put(id, new String[] {id, english, c.optString("uzbek")});
        }
        for (int i = 0; days != null && i < days.length(); i++) me.completed.add(days.getString(i));
        JSONArray outCards = new JSONArray(), outDays = new JSONArray();
        for (String[] c : me.cards.values()) outCards.put(obj("id", c[0], "english", c[1], "uzbek", c[2]));
        for (String day : me.completed) outDays.put(day);
        return obj("cards", outCards, "completed", outDays);
    }

    private static JSONObject fileJson(StoredFile f) throws Exception { return obj("id", f.id(), "hash", f.hash(), "name", f.name()); }

    // Takes the multipart part named "file". The body is searched as ISO-8859-1 text, which maps byte for byte.
    private JSONObject upload(Account me, String contentType, byte[] body) throws Exception {
        int at = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/form-data") || at < 0) throw new Fail(400, "multipart/form-data kutilgan.");
        String boundary = "--" + contentType.substring(at + 9).split(";")[0].trim().replace("\"", ""), text = new String(body, ISO_8859_1);
        for (int pos = text.indexOf(boundary); pos >= 0 && !text.startsWith("--", pos + boundary.length()); ) {
            int headEnd = text.indexOf("\r\n\r\n", pos), next = headEnd < 0 ? -1 : text.indexOf("\r\n" + boundary, headEnd + 4);
            if (next < 0) break;
            String head = text.substring(pos, headEnd);
            if (head.contains("name=\"file\"")) {
                int f = head.indexOf("filename=\"");
                String name = f < 0 ? "" : new String(head.substring(f + 10, head.indexOf('"', f + 10)).getBytes(ISO_8859_1), UTF_8);
                name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                byte[] bytes = Arrays.copyOfRange(body, headEnd + 4, next);
                if (bytes.length == 0) throw new Fail(400, "Fayl bo‘sh.");
                String hash = sha256(bytes);
                StoredFile stored = new StoredFile(id(), hash, name.isBlank() ? "file.pdf" : name, bytes);
                me.files.put(stored.id(), stored);
                return fileJson(stored);
            }
            pos = next + 2;
        }
        throw new Fail(400, "\"file\" qismi topilmadi.");
    }

    private static JSONObject person(Account a) throws Exception {
        return obj("id", a.id, "handle", a.handle, "displayName", a.displayName, "level", 1 + a.xp / 100, "xp", a.xp, "wins", a.wins);
    }

    private Friendship between(Account a, Account b) {
        for (Friendship f : friendships.values()) if ((f.from == a && f.to == b) || (f.from == b && f.to == a)) return f;
        return null;
    }

    private JSONObject social(Account me, long now) throws Exception {
        JSONArray friends = new JSONArray(), incoming = new JSONArray(), outgoing = new JSONArray(), list = new JSONArray();
        for (Friendship f : friendships.values()) {
            if (f.accepted && (f.from == me || f.to == me)) friends.put(obj("id", f.id, "person", person(f.from == me ? f.to : f.from)));
            else if (!f.accepted && f.to == me) incoming.put(obj("id", f.id, "person", person(f.from)));
            else if (!f.accepted && f.from == me) outgoing.put(obj("id", f.id, "person", person(f.to)));
        }
        List<Battle> mine = new ArrayList<>();
        for (Battle b : battles.values()) if (b.host == me || b.guest == me) mine.add(0, b); // newest first
        for (Battle b : mine) {
            advance(b, now);
            list.put(obj("id", b.id, "names", names(b), "status", b.status, "guestId", b.guest.id));
        }
        return obj("profile", person(me), "friends", friends, "incoming", incoming, "outgoing", outgoing, "battles", list);
    }

    private JSONObject search(Account me, String rawQuery) throws Exception {
        String q = "";
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
            if (pair.startsWith("q=")) q = URLDecoder.decode(pair.substring(2), UTF_8).trim().toLowerCase(Locale.ROOT);
        if (q.length() < 2) throw new Fail(400, "Kamida 2 ta belgi kiriting.");
        JSONArray users = new JSONArray();
        for (Account a : accounts.values()) {
            if (a == me || users.length() >= 20 || !(a.handle.contains(q) || a.displayName.toLowerCase(Locale.ROOT).contains(q))) continue;
            Friendship f = between(me, a);
            users.put(obj("id", a.id, "handle", a.handle, "displayName", a.displayName, "level", 1 + a.xp / 100,
                "friendship", f == null ? "" : f.accepted ? "accepted" : "pending"));
        }
        return obj("users", users);
    }

    private JSONObject profile(Account me, JSONObject in) throws Exception {
        String handle = in.optString("handle").trim().toLowerCase(Locale.ROOT), display = in.optString("displayName").trim();
        if (!handle.matches("[a-z0-9_.]{3,30}")) throw new Fail(400, "Username 3–30 ta harf, raqam, _ yoki . bo‘lsin.");
        for (Account a : accounts.values()) if (a != me && a.handle.equals(handle)) throw new Fail(409, "Bu username band.");
        me.handle = handle;
        me.displayName = display;
        return obj("profile", person(me));
    }

    private Account account(String id) {
        if (!accounts.containsKey(id)) throw new Fail(404, "Foydalanuvchi topilmadi.");
        return accounts.get(id);
    }

    private JSONObject requestFriend(Account me, JSONObject in) throws Exception {
        Account to = account(in.getString("addresseeId"));
        if (to == me) throw new Fail(400, "O‘zingizga taklif yubora olmaysiz.");
        if (between(me, to) != null) throw new Fail(409, "Taklif allaqachon bor.");
        Friendship f = new Friendship();
        f.id = id(); f.from = me; f.to = to;
        friendships.put(f.id, f);
        return obj("id", f.id, "status", "pending");
    }

    // Only the addressee answers; a rejected request is dropped, so it can be sent again later.
    private JSONObject respondFriend(Account me, JSONObject in) throws Exception {
        Friendship f = friendships.get(in.getString("requestId"));
        if (f == null) throw new Fail(404, "Taklif topilmadi.");
        if (f.to != me) throw new Fail(403, "Bu taklifga faqat qabul qiluvchi javob beradi.");
        if (f.accepted) throw new Fail(409, "Taklif allaqachon qabul qilingan.");
        if (in.optBoolean("accept")) f.accepted = true; else friendships.remove(f.id);
        return obj("id", f.id, "status", f.accepted ? "accepted" : "declined");
    }

    private static String mode(JSONObject in) {
        String mode = in.optString("mode", "mixed");
        if (!mode.equals("mixed") && !TYPES.contains(mode)) throw new Fail(400, "Noma’lum rejim: " + mode);
        return mode;
    }

    // Five different words; the right option sits at a random place among three other words' values.
    private List<Question> questions(String mode) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < WORDS.length; i++) order.add(i);
        Collections.shuffle(order, random);
        List<Question> out = new ArrayList<>();
        for (int n = 0; n < TOTAL; n++) {
            String[] word = WORDS[order.get(n)];
            String type = mode.equals("mixed") ? TYPES.get(random.nextInt(TYPES.size())) : mode;
            int promptField = type.equals("ipa-word") ? 1 : type.equals("definition-word") ? 2 : 0;
            int optionField = type.equals("word-ipa") ? 1 : type.equals("word-definition") ? 2 : 0;
            List<Integer> others = new ArrayList<>(order);
            others.remove(order.get(n)); // an Integer, so this removes the value, not a position
            Collections.shuffle(others, random);
            int answer = random.nextInt(4);
            String[] options = new String[4];
            for (int i = 0, d = 0; i < 4; i++) options[i] = i == answer ? word[optionField] : WORDS[others.get(d++)][optionField];
            out.add(new Question(type, word[promptField], options, answer, word[0] + " " + word[1] + " — " + word[2]));
        }
        return out;
    }

    private static JSONObject questionJson(Question q) throws Exception {
        JSONArray options = new JSONArray();
        for (String o : q.options()) options.put(o);
        return obj("type", q.type(), "prompt", q.prompt(), "options", options);
    }

    private JSONObject challenge(Account me, JSONObject in, long now) throws Exception {
        Account guest = account(in.getString("guestId"));
        Friendship f = between(me, guest);
        if (f == null || !f.accepted) throw new Fail(403, "Faqat do‘stingizni chaqira olasiz.");
        Battle b = new Battle();
        b.questions = questions(mode(in)); b.id = id(); b.host = me; b.guest = guest; b.created = now;
        battles.put(b.id, b);
        return obj("battle", battleState(b, me, now));
    }

    private JSONObject respondBattle(Account me, JSONObject in, long now) throws Exception {
        Battle b = battle(me, in.getString("battleId"));
        if (b.guest != me) throw new Fail(403, "Faqat chaqirilgan o‘yinchi javob beradi.");
        advance(b, now);
        if (!b.status.equals("invited")) throw new Fail(409, "Taklif endi amal qilmaydi.");
        if (in.optBoolean("accept")) { b.status = "active"; b.startsAt = now + countdownMs; } else b.status = "declined";
        return obj("battle", battleState(b, me, now));
    }

    private Battle battle(Account me, String id) {
        Battle b = battles.get(id);
        if (b == null) throw new Fail(404, "Battle topilmadi.");
        if (b.host != me && b.guest != me) throw new Fail(403, "Bu battle sizniki emas.");
        return b;
    }

    // Status changes happen lazily, whenever a battle is read: invites expire, rounds end on the clock.
    private void advance(Battle b, long now) {
        if (b.status.equals("invited") && now - b.created > INVITE_MS) b.status = "expired";
        boolean allAnswered = true;
        for (int[] seat : b.choices) for (int c : seat) allAnswered &= c >= 0;
        if (!b.status.equals("active") || (!allAnswered && now < b.startsAt + TOTAL * roundMs)) return;
        b.status = "finished";
        for (int s = 0; s < 2; s++) for (int i = 0; i < TOTAL; i++) if (b.choices[s][i] == b.questions.get(i).answer()) b.scores[s]++;
        Account winner = b.scores[0] > b.scores[1] ? b.host : b.scores[1] > b.scores[0] ? b.guest : null;
        b.host.xp += 5;
        b.guest.xp += 5;
        if (winner != null) { winner.xp += 20; winner.wins++; b.winnerId = winner.id; }
    }

    // A player without a handle is shown by display name.
    private static JSONObject names(Battle b) throws Exception {
        return obj(b.host.id, b.host.handle.isEmpty() ? b.host.displayName : b.host.handle,
            b.guest.id, b.guest.handle.isEmpty() ? b.guest.displayName : b.guest.handle);
    }

    private JSONObject battleState(Battle b, Account me, long now) throws Exception {
        advance(b, now);
        boolean running = b.status.equals("active") && now >= b.startsAt;
        int seat = b.host == me ? 0 : 1, index = running ? (int) ((now - b.startsAt) / roundMs) : 0;
        JSONObject s = obj("id", b.id, "status", b.status, "names", names(b), "guestId", b.guest.id, "serverTime", now,
            "startsAt", b.startsAt, "roundMs", roundMs, "index", index, "total", TOTAL,
            "answered", running && b.choices[seat][index] >= 0, "peerAnswered", running && b.choices[1 - seat][index] >= 0);
        if (running) s.put("question", questionJson(b.questions.get(index)));
        if (b.status.equals("finished")) s.put("result", obj("winnerId", b.winnerId == null ? JSONObject.NULL : b.winnerId, "scores",
            new JSONArray().put(obj("userId", b.host.id, "score", b.scores[0])).put(obj("userId", b.guest.id, "score", b.scores[1]))));
        return s;
    }

    private JSONObject answerBattle(Battle b, Account me, JSONObject in, long now) throws Exception {
        advance(b, now);
        if (!b.status.equals("active") || now < b.startsAt) throw new Fail(409, "Battle hali boshlanmagan yoki tugagan.");
        int index = in.getInt("index"), choice = in.getInt("choice"), seat = b.host == me ? 0 : 1;
        if (index != (now - b.startsAt) / roundMs) throw new Fail(409, "Bu savolning vaqti emas.");
        if (choice < 0 || choice >= 4) throw new Fail(400, "Variant noto‘g‘ri.");
        if (b.choices[seat][index] >= 0) throw new Fail(409, "Bu savolga javob berilgan.");
        b.choices[seat][index] = choice;
        return battleState(b, me, now);
    }

    private static JSONObject practiceState(Practice p) throws Exception {
        return obj("id", p.id, "index", p.index, "total", TOTAL, "question", questionJson(p.questions.get(p.index)));
    }

    private JSONObject answerPractice(Account me, String id, JSONObject in) throws Exception {
        Practice p = practices.get(id);
        if (p == null || p.owner != me) throw new Fail(404, "Mashq topilmadi.");
        int index = in.getInt("index"), choice = in.getInt("choice");
        if (index != p.index || choice < 0 || choice >= 4) throw new Fail(400, "Savol raqami yoki variant noto‘g‘ri.");
        Question q = p.questions.get(p.index++);
        boolean correct = choice == q.answer();
        if (correct) p.score++;
        if (p.index == TOTAL) practices.remove(p.id);
        JSONObject out = p.index < TOTAL ? practiceState(p) : obj("finished", true, "score", p.score, "total", TOTAL);
        return out.put("correct", correct).put("correctAnswer", q.options()[q.answer()]).put("explanation", q.explanation());
    }
}
