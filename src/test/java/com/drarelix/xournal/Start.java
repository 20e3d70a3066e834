/*
 * Builds MainActivity with Robolectric's activity controller, lets it settle, renders its whole
 * window into a bitmap and saves that as a PNG named by -Dstart.png or target/screen.png. draw is
 * also what MainActivityTest calls after each action, so the tests and this start command see the
 * same screen.
 */
package com.drarelix.xournal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here (the README's start command, not a test): it
 * launches MainActivity as a device does, with the file named by -Dstart.file as a file: URI in the
 * intent's data when one is given, draws the window once and writes it to the PNG that it prints.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // An empty property, the default, leaves the intent with no action or data.
        String file = System.getProperty("start.file", "");
        if (!file.isEmpty()) {
            // getAbsoluteFile resolves a relative name against the working directory, so the URI
            // always carries a full path.
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(file).getAbsoluteFile()));
        }
        Bitmap bitmap = draw(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
        File png = new File(System.getProperty("start.png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }

    /** Lets the main thread run, then draws the window once, as a device does before touches. */
    static Bitmap draw(Activity activity) {
        // Runs the main looper's queued tasks first, so fragment transactions and layout posted
        // during setup are done before the window is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out: a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }
}
