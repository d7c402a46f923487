// Stand-in for Google sign-in's token source (not rebuilt): a token for the chosen account, which
// names the account it was issued for. Without an account there is no token.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		if (accountName == null || accountName.isEmpty()) {
			throw new GoogleAuthException("No account chosen");
		}
		return "token-for-" + accountName;
	}

	public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
	}
}
