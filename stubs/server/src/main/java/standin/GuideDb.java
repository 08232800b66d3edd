/*
 * Stand-in server: builds, on each request, the files a guide download delivers. The guide database
 * and the street index (node index) are SQLite files made from the app's own schema
 * (src/main/sql/guides.sql, read on every build) and filled from the sample data and the current
 * state (likes add to the votes, new reviews and uploaded photos are included); each is checked
 * with the app's import check (sql.xml) before it is sent. The map is a tar of the guide's tiles.
 */
package standin;

import org.sqlite.SQLiteConnection;
import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.DeflaterOutputStream;

import static standin.GuideData.a;
import static standin.GuideData.d;
import static standin.GuideData.i;
import static standin.GuideData.kids;
import static standin.GuideData.text;

final class GuideDb {
    /** Folder of the tile source in the map tar: the app's XYTileSource is named "tiles" (MapTileProviderDefault). */
    static final String TILE_SOURCE = "tiles";

    private final File schemaFile;
    private final Settings settings;
    private final GuideData data;
    private final State state;
    private static final Set<String> warned = java.util.Collections.synchronizedSet(new LinkedHashSet<>());

    GuideDb(File schemaFile, Settings settings, GuideData data, State state) {
        this.schemaFile = schemaFile;
        this.settings = settings;
        this.data = data;
        this.state = state;
    }

    /** Builds every guide and street index once at start-up and logs what the app's import check says. */
    void selfCheck() {
        for (int id : data.guides.keySet()) {
            try {
                int size = guide(id, "en", 0, true).length;
                int index = nodeIndex(id).length;
                StandIn.log("guide " + id + ": database " + size + " bytes, street index " + index + " bytes, import check passed");
            } catch (Exception e) {
                StandIn.log("WARNING: guide " + id + " does not build yet: " + e.getMessage());
            }
        }
    }

    // ---- guide database --------------------------------------------------------------------

    /** The guide database of a guide in a language; without full, only the places marked as preview. */
    byte[] guide(int guideId, String lang, int tripId, boolean full) throws Exception {
        Element g = data.guide(guideId);
        return build(out -> new GuideRows(out, g, guideId, lang, tripId, full).all(),
                settings.get("sql_check_database_to_import", null), settings.array("db_guide_tables_to_import"));
    }

    private final class GuideRows {
        final Out out;
        final Element g;
        final int id, trip;
        final String lang, chapterTable, reviewTable;
        final boolean full;
        final int[] regionCountry;
        final Set<Integer> done = new LinkedHashSet<>();

        GuideRows(Out out, Element g, int id, String lang, int trip, boolean full) throws SQLException {
            this.out = out;
            this.g = g;
            this.id = id;
            this.lang = lang;
            this.trip = trip;
            this.full = full;
            this.regionCountry = data.regionAndCountry(g);
            List<String> tables = settings.array("db_guide_tables_to_import");
            chapterTable = out.tableWith("chapterText", tables, "LocationChapters");
            reviewTable = out.tableWith("reviewText", tables, "LocationReviews");
        }

        void all() throws Exception {
            for (int placeId : regionCountry) {
                Element p = data.places.get(placeId);
                if (p == null) continue;
                location(placeId, i(p, "parent", 0), 0, i(p, "group", 0), i(p, "type", 0), false, 0, 0, 0, null, null);
                texts(placeId, GuideData.name(p, lang), "", "", null, "");
            }
            int votes = i(g, "votes", 0) + state.likes(id);
            location(id, regionCountry[0], votes, i(g, "group", 2), i(g, "type", 7), true, d(g, "latitude"),
                    d(g, "longitude"), 0, null, null);
            texts(id, GuideData.name(g, lang), text(g, "description", lang), text(g, "teaser", lang),
                    a(g, "type_name"), data.parentsName(g, false, lang));
            facts(id, g);
            out.row("GuideLocationMapping", "guideId", id, "tripId", trip, "locationId", id);
            out.row("FlatLocationHierarchy", "locationId", id, "cityId", id, "regionId", regionCountry[0], "countryId", regionCountry[1]);
            meta("guide_name", GuideData.name(g, lang));
            meta("cover_large", a(g, "cover"));
            meta("guide_location_count_communicated", a(g, "location_count_communicated"));
            Element map = kids(g, "map").get(0);
            out.row("MapBoundaries", "guideId", id, "language", lang,
                    "upperLeftLatitude", d(map, "upper_left_latitude"), "upperLeftLongitude", d(map, "upper_left_longitude"),
                    "bottomRightLatitude", d(map, "bottom_right_latitude"), "bottomRightLongitude", d(map, "bottom_right_longitude"),
                    "maxZoomLevel", i(map, "max_zoom", 15));
            walk(g, 0, 0, id);
            // The trip (location 1400000000 + trip id) as a chapter of the trips category: the app's
            // guide introduction shows its description. Like a chapter it is no place: it has no
            // coordinates (0, 0), so the map and the AR view leave it out.
            int tripLoc = 1400000000 + trip;
            out.row("CategoryLocationMapping", "guideId", id, "tripId", trip, "language", lang,
                    "ancestorViewId", 0, "parentViewId", id, "currentViewId", 1000000106, "childViewId", tripLoc,
                    "listTypeId", 0, "count", 0, "seqOrder", 1);
            location(tripLoc, id, 0, 0, 0, false, 0, 0, 0, null, null);
            texts(tripLoc, GuideData.name(g, lang), text(g, "description", lang), text(g, "teaser", lang), null,
                    data.parentsName(g, false, lang));
            out.row("GuideLocationMapping", "guideId", id, "tripId", trip, "locationId", tripLoc);
        }

        /** One level of the chapter hierarchy (CategoryLocationMapping), then the levels below. */
        void walk(Element parentEl, int ancestor, int parent, int current) throws Exception {
            int seq = 0;
            for (Element c : visible(parentEl)) {
                String tag = c.getTagName();
                int childId = tag.equals("picture") ? GuideData.GALLERY_OFFSET + i(c, "media", 0) : i(c, "id", 0);
                int listType = switch (tag) {
                    case "poi" -> 1;                  // LocationListItem
                    case "page" -> 10;                // WebViewItem: the chapter text
                    case "picture" -> 8;              // GalleryItem
                    default -> "gallery".equals(a(c, "kind")) ? 7 : 0;   // GalleryParentItem / CategoryListItem
                };
                int count = tag.equals("chapter") ? visible(c).size() : 0;
                out.row("CategoryLocationMapping", "guideId", id, "tripId", trip, "language", lang,
                        "ancestorViewId", ancestor, "parentViewId", parent, "currentViewId", current,
                        "childViewId", childId, "listTypeId", listType, "count", count, "seqOrder", ++seq);
                if (done.add(childId)) locationOf(c, tag, childId, current);
                if (tag.equals("chapter")) walk(c, parent, current, childId);
            }
        }

        List<Element> visible(Element e) {
            List<Element> list = new ArrayList<>();
            for (Element c : kids(e, null)) {
                String tag = c.getTagName();
                if (tag.equals("chapter") || e != g && (tag.equals("page") || tag.equals("picture")
                        || tag.equals("poi") && (full || "1".equals(a(c, "preview"))))) {
                    list.add(c);
                }
            }
            return list;
        }

        void locationOf(Element c, String tag, int locId, int parentView) throws Exception {
            String name = GuideData.name(c, lang);
            String town = data.parentsName(g, true, lang);
            switch (tag) {
                case "poi" -> {
                    List<Element> media = kids(c, "media");
                    Element first = media.isEmpty() ? null : media.get(0);
                    location(locId, id, i(c, "votes", 0) + state.likes(locId), i(c, "group", 0), i(c, "type", 0),
                            first != null, d(c, "latitude"), d(c, "longitude"), i(c, "elevation", 0),
                            first == null ? null : a(first, "source"), first == null ? null : a(first, "author"));
                    texts(locId, name, text(c, "description", lang), text(c, "teaser", lang), a(c, "type_name"), town);
                    facts(locId, c);
                    int seq = 0;
                    for (Element m : media) media(locId, i(m, "id", 0), a(m, "author"), a(m, "source"), ++seq);
                    for (Map<String, Object> p : state.query(
                            "SELECT p.id, u.name FROM photos p LEFT JOIN users u ON u.id = p.user_id WHERE location_id = ? ORDER BY p.id", locId)) {
                        out.row("LocationMedia", "guideId", id, "tripId", trip, "locationId", locId, "mediaTypeId", 1,
                                "mediaUrl", "http://" + settings.host() + "/photos/" + p.get("id"), "mediaAuthor", p.get("name"),
                                "mediaSource", "upload", "prefetchLevel", 2, "seqOrder", ++seq);
                    }
                    String article = text(c, "article", lang);
                    if (article != null) chapter(locId, article);
                    for (Element r : kids(c, "review")) {
                        out.row(reviewTable, "reviewId", i(r, "id", 0), "locationId", locId, "authorId", i(r, "author_id", 0),
                                "authorName", a(r, "author"), "creationTime", a(r, "time"), "reviewText", r.getTextContent().trim());
                    }
                    for (Map<String, Object> r : state.query("SELECT * FROM reviews WHERE location_id = ? ORDER BY id", locId)) {
                        out.row(reviewTable, "reviewId", r.get("id"), "locationId", locId, "authorId", r.get("user_id"),
                                "authorName", r.get("author_name"), "creationTime", r.get("created"), "reviewText", r.get("text"));
                    }
                    out.row("FlatLocationHierarchy", "locationId", locId, "cityId", id, "regionId", regionCountry[0],
                            "countryId", regionCountry[1]);
                }
                // Chapters, pages and pictures are not places: they have no coordinates (0, 0).
                case "page" -> {
                    location(locId, parentView, 0, 0, 0, false, 0, 0, 0, null, null);
                    texts(locId, name, "", "", null, town);
                    chapter(locId, c.getTextContent().trim());
                }
                case "picture" -> {
                    location(locId, parentView, 0, 0, 0, true, 0, 0, 0, "own work", a(c, "author"));
                    texts(locId, name, "", "", null, town);
                    media(locId, i(c, "media", 0), a(c, "author"), "own work", 1);
                }
                default -> {
                    location(locId, parentView, 0, 0, 0, false, 0, 0, 0, null, null);
                    texts(locId, name, "", "", null, town);
                }
            }
            out.row("GuideLocationMapping", "guideId", id, "tripId", trip, "locationId", locId);
        }

        void location(int locId, int parent, int votes, int group, int type, boolean hasImage, double lat, double lon,
                      int elevation, String source, String author) throws SQLException {
            Element e = data.locations.containsKey(locId) ? data.locations.get(locId).el() : null;
            out.row("Location", "locationId", locId, "parentId", parent, "votes", votes,
                    "added_to_trip_count", e == null ? 0 : i(e, "added_to_trip_count", 0),
                    "categoryId", group, "categorySubId", type, "hasImage", hasImage ? 1 : 0, "latitude", lat,
                    "longitude", lon, "elevation", elevation, "mediaSourceType", source, "mediaSourceAuthor", author,
                    "ltpLevel", 0);
        }

        void texts(int locId, String name, String description, String teaser, String subName, String parents) throws SQLException {
            out.row("LocationLanguage", "locationId", locId, "language", lang, "name", name,
                    "description", description == null ? "" : description, "teaser", teaser == null ? "" : teaser,
                    "categorySubName", subName, "parentsName", parents, "authorId", 0);
        }

        void facts(int locId, Element e) throws SQLException {
            for (Element f : kids(e, "fact")) {
                out.row("LocationFacts", "locationId", locId, "language", lang, "typeId", i(f, "type", 3),
                        "type", a(f, "name"), "value", data.fill(f.getTextContent().trim()));
            }
        }

        void media(int locId, int mediaId, String author, String source, int seq) throws SQLException {
            out.row("LocationMedia", "guideId", id, "tripId", trip, "locationId", locId, "mediaTypeId", 1,
                    "mediaUrl", mediaUrl(mediaId), "mediaAuthor", author, "mediaSource", source,
                    "prefetchLevel", seq == 1 ? 1 : 2, "seqOrder", seq);
        }

        void chapter(int locId, String html) throws Exception {
            out.row(chapterTable, "locationId", locId, "language", lang, "typeId", 1, "chapterText", deflateBase64(html),
                    "authorId", 0, "url", "http://" + settings.host() + "/" + lang + "/guide/show/" + locId);
        }

        void meta(String key, String value) throws SQLException {
            out.row("GuideMetaData", "guideId", id, "tripId", trip, "language", lang, "key", key, "value", value);
        }
    }

    String mediaUrl(int mediaId) {
        return "http://" + settings.host() + settings.apiPaths().get("img_by_mediaid") + "/" + mediaId;
    }

    /** HTML as the app's chapter view reads it: zlib-deflated, then Base64. */
    static String deflateBase64(String html) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(bytes)) {
            z.write(html.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    // ---- street index ---------------------------------------------------------------------

    /** The street index of a guide (Osm* tables and the transliterations), or null if it has no streets. */
    byte[] nodeIndex(int guideId) throws Exception {
        Element g = data.guide(guideId);
        if (kids(g, "street").isEmpty()) return null;
        List<Element> rules = kids(data.store, "transliteration");
        return build(out -> {
            for (Element b : kids(g, "district")) {
                out.row("OsmBoundary", "boundaryId", i(b, "id", 0), "locationId", guideId, "name", a(b, "name"),
                        "adminLevel", i(b, "level", 10));
            }
            for (Element s : kids(g, "street")) {
                int sid = i(s, "id", 0);
                String name = a(s, "name");
                String normalized = name.toLowerCase();
                for (Element r : rules) normalized = normalized.replaceAll(a(r, "original"), a(r, "transliterated"));
                out.row("OsmData", "osmDataId", sid, "locationId", guideId, "typeId", i(s, "type", 1), "name", name,
                        "normalizedName", normalized, "latitude", d(s, "latitude"), "longitude", d(s, "longitude"));
                for (Element n : kids(s, "number")) {
                    out.row("OsmStreetNumber", "osmDataId", sid, "locationId", guideId, "number", a(n, "n"),
                            "latitude", d(n, "latitude"), "longitude", d(n, "longitude"));
                }
                for (String b : s.getAttribute("districts").split(",")) {
                    if (!b.isBlank()) {
                        out.row("OsmDataBoundaryMapping", "osmDataId", sid, "locationId", guideId, "boundaryId", Integer.parseInt(b.trim()));
                    }
                }
            }
            for (Element r : rules) out.row("StringTransliterations", "original", a(r, "original"), "transliterated", a(r, "transliterated"));
        }, settings.get("sql_check_node_index_database_to_import", null), settings.array("db_guide_node_index_tables_to_import"));
    }

    // ---- map tiles ---------------------------------------------------------------------------

    /** The guide's map tiles as a tar: tiles/, tiles/z/, tiles/z/x/ (directories first), tiles/z/x/y.png. */
    byte[] mapTar(int guideId) {
        Element map = kids(data.guide(guideId), "map").get(0);
        Media.Tar tar = new Media.Tar();
        tar.dir(TILE_SOURCE + "/");
        for (int z = i(map, "min_zoom", 12); z <= i(map, "max_zoom", 15); z++) {
            tar.dir(TILE_SOURCE + "/" + z + "/");
            int x0 = tileX(d(map, "upper_left_longitude"), z), x1 = tileX(d(map, "bottom_right_longitude"), z);
            int y0 = tileY(d(map, "upper_left_latitude"), z), y1 = tileY(d(map, "bottom_right_latitude"), z);
            for (int x = x0; x <= x1; x++) {
                tar.dir(TILE_SOURCE + "/" + z + "/" + x + "/");
                for (int y = y0; y <= y1; y++) tar.file(TILE_SOURCE + "/" + z + "/" + x + "/" + y + ".png", tile(z, x, y));
            }
        }
        return tar.finish();
    }

    /**
     * Media.png gets only a 256 by 256 size and one colour that Media.colour derives from the
     * tile's z/x/y path, so no map drawing goes into these tiles, unlike a real tile source, whose
     * tiles show the rendered map.
     */
    static byte[] tile(int z, int x, int y) {
        return Media.png(256, 256, Media.colour("tile/" + z + "/" + x + "/" + y));
    }

    static int tileX(double lon, int z) {
        return (int) Math.floor((lon + 180) / 360 * (1 << z));
    }

    static int tileY(double lat, int z) {
        double r = Math.toRadians(lat);
        return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z));
    }

    // ---- building a SQLite file from the app's schema ----------------------------------------

    interface Filler {
        void fill(Out out) throws Exception;
    }

    private byte[] build(Filler filler, String check, List<String> requiredTables) throws Exception {
        File tmp = File.createTempFile("stand-in-", ".sqlite");
        try {
            try (Out out = new Out(tmp)) {
                filler.fill(out);
                out.c.commit();
                if (check == null) throw new IllegalStateException("import check not found in the app's settings");
                try (PreparedStatement ps = out.c.prepareStatement(check); ResultSet rs = ps.executeQuery()) {
                    rs.next();
                } catch (SQLException e) {
                    throw new IllegalStateException("the app's import check fails: " + e.getMessage(), e);
                }
                for (String table : requiredTables) {
                    if (out.columns(table).isEmpty()) throw new IllegalStateException("table " + table + " missing in the schema");
                }
            }
            return Files.readAllBytes(tmp.toPath());
        } finally {
            Files.deleteIfExists(tmp.toPath());
            Files.deleteIfExists(new File(tmp.getPath() + "-journal").toPath());
        }
    }

    /** A new SQLite file holding the app's schema; rows are added by column name. */
    final class Out implements AutoCloseable {
        final Connection c;
        private final Map<String, Set<String>> columns = new HashMap<>();

        Out(File file) throws Exception {
            c = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            try (java.sql.Statement s = c.createStatement()) {
                s.execute("PRAGMA page_size = 1024");   // small files: the schema has many nearly empty tables
            }
            c.setAutoCommit(false);
            String schema = Files.readString(schemaFile.toPath()).lines()
                    .filter(l -> !l.startsWith(".")).collect(Collectors.joining("\n"));
            c.unwrap(SQLiteConnection.class).getDatabase()._exec(schema);
        }

        Set<String> columns(String table) throws SQLException {
            Set<String> cols = columns.get(table);
            if (cols == null) {
                cols = new LinkedHashSet<>();
                try (PreparedStatement ps = c.prepareStatement("SELECT name FROM pragma_table_info(?)")) {
                    ps.setString(1, table);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) cols.add(rs.getString(1));
                    }
                }
                columns.put(table, cols);
            }
            return cols;
        }

        /** The table among the candidates that has the given column (e.g. the chapter table: chapterText). */
        String tableWith(String column, List<String> candidates, String def) throws SQLException {
            for (String t : candidates) if (columns(t).contains(column)) return t;
            return def;
        }

        /** Inserts (or, for a key already present, replaces or updates) one row given as name, value pairs. */
        void row(String table, Object... kv) throws SQLException {
            Set<String> cols = columns(table);
            if (cols.isEmpty()) {
                warnOnce("table " + table + " is not in the schema; its rows are left out");
                return;
            }
            List<String> names = new ArrayList<>();
            List<Object> vals = new ArrayList<>();
            for (int k = 0; k < kv.length; k += 2) {
                String col = (String) kv[k];
                if (cols.contains(col)) {
                    names.add(col);
                    vals.add(kv[k + 1]);
                } else {
                    warnOnce("column " + table + "." + col + " is not in the schema; left out");
                }
            }
            String sql = "INSERT OR REPLACE INTO " + table + " (" + String.join(", ", names) + ") VALUES ("
                    + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int v = 0; v < vals.size(); v++) ps.setObject(v + 1, vals.get(v));
                ps.executeUpdate();
            }
        }

        @Override
        public void close() throws SQLException {
            c.close();
        }
    }

    static void warnOnce(String message) {
        if (warned.add(message)) StandIn.log("WARNING: " + message);
    }
}
