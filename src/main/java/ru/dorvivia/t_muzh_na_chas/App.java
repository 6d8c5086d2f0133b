package ru.dorvivia.t_muzh_na_chas;

import android.app.Application;
import android.content.Context;

/**
 * The application: sets up Pref before any screen runs, and keeps the context that DBUse falls
 * back to when a screen hands it none.
 */
public class App extends Application {

	static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored before Pref is set up, so DBUse can fall back to this context from then on.
		appContext = getApplicationContext();
		Pref.initializeInstance(appContext);
	}
}
