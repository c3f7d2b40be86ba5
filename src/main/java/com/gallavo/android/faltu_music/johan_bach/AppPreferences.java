/*
 * Keeps small integer settings in named private SharedPreferences files and supplies the fixed key
 * names used for them. Callers pass both the key and the file name on each call, so one key can
 * live in several files; Splash, for example, writes the store and ad keys into "SETTING" and the
 * rate count into "userRate".
 */
package com.gallavo.android.faltu_music.johan_bach;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPreferences {

	private static final String AD_PREF;
	private static final String APP_RATED_KEY;

	private static final String RATE_COUNT_KEY;
	private static final String STORE_KEY;
	/**
	 * The only instance, because the constructor is private.
	 */
	public static final AppPreferences INSTANCE;
	private static final int MODE_PRIVATE;

	public final String getAdKey() {
		return AD_PREF; }

	public final String getAppRatedKey() {
		return APP_RATED_KEY; }

	/**
	 * Each call opens the named file and returns a new editor, so changes are not kept between
	 * calls.
	 */
	public final SharedPreferences.Editor getEditor(Context context, String prefname) {
		return this.getPreferences(context, prefname).edit();
	}

	public final String getStoreKey() {
		return STORE_KEY; }

	public final SharedPreferences getPreferences(Context context, String prefname) {
		return context.getSharedPreferences(prefname, MODE_PRIVATE);
	}

	public final String getRateCountKey() {
		return RATE_COUNT_KEY; }

	/**
	 * Returns defaultValue when the key has never been written to that file.
	 */
	public final int getStoredInt(Context context, String key, int defaultValue, String prefname) {
		return this.getPreferences(context, prefname).getInt(key, defaultValue);
	}

	public final void putStoredInt(Context context, String key, int value, String prefname) {
		// Uses commit, so the write reaches the file before the method returns.
		this.getEditor(context, prefname).putInt(key, value).commit();
	}

	private AppPreferences() {
	}

	static {
		// The files are readable only by this app.
		MODE_PRIVATE = Context.MODE_PRIVATE;
		AD_PREF = "AD";
		APP_RATED_KEY = "app_rated";
		RATE_COUNT_KEY = "ratecount";
		STORE_KEY = "googleoramazon";
		INSTANCE = new AppPreferences();
	}

}
