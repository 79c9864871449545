/*
 * Magazine record built on TemplateObject. parseData fills its fields from the inherited rowData
 * map, and getRowData rebuilds that map from the fields when none is set. The Parcel methods carry
 * the same fields plus the inherited type. Both map methods use the keys key, MagSeq, CategorySeq,
 * name, price, imgCover, byIndex and DetailTick, so a record made from a Parcel or from setters
 * can be turned back into row form. It reports template type 4, type name magazine and a download
 * path from FileStorage.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.util.HashMap;
import java.util.Map;

public class Magazine extends TemplateObject implements Parcelable {
    /**
     * kSeq holds the same key string, MagSeq, that parseData and getRowData use for seq.
     */
    public static String op = "magList";
    public static String plugin = "wftpl";
    public static String kSeq = "MagSeq";
    int key;
    int categorySeq;
    float price;
    String imgCover;
    int byIndex;
    long detailTick;

    public Magazine() {
    }

    /**
     * MagSeq fills the inherited seq, and name fills the inherited name field. price and
     * DetailTick are read without fallback arguments.
     */
    public void parseData() {
        this.key = CommonUtils.getInt(this.rowData, "key", 0);
        this.seq = CommonUtils.getInt(this.rowData, "MagSeq", 0);
        this.categorySeq = CommonUtils.getInt(this.rowData, "CategorySeq", 0);
        this.name = CommonUtils.getString(this.rowData, "name", "");
        this.price = CommonUtils.getFloat(this.rowData, "price");
        this.imgCover = CommonUtils.getString(this.rowData, "imgCover", "");
        this.byIndex = CommonUtils.getInt(this.rowData, "byIndex", 0);
        this.detailTick = CommonUtils.getLong(this.rowData, "DetailTick");
    }

    /**
     * Builds the map only when rowData is null, so an existing map is left as it is even if
     * setters have since changed fields. int, float and long values go in boxed, and the result
     * comes from the superclass getter.
     */
    public Map<String, Object> getRowData() {
        if (this.rowData == null) {
            this.rowData = new HashMap();

            this.rowData.put("key", this.key);
            this.rowData.put("MagSeq", this.seq);
            this.rowData.put("CategorySeq", this.categorySeq);
            this.rowData.put("name", this.name);
            this.rowData.put("price", this.price);
            this.rowData.put("imgCover", this.imgCover);
            this.rowData.put("byIndex", this.byIndex);
            this.rowData.put("DetailTick", this.detailTick);
        }

        return super.getRowData();
    }

    public String dlBasePath() {
        return FileStorage.getMagTempDirPath();
    }

    public int getKey() {
        return this.key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public int getCategorySeq() {
        return this.categorySeq;
    }

    public void setCategorySeq(int categorySeq) {
        this.categorySeq = categorySeq;
    }

    public float getPrice() {
        return this.price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    // The cover is either a numeric id or a plain string
    public Object getImg() {
        // Example: imgCover "42" returns Integer 42, while "cover.png" fails to parse and returns
        // the string itself. A value with spaces, such as " 42", also stays a string.
        try {
            int imgId = Integer.parseInt(this.imgCover);
            return imgId;
        } catch (NumberFormatException e) {
            return this.imgCover;
        }
    }

    /**
     * Stores String.valueOf(img), so setImg(42) followed by getImg() returns Integer 42 again.
     */
    public void setImg(Object img) {
        this.imgCover = String.valueOf(img);
    }

    public int getByIndex() {
        return this.byIndex;
    }

    public void setByIndex(int byIndex) {
        this.byIndex = byIndex;
    }

    public long getDetailTick() {
        return this.detailTick;
    }

    public void setDetailTick(long detailTick) {
        this.detailTick = detailTick;
    }

    public int getTempType() {
        return 4;
    }

    public String getTempTypeName() {
        return "magazine";
    }

    /**
     * The read order must match writeToParcel: int key, type, seq and categorySeq, string name,
     * float price, string imgCover, int byIndex, long detailTick.
     */
    private Magazine(Parcel source) {
        this.key = source.readInt();
        this.type = source.readInt();
        this.seq = source.readInt();
        this.categorySeq = source.readInt();
        this.name = source.readString();
        this.price = source.readFloat();
        this.imgCover = source.readString();
        this.byIndex = source.readInt();
        this.detailTick = source.readLong();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.key);
        dest.writeInt(this.type);
        dest.writeInt(this.seq);
        dest.writeInt(this.categorySeq);
        dest.writeString(this.name);
        dest.writeFloat(this.price);
        dest.writeString(this.imgCover);
        dest.writeInt(this.byIndex);
        dest.writeLong(this.detailTick);
    }

    Magazine(Parcel source, byte unused) {
        this(source);
    }

    public static final Parcelable.Creator<Magazine> CREATOR = new Parcelable.Creator<Magazine>() {
        public Magazine createFromParcel(Parcel source) {
            return new Magazine(source, (byte)0);
        }

        public Magazine[] newArray(int size) {
            return new Magazine[size];
        }
    };
}
