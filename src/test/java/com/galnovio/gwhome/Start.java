package com.galnovio.gwhome;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubdevice.StandInDevice;
import stubserver.Server;

/**
 * The program's start (mvn -B test -Dtest=Start): boots the launcher under Robolectric as the
 * host, with the server replacement on a loopback port, follows every screen the app opens and
 * saves each under target/screens.
 * -Dhost.refuse=true refuses the permissions the app asks for; -Dhost.device=Gimbal-Dock switches
 * on the phone's Bluetooth and location and the stand-in device (stubs/device) advertising that name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Server server = Host.startServer();
        Host.startBroker();
        Host host = new Host();
        host.grant = !Boolean.getBoolean("host.refuse");
        // a photo on the device, for the photo browser the shutter camera's gallery button opens
        Host.addPhoto(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                + "/Camera/IMG_0001.jpg", System.currentTimeMillis(), Color.RED);
        // the stand-in device, switched on and advertising the name asked for
        String device = System.getProperty("host.device", "");
        if (!device.isEmpty()) {
            Host.bluetoothAndLocationOn();
            StandInDevice.dock(device, "11:22:33:44:55:66").startAdvertising();
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = host.launch(MainActivity.class, launcher);
        while (screen != null) {
            host.save(screen);
            host.startServices();
            System.out.println("screen: " + screen.getClass().getName());
            screen = host.follow(screen);
        }
        server.stop();
    }
}
