/*
 * Fields common to every service request: key, language, database type (sent as typeBD) and model
 * (sent as modelo). Subclasses add the fields for each call and pass these four through the
 * four-argument constructor. The no-argument constructor leaves all four null.
 */
package pt.drabevik.android.paginasamarelas.domain.request;

import com.google.gson.annotations.SerializedName;

public class WebRequest {
	@SerializedName("key")
	protected String key;

	@SerializedName("language")
	protected String language;

	@SerializedName("typeBD")
	protected String databaseType;

	@SerializedName("modelo")
	protected String model;

	public WebRequest() {
	}

	public WebRequest(String key, String language, String databaseType,
			String model) {
		super();
		this.key = key;
		this.language = language;
		this.databaseType = databaseType;
		this.model = model;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getDatabaseType() {
		return databaseType;
	}

	public void setDatabaseType(String databaseType) {
		this.databaseType = databaseType;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

}
