package pt.drabevik.android.paginasamarelas.domain.request;

import com.google.gson.annotations.SerializedName;

/**
 * Requests the details of one listing; the position gives the distance in the answer.
 */
public class DetailRequest extends WebRequest {
	@SerializedName("id")
	protected String id;

	/**
	 * The JSON names differ from the field names, so keep the SerializedName values when renaming
	 * fields.
	 */
	@SerializedName("latPosition")
	protected String latitude;

	@SerializedName("lonPosition")
	protected String longitude;

	public DetailRequest(String key, String language, String databaseType,
			String model, String id, String latitude, String longitude) {
		super(key, language, databaseType, model);
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
