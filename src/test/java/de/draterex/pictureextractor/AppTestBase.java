package de.draterex.pictureextractor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.draterex.storage.Storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as a user does and serves web pages from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp-xhdpi")
public abstract class AppTestBase {

    /** Path to body; a path ending in "!slow" is answered after a second. */
    protected final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    protected HttpServer server;
    protected String host;
    protected ActivityController<PictureViewActivity> controller;
    protected PictureViewActivity activity;

    @Before
    public void startServerAndApp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = pages.get(path);
            if (body == null && (body = pages.get(path + "!slow")) != null)
                sleep(1500);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null)
                    out.write(body);
            }
        });
        server.start();
        host = "127.0.0.1:" + server.getAddress().getPort();
        startApp();
    }

    /** Starts the app as a new process would, with no pictures in memory. */
    protected void startApp() throws Exception {
        java.lang.reflect.Field instance = Storage.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        controller = Robolectric.buildActivity(PictureViewActivity.class).setup();
        activity = controller.get();
        pump(200);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A small PNG of two colours, so the app does not hide it as single-coloured. */
    protected static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.setPixel(0, 0, Color.WHITE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Searches a page of count pictures, p0.png 20 pixels wide, each one a pixel wider. */
    protected void searchPictures(int count) {
        StringBuilder page = new StringBuilder();
        for (int i = 0; i < count; i++) {
            pages.put("/p" + i + ".png", png(20 + i, 10, Color.RED));
            page.append("<img src=\"p").append(i).append(".png\">");
        }
        pages.put("/many.html", page.toString().getBytes());
        search(host + "/many.html");
    }

    /** Runs the UI thread's work for about ms milliseconds while the workers go on. */
    protected static void pump(long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(10);
        }
    }

    /** Types the text into the field, taps the search action and waits until the search ends. */
    protected void search(String text) {
        ((EditText) activity.findViewById(R.id.search_text)).setText(text);
        ((ProgressBar) activity.findViewById(R.id.progress_bar)).setProgress(0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        awaitSearch();
    }

    /** Waits for an error dialog, or for the progress bar to reach 100 and hide. */
    protected void awaitSearch() {
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progress_bar);
        for (int i = 0; i < 1000 && dialogMessage() == null
                && !(bar.getProgress() == 100 && bar.getVisibility() == View.GONE); i++)
            pump(20);
        pump(300);
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    protected RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.picture_recycler_view);
    }

    /** The lines of each card on the screen, top to bottom. */
    protected List<String> cards() {
        List<String> cards = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            cards.add(text(card, R.id.textView) + " | " + text(card, R.id.textView2) + " | "
                    + text(card, R.id.textView3) + " | " + text(card, R.id.textView4));
        }
        return cards;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
