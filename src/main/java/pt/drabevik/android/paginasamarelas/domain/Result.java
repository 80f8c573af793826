package pt.drabevik.android.paginasamarelas.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One search result. Distance, rating and coordinates come as strings with a decimal comma.
 */
public class Result implements Serializable {
	/**
	 * Results are Serializable so they can be passed in intent extras.
	 */
	private static final long serialVersionUID = 1L;

	@SerializedName("id")
	private String id;
	@SerializedName("nic")
	private String nic;
	@SerializedName("name")
	private String name;
	@SerializedName("address")
	private String address;
	@SerializedName("description")
	private String description;
	@SerializedName("distance")
	private String distance;
	@SerializedName("rating")
	private String rating;
	@SerializedName("latitude")
	private String latitude;
	@SerializedName("longitude")
	private String longitude;

	/**
	 * Theme of the list the result was opened from; set by the app, not by the server.
	 */
	private transient int bdType;

	public String getId() {
		return id;
	}

	public String getNic() {
		return nic;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getDescription() {
		return description;
	}

	public String getDistance() {
		return distance;
	}

	public String getRating() {
		return rating;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public int getBdType() {
		return bdType;
	}

	/**
	 * bdType is transient, so a copy read back by Java serialization has 0 until it is set again.
	 */
	public void setBdType(int bdType) {
		this.bdType = bdType;
	}

	public static class ResultArray {
		@SerializedName("d")
		public Result[] array;
	}
}
