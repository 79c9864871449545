// Stand-in for the app's server: the tick-synced lists (op=<name>NewList / <name>OldList with Tick).
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TickLists {
    static final int PAGE = 20;
    private final Map<String, List<Row>> lists = new HashMap<>(); // fun/name -> rows
    private long tick;

    static boolean handles(String op) {
        return op.endsWith("NewList") || op.endsWith("OldList");
    }

    /** Admin: POST /admin/ticklist fun, list, key, row (JSON object) or delete=1; other fields scope the row. */
    synchronized String put(Map<String, String> p) {
        long key = Row.number(p.get("key"), -1);
        boolean delete = "1".equals(p.get("delete"));
        if (key < 0 || (!delete && !p.getOrDefault("row", "").trim().startsWith("{"))) {
            return Json.ret(0).put("Msg", "numeric key and row (JSON object) or delete=1 needed").toString();
        }
        String id = p.getOrDefault("fun", "") + "/" + p.getOrDefault("list", "");
        Row r = Row.find(lists.computeIfAbsent(id, k -> new ArrayList<>()), key,
                Row.scope(p, "fun", "list", "key", "row", "delete"));
        r.deleted = delete;
        if (!delete) r.data = p.get("row");
        r.tick = ++tick;
        return Json.ret(1).put("Tick", r.tick).toString();
    }

    /**
     * NewList: rows newer than Tick, newest first, one page; IsNext=1 when more newer rows remain
     * (a gap), TickMin only on a first sync or a gap, Deleted only on a full catch-up.
     * OldList: rows older than Tick, newest first, one page; IsNext=1 when older rows remain.
     */
    synchronized String answer(String fun, String op, Map<String, String> p) {
        boolean newer = op.endsWith("NewList");
        String id = fun + "/" + op.substring(0, op.length() - "NewList".length());
        long t = Row.number(p.get("Tick"), 0), max = t;
        List<Row> live = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        for (Row r : lists.getOrDefault(id, new ArrayList<>())) {
            if (!r.matches(p)) continue;
            max = Math.max(max, r.tick);
            if (r.deleted) {
                if (r.tick > t) deleted.add(String.valueOf(r.key));
            } else if (newer ? r.tick > t : r.tick < t) {
                live.add(r);
            }
        }
        live.sort((a, b) -> Long.compare(b.tick, a.tick));
        boolean isNext = live.size() > PAGE;
        List<Row> page = live.subList(0, Math.min(PAGE, live.size()));
        StringBuilder rows = new StringBuilder("[");
        for (Row r : page) rows.append(rows.length() > 1 ? "," : "").append(r.data);
        Json out = Json.ret(1).raw("Rows", rows + "]").put("IsNext", isNext ? 1 : 0);
        if (newer) out.put("TickMax", max);
        if (!page.isEmpty() && (!newer || t == 0 || isNext)) out.put("TickMin", page.get(page.size() - 1).tick);
        if (newer && !isNext) out.put("Deleted", deleted);
        return out.toString();
    }
}
