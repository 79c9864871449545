package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Text box on a page: position, size, text style and rotation.
 */
public class MagDetailText implements Parcelable {
    int startX;
    int startY;
    int width;
    int height;
    String text;
    String align;
    /**
     * fontSize has no getter or setter here. It is only carried through the parcel.
     */
    int fontSize;
    String color;
    String bgColor;
    int rotation;

    public final int getStartX() {
        return this.startX;
    }

    public final void setStartX(int startX) {
        this.startX = startX;
    }

    public final int getStartY() {
        return this.startY;
    }

    public final void setStartY(int startY) {
        this.startY = startY;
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

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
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

    public final String getBgColor() {
        return this.bgColor;
    }

    public final void setColor(String color) {
        this.color = color;
    }

    public final void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public final int getRotation() {
        return this.rotation;
    }

    public final void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public MagDetailText() {
    }

    /**
     * Ten fields, ints and strings interleaved, read in exactly the order writeToParcel writes
     * them. One mismatch shifts every later field.
     */
    private MagDetailText(Parcel source) {
        this.startX = source.readInt();
        this.startY = source.readInt();
        this.width = source.readInt();
        this.height = source.readInt();
        this.text = source.readString();
        this.align = source.readString();
        this.fontSize = source.readInt();
        this.color = source.readString();
        this.bgColor = source.readString();
        this.rotation = source.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.startX);
        dest.writeInt(this.startY);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.text);
        dest.writeString(this.align);
        dest.writeInt(this.fontSize);
        dest.writeString(this.color);
        dest.writeString(this.bgColor);
        dest.writeInt(this.rotation);
    }

    /**
     * The byte argument only selects this overload for CREATOR. Its value is ignored.
     */
    MagDetailText(Parcel source, byte unused) {
        this(source);
    }

    public static final Parcelable.Creator<MagDetailText> CREATOR = new Parcelable.Creator<MagDetailText>() {
        public MagDetailText createFromParcel(Parcel source) {
            return new MagDetailText(source, (byte)0);
        }

        public MagDetailText[] newArray(int size) {
            return new MagDetailText[size];
        }
    };
}
