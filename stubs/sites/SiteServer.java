/*
 * Stand-in for the five manga websites the app reads (bato.to, www.mangahere.cc, fanfox.net,
 * www.mangareader.net, mangapark.me) and their image hosts (cdn.<site>); not any site's code.
 * It serves a small catalogue of its own in the markup each class in model/source parses, computed
 * from the catalogue and the request: paged listings, search, order and genre links, details with
 * chapters, chapter pages (MangaHere/Fanfox: packed eval(function(p,a,c,k,e,d)...) scripts and
 * chapterfun.ashx) and small generated PNG images.
 *
 * Run: java stubs/sites/SiteServer.java <workdir> [httpsPort httpPort]   (defaults 443 and 80)
 * Makes <workdir>/sites-keystore.p12 (self-signed, HOSTS as SAN) and sites-truststore.p12 (PKCS12,
 * "changeit") when missing, listens on 127.0.0.1, prints READY, exits when stdin reaches EOF.
 * The app reaches it through -Djdk.net.hosts.file=stubs/sites/hosts and that trust store.
 */
import com.sun.net.httpserver.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import java.util.regex.*;
import java.util.stream.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class SiteServer {
  /** The hosts the sources and the pages link to. */
  static final List<String> HOSTS = List.of("bato.to", "cdn.bato.to", "www.mangahere.cc", "cdn.mangahere.cc",
    "fanfox.net", "cdn.fanfox.net", "www.mangareader.net", "cdn.mangareader.net", "mangapark.me", "cdn.mangapark.me");
  static final String PASS = "changeit";
  static final int PAGE_SIZE = 12;
  static final String[] ADJ = {"Silent", "Crimson", "Hidden", "Iron", "Wandering", "Frozen", "Golden", "Last"};
  static final String[] NOUN = {"Blade", "Garden", "Tower", "River"};
  static final String[] PEOPLE = {"Aki Mori", "Ren Takeda", "Mina Sato", "Jun Ito", "Sora Ueda"};
  static final String[] GENRES = {"Action", "Adventure", "Comedy", "Drama", "Fantasy", "Horror", "Romance", "Mystery",
    "Psychological", "Supernatural", "Sports", "Historical", "School Life", "Slice of Life", "Martial Arts", "Tragedy"};
  /** MangaReaderSource sends one 0/1 flag per genre of its filter list, in this order. */
  static final String[] READER_GENRES = {"Action", "Adventure", "Comedy", "Demons", "Drama", "Ecchi", "Fantasy",
    "Gender Bender", "Harem", "Historical", "Horror", "Josei", "Magic", "Martial Arts", "Mature", "Mecha", "Military",
    "Mystery", "One Shot", "Psychological", "Romance", "School Life", "Sci-Fi", "Seinen", "Shoujo", "Shoujoai", "Shounen",
    "Shounenai", "Slice of Life", "Smut", "Sports", "Super Power", "Supernatural", "Tragedy", "Vampire", "Yaoi", "Yuri"};

  record Manga(int id, String title, String author, String artist, String status, int year, int views,
      List<String> genres, int chapters) {
    String slug(String sep) { return title.toLowerCase().replace(" ", sep); }
    boolean has(String genre) { return genres.stream().anyMatch(g -> norm(g).equals(norm(genre))); }
    int pages(int chapter) { return 3 + (id + chapter) % 3; }
    String about() { return title + " is a " + String.join(", ", genres).toLowerCase() + " story by " + author + "."; }
  }

  /** Manga i (id i+1, i = 0..31): "Mature" when i % 4 == 3, also "Smut" when i % 8 == 7; 2 to 4 chapters. */
  static final List<Manga> CATALOGUE = IntStream.range(0, 32).mapToObj(i -> {
    Set<String> g = new LinkedHashSet<>(List.of(GENRES[i % 16], GENRES[(i * 5 + 3) % 16], GENRES[(i * 3 + 7) % 16]));
    if (i % 4 == 3) g.add("Mature");
    if (i % 8 == 7) g.add("Smut");
    return new Manga(i + 1, ADJ[i / 4] + " " + NOUN[i % 4], PEOPLE[i % 5], PEOPLE[(i + i / 5) % 5],
      i % 3 == 0 ? "Completed" : "Ongoing", 2005 + i % 15, Math.floorMod((i + 7) * 7919 * 31337, 100000),
      List.copyOf(g), 2 + i % 3);
  }).toList();

  record Req(String base, String path, String rawQuery, Map<String, String> q) {
    String get(String k) { return q.getOrDefault(k, ""); }
  }
  record Resp(int code, String type, byte[] body) {}

  public static void main(String[] args) throws Exception {
    System.setProperty("java.awt.headless", "true");
    Path work = Files.createDirectories(Path.of(args.length > 0 ? args[0] : "."));
    String ks = work.resolve("sites-keystore.p12").toString(), ts = work.resolve("sites-truststore.p12").toString();
    String cer = work.resolve("sites.cer").toString(), keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
    if (!new File(ks).exists()) {
      new File(ts).delete();
      // The certificate is self-signed by keytool and names all ten HOSTS, so clients accept it
      // only through the generated trust store. The real sites present certificates that the
      // platform's certificate authorities vouch for.
      run(keytool, "-genkeypair", "-alias", "sites", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=bato.to, O=Stand-in manga sites", "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
        "-keystore", ks, "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
    }
    if (!new File(ts).exists()) {
      run(keytool, "-exportcert", "-alias", "sites", "-keystore", ks, "-storepass", PASS, "-file", cer);
      // Certificate left unencrypted, so the trust store also loads without its password.
      run(keytool, "-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-J-Dkeystore.pkcs12.macAlgorithm=NONE", "-importcert",
        "-noprompt", "-alias", "sites", "-file", cer, "-keystore", ts, "-storetype", "PKCS12", "-storepass", PASS);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(KeyStore.getInstance(new File(ks), PASS.toCharArray()), PASS.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 443), 50);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 2 ? Integer.parseInt(args[2]) : 80), 50);
    for (HttpServer s : List.of(https, http)) {
      s.createContext("/", SiteServer::handle);
      s.setExecutor(Executors.newCachedThreadPool());
      s.start();
    }
    System.out.println("READY");
    System.out.flush();
    while (System.in.read() != -1) { /* serve until stdin closes */ }
    System.exit(0);
  }

  static void run(String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
  }

  /** Dispatches by Host header (less port and www., m., cdn.); any *.png path is an image. */
  static void handle(HttpExchange ex) throws IOException {
    Resp r;
    try {
      String host = Objects.toString(ex.getRequestHeaders().getFirst("Host"), "").toLowerCase().replaceFirst(":\\d+$", "");
      URI uri = ex.getRequestURI();
      Req req = new Req(host.replaceFirst("^(www|m|cdn)\\.", ""), uri.getRawPath(), Objects.toString(uri.getRawQuery(), ""),
        query(uri.getRawQuery()));
      // Any path ending in .png on any host gets an image, with no check that the manga, chapter
      // or page exists, where the real image hosts answer only for files they hold. Hosts outside
      // the five bases get a 404.
      r = req.path.endsWith(".png") ? new Resp(200, "image/png", png(host + req.path)) : switch (req.base) {
        case "bato.to" -> batoto(req);
        case "mangahere.cc", "fanfox.net" -> mangahere(req);
        case "mangareader.net" -> mangareader(req);
        case "mangapark.me" -> mangapark(req);
        default -> null;
      };
    } catch (Exception e) {
      e.printStackTrace();
      r = new Resp(500, "text/plain", String.valueOf(e).getBytes(UTF_8));
    }
    if (r == null) r = new Resp(404, "text/html", "<html><body>Not found</body></html>".getBytes(UTF_8));
    ex.getResponseHeaders().set("Content-Type", r.type);
    ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
  }

  // ---- helpers

  static String norm(String s) { return s.toLowerCase().replaceAll("[^a-z0-9]", ""); }

  static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    for (String part : raw == null ? new String[0] : raw.split("&")) {
      int i = part.indexOf('=');
      if (!part.isEmpty()) q.putIfAbsent(dec(i < 0 ? part : part.substring(0, i)), i < 0 ? "" : dec(part.substring(i + 1)));
    }
    return q;
  }

  static String dec(String s) {
    try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
  }

  static String enc(String s) { return URLEncoder.encode(s, UTF_8); }

  static int num(String s, int dflt) {
    try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return dflt; }
  }

  /** Manga with the text in their title that pass the filter: by views, by title ("az", 1) or in the order's own shuffle. */
  static List<Manga> find(String text, Predicate<Manga> filter, String sort) {
    // Order values outside the listed cases each give a fixed shuffle from their hash rather than
    // any ranking a real site computes, and an unknown order value still yields results.
    String key = switch (sort) { case "", "views_t", "views_a", "2", "0" -> "views"; case "az", "1" -> "az"; default -> sort; };
    Comparator<Manga> c = key.equals("az") ? Comparator.comparing(Manga::title) : Comparator.comparingInt((Manga m) ->
      key.equals("views") ? -m.views : Math.floorMod((m.id * 31 + key.hashCode()) * 0x9E3779B1, 1000)).thenComparing(Manga::id);
    String t = text.trim().toLowerCase();
    return CATALOGUE.stream().filter(m -> m.title.toLowerCase().contains(t)).filter(filter).sorted(c).toList();
  }

  static int lastPage(List<Manga> all) { return (all.size() + PAGE_SIZE - 1) / PAGE_SIZE; }

  /** Page n (1-based) of the list; empty when out of range. */
  static List<Manga> slice(List<Manga> all, int n) {
    int from = (n - 1) * PAGE_SIZE;
    return n < 1 || from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
  }

  static Manga byId(int id) { return id >= 1 && id <= CATALOGUE.size() ? CATALOGUE.get(id - 1) : null; }

  static Manga bySlug(String slug, String sep) {
    return CATALOGUE.stream().filter(m -> m.slug(sep).equals(slug)).findFirst().orElse(null);
  }

  /** The manga if it has chapter c, else null. */
  static Manga withChapter(Manga x, int c) { return x != null && c >= 1 && c <= x.chapters ? x : null; }

  static Resp html(String body) {
    String s = "<!DOCTYPE html>\n<html><head><meta charset='utf-8'></head>\n<body>\n" + body + "\n</body></html>\n";
    return new Resp(200, "text/html; charset=utf-8", s.getBytes(UTF_8));
  }

  /** f(item) for each item, joined by the separator. */
  static <T> String each(Collection<T> items, String sep, Function<T, String> f) {
    return items.stream().map(f).collect(Collectors.joining(sep));
  }

  static List<Integer> up(int from, int to) { return IntStream.rangeClosed(from, to).boxed().toList(); }

  static List<Integer> down(int from, int to) { return IntStream.rangeClosed(to, from).map(i -> from + to - i).boxed().toList(); }

  static Matcher match(String regex, String path) {
    Matcher m = Pattern.compile(regex).matcher(path);
    return m.matches() ? m : null;
  }

  static final Map<String, byte[]> PNGS = new ConcurrentHashMap<>();

  /** A small real PNG (60x80) whose colour and band follow the requested host and path. */
  static byte[] png(String key) {
    // Every cover and chapter page is a solid 60x80 picture with one dark band, generated once per
    // host and path and kept in PNGS. The real sites serve drawn artwork of varying size.
    return PNGS.computeIfAbsent(key, k -> {
      int h = k.hashCode(), band = 20 + Math.floorMod(h >> 8, 40), colour = java.awt.Color.HSBtoRGB((h & 255) / 255f, .45f, .9f);
      BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < 80; y++) for (int x = 0; x < 60; x++) img.setRGB(x, y, y >= band && y < band + 10 ? 0x303030 : colour);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
      return out.toByteArray();
    });
  }

  // ---- bato.to: /browse?page=&sort=&genres=a,b  /search?q=&p=  /series/ID  /chapter/ID*1000+N

  static Resp batoto(Req r) {
    Matcher m;
    if (r.path.equals("/browse") || r.path.equals("/search")) {
      boolean search = r.path.equals("/search");
      List<String> genres = Arrays.stream(r.get("genres").split(",")).filter(s -> !s.isBlank()).toList();
      List<Manga> all = find(r.get("q"), x -> genres.stream().allMatch(x::has), r.get("sort"));
      int n = num(r.get(search ? "p" : "page"), 1), last = lastPage(all);
      if (slice(all, n).isEmpty()) return html("<div class='browse-no-matches'>No matches found.</div>");
      String link = search ? "/search?q=" + enc(r.get("q")) + "&amp;p="
        : "/browse?sort=" + enc(r.get("sort")) + "&amp;genres=" + enc(r.get("genres")) + "&amp;page=";
      // The pager's item before the last holds the last page number; it is active on the last page.
      return html("<div id='series-list'>\n" + each(slice(all, n), "\n", x -> ("<div class='item'><a href='/series/%d'>"
        + "<img src='//cdn.bato.to/cover/%1$d.png'></a><a class='item-title' href='/series/%1$d'>%s</a></div>").formatted(x.id, x.title))
        + "\n</div>\n<ul class='browse-pager'>\n<li><a href='" + link + Math.max(1, n - 1) + "'>&laquo;</a></li>\n"
        + each(up(1, last), "\n", i -> "<li%s><a href='%s%d'>%3$d</a></li>".formatted(i == n ? " class='active'" : "", link, i))
        + "\n<li><a href='" + link + Math.min(last, n + 1) + "'>&raquo;</a></li>\n</ul>");
    }
    if ((m = match("/series/(\\d+)", r.path)) != null && byId(num(m.group(1), 0)) != null) {
      Manga x = byId(num(m.group(1), 0));
      return html(("<h3 class='item-title'><a href='/series/%d'>%s</a></h3>\n<div class='attr-cover'><img src='//cdn.bato.to/cover/%1$d.png'>"
        + "</div>\n<div class='attr-main'>\n<div class='attr-item'><b>Authors:</b> <span>%s</span></div>\n<div class='attr-item'><b>Status:"
        + "</b> <span>%s</span></div>\n<div class='attr-item'><b>Genres:</b> <span>%s</span></div>\n</div>\n<div class='detail-set'><pre>%s"
        + "</pre></div>\n<div class='main'>\n").formatted(x.id, x.title, x.author.equals(x.artist) ? x.author : x.author + " / " + x.artist,
          x.status, String.join(" / ", x.genres), x.about())
        + each(down(x.chapters, 1), "\n", c -> "<div><a class='chapt' href='/chapter/%d'>Chapter %d</a></div>".formatted(x.id * 1000 + c, c))
        + "\n</div>");
    }
    if ((m = match("/chapter/(\\d+)", r.path)) == null) return null;
    int cid = num(m.group(1), 0), c = cid % 1000;
    Manga x = withChapter(byId(cid / 1000), c);
    if (x == null) return null;
    return html("<select>\n" + each(up(1, x.chapters), "\n", i -> "<option value='/chapter/%d'%s>Chapter %d</option>"
        .formatted(x.id * 1000 + i, i == c ? " selected" : "", i))
      + "\n</select>\n<script>\nvar images = {" + each(up(1, x.pages(c)), ",", p ->
        "\"%d\":\"https://cdn.bato.to/page/%d/%d/%1$d.png\"".formatted(p, x.id, c)) + "};\n</script>");
  }

  // ---- www.mangahere.cc, fanfox.net: /GENRE/N.htm?ORDER  /search?title=&page=  /manga/SLUG/  /manga/SLUG/cNNN/P.html
  // and /manga/SLUG/cNNN/chapterfun.ashx?cid=&page=&key=

  static Resp mangahere(Req r) {
    String cdn = "cdn." + r.base;
    Matcher m = match("/([a-z_-]+)/(\\d+)\\.htm", r.path);
    boolean search = r.path.equals("/search");
    if (search || m != null) {
      String genre = search ? "directory" : m.group(1), kind = search ? "4" : "1";
      int n = num(search ? r.get("page") : m.group(2), 1);
      List<Manga> all = find(r.get("title"), x -> genre.equals("directory") || x.has(genre), search ? "" : r.rawQuery);
      if (slice(all, n).isEmpty()) return html("<div class='browse-no-matches'>No Manga Series</div>");
      IntFunction<String> link = i -> search ? "/search?title=" + enc(r.get("title")) + "&amp;page=" + i
        : "/" + genre + "/" + i + ".htm" + (r.rawQuery.isEmpty() ? "" : "?" + r.rawQuery);
      // The pager's last link leads to the next page, or is javascript:void(0) on the last page.
      return html("<ul class='manga-list-" + kind + "-list'>\n" + each(slice(all, n), "\n", x -> ("<li><a href='/manga/%s/' title='%s'>"
        + "<img class='manga-list-%s-cover' src='https://%s/cover/%d.png'></a></li>").formatted(x.slug("_"), x.title, kind, cdn, x.id))
        + "\n</ul>\n<div class='pager-list-left'>\n" + each(up(1, lastPage(all)), "\n", i -> "<a href='" + link.apply(i) + "'>" + i + "</a>")
        + "\n<a href='" + (n < lastPage(all) ? link.apply(n + 1) : "javascript:void(0)") + "'>&gt;</a>\n</div>");
    }
    if ((m = match("/manga/([a-z_]+)/?", r.path)) != null && bySlug(m.group(1), "_") != null) {
      Manga x = bySlug(m.group(1), "_");
      return html(("<img class='detail-info-cover-img' src='https://%s/cover/%d.png'>\n<p><span class='detail-info-right-title-font'>%s"
        + "</span> <span class='detail-info-right-title-tip'>%s</span></p>\n<p class='detail-info-right-tag-list'>%s</p>\n<p class="
        + "'detail-info-right-say'>Author: <a href='/search?title='>%s</a></p>\n<p class='fullcontent'>%s</p>\n<ul class='detail-main-list'>\n")
          .formatted(cdn, x.id, x.title, x.status, each(x.genres, " ", g -> "<a href='/%s/1.htm' title='%s'>%2$s</a>"
            .formatted(g.toLowerCase().replace(' ', '_'), g)), x.author, x.about())
        + each(down(x.chapters, 1), "\n", c -> "<li><a href='/manga/%s/c%03d/1.html'><p class='title3'>Ch.%2$03d</p></a></li>"
          .formatted(x.slug("_"), c)) + "\n</ul>");
    }
    if ((m = match("/manga/([a-z_]+)/c(\\d{3})/(\\d+\\.html|chapterfun\\.ashx)", r.path)) == null) return null;
    int c = num(m.group(2), 0);
    Manga x = withChapter(bySlug(m.group(1), "_"), c);
    if (x == null) return null;
    int cid = x.id * 1000 + c, pages = x.pages(c);
    String key = "%08x%08x".formatted(cid * 0x9E3779B1, cid * 0x85EBCA6B), dir = "//%s/store/manga/%d/c%03d".formatted(cdn, x.id, c);
    if (m.group(3).equals("chapterfun.ashx")) {
      // The page's key or an empty one gets the script for that page (and the next); another key gets an empty answer.
      if (num(r.get("cid"), -1) != cid || !(r.get("key").isEmpty() || r.get("key").equals(key)))
        return new Resp(200, "text/html", new byte[0]);
      int p = Math.max(1, Math.min(pages, num(r.get("page"), 1)));
      return new Resp(200, "text/html", pack(("function dm5imagefun(){var cid=%d;var key='%s';var pix=\"%s\";var pvalue=[%s];"
        + "for(var i=0;i<pvalue.length;i++){pvalue[i]=pix+pvalue[i]}return pvalue}var d;d=dm5imagefun();").formatted(cid,
        r.get("key"), dir, each(up(p, Math.min(pages, p + 1)), ",", i -> "\"/" + i + ".png\""))).getBytes(UTF_8));
    }
    int current = num(m.group(3).replace(".html", ""), 1);
    // Odd chapters give a key for chapterfun.ashx (one request per page); even ones list their images.
    String js = c % 2 == 1
      ? "var guidkey=''+'" + String.join("'+'", key.split("(?<=\\G..)")) + "';$(\"#dm5_key\").val(guidkey);var imagecount=" + pages + ";"
      : "var newImgs=[" + each(up(1, pages), ",", i -> "\"" + dir + "/" + i + ".png\"") + "];$(\"#chapterpage\").val(" + current + ");";
    // The pager's link before the last gives the page count; "chapterid = " is read up to its ";".
    return html("<div class='readpage_top'><div class='title'><h1><a href='/manga/%s/'>%s Ch.%03d</a></h1></div></div>\n"
        .formatted(x.slug("_"), x.title, c)
      + "<div class='pager-list-left'><span>\n" + each(up(1, pages), "\n", i -> "<a href='javascript:void(0)' data-page='" + i + "'>"
        + i + "</a>") + "\n<a href='javascript:void(0)' data-page='" + Math.min(pages, current + 1) + "'>&gt;</a>\n</span></div>\n"
      + "<script>\nvar chapterid = " + cid + ";\n</script>\n<script>\n" + pack(js) + "\n</script>");
  }

  /** Packs JavaScript in the eval(function(p,a,c,k,e,d)...) scheme: each word becomes its base-36 index in a dictionary. */
  static String pack(String src) {
    Map<String, Integer> dict = new LinkedHashMap<>();
    String p = Pattern.compile("\\w+").matcher(src)
      .replaceAll(w -> Integer.toString(dict.computeIfAbsent(w.group(), k -> dict.size()), 36));
    return "eval(function(p,a,c,k,e,d){e=function(c){return c.toString(36)};if(!''.replace(/^/,String)){while(c--){"
      + "d[c.toString(a)]=k[c]||c.toString(a)}k=[function(e){return d[e]}];e=function(){return'\\\\w+'};c=1};"
      + "while(c--){if(k[c]){p=p.replace(new RegExp('\\\\b'+e(c)+'\\\\b','g'),k[c])}}return p}('"
      + p.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "',36," + dict.size() + ",'"
      + String.join("|", dict.keySet()) + "'.split('|'),0,{}))";
  }

  // ---- www.mangareader.net: /search/?w=&order=&genre=FLAGS&p=ITEM_OFFSET  /SLUG  /SLUG/N  /SLUG/N/P

  static Resp mangareader(Req r) {
    Matcher m;
    if (r.path.matches("/search/?")) {
      String flags = r.get("genre");
      List<Manga> all = find(r.get("w"), x -> IntStream.range(0, Math.min(flags.length(), READER_GENRES.length))
        .allMatch(i -> flags.charAt(i) != '1' || x.has(READER_GENRES[i])), r.get("order"));
      int from = Math.min(all.size(), Math.max(0, num(r.get("p"), 0)));   // an empty page ends the listing
      return html("<div id='mangaresults'>\n" + each(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)), "\n", x ->
        ("<div class='mangaresultitem'><div class='imgsearchresults' style=\"background-image:url('https://cdn.mangareader.net/cover/%d.png')\">"
        + "</div><div class='manga_name'><h3><a href='/%s'>%s</a></h3></div></div>").formatted(x.id, x.slug("-"), x.title)) + "\n</div>");
    }
    if ((m = match("/([a-z-]+)", r.path)) != null && bySlug(m.group(1), "-") != null) {
      Manga x = bySlug(m.group(1), "-");
      String[] rows = {"Name:", "<h2 class='aname'>" + x.title + "</h2>", "Alternate Name:", "The " + x.title, "Year of Release:",
        "" + x.year, "Status:", x.status, "Author:", x.author, "Artist:", x.artist, "Reading Direction:", "Right to Left", "Genre:",
        each(x.genres, "", g -> "<a href='/popular/" + g.toLowerCase().replace(' ', '-') + "'><span>" + g + "</span></a>")};
      return html("<div id='mangaimg'><img src='https://cdn.mangareader.net/cover/" + x.id + ".png'></div>\n<table id='mangaproperties'>\n"
        + each(up(0, 7), "\n", i -> "<tr><td>" + rows[2 * i] + "</td><td>" + rows[2 * i + 1] + "</td></tr>") + "\n</table>\n"
        + "<div id='readmangasum'><p>" + x.about() + "</p></div>\n<table id='listing'>\n<tr class='table_head'><th>Chapter Name</th></tr>\n"
        + each(up(1, x.chapters), "\n", c -> "<tr><td><a href='/%s/%d'>%s %2$d</a> : Chapter %2$d</td></tr>".formatted(x.slug("-"), c, x.title))
        + "\n</table>");
    }
    if ((m = match("/([a-z-]+)/(\\d+)(?:/(\\d+))?", r.path)) == null) return null;
    int c = num(m.group(2), 0), p = m.group(3) == null ? 1 : num(m.group(3), 0);
    Manga x = withChapter(bySlug(m.group(1), "-"), c);
    if (x == null || p < 1 || p > x.pages(c)) return null;
    String chapter = "/" + x.slug("-") + "/" + c;
    return html("<div id='mangainfo_son'><a href='/%s'>%s %d</a></div>\n<select id='pageMenu'>\n".formatted(x.slug("-"), x.title, c)
      + each(up(1, x.pages(c)), "\n", i -> "<option value='%s/%d'%s>%2$d</option>".formatted(chapter, i, i == p ? " selected" : ""))
      + "\n</select>\n<div id='imgholder'><img id='img' src='https://cdn.mangareader.net" + chapter + "/" + p + ".png'></div>");
  }

  // ---- mangapark.me: /genre[/GENRE]/N?ORDER (no GENRE is All)  /search?q=&page=  /manga/SLUG  /manga/SLUG/cN[/P]

  static Resp mangapark(Req r) {
    Matcher m = match("/genre(?:/([a-z0-9-]+))?/(\\d+)", r.path);
    boolean search = r.path.equals("/search");
    if (search || m != null) {
      String genre = search || m.group(1) == null ? "" : m.group(1), h = search ? "h2" : "h3";
      List<Manga> all = find(r.get("q"), x -> genre.isEmpty() || x.has(genre), search ? "" : r.rawQuery);
      List<Manga> items = slice(all, num(search ? r.get("page") : m.group(2), 1));   // past the end: .no-match
      return html("<div class='" + (search ? "manga-list" : "ls1") + "'>\n" + each(items, "\n", x -> ("<div class='item'><a class='cover' "
        + "href='/manga/%s'><img src='//cdn.mangapark.me/cover/%d.png'></a><%s><a href='/manga/%1$s'>%s</a></%3$s></div>")
        .formatted(x.slug("-"), x.id, h, x.title)) + "\n</div>" + (items.isEmpty() ? "\n<div class='no-match'>No match found.</div>" : ""));
    }
    if ((m = match("/manga/([a-z-]+)", r.path)) != null && bySlug(m.group(1), "-") != null) {
      Manga x = bySlug(m.group(1), "-");
      String[] rows = {"Rank", "" + x.id, "Rating", "4." + x.id % 10, "Alternative", "The " + x.title, "Views", "" + x.views,
        "Author(s)", "<a href='/search?autart=1'>" + x.author + "</a>", "Artist(s)", "<a href='/search?autart=2'>" + x.artist + "</a>",
        "Genre(s)", each(x.genres, " ", g -> "<a href='/genre/" + g.toLowerCase().replace(' ', '-') + "'>" + g + "</a>"), "Type", "Manga",
        "Release", "" + x.year, "Status", x.status};
      List<List<Integer>> volumes = List.of(down(x.chapters, 2), List.of(1));   // newest first: volume 2, then volume 1
      return html("<div class='pb-1 mb-2 hd'><h2><a href='/manga/" + x.slug("-") + "'>" + x.title + "</a></h2></div>\n<div class='cover'>"
        + "<img src='//cdn.mangapark.me/cover/" + x.id + ".png'></div>\n<table class='attr'>\n" + each(up(0, 9), "\n", i -> "<tr><th>"
        + rows[2 * i] + "</th><td>" + rows[2 * i + 1] + "</td></tr>") + "\n</table>\n<p class='summary'>" + x.about() + "</p>\n"
        + "<div id='list'><div class='stream'>\n" + each(volumes, "\n", v -> "<div class='volume'><ul class='chapter'>" + each(v, "", c ->
          "<li><a href='/manga/%s/c%d/1'>ch.%2$d</a></li>".formatted(x.slug("-"), c)) + "</ul></div>") + "\n</div></div>");
    }
    if ((m = match("/manga/([a-z-]+)/c(\\d+)(/\\d+)?", r.path)) == null) return null;
    int c = num(m.group(2), 0);
    Manga x = withChapter(bySlug(m.group(1), "-"), c);
    if (x == null) return null;
    return html("<div class='loc'><a href='/manga/%s'>%s</a> / <a href='/manga/%1$s/c%d'>ch.%3$d</a></div>\n".formatted(x.slug("-"),
        x.title, c) + "<script>\nvar _load_pages = [" + each(up(1, x.pages(c)), ",", p ->
        "{\"n\":%d,\"w\":60,\"h\":80,\"u\":\"//cdn.mangapark.me/page/%d/%d/%1$d.png\"}".formatted(p, x.id, c)) + "];\n</script>");
  }
}
