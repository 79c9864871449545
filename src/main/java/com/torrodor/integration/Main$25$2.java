package com.torrodor.integration;

import com.torrodor.live.LiveAction;

final class Main$25$2 implements LiveAction.StatusCallback {

    Main$25$2(Main$25 listener) {
        this.this$1 = listener;
    }

    /**
     * Both outcomes clear the reconnecting flag, so the next onRestarting may check again.
     */
    @Override
    public final void onResult(boolean reset) {
        Main$25.access$1100(this.this$1);
        // The live stream restarts only when the status check asks for a reset.
        if(reset) {
            this.this$1.restartLive();
        }
    }

    @Override
    public final void onSuccess() {
        Main$25.access$1100(this.this$1);
    }

    final Main$25 this$1;
}
