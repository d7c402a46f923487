/*
 * Runs the Dropbox OAuth2 token flow inside a WebView. The cache and cookies are cleared first, so
 * the user signs in afresh. Navigation to the redirect URL is intercepted and checked for an
 * access token and the matching state value. On a match, the token is stored in MainActivity's
 * static state and the activity closes.
 */
package com.alrobex.syncapp;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.math.BigInteger;
import java.security.SecureRandom;

@SuppressWarnings("deprecation")
public class DropBoxAuthActivity extends ActionBarActivity {

	private WebView webView;
	// state value is random per activity so the redirect can be checked against it
	private String redirectURL="https://callback.example/mycallback",CSRF=new BigInteger(130, new SecureRandom()).toString(32);
	private ProgressBar progressBar;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drop_box_auth);
		webView=(WebView) findViewById(R.id.webView1);
		progressBar=(ProgressBar) findViewById(R.id.progressBar1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString("Android");
		// Clearing the cache and cookies before loading keeps an earlier session from signing the
		// user in automatically.
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.clearCache(true);
		CookieSyncManager.createInstance(DropBoxAuthActivity.this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		webView.loadUrl("https://www.dropbox.com/1/oauth2/authorize?client_id=YOUR_DROPBOX_APP_KEY&response_type=token&redirect_uri="+redirectURL+"&state="+CSRF);
		webView.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every URL on the redirect is consumed by returning true, whether or not it
				// carries a token; only one with both access_token and the matching state stores
				// the token and finishes.
				if(url.startsWith(redirectURL)){
				if(url.indexOf("access_token=")!=-1 && url.indexOf("state="+CSRF)!=-1){
					String accessToken=extractToken(url);
					MainActivity.dropBoxAuthenticationSuccessful=true;
					MainActivity.setDropBoxAccessToken(accessToken);
					finish();
				}}else{
					return super.shouldOverrideUrlLoading(view, url);
				}
				return true;
			}
		
	});

	}
	private String extractToken(String url) {
		String accessToken=null;
		if(url!=null){
			int tokenIndex=url.indexOf("access_token");
			String s1=url.split("&")[0];
			// 13 is the length of "access_token=", so the substring begins at the value; the token
			// must lie in the first &-separated segment, e.g.
			// "...#access_token=abc&token_type=bearer" yields "abc".
			accessToken=s1.substring(tokenIndex+13, s1.length());
		}
		return accessToken;
	}
}
