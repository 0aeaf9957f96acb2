/*
 * Shows the details of one picture chosen by its list position. onCreate reads the "picPos" extra
 * and looks the picture up in the Storage singleton's picture list. It loads the picture's
 * thumbnail into a toolbar image sized to a 3:2 box, sets the toolbar title and fills nine
 * labelled text views. Each label and value pair goes through setTextViewText, which builds one
 * two-line styled text from a resource label and the value. The position passed in must index an
 * entry of the current Storage picture list.
 */
package de.draterex.pictureextractor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import de.draterex.storage.Picture;
import de.draterex.storage.Storage;
import de.draterex.storage.Thumbnail;

import java.io.IOException;

public class PictureDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_details);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        if(intent != null) {
            // -1 is the default for a missing extra, so without a position nothing is loaded and
            // the layout keeps its defaults.
            int position = intent.getIntExtra("picPos", -1);
            if(position != -1) {
                ImageView toolbarImage = (ImageView) findViewById(R.id.toolbar_image);
                DisplayMetrics dm = new DisplayMetrics();
                this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                // Integer division runs first, e.g. a 1080 px wide screen gives 360 * 2 = 720 px,
                // and a 1000 px screen gives 333 * 2 = 666 px.
                toolbarImage.getLayoutParams().height = (dm.widthPixels/3) * 2; // 3:2 aspect

                Picture picture = Storage.getInstance().getPictureList().get(position);
                Thumbnail thumbnail;
                // If the thumbnail cannot be read, the error is only logged and the toolbar image
                // stays unset, while the text fields are still filled below.
                try {
                    thumbnail = Storage.getInstance().loadThumbnail(picture);
                    toolbarImage.setImageBitmap(thumbnail.getBitmapThumbnail());
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                }

                // The title falls back to the file name, and if both are null the toolbar keeps
                // its default title.
                if(picture.getTitle() != null)
                    getSupportActionBar().setTitle(picture.getTitle());
                else if(picture.getFileName() != null)
                    getSupportActionBar().setTitle(picture.getFileName());


                // The license stays empty when the id is outside either array, and setTextViewText
                // then shows it as "-".
                String license = "";
                try {
                    // The license id indexes two parallel resource arrays, names and URLs, so both
                    // arrays must keep the same order.
                    String licenseName = getResources().getStringArray(R.array.license_names)[picture.getLicenseId()];
                    String licenseURL = getResources().getStringArray(R.array.license_urls)[picture.getLicenseId()];
                    // An empty URL yields only the name, otherwise the result reads "name: url".
                    license = licenseName + (licenseURL.equals("") ? "" : ": " + licenseURL);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }


                setTextViewText(R.id.picture_details_title, R.string.details_title, picture.getTitle());
                setTextViewText(R.id.picture_details_filename, R.string.details_filename, picture.getFileName());
                setTextViewText(R.id.picture_details_url, R.string.details_url, picture.getURL());
                setTextViewText(R.id.picture_details_owner, R.string.details_owner, picture.getOwnerName());
                setTextViewText(R.id.picture_details_resolution, R.string.details_resolution, picture.getWidth()+"x"+picture.getHeight());
                setTextViewText(R.id.picture_details_filesize, R.string.details_filesize, de.draterex.storage.Util.byteCountToReadableFileSize(picture.getSize()));
                // The leading dot means this value is never empty, and a null type shows as
                // ".null".
                setTextViewText(R.id.picture_details_type, R.string.details_type, "."+picture.getType());
                setTextViewText(R.id.picture_details_license, R.string.details_license, license);
                setTextViewText(R.id.picture_details_description, R.string.details_description, picture.getDescription());
            }
        }
    }

    /**
     * Sets text of the TextView with the resIdTexView and prepends a bold italic String extracted from the resource
     * file (resIdString). If stringArgument is null or empty it will be replaced by a "-"
     * @param resIdTextView TextView id
     * @param resIdString id of the String in resource
     * @param stringArgument String which will be added after the defining String (resIdString)
     */
    private void setTextViewText(int resIdTextView, int resIdString, String stringArgument) {
        String s; // Working copy
        // Whitespace-only values count as empty, so every field shows at least a dash.
        if(stringArgument == null ||stringArgument.trim().equals(""))
            s = "-";
        else
            s = stringArgument;

        TextView textView = (TextView) findViewById(resIdTextView);

        // Apply first span
        CharSequence pre = getText(resIdString);
        SpannableString preSpan = new SpannableString(pre);
        // Apply second span and remove unnecessary spaces
        CharSequence text = Html.fromHtml(s); // fromHtml() removes space at the beginning
        SpannableString textSpan = new SpannableString(text);

        preSpan.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, preSpan.length(), 0);
        preSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, preSpan.length(), 0);

        // Converts 10 dp to pixels for the current density, e.g. density 2.0 gives 20 px; the cast
        // truncates any fraction.
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        textSpan.setSpan(new LeadingMarginSpan.Standard((int)margin), 0, textSpan.length(), 0);
        textSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#585858")), 0, textSpan.length(), 0);
        textSpan.setSpan(new RelativeSizeSpan(1.25f), 0, textSpan.length(), 0);

        // The label goes on the first line and the indented, grey, 1.25x larger value on the
        // second, each keeping its own spans.
        SpannableStringBuilder completeText = new SpannableStringBuilder(preSpan).append("\n").append(textSpan);
        textView.setText(completeText);
    }
}
