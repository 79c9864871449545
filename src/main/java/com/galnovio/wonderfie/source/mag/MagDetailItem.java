/*
 * Describes one magazine item: three image references, image positions, text boxes, layers, an
 * index and a cover flag, all passed as a Parcel. The type field decides whether the three
 * references are written and read as ints or as strings, so it is written first and read first.
 * loadSecondBitmap and loadThirdBitmap hand those references to an ImageLoaderWrapper.
 */
package com.galnovio.wonderfie.source.mag;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.object.ImagePosition;

import java.util.ArrayList;
import java.util.List;

public class MagDetailItem implements Parcelable {
    /**
     * Declared as Object because the value is an Integer when type is 1 and a String after a
     * Parcel read with any other type.
     */
    Object first;
    Object second;
    Object third;
    List<ImagePosition> positions;
    int index;
    boolean cover;
    List<MagDetailText> texts;
    List<MagDetailLayer> layers;
    // 1: first/second/third are parcelled as ints, otherwise as strings
    int type;

    public final Object getFirst() {
        return this.first;
    }

    public final Object getSecond() {
        return this.second;
    }

    public final Object getThird() {
        return this.third;
    }

    public final List<ImagePosition> getPositions() {
        return this.positions;
    }

    public final int getIndex() {
        return this.index;
    }

    public final List<MagDetailText> getTexts() {
        return this.texts;
    }

    public final List<MagDetailLayer> getLayers() {
        return this.layers;
    }

    public final Bitmap loadSecondBitmap(ImageLoaderWrapper loader) {
        // For type 1, a null or Integer 0 reference means no image and returns null without
        // calling the loader. For example, second = 0 gives null and second = 7 gives
        // loader.loadBitmap(7). For other types the value is passed on unchanged.
        if (this.type == 1 && (this.second == null || this.second.equals(0))) {
            return null;
        } else {
            Bitmap bitmap = loader.loadBitmap(this.second);
            return bitmap;
        }
    }

    public final Bitmap loadThirdBitmap(ImageLoaderWrapper loader) {
        if (this.type == 1 && (this.third == null || this.third.equals(0))) {
            return null;
        } else {
            Bitmap bitmap = loader.loadBitmap(this.third);
            return bitmap;
        }
    }

    /**
     * Starts with Integer 0 references but type 2, so writeToParcel emits them as the string "0".
     * After a round trip they come back as "0" strings, not Integer 0.
     */
    public MagDetailItem() {
        Integer zero = 0;
        this.first = zero;
        this.second = zero;
        this.third = zero;
        this.texts = new ArrayList();
        this.layers = new ArrayList();
        this.type = 2;
    }

    private MagDetailItem(Parcel source) {
        Integer zero = 0;
        this.first = zero;
        this.second = zero;
        this.third = zero;
        this.texts = new ArrayList();
        this.layers = new ArrayList();
        this.type = 2;
        // The defaults above are overwritten here. type must be read before the references,
        // because it picks int or string reads.
        this.type = source.readInt();
        this.index = source.readInt();
        if (this.type == 1) {
            this.first = source.readInt();
            this.second = source.readInt();
            this.third = source.readInt();
        } else {
            this.first = source.readString();
            this.second = source.readString();
            this.third = source.readString();
        }

        this.positions = new ArrayList();
        source.readList(this.positions, this.getClass().getClassLoader());
        // cover was written as 1 or 0; any other value reads as false.
        this.cover = source.readInt() == 1;
        this.texts = new ArrayList();
        source.readList(this.texts, this.getClass().getClassLoader());
        // layers keeps the list created at the top of this constructor, and readList appends to
        // it.
        source.readList(this.layers, MagDetailLayer.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.index);
        if (this.type == 1) {
            // These casts require the three references to be Integers whenever type is 1.
            dest.writeInt(((Integer)this.first).intValue());
            dest.writeInt(((Integer)this.second).intValue());
            dest.writeInt(((Integer)this.third).intValue());
        } else {
            dest.writeString(String.valueOf(this.first));
            dest.writeString(String.valueOf(this.second));
            dest.writeString(String.valueOf(this.third));
        }

        // The lists follow the cover flag, in the order positions, texts, layers, matching the
        // reader.
        dest.writeList(this.positions);
        dest.writeInt(this.cover?1:0);
        dest.writeList(this.texts);
        dest.writeList(this.layers);
    }

    MagDetailItem(Parcel source, byte unused) {
        this(source);
    }

    public static final Parcelable.Creator<MagDetailItem> CREATOR = new Parcelable.Creator<MagDetailItem>() {
        public MagDetailItem createFromParcel(Parcel source) {
            return new MagDetailItem(source, (byte)0);
        }

        public MagDetailItem[] newArray(int size) {
            return new MagDetailItem[size];
        }
    };
}
