package com.galnovio.wonderfie.source.star;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.WebFragment;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfiesource.R;

/**
 * Hosts a WebFragment that shows the star list page.
 */
public class StarListActivity extends BaseActivity {

	@Override
	protected final int getLayoutId() {
		return R.layout.source_star_list;
	}

	@Override
	protected final String getTitleText() {
		return getString(R.string.wf_source_web_img);
	}

	@Override
	protected final void initViews(Bundle state) {
		// On recreation the fragment manager restores the "starlist" fragment itself. Adding it
		// again would stack a second copy.
		if (state != null) {
			return;
		}
		
		WebFragment web = new WebFragment();
		
		Bundle arg = new Bundle();
		arg.putString("url", ConfigManager.getInstance().getString("Source", "starListUrl"));
		// The bridge is named by its fully qualified class name, so renaming or moving StarJs must
		// update this string.
		arg.putString("jsInterface", "com.galnovio.wonderfie.source.star.StarJs");
		
		web.setArguments(arg);
		
		getSupportFragmentManager().beginTransaction().replace(R.id.pluginContent, web, "starlist").commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The page's file chooser was started on this activity: its answer goes back to the page.
		Fragment web = getSupportFragmentManager().findFragmentByTag("starlist");
		if (web != null) {
			web.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected final String getPageName() {
		return getString(R.string.ga_star_list);
	}

}
