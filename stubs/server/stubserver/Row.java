// Stand-in for the app's server: one stored row of a list, with the request fields it belongs to.
package stubserver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Row {
    final long key;
    final Map<String, String> scope; // e.g. UserNbr=5: served only to requests carrying it
    String data;
    long tick;
    boolean deleted;

    private Row(long key, Map<String, String> scope) {
        this.key = key;
        this.scope = scope;
    }

    boolean matches(Map<String, String> request) {
        for (Map.Entry<String, String> e : scope.entrySet()) {
            if (!e.getValue().equals(request.get(e.getKey()))) return false;
        }
        return true;
    }

    /** The admin call's fields other than its own ones form the row's scope. */
    static Map<String, String> scope(Map<String, String> admin, String... own) {
        Map<String, String> scope = new HashMap<>(admin);
        scope.keySet().removeAll(Arrays.asList(own));
        return scope;
    }

    /** The row with this key and scope, added when missing. */
    static Row find(List<Row> rows, long key, Map<String, String> scope) {
        for (Row r : rows) {
            if (r.key == key && r.scope.equals(scope)) return r;
        }
        Row r = new Row(key, scope);
        rows.add(r);
        return r;
    }

    static long number(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return def;
        }
    }
}
