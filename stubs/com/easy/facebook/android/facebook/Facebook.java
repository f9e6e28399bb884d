// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): a session holding the local account.
package com.easy.facebook.android.facebook;

import com.easy.facebook.android.data.User;

public class Facebook {

	private User user;

	public Facebook(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}
}
