/*
 * Runs a PIN-based Twitter OAuth login and hands the result to the game server. onCreate puts a
 * fresh client in GlobalVariable, and onPostCreate fetches a request token on a background thread,
 * then opens its authorization URL in the WebView. When the authorize page finishes loading, the
 * PIN box and login button appear. Clicking the button runs auth(), which exchanges the request
 * token (plus the PIN, if one was typed) for an access token, saves it, and registers it through
 * HttpRequest. The requestToken field is written by the first background thread and read by the
 * second, so auth() depends on onPostCreate having finished.
 */
package com.zp.games.lettersplash;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class AuthorizationActivity extends Activity implements View.OnClickListener {
	private WebView webView;
	private RequestToken requestToken;
	private EditText pin;
	private Button login;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// requestFeature has to run before setContentView below, or Android throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.authorization);
		// Each launch replaces the shared client, and auth() reads this same instance back through
		// the holder.
		GlobalVariable.getInstance().twitter = new TwitterFactory().getInstance();

		webView = findViewById(R.id.web);
		pin = findViewById(R.id.pin);
		pin.setVisibility(View.GONE);
		login = findViewById(R.id.auth);
		login.setOnClickListener(this);
		login.setVisibility(View.GONE); // shown once the PIN page has loaded
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// One dialog serves the whole page flow: each page start shows it again and each page
		// finish dismisses it.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle("Loading");
		dialog.setMessage("Getting Request Token");
		// Any failure to show the dialog is ignored and loading carries on.
		try {
			dialog.show();
		} catch (Exception e) {
		}
		// Network calls must stay off the main thread, and the WebView and dialog are touched only
		// inside runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() { // get request token, then open the authorization page
				try {
					requestToken = GlobalVariable.getInstance().twitter
							.getOAuthRequestToken();
					runOnUiThread(new Runnable() {
						public void run() {
							webView.loadUrl(requestToken.getAuthorizationURL());
							dialog.setMessage("Load Twitter Page");
							webView.setWebViewClient(new WebViewClient() {
								@Override
								public void onPageStarted(WebView view,
										String url, Bitmap favicon) {
									super.onPageStarted(view, url, favicon);
									// show dialog
									dialog.show();
								}

								@Override
								public void onPageFinished(WebView view,
										String url) {
									super.onPageFinished(view, url);
									dialog.dismiss();
									// This is an exact string comparison, so a URL carrying a
									// query string or a trailing slash leaves the PIN field
									// hidden.
									if (url.equals("https://api.twitter.com/oauth/authorize")) {
										pin.setVisibility(View.VISIBLE);
										pin.requestFocus();
										login.setVisibility(View.VISIBLE);
										Toast.makeText(
												AuthorizationActivity.this,
												"Enter Your Pin On TextBox Below",
												400).show();
									}
								}

							});

						}
					});
				} catch (final TwitterException e) {
					e.printStackTrace();
					// On a token failure the message is toasted and the dialog closed, with no
					// retry.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(AuthorizationActivity.this,
									e.getMessage(), 200).show();
							dialog.dismiss();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Exchanges the stored request token for an access token, persists it, and forwards it to the
	 * server registration.
	 */
	public void auth() {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle("Loading");
		dialog.setMessage("Getting Access Token");
		try {
			dialog.show();
		} catch (Exception e) {
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AccessToken accessToken = null;
					// With an empty PIN the verifier-less overload is used.
					if (pin.getText().toString().length() > 0) {
						accessToken = GlobalVariable.getInstance().twitter
								.getOAuthAccessToken(requestToken, pin.getText()
										.toString());
					} else {
						accessToken = GlobalVariable.getInstance().twitter
								.getOAuthAccessToken(requestToken);
					}
					// save access token
					SharedPreferences prefs = getSharedPreferences("TWITTER",
							Context.MODE_PRIVATE);
					// Saved in the private "TWITTER" preferences; commit writes synchronously,
					// which is acceptable here because this code runs on a worker thread.
					SharedPreferences.Editor e = prefs.edit();
					e.putString("twtoken", accessToken.getToken());
					e.putString("twsecret", accessToken.getTokenSecret());
					e.putLong("twuserid", accessToken.getUserId());
					e.putString("user_name", accessToken.getScreenName());
					e.commit();

					String name = accessToken.getScreenName();
					System.out.println("name : " + name);
					// Empty strings fill the Facebook-token and email slots. The callback arrives
					// on HttpRequest's worker thread, hence runOnUiThread.
					HttpRequest.getInstance().login(name, "",
							accessToken.getToken(),
							accessToken.getTokenSecret(), "",
							new HttpRequest.Callback() {
								public void response(final String response) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// "error" is the literal HttpRequest sends when its
											// request throws; any other reply, even an empty one,
											// counts as success.
											if (response.equals("error")) {
												dialog.dismiss();
												Toast.makeText(
														getApplicationContext(),
														"Connection Error", 200)
														.show();
											} else {// register
												dialog.dismiss();
												Intent i = new Intent();
												i.putExtra("response", response);
												// Result code 1 carries the raw server reply under
												// the "response" extra.
												setResult(1, i);
												finish();
											}
										}
									});
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
					// On any failure, a fresh copy of this activity is started with
					// FLAG_ACTIVITY_FORWARD_RESULT, so the caller still receives that copy's
					// result, and this one finishes.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(AuthorizationActivity.this, e.getMessage(),
									400).show();
							dialog.dismiss();
							startActivity(new Intent(AuthorizationActivity.this,
									AuthorizationActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
							finish();
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		// Only the login button starts the exchange.
		if (v.equals(login)) {
			auth();
		}
	}
}
