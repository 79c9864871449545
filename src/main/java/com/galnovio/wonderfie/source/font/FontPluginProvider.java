/*
 * Background loader that answers two request codes. The first builds the font list: a default
 * entry, then cached downloaded fonts sorted by seq, then fonts found in the assets. The second
 * returns a fixed array of color strings for the color strip. Any other code returns null.
 */
package com.galnovio.wonderfie.source.font;

import android.app.Activity;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.template.storage.TemplateCache;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

public final class FontPluginProvider extends AsyncLoader {

  public FontPluginProvider(Activity activity) {
    super(activity);
  }

  @Override
  public final LoadResult fetch(int what, LoadRequest request) {
    LoadResult result = null;

    switch (what) {
      case 201504020: // font list
        result = new LoadResult();
        List<TemplateObject> fontList = new ArrayList<>();

        // This entry is type 1 with no name. loadAssetTypeface returns Typeface.DEFAULT for an
        // empty name, so this entry draws in the default font.
        Font originalFontItem = new Font();
        originalFontItem.setType(1);
        fontList.add(originalFontItem);

        TemplateCache fontCache = new TemplateCache(Font.op, Font.plugin, 5);
        // A failed cache run still marks the result successful but attaches a network error
        // message. The list is then built from whatever the cache holds, plus the built-in fonts.
        if (!fontCache.executeOn((BaseActivity) getActivity())) {
          result.setSuccess(true);
          result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
        }
        List<TemplateObject> fonts = fontCache.listSorted(Font.kSeq);
        // listSorted may return null, and then only the built-in entries are added.
        if (fonts != null) {
          fontList.addAll(fonts);
        }
        // Asset fonts are appended after the downloaded ones, so they come last in the list.
        fontList.addAll(FontUtils.listFontAssets());
        result.setData(fontList);
        break;

      case 201504021: // strip colors
        String[] colors = new String[]{
            "#6B8E23", "#808080", "#EE82EE", "#4682B4",
            "#800080", "#CC0000", "#FF8282", "#8080FF",
            "#FFA500", "#FFFF00", "#008000", "#FFC0CB",
            "#FFFF93", "#A52A2A", "#800000", "#000000",
            "#8080C0", "#FFFFFF", "#4169E1", "#FA8072",
            "#2E8B57", "#A0522D", "#6A5ACD", "#4682B4",
            "#C0C0C0", "#D8BFD8",
            "#40E0D0"
        };
        // Each color string reaches ColorStripAdapter, which passes it to Color.parseColor.
        result = new LoadResult(colors);
        break;
    }

    return result;
  }
}
