package de.draterex.mvpicture;

import android.util.Log;

import de.draterex.storage.Picture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;

/**
 * This class  Receives all links out of a resource.
 *
 */
public class URLExtractor
{
	private URL sourceURL;

	/**
	 * PictureSearcher reads this field directly. It stays null until a download completes.
	 */
	StringBuilder source;

	private String[] resultURLs;

	private String redirectedURL;

	private static final String TAG = "URLExtractor" ;

	/**
	 * Create a new instance out of one link.
	 *
	 * @param url Any URL
	 * @throws MalformedURLException
	 * @throws UnsupportedEncodingException
	 */
	public URLExtractor(String url) throws MalformedURLException,
			UnsupportedEncodingException
	{
		// encode URL to know if the characters of the string are really in right format beforehand doing a connection
		// encode by the UTF-8 character set
		String s = URLEncoder.encode(url, "UTF-8");
		
		s = s.replace("%3A", ":");
		s = s.replace("%2F", "/");
		s = s.replace("%3F", "?");
		s = s.replace("%3D", "=");
		s = s.replace("%26", "&");
		// fix for whitespaces, normally it is "+", what one could assume is wrong for a URL
		s = s.replace("+", "%20");
		// keep escapes that were already in the URL, e.g. %20
		s = s.replace("%25", "%");

		sourceURL = new URL(s);
	}

	/**
	 * Downloads the resource from a URL
	 *
	 * @return a StringBuilder containing the resource as a String
	 */
	public StringBuilder downloadSource() throws IOException
	{
		try
		{
		    Log.d("", "" + sourceURL.toString());
		    // Open a stream from the URL

			// follow redirects
		    HttpURLConnection.setFollowRedirects(true);
			// setFollowRedirects is static and affects every HttpURLConnection in the process.
			// Only http and https URLs work here, because other protocols make this cast throw
			// ClassCastException.
			HttpURLConnection hr = (HttpURLConnection) sourceURL.openConnection();
			InputStream is = hr.getInputStream();
		    // This is read after getInputStream, so it holds the URL reached after redirects.
		    redirectedURL = hr.getURL().toString();
		    // When the final URL is https but not reached over https, the content is read from a
		    // fresh connection to that URL instead of the first stream.
		    if(hr.getURL().getProtocol().equals("https") && !(hr instanceof HttpsURLConnection))
		    {
		        is = hr.getURL().openConnection().getInputStream();
		    }
		    BufferedReader br = new BufferedReader(new InputStreamReader(is));

		    try
		    {
		        source = new StringBuilder();
		        String current;
		        // readLine drops line breaks, so lines are joined with nothing between them. Later
		        // patterns therefore match across the original line ends.
		        while ((current = br.readLine()) != null)
		        {
		        	source.append(current);
		        }
		    }
		    finally
		    {
		        br.close();
		    }

		    return source ;
		}
		catch(java.lang.NullPointerException ne)
		{
			// The source field is not set on this path. A later extractURLs still throws
			// SourceNotLoadedException if no earlier download succeeded.
			return new StringBuilder("") ;
		}
	}

	/**
	 * Extracts the URLs out of an already downloaded source, which ends with fileExtension
	 *
	 * @param fileExtensions the array of file extensions e.g. [png, gif, jpg, jpeg] to search for
	 * @return an array of the extracted images.
	 * @throws SourceNotLoadedException no source has been downloaded yet
	 */
	public String[] extractURLs(String[] fileExtensions) throws SourceNotLoadedException
	{
		if (source == null)
		{
			throw new SourceNotLoadedException();
		}

		// delete URL encoded backslashes
		PicUtil.replaceAll(source, "%5C", "");
		// delete backslashes
		PicUtil.replaceAll(source, "\\", "");
		String fileExtensionsExp = "";

		// Builds an alternation; for example, {png, gif} gives \.png|\.gif. Extensions are not
		// quoted for regex use. An empty array leaves empty groups that match any quoted or
		// bracketed text.
		for (int i = 0; i < fileExtensions.length; i++)
		{
			if(i != fileExtensions.length - 1)
				fileExtensionsExp += "\\." + fileExtensions[i] + "|";
			else
				fileExtensionsExp += "\\." + fileExtensions[i];
		}

		// There are six alternatives: a double-quoted, single-quoted or parenthesised value ending
		// in an extension, and the same three with a query after it. For example, url(img/a.png)
		// yields img/a.png.
		String URLS = "\"[^\"']*(" + fileExtensionsExp + ")\"|'[^\"']*(" + fileExtensionsExp + ")'|\\([^(]*(" + fileExtensionsExp + ")\\)|" +
				"\"[^\"']+(" + fileExtensionsExp + ")\\?[^\"']+\"|'[^\"']+(" + fileExtensionsExp + ")\\?[^\"']+'" +
				"|\\([^\\(]+(" + fileExtensionsExp + ")\\?[^\\(]+\\)";

		Pattern p = Pattern.compile(URLS);
		Matcher m = p.matcher(source);

		LinkedList<String> list = new LinkedList<String>();

		while (m.find())
		{
			// strip url of quotes or brackets
			String result = m.group();
			// The first and last characters are always the surrounding quotes or brackets.
			list.add(result.substring(1, result.length() - 1));
		}

		resultURLs = list.toArray(new String[list.size()]);
		return resultURLs;
	}

	/**
	 * Get the URL after the download was redirected.
	 *
	 * @return the URL the download was redirected to
	 */
	public String getRedirectedURL()
	{
		return redirectedURL;
	}

	/**
	 * Set the redirected URL
	 *
	 * @param redirectedURL
	 */
	public void setRedirectedURL(String redirectedURL)
	{
		this.redirectedURL = redirectedURL;
	}

	/**
	 * Get all iframes and frames URLs out of a html source
	 *
	 * @return a array with URLs which point to the html sources
	 */
	public String[] extractFramesetURLs()
	{
		ArrayList<String> stringList = new ArrayList<String>();
		Log.w("TAG", "startet");

		// get elements which are as follows:
		//  <iframe *varying content* >
		Pattern p = Pattern.compile("<iframe .*?>");

		// this pattern will find any following stuff:
		//	src *varying spaces* = *varying spaces* " * 0 or several characters *"
		Pattern pp = Pattern.compile("src.*?\".*?\"");

		// specifies the remaining part for the content for the src tag inside the quotes
		Pattern ppp = Pattern.compile("\".*?\"");

		// source is not checked here, so a download must have succeeded first. Tags are matched
		// case-sensitively and need a space after the tag name.
		Matcher m = p.matcher(source);

		while(m.find())
		{
			// Only the first src in the tag with a double-quoted value is taken. Single-quoted or
			// unquoted values are skipped.
			Matcher mm = pp.matcher(m.group());

			if(mm.find())
			{
				// mmm contains the whole url which will lead to the html resource for the iFrame
				// it turns out that there is "src = " in the url therefore we have to split by quotes again
				Matcher mmm = ppp.matcher(mm.group());

				if(mmm.find())
				{
					String newURL = mmm.group();

					// Excludes an empty value, where the match is just the two quotes.
					if(newURL.length() > 2)
					{
						newURL = newURL.substring(1, newURL.length() - 1);
						stringList.add(newURL);	
					}
				}
			}

		}

		// The same steps are applied to frame tags, so iframe URLs come first in the result.
		p = Pattern.compile("<frame .*?>");
		// this pattern will find any following stuff:
		//	src *varying spaces* = *varying spaces* " * 0 or several characters *"
		pp = Pattern.compile("src.*?\".*?\"");
		// specifies the remaining part for the content for the src tag inside the quotes
		ppp = Pattern.compile("\".*?\"");

		m = p.matcher(source);

		while(m.find())
		{
			Matcher mm = pp.matcher(m.group());

			if(mm.find())
			{
				// mmm contains the whole url which will lead to the html resource for the frame
				// it turns out that there is "src = " in the url therefore we have to split by quotes again
				Matcher mmm = ppp.matcher(mm.group());

				if(mmm.find())
				{
					String newURL = mmm.group();

					if(newURL.length() > 2)
					{
						newURL = newURL.substring(1, newURL.length() - 1);
						stringList.add(newURL);
					}
				}
			}
		}

		return stringList.toArray(new String[stringList.size()]);
	}

	/**
	 *
	 * @param URL any String
	 * @param fileExtensions the array of file extensions e.g. [png, gif, jpg, jpeg] to search for
	 * @return true if the String is ending with a valid file format
	 */
	public static boolean checkIfURLImage(String URL, String[] fileExtensions)
	{
		String exp = "[^\"\\?]*(";

		for (int i = 0; i < fileExtensions.length; i++)
		{
			if(i != fileExtensions.length - 1)
				exp += "\\." + fileExtensions[i] + "|";
			else
				exp += "\\." + fileExtensions[i];
		}

		Pattern p = Pattern.compile(exp + ")(\\?.+)?");
		Matcher m = p.matcher(URL);

		return m.matches();
	}

	/**
	 * Finds full-scale image URLs out of Google Images results pages
	 * Google delivers these for inline usage, so the URLs are reflected by this method.
	 * @return a unwrapped array of picture URLs on the Internet
	 */
	public Stack<String> findGoogleImages()
	{
		Pattern p = Pattern.compile("imgurl=[^;]*");
		Matcher m = p.matcher(source);

		Stack<String> s = new Stack<String>();

		while(m.find())
		{
			// for strings like imgurl=*someURL*;
			String result = m.group();
			s.push(result.substring(7, result.length() - 4));
		}

		return s;
	}

	/**
	 * Finds images from the Flickr API Responses technically a static method but needs access to source
	 * @return the Pictures from the JSON String
	 * @throws JSONException when the JSON parser fails to parse the JSON String
	 */
	public Picture[] findFlickrImagesFromJSON() throws JSONException
	{
		// get the JSON String from StringBuilder to String
		return FlickrSearchParser.parseFlickrSearchJSON(source.toString());
	}

	/**
	 * A custom exception representing that no source code has been loaded before.
	 *
	 */
	public class SourceNotLoadedException extends Exception
	{
		private static final long serialVersionUID = -937921724262358237L;

		/**
		 * As a non-static inner class, it can only be created through a URLExtractor instance.
		 */
		public SourceNotLoadedException()
		{
		}

		public SourceNotLoadedException(String s)
		{
			super(s);
		}

		@Override
		public String toString()
		{
			// Always returns this fixed text and ignores any message passed in.
			return "SourceNotLoadedException: Es wurde noch kein Quelltext eingelesen";
		}

	}
}
