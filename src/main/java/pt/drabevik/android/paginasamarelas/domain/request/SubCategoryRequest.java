/*
 * Request body for the subcategories of one family, sent to the service as idFamily along with the
 * common WebRequest fields.
 */
package pt.drabevik.android.paginasamarelas.domain.request;

import com.google.gson.annotations.SerializedName;

public class SubCategoryRequest extends WebRequest {
	@SerializedName("idFamily")
	protected Integer familyId;

	public SubCategoryRequest() {
		super();
	}

	public SubCategoryRequest(String key, String language, String databaseType,
			String model, Integer familyId) {
		super(key, language, databaseType, model);
		this.familyId = familyId;
	}

	/**
	 * Unboxes the Integer, so it throws NullPointerException if familyId was never set, as after
	 * the no-argument constructor.
	 */
	public int getFamilyId() {
		return familyId;
	}

	public void setFamilyId(Integer familyId) {
		this.familyId = familyId;
	}

}
