package net.belnetec.androidsdk.login;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works as web client inside LoginWebActivity
 * Hides the web view on token URL or cancel URL and gets token from the token URL
 */
public class LoginWebViewClient extends WebViewClient
{
	public static final String TOKEN = "token";
	public static final String ERROR = "error";

	private InternalLoginListener mListener;

	public LoginWebViewClient(InternalLoginListener listener)
	{
		mListener = listener;
	}

	/**
	 * Shows error and closes login activity if token is unavailable
	 * Closes activity with certain result code if user cancel clicked
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		Log.e("Received error " + errorCode + ": " + description + ". URL:" + maskToken(failingUrl));

		// Only failures on the token URL or the cancel URL end the login. Errors on other pages
		// are just logged.
		if(failingUrl.equalsIgnoreCase(ClientConfig.getTokenUrl()))
		{
			mListener.onErrorOccured("Error accessing " + ClientConfig.getTokenUrl());
		}
		else if(failingUrl.equalsIgnoreCase(ClientConfig.getCancelLoginUrl()))
		{
			mListener.onLoginCancelled();
		}
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		Log.d("HttpAuth request received");
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	/**
	 * This method hides webView if loads token URL or Cancel URL
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);

		Log.d("Page started: " + maskToken(url));

		// The token URL is also matched by prefix because the token arrives as a query string
		// appended to it. The view is hidden so the raw token page is not displayed.
		if(url.equalsIgnoreCase(ClientConfig.getTokenUrl()) ||
		   url.toLowerCase().startsWith(ClientConfig.getTokenUrl().toLowerCase()) ||
		   url.equalsIgnoreCase(ClientConfig.getCancelLoginUrl()))
		{
			Log.d("Hide web view");
			view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * When finished loading token ID URL and cancel URL finishes activity with certain result code
	 */
	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);

		Log.d("Page finished: " + maskToken(url));

		// Call sync() to flush changes to host cookies to file system.
		// This methods updates webkit's cookie store from previous cookie management, if cookie manager is available.
		// Normally this method executes asynchronously but if called on UI thread, will synchronize it.
		CookieSyncManager.getInstance().sync();

		// This is a case-insensitive prefix match. If no token can be extracted from the URL, the
		// login fails, as the view is already hidden.
		if(url.toLowerCase().startsWith(ClientConfig.getTokenUrl().toLowerCase()))
		{
			// Get user token from URL response
			String token = getTokenFromUrl(url);
			if(token != null)
			{
				mListener.onTokenReceived(token);
			}
			else
			{
				mListener.onErrorOccured("Can't get user ID");
			}
		}
		else if(url.equalsIgnoreCase(ClientConfig.getCancelLoginUrl()))
		{
			mListener.onLoginCancelled();
		}
	}

	// Hides the auth token value so it doesn't end up in logs
	private static String maskToken(String url)
	{
		return url == null ? null : url.replaceAll("auth_token=[^?&]*", "auth_token=***");
	}

	private String getTokenFromUrl(String url)
	{
		Pattern pattern = Pattern.compile("https?://[a-zA-Z\\.0-9-]+(?::[0-9]+)?/ui/user/token\\?auth_token=([^?&#]+)");
		Matcher matcher = pattern.matcher(url);

		return matcher.find() ? matcher.group(1) : null;
	}

	private String queryTokenFromServer()
	{
		String result;

		try
		{
			result = HttpHelper.httpGet(ClientConfig.getTokenUrl(), true);
		}
		catch(Exception ex)
		{
			Log.e("Error accessing " + ClientConfig.getTokenUrl(), ex);
			mListener.onErrorOccured("Can't get user ID");
			return null;
		}

		JSONObject obj;
		try
		{
			obj = new JSONObject(result);
		}
		catch (JSONException ex)
		{
			Log.e("Can't parse json: " + result, ex);
			mListener.onErrorOccured("Can't get user ID");
			return null;
		}

		String token;
		try
		{
			token = obj.getString("token");
		}
		catch (JSONException ex)
		{
			Log.e("Can't get token from json: " + result);
			mListener.onErrorOccured("Can't get user ID");
			return null;
		}

		return token;
	}
}
