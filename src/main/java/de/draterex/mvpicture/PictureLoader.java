package de.draterex.mvpicture;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * Klasse um sich ein Bild aus dem Internet zu ziehen
 * 
 */
public class PictureLoader {
	private URL pictureURL;

	private static final String TAG = "PictureLoader";

	private int retrys = 0;

	private int size;

	/**
	 * Erzeugt einen neuen PictureLoader mit der gegebenen URL
	 * 
	 * @param picURL die URL des zu ladenen Bildes
	 * @throws MalformedURLException
	 */
	public PictureLoader(String picURL) throws MalformedURLException {
		try {
			// Encodes everything as UTF-8, then restores : / ? = &, turns '+' into %20 and keeps
			// existing escapes, e.g. "a b.jpg" and "a%20b.jpg" become "a%20b.jpg". Characters such
			// as '#' stay encoded.
			picURL = URLEncoder.encode(picURL, "UTF-8");
			picURL = picURL.replace("%3A", ":");
			picURL = picURL.replace("%2F", "/");
			picURL = picURL.replace("%3F", "?");
			picURL = picURL.replace("%3D", "=");
			picURL = picURL.replace("%26", "&");
			picURL = picURL.replace("+", "%20");
			picURL = picURL.replace("%25", "%");
		} catch (UnsupportedEncodingException e) {
		}
		URL newURL = new URL(picURL);
		this.pictureURL = newURL;
	}

	/**
	 * Lädt sich das Bild herunter und speichert es in der angegebenen
	 * Datei
	 * 
	 * @param imageFile
	 *            Die Datei, in die das Bild geschrieben werden soll
	 * @throws IOException
	 * @throws StorageNotWriteableException
	 */
	public void downloadAndSaveOnExternalStorage(File imageFile)
			throws IOException, StorageNotWriteableException {
		try {
			InputStream is = null;
			// This setting is static and applies to every HttpURLConnection in the process.
			HttpURLConnection.setFollowRedirects(true);
			try {
				// A non-HTTP URL such as ftp fails the cast and is read through a plain
				// connection.
				HttpURLConnection hc = (HttpURLConnection) this.pictureURL
						.openConnection();
				hc.setReadTimeout(60000);
				hc.setConnectTimeout(40000);
				// This is -1 when the server sends no length.
				this.size = hc.getContentLength();
				is = hc.getInputStream();
				if (hc.getURL().getProtocol().equals("https") && !(hc instanceof HttpsURLConnection)) {
					HttpsURLConnection hcs = (HttpsURLConnection) hc.getURL()
							.openConnection();
					hcs.setReadTimeout(60000);
					hcs.setConnectTimeout(40000);
					this.size = hc.getContentLength();
					is = hcs.getInputStream();
				}
			} catch (ClassCastException e) {
				is = pictureURL.openConnection().getInputStream();

			}
			if (is != null) {
				BufferedInputStream bis = new BufferedInputStream(is);
				try {
					FileOutputStream fos = new FileOutputStream(imageFile);
					try {
						byte[] baf = new byte[5 * 1024];
						int actual = 0;
						// The first pass writes zero bytes, and the loop stops when read returns -1.
						while (actual != -1) {
							fos.write(baf, 0, actual);
							actual = bis.read(baf, 0, baf.length);
						}
					} finally {
						fos.close();
					}
				} finally {
					bis.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			this.size = 0;
			// retrys is never reset, so one instance makes at most three attempts in total before
			// the IOException is rethrown.
			retrys++;
			if (retrys < 3) {
				downloadAndSaveOnExternalStorage(imageFile);
			} else {
				throw e;
			}
		}

	}

	public int getSize() {
		return this.size;
	}
}
