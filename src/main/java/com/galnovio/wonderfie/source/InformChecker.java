/*
 * Clears and rebuilds a template cache when a notification map asks for it. The map's "Plugin" and
 * "cacheType" values are matched against the plugin/op pairs of Font, Scene and Magazine, which
 * selects the template type code passed to TemplateCache. Cached list requests for that pair are
 * expired only after the rebuild reports success.
 */
package com.galnovio.wonderfie.source;

import com.galnovio.wonderfie.cache.CachedRequest;
import com.galnovio.wonderfie.cache.IInformChecker;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.source.font.Font;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.source.scene.Scene;
import com.galnovio.wonderfie.template.storage.TemplateCache;

import java.util.Map;

public class InformChecker implements IInformChecker {
    @Override
    public void inform(Map<String, Object> data) {
        // Both keys get an empty-string default, so the equals calls below run on a non-null
        // receiver.
        String plugin = CommonUtils.getString(data, "Plugin", "");
        String cacheType = CommonUtils.getString(data, "cacheType", "");

        // template type: 5 = font, 1 = scene, 4 = magazine
        int tempType = 0;
        // Both values must match the same class's pair, and the first matching branch wins.
        if (plugin.equals(Font.plugin) && cacheType.equals(Font.op)) {
            tempType = 5;
        } else if (plugin.equals(Scene.plugin) && cacheType.equals(Scene.op)) {
            tempType = 1;
        } else if (plugin.equals(Magazine.plugin) && cacheType.equals(Magazine.op)) {
            tempType = 4;
        }

        // A zero type means no pair matched, and the notification is ignored.
        if (tempType != 0) {
            TemplateCache cache = new TemplateCache(cacheType, plugin, tempType);
            cache.clear();
            // The cache is cleared first and then run with no activity; a false result leaves the
            // cached list requests untouched.
            if (cache.executeOn((BaseActivity) null)) {
                new CachedRequest().expireList(plugin, cacheType);
            }
        }
    }
}
