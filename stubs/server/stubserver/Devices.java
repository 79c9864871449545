// Stand-in for the app's server: device registration (register.php), giving each device its salt.
package stubserver;

import com.galnovio.wonderfie.util.KeyedTextCodec;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class Devices {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Map<String, String>> devices = new HashMap<>();

    /** op=token gives a fresh token; op=register checks it and answers the device's salt. */
    synchronized String register(Map<String, String> p) {
        String op = p.getOrDefault("op", "");
        if (op.equals("token")) {
            String token = random(16);
            tokens.add(token);
            return Json.ret(1).put("token", token).toString();
        }
        if (!op.equals("register")) {
            return Json.ret(0).put("Msg", "unknown op").toString();
        }
        String devCode = p.getOrDefault("devCode", "");
        String token = p.getOrDefault("token", "");
        String chk = md5Hex(devCode + "ACME,LTD." + token).substring(0, 6);
        if (devCode.isEmpty() || !tokens.remove(token) || !chk.equals(p.get("chk"))) {
            return Json.ret(0).put("Msg", "bad token or chk").toString();
        }
        Map<String, String> device = devices.computeIfAbsent(devCode, k -> new HashMap<>());
        device.putIfAbsent("salt", random(8));
        device.put("devType", p.getOrDefault("devType", ""));
        if (!p.getOrDefault("apnToken", "").isEmpty()) {
            device.put("apnToken", p.get("apnToken"));
        }
        return Json.ret(1).put("salt", device.get("salt")).toString();
    }

    /** Admin: POST /admin/device devCode=... answers what the device registered (devType, apnToken). */
    synchronized String admin(Map<String, String> p) {
        Map<String, String> device = devices.get(p.getOrDefault("devCode", ""));
        if (device == null) return Json.ret(0).put("Msg", "unknown device").toString();
        return Json.ret(1).put("devType", device.get("devType")).put("apnToken", device.getOrDefault("apnToken", ""))
                .put("hasSalt", device.containsKey("salt") ? 1 : 0).toString();
    }

    /**
     * The broker queue of each device registered for it (devType android_rabbitmq), by devCode: the
     * client ID its registration ID carries (the app's KeyedTextCodec of "clientID;app name").
     */
    synchronized Map<String, String> queues() {
        Map<String, String> queues = new HashMap<>();
        devices.forEach((devCode, d) -> {
            if ("android_rabbitmq".equals(d.get("devType")) && d.containsKey("apnToken")) {
                queues.put(devCode, KeyedTextCodec.decode(d.get("apnToken"), "YOUR_CLIENT_ID_KEY").split(";")[0]);
            }
        });
        return queues;
    }

    /** The device's salt, or null when it never registered. */
    synchronized String salt(String devCode) {
        Map<String, String> device = devices.get(devCode);
        return device == null ? null : device.get("salt");
    }

    /** The app's checksum: first 6 hex chars of md5(devCode + salt + op); false without a salt. */
    boolean checks(String devCode, String op, String chk) {
        String salt = salt(devCode);
        return salt != null && md5Hex(devCode + salt + op).substring(0, 6).equals(chk);
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String md5Hex(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
