/*
 * Category record built from a row map held by TemplateObject and passed between Android
 * components as a Parcel. parseData copies the row's key, CategorySeq, name and byIndex into
 * fields, so it must run after rowData is set and before the getters are read. The Parcel form
 * also carries the inherited type and seq fields.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.template.object.TemplateObject;

public class MagCategory extends TemplateObject implements Parcelable {
    int categoryKey;
    String categoryName;
    int byIndex;

    public MagCategory() {
    }

    /**
     * CategorySeq fills the inherited seq field. Missing keys get 0 or "" through the fallback
     * arguments.
     */
    public void parseData() {
        this.categoryKey = CommonUtils.getInt(this.rowData, "key", 0);
        this.seq = CommonUtils.getInt(this.rowData, "CategorySeq", 0);
        this.categoryName = CommonUtils.getString(this.rowData, "name", "");
        this.byIndex = CommonUtils.getInt(this.rowData, "byIndex", 0);
    }

    /**
     * A category returns null here, 0 from getTempType and null from getTempTypeName: it has no
     * download path, template type number or type name of its own.
     */
    public String dlBasePath() {
        return null;
    }

    public int getTempType() {
        return 0;
    }

    public String getTempTypeName() {
        return null;
    }

    public String getName() {
        return this.categoryName;
    }

    public void setName(String categoryName) {
        this.categoryName = categoryName;
    }

    public int getByIndex() {
        return this.byIndex;
    }

    public void setByIndex(int byIndex) {
        this.byIndex = byIndex;
    }

    /**
     * The field order must match writeToParcel: key, type, seq, name, byIndex.
     */
    private MagCategory(Parcel source) {
        this.categoryKey = source.readInt();
        this.type = source.readInt();
        this.seq = source.readInt();
        this.categoryName = source.readString();
        this.byIndex = source.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.categoryKey);
        dest.writeInt(this.type);
        dest.writeInt(this.seq);
        dest.writeString(this.categoryName);
        dest.writeInt(this.byIndex);
    }

    /**
     * Package-private route to the private Parcel constructor, used by CREATOR; the byte argument
     * only selects this overload.
     */
    MagCategory(Parcel source, byte unused) {
        this(source);
    }

    public static final Parcelable.Creator<MagCategory> CREATOR = new Parcelable.Creator<MagCategory>() {
        public MagCategory createFromParcel(Parcel source) {
            return new MagCategory(source, (byte)0);
        }

        public MagCategory[] newArray(int size) {
            return new MagCategory[size];
        }
    };
}
