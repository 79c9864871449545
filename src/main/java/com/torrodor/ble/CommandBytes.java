package com.torrodor.ble;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

// Command tables. The fields are looked up by name in loadCommandTables,
// so these names must stay as they are.
public class CommandBytes {

    public static final byte[] a = {};
    public static final byte[] b = {};
    public static final byte[] c = {};
    public static final byte[] d = {};
    public static final byte[] e = {};
    public static final byte[] f = {};
    public static final byte[] g = {};
    public static final byte[] h = {};
    public static final byte[] i = {};
    public static final byte[] j = {};
    public static final byte[] k = {};
    public static final byte[] l = {};
    public static final byte[] m = {};
    public static final byte[] n = {};
    public static final byte[] o = {};
    public static final byte[] p = {};
    public static final byte[] q = {};
    public static final byte[] r = {};
    public static final byte[] s = {};
    public static final byte[] t = {};
    public static final byte[] u = {};
    public static final byte[] v = {};
    public static final byte[] w = {};
    public static final byte[] x = {};
    public static final byte[] y = {};
    public static final byte[] z = {};
    public static final byte[] A = {};
    public static final byte[] B = {};
    public static final byte[] C = {};
    public static final byte[] D = {};
    public static final byte[] E = {};
    public static byte[] F = {};
    public static byte[] G = {};
    public static final byte[] H = {};
    public static final byte[] I = {};
    public static final byte[] J = {};
    public static final byte[] K = {};
    public static final byte[] L = {};
    public static final byte[] M = {};
    public static final byte[] N = {};
    public static final byte[] O = {};
    public static final byte[] P = {};
    public static final byte[] Q = {};
    public static final byte[] R = {};
    public static final byte[] S = {};
    public static final byte[] T = {};
    public static final byte[] U = {};
    public static final byte[] V = {};
    public static final byte[] W = {};
    public static final byte[] X = {};
    public static final byte[] Y = {};
    public static final byte[] Z = {};
    public static final byte[] aa = {};
    public static final byte[] ab = {};
    public static final byte[] ac = {};
    public static final byte[] ad = {};
    public static final byte[] ae = {};
    public static final byte[] af = {};
    public static final byte[] ag = {};
    public static final byte[] ah = {};
    public static final byte[] ai = {};
    public static final byte[] aj = {};
    public static final byte[] ak = {};
    public static final byte[] al = {};
    public static final byte[] am = {};
    public static final byte[] an = {};
    public static final byte[] ao = {};
    public static final byte[] ap = {};
    public static final byte[] aq = {};
    public static final byte[] ar = {};
    public static final byte[] as = {};
    public static final byte[] at = {};
    public static final byte[] au = {};
    public static final byte[] av = {};
    public static final byte[] aw = {};
    public static final byte[] ax = {};
    public static final byte[] ay = {};
    public static final byte[] az = {};
    public static final byte[] aA = {};
    public static final byte[] aB = {};
    public static final byte[] aC = {};
    public static final byte[] aD = {};
    public static final byte[] aE = {};
    public static final byte[] aF = {};
    public static final byte[] aG = {};
    public static final byte[] aH = {};
    public static final byte[] aI = {};
    public static final byte[] aJ = {};
    public static final byte[] aK = {};
    public static final byte[] aL = {};
    public static final byte[] aM = {};
    public static final byte[] aN = {};
    public static final byte[] aO = {};
    public static final byte[] aP = {};
    public static final byte[] aQ = {};
    public static final byte[] aR = {};
    public static final byte[] aS = {};
    public static final byte[] aT = {};
    public static final byte[] aU = {};
    public static final byte[] aV = {};
    public static final byte[] aW = {};
    public static final byte[] aX = {};
    public static final byte[] aY = {};
    public static final byte[] aZ = {};
    public static final byte[] ba = {};
    public static final byte[] bb = {};
    public static final byte[] bc = {};
    public static final byte[] bd = {};
    public static final byte[] be = {};
    public static final byte[] bf = {};
    public static final byte[] bg = {};
    public static final byte[] bh = {};
    public static final byte[] bi = {};
    public static final byte[] bj = {};
    public static final byte[] bk = {};
    public static final byte[] bl = {};
    public static final byte[] bm = {};
    public static final byte[] bn = {};
    public static final byte[] bo = {};
    public static final byte[] bp = {};
    public static final byte[] bq = {};
    public static final byte[] br = {};
    public static final byte[] bs = {};
    public static final byte[] bt = {};

    // Named commands, filled by loadCommandTables like the tables above.
    public static byte[] commandSlot02 = {};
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

    public static boolean startsWith (byte[] value, byte[] prefix) {
        for (int i = 0; i < prefix.length; i++) {
            if (value[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    // Each entry maps a field name to comma-separated hex bytes.
    public static void loadCommandTables(Properties commands) {
        if (commands == null) {
            return;
        }
        List<String> names = new ArrayList();
        List<byte[]> values = new ArrayList();
        for (Map.Entry<Object, Object> entry : commands.entrySet()) {
            names.add((String) entry.getKey());
            String[] chars = ((String) entry.getValue()).split(",");
            byte[] v = new byte[chars.length];
            for (int i = 0; i <chars.length; i++) {
                v[i] = (byte)Integer.parseInt(chars[i],16);
            }
            values.add(v);
        }
        try {
            Class<?> kls = Class.forName("com.torrodor.c.a.b");

            for (int i = 0; i < names.size(); i++) {
                Field f = kls.getDeclaredField(names.get(i));
                byte[] t = values.get(i);
                f.set(null, t);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

}
