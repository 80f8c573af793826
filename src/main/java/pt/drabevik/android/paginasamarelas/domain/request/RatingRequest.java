/*
 * Gson writes the listing's nic and id, the score as the integer nRating and the device id as
 * androidId, beside the common fields set by WebRequest; the constructor stores the score as
 * given.
 */
package pt.drabevik.android.paginasamarelas.domain.request;

import com.google.gson.annotations.SerializedName;

/**
 * Sends one rating, from 1 to 5, of a listing by this device.
 */
public class RatingRequest extends WebRequest {
	@SerializedName("nic")
	protected String nic;

	@SerializedName("id")
	protected String id;

	@SerializedName("nRating")
	protected int rating;

	@SerializedName("androidId")
	protected String androidId;

	public RatingRequest(String key, String language, String databaseType,
			String model, String nic, String id, int rating, String androidId) {
		super(key, language, databaseType, model);
		this.nic = nic;
		this.id = id;
		this.rating = rating;
		this.androidId = androidId;
	}
}
