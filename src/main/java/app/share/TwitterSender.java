/*
 * Runs the three-step OAuth 1.0 flow for posting a message to Twitter, one loader request per
 * step. startLogin fetches a request token and hands the authorize URL to the listener. After the
 * caller sets the verifier, startTokenRequest exchanges it for an access token. The token is
 * encrypted, Base64-encoded and saved in shared preferences, and sendStatusUpdate reads it back
 * and posts the message. requestType, token and tokenSecret are shared by the request starters,
 * onCreateLoader and onLoadResult, so steps run one after another, and onLoadResult picks the next
 * step from requestType.
 */
package app.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.SortedMap;
import java.util.TreeMap;

import jp.gartador.modssendai.R;

import crypto.TokenCipher;
import config.AppConfig;

public class TwitterSender implements LoaderManager.LoaderCallbacks<String> {

	private String appTag = "PalletTwitterSender";

	/**
	 * Loader id. initLoader reuses an existing loader with the same id, so onCreateLoader bumps
	 * this after each creation: the first request uses 100000, the next 100001.
	 */
	private int requestCounter = 100_000;

	private FragmentActivity activity;
	private Resources resources;
	private TwitterSenderListener listener = null;

	private String consumerKey = "";
	private String consumerSecret = "";
	private String token = "";
	private String tokenSecret = "";
	private String verifier = "";

	private String message = "";
	private String requestType;

	/**
	 * openAuthPage gets the authorize URL after the request-token step, onFailure follows a null
	 * result, and onDialogConfirmed follows OK on a result dialog.
	 */
	public interface TwitterSenderListener {
		public void openAuthPage(final String url);
		public void onFailure();
		public void onDialogConfirmed();
	}

	public TwitterSender(FragmentActivity act, final String msg) {
		activity = act;
		resources = activity.getResources();
		message = msg;
	}

	/**
	 * Seconds since the epoch, the unit oauth_timestamp uses.
	 */
	private static int currentTimestamp() {
		return (int)(System.currentTimeMillis() / 1000L);
	}

	private void showResultDialog(String message, boolean error) {
		int idTitle;
		if( error == false ) {
			if (activity != null) {
				idTitle = R.string.dialog_confirm_title;
			} else {
				idTitle = -1;
			}
		} else {
			if (activity != null) {
				idTitle = R.string.dialog_error_title;
			} else {
				idTitle = -1;
			}
		}
		// Falls back to literal titles when there is no activity to read resources from.
		final String title = (idTitle != -1) ? activity.getResources().getString(idTitle) : (error ? "エラー" : "確認");

		new AlertDialog.Builder(activity)
				// ダイアログのタイトル
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				// positive(右側に表示されるボタン)の設定
				.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (listener != null) {
							listener.onDialogConfirmed();
						}
					}
				})
				.show();
	}

	private static String urlEncode(String value) {
		try {
			// RFC 3986, as OAuth 1.0 signs: a space is %20, "*" is %2A and "~" stays.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Call after setVerifier, once the user has authorised; the token kept from the LOGIN step is
	 * sent along with the verifier.
	 */
	public void startTokenRequest() {
		System.out.println("GET_TOKEN_REQUEST");
		requestType = "GET_TOKEN";

		Bundle bundle = new Bundle();
		bundle.putString("url", AppConfig.getInstance().getTwitterAccessTokenUrl());
		bundle.putString("REQUEST", requestType);
		LoaderManager.getInstance(activity).initLoader(requestCounter, bundle, this);
	}

	public void onLoadResult(Loader<String> loader, String result) {

		// Frees this loader's id; the counter has already moved on, so the next request creates a
		// fresh loader.
		LoaderManager.getInstance(activity).destroyLoader(loader.getId());

		// A null result means the loader failed. The listener must be set, since onFailure is
		// called here without a check.
		if (result == null) {
			System.out.println("arg1 null");
			showResultDialog(activity.getResources().getString(R.string.twitter_share_error), true);
			listener.onFailure();
		} else {

			if(requestType.equals("LOGIN")) {
				// "oauth_token=abc&oauth_token_secret=def&..." gives token abc and secret def;
				// this relies on that order and on each pair having a value.
				String[] sets = result.split("\\&");
				token = sets[0].split("=")[1];
				tokenSecret = sets[1].split("=")[1];
				final String url = AppConfig.getInstance().getTwitterAuthorizeUrl() + "?oauth_token=" + sets[0].split("=")[1];
				listener.openAuthPage(url);
			} else if(requestType.equals("GET_TOKEN")) {

				System.out.println("GET_TOKEN");
				String[] sets = result.split("\\&");
				token = sets[0].split("=")[1];
				tokenSecret = sets[1].split("=")[1];

				//トークン保存
				final String prefsName = AppConfig.getInstance().getAppId() + "_"+ AppConfig.getInstance().getPreferenceSuffix();
				SharedPreferences.Editor prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();

				// Each value is encrypted and then Base64-encoded; sendStatusUpdate undoes the two
				// steps in reverse order.
				TokenCipher tc = new TokenCipher(activity);
				String cipherToken = TokenCipher.encrypt(activity, token);
				TokenCipher tc2 = new TokenCipher(activity);
				String cipherSecretToken = TokenCipher.encrypt(activity, tokenSecret);
				String b64Token = Base64.encodeToString(cipherToken.getBytes(), Base64.DEFAULT);
				String b64TokenSecret = Base64.encodeToString(cipherSecretToken.getBytes(), Base64.DEFAULT);
				prefs.putString("OAUTH_TOKEN", b64Token);
				prefs.putString("OAUTH_TOKEN_SECRET", b64TokenSecret);
				prefs.apply();

				// sendStatusUpdate reads the tokens back from the preferences just written.
				sendStatusUpdate();

			} else if(requestType.equals("SEND_MESSAGE")) {

				showResultDialog(activity.getResources().getString(R.string.sns_share_success), false);

			}
		}
	}

	public void sendStatusUpdate() {

		requestType = "SEND_MESSAGE";

		consumerKey = AppConfig.getInstance().getTwitterConsumerKey();
		consumerSecret = AppConfig.getInstance().getTwitterConsumerSecret();

		final String prefsName = AppConfig.getInstance().getAppId() + "_"+ AppConfig.getInstance().getPreferenceSuffix();
		final SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		//トークンを復号
		String b64token = prefs.getString("OAUTH_TOKEN", null);
		// A missing or empty stored token keeps whatever token is already in memory.
		if(b64token != null && b64token.length() > 0) {
			byte[] base64decodedBytes = Base64.decode(b64token, Base64.DEFAULT);
			String encryptedToken = new String(base64decodedBytes);

			TokenCipher tc = new TokenCipher(activity);
			token = TokenCipher.decrypt(activity, encryptedToken);
		}

		String b64secretToken = prefs.getString("OAUTH_TOKEN_SECRET", null);
		if(b64secretToken != null && b64secretToken.length() > 0) {
			byte[] base64decodedBytes = Base64.decode(b64secretToken, Base64.DEFAULT);
			String encryptedToken = new String(base64decodedBytes);

			TokenCipher tc = new TokenCipher(activity);
			tokenSecret = TokenCipher.decrypt(activity, encryptedToken);
		} else {
			token = "";
		}

		Bundle bundle = new Bundle();
		bundle.putString("url", AppConfig.getInstance().getTwitterUpdateUrl());
		bundle.putString("REQUEST", requestType);
		LoaderManager.getInstance(activity).initLoader(requestCounter, bundle, this);

	}

	public void setListener(TwitterSenderListener listener) {
		this.listener = listener;
	}

	public void setVerifier(final String v) {
		verifier = v;
	}

	/**
	 * Clears both token fields, so the request-token call is signed with the consumer secret alone
	 * and sends no oauth_token.
	 */
	public void startLogin() {

		requestType = "LOGIN";

		consumerKey = AppConfig.getInstance().getTwitterConsumerKey();
		consumerSecret = AppConfig.getInstance().getTwitterConsumerSecret();
		token = "";
		tokenSecret = "";
		//ローダー起動
		Bundle bundle = new Bundle();
		bundle.putString("url", AppConfig.getInstance().getTwitterRequestTokenUrl());
		bundle.putString("REQUEST", requestType);
		LoaderManager.getInstance(activity).initLoader(requestCounter, bundle, this);

	}

	@Override
	public Loader<String> onCreateLoader(int id, Bundle args) {

		Loader<String> loader = null;

		if(args != null) {

			// ローダーに渡すパラメータをBundleから取り出す
			String url = args.getString("url");
			// Read from the bundle, so the request kind follows the arguments rather than the
			// field.
			String requestType = args.getString("REQUEST");

			requestCounter++;

			//OAuth 1.0の認証を行う
			SortedMap<String, String> params = new TreeMap<String, String>();
			params.put("oauth_consumer_key", consumerKey);				// アプリをtwitterにregistした時に発行
			params.put("oauth_signature_method", "HMAC-SHA1");
			params.put("oauth_timestamp", String.valueOf(currentTimestamp()));
			params.put("oauth_nonce", String.valueOf(Math.random()));
			params.put("oauth_version", "1.0");
			// LOGIN has no token yet; GET_TOKEN and SEND_MESSAGE send the one held in token.
			if(requestType.equals("LOGIN") == false) {
				params.put("oauth_token", token);							// OAuth Token
			}

			if(requestType.equals("GET_TOKEN") == true) {
				params.put("oauth_verifier", verifier);
			}

			boolean postMode = false;
			if(requestType.equals("SEND_MESSAGE") == true) {
				// Encoded once here. Because postMode is true, the loader signs the status, drops
				// it from the header and puts it in the query string.
				params.put("status", urlEncode(message));
				postMode = true;
			}

			loader = new TwitterRequestLoader(activity, url, params, postMode, message, tokenSecret);
		}

		// Null when no arguments were given.
		return loader;
	}

	@Override
	public void onLoaderReset(Loader<String> loader) {
		// 実質なにもしない
	}

	@Override
	public void onLoadFinished(Loader<String> loader, String result) {
		onLoadResult(loader, result);
	}
}
