/*
 * Request body for a listing search that adds filters, the user's position, paging and a sort
 * order to the common WebRequest fields. Gson writes each field under the service's name. The
 * numeric fields are primitives, so they are always present, and they are 0 unless set: a request
 * built with the no-argument constructor has position 0,0, start 0, a quantity of 0 and
 * DEFAULT_ORDER. Filters are strings and stay null until set.
 */
package pt.drabevik.android.paginasamarelas.domain.request;

import com.google.gson.annotations.SerializedName;

public class SearchRequest extends WebRequest {
	@SerializedName("sFamiliaId")
	protected String familyId;

	/**
	 * The position is kept as two doubles so that DISTANCE_ORDER can be used.
	 */
	@SerializedName("latPosition")
	protected double latitude;

	@SerializedName("lonPosition")
	protected double longitude;

	@SerializedName("sPesquisaf")
	protected String searchText;

	@SerializedName("sNivelAdm1")
	protected String districtId;

	@SerializedName("sLocalidadeId")
	protected String local;

	@SerializedName("sTituloId")
	protected String subCategory;

	@SerializedName("sTipoMeioId")
	protected String contactType;

	@SerializedName("sMeio")
	protected String contact;

	/**
	 * Index of the first record requested; with responseQuantity it selects one page of results.
	 */
	@SerializedName("nInitial")
	protected int startingItem;

	/**
	 * Number of records requested from startingItem onward.
	 */
	@SerializedName("nRecords")
	protected int responseQuantity;

	@SerializedName("nic")
	protected int nic;

	/**
	 * Expected to hold one of the order constants below, for example RATING_ORDER (2).
	 */
	@SerializedName("nTipoOrdenacao")
	protected int orderType;

	public static final int DEFAULT_ORDER = 0;
	public static final int DISTANCE_ORDER = 1;
	public static final int RATING_ORDER = 2;
	public static final int ALPHABETIC_ORDER = 3;

	public SearchRequest() {
		super();
	}

	public SearchRequest(String key, String language, String databaseType,
			String model, String familyId, double latitude, double longitude,
			String searchText, String districtId, String local,
			String subCategory, String contactType, String contact,
			int startingItem, int responseQuantity, int nic, int orderType) {
		super(key, language, databaseType, model);
		this.familyId = familyId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.searchText = searchText;
		this.districtId = districtId;
		this.local = local;
		this.subCategory = subCategory;
		this.contactType = contactType;
		this.contact = contact;
		this.startingItem = startingItem;
		this.responseQuantity = responseQuantity;
		this.nic = nic;
		this.orderType = orderType;
	}

	public String getFamilyId() {
		return familyId;
	}

	public void setFamilyId(String familyId) {
		this.familyId = familyId;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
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

	public String getContactType() {
		return contactType;
	}

	public void setContactType(String contactType) {
		this.contactType = contactType;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public int getStartingItem() {
		return startingItem;
	}

	public void setStartingItem(int startingItem) {
		this.startingItem = startingItem;
	}

	public int getResponseQuantity() {
		return responseQuantity;
	}

	public void setResponseQuantity(int responseQuantity) {
		this.responseQuantity = responseQuantity;
	}

	public int getNic() {
		return nic;
	}

	public void setNic(int nic) {
		this.nic = nic;
	}

	/**
	 * Behaves the same as WebRequest's getModel and setModel.
	 */
	@Override
	public String getModel() {
		return model;
	}

	@Override
	public void setModel(String model) {
		this.model = model;
	}

	public int getOrderType() {
		return orderType;
	}

	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

}
