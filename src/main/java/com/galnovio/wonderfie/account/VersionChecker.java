/*
 * Asks the server whether a newer app version exists and, if so, shows an upgrade dialog over the
 * activity that started the check. checkForUpdate runs fetchVersionInfo on a new thread, which
 * posts the current version code and stores the reply's fields. The dialog is shown on the UI
 * thread only if that activity is still on top; otherwise updatePending is set instead.
 * showUpdateDialog reads the stored fields and activity, so it needs a successful fetch first.
 */
package com.galnovio.wonderfie.account;

import android.app.Activity;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.ImagePicker;
import com.galnovio.wonderfiebasic.R;

import org.json.JSONObject;

public final class VersionChecker {
	
	private static VersionChecker instance;
	private String configSection = "version";
	
	private String versionInfo;
	private String version;
	private String displayVersion;
	private String upgradeUrl;
	private String errorMessage;
	
	private int retCode; // 0=没有新版本；1=推荐升级；2=强烈推荐升级；3=不升级无法使用APP或者限制使用
	
	private boolean updatePending = false;
	private boolean checkStarted = false;
	private Activity activity;
	
	private VersionChecker()
	{
		
	}
	
	public static VersionChecker getInstance()
	{
		if (instance == null)
		{
			instance = new VersionChecker();
		}
		
		return instance;
	}
	
	public static boolean isVersionCheckOpen()
	{
		// Only the exact string "true" enables the check; a missing value gives false.
		return "true".equals(ConfigManager.getInstance().getString("Version", "open"));
	}

	public final void checkForUpdate(final Activity act)
	{
		// Nothing here resets checkStarted, so later calls on this instance return at once, even
		// after a failed fetch.
		if (checkStarted) return;
		checkStarted = true;
		
		activity = act;
		
		new Thread(new Runnable() {
			@Override
            public void run() {
				if (fetchVersionInfo(activity))
				{
					// Compares the top activity's class name with the starting activity's, so
					// another screen opened in the meantime defers the dialog.
					if (!DeviceInfo.getTopActivityClassName().equals(activity.getComponentName().getClassName()))
					{
						updatePending = true;
						return;
					}
					activity.runOnUiThread(new Runnable() {
						@Override
                        public final void run() {
							showUpdateDialog();
						}
					});
				}
			}
		}).start();
	}
	
	public final boolean fetchVersionInfo(Activity act)
	{
		activity = act;
		
		try
		{
			HttpRequest request = new ApiRequest("", configSection, false);
			request.addParam("ver", String.valueOf(WFApp.getInstance().getVersionCode()));
			request.post();
			if (!request.isFailed())
			{
				JSONObject responseData = new JSONObject(request.getResponseString());
				retCode = CommonUtils.optInt(responseData, "RetCode", 0);
				// A reply without RetCode counts as 0, meaning no new version, and missing text
				// fields become empty strings.
				if (retCode != 0) {
					versionInfo = CommonUtils.optString(responseData, "versionInfo", "");
					version = CommonUtils.optString(responseData, "version", "");
					displayVersion = CommonUtils.optString(responseData, "displayVersion", "");
					upgradeUrl = CommonUtils.optString(responseData, "upgradeUrl", "");
					
					return true;
				}
				else
				{
					errorMessage = WFApp.getInstance().getString(R.string.wf_version_latest);
				}
			}
			else
			{
				errorMessage = WFApp.getInstance().getString(R.string.wf_basic_network_error);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			// Network exceptions and malformed JSON both end here. errorMessage is not cleared on
			// success, so it keeps the text of the last failure.
			errorMessage = WFApp.getInstance().getString(R.string.wf_basic_unknown_error);
		}
		
		return false;
	}
	
	public final String getErrorMessage()
	{
		return errorMessage;
	}

	/**
	 * 检测到有更新版本，弹出的对话框
	 */
	public final void showUpdateDialog()
	{
		updatePending = false;
		ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setTitleText(activity.getString(R.string.wf_version_findnew) + displayVersion);
        dialog.setMessageText(versionInfo);
		// Only codes 1 and 2 offer a "no upgrade" button. For any other code, setCancelable(false) is
		// applied instead.
		if (retCode == 1 || retCode == 2) {
            dialog.setCancelButton(R.string.wf_version_no_upgrade, new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    // cancel
                }
            });
		} else {
            dialog.setCancelable(false);
		}
        dialog.addConfirmButton(R.string.wf_version_upgrade, new ConfirmDialog.ConfirmCallback() {

            @Override
            public void onConfirm() {
                // For code 3 the starting activity is finished before the upgrade URL opens; codes
                // 1 and 2 keep it open.
                if (retCode == 3) {
                    activity.finish();
                }
                ImagePicker.openUrl(activity, upgradeUrl);
            }
        });
        dialog.show();
	}
	
}
