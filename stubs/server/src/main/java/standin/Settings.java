/*
 * Stand-in server: the app's own settings, read at start-up from its res/values XML files (strings,
 * integers, bools and arrays), so the API paths, the host, the import check and the table lists can't
 * drift from the app. Given a file (e.g. network.xml), all XML files of its folder are read.
 */
package standin;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Settings {
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, List<String>> arrays = new LinkedHashMap<>();

    /** Paths used when network.xml is missing (network_api_x -> "/x"); a warning is logged. */
    private static final List<String> API_KEYS = Arrays.asList("login", "signup", "forgot_password", "like_place",
            "not_like_place", "add_review", "upload_photo", "search_guides", "get_package_deals", "get_uses_left",
            "add_device_to_coupon", "coupon", "get_server_config", "tile_server", "mobile_chapter_icons",
            "get_push_notification_details", "register_device", "get_guide", "get_guide_node_index_db",
            "get_guide_map", "img_by_mediaid", "location_img", "ext_img", "get_splash", "facebookuser_login",
            "facebookuser_register", "facebook_new_friends", "facebook_follow_friends", "follow_user",
            "market_error_report");

    Settings(File valuesDirOrFile) throws Exception {
        File dir = valuesDirOrFile.isDirectory() ? valuesDirOrFile : valuesDirOrFile.getParentFile();
        File[] files = dir == null ? null : dir.listFiles((d, n) -> n.endsWith(".xml"));
        if (files == null || files.length == 0) {
            StandIn.log("WARNING: no settings found in " + valuesDirOrFile + "; using built-in API paths");
        } else {
            Arrays.sort(files);
            for (File f : files) read(f);
            StandIn.log("settings read from " + dir + " (" + files.length + " files)");
        }
        for (String key : API_KEYS) {
            if (!values.containsKey("network_api_" + key)) {
                StandIn.log("WARNING: network_api_" + key + " not set; using /" + key);
                values.put("network_api_" + key, "/" + key);
            }
        }
    }

    private void read(File f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = dbf.newDocumentBuilder().parse(f).getDocumentElement();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (!(children.item(i) instanceof Element)) continue;
            Element e = (Element) children.item(i);
            String name = e.getAttribute("name");
            String tag = e.getTagName();
            if (tag.endsWith("array")) {
                List<String> items = new ArrayList<>();
                for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) items.add(unescape(n.getTextContent()));
                }
                arrays.put(name, items);
            } else if (tag.equals("string") || tag.equals("integer") || tag.equals("bool") || tag.equals("item")) {
                values.put(name, unescape(e.getTextContent()));
            }
        }
    }

    /** Android resource string rules, as far as they matter here: outer quotes and backslash escapes. */
    static String unescape(String s) {
        s = s.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                b.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    String get(String name, String def) {
        String v = values.get(name);
        return v == null || v.isEmpty() ? def : v;
    }

    List<String> array(String name) {
        return arrays.getOrDefault(name, List.of());
    }

    /** network_api_* paths by method name (e.g. "login" -> "/login"). */
    Map<String, String> apiPaths() {
        Map<String, String> paths = new TreeMap<>();
        values.forEach((k, v) -> {
            if (k.startsWith("network_api_") && v.startsWith("/")) paths.put(k.substring("network_api_".length()), v);
        });
        return paths;
    }

    String host() {
        return get("network_garsavex_host", "localhost");
    }
}
