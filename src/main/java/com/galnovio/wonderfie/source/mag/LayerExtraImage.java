/*
 * Wraps a single attach string for an image layer and carries it through JSON, under the key
 * attach, and through Android Parcels.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LayerExtraImage implements Parcelable {
    private String attach;

    public final String getAttach() {
        return this.attach;
    }

    public final void setAttach(String attach) {
        this.attach = attach;
    }

    public LayerExtraImage() {
    }

    protected LayerExtraImage(Parcel source) {
        this.attach = source.readString();
    }

    /**
     * A null attach is left out of the JSON, because org.json removes a key when given null. Any
     * exception is swallowed and the object is still returned.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("attach", this.attach);
        } catch (JSONException e) {
            ;
        }

        return json;
    }

    /**
     * Malformed input prints the stack trace and returns an image whose attach is still null.
     * Otherwise attach comes from the key attach, with "" as the fallback argument.
     */
    public static LayerExtraImage fromJson(String jsonString) {
        LayerExtraImage image = new LayerExtraImage();

        try {
            image.attach = CommonUtils.optString(new JSONObject(jsonString), "attach", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return image;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.attach);
    }

    public static final Parcelable.Creator<LayerExtraImage> CREATOR = new Parcelable.Creator<LayerExtraImage>() {
        public LayerExtraImage createFromParcel(Parcel source) {
            return new LayerExtraImage(source);
        }

        public LayerExtraImage[] newArray(int size) {
            return new LayerExtraImage[size];
        }
    };
}
