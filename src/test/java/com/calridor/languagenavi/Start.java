/*
 * Runs the app's launch once and saves a picture of the main screen. The server preference is
 * written before anything reads it, then the launcher activity is set up and its posted work is
 * run. The accessibility service is then created and connected, and the activity's whole window is
 * drawn into a PNG.
 */
package com.calridor.languagenavi;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.calridor.languagenavi.helper.PreferenceStore;
import com.calridor.languagenavi.services.AccessibilityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start under Robolectric, the host here (mvn -q test -Dtest=Start): MainActivity as
 * the launcher starts it, and the accessibility service as Android connects it, with the
 * translation server setting pointed at this machine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Written before the activity and service are built, so both read this address.
        new PreferenceStore(RuntimeEnvironment.getApplication()).setTranslationServer("http://localhost:2737");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Runs the work the setup posted, so the screen is complete before it is drawn.
        shadowOf(getMainLooper()).idle();
        System.out.println("Started " + activity.getComponentName().flattenToShortString());

        AccessibilityService service = Robolectric.buildService(AccessibilityService.class).create().get();
        // Robolectric's create calls only onCreate, so the connection callback is called here as
        // the system would.
        service.onServiceConnected();
        System.out.println("Started and connected " + service.getClass().getName());

        View screen = activity.getWindow().getDecorView();
        // The size comes from the layout done during setup; a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream fails to open.
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote a picture of the main screen to " + file);
    }
}
