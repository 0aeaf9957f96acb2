package de.draterex.storage;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.List;

public class Util {

	private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

	/**
	 * Inserts item behind every element that the comparator does not put after it, or at the end
	 * when the comparator is null.
	 *
	 * @return the index the item was inserted at
	 */
	public static <T> int addItemAtRightPosition(List<T> list, Comparator<? super T> comparator, T item) {
		int pos = list.size();
		if (comparator != null) {
			pos = 0;
			while (pos < list.size() && comparator.compare(list.get(pos), item) <= 0)
				pos++;
		}
		list.add(pos, item);
		return pos;
	}

	/**
	 * For example 2048 gives "2 KB" and 1572864 gives "1.5 MB".
	 */
	public static String byteCountToReadableFileSize(long size) {
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("#.#").format(value) + " " + UNITS[unit];
	}

	/**
	 * Registers a saved picture with the gallery: the media scanner adds it to the MediaStore.
	 */
	public static void addImageToGallery(String filePath, String mimeType, Context context) {
		MediaScannerConnection.scanFile(context, new String[]{filePath}, new String[]{mimeType}, null);
	}
}
