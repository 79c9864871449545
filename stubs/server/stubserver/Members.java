// Stand-in for the app's server: members (Fun=mem), SMS codes (Fun=sms) and the privacy page (Fun=policy).
// Passwords are kept as salted PBKDF2 hashes; SMS codes are only stored (GET /admin/sms shows them), never sent.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Holds members in two maps, by userid and by number, and answers the mem, sms and policy calls;
 * calls that need no caller are routed first, and the rest resolve the caller through Sessions and
 * act on that member. Registering by email, by a sign-in service's <type>#<id> or by mobile goes
 * through add, which issues numbers from 1001 upward, then loggedIn, which opens a session and
 * returns logininfo with meminfo. SMS codes are random six-digit strings kept per mobile until a
 * login, registration or binding uses them, and a later ask replaces them. Passwords are checked
 * by rehashing with the stored salt and comparing with MessageDigest.isEqual. The admin and
 * cross-service methods share answer's lock.
 */
final class Members {
    static final String KICKED = Json.ret(999).put("Msg", "logged in elsewhere").toString();
    private static final String[] THIRD_PARTY = {"system", "sina", "googleplus", "qq", "twitter", "fb", "instagram", "wx"};
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Member {
        final String nbr, userid;
        String salt, hash; // null hash: no password (third-party or SMS member)
        String name = "", email = "", gender = "", birth = "", mobile = "", photo = "", publicYn = "1";
        String albumConfig = "[]", expire = "2099-12-31";
        byte[] photoBytes = new byte[0];
        int photoVersion, pwdLookups;
        double storageGb = 1;
        long tick = now();

        Member(String nbr, String userid) {
            this.nbr = nbr;
            this.userid = userid;
        }

        Json meminfo() {
            return Json.obj().put("UserNbr", nbr).put("userid", userid).put("name", name).put("photo", photo)
                    .put("email", email).put("gender", gender).put("birth", birth).put("BindMobile", mobile)
                    .put("public_yn", publicYn);
        }
    }

    private final Sessions sessions;
    private final Map<String, Member> byUserid = new LinkedHashMap<>();
    private final Map<String, Member> byNbr = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>(); // mobile -> last code asked for
    private int lastNbr = 1000;
    String base = ""; // the server's own address, for photo links

    Members(Sessions sessions) {
        this.sessions = sessions;
    }

    synchronized String answer(String fun, String op, Map<String, String> p) {
        switch (fun + "/" + op) {
            case "mem/login": return login(p);
            case "mem/register": return "1".equals(p.get("fb_yn")) ? thirdParty(p) : register(p);
            case "mem/pwdLookup": return pwdLookup(p);
            case "mem/getUserInfo": return userInfo(p);
            case "sms/getLoginCode": return smsCode(p, false);
            case "sms/getRegisterCode": return smsCode(p, true);
            case "sms/login": return smsLogin(p);
            case "sms/register": return smsRegister(p);
            case "policy/getPolicy": return policy(p);
            default: break;
        }
        // The rest act on the caller: the logininfo sent, else the device's last login.
        String nbr = sessions.caller(p);
        if (nbr == null) return KICKED;
        Member m = byNbr.get(nbr);
        if (m == null) return fail("not logged in");
        String userid = p.getOrDefault("userid", ""); // sent empty when read after the app's logout
        if (!fun.equals("mem")) return fail("unknown call Fun=" + fun + " op=" + op);
        if (!userid.isEmpty() && !userid.equals(m.userid)) return fail("userid is not the logged-in member");
        switch (op) {
            case "getStorageInfo":
                return Json.ret(1).put("StorageInfo", storage(m)).toString();
            case "update": return update(m, p);
            case "chgpasswd":
                if (m.hash == null) return fail("this member has no password");
                if (!passwordMatches(m, p.getOrDefault("oldpasswd", ""))) return fail("wrong password");
                if (p.getOrDefault("newpasswd", "").isEmpty()) return fail("new password empty");
                m.hash = hash(m.salt, p.get("newpasswd"));
                return Json.ret(1).put("meminfo", m.meminfo()).toString();
            case "signout":
                sessions.logout(m.nbr);
                return Json.ret(1).toString();
            case "bindMobile":
                String mobile = p.getOrDefault("mobile", "");
                if (!codeMatches(mobile, p.get("smscode"))) return fail("wrong sms code");
                Member other = byMobile(mobile);
                if (other != null && other != m) return fail("mobile bound to another member");
                smsCodes.remove(mobile);
                m.mobile = mobile;
                return Json.ret(1).put("meminfo", m.meminfo()).toString();
            case "setAlbumConfig":
                if (!p.getOrDefault("AlbumConfig", "").trim().startsWith("[")) return fail("AlbumConfig must be a JSON array");
                m.albumConfig = p.get("AlbumConfig");
                return Json.ret(1).toString();
            case "getAlbumConfig":
                return Json.ret(1).put("AlbumConfig", m.albumConfig).toString();
            default:
                return fail("unknown call Fun=" + fun + " op=" + op);
        }
    }

    private String login(Map<String, String> p) {
        String userid = p.getOrDefault("userid", ""), passwd = p.getOrDefault("passwd", "");
        if (userid.isEmpty() || passwd.isEmpty()) return fail("userid or password empty");
        Member m = byUserid.get(userid);
        if (m == null) return fail("unknown member");
        if (!passwordMatches(m, passwd)) return fail("wrong password");
        return loggedIn(m, p);
    }

    private String register(Map<String, String> p) {
        String userid = p.getOrDefault("userid", "").trim(), passwd = p.getOrDefault("passwd", "");
        String name = p.getOrDefault("name", "").trim();
        if (userid.isEmpty() || passwd.isEmpty() || name.isEmpty()) return fail("email, name or password empty");
        if (!userid.matches("[^@\\s#]+@[^@\\s]+\\.[^@\\s]+")) return fail("not an email address");
        if (byUserid.containsKey(userid)) return fail("already registered");
        Member m = add(userid, name);
        m.email = userid;
        m.salt = Devices.random(16);
        m.hash = hash(m.salt, passwd);
        return loggedIn(m, p);
    }

    /** fb_yn=1: a sign-in service's user "<type>#<id>", added on first sight; later calls log in again. */
    private String thirdParty(Map<String, String> p) {
        String userid = p.getOrDefault("userid", "");
        int hash = userid.indexOf('#');
        if (hash <= 0 || hash == userid.length() - 1 || !List.of(THIRD_PARTY).contains(userid.substring(0, hash))) {
            return fail("userid must be <type>#<id>");
        }
        Member m = byUserid.get(userid);
        if (m == null) {
            if (p.getOrDefault("name", "").isEmpty()) return fail("name empty");
            m = add(userid, p.get("name"));
            m.email = p.getOrDefault("email", "");
            m.gender = p.getOrDefault("gender", "");
            m.birth = p.getOrDefault("birth", "");
        }
        if (m.photo.isEmpty()) m.photo = p.getOrDefault("photoUrl", "");
        return loggedIn(m, p);
    }

    private String pwdLookup(Map<String, String> p) {
        String userid = p.getOrDefault("userid", "");
        if (userid.isEmpty()) return fail("email empty");
        Member m = byUserid.get(userid);
        if (m == null || m.hash == null) return fail("unknown member");
        m.pwdLookups++; // a real server would mail a reset link; this one only counts the asks
        return Json.ret(1).put("Msg", "reset mail noted for " + userid).toString();
    }

    private String userInfo(Map<String, String> p) {
        List<Json> rows = new ArrayList<>();
        for (String nbr : p.getOrDefault("UserNbr", "").split(",")) {
            Member m = byNbr.get(nbr.trim());
            if (m != null) {
                rows.add(Json.obj().put("UserNbr", m.nbr).put("UserName", m.name).put("UserPhoto", m.photo)
                        .put("UserVip", "").put("UserTick", m.tick));
            }
        }
        return Json.ret(1).put("Rows", rows).toString();
    }

    /** A 6-digit code for the mobile, kept until used; a register code only for a mobile no member has. */
    private String smsCode(Map<String, String> p, boolean register) {
        String mobile = p.getOrDefault("mobile", "").trim();
        if (!mobile.matches("\\+?[0-9]{5,20}")) return fail("mobile empty or not a number");
        if (register && byMobile(mobile) != null) return fail("mobile already registered");
        smsCodes.put(mobile, String.format("%06d", RANDOM.nextInt(1000000)));
        return Json.ret(1).put("Msg", "code sent").toString();
    }

    private String smsLogin(Map<String, String> p) {
        String mobile = p.getOrDefault("mobile", "").trim();
        if (!codeMatches(mobile, p.get("smscode"))) return fail("wrong sms code");
        Member m = byMobile(mobile);
        if (m == null) return fail("no member with this mobile");
        smsCodes.remove(mobile);
        return loggedIn(m, p);
    }

    private String smsRegister(Map<String, String> p) {
        String mobile = p.getOrDefault("mobile", "").trim(), name = p.getOrDefault("name", "").trim();
        if (name.isEmpty()) return fail("name empty");
        if (!codeMatches(mobile, p.get("smscode"))) return fail("wrong sms code");
        if (byMobile(mobile) != null || byUserid.containsKey(mobile)) return fail("mobile already registered");
        smsCodes.remove(mobile);
        Member m = add(mobile, name);
        m.mobile = mobile;
        return loggedIn(m, p);
    }

    private String update(Member m, Map<String, String> p) {
        boolean changed = false;
        for (String field : new String[]{"name", "public_yn", "gender", "birth"}) {
            if (!p.containsKey(field)) continue;
            String value = p.get(field).trim();
            if (value.isEmpty()) return fail(field + " empty");
            if (field.equals("name")) m.name = value;
            else if (field.equals("public_yn")) m.publicYn = value;
            else if (field.equals("gender")) m.gender = value;
            else m.birth = value;
            changed = true;
        }
        if (p.containsKey("Photo.filename")) { // the uploaded file, one char per byte (see Server.params)
            byte[] photo = p.get("Photo").getBytes(StandardCharsets.ISO_8859_1);
            if (photo.length == 0) return fail("Photo empty");
            m.photoBytes = photo;
            m.photo = base + "photo/" + m.nbr + "/" + (++m.photoVersion) + ".jpg";
            changed = true;
        }
        if (!changed) return fail("nothing to update");
        m.tick = now();
        return Json.ret(1).put("meminfo", m.meminfo()).toString();
    }

    /** GET /photo/<UserNbr>/<version>.jpg: the member's current photo, null when there is none. */
    synchronized byte[] photo(String path) {
        String[] parts = path.split("/");
        Member m = parts.length == 4 ? byNbr.get(parts[2]) : null;
        return m == null || !m.photo.endsWith("/" + parts[2] + "/" + parts[3]) ? null : m.photoBytes;
    }

    private String policy(Map<String, String> p) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Privacy policy</title></head><body>"
                + "<h1>Privacy policy</h1><p>This server keeps, while it runs, each member's account id, name, "
                + "photo, bound mobile, follows and storage orders, and a salted hash of the password.</p>"
                + "<p>Members: " + byNbr.size() + "</p></body></html>";
    }

    /** Adds to a member's storage (a paid order); false when there is no such member. */
    synchronized boolean addStorage(String nbr, double gb) {
        Member m = byNbr.get(nbr);
        if (m != null) m.storageGb += gb;
        return m != null;
    }

    synchronized boolean exists(String nbr) {
        return byNbr.containsKey(nbr);
    }

    /** The member's storage size in bytes (albums count against it). */
    synchronized long storageBytes(String nbr) {
        return (long) (byNbr.get(nbr).storageGb * 1024 * 1024 * 1024);
    }

    /** The date the member's storage runs until (yyyy-mm-dd). */
    synchronized String expire(String nbr) {
        return byNbr.get(nbr).expire;
    }

    /** Admin: GET /admin/sms?mobile=... gives the code stored for that mobile. */
    synchronized String adminSms(Map<String, String> p) {
        String code = smsCodes.get(p.getOrDefault("mobile", "").trim());
        if (code == null) return fail("no code for this mobile");
        return Json.ret(1).put("mobile", p.get("mobile").trim()).put("code", code).toString();
    }

    /** Admin: GET /admin/member?userid=... (or UserNbr=...) shows what is stored for that member; StorageGb sets its space. */
    synchronized String adminMember(Map<String, String> p) {
        Member m = p.containsKey("UserNbr") ? byNbr.get(p.get("UserNbr")) : byUserid.get(p.getOrDefault("userid", ""));
        if (m == null) return fail("unknown member");
        if (p.containsKey("StorageGb")) m.storageGb = Double.parseDouble(p.get("StorageGb"));
        return Json.ret(1).put("meminfo", m.meminfo()).put("StorageInfo", storage(m))
                .put("hasPassword", m.hash != null ? 1 : 0).put("pwdLookups", m.pwdLookups)
                .put("loggedIn", sessions.isLoggedIn(m.nbr) ? 1 : 0).toString();
    }

    private Member add(String userid, String name) {
        Member m = new Member(String.valueOf(++lastNbr), userid);
        m.name = name.trim();
        byUserid.put(userid, m);
        byNbr.put(m.nbr, m);
        return m;
    }

    private String loggedIn(Member m, Map<String, String> p) {
        String info = sessions.login(m.nbr, p.getOrDefault("devCode", ""));
        return Json.ret(1).put("logininfo", info).put("meminfo", m.meminfo()).toString();
    }

    private Member byMobile(String mobile) {
        for (Member m : byNbr.values()) {
            if (!mobile.isEmpty() && mobile.equals(m.mobile)) return m;
        }
        return null;
    }

    private boolean codeMatches(String mobile, String code) {
        return code != null && !mobile.isEmpty() && code.equals(smsCodes.get(mobile));
    }

    private static Json storage(Member m) {
        return Json.obj().put("StorageGb", m.storageGb).put("StorageUsed", String.valueOf(m.photoBytes.length))
                .put("expire", m.expire);
    }

    static String fail(String msg) {
        return Json.ret(0).put("Msg", msg).toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static boolean passwordMatches(Member m, String passwd) {
        return m.hash != null && MessageDigest.isEqual(m.hash.getBytes(StandardCharsets.US_ASCII),
                hash(m.salt, passwd).getBytes(StandardCharsets.US_ASCII));
    }

    private static String hash(String salt, String passwd) {
        try {
            PBEKeySpec spec = new PBEKeySpec(passwd.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256);
            byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return HexFormat.of().formatHex(h);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
