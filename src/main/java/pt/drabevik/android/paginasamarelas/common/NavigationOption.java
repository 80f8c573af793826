/*
 * Fixed navigation sections, each carrying an integer id from 0 to 4.
 */
package pt.drabevik.android.paginasamarelas.common;

public enum NavigationOption {
	SEARCH(0), CATEGORIES(1), FAVORITES(2), HISTORY(3), MORE(4);

	private int id;

	NavigationOption(int id) {
		this.id = id;
	}

	public int id() {
		return id;
	}
}
