// Stand-in for the app's server: member login sessions; only a member's newest logininfo counts.
package stubserver;

import java.util.HashMap;
import java.util.Map;

final class Sessions {
    private final Map<String, String> current = new HashMap<>(); // member -> logininfo
    private final Map<String, String> owners = new HashMap<>();  // logininfo -> member
    private final Map<String, String> devices = new HashMap<>(); // devCode -> logininfo it got last

    /** Opens a new session for the member; any earlier logininfo of that member stops counting. */
    synchronized String login(String member) {
        String info = Devices.random(16);
        current.put(member, info);
        owners.put(info, member);
        return info;
    }

    /** A login from an app: as above, and the device keeps the logininfo for calls that send none. */
    synchronized String login(String member, String devCode) {
        String info = login(member);
        if (!devCode.isEmpty()) devices.put(devCode, info);
        return info;
    }

    /** Ends the member's session: its logininfo stops counting and its devices are logged out. */
    synchronized void logout(String member) {
        String info = current.remove(member);
        devices.values().removeIf(i -> i.equals(info));
    }

    synchronized boolean isLoggedIn(String member) {
        return current.containsKey(member);
    }

    /** The member a call is for: by the logininfo sent, else by the device's last login; "" when none, null when replaced. */
    synchronized String caller(Map<String, String> p) {
        String info = p.getOrDefault("logininfo", "");
        if (info.isEmpty()) info = devices.getOrDefault(p.getOrDefault("devCode", ""), "");
        return info.isEmpty() ? "" : member(info);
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
