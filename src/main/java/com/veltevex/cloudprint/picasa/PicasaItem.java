/*
 * Holds the type, id, name and image URLs of one feed entry, filled in through setters.
 */
package com.veltevex.cloudprint.picasa;

/**
 * One entry of a Picasa feed: an album of the user, or a photo of an album.
 */
public class PicasaItem {

	/**
	 * Values meant for type. setType accepts any string and does not check it against these.
	 */
	public static final String ALBUM = "album";
	public static final String PHOTO = "photo";

	/**
	 * All fields start null until set.
	 */
	private String type;
	private String id;
	private String itemName;
	/**
	 * Holds the full image address. thumbnailUrl holds the small one.
	 */
	private String pictureUrl;
	private String thumbnailUrl;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
}
