/*
 * Drives a horizontal progress dialog for an AssetFeedReader feed. onStart builds a fresh
 * non-cancelable dialog whose maximum is the total byte count, and onProgress adds to it. onStop
 * or onFailure closes the dialog and shows either the success alert or the error alert.
 */
package com.torrodor.integration;

import android.app.ProgressDialog;

import com.torrodor.ble.AssetFeedReader;
import com.torrodor.ui.R;

final class MainIspProgressListener implements AssetFeedReader.FeedListener {

    MainIspProgressListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onStart(int totalByte) {
        // Any dialog left from an earlier feed is closed before the field is replaced, so only one
        // dialog shows at a time.
        this.dismissProgress();
        this.progressDialog = new ProgressDialog(this.main);
        this.progressDialog.setTitle(this.main.getString(R.string.ispDockTitleBarDialog));
        this.progressDialog.setMessage(this.main.getString(R.string.ispMsgBarDialog));
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setProgress(0);
        this.progressDialog.setMax(totalByte);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    @Override
    public final void onProgress(int secs) {
        // Progress that arrives before onStart, while there is no dialog yet, is ignored.
        if(this.progressDialog != null) {
            this.progressDialog.incrementProgressBy(secs);
        }

    }

    @Override
    public final void onStop() {
        this.dismissProgress();
        Main.showAlert(this.main, this.main.getString(R.string.ispAlertTitle), this.main.getString(R.string.ispUpdateSuccess));
    }

    @Override
    public final void onFailure() {
        this.dismissProgress();
        Main.showAlert(this.main, this.main.getString(R.string.ispErrorTitle), this.main.getString(R.string.ispErrorMsg));
    }

    private void dismissProgress() {
        // Dismissal is skipped while the activity is finishing. The field keeps its old dialog
        // reference either way.
        if(!this.main.isFinishing()) {
            if(this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

        }
    }

    final Main main;
    private ProgressDialog progressDialog;
}
