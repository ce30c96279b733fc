/*
 * Holds the custom push-messaging permission name as a string constant.
 */
package com.wellavex.oblevel.android;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.wellavex.oblevel.android.permission.C2D_MESSAGE";
	}
}
