/*
 * Shows the member privacy policy in a WebFragment. initViews builds the policy URL on a
 * background thread from the API URL, country code, device id and a checksum. It then adds the
 * fragment on the UI thread under the tag "memberprivacy", and activity results are passed on to
 * that fragment by tag. With no server URL it shows a network-error toast instead. A recreated
 * activity skips the build, because the fragment manager restores the fragment it already added.
 */
package com.galnovio.wonderfie.member.gui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.WebFragment;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfiemember.R;

public class MemberPrivacyActivity extends BaseActivity {

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_member_privacy;
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            return;
        }
        // Dismissed on the UI thread in both the error branch and the page branch; the error
        // branch skips this when the activity is already finishing.
        WFApp.getInstance().showProgress(this, "", true);
        new Thread(new Runnable() {
            public void run() {
                // The server URL is read off the UI thread; an empty one ends the worker without
                // adding the page.
                if (TextUtils.isEmpty(ApiRequest.getInstance().getServerUrl())) {
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                WFApp.getInstance().dismissProgress();
                                Toast.makeText(getApplicationContext(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    return;
                }
                // The query parameters are appended with a leading &, after whatever query
                // getApiUrl already ends with.
                final String url = ApiRequest.getInstance().getApiUrl()
                        + "&Fun=policy&op=getPolicy" + "&AreaCode="
                        + WFApp.getInstance().getCountryCode() + "&devCode="
                        + DeviceInfo.getOrCreateDeviceId() + "&chk="
                        + ApiRequest.getInstance().getChecksum();

                runOnUiThread(new Runnable() {
                    public void run() {
                        WFApp.getInstance().dismissProgress();
                        // Progress is dismissed before this check, so it does not outlive a
                        // finishing activity; only the fragment step is skipped.
                        if (isFinishing()) {
                            return;
                        }
                        WebFragment pageFragment = new WebFragment();
                        Bundle webArg = new Bundle();
                        webArg.putString("url", url);
                        pageFragment.setArguments(webArg);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.fragment_container, pageFragment,
                                        "memberprivacy").commitAllowingStateLoss();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The page's file chooser was started on this activity: its answer goes back to the page.
        Fragment web = getSupportFragmentManager().findFragmentByTag("memberprivacy");
        if (web != null) {
            web.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_member_agreement);
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_member_register_agreement);
    }
}
