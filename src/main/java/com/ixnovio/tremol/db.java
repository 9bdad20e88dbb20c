package com.ixnovio.tremol;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared state: the "settings" preferences, the saved printer address, operator and
 * password, and the licence check.
 */
public class db {
	public static SharedPreferences SETTINGS = null;
	public static String MAC = "";
	public static String OPER = "1";
	public static String PASS = "0000";
	public static Context ctx = null;

	/** The licence check: the licence server is asked for the serial number with the saved key. */
	public static boolean checkRegister(String serial) {
		// Throws NullPointerException while SETTINGS is still null; with no saved key, an empty
		// key is sent.
		return LicenceServer.register(serial, SETTINGS.getString("key", ""));
	}
}
