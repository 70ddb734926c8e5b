/*
 * Stand-in for the publisher's web service (publications, editions and their files, video library,
 * 360 panels, library/"acervo" search, card club) and for its sign-in service, which always refuses.
 * A JDK HTTP server on 127.0.0.1:18089 that computes every answer from the request and the data
 * files in stubs/data (or the directory named by the system property "standin.data").
 * Paths and answer formats: stubs/README.md.
 */
package com.maven.mavenflip.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads edicoes.xml once, cutting each edition out with regular expressions into an Edition record
 * (attributes, page ids, thumbnails, index titles), sorts them newest first, and reads five JSON
 * data files, after which nothing changes them, so the four daemon handler threads of create()
 * only read shared data. Every request reaches handle through one root context, which turns any
 * thrown exception into a 500 with the exception's text and always closes the exchange. handle
 * picks the answer by exact path, taking filters from query parameters, where empty values are
 * dropped, and from URL-decoded headers such as cd, page and order, which are null when absent;
 * other paths go to the /arquivos/ files or a 404. Answers are XML strings, Gson output of
 * LinkedHashMaps, so keys keep insertion order, or small HTML pages, and list answers share page()
 * and pages(), counting pages from 1.
 */
public class PublishingServiceStandIn {

    public static final int PORT = 18089;
    static final String BASE = "http://127.0.0.1:" + PORT;
    static final int VIDEOS_PER_PAGE = 15, RESULTS_PER_PAGE = 10;

    private static boolean started;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern EDITION = Pattern.compile("<edicao\\b[^>]*>.*?</edicao>", Pattern.DOTALL);
    private static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /** An edition of edicoes.xml: its attributes, its XML text, its pages and indexes (sections). */
    static class Edition {
        Map<String, String> attrs;
        String xml, openTag;
        LocalDate date;
        List<String> pageIds = new ArrayList<>(), thumbs = new ArrayList<>();
        List<String[]> indexes = new ArrayList<>(); // {pageId, title}

        String attr(String name) { return attrs.containsKey(name) ? attrs.get(name) : ""; }
        long epochMs() { return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(); }

        /** The section a page belongs to: the last index starting at or before it. */
        String section(int pageIndex) {
            String s = "";
            for (String[] ix : indexes) if (pageIds.indexOf(ix[0]) <= pageIndex) s = ix[1];
            return s;
        }
    }

    private final File dir;
    private final List<Edition> editions = new ArrayList<>();
    private final JsonArray publications;
    private final JsonObject texts, videos, library, club;

    PublishingServiceStandIn(File dir) throws IOException {
        this.dir = dir;
        Matcher m = EDITION.matcher(read("edicoes.xml"));
        while (m.find()) {
            Edition e = new Edition();
            e.xml = m.group();
            e.openTag = e.xml.substring(0, e.xml.indexOf('>') + 1);
            e.attrs = attrs(e.openTag);
            e.date = LocalDate.parse(e.attr("data"));
            Matcher p = Pattern.compile("<pagina\\b[^>]*>").matcher(e.xml);
            while (p.find()) {
                Map<String, String> pa = attrs(p.group());
                e.pageIds.add(pa.get("id"));
                e.thumbs.add(pa.get("thumb"));
            }
            Matcher ix = Pattern.compile("<indice\\b[^>]*>").matcher(e.xml);
            while (ix.find()) {
                Map<String, String> ia = attrs(ix.group());
                e.indexes.add(new String[]{ia.get("pagina"), ia.get("titulo")});
            }
            editions.add(e);
        }
        // Newest first, the order every edition list is answered in.
        editions.sort(Comparator.comparing((Edition e) -> e.date).thenComparing(e -> e.attr("ed")).reversed());
        publications = json("publicacoes.json").getAsJsonArray();
        texts = json("textos.json").getAsJsonObject();
        videos = json("videos.json").getAsJsonObject();
        library = json("acervo.json").getAsJsonObject();
        club = json("clube.json").getAsJsonObject();
    }

    /** Starts the stand-in once per JVM; a server already bound to the port (another class loader's
     *  copy, or one started by hand) is taken as this one. */
    public static synchronized void ensureStarted() {
        if (started) return;
        try {
            final HttpServer server = create();
            // Started from a daemon thread, so that the server's threads never keep a test JVM alive.
            Thread t = new Thread(server::start);
            t.setDaemon(true);
            t.start();
            t.join();
        } catch (BindException alreadyRunning) {
            // Someone serves the port already.
        } catch (Exception e) {
            throw new IllegalStateException("web-service stand-in did not start", e);
        }
        started = true;
    }

    public static void main(String[] args) throws Exception {
        create().start();
        System.out.println("Web-service stand-in on " + BASE + " (data: " + dataDir().getAbsolutePath() + ")");
    }

    static File dataDir() { return new File(System.getProperty("standin.data", "stubs/data")); }

    private static HttpServer create() throws IOException {
        final PublishingServiceStandIn service = new PublishingServiceStandIn(dataDir());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", ex -> {
            try {
                service.handle(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        return server;
    }

    // Dispatch

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String cd = header(ex, "cd");
        switch (path) {
            case "/publicacoes": xml(ex, publicationsXml()); return;
            case "/edicoes": xml(ex, editionsXml(q)); return;
            case "/login":
            case "/authToken": send(ex, 200, "text/plain; charset=utf-8", "false".getBytes(StandardCharsets.UTF_8)); return;
            case "/videoteca": json(ex, videos("videoteca", q)); return;
            case "/videoteca360": json(ex, videos("videoteca360", q)); return;
            case "/videoteca/categorias": json(ex, videos.getAsJsonObject("videoteca").get("categorias")); return;
            case "/videoteca360/categorias": json(ex, videos.getAsJsonObject("videoteca360").get("categorias")); return;
            case "/panorama360": html(ex, panorama(q.get("id"))); return;
            case "/ler": html(ex, reading(q.get("cd"), q.get("ed"), q.get("ipg"))); return;
            case "/clube": json(ex, cards(cd, header(ex, "title"), intOr(firstOf(header(ex, "page"), q.get("page")), 1))); return;
            case "/clube/oferta": html(ex, offer(q.get("id"))); return;
            case "/clube/dados": {
                Map<String, Object> user = subscriber(cd, q.get("cpf"));
                if (user == null) send(ex, 404, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
                else json(ex, user);
                return;
            }
            case "/acervo/capas": json(ex, covers(cd)); return;
            case "/acervo/eventos": json(ex, events(cd)); return;
            case "/acervo/eventos/edicoes": json(ex, eventEditions(cd, intOr(header(ex, "idEvent"), -1))); return;
            case "/acervo/cadernos": json(ex, books(cd)); return;
            case "/acervo/pesquisa": json(ex, search(cd, intOr(header(ex, "page"), 1), header(ex, "order"), header(ex, "books"),
                    dateTime(header(ex, "startDate")), dateTime(header(ex, "endDate")),
                    q.get("keyWord"), q.get("exactKeyword"), q.get("exactKeywords"), q.get("removeKeyword"))); return;
            default:
        }
        if (path.startsWith("/arquivos/")) { file(ex, path.substring("/arquivos/".length()).split("/")); return; }
        send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    // Publications and editions

    String publicationsXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<publicacoes>\n");
        for (JsonElement p : publications) {
            JsonObject o = p.getAsJsonObject();
            sb.append(" <publicacao cd=\"").append(esc(str(o, "cd"))).append("\" titulo=\"").append(esc(str(o, "titulo")))
                    .append("\" sobre=\"").append(esc(str(o, "sobre"))).append("\"/>\n");
        }
        return sb.append("</publicacoes>\n").toString();
    }

    /** The editions passing every given filter, newest first; pages and indexes only for a given ed. */
    String editionsXml(Map<String, String> q) {
        String ed = q.get("ed"), ano = q.get("ano"), mes = q.get("mes"), numero = q.get("numero");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<edicoes>\n");
        for (Edition e : editions) {
            if (!matches(q.get("cd"), e.attr("cd")) || !matches(ed, e.attr("ed"))
                    || ano != null && intOr(ano, -1) != e.date.getYear()
                    || mes != null && intOr(mes, -1) != e.date.getMonthValue()
                    || numero != null && !numero.equals(e.attr("numero")) && intOr(numero, -1) != intOr(e.attr("numero"), -2))
                continue;
            sb.append(ed != null ? e.xml : e.openTag + "</edicao>").append('\n');
        }
        return sb.append("</edicoes>\n").toString();
    }

    /** /arquivos/<cd>/<ed>/<file> (page pdf/png/txt by pageId, capa.png, video.png) and /arquivos/clube/<id>.png.
     *  The k-th page of every edition shares the data files pdf/paginaK.pdf and img/paginaK.png. */
    void file(HttpExchange ex, String[] parts) throws IOException {
        if (parts.length == 2 && parts[0].equals("clube") && card(parts[1].replace(".png", "")) != null) {
            send(ex, 200, "image/png", Files.readAllBytes(new File(dir, "img/cartao.png").toPath()));
            return;
        }
        Edition e = parts.length == 3 ? edition(parts[0], parts[1]) : null;
        if (e != null) {
            String name = parts[2], id = name.replaceFirst("\\.[a-z]+$", "");
            int k = e.pageIds.indexOf(id) + 1;
            if (name.equals("capa.png") || name.equals("video.png")) {
                send(ex, 200, "image/png", Files.readAllBytes(new File(dir, "img/" + name).toPath()));
                return;
            } else if (k > 0 && name.endsWith(".pdf")) {
                send(ex, 200, "application/pdf", Files.readAllBytes(new File(dir, "pdf/pagina" + k + ".pdf").toPath()));
                return;
            } else if (k > 0 && name.endsWith(".png")) {
                send(ex, 200, "image/png", Files.readAllBytes(new File(dir, "img/pagina" + k + ".png").toPath()));
                return;
            } else if (k > 0 && name.endsWith(".txt")) {
                send(ex, 200, "text/plain; charset=utf-8", text(id).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    String reading(String cd, String ed, String pageId) {
        Edition e = edition(cd, ed);
        if (e == null) return null;
        int k = e.pageIds.indexOf(pageId);
        return "<h1>" + esc(e.attr("titulo")) + "</h1><p>" + esc(k >= 0 ? text(pageId) : e.attr("data")) + "</p>";
    }

    // Video library and 360 panels

    /** A page (15 a page, from 1) of the videos of a category ("0" or none = all); a video's address is
     *  made from its id: a YouTube watch address, or this service's panorama page for the 360 list. */
    List<Map<String, Object>> videos(String list, Map<String, String> q) {
        JsonObject lib = videos.getAsJsonObject(list);
        Map<Integer, String> names = new HashMap<>();
        for (JsonElement c : lib.getAsJsonArray("categorias"))
            names.put(c.getAsJsonObject().get("id").getAsInt(), str(c.getAsJsonObject(), "name"));
        int category = intOr(q.get("categoria"), 0);
        List<Map<String, Object>> all = new ArrayList<>();
        for (JsonElement v : lib.getAsJsonArray("itens")) {
            JsonObject o = v.getAsJsonObject();
            int c = o.get("categoria").getAsInt(), id = o.get("id").getAsInt();
            String active = o.has("ativo") ? str(o, "ativo") : "S";
            if ((category == 0 || category == c) && matches(q.get("ativo"), active))
                all.add(map("id", id, "title", str(o, "title"), "uri", list.equals("videoteca360")
                        ? BASE + "/panorama360?id=" + id : String.format("https://www.youtube.com/watch?v=MFvideo%04d", id),
                        "category", names.get(c)));
        }
        return page(all, intOr(q.get("page"), 1), VIDEOS_PER_PAGE);
    }

    String panorama(String id) {
        for (JsonElement v : videos.getAsJsonObject("videoteca360").getAsJsonArray("itens"))
            if (v.getAsJsonObject().get("id").getAsString().equals(id))
                return "<h1>360: " + esc(str(v.getAsJsonObject(), "title")) + "</h1>";
        return null;
    }

    // Card club

    Map<String, Object> cards(String cd, String title, int page) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement c : clubArray(cd, "cartoes"))
            if (title == null || norm(str(c.getAsJsonObject(), "title")).contains(norm(title))) found.add(c.getAsJsonObject());
        found.sort(Comparator.comparingInt(o -> o.get("ordem").getAsInt()));
        List<Map<String, Object>> items = new ArrayList<>();
        for (JsonObject o : found) {
            int id = o.get("id").getAsInt();
            items.add(map("id", id, "ordem", o.get("ordem").getAsInt(), "title", str(o, "title"),
                    "image", BASE + "/arquivos/clube/" + id + ".png", "desconto", str(o, "desconto"),
                    "link", BASE + "/clube/oferta?id=" + id));
        }
        return map("content", page(items, page, RESULTS_PER_PAGE), "totalPages", pages(items.size(), RESULTS_PER_PAGE));
    }

    JsonObject card(String id) {
        for (Map.Entry<String, JsonElement> c : club.entrySet())
            for (JsonElement o : c.getValue().getAsJsonObject().getAsJsonArray("cartoes"))
                if (o.getAsJsonObject().get("id").getAsString().equals(id)) return o.getAsJsonObject();
        return null;
    }

    String offer(String id) {
        JsonObject c = card(id);
        return c == null ? null : "<h1>" + esc(str(c, "title")) + "</h1><p>" + esc(str(c, "desconto")) + "</p>";
    }

    /** The subscriber whose CPF has the given digits, or null. */
    Map<String, Object> subscriber(String cd, String cpf) {
        if (cpf == null) return null;
        for (JsonElement s : clubArray(cd, "assinantes")) {
            JsonObject o = s.getAsJsonObject();
            if (digits(str(o, "cpf")).equals(digits(cpf)) && !digits(cpf).isEmpty())
                return map("data", LocalDate.parse(str(o, "validade")).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")),
                        "cpf", str(o, "cpf"), "name", str(o, "name"));
        }
        return null;
    }

    JsonArray clubArray(String cd, String name) {
        JsonArray all = new JsonArray();
        for (Map.Entry<String, JsonElement> c : club.entrySet())
            if (matches(cd, c.getKey())) all.addAll(c.getValue().getAsJsonObject().getAsJsonArray(name));
        return all;
    }

    // Library ("acervo")

    /** One year ago (the newest edition on or before today less a year, else the oldest), most
     *  accessed (by the "acessos" counts of acervo.json) and the first edition. */
    Map<String, Object> covers(String cd) {
        List<Edition> eds = editionsOf(cd);
        List<Map<String, Object>> items = new ArrayList<>();
        if (!eds.isEmpty()) {
            LocalDate yearAgo = LocalDate.now().minusYears(1);
            Edition first = eds.get(eds.size() - 1), oneYearAgo = first, mostAccessed = eds.get(0);
            for (Edition e : eds) if (!e.date.isAfter(yearAgo)) { oneYearAgo = e; break; }
            for (Edition e : eds) if (accesses(e) > accesses(mostAccessed)) mostAccessed = e;
            for (Edition e : Arrays.asList(oneYearAgo, mostAccessed, first)) items.add(editionItem(e));
        }
        return map("content", items);
    }

    int accesses(Edition e) {
        JsonObject lib = library.getAsJsonObject(e.attr("cd"));
        JsonObject counts = lib == null ? null : lib.getAsJsonObject("acessos");
        return counts != null && counts.has(e.attr("ed")) ? counts.get(e.attr("ed")).getAsInt() : 0;
    }

    List<JsonObject> eventsOf(String cd) {
        List<JsonObject> all = new ArrayList<>();
        for (Map.Entry<String, JsonElement> l : library.entrySet())
            if (matches(cd, l.getKey()))
                for (JsonElement ev : l.getValue().getAsJsonObject().getAsJsonArray("eventos")) all.add(ev.getAsJsonObject());
        return all;
    }

    Map<String, Object> events(String cd) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (JsonObject ev : eventsOf(cd)) items.add(map("id", ev.get("id").getAsInt(), "name", str(ev, "name")));
        return map("content", items, "totalPages", pages(items.size(), RESULTS_PER_PAGE), "totalResult", items.size());
    }

    Map<String, Object> eventEditions(String cd, int idEvent) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (JsonObject ev : eventsOf(cd))
            if (ev.get("id").getAsInt() == idEvent) {
                Set<String> eds = new LinkedHashSet<>();
                for (JsonElement ed : ev.getAsJsonArray("eds")) eds.add(ed.getAsString());
                for (Edition e : editionsOf(cd)) if (eds.contains(e.attr("ed"))) items.add(editionItem(e));
            }
        return map("content", items, "totalPages", pages(items.size(), RESULTS_PER_PAGE), "totalResult", items.size());
    }

    /** The sections: the distinct index titles of the publication's editions. */
    Map<String, Object> books(String cd) {
        Set<String> names = new LinkedHashSet<>();
        for (Edition e : editionsOf(cd)) for (String[] ix : e.indexes) names.add(ix[1]);
        List<Map<String, Object>> items = new ArrayList<>();
        for (String n : names) items.add(map("name", n));
        return map("content", items);
    }

    /** Word search over the page texts: all of keyWord's words, the exactKeyword phrase, any of
     *  exactKeywords' words, none of removeKeyword's words; then section, date range, order, paging. */
    Map<String, Object> search(String cd, int page, String order, String book, LocalDateTime start, LocalDateTime end,
                               String all, String phrase, String any, String none) {
        List<Edition> eds = new ArrayList<>(editionsOf(cd));
        if ("asc".equalsIgnoreCase(order)) Collections.reverse(eds);
        List<String> allWords = words(all), phraseWords = words(phrase), anyWords = words(any), noneWords = words(none);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Edition e : eds) {
            LocalDateTime day = e.date.atStartOfDay();
            if (start != null && day.isBefore(start.toLocalDate().atStartOfDay()) || end != null && day.isAfter(end)) continue;
            for (int i = 0; i < e.pageIds.size(); i++) {
                String id = e.pageIds.get(i);
                List<String> w = words(text(id));
                if (!w.containsAll(allWords) || !Collections.disjoint(w, noneWords)
                        || !anyWords.isEmpty() && Collections.disjoint(w, anyWords)
                        || !phraseWords.isEmpty() && Collections.indexOfSubList(w, phraseWords) < 0
                        || book != null && !book.equalsIgnoreCase(e.section(i)))
                    continue;
                found.add(map("title", e.attr("titulo"), "issueEd", e.attr("ed"), "thumb", e.thumbs.get(i),
                        "dateOnTop", e.epochMs(), "pageId", intOr(id, -1)));
            }
        }
        return map("content", page(found, page, RESULTS_PER_PAGE), "totalPages", pages(found.size(), RESULTS_PER_PAGE),
                "totalResult", found.size());
    }

    Map<String, Object> editionItem(Edition e) {
        return map("title", e.attr("titulo"), "ed", e.attr("ed"), "thumb", e.attr("capaedicao"), "date", e.epochMs(), "pageId", -1);
    }

    // Helpers

    List<Edition> editionsOf(String cd) {
        List<Edition> list = new ArrayList<>();
        for (Edition e : editions) if (matches(cd, e.attr("cd"))) list.add(e);
        return list;
    }

    Edition edition(String cd, String ed) {
        for (Edition e : editions) if (e.attr("cd").equals(cd) && e.attr("ed").equals(ed)) return e;
        return null;
    }

    String text(String pageId) { return texts.has(pageId) ? texts.get(pageId).getAsString() : ""; }

    /** A filter given as null (absent or "") lets everything through. */
    static boolean matches(String filter, String value) { return filter == null || filter.equals(value); }

    static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return from >= all.size() ? new ArrayList<T>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    static int pages(int count, int size) { return (count + size - 1) / size; }

    static String norm(String s) {
        return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    static List<String> words(String s) {
        List<String> w = new ArrayList<>();
        if (s != null) for (String t : norm(s).split("[^\\p{L}\\p{N}]+")) if (!t.isEmpty()) w.add(t);
        return w;
    }

    static String digits(String s) { return s.replaceAll("\\D", ""); }

    /** "ddMMyyyy HH:mm" (or "ddMMyyyy"), as the library search sends its dates. */
    static LocalDateTime dateTime(String s) {
        if (s == null) return null;
        String t = s.trim();
        return LocalDateTime.parse(t.length() == 8 ? t + " 00:00" : t, DateTimeFormatter.ofPattern("ddMMyyyy HH:mm"));
    }

    static int intOr(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String firstOf(String a, String b) { return a != null ? a : b; }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(JsonObject o, String name) { return o.has(name) ? o.get(name).getAsString() : ""; }

    static Map<String, String> attrs(String tag) {
        Map<String, String> m = new HashMap<>();
        Matcher a = ATTR.matcher(tag);
        while (a.find())
            m.put(a.group(1), a.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&"));
        return m;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Query parameters, decoded; empty values count as absent. */
    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8");
                if (!v.isEmpty()) q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), v);
            }
        return q;
    }

    /** A header's value; the app sends header values URL-encoded (UTF-8). */
    static String header(HttpExchange ex, String name) throws IOException {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null || v.isEmpty() ? null : URLDecoder.decode(v, "UTF-8");
    }

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    JsonElement json(String name) throws IOException { return JsonParser.parseString(read(name)); }

    static void xml(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void json(HttpExchange ex, Object body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void html(HttpExchange ex, String body) throws IOException {
        if (body == null) send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "text/html; charset=utf-8",
                ("<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
