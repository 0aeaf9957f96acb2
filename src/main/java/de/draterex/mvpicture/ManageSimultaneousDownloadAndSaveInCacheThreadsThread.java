/*
 * Downloads an array of pictures into the cache with at most numberOfThreads running at once. run
 * pushes every picture onto a stack and starts the first batch; each finished download calls
 * onFinished on its own thread, which links the saved file to its picture, reports progress and
 * starts the next one. startDownload and onFinished share the stack and counter under this
 * object's lock. After setIsStopped, callbacks from downloads still running do nothing, so no new
 * ones start.
 */
package de.draterex.mvpicture;

import android.content.Context;

import de.draterex.storage.Picture;

import java.io.File;
import java.util.Stack;

public class ManageSimultaneousDownloadAndSaveInCacheThreadsThread extends
		Thread implements OnFinishedListener {
	private int numberOfThreads;

	private Picture[] pictures;
	private DownloadAndSaveInCacheThread downloadThread;
	private int counter = 0;
	private int finishedCounter;
	private OnProgressChangedListener onProgressChangedListener;
	private int[] sizes;
	private Stack<Picture> pictureStack;
	private volatile boolean isStopped = false;
	private Context context;

	private static final String TAG = "ManageSimultaneousDownloadAndSaveInCacheThreadsThread";

	public ManageSimultaneousDownloadAndSaveInCacheThreadsThread(Picture[] pictures, int numberOfThreads,
			Context context) {
		this.pictures = pictures;
		this.numberOfThreads = numberOfThreads;
		this.context = context;
	}

	public void run() {
		if (pictures != null && pictures.length > 0) {
			pictureStack = new Stack<Picture>();
			for (int i = 0; i < pictures.length; i++) {
				pictureStack.push(pictures[i]);
			}
			for (int i = 0; i < numberOfThreads; i++) {
				startDownload();
			}
		} else {
			// With no pictures, progress is reported once as zero of zero, so the listener must be
			// set before start.
			onProgressChangedListener.onProgressChanged(0, 0, this,null);
		}
	}

	public void setOnProgressChangedListener(
			OnProgressChangedListener onProgressChangedListener) {
		this.onProgressChangedListener = onProgressChangedListener;
	}

	public synchronized void onFinished(DownloadAndSaveInCacheThread thread) {
		if (!isStopped) {
			finishedCounter++;
			if (onProgressChangedListener != null) {
				pictures[thread.getThreadMarker()].setPicture(new File(thread
						.getDestination()));
				onProgressChangedListener.onProgressChanged(finishedCounter,
						pictures.length, this,
						pictures[thread.getThreadMarker()]);
			}
			startDownload();
		}
	}

	private synchronized void startDownload() {
		if (!pictureStack.empty()) {
			Picture newPicture = pictureStack.pop();
			String namePre = counter + "";
			// Zero-pads counter to five digits, so 7 becomes 00007 and 123 becomes 00123; the URL
			// part after the last slash is then appended.
			if (counter < 10000) {
				namePre = "0" + namePre;
			}
			if (counter < 1000) {
				namePre = "0" + namePre;
			}
			if (counter < 100) {
				namePre = "0" + namePre;
			}
			if (counter < 10) {
				namePre = "0" + namePre;
			}
			downloadThread = new DownloadAndSaveInCacheThread(
					newPicture.getURL(), namePre
							+ PicUtil.shortenURL(newPicture.getURL(), 1000000)
									.substring(1), context);
			counter++;
			// The stack pops the last picture first, so with 3 pictures the first pop is
			// pictures[2], counter becomes 1 and the marker is 3 - 1 = 2.
			downloadThread.setThreadMarker(pictures.length - counter);
			downloadThread.setOnFinishedListener(this);
			downloadThread.start();
		}

	}

	public int[] getSizes() {
		return sizes;
	}

	/**
	 * Waits for a running onFinished, so no callback follows this call.
	 */
	public synchronized void setIsStopped() {
		this.isStopped = true;
	}

	public boolean isStopped() {
		return this.isStopped;
	}

}
