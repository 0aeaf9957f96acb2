/*
 * Callback a download thread makes from its own thread when run ends.
 */
package de.draterex.mvpicture;

public interface OnFinishedListener {
	public void onFinished(DownloadAndSaveInCacheThread thread);
}
