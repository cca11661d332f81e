package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's download hosts, which can't be had here: storage.example (funny images),
 * media.example (GIF packs, stickers), assets.example (frames, stickers), stickers.example (sticker
 * packs), cdn.example, storage.googleapis.com (vector stickers), apps.example (exit page's
 * promoted apps), search.example (web image search) and photos.example (a user's photos).
 * JDK only. It listens on 127.0.0.1:443 over TLS with the self-signed certificate in
 * stubs/content.p12; runs and tests reach it through -Djdk.net.hosts.file=stubs/hosts and that
 * key store as trust store, so the app's URLs stay as written.
 * Every answer is made from the request: an image path gets a placeholder image of the kind its
 * extension names, a JSON path gets a list of image URLs this server serves, anything else 404.
 */
public class ContentServer {

    private static final String PASSWORD = "changeit";
    private static final Pattern NUMBER = Pattern.compile("(\\d+)");

    private static ContentServer running;

    private HttpsServer server;
    private ExecutorService executor;

    /** Starts the server once; later calls return the running one. */
    public static synchronized ContentServer start() {
        if (running == null) {
            ContentServer cs = new ContentServer();
            try {
                cs.listen();
            } catch (BindException e) {
                // Port taken: another instance (another class loader or process) serves it;
                // not kept, so a later start() tries the port again.
                e.printStackTrace();
                return cs;
            } catch (Exception e) {
                throw new IllegalStateException("content server did not start", e);
            }
            running = cs;
        }
        return running;
    }

    /** Stops the running server, if any. */
    public static synchronized void stop() {
        if (running != null) {
            if (running.server != null) {
                running.server.stop(0);
                running.executor.shutdownNow();
            }
            running = null;
        }
    }

    private void listen() throws Exception {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        // One key store is both the server's key and the clients' trust store.
        String path = System.getProperty("javax.net.ssl.trustStore", "stubs/content.p12");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", PASSWORD).toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = null;
            String type = null;
            if ("GET".equals(ex.getRequestMethod())) {
                String lower = path.toLowerCase();
                if (lower.endsWith(".png")) {
                    body = png(path);
                    type = "image/png";
                } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
                    body = jpg(path);
                    type = "image/jpeg";
                } else if (lower.endsWith(".gif")) {
                    body = gif(path);
                    type = "image/gif";
                } else {
                    String json = json(host, path, query);
                    if (json != null) {
                        body = json.getBytes(StandardCharsets.UTF_8);
                        type = "application/json";
                    }
                }
            }
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", type);
                // A fixed length sends Content-Length, which the frame download divides by.
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /**
     * apps.example/exit_ads.json: the exit page's promoted apps, icons served here.
     * search.example/images?q=Q and photos.example/USER/media: {"images":[12 jpg URLs]}.
     */
    private static String json(String host, String path, String query) throws Exception {
        if (path.equals("/exit_ads.json")) {
            StringBuilder sb = new StringBuilder("{\"exit_ads\":[");
            for (int i = 1; i <= 6; i++) {
                if (i > 1) sb.append(',');
                sb.append("{\"app_name\":\"App ").append(i)
                        .append("\",\"app_icon_link\":\"https://").append(host).append("/icons/app").append(i).append(".png")
                        .append("\",\"app_play_store_link\":\"market://details?id=example.app").append(i)
                        .append("\",\"version_number\":1}");
            }
            return sb.append("]}").toString();
        }
        String base = null;
        if (path.equals("/images") && query != null) {
            for (String p : query.split("&")) {
                if (p.startsWith("q=") && p.length() > 2) {
                    String q = URLDecoder.decode(p.substring(2), StandardCharsets.UTF_8);
                    base = "https://" + host + "/images/" + URLEncoder.encode(q, StandardCharsets.UTF_8).replace("+", "%20") + "/";
                }
            }
        } else if (path.matches("/[^/]+/media/?")) {
            base = "https://" + host + path.replaceFirst("/?$", "/");
        }
        if (base == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("{\"images\":[");
        for (int i = 1; i <= 12; i++) {
            if (i > 1) sb.append(',');
            sb.append('"').append(base.replace("\"", "%22")).append(i).append(".jpg\"");
        }
        return sb.append("]}").toString();
    }

    private static int numberIn(String path) {
        Matcher m = NUMBER.matcher(path.substring(path.lastIndexOf('/') + 1));
        return m.find() ? Integer.parseInt(m.group(1)) : 1;
    }

    private static Color colorOf(String key, int alpha) {
        int h = key.hashCode();
        return new Color((h >> 16) & 0xff, (h >> 8) & 0xff, h & 0xff, alpha);
    }

    /** A photo-like opaque picture (funny images, search and user photos). */
    private static byte[] jpg(String path) throws IOException {
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colorOf(path, 255));
        g.fillRect(0, 0, 640, 480);
        g.setColor(colorOf(path + "#", 255));
        int n = numberIn(path);
        g.fillOval(120 + (n * 37) % 200, 80 + (n * 23) % 120, 200, 240);
        g.dispose();
        return write(img, "jpg");
    }

    /** Frames (480x600, 4:5 like the frame view, with a transparent photo window), their icons, stickers. */
    private static byte[] png(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.contains("/frames/")) {
            boolean icon = name.contains("icon");
            int w = icon ? 120 : 480;
            int h = icon ? 150 : 600;
            String key = path.replace("icon", "");
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(colorOf(key, 255));
            g.fillRect(0, 0, w, h);
            g.setColor(colorOf(key + "#", 255));
            g.setStroke(new BasicStroke(w / 40f));
            g.drawRect(w / 20, h / 20, w - w / 10, h - h / 10);
            // The window where the photo shows through.
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(w / 4, h / 5, w / 2, h / 2);
            g.dispose();
            return write(img, "png");
        }
        int size = path.contains("/icons/") ? 144 : path.contains("/stickers/") ? 240 : 256;
        return write(sticker(path, size, numberIn(path), 0), "png");
    }

    /** A shape on a transparent ground; frame moves it so a pack's pictures animate. */
    private static BufferedImage sticker(String key, int size, int n, int frame) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(colorOf(key, 255));
        int d = size * 3 / 5;
        int shift = (n + frame) % 4 * size / 20;
        g.fillRoundRect(size / 5 + shift - size / 20, size / 5, d, d, d / (1 + n % 3), d / (1 + n % 3));
        g.setColor(colorOf(key + "#", 255));
        g.fillOval(size / 3 + shift, size / 3, size / 4, size / 4);
        g.dispose();
        return img;
    }

    /** A GIF pack's preview: a few looping frames of the pack's sticker. */
    private static byte[] gif(String path) throws IOException {
        String key = path.substring(0, path.lastIndexOf('/') + 1);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        int n = numberIn(path);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int f = 0; f < 4; f++) {
                BufferedImage img = sticker(key, 240, n, f);
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                // The default control block keeps the transparent index the writer chose.
                IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                gce.setAttribute("disposalMethod", "restoreToBackgroundColor");
                gce.setAttribute("delayTime", "15");
                if (f == 0) {
                    // NETSCAPE2.0 with count 0: loop for ever.
                    IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
                    IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
                    app.setAttribute("applicationID", "NETSCAPE");
                    app.setAttribute("authenticationCode", "2.0");
                    app.setUserObject(new byte[]{1, 0, 0});
                    apps.appendChild(app);
                    root.appendChild(apps);
                }
                meta.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(img, null, meta), null);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    private static byte[] write(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, format, bytes);
        return bytes.toByteArray();
    }
}
