/*
 * Request body for a banner lookup that adds the search filters to the common WebRequest fields.
 * Gson serializes each field under the service's own name. The filters are the same ones
 * BannerTask receives, so a banner is matched to the current search.
 */
package pt.drabevik.android.paginasamarelas.domain.request;

import com.google.gson.annotations.SerializedName;

public class BannerRequest extends WebRequest {
	@SerializedName("sFamiliaId")
	protected String familyId;

	@SerializedName("sPesquisaf")
	protected String searchText;

	/**
	 * This field is sent as sNivelAdmId, while SearchRequest sends its district as sNivelAdm1.
	 */
	@SerializedName("sNivelAdmId")
	protected String districtId;

	@SerializedName("sLocalidadeId")
	protected String local;

	@SerializedName("sTituloId")
	protected String subCategory;

	/**
	 * Sort codes matching SearchRequest's; none of the fields in this class stores one.
	 */
	public static final int DEFAULT_ORDER = 0;
	public static final int DISTANCE_ORDER = 1;
	public static final int RATING_ORDER = 2;
	public static final int ALPHABETIC_ORDER = 3;

	public BannerRequest() {
		super();
	}

	public BannerRequest(String key, String language, String databaseType,
			String model, String familyId, String searchText,
			String districtId, String local, String subCategory) {
		super(key, language, databaseType, model);
		this.familyId = familyId;
		this.searchText = searchText;
		this.districtId = districtId;
		this.local = local;
		this.subCategory = subCategory;
	}

	public String getFamilyId() {
		return familyId;
	}

	public void setFamilyId(String familyId) {
		this.familyId = familyId;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public String getDistrictId() {
		return districtId;
	}

	public void setDistrictId(String districtId) {
		this.districtId = districtId;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}

	public String getSubCategory() {
		return subCategory;
	}

	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}

}
