/*
 * Lazily creates one shared instance on first call; token and ulevel start empty.
 */
package com.lansalix.tongcheng.mode;

public class User {
	public String token = "";
	public String ulevel = "";
	private static User user;

	public static User getinstanceUser() {
		if (user == null)
			user = new User();
		return user;
	}
}
