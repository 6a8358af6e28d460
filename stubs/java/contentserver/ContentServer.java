// Stand-in for the publisher's server (content, configuration bundle, search): see the class comment.
package contentserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Stand-in for the publisher's server, which cannot be had here. It serves the sample content of
 * stubs/content on http://localhost:8340/ and, with the self-signed certificate of
 * stubs/contentserver.p12, on https://localhost:8341/ (the configuration-bundle domain). Static
 * files get ETag, Last-Modified and Cache-Control max-age, and a 304 for a matching If-None-Match
 * or If-Modified-Since. Every file in a folder holding a ".protected" file (or below it) needs
 * HTTP Basic credentials that AuthHandler accepts. The publisher login lives under /auth/
 * (AuthHandler), /publish/config/VERSION/STORE/config.zip is zipped from
 * stubs/content-src/config/, /search?edition=ID&q=TERM searches an issue's pages and
 * /search.html?q=TERM the pages of every issue of the feed of issues.
 *
 * Run: java -cp target/classes contentserver.ContentServer [httpPort [httpsPort [contentDir]]]
 * Tests: ContentServer.start(new File("stubs/content")) ... ContentServer.stop()
 */
public class ContentServer
{
    public static final int HTTP_PORT = 8340;
    public static final int HTTPS_PORT = 8341;
    public static final String KEYSTORE_FILE = "contentserver.p12";
    public static final String KEYSTORE_PASSWORD = "contentserver";

    // Feeds and properties change often; pages and assets rarely
    static final int FEED_MAX_AGE = 60;
    static final int ASSET_MAX_AGE = 3600;
    static final String ATOM = "http://www.w3.org/2005/Atom";

    private static HttpServer httpServer;
    private static HttpsServer httpsServer;
    private static ExecutorService executor;

    public static void main(String[] args) throws Exception
    {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : HTTP_PORT;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : HTTPS_PORT;
        File contentDir = new File(args.length > 2 ? args[2] : "stubs/content");
        start(contentDir, httpPort, httpsPort);
        System.out.println("Serving " + contentDir.getAbsolutePath() + " on http://localhost:" + httpPort
                + "/ and https://localhost:" + httpsPort + "/");
    }

    public static void start(File contentDir) throws IOException
    {
        start(contentDir, HTTP_PORT, HTTPS_PORT);
    }

    /**
     * The keystore and the configuration folder are looked up beside contentDir (in stubs/).
     * Does nothing when the server already runs.
     */
    public static synchronized void start(File contentDir, int httpPort, int httpsPort) throws IOException
    {
        if (httpServer != null)
        {
            return;
        }
        File root = contentDir.getCanonicalFile();
        File stubsDir = root.getParentFile();
        HttpHandler content = new ContentHandler(root, new File(stubsDir, "content-src/config"));
        HttpHandler auth = new AuthHandler();
        executor = Executors.newCachedThreadPool(runnable ->
        {
            Thread thread = new Thread(runnable, "ContentServer");
            thread.setDaemon(true);
            return thread;
        });

        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(stubsDir, KEYSTORE_FILE))));
        for (HttpServer server : new HttpServer[] { http, https })
        {
            server.createContext("/", content);
            server.createContext("/auth/", auth);
            server.setExecutor(executor);
            server.start();
        }
        httpServer = http;
        httpsServer = https;
    }

    public static synchronized void stop()
    {
        if (httpServer != null)
        {
            httpServer.stop(0);
            httpsServer.stop(0);
            executor.shutdownNow();
            httpServer = null;
            httpsServer = null;
        }
    }

    private static SSLContext sslContext(File keystoreFile) throws IOException
    {
        try (InputStream in = new FileInputStream(keystoreFile))
        {
            char[] password = KEYSTORE_PASSWORD.toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Cannot load " + keystoreFile, e);
        }
    }

    // Serves the files of the content folder and the configuration zip
    static class ContentHandler implements HttpHandler
    {
        private final File root;
        private final File configDir;

        ContentHandler(File root, File configDir)
        {
            this.root = root;
            this.configDir = configDir;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException
        {
            try
            {
                String method = exchange.getRequestMethod();
                if (!method.equals("GET") && !method.equals("HEAD"))
                {
                    sendStatus(exchange, 405, "Method not allowed");
                    return;
                }
                String path = exchange.getRequestURI().getPath();
                if (path.matches("/publish/config/[^/]+/[^/]+/config\\.zip"))
                {
                    if (!configDir.isDirectory())
                    {
                        sendStatus(exchange, 404, "Not found");
                        return;
                    }
                    List<File> files = new ArrayList<>();
                    listFiles(configDir, files);
                    long lastModified = 0;
                    for (File f : files)
                    {
                        lastModified = Math.max(lastModified, f.lastModified());
                    }
                    sendContent(exchange, zip(configDir, files), lastModified, "application/zip", ASSET_MAX_AGE, false);
                    return;
                }
                if (path.equals("/search"))
                {
                    search(exchange);
                    return;
                }
                if (path.equals("/search.html"))
                {
                    searchPage(exchange);
                    return;
                }
                File file = new File(root, path).getCanonicalFile();
                boolean inside = file.getPath().startsWith(root.getPath() + File.separator);
                if (!inside || !file.isFile() || file.getName().startsWith("."))
                {
                    sendStatus(exchange, 404, "Not found");
                    return;
                }
                boolean isProtected = isProtected(file);
                if (isProtected && !hasAcceptedCredentials(exchange))
                {
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Subscribers\"");
                    sendStatus(exchange, 401, "Unauthorised");
                    return;
                }
                byte[] data = Files.readAllBytes(file.toPath());
                String type = contentType(file.getName(), data);
                boolean isFeed = type.startsWith("application/atom+xml") || type.equals("application/json");
                sendContent(exchange, data, file.lastModified(), type, isFeed ? FEED_MAX_AGE : ASSET_MAX_AGE, isProtected);
            }
            finally
            {
                exchange.close();
            }
        }

        /**
         * /search?edition=ID&q=TERM: an Atom feed of the edition's pages whose title or text holds
         * the term (case-insensitive), each with an alternate link to the page.
         */
        private void search(HttpExchange exchange) throws IOException
        {
            Map<String, String> query = query(exchange);
            String edition = query.get("edition");
            String term = query.get("q");
            File issueDir = edition == null ? null : new File(root, "issues/" + edition).getCanonicalFile();
            File feedFile = issueDir == null ? null : new File(issueDir, "feed.xml");
            if (term == null || term.isEmpty() || feedFile == null || !issueDir.getParentFile().equals(new File(root, "issues"))
                    || !feedFile.isFile())
            {
                sendStatus(exchange, 400, "Needs edition and q");
                return;
            }
            boolean isProtected = isProtected(feedFile);
            if (isProtected && !hasAcceptedCredentials(exchange))
            {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Subscribers\"");
                sendStatus(exchange, 401, "Unauthorised");
                return;
            }
            StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"" + ATOM + "\">\n")
                    .append("  <id>search:").append(escape(edition)).append(':').append(escape(term)).append("</id>\n")
                    .append("  <title>").append(escape(term)).append("</title>\n");
            try
            {
                for (String[] page : matchingPages(issueDir, term))
                {
                    feed.append("  <entry>\n    <title>").append(escape(page[0])).append("</title>\n")
                            .append("    <id>").append(escape(page[1])).append("</id>\n")
                            .append("    <summary>").append(escape(page[3])).append("</summary>\n")
                            .append("    <link rel=\"alternate\" type=\"text/html\" href=\"/issues/")
                            .append(escape(edition)).append('/').append(escape(page[2])).append("\"/>\n  </entry>\n");
                }
            }
            catch (ParserConfigurationException | SAXException e)
            {
                sendStatus(exchange, 500, "Bad feed " + feedFile.getName());
                return;
            }
            feed.append("</feed>\n");
            sendContent(exchange, feed.toString().getBytes(StandardCharsets.UTF_8), feedFile.lastModified(),
                    "application/atom+xml", 0, isProtected);
        }

        /**
         * /search.html?q=TERM: the search page, listing the pages of every issue of feeds/issues.xml
         * whose title or text holds the term (or saying that none does); each result is the app's
         * link that opens the issue at the page.
         */
        private void searchPage(HttpExchange exchange) throws IOException
        {
            File page = new File(root, "search.html");
            String term = query(exchange).get("q");
            StringBuilder results = new StringBuilder();
            if (term != null && !term.isEmpty())
            {
                String issues = (exchange instanceof HttpsExchange ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host") + "/issues/";
                try
                {
                    NodeList entries = parse(new File(root, "feeds/issues.xml")).getElementsByTagNameNS(ATOM, "entry");
                    for (int i = 0; i < entries.getLength(); i++)
                    {
                        Element entry = (Element) entries.item(i);
                        String edition = childText(entry, "id");
                        File issueDir = new File(root, "issues/" + edition);
                        for (String[] match : new File(issueDir, "feed.xml").isFile() ? matchingPages(issueDir, term) : new ArrayList<String[]>())
                        {
                            String link = "pugpig://content?editionID=" + URLEncoder.encode(edition, "UTF-8")
                                    + "&pageURL=" + URLEncoder.encode(issues + edition + "/" + match[2], "UTF-8");
                            results.append("<li><a href=\"").append(escape(link)).append("\">")
                                    .append(escape(childText(entry, "title") + ": " + match[0])).append("</a></li>\n");
                        }
                    }
                }
                catch (ParserConfigurationException | SAXException e)
                {
                    sendStatus(exchange, 500, "Bad feed issues.xml");
                    return;
                }
                if (results.length() == 0)
                {
                    results.append("<li>No pages match \"").append(escape(term)).append("\".</li>\n");
                }
            }
            String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8)
                    .replace("<ul id=\"results\"></ul>", "<ul id=\"results\">\n" + results + "</ul>");
            sendContent(exchange, html.getBytes(StandardCharsets.UTF_8), page.lastModified(), "text/html; charset=utf-8", 0, false);
        }

        // The pages of the issue's feed whose title or text holds the term: title, id, file and text of each
        private List<String[]> matchingPages(File issueDir, String term) throws IOException, ParserConfigurationException, SAXException
        {
            List<String[]> pages = new ArrayList<>();
            NodeList entries = parse(new File(issueDir, "feed.xml")).getElementsByTagNameNS(ATOM, "entry");
            for (int i = 0; i < entries.getLength(); i++)
            {
                Element entry = (Element) entries.item(i);
                String title = childText(entry, "title");
                String href = null;
                NodeList links = entry.getElementsByTagNameNS(ATOM, "link");
                for (int j = 0; j < links.getLength() && href == null; j++)
                {
                    if (((Element) links.item(j)).getAttribute("rel").equals("alternate"))
                    {
                        href = ((Element) links.item(j)).getAttribute("href");
                    }
                }
                File page = href == null ? null : new File(issueDir, href);
                if (page == null || !page.isFile())
                {
                    continue;
                }
                String text = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8)
                        .replaceAll("(?s)<head>.*</head>", " ").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
                if ((title + " " + text).toLowerCase(Locale.ROOT).contains(term))
                {
                    pages.add(new String[] { title, childText(entry, "id"), href, text.trim() });
                }
            }
            return pages;
        }

        // The request's query parameters; q is trimmed and lower-cased
        private Map<String, String> query(HttpExchange exchange) throws IOException
        {
            Map<String, String> parameters = AuthHandler.parameters(exchange.getRequestURI().getRawQuery());
            String term = parameters.get("q");
            if (term != null)
            {
                parameters.put("q", term.trim().toLowerCase(Locale.ROOT));
            }
            return parameters;
        }

        private boolean isProtected(File file)
        {
            for (File dir = file.getParentFile(); dir != null && !dir.equals(root.getParentFile()); dir = dir.getParentFile())
            {
                if (new File(dir, ".protected").isFile())
                {
                    return true;
                }
            }
            return false;
        }
    }

    private static org.w3c.dom.Document parse(File file) throws IOException, ParserConfigurationException, SAXException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(file);
    }

    private static String childText(Element element, String name)
    {
        NodeList nodes = element.getElementsByTagNameNS(ATOM, name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static boolean hasAcceptedCredentials(HttpExchange exchange)
    {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
        {
            return false;
        }
        String pair;
        try
        {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
        int colon = pair.indexOf(':');
        return colon > 0 && AuthHandler.acceptsCredentials(pair.substring(0, colon), pair.substring(colon + 1));
    }

    /**
     * Answers with the data and its validators, or 304 when the request's validators match.
     * If-None-Match, when present, decides alone.
     */
    static void sendContent(HttpExchange exchange, byte[] data, long lastModified, String contentType, int maxAge,
            boolean isPrivate) throws IOException
    {
        String etag = "\"" + sha1Hex(data) + "\"";
        long lastModifiedSeconds = lastModified / 1000 * 1000;
        SimpleDateFormat httpDate = httpDateFormat();

        Headers request = exchange.getRequestHeaders();
        Headers response = exchange.getResponseHeaders();
        response.set("ETag", etag);
        response.set("Last-Modified", httpDate.format(new Date(lastModifiedSeconds)));
        response.set("Cache-Control", (isPrivate ? "private, " : "") + "max-age=" + maxAge);

        boolean notModified = false;
        String ifNoneMatch = request.getFirst("If-None-Match");
        String ifModifiedSince = request.getFirst("If-Modified-Since");
        if (ifNoneMatch != null)
        {
            for (String tag : ifNoneMatch.split(","))
            {
                tag = tag.trim();
                if (tag.startsWith("W/"))
                {
                    tag = tag.substring(2);
                }
                if (tag.equals(etag) || tag.equals("*"))
                {
                    notModified = true;
                }
            }
        }
        else if (ifModifiedSince != null)
        {
            try
            {
                notModified = lastModifiedSeconds <= httpDate.parse(ifModifiedSince).getTime();
            }
            catch (java.text.ParseException e)
            {
                // An unreadable date is ignored
            }
        }

        if (notModified)
        {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        response.set("Content-Type", contentType);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(200, head ? -1 : (data.length == 0 ? -1 : data.length));
        if (!head && data.length > 0)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(data);
            }
        }
    }

    static void sendStatus(HttpExchange exchange, int status, String message) throws IOException
    {
        byte[] body = (message + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        if (exchange.getRequestMethod().equals("HEAD"))
        {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    static SimpleDateFormat httpDateFormat()
    {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    static String contentType(String name, byte[] data)
    {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension)
        {
            case "html": case "htm": return "text/html; charset=utf-8";
            case "xhtml": return "application/xhtml+xml";
            case "css": return "text/css";
            case "js": return "application/javascript";
            case "json": return "application/json";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "manifest": case "appcache": return "text/cache-manifest";
            case "zip": return "application/zip";
            case "opf": return "application/oebps-package+xml";
            case "ncx": return "application/x-dtbncx+xml";
            case "plist": return "application/x-plist";
            case "xml":
                String head = new String(data, 0, Math.min(data.length, 512), StandardCharsets.UTF_8);
                return head.contains("<feed") ? "application/atom+xml" : "application/xml";
            default: return "application/octet-stream";
        }
    }

    private static void listFiles(File dir, List<File> files)
    {
        File[] children = dir.listFiles();
        if (children != null)
        {
            Arrays.sort(children);
            for (File child : children)
            {
                if (child.isDirectory())
                {
                    listFiles(child, files);
                }
                else if (!child.getName().startsWith("."))
                {
                    files.add(child);
                }
            }
        }
    }

    // Entries are named by their path below dir and dated by their files, so equal folders give equal zips
    private static byte[] zip(File dir, List<File> files) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for (File f : files)
            {
                ZipEntry entry = new ZipEntry(dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'));
                entry.setTime(f.lastModified());
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String sha1Hex(byte[] data)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
            {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
