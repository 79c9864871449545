/*
 * Positioned layer of an item: a type string, width, height, top, left and an extra string,
 * converted to and from JSON and Parcels. toJson writes the short keys w, h, t and l plus type and
 * Extra, the same keys fromJsonObject reads. fromJsonArray builds a list by running fromJsonObject
 * on each array element. The Parcel constructor and writeToParcel share one field order.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagDetailLayer implements Parcelable {
    private String type;
    private int width;
    private int height;
    private int top;
    private int left;
    /**
     * Copied as a string from and to the Extra key; this class never parses it.
     */
    private String extra;

    public final String getType() {
        return this.type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getTop() {
        return this.top;
    }

    public final void setTop(int top) {
        this.top = top;
    }

    public final int getLeft() {
        return this.left;
    }

    public final void setLeft(int left) {
        this.left = left;
    }

    public final String getExtra() {
        return this.extra;
    }

    public final void setExtra(String extra) {
        this.extra = extra;
    }

    public MagDetailLayer() {
    }

    protected MagDetailLayer(Parcel source) {
        this.type = source.readString();
        this.width = source.readInt();
        this.height = source.readInt();
        this.top = source.readInt();
        this.left = source.readInt();
        this.extra = source.readString();
    }

    /**
     * Each key is added in its own try, so one failure does not skip the rest. A null type or
     * extra removes that key instead of storing null.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("type", this.type);
        } catch (JSONException e) {
            ;
        }

        try {
            json.put("w", this.width);
        } catch (JSONException e) {
            ;
        }

        try {
            json.put("h", this.height);
        } catch (JSONException e) {
            ;
        }

        try {
            json.put("t", this.top);
        } catch (JSONException e) {
            ;
        }

        try {
            json.put("l", this.left);
        } catch (JSONException e) {
            ;
        }

        try {
            json.put("Extra", this.extra);
        } catch (JSONException e) {
            ;
        }

        return json;
    }

    /**
     * Returns null only for a null json. Keys are read with strict getters in the order type, w,
     * h, t, l, Extra. The first missing or mistyped key throws, the exception is swallowed, and
     * the layer is returned with the fields read so far and defaults for the rest. For example, an
     * object lacking t yields type, width and height set, top and left 0, and extra null.
     */
    public static MagDetailLayer fromJsonObject(JSONObject json) {
        MagDetailLayer result = null;
        if(json != null) {
            MagDetailLayer layer = new MagDetailLayer();
            result = layer;

            try {
                layer.type = json.getString("type");
                layer.width = json.getInt("w");
                layer.height = json.getInt("h");
                layer.top = json.getInt("t");
                layer.left = json.getInt("l");
                layer.extra = json.getString("Extra");
            } catch (JSONException e) {
                ;
            }
        }

        return result;
    }

    /**
     * An element that is not a JSON object makes getJSONObject throw; it is printed and skipped,
     * so the list can be shorter than the array. The remaining elements keep their array order.
     */
    public static List<MagDetailLayer> fromJsonArray(JSONArray array) {
        ArrayList list = new ArrayList();
        int length = array.length();

        for(int i = 0; i < length; ++i) {
            try {
                MagDetailLayer layer = fromJsonObject(array.getJSONObject(i));
                list.add(layer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The order must stay string, four ints, string to match the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.top);
        dest.writeInt(this.left);
        dest.writeString(this.extra);
    }

    public static final Parcelable.Creator<MagDetailLayer> CREATOR = new Parcelable.Creator<MagDetailLayer>() {
        public MagDetailLayer createFromParcel(Parcel source) {
            return new MagDetailLayer(source);
        }

        public MagDetailLayer[] newArray(int size) {
            return new MagDetailLayer[size];
        }
    };
}
