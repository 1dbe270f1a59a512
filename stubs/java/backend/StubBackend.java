/*
 * Stand-in for the app's backend (https://backend.example/, the REST API of utils/NetworkFunction.kt),
 * which can't be had here: a small working server on localhost that keeps everything in memory.
 * Start: StubBackend PORT OWNER_MOBILE OWNER_PASSWORD (the seed owner account, role "2").
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class StubBackend {
    private static final Gson GSON = new Gson();

    private static final class User {
        String idUser, mobileNumber, fullName, idRole, lastLogin = "";
        transient String password;
    }

    private static final class Token {
        User user;
        long signIn;
        String device;
    }

    private static final class Day {
        String idLog;
        User user;
        long start, end;
        final List<long[]> breaks = new ArrayList<>();
        final List<Map<String, String>> points = new ArrayList<>();
    }

    private final HttpServer server;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<User, Token> lastSignIn = new HashMap<>();
    private final Map<String, Day> days = new LinkedHashMap<>();
    private final Map<String, Day> dayOfBreak = new HashMap<>();
    private long nextId = 1;
    private long signIns;

    public StubBackend(int port, String ownerMobile, String ownerPassword) throws IOException {
        addUser(ownerMobile, ownerPassword, "Owner", "2");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StubBackend backend = new StubBackend(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Backend on " + backend.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private User addUser(String mobile, String password, String name, String role) {
        User user = new User();
        user.idUser = String.valueOf(nextId++);
        user.mobileNumber = mobile;
        user.password = password;
        user.fullName = name;
        user.idRole = role;
        users.put(user.idUser, user);
        return user;
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private static String day(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    private static Map<String, String> message(String text) {
        Map<String, String> reply = new HashMap<>();
        reply.put("message", text);
        return reply;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        Object reply;
        int code = 200;
        if (path[0].equals("auth") && method.equals("POST")) {
            reply = signIn(form(exchange));
        } else {
            Token token = tokens.get(exchange.getRequestHeaders().getFirst("X-API-KEY"));
            if (token == null || !path[0].equals("api") || path.length < 2) {
                send(exchange, 401, "application/json", GSON.toJson(message("Unauthorized")));
                return;
            }
            String id = path.length > 2 ? path[path.length - 1] : null;
            String route = method + " " + path[1] + (path.length > 3 ? "/" + path[2] : "") + (id == null ? "" : "/{id}");
            switch (route) {
                case "GET employee": reply = employees(token.user); break;
                case "POST employee": reply = saveEmployee(null, form(exchange)); break;
                case "PUT employee/{id}": reply = saveEmployee(users.get(id), form(exchange)); break;
                case "DELETE employee/{id}":
                    reply = message(users.remove(id) == null ? "Employee not found" : "Employee deleted");
                    break;
                case "GET listener":
                    Token latest = lastSignIn.get(token.user);
                    if (latest.signIn > token.signIn && !latest.device.equals(token.device)) {
                        code = 403;
                        reply = message("Signed in on another device");
                    } else {
                        reply = startDay(token.user);
                    }
                    break;
                case "GET listener/pause/{id}": reply = pause(days.get(id)); break;
                case "GET listener/resume/{id}": reply = resume(id); break;
                case "GET listener/end/{id}": reply = endDay(days.get(id)); break;
                case "POST listener": reply = addPoint(token.user, form(exchange)); break;
                case "GET playback/{id}": reply = id.equals("live") ? live() : logs(id); break;
                case "GET playback/tracker/{id}": reply = points(days.get(id)); break;
                case "POST playback/{id}":
                    send(exchange, 200, "text/csv", report(id, form(exchange)));
                    return;
                default:
                    code = 404;
                    reply = message("Not found");
            }
        }
        send(exchange, code, "application/json", GSON.toJson(reply));
    }

    private Map<String, String> signIn(Map<String, String> fields) {
        for (User user : users.values()) {
            if (user.mobileNumber.equals(fields.get("mobileNumber")) && user.password.equals(fields.get("password"))) {
                Token token = new Token();
                token.user = user;
                token.signIn = ++signIns;
                token.device = fields.getOrDefault("force", "");
                lastSignIn.put(user, token);
                user.lastLogin = time(System.currentTimeMillis());
                String key = UUID.randomUUID().toString();
                tokens.put(key, token);
                Map<String, String> reply = message("200");
                reply.put("token", key);
                reply.put("id", user.idUser);
                reply.put("role", user.idRole);
                return reply;
            }
        }
        return message("Invalid mobile number or password");
    }

    private List<User> employees(User caller) {
        List<User> list = new ArrayList<>(users.values());
        list.remove(caller);
        return list;
    }

    private Map<String, String> saveEmployee(User user, Map<String, String> fields) {
        String mobile = fields.getOrDefault("mobile", "");
        for (User other : users.values()) {
            if (other != user && other.mobileNumber.equals(mobile)) {
                return message("Mobile number already exists");
            }
        }
        if (user == null) {
            addUser(mobile, fields.getOrDefault("pass", ""), fields.getOrDefault("name", ""), fields.getOrDefault("role", "1"));
            return message("Employee added");
        }
        user.mobileNumber = mobile;
        user.fullName = fields.getOrDefault("name", user.fullName);
        user.idRole = fields.getOrDefault("role", user.idRole);
        if (!fields.getOrDefault("pass", "").isEmpty()) {
            user.password = fields.get("pass");
        }
        return message("Employee updated");
    }

    private Day running(User user) {
        Day found = null;
        for (Day day : days.values()) {
            if (day.user == user && day.end == 0) {
                found = day;
            }
        }
        return found;
    }

    private Map<String, String> startDay(User user) {
        Day day = new Day();
        day.idLog = String.valueOf(nextId++);
        day.user = user;
        day.start = System.currentTimeMillis();
        days.put(day.idLog, day);
        return message(day.idLog);
    }

    private Map<String, String> pause(Day day) {
        if (day == null || day.end != 0) {
            return message("No running day");
        }
        String id = String.valueOf(nextId++);
        day.breaks.add(new long[] {System.currentTimeMillis(), 0});
        dayOfBreak.put(id, day);
        Map<String, String> reply = message("Break started");
        reply.put("id", id);
        return reply;
    }

    private Map<String, String> resume(String breakId) {
        Day day = dayOfBreak.remove(breakId);
        if (day == null) {
            return message("No break to resume");
        }
        day.breaks.get(day.breaks.size() - 1)[1] = System.currentTimeMillis();
        return message("Day resumed");
    }

    private Map<String, String> endDay(Day day) {
        if (day == null || day.end != 0) {
            return message("No running day");
        }
        day.end = System.currentTimeMillis();
        long worked = day.end - day.start;
        for (long[] pause : day.breaks) {
            worked -= (pause[1] == 0 ? day.end : pause[1]) - pause[0];
        }
        long seconds = worked / 1000;
        Map<String, String> reply = message("Day ended");
        reply.put("total", String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        return reply;
    }

    private Map<String, String> addPoint(User user, Map<String, String> fields) {
        Day day = running(user);
        if (day == null) {
            return message("No running day");
        }
        Map<String, String> point = new LinkedHashMap<>();
        for (String key : new String[] {"lat", "lon", "heading", "battery"}) {
            point.put(key, fields.getOrDefault(key, ""));
        }
        point.put("start", time(day.start));
        point.put("end", time(System.currentTimeMillis()));
        day.points.add(point);
        return message("Location saved");
    }

    private List<Map<String, Object>> live() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (User user : users.values()) {
            Day day = running(user);
            if (day != null && !day.points.isEmpty()) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("idUser", user.idUser);
                item.put("fullName", user.fullName);
                item.put("mobileNumber", user.mobileNumber);
                item.put("path", day.points.get(day.points.size() - 1));
                list.add(item);
            }
        }
        return list;
    }

    private List<Map<String, String>> logs(String idUser) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Day day : days.values()) {
            if (day.user.idUser.equals(idUser)) {
                Map<String, String> log = new LinkedHashMap<>();
                log.put("idLog", day.idLog);
                log.put("start", time(day.start));
                log.put("end", day.end == 0 ? "" : time(day.end));
                list.add(log);
            }
        }
        return list;
    }

    private List<Map<String, String>> points(Day day) {
        return day == null ? new ArrayList<>() : day.points;
    }

    private String report(String idUser, Map<String, String> fields) {
        StringBuilder csv = new StringBuilder("time,lat,lon,heading,battery\n");
        String from = fields.getOrDefault("start", ""), to = fields.getOrDefault("end", "");
        for (Day day : days.values()) {
            String date = day(day.start);
            if (day.user.idUser.equals(idUser) && date.compareTo(from) >= 0 && date.compareTo(to) <= 0) {
                for (Map<String, String> point : day.points) {
                    csv.append(String.join(",", point.get("end"), point.get("lat"), point.get("lon"),
                            point.get("heading"), point.get("battery"))).append('\n');
                }
            }
        }
        return csv.toString();
    }
}
