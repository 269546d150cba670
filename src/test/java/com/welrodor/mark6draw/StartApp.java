/*
 * Opens the main screen under Robolectric with native graphics while a local results site server
 * serves the draw data file, prints every shown text of its window and saves a PNG of the window
 * under target. The server is stopped in finally, whatever the rendering does.
 */
package com.welrodor.mark6draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import resultsite.ResultsSiteServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): opens the main screen under Robolectric, the host here, with the
 * results-site stand-in running, prints the screen's texts and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The data file comes from the resultsite.data system property, falling back to the
        // bundled draws.txt.
        ResultsSiteServer site = TestSite.start(
                Paths.get(System.getProperty("resultsite.data", "src/test/resources/resultsite/draws.txt")));
        try {
            Mark6DrawActivity activity = Robolectric.buildActivity(Mark6DrawActivity.class).setup().get();
            // Gives the screen's background fetch time to reach the server before the main looper
            // runs what it posted.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            site.stop();
        }
    }

    /**
     * Walks the view tree depth first and prints the text of each TextView that is shown; hidden
     * TextViews print nothing.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
