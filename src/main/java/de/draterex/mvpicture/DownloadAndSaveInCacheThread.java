/*
 * Downloads one picture URL into a file in the cache directory on its own thread, then records the
 * file's path and the reported size. The caller sets the listener and marker before start; the
 * listener is called from this thread once the attempt ends and reads the results through the
 * getters.
 */
package de.draterex.mvpicture;

import android.content.Context;

import de.draterex.storage.Constants;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

public class DownloadAndSaveInCacheThread extends Thread {
	private String TAG = "DownloadAndSaveInCacheThread";
	private String url;
	private String name;
	private Context context;
	private OnFinishedListener onFinishedListener = null;
	private PictureLoader pictureLoader;
	private String destination;
	private int size;
	/**
	 * Number the caller attaches; the manager stores the picture's array index here.
	 */
	private int threadMarker;


	public DownloadAndSaveInCacheThread(String url,String name,Context context)
	{
		super();
		this.url=url;
		this.name=name;
		this.context=context;
	}
	@Override
	public void run()
	{

		try {
			pictureLoader = new PictureLoader(url);

			File f=new File(Constants.cacheDir, name);
			pictureLoader.downloadAndSaveOnExternalStorage(f);
			destination=f.getAbsolutePath();
			size=pictureLoader.getSize();
		} catch (MalformedURLException e) {
			destination="";
		} catch (IOException e) {
			destination="";
		} catch (StorageNotWriteableException e) {
			destination="";
		}
		finally{
			if(onFinishedListener!=null){
				onFinishedListener.onFinished(this);
			}
		}

	}
	public void setOnFinishedListener(OnFinishedListener listener)
	{
		this.onFinishedListener=listener;
	}
	public int getSize()
	{
		return size;
	}
	public int getThreadMarker() {
		return threadMarker;
	}
	public void setThreadMarker(int threadMarker) {
		this.threadMarker = threadMarker;
	}
	public String getDestination()
	{
		return destination;
	}
}
