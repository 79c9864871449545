/*
 * Handles taps in the brand dialog that BrandLauncher.show builds when no app answers its intent.
 * Each brand button stores that brand's device and remote name lists in ProductPrefs before the
 * dock screen or activity opens, so those lists are already written by then. The close button
 * cancels the dialog, and every other tap dismisses it.
 */
package com.galnovio.wonderfie.gwbrand;

import android.app.Dialog;
import android.view.View;

import com.torrodor.util.ProductPrefs;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfiedock.model.DockManager;

import java.util.Arrays;
import java.util.Collections;

final class BrandDialogListener implements View.OnClickListener {
	final BrandLauncher launcher;
	final BaseActivity activity;
	final Dialog dialog;
	
	BrandDialogListener(BrandLauncher launcher, BaseActivity activity, Dialog dialog) {
		this.launcher = launcher;
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View v) {
		int id = v.getId();
		if (id == R.id.gwbrand_fiebot) {
			ProductPrefs.setDeviceList(Arrays.asList("FieBot-Dock", "FieBot-Dock2L", "FieBot-Dock2", "FieBot-DockL1"));
			ProductPrefs.setRemoteList(Arrays.asList("FieBot-Rmt", "FieBot-Rmt2"));
			DockManager.getInstance().openFieBot(activity, "Fiebot");
		} else if (id == R.id.gwbrand_afu) {
			ProductPrefs.setDeviceList(Arrays.asList("Genie-AFu2", "A-Fu"));
			ProductPrefs.setRemoteList(Collections.singletonList("NOTHING"));
			DockManager.getInstance().openFieBot(activity, "A-Fu");
		} else if (id == R.id.gwbrand_genie) {
			ProductPrefs.setDeviceList(Arrays.asList("Genie-Dock", "GenieIR-Dock", "Genie-Dock3"));
			ProductPrefs.setRemoteList(Collections.singletonList("Genie-Rmt"));
			
			// The Genie button opens the activity named under GwBrand/AdingConnectCustomClassName
			// when that class can be loaded, and falls back to the dock screen when it cannot.
			String clsName = ConfigManager.getInstance().getString("GwBrand", "AdingConnectCustomClassName");
			try {
				Class<?> targetCls = Class.forName(clsName);
				activity.startActivity2(targetCls);
			} catch (ClassNotFoundException e) {
				DockManager.getInstance().openFieBot(activity, "Genie_Hv");
			}
		} else if (id == R.id.gwbrand_close) {
			dialog.cancel();
			// Returning here keeps a close tap from also reaching dismiss below; any other id,
			// including an unknown one, dismisses.
			return;
		}
		
		dialog.dismiss();
	}
}
