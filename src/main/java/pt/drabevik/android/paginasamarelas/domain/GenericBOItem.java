package pt.drabevik.android.paginasamarelas.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Generic id/name item read from the server: categories, subcategories, provinces, localities,
 * media types, popular categories and show flags.
 */
public class GenericBOItem implements Serializable {
	private static final long serialVersionUID = 1L;

	@SerializedName("id")
	private String id;
	@SerializedName("name")
	private String name;
	@SerializedName("imageURL")
	private String imageURL;
	@SerializedName("idFamily")
	private String idFamily;
	@SerializedName("idTitulo")
	private String idTitulo;

	/**
	 * Children loaded on demand; never sent by the server.
	 */
	private transient GenericBOItem[] childs;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public GenericBOItem[] getChilds() {
		return childs;
	}

	/**
	 * The field is transient, so children are not kept when the item is serialized.
	 */
	public void setChilds(GenericBOItem[] childs) {
		this.childs = childs;
	}

	public String getImageURL() {
		return imageURL;
	}

	public String getIdFamily() {
		return idFamily;
	}

	public String getIdTitulo() {
		return idTitulo;
	}

	/**
	 * Spinners show items through ArrayAdapter, which prints toString().
	 */
	@Override
	public String toString() {
		return name;
	}

	/**
	 * Despite its name, categories holds whichever kind of item was requested.
	 */
	public static class GenericBOItemArray {
		@SerializedName("d")
		public GenericBOItem[] categories;
	}
}
