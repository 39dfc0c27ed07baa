/*
 * Stand-in for the TV portal that every http and https URL of the app names: a small HTTP and
 * HTTPS server on this machine (ports 80 and 443; the JVM's hosts file points the portal's host
 * names here) that computes each answer from portal-data.txt beside it: its channels, their
 * daily schedule and one account.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TvPortal {

    static final String ICON_ROOT = "http://www.tvportal.example/images/";
    static final int SEARCH_DAYS_BACK = 7, SEARCH_DAYS_ON = 5, SEARCH_MAX = 50;

    static class Channel {
        String code, name;
        List<String[]> slots = new ArrayList<>();   // start HH:mm, title, description
    }

    static class Prog {
        Channel chan;
        Date begin, end;
        String title, desc;
    }

    final List<Channel> channels = new ArrayList<>();
    String email, password, token, packageCodes;
    private HttpServer http;
    private HttpsServer https;

    public TvPortal(String dataFile) throws Exception {
        Channel chan = null;
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("account")) {
                email = f[1];
                password = f[2];
                token = f[3];
                packageCodes = f[4];
            } else if (f[0].equals("channel")) {
                chan = new Channel();
                chan.code = f[1];
                chan.name = f[2];
                channels.add(chan);
            } else {
                chan.slots.add(f);
            }
        }
    }

    private static TvPortal shared;

    /** The one portal of this JVM, started on first use from the files the system properties name. */
    public static synchronized TvPortal shared() throws Exception {
        if (shared == null) {
            shared = new TvPortal(System.getProperty("portal.data"));
            shared.start();
        }
        return shared;
    }

    public void start() throws Exception {
        String keyStoreFile = System.getProperty("portal.keystore");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::handle);
        http.start();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String page = path.substring(path.lastIndexOf('/') + 1);
            boolean post = "POST".equals(ex.getRequestMethod());
            // The sign-in page takes its form only as a POST body, never in the URL
            if (page.startsWith("AndLoginTry") != post) {
                send(ex, 405, "text/plain", new byte[0]);
                return;
            }
            Map<String, String> q = query(post ? new BufferedReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).readLine()
                    : ex.getRequestURI().getRawQuery());
            byte[] body;
            String type = "text/plain; charset=utf-8";
            if (path.startsWith("/images/")) {
                body = icon(page);
                type = "image/png";
            } else if (path.startsWith("/rayon/") && page.startsWith("Gtv") || page.startsWith("AndLoginTry")) {
                String text = answer(page, q);
                if (text == null) {
                    send(ex, 404, type, new byte[0]);
                    return;
                }
                body = text.getBytes(StandardCharsets.UTF_8);
            } else {
                body = ("<html><body><h1>" + page + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            }
            send(ex, 200, type, body);
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", new byte[0]);
            } catch (Exception ignored) {
                // the client has gone
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    String answer(String page, Map<String, String> q) throws Exception {
        Date now = new Date();
        switch (page) {
            case "AndLoginTry14.aspx":
                if (email.equalsIgnoreCase(q.getOrDefault("email", "")) && password.equals(q.get("pwd"))) {
                    return "OK~" + token + "~" + packageCodes;
                }
                return "BAD~";
            case "GtvGetChanCodes.aspx":
                return channels.stream().map(c -> c.name + "^" + c.code).collect(Collectors.joining("~"));
            case "GtvGetChanListV02.aspx":
                return chanList(channels, now);
            case "GtvGetFavesList.aspx":
                return chanList(filter(q.get("list")), now);
            case "GtvGetIconList.aspx":
                StringBuilder icons = new StringBuilder();
                for (Channel c : filter(q.get("chans"))) {
                    icons.append(ICON_ROOT).append(c.code).append(".png~");
                }
                return icons.toString();
            case "GtvGetEpgDay.aspx":
                return epgDay(Integer.parseInt(q.get("offset")), filter(q.get("chans")));
            case "GtvGetEpgSlotV02.aspx":
                Date slot = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH).parse(q.get("slot"));
                return guide(filter(q.get("chans")), slot, new Date(slot.getTime() + 3600000L));
            case "GtvGetEpgChanV02.aspx":
                return guide(filter(q.get("chan")), now, new Date(now.getTime() + 24 * 3600000L));
            case "GtvDoEpgLookupV02.aspx":
                return search(q.getOrDefault("q", "").toLowerCase(Locale.ENGLISH), now);
            case "GtvGetOneChan.aspx":
                List<Channel> one = filter(q.get("chan"));
                if (one.size() != 1) {
                    return "";
                }
                Prog p = progsBetween(one.get(0), now, new Date(now.getTime() + 1)).get(0);
                return ICON_ROOT + one.get(0).code + ".png~" + times(p) + " " + p.title + "~" + p.desc;
            default:
                return null;
        }
    }

    /** The channels whose codes the comma-separated list names, in channel order; all without one. */
    List<Channel> filter(String codes) {
        if (codes == null) {
            return channels;
        }
        List<String> wanted = Arrays.asList(codes.split(","));
        List<Channel> out = new ArrayList<>();
        for (Channel c : channels) {
            if (wanted.contains(c.code)) {
                out.add(c);
            }
        }
        return out;
    }

    String chanList(List<Channel> chans, Date now) {
        return chans.stream().map(c -> {
            List<Prog> ps = progsBetween(c, now, new Date(now.getTime() + 1));
            Prog cur = ps.get(0);
            Prog next = progsBetween(c, cur.end, new Date(cur.end.getTime() + 1)).get(0);
            return c.code + "^" + ICON_ROOT + c.code + ".png^" + times(cur) + " " + cur.title
                    + "^" + times(next) + " " + next.title;
        }).collect(Collectors.joining("~"));
    }

    String epgDay(int offset, List<Channel> chans) {
        Calendar day = midnight(new Date());
        day.add(Calendar.DATE, offset);
        Date from = day.getTime();
        day.add(Calendar.DATE, 1);
        Date to = day.getTime();
        List<String> recs = new ArrayList<>();
        for (Channel c : chans) {
            for (Prog p : progsBetween(c, from, to)) {
                recs.add(c.code + "^" + c.name + "^" + hm(p.begin) + "^" + hm(p.end) + "^" + p.title + "^" + p.desc + "^0");
            }
        }
        return String.join("~", recs);
    }

    String guide(List<Channel> chans, Date from, Date to) {
        SimpleDateFormat dt = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH);
        List<String> recs = new ArrayList<>();
        for (Channel c : chans) {
            for (Prog p : progsBetween(c, from, to)) {
                recs.add(c.code + "^" + c.name + "^" + times(p) + "^" + p.title + "^" + p.desc + "^" + dt.format(p.begin));
            }
        }
        return String.join("~", recs);
    }

    String search(String text, Date now) {
        if (text.isEmpty()) {
            return "";
        }
        Calendar from = midnight(now);
        from.add(Calendar.DATE, -SEARCH_DAYS_BACK);
        Calendar to = midnight(now);
        to.add(Calendar.DATE, SEARCH_DAYS_ON + 1);
        SimpleDateFormat dayName = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        SimpleDateFormat date = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        List<Prog> found = new ArrayList<>();
        for (Channel c : channels) {
            for (Prog p : progsBetween(c, from.getTime(), to.getTime())) {
                if (p.title.toLowerCase(Locale.ENGLISH).contains(text)) {
                    found.add(p);
                }
            }
        }
        found.sort((a, b) -> a.begin.compareTo(b.begin));
        List<String> recs = new ArrayList<>();
        for (Prog p : found.subList(0, Math.min(SEARCH_MAX, found.size()))) {
            recs.add(p.chan.code + "^" + p.chan.name + "^" + dayName.format(p.begin) + "^" + date.format(p.begin)
                    + "^" + hm(p.begin) + "^" + hm(p.end) + "^" + p.title + "^" + p.desc);
        }
        return String.join("~", recs);
    }

    /** The channel's programmes that overlap [from, to), in time order. */
    static List<Prog> progsBetween(Channel c, Date from, Date to) {
        List<Prog> out = new ArrayList<>();
        Calendar day = midnight(from);
        day.add(Calendar.DATE, -1);
        while (day.getTime().before(to)) {
            for (int i = 0; i < c.slots.size(); i++) {
                Prog p = new Prog();
                p.chan = c;
                p.begin = at(day, c.slots.get(i)[0], 0);
                p.end = i + 1 < c.slots.size() ? at(day, c.slots.get(i + 1)[0], 0) : at(day, c.slots.get(0)[0], 1);
                p.title = c.slots.get(i)[1];
                p.desc = c.slots.get(i)[2];
                if (p.end.after(from) && p.begin.before(to)) {
                    out.add(p);
                }
            }
            day.add(Calendar.DATE, 1);
        }
        return out;
    }

    static Calendar midnight(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    static Date at(Calendar day, String hhmm, int plusDays) {
        Calendar c = (Calendar) day.clone();
        c.add(Calendar.DATE, plusDays);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(3, 5)));
        return c.getTime();
    }

    static String hm(Date d) {
        return new SimpleDateFormat("HH:mm").format(d);
    }

    static String times(Prog p) {
        return hm(p.begin) + "-" + hm(p.end);
    }

    /** A channel's icon: a solid block, its colour taken from the file name. */
    static byte[] icon(String file) throws Exception {
        BufferedImage img = new BufferedImage(86, 66, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(Color.getHSBColor((file.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        g.fillRect(0, 0, 86, 66);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
