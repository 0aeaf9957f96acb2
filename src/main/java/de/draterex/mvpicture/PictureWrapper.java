package de.draterex.mvpicture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A class that serves as a wrapper for image data
 * in serialisation
 * 
 *
 */
public class PictureWrapper implements Serializable
{
	/**
	 * Bitmap is not Serializable, so it is excluded here and written by writeObject as PNG bytes.
	 */
	public transient Bitmap bm ;
	public int resX, resY ;
	public String name ;
	public long size ;

	public PictureWrapper(Bitmap bm, int resX, int resY, String name, long size)
	{
		this.bm = bm;
		this.resX = resX;
		this.resY = resY;
		this.name = name;
		this.size = size;
	}

	// the transient bitmap is written as PNG compressed byte array
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Default fields come first, and readObject reads them in the same order before the image
		// bytes.
		out.defaultWriteObject();
		if(bm == null)
		{
			// A null is still written so that readObject always finds one object to read. In that
			// case bm stays null.
			out.writeObject(null);
			return ;
		}
		boolean success ;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		success = bm.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
		if(success)
		{
			out.writeObject(byteStream.toByteArray());
		}
		else
		{
			out.writeObject(null);
		}
	}

	// restores the bitmap from the PNG compressed byte array
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		byte[] image = (byte[])in.readObject();
		if(image!=null && image.length > 0)
		{
			bm = BitmapFactory.decodeByteArray(image, 0, image.length);
		}
	}
}
