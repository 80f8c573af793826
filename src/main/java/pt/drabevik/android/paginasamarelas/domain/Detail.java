/*
 * Gson fills every field from the server's JSON under the names given, all of them as strings. The
 * app adds logoFile itself. otherNumbersArray is derived only in setOtherNumbers, and Gson writes
 * fields by reflection without calling setters, so a freshly parsed detail has no split numbers
 * until that setter runs. equals and hashCode both look at the id alone, so sets, maps and list
 * lookups treat two copies of one listing as the same entry.
 */
package pt.drabevik.android.paginasamarelas.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Full details of a listing. Saved to the favourites and history files, so two details are
 * equal when their ids are.
 */
public class Detail implements Serializable {
	/**
	 * Fixed, so that details written to the files by one build of the app still read back after
	 * compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	@SerializedName("id")
	private String id;
	@SerializedName("nic")
	private String nic;
	@SerializedName("name")
	private String name;
	@SerializedName("title")
	private String title;
	@SerializedName("description")
	private String description;
	@SerializedName("address")
	private String address;
	@SerializedName("distance")
	private String distance;
	@SerializedName("rate")
	private String rate;
	@SerializedName("telephone")
	private String telephone;
	/**
	 * Further phone numbers separated by ';'.
	 */
	@SerializedName("otherNumbers")
	private String otherNumbers;
	@SerializedName("email")
	private String email;
	@SerializedName("website")
	private String website;
	@SerializedName("video")
	private String video;
	@SerializedName("logoUrl")
	private String logoUrl;
	@SerializedName("nExtras")
	private String nExtras;
	@SerializedName("clickToCall")
	private String clickToCall;
	@SerializedName("smsToCall")
	private String smsToCall;
	@SerializedName("smsToCallLA")
	private String smsToCallLA;
	@SerializedName("latitude")
	private String latitude;
	@SerializedName("longitude")
	private String longitude;

	/**
	 * Name of the saved logo in the app's private files; set by the app.
	 */
	private String logoFile;
	/**
	 * Transient, so it is not written to the files: after a detail is read back from a file, or
	 * parsed from JSON, it is null until setOtherNumbers runs again.
	 */
	private transient String[] otherNumbersArray;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNic() {
		return nic;
	}

	public void setNic(String nic) {
		this.nic = nic;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getAddress() {
		return address;
	}

	public String getDistance() {
		return distance;
	}

	public String getRate() {
		return rate;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getOtherNumbers() {
		return otherNumbers;
	}

	/**
	 * Also splits the numbers into {@link #getOtherNumbersArray()}.
	 */
	public void setOtherNumbers(String otherNumbers) {
		this.otherNumbers = otherNumbers;
		// Null, empty and blank input all give a null array rather than an empty one, so callers
		// must check for null.
		if (otherNumbers == null || otherNumbers.trim().length() == 0) {
			otherNumbersArray = null;
		} else {
			// Splits on ';' and the spaces around it after trimming; " 213000002 ; 912000001 "
			// gives ["213000002", "912000001"]. A trailing ';' adds no empty item, because split
			// drops trailing empty strings.
			otherNumbersArray = otherNumbers.trim().split("\\s*;\\s*");
		}
	}

	public String[] getOtherNumbersArray() {
		return otherNumbersArray;
	}

	public String getEmail() {
		return email;
	}

	public String getWebsite() {
		return website;
	}

	public String getVideo() {
		return video;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getLogoFile() {
		return logoFile;
	}

	public void setLogoFile(String logoFile) {
		this.logoFile = logoFile;
	}

	public String getnExtras() {
		return nExtras;
	}

	public String getClickToCall() {
		return clickToCall;
	}

	public String getSmsToCall() {
		return smsToCall;
	}

	public String getSmsToCallLA() {
		return smsToCallLA;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Detail)) {
			return false;
		}
		// Two details whose ids are both null count as equal.
		return id == null ? ((Detail) o).id == null : id.equals(((Detail) o).id);
	}

	@Override
	public int hashCode() {
		// Kept in step with equals: a null id hashes to 0, and equal ids give equal hashes.
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * Wraps a single detail under "d", not an array, to match the shape of the details answer.
	 */
	public static class DetailArray {
		@SerializedName("d")
		public Detail detail;
	}
}
