/*
 * Calls app parts directly rather than through a normal search. It adds a folder of pictures to
 * the adapter, restores the last search on a new start and scrolls the list fragment to a card. It
 * also parses Google Images result links, fills and empties the id-keyed ImageBuffer ring, and
 * round-trips a PictureWrapper through Java serialization.
 */
package de.draterex.pictureextractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.TextView;

import de.draterex.mvpicture.ImageBuffer;
import de.draterex.mvpicture.PictureSearcher;
import de.draterex.mvpicture.PictureWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UncalledPartsTest extends AppTestBase {

    @Test
    public void addImageFolderListsTheFolderPictures() throws Exception {
        // Two PNGs of different sizes are written to a folder under the app's files directory.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pictures");
        folder.mkdirs();
        byte[] one = png(20, 10, Color.RED), two = png(30, 15, Color.BLUE);
        Files.write(new File(folder, "one.png").toPath(), one);
        Files.write(new File(folder, "two.png").toPath(), two);

        ((PictureAdapter) list().getAdapter()).addImageFolder(folder);
        // addImageFolder loads in the background, so the pump lets the cards appear before they
        // are read.
        pump(1000);

        List<String> cards = cards();
        Collections.sort(cards);
        // A card gives the file name, width x height, the byte length of the file and the
        // extension as the type.
        assertEquals(Arrays.asList("Name: one.png | Resolution: 20x10 px | Size: " + one.length + " B | Type: .png",
                "Name: two.png | Resolution: 30x15 px | Size: " + two.length + " B | Type: .png"), cards);
    }

    @Test
    public void newStartListsThePicturesOfTheLastSearchAgain() throws Exception {
        pages.put("/cat.png", png(20, 10, Color.RED));
        pages.put("/page.html", "<img src=\"cat.png\">".getBytes());
        search(host + "/page.html");
        List<String> before = cards();
        // The activity is fully destroyed before startApp creates a new one, so the cards after
        // the restart must come from the remembered search.
        controller.pause().stop().destroy();

        startApp();
        pump(500);

        assertEquals(before, cards());
        PictureDetailsActivity details = Robolectric.buildActivity(PictureDetailsActivity.class,
                new Intent(activity, PictureDetailsActivity.class).putExtra("picPos", 0)).setup().get();
        assertEquals("URL\nhttp://" + host + "/cat.png",
                ((TextView) details.findViewById(R.id.picture_details_url)).getText().toString());
    }

    @Test
    public void setPositionScrollsToTheCard() {
        searchPictures(12);
        ListFragment fragment = (ListFragment) activity.getFragmentManager().findFragmentById(R.id.list_container);

        // 12 pictures are listed, and setPosition(11) asks for the last one. The check then
        // requires card 11 to be the last visible item, which means the list scrolled to the end.
        fragment.setPosition(11);
        pump(200);

        assertEquals(11, ((LinearLayoutManager) list().getLayoutManager()).findLastVisibleItemPosition());
    }

    @Test
    public void searchOnlyGoogleImagesGivesTheAbsoluteImgurlAddresses() throws Exception {
        // The first imgurl is relative ("/a.png") and is resolved against the results page's host.
        // The second is absolute and stays as it is. Each value ends at the &amp; separator, so
        // imgrefurl and w are not part of it.
        pages.put("/results.html", ("<a href=\"/imgres?imgurl=/a.png&amp;imgrefurl=x\">a</a>"
                + "<a href=\"/imgres?imgurl=http://other.example/b.jpg&amp;w=1\">b</a>").getBytes());
        assertArrayEquals(new String[]{"http://" + host + "/a.png", "http://other.example/b.jpg"},
                new PictureSearcher("http://" + host + "/results.html").searchOnlyGoogleImages());
    }

    @Test
    public void imageBufferIsARingKeyedByIds() {
        // The capacity is 3. isIdInBuffer returns an index for getElement, or -1 when the id is
        // absent, as it is for id 0 in an empty buffer.
        ImageBuffer<String> buffer = new ImageBuffer<>(3);
        assertEquals(-1, buffer.isIdInBuffer(0));
        buffer.add("x", 1);
        buffer.add("y", 2);
        buffer.add("z", 3);
        assertEquals("z", buffer.getElement(buffer.isIdInBuffer(3)));
        assertEquals("x", buffer.getElement(buffer.isIdInBuffer(1)));
        // A fourth add into the full buffer evicts the oldest entry (id 1). Ids 2, 3 and 4 remain,
        // as the next three checks show.
        buffer.add("w", 4);
        assertEquals(-1, buffer.isIdInBuffer(1));
        assertEquals("w", buffer.getElement(buffer.isIdInBuffer(4)));
        assertEquals("y", buffer.getElement(buffer.isIdInBuffer(2)));
        // After clear no id is found, not even the most recent one, 4.
        buffer.clear();
        assertEquals(-1, buffer.isIdInBuffer(4));
    }

    @Test
    public void pictureWrapperKeepsItsBitmapThroughSerialisation() throws Exception {
        // A 4x3 blue bitmap with one red pixel at (1,2) lets the test see whether the pixels
        // survive, not only the size.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        bitmap.setPixel(1, 2, Color.RED);
        PictureWrapper copy = copy(new PictureWrapper(bitmap, 4, 3, "a.png", 99));
        assertEquals(4, copy.bm.getWidth());
        assertEquals(3, copy.bm.getHeight());
        assertEquals(Color.RED, copy.bm.getPixel(1, 2));
        assertEquals(Color.BLUE, copy.bm.getPixel(0, 0));
        assertEquals("a.png", copy.name);
        assertEquals(99, copy.size);
        // A wrapper without a bitmap still serializes, and its bitmap comes back null.
        assertNull(copy(new PictureWrapper(null, 0, 0, "none", 0)).bm);
    }

    /**
     * The try block closes the ObjectOutputStream, which flushes it, before the bytes are read
     * back into a new object.
     */
    private static PictureWrapper copy(PictureWrapper wrapper) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(wrapper);
        }
        return (PictureWrapper) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
}
