// Stand-in for the app's back-end server (not the real one): HTTP on 127.0.0.1 (JDK server, Gson); see the README.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's back-end server: form POSTs to /<interface> answer {"code","message","data"};
 * files are served under /files/. State is in memory; categories, guides and packages come from data.json.
 */
public final class StandInServer {
    private static final class User {
        String token, mobile;
        final List<String[]> works = new CopyOnWriteArrayList<>(); // {work id, template id, video file}, newest first
    }

    private static final class Job {
        String id, mobile, matterId, video;
        int polls;
    }

    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, User> users = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();
    private final Map<String, String> sms = new ConcurrentHashMap<>(), orders = new ConcurrentHashMap<>(); // order no -> mobile
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> templates = new LinkedHashMap<>();
    private final List<Map<String, Object>> classify, packages;
    private final Map<String, Object> guide;
    private final AtomicInteger workSeq = new AtomicInteger();
    private HttpServer http;
    private volatile int ai = 1, face = 0;
    private volatile boolean upgrade, force;
    private boolean verbose;

    /** Reads stubs/server/data.json under the working directory (the project, for mvn). */
    @SuppressWarnings("unchecked")
    private StandInServer() throws IOException {
        Map<String, Object> data = new Gson().fromJson(Files.readString(Path.of("stubs/server/data.json")), Map.class);
        classify = (List<Map<String, Object>>) data.get("classify");
        packages = (List<Map<String, Object>>) data.get("package");
        guide = (Map<String, Object>) data.get("guide");
        for (Map<String, Object> c : classify) {
            for (int i = 1; i <= ((Number) c.get("matter")).intValue(); i++) {
                String id = c.get("id_") + String.format("%02d", i);
                templates.put(id, map("id_", id, "classify_id", c.get("id_"), "img_width", ((Number) c.get("img_width")).intValue(),
                        "img_height", ((Number) c.get("img_height")).intValue()));
            }
        }
    }

    /** Starts on the loopback address 127.0.0.1; port 0 picks a free port (see {@link #port()}). */
    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.setExecutor(Executors.newFixedThreadPool(8));
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    /** Feature switches answered by switch_config (defaults ai=1, face=0). */
    public void setSwitch(int ai, int face) { this.ai = ai; this.face = face; }

    /** Whether upgrade offers an update (files/update.apk, a placeholder), forced or not; off unless set or --upgrade. */
    public void setUpgrade(boolean upgrade, boolean force) { this.upgrade = upgrade; this.force = force; }

    /** The code last texted to this mobile and not used yet (what the user reads on the console), or null. */
    public String lastSmsCode(String mobile) { return sms.get(mobile); }

    /** Runs alone on port 8300 (--port=N); --upgrade offers an update (--force: a forced one); --ai=N and --face=N set switch_config. */
    public static void main(String[] args) throws IOException {
        Map<String, String> o = new HashMap<>(Map.of("port", "8300", "ai", "1", "face", "0"));
        for (String a : args) o.put(a.replaceAll("^--|=.*$", ""), a.replaceAll("^[^=]*=?", ""));
        StandInServer s = start(Integer.parseInt(o.get("port")));
        s.setUpgrade(o.containsKey("upgrade"), o.containsKey("force"));
        s.verbose = true;
        s.setSwitch(Integer.parseInt(o.get("ai")), Integer.parseInt(o.get("face")));
        System.out.println("[standin] listening on port " + s.port() + " ai=" + s.ai + " face=" + s.face + " upgrade=" + s.upgrade);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath(), name = path.substring(1), type = "application/json; charset=utf-8";
            byte[] body;
            if (path.startsWith("/files/")) {
                body = file(name = path.substring(7));
                if (body == null) { ex.sendResponseHeaders(404, -1); return; }
                type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "application/vnd.android.package-archive";
            } else {
                Map<String, String> form = new HashMap<>();
                String host = ex.getRequestHeaders().getFirst("Host");
                for (String kv : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) form.put(URLDecoder.decode(kv.substring(0, eq), UTF_8), URLDecoder.decode(kv.substring(eq + 1), UTF_8));
                }
                Map<String, Object> reply;
                try { // answers carry addresses under the Host the client used
                    reply = api(name, form, "http://" + (host != null ? host : "localhost:" + port()) + "/");
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply = env(500, "服务器错误: " + e, null);
                }
                if (verbose) {
                    form.replaceAll((k, v) -> v.length() > 40 ? "(" + v.length() + " chars)" : v);
                    System.out.println("[REQ] " + name + " " + form + " -> " + reply.get("code") + " " + reply.get("message"));
                }
                body = new Gson().toJson(reply).getBytes(UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> env(int code, String message, Object data) {
        return map("code", code, "message", message, "data", data == null ? Map.of() : data);
    }

    private static Map<String, Object> ok(Object data) { return env(0, "ok", data); }

    private static Map<String, Object> fail(String message) { return env(1, message, null); }

    private String random(int hexChars) {
        StringBuilder b = new StringBuilder();
        while (b.length() < hexChars) b.append(Integer.toHexString(rnd.nextInt(16)));
        return b.toString();
    }

    private Map<String, Object> api(String name, Map<String, String> f, String base) {
        String token = f.getOrDefault("token", ""), mobile = f.getOrDefault("mobile", "");
        User user = tokens.get(token);
        // These need a live token; guide and the image jobs also work logged out, but not with a stale token.
        if (user == null && (name.matches("user_info|works|order_.*|ai_.*") || name.matches("guide|face_comics|photo_repair|pic_cut") && !token.isEmpty())) {
            return env(10004, "登录已失效", null);
        }
        switch (name) {
            case "open":
                return ok(null);
            case "send_sms": {
                if (!mobile.matches("1\\d{10}")) return fail("手机号格式错误");
                int low = (int) Math.pow(10, 3 + rnd.nextInt(3)); // 4 to 6 digits
                String code = String.valueOf(low + rnd.nextInt(9 * low));
                sms.put(mobile, code);
                System.out.println("[SMS] " + mobile + ": " + code);
                return ok(null);
            }
            case "login": {
                if (!f.getOrDefault("jg_token", "").isEmpty()) return fail("一键登录不可用");
                if (!mobile.matches("1\\d{10}")) return fail("手机号格式错误");
                if (f.getOrDefault("code", "").isEmpty()) return fail("请输入验证码");
                if (!sms.remove(mobile, f.get("code"))) return fail("验证码错误");
                User u = users.computeIfAbsent(mobile, m -> new User());
                synchronized (u) { // one session per user: the previous token stops working
                    u.mobile = mobile;
                    if (u.token != null) tokens.remove(u.token);
                    tokens.put(u.token = random(32), u);
                }
                return ok(userJson(u));
            }
            case "user_info":
                return ok(userJson(user));
            case "classify": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> c : classify) {
                    if (c.get("parent_id").equals(f.get("parent_id"))) list.add(map("id_", c.get("id_"), "classify_name", c.get("classify_name")));
                }
                return list.isEmpty() ? fail("分类不存在") : ok(list);
            }
            case "matter": {
                List<Object> all = new ArrayList<>();
                for (Map<String, Object> t : templates.values()) if (t.get("classify_id").equals(f.get("classify_id"))) all.add(templateJson(t, base));
                return page(all, f); // a category with no templates answers an empty list
            }
            case "works": {
                List<Object> all = new ArrayList<>();
                for (String[] w : user.works) {
                    Map<String, Object> t = templateJson(templates.get(w[1]), base);
                    t.put("id_", w[0]);
                    t.put("video_url", base + "files/" + w[2]);
                    all.add(t);
                }
                return page(all, f);
            }
            case "guide": {
                Object text = guide.get(f.getOrDefault("classify_id", ""));
                return text == null ? fail("暂无引导内容") : ok(map("content", text));
            }
            case "switch_config":
                return ok(map("ai", ai, "face", face));
            case "package":
                return ok(packages);
            case "order_create": {
                String type = f.getOrDefault("pay_type_id", "");
                Map<String, Object> pkg = packages.stream().filter(p -> p.get("id_").equals(f.get("package_id"))).findFirst().orElse(null);
                if (pkg == null) return fail("套餐不存在");
                if (!type.matches("[12]")) return fail("支付方式不支持");
                String no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + random(6);
                orders.put(no, user.mobile);
                String nonce = random(16), time = "" + System.currentTimeMillis() / 1000;
                String param = type.equals("1") // WeChat pay request fields (no real keys: the sign hashes the order), or the Alipay order string
                        ? new Gson().toJson(map("appid", "wxstandin", "partnerid", "standin", "prepayid", "wx" + no, "package", "Sign=WXPay",
                                "noncestr", nonce, "timestamp", time, "sign", Integer.toHexString((no + nonce + time).hashCode())))
                        : "out_trade_no=" + no + "&total_amount=" + pkg.get("cost") + "&subject=" + pkg.get("title");
                return ok(map("order_no", no, "param", param));
            }
            case "order_check": // the payment stand-ins never pay, so a known order stays unpaid
                return fail(user.mobile.equals(orders.get(f.getOrDefault("order_no", ""))) ? "订单未支付" : "订单不存在");
            case "upgrade":
                return ok(map("up", upgrade ? 1 : 0, "content", upgrade ? "发现新版本，修复了一些问题。" : "",
                        "down_url", upgrade ? base + "files/update.apk" : "", "is_force", force ? 1 : 0));
            case "ai_upload": {
                if (!templates.containsKey(f.getOrDefault("matter_id", ""))) return fail("模板不存在");
                if (Images.decode(f.get("image")) == null) return fail("图片无效");
                Job j = new Job();
                j.mobile = user.mobile;
                j.matterId = f.get("matter_id");
                jobs.put(j.id = random(24), j);
                return ok(map("JobId", j.id));
            }
            case "ai_query": {
                Job j = jobs.get(f.getOrDefault("JobId", ""));
                if (j == null || !j.mobile.equals(user.mobile)) return fail("任务不存在");
                synchronized (j) { // the first two polls find the job still running
                    if (j.video == null && ++j.polls <= 2) return fail("处理中");
                    if (j.video == null) {
                        files.put(j.video = "ai_" + j.id + ".mp4", mp4(j.video));
                        user.works.add(0, new String[]{"" + workSeq.incrementAndGet(), j.matterId, j.video});
                    }
                }
                return ok(map("url", base + "files/" + j.video, "equityPopTime", 5));
            }
            case "face_comics":
            case "photo_repair":
            case "pic_cut": {
                BufferedImage img = Images.decode(f.get("image"));
                String style = f.getOrDefault("style", "1");
                if (img == null) return fail("图片无效");
                if (!style.matches("\\d{1,3}")) return fail("风格无效");
                BufferedImage out = name.equals("pic_cut") ? Images.cutOut(img) : name.equals("photo_repair") ? Images.sharpen(img)
                        : Images.posterise(img, 3 + Integer.parseInt(style));
                String file = name + "_" + random(16) + ".png";
                files.put(file, Images.png(out));
                return ok(map("img_url", base + "files/" + file));
            }
            case "face_verify": {
                BufferedImage a = Images.decode(f.get("source")), b = Images.decode(f.get("target"));
                if (a == null || b == null) return fail("图片无效");
                int d = Long.bitCount(Images.averageHash(a) ^ Images.averageHash(b));
                return env(d <= 10 ? 0 : 1, d <= 10 ? "ok" : "人脸不匹配", null);
            }
            default:
                return env(404, "接口不存在: " + name, null);
        }
    }

    /** The user record; VIP is never granted by the stand-ins. */
    private static Map<String, Object> userJson(User u) {
        return map("token", u.token, "mobile", u.mobile, "nick", "用户" + u.mobile.substring(7), "is_vip", 0, "vip_expire", "");
    }

    private static Map<String, Object> templateJson(Map<String, Object> t, String base) {
        return map("id_", t.get("id_"), "img_url", base + "files/cover_" + t.get("id_") + ".png",
                "video_url", base + "files/tpl_" + t.get("id_") + ".mp4", "img_width", t.get("img_width"), "img_height", t.get("img_height"));
    }

    /** One page: page from 1, page_size 1..100; is_more is 1 while later pages exist. */
    private static Map<String, Object> page(List<Object> all, Map<String, String> f) {
        String page = f.getOrDefault("page", "1"), size = f.getOrDefault("page_size", "30");
        if (!page.matches("0*[1-9]\\d{0,5}") || !size.matches("0*([1-9]\\d?|100)")) return fail("分页参数错误");
        int n = Integer.parseInt(size), from = Math.min(all.size(), (Integer.parseInt(page) - 1) * n), to = Math.min(all.size(), from + n);
        return ok(map("list", all.subList(from, to), "is_more", to < all.size() ? 1 : 0));
    }

    /** Stored results and videos, else generated covers, template video placeholders and the update apk. */
    private byte[] file(String name) {
        if (files.containsKey(name)) return files.get(name);
        if (name.equals("update.apk")) return upgrade ? "stand-in update package".getBytes(UTF_8) : null;
        Map<String, Object> t = templates.get(name.replaceAll("^(cover|tpl)_(\\d+)\\.(png|mp4)$", "$2"));
        if (t == null) return null;
        return files.computeIfAbsent(name, n -> n.endsWith(".mp4") ? mp4(n) : Images.png(Images.cover(
                ((Number) t.get("img_width")).intValue(), ((Number) t.get("img_height")).intValue(), (String) t.get("id_"))));
    }

    /** Video placeholder: an ISO 'ftyp' box then the file name (no decoder runs in the tests). */
    private static byte[] mp4(String name) {
        return ("\0\0\0\u0014ftypisom\0\0\u0002\0mp41" + name).getBytes(UTF_8);
    }
}
