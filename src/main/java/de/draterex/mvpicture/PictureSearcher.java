package de.draterex.mvpicture;

import de.draterex.storage.Picture;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 *
 * The class is there to fetch the URL string of the image sub pages and its image URLs
 *
 */
public class PictureSearcher
{
	/**
	 * The String representation of the URL of the page the user has entered 
	 */
	private String urlStr;

	/**
	 * The Tag for logging
	 */
	private String TAG = "PictureSearcher" ;

	/**
	 * A flag that is used to indicate that the the work was stopped by the user and should be discarded
	 */
	private volatile boolean isStopped = false;

	/**
	 * A flag that indicates whether images should be searched in CSS documents
	 */
	private boolean searchInCSS = true;

	/**
	 * A flag that indicates whether images should be searched in JavaScript documents
	 */
	private boolean searchInJS = false;       // TODO needs to be implemented first

	/**
	 * The Listener that listens on the progress changes of the search task
	 */
	private OnProgressChangedListener opcl;

	/**
	 * Max amount of CSS sources to crawl into
	 */
	private static final int MAX_CSS_SOURCES = 50;
	
	/**
	 * Creates the PictureSearcher with an Internet URL
	 * @param urlStr
	 */
	public PictureSearcher(String urlStr)
	{
		this.urlStr = urlStr ;
	}

	/**
	 * Searches the Internet URL for a webpage or an image and extract pictures and links to pictures
	 * @return The array of Picture objects with image URLs saved to it
	 * @throws MalformedURLException The given URL String does not represent a valid URL
	 * @throws IOException error while downloading or read the source
	 * @throws URLExtractor.SourceNotLoadedException no source could be loaded to search in
	 */
	public Picture[] searchPictures() throws MalformedURLException, IOException, URLExtractor.SourceNotLoadedException
	{
		ArrayList<String> sourceBuffer = new ArrayList<String>();

		//check if User has entered the internet protocol and add it to the string if not
		String urlStr = PicUtil.checkIfProtocolAndAddHttp(this.urlStr);

		// The patterns built from these are case-sensitive, so upper-case spellings are listed as
		// separate entries.
		String[] ext = {"jpg", "gif", "png", "jpeg", "JPG", "GIF", "PNG", "JPEG", "webp"};
		// A URL that itself ends in one of these extensions, optionally followed by a query, is
		// returned as the only result without downloading anything.
		if (URLExtractor.checkIfURLImage(urlStr, ext))
		{
			Picture[] picArray = new Picture[1] ;
			picArray[0] = new Picture();
			picArray[0].setURL(urlStr) ;

			// Reporting step 1 of 1 lets a progress display finish for this shortcut.
			if(opcl!=null)
				opcl.onProgressChanged(1,1,this,null) ;

			return picArray ;
		}
		else
		{
			// An IOException from this download is not caught here and ends the whole search.
			URLExtractor urlEx = new URLExtractor(urlStr);
			urlEx.downloadSource();

			// an array for images detected in img DOM elements
			ArrayList<String> DOMImages = new ArrayList<String>();
			// if source not empty
			if(urlEx.source!=null)
			{
				// parse source
				Document doc = Jsoup.parse(urlEx.source.toString(), urlEx.getRedirectedURL());
				// get all img DOM elements
				for(Element image : doc.getElementsByTag("img"))
				{
					// store src URL
					DOMImages.add(image.attr("src"));
				}
			}

			// add first source to the sourceBuffer
			if(urlEx.source!=null)
				sourceBuffer.add(urlEx.source.toString());

			// The page text is added to sourceBuffer before this call because extractURLs strips
			// backslashes from the source in place. The later content comparisons also use text
			// that has not been stripped.
			String[] result = urlEx.extractURLs(ext);
			result = turnArround(result);

			// Google Images links are taken from the main page only, not from frames.
			Stack<String> googleImages = urlEx.findGoogleImages();

			String[] framesetURLs = urlEx.extractFramesetURLs();

			// Each frame or iframe page is downloaded and its image URLs are appended. An
			// IOException skips only that frame. A SourceNotLoadedException is not caught and ends
			// the search.
			for (int i = 0; i < framesetURLs.length; i++)
			{
				try
				{
					// Trimming matters because the URLExtractor constructor would encode
					// surrounding spaces as %20.
					framesetURLs[i] = framesetURLs[i].trim() ;
					// A relative frame address is resolved against the page, as the CSS files are.
					URLExtractor urlExframes = new URLExtractor(PicUtil.checkIfProtocolAndAddHttp(
							PicUtil.checkIfURLAbsoluteAndAddDomain(framesetURLs[i], urlEx.getRedirectedURL())));
					urlExframes.downloadSource();

					String[] frameResults = urlExframes.extractURLs(ext);
					frameResults = turnArround(frameResults);

					result = PicUtil.connectStringArrays(result, frameResults);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			//find CSS files linked to the DOM tree and extract image urls from them
			if(searchInCSS)
			{
				// picURLs starts with the page and frame results, and image URLs from CSS files
				// are appended below.
				ArrayList<String> picURLs = new ArrayList<String>() ;

				for(int i = 0; i< result.length; i++)
					picURLs.add(result[i]);

				ArrayList<String> extension = new ArrayList<String>() ;
				if (searchInCSS)
				{
					extension.add("css");
					extension.add("CSS");
				}

				String[] exten = extension.toArray(new String[extension.size()]) ;

				// Frame page URLs are added to the CSS list so that the CSS files and images they
				// reference are crawled as well.
				String[] cssSources = PicUtil.connectStringArrays(
						urlEx.extractURLs(exten), framesetURLs) ;
				// The total counts one extra step for the main page, which is reported as already
				// done.
				if(opcl!=null)
					opcl.onProgressChanged(1, cssSources.length + 1, PictureSearcher.this, null);

				// The bound is read on each pass because cssSources is replaced by a longer array
				// inside the loop. CSS files found along the way are therefore processed in this
				// same loop.
				for(int i=0;i<cssSources.length; i++)
				{
					// Stopping is checked only between CSS files. It returns an empty array and
					// discards everything found so far.
					if(isStopped)
						return new Picture[0];

					// needed for relative URLs
					cssSources[i] = PicUtil.checkIfURLAbsoluteAndAddDomain(cssSources[i], urlEx.getRedirectedURL());
					// The relative path is resolved against the final page URL before the protocol
					// is added.
					cssSources[i] = PicUtil.checkIfProtocolAndAddHttp(cssSources[i]) ;

					try
					{
						URLExtractor ue = new URLExtractor(cssSources[i]);
						ue.downloadSource();

						// Duplicates are detected by file content, not by URL. The main page and
						// every CSS file already read are in sourceBuffer, so a second URL serving
						// the same text is skipped.
						boolean sourceAlreadySearched = false;

						// check if a CSS file has already been processed
						if(ue.source != null)
							if(sourceBuffer.contains(ue.source.toString()))
								sourceAlreadySearched = true;

						if(sourceAlreadySearched)	// if so, continue with the next CSS file
							continue;
						else	// else store its source to the buffer for the next round trip
							if(ue.source != null)
								sourceBuffer.add(ue.source.toString());

						String[] newResults = ue.extractURLs(ext);

						for(int j = 0; j<newResults.length; j++)
						{
							// Image URLs in a CSS file are relative to that file, so they are
							// resolved against its URL rather than the page's.
							newResults[j] = PicUtil.checkIfURLAbsoluteAndAddDomain(newResults[j],
									cssSources[i]) ;
							picURLs.add(newResults[j]);
						}

						// always search for needless and annoying CSS links, too
						// but do it only at the first levels to save computing time
						if(cssSources.length < MAX_CSS_SOURCES)
						{
							// New CSS links are gathered only while the list is shorter than
							// MAX_CSS_SOURCES, so it can overshoot by one batch. For example, 49
							// entries plus 10 found gives 59.
							String[] additionalCSS = ue.extractURLs(exten);

							for(int n=0; n<additionalCSS.length; n++)
								additionalCSS[n] = PicUtil.checkIfURLAbsoluteAndAddDomain(additionalCSS[n], cssSources[i]);

							// The loop keeps walking by index i, so entries up to i must stay in
							// place after the merge and the duplicate removal below.
							String[] additionalCSSSourches = new String[cssSources.length + additionalCSS.length];
							//copy current CSS sources to new array
							System.arraycopy(cssSources, 0, additionalCSSSourches, 0, cssSources.length);
							// add needless CSS sources to array, too
							System.arraycopy(additionalCSS, 0, additionalCSSSourches, cssSources.length, additionalCSS.length);

							// let the old reference point to the new array of CSS sources
							cssSources = additionalCSSSourches;
							// delete duplicates
							cssSources = PicUtil.deleteDuplicates(cssSources);
						}
					}
					catch(IOException e) {	}

					// notify the listener
					if(opcl!=null)
						opcl.onProgressChanged(i + 2, cssSources.length + 1, PictureSearcher.this, null) ;
				}

				// picURLs already holds the earlier page and frame results, so this replaces
				// result without losing them.
				result = picURLs.toArray(new String[0]);
			}
			
			// add google images and CSS images
			googleImages.addAll(DOMImages);
			// After merging, the order is Google links, then img src values, then the other
			// results. Relative URLs are resolved against the URL reached after redirects, since
			// that is the page the links came from, before duplicates are removed, so that a
			// relative and an absolute link to one picture give one picture.
			googleImages.addAll(Arrays.asList(result));
			for(int i = 0; i < googleImages.size(); i++)
				googleImages.set(i, PicUtil.checkIfURLAbsoluteAndAddDomain(googleImages.get(i), urlEx.getRedirectedURL()));
			String[] uniqueURLs = PicUtil.deleteDuplicates(googleImages.toArray(new String[googleImages.size()]));

			Picture[] picArray = new Picture[uniqueURLs.length] ;

			for(int i = 0; i<uniqueURLs.length; i++)
			{
				picArray[i] = new Picture() ;
				picArray[i].setURL(uniqueURLs[i]) ;
			}

			return picArray ;
		}
	}

	/**
	 * Searches only for Google Images inserted URLs containing search results of Google Images
	 * @return the array containing URLs of top level images on the Internet
	 */
	public String[] searchOnlyGoogleImages() throws IOException
	{
		// Unlike searchPictures, this method adds no http protocol to urlStr.
		URLExtractor urlEx = new URLExtractor(urlStr);
		urlEx.downloadSource();

		Stack<String> googleImages = urlEx.findGoogleImages();

		String[] result = googleImages.toArray(new String[googleImages.size()]);

		for(int i = 0; i < result.length; i++)
		{
			result[i] = PicUtil.checkIfURLAbsoluteAndAddDomain(result[i], urlEx.getRedirectedURL());
		}
		return result;
	}

	/**
	 * Searches only for Flickr images in a JSON format.
	 * @return the Pictures parsed from the Flickr response
	 * @throws IOException error with the connection
	 * @throws JSONException error parsing the JSON String
	 */
	public Picture[] searchOnlyFlickrJSONImages() throws IOException, JSONException
	{
		// This method also uses urlStr without adding a protocol.
		URLExtractor urlEx = new URLExtractor(urlStr);
		urlEx.downloadSource();

		return urlEx.findFlickrImagesFromJSON();
	}

	/**
	 * adds an listener for progress events of the searcher
	 * @param opcl the listener
	 */
	public void setOnProgressChangedListener(OnProgressChangedListener opcl)
	{
		this.opcl = opcl ;
	}

	/**
	 * flips a s string array upside down and return that changed array
	 * @param stringAr the array to be flipped
	 * @return  the changed String array
	 */
	private String[] turnArround(String[] stringAr)
	{
		// Returns a new array and leaves the input unchanged. An empty array gives an empty array.
		String[] resultAr = new String[stringAr.length];

		for(int i = 0; i<stringAr.length; i++)
			resultAr[i] = stringAr[stringAr.length - i - 1];

		return resultAr;
	}

	/**
	 * Setter for the stop flag of the search work
	 * @param isStopped whether it should stop
	 */
	public void setIsStopped(boolean isStopped)
	{
		// isStopped is volatile, so a value set from another thread is seen by the running search
		// loop.
		this.isStopped = isStopped;
	}

	/**
	 * gets a boolean indicating whether the search work should stop
	 * @return a boolean indicating whether the search work should stop
	 */
	public boolean isStopped()
	{
		return isStopped;
	}

	/**
	 * gets a boolean indicating whether a search in CSS should be peformed
	 * @return a boolean indicating whether a search in CSS should be performed
	 */
	public boolean isSearchInCSS()
	{
		return searchInCSS;
	}

	/**
	 *  sets a boolean indicating whether a search in CSS should be peformed
	 * @param searchInCSS a boolean indicating whether a search in CSS should be performed
	 */
	public void setSearchInCSS(boolean searchInCSS)
	{
		this.searchInCSS = searchInCSS;
	}

	/**
	 * gets a boolean indicating whether a search in JavaScript should be performed
	 * @return a boolean indicating whether a search in JavaScript should bet performed
	 */
	public boolean isSearchInJS()
	{
		return searchInJS;
	}

	/**
	 * sets a boolean indicating whether a search in JavaScript should be performed
	 * @param searchInJS a boolean indicating whether a search in JavaScript should be performed
	 */
	public void setSearchInJS(boolean searchInJS)
	{		
		this.searchInJS = searchInJS;
	}

	/**
	 * sets the URL for the next search
	 * @param urlStr the URL for the next search
	 */
	public void setUrlStr(String urlStr)
	{
		this.urlStr = urlStr;
	}


}
