// Stand-in for the app's server: the plugin cache (Fun=cache): inform, and each plugin's list or detail.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps an admin-set dictionary for each plugin/cacheType id, and its version rises on each
 * setDict. Rows are scoped by request fields. Every putRow bumps one shared tick, which stamps the
 * row and the id's latest inform. answer resends the dictionary when the client's _version
 * differs. Otherwise it filters rows by scope and serves the newest row for a detail cache, or a
 * page newest first for a list. For an increment cache it serves the rows and deletions after
 * _lastTick, oldest first.
 */
final class PluginCache {
    private static final class Dict {
        String columns, isDetail, isIncrement, loginRequired;
        int version;
        long expire;
    }

    private final Map<String, Dict> dicts = new HashMap<>();          // plugin/cacheType -> dict
    private final Map<String, List<Row>> rows = new HashMap<>();      // plugin/cacheType -> rows
    private final Map<String, String[]> informs = new LinkedHashMap<>(); // plugin/cacheType -> {plugin, cacheType, param, tick}
    private long tick;
    private long informTick;

    /** Admin: POST /admin/dict plugin, cacheType, columns ([[name,label,type],...]), isDetail, isIncrement, loginRequired, expire. */
    synchronized String setDict(Map<String, String> p) {
        String id = p.getOrDefault("plugin", "") + "/" + p.getOrDefault("cacheType", "");
        if (!p.getOrDefault("columns", "").trim().startsWith("[")) {
            return Json.ret(0).put("Msg", "columns must be a JSON array").toString();
        }
        Dict old = dicts.get(id), d = new Dict();
        d.columns = p.get("columns");
        d.isDetail = p.getOrDefault("isDetail", "0");
        d.isIncrement = p.getOrDefault("isIncrement", "0");
        d.loginRequired = p.getOrDefault("loginRequired", "0");
        d.expire = Row.number(p.get("expire"), 3600);
        d.version = old == null ? 1 : old.version + 1;
        dicts.put(id, d);
        return Json.ret(1).put("version", d.version).toString();
    }

    /** Admin: POST /admin/rows plugin, cacheType, key, data (JSON array in column order) or delete=1; other fields scope the row. */
    synchronized String putRow(Map<String, String> p) {
        String plugin = p.getOrDefault("plugin", ""), type = p.getOrDefault("cacheType", "");
        long key = Row.number(p.get("key"), -1);
        boolean delete = "1".equals(p.get("delete"));
        if (key < 0 || (!delete && !p.getOrDefault("data", "").trim().startsWith("["))) {
            return Json.ret(0).put("Msg", "numeric key and data (JSON array) or delete=1 needed").toString();
        }
        Row r = Row.find(rows.computeIfAbsent(plugin + "/" + type, k -> new ArrayList<>()), key,
                Row.scope(p, "plugin", "cacheType", "key", "data", "delete"));
        r.deleted = delete;
        if (!delete) r.data = p.get("data");
        r.tick = ++tick;
        informTick = tick;
        informs.put(plugin + "/" + type, new String[]{plugin, type, String.valueOf(key), String.valueOf(tick)});
        return Json.ret(1).put("Tick", r.tick).toString();
    }

    /** op=inform: the newest inform tick and the informs newer than _lastTick. */
    synchronized String inform(Map<String, String> p) {
        long last = Row.number(p.get("_lastTick"), 0);
        List<Json> data = new ArrayList<>();
        for (String[] i : informs.values()) {
            if (Long.parseLong(i[3]) > last) {
                data.add(Json.obj().put("Plugin", i[0]).put("cacheType", i[1]).put("Param", i[2]));
            }
        }
        return Json.ret(1).put("InformTick", String.valueOf(informTick)).put("Data", data).toString();
    }

    /** op=cacheType, plugin=...: RetCode 2 (new dict) when _version differs, 3 when login is needed, else 1 or 5. */
    synchronized String answer(Map<String, String> p, boolean loggedIn) {
        String id = p.getOrDefault("plugin", "") + "/" + p.getOrDefault("op", "");
        Dict d = dicts.get(id);
        if (d == null) return Json.ret(0).put("Msg", "no cache " + id).toString();
        if (!String.valueOf(d.version).equals(p.get("_version"))) {
            return base(2, d).put("Dict", Json.obj().put("columns", d.columns).put("version", String.valueOf(d.version))
                    .put("isDetail", d.isDetail).put("isIncrement", d.isIncrement)
                    .put("loginRequired", d.loginRequired)).toString();
        }
        if ("1".equals(d.loginRequired) && !loggedIn) {
            return base(3, d).put("Msg", "login required").toString();
        }
        List<Row> match = new ArrayList<>();
        long listTick = 0;
        for (Row r : rows.getOrDefault(id, new ArrayList<>())) {
            if (r.matches(p)) {
                match.add(r);
                listTick = Math.max(listTick, r.tick);
            }
        }
        long last = Row.number(p.get("_lastTick"), 0);
        boolean increment = "1".equals(d.isIncrement);
        List<Row> live = new ArrayList<>();
        for (Row r : match) {
            if (!r.deleted && (!increment || r.tick > last)) live.add(r);
        }
        live.sort(Comparator.comparingLong((Row r) -> r.tick));
        if ("1".equals(d.isDetail)) {
            Row newest = live.isEmpty() ? null : live.get(live.size() - 1);
            return base(1, d).put("Key", newest == null ? 0 : newest.key)
                    .put("Data", newest == null ? "" : newest.data).put("Tick", listTick).toString();
        }
        if (!increment && last > 0 && last >= listTick) {
            return base(5, d).toString(); // nothing changed since the client's tick
        }
        if (!increment) Collections.reverse(live); // newest first; increments go oldest first
        int size = (int) Math.max(1, Row.number(p.get("_pageSize"), 20));
        // Pages count from 0. With 45 live rows, _pageSize 20 and _page 2, from is 40 and to is
        // 45. _page 3 gives from = to = 45 and an empty page.
        int from = (int) Math.min(live.size(), Math.max(0, Row.number(p.get("_page"), 0)) * size);
        int to = Math.min(live.size(), from + size);
        List<Json> data = new ArrayList<>();
        for (Row r : live.subList(from, to)) {
            data.add(Json.obj().put("key", r.key).put("data", r.data));
        }
        Json out = base(1, d).put("Data", data).put("Tick", Math.max(listTick, last));
        if (increment) {
            out.put("IncrementFinish", to >= live.size() ? 1 : 0);
            if (to >= live.size()) {
                StringBuilder deleted = new StringBuilder();
                for (Row r : match) {
                    if (r.deleted && r.tick > last) deleted.append(deleted.length() > 0 ? "," : "").append(r.key);
                }
                out.put("Deleted", deleted.toString());
            }
        }
        return out.toString();
    }

    private Json base(int code, Dict d) {
        return Json.ret(code).put("InformTick", informTick).put("Expire", String.valueOf(d.expire));
    }
}
