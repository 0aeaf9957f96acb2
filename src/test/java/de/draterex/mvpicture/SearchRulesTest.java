/*
 * Checks the search rules without downloading: URLExtractor's link and frame extraction on a page
 * source set by hand, its image check by extension, PicUtil's URL resolution and de-duplication,
 * and FlickrSearchParser's handling of incomplete JSON.
 */
package de.draterex.mvpicture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.draterex.storage.Picture;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    /**
     * Extensions in lower case and without a dot; matching is case-sensitive, so A.PNG is not
     * found with them.
     */
    private static final String[] IMAGES = {"png", "jpg", "gif"};

    private static URLExtractor extractor(String source) throws Exception {
        URLExtractor extractor = new URLExtractor("http://h/page.html");
        // Sets the extractor's source directly in place of a download, so the extract methods read
        // this string.
        extractor.source = new StringBuilder(source);
        return extractor;
    }

    @Test
    public void extractURLsFindsQuotedAndBracketedLinksWithQueries() throws Exception {
        // Found: src and href in either quote style, CSS url(...) with the escaped slash turned
        // into /, and the query kept. page.html has no image extension and e.png is plain text, so
        // neither is found.
        URLExtractor extractor = extractor("<img src=\"a.png\"><a href='b.jpg?w=1'>x</a>"
                + "<div style=\"background:url(c\\/d.gif)\"></div><a href=\"page.html\">p</a><p>e.png</p>");
        assertArrayEquals(new String[]{"a.png", "b.jpg?w=1", "c/d.gif"}, extractor.extractURLs(IMAGES));
        // With no matching link the result is an empty array, not null.
        assertArrayEquals(new String[0], extractor.extractURLs(new String[]{"css"}));
        try {
            // An extractor whose source was never loaded throws SourceNotLoadedException.
            new URLExtractor("http://h/").extractURLs(IMAGES);
            fail("no source was loaded");
        } catch (URLExtractor.SourceNotLoadedException expected) {
        }
    }

    @Test
    public void extractFramesetURLsTakesDoubleQuotedSourcesIframesFirst() throws Exception {
        // Only double-quoted, non-empty src values of lower-case tags count, so the empty src,
        // single.html and upper.html are dropped. Iframes come before frames whatever their place
        // in the page.
        URLExtractor extractor = extractor("<frame src=\"f2.html\"><iframe width=\"9\" src=\"f1.html\"></iframe>"
                + "<iframe src=\"\"></iframe><iframe src='single.html'></iframe><IFRAME src=\"upper.html\">");
        assertArrayEquals(new String[]{"f1.html", "f2.html"}, extractor.extractFramesetURLs());
    }

    @Test
    public void checkIfURLImageWantsTheExtensionAtTheEndOrBeforeAQuery() {
        assertTrue(URLExtractor.checkIfURLImage("http://h/a.png", IMAGES));
        assertTrue(URLExtractor.checkIfURLImage("http://h/a.jpg?w=1&h=2", IMAGES));
        // The extension must end the URL or come right before a query, so .png.html and a png only
        // inside the query are not pictures.
        assertFalse(URLExtractor.checkIfURLImage("http://h/a.png.html", IMAGES));
        assertFalse(URLExtractor.checkIfURLImage("http://h/page.html?img=a.png", IMAGES));
        assertFalse(URLExtractor.checkIfURLImage("http://h/A.PNG", IMAGES));
    }

    @Test
    public void checkIfURLAbsoluteAndAddDomainResolvesAgainstThePage() {
        String page = "http://h/dir/page.html";
        // Relative paths resolve against the page's directory, a leading / against the host, and
        // .. climbs from dir to the root.
        assertEquals("http://h/dir/img/a.png", PicUtil.checkIfURLAbsoluteAndAddDomain("img/a.png", page));
        assertEquals("http://h/a.png", PicUtil.checkIfURLAbsoluteAndAddDomain("/a.png", page));
        assertEquals("http://h/a.png", PicUtil.checkIfURLAbsoluteAndAddDomain("../a.png", page));
        // A link starting with // takes the page's scheme; an absolute link is kept as it is.
        assertEquals("http://cdn/a.png", PicUtil.checkIfURLAbsoluteAndAddDomain("//cdn/a.png", page));
        assertEquals("https://o/a.png", PicUtil.checkIfURLAbsoluteAndAddDomain("https://o/a.png", page));
        assertEquals("http://h/dir/a.png", PicUtil.checkIfURLAbsoluteAndAddDomain("a.png", "h/dir/"));
    }

    @Test
    public void deleteDuplicatesKeepsTheFirstOfEachInOrder() {
        // Keeps the first occurrence of each value in its original order: b, a, c.
        assertArrayEquals(new String[]{"b", "a", "c"},
                PicUtil.deleteDuplicates(new String[]{"b", "a", "b", "c", "a"}));
    }

    @Test
    public void flickrParserSkipsEntriesWithoutUrlAndLeavesMissingFieldsUnset() throws JSONException {
        // The first entry has no url_z and is dropped. The third has only url_z, so its texts stay
        // null and its licence stays -1. The licence comes as a string and is read as an int, and
        // the description is read from _content.
        Picture[] pictures = FlickrSearchParser.parseFlickrSearchJSON("{\"photos\":{\"photo\":["
                + "{\"title\":\"no url\",\"license\":\"4\"},"
                + "{\"url_z\":\"http://f/2.jpg\",\"title\":\"Two\",\"ownername\":\"Ann\",\"license\":\"4\","
                + "\"description\":{\"_content\":\"Desc\"}},"
                + "{\"url_z\":\"http://f/3.jpg\"}]}}");
        assertEquals(2, pictures.length);
        assertEquals("http://f/2.jpg", pictures[0].getURL());
        assertEquals("Two", pictures[0].getTitle());
        assertEquals("Ann", pictures[0].getOwnerName());
        assertEquals(4, pictures[0].getLicenseId());
        assertEquals("Desc", pictures[0].getDescription());
        assertEquals("http://f/3.jpg", pictures[1].getURL());
        assertNull(pictures[1].getTitle());
        assertNull(pictures[1].getOwnerName());
        assertNull(pictures[1].getDescription());
        assertEquals(-1, pictures[1].getLicenseId());
        try {
            // photo given as an object instead of an array makes the parser throw JSONException.
            FlickrSearchParser.parseFlickrSearchJSON("{\"photos\":{\"photo\":{\"url_z\":\"http://f/1.jpg\"}}}");
            fail("photo is no array");
        } catch (JSONException expected) {
        }
    }
}
