// StubServer: a stand-in for the app's remote servers (api.example, shop-server.example, shop-api.example,
// www.shop-backend.example, shop-backend.example, app-server.example, onesignal.com), for tests and for
// starting the app locally. It is NOT the real service. State is loaded from stubs/server/seed.json and then
// lives in memory, changing with what the app sends.
// Run from the project root: java -cp target/stub/json.jar stubs/server/StubServer.java [-Dstub.port=443]
// TLS on 127.0.0.1 with the PKCS12 keystore target/stub/server.p12 (password "changeit").
// A minimal HTTP/1.1 server on raw sockets: the app's client sends raw UTF-8 and spaces in request lines.

import org.json.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.*;
import java.util.List;
import java.util.stream.Stream;

public class StubServer {
    static final String IMG = "https://shop-server.example/images/", MEMO = "https://shop-server.example/memos/";
    static final String JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8";
    static JSONObject seed;
    static List<JSONObject> products, users, orders, payments, notifications;
    static final List<JSONObject> pushes = new ArrayList<>();
    static final Map<String, byte[]> memoPdfs = new HashMap<>();

    record Req(String method, String path, Map<String, String> params, String body) {
        String p(String k) { return params.get(k); }
    }
    record Res(int code, String type, byte[] body) {}
    interface Handler { Res handle(Req r) throws Exception; }
    static final Map<String, Handler> routes = new HashMap<>();
    static void on(String path, Handler h) { routes.put(path, h); }

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
    static Res text(int code, String s) { return new Res(code, TEXT, utf8(s)); }
    static Res json(Object o) { return new Res(200, JSON, utf8(o.toString())); }
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }
    static List<JSONObject> list(String key) {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = seed.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }
    static JSONObject find(List<JSONObject> l, String k, String v) {
        return v == null ? null : l.stream().filter(o -> v.equals(o.optString(k))).findFirst().orElse(null);
    }
    static String nextId(List<JSONObject> l) {
        return String.valueOf(l.stream().mapToLong(o -> Long.parseLong(o.getString("id"))).max().orElse(0) + 1);
    }
    static Comparator<JSONObject> newestFirst(String dateKey) {
        return Comparator.comparing((JSONObject o) -> o.getString(dateKey))
                .thenComparingLong(o -> Long.parseLong(o.getString("id"))).reversed();
    }
    static List<JSONObject> ordersOf(String userid) {
        return orders.stream().filter(o -> o.getString("userid").equals(userid)).sorted(newestFirst("date")).toList();
    }
    static Res productList(Stream<JSONObject> s) {
        JSONArray a = new JSONArray();
        s.forEach(p -> a.put(obj("id", p.getString("id"), "title", p.getString("title"), "price", p.getString("price"),
                "brand", p.getString("brand"), "stock", p.getInt("stock"), "thumbnail", p.getString("thumbnail"),
                "description", p.getString("description"), "discountPercentage", p.getString("discountPercentage"),
                "images", p.getJSONArray("images"))));
        return json(obj("products", a));
    }
    static Res memos(String userid, boolean deliveredOnly) {
        JSONArray a = new JSONArray();
        for (JSONObject o : ordersOf(userid))
            if (!deliveredOnly || o.getString("status").equals("Delivered"))
                a.put(obj("Id", o.getString("id"), "date", o.getString("date"), "total", o.getString("total"),
                        "memo", MEMO + o.getString("id") + ".pdf"));
        return json(obj("memos", a));
    }
    /** Parses a positive int quantity, or null. */
    static Integer quantity(String q) {
        try { int n = Integer.parseInt(q.trim()); return n > 0 ? n : null; } catch (RuntimeException e) { return null; }
    }
    static Res stockError(String msg) { return json(obj("status", "error", "message", msg)); }

    static void routes() {
        // api.example
        on("/get_dueamount.php", r -> {
            JSONObject u = find(users, "id", r.p("id"));
            return json(u == null ? obj("status", "error", "message", "User not found")
                    : obj("status", "success", "due_amount", u.getString("due"), "number", u.getString("mobile")));
        });
        on("/show_notice.php", r -> json(new JSONArray().put(obj("notice_text", seed.getString("notice")))));
        on("/lastorderid.php", r -> text(200, ordersOf(r.p("user_id")).stream().findFirst()
                .map(o -> o.getString("id")).orElse("not_found")));
        on("/getstatus.php", r -> {
            JSONObject o = find(orders, "id", r.p("order_id"));
            return text(200, o == null ? "not_found" : o.getString("status"));
        });
        on("/get_privacy.php", r -> new Res(200, "text/html; charset=utf-8", utf8(seed.getString("privacy"))));
        // shop-server.example
        on("/showbasedcata.php", r -> r.p("category") == null || r.p("category").isBlank() ? text(400, "Missing field: category")
                : productList(products.stream().filter(p -> p.getString("category").equals(r.p("category")))));
        on("/allproduct.php", r -> productList(products.stream()));
        on("/newproduct.php", r -> productList(products.stream().sorted(newestFirst("added"))));
        on("/delivery_receiveamount.php", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject p : payments)
                if (p.getString("userid").equals(r.p("userid")))
                    a.put(obj("address", p.getString("address"), "memo", MEMO + p.getString("Id") + ".pdf", "Id", p.getString("Id"),
                            "received_amount", p.getString("received_amount"), "due", p.getString("due"), "date", p.getString("date")));
            return json(obj("Orders", a));
        });
        on("/my_memos.php", r -> memos(r.p("userid"), false));
        on("/delivered_memos.php", r -> memos(r.p("userid"), true));
        on("/images/", r -> {
            String url = IMG + r.path().substring("/images/".length());
            JSONObject p = products.stream().filter(x -> x.getString("thumbnail").equals(url)
                    || x.getJSONArray("images").toList().contains(url)).findFirst().orElse(null);
            if (p == null) return text(404, "No such image");
            BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor(Math.floorMod(p.getString("id").hashCode() * 47, 360) / 360f, 0.6f, 0.9f));
            g.fillRect(0, 0, 200, 200);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return new Res(200, "image/png", out.toByteArray());
        });
        on("/memos/", r -> {
            String name = r.path().substring("/memos/".length());
            byte[] pdf = name.endsWith(".pdf") ? memoPdfs.get(name.substring(0, name.length() - 4)) : null;
            return pdf == null ? text(404, "No such memo") : new Res(200, "application/pdf", pdf);
        });
        // shop-api.example
        on("/customer_address.php", r -> {
            JSONObject u = find(users, "id", r.p("id"));
            return json(u == null ? obj("message", "not found") : obj("mplace", u.getString("mplace"), "mname", u.getString("mname"),
                    "shopname", u.getString("shopname"), "number", u.getString("mobile"), "owner", u.getString("owner")));
        });
        on("/check_stock.php", r -> {
            JSONObject p = find(products, "id", r.p("productId"));
            Integer q = quantity(r.p("quantity"));
            if (p == null) return stockError("Product not found");
            if (q == null) return stockError("Invalid quantity");
            return json(obj("status", "success", "isPossible", q <= p.getInt("stock")));
        });
        on("/update_stock.php", r -> {
            JSONObject p = find(products, "id", r.p("productId"));
            Integer q = quantity(r.p("quantity"));
            if (p == null) return stockError("Product not found");
            if (q == null) return stockError("Invalid quantity");
            if (q > p.getInt("stock")) return stockError("Insufficient stock");
            p.put("stock", p.getInt("stock") - q);
            return json(obj("status", "success", "updatedStock", p.getInt("stock")));
        });
        // www.shop-backend.example
        on("/finalorder.php", r -> {
            for (String f : List.of("Name", "number", "pdfData", "total", "userid"))
                if (r.p(f) == null || r.p(f).isBlank()) return text(400, "Missing field: " + f);
            JSONObject u = find(users, "id", r.p("userid"));
            if (u == null) return text(400, "Unknown user: " + r.p("userid"));
            byte[] pdf;
            try { pdf = Base64.getMimeDecoder().decode(r.p("pdfData")); }
            catch (IllegalArgumentException e) { return text(400, "pdfData is not base64: " + e.getMessage()); }
            String id = nextId(orders);
            orders.add(obj("id", id, "userid", u.getString("id"), "status", "Pending", "date", LocalDate.now().toString(),
                    "total", r.p("total"), "name", r.p("Name"), "number", r.p("number")));
            memoPdfs.put(id, pdf);
            u.put("due", r.p("total"));
            return text(200, "Order placed successfully");
        });
        // shop-backend.example
        on("/get_notifications.php", r -> json(obj("notifications", new JSONArray(notifications.stream().sorted(newestFirst("created_at")).toList()))));
        // app-server.example
        on("/signup.php", r -> {
            for (String f : List.of("mplaces", "mnames", "shopnames", "owners", "mobiles", "passwords", "nulldue", "device_token"))
                if (r.p(f) == null || (r.p(f).isBlank() && !f.equals("device_token"))) return text(400, "Missing field: " + f);
            if (find(users, "mobile", r.p("mobiles")) != null) return text(409, "Mobile number already registered");
            users.add(obj("id", nextId(users), "mobile", r.p("mobiles"), "password", r.p("passwords"), "shopname", r.p("shopnames"),
                    "owner", r.p("owners"), "mplace", r.p("mplaces"), "mname", r.p("mnames"), "due", r.p("nulldue"),
                    "device_token", r.p("device_token")));
            return text(200, "Registration successful");
        });
        on("/login.php", r -> {
            JSONObject u = find(users, "mobile", r.p("mobile"));
            if (u == null || !u.getString("password").equals(r.p("password")))
                return json(obj("status", "error", "message", "Invalid mobile number or password"));
            return json(obj("status", "success", "id", u.getString("id"), "shopname", u.getString("shopname"),
                    "owner", u.getString("owner"), "due", u.getString("due"), "number", u.getString("mobile")));
        });
        // onesignal.com
        on("/api/v1/notifications", r -> {
            // Unlike OneSignal's notification API, which needs a REST API key and an app id, this
            // stub checks neither. A GET lists every body posted so far, and any POST whose body
            // parses as JSON is kept and answered with a random id and a fixed count of one
            // recipient.
            if (r.method().equals("GET")) return json(new JSONArray(pushes));
            try { pushes.add(new JSONObject(r.body())); }
            catch (JSONException e) {
                return new Res(400, JSON, utf8(obj("errors", new JSONArray().put("Body is not JSON: " + e.getMessage())).toString()));
            }
            return json(obj("id", UUID.randomUUID().toString(), "recipients", 1));
        });
    }

    /** A small valid one-page PDF showing the given ASCII lines. */
    static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 30 160 Td");
        for (String l : lines) text.append(" (").append(l.replaceAll("[()\\\\]", "")).append(") Tj 0 -20 Td");
        String stream = text.append(" ET").toString();
        String[] objs = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 200]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                "<</Length " + stream.length() + ">>\nstream\n" + stream + "\nendstream", "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = b.length();
        return b.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n")
                .toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** URL-decodes as UTF-8; a '%' not followed by two hex digits stays a literal '%'. */
    static String dec(String s) { return URLDecoder.decode(s.replaceAll("%(?![0-9A-Fa-f]{2})", "%25"), StandardCharsets.UTF_8); }
    static void parseForm(String s, Map<String, String> m) {
        if (s == null) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
    }

    /** Answers one parsed request head (the body is still unread in {@code in}). */
    static Res answer(String line, String[] lines, InputStream in) throws Exception {
        int sp1 = line.indexOf(' '), sp2 = line.lastIndexOf(' ');
        if (sp1 < 0 || sp2 <= sp1) return text(400, "Bad request line");
        String method = line.substring(0, sp1), target = line.substring(sp1 + 1, sp2).trim();
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int k = lines[i].indexOf(':');
            if (k > 0) headers.put(lines[i].substring(0, k).trim().toLowerCase(Locale.ROOT), lines[i].substring(k + 1).trim());
        }
        if (headers.getOrDefault("transfer-encoding", "").contains("chunked")) return text(411, "Send a Content-Length");
        String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
        target = target.replaceFirst("^https?://[^/]*", "");
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> params = new HashMap<>();
        parseForm(q < 0 ? null : target.substring(q + 1), params);
        if (!headers.getOrDefault("content-type", "").contains("json")) parseForm(body, params);
        Handler h = routes.getOrDefault(path, routes.get(path.substring(0, path.lastIndexOf('/') + 1)));
        if (h == null) return text(404, "Not found: " + path);
        synchronized (StubServer.class) { return h.handle(new Req(method, path, params, body)); }
    }

    static void serve(Socket s) {
        String line = "(none)";
        try (s) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int c, last = 0;
            while ((c = in.read()) != -1) {
                head.write(c);
                last = (last << 8) | c;
                if (last == 0x0D0A0D0A || (last & 0xFFFF) == 0x0A0A) break;
            }
            if (head.size() == 0) return;
            String[] lines = head.toString(StandardCharsets.UTF_8).split("\r?\n");
            line = lines.length == 0 ? "" : lines[0];
            Res res;
            try { res = answer(line, lines, in); } catch (Exception e) { res = text(500, "Server error: " + e); }
            OutputStream out = s.getOutputStream();
            out.write(utf8("HTTP/1.1 " + res.code() + " " + Map.of(200, "OK", 400, "Bad Request", 404, "Not Found", 409, "Conflict",
                    411, "Length Required", 500, "Internal Server Error").get(res.code()) + "\r\nContent-Type: " + res.type()
                    + "\r\nContent-Length: " + res.body().length + "\r\nConnection: close\r\n\r\n"));
            out.write(res.body());
            out.flush();
            System.out.println(line + " -> " + res.code());
        } catch (Exception e) {
            System.err.println("Connection error (" + line + "): " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        seed = new JSONObject(Files.readString(Path.of("stubs/server/seed.json")));
        products = list("products"); users = list("users"); orders = list("orders");
        payments = list("payments"); notifications = list("notifications");
        for (JSONObject o : orders)
            memoPdfs.put(o.getString("id"), pdf("Memo " + o.getString("id"), "Date " + o.getString("date"), "Total " + o.getString("total")));
        routes();
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream f = new FileInputStream("target/stub/server.p12")) { ks.load(f, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        int port = Integer.getInteger("stub.port", 443);
        ServerSocket server = ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("StubServer listening on https://127.0.0.1:" + port);
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }
}
