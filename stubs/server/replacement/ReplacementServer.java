/*
 * Replacement, for runs and tests here, of the stations API, the trip endpoint, the links service
 * and the Google Directions web service, which can't be reached here.
 */
package replacement;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.text.Normalizer;
import java.util.*;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ReplacementServer {
    private static final String API = "/api/v2/android/";
    private static HttpServer server;
    private static List<Site> sites;

    private record Site(JsonObject json, String town, String postcode, double[] pos) {}

    private record Hit(JsonObject json, double km) {}

    public static void main(String[] args) throws IOException {
        System.out.println(start());
    }

    /**
     * Binds to the loopback address on a port the system picks and returns that port, where the
     * real services are reached on their own hosts; later calls reuse the first server and its
     * loaded stations.
     */
    public static synchronized int start() throws IOException {
        if (server == null) {
            sites = load();
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.createContext("/", ReplacementServer::handle);
            s.setExecutor(Executors.newFixedThreadPool(4));
            s.start();
            server = s;
        }
        return server.getAddress().getPort();
    }

    private static List<Site> load() throws IOException {
        try (InputStream in = ReplacementServer.class.getResourceAsStream("stations.json")) {
            List<Site> list = new ArrayList<>();
            for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonArray()) {
                JsonObject d = e.getAsJsonObject();
                d.addProperty("address", str(d, "street") + ", " + str(d, "postcode") + " " + str(d, "town"));
                for (JsonElement f : d.getAsJsonArray("carburants")) {
                    JsonObject c = f.getAsJsonObject();
                    String info = str(c, "ruptureInfo");
                    c.addProperty("majoration", str(c, "majoration"));
                    c.addProperty("rupture", String.valueOf(!info.isEmpty()));
                    c.addProperty("ruptureInfo", info);
                }
                JsonObject o = new JsonObject();
                String[] keys = {"id", "name", "brand", "address", "latitude", "longitude", "services", "carburants"};
                for (String k : keys) o.add(k, d.get(k));
                double[] pos = {d.get("latitude").getAsDouble(), d.get("longitude").getAsDouble()};
                list.add(new Site(o, norm(str(d, "town")), norm(str(d, "postcode")), pos));
            }
            return list;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            boolean post = method.equals("POST");
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            JsonObject out = null;
            if (post && path.startsWith(API)) {
                out = api(path.substring(API.length()), form(body));
            } else if (post && path.equals("/api/link")) {
                out = link(body);
            } else if (method.equals("GET") && path.equals("/maps/api/directions/json")) {
                out = directions(form(ex.getRequestURI().getRawQuery()));
            }
            if (out == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = out.toString().getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
        } finally {
            ex.close();
        }
    }

    private static JsonObject api(String name, Map<String, String> q) {
        double[] p = point(q.get("latitude") + ";" + q.get("longitude"), ";");
        Set<String> fuels = list(q.get("carburantPref"));
        Set<String> brands = list(q.get("distributeurPref"));
        double radius = num(q.get("distanceMax"));
        boolean byPrice = "prix".equals(q.get("triPref"));
        List<Hit> hits = new ArrayList<>();
        switch (name) {
            case "geolocalisation" -> {
                for (Site s : near(p, radius)) add(hits, s, fuels, brands, p);
                sort(hits, byPrice);
            }
            case "favoris" -> {
                for (int i = 0; q.containsKey("favoris[" + i + "]"); i++) {
                    Site s = byId(q.get("favoris[" + i + "]"));
                    if (s != null) add(hits, s, fuels, null, p);
                }
                if (p != null) sort(hits, byPrice);
            }
            case "moinscher" -> {
                Set<String> one = Set.of(q.getOrDefault("carburant", "").toLowerCase(Locale.ROOT));
                for (Site s : near(p, radius)) add(hits, s, one, brands, p);
                hits.removeIf(h -> price(h.json()) == Double.MAX_VALUE);
                sort(hits, true);
            }
            case "map" -> {
                for (Site s : near(p, 20)) add(hits, s, null, null, p);
                sort(hits, false);
            }
            case "search" -> {
                String t = norm(q.getOrDefault("search", ""));
                for (Site s : sites) {
                    if (!t.isEmpty() && (t.equals(s.town()) || t.equals(s.postcode()))) add(hits, s, fuels, brands, null);
                }
            }
            case "details" -> {
                Site s = byId(q.get("id"));
                JsonObject out = s == null ? new JsonObject() : obj("site", view(s, null, p));
                out.addProperty("dejaVote", "false");
                return out;
            }
            case "itineraire" -> {
                long t0 = System.nanoTime();
                double r = num(q.get("rayon"));
                for (int i = 0; q.containsKey("itineraire[" + i + "]"); i++) {
                    double[] pt = point(q.get("itineraire[" + i + "]"), ";");
                    List<Hit> part = new ArrayList<>();
                    for (Site s : near(pt, r)) add(part, s, fuels, null, pt);
                    sort(part, false);
                    hits.addAll(part);
                }
                JsonObject out = obj("sites", array(hits));
                out.addProperty("seconds", String.format(Locale.ROOT, "%.3f", (System.nanoTime() - t0) / 1e9));
                return out;
            }
            default -> {
                return null;
            }
        }
        return obj("sites", array(hits));
    }

    private static JsonArray array(List<Hit> hits) {
        JsonArray a = new JsonArray();
        hits.forEach(h -> a.add(h.json()));
        return a;
    }

    private static void add(List<Hit> hits, Site s, Set<String> fuels, Set<String> brands, double[] p) {
        if (brands != null && !brands.contains(s.json().get("brand").getAsString())) return;
        JsonObject v = view(s, fuels, p);
        if (v != null) hits.add(new Hit(v, p == null ? 0 : km(p, s.pos())));
    }

    /** Copy keeping only the given fuels (null: all) plus distance to p; null if no fuel is left. */
    private static JsonObject view(Site s, Set<String> fuels, double[] p) {
        JsonObject v = s.json().deepCopy();
        if (fuels != null) {
            JsonArray kept = new JsonArray();
            for (JsonElement c : v.getAsJsonArray("carburants")) {
                String title = c.getAsJsonObject().get("title").getAsString().toLowerCase(Locale.ROOT);
                if (fuels.contains(title)) kept.add(c);
            }
            if (kept.isEmpty()) return null;
            v.add("carburants", kept);
        }
        if (p != null) v.addProperty("distance", String.format(Locale.ROOT, "%.1f km", km(p, s.pos())));
        return v;
    }

    /** Cheapest fuel not out of stock, MAX_VALUE if none. */
    private static double price(JsonObject site) {
        double min = Double.MAX_VALUE;
        for (JsonElement e : site.getAsJsonArray("carburants")) {
            JsonObject c = e.getAsJsonObject();
            if (!"true".equals(c.get("rupture").getAsString())) min = Math.min(min, Double.parseDouble(c.get("price").getAsString()));
        }
        return min;
    }

    private static void sort(List<Hit> hits, boolean byPrice) {
        Comparator<Hit> byKm = Comparator.comparingDouble(Hit::km);
        hits.sort(byPrice ? Comparator.<Hit>comparingDouble(h -> price(h.json())).thenComparing(byKm) : byKm);
    }

    private static List<Site> near(double[] p, double radius) {
        List<Site> list = new ArrayList<>();
        if (p != null) for (Site s : sites) if (km(p, s.pos()) <= radius) list.add(s);
        return list;
    }

    private static Site byId(String id) {
        for (Site s : sites) if (s.json().get("id").getAsString().equals(id)) return s;
        return null;
    }

    private static JsonObject link(String body) {
        JsonObject out = new JsonObject();
        try {
            String pkg = JsonParser.parseString(body).getAsJsonObject().get("package").getAsString();
            for (int i = 1; i <= 2; i++) {
                out.addProperty("title" + i, "Other app " + i + " from " + pkg);
                out.addProperty("link" + i, "market://details?id=" + pkg + ".other" + i);
            }
        } catch (RuntimeException noPackage) {
            return new JsonObject();
        }
        return out;
    }

    /** Straight line origin to destination, a point about every 100 m, as encoded polylines. */
    private static JsonObject directions(Map<String, String> q) {
        // Only origin and destination are read, each as "lat,lng"; mode, waypoints, key and all
        // other parameters are ignored, and addresses or place names, which the real service
        // geocodes, give NOT_FOUND here.
        double[] a = point(q.get("origin"), ",");
        double[] b = point(q.get("destination"), ",");
        JsonObject out = obj("status", new JsonPrimitive("NOT_FOUND"));
        JsonArray routes = new JsonArray();
        out.add("routes", routes);
        if (a == null || b == null || Arrays.equals(a, b)) return out;
        // One segment per 100 m, at least one: 12.34 km gives round(123.4) = 123 segments and 124
        // points, so length alone sets the detail, not the road's shape as in the real service.
        int n = Math.max(1, (int) Math.round(km(a, b) * 10));
        JsonArray steps = new JsonArray();
        // Steps cover 999 segments each and share their boundary points, e.g. n = 2500 gives steps
        // over points 0-999, 999-1998 and 1998-2500; deltas restart at zero in each step, so each
        // polyline decodes alone. Real steps follow turns and also carry distance, duration and
        // instructions, which these lack.
        for (int from = 0; from < n; from += 999) {
            int to = Math.min(n, from + 999);
            StringBuilder sb = new StringBuilder();
            long lastLat = 0, lastLng = 0;
            for (int i = from; i <= to; i++) {
                long lat = Math.round((a[0] + (b[0] - a[0]) * i / n) * 1e5);
                long lng = Math.round((a[1] + (b[1] - a[1]) * i / n) * 1e5);
                encode(sb, lat - lastLat);
                encode(sb, lng - lastLng);
                lastLat = lat;
                lastLng = lng;
            }
            steps.add(obj("polyline", obj("points", new JsonPrimitive(sb.toString()))));
        }
        // Exactly one route with one leg is returned, never alternatives, and it has no bounds,
        // overview polyline or summary, which the service's routes carry.
        JsonArray legs = new JsonArray();
        legs.add(obj("steps", steps));
        routes.add(obj("legs", legs));
        out.addProperty("status", "OK");  // replaces NOT_FOUND in place, key order kept
        return out;
    }

    private static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static void encode(StringBuilder sb, long delta) {
        long v = delta < 0 ? ~(delta << 1) : delta << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    private static double km(double[] a, double[] b) {
        double h = Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            m.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
        }
        return m;
    }

    /** Items of a ';'-terminated list, lower case; null (no filter) when absent or empty. */
    private static Set<String> list(String s) {
        if (s == null) return null;
        Set<String> set = new HashSet<>();
        for (String item : s.split(";")) if (!item.isBlank()) set.add(item.trim().toLowerCase(Locale.ROOT));
        return set.isEmpty() ? null : set;
    }

    /** A radius in km; 20 when absent, unreadable or 0. */
    private static double num(String s) {
        try {
            double d = Double.parseDouble(s);
            return d > 0 ? d : 20;
        } catch (RuntimeException e) {
            return 20;
        }
    }

    /** "lat<sep>lng" as {lat, lng}; null if unreadable. */
    private static double[] point(String s, String sep) {
        try {
            String[] p = s.split(sep);
            return p.length == 2 ? new double[] {Double.parseDouble(p[0]), Double.parseDouble(p[1])} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String str(JsonObject o, String k) {
        return o == null || !o.has(k) ? "" : o.get(k).getAsString();
    }

    private static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }
}
