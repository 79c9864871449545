/*
 * Builds the list of built-in scenes: a blank default scene first, then one type 1 scene for each
 * entry of the bundled "scene" JSON asset, with drawable names resolved to resource ids. A JSON
 * error stops parsing, and the scenes added so far are returned, which always includes the
 * default.
 */
package com.galnovio.wonderfie.source.scene;

import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.AssetReader;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SceneLoader {

    public static Scene defaultScene() {
        return createScene(R.drawable.blank_1_s, R.drawable.blank_1, -1);
    }

    private static Scene createScene(int iconId, int bgId, int frontId) {
        Scene scene = new Scene();
        // Uses the negated background id as seq, so a background id of 5 gives seq -5.
        scene.setSeq(-bgId);  //use background id as sequence
        scene.setThumb(iconId);
        scene.setImg_bg(bgId);

        // Non-positive ids, such as the -1 passed when no front exists, leave imgFront at its
        // default 0, which getFrontBitmap treats as no image.
        if (frontId > 0) {
            scene.setImg_front(frontId);
        }
        // Type 1 marks the image fields as drawable ids for parceling and bitmap loading.
        scene.setType(1);
        return scene;
    }

    /**
     * Elements are Scene objects, even though the list is typed as Object.
     */
    public static List<Object> loadScenes() {
        List<Object> list = new ArrayList<>();
        list.add(defaultScene());

        String assetJson = AssetReader.readAsset("scene");
        JSONArray sceneArray;
        try {
            sceneArray = new JSONArray(assetJson);
            int size = sceneArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject scene = sceneArray.getJSONObject(i);

                int iconId = WFApp.getInstance().getResourceId("drawable", scene.getString("thumb"));
                int bgId = WFApp.getInstance().getResourceId("drawable", scene.getString("img_bg"));
                String front = scene.getString("img_front");
                int frontId = -1;
                // An empty img_front keeps frontId at -1; a missing key makes getString throw,
                // which ends the loop through the catch.
                if (!TextUtils.isEmpty(front)) {
                    frontId = WFApp.getInstance().getResourceId("drawable", front);
                }
                Scene s = createScene(iconId, bgId, frontId);
                list.add(s);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

}
