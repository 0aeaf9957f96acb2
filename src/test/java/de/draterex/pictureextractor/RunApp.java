package de.draterex.pictureextractor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here: types the first argument into the text field,
 * searches, prints what the screen shows and writes the window as a PNG to the second argument.
 * Not named like a test, so the test run leaves it out.
 */
public class RunApp extends AppTestBase {

    public static void main(String[] args) {
        System.setProperty("app.input", args[0]);
        System.setProperty("app.png", args[1]);
        Result result = new JUnitCore().run(RunApp.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        search(System.getProperty("app.input"));
        pump(1000);
        for (String card : cards())
            System.out.println("card: " + card);
        System.out.println("cards listed: " + list().getAdapter().getItemCount());
        if (dialogMessage() != null)
            System.out.println("dialog: " + dialogMessage());
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("app.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: " + System.getProperty("app.png"));
    }
}
