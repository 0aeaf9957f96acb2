/*
 * Progress callback with finished and total counts, the sender, and the finished picture, possibly
 * null.
 */
package de.draterex.mvpicture;

import de.draterex.storage.Picture;

public interface OnProgressChangedListener {
   public void onProgressChanged(int finished,int total,Object sender,Picture picture);
}
