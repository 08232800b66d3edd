/*
 * Stand-in server: what changes while it runs (users, login sessions, likes, reviews, uploaded
 * photos, followed users, registered devices, coupon redemptions, package deals bought per device),
 * kept in a SQLite file. The users of data/store.xml are added at start-up.
 */
package standin;

import org.w3c.dom.Element;

import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class State {
    private final Connection db;
    private final long sessionMillis;
    private final SecureRandom random = new SecureRandom();

    State(File file, boolean fresh, GuideData data) throws Exception {
        file.getAbsoluteFile().getParentFile().mkdirs();
        if (fresh) file.delete();
        db = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try (Statement s = db.createStatement()) {
            for (String sql : new String[]{
                "CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE COLLATE NOCASE,"
                    + " email TEXT UNIQUE COLLATE NOCASE, password TEXT, facebook_id TEXT UNIQUE, sex TEXT,"
                    + " newsletter INTEGER, created INTEGER)",
                "CREATE TABLE IF NOT EXISTS sessions (token TEXT PRIMARY KEY, user_id INTEGER, last_used INTEGER)",
                "CREATE TABLE IF NOT EXISTS likes (user_id INTEGER, location_id INTEGER, PRIMARY KEY (user_id, location_id))",
                "CREATE TABLE IF NOT EXISTS reviews (id INTEGER PRIMARY KEY AUTOINCREMENT, location_id INTEGER,"
                    + " user_id INTEGER, author_name TEXT, created TEXT, text TEXT)",
                "CREATE TABLE IF NOT EXISTS photos (id INTEGER PRIMARY KEY AUTOINCREMENT, location_id INTEGER,"
                    + " user_id INTEGER, content_type TEXT, data BLOB, created INTEGER)",
                "CREATE TABLE IF NOT EXISTS follows (user_id INTEGER, followed_id INTEGER, PRIMARY KEY (user_id, followed_id))",
                "CREATE TABLE IF NOT EXISTS password_resets (user_id INTEGER, email TEXT, requested INTEGER)",
                "CREATE TABLE IF NOT EXISTS devices (ua_hash TEXT PRIMARY KEY, device_key TEXT, params TEXT,"
                    + " installed_guides TEXT, registered INTEGER)",
                "CREATE TABLE IF NOT EXISTS redemptions (id INTEGER PRIMARY KEY AUTOINCREMENT, coupon_id INTEGER,"
                    + " ua_hash TEXT, guide_id INTEGER, created INTEGER)",
                "CREATE TABLE IF NOT EXISTS device_deals (ua_hash TEXT, coupon_id INTEGER, product_id TEXT, added INTEGER,"
                    + " PRIMARY KEY (ua_hash, coupon_id))"}) {
                s.execute(sql);
            }
            // ids of new reviews and uploads start above those of the sample data
            s.execute("INSERT OR IGNORE INTO sqlite_sequence (name, seq) SELECT 'reviews', 1000 WHERE NOT EXISTS"
                    + " (SELECT 1 FROM sqlite_sequence WHERE name = 'reviews')");
            s.execute("INSERT OR IGNORE INTO sqlite_sequence (name, seq) SELECT 'photos', 5000 WHERE NOT EXISTS"
                    + " (SELECT 1 FROM sqlite_sequence WHERE name = 'photos')");
            s.execute("INSERT OR IGNORE INTO sqlite_sequence (name, seq) SELECT 'users', 100 WHERE NOT EXISTS"
                    + " (SELECT 1 FROM sqlite_sequence WHERE name = 'users')");
        }
        for (Element u : GuideData.kids(data.store, "user")) {
            update("INSERT OR IGNORE INTO users (id, name, email, password, facebook_id, created) VALUES (?,?,?,?,?,?)",
                    GuideData.i(u, "id", 0), u.getAttribute("name"), u.getAttribute("email"),
                    u.getAttribute("password"), GuideData.a(u, "facebook_id"), System.currentTimeMillis());
        }
        Element config = GuideData.kids(data.store, "config").get(0);
        sessionMillis = GuideData.i(config, "session_minutes", 30) * 60_000L;
        StandIn.log("state database " + file.getAbsolutePath());
    }

    // ---- generic access -------------------------------------------------------------------

    synchronized long update(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, args);
            int n = ps.executeUpdate();
            if (sql.startsWith("INSERT")) {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (n > 0 && keys.next()) return keys.getLong(1);
                }
            }
            return n;
        }
    }

    synchronized List<Map<String, Object>> query(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            bind(ps, args);
            try (ResultSet rs = ps.executeQuery()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= n; c++) row.put(rs.getMetaData().getColumnLabel(c), rs.getObject(c));
                    rows.add(row);
                }
                return rows;
            }
        }
    }

    Map<String, Object> one(String sql, Object... args) throws SQLException {
        List<Map<String, Object>> rows = query(sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    int count(String sql, Object... args) throws SQLException {
        Map<String, Object> row = one(sql, args);
        return row == null ? 0 : ((Number) row.values().iterator().next()).intValue();
    }

    private static void bind(PreparedStatement ps, Object[] args) throws SQLException {
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
    }

    // ---- users and sessions ---------------------------------------------------------------

    Map<String, Object> userByLogin(String nameOrEmail) throws SQLException {
        return one("SELECT * FROM users WHERE name = ? OR email = ?", nameOrEmail, nameOrEmail);
    }

    Map<String, Object> user(long id) throws SQLException {
        return one("SELECT * FROM users WHERE id = ?", id);
    }

    Map<String, Object> userByFacebookId(String fbId) throws SQLException {
        return fbId == null ? null : one("SELECT * FROM users WHERE facebook_id = ?", fbId);
    }

    String openSession(long userId) throws SQLException {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        update("INSERT INTO sessions (token, user_id, last_used) VALUES (?,?,?)", token, userId, System.currentTimeMillis());
        return token;
    }

    /** The user of a live session (its time of last use is renewed), or null for none or an expired one. */
    Long sessionUser(String token) throws SQLException {
        if (token == null) return null;
        long now = System.currentTimeMillis();
        update("DELETE FROM sessions WHERE last_used < ?", now - sessionMillis);
        Map<String, Object> s = one("SELECT user_id FROM sessions WHERE token = ?", token);
        if (s == null) return null;
        update("UPDATE sessions SET last_used = ? WHERE token = ?", now, token);
        return ((Number) s.get("user_id")).longValue();
    }

    List<Integer> likedPlaces(long userId) throws SQLException {
        List<Integer> ids = new ArrayList<>();
        for (Map<String, Object> r : query("SELECT location_id FROM likes WHERE user_id = ? ORDER BY location_id", userId)) {
            ids.add(((Number) r.get("location_id")).intValue());
        }
        return ids;
    }

    int likes(int locationId) throws SQLException {
        return count("SELECT COUNT(*) FROM likes WHERE location_id = ?", locationId);
    }
}
