/*
 * Holds one scene template, which can be parsed from a server row by parseData, built from bundled
 * drawables by SceneLoader, or restored from a Parcel. The type field decides how thumb, imgBg and
 * imgFront are held: type 1 means Integer drawable ids, and any other type means String values.
 * writeToParcel, the Parcel constructor, getBgBitmap, getFrontBitmap and getOptions all branch on
 * that field. getDownloadImages supplies the background and front images to the download queue,
 * and downloaded files are looked up under the portrait temp directory.
 */
package com.galnovio.wonderfie.source.scene;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.c.a.b.a.e;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class Scene extends TemplateObject implements Parcelable {

    @SuppressWarnings("unused")
    public int getKey() {
        return key;
    }

    @SuppressWarnings("unused")
    public void setKey(int key) {
        this.key = key;
    }

    @SuppressWarnings("unused")
    public int getCategorySeq() {
        return categorySeq;
    }

    @SuppressWarnings("unused")
    public void setCategorySeq(int categorySeq) {
        this.categorySeq = categorySeq;
    }

    @SuppressWarnings("unused")
    public String getDesc() {
        return desc;
    }

    @SuppressWarnings("unused")
    public void setDesc(String desc) {
        this.desc = desc;
    }

    @SuppressWarnings("unused")
    public float getPrice() {
        return price;
    }

    @SuppressWarnings("unused")
    public void setPrice(float price) {
        this.price = price;
    }

    @SuppressWarnings("unused")
    public String getAdded() {
        return added;
    }

    @SuppressWarnings("unused")
    public void setAdded(String added) {
        this.added = added;
    }

    /**
     * Returns Object because the value is an Integer drawable id for type 1 and a String
     * otherwise.
     */
    @SuppressWarnings("unused")
    public Object getThumb() {
        return thumb;
    }

    @SuppressWarnings("unused")
    public void setThumb(Object thumb) {
        this.thumb = thumb;
    }

    @SuppressWarnings("unused")
    public Object getImg_bg() {
        return imgBg;
    }

    @SuppressWarnings("unused")
    public void setImg_bg(Object imgBg) {
        this.imgBg = imgBg;
    }

    @SuppressWarnings("unused")
    public Object getImg_front() {
        return imgFront;
    }

    @SuppressWarnings("unused")
    public void setImg_front(Object imgFront) {
        this.imgFront = imgFront;
    }

    @SuppressWarnings("unused")
    public long getFsize() {
        return fsize;
    }

    @SuppressWarnings("unused")
    public void setFsize(long fsize) {
        this.fsize = fsize;
    }

    @SuppressWarnings("unused")
    public List<ImagePosition> getPosition() {
        return position;
    }

    @SuppressWarnings("unused")
    public void setPosition(List<ImagePosition> position) {
        this.position = position;
    }

    @SuppressWarnings("unused")
    public boolean isCoverYn() {
        return coverYn;
    }

    @SuppressWarnings("unused")
    public void setCoverYn(boolean coverYn) {
        this.coverYn = coverYn;
    }

    @Override
    public String getTempTypeName() {
        return "scene";
    }

    /**
     * Row key that parseData reads into seq.
     */
    public static String kSeq = "SceneSeq";

    /**
     * Operation name that SceneShopActivity passes to the online fragment.
     */
    public static String op = "sceneList";
    /**
     * Combined with the operation and type to key the TemplateCache that is cleared on refresh.
     */
    public static String plugin = "wftpl";

    int key;
    int categorySeq;
    String desc;
    float price;
    String added;
    /**
     * The default Integer 0 is the "no image" marker that getBgBitmap and getFrontBitmap test for
     * type 1; SceneLoader leaves imgFront at 0 when no front id is given.
     */
    Object thumb = 0;
    Object imgBg = 0;
    Object imgFront = 0;
    long fsize;
    /**
     * Null until set, parsed or unparcelled; the Parcel constructor always creates a list before
     * filling it.
     */
    List<ImagePosition> position;
    boolean coverYn;

    @SuppressWarnings("unchecked")
    private Scene(Parcel source) {
        key = source.readInt();
        type = source.readInt();
        seq = source.readInt();
        categorySeq = source.readInt();
        name = source.readString();
        if (type == 1) {
            thumb = source.readInt();
            imgBg = source.readInt();
            imgFront = source.readInt();
        } else {
            thumb = source.readString();
            imgBg = source.readString();
            imgFront = source.readString();
        }
        fsize = source.readLong();
        position = new ArrayList<>();
        // Passes this class's loader so the ImagePosition entries can be recreated.
        source.readList(position, getClass().getClassLoader());
        desc = source.readString();
        price = source.readFloat();
        added = source.readString();
        coverYn = (source.readInt() == 1);
    }

    public Scene() {
    }

    /**
     * Returns the background first, then the front, as strings; for a type 1 scene these are
     * decimal ids, so an unset imgFront yields "0".
     */
    public List<String> getDownloadImages() {
        List<String> imagePaths = new ArrayList<>();
        imagePaths.add(imgBg.toString());
        imagePaths.add(imgFront.toString());
        return imagePaths;
    }

    @Override
    public void parseData() {
        key = CommonUtils.getInt(rowData, "key", 0);
        seq = CommonUtils.getInt(rowData, kSeq, 0);
        categorySeq = CommonUtils.getInt(rowData, "CategorySeq", 0);

        name = CommonUtils.getString(rowData, "name", "");
        desc = CommonUtils.getString(rowData, "desc", "");
        price = CommonUtils.getFloat(rowData, "price");

        thumb = CommonUtils.getString(rowData, "img", "");
        imgFront = CommonUtils.getString(rowData, "img_front", "");
        imgBg = CommonUtils.getString(rowData, "img_bg", "");

        added = CommonUtils.getString(rowData, "added", "");
        fsize = CommonUtils.getLong(rowData, "fsize");

        // CoverYn arrives as an int flag; only 1 means true, so 0 or any other value gives false.
        int coverYnValue = CommonUtils.getInt(rowData, "CoverYn", 0);
        coverYn = (coverYnValue == 1);

        // position arrives as one string and is turned into ImagePosition entries by the
        // TemplateObject helper.
        position = TemplateObject.parseImagePostion(CommonUtils.getString(rowData, "position", ""));
    }

    @Override
    public String dlBasePath() {
        // Scene downloads go to the portrait temp directory, the same directory that getOptions
        // reads from.
        return FileStorage.getPortraitTempDirPath();
    }

    public Bitmap getBgBitmap(ImageLoaderWrapper wrapper, int width, int height) {
        // For type 1, a null or 0 background means no image and skips loading; other types go to
        // the loader as they are. Example: SceneLoader's blank scene keeps imgFront at 0, so
        // getFrontBitmap returns null for it.
        if (type == 1 && (imgBg == null || imgBg.equals(0))) {
            return null;
        } else {
            return wrapper.loadBitmapWithOptions(imgBg, new e(width, height));
        }
    }

    public Bitmap getFrontBitmap(ImageLoaderWrapper wrapper, int width, int height) {
        if (type == 1 && (imgFront == null || imgFront.equals(0))) {
            return null;
        } else {
            return wrapper.loadBitmapWithOptions(imgFront, new e(width, height));
        }
    }

    /**
     * For type 1, imgFront is cast to Integer and read as a resource. Otherwise the file is found
     * by its hashed name under the portrait temp directory.
     */
    public BitmapFactory.Options getOptions() {
        BitmapFactory.Options o = null;
        if (type == 1) {
            o = BitmapUtils.readResourceBounds((Integer) imgFront);
        } else {
            String downloadedPath = FileStorage.buildHashedPath(FileStorage.getPortraitTempDirPath(), (String) imgFront);
            try {
                o = BitmapUtils.readBounds(new File(downloadedPath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return o;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor field for field.
        dest.writeInt(key);
        dest.writeInt(type);
        dest.writeInt(seq);
        dest.writeInt(categorySeq);
        dest.writeString(name);
        // Type 1 casts all three image fields to Integer, so they must hold ints or this throws
        // ClassCastException. Other types write String.valueOf, which turns null into "null".
        if (type == 1) {
            dest.writeInt((Integer) thumb);
            dest.writeInt((Integer) imgBg);
            dest.writeInt((Integer) imgFront);
        } else {
            dest.writeString(String.valueOf(thumb));
            dest.writeString(String.valueOf(imgBg));
            dest.writeString(String.valueOf(imgFront));
        }
        dest.writeLong(fsize);
        dest.writeList(position);
        dest.writeString(desc);
        dest.writeFloat(price);
        dest.writeString(added);
        // The boolean is written as 1 or 0 because the constructor reads an int and compares it
        // with 1.
        dest.writeInt(coverYn ? 1 : 0);
    }

    public static final Parcelable.Creator<Scene> CREATOR = new Parcelable.Creator<Scene>() {
        @Override
        public Scene createFromParcel(Parcel source) {
            return new Scene(source);
        }

        @Override
        public Scene[] newArray(int size) {
            return new Scene[size];
        }
    };

    @Override
    public int getTempType() {
        // Returns 1, the same value resetTemplateType sets on the fragment.
        return 1;
    }
}
