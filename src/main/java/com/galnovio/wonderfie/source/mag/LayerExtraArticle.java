/*
 * Holds the text styling of an article layer (text, size, alignment, foreground and background
 * colour) and moves it between JSON and Android Parcels. toJson and fromJson share the keys text,
 * size, align, color and bgcolor, so one can read what the other wrote. writeToParcel and the
 * Parcel constructor share a fixed field order.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LayerExtraArticle implements Parcelable {
    private String text;
    private int size;
    private String align;
    private String color;
    private String bgColor;

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final int getSize() {
        return this.size;
    }

    public final void setSize(int size) {
        this.size = size;
    }

    public final String getAlign() {
        return this.align;
    }

    public final void setAlign(String align) {
        this.align = align;
    }

    public final String getColor() {
        return this.color;
    }

    public final void setColor(String color) {
        this.color = color;
    }

    public final String getBgColor() {
        return this.bgColor;
    }

    public LayerExtraArticle() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: a string, an int, then
     * three strings. A change on one side must be mirrored on the other, or every later field is
     * read from the wrong slot.
     */
    protected LayerExtraArticle(Parcel source) {
        this.text = source.readString();
        this.size = source.readInt();
        this.align = source.readString();
        this.color = source.readString();
        this.bgColor = source.readString();
    }

    /**
     * Each put sits in its own try, so a failure on one key does not stop the remaining keys from
     * being added, and exceptions are dropped. With org.json a null value removes the key instead
     * of storing it, so unset strings are absent from the output.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("text", this.text);
        } catch (JSONException e) {
            ;
        }

        try {
            json.put("size", this.size);
        } catch (JSONException e) {
            ;
        }

        try {
            json.put("align", this.align);
        } catch (JSONException e) {
            ;
        }

        try {
            json.put("color", this.color);
        } catch (JSONException e) {
            ;
        }

        // The JSON key is lowercase bgcolor, matching what fromJson reads.
        try {
            json.put("bgcolor", this.bgColor);
        } catch (JSONException e) {
            ;
        }

        return json;
    }

    /**
     * Parses jsonString and fills every field, passing 11, "center", "#000000" and "#ffffff" as
     * the fallback arguments for size, align, color and bgcolor. If the string is not valid JSON,
     * the stack trace is printed and an article with Java defaults (null strings, size 0) is
     * returned, never null.
     */
    public static LayerExtraArticle fromJson(String jsonString) {
        LayerExtraArticle article = new LayerExtraArticle();

        try {
            JSONObject json = new JSONObject(jsonString);
            article.text = CommonUtils.optString(json, "text", "");
            article.size = CommonUtils.optInt(json, "size", 11);
            article.align = CommonUtils.optString(json, "align", "center");
            article.color = CommonUtils.optString(json, "color", "#000000");
            article.bgColor = CommonUtils.optString(json, "bgcolor", "#ffffff");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return article;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.text);
        dest.writeInt(this.size);
        dest.writeString(this.align);
        dest.writeString(this.color);
        dest.writeString(this.bgColor);
    }

    public static final Parcelable.Creator<LayerExtraArticle> CREATOR = new Parcelable.Creator<LayerExtraArticle>() {
        public LayerExtraArticle createFromParcel(Parcel source) {
            return new LayerExtraArticle(source);
        }

        public LayerExtraArticle[] newArray(int size) {
            return new LayerExtraArticle[size];
        }
    };
}
