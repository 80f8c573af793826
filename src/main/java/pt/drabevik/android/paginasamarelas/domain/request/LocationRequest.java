/*
 * Gson sends parentId as the number field idProvince, beside the common fields that WebRequest's
 * constructor takes.
 */
package pt.drabevik.android.paginasamarelas.domain.request;

import com.google.gson.annotations.SerializedName;

/**
 * Requests the localities of one province.
 */
public class LocationRequest extends WebRequest {
	@SerializedName("idProvince")
	protected int parentId;

	public LocationRequest(String key, String language, String databaseType,
			String model, int parentId) {
		super(key, language, databaseType, model);
		this.parentId = parentId;
	}
}
