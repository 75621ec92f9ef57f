/*
 * Stand-in for the Plaza portal and the offers page, which can't be reached here: a small HTTP
 * server on 127.0.0.1 that serves the pages NetworkClient, Schedule and News read, in the shapes
 * they parse. Accounts, shifts, news and offers come from stubs/portal.properties.
 */
package com.calrono.plaza.stubs;

import com.calrono.plaza.helpers.UrlData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.joda.time.LocalDate;

public class PortalServer {

    private final Properties data;
    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Set<String> expired = ConcurrentHashMap.newKeySet();
    // session cookie -> account name
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public PortalServer(Properties data) throws IOException {
        this.data = data;
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("account.")) passwords.put(key.substring(8), data.getProperty(key));
            if (key.startsWith("expired.") && Boolean.parseBoolean(data.getProperty(key))) expired.add(key.substring(8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    // Starts the server with the data file in stubs/
    public static PortalServer start() throws IOException {
        return new PortalServer(load());
    }

    public static Properties load() throws IOException {
        Properties data = new Properties();
        try (InputStream in = new FileInputStream("stubs/portal.properties")) {
            data.load(in);
        }
        return data;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // Points every page the app reads at this server
    public void pointUrlData() {
        String base = url();
        UrlData.loginURL = base + "/pkmslogin.form";
        UrlData.passURL = base + "/pkmspasswd.form";
        UrlData.startURL = base + "/";
        UrlData.mainURL = base + "/portal";
        UrlData.scheduleURL = base + "/portal/rooster";
        UrlData.salaryURL = base + "/portal/loon";
        UrlData.newsPlazaBaseURL = base;
        UrlData.newsPlazaURL = base + "/portal/MijnWerk";
        UrlData.newsAHBaseUrl = base;
        UrlData.newsAHURL = base + "/acties";
    }

    public String password(String account) {
        return passwords.get(account);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(exchange);
        String account = sessions.get(cookie(exchange));
        String page;

        if (path.equals("/pkmslogin.form")) {
            page = exchange.getRequestMethod().equals("POST") ? login(exchange, form) : loginForm();
        } else if (path.equals("/pkmspasswd.form")) {
            page = changePassword(form);
        } else if (path.equals("/portal/rooster")) {
            page = account == null ? loginForm() : schedule(account);
        } else if (path.equals("/portal/MijnWerk")) {
            page = account == null ? loginForm() : news();
        } else if (path.equals("/acties")) {
            page = offers();
        } else if (path.startsWith("/img/")) {
            send(exchange, 200, "image/png", image(path.hashCode()));
            return;
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private String login(HttpExchange exchange, Map<String, String> form) {
        String account = form.get("username");
        String password = form.get("password");
        if (password == null || !password.equals(passwords.get(account))) return loginForm();
        if (expired.contains(account)) return "<html><body><h1>Verlopen wachtwoord</h1>" + passwordForm(account) + "</body></html>";

        String session = UUID.randomUUID().toString();
        sessions.put(session, account);
        exchange.getResponseHeaders().add("Set-Cookie", "PD-S-SESSION-ID=" + session + "; Path=/");
        return "<html><body><script>location.replace('/portal');</script></body></html>";
    }

    // The new password must differ from the old one, be typed twice and meet the requirements
    private String changePassword(Map<String, String> form) {
        String account = form.get("username");
        String old = form.get("old");
        String password = form.get("new");
        boolean accepted = old != null && old.equals(passwords.get(account)) && password != null
                && password.equals(form.get("new2")) && !password.equals(old)
                && password.length() >= 8 && password.length() <= 16 && password.matches(".*[A-Z].*")
                && password.matches(".*[a-z].*") && password.matches(".*[0-9].*");
        if (!accepted) return "<html><body>" + passwordForm(account) + "</body></html>";

        passwords.put(account, password);
        expired.remove(account);
        return "<html><body><p>Uw wachtwoord is gewijzigd.</p></body></html>";
    }

    // The account's three weeks from the current week on
    private String schedule(String account) {
        String[] days = {"ma", "di", "wo", "do", "vr", "za", "zo"};
        LocalDate monday = new LocalDate().withDayOfWeek(1);
        StringBuilder page = new StringBuilder("<html><body><table class=\"rooster_week_dataTable\"><tbody>");

        for (int w = 0; w < 3; w++) {
            LocalDate start = monday.plusWeeks(w);
            String[] shifts = data.getProperty("shifts." + account + "." + w, "- - - - - - -").split(" ");
            page.append("<tr><td><span><span>Week ").append(start.getWeekOfWeekyear()).append("</span><span>")
                    .append(start.toString("dd-MM-yyyy")).append(" t/m ").append(start.plusDays(6).toString("dd-MM-yyyy"))
                    .append("</span></span><div><table><tbody><tr><td>Dag</td>");
            for (int d = 0; d < 7; d++) {
                String[] times = shifts[d].equals("-") ? new String[] {"-", "-"} : shifts[d].split("-");
                page.append("<td><div><span>").append(days[d]).append("</span><div><span>").append(times[0])
                        .append("</span><span>").append(times[1]).append("</span></div></div></td>");
            }
            page.append("</tr></tbody></table></div></td></tr>");
        }
        return page.append("</tbody></table></body></html>").toString();
    }

    private String news() {
        StringBuilder page = new StringBuilder("<html><body><div id=\"newsDisplay\">");
        for (int n = 1; data.containsKey("news." + n); n++) {
            String[] item = data.getProperty("news." + n).split("\\|");
            page.append("<div><a href=\"/portal/nieuws/").append(n).append("\">").append(item[0])
                    .append("</a><table><tr><td class=\"newsShortDesc\">").append(item[1]).append("</td></tr></table></div>");
        }
        return page.append("</div></body></html>").toString();
    }

    private String offers() {
        StringBuilder page = new StringBuilder("<html><body><section class=\"blurb-section\">");
        for (int n = 1; data.containsKey("offer." + n); n++) {
            String[] item = data.getProperty("offer." + n).split("\\|");
            page.append("<article><img src=\"").append(url()).append("/img/").append(n).append(".png\">")
                    .append("<header class=\"blurb__header\">").append(item[0]).append("</header>")
                    .append("<p class=\"blurb__paragraph\">").append(item[1]).append("</p>")
                    .append("<a href=\"/acties/").append(n).append("\">Bekijk</a></article>");
        }
        return page.append("</section></body></html>").toString();
    }

    private static String loginForm() {
        return "<html><body><form method=\"post\" action=\"/pkmslogin.form\"><input name=\"username\">"
                + "<input name=\"password\" type=\"password\"><input type=\"hidden\" name=\"login-form-type\" value=\"pwd\">"
                + "</form></body></html>";
    }

    private static String passwordForm(String account) {
        return "<h2>Wachtwoord wijzigen</h2><form method=\"post\" action=\"/pkmspasswd.form\">"
                + "<input type=\"hidden\" name=\"username\" value=\"" + account + "\"><input name=\"old\">"
                + "<input name=\"new\"><input name=\"new2\"></form>";
    }

    // A small solid square, its colour taken from the seed
    private static byte[] image(int seed) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(seed & 0xFFFFFF);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) image.setRGB(x, y, color.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return "";
        for (String part : header.split(";")) {
            if (part.trim().startsWith("PD-S-SESSION-ID=")) return part.trim().substring(16);
        }
        return "";
    }

    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
