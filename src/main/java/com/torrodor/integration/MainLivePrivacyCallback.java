/*
 * Applies a privacy change once the action succeeds. On success the stored privacy index is set to
 * the chosen index, share info is refreshed and the privacy layout is hidden. On failure only the
 * progress dialog closes.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.live.LiveAction;
import com.galnovio.wonderfie.WFApp;

final class MainLivePrivacyCallback implements LiveAction.PrivacyCallback {

    MainLivePrivacyCallback(Main main, int privacyIndex) {
        this.main = main;
        this.privacyIndex = privacyIndex;
    }

    @Override
    public final void onSuccess() {
        WFApp.getInstance().dismissProgress();
        this.main.liveStreamer.setPrivacyIndex(this.privacyIndex);
        this.main.refreshLiveShareInfo();
        this.main.mLivePrivacyLayout.setVisibility(View.GONE);
    }

    @Override
    public final void onFailure() {
        WFApp.getInstance().dismissProgress();
    }

    final Main main;
    final int privacyIndex;
}
