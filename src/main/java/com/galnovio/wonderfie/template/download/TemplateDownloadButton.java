/*
 * Drives a template's download button through four looks: download, downloading or waiting, paused
 * with a continue label, and use. bind() builds the key "dltemplate_<type name>_<seq>", which is
 * shared with the SharedPreferences file "template_status" and with DownloadManager, then picks
 * the starting look. Clicks and progress callbacks then move the button between looks. setStyle
 * and setUseText should run before bind. handleClick needs bind first, since it reads the template
 * and key. The button's tag holds the bound template, so listeners left over from an earlier bind
 * ignore updates meant for another template.
 */
package com.galnovio.wonderfie.template.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.AppDownloadDialog;
import com.galnovio.wonderfie.template.storage.SceneTemplateProvider;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfiesource.R;

/**
 * 模板src download及Use按钮类
 */
public final class TemplateDownloadButton {
    /**
     * Idle background has a default, but the downloading and use backgrounds default to 0, which
     * the code draws as transparent.
     */
    private int idleBackground = R.drawable.basic_btn_blue_bg;
    private int downloadingBackground;
    private int useBackground;
    private String useText;

    private SceneTemplateProvider checker;
    private DownloadCallback callback;
    private Button button;
    private ProgressBar progressBar;
    private TemplateObject template;
    private String templateKey;

    public TemplateDownloadButton(SceneTemplateProvider checker, Button button, ProgressBar progressBar) {
        this.checker = checker;
        this.button = button;
        this.progressBar = progressBar;
    }

    /**
     * 设置下载背景资源
     *
     * @param idleBackground
     * @param downloadingBackground 设为0时下载中背景透明
     * @param useBackground         设为0时Use背景透明
     */
    public final void setStyle(int idleBackground, int downloadingBackground, int useBackground) {
        this.idleBackground = idleBackground;
        this.downloadingBackground = downloadingBackground;
        this.useBackground = useBackground;
    }

    public final void bind(TemplateObject template, DownloadCallback callback) {
        this.template = template;
        // Example: type name "scene" and seq 12 give "dltemplate_scene_12"; each progress lookup,
        // pause and saved-progress check uses this key.
        this.templateKey = "dltemplate_" + this.template.getTempTypeName() + "_" + this.template.getSeq();
        this.callback = callback;
        // The tag is compared by identity in the progress listener to drop updates once the button
        // is bound to another template.
        this.button.setTag(template);
        if (this.checker.isDownloaded(template)) {
            this.showUseState();
        } else {
            DownloadManager.getInstance();
            // 有已保存的下载进度时显示继续下载
            if (WFApp.getInstance().getSharedPreferences("template_status", Context.MODE_PRIVATE).contains(this.templateKey)) {
                this.showPausedState((float) DownloadManager.getInstance().getSavedProgress(this.templateKey));
            } else if (DownloadManager.getInstance().isDownloading(this.templateKey)) {
                this.applyBackground();
                int progress = DownloadManager.getInstance().getProgress(this.templateKey);
                this.setProgress(progress);
                if (DownloadManager.getInstance().isWaiting(this.templateKey)) {
                    this.button.setText(WFApp.getInstance().getText(R.string.wf_source_download_waiting));
                } else {
                    this.button.setText(progress + "%");
                }
                // Registers a fresh listener so a rebound button keeps receiving progress for a
                // download already under way.
                DownloadManager.getInstance().addListener(this.templateKey, this.createProgressListener());
            } else {
                this.showDownloadButton();
            }
        }
    }

    /**
     * The progress bar is optional; every progress update goes through this null check.
     */
    private void setProgress(int progress) {
        if (this.progressBar != null) {
            this.progressBar.setProgress(progress);
        }
    }

    /**
     * Idle look; also reached from onReset. A click here always starts from 0, ignoring any saved
     * progress.
     */
    private void showDownloadButton() {
        this.setProgress(0);
        this.button.setBackgroundResource(this.idleBackground);
        this.button.setText(WFApp.getInstance().getText(R.string.wf_source_download));
        this.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TemplateDownloadButton.this.startDownload(0);
            }
        });
    }

    /**
     * A zero downloading background means transparent rather than a resource id.
     */
    private void applyBackground() {
        if (this.downloadingBackground == 0) {
            this.button.setBackgroundColor(Color.TRANSPARENT);
        } else {
            this.button.setBackgroundResource(this.downloadingBackground);
        }
    }

    /**
     * A negative savedProgress leaves the bar and text unchanged, but the click still passes that
     * value on to startDownload.
     */
    private void showPausedState(final float savedProgress) {
        this.applyBackground();
        if (savedProgress >= 0) {
            this.setProgress((int) savedProgress);
            this.button.setText(R.string.wf_source_download_continue);
        }
        this.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TemplateDownloadButton.this.startDownload(savedProgress);
            }
        });
    }

    public final void setUseText(String text) {
        this.useText = text;
    }

    /**
     * Uses the callback set by bind. When callback.isDownloaded() is true, the button and progress
     * bar are hidden rather than switched to the use look.
     */
    private void showUseState() {
        if (this.callback.isDownloaded()) {
            this.button.setVisibility(View.GONE);
            if (this.progressBar != null) {
                this.progressBar.setVisibility(View.GONE);
            }
        } else {
            if (this.useBackground == 0) {
                this.button.setBackgroundColor(Color.TRANSPARENT);
            } else {
                this.button.setBackgroundResource(this.useBackground);
            }
            // Null or empty custom text falls back to the default use string.
            if (TextUtils.isEmpty(this.useText)) {
                this.button.setText(R.string.wf_source_use);
            } else {
                this.button.setText(this.useText);
            }
            this.setProgress(100);
            this.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TemplateDownloadButton.this.callback.onUseTemplate(TemplateDownloadButton.this.template);
                }
            });
        }
    }

    /**
     * Already downloaded: use the template. Idle or paused: resume from the saved progress. While
     * a download is running the click is ignored.
     */
    public final void handleClick() {
        if (this.checker.isDownloaded(this.template)) {
            this.callback.onUseTemplate(this.template);
        } else {
            boolean downloading = DownloadManager.getInstance().isDownloading(this.templateKey);
            if (!downloading) {
                this.startDownload(DownloadManager.getInstance().getSavedProgress(this.templateKey));
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void startDownload(float savedProgress) {
        // Only the exact string "true" blocks downloading; the dialog casts the button's context
        // to Activity, so the button must live in an Activity.
        String disableDownload = ConfigManager.getInstance().getString("WonderfieSource", "disableDownloadForPaiDuoLa");
        if("true".equals(disableDownload)) {
            new AppDownloadDialog((Activity) this.button.getContext()).show();
            return;
        }
        this.applyBackground();
        if (savedProgress >= 0) {
            int progress = (int) savedProgress;
            this.setProgress(progress);
            // A non-empty download queue shows the waiting label instead of a percentage.
            if (DownloadManager.getInstance().getQueueSize() > 0) {
                this.button.setText(WFApp.getInstance().getText(R.string.wf_source_download_waiting));
            } else {
                this.button.setText(progress + "%");
            }
        }
        // While downloading, a click reads the current progress, shows the paused look first, then
        // pauses in DownloadManager.
        this.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = DownloadManager.getInstance().getProgress(TemplateDownloadButton.this.templateKey);
                TemplateDownloadButton.this.showPausedState(progress);
                DownloadManager.getInstance().pause(TemplateDownloadButton.this.templateKey);
            }
        });
        // The fractional saved progress is truncated to int as the resume point, e.g. 42.7 resumes
        // at 42.
        DownloadManager.getInstance().startDownload(this.template.getName(),
                this.templateKey,
                this.createProgressListener(),
                this.template.dlBasePath(),
                (int) savedProgress);
    }

    private DownloadManager.DownloadProgressListener createProgressListener() {
        return new DownloadManager.DownloadProgressListener() {
            @Override
            public void onProgress(int progress) {
                // Skips updates when the button has since been bound to a different template.
                Object tag = TemplateDownloadButton.this.button.getTag();
                if (tag != TemplateDownloadButton.this.template) {
                    return;
                }
                // Exactly 100 switches to the use look instead of showing "100%".
                if (progress == 100) {
                    TemplateDownloadButton.this.showUseState();
                } else {
                    TemplateDownloadButton.this.button.setText(progress + "%");
                    TemplateDownloadButton.this.setProgress(progress);
                }
            }

            @Override
            public void onFinished() {
                // Finish is reported only when a callback is bound.
                if (TemplateDownloadButton.this.callback != null)
                    TemplateDownloadButton.this.callback.onDownloadFinished(TemplateDownloadButton.this.template);
            }

            @Override
            public void onReset() {
                TemplateDownloadButton.this.showDownloadButton();
            }

            @Override
            public DownloadManager.DetailHolder getDetailHolder() {
                // Returns the callback's queue holder, or null when no callback is bound.
                if (TemplateDownloadButton.this.callback != null) {
                    return TemplateDownloadButton.this.callback.getQueue();
                }
                return null;
            }
        };
    }

    /**
     * Host hooks. isDownloaded here is separate from the provider check and decides whether a
     * finished template hides the button or shows "use".
     */
    public interface DownloadCallback {
        void onUseTemplate(TemplateObject template);

        void onDownloadFinished(TemplateObject template);

        DownloadManager.DetailHolder getQueue();

        boolean isDownloaded();
    }
}
