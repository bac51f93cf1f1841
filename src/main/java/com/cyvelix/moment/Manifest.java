/*
 * Holds the app's custom permission name strings as constants.
 */
package com.cyvelix.moment;

public final class Manifest {
	public static final class permission {
		public static final String WRITE_SETTINGS = "com.cyvelix.moment.permission.WRITE_SETTINGS";

		public static final String READ_SETTINGS = "com.cyvelix.moment.permission.READ_SETTINGS";
	}
}
