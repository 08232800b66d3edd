/*
 * Stand-in server: the sample data (data/store.xml and data/guides/*.xml), read at start-up, with an
 * index of every location of every guide (the town, its chapters, places, article pages and
 * gallery pictures) and small helpers to read the XML.
 */
package standin;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GuideData {
    static final int GALLERY_OFFSET = 1600000000;

    /** A location of a guide: what it is, its element and the guide it belongs to. */
    record Loc(int id, String kind, Element el, int guideId) {
    }

    final Element store;
    final Map<Integer, Element> guides = new LinkedHashMap<>();
    final Map<Integer, Long> guideFileTimes = new LinkedHashMap<>();
    final Map<Integer, Loc> locations = new LinkedHashMap<>();
    final Map<Integer, Element> places = new LinkedHashMap<>();
    private final String host;

    GuideData(File dir, Settings settings) throws Exception {
        host = settings.host();
        store = parse(new File(dir, "store.xml"));
        for (Element p : kids(store, "place")) places.put(i(p, "id", 0), p);
        File[] files = new File(dir, "guides").listFiles((d, n) -> n.endsWith(".xml"));
        if (files == null) throw new IllegalStateException("no guides in " + dir);
        Arrays.sort(files);
        for (File f : files) {
            Element g = parse(f);
            int id = i(g, "id", 0);
            guides.put(id, g);
            guideFileTimes.put(id, f.lastModified() / 1000 * 1000);
            index(id, "city", g);
            for (Element c : kids(g, "chapter")) indexChapter(id, c);
        }
        StandIn.log("data: " + guides.size() + " guides, " + locations.size() + " locations from " + dir);
    }

    private void indexChapter(int guideId, Element c) {
        index(guideId, "chapter", c);
        for (Element child : kids(c, null)) {
            switch (child.getTagName()) {
                case "chapter" -> indexChapter(guideId, child);
                case "poi" -> index(guideId, "poi", child);
                case "page" -> index(guideId, "page", child);
                case "picture" -> locations.put(GALLERY_OFFSET + i(child, "media", 0),
                        new Loc(GALLERY_OFFSET + i(child, "media", 0), "picture", child, guideId));
                default -> { }
            }
        }
    }

    private void index(int guideId, String kind, Element e) {
        int id = i(e, "id", 0);
        if (!locations.containsKey(id)) locations.put(id, new Loc(id, kind, e, guideId));
    }

    static Element parse(File f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setCoalescing(true);
        return dbf.newDocumentBuilder().parse(f).getDocumentElement();
    }

    /** Child elements with the given tag (all child elements for null). */
    static List<Element> kids(Element e, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element c && (tag == null || c.getTagName().equals(tag))) list.add(c);
        }
        return list;
    }

    static String a(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    static int i(Element e, String name, int def) {
        try {
            return Integer.parseInt(e.getAttribute(name).trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    static double d(Element e, String name) {
        try {
            return Double.parseDouble(e.getAttribute(name).trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** Text of a child element in the given language, else of the one without a language, else null. */
    static String text(Element e, String tag, String lang) {
        String fallback = null;
        for (Element c : kids(e, tag)) {
            String l = c.getAttribute("lang");
            if (l.equals(lang)) return c.getTextContent().trim();
            if (l.isEmpty() && fallback == null) fallback = c.getTextContent().trim();
        }
        return fallback;
    }

    /** The name of a location in the given language (a <name lang=".."> child, else the attribute). */
    static String name(Element e, String lang) {
        for (Element c : kids(e, "name")) {
            if (c.getAttribute("lang").equals(lang)) return c.getTextContent().trim();
        }
        return e.getAttribute("name");
    }

    /** Data text with {host} replaced by the app's API host. */
    String fill(String s) {
        return s == null ? null : s.replace("{host}", host);
    }

    Element guide(int id) {
        return guides.get(id);
    }

    /** All places (poi elements) of a guide, in document order. */
    static List<Element> pois(Element guide) {
        List<Element> out = new ArrayList<>();
        collect(guide, "poi", out);
        return out;
    }

    /** All chapter elements of a guide, at any depth. */
    static List<Element> chapters(Element guide) {
        List<Element> out = new ArrayList<>();
        collect(guide, "chapter", out);
        return out;
    }

    private static void collect(Element e, String tag, List<Element> out) {
        for (Element c : kids(e, null)) {
            if (c.getTagName().equals(tag)) out.add(c);
            if (c.getTagName().equals("chapter")) collect(c, tag, out);
        }
    }

    /** "Town, Region, Country" above a location whose parent town is the given guide. */
    String parentsName(Element guide, boolean includeTown, String lang) {
        List<String> names = new ArrayList<>();
        if (includeTown) names.add(name(guide, lang));
        Element p = places.get(i(guide, "region", 0));
        while (p != null) {
            names.add(name(p, lang));
            p = places.get(i(p, "parent", 0));
        }
        return String.join(", ", names);
    }

    /** Region and country ids of a guide's town: {regionId, countryId}. */
    int[] regionAndCountry(Element guide) {
        int region = i(guide, "region", 0);
        Element r = places.get(region);
        int country = r == null ? 0 : i(r, "parent", 0);
        return new int[]{region, country};
    }
}
