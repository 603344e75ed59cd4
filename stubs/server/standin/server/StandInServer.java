/*
 * Stand-in for the app's own server (host Constant.SERVICE_ADDRESS, paths /nearhome/interface/...), which cannot be had.
 * A small JDK-only HTTP server on 127.0.0.1 that answers every endpoint the app calls, from its own in-memory data:
 * users, shops and service shops, goods, promotions, services, orders with their logs, comments, favourites,
 * phone-call records and message flags. What no screen of the app can create (product catalogue, VIP shops,
 * suppliers, advert image) is read at start from stubs/server-data.txt; its images are in stubs/images/.
 * Uploaded images are kept in memory and served back under http://127.0.0.1:<port>/upload/<name>.
 * This file: start/stop, routing, request parsing (sPost form bodies and multipart uploads), image store,
 * JSON writer, the store and small helpers. The endpoints are in AccountApi, ShopApi, OrderApi and ServiceApi.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StandInServer {

    static final String DATA_FILE = "stubs/server-data.txt";
    static final String IMAGE_DIR = "stubs/images";
    static final int PAGE = 10;

    // ---- store ----
    static final class User {
        String id, name, pass, realname = "", phone = "", addr = "", icon = "", idCard = "", cardNum = "",
                company = "", licence = "", shopId = "", serviceId = "";
        int type, cardType, msg;
    }

    /** kind: 1 shop, 2 service shop, 3 VIP shop, 4 supplier, 5 catalogue product (items = its specs). */
    static final class Shop {
        String id, owner = "", name = "", icon = "", phone = "", promo = "";
        int kind;
        double lon, lat, freight, minMoney, discount = 100, fullDiscount;
        final List<Item> items = new ArrayList<>();
        final List<Item> actions = new ArrayList<>();
    }

    /** Goods, service, VIP or supplier goods, catalogue spec (hot = buying-in price), or promotion (parts != null). */
    static final class Item {
        String id, shopId, name = "", spec = "", img = "", content = "";
        long seq;
        double price, hot;
        int sold;
        List<Item> parts;
        List<Integer> nums;
    }

    static final class Line {
        Item item;
        int num, type;
        double price;
    }

    /** One order number may cover several shops: each (no, bid) pair is one order. */
    static final class Order {
        String no, bid, buyer, time;
        long seq;
        boolean service, deleted;
        int type, state, payType;
        double money;
        final List<Line> lines = new ArrayList<>();
        final List<String[]> logs = new ArrayList<>();
    }

    static final class Comment {
        long seq;
        String user, bid, no, content, time, title, img;
        int score;
    }

    static final class Fav {
        long seq;
        String user, shopId;
        int type;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Shop> shops = new LinkedHashMap<>();
    final Map<String, Item> items = new HashMap<>();
    final List<Order> orders = new ArrayList<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Fav> favs = new ArrayList<>();
    final List<String[]> calls = new ArrayList<>();
    final Map<String, byte[]> images = new HashMap<>();
    String adImg = "";
    private long seq = 1000;
    private int orderCount;

    // ---- server ----
    interface Handler {
        Map<String, Object> handle(Req r) throws Exception;
    }

    private final Map<String, Handler> routes = new HashMap<>();
    private final int port;
    private HttpServer http;
    private ExecutorService pool;

    private StandInServer(int port) {
        this.port = port;
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(port);
        s.load();
        new AccountApi(s);
        new ShopApi(s);
        new OrderApi(s);
        new ServiceApi(s);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::serve);
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("Server stand-in on http://127.0.0.1:" + port + "/nearhome/interface/");
    }

    void route(String path, Handler h) {
        routes.put("/nearhome/interface/" + path + ".htm", h);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String type = "application/json;charset=UTF-8";
        int code = 200;
        if (path.startsWith("/upload/") && images.containsKey(path.substring(8))) {
            out = images.get(path.substring(8));
            type = path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif" : "image/jpeg";
        } else {
            Handler h = routes.get(path);
            Map<String, Object> res;
            if (h == null) {
                code = 404;
                res = fail("接口不存在");
            } else {
                try {
                    Req r = new Req(ex);
                    synchronized (this) {
                        res = h.handle(r);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    res = fail("参数错误");
                }
            }
            out = json(res).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** A request's parameters: sPost form body (leading '&', raw UTF-8 values) or multipart parts, plus the query. */
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            byte[] body = ex.getRequestBody().readAllBytes();
            form(ex.getRequestURI().getRawQuery());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/form-data")) {
                multipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""));
            } else {
                form(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void form(String s) {
            if (s == null) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) p.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }

        private void multipart(byte[] body, String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split("--" + Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0) continue;
                String head = part.substring(0, end);
                String content = part.substring(end + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                String name = attr(head, "name");
                if (name == null) continue;
                String fileName = attr(head, "filename");
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (fileName != null) {
                    if (bytes.length > 0) {
                        files.put(name, bytes);
                        fileNames.put(name, fileName);
                    }
                } else {
                    p.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        private static String attr(String head, String key) {
            Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
        }

        /** Raw value, "" when absent. */
        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        /** Value the app URL-encodes. */
        String dec(String k) {
            return URLDecoder.decode(s(k), StandardCharsets.UTF_8);
        }

        double d(String k) {
            return s(k).isEmpty() ? 0 : Double.parseDouble(s(k).trim());
        }

        int i(String k) {
            return s(k).isEmpty() ? 0 : Integer.parseInt(s(k).trim());
        }

        List<String> list(String k) {
            List<String> l = new ArrayList<>();
            for (String v : s(k).split(",")) if (!v.isEmpty()) l.add(v);
            return l;
        }
    }

    /** Keeps an uploaded file part and returns its URL, or null when the part was not sent. */
    String upload(Req r, String field) {
        byte[] b = r.files.get(field);
        if (b == null) return null;
        String fn = r.fileNames.get(field).toLowerCase(Locale.ROOT);
        String ext = fn.endsWith(".png") ? ".png" : fn.endsWith(".gif") ? ".gif" : ".jpg";
        String name = "up" + next() + ext;
        images.put(name, b);
        return url(name);
    }

    String url(String name) {
        return "http://127.0.0.1:" + port + "/upload/" + name;
    }

    // ---- data file ----
    private void load() throws IOException {
        File dir = new File(IMAGE_DIR);
        String[] names = dir.list();
        if (names != null) for (String n : names) images.put(n, Files.readAllBytes(new File(dir, n).toPath()));
        Shop cur = null;
        for (String line : Files.readAllLines(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "ad":
                    adImg = url(f[1]);
                    break;
                case "product":
                    cur = newShop(5, "", f[1]);
                    break;
                case "format":
                    newItem(cur, f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3]), "");
                    break;
                case "vip":
                    cur = newShop(3, "", f[1]);
                    cur.icon = url(f[2]);
                    cur.phone = f[3];
                    cur.promo = f[4];
                    cur.discount = Double.parseDouble(f[5]);
                    cur.fullDiscount = Double.parseDouble(f[6]);
                    cur.freight = Double.parseDouble(f[7]);
                    cur.minMoney = Double.parseDouble(f[8]);
                    cur.lon = Double.parseDouble(f[9]);
                    cur.lat = Double.parseDouble(f[10]);
                    break;
                case "supplier":
                    cur = newShop(4, "", f[1]);
                    cur.icon = url(f[2]);
                    break;
                case "goods":
                    newItem(cur, f[1], Double.parseDouble(f[2]), 0, url(f[3]));
                    break;
                default:
                    throw new IOException("bad line in " + DATA_FILE + ": " + line);
            }
        }
    }

    // ---- store helpers ----
    long next() {
        return ++seq;
    }

    String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    /** Order numbers have 14 digits, so they can be read back from the end of a prefixed id. */
    String newOrderNo() {
        return new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date()) + String.format(Locale.ROOT, "%06d", ++orderCount);
    }

    static String orderNo(String prefixed) {
        return prefixed.length() > 14 ? prefixed.substring(prefixed.length() - 14) : prefixed;
    }

    Shop newShop(int kind, String owner, String name) {
        Shop sh = new Shop();
        sh.id = String.valueOf(next());
        sh.kind = kind;
        sh.owner = owner;
        sh.name = name;
        shops.put(sh.id, sh);
        return sh;
    }

    Item newItem(Shop sh, String name, double price, double hot, String img) {
        Item it = new Item();
        it.seq = next();
        it.id = String.valueOf(it.seq);
        it.shopId = sh.id;
        it.name = name;
        it.price = price;
        it.hot = hot;
        it.img = img;
        sh.items.add(it);
        items.put(it.id, it);
        return it;
    }

    /** Log text of each order state (MyUtil's state labels). */
    static final String[] STATE_LOG = {"", "订单已提交，等待付款", "已付款，等待发货", "商家已发货", "买家已确认收货",
            "", "买家已评价", "已结算", "订单已提交（货到付款），等待发货", "商家已发货（货到付款）", "买家已确认收货",
            "预约已提交，等待商家接单", "商家已接单", "服务开始", "服务完毕", "预约退单"};

    /** A new order of buyer at shop sh; sets the message flag of the shop's owner. */
    Order newOrder(String buyer, Shop sh, String no, boolean service, int type, int payType, int state) {
        Order o = new Order();
        o.seq = next();
        o.no = no;
        o.bid = sh.id;
        o.buyer = buyer;
        o.time = now();
        o.service = service;
        o.type = type;
        o.payType = payType;
        setState(o, state, STATE_LOG[state]);
        orders.add(o);
        User owner = user(sh.owner);
        if (owner != null) owner.msg = 1;
        return o;
    }

    void setState(Order o, int state, String log) {
        o.state = state;
        o.logs.add(new String[]{log, now()});
    }

    User user(String id) {
        return users.get(id);
    }

    User byName(String name) {
        for (User u : users.values()) if (u.name.equals(name)) return u;
        return null;
    }

    Shop shop(String id, int kind) {
        Shop sh = shops.get(id);
        return sh != null && sh.kind == kind ? sh : null;
    }

    /** Shops and service shops show their owner's avatar, phone and address. */
    String icon(Shop sh) {
        User o = user(sh.owner);
        return o != null ? o.icon : sh.icon;
    }

    String phone(Shop sh) {
        User o = user(sh.owner);
        return o != null ? o.phone : sh.phone;
    }

    String addr(Shop sh) {
        User o = user(sh.owner);
        return o != null ? o.addr : "";
    }

    int msg(String userId) {
        User u = user(userId);
        return u == null ? 0 : u.msg;
    }

    /** Distance in metres (haversine). */
    static double distance(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 10) / 10.0;
    }

    /** The app's MyUtil.formatDouble(2, x). */
    static double round2(double x) {
        return Double.parseDouble(new DecimalFormat("######0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(x));
    }

    static double coord(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * One page of a list, newest first: the items whose seq is below the cursor the app sends back
     * (its last data.lastTime, "" for the first page). Puts the rows under key and, if any, lastTime.
     */
    static <T> Map<String, Object> page(Map<String, Object> data, String key, Stream<T> all, ToLongFunction<T> seq,
                                        String cursor, Function<T, Object> row) {
        long c = cursor.isEmpty() ? Long.MAX_VALUE : Long.parseLong(cursor.trim());
        List<T> l = all.filter(t -> seq.applyAsLong(t) < c).sorted(Comparator.comparingLong(seq).reversed())
                .limit(PAGE).collect(Collectors.toList());
        data.put(key, l.stream().map(row).collect(Collectors.toList()));
        if (!l.isEmpty()) data.put("lastTime", String.valueOf(seq.applyAsLong(l.get(l.size() - 1))));
        return data;
    }

    // ---- JSON ----
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static Map<String, Object> ok(Object data) {
        return data == null ? m("success", true, "info", "") : m("success", true, "info", "", "data", data);
    }

    static Map<String, Object> fail(String info) {
        return m("success", false, "info", info);
    }

    /** Numbers the app reads with getString and parses. */
    static String str(double d) {
        return String.valueOf(d);
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object v : (List<?>) o) {
                if (!first) sb.append(',');
                first = false;
                write(sb, v);
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char c : String.valueOf(o == null ? "" : o).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
