/*
 * Drives the list through its UI after a search of ten local pictures. It covers selecting by tap,
 * long press and popup menu, select all and deselect all, the sort menu and its effect on the next
 * search, the details screen, the preview, thumbnails loading while cards are reused, and the app
 * bar following the scroll. Checks read both the Picture objects in Storage and what the cards
 * show, such as their background colour. Each UI step is followed by pump, so work posted to the
 * UI thread has run before the check.
 */
package de.draterex.pictureextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.draterex.storage.Picture;
import de.draterex.storage.Storage;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

public class ListActionsTest extends AppTestBase {

    /** Ten pictures, a.png to j.png, each narrower than the one before. */
    @Before
    public void searchPage() {
        StringBuilder page = new StringBuilder("<html><body>");
        for (int i = 0; i < 10; i++) {
            char name = (char) ('a' + i);
            // Widths fall 40, 38 … 22 and heights cycle 10, 11, 12, so c.png is 36x12 and j.png
            // 22x10; each picture has its own colour.
            pages.put("/" + name + ".png", png(40 - 2 * i, 10 + i % 3, Color.rgb(20 * i, 100, 200)));
            page.append("<img src=\"").append(name).append(".png\">");
        }
        pages.put("/page.html", page.append("</body></html>").toString().getBytes());
        search(host + "/page.html");
        assertEquals(10, list().getAdapter().getItemCount());
    }

    private List<Picture> pictures() {
        return Storage.getInstance().getPictureList();
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        pump(300);
    }

    /**
     * The background colour is how a card shows whether it is selected.
     */
    private int cardColor(int position) {
        return ((CardView) list().findViewHolderForAdapterPosition(position).itemView)
                .getCardBackgroundColor().getDefaultColor();
    }

    private void assertSelected(int position, boolean selected) {
        assertEquals(selected, pictures().get(position).isSelected());
        assertEquals(ContextCompat.getColor(activity, selected ? R.color.color_card_view_selected
                : R.color.color_card_view), cardColor(position));
    }

    private void popup(int position, String title) {
        popup(position, title, 0);
    }

    /** Opens the card's popup menu, scrolls the list by dy and taps the item with that title. */
    private void popup(int position, String title, int dy) {
        // Taps the card's overflow button and takes the item list from the latest popup window.
        // The optional scroll happens while the popup is open, so the action may reach a card that
        // has moved off screen.
        list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image_menu).performClick();
        pump(100);
        list().scrollBy(0, dy);
        ListView items = listView(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, 0);
                pump(200);
                return;
            }
        fail("no popup item " + title);
    }

    /**
     * Searches the popup's content depth-first for its ListView; returns null if there is none.
     */
    private static ListView listView(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listView(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void tapLongPressAndPopupToggleTheSelection() {
        // A tap on the card's text area selects it.
        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view_textbox).performClick();
        pump(200);
        assertSelected(0, true);

        View card = list().findViewHolderForAdapterPosition(1).itemView;
        float x = card.getX() + card.getWidth() / 2f, y = card.getY() + card.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // A down, then the clock moved past the long-press timeout, then an up at the same point:
        // the long press on card 1 selects it.
        list().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        list().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        pump(200);
        assertSelected(1, true);

        popup(0, activity.getString(R.string.action_picture_deselect));
        assertSelected(0, false);
        popup(2, activity.getString(R.string.action_picture_select));
        assertSelected(2, true);

        // Card 0 is 2000 px off screen when Select is tapped; scrolling back brings its holder
        // back so its colour can be checked.
        popup(0, activity.getString(R.string.action_picture_select), 2000);
        list().scrollBy(0, -2000);
        assertSelected(0, true);
    }

    @Test
    public void selectAllAndDeselectAllFromTheMenu() {
        menu(R.id.action_select_all);
        for (int i = 0; i < 5; i++)
            assertSelected(i, true);
        menu(R.id.action_deselect_all);
        for (int i = 0; i < 5; i++)
            assertSelected(i, false);
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        for (Picture picture : pictures())
            names.append(picture.getFileName().charAt(0));
        return names.toString();
    }

    private void assertSizesSorted(boolean descending) {
        for (int i = 1; i < pictures().size(); i++) {
            long before = pictures().get(i - 1).getSize(), after = pictures().get(i).getSize();
            assertTrue(names(), descending ? before >= after : before <= after);
        }
    }

    @Test
    public void sortFromTheMenuAlsoForPicturesOfTheNextSearch() {
        menu(R.id.action_sort_name_desc);
        assertEquals("jihgfedcba", names());
        assertEquals("Name: j.png", text(list().findViewHolderForAdapterPosition(0).itemView, R.id.textView));
        menu(R.id.action_sort_name_asc);
        assertEquals("abcdefghij", names());
        menu(R.id.action_sort_resolution_asc);
        // Pixels: j 220, g 280, h 286, i 288, d 340, e 352, f 360, a 400, b 418, c 432, so
        // ascending gives jghidefabc.
        assertEquals("jghidefabc", names());
        menu(R.id.action_sort_resolution_desc);
        assertEquals("cbafedihgj", names());
        menu(R.id.action_sort_size_asc);
        // PNG byte sizes are not known in advance, so only the order is checked.
        assertSizesSorted(false);
        menu(R.id.action_sort_size_desc);
        assertSizesSorted(true);

        // The same page is searched again, and its pictures must land in the last chosen order,
        // size descending.
        search(host + "/page.html");
        assertEquals(10, pictures().size());
        assertSizesSorted(true);
    }

    @Test
    public void detailsFromThePopupShowEveryField() {
        popup(3, activity.getString(R.string.action_picture_details));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(3, intent.getIntExtra("picPos", -1));
        PictureDetailsActivity details = Robolectric.buildActivity(PictureDetailsActivity.class, intent).setup().get();
        Picture picture = pictures().get(3);

        assertNotNull(((ImageView) details.findViewById(R.id.toolbar_image)).getDrawable());
        int[] fields = {R.id.picture_details_title, R.id.picture_details_filename, R.id.picture_details_url,
                R.id.picture_details_owner, R.id.picture_details_resolution, R.id.picture_details_filesize,
                R.id.picture_details_type, R.id.picture_details_license, R.id.picture_details_description};
        // Web pictures have no title, owner, licence or description, so those fields show -. Each
        // field's text has a label line, and the value is on its second line.
        String[] values = {"-", picture.getFileName(), picture.getURL(), "-", picture.getWidth() + "x" + picture.getHeight(),
                picture.getSize() + " B", ".png", "-", "-"};
        for (int i = 0; i < fields.length; i++)
            assertEquals(values[i], ((TextView) details.findViewById(fields[i])).getText().toString().split("\n")[1]);
    }

    @Test
    public void previewFromThePictureAndThePopupClosesAgain() {
        ImageView preview = (ImageView) activity.findViewById(R.id.preview);
        // Tapping a card's picture opens the preview and back closes it; the popup's preview item
        // opens it too, and a tap on the preview closes it.
        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView).performClick();
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(pictures().get(0).getWidth(), ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        activity.onBackPressed();
        assertEquals(View.GONE, preview.getVisibility());

        popup(1, activity.getString(R.string.action_picture_preview));
        assertEquals(View.VISIBLE, preview.getVisibility());
        preview.performClick();
        assertEquals(View.GONE, preview.getVisibility());
    }

    @Test
    public void aThumbnailLoadedForACardScrolledAwayIsNotShownOnItsNextPicture() {
        // 24 more pictures push cards off screen. Scrolling down and back reuses card views while
        // their thumbnails are still loading.
        searchPictures(24);
        list().scrollBy(0, 3000);
        sleep(500);
        list().scrollBy(0, -3000);
        int dummy = ((BitmapDrawable) activity.getDrawable(R.drawable.image_dummy)).getBitmap().getWidth();
        // Runs the UI thread's tasks one at a time. After each, every card not showing the dummy
        // must show a bitmap as wide as its own picture, so no late thumbnail lands on a reused
        // card.
        do {
            shadowOf(Looper.getMainLooper()).runOneTask();
            for (int i = 0; i < list().getChildCount(); i++) {
                View card = list().getChildAt(i);
                int shown = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth();
                if (shown != dummy)
                    assertEquals(pictures().get(list().getChildAdapterPosition(card)).getWidth(), shown);
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void scrollingTheListMovesTheAppBar() {
        View appBar = activity.findViewById(R.id.app_bar_layout);
        list().scrollBy(0, 60);
        // The app bar moves up by exactly the distance scrolled.
        assertEquals(-60f, appBar.getY(), 0.5f);
        for (int i = 0; i < 10; i++)
            list().scrollBy(0, 30);
        float hidden = appBar.getY();
        // After 360 px in all, the bar is fully out of view.
        assertTrue(hidden <= -appBar.getHeight());
        list().scrollBy(0, -40);
        // Scrolling back 40 px brings the bar down 40 px, even from fully hidden.
        assertEquals(hidden + 40, appBar.getY(), 0.5f);
        list().scrollBy(0, -2000);
        // Back at the top of the list, the bar rests at 0.
        assertEquals(0f, appBar.getY(), 0.5f);
    }
}
