/*
 * Describes one font template, which is built in when type is 1 and downloaded when type is 2.
 * parseData fills the fields from rowData. getFinalPath turns the file into what the typeface
 * loaders expect. The object is also Parcelable: writeToParcel and the private Parcel constructor
 * handle the same fields in the same order.
 */
package com.galnovio.wonderfie.source.font;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.template.object.TemplateObject;

/**
 * 字体
 */
public class Font extends TemplateObject implements Parcelable {
  public static String kSeq = "seq";

  /**
   * This pair identifies the font list. InformChecker uses it to match notifications, and
   * FontPluginProvider uses it to build the font cache.
   */
  public static String plugin = "wonderfie";
  public static String op = "fontList";

  /**
   * The runtime type must follow type: the parcel code casts icon to Integer when type is 1 and
   * writes it as a string otherwise.
   */
  Object icon; // resId / url
  String file;
  long fsize;
  int byIndex;

  public static final Parcelable.Creator<Font> CREATOR = new Parcelable.Creator<Font>() {
    @Override
    public final Font createFromParcel(Parcel in) {
      return new Font(in);
    }

    @Override
    public final Font[] newArray(int size) {
      return new Font[size];
    }
  };

  /**
   * The read order must mirror writeToParcel exactly. A change to one method needs the same change
   * in the other.
   */
  private Font(Parcel in) {
    type = in.readInt();
    seq = in.readInt();
    name = in.readString();
    // icon's parcel format depends on type, so type has to be read before icon.
    if (type == 1) {
      icon = in.readInt();
    } else {
      icon = in.readString();
    }
    file = in.readString();
    fsize = in.readLong();
    byIndex = in.readInt();
  }

  public Font() {
    super();
  }

  @Override
  public String getTempTypeName() {
    return "font";
  }

  @Override
  public int getTempType() {
    return 5;
  }

  @Override
  public void parseData() {
    seq = CommonUtils.getInt(rowData, "seq", 0);
    name = CommonUtils.getString(rowData, "name", "");

    // parseData always stores the icon as a String, whatever the type.
    icon = CommonUtils.getString(rowData, "icon", "");
    file = CommonUtils.getString(rowData, "file", "");
    fsize = CommonUtils.getInt(rowData, "fsize", 0);
    byIndex = CommonUtils.getInt(rowData, "byIndex", 0);


    AppLog.info(getClass(), file + ":" + fsize);
  }


  @Override
  public String dlBasePath() {
    return FileStorage.getFontDirPath();
  }

  public Object getIcon() {
    return icon;
  }

  public void setIcon(Object icon) {
    this.icon = icon;
  }

  public String getFile() {
    return file;
  }

  public void setFile(String file) {
    this.file = file;
  }


  public long getFsize() {
    return fsize;
  }

  public void setFsize(long fsize) {
    this.fsize = fsize;
  }

  public int getByIndex() {
    return byIndex;
  }

  public void setByIndex(int byIndex) {
    this.byIndex = byIndex;
  }


  /**
   * 内置字库返回资源名称，在线字库返回本地路径
   */
  public String getFinalPath() {
    // A downloaded font's file is mapped to its hashed local path in the font directory. Other
    // types return file unchanged, such as the asset name of a built-in font.
    if (type == 2) {
      return FileStorage.buildHashedPath(FileStorage.getFontDirPath(), getFile());
    } else {
      return getFile();
    }
  }


  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(type);
    dest.writeInt(seq);
    dest.writeString(name);
    if (type == 1) {
      dest.writeInt((Integer) icon);
    } else {
      dest.writeString(String.valueOf(icon));
    }
    dest.writeString(file);
    dest.writeLong(fsize);
    dest.writeInt(byIndex);
  }

}
