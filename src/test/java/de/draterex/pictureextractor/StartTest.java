/*
 * Checks that starting the app shows the picture list with an adapter, the search text field and
 * the save button, and that Constants' init was called during startup.
 */
package de.draterex.pictureextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import de.draterex.storage.Constants;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsListTextFieldAndSaveButton() {
        assertEquals(View.VISIBLE, list().getVisibility());
        assertNotNull(list().getAdapter());
        assertTrue(activity.findViewById(R.id.search_text).isShown());
        assertTrue(activity.findViewById(R.id.action_save).isShown());
        assertTrue(Constants.wasInitCalled);
    }
}
