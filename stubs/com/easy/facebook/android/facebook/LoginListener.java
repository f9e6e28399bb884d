// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the callbacks FBLoginManager calls.
package com.easy.facebook.android.facebook;

public interface LoginListener {

	void loginSuccess(Facebook facebook);

	void logoutSuccess();

	void loginFail();
}
