package pt.drabevik.android.paginasamarelas.common;

import android.os.Build;

/**
 * Small helpers shared by the screens and the client.
 */
public class Utils {

	/**
	 * @return the device's maker and model, e.g. "Samsung GT-I9000"; the model alone when it
	 *         already starts with the maker
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// For example, maker "Samsung" and model "Samsung GT-I9000" give "Samsung GT-I9000", not
		// the maker twice. The check is case-sensitive.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		}
		return capitalize(manufacturer) + " " + model;
	}

	private static String capitalize(String s) {
		// Null or empty input gives an empty string.
		if (s == null || s.length() == 0) {
			return "";
		}
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * @return a new array with the items of first followed by those of second
	 */
	public static String[] concat(String[] first, String[] second) {
		// Neither array may be null; an empty one adds nothing.
		String[] result = new String[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
