// Stand-in for the app's server, which can't be had: a small working replacement on the JDK's HTTP
// server, loopback only, data kept in memory while it runs. It serves only the calls the app makes
// (register.php, api.php, log.php, bugreport.php, the member photos under /photo/, the template files
// under /tpl/, the album files under /album/, the live images under /live/) and computes every
// answer from what was stored (push messages: /admin/push stores them and publishes them on the
// broker, msg/msglist reads them; the star list page under /star/); the /admin/ calls let tests and
// the start command store that data. The text input WebSocket: TextInput.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wires one instance of each handler over the shared Sessions, Members and TickLists, and gives
 * them the loopback base URL once the port is bound. /graph/, /youtube/ and /rtmp/ go to
 * platforms; every other path goes through handle. handle returns file bytes for the four file
 * prefixes. Otherwise it parses the query and body into one flat map and routes by path, and
 * api.php then dispatches on Fun and op. Unknown paths give 404, a SecurityException gives 403 and
 * any other exception gives 500, each with a JSON body.
 */
public final class Server {
    public static final int DEFAULT_PORT = 18480;

    final Devices devices = new Devices();
    final Sessions sessions = new Sessions();
    final Release release = new Release();
    final PluginCache cache = new PluginCache();
    final TickLists tickLists = new TickLists();
    final Reports reports = new Reports();
    final Members members = new Members(sessions);
    final Follows follows = new Follows(sessions, members, tickLists);
    final Orders orders = new Orders(sessions, members);
    final Albums albums = new Albums(sessions, members, tickLists, cache, follows);
    final Messages messages = new Messages(sessions, devices);
    final Lives lives = new Lives(sessions, members);
    final LivePlatforms platforms = new LivePlatforms();
    final TextInput textInput = new TextInput();
    final Stars stars = new Stars();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private Server(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        for (String live : new String[]{"/graph/", "/youtube/", "/rtmp/"}) http.createContext(live, platforms::handle);
        http.setExecutor(pool);
        // port() is read after binding, so a start with port 0 still puts the real port in every
        // base URL.
        members.base = "http://127.0.0.1:" + port() + "/";
        albums.base = members.base;
        follows.albums = albums;
        lives.base = members.base;
        platforms.base = members.base;
        textInput.base = members.base;
        stars.base = members.base;
        http.start();
    }

    /** Starts on loopback; port 0 picks a free port (see port()). */
    public static Server start(int port) throws IOException {
        return new Server(port);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try {
            textInput.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Publishes pushes to the broker on this loopback port (the app's config.ini [Rabbitmq] port). */
    public void broker(int port) {
        messages.brokerPort = port;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("stand-in server on http://127.0.0.1:" + s.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body, path = ex.getRequestURI().getPath();
        byte[] photo = null;
        try {
            photo = path.startsWith("/photo/") ? members.photo(path) : path.startsWith("/tpl/") ? Templates.file(path)
                    : path.startsWith("/album/") ? albums.file(path)
                    : path.startsWith("/live/") ? lives.file(path) : null;
            body = photo != null ? "" : route(path, params(ex));
            if (body == null) {
                status = 404;
                body = Json.ret(0).put("Msg", "no such call").toString();
            }
        } catch (SecurityException e) {
            status = 403;
            body = Json.ret(0).put("Msg", e.getMessage()).toString();
        } catch (Exception e) {
            status = 500;
            body = Json.ret(0).put("Msg", String.valueOf(e)).toString();
        }
        byte[] out = photo != null ? photo : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", photo != null ? (path.endsWith(".png") ? "image/png" : path.endsWith(".ttf") ? "font/ttf" : "image/jpeg")
                : body.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String route(String path, Map<String, String> p) {
        switch (path) {
            case "/register.php": return devices.register(p);
            case "/api.php": return api(p);
            case "/log.php":
                String logged = reports.log(p, devices);
                if (logged == null) throw new SecurityException("bad chk");
                return logged;
            case "/bugreport.php": return reports.bug(p);
            case "/admin/release": return release.set(p);
            case "/admin/session": return sessions.admin(p);
            case "/admin/dict": return cache.setDict(p);
            case "/admin/rows": return cache.putRow(p);
            case "/admin/templates": return Templates.seed(cache, members.base);
            case "/admin/ticklist": return tickLists.put(p);
            case "/admin/logs": return reports.list(false);
            case "/admin/bugreports": return reports.list(true);
            case "/admin/sms": return members.adminSms(p);
            case "/admin/member": return members.adminMember(p);
            case "/admin/pay": return orders.pay(p);
            case "/admin/push": return messages.push(p);
            case "/admin/device": return devices.admin(p);
            case "/admin/explore": return albums.explore(p);
            case "/admin/abuses": return albums.abuses();
            case "/admin/textinput": return textInput.admin(p);
            case "/admin/star": return stars.add(p);
            case "/star/index.html": return stars.page();
            default: return null;
        }
    }

    /** api.php: Fun and op pick the call; a logininfo that is not the member's current one gives 999. */
    private String api(Map<String, String> p) {
        String fun = p.getOrDefault("Fun", ""), op = p.getOrDefault("op", "");
        String logininfo = p.getOrDefault("logininfo", "");
        if (!logininfo.isEmpty() && sessions.member(logininfo) == null) {
            return Json.ret(999).put("Msg", "logged in elsewhere").toString();
        }
        if (fun.isEmpty() && op.equals("version")) return release.check(p);
        if (fun.equals("cache") && op.equals("inform")) return cache.inform(p);
        // memCount first calls albums.memCount, then is answered by the cache like any other cache
        // op.
        if (fun.equals("cache") && op.equals("memCount")) albums.memCount(p.getOrDefault("UserNbr", ""));
        if (fun.equals("cache")) return cache.answer(p, !logininfo.isEmpty());
        if (TickLists.handles(op)) {
            p.put("_me", String.valueOf(sessions.caller(p))); // lists scoped by _me go to the caller
            return tickLists.answer(fun, op, p);
        }
        if (fun.equals("mem") || fun.equals("sms") || fun.equals("policy")) return members.answer(fun, op, p);
        if (fun.equals("follow")) return follows.answer(op, p);
        if (fun.equals("so")) return orders.answer(op, p);
        if (fun.equals("album") && op.equals("textInput")) return textInput.answer();
        if (fun.equals("album")) return albums.answer(op, p);
        if (fun.equals("msg")) return messages.answer(op, p);
        if (fun.equals("live")) return lives.answer(op, p);
        return Json.ret(0).put("Msg", "unknown call Fun=" + fun + " op=" + op).toString();
    }

    /**
     * Query fields, then the body: multipart (a file comes as its bytes one char each, ISO-8859-1,
     * with "<name>.filename" beside it), JSON when sent as JSON, else form fields (UTF-8).
     */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] raw = ex.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data") && type.contains("boundary=")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0];
            multipart(new String(raw, StandardCharsets.ISO_8859_1), boundary, p);
        } else if (type.contains("json") || body.trim().startsWith("{")) {
            p.putAll(Json.parseFlat(body));
        } else {
            form(body, p);
        }
        return p;
    }

    private static void multipart(String body, String boundary, Map<String, String> p) {
        for (String part : body.split(Pattern.quote("--" + boundary.replace("\"", "")))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (!name.find()) continue;
            String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher file = Pattern.compile(";\\s*filename=\"([^\"]*)\"").matcher(part.substring(0, head));
            if (file.find()) p.put(name.group(1) + ".filename", file.group(1));
            else value = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            p.put(name.group(1), value);
        }
    }

    private static void form(String text, Map<String, String> p) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }
}
