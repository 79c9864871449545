/*
 * Text box on an item, holding its position and size, the text, font name and size, alignment,
 * colour and rotation, passed between components as a Parcel. writeToParcel and the private Parcel
 * constructor share a fixed field order. CREATOR reaches that constructor through a
 * package-private overload.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

public class MagDetailText implements Parcelable {
    int width;
    int height;
    int top;
    int left;
    String text;
    String font;
    /**
     * Only the Parcel constructor assigns this field. It is still parcelled in its slot between
     * font and align.
     */
    int fontSize;
    String align;
    String color;
    int rotation;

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

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final String getFont() {
        return this.font;
    }

    public final void setFont(String font) {
        this.font = font;
    }

    public final String getAlign() {
        return this.align;
    }

    public final String getColor() {
        return this.color;
    }

    public final void setAlign(String align) {
        this.align = align;
    }

    public final void setColor(String color) {
        this.color = color;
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
     * Reads four ints, two strings, an int, two strings and an int, the same sequence
     * writeToParcel writes. Reordering either side shifts every later field.
     */
    private MagDetailText(Parcel source) {
        this.width = source.readInt();
        this.height = source.readInt();
        this.top = source.readInt();
        this.left = source.readInt();
        this.text = source.readString();
        this.font = source.readString();
        this.fontSize = source.readInt();
        this.align = source.readString();
        this.color = source.readString();
        this.rotation = source.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.top);
        dest.writeInt(this.left);
        dest.writeString(this.text);
        dest.writeString(this.font);
        dest.writeInt(this.fontSize);
        dest.writeString(this.align);
        dest.writeString(this.color);
        dest.writeInt(this.rotation);
    }

    /**
     * The byte argument only distinguishes this overload; it gives CREATOR a way to reach the
     * private constructor.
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
