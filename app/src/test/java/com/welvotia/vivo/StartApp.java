package com.welvotia.vivo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import panelistapi.PanelistApiServer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program in its host, as Android would: the panelist API stand-in on 127.0.0.1:8099
 * (the URL in the app's vertosdk.properties), the Application (Robolectric creates it), then the
 * manifest's launcher activity, following the screens the app opens. Writes a screenshot of the
 * screen reached to target/screen.png and prints its name.
 * Run: mvn -B -q -pl app -am verify -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.ServiceStarts.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server must be listening on port 8099 before the launch intent is sent, because the
        // app's properties point at that address.
        PanelistApiServer api = new PanelistApiServer(8099, null);
        AppHost host = new AppHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        host.app.startActivity(launch);

        Activity screen = null;
        // Each pass opens the next activity that the previous one started. The loop ends when none
        // is pending, so screen holds the last activity opened.
        for (Activity next; (next = host.openStarted()) != null; ) {
            screen = next;
        }

        View decor = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the whole window is drawn into it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        api.stop();
        System.out.println("Screen reached: " + screen.getClass().getSimpleName() + " (" + png.getAbsolutePath() + ")");
    }
}
