/*
 * Base type for the member login dialogs. Subclasses implement show and may override the
 * activity-result and permission hooks, which do nothing by default. They also read the handler
 * stored by setCallback, and logEvent sends one analytics event under the member-login category
 * string.
 */
package com.galnovio.wonderfie.member.gui;

import android.content.Intent;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.Analytics;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiemember.R;

public abstract class BaseLoginDialog {

	protected MessageHandler callback;
	
	public abstract void show();
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	public void onPermissionResult(int requestCode) {}

	public final void setCallback(MessageHandler callback) {
		this.callback = callback;
	}

	static void logEvent(String action, String label) {
		Analytics.getInstance().trackEvent(WFApp.getInstance().getString(R.string.ga_member_login), action, label);
	}

}
