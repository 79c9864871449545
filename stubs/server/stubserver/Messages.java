// Stand-in for the app's server: push messages (api.php Fun=msg op=msglist), each read once per tick.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Messages {
    private static final String[] FIELDS = {"T", "alert", "category", "R", "ST"};
    private final Sessions sessions;
    private final List<Map<String, String>> messages = new ArrayList<>();

    Messages(Sessions sessions) {
        this.sessions = sessions;
    }

    /** Admin: POST /admin/push T, alert, category, R, ST and member (a UserNbr; empty = every member). */
    synchronized String push(Map<String, String> p) {
        if (p.getOrDefault("T", "").isEmpty()) return Json.ret(0).put("Msg", "T missing").toString();
        Map<String, String> m = new LinkedHashMap<>();
        for (String f : FIELDS) m.put(f, p.getOrDefault(f, ""));
        m.put("member", p.getOrDefault("member", ""));
        messages.add(m);
        return Json.ret(1).put("tick", messages.size()).toString();
    }

    /** msglist: the caller's messages (and those for every member) after the tick sent, oldest first, and the new tick. */
    synchronized String answer(String op, Map<String, String> p) {
        if (!op.equals("msglist")) return Json.ret(0).put("Msg", "unknown call Fun=msg op=" + op).toString();
        String member = sessions.caller(p);
        long tick = Row.number(p.get("tick"), 0);
        List<Json> content = new ArrayList<>();
        for (int i = (int) Math.max(0, tick); i < messages.size(); i++) {
            Map<String, String> m = messages.get(i);
            if (!m.get("member").isEmpty() && !m.get("member").equals(member)) continue;
            Json row = Json.obj();
            for (String f : FIELDS) row.put(f, m.get(f));
            content.add(row);
        }
        return Json.ret(1).put("Content", content).put("tick", String.valueOf(messages.size())).toString();
    }
}
