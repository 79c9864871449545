// Stand-in for the app's server: the template downloads (scene pictures, magazine pages, fonts,
// star portraits) under /tpl/, and the sample template lists that name them.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

final class Templates {
    /** Where the app's own asset fonts are, seen from the project directory the tests run in. */
    static File fontDir = new File("src/main/assets/fonts");

    /** The photo slots of the sample templates (left, top, width, height on the 640x960 page). */
    private static final int[] SCENE_SLOT = {0, 0, 640, 960}, MAG_SLOT = {40, 120, 560, 720};

    /**
     * GET /tpl/<name>.png: a 64x96 picture in a colour computed from the name (a "-s" name, a
     * thumbnail, is 40x60; a "-front" name, drawn above the photo, is a frame: transparent over
     * its template's photo slot, within a 2 px border); /tpl/<name>.ttf: the app's asset font of
     * that name. Else null.
     */
    static byte[] file(String path) throws IOException {
        String name = path.substring("/tpl/".length());
        if (name.contains("/") || name.contains("..")) return null;
        if (name.endsWith(".ttf")) {
            File font = new File(fontDir, name);
            return font.isFile() ? Files.readAllBytes(font.toPath()) : null;
        }
        if (!name.endsWith(".png")) return null;
        boolean thumb = name.endsWith("-s.png");
        int[] slot = !name.endsWith("-front.png") ? null : name.startsWith("mag") ? MAG_SLOT : SCENE_SLOT;
        return png(thumb ? 40 : 64, thumb ? 60 : 96, 0x404040 | (name.hashCode() & 0xbfbfbf), slot);
    }

    /**
     * Admin: POST /admin/templates: stores the sample lists in the plugin cache (wftpl sceneList,
     * magList, magDetail; wonderfie fontList), each naming its files under base + "tpl/".
     */
    static String seed(PluginCache cache, String base) {
        String tpl = base + "tpl/";
        dict(cache, "wftpl", "sceneList", "SceneSeq", "CategorySeq", "name", "desc", "price", "img", "img_bg",
                "img_front", "added", "fsize", "CoverYn", "position");
        for (int seq = 1; seq <= 3; seq++) {
            row(cache, "wftpl", "sceneList", seq, null, String.valueOf(seq), "1", "Scene " + seq, "", "0",
                    tpl + "scene" + seq + "-s.png", tpl + "scene" + seq + "-bg.png", tpl + "scene" + seq + "-front.png",
                    "2024-01-0" + seq, "2048", "0", position(SCENE_SLOT));
        }
        dict(cache, "wftpl", "magList", "MagSeq", "CategorySeq", "name", "price", "imgCover", "byIndex", "DetailTick");
        dict(cache, "wftpl", "magDetail", "CategorySeq", "name", "price", "DetailTick", "detail", "DefaultTitles",
                "ShareMsgs", "fsize", "FixYn", "Rows");
        for (int seq = 11; seq <= 12; seq++) {
            row(cache, "wftpl", "magList", seq, null, String.valueOf(seq), "1", "Magazine " + seq, "0",
                    tpl + "mag" + seq + "-s.png", "0", "1");
            StringBuilder rows = new StringBuilder("[");
            for (int page = 1; page <= 2; page++) {
                String p = tpl + "mag" + seq + "-" + page;
                rows.append(page > 1 ? "," : "").append("{\"CoverYn\":").append(page == 1 ? 1 : 0)
                        .append(",\"img_s\":\"").append(p).append("-s.png\",\"img_bg\":\"").append(p)
                        .append("-bg.png\",\"img_front\":\"").append(p)
                        .append("-front.png\",\"position\":").append(Json.value(position(MAG_SLOT))).append("}");
            }
            row(cache, "wftpl", "magDetail", seq, "" + seq, "1", "Magazine " + seq, "0", "1", "", "", "", "4096", "0",
                    rows.append("]").toString());
        }
        dict(cache, "wonderfie", "fontList", "seq", "name", "icon", "file", "fsize", "byIndex");
        row(cache, "wonderfie", "fontList", 1, null, "1", "DejaVu Sans Mono", tpl + "font1-s.png",
                tpl + "DejaVuSansMono.ttf", String.valueOf(new File(fontDir, "DejaVuSansMono.ttf").length()), "1");
        return Json.ret(1).toString();
    }

    private static void dict(PluginCache cache, String plugin, String cacheType, String... columns) {
        StringBuilder c = new StringBuilder("[");
        for (String col : columns) {
            c.append(c.length() > 1 ? "," : "").append("[\"").append(col).append("\",\"").append(col).append("\",\"text\"]");
        }
        Map<String, String> p = new HashMap<>();
        p.put("plugin", plugin);
        p.put("cacheType", cacheType);
        p.put("columns", c.append("]").toString());
        p.put("isDetail", "magDetail".equals(cacheType) ? "1" : "0");
        cache.setDict(p);
    }

    /** A row in column order; magSeq, when given, scopes it to requests for that magazine. */
    private static void row(PluginCache cache, String plugin, String cacheType, int key, String magSeq, String... values) {
        StringBuilder data = new StringBuilder("[");
        for (String v : values) {
            data.append(data.length() > 1 ? "," : "").append(Json.value(v));
        }
        Map<String, String> p = new HashMap<>();
        p.put("plugin", plugin);
        p.put("cacheType", cacheType);
        p.put("key", String.valueOf(key));
        p.put("data", data.append("]").toString());
        if (magSeq != null) p.put("MagSeq", magSeq);
        cache.putRow(p);
    }

    private static String position(int[] slot) {
        return "[{\"w\":" + slot[2] + ",\"h\":" + slot[3] + ",\"l\":" + slot[0] + ",\"t\":" + slot[1] + "}]";
    }

    /** An RGBA PNG of one colour, transparent over the slot (page pixels, a tenth of them here) when one is given. */
    static byte[] png(int w, int h, int rgb, int[] slot) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(9))) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    boolean clear = slot != null && x >= 2 && y >= 2 && x < w - 2 && y < h - 2
                            && x * 10 >= slot[0] && y * 10 >= slot[1] && x * 10 < slot[0] + slot[2] && y * 10 < slot[1] + slot[3];
                    z.write(rgb >> 16 & 0xff);
                    z.write(rgb >> 8 & 0xff);
                    z.write(rgb & 0xff);
                    z.write(clear ? 0 : 0xff);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 6, 0, 0, 0});
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = data.length;
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
