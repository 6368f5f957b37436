/*
 * Launches MainActivity with the launcher intent, draws the window's root view into a bitmap of
 * the same size and writes it out as a PNG. The path can be changed with the screen system
 * property, and the test passes only when the written file is larger than 1000 bytes.
 */
package com.zalmetro.mycalendar;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as the launcher does and saves its first screen as target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchShot {
    @Test
    public void firstScreen() throws Exception {
        View screen = Phone.launch().get().getWindow().getDecorView();
        // NATIVE graphics mode lets drawing produce real pixels; the bitmap takes its size from
        // the laid-out decor view.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File(System.getProperty("screen", "target/screen.png"));
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        try (FileOutputStream out = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        assertTrue(file.length() > 1000);
    }
}
