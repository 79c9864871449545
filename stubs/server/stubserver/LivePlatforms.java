// Stand-in for the live platforms, which can't be had: Facebook's Graph API (the v3.2 live video
// calls), YouTube's Data API v3 (live broadcasts, streams, chat) and their RTMP ingest. The app
// reaches them through settings ([Live] graphUrl, youtubeRootUrl). Only the calls the app makes are
// served, and every answer is computed from what was stored: a live video or a bound broadcast is
// live once its stream key has received data at /rtmp/<key> (the encoder stand-in pushes what the
// recorder hands it there); /rtmp/drop loses a stream, whose live video then stops; /rtmp/lossy
// makes the ingest lose a share (in 100) of a stream's video and of its audio pushes, evenly
// spread, each answered only after its resend. Viewers comment and react through the same calls with their own token;
// /graph/admin/user and /graph/admin/target store the signed-in users, their pages and groups.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Serves, under one lock, the Facebook Graph and YouTube Data API calls the app makes, plus an
 * HTTP ingest and two admin switches. handle routes by path and lets ingest, graph or youtube fill
 * the body and the shared status array. A RuntimeException becomes a 400 OAuthException body, and
 * any held-back time is slept outside the lock before the answer is sent. Creating a live video or
 * a stream records its key in ingested with zero bytes, and ingest only takes keys found there and
 * not dropped. Facebook status and YouTube stream activity are read from those byte counts, and
 * one counter numbers every id.
 */
final class LivePlatforms {
    private static final class Video {
        String id, target, key, description, privacy, status = "UNPUBLISHED";
        final List<Json> comments = new ArrayList<>();
        final Map<String, Json> reactions = new LinkedHashMap<>();
    }

    private static final class Broadcast {
        String id, title, privacy, chatId, boundStream, status = "created";
        final List<Json> chat = new ArrayList<>();
    }

    String base = "";
    private long next;
    private final Map<String, String[]> users = new HashMap<>();          // token -> id, name
    private final List<Map<String, String>> targets = new ArrayList<>();  // pages and groups
    private final Map<String, Video> videos = new HashMap<>();
    private final Map<String, Broadcast> broadcasts = new HashMap<>();
    private final Map<String, String> streams = new HashMap<>();          // stream id -> key
    private final Map<String, Long> ingested = new HashMap<>();           // key -> bytes received
    private final java.util.Set<String> dropped = new java.util.HashSet<>();
    private final Map<String, Integer> lossy = new HashMap<>();           // key -> pushes lost in 100
    private final Map<String, Long> pushes = new HashMap<>();             // key and content type -> pushes

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        int[] status = {200, 0}; // the answer's status, then how long the ingest holds it back (ms)
        String body;
        try {
            synchronized (this) {
                if (path.equals("/rtmp/drop")) {
                    body = String.valueOf(dropped.add(Server.params(ex).get("key"))); // the ingest loses that stream
                } else if (path.equals("/rtmp/lossy")) {
                    Map<String, String> p = Server.params(ex);
                    body = String.valueOf(lossy.put(p.get("key"), Integer.parseInt(p.get("share"))));
                } else if (path.startsWith("/rtmp/")) {
                    String key = path.substring(6), type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                    body = ingest(key, ex.getRequestBody().readAllBytes(), status);
                    // a lost push is taken once resent: the n-th push of its kind is lost when n pushes' share, rounded up, grows by one
                    long n = pushes.merge(key + " " + type, 1L, Long::sum), share = lossy.getOrDefault(key, 0);
                    status[1] = (n * share + 99) / 100 > ((n - 1) * share + 99) / 100 ? 250 : 0;
                } else {
                    if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                        ex.setStreams(new GZIPInputStream(ex.getRequestBody()), null); // the API client's bodies
                    }
                    Map<String, String> p = Server.params(ex);
                    body = path.startsWith("/graph/") ? graph(method, path.substring(7).split("/"), p, status)
                            : youtube(method, path.substring(path.indexOf("/v3/") + 4), p,
                            String.valueOf(ex.getRequestHeaders().getFirst("Authorization")), status);
                }
            }
        } catch (RuntimeException e) {
            status[0] = 400;
            body = error(String.valueOf(e.getMessage()));
        }
        try {
            Thread.sleep(status[1]);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status[0], status[0] == 204 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (status[0] != 204) os.write(out);
        }
    }

    private static String error(String message) {
        return Json.obj().put("error", Json.obj().put("message", message).put("type", "OAuthException")).toString();
    }

    private String ingest(String key, byte[] data, int[] status) {
        if (!ingested.containsKey(key) || dropped.contains(key)) {
            status[0] = 404;
            return error("no stream " + key);
        }
        ingested.put(key, ingested.get(key) + data.length);
        return Json.obj().put("received", ingested.get(key)).toString();
    }

    // ---- Facebook: /graph/v3.2/<id>[/<edge>] and /graph/admin/<what>

    private String graph(String method, String[] at, Map<String, String> p, int[] status) {
        if (at[0].equals("admin")) {
            if (at[1].equals("user")) users.put(p.get("token"), new String[]{p.get("id"), p.get("name")});
            else targets.add(new HashMap<>(p));
            return Json.obj().put("success", true).toString();
        }
        // The Graph API resolves the path id me to the token's user, but this stub does not: me
        // matches nothing here except on the accounts and groups edges, which ignore the id.
        String token = p.getOrDefault("access_token", ""), id = at.length > 1 ? at[1] : "", edge = at.length > 2 ? at[2] : "";
        String[] user = users.get(token);
        Map<String, String> page = target("token", token);
        if (user == null && page == null) throw new IllegalStateException("Invalid OAuth access token.");
        String me = user != null ? user[0] : page.get("id");
        Video video = videos.get(id);
        if (edge.equals("accounts") || edge.equals("groups")) {
            // in pages of limit (25 unless asked), the cursor "after" a page's last row; "next" links the page after
            int after = Integer.parseInt(p.getOrDefault("after", "0")), limit = Integer.parseInt(p.getOrDefault("limit", "25")), n = 0;
            List<Json> data = new ArrayList<>();
            for (Map<String, String> t : targets) {
                if (t.get("user").equals(me) && t.get("kind").equals(edge.equals("accounts") ? "page" : "group") && n++ >= after && data.size() < limit) {
                    data.add(Json.obj().put("id", t.get("id")).put("name", t.get("name"))
                            .put("access_token", t.getOrDefault("token", "")).put("privacy", t.getOrDefault("privacy", ""))
                            .put("picture", Json.obj().put("data", Json.obj().put("url", base + "live/none.jpg"))));
                }
            }
            Json paging = Json.obj().put("cursors", Json.obj().put("after", String.valueOf(after + data.size())));
            if (n > after + data.size()) {
                paging.put("next", base + "graph/v3.2/" + id + "/" + edge + "?access_token=" + token + "&limit=" + limit + "&after=" + (after + data.size()));
            }
            return Json.obj().put("data", data).put("paging", paging).toString();
        }
        if (edge.equals("live_videos") && method.equals("POST")) {
            // the user's own timeline, a page with its own token, or a group the user is in
            Map<String, String> group = target("id", id);
            if (!id.equals(me) && (group == null || !group.get("user").equals(me) || !group.get("kind").equals("group"))) {
                throw new IllegalStateException("Permissions error");
            }
            video = new Video();
            video.id = String.valueOf(++next);
            video.target = id;
            video.key = "fb" + video.id;
            video.description = p.getOrDefault("description", "");
            video.privacy = p.containsKey("privacy") ? Json.parseFlat(p.get("privacy")).get("value") : "";
            videos.put(video.id, video);
            ingested.put(video.key, 0L);
            String url = base.replace("http://", "rtmp://") + "rtmp/" + video.key;
            return Json.obj().put("id", video.id).put("stream_url", url).put("secure_stream_url", url).toString();
        }
        if (video == null) throw new IllegalStateException("Unsupported request: no object " + id);
        if (edge.equals("comments")) {
            if (method.equals("POST")) {
                video.comments.add(Json.obj().put("id", video.id + "_" + (++next)).put("message", p.get("message"))
                        .put("from", Json.obj().put("id", me).put("name", user != null ? user[1] : page.get("name"))));
                return Json.obj().put("id", video.id + "_" + next).toString();
            }
            List<Json> newest = new ArrayList<>();
            // The Graph API pages comments and honours an order parameter; this stub ignores
            // order, gives up to limit comments newest first and gives no paging object.
            for (int i = video.comments.size() - 1; i >= 0 && newest.size() < Integer.parseInt(p.getOrDefault("limit", "25")); i--) {
                newest.add(video.comments.get(i));
            }
            return Json.obj().put("data", newest).toString();
        }
        if (edge.equals("reactions")) {
            if (method.equals("POST")) {
                video.reactions.put(me, Json.obj().put("id", me).put("name", user != null ? user[1] : page.get("name")).put("type", p.get("type")));
                return Json.obj().put("success", true).toString();
            }
            return Json.obj().put("data", new ArrayList<>(video.reactions.values())).toString();
        }
        if (method.equals("DELETE")) {
            videos.remove(id);
            return Json.obj().put("success", true).toString();
        }
        if (method.equals("POST")) {
            if ("true".equals(p.get("end_live_video"))) video.status = "VOD";
            if (p.containsKey("privacy")) video.privacy = Json.parseFlat(p.get("privacy")).get("value");
            return Json.obj().put("id", video.id).put("success", true).toString();
        }
        if (!video.status.equals("VOD")) video.status = dropped.contains(video.key) ? "LIVE_STOPPED" : ingested.get(video.key) > 0 ? "LIVE" : "UNPUBLISHED";
        // Any fields value other than exactly permalink_url gets this fixed set, whereas the Graph
        // API returns just the fields asked for.
        return "permalink_url".equals(p.get("fields"))
                ? Json.obj().put("id", video.id).put("permalink_url", "/" + video.target + "/videos/" + video.id + "/").toString()
                : Json.obj().put("id", video.id).put("status", video.status).put("description", video.description)
                .put("privacy", Json.obj().put("value", video.privacy)).toString();
    }

    private Map<String, String> target(String field, String value) {
        for (Map<String, String> t : targets) {
            if (value.equals(t.get(field))) return t;
        }
        return null;
    }

    // ---- YouTube: /youtube/v3/<resource>[/<action>], the caller named by its bearer token

    private String youtube(String method, String at, Map<String, String> p, String auth, int[] status) {
        if (!auth.startsWith("Bearer ")) {
            status[0] = 401;
            return Json.obj().put("error", Json.obj().put("code", 401).put("message", "Login Required")).toString();
        }
        if (at.equals("liveStreams") && method.equals("POST")) {
            String id = "s" + (++next);
            streams.put(id, "yt" + next);
            ingested.put("yt" + next, 0L);
            return Json.obj().put("kind", "youtube#liveStream").put("id", id)
                    .put("snippet", Json.obj().put("title", Json.parseFlat(p.get("snippet")).get("title")))
                    .put("cdn", Json.obj().put("ingestionType", "rtmp").put("ingestionInfo", Json.obj()
                            .put("ingestionAddress", base.replace("http://", "rtmp://") + "rtmp").put("streamName", "yt" + next))).toString();
        }
        if (at.equals("liveStreams")) {
            List<Json> items = new ArrayList<>();
            // The Data API takes a comma-separated id list and honours part; this stub matches one
            // exact id and ignores part.
            if (streams.containsKey(p.get("id"))) {
                items.add(Json.obj().put("id", p.get("id")).put("status", Json.obj()
                        .put("streamStatus", ingested.get(streams.get(p.get("id"))) > 0 ? "active" : "inactive")));
            }
            return Json.obj().put("items", items).toString();
        }
        if (at.equals("liveChat/messages")) {
            if (method.equals("POST")) {
                Map<String, String> snippet = Json.parseFlat(p.get("snippet"));
                for (Broadcast b : broadcasts.values()) {
                    if (b.chatId.equals(snippet.get("liveChatId"))) {
                        // Any bearer token is accepted and its text stands as the author's channel
                        // id and name, where the Data API checks the token and names the author's
                        // own channel.
                        String who = auth.substring(7);
                        b.chat.add(Json.obj().put("id", "m" + (++next)).put("snippet", Json.obj().put("type", "textMessageEvent")
                                .put("hasDisplayContent", true).put("displayMessage", Json.parseFlat(snippet.get("textMessageDetails")).get("messageText")))
                                .put("authorDetails", Json.obj().put("channelId", who).put("displayName", who).put("profileImageUrl", base + "live/none.jpg")));
                        return Json.obj().put("id", "m" + next).toString();
                    }
                }
                throw new IllegalStateException("liveChatNotFound");
            }
            for (Broadcast b : broadcasts.values()) {
                // Every stored message comes back on each poll, with no nextPageToken or
                // pollingIntervalMillis as the Data API gives.
                if (b.chatId.equals(p.get("liveChatId"))) return Json.obj().put("items", b.chat).toString();
            }
            throw new IllegalStateException("liveChatNotFound");
        }
        Broadcast b = broadcasts.get(p.getOrDefault("id", ""));
        if (at.equals("liveBroadcasts") && method.equals("POST")) {
            b = new Broadcast();
            b.id = "b" + (++next);
            b.chatId = "chat" + next;
            b.title = Json.parseFlat(p.get("snippet")).get("title");
            b.privacy = Json.parseFlat(p.get("status")).get("privacyStatus");
            broadcasts.put(b.id, b);
            return broadcast(b);
        }
        if (at.equals("liveBroadcasts") && method.equals("GET")) {
            return "{\"items\":[" + (b == null ? "" : broadcast(b)) + "]}";
        }
        if (at.equals("liveBroadcasts") && method.equals("PUT")) {
            if (b == null) throw new IllegalStateException("liveBroadcastNotFound");
            b.privacy = Json.parseFlat(p.get("status")).get("privacyStatus");
            return broadcast(b);
        }
        // Unknown broadcasts and chats end as a 400 with a Graph-style OAuthException body from
        // handle, where the Data API answers a missing broadcast with its own error shape and a
        // 404.
        if (b == null) throw new IllegalStateException("liveBroadcastNotFound");
        if (at.equals("liveBroadcasts") && method.equals("DELETE")) {
            broadcasts.remove(b.id);
            status[0] = 204;
            return "";
        }
        if (at.equals("liveBroadcasts/bind")) {
            b.boundStream = p.get("streamId");
            b.status = "ready";
            return broadcast(b);
        }
        if (at.equals("liveBroadcasts/transition")) {
            String to = p.get("broadcastStatus");
            // Any broadcastStatus is stored without the Data API's check that testing, live and
            // complete follow in order; the only check is that a bound stream has received data,
            // and it is skipped for complete.
            if (!to.equals("complete") && (b.boundStream == null || ingested.get(streams.get(b.boundStream)) == 0)) {
                status[0] = 403;
                return Json.obj().put("error", Json.obj().put("code", 403).put("message", "Stream is inactive")).toString();
            }
            b.status = to;
            return broadcast(b);
        }
        throw new IllegalStateException("unknown call " + at);
    }

    private static String broadcast(Broadcast b) {
        return Json.obj().put("kind", "youtube#liveBroadcast").put("id", b.id)
                .put("snippet", Json.obj().put("title", b.title).put("liveChatId", b.chatId))
                .put("status", Json.obj().put("lifeCycleStatus", b.status).put("privacyStatus", b.privacy))
                .put("contentDetails", b.boundStream == null ? Json.obj() : Json.obj().put("boundStreamId", b.boundStream)).toString();
    }
}
