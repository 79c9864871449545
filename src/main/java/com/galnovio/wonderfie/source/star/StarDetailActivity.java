package com.galnovio.wonderfie.source.star;

import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.ActivityStack;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.photo.PhotoIndexer;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImagePicker;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiesource.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one star entry passed in as JSON. The menu action downloads the entry's PNG into the
 * portrait folder and opens it in the photo preview.
 */
public class StarDetailActivity extends BaseActivity implements View.OnClickListener {
	private String originalUrl;
	private String pngUrl;
	private ImageLoaderWrapper imageLoader;

	@Override
	protected final int getLayoutId() {
		return R.layout.source_star_detail;
	}

	@Override
	protected final void initViews(Bundle savedInstanceState) {
		// The launching intent must carry the entry as a JSON string under the "stardetail" extra.
		String json = getIntent().getExtras().getString("stardetail");

		try {
			AppLog.info(getClass(), json);
			JSONObject obj = new JSONObject(json);

			// Missing keys fall back to "", so the name and URLs are empty strings rather than
			// null once parsing succeeds.
			String name = CommonUtils.optString(obj, "star_name", "");

			getTitleView().setText(name);

			originalUrl = CommonUtils.optString(obj, "img-origin", "");

			findViewById(R.id.viewOriginal).setOnClickListener(this);

			ImageView logoImageView = (ImageView) findViewById(R.id.starImage);
			String imageUrl = CommonUtils.optString(obj, "img-l", "");
			String localDir = FileStorage.getStarTempDirPath();
			
			imageLoader = new ImageLoaderWrapper(localDir);
			// The first handler runs when the image loads and the second when it fails. Both hide
			// the spinner.
			imageLoader.displayWithCallbacks(imageUrl, logoImageView, new MessageHandler() { //success
						@Override
						public void handle(Message msg) {
							// Callbacks can arrive after the screen started closing, so views are
							// not touched then.
							if (isFinishing()) {
								return;
							}

							findViewById(R.id.loadingProgress).setVisibility(View.GONE);
						}
					}, new MessageHandler() { //fail
						public void handle(Message msg) {
							if (isFinishing()) {
								return;
							}

							findViewById(R.id.loadingProgress).setVisibility(View.GONE);

							Toast.makeText(getApplicationContext(),
									R.string.wf_basic_network_error,
									Toast.LENGTH_SHORT).show();
						}
					});

			pngUrl = CommonUtils.optString(obj, "png", "");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.source_star_detail, menu);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuUse) {

			WFApp.getInstance().showProgress(this, "", true);

			// The file name is the MD5 hex of the PNG URL, so the same URL always maps to the same
			// path in the portrait folder.
			final String fullpngPath = FileStorage.getAppPortraitDirPath()
					+ CommonUtils.md5Hex(pngUrl.getBytes()) + ".png";

			if (imageLoader != null) {
				imageLoader.downloadTo(pngUrl, fullpngPath, new MessageHandler() { //success
							@Override
							public void handle(Message msg) {
								if (isFinishing()) {
									return;
								}
								
								WFApp.getInstance().dismissProgress();

								Bundle extras = new Bundle();
								// filepath
								extras.putString("filepath", fullpngPath);
								// ChooseUse
								extras.putBoolean("ChooseUse", true);
								// history
								extras.putBoolean("history", true);
														
								LaunchRequest r = new LaunchRequest();
								r.setExtras(extras);
								// The preview is started first, and only then is the stack unwound
								// back to StarListActivity.
								startWithOptionsName(r,
										"com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity");
								
								ActivityStack.getInstance().finishTo(StarListActivity.class);
								// The new file is announced to the media index, the photo index
								// and the history list, so the portrait shows up in all three.
								CommonUtils.notifyImageAdded(WFApp.getInstance(), new String[]{fullpngPath}, true);
								PhotoIndexer.refresh();
								WFApp.getInstance().sendAppBroadcast("com.galnovio.wonderfie.action.history.refresh", null);

								reportResourceEventWithExtra(R.string.ga_star_portrait, pngUrl);
							}
						}, new MessageHandler() { //fail
							// On failure the progress is dismissed and the user stays on this
							// screen.
							public void handle(Message msg) {
								if (isFinishing()) {
									return;
								}
								
								WFApp.getInstance().dismissProgress();
								
								Toast.makeText(getApplicationContext(),
										R.string.wf_basic_network_error,
										Toast.LENGTH_SHORT).show();
							}
						});
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (imageLoader != null) {
			// Pending loads are cancelled when the screen is destroyed. The isFinishing checks
			// cover messages that still arrive.
			imageLoader.cancelDownloads();
		}
	}

	@Override
	protected final String getPageName() {
		return getString(R.string.ga_star_detail);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.viewOriginal) {
			// The original URL is reported before it is opened.
			reportResourceEventWithExtra(R.string.ga_star_view_orig, originalUrl);
			ImagePicker.openUrl(StarDetailActivity.this, originalUrl);
		}
	}
}
