/*
 * Stand-in for the app's content server: the publisher back end that RemoteConfig "BaseUrl"
 * (res/xml/remote_config_defaults.xml) and the URLs inside the served config point at. It serves the
 * publication list, config + sections, section contents, single stories, search, stations, weather,
 * alerts, the Android Auto feed, CCPA detector/data, sign-in (login, identity page, authorization)
 * and media files. Every answer is built per request from the data set in <data dir> (tsv/properties
 * files and media/); a request it cannot answer gets an HTTP error.
 *
 * Run:  java stubs/server/ContentServer.java [port] [data dir]      (defaults 8765, stubs/server/data)
 * http on 127.0.0.1:<port>, https on 127.0.0.1:<port+1> with the self-signed certificate
 * <data dir>/server.p12 (public part in <data dir>/server.crt, for clients to trust).
 * Plain JDK 17, no dependencies.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer {

    static Path data;
    static String base, sbase;            // http and https base URLs, ending in "/"
    static final String FEED_USER = "demo_user", FEED_PASSWORD = "YOUR_PASSWORD";   // publist Basic auth

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        base = "http://127.0.0.1:" + port + "/";
        sbase = "https://127.0.0.1:" + (port + 1) + "/";
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, port), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, port + 1), 50);
        char[] pw = "stubpass".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(data.resolve("server.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", ContentServer::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("ContentServer: " + base + " and " + sbase + " data " + data.toAbsolutePath());
    }

    // ---------------------------------------------------------------- routing

    static class Http extends RuntimeException {
        final int code;
        Http(int code, String msg) { super(msg); this.code = code; }
    }

    static Http fail(int code, String msg) { return new Http(code, msg); }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            String m = ex.getRequestMethod();
            boolean post = m.equals("POST"), tls = ex instanceof HttpsExchange;
            String body = post ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
            if (!post && !m.equals("GET") && !m.equals("HEAD")) throw fail(405, "method not allowed");
            if (p.length > 2) throw fail(404, "not found");
            String a1 = p.length > 1 ? p[1] : null;
            switch (p[0]) {
                case "publist" -> { get(post); json(ex, publist(ex, need(a1))); }
                case "sections" -> { get(post); json(ex, sections(need(a1))); }
                case "content" -> { get(post); json(ex, contentOf(need(a1))); }
                case "story" -> { get(post); json(ex, story(need(a1))); }
                case "search" -> { get(post); json(ex, search(q.get("q"))); }
                case "stations" -> { get(post); json(ex, stations()); }
                case "weather" -> { get(post); json(ex, weather(q.get("location"))); }
                case "weatherpage" -> { get(post); html(ex, 200, weatherPage(q.get("location"))); }
                case "alerts" -> { get(post); json(ex, alerts()); }
                case "auto" -> { get(post); json(ex, auto(need(a1), q.get("auth"))); }
                case "ccpa" -> json(ex, ccpa(need(a1), post, body, q, ex));
                case "login" -> { tlsOnly(tls); json(ex, login(post, form(body))); }
                case "authenticate" -> { tlsOnly(tls); authenticate(ex, post, post ? form(body) : q); }
                case "authorize" -> json(ex, authorize(post, ex.getRequestHeaders().getFirst("Content-Type"), body));
                case "isay" -> isay(ex, post, form(body));
                case "article" -> { get(post); html(ex, 200, article(need(a1))); }
                case "page" -> { get(post); html(ex, 200, page(need(a1))); }
                case "captions" -> { get(post); send(ex, 200, "application/ttml+xml", captions(need(a1)).getBytes(StandardCharsets.UTF_8)); }
                case "media" -> { get(post); media(ex, need(a1)); }
                default -> throw fail(404, "not found");
            }
        } catch (Http e) {
            int code = e.code;
            if (code == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"content\"");
            send(ex, code, "text/plain; charset=utf-8", (code + " " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", ("500 " + e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
    }

    static void get(boolean post) { if (post) throw fail(405, "method not allowed"); }

    static void tlsOnly(boolean tls) { if (!tls) throw fail(403, "https only"); }

    static String need(String s) {
        if (s == null || s.isEmpty()) throw fail(404, "not found");
        return s;
    }

    // ---------------------------------------------------------------- feeds

    static Object publist(HttpExchange ex, String group) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String want = "Basic " + Base64.getEncoder().encodeToString((FEED_USER + ":" + FEED_PASSWORD).getBytes());
        if (auth == null || !auth.trim().equals(want)) throw fail(401, "unauthorized");
        List<Object> pubs = new ArrayList<>();
        for (Map<String, String> r : tsv("publications.tsv"))
            if (r.get("group").equals(group))
                pubs.add(obj("id", num(r.get("id")), "name", r.get("name"), "pub_city", r.get("pub_city"),
                        "pub_state", r.get("pub_state"), "latitude", new Raw(r.get("latitude")),
                        "longitude", new Raw(r.get("longitude")), "splash_screen", med(r.get("splash_screen")),
                        "logo", med(r.get("logo")), "company_icon", med(r.get("company_icon"))));
        if (pubs.isEmpty()) throw fail(404, "unknown group " + group);
        return obj("response", obj("publications", pubs));
    }

    static Map<String, String> pub(String id) throws IOException {
        return tsv("publications.tsv").stream().filter(r -> r.get("id").equals(id)).findFirst()
                .orElseThrow(() -> fail(404, "unknown publication " + id));
    }

    /** Sections of a publication: rows whose pub column is the id or "*". */
    static List<Map<String, String>> sectionRows(String pubId) throws IOException {
        return tsv("sections.tsv").stream().filter(r -> r.get("pub").equals("*") || r.get("pub").equals(pubId))
                .collect(Collectors.toList());
    }

    static Map<String, String> sectionRow(String id) throws IOException {
        return tsv("sections.tsv").stream().filter(r -> r.get("id").equals(id)).findFirst()
                .orElseThrow(() -> fail(404, "unknown section " + id));
    }

    static Object sections(String pubId) throws IOException {
        Map<String, String> pub = pub(pubId);
        Map<String, Object> config = new LinkedHashMap<>();
        Properties props = new Properties();
        try (Reader r = Files.newBufferedReader(data.resolve("config.properties"))) { props.load(r); }
        for (String k : new TreeSet<>(props.stringPropertyNames())) {
            String v = fill(props.getProperty(k)).replace("{pub}", pubId);
            config.put(k, v.matches("true|false|-?\\d+|[{\\[].*") ? new Raw(v) : v);
        }
        config.put("paper_name", pub.get("name"));
        List<Object> cats = new ArrayList<>();
        for (Map<String, String> r : sectionRows(pubId)) {
            if (r.get("kind").equals("timeline")) config.put("timeline", category(r));
            else cats.add(category(r));
        }
        return obj("response", obj("config", config, "categories", cats));
    }

    /** One category as JsonParser.readSectionJson needs it: all required keys, some as numeric strings. */
    static Map<String, Object> category(Map<String, String> r) {
        String id = r.get("id");
        return obj("id", num(id), "orderflag", num(r.get("orderflag")), "parent_id", r.get("parent_id"),
                "my_mf", r.get("my_mf"), "use_feature_story", r.get("use_feature_story"),
                "prod_code", r.get("prod_code"), "name", r.get("name"), "label", r.get("label"),
                "ipad_label", r.get("label"), "banner_ad_code", "", "banner_ad_width", "320",
                "banner_ad_height", "50", "atype", r.get("atype"), "parser_type", r.get("parser_type"),
                "uri", fill(r.get("uri")).replace("{id}", id), "device", r.get("device"),
                "ipad_catorder", num(r.get("orderflag")), "ipadtemplate", "",
                "inline_ad_frequency", r.get("inline_ad_frequency"), "icon_uri", med(r.get("icon")),
                "extra", "");
    }

    static Object contentOf(String sectionId) throws IOException {
        Map<String, String> sec = sectionRow(sectionId);
        if (!sec.get("uri").startsWith("{base}content/")) throw fail(404, "section " + sectionId + " has no content feed");
        List<Object> items = new ArrayList<>();
        for (Map<String, String> s : tsv("stories.tsv")) {
            Map<String, String> of = sectionRow(s.get("section"));
            if (s.get("section").equals(sectionId) || of.get("parent_id").equals(sectionId)) items.add(item(s, sectionId));
        }
        return contentReply(items);
    }

    static Object story(String id) throws IOException {
        Map<String, String> s = storyRow(id);
        return contentReply(List.of(item(s, s.get("section"))));
    }

    static Map<String, String> storyRow(String id) throws IOException {
        return tsv("stories.tsv").stream().filter(s -> s.get("id").equals(id)).findFirst()
                .orElseThrow(() -> fail(404, "unknown story " + id));
    }

    static Object search(String text) throws IOException {
        if (text == null || text.isBlank()) throw fail(400, "missing q");
        String t = text.toLowerCase();
        List<Object> items = new ArrayList<>();
        for (Map<String, String> s : tsv("stories.tsv"))
            if ((s.get("title") + " " + s.get("description") + " " + s.get("content")).toLowerCase().contains(t))
                items.add(item(s, s.get("section")));
        return contentReply(items);
    }

    /** "response" must be the first key and "content" the first key inside it (streaming parser). */
    static Object contentReply(List<Object> items) {
        return obj("response", obj("content", items));
    }

    /**
     * One content item as JsonParser.parseContentItem reads it, as listed in section feedId: a parent
     * section's feed also lists its sub-sections' items, with category_id = the parent and
     * sub_category_id = the item's own section (the app keys stored items by id + category_id).
     */
    static Map<String, Object> item(Map<String, String> s, String feedId) throws IOException {
        String id = s.get("id"), type = s.get("type"), article = base + "article/" + id, own = s.get("section");
        Map<String, String> sec = sectionRow(feedId);
        List<Object> media = new ArrayList<>();
        for (String m : s.get("media").split("\\|")) {
            if (m.isBlank()) continue;
            String[] f = (m + ";;;;").split(";", -1);
            media.add(obj("type", f[0], "media", med(f[1]), "thumbnail", med(f[2]), "caption", f[3],
                    "duration", f[4], "share_url", article, "dfxp", f[0].equals("video") ? base + "captions/" + id : ""));
        }
        boolean file = (type.equals("3") || type.equals("5")) && !media.isEmpty();
        Object first = media.isEmpty() ? null : ((Map<?, ?>) media.get(0)).get("media");
        return obj("uri", file ? first : article, "assetid", "asset-" + id, "icon_uri", med(s.get("icon")),
                "title", s.get("title"), "id", num(id), "daiApiKey", "", "daiAssetKey", "",
                "category_id", num(feedId), "parent_id", num(sec.get("parent_id")),
                "sub_category_id", own.equals(feedId) ? num("0") : num(own),
                "description", s.get("description"), "share_url", article,
                "dfxp", type.equals("5") ? base + "captions/" + id : "", "type", type, "subtype", s.get("subtype"),
                "content", s.get("content"), "pub_date", date(s.get("date")), "priority", num(s.get("priority")),
                "sticky", num(s.get("sticky")), "media", media, "paid", num(s.get("paid")),
                "caption", media.isEmpty() ? "" : ((Map<?, ?>) media.get(0)).get("caption"),
                "author", s.get("author"), "comments_url", "");
    }

    /** "-5" = five hours ago (server local time), else a literal "yyyy-MM-dd HH:mm:ss". */
    static String date(String d) {
        if (!d.startsWith("-")) return d;
        return LocalDateTime.now().minusHours(Long.parseLong(d.substring(1))).withNano(0)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static Object stations() throws IOException {
        Set<String> genres = new LinkedHashSet<>(), locations = new LinkedHashSet<>();
        List<Object> live = new ArrayList<>();
        for (Map<String, String> r : tsv("stations.tsv")) {
            List<String> g = Arrays.asList(r.get("genres").split(","));
            genres.addAll(g);
            locations.add(r.get("location"));
            live.add(obj("handleId", r.get("handleId"), "whizId", r.get("whizId"), "stationName", r.get("stationName"),
                    "displayName", r.get("displayName"), "description", r.get("description"), "phone", r.get("phone"),
                    "iconUrl", med(r.get("icon")), "location", r.get("location"), "streamUrl", med(r.get("stream")),
                    "streamUrlAndroid", med(r.get("stream")), "genres", g,
                    "triton", obj("tapId", r.get("tapId"), "stream", r.get("callLetter") + "AAC", "callLetter", r.get("callLetter"))));
        }
        return obj("genres", genres, "locations", locations, "livestreams", live);
    }

    /** Location: empty = first row; "lat,lon" = nearest row; else city or zip. */
    static Map<String, String> place(String loc) throws IOException {
        List<Map<String, String>> rows = tsv("weather.tsv");
        if (loc == null || loc.isBlank()) return rows.get(0);
        Matcher ll = Pattern.compile("\\s*(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)\\s*").matcher(loc);
        if (ll.matches()) {
            double la = Double.parseDouble(ll.group(1)), lo = Double.parseDouble(ll.group(2));
            return rows.stream().min(Comparator.comparingDouble(r -> Math.hypot(
                    Double.parseDouble(r.get("lat")) - la, Double.parseDouble(r.get("lon")) - lo))).get();
        }
        String l = loc.trim().toLowerCase();
        return rows.stream().filter(r -> r.get("zip").equals(l) || r.get("city").toLowerCase().startsWith(l))
                .findFirst().orElseThrow(() -> fail(404, "unknown location " + loc));
    }

    static Object weather(String loc) throws IOException {
        Map<String, String> w = place(loc);
        int t = Integer.parseInt(w.get("temp")), lo = Integer.parseInt(w.get("low")), hi = Integer.parseInt(w.get("high"));
        String icon = base + "media/weather.png";
        LocalDateTime now = LocalDateTime.now();
        List<Object> hours = new ArrayList<>(), days = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            LocalDateTime h = now.plusHours(i).withMinute(0);
            hours.add(obj("Time", h.format(DateTimeFormatter.ofPattern("HH:mm")),
                    "Hour_Display", h.format(DateTimeFormatter.ofPattern("h a")), "Temperature", "" + (t + (int) Math.round(4 * Math.sin(i / 2.0))),
                    "WeatherIconURL", icon, "PrecipChance", "" + (i * 7 % 40), "WindSpeed", w.get("wind"),
                    "WindDirection", w.get("winddir"), "WeatherDescShort", w.get("desc")));
        }
        for (int i = 0; i < 7; i++)
            days.add(obj("Date", now.plusDays(i).format(DateTimeFormatter.ofPattern("EEE")), "TempMaxF", "" + (hi + i % 3),
                    "TempMinF", "" + (lo - i % 2), "WeatherIconURL", icon, "PrecipChance", "" + (i * 11 % 50)));
        return obj("SchemeUrl", base + "weatherpage?location=" + enc(w.get("zip")),
                "CurrentCondition", obj("City", w.get("city"), "Temperature", "" + t,
                        "observation_time", now.format(DateTimeFormatter.ofPattern("h:mm a")), "temp_C", "" + Math.round((t - 32) / 1.8),
                        "WeatherIconURL", icon, "LowTemperature", "" + lo, "HighTemperature", "" + hi,
                        "WeatherDescShort", w.get("desc"), "WindSpeedMiles", w.get("wind"), "WindDirection", w.get("winddir"),
                        "Humidity", w.get("humidity"), "RealFeelTemperature", w.get("realfeel"), "Pressure", w.get("pressure"),
                        "Sunrise", w.get("sunrise"), "Sunset", w.get("sunset"), "Moonrise", w.get("moonrise"),
                        "Moonset", w.get("moonset"), "MoonPhase", w.get("moonphase")),
                "StationForecast", obj("LastUpdatedTime", now.withMinute(0).format(DateTimeFormatter.ofPattern("h:mm a")),
                        "ForecastDetail", w.get("forecast"), "VideoForecastUrl", base + "media/clip1.mp4",
                        "VideoForecastThumbnailUrl", icon, "AnchorPhoto", base + "media/photo4.png", "AnchorName", w.get("anchor")),
                "Radar", obj("link", base + "page/radar"), "HourlyForecast", hours, "WeeklyForecast", days);
    }

    static String weatherPage(String loc) throws IOException {
        Map<String, String> w = place(loc);
        return "<h1>" + esc(w.get("city")) + "</h1><p>" + esc(w.get("temp")) + "&deg;F, " + esc(w.get("desc"))
                + "</p><p>" + esc(w.get("forecast")) + "</p>";
    }

    static Object alerts() throws IOException {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> r : tsv("alerts.tsv"))
            list.add(obj("action", fill(r.get("action")), "videoVastUrl", r.get("videoVastUrl"),
                    "alertBgColor", r.get("alertBgColor"), "alertTitle", r.get("alertTitle"),
                    "alertTitleColor", r.get("alertTitleColor"), "text", r.get("text"),
                    "textBgColor", r.get("textBgColor"), "textColor", r.get("textColor")));
        return list;
    }

    /** Android Auto feed: the publication's stations + one category per section holding audio items. */
    static Object auto(String pubId, String auth) throws IOException {
        pub(pubId);
        if (auth != null && !auth.matches("[01]")) throw fail(400, "auth must be 0 or 1");
        boolean authorised = "1".equals(auth);
        List<Object> live = new ArrayList<>(), cats = new ArrayList<>();
        for (Map<String, String> r : tsv("stations.tsv"))
            if (r.get("whizId").equals(pubId))
                live.add(obj("displayName", r.get("displayName"), "description", r.get("description"),
                        "streamUrlAndroid", med(r.get("stream")), "iconUrl", med(r.get("icon"))));
        List<Map<String, String>> stories = tsv("stories.tsv");
        for (Map<String, String> sec : sectionRows(pubId)) {
            List<Object> content = new ArrayList<>();
            for (Map<String, String> s : stories) {
                if (!s.get("section").equals(sec.get("id")) || !s.get("type").equals("3") || s.get("media").isBlank()) continue;
                if (s.get("paid").equals("1") && !authorised) continue;
                String[] f = (s.get("media").split("\\|")[0] + ";;").split(";", -1);
                content.add(obj("title", s.get("title"), "description", s.get("description"),
                        "multimedia", List.of(obj("media", med(f[1]), "thumbnail", med(f[2].isEmpty() ? s.get("icon") : f[2])))));
            }
            if (!content.isEmpty())
                cats.add(obj("label", sec.get("label"), "description", sec.get("name"), "iconUri", med(sec.get("icon")), "content", content));
        }
        return obj("livestreams", obj("title", "Live Radio", "livestreams", live), "audio", obj("categories", cats));
    }

    /** detect: {"in_ca":bool} for the caller's address (or ?ip=); data: POSTed JSON of a CCPA request. */
    static Object ccpa(String what, boolean post, String body, Map<String, String> q, HttpExchange ex) throws IOException {
        if (what.equals("detect")) {
            get(post);
            String ip = q.getOrDefault("ip", ex.getRemoteAddress().getAddress().getHostAddress());
            String state = tsv("regions.tsv").stream().filter(r -> ip.equals(r.get("address"))
                    || r.get("address").endsWith(".") && ip.startsWith(r.get("address")))
                    .map(r -> r.get("state")).findFirst().orElse("");
            return obj("in_ca", state.equals("CA"), "region", state);
        }
        if (!what.equals("data")) throw fail(404, "not found");
        if (!post) throw fail(405, "method not allowed");
        if (!body.trim().startsWith("{")) throw fail(400, "JSON object expected");
        // the ids (TokenFB, TokenUA, GAID, FAID, FIID) are left out by the app when it has none
        for (String k : new String[]{"App Name", "App Version", "PubID", "CAU"})
            if (!body.contains("\"" + k + "\"")) throw fail(400, "missing " + k);
        return obj("result", "1", "message", "request received");
    }

    // ---------------------------------------------------------------- sign-in

    static Map<String, String> user(String key, String value) throws IOException {
        return tsv("users.tsv").stream().filter(u -> u.get(key).equals(value)).findFirst().orElse(null);
    }

    /** The user's products, expire_date in epoch seconds computed from the days left. */
    static List<Object> products(Map<String, String> u) {
        List<Object> list = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;
        int n = 0;
        for (String p : u.get("products").split(",")) {
            String[] f = p.split(":");
            list.add(obj("id", "" + (++n), "subs_user_id", u.get("subs_user_id"), "product_code", f[0],
                    "expire_date", now + Long.parseLong(f[1]) * 86400));
        }
        return list;
    }

    /** Name + password login (LoginManager.login): 200 with result "1" and products, or result "0". */
    static Object login(boolean post, Map<String, String> f) throws IOException {
        if (!post) throw fail(405, "method not allowed");
        String name = f.get("username"), pass = f.get("password");
        if (name == null || pass == null) throw fail(400, "username and password required");
        Map<String, String> u = user("user", name);
        if (u == null || !u.get("password").equals(pass)) return obj("result", "0", "response", List.of());
        return obj("result", "1", "response", products(u));
    }

    /** Authorization / token refresh: form or JSON body with refresh_token. */
    static Object authorize(boolean post, String type, String body) throws IOException {
        if (!post) throw fail(405, "method not allowed");
        String token;
        if (type != null && type.contains("json")) {
            Matcher m = Pattern.compile("\"refresh_token\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
            token = m.find() ? m.group(1) : null;
        } else token = form(body).get("refresh_token");
        if (token == null || token.isEmpty()) throw fail(400, "refresh_token required");
        Map<String, String> u = user("refresh_token", token);
        if (u == null) throw fail(401, "unknown refresh token");
        return obj("result", 1, "access_token", "at-" + UUID.randomUUID(), "access_token_expires", "3600000",
                "refresh_token", token, "response", products(u));
    }

    /** Identity page for browser login: a form; a good sign-in redirects to callback_url with the tokens. */
    static void authenticate(HttpExchange ex, boolean post, Map<String, String> f) throws IOException {
        String cb = f.get("callback_url");
        if (cb == null || cb.isEmpty()) throw fail(400, "callback_url required");
        String error = "";
        if (post) {
            Map<String, String> u = user("user", f.getOrDefault("username", ""));
            if (u != null && u.get("password").equals(f.get("password"))) {
                ex.getResponseHeaders().set("Location", cb + (cb.contains("?") ? "&" : "?") + "access_token=at-"
                        + UUID.randomUUID() + "&refresh_token=" + enc(u.get("refresh_token")) + "&user=" + enc(u.get("user"))
                        + "&uid=" + enc(u.get("subs_user_id")));
                send(ex, 302, "text/plain", new byte[0]);
                return;
            }
            error = "<p class=\"error\">Wrong name or password</p>";
        }
        html(ex, post ? 401 : 200, "<h1>Sign in</h1>" + error + "<form method=\"post\" action=\"" + sbase + "authenticate\">"
                + "<input type=\"hidden\" name=\"callback_url\" value=\"" + esc(cb) + "\">"
                + "<input name=\"username\"><input name=\"password\" type=\"password\"><button>Sign in</button></form>");
    }

    // ---------------------------------------------------------------- pages and files

    /** iSay: GET = the web form (shown in a WebView), POST = a submission (form fields, message required). */
    static void isay(HttpExchange ex, boolean post, Map<String, String> f) throws IOException {
        if (!post) {
            html(ex, 200, "<h1>Share your news</h1><form method=\"post\" action=\"" + base + "isay\"><input name=\"name\">"
                    + "<input name=\"email\"><input name=\"phone\"><textarea name=\"message\"></textarea><button>Send</button></form>");
            return;
        }
        if (f.getOrDefault("message", "").isBlank()) throw fail(400, "message required");
        json(ex, obj("result", "1", "message", "Thank you, " + f.getOrDefault("name", "reader") + ". Your message was sent."));
    }

    static String article(String id) throws IOException {
        Map<String, String> s = storyRow(id);
        return "<h1>" + esc(s.get("title")) + "</h1><p class=\"byline\">" + esc(s.get("author")) + " - " + date(s.get("date"))
                + "</p>" + (s.get("icon").isEmpty() ? "" : "<img src=\"" + med(s.get("icon")) + "\">") + s.get("content");
    }

    static String page(String name) throws IOException {
        Properties pages = new Properties();
        try (Reader r = Files.newBufferedReader(data.resolve("pages.properties"))) { pages.load(r); }
        String text = pages.getProperty(name);
        if (text == null) throw fail(404, "unknown page " + name);
        return "<h1>" + esc(name.substring(0, 1).toUpperCase() + name.substring(1)) + "</h1><p>" + esc(fill(text)) + "</p>";
    }

    /** Captions (DFXP/TTML) of a video item: its title over the clip. */
    static String captions(String id) throws IOException {
        Map<String, String> s = storyRow(id);
        if (!s.get("type").equals("5")) throw fail(404, "no captions for " + id);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>"
                + "<p begin=\"00:00:00.000\" end=\"00:00:03.000\">" + esc(s.get("title")) + "</p></div></body></tt>\n";
    }

    static void media(HttpExchange ex, String name) throws IOException {
        Path f = data.resolve("media").resolve(name).normalize();
        if (!f.startsWith(data.resolve("media").normalize()) || !Files.isRegularFile(f)) throw fail(404, "no such file");
        byte[] all = Files.readAllBytes(f);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = Map.of("mp3", "audio/mpeg", "ogg", "audio/ogg", "wav", "audio/wav", "mp4", "video/mp4",
                "png", "image/png", "jpg", "image/jpeg").getOrDefault(ext, "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher r = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(Objects.toString(ex.getRequestHeaders().getFirst("Range"), ""));
        if (r.matches() && !(r.group(1).isEmpty() && r.group(2).isEmpty())) {
            int from = r.group(1).isEmpty() ? all.length - Integer.parseInt(r.group(2)) : Integer.parseInt(r.group(1));
            int to = r.group(1).isEmpty() || r.group(2).isEmpty() ? all.length - 1 : Math.min(Integer.parseInt(r.group(2)), all.length - 1);
            if (from < 0 || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
                throw fail(416, "range not satisfiable");
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
            send(ex, 206, type, Arrays.copyOfRange(all, from, to + 1));
        } else send(ex, 200, type, all);
    }

    // ---------------------------------------------------------------- helpers

    /** Reads a tab-separated file: first non-comment line is the header; '#' lines are comments. */
    static List<Map<String, String>> tsv(String name) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] head = null;
        for (String line : Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (head == null) { head = f; continue; }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < head.length; i++) row.put(head[i], i < f.length ? f[i] : "");
            rows.add(row);
        }
        return rows;
    }

    static String fill(String v) { return v.replace("{base}", base).replace("{https}", sbase); }

    /** A media column: empty stays empty, a bare file name is served from media/, else a URL template. */
    static String med(String v) {
        if (v == null || v.isEmpty()) return "";
        return v.contains("://") || v.contains("{") ? fill(v) : base + "media/" + v;
    }

    static Object num(String v) { return new Raw(String.valueOf(Long.parseLong(v.trim()))); }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    record Raw(String json) {}

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String js(Object o) {
        if (o == null) return "null";
        if (o instanceof Raw r) return r.json();
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(js(k) + ":" + js(v)));
            return j.toString();
        }
        if (o instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(v -> j.add(js(v)));
            return j.toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            switch (ch) {
                case '"' -> b.append("\\\"");
                case '\\' -> b.append("\\\\");
                case '\n' -> b.append("\\n");
                case '\r' -> b.append("\\r");
                case '\t' -> b.append("\\t");
                default -> b.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
        }
        return b.append('"').toString();
    }

    static void json(HttpExchange ex, Object o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", js(o).getBytes(StandardCharsets.UTF_8));
    }

    static void html(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", "" + body.length);
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        ex.close();
    }
}
