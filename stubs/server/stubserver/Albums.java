// Stand-in for the app's server: albums (Fun=album). add/update take the pages asked for (img_req,
// attach_req: [{fname, fsize}]) and answer the ones still missing; upload, uploadCover and uploadAttach
// store the posted file (field Upload), served back under /album/<nbr>/<name>; stat, getMyList,
// delByNbrs, setPublicByNbrs, albumInfo, getCounter, addComment (also put into the tick list
// album/comment, scoped by AlbumNbr). The member's storage (size and expire date, from
// Members) gives 998 (space full) and 997 (space expired) on add/update.
// Likes: addLike, delLike, myLikeList (also the tick list album/like, scoped by the liker's UserNbr);
// abuse keeps the report (GET /admin/abuses lists them). A like or comment from another member is put into
// the owner's tick list album/msg (Type L or C). A complete public album is put into the owner's tick list
// album/album (scoped by UserNbr), each follower's follow/album and the plugin cache wfmember albumExp;
// memCount: a member's counts, put into the plugin cache wfmember memCount as asked.
// /admin/explore adds a category (ExpNbr, ExpName: albumExpCategory) or puts an album (ExpNbr, AlbumNbr)
// into one (albumExpByNbr, scoped by ExpNbr). Tick lists scoped by "_me" go to that member (see Server.api).
package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps every album, like and abuse report in memory, with each entry point synchronized on this
 * object, and answers the app's album calls through answer(), which resolves the caller through
 * sessions and then dispatches on op. Writes go through room() to check storage and record the
 * files asked for, then change() or the upload branch to store data, and end in publish(), which
 * decides whether the album is listed and puts or withdraws its rows in the tick lists, the
 * followers' lists and the plugin cache. One counter, tick, stamps every album and like change,
 * and myList and myLikes page through what was stamped after the caller's _lastTick.
 */
final class Albums {
    /**
     * Group 1 is the fname string body with its backslash escapes kept, group 2 the size digits,
     * quoted or bare; fname must come before fsize, so {"fname":"p1.jpg","fsize":"2048"} gives
     * p1.jpg and 2048.
     */
    private static final Pattern FILE = Pattern.compile(
            "\"fname\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*,\\s*\"fsize\"\\s*:\\s*\"?(\\d+)");

    private static final class Album {
        final String nbr, owner;
        /**
         * Creation time in seconds since the epoch, sent as added and addedTime.
         */
        final long added = System.currentTimeMillis() / 1000;
        String name = "", tag = "", config = "", tplSeq = "", layers = "";
        boolean isPublic, deleted;
        /**
         * The value of Albums.tick at this album's last change; myList compares it with _lastTick.
         */
        long tick;
        final Map<String, Long> pages = new LinkedHashMap<>();    // page name -> size asked for
        final Map<String, Long> attaches = new LinkedHashMap<>(); // attach name -> size asked for
        final Map<String, byte[]> files = new LinkedHashMap<>();  // stored: page and attach names, "cover.jpg"
        int comments;
        final Map<String, Long> likes = new LinkedHashMap<>(); // liker -> LikeSeq
        final List<String> categories = new ArrayList<>();     // ExpNbr
        /**
         * Whether the rows were last published as present; publish() uses it to send one
         * withdrawal and then stop.
         */
        boolean listed;

        Album(String nbr, String owner) {
            this.nbr = nbr;
            this.owner = owner;
        }

        /**
         * Cover.jpg is not counted, and an album with no pages asked for is never complete, even
         * when all its attachments are stored.
         */
        boolean complete() {
            for (String name : pages.keySet()) {
                if (!files.containsKey(name)) return false;
            }
            for (String name : attaches.keySet()) {
                if (!files.containsKey(name)) return false;
            }
            return !pages.isEmpty();
        }
    }

    private final Sessions sessions;
    private final Members members;
    private final TickLists tickLists;
    private final PluginCache cache;
    private final Follows follows;
    private final Map<String, Album> albums = new LinkedHashMap<>();
    /**
     * Every like ever made, in order, so LikeSeq is the index plus one; a like taken back stays
     * here marked deleted, which lets delLike and myLikes still find it.
     */
    private final List<Like> likes = new ArrayList<>();
    private final List<String> abuses = new ArrayList<>();
    /**
     * The last memCount row put per member, so unchanged counts are not put again.
     */
    private final Map<String, String> counts = new java.util.HashMap<>(); // member -> memCount row
    /**
     * Stamps start above 1000000, so the first change gets 1000001; comments and msgs number
     * CmmtSeq and MsgSeq from 1 across all albums.
     */
    private long tick = 1000000, comments, msgs;
    /**
     * Prefix of every URL built here; empty by default, which gives relative links such as
     * album/10001/cover.jpg.
     */
    String base = "";

    private static final class Like {
        final long seq, added = System.currentTimeMillis() / 1000;
        final String from, nbr;
        boolean deleted;
        long tick;

        Like(long seq, String from, String nbr) {
            this.seq = seq;
            this.from = from;
            this.nbr = nbr;
        }
    }

    Albums(Sessions sessions, Members members, TickLists tickLists, PluginCache cache, Follows follows) {
        this.sessions = sessions;
        this.members = members;
        this.tickLists = tickLists;
        this.cache = cache;
        this.follows = follows;
        // albumExp and albumExpByNbr share these eight columns, in the same order as the data list
        // publish() builds.
        String album = columns("AlbumNbr", "ShareImageUrl", "UserNbr", "UserTick", "added", "AlbumTick", "CommentCnt", "LikeCnt");
        cache.setDict(Map.of("plugin", "wfmember", "cacheType", "albumExp", "columns", album));
        cache.setDict(Map.of("plugin", "wfmember", "cacheType", "albumExpByNbr", "columns", album));
        cache.setDict(Map.of("plugin", "wfmember", "cacheType", "albumExpCategory", "columns",
                columns("ExpNbr", "ExpName", "ListUserYn", "ListLikeYn", "ListCmmtYn", "MarkYn")));
        // The column order matches the list memCount() builds; UserTick is always sent as "0".
        cache.setDict(Map.of("plugin", "wfmember", "cacheType", "memCount", "isDetail", "1", "columns",
                columns("AlbumCnt", "FollowerCnt", "FollowingCnt", "LikeCnt", "UserTick")));
    }

    /**
     * The plugin cache's wfmember/memCount detail of a member (scoped by UserNbr), counted from what is
     * stored: the listed albums, the albums liked, followers and follows; put anew when a count changed.
     */
    synchronized void memCount(String user) {
        // Only albums whose last publish listed them count, that is public, complete and not
        // deleted.
        int albumCnt = 0, likeCnt = 0;
        for (Album a : albums.values()) {
            if (a.owner.equals(user) && a.listed) albumCnt++;
        }
        for (Like l : likes) {
            if (l.from.equals(user) && !l.deleted) likeCnt++;
        }
        String data = Json.value(List.of(String.valueOf(albumCnt), String.valueOf(follows.followers(user).size()),
                String.valueOf(follows.following(user)), String.valueOf(likeCnt), "0"));
        // Map.put returns the previous row, and comparing with null is false, so a member's first
        // call always puts a row; a later call with the same counts puts nothing.
        if (!data.equals(counts.put(user, data))) {
            cache.putRow(Map.of("plugin", "wfmember", "cacheType", "memCount", "key", user, "UserNbr", user, "data", data));
        }
    }

    /** A plugin cache dict's columns: [name, label, type] each. */
    private static String columns(String... names) {
        StringBuilder c = new StringBuilder("[");
        // A comma goes before every entry but the first, since the builder is longer than "[" once
        // anything is appended.
        for (String n : names) c.append(c.length() > 1 ? "," : "").append(Json.value(List.of(n, n, "text")));
        return c.append("]").toString();
    }

    synchronized String answer(String op, Map<String, String> p) {
        String me = sessions.caller(p);
        // A call without a session is refused before any op, including the two read-only ones
        // below.
        if (me == null) return Members.KICKED;
        switch (op) {
            // These two need a session but not a member record.
            case "albumInfo": return info(p);
            case "getCounter": return counter(p);
            default: break;
        }
        if (!members.exists(me)) return Members.fail("not logged in");
        switch (op) {
            case "add": {
                // Albums are flagged deleted and never removed from the map, so the count only
                // grows and numbers stay unique: the first album is 10001, the next 10002.
                Album a = new Album(String.valueOf(10000 + albums.size() + 1), me);
                // room() runs before the album is stored, so a refused add (997 or 998) leaves
                // nothing behind.
                String full = room(me, a, p);
                if (full != null) return full;
                albums.put(a.nbr, a);
                return change(a, p);
            }
            case "update": {
                Album a = mine(me, p.get("nbr"));
                if (a == null) return Members.fail("no such album");
                // Without img_req the asked pages and attachments stay as they were, even if
                // attach_req is sent; with img_req, a missing attach_req clears the attachments
                // asked for.
                if (p.containsKey("img_req")) {
                    String full = room(me, a, p);
                    if (full != null) return full;
                }
                return change(a, p);
            }
            case "upload": case "uploadCover": case "uploadAttach": {
                Album a = mine(me, p.get("nbr"));
                if (a == null || !p.containsKey("Upload")) return Members.fail("no such album or no file");
                // a cover is kept as cover.jpg; an attachment (sent from its local copy) fills the first one missing
                String name = op.equals("uploadCover") ? "cover.jpg" : p.getOrDefault("Upload.filename", "");
                if (op.equals("uploadAttach")) {
                    // When every asked attachment is already stored, the upload's own filename
                    // stays and must itself be an asked name.
                    for (String asked : a.attaches.keySet()) {
                        if (!a.files.containsKey(asked)) {
                            name = asked;
                            break;
                        }
                    }
                }
                // A cover needs no prior request; pages and attachments must have been asked for
                // through add or update.
                if (!op.equals("uploadCover") && !a.pages.containsKey(name) && !a.attaches.containsKey(name)) {
                    return Members.fail("file not asked for: " + name);
                }
                // ISO-8859-1 turns each char below 256 into the byte of the same value, so a body
                // held as Latin-1 text comes back as its bytes; a re-upload of a name replaces the
                // stored file.
                a.files.put(name, p.get("Upload").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
                a.tick = ++tick;
                // An upload can complete the album, which lists it if it is public.
                publish(a);
                return stat(a);
            }
            case "stat": {
                Album a = mine(me, p.get("nbr"));
                return a == null ? Members.fail("no such album") : stat(a);
            }
            case "getMyList": return myList(me, p);
            case "delByNbrs":
            case "setPublicByNbrs":
                // An empty nbrs splits into one empty string that matches no album, so the call
                // changes nothing and still answers 1; unknown numbers and other members' albums
                // are skipped the same way.
                for (String nbr : p.getOrDefault("nbrs", "").split(",")) {
                    Album a = mine(me, nbr.trim());
                    if (a == null) continue;
                    if (op.equals("delByNbrs")) a.deleted = true;
                    else a.isPublic = "1".equals(p.get("public_yn"));
                    a.tick = ++tick;
                    publish(a);
                }
                return Json.ret(1).toString();
            case "addComment": {
                // Any member may comment on or like any album that is not deleted, public or not,
                // complete or not.
                Album a = albums.get(p.getOrDefault("AlbumNbr", ""));
                String text = p.getOrDefault("Comment", "").trim();
                if (a == null || a.deleted || text.isEmpty()) return Members.fail("no such album or empty comment");
                long seq = ++comments;
                a.comments++;
                String row = Json.obj().put("CmmtSeq", seq).put("Comment", text).put("added", System.currentTimeMillis() / 1000)
                        .put("UserNbr", me).put("UserTick", 0).toString();
                tickLists.put(Map.of("fun", "album", "list", "comment", "key", String.valueOf(seq), "AlbumNbr", a.nbr, "row", row));
                message(a, me, "C", text);
                // Refreshes the comment count in the albumExp row when the album is listed.
                publish(a);
                return Json.ret(1).put("CmmtSeq", seq).toString();
            }
            case "addLike": {
                Album a = albums.get(p.getOrDefault("AlbumNbr", ""));
                if (a == null || a.deleted) return Members.fail("no such album");
                // A second like from the same member changes nothing and answers the existing
                // LikeSeq; after delLike a new like gets a new seq and the old one stays deleted.
                if (!a.likes.containsKey(me)) {
                    Like l = new Like(likes.size() + 1, me, a.nbr);
                    likes.add(l);
                    a.likes.put(me, l.seq);
                    like(l, a);
                    message(a, me, "L", "");
                    publish(a);
                }
                return Json.ret(1).put("LikeSeq", a.likes.get(me)).toString();
            }
            case "delLike": {
                long seq = Row.number(p.get("LikeSeq"), 0);
                // A missing or non-numeric LikeSeq gives 0 and is refused, as is any seq past the
                // last like.
                Like l = seq > 0 && seq <= likes.size() ? likes.get((int) seq - 1) : null;
                if (l == null || l.deleted || !l.from.equals(me)) return Members.fail("no such like");
                Album a = albums.get(l.nbr);
                // Must come before like(), which reads the deleted state from the album's likes.
                a.likes.remove(me);
                like(l, a);
                publish(a);
                return Json.ret(1).toString();
            }
            case "myLikeList": return myLikes(me, p);
            case "abuse": {
                Album a = albums.get(p.getOrDefault("AlbumNbr", ""));
                if (a == null || a.deleted) return Members.fail("no such album");
                // Reports are not deduplicated; one member may report the same album again.
                abuses.add(Json.obj().put("AlbumNbr", a.nbr).put("UserNbr", me).put("Reason", p.getOrDefault("Reason", "")).toString());
                return Json.ret(1).toString();
            }
            default:
                return Members.fail("unknown call Fun=album op=" + op);
        }
    }

    /** The stored file of /album/<nbr>/<name>, or null. */
    synchronized byte[] file(String path) {
        // "/album/10001/p1.jpg" splits into "", "album", "10001", "p1.jpg", so a name holding a
        // slash is never found; a deleted album serves nothing though its files are kept.
        String[] parts = path.split("/");
        Album a = parts.length == 4 ? albums.get(parts[2]) : null;
        return a == null || a.deleted ? null : a.files.get(parts[3]);
    }

    /** Takes the pages asked for; 998 when they don't fit the member's space, 997 when it has expired. */
    private String room(String me, Album a, Map<String, String> p) {
        // Used space is the stored bytes of the member's other live albums plus every size asked
        // for now; this album's stored files don't count, since the new list replaces them.
        // Example: 3000 bytes elsewhere and pages of 1000 and 500 give 4500, checked against
        // storageBytes.
        Map<String, Long> pages = files(p.getOrDefault("img_req", "")), attaches = files(p.getOrDefault("attach_req", ""));
        long used = 0;
        for (Album other : albums.values()) {
            if (other != a && other.owner.equals(me) && !other.deleted) {
                for (byte[] f : other.files.values()) used += f.length;
            }
        }
        for (long size : pages.values()) used += size;
        for (long size : attaches.values()) used += size;
        // Expiry is checked first, so an expired member gets 997 even when also over size; the
        // expiry day itself still counts as valid, and the date must parse as yyyy-MM-dd.
        if (LocalDate.parse(members.expire(me)).isBefore(LocalDate.now())) {
            return Json.ret(997).put("Msg", "storage expired").toString();
        }
        if (used > members.storageBytes(me)) return Json.ret(998).put("Msg", "storage full").toString();
        a.pages.clear();
        a.pages.putAll(pages);
        a.attaches.clear();
        a.attaches.putAll(attaches);
        // Stored files no longer asked for are dropped, except the cover; a name asked for again
        // keeps its stored file.
        a.files.keySet().removeIf(name -> !name.equals("cover.jpg") && !pages.containsKey(name) && !attaches.containsKey(name));
        return null;
    }

    /**
     * Only the keys sent are changed; the answer lists the names still to upload, which the app
     * then sends through upload and uploadAttach.
     */
    private String change(Album a, Map<String, String> p) {
        if (p.containsKey("name")) a.name = p.get("name");
        if (p.containsKey("tag")) a.tag = p.get("tag");
        if (p.containsKey("config")) a.config = p.get("config");
        if (p.containsKey("tpl_seq")) a.tplSeq = p.get("tpl_seq");
        if (p.containsKey("layers")) a.layers = p.get("layers");
        if (p.containsKey("public_yn")) a.isPublic = "1".equals(p.get("public_yn"));
        a.tick = ++tick;
        publish(a);
        List<String> files = new ArrayList<>(), attach = new ArrayList<>();
        for (String name : a.pages.keySet()) if (!a.files.containsKey(name)) files.add(name);
        for (String name : a.attaches.keySet()) if (!a.files.containsKey(name)) attach.add(name);
        return fields(Json.ret(1), a).put("files", files).put("attach", attach).toString();
    }

    private String stat(Album a) {
        return fields(Json.ret(1), a).toString();
    }

    private Json fields(Json j, Album a) {
        return j.put("stat", a.complete() ? 1 : 0).put("nbr", a.nbr).put("name", a.name).put("tag", a.tag)
                .put("ShareLink", base + "album/" + a.nbr + "/").put("ShareImageUrl", cover(a))
                .put("tick", String.valueOf(a.tick)).put("addedTime", a.added);
    }

    private String cover(Album a) {
        // The cover falls back to the first asked page, whether or not it has been uploaded, and
        // to cover.jpg when no page is asked for.
        String first = a.pages.isEmpty() ? "cover.jpg" : a.pages.keySet().iterator().next();
        return base + "album/" + a.nbr + "/" + (a.files.containsKey("cover.jpg") ? "cover.jpg" : first);
    }

    private List<String> pageUrls(Album a) {
        List<String> urls = new ArrayList<>();
        for (String name : a.pages.keySet()) urls.add(base + "album/" + a.nbr + "/" + name);
        return urls;
    }

    /** The caller's complete albums changed after _lastTick, oldest change first, one page; Tick and Deleted as of now. */
    private String myList(String me, Map<String, String> p) {
        // Tick starts at _lastTick and also takes the stamps skipped below, so it never goes back
        // and the next call can pass it as _lastTick.
        long last = Row.number(p.get("_lastTick"), 0), max = last;
        int size = (int) Math.max(1, Row.number(p.get("_pageSize"), 20));
        int page = (int) Math.max(0, Row.number(p.get("_page"), 0));
        List<Json> data = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        for (Album a : albums.values()) {
            // Live albums still incomplete are skipped with their stamp; deleted ones are reported
            // whatever their files.
            if (!a.owner.equals(me) || (!a.deleted && !a.complete())) continue;
            max = Math.max(max, a.tick);
            if (a.tick <= last) continue;
            if (a.deleted) {
                deleted.add(a.nbr);
                continue;
            }
            Json attach = Json.obj();
            for (String name : a.attaches.keySet()) attach.put(name, base + "album/" + a.nbr + "/" + name);
            data.add(Json.obj().put("tick", String.valueOf(a.tick)).put("nbr", a.nbr).put("PageUrls", pageUrls(a))
                    .put("name", a.name).put("ShareImageUrl", cover(a)).put("config", a.config).put("layers", a.layers)
                    .put("TplSeq", Row.number(a.tplSeq, 0)).put("tag", a.tag).put("addedTime", a.added)
                    .put("ShareLink", base + "album/" + a.nbr + "/").put("PublicStat", a.isPublic ? 1 : 0)
                    .put("AttachUrls", attach));
        }
        // Only Data is paged: with 45 rows and page size 20, page 2 gives rows 40 to 44 and
        // IsFinish 1, and page 3 an empty Data; Deleted and Tick come whole with every page.
        int from = Math.min(data.size(), page * size), to = Math.min(data.size(), from + size);
        return Json.ret(1).put("Data", data.subList(from, to)).put("Deleted", deleted).put("Tick", String.valueOf(max))
                .put("IsFinish", to >= data.size() ? 1 : 0).toString();
    }

    private String info(Map<String, String> p) {
        Album a = albums.get(p.getOrDefault("AlbumNbr", ""));
        // Private albums are shown too, as long as they are complete.
        if (a == null || a.deleted || !a.complete()) return Members.fail("no such album");
        String urls = Json.value(pageUrls(a));
        return Json.ret(1).put("Data", Json.obj().put("AlbumNbr", a.nbr).put("name", a.name)
                .put("ShareLink", base + "album/" + a.nbr + "/").put("ShareImageUrl", cover(a)).put("PageUrls", urls)
                .put("UserNbr", a.owner).put("UserTick", 0).put("added", a.added).put("LikeCnt", a.likes.size())
                .put("CommentCnt", a.comments).put("AlbumTick", a.tick).put("layers", a.layers)
                .put("TplSeq", Row.number(a.tplSeq, 0))).toString();
    }

    private String counter(Map<String, String> p) {
        List<Json> rows = new ArrayList<>();
        // Unknown and deleted numbers are left out of Rows.
        for (String nbr : p.getOrDefault("nbrs", "").split(",")) {
            Album a = albums.get(nbr.trim());
            if (a != null && !a.deleted) rows.add(Json.obj().put("AlbumNbr", a.nbr).put("LikeCnt", a.likes.size()).put("CommentCnt", a.comments));
        }
        return Json.ret(1).put("Rows", rows).toString();
    }

    /** GET /admin/abuses: the reports made. */
    synchronized String abuses() {
        // The stored reports are already JSON objects, so they are joined raw into the array.
        return Json.ret(1).raw("Data", "[" + String.join(",", abuses) + "]").toString();
    }

    /** Admin: POST /admin/explore ExpNbr with ExpName (and ListUserYn, ListLikeYn, ListCmmtYn, MarkYn): a category; with AlbumNbr: the album into it. */
    synchronized String explore(Map<String, String> p) {
        // A missing ExpNbr becomes category 0.
        String exp = String.valueOf(Row.number(p.get("ExpNbr"), 0));
        if (p.containsKey("AlbumNbr")) {
            Album a = albums.get(p.get("AlbumNbr"));
            if (a == null || !a.isPublic || !a.complete()) return Members.fail("no such public album");
            // Putting the same album twice keeps one entry; publish() then adds the albumExpByNbr
            // row for each category.
            if (!a.categories.contains(exp)) a.categories.add(exp);
            publish(a);
            return Json.ret(1).toString();
        }
        // The category row, keyed by its number; the flags default to "0" when not sent.
        String data = Json.value(List.of(exp, p.getOrDefault("ExpName", ""), p.getOrDefault("ListUserYn", "0"),
                p.getOrDefault("ListLikeYn", "0"), p.getOrDefault("ListCmmtYn", "0"), p.getOrDefault("MarkYn", "0")));
        return cache.putRow(Map.of("plugin", "wfmember", "cacheType", "albumExpCategory", "key", exp, "data", data));
    }

    /** A follow made or ended: the owner's listed albums go into or out of the follower's follow/album. */
    synchronized void followed(String follower, String owner, boolean on) {
        for (Album a : albums.values()) {
            // Only listed albums; drafts and private ones never reach a follower's list.
            if (a.owner.equals(owner) && a.listed) followRow(a, follower, on);
        }
    }

    /** Puts the album into (or, when no longer public and complete, takes it out of) the lists that show it. */
    private void publish(Album a) {
        boolean listed = a.isPublic && a.complete() && !a.deleted;
        // An album neither listed now nor before sends nothing, so drafts never produce delete
        // rows; once listed, each change republishes, and withdrawal is sent once.
        if (!listed && !a.listed) return;
        a.listed = listed;
        String row = Json.obj().put("AlbumNbr", a.nbr).put("ShareImageUrl", cover(a)).put("AlbumTick", a.tick)
                .put("added", a.added).put("UserNbr", a.owner).put("UserTick", 0).toString();
        tickLists.put(Map.of("fun", "album", "list", "album", "key", a.nbr, "UserNbr", a.owner,
                listed ? "row" : "delete", listed ? row : "1"));
        for (String follower : follows.followers(a.owner)) followRow(a, follower, listed);
        String data = Json.value(List.of(a.nbr, cover(a), a.owner, "0", String.valueOf(a.added), String.valueOf(a.tick),
                String.valueOf(a.comments), String.valueOf(a.likes.size())));
        // A mutable copy, because the category loop below rewrites cacheType and ExpNbr on the
        // same map, carrying its data or delete entry into each albumExpByNbr put.
        Map<String, String> put = new java.util.HashMap<>(Map.of("plugin", "wfmember", "cacheType", "albumExp", "key", a.nbr));
        put.put(listed ? "data" : "delete", listed ? data : "1");
        cache.putRow(put);
        // Categories are never removed from an album, so a withdrawn album gets a delete row in
        // each one it was put into.
        for (String exp : a.categories) {
            put.put("cacheType", "albumExpByNbr");
            put.put("ExpNbr", exp);
            cache.putRow(put);
        }
    }

    private void followRow(Album a, String follower, boolean on) {
        String row = Json.obj().put("AlbumNbr", a.nbr).put("ShareImageUrl", cover(a)).put("AlbumTick", a.tick)
                .put("added", a.added).put("UserNbr", a.owner).toString();
        // Scoped by _me, so the row goes to the follower's own list.
        tickLists.put(Map.of("fun", "follow", "list", "album", "key", a.nbr, "_me", follower, on ? "row" : "delete", on ? row : "1"));
    }

    /** A like (made or taken back) into the liker's tick list album/like. */
    private void like(Like l, Album a) {
        // The deleted state comes from whether the liker is still in the album's likes, so callers
        // change a.likes first; each call gets a new stamp so myLikes reports the change.
        l.deleted = !a.likes.containsKey(l.from);
        l.tick = ++tick;
        String row = Json.obj().put("LikeSeq", l.seq).put("AlbumNbr", a.nbr).put("ShareImageUrl", cover(a))
                .put("AlbumTick", a.tick).put("added", l.added).put("UserNbr", a.owner).put("UserTick", 0).toString();
        tickLists.put(Map.of("fun", "album", "list", "like", "key", String.valueOf(l.seq), "UserNbr", l.from,
                l.deleted ? "delete" : "row", l.deleted ? "1" : row));
    }

    /** Another member's like (L) or comment (C) into the owner's tick list album/msg. */
    private void message(Album a, String from, String type, String text) {
        // A member's own like or comment sends no message.
        if (from.equals(a.owner)) return;
        long seq = ++msgs;
        String row = Json.obj().put("MsgSeq", seq).put("Type", type).put("AlbumNbr", a.nbr).put("Msg", text)
                .put("added", System.currentTimeMillis() / 1000).put("UserNbr", from).put("UserTick", 0).toString();
        tickLists.put(Map.of("fun", "album", "list", "msg", "key", String.valueOf(seq), "_me", a.owner, "row", row));
    }

    /** The caller's likes changed after _lastTick, oldest change first, one page; Deleted are the albums no longer liked. */
    private String myLikes(String me, Map<String, String> p) {
        // Paging, Tick and Deleted work as in myList.
        long last = Row.number(p.get("_lastTick"), 0), max = last;
        int size = (int) Math.max(1, Row.number(p.get("_pageSize"), 20));
        int page = (int) Math.max(0, Row.number(p.get("_page"), 0));
        List<Json> data = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        for (Like l : likes) {
            if (!l.from.equals(me)) continue;
            max = Math.max(max, l.tick);
            if (l.tick <= last) continue;
            Album a = albums.get(l.nbr);
            // A live like of a deleted album is reported in Deleted too; albums are never removed
            // from the map, so a is found.
            if (l.deleted || a.deleted) {
                deleted.add(l.nbr);
                continue;
            }
            data.add(Json.obj().put("LikeSeq", l.seq).put("AlbumNbr", a.nbr).put("ShareImageUrl", cover(a))
                    .put("AlbumTick", a.tick).put("added", l.added).put("UserNbr", a.owner).put("UserTick", 0));
        }
        int from = Math.min(data.size(), page * size), to = Math.min(data.size(), from + size);
        return Json.ret(1).put("Data", data.subList(from, to)).put("Deleted", deleted).put("Tick", String.valueOf(max))
                .put("IsFinish", to >= data.size() ? 1 : 0).toString();
    }

    private Album mine(String me, String nbr) {
        Album a = albums.get(nbr == null ? "" : nbr.trim());
        // A null number becomes the empty string, which no album number matches.
        return a != null && !a.deleted && a.owner.equals(me) ? a : null;
    }

    /** The [{fname, fsize}] list the app sends, in order. */
    private static Map<String, Long> files(String json) {
        Map<String, Long> out = new LinkedHashMap<>();
        Matcher m = FILE.matcher(json);
        while (m.find()) out.put(m.group(1).replace("\\/", "/"), Long.parseLong(m.group(2)));
        return out;
    }
}
