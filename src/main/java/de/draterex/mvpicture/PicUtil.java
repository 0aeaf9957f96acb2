package de.draterex.mvpicture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Stack;

/**
 *Allerlei statische Methoden, welche global benötigt werden 
 */
public class PicUtil {
	private static final String TAG = "PicUtil";

	public static String checkIfProtocolAndAddHttp(String url) {
		if (url.indexOf("http:") != 0 && url.indexOf("https:") != 0
				&& url.indexOf("ftp:") != 0) {
			url = "http://" + url;
		}
		return url;
	}

	/**
	 * Prüft, ob die angegebene URL absolut ist. Falls nicht wird mit der
	 * referingUrl die Domain dazugefügt und eine absoluten URL zurückgegeben
	 * 
	 * @param url
	 *            die zu prüfende url
	 * @param referingUrl
	 *            Die Url, von der geferert wurde
	 * @return Die absolute URL zu url
	 */
	public static String checkIfURLAbsoluteAndAddDomain(String url,
			String referingUrl) {
		// The java.net.URL resolution handles the normal case. The manual block below runs only
		// when either URL is malformed.
		try {
			referingUrl = checkIfProtocolAndAddHttp(referingUrl);
			URL baseURL = new URL(referingUrl);
			URL resolvedURL = new URL(baseURL, url);
			url = resolvedURL.toString();

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			resolveManually: {

				// Drops a trailing file segment, e.g. a base ending ".../dir/page.html" becomes
				// ".../dir", and then a slash is appended.
				if (referingUrl
						.matches(".+[^/]/[^/].+\\.[^/]+|.+[^/]/[^/].+\\.[^/]+\\?.+")) {
					referingUrl = referingUrl.substring(0,
							referingUrl.lastIndexOf("/"));
				}
				if (!referingUrl.endsWith("/")) {
					referingUrl = referingUrl + "/";
				}
				// A leading path segment without a dot or colon, such as "img/a.png", is taken as
				// relative to the base directory.
				if (url.contains("/")
						&& !url.substring(0, url.indexOf("/")).contains(".")
						&& !url.substring(0, url.indexOf("/")).contains(":")
						&& url.indexOf("/") != 0) {
					url = referingUrl + url;
					break resolveManually;
				}
				if (!url.matches("(.*://.*|/.*|\\..*)")) {
					url = "/" + url;
				}

				if (url.indexOf("./") == 0) {
					url = referingUrl + url.substring(2);
				} else if (url.indexOf("//") == 0) {
					int endOfProtocoll = referingUrl.indexOf("//");
					String Protocoll = referingUrl.substring(0, endOfProtocoll);
					url = Protocoll + url;

				} else if (url.indexOf("/") == 0) {
					int offset = referingUrl.indexOf("//") + 2;
					int endOfDomain = referingUrl.indexOf("/", offset) + 1;
					url = referingUrl.substring(0, endOfDomain)
							+ url.substring(1);
				} else if (url.indexOf("../") == 0) {
					// Each "../" climbs one directory, e.g. a base ending "h/a/b/" with "../../x"
					// gives "h/x".
					do {
						if (referingUrl.lastIndexOf("/") == referingUrl
								.length() - 1
								&& referingUrl.lastIndexOf("/") - 2 > 0) {
							referingUrl = referingUrl.substring(0, referingUrl
									.lastIndexOf("/") - 1);
						}
						referingUrl = referingUrl.substring(0,
								referingUrl.lastIndexOf("/") + 1);
						url = url.substring(3);
					} while (url.indexOf("../") == 0);
					url = referingUrl + url;

				}
			}
		}
		return url;
	};

	/**
	 * Extrahiert die Dateiendung einer URL oder eines Pfades
	 * 
	 * @param path
	 *            Der Pfad oder die URL aus der die Endung extrahiert werden
	 *            soll
	 * @return die Endung des Pfades oder der URL inklusive vorangehendem '.'
	 */
	public static String extractFileExtension(String path) {
		// First reads the image header and maps its MIME type to an extension, which needs path to
		// be a readable local file. Any failure, a null MIME type included, falls back to the last
		// four characters of the path with the query removed, e.g. "x/pic.jpeg?s=1" gives ".jpeg".
		// The result always starts with a dot.
		String extension = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opt);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			extension = mime.getExtensionFromMimeType(opt.outMimeType);
			if (opt.outMimeType.equals("image/webp")) {
				extension = "webp";
			}
		} catch (Exception e) {

		} catch (OutOfMemoryError o) {
		}
		if (extension == null || extension.trim() == "") {
			if (path.lastIndexOf(".") < path.lastIndexOf("?")) {
				path = path.substring(0, path.lastIndexOf("?"));
			}
			extension = path.substring(path.length() - 4, path.length());
			if (extension.indexOf(".") != 0) {
				extension = "." + extension;
			}
		} else {
			extension = "." + extension;
		}
		return extension;
	}

	/**
	 * Löscht Duplikate aus einem String Array
	 * 
	 * @param stringArray
	 *            Das String Array, aus dem die Duplikate gelöscht werden sollen
	 * @return ein neues String Array ohne doppelte Strings
	 */
	public static String[] deleteDuplicates(String[] stringArray) {

		// Keeps the first occurrence of each string in input order. The cost is quadratic in the
		// length.
		Stack<String> oldArray = new Stack<String>();
		for (int i = 0; i < stringArray.length; i++) {
			boolean isDuplicate = false;
			for (Iterator<String> iterator = oldArray.iterator(); iterator
					.hasNext();) {

				String element = iterator.next();
				if (stringArray[i].equals(element)) {
					isDuplicate = true;
					break;
				}

			}
			if (!isDuplicate) {
				oldArray.push(stringArray[i]);
			}
		}
		String[] newArray = oldArray.toArray(new String[oldArray.size()]);
		return newArray;
	}

	/**
	 * Löscht alle Inhalte der angegebenen Verzeichnisse
	 * 
	 * @param file
	 *            Ein File welches ein Verzeichnis kennzeichnet, dessen Inhalt
	 *            gelöscht werden soll
	 */
	public static void deleteFolderContent(File file) {
		// Not recursive: files directly inside are deleted, but non-empty subdirectories stay. A
		// non-directory does nothing.
		File[] files = file.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
	}

	/**
	 * Kürzt einen String auf die gewünschte maximale Länge so ab, dass der
	 * Bereich nach den letzten '/' maximal lang ist.
	 * 
	 * @param string
	 *            der abzukürzende String
	 * @param maxLength
	 *            die maximale länge des Bereiches nach dem letzten '/'
	 * @return den gekürzten String mit '...' im Prefix
	 */
	public static String shortenURL(String string, int maxLength) {
		// Keeps the part from the last '/' inclusive, e.g. "a/b/name.jpg" with maxLength 5 gives
		// "...e.jpg", so the result can be maxLength + 3 long. Without a slash the string is
		// returned unchanged.
		int lastIndexOfSlash = string.lastIndexOf("/");
		if (lastIndexOfSlash != -1) {
			string = string.substring(lastIndexOfSlash);
			if (string.length() > maxLength) {
				string = string.substring(string.length() - maxLength);
				string = "..." + string;
			}
		}
		return string;
	}

	/**
	 * Erzeugt aus dem angegebenen Kontext einen Useragent String
	 * 
	 * @param context
	 *            Der Kontext, für den der UserAgent String erzeugt wird
	 * @return Der erzeugte UserAgent String
	 */
	public static String getUserAgentString(Context context) {
		// Reads the user agent through reflection on a WebSettings constructor. If that fails, a
		// throwaway WebView is built instead, which needs the UI thread.
		try {
			Constructor<WebSettings> constructor = WebSettings.class
					.getDeclaredConstructor(Context.class, WebView.class);
			constructor.setAccessible(true);
			try {
				WebSettings settings = constructor.newInstance(context, null);
				return settings.getUserAgentString();
			} finally {
				constructor.setAccessible(false);
			}
		} catch (Exception e) {
			return new WebView(context).getSettings().getUserAgentString();
		}
	}

	/**
	 * Erzeugt eine Bitmap aus dem spezefizierten File, so dass die resultiere
	 * Bitmap ungefähr in der mitgegebenen Breite und Höhe sein wird
	 * 
	 * @param f
	 *            Das File aus dem die Bitmap erzeugt werden soll
	 * @param maxRequiredWidth
	 *            Die gewünschte Breite, (Die tatsächliche Breite wird Nicht
	 *            überschritten!)
	 * @param maxRequiredHeight
	 *            Die gewünschte Höhe, (Die tatsächliche Höhe wird Nicht
	 *            überschritten!)
	 * @return Die erzeugte Bitmap
	 * @throws IOException
	 */
	public static Bitmap decodeImageFileScaled(File f,
			int maxRequiredWidth, int maxRequiredHeight) throws IOException {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes in two passes, bounds only and then the scaled image. The file is reopened
		// because the first pass consumed the stream.
		InputStream isCopy = new BufferedInputStream(new FileInputStream(f));
		options.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeStream(isCopy, null, options);
		} finally {
			isCopy.close();
		}
		options.inSampleSize = calculateInSampleSizeMax(
				options, maxRequiredWidth, maxRequiredHeight);
		options.inJustDecodeBounds = false;
		InputStream isScaledCopy = new BufferedInputStream(
				new FileInputStream(f));
		Bitmap b;
		try {
			b = BitmapFactory.decodeStream(isScaledCopy, null, options);
		} finally {
			isScaledCopy.close();
		}

		return b;

	}

	/**
	 * Berechnet die minimale Verkleinerung um bei Bitmaps eine gewünschte
	 * maximale Größe nicht zu überschreiten
	 * 
	 * @param options
	 *            die options, die genutzt werden sollen, wenn die Bitmap mit
	 *            BitmapFactory.decodeStream(...) erzeugt wird
	 * @param maxRequiredWidth
	 *            maximal benötigte Breite der Bitmap
	 * @param maxRequiredHeight
	 *            maximal benötigte Höhe der Bitmap
	 * @return einen Faktor womit die resultiere Bitmap verkleinert werden muss
	 *         um die gewünschte Größe nicht zu überschreiten
	 */
	public static int calculateInSampleSizeMax(BitmapFactory.Options options,
			int maxRequiredWidth, int maxRequiredHeight) {

		final int byteHeight = options.outHeight;
		final int byteWidth = options.outWidth;
		int inSampleSize = 1;

		// Finds the smallest power of two that fits both limits, e.g. 4000x3000 into 1000x1000
		// gives 4 (1000x750).
		while (byteHeight / inSampleSize > maxRequiredHeight
				|| byteWidth / inSampleSize > maxRequiredWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;

	}

	/**
	 * Berechnet die optimale Verkleinerung um bei Bitmaps eine gewünschte
	 * maximale Größe zu erhalten
	 * 
	 * @param options
	 *            die options, die genutzt werden sollen, wenn die Bitmap mit
	 *            BitmapFactory.decodeStream(...) erzeugt wird
	 * @param maxRequiredWidth
	 *            maximal benötigte Breite der Bitmap
	 * @param maxRequiredHeight
	 *            maximal benötigte Höhe der Bitmap
	 * @return einen Faktor womit die resultiere Bitmap verkleinert werden muss
	 *         um die gewünschte Größe zu erhalten
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int maxRequiredWidth, int maxRequiredHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Finds the largest power of two that keeps both sides above the limits, e.g. 4000x3000
		// with 1000x1000 gives 2 (2000x1500), unlike calculateInSampleSizeMax.
		if (height > maxRequiredHeight || width > maxRequiredWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > maxRequiredHeight
					&& (halfWidth / inSampleSize) > maxRequiredWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/** Überprüft, ob ein String eine URL darstellt */
	public static boolean checkIfStringIsURL(String string) {
		boolean check = false;
		try {
			// Only checks syntax with a known protocol, so "host/a" without a scheme is false.
			new URL(string);
			check = true;
		} catch (Exception e) {
			// nothing to do;
		}
		return check;
	}

	/** Fügt zwei String Arrays zusammen */
	public static String[] connectStringArrays(String[] firstArray,
			String[] secondArray) {
		String[] all = new String[firstArray.length + secondArray.length];
		System.arraycopy(firstArray, 0, all, 0, firstArray.length);
		System.arraycopy(secondArray, 0, all, firstArray.length,
				secondArray.length);
		return all;
	};

	/** copies a File to another file, first file must exist */
	public static void copyFile(File source, File destination) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(destination);
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** Ersetzt in einem String alle Vorkommnisse eines angegebenen Strings durch einen anderen String */
	public static void replaceAll(StringBuilder builder, String from, String to) {
		// Searching resumes after the inserted text, so a replacement that contains from, e.g. "a"
		// to "aa", does not loop.
		int index = builder.indexOf(from);
		while (index != -1) {
			builder.replace(index, index + from.length(), to);
			index += to.length(); // Move to the end of the replacement
			index = builder.indexOf(from, index);
		}
	}
	
	/** Überprüft, ob eine Bitmap die selbe Farbe durchgehend besitzt */
	public static boolean isBitmapSingleColored(Bitmap bitmap) {
		// Compares full ARGB values, so equal colors with different alpha count as different.
		int potColor = bitmap.getPixel(0, 0);
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				if (potColor != bitmap.getPixel(x, y)) {
					return false;

				}
			}

		}
		return true;
	}
}
