package pt.drabevik.android.paginasamarelas.domain;

import com.google.gson.annotations.SerializedName;

/**
 * Advertising banner: the image to show and the link opened on tap.
 */
public class Banner {
	@SerializedName("url")
	private String url;
	@SerializedName("link")
	private String link;

	public String getUrl() {
		return url;
	}

	public String getLink() {
		return link;
	}

	public static class BannerArray {
		/**
		 * The server's answer puts the list under "d".
		 */
		@SerializedName("d")
		public Banner[] array;
	}
}
