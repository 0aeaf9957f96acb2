/*
 * Tests the Storage singleton and its helpers under Robolectric. The tests cover the filter in
 * addPicture, sorted insertion in Util.addItemAtRightPosition, selection for present and later
 * pictures, the three sort orders both ways, the ThumbnailCache eviction and the names of saved
 * copies. Each test starts from a fresh Storage, because the instance and the showSingleColored
 * flag are static and would otherwise carry over between tests.
 */
package de.draterex.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Storage storage;

    @Before
    public void newStorage() throws Exception {
        // Clearing the private static instance makes getInstance build a new Storage, so pictures,
        // selection and sort order start empty.
        java.lang.reflect.Field instance = Storage.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        storage = Storage.getInstance();
        Storage.setShowSingleColored(false);
    }

    /**
     * Writes a real file whose content is its own name, so a saved copy can be traced back to its
     * source, and fills in the metadata addPicture checks.
     */
    private Picture picture(String fileName, String title, int width, int height, long size) throws IOException {
        File file = new File(folder.getRoot(), fileName);
        Files.write(file.toPath(), fileName.getBytes());
        Picture picture = new Picture();
        picture.setPicture(file);
        picture.setFileName(fileName);
        picture.setTitle(title);
        picture.setWidth(width);
        picture.setHeight(height);
        picture.setSize(size);
        picture.setType("png");
        return picture;
    }

    /**
     * Joins the first letters of the listed file names in list order, so an order reads as a short
     * string such as "Azg".
     */
    private String order() {
        StringBuilder order = new StringBuilder();
        for (Picture picture : storage.getPictureList())
            order.append(picture.getFileName().charAt(0));
        return order.toString();
    }

    @Test
    public void addPictureRejectsMissingUnmeasuredAndHiddenSingleColored() throws IOException {
        // null, a deleted file, width 0, height 0 and a single-colored picture while those are
        // hidden are each rejected, so the list stays empty.
        storage.addPicture(null);
        Picture missing = picture("m.png", null, 5, 5, 1);
        missing.getPicture().delete();
        storage.addPicture(missing);
        storage.addPicture(picture("w.png", null, 0, 5, 1));
        storage.addPicture(picture("h.png", null, 5, 0, 1));
        Picture single = picture("s.png", null, 5, 5, 1);
        single.setIsSingleColored(true);
        storage.addPicture(single);
        assertEquals(0, storage.getPictureList().size());

        Storage.setShowSingleColored(true);
        storage.addPicture(single);
        assertEquals(Arrays.asList(single), storage.getPictureList());
    }

    @Test
    public void addItemAtRightPositionInsertsBehindEqualsOrAtTheEnd() {
        // Starting from [1,3,3,5], 3 goes behind both equal 3s at index 3 and 0 goes to index 0. 9
        // goes to the end at 6, and a null comparator appends 2 at 7.
        List<Integer> list = new ArrayList<>(Arrays.asList(1, 3, 3, 5));
        Comparator<Integer> natural = Comparator.naturalOrder();
        assertEquals(3, Util.addItemAtRightPosition(list, natural, 3));
        assertEquals(0, Util.addItemAtRightPosition(list, natural, 0));
        assertEquals(6, Util.addItemAtRightPosition(list, natural, 9));
        assertEquals(7, Util.addItemAtRightPosition(list, null, 2));
        assertEquals(Arrays.asList(0, 1, 3, 3, 3, 5, 9, 2), list);
    }

    @Test
    public void selectionFollowsInvertAndSelectAllAlsoForLaterPictures() throws IOException {
        Picture first = picture("a.png", null, 5, 5, 1);
        Picture second = picture("b.png", null, 5, 5, 1);
        storage.addPicture(first);
        storage.addPicture(second);
        // invertSelected toggles only the picture at the given index. A second call empties the
        // selection again.
        storage.invertSelected(1);
        assertFalse(first.isSelected());
        assertTrue(second.isSelected());
        storage.invertSelected(1);
        assertFalse(storage.isPictureSelected());

        // setAllSelected also sets the state of pictures added later: c.png comes in selected, and
        // d.png comes in unselected after the reset.
        storage.setAllSelected(true);
        Picture later = picture("c.png", null, 5, 5, 1);
        storage.addPicture(later);
        assertTrue(first.isSelected() && second.isSelected() && later.isSelected());
        storage.setAllSelected(false);
        storage.addPicture(picture("d.png", null, 5, 5, 1));
        assertFalse(storage.isPictureSelected());
    }

    @Test
    public void sortsByNameSizeAndResolutionBothWaysAndKeepsTheOrderForNewPictures() throws IOException {
        storage.addPicture(picture("z.png", "beta", 10, 10, 300));
        storage.addPicture(picture("Alpha.png", null, 30, 1, 100));
        storage.addPicture(picture("gamma.png", " ", 4, 5, 200));
        // Name sorting uses the title unless it is null or blank, and the file name otherwise.
        // "Alpha", "beta" (z.png) and "gamma" give "Azg".
        storage.sortByName(false);
        assertEquals("Azg", order());
        storage.sortByName(true);
        assertEquals("gzA", order());
        storage.sortBySize(false);
        assertEquals("Agz", order());
        // Resolution compares width*height. gamma is 4*5=20, Alpha 30*1=30 and z 10*10=100, which
        // gives "gAz". Comparing widths (4, 10, 30) would give "gzA" instead.
        storage.sortByResolution(false);
        assertEquals("gAz", order());
        storage.sortByResolution(true);
        assertEquals("zAg", order());
        storage.sortBySize(true);
        // The descending size order (z 300, g 200, A 100) is kept for new pictures, so the size
        // 150 goes between g and A: "zgnA".
        storage.addPicture(picture("new.png", null, 1, 1, 150));
        assertEquals("zgnA", order());
    }

    @Test
    public void thumbnailCacheDropsTheLeastRecentlyUsed() {
        // Capacity is 2. Reading "a" makes "b" the least recently used, so putting "c" evicts "b".
        ThumbnailCache<String, Integer> cache = new ThumbnailCache<>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.get("a");
        cache.put("c", 3);
        assertNull(cache.get("b"));
        assertEquals(Integer.valueOf(1), cache.get("a"));
        assertEquals(Integer.valueOf(3), cache.get("c"));
        // With a maximum size of 0 nothing is kept, not even the entry just put.
        cache.setMaxSize(0);
        cache.put("d", 4);
        assertNull(cache.get("d"));
    }

    @Test
    public void saveSelectedPicturesNamesFilesWithoutCounterAndNumbersClashes() throws IOException {
        Storage.setShowSingleColored(true);
        String[] names = {"00001cat.png", "00002cat.png", "00003.png", "00004dog.png"};
        for (String name : names) {
            Picture picture = picture(name, null, 5, 5, 1);
            // A preIdLength of 5 marks the leading five-digit counter, which is cut from each
            // saved name.
            picture.setPreIdLength(5);
            storage.addPicture(picture);
        }
        // Selects the first three pictures. 00004dog.png stays unselected and is not saved.
        for (int i = 0; i < 3; i++)
            storage.invertSelected(i);
        File target = new File(folder.getRoot(), "saved");

        // Returns 3, one for each file written. 00001cat and 00002cat both become cat.png, so the
        // second gets cat-1.png. 00003.png has no name left after the counter and is saved as
        // picture.png.
        assertEquals(3, storage.saveSelectedPictures(target, RuntimeEnvironment.getApplication()));

        String[] saved = target.list();
        Arrays.sort(saved);
        assertArrayEquals(new String[]{"cat-1.png", "cat.png", "picture.png"}, saved);
        // The content shows that picture.png is the copy of 00003.png.
        assertEquals("00003.png", new String(Files.readAllBytes(new File(target, "picture.png").toPath())));
    }
}
