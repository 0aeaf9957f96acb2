/*
 * Holds process-wide settings in static fields that init fills in, plus builders for Google and
 * Flickr image search URLs. init records the thumbnail size, cache directory and mobile user
 * agent, creates a thumbs folder inside the cache directory, derives the default save folder on
 * external storage, and then sets wasInitCalled. Code that reads thumbnailDirectory, cacheDir or
 * the thumbnail size depends on init having run; before that, these fields are null or zero.
 */
package de.draterex.storage;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Constants {
	public static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.45 Safari/535.19";
	
	public static boolean wasInitCalled = false;
	public static int thumbnailWidth;
	public static int thumbnailHeight;
	public static File thumbnailDirectory;
	public static File cacheDir;
	public static String mobileUserAgent = null;
	
	public static String standardSaveDirectory;
	
	public static final int MAX_PREVIEW_WIDTH = 2048;

	public static final int MAX_PREVIEW_HEIGHT = 2048;

	
	public static void init(int thumbnailWidth, int thumbnailHeight, File cacheDir, String mobileUserAgent, String LOCAL_STORAGE_DIRECTORY_NAME){
		Constants.thumbnailHeight = thumbnailHeight;
		Constants.thumbnailWidth = thumbnailWidth;
		Constants.cacheDir = cacheDir;
		Constants.mobileUserAgent = mobileUserAgent;
		Log.d("cacheDir:", "cacheDir: " + cacheDir);
		// Storage.clearAll empties cacheDir and recreates this folder afterwards, so it has to
		// stay inside cacheDir.
		Constants.thumbnailDirectory = new File(cacheDir, "thumbs");
		Constants.thumbnailDirectory.mkdirs();
		standardSaveDirectory = Environment.getExternalStorageDirectory() +  "/" +  LOCAL_STORAGE_DIRECTORY_NAME;
		
		wasInitCalled = true;
	}
	public static String getGoogleSearchURL(String term, boolean off){
		// The term is appended as given. When off is true, no safe parameter is added; otherwise
		// &safe=off is appended.
		return "https://www.google.com/search?q=" + term + (off == true ? "" : "&safe=off") + "&source=lnms&tbm=isch";
	}

	public static String getFlickrSearchURL(String term){
		// The system property "flickr.api.url" points the search at another endpoint, such as the
		// stand-in in stubs/flickr.
		return System.getProperty("flickr.api.url", "https://api.flickr.com/services/rest/") + "?method=flickr.photos.search&api_key=YOUR_FLICKR_API_KEY&text=" + term + "&sort=relevance&extras=url_z,description,license,owner_name&format=json&nojsoncallback=1";
	}

}
