/*
 * Runs the main screen, where the user types an address or word, sees the found pictures as cards
 * and can open one large. onCreate finds the views, sets the shared Constants from the screen
 * density, cache directory and user agent, and adds or reuses the list fragment. The scroll
 * listener and the PictureSearchHandler are built only when that fragment reports completion, and
 * the search action hands the trimmed text to the handler on a new thread. The other menu items
 * forward selection and sorting to the fragment. The progress methods post their change to the UI
 * thread, so any thread may call them.
 */
package de.draterex.pictureextractor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import de.draterex.mvpicture.PicUtil;
import de.draterex.storage.Constants;
import de.draterex.storage.Storage;

import java.io.File;
import java.io.IOException;

/**
 * The launcher: a text field for an address or a search word, the list of found pictures, and a
 * large preview of one of them.
 */
public class PictureViewActivity extends AppCompatActivity implements ListFragment.OnFragmentInteractionListener {

    private static final String LOCAL_STORAGE_DIRECTORY_NAME = "PictureExtractor";
    /**
     * Edge of a card's picture in dp.
     */
    private static final int THUMBNAIL_SIZE_DP = 96;

    private ListFragment listFragment;
    /**
     * Stays null until the list fragment calls onComplete, which is why onDestroy checks for null
     * before stopping it.
     */
    private PictureSearchHandler pictureSearchHandler;
    private EditText searchText;
    private ProgressBar progressBar;
    private ProgressBar progressSpinner;
    /**
     * Lies over the list while a picture is previewed; its visibility alone tells onBackPressed
     * whether back closes the preview or leaves the screen.
     */
    private ImageView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_view);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        searchText = (EditText) findViewById(R.id.search_text);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        preview = (ImageView) findViewById(R.id.preview);
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the large picture closes it, like back.
                preview.setVisibility(View.GONE);
            }
        });

        // Converts dp to pixels, e.g. 96 dp at density 2.0 gives 192 px; the cast drops any
        // fraction, so 96 at 1.33 gives 127.
        int thumbnailSize = (int) (THUMBNAIL_SIZE_DP * getResources().getDisplayMetrics().density);
        // Runs on every create, also after a rotation, so the thumbnail size follows the current
        // density.
        Constants.init(thumbnailSize, thumbnailSize, new File(getCacheDir(), "pictures"),
                PicUtil.getUserAgentString(this), LOCAL_STORAGE_DIRECTORY_NAME);

        // A fragment restored with the activity is used again, so the list is not added twice.
        listFragment = (ListFragment) getFragmentManager().findFragmentById(R.id.list_container);
        if (listFragment == null) {
            listFragment = ListFragment.newInstance();
            getFragmentManager().beginTransaction().add(R.id.list_container, listFragment).commit();
        }
        // The scroll listener needs the fragment's RecyclerView, so it and the search handler wait
        // for this callback instead of being made directly in onCreate.
        listFragment.setOnCompleteListener(new ListFragment.OnCompleteListener() {
            @Override
            public void onComplete() {
                // Moves the app bar up and down by the distance the list scrolls.
                listFragment.getRecyclerView().addOnScrollListener(new HideToolbarScrollListener(PictureViewActivity.this));
                pictureSearchHandler = new PictureSearchHandler(listFragment);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_picture_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the event. The boolean given to the sort
        // methods means descending, so each _asc item passes false.
        switch (item.getItemId()) {
            case R.id.action_search:
                search();
                return true;
            case R.id.action_select_all:
                listFragment.selectAll(true);
                return true;
            case R.id.action_deselect_all:
                listFragment.selectAll(false);
                return true;
            case R.id.action_sort_name_asc:
                listFragment.sortByName(false);
                return true;
            case R.id.action_sort_name_desc:
                listFragment.sortByName(true);
                return true;
            case R.id.action_sort_size_asc:
                listFragment.sortBySize(false);
                return true;
            case R.id.action_sort_size_desc:
                listFragment.sortBySize(true);
                return true;
            case R.id.action_sort_resolution_asc:
                listFragment.sortByResolution(false);
                return true;
            case R.id.action_sort_resolution_desc:
                listFragment.sortByResolution(true);
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Searches the text field's address or word on a worker thread, since the search downloads.
     */
    private void search() {
        // Trimmed so a field of only spaces counts as empty and gets the error dialog instead of a
        // search.
        final String text = searchText.getText().toString().trim();
        if (text.isEmpty()) {
            Util.showErrorDialog(getText(R.string.error_url_not_valid), this);
            return;
        }
        // The search downloads and must stay off the UI thread; each tap starts a new thread on
        // the same handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                pictureSearchHandler.start(text);
            }
        }).start();
    }

    @Override
    public void setSupportProgressBarVisibility(final boolean visible) {
        // Called from worker threads, so the change is posted to the UI thread. GONE rather than
        // INVISIBLE lets the bar take no space when hidden.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void setSupportProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
            }
        });
    }

    public void setProgressSpinnerVisibility(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Shows the holder's downloaded picture large, until it is tapped or back is pressed.
     */
    public void startPicturePreview(RecyclerView.ViewHolder holder) {
        // -1 when the holder's item is gone or the list changed and is not laid out again; then no
        // preview opens.
        int position = holder.getAdapterPosition();
        if (position == -1)
            return;
        try {
            // The adapter position indexes Storage's picture list, so the list must be in the same
            // order as the adapter. The file is decoded scaled to the preview maximums rather than
            // at full size.
            preview.setImageBitmap(PicUtil.decodeImageFileScaled(
                    Storage.getInstance().getPictureList().get(position).getPicture(),
                    Constants.MAX_PREVIEW_WIDTH, Constants.MAX_PREVIEW_HEIGHT));
            preview.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            // On a read error the preview is left as it was and only the stack trace is printed.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open preview; only a back with no preview open leaves the activity.
        if (preview.getVisibility() == View.VISIBLE)
            preview.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The handler's search may still run on its worker thread, so it is told to stop before
        // the activity goes.
        if (pictureSearchHandler != null)
            pictureSearchHandler.setStopped();
        super.onDestroy();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
