/*
 * Maps an action string from the bottom option panel to a call on Main: "records" opens
 * MyLiveActivity, "start" begins a live on the streamer's platform, and "home" acts like the back
 * key.
 */
package com.torrodor.integration;

import android.content.Intent;

import com.torrodor.gui.OptionPanel;
import com.galnovio.wonderfie.member.live.MyLiveActivity;

final class MainBottomPanelListener implements OptionPanel.OptionListener {

    MainBottomPanelListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onSelected(String action) {
        if("records".equals(action)) {
            this.main.startActivity(new Intent(this.main, MyLiveActivity.class));
        }else if("start".equals(action)){
            // A platform other than 0 or 1 makes "start" do nothing except the panel reset.
            if(this.main.liveStreamer.getPlatform() == 0) {
                this.main.startBroadcastLive();
            }else if(this.main.liveStreamer.getPlatform() == 1) {
                this.main.startYoutubeLive();
            }
        }else if("home".equals(action)){
            this.main.onBackPressed();
        }
        // This reset runs after every action, including strings that match none of the three
        // branches.
        this.main.bottomPanelController.reset();
    }

    final Main main;
}
