// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the account's first name.
package com.easy.facebook.android.data;

public class User {

	private String first_name;

	public User() {
	}

	public User(String first_name) {
		this.first_name = first_name;
	}

	public String getFirst_name() {
		return first_name;
	}
}
