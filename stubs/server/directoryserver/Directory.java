/*
 * Stand-in for the directory server that the app talks to (R.string.endpoint_url, see
 * PAClient). This class holds the data file in memory and computes every answer from it;
 * DirectoryServer does the HTTP side. Test/development use only.
 */
package directoryserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The data file plus the ratings received since start; answers the /service/ operations. */
final class Directory {

    /** Paths answered under /service/. */
    static final Set<String> OPERATIONS = new HashSet<String>(Arrays.asList("getFamilies", "getTitles",
            "getProvinces", "getLocations", "getMediaType", "getMainCategories", "getParamsShow", "getMore",
            "getBanners", "search", "getCustomerDetail", "insertRating"));

    /** A request the server refuses; becomes a plain-text answer with this status. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One entry of the "listings" array. */
    static final class Listing {
        final JsonObject raw;
        final String id, db;
        final Double lat, lon; // null when the listing has no coordinates
        final double baseRating;
        final int baseCount;

        Listing(JsonObject raw) {
            this.raw = raw;
            id = str(raw, "id");
            db = str(raw, "db");
            lat = number(raw.get("latitude"));
            lon = number(raw.get("longitude"));
            baseCount = raw.has("ratingCount") ? raw.get("ratingCount").getAsInt() : 0;
            Double r = number(raw.get("rating"));
            baseRating = (r == null || baseCount == 0) ? 0 : r;
        }

        String s(String key) {
            return str(raw, key);
        }

        boolean hasPosition() {
            return lat != null && lon != null;
        }
    }

    private final JsonObject root;
    private final String base; // http://127.0.0.1:<port>
    private final List<Listing> listings = new ArrayList<Listing>();
    private final Map<String, Listing> byId = new LinkedHashMap<String, Listing>();
    private final Map<String, JsonObject> families = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> titles = new LinkedHashMap<String, JsonObject>();
    /** id -> {sum, count} of the ratings received; arrays are replaced, never changed. */
    private final ConcurrentHashMap<String, int[]> ratings = new ConcurrentHashMap<String, int[]>();

    Directory(JsonObject root, String base) {
        this.root = root;
        this.base = base;
        for (JsonObject f : objects("families")) {
            families.put(str(f, "id"), f);
            for (JsonObject t : objects(f, "titles")) {
                titles.put(str(t, "id"), t);
            }
        }
        for (JsonObject o : objects("listings")) {
            Listing l = new Listing(o);
            if (l.id.isEmpty() || byId.containsKey(l.id)) {
                throw new IllegalArgumentException("Listing id missing or repeated: '" + l.id + "'");
            }
            if (!l.db.equals("pa") && !l.db.equals("pb")) {
                throw new IllegalArgumentException("Listing " + l.id + " has db '" + l.db + "', not pa/pb");
            }
            listings.add(l);
            byId.put(l.id, l);
        }
    }

    /** Computes the value of the "d" field for an operation of OPERATIONS. */
    JsonElement answer(String op, JsonObject req) {
        String lang = language(req);
        String db = str(req, "typeBD");
        if (db.isEmpty()) {
            db = "pa";
        } else if (!db.equals("pa") && !db.equals("pb")) {
            throw new Failure(400, "typeBD must be \"pa\" or \"pb\", not \"" + db + "\"");
        }
        switch (op) {
        case "getFamilies":
            return items(objects("families"), lang);
        case "getTitles":
            return items(children("families", String.valueOf(requiredInt(req, "idFamily")), "titles"), lang);
        case "getProvinces":
            return items(objects("provinces"), lang);
        case "getLocations":
            return items(children("provinces", String.valueOf(requiredInt(req, "idProvince")), "localities"), lang);
        case "getMediaType":
            return items(objects("mediaTypes"), lang);
        case "getMainCategories": {
            JsonArray out = items(objects("popularCategories"), lang);
            List<JsonObject> in = objects("popularCategories");
            for (int i = 0; i < in.size(); i++) {
                JsonObject o = out.get(i).getAsJsonObject();
                o.addProperty("imageURL", imageUrl(str(in.get(i), "image")));
                o.addProperty("idFamily", str(in.get(i), "idFamily"));
                o.addProperty("idTitulo", str(in.get(i), "idTitulo"));
            }
            return out;
        }
        case "getParamsShow": {
            JsonArray out = new JsonArray();
            JsonObject show = root.has("show") ? root.getAsJsonObject("show") : new JsonObject();
            if (show.has(db)) {
                for (Map.Entry<String, JsonElement> e : show.getAsJsonObject(db).entrySet()) {
                    out.add(item(e.getKey(), e.getValue().getAsString()));
                }
            }
            return out;
        }
        case "getMore": {
            JsonArray out = new JsonArray();
            for (JsonObject m : objects("more")) {
                JsonObject o = new JsonObject();
                o.addProperty("name", text(m.get("name"), lang));
                o.addProperty("url", link(str(m, "url")));
                o.addProperty("image", str(m, "image").isEmpty() ? "" : imageUrl(str(m, "image")));
                o.addProperty("native", m.has("native") && m.get("native").getAsBoolean());
                out.add(o);
            }
            return out;
        }
        case "getBanners":
            return banners(req);
        case "search":
            return search(req, db, lang);
        case "getCustomerDetail":
            return detail(req, lang);
        case "insertRating":
            return new JsonPrimitive(insertRating(req));
        default:
            throw new Failure(404, "Unknown service path: " + op);
        }
    }

    // ---- operations -------------------------------------------------------------------------

    private JsonArray banners(JsonObject req) {
        String family = str(req, "sFamiliaId"), district = str(req, "sNivelAdmId");
        String text = norm(str(req, "sPesquisaf"));
        JsonObject best = null;
        int bestScore = -1;
        for (JsonObject b : objects("banners")) { // all its conditions hold; most conditions wins
            String f = str(b, "familyId"), k = norm(str(b, "keyword")), d = str(b, "districtId");
            boolean ok = (f.isEmpty() || f.equals(family)) && (k.isEmpty() || text.contains(k))
                    && (d.isEmpty() || d.equals(district));
            int score = (f.isEmpty() ? 0 : 1) + (k.isEmpty() ? 0 : 1) + (d.isEmpty() ? 0 : 1);
            if (ok && score > bestScore) {
                best = b;
                bestScore = score;
            }
        }
        JsonArray out = new JsonArray();
        if (best != null) {
            JsonObject o = new JsonObject();
            o.addProperty("url", imageUrl(str(best, "image")));
            o.addProperty("link", link(str(best, "link")));
            out.add(o);
        }
        return out;
    }

    private JsonArray search(JsonObject req, String db, String lang) {
        final double[] pos = position(req);
        String family = str(req, "sFamiliaId"), title = str(req, "sTituloId");
        String province = str(req, "sNivelAdm1"), locality = str(req, "sLocalidadeId");
        String mediaType = str(req, "sTipoMeioId"), contact = squeeze(str(req, "sMeio"));
        String nic = str(req, "nic");
        List<String> words = new ArrayList<String>();
        for (String w : norm(str(req, "sPesquisaf")).split("\\s+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        String mediaField = null;
        if (!mediaType.isEmpty()) {
            for (JsonObject m : objects("mediaTypes")) {
                if (str(m, "id").equals(mediaType)) {
                    mediaField = str(m, "field");
                }
            }
            if (mediaField == null) {
                return new JsonArray(); // unknown media type: nothing has such a contact
            }
        }
        List<Listing> found = new ArrayList<Listing>();
        for (Listing l : listings) {
            if (!l.db.equals(db) || (!family.isEmpty() && !family.equals(l.s("familyId")))
                    || (!title.isEmpty() && !title.equals(l.s("titleId")))
                    || (!province.isEmpty() && !province.equals(l.s("provinceId")))
                    || (!locality.isEmpty() && !locality.equals(l.s("localityId")))
                    || (!nic.isEmpty() && !nic.equals("0") && !nic.equals(l.s("nic")))) {
                continue;
            }
            if (mediaField != null || !contact.isEmpty()) {
                List<String> fields = mediaField != null ? Collections.singletonList(mediaField)
                        : Arrays.asList("telephone", "email", "website");
                boolean match = false;
                for (String f : fields) {
                    String value = squeeze(l.s(f));
                    match |= !value.isEmpty() && value.contains(contact);
                }
                if (!match) {
                    continue;
                }
            }
            if (!words.isEmpty()) {
                String hay = norm(l.s("name") + " " + allTexts(l.raw.get("description")) + " "
                        + allTexts(nameOf(titles.get(l.s("titleId")))) + " "
                        + allTexts(nameOf(families.get(l.s("familyId")))));
                boolean all = true;
                for (String w : words) {
                    all &= hay.contains(w);
                }
                if (!all) {
                    continue;
                }
            }
            found.add(l);
        }
        int order = optionalInt(req, "nTipoOrdenacao", 0);
        if (order == 1) { // stable sorts: ties keep the data file order
            Collections.sort(found, (a, b) -> Double.compare(distance(pos, a), distance(pos, b)));
        } else if (order == 2) {
            Collections.sort(found, (a, b) -> Double.compare(rating(b), rating(a)));
        } else if (order == 3) {
            Collections.sort(found,
                    Comparator.comparing((Listing l) -> norm(l.s("name"))).thenComparing(l -> l.s("name")));
        }
        int first = Math.max(1, optionalInt(req, "nInitial", 1));
        int count = optionalInt(req, "nRecords", 10);
        if (count <= 0) {
            count = 10;
        }
        JsonArray out = new JsonArray();
        for (int i = first - 1; i < found.size() && i < (long) first - 1 + count; i++) {
            Listing l = found.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", l.id);
            o.addProperty("nic", l.s("nic"));
            o.addProperty("name", l.s("name"));
            o.addProperty("address", l.s("address"));
            o.addProperty("description", text(l.raw.get("description"), lang));
            o.addProperty("distance", formatDistance(pos, l));
            o.addProperty("rating", formatRating(rating(l)));
            o.addProperty("latitude", formatCoordinate(l.lat));
            o.addProperty("longitude", formatCoordinate(l.lon));
            out.add(o);
        }
        return out;
    }

    private JsonObject detail(JsonObject req, String lang) {
        Listing l = listing(requiredString(req, "id"));
        if (l == null) {
            throw new Failure(404, "Unknown listing id: " + str(req, "id"));
        }
        double[] pos = position(req);
        JsonObject o = new JsonObject();
        o.addProperty("id", l.id);
        o.addProperty("nic", l.s("nic"));
        o.addProperty("name", l.s("name"));
        o.addProperty("title", text(nameOf(titles.get(l.s("titleId"))), lang));
        o.addProperty("description", text(l.raw.get("description"), lang));
        o.addProperty("address", l.s("address"));
        o.addProperty("distance", formatDistance(pos, l));
        o.addProperty("rate", formatRating(rating(l)));
        for (String key : new String[] { "telephone", "otherNumbers", "email", "website", "video" }) {
            o.addProperty(key, l.s(key));
        }
        o.addProperty("logoUrl", l.s("logo").isEmpty() ? "" : imageUrl(l.s("logo")));
        o.addProperty("nExtras", String.valueOf(extras(l, lang).size()));
        for (String key : new String[] { "clickToCall", "smsToCall", "smsToCallLA" }) {
            o.addProperty(key, l.s(key));
        }
        o.addProperty("latitude", formatCoordinate(l.lat));
        o.addProperty("longitude", formatCoordinate(l.lon));
        return o;
    }

    private String insertRating(JsonObject req) {
        String id = requiredString(req, "id");
        final int value = requiredInt(req, "nRating");
        if (listing(id) == null) {
            return "ERROR: unknown listing id " + id;
        }
        if (value < 1 || value > 5) {
            return "ERROR: rating must be between 1 and 5, got " + value;
        }
        int[] old, now;
        do {
            old = ratings.get(id);
            now = old == null ? new int[] { value, 1 } : new int[] { old[0] + value, old[1] + 1 };
        } while (old == null ? ratings.putIfAbsent(id, now) != null : !ratings.replace(id, old, now));
        return "OK";
    }

    // ---- used by the details web page -------------------------------------------------------

    Listing listing(String id) {
        return byId.get(id);
    }

    List<String> extras(Listing l, String lang) {
        List<String> out = new ArrayList<String>();
        for (JsonElement e : array(l.raw, "extras")) {
            out.add(text(e, lang));
        }
        return out;
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** Current average: (base * count + sum of received) / (count + received), 0 when unrated. */
    double rating(Listing l) {
        int[] r = ratings.get(l.id);
        int n = l.baseCount + (r == null ? 0 : r[1]);
        return n == 0 ? 0 : (l.baseRating * l.baseCount + (r == null ? 0 : r[0])) / n;
    }

    static String formatRating(double r) {
        String s = String.format(Locale.ROOT, "%.1f", r);
        return s.equals("0.0") ? "0" : s.replace('.', ',');
    }

    static String formatCoordinate(Double d) {
        return d == null ? "" : BigDecimal.valueOf(d).stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /** Km from the request position, +infinity when either side has no position. */
    static double distance(double[] pos, Listing l) {
        if (pos == null || !l.hasPosition()) {
            return Double.POSITIVE_INFINITY;
        }
        double dLat = Math.toRadians(l.lat - pos[0]), dLon = Math.toRadians(l.lon - pos[1]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(pos[0]))
                * Math.cos(Math.toRadians(l.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String formatDistance(double[] pos, Listing l) {
        double d = distance(pos, l);
        return Double.isInfinite(d) ? "" : String.format(Locale.ROOT, "%.3f", d).replace('.', ',');
    }

    /** latPosition/lonPosition as numbers or strings ("38.7", "38,7"); null when absent or 0,0. */
    static double[] position(JsonObject req) {
        double[] p = { 0, 0 };
        String[] keys = { "latPosition", "lonPosition" };
        for (int i = 0; i < 2; i++) {
            String s = str(req, keys[i]).replace(',', '.');
            try {
                p[i] = s.isEmpty() ? 0 : Double.parseDouble(s);
            } catch (NumberFormatException e) {
                throw new Failure(400, keys[i] + " is not a number: " + s);
            }
            if (Double.isNaN(p[i]) || Double.isInfinite(p[i])) {
                throw new Failure(400, keys[i] + " is not a finite number");
            }
        }
        return (p[0] == 0 && p[1] == 0) ? null : p;
    }

    private static String language(JsonObject req) {
        String l = str(req, "language").toLowerCase(Locale.ROOT);
        int cut = l.indexOf('-') >= 0 ? l.indexOf('-') : l.indexOf('_');
        return cut > 0 ? l.substring(0, cut) : (l.isEmpty() ? "pt" : l);
    }

    /** A name in the wanted language: a plain string, or {"pt":..,"en":..} (lang, else pt, else first). */
    static String text(JsonElement e, String lang) {
        if (e == null || e.isJsonNull()) {
            return "";
        }
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(lang)) {
                return text(o.get(lang), lang);
            }
            if (o.has("pt")) {
                return text(o.get("pt"), lang);
            }
            return o.entrySet().isEmpty() ? "" : text(o.entrySet().iterator().next().getValue(), lang);
        }
        return e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /** Every language version of a name, for text search. */
    private static String allTexts(JsonElement e) {
        if (e == null || !e.isJsonObject()) {
            return text(e, "pt");
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
            sb.append(text(x.getValue(), "pt")).append(' ');
        }
        return sb.toString();
    }

    private static JsonElement nameOf(JsonObject o) {
        return o == null ? null : o.get("name");
    }

    /** Lower case without accents: "Farmácia" -> "farmacia". */
    static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static String squeeze(String s) {
        return norm(s).replaceAll("\\s+", "");
    }

    private String imageUrl(String file) {
        return base + "/images/" + file;
    }

    private String link(String s) {
        return s.replace("{base}", base);
    }

    private static JsonObject item(String id, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        return o;
    }

    private static JsonArray items(List<JsonObject> in, String lang) {
        JsonArray out = new JsonArray();
        for (JsonObject o : in) {
            out.add(item(str(o, "id"), text(o.get("name"), lang)));
        }
        return out;
    }

    private List<JsonObject> objects(String key) {
        return objects(root, key);
    }

    /** The objects of an array field; empty when the field is missing. */
    private static List<JsonObject> objects(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : array(o, key)) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** The child list (e.g. titles) of the parent with this id in a top-level array; empty if none. */
    private List<JsonObject> children(String key, String parentId, String childKey) {
        for (JsonObject p : objects(key)) {
            if (str(p, "id").equals(parentId)) {
                return objects(p, childKey);
            }
        }
        return Collections.emptyList();
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static Double number(JsonElement e) {
        String s = e == null || e.isJsonNull() ? "" : e.getAsString().trim().replace(',', '.');
        return s.isEmpty() ? null : Double.valueOf(s);
    }

    /** A string field; "" when missing or null. Objects and arrays are refused. */
    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        if (!e.isJsonPrimitive()) {
            throw new Failure(400, "Field " + key + " must be a string or number");
        }
        return e.getAsString().trim();
    }

    private static String requiredString(JsonObject o, String key) {
        String s = str(o, key);
        if (s.isEmpty()) {
            throw new Failure(400, "Missing required field " + key);
        }
        return s;
    }

    private static int requiredInt(JsonObject o, String key) {
        String s = requiredString(o, key);
        try {
            return new BigDecimal(s).intValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw new Failure(400, "Field " + key + " must be an integer, got " + s);
        }
    }

    private static int optionalInt(JsonObject o, String key, int def) {
        return str(o, key).isEmpty() ? def : requiredInt(o, key);
    }
}
