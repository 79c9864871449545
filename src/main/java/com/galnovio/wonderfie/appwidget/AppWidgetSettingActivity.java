/*
 * Lets the user choose what the book widget shows: one album (mode 0), the albums with one tag
 * (mode 1) or all albums (mode 2). The single-album and tag choices open picker screens, and their
 * results are saved in onActivityResult; the all-albums choice is saved on the click itself. Each
 * save goes through saveAndFinish, which refreshes the widget and closes the screen.
 */
package com.galnovio.wonderfie.appwidget;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.gui.BookSingleSelectActivity;
import com.galnovio.wonderfie.book.gui.BookTagSelectActivity;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfiebook.R;

public class AppWidgetSettingActivity extends BaseActivity implements View.OnClickListener {
	
	@Override
	protected final int getLayoutId() {
		return R.layout.appwidget_setting;
	}
	
	@Override
	protected final String getTitleText() {
		return getString(R.string.wf_book_appwidget);
	}

	@Override
	protected final void initViews(Bundle savedInstanceState) {
		findViewById(R.id.layout_single).setOnClickListener(this);
		findViewById(R.id.layout_tag).setOnClickListener(this);
		findViewById(R.id.layout_all).setOnClickListener(this);
		// Checks the row for the saved mode; any value other than 0, 1 or 2 leaves no row checked.
		int s = AppWidgetPrefs.getMode();
		switch (s) {
			case 0 :
				findViewById(R.id.iv_single_checked).setVisibility(View.VISIBLE);			
				break;
			case 1 :
				findViewById(R.id.iv_tag_checked).setVisibility(View.VISIBLE);			
				break;
			case 2 :
				findViewById(R.id.iv_all_checked).setVisibility(View.VISIBLE);			
				break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		if (resultCode == RESULT_OK) {
			// 14109 is the single-album picker. Any other successful result is read as the tag
			// picker's, which onClick starts with request code 14001.
			if (requestCode == 14109) {
				int albumID = data.getExtras().getInt("album_seq");
				AppWidgetPrefs.setMode(0);
				AppWidgetPrefs.setAlbumSeq(albumID);
				saveAndFinish();
			} else {
				int tagID = data.getExtras().getInt("tag_seq");
				AppWidgetPrefs.setMode(1);
				// The chosen tag is written straight to the "data" preferences, while the mode
				// goes through AppWidgetPrefs.
				SharedPreferences sp = WFApp.getInstance().getSharedPreferences("data", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("appwidget_tag_seq", tagID);
				editor.commit();
				saveAndFinish();
	
			}
		}
	}
	
	private void saveAndFinish() {
		// Refreshing before finishing makes the widget's factory reload with the new mode.
		AppWidgetProvider_book.refresh();
		Toast.makeText(this, R.string.wf_setting_save, Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK);
		finish();
	}

	public void onClick(View view) {
		int id = view.getId();
		
		if (id == R.id.layout_single) {
			 //one
			startActivityForResult2(BookSingleSelectActivity.class, 14109);
		} else if (id == R.id.layout_tag) {
			//tag
			Bundle bundle = new Bundle();
			bundle.putString("name", getString(R.string.wf_book_tag_single_select));
			bundle.putInt("mode", 1);
			// Passes the currently saved tag along to the picker.
			bundle.putInt("tag_seq", AppWidgetPrefs.getTagSeq());
			LaunchRequest lRequest = new LaunchRequest();
			lRequest.setExtras(bundle);
			lRequest.setRequestCode(14001);
			startWithOptionsClass(lRequest, BookTagSelectActivity.class);
		} else if (id == R.id.layout_all) {
			//all
			AppWidgetPrefs.setMode(2);
			saveAndFinish();
		}
	}

	@Override
	protected final String getPageName() {
		return getString(R.string.ga_bookbasic_appwidget_setting);
	}

}
