/*
 * Holds byte-array command tables as public static fields, each a zero-length array until
 * loadCommandTables fills it from a Properties object. That method first parses every entry's
 * comma-separated hex list into bytes. It then uses reflection to store each array in the static
 * field whose name equals the entry's key, logging and skipping keys that match no field. Other
 * code reads the fields directly, such as commandSlot51 and commandSlot17, so their contents
 * depend on loading having run first. startsWith tests a received array against one of these
 * tables as a prefix.
 */
package com.torrodor.ble;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

// Command tables. The fields are looked up by name in loadCommandTables,
// so these names must stay as they are.
public class CommandBytes {

    /**
     * Each table is replaced only when an entry has exactly this field name; without one it stays
     * empty, and startsWith with an empty prefix returns true for any value.
     */
    public static byte[] a = {};
    public static byte[] b = {};
    public static byte[] c = {};
    public static byte[] d = {};
    public static byte[] e = {};
    public static byte[] f = {};
    public static byte[] g = {};
    public static byte[] h = {};
    public static byte[] i = {};
    public static byte[] j = {};
    public static byte[] k = {};
    public static byte[] l = {};
    public static byte[] m = {};
    public static byte[] n = {};
    public static byte[] o = {};
    public static byte[] p = {};
    public static byte[] q = {};
    public static byte[] r = {};
    public static byte[] s = {};
    public static byte[] t = {};
    public static byte[] u = {};
    public static byte[] v = {};
    public static byte[] w = {};
    public static byte[] x = {};
    public static byte[] y = {};
    public static byte[] z = {};
    public static byte[] A = {};
    public static byte[] B = {};
    public static byte[] C = {};
    public static byte[] D = {};
    public static byte[] E = {};
    public static byte[] F = {};
    public static byte[] G = {};
    public static byte[] H = {};
    public static byte[] I = {};
    public static byte[] J = {};
    public static byte[] K = {};
    public static byte[] L = {};
    public static byte[] M = {};
    public static byte[] N = {};
    public static byte[] O = {};
    public static byte[] P = {};
    public static byte[] Q = {};
    public static byte[] R = {};
    public static byte[] S = {};
    public static byte[] T = {};
    public static byte[] U = {};
    public static byte[] V = {};
    public static byte[] W = {};
    public static byte[] X = {};
    public static byte[] Y = {};
    public static byte[] Z = {};
    public static byte[] aa = {};
    public static byte[] ab = {};
    public static byte[] ac = {};
    public static byte[] ad = {};
    public static byte[] ae = {};
    public static byte[] af = {};
    public static byte[] ag = {};
    public static byte[] ah = {};
    public static byte[] ai = {};
    public static byte[] aj = {};
    public static byte[] ak = {};
    public static byte[] al = {};
    public static byte[] am = {};
    public static byte[] an = {};
    public static byte[] ao = {};
    public static byte[] ap = {};
    public static byte[] aq = {};
    public static byte[] ar = {};
    public static byte[] as = {};
    public static byte[] at = {};
    public static byte[] au = {};
    public static byte[] av = {};
    public static byte[] aw = {};
    public static byte[] ax = {};
    public static byte[] ay = {};
    public static byte[] az = {};
    public static byte[] aA = {};
    public static byte[] aB = {};
    public static byte[] aC = {};
    public static byte[] aD = {};
    public static byte[] aE = {};
    public static byte[] aF = {};
    public static byte[] aG = {};
    public static byte[] aH = {};
    public static byte[] aI = {};
    public static byte[] aJ = {};
    public static byte[] aK = {};
    public static byte[] aL = {};
    public static byte[] aM = {};
    public static byte[] aN = {};
    public static byte[] aO = {};
    public static byte[] aP = {};
    public static byte[] aQ = {};
    public static byte[] aR = {};
    public static byte[] aS = {};
    public static byte[] aT = {};
    public static byte[] aU = {};
    public static byte[] aV = {};
    public static byte[] aW = {};
    public static byte[] aX = {};
    public static byte[] aY = {};
    public static byte[] aZ = {};
    public static byte[] ba = {};
    public static byte[] bb = {};
    public static byte[] bc = {};
    public static byte[] bd = {};
    public static byte[] be = {};
    public static byte[] bf = {};
    public static byte[] bg = {};
    public static byte[] bh = {};
    public static byte[] bi = {};
    public static byte[] bj = {};
    public static byte[] bk = {};
    public static byte[] bl = {};
    public static byte[] bm = {};
    public static byte[] bn = {};
    public static byte[] bo = {};
    public static byte[] bp = {};
    public static byte[] bq = {};
    public static byte[] br = {};
    public static byte[] bs = {};
    public static byte[] bt = {};

    // Named commands, filled by loadCommandTables like the tables above.
    public static byte[] commandSlot02 = {};
    /**
     * The numbered names skip numbers, so an entry for an undeclared name such as commandSlot03 is
     * logged as unknown and not stored.
     */
    public static byte[] commandSlot04 = {};
    public static byte[] commandSlot05 = {};
    public static byte[] commandSlot06 = {};
    public static byte[] commandSlot07 = {};
    public static byte[] commandSlot09 = {};
    public static byte[] commandSlot10 = {};
    public static byte[] commandSlot11 = {};
    public static byte[] commandSlot12 = {};
    public static byte[] commandSlot13 = {};
    public static byte[] commandSlot14 = {};
    public static byte[] commandSlot15 = {};
    public static byte[] commandSlot16 = {};
    public static byte[] commandSlot17 = {};
    public static byte[] commandSlot18 = {};
    public static byte[] commandSlot19 = {};
    public static byte[] commandSlot20 = {};
    public static byte[] commandSlot21 = {};
    public static byte[] commandSlot22 = {};
    public static byte[] commandSlot23 = {};
    public static byte[] commandSlot24 = {};
    public static byte[] commandSlot25 = {};
    public static byte[] commandSlot26 = {};
    public static byte[] commandSlot28 = {};
    public static byte[] commandSlot32 = {};
    public static byte[] commandSlot34 = {};
    public static byte[] commandSlot36 = {};
    public static byte[] commandSlot37 = {};
    public static byte[] commandSlot38 = {};
    public static byte[] commandSlot39 = {};
    public static byte[] commandSlot40 = {};
    public static byte[] commandSlot43 = {};
    public static byte[] commandSlot45 = {};
    public static byte[] commandSlot46 = {};
    public static byte[] commandSlot47 = {};
    public static byte[] commandSlot48 = {};
    public static byte[] commandSlot51 = {};
    public static byte[] commandSlot52 = {};
    public static byte[] commandSlot53 = {};
    public static byte[] commandSlot54 = {};
    public static byte[] commandSlot55 = {};
    public static byte[] commandSlot56 = {};
    public static byte[] commandSlot57 = {};
    public static byte[] commandSlot58 = {};
    public static byte[] commandSlot59 = {};
    public static byte[] commandSlot60 = {};
    public static byte[] commandSlot61 = {};
    public static byte[] commandSlot62 = {};
    public static byte[] commandSlot63 = {};
    public static byte[] commandSlot64 = {};
    public static byte[] commandSlot65 = {};
    public static byte[] commandSlot66 = {};
    public static byte[] commandSlot67 = {};
    public static byte[] commandSlot68 = {};
    public static byte[] commandSlot69 = {};
    public static byte[] commandSlot70 = {};
    public static byte[] commandSlot71 = {};
    public static byte[] commandSlot72 = {};
    public static byte[] commandSlot73 = {};
    public static byte[] commandSlot76 = {};
    public static byte[] commandSlot77 = {};
    public static byte[] commandSlot78 = {};
    public static byte[] commandSlot79 = {};
    public static byte[] commandSlot80 = {};
    public static byte[] commandSlot81 = {};
    public static byte[] commandSlot83 = {};
    public static byte[] commandSlot85 = {};
    public static byte[] commandSlot87 = {};
    public static byte[] commandSlot88 = {};
    public static byte[] commandSlot98 = {};
    public static byte[] commandSlot99 = {};
    public static byte[] commandSlot100 = {};
    public static byte[] commandSlot104 = {};
    public static byte[] commandSlot108 = {};
    public static byte[] commandSlot109 = {};
    public static byte[] PANORAMA_ENTER = {};
    public static byte[] PANORAMA_EXIT = {};
    public static byte[] PANORAMA_HORIZONTAL = {};
    public static byte[] PANORAMA_START = {};
    public static byte[] PANORAMA_VERTICAL = {};
    public static byte[] SHUTTER = {};
    public static byte[] commandSlot1B = {};
    public static byte[] commandSlot1D = {};
    public static byte[] commandSlotOpen = {};
    public static byte[] dockConnectAck = {};
    public static byte[] dockStatusPrefix = {};
    public static byte[] remoteConnectAck = {};

    /**
     * Null for either argument throws. A value shorter than the prefix is rejected before any byte
     * is compared. For example, value {1, 2, 3} with prefix {1, 2} returns true, while value {1}
     * with the same prefix returns false.
     */
    public static boolean startsWith (byte[] value, byte[] prefix) {
        if (value.length < prefix.length) {
            return false;
        }
        // Only the first prefix.length bytes of value are compared; any bytes after them are
        // ignored.
        for (int i = 0; i < prefix.length; i++) {
            if (value[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scanning the declared fields by name lets an unknown key be logged and skipped. Calling
     * getDeclaredField alone would throw NoSuchFieldException, and the catch below would then end
     * the whole loop.
     */
    private static boolean hasField(Class<?> kls, String name) {
        for (Field field : kls.getDeclaredFields()) {
            if (field.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    // Each entry maps a field name to comma-separated hex bytes.
    public static void loadCommandTables(Properties commands) {
        // A null Properties leaves every table as it was.
        if (commands == null) {
            return;
        }
        // Every entry is parsed before any field is set. A bad hex token therefore throws an
        // uncaught NumberFormatException out of this method while no field has been changed yet.
        List<String> names = new ArrayList();
        List<byte[]> values = new ArrayList();
        // Keys and values are cast to String, and a non-String entry throws ClassCastException.
        // Iteration order is not defined, but each key is unique, so the order of assignment does
        // not change the result.
        for (Map.Entry<Object, Object> entry : commands.entrySet()) {
            names.add((String) entry.getKey());
            // Tokens are not trimmed, so "1A, 2B" fails on the token " 2B".
            String[] chars = ((String) entry.getValue()).split(",");
            byte[] v = new byte[chars.length];
            for (int i = 0; i <chars.length; i++) {
                // Each token is parsed as a base-16 int, then narrowed to its low 8 bits. "7f"
                // gives 127, "ff" gives 255 which becomes -1, and "1ff" also becomes -1.
                v[i] = (byte)Integer.parseInt(chars[i],16);
            }
            values.add(v);
        }
        try {
            // This resolves this same class by name, so the lookup below sees the declared fields.
            Class<?> kls = Class.forName(CommandBytes.class.getName());

            for (int i = 0; i < names.size(); i++) {
                if (!hasField(kls, names.get(i))) {
                    System.err.println("Unknown command table: " + names.get(i));
                    continue;
                }
                // The field is known to exist here, and its old table is replaced by the freshly
                // parsed array.
                Field f = kls.getDeclaredField(names.get(i));
                byte[] t = values.get(i);
                // The fields are static, so null is passed as the target instance.
                f.set(null, t);
            }
        } catch (ClassNotFoundException e) {
            // Any exception caught here ends the loop, so entries not yet reached stay unassigned.
            // The stack trace is printed and the method returns normally.
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

}
