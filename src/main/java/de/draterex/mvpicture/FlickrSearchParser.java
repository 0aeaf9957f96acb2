/*
 * Turns a Flickr photo search JSON reply into Picture objects, keeping the order of the
 * photos.photo array. A missing photos object or photo array throws to the caller; an empty array
 * yields an empty result.
 */
package de.draterex.mvpicture;

import android.util.Log;

import de.draterex.storage.Picture;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrSearchParser {
	
	public static Picture[] parseFlickrSearchJSON(String jSON) throws JSONException {
		Log.d("FlickrSearchParser",jSON);
		JSONObject root = new JSONObject(jSON);
		JSONObject photos = root.getJSONObject("photos");
		JSONArray photo = photos.getJSONArray("photo");
		LinkedList<Picture> picList = new LinkedList<Picture>();
		for (int p = 0; p < photo.length(); p++) {
			JSONObject picInfo = photo.getJSONObject(p);
			// An entry without url_z is dropped entirely, while each optional field below is
			// skipped on its own if absent.
			try {
				Picture newPic = new Picture();
				String url = picInfo.getString("url_z");
				newPic.setURL(url);
				try {
					newPic.setTitle(picInfo.getString("title"));
				} catch (JSONException e) {
				}
				try {
					newPic.setOwnerName(picInfo.getString("ownername"));
				} catch (JSONException e) {
				}
				try {
					newPic.setLicenseId(Integer.parseInt(picInfo.getString("license")));
				} catch (JSONException e) {
				}
				try {
					// The description is nested and read from description._content.
					newPic.setDescription(picInfo.getJSONObject("description").getString("_content"));
				} catch (JSONException e) {
				}
				picList.add(newPic);
			} catch (JSONException e) {
			}

		}
		return picList.toArray(new Picture[picList.size()]);
	}

}
