/*
 * Runs a word search against a local Flickr stub that serves photos from stubs/flickr/photos. It
 * checks the cards, the owner, licence and description on the details screen, and the dialog for a
 * word with no match. The flickr.api.url property points the app at the stub. The finally block
 * clears it and stops the stub, so later tests do not use them.
 */
package de.draterex.pictureextractor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.draterex.storage.Picture;
import de.draterex.storage.Storage;

import flickrstub.FlickrStub;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class FlickrSearchTest extends AppTestBase {

    @Test
    public void wordSearchListsMatchingFlickrPhotosWithTheirDetails() throws Exception {
        HttpServer flickr = FlickrStub.start(0, new File("stubs/flickr/photos"));
        System.setProperty("flickr.api.url", "http://127.0.0.1:" + flickr.getAddress().getPort() + "/services/rest/");
        try {
            search("TREE");
            List<String> cards = cards();
            // Sorted so the check does not depend on the order the cards are listed in.
            Collections.sort(cards);
            assertEquals(Arrays.asList("Name: Pine forest | Resolution: 40x60 px | Size: 120 B | Type: .png",
                    "Name: Red oak tree | Resolution: 64x48 px | Size: 127 B | Type: .png"), cards);

            List<Picture> pictures = Storage.getInstance().getPictureList();
            // Finds the oak's index in Storage, because PictureDetailsActivity gets the picture
            // through that index in the picPos extra.
            int oak = pictures.get(0).getTitle().startsWith("Red") ? 0 : 1;
            PictureDetailsActivity details = Robolectric.buildActivity(PictureDetailsActivity.class,
                    new Intent(activity, PictureDetailsActivity.class).putExtra("picPos", oak)).setup().get();
            assertEquals("Owner\nAnna Berg", text(details.findViewById(R.id.picture_details_owner)));
            assertEquals("Licence\nAttribution License: https://creativecommons.org/licenses/by/2.0/",
                    text(details.findViewById(R.id.picture_details_license)));
            assertEquals("Description\nAn oak in autumn, half red and half brown.",
                    text(details.findViewById(R.id.picture_details_description)));

            // Clears the earlier dialog so dialogMessage can only see the one from this search.
            ShadowAlertDialog.reset();
            search("oak & zebra");
            assertEquals(activity.getString(R.string.error_no_pictures_found), dialogMessage());
        } finally {
            System.clearProperty("flickr.api.url");
            flickr.stop(0);
        }
    }

    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }
}
