// Stands in for the platform's API server: the /v2/ REST endpoints. Answers come from data.json and from the state of
// this run (users, tokens, devices, profiles, favourites, history, subscriptions, promo keys, payments).
package ag.stub;

import static ag.stub.ApiServer.BASE;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

final class ApiRoutes {
    private static final Gson GSON = new Gson();
    private static final DateTimeFormatter AT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final SecureRandom RND = new SecureRandom();
    private static final String[] USER_KEYS = {"id", "username", "phone", "email", "first_name", "last_name", "parental_code",
            "timezone", "timezone_utcoffset", "is_guest"};
    private static final String[] DEVICE_KEYS = {"name", "device_type", "serial", "vendor", "model", "application_type", "version",
            "os_name", "os_version", "profile_id"};

    /** An error answer: {status_code, error_code, error:{message}}. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        JsonObject body() {
            return o("status_code", status, "error_code", code, "error", o("message", getMessage()));
        }
    }

    private static final class User {
        final long id;
        final JsonObject info;
        final String password, account;
        float balance;
        final List<JsonObject> subs = new ArrayList<>(), profiles = new ArrayList<>(), messages = new ArrayList<>(),
                favorites = new ArrayList<>(), cards = new ArrayList<>();
        final Map<String, JsonObject> history = new LinkedHashMap<>();
        final Set<String> promos = new HashSet<>();

        User(long id, JsonObject info, String password) {
            this.id = id;
            this.info = info;
            this.password = password;
            account = String.valueOf(5000 + id);
        }

        boolean guest() {
            return info.get("is_guest").getAsBoolean();
        }
    }

    /** A token: its user and, after auth/device, its device. */
    private static final class Session {
        final User u;
        final String device;

        Session(User u, String device) {
            this.u = u;
            this.device = device;
        }
    }

    private interface Handler {
        Object run(Request r);
    }

    private record Route(String method, String[] parts, Handler h) {
    }

    /** One API request: wildcard path parts, query, form or JSON body, and the session of its access_token. */
    private final class Request {
        final String[] a;
        final Map<String, String> q, f = new HashMap<>();
        JsonElement json = JsonNull.INSTANCE;
        final Session s;
        final boolean badToken;

        Request(String[] a, String query, String body, String contentType) {
            this.a = a;
            // unescaped UTF-8 in the request line arrives as one char per byte
            q = form(query != null && query.chars().anyMatch(c -> c > 0x7f) ? new String(query.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : query);
            if (!body.isEmpty()) {
                if ((contentType != null && contentType.contains("json")) || body.startsWith("{") || body.startsWith("[")) {
                    try {
                        json = JsonParser.parseString(body);
                    } catch (JsonParseException e) {
                        throw new Fail(400, "Bad_request", "Malformed JSON body");
                    }
                } else f.putAll(form(body));
            }
            String token = q.get("access_token");
            s = token == null ? null : tokens.get(token);
            badToken = token != null && s == null;
        }

        /** A parameter from the form, the JSON object body or the query, in that order. */
        String p(String k) {
            String v = f.get(k);
            if (v == null && json.isJsonObject()) v = str(json.getAsJsonObject(), k);
            return v != null ? v : q.get(k);
        }

        long l(String k) {
            try {
                return Long.parseLong(p(k));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        User u() {
            if (s == null) throw new Fail(401, "Unauthorized", "Требуется авторизация");
            return s.u;
        }

        User user() {
            return s == null ? null : s.u;
        }
    }

    private final JsonObject d;
    private final List<Route> routes = new ArrayList<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Session> tokens = new HashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>(), txs = new HashMap<>();
    private final Map<String, Long> stats = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final ZoneId zone = ZoneId.systemDefault();
    private long seq = 10000;
    private int appVersion;
    /** The provider's API proxy named in the network answer, or null (ApiServer.setProxy). */
    volatile String proxy;
    volatile String lastOtp;

    ApiRoutes() {
        try (Reader in = new InputStreamReader(ApiRoutes.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)) {
            d = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        all("users").forEach(this::addUser);
        routes();
    }

    synchronized JsonElement call(String method, String path, String query, String body, String contentType, int appVersion) {
        this.appVersion = appVersion;
        String[] seg = path.split("/");
        for (Route rt : routes) {
            if (!rt.method.equals(method) || rt.parts.length != seg.length) continue;
            List<String> a = new ArrayList<>();
            boolean ok = true;
            for (int i = 0; i < seg.length && ok; i++)
                if (rt.parts[i].equals("*")) a.add(decode(seg[i]));
                else ok = rt.parts[i].equals(seg[i]);
            if (ok) return t(rt.h.run(new Request(a.toArray(new String[0]), query, body, contentType)));
        }
        throw new Fail(404, "Not_found", "Unknown API path: " + method + " " + path);
    }

    /** The card form of a payment; once it is sent the payment ends unpaid, as this test server carries out no payments. */
    synchronized String payPage(String id, boolean sent) {
        JsonObject t = txs.get(id);
        if (t == null) return null;
        if (sent) {
            t.add("status", t("error"));
            t.add("status_description", t("Не оплачено"));
            return "<p>Платёж " + id + " не проведён: этот тестовый сервер платежи не проводит.</p><script>parent.postMessage('success', '*')</script>";
        }
        return "<p>Сумма: " + str(t, "amount") + " " + str(d.getAsJsonObject("currency"), "UTF_NAME")
                + "</p><form method=\"post\"><button>Оплатить</button></form>";
    }

    private void on(String route, Handler h) {
        String[] x = route.split(" ", 2);
        routes.add(new Route(x[0], x[1].split("/"), h));
    }

    private void routes() {
        // auth, users, devices
        on("POST auth/login", r -> {
            User u = users.values().stream().filter(x -> str(x.info, "username").equals(r.p("login"))).findFirst().orElse(null);
            if (u == null || !u.password.equals(r.p("password")))
                throw new Fail(401, "Invalid_credentials", "Неверный логин или пароль");
            return token(u, null);
        });
        on("POST auth/device", r -> {
            JsonObject dv = devices.get(String.valueOf(r.p("device_id")));
            if (dv == null) throw new Fail(401, "Device_not_found", "Устройство не найдено, войдите заново");
            dv.addProperty("login_at", at(now()));
            return token(users.get(dv.get("user_id").getAsLong()), str(dv, "id"));
        });
        on("POST otps", r -> otp(r.p("phone")));
        on("POST otps/*", r -> otp(r.p("identifier")));
        on("POST auth/otp", r -> otpLogin(r.p("phone"), r.p("token")));
        on("POST auth/otp/*", r -> otpLogin(r.p("identifier"), r.p("token")));
        on("POST users", r -> {
            String name = r.p("username"), phone = digits(r.p("phone"));
            if (name == null || name.isEmpty()) throw new Fail(400, "Username_required", "Не указано имя пользователя");
            if (users.values().stream().anyMatch(x -> name.equals(str(x.info, "username")) || (phone != null && phone.equals(str(x.info, "phone")))))
                throw new Fail(400, "User_exists", "Такой пользователь уже зарегистрирован");
            JsonObject src = d.getAsJsonObject("new_user").deepCopy();
            src.add("id", t(next()));
            src.add("username", t(name));
            src.add("phone", t(phone));
            src.add("password", t(r.p("password") == null ? "" : r.p("password")));
            src.add("is_guest", t("true".equals(r.p("is_guest"))));
            return userJson(addUser(src));
        });
        on("GET users/self/network", r -> {
            if (r.badToken) throw new Fail(401, "Invalid_token", "Сессия устарела");
            JsonObject n = d.getAsJsonObject("network").deepCopy();
            n.add("remote", t("127.0.0.1"));
            n.add("timestamp", t(now()));
            n.add("media_url", t(BASE + "media/"));
            n.add("static_url", t(BASE + "static/"));
            n.add("speedtest_url", t(BASE + "speedtest/5000000"));
            for (String doc : new String[]{"agreement", "privacy", "terms"}) n.add(doc, t(BASE + "docs/" + doc + ".html"));
            n.add("provider", provider());
            n.add("currency", d.get("currency"));
            return n;
        });
        on("GET users/self", r -> userJson(r.u()));
        on("PATCH users/self", r -> {
            User u = r.u();
            for (String k : new String[]{"timezone", "phone", "parental_code", "email", "first_name", "last_name"})
                if (r.p(k) != null) u.info.add(k, t(k.equals("phone") ? digits(r.p(k)) : r.p(k)));
            if (r.p("timezone_utcoffset") != null) u.info.add("timezone_utcoffset", t(r.l("timezone_utcoffset")));
            return userJson(u);
        });
        on("POST users/self/parental_code/send", r -> {
            User u = r.u();
            ApiServer.log("SMS to +" + str(u.info, "phone") + ": parental code " + str(u.info, "parental_code"));
            return o("result", "ok");
        });
        on("GET users/self/cards", r -> ja(r.u().cards));
        on("GET users/self/balance", r -> o("balance", r.u().balance));
        on("POST users/self/devices", r -> {
            User u = r.u();
            JsonObject dv = devices.values().stream().filter(x -> x.get("user_id").getAsLong() == u.id && str(x, "serial") != null
                    && str(x, "serial").equals(r.p("serial"))).findFirst().orElse(null);
            if (dv == null) {
                int max = d.get("max_devices").getAsInt();
                if (devices.values().stream().filter(x -> x.get("user_id").getAsLong() == u.id).count() >= max)
                    throw new Fail(400, "Devices_limit", "Подключено максимальное число устройств (" + max + "). Удалите одно из них.");
                String id = String.valueOf(next());
                dv = o("id", id, "user_id", u.id, "profile_id", str(u.profiles.get(0), "id"), "created_at", at(now()), "interfaces", new JsonArray());
                devices.put(id, dv);
            }
            for (String k : DEVICE_KEYS) if (r.p(k) != null) dv.add(k, t(r.p(k)));
            dv.add("settings", parseObject(r.p("settings")));
            dv.add("login_at", t(at(now())));
            return devJson(dv);
        });
        on("GET users/self/devices", r -> {
            User u = r.u();
            return ja(devices.values().stream().filter(x -> x.get("user_id").getAsLong() == u.id).map(this::devJson));
        });
        on("GET users/self/devices/*", r -> devJson(device(r)));
        on("PATCH users/self/devices/*", r -> {
            JsonObject dv = device(r);
            if (r.json.isJsonObject())
                for (Map.Entry<String, JsonElement> e : r.json.getAsJsonObject().entrySet()) dv.add(e.getKey(), e.getValue());
            for (String k : DEVICE_KEYS) if (r.f.get(k) != null) dv.add(k, t(r.f.get(k)));
            if (r.f.get("profile_id") != null) profile(r.u(), r.f.get("profile_id"));
            return devJson(dv);
        });
        on("DELETE users/self/devices/*", r -> {
            JsonObject dv = device(r);
            devices.remove(str(dv, "id"));
            tokens.values().removeIf(x -> str(dv, "id").equals(x.device));
            return devJson(dv);
        });
        on("GET users/self/maintenance/ping/hosts", r -> o("result", ja(st(d.get("ping_hosts")).map(h -> o("host", h)))));
        on("POST users/self/maintenance/ping", r -> {
            r.u();
            return o("result", "ok");
        });
        on("GET ab_tests/tests", r -> d.get("ab_tests"));
        on("GET platform/configuration", r -> d.get("configuration"));
        on("GET platform/app", r -> o("version", appVersion, "url", BASE + "static/app.apk"));

        // profiles
        on("GET profiles", r -> ja(all("profile_types").map(this::typeJson)));
        on("GET users/self/profiles", r -> ja(r.u().profiles.stream().map(this::profJson)));
        on("POST users/self/profiles", r -> {
            User u = r.u();
            JsonObject type = find("profile_types", r.p("profile_id"));
            if (type == null) throw new Fail(400, "Wrong_profile_type", "Неизвестный тип профиля");
            return profJson(addProfile(u, str(type, "name"), num(type, "id")));
        });
        on("POST users/self/profile", r -> {
            JsonObject p = profile(r.u(), r.p("id"));
            if (r.s.device != null && devices.containsKey(r.s.device)) devices.get(r.s.device).add("profile_id", p.get("id"));
            return profJson(p);
        });
        on("GET users/self/profiles/*", r -> profJson(profile(r.u(), r.a[0])));
        on("PATCH users/self/profiles/*", r -> {
            JsonObject p = profile(r.u(), r.a[0]);
            if (r.p("name") != null && !r.p("name").isBlank()) p.add("name", t(r.p("name")));
            if (r.p("icon") != null) p.add("icon", t(r.p("icon")));
            if (r.p("icon_base64") != null) {
                try {
                    Base64.getMimeDecoder().decode(r.p("icon_base64"));
                } catch (IllegalArgumentException e) {
                    throw new Fail(400, "Wrong_image", "Не удалось прочитать изображение");
                }
                p.add("icon", t(media("profiles/" + str(p, "id") + "-" + next())));
            }
            return profJson(p);
        });
        on("DELETE users/self/profiles/*", r -> {
            User u = r.u();
            JsonObject p = profile(u, r.a[0]);
            if (u.profiles.size() == 1) throw new Fail(400, "Last_profile", "Нельзя удалить единственный профиль");
            u.profiles.remove(p);
            devices.values().stream().filter(x -> p.get("id").equals(x.get("profile_id"))).forEach(x -> x.add("profile_id", u.profiles.get(0).get("id")));
            return profJson(p);
        });

        // channels and guide
        on("GET channels/categories", r -> ja(all("categories").map(c -> {
            int id = num(c, "id");
            JsonObject o = copy(c, "id", "name", "age");
            o.add("icon", t(BASE + "static/api/icon/category/" + id + "-w.png"));
            o.add("images", ja(Stream.of(o("itype", "blackback", "src", BASE + "static/api/icon/category/" + id + "-b.png"),
                    o("itype", "whiteback", "src", BASE + "static/api/icon/category/" + id + "-w.png"))));
            Stream<JsonObject> chs = st(c.get("channels")).map(i -> need("channels", i.getAsString()));
            if ("num".equals(r.p("channels_order"))) chs = chs.sorted(Comparator.comparingInt(x -> num(x, "num")));
            o.add("channels", ja(chs.map(x -> chJson(x, r.user()))));
            return o;
        })));
        on("GET users/self/channels", r -> ja(userChannels(r.u()).map(c -> chJson(c, r.u()))));
        on("GET users/self/channels/recommended", r -> ja(userChannels(r.u()).limit(r.l("limit") > 0 ? r.l("limit") : 30).map(c -> chJson(c, r.u()))));
        on("GET users/self/channels/favorites", r -> {
            User u = r.u();
            return ja(u.favorites.stream().filter(f -> str(f, "kind").equals("channel")).map(f -> chJson(need("channels", str(f, "ref")), u)));
        });
        on("GET channels/*", r -> chJson(need("channels", r.a[0]), r.user()));
        on("GET channels/*/schedule", r -> {
            String date = r.p("date");
            LocalDate day;
            try {
                day = date == null ? LocalDate.now(zone) : LocalDate.parse(date);
            } catch (RuntimeException e) {
                throw new Fail(400, "Wrong_date", "Дата должна быть в виде yyyy-MM-dd");
            }
            return ja(day(need("channels", r.a[0]), day, r.user()));
        });
        on("GET channels/*/quick_sales_packets", r -> quick(r.user(), "channels", need("channels", r.a[0])));
        on("GET channels/*/stream", r -> {
            User u = r.u();
            JsonObject ch = need("channels", r.a[0]);
            int id = num(ch, "id");
            if (userChannels(u).noneMatch(c -> num(c, "id") == id))
                throw new Fail(403, "Subscription_needed", "Канал «" + str(ch, "name") + "» не входит в ваши пакеты");
            long ts = r.l("ts"), days = num(ch, "archived_days");
            if (ts > 0 && (ts > now() || ts < now() - days * 86400))
                throw new Fail(400, "Archive_not_available", "Запись этой передачи недоступна");
            JsonObject s = o("hls", BASE + "hls/ch" + id + ".m3u8" + (ts > 0 ? "?ts=" + ts : ""), "img", media("screens/ch" + id),
                    "type", r.p("type") == null ? "hls" : r.p("type"), "stat", o("id", stat()), "trackers", new JsonArray());
            JsonObject sc = ts > 0 && "true".equals(r.p("history")) ? scheduleAt(ch, ts, u) : null;
            if (sc != null) s.add("history", histShort(hist(u, "schedule:" + str(sc, "id"))));
            if (ch.has("ad") && u.subs.stream().noneMatch(x -> need("packets", num(x, "packet_id")).get("price").getAsFloat() > 0))
                s.add("ad", ch.get("ad"));
            return s;
        });
        on("GET schedules/*", r -> schedule(r.a[0], r.user()));
        on("PATCH users/self/stat/*", r -> {
            r.u();
            if (!stats.containsKey(r.a[0])) throw new Fail(404, "Not_found", "Unknown stat " + r.a[0]);
            stats.put(r.a[0], r.l("duration"));
            return o("id", r.a[0], "duration", r.l("duration"));
        });
        on("PATCH users/self/history/*", r -> {
            User u = r.u();
            JsonObject h = u.history.values().stream().filter(x -> str(x, "id").equals(r.a[0])).findFirst()
                    .orElseThrow(() -> new Fail(404, "Not_found", "Unknown history " + r.a[0]));
            h.add("seconds", t(r.l("seconds")));
            h.add("viewed_at", t(at(now())));
            return histShort(h);
        });

        // programmes, VOD, contents
        on("GET programs/filters", r -> d.getAsJsonObject("filters").get("program"));
        on("GET programs", r -> {
            Set<String> g = genres("program", r.p("filters"));
            return ja(all("programs").filter(p -> inGenres(p, g)).map(p -> progJson(p, r.user())));
        });
        on("GET programs/*", r -> progJson(need("programs", r.a[0]), r.user()));
        on("GET programs/*/schedules", r -> ja(programSchedules(num(need("programs", r.a[0]), "id"), r.user())));
        on("GET users/self/programs/recommended", r -> ja(all("programs").map(p -> progJson(p, r.u()))));
        on("GET videos/filters", r -> d.getAsJsonObject("filters").get("video"));
        on("GET videos/sources", r -> ja(all("sources").map(this::sourceJson)));
        on("GET users/self/videos", r -> {
            Set<String> own = entitled(r.u(), "videos");
            return ja(all("sources").filter(s -> own.contains(str(s, "id"))).map(this::sourceJson));
        });
        on("GET videos/sources/*/quick_sales_packets", r -> quick(r.user(), "videos", need("sources", r.a[0])));
        on("GET videos", r -> {
            Set<String> g = genres("video", r.p("filters"));
            return ja(all("videos").filter(v -> inGenres(v, g)).map(v -> videoJson(v, r.user())));
        });
        on("GET users/self/videos/recommended", r -> ja(all("videos").map(v -> videoJson(v, r.u()))));
        on("GET videos/*", r -> videoJson(need("videos", r.a[0]), r.user()));
        on("GET videos/*/stream", r -> vodStream(r, need("videos", r.a[0]), null));
        on("GET videos/*/episodes/*/stream", r -> {
            JsonObject v = need("videos", r.a[0]);
            return vodStream(r, v, episode(v, r.a[1]));
        });
        on("GET trailers/*/stream", r -> {
            if (all("contents").noneMatch(c -> ids(c.get("trailers")).contains(r.a[0])))
                throw new Fail(404, "Not_found", "Unknown trailer " + r.a[0]);
            return o("hls", BASE + "hls/trailer-" + r.a[0] + ".m3u8", "type", "hls", "img", media("trailers/" + r.a[0]));
        });
        on("GET contents/search", r -> {
            String text = lower(r.p("text"));
            return o("result", ja(all("contents").map(c -> contentJson(c, r.user())).filter(c -> !text.isEmpty() && lower(str(c, "title")).contains(text))));
        });
        on("GET contents/*", r -> contentJson(need("contents", r.a[0]), r.user()));
        on("GET contents/*/schedules", r -> {
            JsonObject c = need("contents", r.a[0]);
            return ja(c.has("program_id") ? programSchedules(num(c, "program_id"), r.user()) : List.of());
        });
        on("GET search", r -> {
            String text = lower(r.p("text"));
            long off = r.l("offset"), lim = r.l("limit") > 0 ? r.l("limit") : 20;
            Stream<JsonObject> items = Stream.concat(
                    all("programs").filter(p -> lower(str(p, "title")).contains(text)).map(p -> o("program", progJson(p, r.user()))),
                    all("videos").filter(v -> (lower(str(v, "title")) + "\n" + lower(str(v, "original"))).contains(text)).map(v -> o("video", videoJson(v, r.user()))));
            return ja(text.isEmpty() ? Stream.empty() : items.skip(off).limit(lim));
        });
        on("GET external/link_content/from_content", r -> {
            JsonObject c = need("contents", r.p("content_id"));
            return o("content_id", str(c, "id"), "program_id", num(c, "program_id"), "video_id", num(c, "video_id"),
                    "filter_id", 0, "program_episode_id", 0, "video_episode_id", 0);
        });
        on("GET external/find/filter", r -> {
            JsonObject x = r.p("row_id") != null ? need("rows", r.p("row_id")) : need("rowsets", r.p("rowset_id"));
            if (!x.has("filter_id")) throw new Fail(404, "Filter_not_found", "Для этого раздела нет фильтра");
            return o("filter_id", num(x, "filter_id"), "program_id", 0, "video_id", 0, "program_episode_id", 0, "video_episode_id", 0);
        });

        // favourites
        on("POST users/self/favorites", r -> {
            User u = r.u();
            String kind = Stream.of("program", "video", "channel", "content").filter(k -> r.p(k + "_id") != null).findFirst()
                    .orElseThrow(() -> new Fail(400, "Bad_request", "Не указан объект избранного"));
            String ref = str(need(kind + "s", r.p(kind + "_id")), "id");
            JsonObject f = favRec(u, kind, ref);
            if (f == null) u.favorites.add(f = o("id", next(), "kind", kind, "ref", ref, "created_at", at(now())));
            return favJson(u, f);
        });
        on("DELETE users/self/favorites/*", r -> {
            User u = r.u();
            JsonObject f = u.favorites.stream().filter(x -> str(x, "id").equals(r.a[0])).findFirst()
                    .orElseThrow(() -> new Fail(404, "Not_found", "Нет такого избранного"));
            u.favorites.remove(f);
            return favJson(u, f);
        });
        on("GET users/self/favorites", r -> {
            User u = r.u();
            return u.favorites.isEmpty() ? new JsonObject() : favJson(u, u.favorites.get(u.favorites.size() - 1));
        });

        // storefront
        on("GET rowsets", r -> ja(all("rowsets").map(this::rowsetHead)));
        on("GET rowsets/*", r -> {
            JsonObject rs = need("rowsets", r.a[0]), o = rowsetHead(rs);
            o.add("rows", ja(st(rs.get("rows")).map(i -> copy(need("rows", i.getAsString()), "id", "title", "description", "template", "row_type", "content_type"))));
            return o;
        });
        on("GET rows/*", r -> row(need("rows", r.a[0]), r.user(), r.l("limit") > 0 ? r.l("limit") : 100));

        // packets, subscriptions, promo keys
        on("GET packets", r -> ja(all("packets").map(p -> packetJson(p, r.user(), true))));
        on("GET packets/*", r -> packetJson(need("packets", r.a[0]), r.user(), true));
        on("GET users/self/subscriptions/current", r -> {
            User u = r.u();
            return ja(subs(u).stream().map(s -> subJson(s, u)));
        });
        on("POST users/self/subscriptions", r -> {
            User u = r.u();
            JsonElement items = r.json.isJsonArray() ? r.json : r.json.isJsonObject() ? ja(Stream.of(r.json)) : new JsonArray();
            List<JsonObject> ps = st(items).map(x -> need("packets", str(x.getAsJsonObject(), "packet_id"))).collect(Collectors.toList());
            if (ps.isEmpty()) throw new Fail(400, "Bad_request", "Не выбран пакет");
            float total = 0;
            for (JsonObject p : ps) {
                if (subFor(u, num(p, "id")) != null) throw new Fail(400, "Already_subscribed", "Пакет «" + str(p, "name") + "» уже подключён");
                total += p.get("price").getAsFloat();
            }
            if (total > 0 && u.guest()) throw new Fail(403, "Guest_not_allowed", "Войдите по номеру телефона, чтобы подключить пакет");
            if (total > u.balance)
                throw new Fail(402, "Not_enough_money", "Недостаточно средств: нужно " + total + ", на счёте " + u.balance);
            u.balance -= total;
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject p : ps) {
                if (p.get("base").getAsBoolean()) u.subs.removeIf(s -> need("packets", num(s, "packet_id")).get("base").getAsBoolean());
                out.add(subJson(addSub(u, p, period(str(p, "period")), true), u));
            }
            return ja(out);
        });
        on("DELETE users/self/subscriptions/*", r -> {
            User u = r.u();
            JsonObject s = subs(u).stream().filter(x -> str(x, "id").equals(r.a[0])).findFirst()
                    .orElseThrow(() -> new Fail(404, "Not_found", "Нет такой подписки"));
            u.subs.remove(s);
            return subJson(s, u);
        });
        on("POST users/self/promokeys/check", r -> {
            JsonObject k = promo(r.u(), r.p("key"));
            return o("check", true, "is_need_confirm", k.get("need_confirm").getAsBoolean(), "confirmation_text", str(k, "confirmation_text"));
        });
        on("POST users/self/promokeys", r -> {
            User u = r.u();
            JsonObject k = promo(u, r.p("key")), p = need("packets", num(k, "packet_id")), s = subFor(u, num(p, "id"));
            long secs = num(k, "days") * 86400L;
            if (s != null) s.add("end_at", t(at(parseAt(str(s, "end_at")) + secs)));
            else s = addSub(u, p, secs, false);
            u.promos.add(str(k, "key"));
            return o("promo_key", copy(k, "id", "key"), "activated_at", at(now()), "description", str(k, "description"),
                    "subscriptions", ja(Stream.of(new JsonPrimitive(Long.parseLong(str(s, "id"))))));
        });

        // payments: forms are listed and links made, but no payment is ever completed
        on("GET users/self/accounts/*/payforms", r -> {
            account(r);
            return d.get("payforms");
        });
        on("POST users/self/accounts/*/payforms/short_url", r -> payment(account(r), r, r.p("paysystem_shortname")));
        on("POST users/self/accounts/*/payforms/phone", r -> {
            if (digits(r.p("phone")) == null) throw new Fail(400, "Wrong_phone", "Неверный номер телефона");
            return payment(account(r), r, "mobile");
        });
        on("POST users/self/accounts/*/payforms/linkedcard", r -> {
            User u = account(r);
            if (u.cards.stream().noneMatch(c -> str(c, "id").equals(r.p("card_id")))) throw new Fail(400, "Card_not_found", "Карта не найдена");
            return payment(u, r, r.p("paysystem_shortname"));
        });
        on("POST users/self/accounts/*/payforms/rebill", r -> {
            User u = account(r);
            if (u.cards.isEmpty()) throw new Fail(400, "No_linked_card", "Нет привязанной карты для оплаты");
            double sum = st(r.json).mapToDouble(x -> need("packets", str(x.getAsJsonObject(), "packet_id")).get("price").getAsDouble()).sum();
            r.f.put("amount", String.valueOf(sum));
            return payment(u, r, "rebill");
        });
        on("GET users/self/transactions/*", r -> {
            r.u();
            JsonObject t = txs.get(r.a[0]);
            if (t == null) throw new Fail(404, "Not_found", "Нет такого платежа");
            return t;
        });

        on("GET users/self/messages", r -> ja(r.u().messages));
        on("DELETE users/self/messages/*", r -> {
            User u = r.u();
            JsonObject m = u.messages.stream().filter(x -> str(x, "id").equals(r.a[0])).findFirst()
                    .orElseThrow(() -> new Fail(404, "Not_found", "Нет такого сообщения"));
            u.messages.remove(m);
            return m;
        });
    }

    // ---- users, tokens, devices, profiles

    private User addUser(JsonObject src) {
        User u = new User(src.get("id").getAsLong(), copy(src, USER_KEYS), str(src, "password"));
        u.balance = src.get("balance").getAsFloat();
        st(src.get("packets")).forEach(p -> {
            JsonObject packet = need("packets", p.getAsString());
            addSub(u, packet, period(str(packet, "period")), true);
        });
        st(src.get("profiles")).forEach(p -> addProfile(u, str(p.getAsJsonObject(), "name"), num(p.getAsJsonObject(), "type")));
        st(src.get("messages")).forEach(m -> u.messages.add(m.getAsJsonObject().deepCopy()));
        users.put(u.id, u);
        return u;
    }

    private JsonObject userJson(User u) {
        JsonObject o = u.info.deepCopy();
        o.add("provider_uid", t("demo-" + u.id));
        o.add("provider", provider());
        o.add("accounts", ja(Stream.of(account(u))));
        o.add("sources", new JsonArray());
        return o;
    }

    private JsonObject account(User u) {
        return o("id", u.account, "amount", u.balance, "is_payment_allowed", !u.guest());
    }

    private User account(Request r) {
        User u = r.u();
        if (!r.a[0].equals(u.account)) throw new Fail(404, "Not_found", "Нет такого счёта");
        return u;
    }

    private JsonObject provider() {
        JsonObject p = d.getAsJsonObject("provider").deepCopy();
        p.add("currency", d.get("currency"));
        p.getAsJsonObject("landing").add("logo", t(BASE + "static/logo.png"));
        if (proxy != null) p.add("proxy", t(proxy));
        return p;
    }

    private JsonObject token(User u, String device) {
        byte[] b = new byte[20];
        RND.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x));
        tokens.put(t.toString(), new Session(u, device));
        return o("access_token", t.toString(), "expires", now() + 30 * 86400L, "was_anon", false,
                "device", device == null ? null : devJson(devices.get(device)));
    }

    private JsonObject otp(String phone) {
        String p = digits(phone);
        if (p == null || users.values().stream().noneMatch(u -> p.equals(str(u.info, "phone"))))
            throw new Fail(404, "User_not_found", "Пользователь с таким номером не найден");
        String code = String.format("%04d", RND.nextInt(10000));
        otps.put(p, code);
        lastOtp = code;
        ApiServer.log("SMS to +" + p + ": one-time code " + code);
        return o("result", "ok");
    }

    private JsonObject otpLogin(String phone, String code) {
        String p = digits(phone);
        if (p == null || code == null || !code.equals(otps.get(p))) throw new Fail(400, "Wrong_code", "Неверный код подтверждения");
        otps.remove(p);
        return token(users.values().stream().filter(u -> p.equals(str(u.info, "phone"))).findFirst().orElseThrow(), null);
    }

    private JsonObject device(Request r) {
        User u = r.u();
        JsonObject dv = devices.get(r.a[0]);
        if (dv == null || dv.get("user_id").getAsLong() != u.id) throw new Fail(404, "Not_found", "Устройство не найдено");
        return dv;
    }

    private JsonObject devJson(JsonObject dv) {
        JsonObject o = dv.deepCopy();
        User u = users.get(o.remove("user_id").getAsLong());
        String pid = str(dv, "profile_id");
        JsonObject p = pid == null ? null : u.profiles.stream().filter(x -> str(x, "id").equals(pid)).findFirst().orElse(null);
        o.add("profile", p == null ? JsonNull.INSTANCE : profJson(p));
        return o;
    }

    private JsonObject addProfile(User u, String name, int type) {
        String id = String.valueOf(next());
        JsonObject p = o("id", id, "name", name, "icon", media("profiles/" + id), "type", type);
        u.profiles.add(p);
        return p;
    }

    private JsonObject profile(User u, String id) {
        return u.profiles.stream().filter(p -> str(p, "id").equals(id)).findFirst()
                .orElseThrow(() -> new Fail(404, "Not_found", "Профиль не найден"));
    }

    private JsonObject profJson(JsonObject p) {
        JsonObject o = copy(p, "id", "name", "icon");
        o.add("profile", typeJson(need("profile_types", num(p, "type"))));
        return o;
    }

    private JsonObject typeJson(JsonObject type) {
        JsonObject o = type.deepCopy();
        o.add("icon", t(media("profiles/type-" + num(type, "id"))));
        return o;
    }

    // ---- channels, schedules, programmes, VOD, contents

    private Stream<JsonObject> userChannels(User u) {
        Set<String> own = entitled(u, "channels");
        return all("channels").filter(c -> own.contains(str(c, "id"))).sorted(Comparator.comparingInt(c -> num(c, "num")));
    }

    private JsonObject chJson(JsonObject c, User u) {
        int id = num(c, "id");
        String m = "channels/" + id;
        return o("id", id, "num", num(c, "num"), "name", str(c, "name"), "icon", media(m),
                "images", ja(Stream.of(o("itype", "blackback", "src", media(m + "-b")), o("itype", "whiteback", "src", media(m + "-w")))),
                "archived_days", num(c, "archived_days"), "real_archived_days", num(c, "archived_days"), "age", num(c, "age"),
                "hd", c.get("hd").getAsBoolean(), "ar", "16:9",
                "cover", o("dark_bg", media(m + "-dark"), "light_bg", media(m + "-light"), "bg", media(m + "-bg"), "color_bg", "#1e1e2e"),
                "screen_url", media("screens/ch" + id), "parent_id", 0, "favorite", fav(u, "channel", id));
    }

    /** A channel's day: its programme list repeated from local midnight, the last one cut at the next midnight. */
    private List<JsonObject> day(JsonObject ch, LocalDate date, User u) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray list = ch.getAsJsonArray("programmes");
        long t = date.atStartOfDay(zone).toEpochSecond(), end = date.plusDays(1).atStartOfDay(zone).toEpochSecond();
        for (int i = 0; t < end; i++) {
            JsonArray e = list.get(i % list.size()).getAsJsonArray();
            long dur = Math.min(e.get(1).getAsLong() * 60, end - t);
            out.add(sched(ch, t, dur, need("programs", e.get(0).getAsString()), u));
            t += dur;
        }
        return out;
    }

    private JsonObject sched(JsonObject ch, long t, long dur, JsonObject p, User u) {
        int cid = num(ch, "id");
        String id = cid + "_" + t;
        ZonedDateTime lt = Instant.ofEpochSecond(t).atZone(zone);
        JsonObject h = u == null ? null : u.history.get("schedule:" + id);
        return o("id", id, "channel_id", cid, "program", progJson(p, u), "date", lt.toLocalDate().toString(),
                "time", String.format("%02d:%02d", lt.getHour(), lt.getMinute()), "timestamp", t, "duration", dur,
                "real_timestamp", t, "real_duration", dur, "img", o("type", "cover", "src", media("programs/" + num(p, "id") + "-cover-16x9"), "ar", "16:9"),
                "is_catchup_available", num(ch, "archived_days") > 0, "content_id", str(p, "content_id"),
                "history", h == null ? null : histShort(h), "histories", h == null ? new JsonArray() : ja(Stream.of(histShort(h))));
    }

    private JsonObject schedule(String id, User u) {
        String[] x = id.split("_");
        if (x.length != 2 || !x[1].matches("\\d{1,12}")) throw new Fail(404, "Not_found", "Unknown schedule " + id);
        JsonObject ch = need("channels", x[0]);
        JsonObject s = day(ch, Instant.ofEpochSecond(Long.parseLong(x[1])).atZone(zone).toLocalDate(), u).stream()
                .filter(e -> str(e, "id").equals(id)).findFirst().orElseThrow(() -> new Fail(404, "Not_found", "Unknown schedule " + id));
        s.add("channel", chJson(ch, u));
        return s;
    }

    private JsonObject scheduleAt(JsonObject ch, long ts, User u) {
        return day(ch, Instant.ofEpochSecond(ts).atZone(zone).toLocalDate(), u).stream()
                .filter(s -> ts >= s.get("timestamp").getAsLong() && ts < s.get("timestamp").getAsLong() + s.get("duration").getAsLong())
                .findFirst().orElse(null);
    }

    /** Airings of a programme on every channel (each with its channel), from the oldest archive day to tomorrow. */
    private List<JsonObject> programSchedules(int program, User u) {
        LocalDate today = LocalDate.now(zone);
        return all("channels").flatMap(ch -> Stream.iterate(today.minusDays(num(ch, "archived_days")), x -> !x.isAfter(today.plusDays(1)), x -> x.plusDays(1))
                        .flatMap(x -> day(ch, x, u).stream()).filter(s -> s.getAsJsonObject("program").get("id").getAsInt() == program)
                        .peek(s -> s.add("channel", chJson(ch, u))))
                .sorted(Comparator.comparingLong(s -> s.get("timestamp").getAsLong())).collect(Collectors.toList());
    }

    private JsonObject progJson(JsonObject p, User u) {
        int id = num(p, "id");
        JsonObject o = copy(p, "id", "title", "short", "description", "age", "year", "rating_imdb", "rating_kinopoisk", "content_id");
        o.add("genres", named("genres", p.get("genres")));
        o.add("countries", named("countries", p.get("countries")));
        o.add("img", imgs("programs", id));
        o.add("cover", t(media("programs/" + id + "-cover")));
        o.add("favorite", fav(u, "program", id));
        return o;
    }

    private JsonObject videoJson(JsonObject v, User u) {
        int id = num(v, "id");
        JsonObject o = copy(v, "id", "title", "original", "short", "description", "age", "year", "rating", "rating_imdb", "rating_kinopoisk", "audio_streams", "duration");
        o.add("history", histOf(u, "video:" + id));
        o.add("genres", named("genres", v.get("genres")));
        o.add("countries", named("countries", v.get("countries")));
        o.add("img", imgs("videos", id));
        o.add("source", sourceJson(need("sources", num(v, "source"))));
        o.add("favorite", fav(u, "video", id));
        o.add("video_streams", ja(Stream.of(o("num", "1", "stream", o("language", "", "bitrate", 4000, "resolution", "1920x1080", "codec", "h264")))));
        o.add("episodes", ja(st(v.get("episodes")).map(e -> {
            JsonObject x = episodeJson(e.getAsJsonObject());
            x.add("history", histOf(u, "episode:" + id + ":" + num(x, "id")));
            return x;
        })));
        return o;
    }

    /** The user's watch position of an item ("video:id", "episode:vid:eid"), or null. */
    private static JsonObject histOf(User u, String key) {
        JsonObject h = u == null ? null : u.history.get(key);
        return h == null ? null : histShort(h);
    }

    private JsonObject episodeJson(JsonObject e) {
        JsonObject o = copy(e, "id", "title", "original", "list_title", "season", "series", "description");
        o.add("img", t(media("episodes/" + num(e, "id"))));
        return o;
    }

    private JsonObject episode(JsonObject v, String id) {
        return st(v.get("episodes")).map(JsonElement::getAsJsonObject).filter(e -> str(e, "id").equals(id)).findFirst()
                .orElseThrow(() -> new Fail(404, "Not_found", "Unknown episode " + id));
    }

    private JsonObject sourceJson(JsonObject s) {
        int id = num(s, "id");
        return o("id", id, "title", str(s, "title"), "images", imgs("sources", id), "img", media("sources/" + id));
    }

    private JsonObject vodStream(Request r, JsonObject v, JsonObject ep) {
        User u = r.u();
        if (!entitled(u, "videos").contains(str(v, "source")))
            throw new Fail(403, "Subscription_needed", "«" + str(v, "title") + "» доступен в другом пакете");
        String name = ep == null ? "video" + num(v, "id") : "episode" + num(ep, "id");
        JsonObject h = hist(u, ep == null ? "video:" + num(v, "id") : "episode:" + num(v, "id") + ":" + num(ep, "id"));
        if (ep != null && "true".equals(r.p("history"))) h.add("seconds", t(0));
        return o("hls", BASE + "hls/" + name + ".m3u8", "stat", o("id", stat()), "history", histShort(h), "img", media("frames/" + name),
                "img_times", new JsonArray(), "from", 0, "to", num(v, "duration"), "type", "full");
    }

    private JsonObject contentJson(JsonObject c, User u) {
        JsonObject base = c.has("video_id") ? videoJson(need("videos", num(c, "video_id")), u) : progJson(need("programs", num(c, "program_id")), u);
        JsonObject o = copy(base, "title", "short", "description", "age", "year", "rating_imdb", "rating_kinopoisk", "genres", "countries", "img");
        o.add("id", c.get("id"));
        o.add("content_type", c.get("content_type"));
        o.add("favorite", fav(u, "content", str(c, "id")));
        o.add("trailers", ja(st(c.get("trailers")).map(x -> o("id", x))));
        o.add("videos", c.has("video_id") ? ja(Stream.of(base)) : new JsonArray());
        return o;
    }

    private Set<String> genres(String type, String filter) {
        if (filter == null || filter.isEmpty()) return null;
        JsonObject f = findFilter(d.getAsJsonObject("filters").get(type), filter);
        if (f == null) throw new Fail(404, "Not_found", "Unknown filter " + filter);
        Set<String> g = new HashSet<>();
        collect(f, g);
        return g;
    }

    private JsonObject findFilter(JsonElement list, String id) {
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject f = e.getAsJsonObject(), c = str(f, "id").equals(id) ? f : findFilter(f.get("filters"), id);
            if (c != null) return c;
        }
        return null;
    }

    private void collect(JsonObject f, Set<String> g) {
        g.addAll(ids(f.get("genre_ids")));
        st(f.get("filters")).forEach(c -> collect(c.getAsJsonObject(), g));
    }

    private static boolean inGenres(JsonObject item, Set<String> g) {
        return g == null || ids(item.get("genres")).stream().anyMatch(g::contains);
    }

    // ---- favourites, history, statistics

    private JsonObject favRec(User u, String kind, Object ref) {
        String r = String.valueOf(ref);
        return u == null ? null : u.favorites.stream().filter(f -> str(f, "kind").equals(kind) && str(f, "ref").equals(r)).findFirst().orElse(null);
    }

    private JsonObject fav(User u, String kind, Object ref) {
        JsonObject f = favRec(u, kind, ref);
        return f == null ? null : copy(f, "id", "created_at");
    }

    private JsonObject favJson(User u, JsonObject f) {
        JsonObject o = copy(f, "id", "created_at");
        String kind = str(f, "kind"), ref = str(f, "ref");
        JsonObject item = need(kind + "s", ref);
        Map<String, Function<JsonObject, JsonObject>> json = Map.of("program", p -> progJson(p, u), "video", v -> videoJson(v, u),
                "channel", c -> chJson(c, u), "content", c -> contentJson(c, u));
        o.add(kind, json.get(kind).apply(item));
        return o;
    }

    private JsonObject hist(User u, String key) {
        JsonObject h = u.history.computeIfAbsent(key, k -> o("id", next(), "key", k, "seconds", 0));
        h.add("viewed_at", t(at(now())));
        return h;
    }

    private static JsonObject histShort(JsonObject h) {
        return copy(h, "id", "seconds", "viewed_at");
    }

    private JsonObject histRow(JsonObject h, User u) {
        JsonObject o = histShort(h);
        String[] k = str(h, "key").split(":");
        if (k[0].equals("schedule")) o.add("schedule", schedule(k[1], u));
        else {
            JsonObject v = need("videos", k[1]);
            o.add("video", videoJson(v, u));
            if (k[0].equals("episode")) o.add("video_episode", episodeJson(episode(v, k[2])));
        }
        return o;
    }

    private String stat() {
        String id = String.valueOf(next());
        stats.put(id, 0L);
        return id;
    }

    // ---- storefront

    private JsonObject rowsetHead(JsonObject rs) {
        JsonObject o = copy(rs, "id", "title", "description", "template", "version");
        o.add("images", imgs("rowsets", num(rs, "id")));
        return o;
    }

    private JsonObject row(JsonObject row, User u, long limit) {
        JsonObject o = copy(row, "id", "title", "description", "template", "row_type", "content_type");
        switch (str(row, "content_type")) {
            case "promotion":
                o.add("promotions", ja(st(row.get("promotions")).limit(limit).map(i -> {
                    JsonObject p = need("promotions", i.getAsString()), x = copy(p, "id", "title", "short", "description", "destination");
                    x.add("images", imgs("promotions", num(p, "id")));
                    x.add("banner", t(media("promotions/" + num(p, "id") + "-banner")));
                    return x;
                })));
                break;
            case "channel":
                o.add("channels", ja(st(row.get("channels")).limit(limit).map(i -> chJson(need("channels", i.getAsString()), u))));
                break;
            case "content":
                Stream<JsonObject> cs = "favorite".equals(str(row, "row_type"))
                        ? all("contents").filter(c -> favRec(u, "content", str(c, "id")) != null || favRec(u, "video", str(c, "video_id")) != null
                        || favRec(u, "program", str(c, "program_id")) != null)
                        : st(row.get("contents")).map(i -> need("contents", i.getAsString()));
                o.add("contents", ja(cs.limit(limit).map(c -> contentJson(c, u))));
                break;
            case "history":
                o.add("historys", ja(u == null ? Stream.empty() : u.history.values().stream().filter(h -> num(h, "seconds") > 0)
                        .sorted(Comparator.comparing((JsonObject h) -> str(h, "viewed_at")).reversed()).limit(limit).map(h -> histRow(h, u))));
                break;
        }
        return o;
    }

    // ---- packets, subscriptions, promo keys, payments

    private JsonObject packetJson(JsonObject p, User u, boolean available) {
        JsonObject o = copy(p, "id", "name", "description", "base", "price", "period", "agreement");
        o.add("channels", ja(st(p.get("channels")).map(i -> chJson(need("channels", i.getAsString()), u))));
        o.add("videos", ja(st(p.get("videos")).map(i -> sourceJson(need("sources", i.getAsString())))));
        o.add("available", available ? ja(st(p.get("available")).map(i -> packetJson(need("packets", i.getAsString()), u, false))) : new JsonArray());
        return o;
    }

    /** Packets holding the item (a channel or a VOD source) that the user has not subscribed to, one offer each. */
    private JsonArray quick(User u, String key, JsonObject item) {
        return ja(all("packets").filter(p -> ids(p.get(key)).contains(str(item, "id")) && (u == null || subFor(u, num(p, "id")) == null))
                .map(p -> o("id", 0, "packets", ja(Stream.of(packetJson(p, u, false))), "total_price", p.get("price").getAsFloat())));
    }

    private List<JsonObject> subs(User u) {
        long n = now();
        u.subs.removeIf(s -> parseAt(str(s, "end_at")) <= n);
        return u.subs;
    }

    private JsonObject subFor(User u, int packet) {
        return subs(u).stream().filter(s -> num(s, "packet_id") == packet).findFirst().orElse(null);
    }

    private Set<String> entitled(User u, String key) {
        Set<String> s = new HashSet<>();
        for (JsonObject sub : subs(u)) s.addAll(ids(need("packets", num(sub, "packet_id")).get(key)));
        return s;
    }

    private JsonObject addSub(User u, JsonObject p, long seconds, boolean renew) {
        long t = now();
        JsonObject s = o("id", String.valueOf(next()), "packet_id", num(p, "id"), "start_at", at(t), "end_at", at(t + seconds), "renew", renew);
        u.subs.add(s);
        return s;
    }

    private JsonObject subJson(JsonObject s, User u) {
        JsonObject o = copy(s, "id", "start_at", "end_at", "renew"), p = packetJson(need("packets", num(s, "packet_id")), u, true);
        o.add("is_paused", t(false));
        o.add("pauses", new JsonArray());
        o.add("packet", p);
        o.add("videos", p.get("videos"));
        return o;
    }

    /** "days-months-years" as seconds (a month counts 30 days). */
    private static long period(String p) {
        String[] x = (p == null ? "" : p).split("-");
        long days = 0;
        int[] mult = {1, 30, 365};
        for (int i = 0; i < x.length && i < 3; i++) {
            try {
                days += Long.parseLong(x[i].trim()) * mult[i];
            } catch (NumberFormatException ignored) {
            }
        }
        return Math.max(days, 1) * 86400;
    }

    private JsonObject promo(User u, String key) {
        String k = key == null ? "" : key.trim();
        JsonObject p = all("promokeys").filter(x -> str(x, "key").equalsIgnoreCase(k)).findFirst()
                .orElseThrow(() -> new Fail(404, "Promo_key_not_found", "Промокод не найден"));
        if (u.guest() && !p.get("guest_allowed").getAsBoolean()) throw new Fail(403, "Promo_key_for_guest_not_allowed", str(p, "guest_message"));
        if (u.promos.contains(str(p, "key"))) throw new Fail(400, "Promo_key_already_activated", "Промокод уже активирован");
        return p;
    }

    private JsonObject payment(User u, Request r, String system) {
        float amount;
        try {
            amount = Float.parseFloat(r.p("amount"));
        } catch (NullPointerException | NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) throw new Fail(400, "Wrong_amount", "Неверная сумма платежа");
        String id = String.valueOf(next());
        JsonObject t = o("id", id, "status", "in_progress", "status_description", "Ожидает оплаты", "amount", amount,
                "source_tid", "demo-" + id, "account", account(u), "source", o("id", 1, "name", system == null ? "payonline" : system));
        txs.put(id, t);
        return o("url", BASE + "pay/" + id, "full_url", BASE + "pay/" + id + "?full=1", "transaction", t);
    }

    // ---- JSON and other helpers

    private long next() {
        return ++seq;
    }

    private Stream<JsonObject> all(String list) {
        return st(d.get(list)).map(JsonElement::getAsJsonObject);
    }

    private JsonObject find(String list, Object id) {
        String s = String.valueOf(id);
        return all(list).filter(o -> str(o, "id").equals(s)).findFirst().orElse(null);
    }

    private JsonObject need(String list, Object id) {
        JsonObject o = find(list, id);
        if (o == null) throw new Fail(404, "Not_found", "Unknown " + list + " id " + id);
        return o;
    }

    private JsonArray named(String list, JsonElement ids) {
        return ja(st(ids).map(i -> copy(need(list, i.getAsString()), "id", "name")));
    }

    /** Pictures of an item in the types and aspect ratios the client asks for; the URLs serve placeholder PNGs. */
    private static JsonArray imgs(String kind, int id) {
        JsonArray a = new JsonArray();
        for (String x : new String[]{"poster 2:3", "poster 16:9", "cover 16:9", "wide 16:9", "player 4:3", "color 1:1"}) {
            String[] tr = x.split(" ");
            a.add(o("type", tr[0], "src", media(kind + "/" + id + "-" + tr[0] + "-" + tr[1].replace(':', 'x')), "ar", tr[1]));
        }
        return a;
    }

    private static String media(String path) {
        return BASE + "media/" + path + ".png";
    }

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], t(kv[i + 1]));
        return o;
    }

    private static JsonElement t(Object v) {
        return v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v);
    }

    private static JsonArray ja(Stream<? extends JsonElement> s) {
        JsonArray a = new JsonArray();
        s.forEach(a::add);
        return a;
    }

    private static JsonArray ja(List<JsonObject> l) {
        return ja(l.stream());
    }

    private static Stream<JsonElement> st(JsonElement a) {
        return a == null || !a.isJsonArray() ? Stream.empty() : StreamSupport.stream(a.getAsJsonArray().spliterator(), false);
    }

    private static Set<String> ids(JsonElement a) {
        return st(a).map(JsonElement::getAsString).collect(Collectors.toSet());
    }

    private static JsonObject copy(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (src.has(k)) o.add(k, src.get(k).deepCopy());
        return o;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static JsonElement parseObject(String s) {
        try {
            JsonElement e = s == null ? null : JsonParser.parseString(s);
            return e != null && e.isJsonObject() ? e : JsonNull.INSTANCE;
        } catch (JsonParseException e) {
            return JsonNull.INSTANCE;
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String digits(String s) {
        String x = s == null ? "" : s.replaceAll("\\D", "");
        return x.isEmpty() ? null : x;
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).trim();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String at(long seconds) {
        return AT.format(Instant.ofEpochSecond(seconds));
    }

    private static long parseAt(String s) {
        return LocalDateTime.parse(s.substring(0, 19)).toEpochSecond(ZoneOffset.UTC);
    }
}
