// Stand-in for the app's server: the version check (Fun="" op=version) against the stored release.
package stubserver;

import java.util.HashMap;
import java.util.Map;

final class Release {
    private Map<String, String> latest; // version, displayVersion, versionInfo, upgradeUrl, kind

    /** Admin: POST /admin/release version, displayVersion, versionInfo, upgradeUrl, kind (1/2/3). */
    synchronized String set(Map<String, String> p) {
        int kind = number(p.get("kind"), 1);
        if (number(p.get("version"), -1) < 0 || kind < 1 || kind > 3) {
            return Json.ret(0).put("Msg", "version and kind 1..3 needed").toString();
        }
        latest = new HashMap<>(p);
        return Json.ret(1).put("version", p.get("version")).toString();
    }

    /** RetCode 0 when the client's ver is not older than the stored release, else the release's kind. */
    synchronized String check(Map<String, String> p) {
        int ver = number(p.get("ver"), 0);
        if (latest == null || ver >= number(latest.get("version"), 0)) {
            return Json.ret(0).put("Msg", "up to date").toString();
        }
        return Json.ret(number(latest.get("kind"), 1))
                .put("version", latest.get("version"))
                .put("displayVersion", latest.getOrDefault("displayVersion", latest.get("version")))
                .put("versionInfo", latest.getOrDefault("versionInfo", ""))
                .put("upgradeUrl", latest.getOrDefault("upgradeUrl", ""))
                .toString();
    }

    static int number(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }
}
