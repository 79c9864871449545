// Stand-in for the app's server: app log events (log.php) and bug reports (bugreport.php).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Reports {
    private static final String[] LOG_FIELDS = {"dev", "os", "osv", "brand", "model", "conn", "seq",
            "appv", "sdkv", "lang", "cg", "op", "nbr", "ref"};
    private final List<Map<String, String>> logs = new ArrayList<>();
    private final List<Map<String, String>> bugs = new ArrayList<>();

    /** Stores the event when its chk matches the device's salt; null (refused) otherwise. */
    synchronized String log(Map<String, String> p, Devices devices) {
        if (!devices.checks(p.getOrDefault("dev", ""), p.getOrDefault("op", ""), p.get("chk"))) {
            return null;
        }
        Map<String, String> event = new LinkedHashMap<>();
        for (String f : LOG_FIELDS) event.put(f, p.getOrDefault(f, ""));
        event.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        logs.add(event);
        return Json.ret(1).put("Seq", logs.size()).toString();
    }

    synchronized String bug(Map<String, String> p) {
        Map<String, String> report = new LinkedHashMap<>();
        for (String f : new String[]{"appname", "msg", "Type"}) report.put(f, p.getOrDefault(f, ""));
        report.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        bugs.add(report);
        return Json.ret(1).put("Seq", bugs.size()).toString();
    }

    /** Admin: GET /admin/logs and GET /admin/bugreports list what was stored, oldest first. */
    synchronized String list(boolean bugReports) {
        List<Json> rows = new ArrayList<>();
        for (Map<String, String> m : bugReports ? bugs : logs) {
            Json row = Json.obj();
            m.forEach(row::put);
            rows.add(row);
        }
        return Json.ret(1).put("Count", rows.size()).put("Rows", rows).toString();
    }
}
