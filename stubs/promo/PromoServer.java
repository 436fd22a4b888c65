// Stand-in for the promo server, for local runs and tests. On this machine the JAD's GAME-NAME
// points at it (http://localhost:8765/getpromo?game=iloveyou). GET /getpromo answers the ad after
// "lastad" as text/plain "id~text~imageUrl~text2~link~flag~"; GET /img/<id>.png answers a flat PNG.
// Run: java stubs/promo/PromoServer.java [port]   (default port 8765)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class PromoServer {

    // id, text, image name, text2, flag (link is built per request)
    static final String[][] ADS = {
        {"101", "NEW PUZZLE PACK", "101.png",
            "FIFTY FRESH PUZZLES WITH BRIGHT COLOURS AND CALM MUSIC. PLAY A LEVEL ON THE BUS OR"
            + " BEFORE BED AND KEEP YOUR MIND SHARP EVERY DAY.", "0"},
        {"102", "SPACE RACE 2", "102.png",
            "STEER YOUR SHIP THROUGH TWELVE STAR TRACKS, DODGE THE ROCKS AND BEAT YOUR BEST TIME."
            + " NEW SHIPS OPEN AS YOU WIN EACH CUP.", "0"},
        {"103", "FREE GAME TODAY", "103.png",
            "ONE FREE GAME FOR EVERY PLAYER THIS WEEK ONLY. OPEN THE OFFER TO PICK A TITLE FROM"
            + " THE LIST AND KEEP IT ON YOUR PHONE FOR GOOD.", "1"},
    };
    static final int[] COLOURS = {0xCC3333, 0x33AA44, 0x3355CC};

    public static HttpServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/getpromo", PromoServer::promo);
        server.createContext("/img/", PromoServer::image);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("PromoServer on http://localhost:" + port + "/getpromo");
    }

    static void promo(HttpExchange ex) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        if (!"/getpromo".equals(ex.getRequestURI().getPath())) {
            send(ex, 404, "text/plain", "NOT FOUND".getBytes("ISO-8859-1"));
            return;
        }
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        int next = 0;
        for (int i = 0; i < ADS.length; i++) {
            if (ADS[i][0].equals(q.get("lastad"))) {
                next = (i + 1) % ADS.length;
            }
        }
        String[] ad = ADS[next];
        String base = "http://" + host(ex);
        String body = ad[0] + "~" + ad[1] + "~" + base + "/img/" + ad[2] + "~" + ad[3] + "~"
            + base + "/offer/" + ad[0] + "~" + ad[4] + "~";
        send(ex, 200, "text/plain", body.getBytes("ISO-8859-1"));
    }

    static void image(HttpExchange ex) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        String name = ex.getRequestURI().getPath().substring("/img/".length());
        for (int i = 0; i < ADS.length; i++) {
            if (ADS[i][2].equals(name)) {
                BufferedImage img = new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
                for (int p = 0; p < 120 * 60; p++) {
                    img.setRGB(p % 120, p / 120, COLOURS[i]);
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                send(ex, 200, "image/png", png.toByteArray());
                return;
            }
        }
        send(ex, 404, "text/plain", "NOT FOUND".getBytes("ISO-8859-1"));
    }

    static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h != null ? h : "localhost:" + ex.getLocalAddress().getPort();
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
