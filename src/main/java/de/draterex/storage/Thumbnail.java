/*
 * Builds a small bitmap from a picture file and, as a side effect, fills in the picture's width,
 * height, byte size, file name, type and single-colored flag. The bitmap field is transient, so
 * the custom writeObject and readObject carry it through Java serialization as PNG bytes, which is
 * how Storage keeps thumbnails on disk.
 */
package de.draterex.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.MimeTypeMap;

import de.draterex.mvpicture.PicUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Thumbnail  implements Serializable {

	private Picture picture;
	private transient Bitmap bitmapThumbnail;


	/**
	 * On OutOfMemoryError the constructor still returns normally. Fields assigned before the error
	 * keep their values, and the rest stay null or unchanged.
	 */
	public Thumbnail(Picture picture) throws IOException {
		BufferedInputStream bis = null;
		try {
			bitmapThumbnail = PicUtil.decodeImageFileScaled(picture.getPicture(),
					Constants.thumbnailWidth, Constants.thumbnailHeight);

			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			bis = new BufferedInputStream(new FileInputStream(picture.getPicture()));

			// This bounds-only pass reads width, height and MIME type without allocating any
			// pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(bis, null, options);
			bis.close();

			this.picture = picture;
			this.picture.setWidth(options.outWidth);
			this.picture.setHeight(options.outHeight);
			this.picture.setSize(picture.getPicture().length());
			this.picture.setFileName(picture.getPicture().getName());
			// The extension is null when Android knows no extension for the MIME type, and Storage
			// then falls back to the file name's extension.
			this.picture.setType(MimeTypeMap.getSingleton().getExtensionFromMimeType(options.outMimeType));

			// Calculate inSampleSize
			options.inSampleSize = PicUtil.calculateInSampleSizeMax(options, Constants.thumbnailWidth * 2, Constants.thumbnailHeight * 2);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			bis = new BufferedInputStream(new FileInputStream(picture.getPicture()));
			bitmapThumbnail =  BitmapFactory.decodeStream(bis, null, options);
			// If decoding fails and returns null, the single-colored flag is left unchanged.
			if(bitmapThumbnail != null)
				this.picture.setIsSingleColored(PicUtil.isBitmapSingleColored(bitmapThumbnail));
			bis.close();

		}catch (OutOfMemoryError err){
			err.printStackTrace();
		} finally {
			if (bis != null)
				bis.close();
		}
	}
	public Picture getPicture() {
		return picture;
	}

	public void setPicture(Picture picture) {
		this.picture = picture;
	}

	public Bitmap getBitmapThumbnail() {
		return bitmapThumbnail;
	}

	public void setBitmapThumbnail(Bitmap bitmapThumbnail) {
		this.bitmapThumbnail = bitmapThumbnail;
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();

		if(bitmapThumbnail != null) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			boolean ret = bitmapThumbnail.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
			if (ret) {
				oos.writeObject(byteArrayOutputStream.toByteArray());
				return;
			}
		}
		// Always write an image entry so readObject finds one
		oos.writeObject(null);
	}
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		// Reads the entry that writeObject wrote, a byte array or null. Null or empty data leaves
		// bitmapThumbnail null, as does data that BitmapFactory cannot decode.
		byte[] image = (byte[]) ois.readObject();

		if(image != null && image.length > 0)
			bitmapThumbnail = BitmapFactory.decodeByteArray(image, 0, image.length);
	}

}
