// Stand-in for the app's server: the star list page that StarListActivity shows (/star/index.html),
// one entry per star stored by /admin/star; a tap hands the entry to the app's page bridge.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Stars {
    String base;
    private final List<String> names = new ArrayList<>();

    /** Admin: POST /admin/star name=...; its pictures are /tpl/star<seq>-l.png, -origin.png and .png. */
    synchronized String add(Map<String, String> p) {
        String name = p.getOrDefault("name", "");
        if (name.isEmpty()) return Json.ret(0).put("Msg", "name missing").toString();
        names.add(name);
        return Json.ret(1).put("seq", names.size()).toString();
    }

    /**
     * GET /star/index.html: the stored stars as "stars" (star_name, img-l, img-origin, png, the fields
     * StarDetailActivity reads), listed by name; a tap calls JsInterface.showDetail with the entry's JSON.
     */
    synchronized String page() {
        List<Json> stars = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            String img = base + "tpl/star" + (i + 1);
            stars.add(Json.obj().put("star_name", names.get(i)).put("img-l", img + "-l.png")
                    .put("img-origin", img + "-origin.png").put("png", img + ".png"));
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body><ul id=\"stars\"></ul>\n<script>\n"
                + "var stars = " + Json.value(stars).replace("</", "<\\/") + ";\n"
                + "stars.forEach(function (star) {\n"
                + "  var li = document.createElement('li');\n"
                + "  li.textContent = star.star_name;\n"
                + "  li.onclick = function () { JsInterface.showDetail(JSON.stringify(star)); };\n"
                + "  document.getElementById('stars').appendChild(li);\n"
                + "});\n</script></body></html>\n";
    }
}
