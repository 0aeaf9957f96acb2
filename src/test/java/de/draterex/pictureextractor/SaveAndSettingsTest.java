/*
 * Tests the save button and the settings screen. Saving first checks that pictures are loaded and
 * selected, then asks for the storage permission. It shows an error dialog when the permission is
 * denied, and copies the selected files and reports them when it is granted. The settings test
 * changes four preferences in a SettingsActivity built from the started intent, then checks that
 * the next search and save follow them.
 */
package de.draterex.pictureextractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import de.draterex.storage.Constants;
import de.draterex.storage.Storage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

public class SaveAndSettingsTest extends AppTestBase {

    /**
     * Clicks the save action and then pumps, so the save work and its dialog or toast are done
     * before the caller asserts.
     */
    private void save() {
        activity.findViewById(R.id.action_save).performClick();
        pump(500);
    }

    /**
     * Plays the system permission dialog. It takes the request intent the save started and checks
     * its action, then returns a result that names the storage permission with the given grant
     * value. It must follow a save that asked for permission, or no started intent is there to
     * answer.
     */
    private void answerPermissionRequest(int result) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        pump(500);
    }

    @Test
    public void saveButtonCopiesTheSelectedPicturesOnceAllowed() throws Exception {
        // With nothing listed, saving stops at the "no pictures loaded" dialog. The reset lets the
        // later dialogMessage calls see only newer dialogs.
        save();
        assertEquals(activity.getString(R.string.error_no_pictures_loaded), dialogMessage());
        ShadowAlertDialog.reset();

        pages.put("/cat.png", png(20, 10, Color.RED));
        pages.put("/dog.png", png(21, 11, Color.BLUE));
        pages.put("/page.html", "<img src=\"cat.png\"><img src=\"dog.png\">".getBytes());
        search(host + "/page.html");
        save();
        // Pictures are listed but none is selected, so a toast reports zero selected and no
        // permission is asked for.
        assertEquals(activity.getString(R.string.pictures_saved_0_selected), ShadowToast.getTextOfLatestToast());

        // Tapping the text box of the first card selects it, so the next save has one picture to
        // copy.
        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view_textbox).performClick();
        pump(200);
        String selected = text(list().findViewHolderForAdapterPosition(0).itemView, R.id.textView).substring(6);
        ShadowAlertDialog.reset();
        save();
        // A denied answer ends the save with the permission error dialog, and nothing is written.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.error_no_save_permission), dialogMessage());

        save();
        // The permission is granted on the application as well as in the answer, so a permission
        // check made after the result also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        File folder = new File(Constants.standardSaveDirectory);
        // Exactly one file, the selected one, is written to the standard save directory.
        assertArrayEquals(new String[]{selected}, folder.list());
        // The media scanner is given the saved file's absolute path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(folder, selected).getAbsolutePath()));
        assertEquals(activity.getString(R.string.pictures_saved) + " " + folder, ShadowToast.getTextOfLatestToast());

        // The screen turns while saving: the save ends, and only the new list listens to the pictures.
        ShadowToast.reset();
        activity.findViewById(R.id.action_save).performClick();
        controller.recreate();
        pump(500);
        // The save clicked before the recreate still finishes, and it adds a second file instead
        // of overwriting the first.
        assertEquals(2, folder.list().length);
        assertEquals(activity.getString(R.string.pictures_saved) + " " + folder, ShadowToast.getTextOfLatestToast());
        // Storage keeps its listeners in a private list, so reflection reads it. A size of one
        // means the destroyed activity's list no longer listens.
        Field listeners = Storage.class.getDeclaredField("contentChangedListeners");
        listeners.setAccessible(true);
        assertEquals(1, ((List<?>) listeners.get(Storage.getInstance())).size());
    }

    @Test
    public void settingsScreenChangesTheNextSearchAndSave() {
        // The settings menu item starts SettingsActivity, and the test builds that activity from
        // the very intent that was started.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((CheckBoxPreference) settings.findPreference("pref_css")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("pref_showSingleColored")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("pref_desktopVersion")).setChecked(true);
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "chosen");
        ((EditTextPreference) settings.findPreference("pref_folder")).setText(folder.getPath());

        // A 12x12 all-green picture is single-colored. It appears only because
        // pref_showSingleColored was turned on.
        Bitmap plain = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.GREEN);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        plain.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        pages.put("/plain.png", bytes.toByteArray());
        pages.put("/styled.png", png(20, 10, Color.RED));
        // styled.png is referenced only from the stylesheet, so with pref_css off it must not be
        // found.
        pages.put("/style.css", "div { background: url(styled.png) }".getBytes());
        pages.put("/framed.png", png(21, 11, Color.BLUE));
        pages.put("/frame.html", "<img src=\"framed.png\">".getBytes());
        pages.put("/page.html", ("<link rel=\"stylesheet\" href=\"style.css\"><img src=\"plain.png\">"
                + "<iframe src=\"frame.html\"></iframe>").getBytes());
        search(host + "/page.html");

        List<String> cards = cards();
        Collections.sort(cards);
        // Two cards remain: framed.png from the iframe and plain.png from the img tag. The CSS
        // picture is left out.
        assertEquals(2, cards.size());
        assertTrue(cards.get(0).startsWith("Name: framed.png"));
        assertTrue(cards.get(1).startsWith("Name: plain.png"));
        // The desktop-version preference sets the http.agent system property to the desktop user
        // agent.
        assertEquals(Constants.DESKTOP_USER_AGENT, System.getProperty("http.agent"));

        // The permission is granted before saving, so this save asks nothing and writes straight
        // into the folder chosen in pref_folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_all));
        pump(200);
        save();
        String[] saved = folder.list();
        Arrays.sort(saved);
        assertArrayEquals(new String[]{"framed.png", "plain.png"}, saved);
    }
}
