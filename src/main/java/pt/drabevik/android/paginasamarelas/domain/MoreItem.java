package pt.drabevik.android.paginasamarelas.domain;

import com.google.gson.annotations.SerializedName;

/**
 * An option of the More screen: a link to open, or the native settings entry.
 */
public class MoreItem {
	@SerializedName("name")
	private String name;
	@SerializedName("url")
	private String url;
	@SerializedName("image")
	private String image;
	/**
	 * The JSON key is "native".
	 */
	@SerializedName("native")
	private boolean isNative;

	/**
	 * Gson does not need this constructor; it sets the fields directly.
	 */
	public MoreItem(String name, String url, String image, boolean isNative) {
		this.name = name;
		this.url = url;
		this.image = image;
		this.isNative = isNative;
	}

	public String getUrl() {
		return url;
	}

	public boolean isNative() {
		return isNative;
	}

	/**
	 * The More list shows items through ArrayAdapter, which prints toString().
	 */
	@Override
	public String toString() {
		return name;
	}

	public static class MoreArray {
		@SerializedName("d")
		public MoreItem[] array;
	}
}
