package com.galnovio.wonderfie.template.object;

import android.os.Parcelable;
import android.text.TextUtils;

import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.template.storage.TemplateCache;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for all template kinds. Subclasses named in the constants below are created reflectively by
 * TemplateObjectFactory, so renaming or moving them requires updating these strings.
 */
public abstract class TemplateObject implements Parcelable {

    /**
     * 模板类型
     */
    public static final String SCENE = "com.galnovio.wonderfie.source.scene.Scene";
    public static final String MAGAZINE = "com.galnovio.wonderfie.source.mag.Magazine";
    public static final String FONT = "com.galnovio.wonderfie.source.font.Font";

    /**
     * type defaults to TYPE_SERVER until set.
     */
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_SERVER = 2;

    /**
     * 行数据
     */
    protected Map<String, Object> rowData;

    /**
     * 类型（本地/后台）
     */
    protected int type = TYPE_SERVER;

    /**
     * 名称
     */
    protected String name;

    protected int seq;

    public Map<String, Object> getRowData() {
        return rowData;
    }

    public void setRowData(Map<String, Object> rowData) {
        this.rowData = rowData;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract int getTempType();

    /**
     * 解析数据
     */
    public abstract void parseData();

    /**
     * 下载相对路径
     */
    public abstract String dlBasePath();

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public abstract String getTempTypeName();

    /**
     * json array 转 List<ImagePosition>
     *
     * @param pos json array
     * @return ImagePosition列表
     */
    public static List<ImagePosition> parseImagePostion(String pos) {
        // Never returns null. Null, empty or malformed JSON yields an empty list, and a failure
        // partway through discards entries already parsed. Missing keys become 0. Negative l and t
        // are clamped to 0, but w and h are not. Example: {"w":100,"h":50,"l":-5,"t":8} gives
        // width=100, height=50, left=0, top=8.
        AppLog.info(TemplateCache.class, "pos:" + pos);
        if (!TextUtils.isEmpty(pos)) {
            try {
                JSONArray jsonArray = new JSONArray(pos);
                List<ImagePosition> ret = new ArrayList<ImagePosition>();

                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    ImagePosition ip = new ImagePosition();
                    ip.width = CommonUtils.optInt(json, "w", 0);
                    ip.height = CommonUtils.optInt(json, "h", 0);
                    ip.left = CommonUtils.optInt(json, "l", 0);
                    if (ip.left < 0) {
                        ip.left = 0;
                    }
                    ip.top = CommonUtils.optInt(json, "t", 0);
                    if (ip.top < 0) {
                        ip.top = 0;
                    }
                    ret.add(ip);
                }

                return ret;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new ArrayList<ImagePosition>();
    }

    /**
     * List<ImagePosition> 转JsonArray
     *
     * @param positionList
     */
    public static JSONArray parse2JsonArray(List<ImagePosition> positionList) {
        // Inverse of parseImagePostion: width, height, left, top are written as w, h, l, t. Null or empty input
        // gives an empty array, never null.
        JSONArray jsonArray = new JSONArray();

        if (positionList != null && positionList.size() != 0) {
            try {
                int size = positionList.size();
                for (int i = 0; i < size; i++) {
                    ImagePosition ip = positionList.get(i);
                    JSONObject json = new JSONObject();
                    json.put("w", ip.width);
                    json.put("h", ip.height);
                    json.put("l", ip.left);
                    json.put("t", ip.top);

                    jsonArray.put(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return jsonArray;
    }
}
