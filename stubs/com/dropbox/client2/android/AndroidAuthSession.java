// Stand-in for the Dropbox Core SDK v1's AndroidAuthSession (no registry serves the SDK): holds the
// OAuth2 access token that every DropboxAPI call needs.
package com.dropbox.client2.android;

import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {
	private String accessToken;

	/** The app's keys play no part here: the stand-in takes any access token. */
	public AndroidAuthSession(AppKeyPair appKeyPair) {
	}

	public void setOAuth2AccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getOAuth2AccessToken() {
		return accessToken;
	}
}
