package com.torrodor.integration;

final class MainCameraReadyTask implements Runnable {

    MainCameraReadyTask(MainCaptureListener listener) {
        this.this$1 = listener;
    }

    @Override
    public final void run() {
        if(this.this$1.main.mSettingsPanel != null) {
            Main.refreshItemList(this.this$1.main);
        }

        // On camera id 1 the flash is disabled and dimmed to half alpha, and an open flash popup
        // is closed.
        if(this.this$1.main.cameraView.getCameraId() == 1) {
            this.this$1.main.flashButton.setEnabled(false);
            // The tag is null-checked before equals, because the popup may hold no tag.
            if(this.this$1.main.containerLayout.getTag() != null && this.this$1.main.containerLayout.getTag().equals("FlashLight") && this.this$1.main.containerLayout.getVisibility() == 0) {
                this.this$1.main.containerLayout.removeAllViews();
                this.this$1.main.containerLayout.setVisibility(8);
            }

            this.this$1.main.flashButton.setAlpha(0.5F);
        } else {
            this.this$1.main.flashButton.setEnabled(true);
            this.this$1.main.flashButton.setAlpha(1.0F);
        }

        // Dock state and settings refresh after every camera change, whichever camera is active.
        this.this$1.main.toggleDockState();
        this.this$1.main.captureControl.handleBack();
    }

    final MainCaptureListener this$1;
}
