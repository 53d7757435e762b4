// Stand-in for the app's API and content server (sign-in by SMS code, tokens, profiles, lesson
// lists and lesson files, config feeds, plans, payments). It serves the files of its data folder
// and keeps what users do (accounts, profiles, purchases, ratings) in its state folder.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class StubServer {

    public static final int PORT = 8765;
    static final String BASE_SCOPE = "openid offline_access read:profile";
    static final String PREMIUM_SCOPE = "read:esl-lesson read:esl-translate";
    static final long CODE_LIFETIME_SECONDS = 120;
    static final long TOKEN_LIFETIME_SECONDS = 7 * 24 * 3600;
    static final long DAY_SECONDS = 24 * 3600;
    private static final Pattern LESSON_FILE = Pattern.compile("(fa_)?([A-Za-z0-9_-]+)\\.(xml|m4a|jpg)");

    private final Path data;
    private final Path state;
    private final HttpServer http;
    private final Jwt jwt;
    private final SecureRandom random = new SecureRandom();
    /** phone → {code, expiry epoch seconds}: the codes sent and not used yet. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** payment id → {phone, price, months}. */
    private final Map<String, String[]> payments = new ConcurrentHashMap<>();
    private volatile boolean paidResult;

    public StubServer(Path data, Path state, int port) throws IOException {
        this.data = data;
        this.state = state;
        Files.createDirectories(state.resolve("users"));
        Path secretFile = state.resolve("jwt-secret");
        if (!Files.exists(secretFile)) {
            byte[] secret = new byte[32];
            random.nextBytes(secret);
            Files.write(secretFile, Base64.getEncoder().encode(secret));
        }
        this.jwt = new Jwt(Base64.getDecoder().decode(Files.readAllBytes(secretFile)));
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
    }

    public void start() {
        http.start();
        log("listening on http://127.0.0.1:" + http.getAddress().getPort() + "/ with data " + data.toAbsolutePath());
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Test-only: what the payment gateway page and the billing consume answer from now on. The
     * server answers unpaid until a test calls this.
     */
    public void setPaidResult(boolean paid) {
        paidResult = paid;
    }

    /**
     * The last code sent to a phone, as the log shows it (the log stands in for the SMS).
     */
    public String codeSentTo(String phone) {
        String[] code = codes.get(phone);
        return code == null ? null : code[0];
    }

    private static void log(String message) {
        System.out.println("[stub-server] " + message);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String method = ex.getRequestMethod();
            log(method + " /" + path);
            route(ex, method, path);
        } catch (Exception e) {
            log("error: " + e);
            send(ex, 500, "application/json", "{\"error\":\"server_error\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path) throws Exception {
        if (path.startsWith("guest/")) {
            guest(ex, path.substring("guest/".length()));
            return;
        }
        switch (path) {
            case "passwordless/start": startPasswordless(ex); return;
            case "passwordless/verify": verifyPasswordless(ex); return;
            case "oauth/access_token": refreshToken(ex); return;
            case "v3/health_check": json(ex, 200, "{\"status\":\"ok\"}"); return;
            case "v3/cdn_config": json(ex, 200, Json.object(Map.of("base_url", base(ex) + "guest/"))); return;
            case "v3/app_version": appVersion(ex); return;
            case "v3/first_names": firstNames(ex); return;
            case "v3/plans": json(ex, 200, plans(null)); return;
            case "esl-list.xml": file(ex, data.resolve("lists/esl.xml"), "application/xml"); return;
            default:
        }
        if (path.startsWith("app-files/")) {
            appFile(ex, path.substring("app-files/".length()));
            return;
        }
        if (path.startsWith("pay/")) {
            paymentPage(ex, path.substring("pay/".length()));
            return;
        }
        if (path.matches("[A-Za-z0-9_-]+\\.jpg")) {
            file(ex, data.resolve("lessons/" + path.replace(".jpg", "") + "/image.png"), "image/png");
            return;
        }
        // StatSender sends push statistics with the X-API-key header, not a user's Bearer token
        if (path.equals("v3/notification_stat") && ex.getRequestHeaders().containsKey("X-API-key")) {
            log("notification stat: " + readBody(ex));
            json(ex, 200, "{\"status\":true}");
            return;
        }
        // everything below needs a signed-in user
        String phone = bearerPhone(ex);
        if (phone == null) {
            json(ex, 401, "{\"code\":\"Unauthorized\",\"description\":\"Sign in first.\"}");
            return;
        }
        Properties user = loadUser(phone);
        String body = "POST".equals(method) ? readBody(ex) : "";
        switch (path) {
            case "v3/cdn_list":
                json(ex, 200, Json.object(Map.of("image", base(ex), "voice", base(ex) + "v3/esl-lesson/")));
                return;
            case "v3/profile":
                if ("POST".equals(method)) updateProfile(ex, phone, user, body); else profile(ex, user);
                return;
            case "v3/device_token": deviceToken(ex, phone, user, body); return;
            case "v3/trial":
                // no trial is offered here: premium comes only from a recorded purchase
                json(ex, 200, "POST".equals(method) ? "{\"code\":\"unavailable\"}" : "{\"status\":false}");
                return;
            case "v3/rate": rate(ex, phone, user, body); return;
            case "v3/discount_code": discountCode(ex, body); return;
            case "v3/plans/discount": json(ex, 200, plans(Json.parse(body).get("code"))); return;
            case "v3/payment": createPayment(ex, phone, body); return;
            case "v3/bazaar/consume": consume(ex, phone, user, body); return;
            default:
        }
        Matcher m = Pattern.compile("v3/lesson-list/([A-Za-z0-9_-]+)\\.xml").matcher(path);
        if (m.matches()) {
            file(ex, data.resolve("lists/" + m.group(1) + ".xml"), "application/xml");
            return;
        }
        m = Pattern.compile("v3/(esl-lesson|esl-translate|esl-metadata)/([A-Za-z0-9_-]+)\\.(xml|m4a)").matcher(path);
        if (m.matches()) {
            lesson(ex, user, scopeOf(ex), m.group(1), m.group(2), m.group(3));
            return;
        }
        json(ex, 404, "{\"code\":\"NotFound\"}");
    }

    // ---- sign-in ----

    private void startPasswordless(HttpExchange ex) throws IOException {
        Map<String, String> body = Json.parse(readBody(ex));
        String phone = body.get("phone_number");
        if (phone == null || !phone.matches("\\+?[0-9]{6,15}")) {
            json(ex, 400, "{\"status\":false}");
            return;
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, new String[]{code, String.valueOf(now() + CODE_LIFETIME_SECONDS)});
        log("SMS to " + phone + ": your login code is " + code);
        json(ex, 200, "{\"status\":true}");
    }

    private void verifyPasswordless(HttpExchange ex) throws IOException {
        Map<String, String> body = Json.parse(readBody(ex));
        String phone = body.get("username");
        String[] sent = phone == null ? null : codes.get(phone);
        if (sent == null || Long.parseLong(sent[1]) < now() || !sent[0].equals(body.get("otp"))) {
            json(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Wrong phone number or code.\"}");
            return;
        }
        codes.remove(phone);
        Properties user = loadUser(phone);
        if (user.getProperty("encrypt_key") == null) {
            byte[] key = new byte[16];
            random.nextBytes(key);
            user.setProperty("encrypt_key", Base64.getEncoder().encodeToString(key));
            user.setProperty("created", String.valueOf(now()));
            log("new user " + phone);
        }
        user.setProperty("refresh_token", randomToken());
        user.setProperty("client_id", String.valueOf(body.get("client_id")));
        saveUser(phone, user);
        Map<String, Object> reply = tokenReply(ex, phone, user);
        reply.put("refresh_token", user.getProperty("refresh_token"));
        reply.put("encrypt_key", user.getProperty("encrypt_key"));
        json(ex, 200, Json.object(reply));
    }

    private void refreshToken(HttpExchange ex) throws IOException {
        Map<String, String> body = Json.parse(readBody(ex));
        String phone = body.get("username");
        Properties user = phone == null ? null : existingUser(phone);
        String refresh = body.get("refresh_token");
        if (user == null || refresh == null || !refresh.equals(user.getProperty("refresh_token"))) {
            json(ex, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        json(ex, 200, Json.object(tokenReply(ex, phone, user)));
    }

    /**
     * access_token, scope and expires_in. The premium scope is in it only while a recorded
     * purchase lasts, and then the token ends no later than the purchase.
     */
    private Map<String, Object> tokenReply(HttpExchange ex, String phone, Properties user) {
        long now = now();
        long paidUntil = paidUntil(user);
        String scope = BASE_SCOPE;
        long expiresIn = TOKEN_LIFETIME_SECONDS;
        if (paidUntil > now) {
            scope = BASE_SCOPE + " " + PREMIUM_SCOPE;
            expiresIn = Math.min(expiresIn, paidUntil - now);
        }
        String token = jwt.sign(base(ex), "sms|" + phone, user.getProperty("client_id", ""), now, now + expiresIn, scope);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("access_token", token);
        reply.put("scope", scope);
        reply.put("expires_in", expiresIn);
        reply.put("token_type", "Bearer");
        return reply;
    }

    private String bearerPhone(HttpExchange ex) {
        Map<String, String> claims = claims(ex);
        if (claims == null || claims.get("sub") == null || !claims.get("sub").startsWith("sms|")) {
            return null;
        }
        String phone = claims.get("sub").substring(4);
        return existingUser(phone) == null ? null : phone;
    }

    private String scopeOf(HttpExchange ex) {
        Map<String, String> claims = claims(ex);
        return claims == null ? "" : String.valueOf(claims.get("scope"));
    }

    private Map<String, String> claims(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        return jwt.verify(header.substring(7).trim(), now());
    }

    // ---- profile and account ----

    private static final String[] PROFILE_KEYS = {"first_name", "last_name", "gender", "birthday", "job", "purpose", "level", "topics", "avatar"};

    private void profile(HttpExchange ex, Properties user) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        for (String key : PROFILE_KEYS) {
            reply.put(key, user.getProperty("profile." + key, ""));
        }
        long paidUntil = paidUntil(user);
        boolean paid = paidUntil > now();
        reply.put("plan", paid ? "paid" : "free");
        reply.put("remaining_days_expire", paid ? (paidUntil - now()) / (double) DAY_SECONDS : 0);
        List<String> purchases = new ArrayList<>();
        int count = Integer.parseInt(user.getProperty("purchase.count", "0"));
        for (int i = 0; i < count; i++) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("amount", user.getProperty("purchase." + i + ".amount"));
            item.put("date", user.getProperty("purchase." + i + ".date"));
            item.put("date_epoch", Long.parseLong(user.getProperty("purchase." + i + ".date_epoch")));
            item.put("zarinpal_authority", user.getProperty("purchase." + i + ".authority"));
            purchases.add(Json.object(item));
        }
        reply.put("purchase_list", Json.array(purchases));
        json(ex, 200, Json.object(reply));
    }

    private void updateProfile(HttpExchange ex, String phone, Properties user, String body) throws IOException {
        Map<String, String> values = Json.parse(body);
        for (String key : PROFILE_KEYS) {
            if (values.containsKey(key)) {
                user.setProperty("profile." + key, values.get(key) == null ? "" : values.get(key));
            }
        }
        saveUser(phone, user);
        json(ex, 200, "{\"status\":true}");
    }

    private void deviceToken(HttpExchange ex, String phone, Properties user, String body) throws IOException {
        Map<String, String> values = Json.parse(body);
        user.setProperty("device.fcm_token", String.valueOf(values.get("fcm_token")));
        user.setProperty("device.device_id", String.valueOf(values.get("device_id")));
        saveUser(phone, user);
        json(ex, 200, Json.object(Map.of("status", true, "id", Integer.toHexString((phone + values.get("device_id")).hashCode()))));
    }

    private void rate(HttpExchange ex, String phone, Properties user, String body) throws IOException {
        Map<String, String> values = Json.parse(body);
        String lesson = values.get("lesson");
        if (lesson == null || !lesson.matches("[A-Za-z0-9_-]+")) {
            json(ex, 400, "{\"status\":false}");
            return;
        }
        user.setProperty("rate." + lesson, String.valueOf(values.get("rate")));
        saveUser(phone, user);
        json(ex, 200, "{\"status\":true}");
    }

    private void appVersion(HttpExchange ex) throws IOException {
        Properties version = properties(data.resolve("config/version.properties"));
        String query = ex.getRequestURI().getQuery();
        long current = 0;
        if (query != null && query.startsWith("version_code=")) {
            try {
                current = Long.parseLong(query.substring("version_code=".length()));
            } catch (NumberFormatException ignored) {
            }
        }
        long latest = Long.parseLong(version.getProperty("latest_version_code", "0"));
        long forceBelow = Long.parseLong(version.getProperty("force_below_version_code", "0"));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("update", current < latest);
        reply.put("apk_link", version.getProperty("apk_link", ""));
        reply.put("apk_link_2", version.getProperty("apk_link_2", ""));
        reply.put("url", version.getProperty("url", ""));
        reply.put("is_force", current < forceBelow);
        json(ex, 200, Json.object(reply));
    }

    private void firstNames(HttpExchange ex) throws IOException {
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve("config/first_names.txt"), StandardCharsets.UTF_8)) {
            if (!line.isBlank()) names.add(Json.quote(line.trim()));
        }
        json(ex, 200, Json.array(names).toString());
    }

    // ---- plans, payments, purchases ----

    /**
     * Plans from plans/plans.tsv (sku, name, name_per, price, months); with a discount code from
     * plans/discounts.properties the prices are lowered by its percentage, and an unknown code
     * gives no plans.
     */
    private String plans(String code) throws IOException {
        int percent = 0;
        if (code != null) {
            String value = properties(data.resolve("plans/discounts.properties")).getProperty(code.trim().toUpperCase());
            if (value == null) {
                return "{\"plans\":[]}";
            }
            percent = Integer.parseInt(value.trim());
        }
        List<String> items = new ArrayList<>();
        for (String[] plan : planRows()) {
            long original = Long.parseLong(plan[3]);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("sku", plan[0]);
            item.put("name", plan[1]);
            item.put("name_per", plan[2]);
            item.put("price", String.valueOf(original * (100 - percent) / 100));
            item.put("original_price", String.valueOf(original));
            item.put("discount_percentage", String.valueOf(percent));
            item.put("months", Integer.parseInt(plan[4]));
            items.add(Json.object(item));
        }
        return "{\"plans\":" + Json.array(items) + "}";
    }

    private List<String[]> planRows() throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve("plans/plans.tsv"), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
        }
        return rows;
    }

    private void discountCode(HttpExchange ex, String body) throws IOException {
        String code = Json.parse(body).get("code");
        String value = code == null ? null : properties(data.resolve("plans/discounts.properties")).getProperty(code.trim().toUpperCase());
        json(ex, 200, value == null ? "{\"status\":\"None\"}" : Json.object(Map.of("status", "Valid", "discount_percentage", value.trim())));
    }

    private void createPayment(HttpExchange ex, String phone, String body) throws IOException {
        Map<String, String> values = Json.parse(body);
        String price = String.valueOf(values.get("price"));
        int months = 0;
        for (String[] plan : planRows()) {
            if (plan[3].equals(price) || plan[0].equals(values.get("sku"))) months = Integer.parseInt(plan[4]);
        }
        if (months == 0) {
            // a discounted price: the plan that one of the codes lowers to it
            Properties discounts = properties(data.resolve("plans/discounts.properties"));
            for (String code : discounts.stringPropertyNames()) {
                int percent = Integer.parseInt(discounts.getProperty(code).trim());
                for (String[] plan : planRows()) {
                    if (String.valueOf(Long.parseLong(plan[3]) * (100 - percent) / 100).equals(price)) months = Integer.parseInt(plan[4]);
                }
            }
        }
        if (months == 0) {
            json(ex, 400, "{\"code\":\"UnknownPrice\"}");
            return;
        }
        String id = randomToken().substring(0, 20);
        payments.put(id, new String[]{phone, price, String.valueOf(months)});
        log("payment " + id + " for " + phone + ": " + price + " (" + months + " months)");
        json(ex, 200, Json.object(Map.of("payment_url", base(ex) + "pay/" + id, "authority", id)));
    }

    /**
     * The payment gateway page. It answers unpaid unless a test has set a paid result; a paid
     * payment is recorded once as the user's purchase.
     */
    private void paymentPage(HttpExchange ex, String id) throws IOException {
        String[] payment = payments.get(id);
        if (payment == null) {
            send(ex, 404, "text/html; charset=utf-8", "<html><body><p>Unknown payment.</p></body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean paid = paidResult;
        if (paid && payments.remove(id) != null) {
            recordPurchase(payment[0], payment[1], Integer.parseInt(payment[2]), id);
        }
        String link = "com.garvodex.garvodex://?stat=" + paid + "&ref=gateway";
        String page = "<html><body><p>" + (paid ? "Payment completed." : "Payment not completed.")
                + "</p><p><a href=\"" + link + "\">Back to the app</a></p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The store purchase check (Bazaar): "Failed" unless a test has set a paid result.
     */
    private void consume(HttpExchange ex, String phone, Properties user, String body) throws IOException {
        Map<String, String> values = Json.parse(body);
        String token = values.get("purchase_token");
        String sku = values.get("sku");
        String[] plan = null;
        for (String[] row : planRows()) {
            if (row[0].equals(sku)) plan = row;
        }
        if (!paidResult || plan == null || token == null || user.getProperty("consumed." + token) != null) {
            json(ex, 200, "{\"code\":\"Failed\"}");
            return;
        }
        user.setProperty("consumed." + token, sku);
        saveUser(phone, user);
        recordPurchase(phone, plan[3], Integer.parseInt(plan[4]), token);
        json(ex, 200, "{\"code\":\"Success\"}");
    }

    private synchronized void recordPurchase(String phone, String amount, int months, String authority) {
        Properties user = loadUser(phone);
        long now = now();
        long from = Math.max(now, paidUntil(user));
        int i = Integer.parseInt(user.getProperty("purchase.count", "0"));
        user.setProperty("purchase." + i + ".amount", amount);
        user.setProperty("purchase." + i + ".date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(now * 1000)));
        user.setProperty("purchase." + i + ".date_epoch", String.valueOf(now));
        user.setProperty("purchase." + i + ".authority", authority);
        user.setProperty("purchase." + i + ".until", String.valueOf(from + months * 30L * DAY_SECONDS));
        user.setProperty("purchase.count", String.valueOf(i + 1));
        saveUser(phone, user);
        log("purchase recorded for " + phone + ": " + amount + ", " + months + " months");
    }

    private static long paidUntil(Properties user) {
        long until = 0;
        int count = Integer.parseInt(user.getProperty("purchase.count", "0"));
        for (int i = 0; i < count; i++) {
            until = Math.max(until, Long.parseLong(user.getProperty("purchase." + i + ".until", "0")));
        }
        return until;
    }

    // ---- lessons and files ----

    /** Lesson number → Type, from the lesson list. */
    private Map<String, String> lessonTypes() throws Exception {
        Map<String, String> types = new HashMap<>();
        NodeList lessons = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(data.resolve("lists/esl.xml").toFile()).getElementsByTagName("Lesson");
        for (int i = 0; i < lessons.getLength(); i++) {
            Element lesson = (Element) lessons.item(i);
            types.put(text(lesson, "Number"), text(lesson, "Type"));
        }
        return types;
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    /**
     * A lesson file for a signed-in user: XML encrypted with the user's key (AES/CBC, key and IV
     * both the decoded encrypt_key), audio as it is. A premium lesson without the scope gets the
     * encrypted {code:"Unauthorized"} reply, or 403 for audio.
     */
    private void lesson(HttpExchange ex, Properties user, String scope, String kind, String number, String ext) throws Exception {
        String type = lessonTypes().get(number);
        if (type == null) {
            json(ex, 404, "{\"code\":\"NotFound\"}");
            return;
        }
        boolean free = "free".equalsIgnoreCase(type);
        String needed = kind.equals("esl-translate") ? "read:esl-translate" : "read:esl-lesson";
        boolean allowed = free || Arrays.asList(scope.split(" ")).contains(needed);
        if (ext.equals("m4a")) {
            if (!kind.equals("esl-lesson") || !allowed) {
                json(ex, 403, "{\"code\":\"Unauthorized\"}");
                return;
            }
            audio(ex, number);
            return;
        }
        byte[] plain = allowed
                ? Files.readAllBytes(lessonFile(kind, number))
                : "{\"code\":\"Unauthorized\",\"description\":\"This lesson needs a subscription.\"}".getBytes(StandardCharsets.UTF_8);
        byte[] key = Base64.getDecoder().decode(user.getProperty("encrypt_key"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        send(ex, 200, "application/octet-stream", cipher.doFinal(plain));
    }

    private Path lessonFile(String kind, String number) {
        String name = kind.equals("esl-translate") ? "translate.xml" : kind.equals("esl-metadata") ? "metadata.xml" : "lesson.xml";
        return data.resolve("lessons/" + number + "/" + name);
    }

    /**
     * The guest base: plain lesson files of the free lessons, the lesson list, images and feeds.
     */
    private void guest(HttpExchange ex, String path) throws Exception {
        if (path.equals("esl-list.xml")) {
            file(ex, data.resolve("lists/esl.xml"), "application/xml");
            return;
        }
        if (path.startsWith("app-files/")) {
            appFile(ex, path.substring("app-files/".length()));
            return;
        }
        String kind = "esl-lesson";
        if (path.startsWith("esl-metadata/")) {
            kind = "esl-metadata";
            path = path.substring("esl-metadata/".length());
        }
        Matcher m = LESSON_FILE.matcher(path);
        if (!m.matches()) {
            json(ex, 404, "{\"code\":\"NotFound\"}");
            return;
        }
        if (m.group(1) != null) kind = "esl-translate";
        String number = m.group(2);
        if (m.group(3).equals("jpg")) {
            file(ex, data.resolve("lessons/" + number + "/image.png"), "image/png");
            return;
        }
        String type = lessonTypes().get(number);
        if (type == null) {
            json(ex, 404, "{\"code\":\"NotFound\"}");
        } else if (!"free".equalsIgnoreCase(type)) {
            json(ex, m.group(3).equals("m4a") ? 403 : 200, "{\"code\":\"Unauthorized\",\"description\":\"This lesson needs a subscription.\"}");
        } else if (m.group(3).equals("m4a")) {
            audio(ex, number);
        } else {
            file(ex, lessonFile(kind, number), "application/xml");
        }
    }

    /**
     * Lesson audio, resumable with a "Range: bytes=N-" request as DownloadTask sends it.
     */
    private void audio(HttpExchange ex, String number) throws IOException {
        Path file = data.resolve("lessons/" + number + "/audio.wav");
        if (!Files.exists(file)) {
            json(ex, 404, "{\"code\":\"NotFound\"}");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        ex.getResponseHeaders().set("ETag", "\"" + number + "-" + bytes.length + "\"");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= bytes.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            send(ex, 206, "audio/wav", Arrays.copyOfRange(bytes, from, bytes.length));
            return;
        }
        send(ex, 200, "audio/wav", bytes);
    }

    private void appFile(HttpExchange ex, String name) throws IOException {
        if (!name.matches("[A-Za-z0-9_.-]+") || name.startsWith(".")) {
            json(ex, 404, "{\"code\":\"NotFound\"}");
            return;
        }
        file(ex, data.resolve("app-files/" + name), "application/xml");
    }

    private void file(HttpExchange ex, Path file, String type) throws IOException {
        if (!Files.isRegularFile(file)) {
            json(ex, 404, "{\"code\":\"NotFound\"}");
            return;
        }
        send(ex, 200, type, Files.readAllBytes(file));
    }

    // ---- users ----

    private Path userFile(String phone) {
        return state.resolve("users/" + phone.replaceAll("[^0-9+]", "_") + ".properties");
    }

    private synchronized Properties loadUser(String phone) {
        Properties user = existingUser(phone);
        return user == null ? new Properties() : user;
    }

    private synchronized Properties existingUser(String phone) {
        Path file = userFile(phone);
        if (!Files.exists(file)) {
            return null;
        }
        return properties(file);
    }

    private synchronized void saveUser(String phone, Properties user) {
        try (Writer out = Files.newBufferedWriter(userFile(phone), StandardCharsets.UTF_8)) {
            user.store(out, "user " + phone);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Properties properties(Path file) {
        Properties props = new Properties();
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return props;
    }

    // ---- helpers ----

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null ? "127.0.0.1:" + PORT : host) + "/";
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
