// Stand-in for the app's server: the member's live records (Fun=live): addLive stores one (name, type,
// duration, added, liveUrl, the posted file Image, served back under /live/<liveId>.jpg), delLive
// deletes the caller's ones named in liveId ("3,7"), myLiveList gives those changed after _lastTick,
// one page, with Deleted, Tick and IsFinish as in the other lists.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the members' live records in one list whose position plus one is the liveId, so deleted
 * records stay in place and ids never shift. answer checks the session and membership, then adds,
 * marks deleted or lists. Each add or delete takes the next value of a shared tick counter. myList
 * returns the caller's records with a tick above _lastTick, deleted ones as bare ids and the rest
 * paged, plus the highest tick seen.
 */
final class Lives {
    private static final class Live {
        final long id;
        final String owner;
        String name, added, liveUrl;
        long type, duration, tick;
        byte[] image;
        boolean deleted;

        Live(long id, String owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    private final Sessions sessions;
    private final Members members;
    private final List<Live> lives = new ArrayList<>();
    private long tick;
    String base = "";

    Lives(Sessions sessions, Members members) {
        this.sessions = sessions;
        this.members = members;
    }

    synchronized String answer(String op, Map<String, String> p) {
        String me = sessions.caller(p);
        if (me == null) return Members.KICKED;
        if (!members.exists(me)) return Members.fail("not logged in");
        switch (op) {
            case "addLive": {
                Live l = new Live(lives.size() + 1, me);
                l.name = p.getOrDefault("name", "");
                l.type = Row.number(p.get("type"), 0);
                l.duration = Row.number(p.get("duration"), 0);
                l.added = p.getOrDefault("added", "");
                l.liveUrl = p.getOrDefault("liveUrl", "");
                l.image = p.containsKey("Image") ? p.get("Image").getBytes(StandardCharsets.ISO_8859_1) : null;
                l.tick = ++tick;
                lives.add(l);
                return Json.ret(1).put("liveId", l.id).toString();
            }
            case "delLive": {
                int n = 0;
                for (String id : p.getOrDefault("liveId", "").split(",")) {
                    long seq = Row.number(id, 0);
                    Live l = seq > 0 && seq <= lives.size() ? lives.get((int) seq - 1) : null;
                    if (l == null || l.deleted || !l.owner.equals(me)) continue;
                    l.deleted = true;
                    l.tick = ++tick;
                    n++;
                }
                return n == 0 ? Members.fail("no such live") : Json.ret(1).put("Count", n).toString();
            }
            case "myLiveList":
                return myList(me, p);
            default:
                return Members.fail("unknown call Fun=live op=" + op);
        }
    }

    /** The image of /live/<liveId>.jpg, or null. */
    synchronized byte[] file(String path) {
        long seq = Row.number(path.replaceAll("^/live/|\\.jpg$", ""), 0);
        Live l = seq > 0 && seq <= lives.size() ? lives.get((int) seq - 1) : null;
        return l == null || l.deleted ? null : l.image;
    }

    /** The caller's lives changed after _lastTick, oldest change first, one page; Tick and Deleted as of now. */
    private String myList(String me, Map<String, String> p) {
        long last = Row.number(p.get("_lastTick"), 0), max = last;
        int size = (int) Math.max(1, Row.number(p.get("_pageSize"), 100));
        int page = (int) Math.max(0, Row.number(p.get("_page"), 0));
        List<Json> data = new ArrayList<>();
        List<Long> deleted = new ArrayList<>();
        for (Live l : lives) {
            if (!l.owner.equals(me)) continue;
            max = Math.max(max, l.tick);
            if (l.tick <= last) continue;
            if (l.deleted) deleted.add(l.id);
            else data.add(Json.obj().put("liveId", l.id).put("name", l.name).put("type", l.type)
                    .put("duration", l.duration).put("added", l.added).put("liveUrl", l.liveUrl)
                    .put("Image", l.image == null ? "" : base + "live/" + l.id + ".jpg"));
        }
        int from = Math.min(data.size(), page * size), to = Math.min(data.size(), from + size);
        return Json.ret(1).put("Data", data.subList(from, to)).put("Deleted", deleted).put("Tick", max)
                .put("IsFinish", to >= data.size() ? 1 : 0).toString();
    }
}
