/*
 * Signs and sends one OAuth 1.0 POST to a Twitter endpoint in the background and returns the
 * response body as text. The caller supplies the sorted OAuth parameters. loadInBackground builds
 * the signature base string from them, signs it with HMAC-SHA1 keyed by the consumer and token
 * secrets, and adds oauth_signature. It then sends the parameters in an Authorization header. For
 * a status update the status is signed but moved from the header into the query string.
 */
package app.share;

import android.content.res.Resources;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import config.AppConfig;

public class TwitterRequestLoader extends AsyncTaskLoader<String> {

	/**
	 * URLEncoder does form encoding, so its output is adjusted: "a b*" comes out as "a+b*" and
	 * ends as "a%20b%2A".
	 */
	private static String urlEncode(String value) {
		try {
			// RFC 3986, as OAuth 1.0 signs: a space is %20, "*" is %2A and "~" stays.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}

	private Resources resources;

	private final String consumerKey;
	private final String consumerSecret;
	private final String tokenSecret;
	private final String httpMethod = "POST";
	private final String baseUrl;

	/**
	 * Sorted, so the base string and the header both list parameters in key order.
	 */
	private SortedMap params;
	private StringBuilder responseBuilder = null;
	private boolean statusUpdate;
	private URL requestUrl;
	private HttpURLConnection connection;
	private final String message;

	public TwitterRequestLoader(FragmentActivity activity, String baseUrl, SortedMap params, boolean s, final String msg, final String tokenSecret) {

		super(activity.getApplicationContext());

		this.baseUrl = baseUrl;
		this.params = params;
		statusUpdate = s;

		resources = activity.getResources();

		consumerKey = AppConfig.getInstance().getTwitterConsumerKey();
		consumerSecret = AppConfig.getInstance().getTwitterConsumerSecret();

		this.tokenSecret = tokenSecret;
		this.message = msg;
	}

	public void publishResult(String result) {
		super.deliverResult(result);
	}

	@Override
	public String loadInBackground() {

		try {
			Iterator<Map.Entry<String, String>> paramsIts = params.entrySet().iterator();
			String param = "";
			// Keys and values are joined as given, and the sender has already encoded the status.
			// {a=1, b=2} gives "&a=1&b=2", and substring(1) drops the first &. An empty map would
			// make substring throw.
			while(paramsIts.hasNext()) {
				final Map.Entry<String, String> p = paramsIts.next();
				param += "&" + p.getKey() + "=" + p.getValue();
			}
			param = param.substring(1);

			// The base string is METHOD&enc(url)&enc(params), so the already encoded status is
			// encoded a second time here.
			String signatureBaseString = httpMethod + "&" + urlEncode(baseUrl) + "&" + urlEncode(param);
			final String pattern = urlEncode(consumerSecret) + "&" + urlEncode(tokenSecret);

			SecretKeySpec key = new SecretKeySpec(pattern.getBytes(), "HmacSHA1");
			Mac mac = Mac.getInstance(key.getAlgorithm());
			mac.init(key);
			byte[] rowSignature = mac.doFinal(signatureBaseString.getBytes());

			String signature = Base64.encodeToString(rowSignature, Base64.NO_WRAP);

			// Added after signing so the signature does not cover itself; the sorted map places it
			// in key order for the header.
			params.put("oauth_signature", signature);
			if(statusUpdate == true){
				params.remove("status");
			}
			String paramterWithQuote = "";
			Set<Map.Entry<String, String>> entrySet = params.entrySet();
			for(Map.Entry<String, String> entry : entrySet) {
				// Builds ', k="v"' pieces, and substring(2) drops the leading ", ", giving for
				// example 'OAuth oauth_consumer_key="k", oauth_nonce="0.5"'.
				paramterWithQuote += ", " + entry.getKey() + "=\"" + urlEncode(entry.getValue()) + "\"";
			}
			paramterWithQuote = "OAuth " + (paramterWithQuote.substring(2));

			if(!statusUpdate) {
				requestUrl = new URL(baseUrl);
			} else {
				requestUrl = new URL(baseUrl + "?status=" + urlEncode(message));
			}
			connection = (HttpURLConnection) requestUrl.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Authorization", paramterWithQuote);
			connection.connect();
			// An error status makes getInputStream throw, which lands in the IOException branch.
			InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
			responseBuilder = new StringBuilder();
			char[] buffer = new char[1024];
			while(true) {
				int read = streamReader.read(buffer);
				if(read < 0) break;
				responseBuilder.append(buffer, 0, read);
			}

		} catch (NoSuchAlgorithmException e) {
		} catch (MalformedURLException e) {
		} catch (InvalidKeyException e) {
		} catch (IOException e) {
			if (connection != null) {
				try {
					connection.getResponseCode();
				} catch (IOException ex) {
				}
			}
		}

		// Null when the request failed before the body was read; caught exceptions are otherwise
		// silent.
		return( responseBuilder == null ) ? null : responseBuilder.toString();
	}

	@Override
	public void deliverResult(String result) {
		publishResult(result);
	}

	@Override
	public void onReset() {
		super.onReset();
	}

	@Override
	public void onStartLoading() {
		// Every start forces a fresh load, so no earlier result is replayed.
		forceLoad();
	}

	@Override
	public void onStopLoading() {
		cancelLoad();
	}
}
