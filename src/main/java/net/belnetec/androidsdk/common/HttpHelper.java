/*
 * Sends the SDK's HTTP calls through Apache HttpClient for prebuilt request objects, and through
 * HttpURLConnection for raw GETs, file downloads, multipart uploads and deletes. The requestGet,
 * requestPost, requestPut, requestPatch and requestDelete builders put the common headers and a
 * JSON body on a request, which sendRequest or sendRequestExt then run. Each authorized entry
 * point checks the network, assigns a request id, asks the account manager for a token and runs a
 * core method. When handleError judges the token or device secret expired it throws AuthException,
 * and the entry point runs the core once more with obtainToken false.
 */
package net.belnetec.androidsdk.common;

import android.os.Build;
import android.util.JsonWriter;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.accounts.impl.DeviceCredentials;
import net.belnetec.androidsdk.common.exceptions.ApiKeyNotFoundException;
import net.belnetec.androidsdk.common.exceptions.AuthException;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {
	/**
	 * Result of sendRequestExt or sendRequestNoAuth: the status, the body decoded to text (null
	 * when the response had no entity) and all response headers.
	 */
	public static class Response {
		public final int StatusCode;
		public final String Data;
		public final Header[] Headers;
		
		/**
		 * Returns the first header whose name equals key exactly and case-sensitively, so
		 * "content-type" does not find "Content-Type"; returns null when none matches.
		 */
		public Header GetHeader(String key)
		{
			for(Header header : Headers){
				if (header.getName().equals(key))
					return header;
			}
			return null;
		}
		
		public Response(String data, int statusCode, Header[] headers) {
			this.StatusCode = statusCode;
			this.Data = data;
			this.Headers = headers;
		}
	}

	public static String combineUrl(String part1, String part2) {
		if (!part1.endsWith("/") && !part2.startsWith("/"))
			return part1 + '/' + part2; 
		return part1 + part2;
	}
	
	/**
	 * Works like sendRequestExt but keeps only the body text, dropping the status and headers.
	 */
	public static String sendRequest(int id, HttpUriRequest request, AccountImpl account) throws IOException, ServerSideException, ClientSideException {
	    return sendRequestExt(id, request, account).Data;
	}
	
	/**
	 * The network check and id assignment happen once, before both attempts, so a retry is logged
	 * under the same request id.
	 */
	public static Response sendRequestExt(int id, HttpUriRequest request, AccountImpl account) throws IOException, ServerSideException {
        checkNetworkAvailability();
		
		id = RequestId.obtainId(id);

		// The first attempt runs with obtainToken true; an AuthException from it means
		// handleAuthError judged the token or device secret expired, and control falls through to
		// the second attempt.
		try {
			return sendRequestCore(id, request, account, true);
		}
		catch (AuthException exc) {
		}

		// The retry passes obtainToken false, so handleError turns any further error status, 401
		// included, into a ServerSideException and no third attempt happens. The same request
		// object is sent again: sendRequestCore replaces its auth header, and a RequestEntity body
		// is repeatable.
		return sendRequestCore(id, request, account, false);
	}
	
	/**
	 * Sends the request as given, with no auth header and no retry; any status of 300 or more
	 * throws ServerSideException built from the body.
	 */
	public static Response sendRequestNoAuth(int id, HttpUriRequest request) throws ServerSideException, IOException {
		checkNetworkAvailability();
		
		id = RequestId.obtainId(id);
		printOutRequest(request, id);

		org.apache.http.client.HttpClient client = createHttpClient(request);
		// A new client is created for each call and carries the configured timeouts.
		HttpResponse response = client.execute(request, new BasicHttpContext());
		
		if (response == null)
			throw new ServerSideException("No response", -1);
		
		int statusCode = response.getStatusLine().getStatusCode();
		String resultString = null;
		if (response.getEntity() != null) {
			// The entity is gunzipped when its Content-Encoding contains gzip, and '\n' is
			// appended after every line.
			resultString = readResponse(getUngzippedContent(response.getEntity()), '\n');
		}
		printOutResponse(response, resultString, id);	
		
		handleError(statusCode, resultString, id, null, null, false);
		
		return new Response(resultString, statusCode, response.getAllHeaders());
	}
	
	/**
	 * A plain GET without the SDK's headers; withCookies sends the WebView's cookies for the URL.
	 */
	public static String httpGet(String url, boolean withCookies) throws IOException, ServerSideException {
		return sendRequest(new HttpGet(url), withCookies);
	}

	/**
	 * Cookies are looked up in the WebView cookie store by the full request URI; the Cookie header
	 * is set only when the store returns some.
	 */
	public static String sendRequest(HttpUriRequest request, boolean withCookies) throws IOException, ServerSideException {
		if (withCookies) {
			String cookies = CookieManager.getInstance().getCookie(request.getURI().toString());
			if (cookies != null)
				request.setHeader("Cookie", cookies);
		}
		return sendRequestNoAuth(-1, request).Data;
	}

	/**
	 * Posts the entity as it is, with the SDK's headers and no auth token.
	 */
	public static String postEntity(String url, HttpEntity entity) throws IOException, ServerSideException {
		// Unlike requestPost, the entity is set as given, so this method adds no Content-Type or
		// gzip header.
		HttpPost request = new HttpPost(url);
		setupHeader(request);
		request.setEntity(entity);
		return sendRequestNoAuth(-1, request).Data;
	}

	public static HttpGet requestGet(String address) {
		HttpGet result = new HttpGet(address);
		setupHeader(result);
		return result;
	}
	
	/**
	 * Query parameters are form-encoded in UTF-8 and appended after '?' by addGetParameters.
	 */
	public static HttpGet requestGet(String address, List<? extends NameValuePair> params) {
		HttpGet result = new HttpGet(addGetParameters(address, params));
		setupHeader(result);
		return result;
	}
	
	/**
	 * The body goes through setRequestJsonEntity with MinBytesToGZIP as the compression threshold;
	 * the overload with deflateAlways true passes 1 instead.
	 */
	public static HttpPost requestPost(String address, JSONObject json) {
        HttpPost result = new HttpPost(address);
        setupHeader(result);
		setRequestJsonEntity(result, json, false);
		return result;
	}

    public static HttpPost requestPost(String address, JSONObject json, boolean deflateAlways) {
        HttpPost result = new HttpPost(address);
        setupHeader(result);
        setRequestJsonEntity(result, json, deflateAlways);
        return result;
    }

	public static HttpPut requestPut(String address, JSONObject json) {
		HttpPut result = new HttpPut(address);
        setupHeader(result);
		setRequestJsonEntity(result, json, false);
		return result;
	}
	
	public static HttpPatch requestPatch(String address, JSONObject json) {
		HttpPatch result = new HttpPatch(address);
        setupHeader(result);
		setRequestJsonEntity(result, json, false);
		return result;
	}
	
	public static HttpDelete requestDelete(String address) {
		HttpDelete result = new HttpDelete(address);
        setupHeader(result);
		return result;
	}
		
	/**
	 * Runs a GET through HttpURLConnection and returns the body, with the same single token retry
	 * as sendRequestExt.
	 */
	public static String getEntity(int id, URL url, AccountImpl account) throws IOException, ServerSideException {
        checkNetworkAvailability();
		
		id = RequestId.obtainId(id);

        try {
            return getEntityCore(id, url, account, true);
        } catch (AuthException exc) {
            return getEntityCore(id, url, account, false);
        }
	}
	
	public static String getEntity(int id, String address, AccountImpl account) throws IOException, ServerSideException {
		URL url;
		try {
			url = new URL(address);
		} catch (MalformedURLException ex) {
			Log.e("Can't create URL", ex);
			throw ex;
		}
		return getEntity(id, url, account);
	}
	
	/**
	 * Unauthenticated download. The body streams into a "tmp_"-prefixed file beside output, and
	 * that file replaces output only after the whole body is written. A failed or interrupted
	 * download therefore leaves an existing output in place.
	 */
	public static void downloadContentToFile(int id, String address, File output, DownloadController controller) throws IOException, ServerSideException {		
		assert(!output.exists() || output.isFile());
		id = RequestId.obtainId(id);
		
		URL url = new URL(address);
		FileOutputStream fileStream;
		File tmpOutput = new File(output.getParent(), "tmp_" + output.getName());
		try {
			fileStream = new FileOutputStream(tmpOutput, false);
		} catch (FileNotFoundException ex) {
			Log.e("Can't write to file '" + tmpOutput.getAbsolutePath() + "':", ex);
			throw ex;
		} catch (SecurityException ex) {
			Log.e("Can't write to file '" + tmpOutput.getAbsolutePath() + "':", ex);
			throw ex;
		}

		HttpURLConnection urlConnection = null;
		try {
			// The network check runs inside the try so the finally block still closes and removes
			// the temporary file when the check throws.
			checkNetworkAvailability();
			urlConnection = (HttpURLConnection) url.openConnection();
            setupSSLPinning(urlConnection);
			urlConnection.setConnectTimeout(ClientConfig.getConnectionTimeout());
			urlConnection.setReadTimeout(ClientConfig.getSocketTimeout());
			urlConnection.setRequestMethod("GET");
			setupHeader(urlConnection);
			printOutConnection(urlConnection, id);
			urlConnection.connect();

			printOutResponse(urlConnection, "<stream>", id);
			// Errors are checked before any body is read. handleError gets no body text here, so a
			// 404 yields an exception with message "<code 404>" and code 404.
			handleError(urlConnection.getResponseCode(), null, id, null, null, false);

			InputStream contentStream = getConnectionInputStream(urlConnection);
			byte[] buffer = new byte[ClientConfig.getDownloadBufferSize()];
			int count;
			long downloadedSize = 0;
			// A read returning 0 also ends the loop, as -1 does at the end of the stream.
			// downloadedSize is cumulative: reads of 8192, 8192 and 3616 bytes report 8192, 16384
			// and 20000 to the controller.
			while ((count = contentStream.read(buffer)) > 0) {
				fileStream.write(buffer, 0, count);
				downloadedSize += count;
				
				if (controller != null) {
		        	controller.onBytesDownloaded(downloadedSize);
		        	// Interruption is checked only after a chunk has been written and reported.
		        	// Throwing here skips the rename, and the finally block deletes the partial
		        	// temporary file.
		        	if (controller.isInterrupted()) {
		        		Log.fi("Download #%d from '%s' interrupted", id, address);
		        		throw new ClientSideException("Download interrupted");
		        	}
		        }
			}
			fileStream.close();
			
			// The old output is deleted before the rename moves the temporary file into its place.
			if (output.exists())
				output.delete();
			tmpOutput.renameTo(output);
			Log.fd("Download #%d succeed.", id);
			
		} finally {
			// After a successful rename tmpOutput no longer exists, so the delete only removes
			// what a failed or interrupted download left behind; an IOException from closing is
			// ignored.
			if (urlConnection != null)
				urlConnection.disconnect();
			try {
				if (fileStream != null)
					fileStream.close();
				if (tmpOutput.exists())
					tmpOutput.delete();
			} catch (IOException ex) {
			}
		}
	}
	
	/**
	 * Authorized download written straight into output, which is opened and truncated before the
	 * request is sent. The token retry happens only while the stream is being opened, before any
	 * bytes are written.
	 */
	public static void downloadContentToFileAuthorized(int id, String address, File output, AccountImpl account, DownloadController controller) throws IOException, ServerSideException {
		checkNetworkAvailability();
		
		id = RequestId.obtainId(id);

		FileOutputStream fileStream;
        try {
			fileStream = new FileOutputStream(output, false);
		} catch (FileNotFoundException ex) {
			Log.e("Can't write to file " + output.getAbsolutePath(), ex);
			throw ex;
		}
		
		InputStream downloadStream;
		try {
			URL url = new URL(address);

            try {
                downloadStream = openDownloadStreamAuthorized(id, url, account, true);
            } catch (AuthException exc) {
                downloadStream = openDownloadStreamAuthorized(id, url, account, false);
            }
			if (downloadStream == null)
				throw new AssertionError("Download stream is null");
			try {
				byte[] buffer = new byte[ClientConfig.getDownloadBufferSize()];
				int count;
				long downloadedSize = 0;
				while ((count = downloadStream.read(buffer)) > 0) {
					fileStream.write(buffer, 0, count);
					downloadedSize += count;
					if (controller != null) {
						controller.onBytesDownloaded(downloadedSize);
						// On interrupt the partial output is deleted and the loop ends without an
						// exception, so the caller learns of it only through the controller.
						// Setting fileStream to null keeps the outer finally from closing it
						// again.
						if (controller.isInterrupted()) {
							Log.fi("Download #%d from %s interrupted", id, address);
							fileStream.close();
							fileStream = null;
							output.delete();
							break;
						}
					}
				}
			} 
			catch (IOException ex) {
				// A read or write failure deletes the partial file and rethrows; the inner finally
				// still closes the download stream, the only handle on the open connection.
				Log.fe("Request #%d: Error while writing downloaded content to %s: %s", id, output.getPath(), ex);
				fileStream.close();
				fileStream = null;
				if (output.exists())
					output.delete();
				throw ex;
			}
			finally {
				downloadStream.close();
			}
		}
		finally {
			if (fileStream != null)			
			{
				try {	
					fileStream.close();
				} 
				catch (IOException ex) {		
				}
			}
        }
		
		Log.fd("Download #%d succeed", id);
	}
	
	/**
	 * Multipart upload of one file. Before the retry the stream is rewound to position 0, so the
	 * second attempt sends the whole file again, and the stream is closed in every case.
	 */
	public static String uploadFile(int id, File input, URL url, AccountImpl account) throws IOException, ServerSideException {
        checkNetworkAvailability();
		
		id = RequestId.obtainId(id);
		
		String fileName = input.getName();
		FileInputStream fileStream = new FileInputStream(input);

        try {
            return uploadStreamAuthorized(id, url, fileStream, fileName, account, true);
        } catch (AuthException exc) {
            fileStream.getChannel().position(0);
            return uploadStreamAuthorized(id, url, fileStream, fileName, account, false);
        } finally {
            fileStream.close();
        }
	}
	
	/**
	 * DELETE with the single token retry; it returns the body, or "" when the body is null.
	 */
	public static String sendDelete(int id, URL url, AccountImpl account) throws IOException, ServerSideException {
		checkNetworkAvailability();
		
		id = RequestId.obtainId(id);

        try {
            return sendDeleteCore(id, url, account, true);
        } catch (AuthException exc) {
            return sendDeleteCore(id, url, account, false);
        }
	}

    /**
     * One attempt: it gets the current token and stores it with setHeader, so a retry replaces the
     * auth header rather than adding a second one. It then executes the request and reads the body
     * before handleError decides whether to throw. The token is passed on so handleAuthError can
     * tell whether it is still the account's current one.
     */
    private static Response sendRequestCore(int id, HttpUriRequest request, AccountImpl account, boolean obtainToken) throws ServerSideException, IOException {
        String authToken = obtainAuthToken(account);

        request.setHeader(ClientConfig.getAuthHeader(), authToken);
        printOutRequest(request, id);

        org.apache.http.client.HttpClient client = createHttpClient(request);
        HttpResponse response = client.execute(request, new BasicHttpContext());

        if (response == null)
            throw new ServerSideException("No response", -1);

        int statusCode = response.getStatusLine().getStatusCode();
        String resultString = null;
        if (response.getEntity() != null) {
            resultString = readResponse(getUngzippedContent(response.getEntity()), '\n');
        }
        printOutResponse(response, resultString, id);

        handleError(statusCode, resultString, id, account, authToken, obtainToken);

        return new Response(resultString, statusCode, response.getAllHeaders());
    }
	
	/**
	 * The response code is read before the body. For a status of 300 or more,
	 * getConnectionInputStream falls back to the error stream, so handleError can still parse the
	 * server's message. The connection is disconnected in finally.
	 */
	private static String getEntityCore(int id, URL url, AccountImpl account, boolean obtainToken) throws IOException, ServerSideException {
		String authToken = obtainAuthToken(account);

		disableConnectionReuseIfNecessary();

		HttpURLConnection hc = (HttpURLConnection) url.openConnection();
		
		try {
            setupSSLPinning(hc);
			hc.setReadTimeout(ClientConfig.getSocketTimeout());
			hc.setConnectTimeout(ClientConfig.getConnectionTimeout());
			hc.setRequestMethod("GET");
			hc.setDoInput(true);
			setupHeader(hc, authToken);
			hc.setUseCaches(false);
					
			printOutConnection(hc, id);
			
			int status = hc.getResponseCode();
			
			String resultString = readResponse(getConnectionInputStream(hc));
	
			printOutResponse(hc, resultString, id);
		
			handleError(status, resultString, id, account, authToken, obtainToken);
			
			return resultString;
		}
		finally {
			hc.disconnect();
		}
	}
	
	/**
	 * Leaves the connection open and returns its body stream, which the caller must close. An
	 * error status throws before any stream is returned.
	 */
	private static InputStream openDownloadStreamAuthorized(int id, URL url, AccountImpl account, boolean obtainToken) throws IOException, ServerSideException {
		String authToken = obtainAuthToken(account);

		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        setupSSLPinning(urlConnection);
		urlConnection.setConnectTimeout(ClientConfig.getConnectionTimeout());
		urlConnection.setReadTimeout(ClientConfig.getSocketTimeout());
		urlConnection.setRequestMethod("GET");
		setupHeader(urlConnection, authToken);
		printOutConnection(urlConnection, id);
		urlConnection.connect();

        int statusCode = urlConnection.getResponseCode();

		printOutResponse(urlConnection, "<stream>", id);
		
        handleError(statusCode, null, id, account, authToken, obtainToken);
		
		return getConnectionInputStream(urlConnection);
	}
	
	/**
	 * Writes a multipart/form-data body by hand. It sends the boundary line, a Content-Disposition
	 * part named "content" carrying the file name, the raw file bytes, and then the boundary again
	 * with two trailing dashes. The response is read only after the output stream has been closed.
	 */
	private static String uploadStreamAuthorized(int id, URL url, FileInputStream fileStream, String fileName, AccountImpl account, boolean obtainToken) throws IOException, ServerSideException, AuthException {
		String authToken = obtainAuthToken(account);
		
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        setupSSLPinning(conn);
		conn.setConnectTimeout(ClientConfig.getConnectionTimeout());
		conn.setReadTimeout(ClientConfig.getSocketTimeout());
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		setupHeader(conn, authToken);
		conn.setRequestProperty("Cache-Control", "no-cache");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("ENCTYPE", "multipart/form-data");
		conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=0xKhTmLbOuNdArY");
		
		printOutConnection(conn, id);
		
		DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
		
		try {
			outStream.writeBytes("--0xKhTmLbOuNdArY\r\n");
	        outStream.writeBytes("Content-Disposition: form-data; name=\"content\"; filename=\"" + fileName + "\"\r\n\r\n");
			// Chunk size follows available(), capped at 1 MiB. The buffer is allocated once from
			// the first size, and while the file does not grow no later size exceeds it. A 2.5 MiB
			// file goes out as 1 MiB, 1 MiB and 0.5 MiB. An empty file gives a zero-length buffer,
			// a read of 0 and an empty part.
			int bytesAvailable = fileStream.available();
			int maxBufferSize = 1024 * 1024;
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];
			int bytesRead = fileStream.read(buffer, 0, bufferSize);
			while (bytesRead > 0)
			{
				outStream.write(buffer, 0, bytesRead);
				
				bytesAvailable = fileStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fileStream.read(buffer, 0, bufferSize);
			}
			outStream.writeBytes("\r\n");
	        outStream.writeBytes("--0xKhTmLbOuNdArY--\r\n");
	        outStream.flush();
		}
		finally {
			outStream.close();
		}
		
		int responseCode = conn.getResponseCode();
        String resultString = readResponse(new BufferedInputStream(getConnectionInputStream(conn)));
        printOutResponse(conn, resultString, id);
        
        handleError(responseCode, resultString, id, account, authToken, obtainToken);
        
        return resultString;
	}
		
	/**
	 * Reads the body with '\n' line endings, unlike getEntityCore, which uses the '\r' default.
	 */
	private static String sendDeleteCore(int id, URL url, AccountImpl account, boolean obtainToken) throws IOException, ServerSideException {
		String authToken = obtainAuthToken(account);
		
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        setupSSLPinning(conn);
		conn.setConnectTimeout(ClientConfig.getConnectionTimeout());
		conn.setReadTimeout(ClientConfig.getSocketTimeout());
		conn.setDoInput(true);
		conn.setDoOutput(false);
		conn.setUseCaches(false);
		conn.setRequestMethod("DELETE");
		setupHeader(conn, authToken);
		
		printOutConnection(conn, id);
		
		int responseCode = conn.getResponseCode();

        String resultString = readResponse(new BufferedInputStream(getConnectionInputStream(conn)), '\n');
        printOutResponse(conn, resultString, id);
        
        handleError(responseCode, resultString, id, account, authToken, obtainToken);		
        
        return resultString != null ? resultString : "";
	}
	
	/**
	 * A null account fails at once with ClientSideException, before any request is made. A
	 * ServerSideException from the account manager is rewrapped with the message "Authentication
	 * exception" and keeps its status code and reason.
	 */
	private static String obtainAuthToken(AccountImpl account) throws ServerSideException, IOException {
		if (account == null)
			throw new ClientSideException("Account not found");
		try {
			return SdkInternal.getAccountManager().obtainAuthToken(account);
		} catch (ServerSideException ex) {
			throw new ServerSideException("Authentication exception", ex.getStatusCode(), ex.getReason(), "RSLBackend");
		}
	}
	
	/**
	 * Any status of 300 or more is an error, redirects included. With obtainToken true, an error
	 * that handleAuthError accepts becomes an AuthException so the caller retries; every other
	 * error becomes a ServerSideException. For example, a 404 with body {"error":{"message":"Not
	 * found","code":404}} throws ServerSideException("Not found", 404, "").
	 */
	private static void handleError(int responseCode, String responseString, int id, AccountImpl account, String authToken, boolean obtainToken) throws ServerSideException {
		if (responseCode >= 300) {
			Error error = fetchErrorFromResponse(responseString, null, responseCode);
			if (obtainToken)
			{
				if (handleAuthError(error, account, authToken))
					throw new AuthException(error.message, error.code, error.reason, "RSLBackend");
			}

			
			throw new ServerSideException(error.message, error.code, error.reason, "RSLBackend");
		}
	}

	/**
	 * Checks the code parsed from the body, not the HTTP status. Code 401 counts as an expired
	 * token, and 403 with a message containing "Invalid device token" counts as an expired device
	 * secret. An error object without a code yields -1, which matches neither.
	 */
	private static boolean handleAuthError(Error error, AccountImpl account, String authToken) {
		boolean isExpiredAuthToken = (error.code == HttpURLConnection.HTTP_UNAUTHORIZED);
		boolean isExpiredSecret = (error.code == HttpURLConnection.HTTP_FORBIDDEN && error.message.contains("Invalid device token"));
		if (isExpiredAuthToken || isExpiredSecret) 	{
			Log.fi("Authentication failed: %s", error.message);
			// Locks on the account so concurrent requests do not interleave changes to its token.
			// The token is reset only while it is still the one this request sent; if another
			// thread already replaced it, the newer token is kept.
			synchronized (account) {
				if (EqualsHelper.equals(authToken, account.getAuthToken())) {
					account.resetAuthToken();
				}
				if (isExpiredSecret) {
					account.credentials().invalidate();
				}
			}
            return true;
		}
        return false;
	}
	
	private static String readResponse(InputStream responseStream) throws IOException {
		return readResponse(responseStream, '\r');
	}
	
	/**
	 * Each line's terminator is replaced by lineSuffix, and one also follows the last line:
	 * "a\r\nb" becomes "a\nb\n" with '\n'. An empty stream gives "". The reader, and with it the
	 * stream, is closed and the pooled builder released even on failure.
	 */
	private static String readResponse(InputStream responseStream, char lineSuffix) throws IOException {
		StringBuilder response = _stringBuilderPool.acquire(); 
		BufferedReader rd = new BufferedReader(new InputStreamReader(responseStream));
		try {
			String line = "";
			while ((line = rd.readLine()) != null) {
				response.append(line).append(lineSuffix);
			}
			return response.toString();
		} finally {
			rd.close();
			_stringBuilderPool.release(response);
		}
	}
	
	/**
	 * Reads an entity's whole body as text for logging. Length is the entity's declared length,
	 * which may count gzip bytes, while UncompressedLength counts the characters after decoding.
	 * An exception is logged and yields null instead of propagating.
	 */
	private static RequestContent readRequestContent(HttpEntity entity) {
		RequestContent result = null;

		if (entity != null)
		{
			StringBuilder sb = _stringBuilderPool.acquire();
			try {
				long uncompressedLength = 0;
				
				InputStreamReader rd = new InputStreamReader(getUngzippedContent(entity));
				
				char[] buf = new char[4096];
				for (int charsRead = rd.read(buf); charsRead != -1; charsRead = rd.read(buf)) {
					uncompressedLength += charsRead;
					sb.append(buf, 0, charsRead);
				}
				rd.close();
				result = new RequestContent();
				result.Content = sb.toString();
				result.Length = entity.getContentLength(); 
				result.UncompressedLength = uncompressedLength;
			} catch (Exception ex) {
				Log.e(ex);
			}
			_stringBuilderPool.release(sb);
		}
		return result;
	}
	
	/**
	 * Below API level Froyo, keep-alive is switched off for the whole process through the
	 * http.keepAlive system property; on later levels nothing changes.
	 */
	@SuppressWarnings("deprecation")
	private static void disableConnectionReuseIfNecessary() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			System.setProperty("http.keepAlive", "false");
	}
	
	/**
	 * Builds a fresh parameter object for each client, holding the configured connect and socket
	 * timeouts.
	 */
	private static HttpParams getTimeoutParams() {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, ClientConfig.getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(httpParameters, ClientConfig.getSocketTimeout());
		return httpParameters;
	}

	/**
	 * Sets the base headers first and then the auth header named by ClientConfig.
	 */
	private static void setupHeader(HttpURLConnection conn, String authToken) throws ApiKeyNotFoundException {
        setupHeader(conn);
		conn.setRequestProperty(ClientConfig.getAuthHeader(), authToken);
	}
	
    /**
     * Throws ApiKeyNotFoundException before setting anything when the API key is blank. The device
     * header is sent only once DeviceCredentials has a uid.
     */
    private static void setupHeader(HttpURLConnection conn) throws ApiKeyNotFoundException {
        if (SdkUtils.stringIsBlank(ClientConfig.getApiKey()))
            throw new ApiKeyNotFoundException();
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setRequestProperty(ClientConfig.getAppHeader(), ClientConfig.getApiKey());
        conn.setRequestProperty(ClientConfig.getDeviceInfoHeader(), ClientConfig.getDeviceInfo().getDeviceString());
        conn.setRequestProperty(ClientConfig.getAppVersionKey(), getAppVersion());
        conn.setRequestProperty(ClientConfig.getSdkVersionKey(), getSdkVersion());
        if (DeviceCredentials.instance().getUid() != null)
            conn.setRequestProperty(ClientConfig.getDeviceHeader(), DeviceCredentials.instance().getUid().toString());
    }

	private static void setupHeader(HttpRequestBase conn) throws ApiKeyNotFoundException {
        if (SdkUtils.stringIsBlank(ClientConfig.getApiKey()))
		    throw new ApiKeyNotFoundException();
        conn.setHeader("Accept", "application/json");
        conn.setHeader("Accept-Encoding", "gzip");
        conn.setHeader(ClientConfig.getAppHeader(), ClientConfig.getApiKey());
        conn.setHeader(ClientConfig.getDeviceInfoHeader(), ClientConfig.getDeviceInfo().getDeviceString());
        conn.setHeader(ClientConfig.getAppVersionKey(), getAppVersion());
        conn.setHeader(ClientConfig.getSdkVersionKey(), getSdkVersion());
        if (DeviceCredentials.instance().getUid() != null)
            conn.setHeader(ClientConfig.getDeviceHeader(), DeviceCredentials.instance().getUid().toString());
		// At Verbose level each request also gets a random X-Request-Id.
		if (Log.checkLogLevel(LogLevel.Verbose))
			conn.setHeader("X-Request-Id", UUID.randomUUID().toString());
	}

	/**
	 * Serializes content as JSON into a stream built with threshold 1 when deflateAlways is set,
	 * and MinBytesToGZIP otherwise. The gzip Content-Encoding is set on both the request and the
	 * entity only when the stream reports it deflated. A null content leaves the request with no
	 * body or Content-Type, and an IOException becomes a RuntimeException.
	 */
	private static void setRequestJsonEntity(HttpEntityEnclosingRequest request, JSONObject content, boolean deflateAlways) {
		try {
			if (content != null) {
		    	SmartDeflatingByteArrayOutputStream arrayOutputStream = new SmartDeflatingByteArrayOutputStream(deflateAlways ? 1 : MinBytesToGZIP);
		        JsonWriter writer = new JsonWriter(new OutputStreamWriter(arrayOutputStream));
		        JsonWriterHelper.writeJsonObject(content, writer);
		        writer.close();
		        
		        // Only the first size() bytes of the returned array are used as the body.
		        byte[] contentBytes = arrayOutputStream.getBytes();
		        int count = arrayOutputStream.size();
		        RequestEntity requestEntity = new RequestEntity(contentBytes, count);
				if (arrayOutputStream.deflated()) {
					request.setHeader("Content-Encoding", "gzip");
					requestEntity.setContentEncoding("gzip");
				}
		        request.setEntity(requestEntity);
		        request.setHeader("Content-Type", "application/json");
		    }
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	private static String addGetParameters(String address, List<? extends NameValuePair> params) {
		if (params == null || params.isEmpty())
			return address;
		return address + "?" + URLEncodedUtils.format(params, "utf-8");
	}
	
	/**
	 * Logs only when checkLogLevel allows Debug. Request bodies are read only at Verbose and only
	 * for POST, PUT and PATCH. Because RequestEntity is repeatable, the body can be read here and
	 * still be sent.
	 */
	private static void printOutRequest(HttpUriRequest request, int id) {
		if (Log.checkLogLevel(LogLevel.Debug))
		{
			RequestContent requestContent = null;
			if (Log.checkLogLevel(LogLevel.Verbose))
			{
				if (request instanceof HttpPost)
					requestContent = readRequestContent(((HttpPost)request).getEntity());
				if (request instanceof HttpPut)
					requestContent = readRequestContent(((HttpPut)request).getEntity());
				if (request instanceof HttpPatch)
					requestContent = readRequestContent(((HttpPatch)request).getEntity());
			}
			StringBuilder sb = _stringBuilderPool.acquire();
			try {
				sb.append("Request #").append(id).append(": ").append(request.getMethod()).append(" ").append(request.getURI()); 
				sb.append(LogIndent).append("Headers: ").append(Arrays.toString(request.getAllHeaders()));
				if (requestContent != null) {
					sb.append(LogIndent).append("Content length: ").append(requestContent.Length).append(" (uncompressed ").append(requestContent.UncompressedLength).append(")");
					// Content of up to LogContentChunkSize (2048) characters goes into the same
					// Debug line. Longer content follows as separate Verbose lines such as
					// "Request #5 content 1/3: ...", one for each piece StringHelper.split
					// returns.
					if (requestContent.Content.length() <= LogContentChunkSize)
					{
						sb.append(LogIndent).append("Content: ").append(requestContent.Content);
						Log.d(sb.toString());
					}
					else 
					{
						Log.d(sb.toString());
						String[] chunks = StringHelper.split(requestContent.Content, LogContentChunkSize);
						for(int i = 0; i < chunks.length; ++i) {
							sb.setLength(0);
							sb.append("Request #").append(id).append(" content").append(" ").append(i+1).append("/").append(chunks.length).append(": ").append(chunks[i]);
							Log.v(sb.toString());
						}
					}
				} else {
					Log.d(sb.toString());
				}
			} finally {
				_stringBuilderPool.release(sb);
			}
		}
	}
	
	private static void printOutConnection(HttpURLConnection conn, int id) {
		if (Log.checkLogLevel(LogLevel.Debug))
		{
			// Request properties are appended only when Verbose is enabled.
			Log.fd("Request #%d: %s %s %s", id, conn.getRequestMethod(), conn.getURL().toString(), Log.checkLogLevel(LogLevel.Verbose) ? conn.getRequestProperties().toString() : "");
		}
	}
	
	private static void printOutResponse(HttpResponse response, String content, int id) {
		if (Log.checkLogLevel(LogLevel.Debug))
		{
			String message = response.getStatusLine().getReasonPhrase();
			int code = response.getStatusLine().getStatusCode();
			printOutResponse(id, message, code, response.getAllHeaders(), content);
		}
	}
	

	/**
	 * Failures to get the message or code are caught so logging cannot fail the request; the code
	 * is then logged as -1.
	 */
	private static void printOutResponse(HttpURLConnection conn, String content, int id) {
		if (Log.checkLogLevel(LogLevel.Debug))
		{
			String message;
			try {
				message = conn.getResponseMessage();
			} catch (IOException e) {
				message = "<can't get response message: " + e.getLocalizedMessage() + ">";
			}
			int code = -1;
			try {
				code = conn.getResponseCode();
			} catch (IOException ex) {
			}
			printOutResponse(id, message, code, conn.getHeaderFields().entrySet().toArray(), content);
		}
	}
	
	/**
	 * Shared formatter for both response kinds. The body is logged only at Verbose and only when
	 * not null, split the same way as request content.
	 */
	private static void printOutResponse(int id, String message, int code, Object[] headers, String content) {
		boolean printFullContent = Log.checkLogLevel(LogLevel.Verbose);
		StringBuilder sb = _stringBuilderPool.acquire();
		try {
			sb.append("Response #").append(id).append(": ").append(message).append(" (").append(code).append(")");
			sb.append(LogIndent).append("Headers: ").append(Arrays.toString(headers));
			if (printFullContent && content != null) {
				sb.append(LogIndent).append("Content length: ").append(content.length());
				if (content.length() <= LogContentChunkSize)
				{
					sb.append(LogIndent).append("Content: ").append(content);
					Log.d(sb.toString());
				}
				else
				{
					Log.d(sb.toString());
					String[] chunks = StringHelper.split(content, LogContentChunkSize);
					for(int i = 0; i < chunks.length; ++i) {
						sb.setLength(0);
						sb.append("Response #").append(id).append(" content").append(" ").append(i+1).append("/").append(chunks.length).append(": ").append(chunks[i]);
						Log.v(sb.toString());
					}
				}
			} else {
				Log.d(sb.toString());
			}
		} finally {
			_stringBuilderPool.release(sb);
		}
	}

	/**
	 * For an error status getInputStream throws (FileNotFoundException for 404 and 410, a plain
	 * IOException for the others). The body is then taken from the error stream, so handleError can
	 * still parse the server's error. A status below 300 rethrows.
	 */
	private static InputStream getConnectionInputStream(HttpURLConnection conn) throws IOException {
		InputStream inputStream = null;
		try {
			inputStream = conn.getInputStream();
			// Decodes gzip only when Content-Encoding equals "gzip" ignoring case, whereas
			// getUngzippedContent accepts any value containing "gzip".
			if (EqualsHelper.equalsIgnoreCase(conn.getContentEncoding(), "gzip"))
				inputStream = new GZIPInputStream(inputStream);
		} catch (IOException e) {
			if (conn.getResponseCode() >= 300) {
				inputStream = getConnectionErrorStream(conn);
			}
			else
				throw e;
		}
		return inputStream;
	}
	
	private static InputStream getConnectionErrorStream(HttpURLConnection conn) throws IOException {
		InputStream result = conn.getErrorStream();
		// An error answer without a body has no error stream; it reads as an empty body.
		if (result == null)
			return new ByteArrayInputStream(new byte[0]);
		if (EqualsHelper.equalsIgnoreCase(conn.getContentEncoding(), "gzip"))
			result = new GZIPInputStream(result);
		return result;
	}
		
	/**
	 * Server error as parsed by fetchErrorFromResponse; its message, code and reason are passed
	 * unchanged to the thrown exceptions.
	 */
	private static class Error {
		public String message;
		public int code;
		public String reason;
	}
	
	/**
	 * Parses bodies of the form {"error":...}. An error object gives its message, its reason and
	 * its code, with -1 replacing defaultCode when the code is absent. An error string such as
	 * {"error":"oops"} gives message "oops" and keeps defaultCode. A body that is not JSON, lacks
	 * "error" or lacks a message gives the whole body as the message. An empty message then
	 * becomes "<code 503>" for code 503, or "<no error message>" when the code is below 100.
	 */
	private static Error fetchErrorFromResponse(String source, String defaultMessage, int defaultCode)
	{
		Error error = new Error();
		error.message = defaultMessage;
		error.code = defaultCode;
		error.reason = "";
		if (source != null)
		{
			try {
				JSONObject jsonObject = new JSONObject(source);			
				
				Object errorObject = jsonObject.get("error");
				if (errorObject.getClass() == JSONObject.class) 
				{
					JSONObject errorJsonObject = (JSONObject)errorObject;
					
					error.message = errorJsonObject.getString("message");
					error.code = errorJsonObject.optInt("code", -1);
					error.reason = errorJsonObject.optString("reason", "");
				}
				else
					error.message = errorObject.toString();
			}
			catch (JSONException ex) {
				error.message = source;
				Log.w("Can't get error from server response: " + source);
			}
		}
		if (error.message == null || error.message.length() == 0) {
			error.message = error.code >= 100 ? "<code " + Integer.toString(error.code) + ">" : "<no error message>";
		}
		
		return error;
	}
		
	/**
	 * Snapshot of a request body, used only for logging.
	 */
	private static class RequestContent {
		public String Content;
		public long Length;
		public long UncompressedLength;
	}

	/**
	 * Skipped when no application context is stored. Otherwise an unavailable network fails with
	 * status 503 before anything is sent.
	 */
	private static void checkNetworkAvailability() throws ServerSideException
	{
		if (CurrentContextStorage.getAppContext() != null 
				&& !SdkUtils.isNetworkAvailable(CurrentContextStorage.getAppContext()))
			throw new ServerSideException("Network is unavailable", HttpURLConnection.HTTP_UNAVAILABLE);
	}

	/**
	 * Requests whose URI starts with the main URL use the package's own HttpClient type, and all
	 * others use DefaultHttpClient; both get the configured timeouts.
	 */
	private static org.apache.http.client.HttpClient createHttpClient(HttpUriRequest request) throws ClientSideException {
		if (request.getURI().toString().startsWith(ClientConfig.getMainUrl()))
			return new HttpClient(getTimeoutParams());
		else
			return new DefaultHttpClient(getTimeoutParams());
	}

	/**
	 * Only https connections whose URL starts with the main URL get the custom trust managers. A
	 * fresh SSLContext is built for each connection.
	 */
	private static void setupSSLPinning(HttpURLConnection urlConnection) {
        if (urlConnection != null) {
            if (urlConnection.getURL().toString().startsWith(ClientConfig.getMainUrl())
                    && urlConnection instanceof HttpsURLConnection) {
                HttpsURLConnection connection = (HttpsURLConnection) urlConnection;

                try {
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(
                            null,
                            TrustManagerFactory.getTrustManagers(),
                            new SecureRandom());
                    connection.setSSLSocketFactory(context.getSocketFactory());
                } catch (Exception e) {
                    // Any failure to build the context becomes a RuntimeException, so the
                    // connection is never used with the default socket factory.
                    throw new RuntimeException(e);
                }
            }
        }
	}

	/**
	 * Null content, a missing Content-Encoding header or a header without a value all return the
	 * raw stream; any value containing "gzip" wraps it in a GZIPInputStream.
	 */
	private static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
	    InputStream result = entity.getContent();
		if (result == null) {
			return result;
		}
		Header encoding = entity.getContentEncoding();
		if (encoding == null) {
			return result;
		}
		String contentEncoding = encoding.getValue();
		if (contentEncoding == null) {
			return result;
		}
		if (contentEncoding.contains("gzip")) {
			result = new GZIPInputStream(result);
		}
		return result;
	}
	
	/**
	 * Gives a count of how many file descriptors are open for this process.
	 */
	private static long getFilesDescriptorsCount() {		
		int pid = android.os.Process.myPid();
		File fd = new File("/proc/" + pid + "/fd/");
		return fd.listFiles().length;
	}

	/**
	 * LogIndent starts each logged part on a new line indented by two spaces.
	 */
	static final int LogContentChunkSize = 2048;
	static final String LogIndent;
	static {
		LogIndent = System.getProperty("line.separator") + "  ";
	}
	
	/**
	 * Public and mutable; it is read each time a JSON body is built and passed as the compressing
	 * stream's threshold unless deflateAlways is set.
	 */
	public static int MinBytesToGZIP = 256;
	
	/**
	 * Pool behind every log and response builder in this class. validate empties a builder and
	 * always accepts it, and each acquire here is followed by a release.
	 */
	private static ObjectPool<StringBuilder> _stringBuilderPool = new ObjectPool<StringBuilder>() {
		@Override
		protected StringBuilder create() {
			return new StringBuilder();
		}
		@Override
		protected boolean validate(StringBuilder obj) {
			obj.setLength(0);
			return true;
		}
	};

	/**
	 * Body over the first count bytes of the given array, which is kept without copying and shared
	 * by clone. Because it is repeatable, it can be read for logging and sent again on a token
	 * retry.
	 */
	public static class RequestEntity extends AbstractHttpEntity implements Cloneable {

		protected final byte[] _content;
		protected final int _count;
		
		public RequestEntity(final byte[] content, int count) {
			_content = content;
			_count = count;
		}

		public boolean isRepeatable() {
			return true;
		}

		public long getContentLength() {
			return _count;
		}

		public InputStream getContent() {
			return new ByteArrayInputStream(_content, 0, _count);
		}

		public void writeTo(final OutputStream outstream) throws IOException {
			outstream.write(_content, 0, _count);
		}

		public boolean isStreaming() {
			return false;
		}

		public Object clone() throws CloneNotSupportedException {
			return new RequestEntity(_content, _count);
		}
	}
	
	/**
	 * Both versions are cached on first use with spaces replaced by dashes, so "2.1 beta" becomes
	 * "2.1-beta".
	 */
	private static String _appVersion;
	private static String _sdkVersion;
	
	private static String getAppVersion() {
		if (_appVersion == null)
			_appVersion = ClientConfig.getAppVersion().replace(' ', '-');
		return _appVersion;
	}

	private static String getSdkVersion() {
		if (_sdkVersion == null)
			_sdkVersion = ClientConfig.getSdkVersion().toString().replace(' ', '-');
		return _sdkVersion;
	}
}
