// Stand-in for the app's server: member login sessions; only a member's newest logininfo counts.
package stubserver;

import java.util.HashMap;
import java.util.Map;

final class Sessions {
    private final Map<String, String> current = new HashMap<>(); // member -> logininfo
    private final Map<String, String> owners = new HashMap<>();  // logininfo -> member

    /** Opens a new session for the member; any earlier logininfo of that member stops counting. */
    synchronized String login(String member) {
        String info = Devices.random(16);
        current.put(member, info);
        owners.put(info, member);
        return info;
    }

    /** The member whose current logininfo this is, or null (unknown or replaced). */
    synchronized String member(String logininfo) {
        String member = owners.get(logininfo);
        return member != null && logininfo.equals(current.get(member)) ? member : null;
    }

    /** Admin: POST /admin/session member=... */
    String admin(Map<String, String> p) {
        String member = p.getOrDefault("member", "");
        if (member.isEmpty()) return Json.ret(0).put("Msg", "member missing").toString();
        return Json.ret(1).put("member", member).put("logininfo", login(member)).toString();
    }
}
