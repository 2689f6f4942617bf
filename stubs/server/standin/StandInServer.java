/*
 * Stand-in web server for the tests and the start example, playing the servers that can't be had
 * here: the app's SOAP service (service.example), the sites that its browsers open (Instagram,
 * Facebook, Dailymotion, Vimeo, Tune PK) and their thumbnails and video files (video.example).
 * Every answer is computed from the request and catalogue.tsv beside this file. The app reaches it
 * through the JVM's proxy setting, so its URLs stay as written: start() sets http.proxyHost and
 * http.proxyPort.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public final class StandInServer {
    static final String FILES = "http://video.example/files/";
    private static final Pattern THUMB = Pattern.compile("video\\.example/thumbs/(\\w+)\\.png");
    private static final Pattern FILE = Pattern.compile("video\\.example/files/(\\w+)/(\\w+)\\.mp4");
    private static final Pattern VIDEO_PAGE = Pattern.compile("(instagram\\.com/p|dailymotion\\.com/video|vimeo\\.com|tune\\.pk/video)/(\\w+)/?");
    private static final Pattern STORY_ID = Pattern.compile("(?:^|&)story_fbid=(\\w+)");

    static final class Video {
        String id;
        String title;
        int colour;
        final Map<String, Long> sizes = new LinkedHashMap<>();

        String bestQuality() {
            return new ArrayList<>(sizes.keySet()).get(sizes.size() - 1);
        }
    }

    private static Integer port;
    private final Map<String, Video> catalogue = new LinkedHashMap<>();

    private StandInServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/server/catalogue.tsv"), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            String[] fields = line.split("\t");
            Video video = new Video();
            video.id = fields[0];
            video.title = fields[1];
            video.colour = Integer.parseInt(fields[2], 16);
            for (int i = 3; i < fields.length; i++) {
                String[] quality = fields[i].split("=");
                video.sizes.put(quality[0], Long.parseLong(quality[1]));
            }
            catalogue.put(video.id, video);
        }
    }

    /** Starts the server once on a free loopback port, points the JVM's HTTP proxy at it and gives the port. */
    public static synchronized int start() throws IOException {
        if (port == null) {
            StandInServer server = new StandInServer();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", server::handle);
            // Clients may leave a file's body unread, so one blocked answer must not hold up the rest.
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "stand-in server");
                thread.setDaemon(true);
                return thread;
            }));
            http.start();
            port = http.getAddress().getPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String place = host.toLowerCase(Locale.ROOT).replaceFirst("^www\\.", "") + uri.getPath();
            String query = uri.getQuery() == null ? "" : uri.getQuery();
            Matcher m;
            Video video;
            if (place.equals("service.example/DownloaderAPI.asmx") && exchange.getRequestMethod().equals("POST")) {
                String words = searchWords(exchange);
                if (words != null) {
                    send(exchange, 200, "text/xml; charset=utf-8", soapAnswer(words));
                    return;
                }
            } else if ((m = THUMB.matcher(place)).matches() && (video = catalogue.get(m.group(1))) != null) {
                send(exchange, 200, "image/png", thumbnail(video));
                return;
            } else if ((m = FILE.matcher(place)).matches() && (video = catalogue.get(m.group(1))) != null
                    && video.sizes.containsKey(m.group(2))) {
                sendFile(exchange, video.sizes.get(m.group(2)));
                return;
            } else if ((m = VIDEO_PAGE.matcher(place)).matches() && (video = catalogue.get(m.group(2))) != null) {
                send(exchange, 200, "text/html; charset=utf-8", videoPage(video).getBytes(StandardCharsets.UTF_8));
                return;
            } else if (place.equals("m.facebook.com/story.php") && (m = STORY_ID.matcher(query)).find()) {
                send(exchange, 200, "text/html; charset=utf-8", storyPage(catalogue.get(m.group(1))).getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The Par2 words of a GetDailyAppData call, or null when the body holds no such call. */
    private static String searchWords(HttpExchange exchange) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node call = factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS("*", "GetDailyAppData").item(0);
            for (Node child = call.getFirstChild(); child != null; child = child.getNextSibling()) {
                if ("Par2".equals(child.getLocalName())) {
                    return child.getTextContent();
                }
            }
        } catch (Exception e) {
            // not a GetDailyAppData call
        }
        return null;
    }

    /** The catalogue videos whose title holds every one of the words, case ignored, as the service's JSON array. */
    private byte[] soapAnswer(String words) {
        StringBuilder json = new StringBuilder("[");
        for (Video video : catalogue.values()) {
            boolean matches = true;
            for (String word : words.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                matches &= video.title.toLowerCase(Locale.ROOT).contains(word);
            }
            if (matches) {
                json.append(json.length() > 1 ? "," : "")
                        .append("{\"Link\":\"http://www.dailymotion.com/video/").append(video.id)
                        .append("\",\"tilte\":\"").append(video.title.replace("\\", "\\\\").replace("\"", "\\\""))
                        .append("\",\"img\":\"http://video.example/thumbs/").append(video.id).append(".png\"}");
            }
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<GetDailyAppDataResponse xmlns=\"http://tempuri.org/\"><GetDailyAppDataResult>"
                + escape(json.append(']').toString())
                + "</GetDailyAppDataResult></GetDailyAppDataResponse></soap:Body></soap:Envelope>";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    /** A video's page on any of the sites: og tags, and the player's "qualities" block on one script line. */
    private static String videoPage(Video video) {
        String title = escape(video.title);
        StringBuilder qualities = new StringBuilder("{\"auto\":[{\"type\":\"application/x-mpegURL\",\"url\":\"")
                .append(FILES).append(video.id).append("/auto.m3u8\"}]");
        for (String quality : video.sizes.keySet()) {
            String file = FILES + video.id + "/" + quality;
            qualities.append(",\"").append(quality).append("\":[{\"type\":\"application/x-mpegURL\",\"url\":\"")
                    .append(file).append(".m3u8\"},{\"type\":\"video/mp4\",\"url\":\"").append(file).append(".mp4\"}]");
        }
        return "<!DOCTYPE html>\n<html><head><title>" + title + "</title>\n"
                + "<meta property=\"og:title\" content=\"" + title + "\">\n"
                + "<meta property=\"og:video\" content=\"" + FILES + video.id + "/" + video.bestQuality() + ".mp4\">\n"
                + "</head><body><h1>" + title + "</h1>\n"
                + "<script>var config = {\"metadata\":{\"qualities\":" + qualities + "}}};</script>\n"
                + "</body></html>\n";
    }

    /** A mobile Facebook story: the video's address as escaped JSON in an attribute; a story whose id is no video's holds text alone. */
    private static String storyPage(Video video) {
        if (video == null) {
            return "<!DOCTYPE html>\n<html><head><title>Facebook</title></head><body>\n<div>A story with no video</div>\n</body></html>\n";
        }
        String store = "{\"videoID\":\"" + video.id + "\",\"src\":\"" + (FILES + video.id + "/" + video.bestQuality() + ".mp4").replace("/", "\\/")
                + "\",\"width\":640,\"height\":360}";
        return "<!DOCTYPE html>\n<html><head><title>Facebook</title></head><body>\n"
                + "<div data-store='" + store + "'>" + escape(video.title) + "</div>\n</body></html>\n";
    }

    private static byte[] thumbnail(Video video) throws IOException {
        // A thumbnail here is a 160 by 90 block of the catalogue row's single colour, not a frame
        // of the video.
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(video.colour));
        graphics.fillRect(0, 0, 160, 90);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void sendFile(HttpExchange exchange, long size) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(size));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, size);
        // A file body here is size zero bytes, written in 64 KiB chunks. Only its length and
        // Content-Type match a real video file, so it holds no MP4 data that a player could
        // decode.
        byte[] chunk = new byte[65536];
        try (OutputStream out = exchange.getResponseBody()) {
            for (long left = size; left > 0; left -= chunk.length) {
                out.write(chunk, 0, (int) Math.min(left, chunk.length));
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
        if (!exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseBody().write(body);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
