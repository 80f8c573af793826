/*
 * Holds the three display flags the service returns, mapped by Gson from the SHOW_FAM_TIT,
 * SHOW_LOC and SHOW_TITLES fields. A flag missing from the response keeps its default of false.
 */
package pt.drabevik.android.paginasamarelas.domain;

import com.google.gson.annotations.SerializedName;

public class ShowParams {
	@SerializedName("SHOW_FAM_TIT")
	private boolean showFamily;
	@SerializedName("SHOW_LOC")
	private boolean showLocation;
	@SerializedName("SHOW_TITLES")
	private boolean showTitles;

	/**
	 * No-argument constructor used when Gson builds the object from a response.
	 */
	public ShowParams() {

	}

	public ShowParams(boolean showFamily, boolean showLocation,
			boolean showTitles) {
		this.showFamily = showFamily;
		this.showLocation = showLocation;
		this.showTitles = showTitles;
	}

	public boolean isShowFamily() {
		return showFamily;
	}

	public void setShowFamily(boolean showFamily) {
		this.showFamily = showFamily;
	}

	public boolean isShowLocation() {
		return showLocation;
	}

	public void setShowLocation(boolean showLocation) {
		this.showLocation = showLocation;
	}

	public boolean isShowTitles() {
		return showTitles;
	}

	public void setShowTitles(boolean showTitles) {
		this.showTitles = showTitles;
	}

}
