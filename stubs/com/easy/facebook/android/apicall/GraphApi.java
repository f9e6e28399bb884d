// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): returns the local account and
// records what the app posts in GraphApi.posts (message, picture bytes, picture path).
package com.easy.facebook.android.apicall;

import java.util.ArrayList;
import java.util.List;

import com.easy.facebook.android.data.User;
import com.easy.facebook.android.error.EasyFacebookError;
import com.easy.facebook.android.facebook.Facebook;

public class GraphApi {

	public static class Post {
		public final String message;
		public final byte[] bytes;
		public final String imagePath;

		Post(String message, byte[] bytes, String imagePath) {
			this.message = message;
			this.bytes = bytes;
			this.imagePath = imagePath;
		}
	}

	public static final List<Post> posts = new ArrayList<Post>();

	private Facebook facebook;

	public GraphApi(Facebook facebook) {
		this.facebook = facebook;
	}

	public User getMyAccountInfo() throws EasyFacebookError {
		return facebook.getUser();
	}

	public void setStatus(String message) throws EasyFacebookError {
		posts.add(new Post(message, null, null));
	}

	public void uploadSDCARDPhoto(String message, byte[] bytes, String imagePath) throws EasyFacebookError {
		posts.add(new Post(message, bytes, imagePath));
	}
}
