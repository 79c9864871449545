/*
 * Adapter for a horizontal font picker with one shared selected index. Built-in fonts (type 1)
 * show a sample label drawn in their own typeface and become selected on click. Other fonts show
 * an icon and a download button, wrapped in TemplateDownloadButton, and become selected when its
 * callback reports the font in use. selectByFile maps a stored path back to a list index.
 */
package com.galnovio.wonderfie.source.font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.template.storage.SceneTemplateProvider;
import com.galnovio.wonderfie.template.download.DownloadManager;
import com.galnovio.wonderfie.template.download.TemplateDownloadButton;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.view.horizontallist.AbsHListView;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

public final class FontListAdapter extends BaseAdapter {
  /**
   * Index into fonts. Rows compare it against their position to show the selection bar.
   */
  private int selectedIndex = 0;
  private Context context;
  private LayoutInflater inflater;
  private List<Font> fonts;
  private int itemWidth;
  private ImageLoaderWrapper imageLoader;
  private SceneTemplateProvider templateManager;

  public FontListAdapter(Context context, List<Font> fonts) {
    this.context = context;
    this.fonts = fonts;
    inflater = LayoutInflater.from(context);
    itemWidth = CommonUtils.dpToPx(context, 60.0F);
    imageLoader = new ImageLoaderWrapper((byte) 0);
    templateManager = new SceneTemplateProvider();
  }

  public final int getSelectedIndex() {
    return selectedIndex;
  }

  /**
   * Entries whose file is a valid URL are converted to their hashed local path before comparing;
   * other entries are compared by their raw name. For example, a built-in "abc" matches "abc". A
   * null or empty file selects 0, and a file with no match keeps the previous selection.
   */
  public final void selectByFile(String file) {
    if (TextUtils.isEmpty(file)) {
      selectedIndex = 0;
    } else {
      int length = fonts.size();
      for (int i = 0; i < length; i++) {
        String fontFile = fonts.get(i).getFile();
        if (URLUtil.isValidUrl(fontFile)) {
          fontFile = FileStorage.buildHashedPath(FileStorage.getFontDirPath(), fontFile);
        }
        if (file.equals(fontFile)) {
          selectedIndex = i;
          return;
        }
      }
    }
  }

  public interface OnFontSelectListener {
    void onFontSelected(Font font);
  }

  private OnFontSelectListener listener;

  public final void setOnFontSelectListener(OnFontSelectListener listener) {
    this.listener = listener;
  }

  @Override
  public final int getCount() {
    return fonts != null ? fonts.size() : 0;
  }

  @Override
  public final Object getItem(int position) {
    return fonts != null ? fonts.get(position) : null;
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  @Override
  public final View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder holder = null;
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = inflater.inflate(R.layout.font_item, null);
      holder.selectedBar = (ImageView) convertView.findViewById(R.id.font_selected);
      holder.label = (TextView) convertView.findViewById(R.id.font_name);
      holder.icon = (ImageView) convertView.findViewById(R.id.font_icon);
      holder.button = (Button) convertView.findViewById(R.id.font_download);
      convertView.setTag(holder);
      LinearLayout layout = (LinearLayout) convertView;
      // The width is fixed at 60dp, and the height is -1, which is MATCH_PARENT.
      layout.setLayoutParams(new AbsHListView.LayoutParams(itemWidth, -1));
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    // INVISIBLE rather than GONE keeps the bar's space, so the row layout does not shift when the
    // selection changes.
    if (selectedIndex == position) {
      holder.selectedBar.setVisibility(View.VISIBLE);
    } else {
      holder.selectedBar.setVisibility(View.INVISIBLE);
    }

    final Font font = fonts.get(position);
    // type 1: built-in font shipped in assets
    if (font.getType() == 1) {
      // Every built-in row shows the same text, and only the typeface loaded from the font's name
      // differs.
      holder.label.setText(WFApp.getInstance().getString(R.string.font_display));
      Typeface typeface = FontUtils.loadAssetTypeface(font.getName());
      holder.label.setTypeface(typeface);
      holder.label.setVisibility(View.VISIBLE);
      // Each branch sets all three visibilities because a recycled row may have shown the other
      // kind of font.
      holder.icon.setVisibility(View.GONE);
      holder.button.setVisibility(View.INVISIBLE);
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          selectedIndex = position;
          notifyDataSetChanged();
          if (listener != null) {
            listener.onFontSelected(font);
          }
        }
      });
    } else {
      holder.label.setVisibility(View.GONE);
      holder.icon.setVisibility(View.VISIBLE);
      holder.button.setVisibility(View.VISIBLE);
      imageLoader.display(font.getIcon(), holder.icon);

      // A fresh wrapper is bound on each getView around the recycled Button, so it always refers
      // to the current font and position.
      final TemplateDownloadButton button = new TemplateDownloadButton(
          templateManager, holder.button, null
      );
      button.setStyle(
          R.drawable.basic_btn_blue_bg, R.drawable.basic_btn_blue_bg, R.drawable.basic_btn_blue_bg
      );
      button.bind(font, new TemplateDownloadButton.DownloadCallback() {
        @Override
        public final void onUseTemplate(TemplateObject template) {
          // Using a downloaded font selects it the same way a click on a built-in row does.
          selectedIndex = position;
          FontListAdapter.this.notifyDataSetChanged();
          if (listener != null) {
            listener.onFontSelected((Font) template);
          }
        }

        @Override
        public final DownloadManager.DetailHolder getQueue() {
          // The download is described as a single file, the font's file, with the font's size as
          // its total.
          DownloadManager.DetailHolder queue = new DownloadManager.DetailHolder();
          queue.fileSize = font.getFsize();
          List<String> files = new ArrayList<>();
          files.add(font.getFile());
          queue.files = files;
          return queue;
        }

        @Override
        public final void onDownloadFinished(TemplateObject template) {
          // The finished template is saved through the same provider that backs the download
          // button.
          templateManager.save(template);
        }

        @Override
        public final boolean isDownloaded() {
          return true;
        }
      });

      // A click anywhere on the row is forwarded to the download button's handler.
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          button.handleClick();
        }
      });
    }

    return convertView;
  }

  /**
   * Static, and touches no adapter state: it only calls cancelAll on the shared DownloadManager
   * instance.
   */
  public static void clearDownloads() {
    DownloadManager.getInstance().cancelAll();
  }

  final class ViewHolder {
    ImageView selectedBar;
    TextView label;
    ImageView icon;
    Button button;
  }
}
