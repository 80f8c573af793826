package pt.drabevik.android.paginasamarelas;

import android.content.Context;

import org.holoeverywhere.app.Application;

/**
 * The application: keeps its context for code that has none, such as the image content
 * handlers that cache into the app's cache folder.
 */
public class PAApplication extends Application {

	/**
	 * Null until onCreate runs, so code that runs before the application is created gets null
	 * here.
	 */
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
