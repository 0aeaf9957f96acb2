/*
 * Keeps the app's picture list in a lazily created singleton and reports each change to registered
 * listeners through ChangeEvent objects. addPicture filters incoming pictures and inserts each one
 * at the position that matches the current comparator; the sortBy methods replace that comparator
 * and re-sort the whole list. Thumbnails are built by Thumbnail, serialized into the thumbnail
 * directory from Constants, and read back through an in-memory cache that is skipped while its
 * size is 0. Selected pictures can be copied to a folder and registered with the gallery, and
 * clearAll empties both the list and the cache directory.
 */
package de.draterex.storage;

import android.content.Context;
import android.webkit.MimeTypeMap;

import de.draterex.mvpicture.PicUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class Storage {


	private static final String TAG = "Storage";
	private static boolean showSingleColored = true;

	private List<Picture> pictureList;
	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static Storage instance;

	private boolean isAllSelected = false;
	private Comparator<Picture> comparator;
	private ArrayList<ContentChangedListener> contentChangedListeners = new ArrayList<>();


	public void addContentChangedListener(ContentChangedListener ccl){
		contentChangedListeners.add(ccl);
	}

	public synchronized void removeContentChangedListener(ContentChangedListener ccl){
		contentChangedListeners.remove(ccl);
	}

	/**
	 * Walks the listeners by index and skips null entries. Every caller either is synchronized or
	 * holds this, so notification always runs under the storage lock.
	 */
	private synchronized void contentChanged(ChangeEvent changeEvent){
		for(int i = 0; i < contentChangedListeners.size(); i++){
			ContentChangedListener changedListener = contentChangedListeners.get(i);

			if(changedListener != null)
				changedListener.contentChanged(changeEvent);
		}

	}

	/**
	 * Starts with a maximum size of 0, so loadThumbnailFromCache skips lookups until
	 * setThumbnailCacheSize sets a positive size.
	 */
	ThumbnailCache<Picture, Thumbnail> thumbnailCache = new ThumbnailCache<>(0);
	public interface ContentChangedListener{
		void contentChanged(ChangeEvent changeEvent);

	}

	private Storage() {
		pictureList = Collections.synchronizedList(new ArrayList<Picture>());
	}

	public static Storage getInstance(){
		if(instance == null)
			instance = new Storage();
		return instance;
	}

	public List<Picture> getPictureList(){
		return pictureList;
	}

	/**
	 * Silently drops null pictures, pictures whose file no longer exists, pictures with a width or
	 * height of 0 or less, and single-colored pictures while those are hidden. Width, height and
	 * the single-colored flag are filled in by the Thumbnail constructor.
	 */
	public void addPicture(Picture picture){
		if(picture == null ||
				!picture.getPicture().exists() ||
				picture.getHeight() <= 0 ||
				picture.getWidth() <= 0 ||
				(Storage.isShowSingleColored() == false && picture.isSingleColored() == true))
			return;

		//Add picture at position with current sort
		picture.setSelected(isAllSelected);
		synchronized (this){
			// The returned index goes into the INSERT event so listeners can update just that
			// slot.
			int pos = Util.addItemAtRightPosition(pictureList, comparator , picture);
			ChangeEvent changeEvent = new ChangeEvent(ChangeEvent.CHANGE_TYPE_INSERT);
			changeEvent.setPosition(pos);
			contentChanged(changeEvent);
		}
	}

	public void sortByName(boolean reverse){
		comparator = new Picture.NameComparator();
		if(reverse)
			comparator = Collections.reverseOrder(comparator);
		sortPictures();
	}

	public void sortBySize(boolean reverse){
		comparator = new Picture.SizeComparator();
		if(reverse)
			comparator = Collections.reverseOrder(comparator);
		sortPictures();

	}
	public void sortByResolution(boolean reverse){
		comparator = new Picture.ResolutionComparator();
		if(reverse)
			comparator = Collections.reverseOrder(comparator);
		sortPictures();
	}

	private synchronized void sortPictures(){
		// Until one of the sortBy methods has run there is no comparator, and nothing is sorted or
		// reported.
		if(comparator != null) {
			Collections.sort(pictureList, comparator);
			contentChanged(new ChangeEvent(ChangeEvent.CHANGE_TYPE_ALL));
		}
	}

	public synchronized void setAllSelected(boolean select){
		isAllSelected = select;
		for(int i = 0; i < pictureList.size(); i++)
			pictureList.get(i).setSelected(isAllSelected);
		ChangeEvent changeEvent = new ChangeEvent(ChangeEvent.CHANGE_TYPE_ALL);
		contentChanged(changeEvent);
	}

	public boolean isAllSelected() {
		return isAllSelected;
	}

	public static boolean isShowSingleColored() {
		return showSingleColored;
	}

	public static void setShowSingleColored(boolean showSingleColored) {
		Storage.showSingleColored = showSingleColored;
	}

	public void saveThumbnail(Picture picture) throws IOException {
		// The thumbnail path is fixed on the first save as the picture id plus .tb in the
		// thumbnail directory. Later saves reuse that path and overwrite the file.
		if(picture.getThumbnail() == null)
			picture.setThumbnail(new File(Constants.thumbnailDirectory,
				picture.getId() + ".tb"));

		// Built before the file is opened, so a failure leaves the last thumbnail whole.
		Thumbnail tn = new Thumbnail(picture);
		FileOutputStream fos = new FileOutputStream(picture.getThumbnail());
		try {
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			// Closing the ObjectOutputStream flushes the buffer into fos. The finally block still
			// closes fos when writing throws.
			ObjectOutputStream oos = new ObjectOutputStream(bos);

			oos.writeObject(tn);
			oos.close();
		} finally {
			fos.close();
		}

	}

	public static class StorageNotWritableException extends IOException{
		public StorageNotWritableException(String message) {
			super(message);
		}

		public StorageNotWritableException(Throwable cause) {
			super(cause);
		}

		public StorageNotWritableException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Tries the in-memory cache first and reads the serialized file only on a miss; reading from
	 * the file also stores the result in the cache.
	 */
	public Thumbnail loadThumbnail(Picture picture) throws IOException, ClassNotFoundException {
		Thumbnail thumbnail = loadThumbnailFromCache(picture);
		if(thumbnail == null)
			thumbnail = loadThumbnailFromStorage(picture);
		return thumbnail;
	}

	public Thumbnail loadThumbnailFromCache(Picture picture){
		// With a maximum size of 0, the cache is not consulted at all.
		if(thumbnailCache.getMaxSize() > 0){
			Thumbnail thumbnail = thumbnailCache.get(picture);
			if(thumbnail != null){
				thumbnailCache.put(picture, thumbnail);
				return thumbnail;
			}
		}
		return null;
	}
	public Thumbnail loadThumbnailFromStorage(Picture picture) throws IOException, ClassNotFoundException {

		// Throws if the thumbnail file is missing, and a null thumbnail path makes FileInputStream
		// throw NullPointerException.
		FileInputStream fis = new FileInputStream(picture.getThumbnail());
		Thumbnail thumbnail;
		try {
			ObjectInputStream ois = new ObjectInputStream(fis);

			thumbnail =  (Thumbnail)  ois.readObject();

			ois.close();
		} finally {
			fis.close();
		}

		thumbnailCache.put(picture, thumbnail);
		return thumbnail;
	}

	/**
	 * position is set only for INSERT and ITEM events. ALL events leave it at 0 and mean the whole
	 * list may have changed.
	 */
	public static class ChangeEvent{
		public static final int CHANGE_TYPE_INSERT = 0;
		public int position;
		public static final int CHANGE_TYPE_ALL = 1;
		public static final int CHANGE_TYPE_ITEM = 3;
		public int changeType;
		public ChangeEvent(int changeType) {
			this.changeType = changeType;
		}
		public void setPosition(int position) {
			this.position = position;
		}
	}

	/**
	 * Copies only selected pictures and returns how many were copied. The extension comes from the
	 * decoded type, or from the file name where the type has no known extension.
	 */
	public int saveSelectedPictures(File saveDirectory, Context ctx) throws IOException{
		if (!saveDirectory.exists())
			saveDirectory.mkdirs();

		int count = 0;
		for (int i = 0; i < pictureList.size(); i++) {
			if (getPictureList().get(i).isSelected() == false)
				continue;
			String ending = getPictureList().get(i).getType();
			if (ending == null)
				ending = FilenameUtils.getExtension(getPictureList().get(i).getFileName());
			String name = FilenameUtils.removeExtension(getPictureList().get(i).getFileName());

			// A base name that is empty or blank, such as for a file named only by its extension,
			// falls back to picture.
			if (name == null || name.trim().equals(""))
				name = "picture";

			int dubletts = 0;
			File picture;
			// Picks the first free name: if cat.png and cat-1.png already exist, the copy becomes
			// cat-2.png.
			while (true) {
				if (dubletts == 0)
					picture = new File(saveDirectory, name + "." + ending);
				else
					picture = new File(saveDirectory, name + "-" + dubletts	+ "." + ending);
				if (picture.exists()) {
					dubletts++;
				} else
					break;
			}

			PicUtil.copyFile(getPictureList().get(i).getPicture(), picture);
			count++;
			// The MIME type is looked up from the chosen extension and can be null for an
			// extension the map does not know.
			Util.addImageToGallery(picture.getAbsolutePath(), MimeTypeMap.getSingleton().getMimeTypeFromExtension(ending), ctx);
		}
		return count;
	}

	/**
	 * Thumbnail files live inside cacheDir, so cleaning it deletes them together with the thumbs
	 * folder, which is recreated so later saveThumbnail calls can write. An IOException is only
	 * printed, and by then the list has already been cleared and listeners notified.
	 */
	public synchronized void clearAll(){
		try {
			pictureList.clear();
			contentChanged(new ChangeEvent(ChangeEvent.CHANGE_TYPE_ALL));
			FileUtils.cleanDirectory(Constants.cacheDir);
			Constants.thumbnailDirectory.mkdirs();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setThumbnailCacheSize(int size) {
		thumbnailCache.setMaxSize(size);
	}
	/**
	 * Returns true at the first selected picture; an empty list gives false.
	 */
	public boolean isPictureSelected(){
		for (int i = 0; i < pictureList.size(); i++)
			if(pictureList.get(i).isSelected()){
				return true;
			}
		return false;
	}
 	/**
 	 * position must be a valid list index; otherwise get throws IndexOutOfBoundsException before
 	 * any selection changes or event is sent.
 	 */
 	public synchronized void invertSelected(int position){
		Picture pic = pictureList.get(position);
		pic.setSelected(!pic.isSelected());
		ChangeEvent changeEvent = new ChangeEvent(ChangeEvent.CHANGE_TYPE_ITEM);
		changeEvent.setPosition(position);
		contentChanged(changeEvent);

	}
}
