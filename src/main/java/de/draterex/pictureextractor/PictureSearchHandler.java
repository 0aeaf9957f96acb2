/*
 * Runs a picture search for one input and reports its progress to the activity that owns the list
 * fragment. start() stops any earlier searcher and download manager, clears Storage, and applies
 * the user agent and search options from shared preferences. It then searches within the call,
 * treating input with a dot as a page URL and other input as a Flickr search term, and hands the
 * results to a download manager thread. Both the searcher and the download manager report back
 * through onProgressChanged, which maps search progress to 0-50% and download progress to 50-100%.
 * For each downloaded picture it saves a thumbnail and adds the picture to the list adapter.
 */
package de.draterex.pictureextractor;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

import de.draterex.mvpicture.ManageSimultaneousDownloadAndSaveInCacheThreadsThread;
import de.draterex.mvpicture.OnProgressChangedListener;
import de.draterex.mvpicture.PictureSearcher;
import de.draterex.mvpicture.URLExtractor;
import de.draterex.storage.Constants;
import de.draterex.storage.Picture;
import de.draterex.storage.Storage;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.json.JSONException;

public class PictureSearchHandler implements OnProgressChangedListener {

    private static final String TAG = "PictureSearchHandler";
    private PictureViewActivity pictureViewActivity;
    private ListFragment listFragment;
    /**
     * Volatile so that updates are visible to progress callbacks that may run on other threads.
     */
    private volatile boolean isStopped = false;
    /**
     * Set by the first downloaded picture with a non-blank URL, and checked when all downloads
     * finish to decide whether to report that nothing was found.
     */
    private volatile boolean wasImageFound = false;
    private PictureSearcher pictureSearcher;
    private ManageSimultaneousDownloadAndSaveInCacheThreadsThread downloadManager;

    public PictureSearchHandler(ListFragment listFragment) {
        this.listFragment = listFragment;
        pictureViewActivity = (PictureViewActivity) listFragment.getActivity();
    }

    public void start(String url) {
        pictureViewActivity.setSupportProgressBarVisibility(true);
        pictureViewActivity.setSupportProgress(0);
        pictureViewActivity.setProgressSpinnerVisibility(true);

        // Workers of the previous search are stopped before Storage is cleared, so the new search
        // starts from an empty state.
        if (downloadManager != null)
            downloadManager.setIsStopped();
        if (pictureSearcher != null)
            pictureSearcher.setIsStopped(true);

        Storage.getInstance().clearAll();
        wasImageFound = false;

        // A null source takes the early branch of onProgressChanged and resets the bar to 0.
        onProgressChanged(0, 0, null, null);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(pictureViewActivity);

        // Set UserAgent
        if (sharedPref.getBoolean("pref_desktopVersion", false))
            System.setProperty("http.agent", Constants.DESKTOP_USER_AGENT);
        else
            System.setProperty("http.agent", Constants.mobileUserAgent);

        Log.i(TAG, "HTTP User-Agent: " + System.getProperty("http.agent"));

        Storage.setShowSingleColored(sharedPref.getBoolean("pref_showSingleColored", false));

        // This search keeps its own searcher: a newer start() replaces the field meanwhile.
        final PictureSearcher pictureSearcher = this.pictureSearcher = new PictureSearcher(url);

        // Configure pictureSearcher
        pictureSearcher.setSearchInCSS(sharedPref.getBoolean("pref_css", true));
        pictureSearcher.setSearchInJS(sharedPref.getBoolean("pref_js", false));
        pictureSearcher.setOnProgressChangedListener(this);
        Log.i(TAG, "Searching in CSS " + (pictureSearcher.isSearchInCSS() ? "enabled" : "disabled"));
        Log.i(TAG, "Searching in JS " + (pictureSearcher.isSearchInJS() ? "enabled" : "disabled"));

        Log.i(TAG, "Searching for pictures...");
        try {
            Picture[] rawPictures;
            // For example "example.com" is searched as a page, while "sunset beach" becomes a
            // Flickr query.
            if (url.contains(".")) // Consider as URL
                rawPictures = pictureSearcher.searchPictures();
            else { // Consider as search term for Flickr
                // URLEncoder turns spaces into "+", which is replaced with %20, so "sunset beach"
                // becomes "sunset%20beach".
                pictureSearcher.setUrlStr(Constants.getFlickrSearchURL(URLEncoder.encode(url, "UTF-8").replace("+", "%20")));
                rawPictures = pictureSearcher.searchOnlyFlickrJSONImages();
            }
            Log.i(TAG, rawPictures.length + " pictures found");
            // An empty result from a stopped searcher is not reported, and a stopped search starts
            // no downloads, which would replace those of the newer search.
            if (rawPictures.length == 0 && !pictureSearcher.isStopped())
                handleError(pictureViewActivity.getString(R.string.error_no_pictures_found));
            else if (!pictureSearcher.isStopped()) {
                downloadManager = new ManageSimultaneousDownloadAndSaveInCacheThreadsThread(rawPictures, 40, pictureViewActivity);
                downloadManager.setOnProgressChangedListener(this);
                Log.i(TAG, "Downloading pictures...");
                downloadManager.start();
            }
        } catch (MalformedURLException e) {
            handleError(pictureViewActivity.getText(R.string.error_url_not_valid));
            e.printStackTrace();
        } catch (UnknownHostException e) {
            // An unknown host while the network is up is reported as an invalid URL, otherwise as
            // a missing internet connection.
            if (checkInternetConnection())
                handleError(pictureViewActivity.getText(R.string.error_url_not_valid));
            else
                handleError(pictureViewActivity.getText(R.string.error_no_inet));

            e.printStackTrace();
        } catch (IOException e) {
            handleError(pictureViewActivity.getText(R.string.error_io_exception));
            e.printStackTrace();
        } catch (URLExtractor.SourceNotLoadedException e) {
            handleError(pictureViewActivity.getText(R.string.error_io_exception));
            e.printStackTrace();
        } catch (JSONException e) {
            handleError(pictureViewActivity.getText(R.string.error_io_exception));
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(int progress, int max, Object obj, Picture picture) {
        // Calls without a source, and all calls after setStopped, set the progress value unscaled
        // and skip picture handling.
        if (obj == null || isStopped) {
            pictureViewActivity.setSupportProgress(progress);
            return;
        }

        // Downloading & Searching images
        if (obj == pictureSearcher) {
            // Search progress fills the first half of the bar, e.g. 3 of 10 gives round(30) / 2 =
            // 15.
            pictureViewActivity.setSupportProgress((Math.round(((float) progress / max) * 100)) / 2);
        }

        // Threads keep on running in the background; Test if it's still needed for pictureSearcher because users may have started a new search
        else if (obj == downloadManager) {
            // 1-50%: Getting images / 50-100%: Downloading images
            pictureViewActivity.setSupportProgress(((Math.round(((float) progress / max) * 100)) / 2) + 50);

            // Only pictures with a non-blank URL are saved and shown, and the first one hides the
            // spinner.
            if (picture != null && !picture.getURL().trim().equals("")) {
                pictureViewActivity.setProgressSpinnerVisibility(false);

                wasImageFound = true;
                picture.setPreIdLength(5);
                try {
                    // A failed save, including running out of memory, is only logged, and the
                    // picture is still added to the list.
                    Storage.getInstance().saveThumbnail(picture);
                } catch (IOException | OutOfMemoryError e) {
                    e.printStackTrace();
                }

                // Pictures from a download manager that was stopped, such as one replaced by a
                // newer search, are not added to the list.
                if (!((ManageSimultaneousDownloadAndSaveInCacheThreadsThread) obj).isStopped())
                    ((PictureAdapter) listFragment.getRecyclerView().getAdapter()).addPictureOnUiThread(picture);
            }

            // All downloads finished
            if (progress == max) {
                // The error is shown only if the list is empty and no picture was found during
                // this search; in every case the progress bar is then hidden.
                if (listFragment.getRecyclerView().getAdapter().getItemCount() <= 0 && !wasImageFound)
                    handleError(pictureViewActivity.getText(R.string.error_no_pictures_found));
                stop();
            }
        }
    }

    /**
     * Hides only the progress bar; the spinner is turned off when the first picture arrives or by
     * handleError.
     */
    private void stop() {
        pictureViewActivity.setSupportProgressBarVisibility(false);
    }

    /**
     * Hides both progress indicators before showing the dialog, so an error leaves no running
     * indicator.
     */
    private void handleError(CharSequence message) {
        pictureViewActivity.setSupportProgressBarVisibility(false);
        pictureViewActivity.setProgressSpinnerVisibility(false);
        Util.showErrorDialog(message, pictureViewActivity);
    }

    /**
     * Returns true only when an active network exists and reports itself as both available and
     * connected.
     */
    public boolean checkInternetConnection() {
        ConnectivityManager conMgr = (ConnectivityManager) pictureViewActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected())
            return true;
        else
            return false;
    }

    /**
     * start() does not reset this flag, so after this call onProgressChanged only sets the
     * progress value for any later search.
     */
    public void setStopped() {
        isStopped = true;
        if (downloadManager != null)
            downloadManager.setIsStopped();
        if (pictureSearcher != null)
            pictureSearcher.setIsStopped(true);
    }

    public boolean isStopped() {
        return isStopped;
    }
}
