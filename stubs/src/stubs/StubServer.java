/*
 * Stub server: a small replacement, on this machine, for the outside services the app calls
 * (sign-in, task, archive, commission, image provider, urban and GIS services, map tiles and the
 * update repository), answering from the data files in stubs/data. Sign-in is a plain stand-in
 * that accepts any request carrying a user name, a password and a credential; the tile server
 * is a renderer and gets a plain stand-in: one flat tile for every tile.
 *
 * Run alone: java stubs/src/stubs/StubServer.java [port]   (from the project's root)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

    public static final int DEFAULT_PORT = 18090;
    private static final String AUTH_COOKIE = ".ASPXAUTH";

    private final HttpServer server;
    private final Path data;
    private final List<String[]> cases;
    private final List<String[]> files;
    private final Map<String, String> parcels = new HashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** The bodies of the sign-in requests received, in order. */
    public final List<String> logins = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stub server on http://localhost:" + stub.port());
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port, Paths.get(System.getProperty("stubs.data", "stubs/data")));
    }

    private StubServer(int port, Path data) throws IOException {
        this.data = data;
        cases = table("cases.tsv");
        files = table("files.tsv");
        for (String[] parcel : table("parcels.tsv")) {
            parcels.put(parcel[0], parcel[1]);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/auth/json/Login", this::login);
        server.createContext("/task/json/Responder", signedIn(this::responder));
        server.createContext("/task/json/GetProcessInfo", signedIn(this::processInfo));
        server.createContext("/archive/json/getimages/", signedIn(this::images));
        server.createContext("/commission/GetBizCode", this::commissionCode);
        server.createContext("/images/GetImage", this::image);
        server.createContext("/gis/GetArchiveBizCode", this::archiveCode);
        server.createContext("/gis/GetCodeMapInfo", this::codeMapInfo);
        server.createContext("/urban/GetNosaziCodeByArchiveBizCode", this::renewalCode);
        server.createContext("/tiles/", exchange -> send(exchange, 200, "image/png", png(256, 256, new Color(0xE8E4D8))));
        server.createContext("/repository/", this::repository);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Signs in when the body carries a user name, a password and a credential. */
    private void login(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        logins.add(body);
        if (jsonString(body, "username").isEmpty() || jsonString(body, "password").isEmpty()
                || jsonString(body, "customCredential").isEmpty()) {
            sendText(exchange, 200, "false");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.add(token);
        exchange.getResponseHeaders().add("Set-Cookie", AUTH_COOKIE + "=" + token + "; Path=/");
        sendText(exchange, 200, "true");
    }

    private HttpHandler signedIn(HttpHandler handler) {
        return exchange -> {
            String cookies = String.join(";", exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList()));
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(AUTH_COOKIE) && sessions.contains(pair[1])) {
                    handler.handle(exchange);
                    return;
                }
            }
            sendText(exchange, 401, "sign in first");
        };
    }

    /** Task service: the process of a request number. */
    private void responder(HttpExchange exchange) throws IOException {
        answerCase(exchange, 0, jsonString(body(exchange), "PnidWorkItem"),
                found -> "[{\"BizCode\":\"" + found[2] + "\",\"NidProc\":\"" + found[1] + "\"}]");
    }

    /** Task service: the workflow of a process id. */
    private void processInfo(HttpExchange exchange) throws IOException {
        answerCase(exchange, 1, jsonString(body(exchange), "PNidProc"),
                found -> "{\"WorkflowInstance\":{\"BizCode\":\"" + found[2] + "\",\"NidProc\":\"" + found[1] + "\"}}");
    }

    /** Archive service: /json/getimages/code/domain/profile/device, the files of that code. */
    private void images(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/archive/json/getimages/".length()).split("/");
        String code = path[0];
        String domain = path.length > 1 ? path[1] : "";
        boolean known = find(cases, 1, code) != null || find(cases, 3, code) != null || find(files, 0, code) != null;
        if (!known) {
            sendText(exchange, 404, "no such archive");
            return;
        }
        StringBuilder json = new StringBuilder("[");
        for (String[] file : files) {
            if (file[0].equalsIgnoreCase(code) && file[1].equals(domain)) {
                json.append(json.length() > 1 ? "," : "")
                        .append("{\"NidFile\":\"").append(file[2]).append("\",\"Title\":\"").append(file[3]).append("\"}");
            }
        }
        sendJson(exchange, json.append(']').toString());
    }

    /** Commission service: the commission code of a request number in its district. */
    private void commissionCode(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String[] found = find(cases, 0, query.get("UrbanNidKartabl"));
        if (found == null || found[3].equals("-") || !found[2].split("-")[0].equals(query.get("District"))) {
            sendText(exchange, 404, "no commission code");
            return;
        }
        sendJson(exchange, "{\"GetBizCodeByNidWorkItemResult\":\"" + found[3] + "\"}");
    }

    /** Image provider: an image of a known file, small unless ZoomLevel is -1 (full size). */
    private void image(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String name = query.getOrDefault("FName", "");
        if (find(files, 2, name) == null) {
            sendText(exchange, 404, "no such file");
            return;
        }
        boolean full = "-1".equals(query.get("ZoomLevel"));
        // Not "image/png": the JVM's URL.getContent, which the app calls, turns that type into an
        // ImageProducer where Android gives the stream.
        send(exchange, 200, "application/octet-stream", png(full ? 640 : 120, full ? 480 : 90, new Color(name.hashCode() & 0xFFFFFF)));
    }

    /** GIS service: the archive code of a renewal code. */
    private void archiveCode(HttpExchange exchange) throws IOException {
        answerCase(exchange, 2, query(exchange).get("pNosaziCode"),
                found -> "{\"GetArchiveBizCodeResult\":{\"ArchiveBizCode\":\"" + found[1] + "\"}}");
    }

    /** GIS service: the parcel of a block's renewal code; an empty list when it has none. */
    private void codeMapInfo(HttpExchange exchange) throws IOException {
        String code = query(exchange).getOrDefault("pCode", "");
        String wkt = parcels.get(code);
        sendJson(exchange, "{\"GetCodeMapInfoResult\":[" + (wkt == null ? "" : "{\"WKT\":\"" + wkt + "\"}") + "]}");
    }

    /** Urban service: the renewal code of an archive code. */
    private void renewalCode(HttpExchange exchange) throws IOException {
        answerCase(exchange, 1, query(exchange).get("pArchiveBizCode"),
                found -> "{\"GetNosaziCodeByArchiveBizCodeResult\":\"" + found[2] + "\"}");
    }

    /** Update repository: the files of stubs/data/repository. */
    private void repository(HttpExchange exchange) throws IOException {
        Path folder = data.resolve("repository").normalize();
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/repository/".length())).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            sendText(exchange, 404, "no such file");
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    /** Answers with the JSON of the case whose column holds the value; refuses when none does. */
    private void answerCase(HttpExchange exchange, int column, String value, Function<String[], String> json) throws IOException {
        String[] found = find(cases, column, value);
        if (found == null) {
            sendText(exchange, 404, "no such case");
            return;
        }
        sendJson(exchange, json.apply(found));
    }

    private List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private static String[] find(List<String[]> rows, int column, String value) {
        for (String[] row : rows) {
            if (value != null && row[column].equalsIgnoreCase(value.trim())) {
                return row;
            }
        }
        return null;
    }

    private static String jsonString(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            String[] pair = part.split("=", 2);
            if (!pair[0].isEmpty()) {
                query.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = exchange.getRequestBody().read(buffer)) != -1) {
            body.write(buffer, 0, length);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] png(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
