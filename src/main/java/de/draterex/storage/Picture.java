package de.draterex.storage;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;
import java.util.UUID;

/**
 * One found picture: where it comes from, what Flickr tells of it, and the downloaded file with
 * its measures. It travels inside every .tb thumbnail file.
 */
public class Picture implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id = UUID.randomUUID().toString();
	private String URL;
	private String title;
	private String ownerName;
	private String description;
	/**
	 * -1 is outside the licence arrays: pictures of web pages carry no licence.
	 */
	private int licenseId = -1;
	private File picture;
	private File thumbnail;
	private int width;
	private int height;
	private long size;
	private String fileName;
	private String type;
	private boolean isSingleColored;
	private boolean selected;
	/**
	 * Length of the download counter in front of the file name, e.g. 5 for "00007cat.jpg".
	 */
	private int preIdLength;

	public String getId() {
		return id;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String URL) {
		this.URL = URL;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getLicenseId() {
		return licenseId;
	}

	public void setLicenseId(int licenseId) {
		this.licenseId = licenseId;
	}

	public File getPicture() {
		return picture;
	}

	public void setPicture(File picture) {
		this.picture = picture;
	}

	public File getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(File thumbnail) {
		this.thumbnail = thumbnail;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * The file name without the download counter in front of it.
	 */
	public String getFileName() {
		if (fileName == null)
			return null;
		return fileName.substring(Math.min(preIdLength, fileName.length()));
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isSingleColored() {
		return isSingleColored;
	}

	public void setIsSingleColored(boolean isSingleColored) {
		this.isSingleColored = isSingleColored;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setPreIdLength(int preIdLength) {
		this.preIdLength = preIdLength;
	}

	/**
	 * Orders by the name a card shows: the title, else the file name.
	 */
	public static class NameComparator implements Comparator<Picture> {
		@Override
		public int compare(Picture p1, Picture p2) {
			return name(p1).compareToIgnoreCase(name(p2));
		}

		private static String name(Picture p) {
			if (p.getTitle() != null && !p.getTitle().trim().isEmpty())
				return p.getTitle();
			return p.getFileName() == null ? "" : p.getFileName();
		}
	}

	public static class SizeComparator implements Comparator<Picture> {
		@Override
		public int compare(Picture p1, Picture p2) {
			return Long.compare(p1.getSize(), p2.getSize());
		}
	}

	/**
	 * Orders by the number of pixels, width times height.
	 */
	public static class ResolutionComparator implements Comparator<Picture> {
		@Override
		public int compare(Picture p1, Picture p2) {
			return Long.compare((long) p1.getWidth() * p1.getHeight(), (long) p2.getWidth() * p2.getHeight());
		}
	}
}
