/*
 * Searches addresses served from the pages map at host and checks the cards listed. Cards appear
 * once for pictures in img tags, scripts, inline and linked CSS and iframes, and for a direct
 * picture address. Percent-encoded and non-Latin addresses also work. The tests also cover the
 * progress views after a search, the error dialog for each failure, and a second search replacing
 * one still underway.
 */
package de.draterex.pictureextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebSearchTest extends AppTestBase {

    /**
     * Builds the expected card text. The size is the byte length of the served bytes, so it
     * matches whatever png() produced.
     */
    private String card(String name, int width, int height) {
        return "Name: " + name + " | Resolution: " + width + "x" + height + " px | Size: "
                + pages.get("/" + name).length + " B | Type: .png";
    }

    @Test
    public void webPageListsEveryPictureOnce() {
        pages.put("/a.png", png(20, 10, Color.RED));
        pages.put("/b.png", png(21, 11, Color.BLUE));
        pages.put("/c.png", png(22, 12, Color.GREEN));
        pages.put("/css/d.png", png(23, 13, Color.CYAN));
        pages.put("/e.png", png(24, 14, Color.MAGENTA));
        // a.png appears twice, b.png only inside a script string and c.png in an inline style.
        // d.png comes through the linked stylesheet and e.png through an iframe with an absolute
        // src. Each must give exactly one card.
        pages.put("/page.html", ("<html><head><link rel=\"stylesheet\" href=\"css/style.css\"></head><body>"
                + "<img src=\"a.png\"><img src=\"a.png\"><script>var b = 'b.png';</script>"
                + "<div style=\"background:url(c.png)\"></div><iframe src=\"http://" + host + "/frame.html\"></iframe></body></html>").getBytes());
        pages.put("/css/style.css", "body { background: url(d.png); }".getBytes());
        pages.put("/frame.html", "<html><body><img src=\"e.png\"></body></html>".getBytes());

        search(host + "/page.html");

        List<String> cards = cards();
        Collections.sort(cards);
        assertEquals(Arrays.asList(card("a.png", 20, 10), card("b.png", 21, 11), card("c.png", 22, 12),
                card("css/d.png", 23, 13).replace("css/", ""), card("e.png", 24, 14)), cards);
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progress_bar);
        // A finished search leaves the bar at 100 with the bar and the spinner hidden.
        assertEquals(100, bar.getProgress());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_spinner).getVisibility());
        assertNull(dialogMessage());
    }

    @Test
    public void pictureAddressListsThatPicture() {
        pages.put("/a.png", png(20, 10, Color.RED));
        pages.put("/b.png", png(21, 11, Color.BLUE));

        // Searching a picture's own address lists only that picture. b.png, served on the same
        // host, does not appear.
        search(host + "/a.png");

        assertEquals(Collections.singletonList(card("a.png", 20, 10)), cards());
    }

    @Test
    public void escapedAndNonLatinAddressesAreRequestedAsWritten() {
        // The keys hold decoded paths, while the typed address and the img src use %20. One card
        // and no dialog show that both requests reached their pages.
        pages.put("/a b.png", png(20, 10, Color.RED));
        pages.put("/my \u65e5\u672c.html", "<img src=\"a%20b.png\">".getBytes());
        search(host + "/my%20\u65e5\u672c.html");
        assertEquals(1, cards().size());
        assertNull(dialogMessage());
    }

    @Test
    public void errorsShowTheirDialog() throws Exception {
        pages.put("/empty.html", "<html><body><p>No pictures here</p></body></html>".getBytes());
        int closedPort;
        // Binding port 0 picks a free port. The socket closes right away, so nothing listens there
        // and the search meets an I/O error.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Each row holds the input and its expected message: a page without pictures, a closed
        // port, a non-numeric port and a blank input.
        String[][] cases = {
                {host + "/empty.html", activity.getString(R.string.error_no_pictures_found)},
                {"127.0.0.1:" + closedPort + "/page.html", activity.getString(R.string.error_io_exception)},
                {"127.0.0.1:port/page.html", activity.getString(R.string.error_url_not_valid)},
                {"  ", activity.getString(R.string.error_url_not_valid)}};
        for (String[] errorCase : cases) {
            ShadowAlertDialog.reset();
            search(errorCase[0]);
            // The input is the assertion message, so a failure names the case.
            assertEquals(errorCase[0], errorCase[1], dialogMessage());
            assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.progress_spinner).getVisibility());
            // After each error the list is empty, so no case leaves cards from an earlier search.
            assertEquals(0, list().getAdapter().getItemCount());
        }
    }

    @Test
    public void newSearchReplacesTheRunningOne() {
        pages.put("/old.png", png(20, 10, Color.RED));
        pages.put("/new.png", png(21, 11, Color.BLUE));
        pages.put("/slow.html!slow", "<html><body><img src=\"old.png\"></body></html>".getBytes());
        pages.put("/fast.html", "<html><body><img src=\"new.png\"></body></html>".getBytes());

        ((EditText) activity.findViewById(R.id.search_text)).setText(host + "/slow.html");
        // The first search starts through the menu action and gets only a short pump, so it has
        // not finished when the second search begins.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        pump(300);
        search(host + "/fast.html");
        pump(2500);

        // After a long pump only the second search's picture is listed, so results of the replaced
        // search never reach the list.
        assertEquals(Collections.singletonList(card("new.png", 21, 11)), cards());
        assertEquals(1, list().getAdapter().getItemCount());
    }
}
