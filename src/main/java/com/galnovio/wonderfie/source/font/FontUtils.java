/*
 * Loads Typefaces from the assets' "fonts" folder or from file paths, and turns the font assets
 * into Font objects for the picker lists. On failure each method prints the stack trace and
 * returns Typeface.DEFAULT or whatever list it has built so far, instead of throwing.
 */
package com.galnovio.wonderfie.source.font;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 字体工具类
 */
public final class FontUtils {
  /**
   * 加载asset中的字体文件
   *
   * @param fontName 字体文件名称，缺少.ttf后缀时自动补上
   */
  public static Typeface loadAssetTypeface(String fontName) {
    Typeface tf = Typeface.DEFAULT;
    if (!TextUtils.isEmpty(fontName)) {
      AssetManager mgr = WFApp.getInstance().getAssets();
      try {
        // The extension is added when missing, so "abc" loads "fonts/abc.ttf".
        if (!fontName.endsWith(".ttf")) {
          fontName += ".ttf";
        }
        tf = Typeface.createFromAsset(mgr, "fonts/" + fontName);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return tf;
  }

  /**
   * 读取asset/fonts字体文件，将其转化为font对象列表
   * 其中font的name就是文件名称，在获取字体的时候，调用loadTypeface，判断是否有路径，
   * 有路径则加载本地资源，否则通过getAssets加载
   */
  public static List<TemplateObject> listFontAssets() {
    List<TemplateObject> result = new ArrayList<>();
    AssetManager mgr = WFApp.getInstance().getAssets();
    try {
      // Names from the asset list become both the name and the file of each Font, which is how
      // FontListAdapter and selectByFile find them later.
      String[] names = mgr.list("fonts");
      for (String fontName : names) {
        // Every ".ttf" is stripped, so "abc.ttf" becomes "abc". loadAssetTypeface adds the
        // extension back when the font is drawn.
        fontName = fontName.replace(".ttf", "");
        Font item = new Font();
        item.setType(1);
        item.setName(fontName);
        item.setFile(fontName);
        result.add(item);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * 根据路径加载字体文件，如果文件不存在，则加载asset中的字体
   */
  public static Typeface loadTypeface(String path) {
    Typeface tf = Typeface.DEFAULT;
    if (!TextUtils.isEmpty(path)) {
      try {
        File fontFile = new File(path);
        // A path with no file on disk is treated as an asset name, so getFinalPath's output works
        // here for both downloaded and built-in fonts.
        if (fontFile.exists()) {
          tf = Typeface.createFromFile(path);
        } else {
          tf = loadAssetTypeface(path);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return tf;
  }
}
