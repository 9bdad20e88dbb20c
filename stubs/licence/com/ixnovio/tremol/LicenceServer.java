// Stand-in for the maker's licence server, which cannot be had here. It always refuses, so the
// licence check (db.checkRegister) stays in force.
package com.ixnovio.tremol;

public class LicenceServer {
	public static boolean register(String serial, String key) {
		return false;
	}
}
