package net.belnetec.androidsdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.Log;

/**
 * Hosts the login web page opened by LoginManagerImpl.login(). It reports the outcome back to the
 * login manager and finishes in every case, so the in-progress flag gets cleared.
 */
public class LoginWebActivity extends Activity implements InternalLoginListener
{
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The WebView is built in code, so this activity needs no layout resource.
		mWebView = new WebView(this);
		this.setContentView(mWebView);

		LoginWebViewClient client = new LoginWebViewClient(this);

		mWebView.setWebViewClient(client);
		mWebView.setVisibility(View.VISIBLE);
		mWebView.loadUrl(ClientConfig.getLoginUrl());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false keeps the options menu from showing.
		return false;
	}

	/** The back key cancels the login like the cancel URL does */
	@Override
	public void onBackPressed()
	{
		onLoginCancelled();
	}

	/** Called from LoginWebViewClient when it receives user token */
	public void onTokenReceived(String token)
	{
		Intent intent = new Intent();
		intent.putExtra("token", token);

		setResult(Activity.RESULT_OK, intent);

		Log.d("Put token into storage");

		// Tell to LoginManager that login succeeded
		getLoginManager().onLoginSucceded(token);

		// Kill this activity
		this.finish();
	}

	/** Called when an error occurs while connecting to the user ID url */
	public void onErrorOccured(String errorMessage)
	{
		// A token URL that failed to load still finishes loading; its error is already told
		if (isFinishing())
			return;

		Log.e(errorMessage);

		// Tell to LoginManager that user login failed
		getLoginManager().onLoginFailed(errorMessage);

		// Kill this activity
		setResult(Activity.RESULT_CANCELED);
		this.finish();
	}

	/** Called when user cancelled login */
	public void onLoginCancelled()
	{
		Log.d("Login cancelled by user");

		// Tell to LoginManager that user login cancelled
		getLoginManager().onLoginCancelled();

		// Kill this activity
		setResult(Activity.RESULT_CANCELED);
		this.finish();
	}

	private LoginManagerImpl getLoginManager()
	{
		// The cast relies on SdkMain returning LoginManagerImpl, because the result callbacks
		// exist only on the implementation.
		return (LoginManagerImpl)SdkMain.getLoginManager();
	}
}
