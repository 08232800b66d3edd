/*
 * Stand-in server: the answers to the app's requests, one method per API path (network_api_* in
 * the app's network.xml), in the XML or JSON its response parsers read, worked out from the sample
 * data and the state: accounts and sessions, likes, reviews, photos, guide search, downloads,
 * coupons and package deals, devices, push notifications, pictures and map tiles.
 */
package standin;

import org.w3c.dom.Element;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.GuideData.a;
import static standin.GuideData.i;
import static standin.GuideData.kids;

/**
 * Routes each request by path to one handler, which writes its reply through the call object.
 * Guide, place, deal and push content is read from GuideData's store. Users, sessions, likes,
 * reviews, photos, devices and redemptions go through SQL on State. Replies are built with the el,
 * xml, attrs and q helpers at the end, in XML for most API methods and in JSON for the Facebook
 * and follow methods.
 */
final class Api {
    /**
     * openSession sets the session token under this cookie name, and sessionUser reads it back
     * from the same name.
     */
    static final String COOKIE = "STANDIN_SESSION";
    /**
     * Sent whenever a handler needs a session user and finds none, together with an expired flag:
     * expired="1" in XML replies and "expired":1 in JSON replies.
     */
    static final String EXPIRED = "Your session has expired. Please log in again.";
    /**
     * Group 1 is the width and the optional group 2, after an x or a dash, is the height; "/86x86"
     * gives 86 and 86, and "/600" gives only 600.
     */
    private static final Pattern SIZE = Pattern.compile("(\\d+)(?:[x-](\\d+))?");
    /**
     * Takes the userID value out of the fbr text, quoted or not, and stops at a quote, comma,
     * brace or whitespace; {"userID":"12345"} yields 12345.
     */
    private static final Pattern FB_USER = Pattern.compile("\"userID\"\\s*:\\s*\"?([^\",}\\s]+)");

    private final Settings settings;
    private final GuideData data;
    private final State state;
    private final GuideDb guideDb;
    /**
     * Used by c.route to match a request path to an API method name, which is then left in
     * c.apiMethod for the switch in dispatch.
     */
    private final Map<String, String> apiPaths;
    /**
     * URL prefix for map tiles, taken from the store's first config element; tile_server also
     * reports it to the app.
     */
    private final String tilePath;

    Api(Settings settings, GuideData data, State state, GuideDb guideDb) {
        this.settings = settings;
        this.data = data;
        this.state = state;
        this.guideDb = guideDb;
        this.apiPaths = settings.apiPaths();
        // The store must hold at least one config element, or get(0) fails and the Api cannot be
        // built.
        this.tilePath = kids(data.store, "config").get(0).getAttribute("tile_path");
        StandIn.log("API paths: " + apiPaths);
    }

    /**
     * The fixed path patterns are checked before the configured API paths. Because the tile prefix
     * is tested first, tile requests never reach c.route. A path that matches nothing gets a 404
     * XML ERR reply.
     */
    void dispatch(StandIn.Call c) throws Exception {
        String p = c.path;
        if (p.startsWith(tilePath)) {
            tile(c);
        } else if (p.matches("/(covers|deals)/\\d+\\.png")) {
            png(c, 300, 200, p);
        } else if (p.matches("/photos/\\d+")) {
            // "/photos/" is 8 characters long, so substring(8) is the digits the regex has just
            // matched.
            photo(c, Integer.parseInt(p.substring(8)));
        } else if (p.matches("/(deals|news)/\\d+|/\\w\\w/guide/show/\\d+")) {
            page(c);
        } else if (!c.route(apiPaths)) {
            c.reply(404, "text/xml", xml("ERR", "unknown path " + p, "").getBytes(StandardCharsets.UTF_8));
        } else {
            switch (c.apiMethod) {
                case "login" -> login(c);
                case "signup" -> signup(c);
                case "forgot_password" -> forgotPassword(c);
                case "like_place" -> like(c, true);
                case "not_like_place" -> like(c, false);
                case "add_review" -> addReview(c);
                case "upload_photo" -> uploadPhoto(c);
                case "search_guides" -> searchGuides(c);
                case "get_package_deals" -> packageDeals(c);
                case "get_uses_left" -> usesLeft(c);
                case "add_device_to_coupon" -> addDeviceToCoupon(c);
                case "coupon" -> coupon(c);
                // The guide_version sits on a nested config element, next to status OK and
                // err_code 0 on the response.
                case "get_server_config" -> c.xml(el("response", el("config", null, "guide_version",
                        kids(data.store, "config").get(0).getAttribute("guide_version")), "status", "OK", "err_code", 0));
                case "tile_server" -> c.xml(el("response", null, "status", "OK", "err_code", 0,
                        "server", "http://" + settings.host() + tilePath));
                case "mobile_chapter_icons" -> chapterIcons(c);
                case "get_push_notification_details" -> pushDetails(c);
                case "register_device" -> registerDevice(c);
                case "get_guide" -> guide(c);
                case "get_guide_node_index_db" -> nodeIndex(c);
                case "get_guide_map" -> map(c);
                case "img_by_mediaid", "location_img" -> image(c);
                // Width and height come from the object id, so "200x100" gives a 200 by 100
                // picture. The colour key is "url/" plus the url parameter.
                case "ext_img" -> png(c, size(c.objectId, 0), size(c.objectId, 1), "url/" + c.param("url"));
                // Always 480 by 800, with a colour keyed by the request language.
                case "get_splash" -> png(c, 480, 800, "splash/" + c.language());
                case "facebookuser_login" -> facebookLogin(c);
                case "facebookuser_register" -> facebookRegister(c);
                case "facebook_new_friends" -> facebookNewFriends(c);
                case "facebook_follow_friends" -> facebookFollowFriends(c);
                case "follow_user" -> followUser(c);
                // The report is only logged, and the reply is a plain OK.
                case "market_error_report" -> {
                    StandIn.log("market error reported: " + c.param("error") + " for " + c.param("productId"));
                    c.xml(xml("OK", "reported", ""));
                }
                // A path that routed to a method name with no case here.
                default -> c.reply(404, "text/xml", xml("ERR", "not offered by the stand-in: " + c.apiMethod, "")
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    // ---- accounts ----------------------------------------------------------------------------

    private Long sessionUser(StandIn.Call c) throws Exception {
        // The user id State gives for the token in the session cookie.
        return state.sessionUser(c.cookie(COOKIE));
    }

    /** The user of the session, else the one whose Facebook id is in the fbr parameter. */
    private Long facebookUser(StandIn.Call c) throws Exception {
        // An open session takes precedence, so a logged-in user is used even when fbr names
        // another Facebook user.
        Long u = sessionUser(c);
        if (u != null) return u;
        // facebookId gives null when fbr is missing or has no userID, and that null is passed to
        // the lookup as it is.
        Map<String, Object> user = state.userByFacebookId(facebookId(c));
        // The id goes through Number so the cast works for whichever integer type the row map
        // holds.
        return user == null ? null : ((Number) user.get("id")).longValue();
    }

    private static String facebookId(StandIn.Call c) {
        String fbr = c.param("fbr");
        Matcher m = fbr == null ? null : FB_USER.matcher(fbr);
        // Null when fbr is absent or the pattern finds no userID in it.
        return m != null && m.find() ? m.group(1) : null;
    }

    private void openSession(StandIn.Call c, long userId) throws Exception {
        // The token is State's new session for this user. Path=/ makes the app send the cookie on
        // every path of this server.
        c.headersOut.put("Set-Cookie", COOKIE + "=" + state.openSession(userId) + "; Path=/");
    }

    private void login(StandIn.Call c) throws Exception {
        // A missing user name or password counts as an empty string. The password is compared as
        // plain string equality with the stored value.
        Map<String, Object> user = state.userByLogin(c.param("username", ""));
        if (user == null || !c.param("password", "").equals(user.get("password"))) {
            // An unknown user and a wrong password get the same message.
            c.xml(xml("ERR", "Wrong user name or password.", ""));
            return;
        }
        long id = ((Number) user.get("id")).longValue();
        // The session is opened before the reply is built, so the Set-Cookie header is already in
        // place when c.xml writes the reply.
        openSession(c, id);
        StringBuilder favs = new StringBuilder();
        // Each liked place becomes its own element; likes of 3 and 7 give
        // <fav_places><place>3</place><place>7</place></fav_places>.
        for (int place : state.likedPlaces(id)) favs.append("<place>").append(place).append("</place>");
        c.xml(el("response", "<fav_places>" + favs + "</fav_places>", "status", "OK",
                "message", "Welcome back, " + user.get("name") + "!", "userid", id));
    }

    private void signup(StandIn.Call c) throws Exception {
        // The name and e-mail are trimmed but the password is not, so spaces in a password count.
        String name = c.param("username", "").trim(), email = c.param("email", "").trim();
        String error = accountError(name, c.param("password", ""), email);
        if (error != null) {
            // login_code is 0 on failure and 1 on success. Signup opens no session, so the app
            // must log in afterwards.
            c.xml(el("response", null, "status", "ERR", "message", error, "login_code", 0));
            return;
        }
        // The password is stored as it was sent. accountError has already rejected an empty or
        // missing one.
        state.update("INSERT INTO users (name, email, password, newsletter, created) VALUES (?,?,?,?,?)",
                name, email, c.param("password"), c.intParam("newsletter", 0), System.currentTimeMillis());
        c.xml(el("response", null, "status", "OK", "message", "Welcome, " + name + "! You can log in now.", "login_code", 1));
    }

    /** Why an account can't be made with these details, or null. */
    private String accountError(String name, String password, String email) throws Exception {
        if (name.isEmpty() || password.isEmpty()) return "User name and password are required.";
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "Please enter a valid e-mail address.";
        // Both uniqueness checks compare exactly as the SQL equality does.
        if (state.one("SELECT id FROM users WHERE name = ?", name) != null) return "The user name " + name + " is already taken.";
        if (state.one("SELECT id FROM users WHERE email = ?", email) != null) return "This e-mail address is already registered.";
        return null;
    }

    private void forgotPassword(StandIn.Call c) throws Exception {
        String email = c.param("email", "").trim();
        // The e-mail is trimmed first, and an unknown address gets an ERR reply.
        Map<String, Object> user = state.one("SELECT * FROM users WHERE email = ?", email);
        if (user == null) {
            c.xml(xml("ERR", "No account is registered for this e-mail address.", ""));
            return;
        }
        // Only a row in password_resets is written here; the reply text is returned as it stands.
        state.update("INSERT INTO password_resets (user_id, email, requested) VALUES (?,?,?)",
                user.get("id"), email, System.currentTimeMillis());
        c.xml(xml("OK", "We have sent instructions for a new password to " + email + ".", ""));
    }

    private void facebookLogin(StandIn.Call c) throws Exception {
        // The user is found from fbr alone, with no password, and a linked account gets a session
        // at once.
        Map<String, Object> user = state.userByFacebookId(facebookId(c));
        if (user == null) {
            // The JSON replies use success 0 or 1 where the XML handlers use status strings.
            c.json("{\"success\":0,\"message\":\"No account is linked to this Facebook user.\"}");
            return;
        }
        long id = ((Number) user.get("id")).longValue();
        openSession(c, id);
        // The id is sent as a JSON string. fav_places relies on the collection's text form, such
        // as [3, 7], reading as a JSON array.
        c.json("{\"success\":1,\"message\":" + q("Welcome back, " + user.get("name") + "!") + ",\"user\":{\"username\":"
                + q(user.get("name")) + ",\"id\":" + q(String.valueOf(id)) + "},\"fav_places\":" + state.likedPlaces(id) + "}");
    }

    private void facebookRegister(StandIn.Call c) throws Exception {
        // The Facebook id comes from the fb_uid parameter, not from fbr.
        String name = c.param("username", "").trim(), email = c.param("email", "").trim(), fbId = c.param("fb_uid", "");
        // Checked in order: a missing id, an id already linked to a user, and then the same
        // account checks as signup.
        String error = fbId.isEmpty() ? "The Facebook user id is missing."
                : state.userByFacebookId(fbId) != null ? "This Facebook account is already registered."
                : accountError(name, c.param("password", ""), email);
        if (error != null) {
            c.json("{\"success\":0,\"message\":" + q(error) + "}");
            return;
        }
        // Here update's result is used as the new user's id. That id opens a session at once, so,
        // unlike signup, this registration also logs the user in.
        long id = state.update("INSERT INTO users (name, email, password, facebook_id, sex, newsletter, created)"
                        + " VALUES (?,?,?,?,?,?,?)", name, email, c.param("password"), fbId, c.param("sex"),
                c.intParam("newsletter", 0), System.currentTimeMillis());
        openSession(c, id);
        c.json("{\"success\":1,\"message\":" + q("Welcome, " + name + "!") + ",\"user\":{\"username\":" + q(name)
                + ",\"id\":" + q(String.valueOf(id)) + "}}");
    }

    private void facebookNewFriends(StandIn.Call c) throws Exception {
        // The user comes from the session, or else from the Facebook id in fbr.
        Long u = facebookUser(c);
        if (u == null) {
            c.json("{\"success\":0,\"message\":\"Please log in.\",\"facebook_friends\":[]}");
            return;
        }
        List<String> friends = new ArrayList<>();
        // The candidates are every other user with a linked Facebook id whom u does not already
        // follow, ordered by id.
        for (Map<String, Object> f : state.query("SELECT * FROM users WHERE facebook_id IS NOT NULL AND id <> ?"
                + " AND id NOT IN (SELECT followed_id FROM follows WHERE user_id = ?) ORDER BY id", u, u)) {
            // As in the other JSON replies, the id goes out as a string.
            friends.add("{\"fb_username\":" + q(f.get("name")) + ",\"facebook\":" + q(f.get("facebook_id"))
                    + ",\"id\":" + q(String.valueOf(f.get("id"))) + ",\"email\":" + q(f.get("email")) + "}");
        }
        c.json("{\"success\":1,\"facebook_friends\":[" + String.join(",", friends) + "]}");
    }

    private void facebookFollowFriends(StandIn.Call c) throws Exception {
        Long u = facebookUser(c);
        if (u == null) {
            c.json("{\"success\":0,\"message\":" + q(EXPIRED) + ",\"expired\":1}");
            return;
        }
        int n = 0;
        // follow may be repeated in the form. A missing field means nothing is followed and the
        // reply says 0.
        for (String f : c.form().getOrDefault("follow", List.of())) {
            // A value that is not a number parses to -1.
            long friend = parseLong(f);
            // Follows of oneself and of unknown users are skipped without a message.
            if (friend != u && state.user(friend) != null) {
                // INSERT OR IGNORE leaves an existing follow alone, and update's result then
                // counts as 0, so n counts only new follows. follow=2,3,2 with none existing gives
                // n = 2.
                n += state.update("INSERT OR IGNORE INTO follows (user_id, followed_id) VALUES (?,?)", u, friend) > 0 ? 1 : 0;
            }
        }
        c.json("{\"success\":1,\"message\":" + q("You now follow " + n + " more users.") + "}");
    }

    private void followUser(StandIn.Call c) throws Exception {
        Long u = sessionUser(c);
        if (u == null) {
            c.json("{\"status\":\"ERR\",\"message\":" + q(EXPIRED) + ",\"expired\":1}");
            return;
        }
        List<String> f = c.form().get("friend");
        // Only the first friend value is used, and a missing field gives -1.
        long friend = f == null ? -1 : parseLong(f.get(0));
        Map<String, Object> other = state.user(friend);
        // An unknown user and oneself get the same error.
        if (other == null || friend == u) {
            c.json("{\"status\":\"ERR\",\"message\":\"There is no such user to follow.\"}");
            return;
        }
        // Following the same user twice changes nothing and still replies OK.
        state.update("INSERT OR IGNORE INTO follows (user_id, followed_id) VALUES (?,?)", u, friend);
        c.json("{\"status\":\"OK\",\"message\":" + q("You now follow " + other.get("name") + ".") + "}");
    }

    // ---- places --------------------------------------------------------------------------------

    private void like(StandIn.Call c, boolean like) throws Exception {
        // Liking and unliking share this handler, and the like flag selects the insert or the
        // delete.
        Long u = sessionUser(c);
        if (u == null) {
            c.xml(xml("ERR", EXPIRED, " expired=\"1\""));
            return;
        }
        // The place comes from the id parameter, which defaults to 0.
        GuideData.Loc loc = data.locations.get(c.intParam("id", 0));
        if (loc == null) {
            c.xml(xml("ERR", "Unknown place.", ""));
            return;
        }
        // The place name is given in the request language for the message.
        String name = GuideData.name(loc.el(), c.language());
        if (like) {
            // A repeated like is ignored, so each user counts at most once per place.
            state.update("INSERT OR IGNORE INTO likes (user_id, location_id) VALUES (?,?)", u, loc.id());
        } else {
            // Unliking a place that was not liked deletes nothing and still replies OK.
            state.update("DELETE FROM likes WHERE user_id = ? AND location_id = ?", u, loc.id());
        }
        // The count is read after the change. A count of 1 gives "(1 like).", any other count
        // gives "(n likes).", and the likes attribute repeats the count.
        int n = state.likes(loc.id());
        c.xml(xml("OK", (like ? "You like " : "You no longer like ") + name + " (" + n + (n == 1 ? " like)." : " likes)."),
                attrs("likes", n)));
    }

    private void addReview(StandIn.Call c) throws Exception {
        Long u = sessionUser(c);
        if (u == null) {
            c.xml(xml("ERR", EXPIRED, " expired=\"1\""));
            return;
        }
        // The place id comes from the object id. A value that is not a number becomes -1 here.
        GuideData.Loc loc = data.locations.get((int) parseLong(c.objectId));
        String text = c.param("review", "").trim();
        // The text is trimmed first, so a whitespace-only review is refused like an empty one.
        if (loc == null || text.isEmpty()) {
            c.xml(xml("ERR", loc == null ? "Unknown place." : "Please write a review first.", ""));
            return;
        }
        // Minute precision in the server's default time zone.
        String created = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        // The author's name is copied into the review when it is written.
        long id = state.update("INSERT INTO reviews (location_id, user_id, author_name, created, text) VALUES (?,?,?,?,?)",
                loc.id(), u, state.user(u).get("name"), created, text);
        // The reply carries the new review's id on a nested comment element.
        c.xml(el("response", el("comment", null, "id", id), "status", "OK", "message", "Thank you for your review."));
    }

    private void uploadPhoto(StandIn.Call c) throws Exception {
        Long u = sessionUser(c);
        if (u == null) {
            c.xml(xml("ERR", EXPIRED, " expired=\"1\""));
            return;
        }
        // The place comes from the location parameter, not from the object id.
        GuideData.Loc loc = data.locations.get(c.intParam("location", 0));
        // A one-element array that multipartPart uses to hand back the part's content type.
        String[] type = new String[1];
        byte[] file = multipartPart(c, "FileData", type);
        // An empty FileData part is refused like a missing one.
        if (loc == null || file == null || file.length == 0) {
            c.xml(xml("ERR", loc == null ? "Unknown place." : "No photo (FileData) in the upload.", ""));
            return;
        }
        // The bytes are stored with their content type, and photo() serves them later at
        // /photos/<id>.
        long id = state.update("INSERT INTO photos (location_id, user_id, content_type, data, created) VALUES (?,?,?,?,?)",
                loc.id(), u, type[0], file, System.currentTimeMillis());
        // The fileupload attribute carries the new photo's id.
        c.xml(xml("OK", "Thank you for your photo.", attrs("fileupload", id)));
    }

    /** The bytes of one part of a multipart/form-data body (its content type in type[0]), or null. */
    private static byte[] multipartPart(StandIn.Call c, String name, String[] type) {
        // The boundary is read from the Content-Type header, quoted or not. Without the header or
        // a boundary the result is null.
        String ct = c.header("Content-Type");
        Matcher m = ct == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (m == null || !m.find()) return null;
        byte[] body = c.body;
        // ISO-8859-1 maps each character to one byte, so the delimiter can be searched for in the
        // raw body.
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        // Each part lies between two delimiters. The closing delimiter has no delimiter after it,
        // so the loop stops there.
        while (pos >= 0) {
            int start = pos + delim.length;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            // A part's headers end at the first blank line after its delimiter. That line must
            // come before the next delimiter, or the part is skipped.
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
                // Case-insensitive and across lines, and the field name is quoted literally; this
                // matches Content-Disposition: form-data; name="FileData"; filename="a.jpg".
                if (head.matches("(?is).*content-disposition:[^\r\n]*name=\"" + Pattern.quote(name) + "\".*")) {
                    Matcher t = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(head);
                    // A part without its own Content-Type is stored as application/octet-stream.
                    type[0] = t.find() ? t.group(1).trim() : "application/octet-stream";
                    // The content starts after the 4-byte CRLF CRLF and stops 2 bytes before the
                    // next delimiter, dropping the CRLF in front of it. Math.max keeps the range
                    // from going negative.
                    return Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                }
            }
            pos = next;
        }
        return null;
    }

    /**
     * A plain byte-by-byte search from from. The result is -1 when the needle is not found or is
     * longer than the rest of hay.
     */
    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- guides --------------------------------------------------------------------------------

    private void searchGuides(StandIn.Call c) throws Exception {
        // Locale.ROOT keeps lower-casing free of the default locale's special rules, such as the
        // Turkish dotless i.
        String query = c.param("query", "").trim().toLowerCase(Locale.ROOT);
        String lang = c.language();
        StringBuilder list = new StringBuilder();
        for (Map.Entry<Integer, Element> e : data.guides.entrySet()) {
            Element g = e.getValue();
            String name = GuideData.name(g, lang), parents = data.parentsName(g, false, lang);
            // The searchable text holds the localised name, the raw name attribute, the keywords,
            // the parent names and the type name.
            String haystack = (name + " " + g.getAttribute("name") + " " + g.getAttribute("keywords") + " " + parents
                    + " " + g.getAttribute("type_name")).toLowerCase(Locale.ROOT);
            // Every whitespace-separated word must appear somewhere in that text as a substring;
            // "old town" matches only guides whose text has both "old" and "town". An empty query
            // lists every guide.
            if (!query.isEmpty() && Arrays.stream(query.split("\\s+")).anyMatch(w -> !haystack.contains(w))) continue;
            String product = a(g, "product");
            // A guide counts as paid when its product attribute is non-empty. Only then are
            // iapp_id, market_product_code and price filled in; otherwise they are null and attrs
            // leaves them out.
            boolean paid = product != null && !product.isEmpty();
            // Votes add the likes recorded for the guide id to the guide's stored votes. The
            // location count is the number of entries pois gives for the guide.
            list.append(el("list", null, "id", e.getKey(), "name", name, "votes", i(g, "votes", 0) + state.likes(e.getKey()),
                    "added_to_trip_count", i(g, "added_to_trip_count", 0), "longitude", a(g, "longitude"),
                    "latitude", a(g, "latitude"), "type_id", i(g, "type", 7), "typegroup_id", i(g, "group", 2),
                    "iapp_id", paid ? product : null, "product_type_id", paid ? 1 : 0, "trip_id", i(g, "trip", 0),
                    "market_product_code", paid ? a(g, "market_product_code") : null, "price", paid ? a(g, "price") : null,
                    "guide_location_count", GuideData.pois(g).size(),
                    "guide_location_count_communicated", a(g, "location_count_communicated"),
                    "bookshelf_icon_large", "http://" + settings.host() + a(g, "cover"), "type_name", a(g, "type_name"),
                    "parents_name", parents, "keywords", a(g, "keywords")));
        }
        c.xml(el("response", list.toString(), "status", "OK"));
    }

    private void chapterIcons(StandIn.Call c) throws Exception {
        // An unknown guide_id, or a missing one, which becomes 0, gives an ERR reply.
        Element g = data.guide(c.intParam("guide_id", 0));
        if (g == null) {
            c.xml(xml("ERR", "Unknown guide.", ""));
            return;
        }
        StringBuilder icons = new StringBuilder();
        for (Element ch : GuideData.chapters(g)) {
            // Chapters without an icon_media attribute are left out of the list.
            if (ch.hasAttribute("icon_media")) {
                icons.append(el("mobile_chapter", null, "chapter_id", a(ch, "id"), "icon_media_id", a(ch, "icon_media")));
            }
        }
        c.xml(el("response", icons.toString(), "status", "OK"));
    }

    private void guide(StandIn.Call c) throws Exception {
        int id = (int) parseLong(c.objectId);
        Element g = data.guide(id);
        // The mode defaults to download and must be download, update or upgrade; beyond that check
        // it is only logged.
        String mode = c.param("mode", "download");
        if (g == null) {
            c.reply(404, "text/plain", ("no guide " + c.objectId).getBytes(StandardCharsets.UTF_8));
        } else if (!mode.matches("download|update|upgrade")) {
            c.reply(400, "text/plain", ("unknown mode " + mode).getBytes(StandardCharsets.UTF_8));
        } else if (i(g, "version", 1) > c.intParam("max_guide_version_supported", Integer.MAX_VALUE)) {
            c.reply(400, "text/plain", "guide version not supported by this app".getBytes(StandardCharsets.UTF_8));
        } else {
            String product = a(g, "product");
            // The full database is sent when the guide has no product or the request's iapp_id
            // equals it; otherwise a preview is sent.
            boolean full = product == null || product.isEmpty() || product.equals(c.param("iapp_id"));
            // A trip_id parameter takes precedence over the guide's own trip attribute.
            byte[] db = guideDb.guide(id, c.language(), c.intParam("trip_id", i(g, "trip", 0)), full);
            StandIn.log("guide " + id + " (" + c.language() + ", " + mode + ", user " + c.param("user") + "): "
                    + (full ? "full" : "preview"));
            c.reply(200, "application/x-sqlite", db);
        }
    }

    private void nodeIndex(StandIn.Call c) throws Exception {
        int id = (int) parseLong(c.objectId);
        // 404 when the guide is unknown or guideDb has no index for it.
        byte[] db = data.guide(id) == null ? null : guideDb.nodeIndex(id);
        if (db == null) {
            c.reply(404, "text/plain", ("no street index for " + c.objectId).getBytes(StandardCharsets.UTF_8));
            return;
        }
        long modified = data.guideFileTimes.get(id);
        // Last-Modified is formatted in RFC 1123 form in UTC and set before the branch, so a 304
        // carries it too.
        c.headersOut.put("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.ofInstant(new Date(modified).toInstant(), ZoneOffset.UTC)));
        Long since = httpDate(c.header("If-Modified-Since"));
        // 304 with no type or body when the app's date is not older than the guide file.
        if (since != null && since >= modified) {
            c.reply(304, null, null);
        } else {
            c.reply(200, "application/x-sqlite", db);
        }
    }

    /** An HTTP date, also in the app's own form ("EEE, dd MMM yyyy HH:mm:ss zzz", any zone); null if none. */
    static Long httpDate(String s) {
        // Returns null for a missing header.
        if (s == null) return null;
        try {
            // The standard RFC 1123 form is tried first.
            return ZonedDateTime.parse(s.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (Exception ignored) {
        }
        try {
            // Locale.US lets English day and month names parse whatever the default locale is. Any
            // failure here gives null.
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(s.trim()).getTime();
        } catch (Exception e) {
            return null;
        }
    }

    private void map(StandIn.Call c) throws Exception {
        int id = (int) parseLong(c.objectId);
        if (data.guide(id) == null) {
            c.reply(404, "text/plain", ("no map for " + c.objectId).getBytes(StandardCharsets.UTF_8));
        } else {
            // The map comes from guideDb as a tar file for any known guide.
            c.reply(200, "application/x-tar", guideDb.mapTar(id));
        }
    }

    // ---- coupons, package deals, devices, push -----------------------------------------------

    private Element deal(String attr, String value) {
        // Returns the first package deal whose attribute equals value exactly, or null.
        for (Element d : kids(data.store, "package_deal")) if (d.getAttribute(attr).equals(value)) return d;
        return null;
    }

    /** Free downloads a device has left from a package deal it bought (-1 if it has not bought it). */
    private int dealUsesLeft(String ua, Element deal) throws Exception {
        // -1 when there is no ua_hash or the device has no device_deals row for the deal's coupon.
        if (ua == null || state.one("SELECT 1 FROM device_deals WHERE ua_hash = ? AND coupon_id = ?", ua,
                i(deal, "coupon_id", 0)) == null) return -1;
        // This device's redemptions of the coupon are taken from uses_per_client; 5 per client
        // with 2 redeemed leaves 3.
        return i(deal, "uses_per_client", 0) - state.count("SELECT COUNT(*) FROM redemptions WHERE coupon_id = ?"
                + " AND ua_hash = ?", i(deal, "coupon_id", 0), ua);
    }

    private void packageDeals(StandIn.Call c) throws Exception {
        // Unlike searchGuides, the query is not trimmed and must appear whole as one substring of
        // the title and subtitle.
        String query = c.param("query", "").toLowerCase(Locale.ROOT);
        StringBuilder list = new StringBuilder();
        for (Element d : kids(data.store, "package_deal")) {
            String text = (a(d, "title") + " " + a(d, "subtitle")).toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && !text.contains(query)) continue;
            // uses_left is left out for a device that has not bought the deal.
            int left = dealUsesLeft(c.param("ua_hash"), d);
            list.append(el("list", null, "coupon_id", a(d, "coupon_id"), "uses_per_client", a(d, "uses_per_client"),
                    "uses_left", left < 0 ? null : left, "iapp_id", a(d, "iapp_id"), "product_title", a(d, "title"),
                    "product_subtitle", a(d, "subtitle"), "product_button_title", a(d, "button"),
                    "discount", a(d, "discount"), "product_description_url", data.fill(a(d, "description_url")),
                    "bookshelf_icon_large", a(d, "icon")));
        }
        c.xml(el("response", list.toString(), "status", "OK"));
    }

    private void usesLeft(StandIn.Call c) throws Exception {
        StringBuilder list = new StringBuilder();
        for (Element d : kids(data.store, "package_deal")) {
            int left = dealUsesLeft(c.param("ua_hash"), d);
            // Only deals this device has bought are listed. The text is escaped because it is
            // element content, not an attribute.
            if (left >= 0) list.append(el("list", esc(a(d, "title") + ": " + left + " free guide downloads left")));
        }
        c.xml(el("response", list.toString(), "status", "OK"));
    }

    private void addDeviceToCoupon(StandIn.Call c) throws Exception {
        // product_id is matched against each deal's iapp_id.
        Element d = deal("iapp_id", c.param("product_id", ""));
        String ua = c.param("ua_hash");
        if (d == null || ua == null) {
            c.xml(xml("ERR", d == null ? "Unknown product." : "The device is not known.", ""));
            return;
        }
        // OR IGNORE keeps an existing link as it is. Uses are counted from redemptions, so adding
        // the device again does not reset them.
        state.update("INSERT OR IGNORE INTO device_deals (ua_hash, coupon_id, product_id, added) VALUES (?,?,?,?)",
                ua, i(d, "coupon_id", 0), a(d, "iapp_id"), System.currentTimeMillis());
        c.xml(xml("OK", a(d, "title") + " is active on this device: " + dealUsesLeft(ua, d) + " free guide downloads left.", ""));
    }

    private void coupon(StandIn.Call c) throws Exception {
        // The object id is the type, a slash, then a guide id; "redeem/12" gives type redeem and
        // guide 12, and a missing id gives 0.
        String[] parts = (c.objectId == null ? "" : c.objectId).split("/");
        String type = parts[0];
        int guideId = parts.length > 1 ? (int) parseLong(parts[1]) : 0;
        String ua = c.param("ua_hash"), code = c.param("code", "").trim();
        // Types ending in "notification" are answered from the first notification element with
        // exactly that type. No match gives noCoupon.
        if (type.endsWith("notification")) {
            for (Element n : kids(data.store, "notification")) {
                if (n.getAttribute("type").equals(type)) {
                    c.xml(el("response", null, "status", "OK", "err_code", 0, "user_message", data.fill(a(n, "message")),
                            "button_text", a(n, "button_text"), "button_url", data.fill(a(n, "button_url"))));
                    return;
                }
            }
            noCoupon(c, null);
            return;
        }
        Element g = data.guide(guideId);
        boolean redeem = type.equals("redeem");
        // Only redeem and has_valid are served, for a known guide. has_valid reports without using
        // up anything.
        if (g == null || !redeem && !type.equals("has_valid")) {
            noCoupon(c, null);
            return;
        }
        String guideName = GuideData.name(g, c.language());
        if (!code.isEmpty()) {
            Element coupon = null;
            // Codes compare ignoring case, and the last matching coupon in store order wins.
            for (Element k : kids(data.store, "coupon")) if (k.getAttribute("code").equalsIgnoreCase(code)) coupon = k;
            // guides is a comma-separated list of ids compared as exact strings, so an entry with
            // spaces around an id does not match.
            if (coupon == null || !Arrays.asList(coupon.getAttribute("guides").split(",")).contains(String.valueOf(guideId))) {
                noCoupon(c, coupon == null ? "This coupon code is not valid." : "This coupon is not valid for " + guideName + ".");
                return;
            }
            int cid = i(coupon, "id", 0);
            // Uses are counted across all devices: 3 uses with 3 redemptions leaves 0, which gives
            // err_code 2.
            int left = i(coupon, "uses", 1) - state.count("SELECT COUNT(*) FROM redemptions WHERE coupon_id = ?", cid);
            if (left <= 0) {
                c.xml(el("response", null, "status", "ERR", "err_code", 2, "err_str", "coupon used up",
                        "user_message", "This coupon has been used up."));
                return;
            }
            // Only redeem records a redemption; has_valid reports the same count without one.
            if (redeem) {
                state.update("INSERT INTO redemptions (coupon_id, ua_hash, guide_id, created) VALUES (?,?,?,?)",
                        cid, ua, guideId, System.currentTimeMillis());
                // The count is lowered so the message shows what remains; 3 left becomes "(2 uses
                // left)".
                left--;
            }
            c.xml(el("response", null, "status", "OK", "err_code", 0, "user_message", (redeem ? "Coupon redeemed. "
                    : "") + a(coupon, "message") + " (" + left + " uses left)"));
            return;
        }
        // Without a code, the first package deal this device has bought that still has free uses
        // and covers the guide is used. The redemption counts against the deal's coupon_id, so
        // dealUsesLeft falls by one.
        for (Element d : kids(data.store, "package_deal")) {
            int left = dealUsesLeft(ua, d);
            if (left > 0 && Arrays.asList(d.getAttribute("guides").split(",")).contains(String.valueOf(guideId))) {
                if (redeem) {
                    state.update("INSERT INTO redemptions (coupon_id, ua_hash, guide_id, created) VALUES (?,?,?,?)",
                            i(d, "coupon_id", 0), ua, guideId, System.currentTimeMillis());
                    left--;
                }
                c.xml(el("response", null, "status", "OK", "err_code", 0, "user_message", guideName + " is free with your "
                        + a(d, "title") + ": " + left + " free guide downloads left."));
                return;
            }
        }
        // No code and no deal gives err_code 1 with no user_message.
        noCoupon(c, null);
    }

    private static void noCoupon(StandIn.Call c, String userMessage) throws Exception {
        // A null userMessage is left out of the reply by attrs.
        c.xml(el("response", null, "status", "ERR", "err_code", 1, "err_str", "no coupon found", "user_message", userMessage));
    }

    private void pushDetails(StandIn.Call c) throws Exception {
        for (Element p : kids(data.store, "push")) {
            // The first push element whose id equals push_notification_id answers.
            if (p.getAttribute("id").equals(c.param("push_notification_id"))) {
                c.xml(el("response", el("push_notification", null, "type_id", a(p, "type"), "url", data.fill(a(p, "url")),
                        "message", a(p, "message")), "status", "OK", "err_code", 0));
                return;
            }
        }
        c.xml(el("response", null, "status", "ERR", "err_code", 1, "err_str", "unknown push notification",
                "message", "unknown push notification"));
    }

    private void registerDevice(StandIn.Call c) throws Exception {
        String ua = c.param("ua_hash");
        if (ua == null) {
            c.xml(xml("ERR", "ua_hash is missing.", ""));
            return;
        }
        // Only the first installed_guides value is stored. The default list of one empty string
        // keeps get(0) valid when the field is missing.
        List<String> installed = c.form().getOrDefault("installed_guides", List.of(""));
        // OR REPLACE replaces a conflicting row, so registering again overwrites instead of
        // failing. params stores the whole query's text form.
        state.update("INSERT OR REPLACE INTO devices (ua_hash, device_key, params, installed_guides, registered) VALUES (?,?,?,?,?)",
                ua, c.param("device_key"), c.query.toString(), installed.get(0), System.currentTimeMillis());
        c.xml(xml("OK", "Device registered.", ""));
    }

    // ---- pictures, tiles and pages -----------------------------------------------------------

    private void image(StandIn.Call c) throws Exception {
        String obj = c.objectId == null ? "" : c.objectId;
        int slash = obj.indexOf('/');
        // The id keeps only the digits before the first slash; "m123/86x86" gives id 123 and size
        // part "/86x86".
        String id = (slash < 0 ? obj : obj.substring(0, slash)).replaceAll("\\D", "");
        String sizePart = slash < 0 ? "" : obj.substring(slash);
        // The colour key includes the method name, so the same id under img_by_mediaid and
        // location_img is keyed differently.
        png(c, size(sizePart, 0), size(sizePart, 1), c.apiMethod + "/" + id);
    }

    /** Width (index 0) or height (1) from a size part such as "/86x86", "/400-300" or "/600"; 256 if none. */
    private static int size(String part, int index) {
        Matcher m = part == null ? null : SIZE.matcher(part);
        // 256 when no size is given or it holds no number.
        if (m == null || !m.find()) return 256;
        // The height falls back to the width when only one number is given, so "/600" gives 600 by
        // 600.
        String v = index == 1 && m.group(2) != null ? m.group(2) : m.group(1);
        return Integer.parseInt(v);
    }

    private void png(StandIn.Call c, int w, int h, String key) throws Exception {
        // A w by h PNG whose colour Media derives from key.
        c.reply(200, "image/png", Media.png(w, h, Media.colour(key)));
    }

    private void tile(StandIn.Call c) throws Exception {
        // The rest of the path after the prefix must be exactly three numbers and .png, and they
        // are passed on in path order.
        Matcher m = Pattern.compile("(\\d+)/(\\d+)/(\\d+)\\.png").matcher(c.path.substring(tilePath.length()));
        if (!m.matches()) {
            c.reply(404, "text/plain", "no such tile".getBytes(StandardCharsets.UTF_8));
            return;
        }
        c.reply(200, "image/png", GuideDb.tile(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3))));
    }

    private void photo(StandIn.Call c, int id) throws Exception {
        // Photos are the ones uploadPhoto stored, served with their own content type.
        Map<String, Object> p = state.one("SELECT content_type, data FROM photos WHERE id = ?", id);
        if (p == null) c.reply(404, "text/plain", "no such photo".getBytes(StandardCharsets.UTF_8));
        else c.reply(200, (String) p.get("content_type"), (byte[]) p.get("data"));
    }

    /** Small web pages the app links to: a package deal, a news item, a place. */
    private void page(StandIn.Call c) throws Exception {
        // The path starts with a slash, so parts[0] is empty, parts[1] is the language of a place
        // page and the last part is the id.
        String[] parts = c.path.split("/");
        String id = parts[parts.length - 1], title = null, body = null;
        if (c.path.startsWith("/deals/")) {
            Element d = deal("coupon_id", id);
            if (d != null) {
                title = a(d, "title");
                body = a(d, "subtitle") + " (" + a(d, "discount") + "). Product " + a(d, "iapp_id") + ".";
            }
        } else if (c.path.startsWith("/news/")) {
            // There is no break, so the last push element with this id wins.
            for (Element p : kids(data.store, "push")) {
                if (p.getAttribute("id").equals(id)) {
                    title = "News";
                    body = a(p, "message");
                }
            }
        } else {
            // A place page uses the language from the path's prefix.
            GuideData.Loc loc = data.locations.get((int) parseLong(id));
            if (loc != null) {
                title = GuideData.name(loc.el(), parts[1]);
                body = GuideData.text(loc.el(), "teaser", parts[1]);
            }
        }
        // An unknown id gives 404. A null body is written as empty, since esc turns null into "".
        if (title == null) {
            c.reply(404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Title and body are both escaped into a minimal HTML page.
        c.reply(200, "text/html; charset=utf-8", ("<html><body><h1>" + esc(title) + "</h1><p>" + esc(body)
                + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // ---- XML and JSON --------------------------------------------------------------------------

    /** <response status=".." message=".."(extra)/> */
    static String xml(String status, String message, String extraAttrs) {
        // extraAttrs is appended unescaped and must begin with a space, as in " expired=\"1\"".
        return "<response" + attrs("status", status, "message", message) + extraAttrs + "/>";
    }

    /** An element with attributes given as name, value pairs (null values left out) and optional content. */
    static String el(String name, String content, Object... kv) {
        // el("list", null, "id", 5, "name", null) gives <list id="5"/>, and non-null content gives
        // an open tag, the content and a close tag.
        return "<" + name + attrs(kv) + (content == null ? "/>" : ">" + content + "</" + name + ">");
    }

    /**
     * Takes the arguments in pairs of name and value.
     */
    static String attrs(Object... kv) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < kv.length; k += 2) {
            // Names are written as they are, values are escaped, and pairs with a null value are
            // left out.
            if (kv[k + 1] != null) b.append(' ').append(kv[k]).append("=\"").append(esc(String.valueOf(kv[k + 1]))).append('"');
        }
        return b.toString();
    }

    static String esc(String s) {
        // null becomes "". & is replaced first so the entities added by the later replacements are
        // not escaped again.
        if (s == null) return "";
        // &#10; keeps a line break in an attribute value, which XML parsing would otherwise turn
        // into a space.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "&#10;");
    }

    static String q(Object o) {
        if (o == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char ch : String.valueOf(o).toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    /**
     * Any failure, including a null argument, gives -1 instead of an exception.
     */
    static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
