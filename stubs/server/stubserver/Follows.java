// Stand-in for the app's server: follows (Fun=follow): addFollow, delFollow, myFollowList; each change is
// also put into the tick lists follow/following (scoped by the follower's UserNbr) and follow/follower
// (scoped by the followed member's UserNbr), which TickLists serves as <name>NewList / <name>OldList.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Follows {
    private static final class Follow {
        final long seq, added;
        final String from, to;
        boolean deleted;
        long tick;

        Follow(long seq, String from, String to) {
            this.seq = seq;
            this.from = from;
            this.to = to;
            this.added = System.currentTimeMillis() / 1000;
        }
    }

    private final Sessions sessions;
    private final Members members;
    private final TickLists tickLists;
    private final List<Follow> follows = new ArrayList<>();
    private long tick;
    Albums albums; // told of each follow change (the follower's follow/album list)

    Follows(Sessions sessions, Members members, TickLists tickLists) {
        this.sessions = sessions;
        this.members = members;
        this.tickLists = tickLists;
    }

    synchronized String answer(String op, Map<String, String> p) {
        String me = sessions.caller(p);
        if (me == null) return Members.KICKED;
        if (!members.exists(me)) return Members.fail("not logged in");
        switch (op) {
            case "addFollow": {
                String to = p.getOrDefault("UserNbr", "").trim();
                if (!members.exists(to) || to.equals(me)) return Members.fail("no such member to follow");
                Follow f = find(me, to);
                if (f == null) {
                    f = new Follow(follows.size() + 1, me, to);
                    follows.add(f);
                    change(f);
                }
                return Json.ret(1).put("FollowSeq", f.seq).toString();
            }
            case "delFollow": {
                long seq = Row.number(p.get("FollowSeq"), 0);
                Follow f = seq > 0 && seq <= follows.size() ? follows.get((int) seq - 1) : null;
                if (f == null || f.deleted || !f.from.equals(me)) return Members.fail("no such follow");
                f.deleted = true;
                change(f);
                return Json.ret(1).put("FollowSeq", f.seq).toString();
            }
            case "myFollowList":
                return myList(me, p);
            default:
                return Members.fail("unknown call Fun=follow op=" + op);
        }
    }

    /** The caller's follows changed after _lastTick, oldest change first, one page; Tick and Deleted as of now. */
    private String myList(String me, Map<String, String> p) {
        long last = Row.number(p.get("_lastTick"), 0), max = last;
        int size = (int) Math.max(1, Row.number(p.get("_pageSize"), 100));
        int page = (int) Math.max(0, Row.number(p.get("_page"), 0));
        List<Json> data = new ArrayList<>();
        List<Long> deleted = new ArrayList<>();
        for (Follow f : follows) {
            if (!f.from.equals(me)) continue;
            max = Math.max(max, f.tick);
            if (f.tick <= last) continue;
            if (f.deleted) deleted.add(f.seq);
            else data.add(Json.obj().put("FollowSeq", f.seq).put("UserNbr", f.to).put("added", f.added));
        }
        int from = Math.min(data.size(), page * size), to = Math.min(data.size(), from + size);
        return Json.ret(1).put("Data", data.subList(from, to)).put("Deleted", deleted).put("Tick", max)
                .put("IsFinish", to >= data.size() ? 1 : 0).toString();
    }

    private Follow find(String from, String to) {
        for (Follow f : follows) {
            if (!f.deleted && f.from.equals(from) && f.to.equals(to)) return f;
        }
        return null;
    }

    /** The members following this one. */
    List<String> followers(String member) {
        List<String> out = new ArrayList<>();
        for (Follow f : follows) {
            if (!f.deleted && f.to.equals(member)) out.add(f.from);
        }
        return out;
    }

    /** How many members this one follows. */
    int following(String member) {
        int count = 0;
        for (Follow f : follows) {
            if (!f.deleted && f.from.equals(member)) count++;
        }
        return count;
    }

    /** Stamps the change and puts it into both members' tick lists. */
    private void change(Follow f) {
        f.tick = ++tick;
        albums.followed(f.from, f.to, !f.deleted);
        list("following", f.from, f, f.to);
        list("follower", f.to, f, f.from);
    }

    private void list(String name, String owner, Follow f, String other) {
        String row = Json.obj().put("FollowSeq", f.seq).put("UserNbr", other).put("added", f.added).toString();
        tickLists.put(Map.of("fun", "follow", "list", name, "key", String.valueOf(f.seq), "UserNbr", owner,
                f.deleted ? "delete" : "row", f.deleted ? "1" : row));
    }
}
