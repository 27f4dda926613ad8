/*
 * Lets a user log in to Facebook and post a typed message to their own feed. onCreate prepares the
 * SDK and callback manager, and opens the message dialog at once when an access token already
 * exists. onCreateView inflates the layout and starts a worker thread that waits 400 ms and then
 * wires the login button on the main thread. A successful login opens the same dialog, and its
 * submit posts the text to /me/feed through the Graph API. The result dialog's OK, like a cancel,
 * dispatches the move_introduce navigation.
 */
package app.share;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.widget.ShareDialog;

import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

import base.BaseFragment;
import app.membercard.FooterFragment;
import app.membercard.NavigationBar;
import app.membercard.ShareMessageDialog;

/**
 * Runnable serves the delayed login-button setup, and the dialog listener lets the message dialog
 * report submit and cancel back here.
 */
public class FacebookShareFragment extends BaseFragment implements Runnable, ShareMessageDialog.ShareMessageListener {
	RootActivityImpl activity;
	Resources resources;
	RelativeLayout rootLayout;

	CallbackManager callbackManager;
	LoginButton loginButton;
	ShareDialog shareDialog;

	/**
	 * Built on first need and then reused, so later calls only switch its page; onSubmit reads the
	 * typed text from it.
	 */
	private ShareMessageDialog recoverDialog = null;
	private String message = "";

	private void setupLoginButton() {
		// login button setup
		loginButton = (LoginButton) rootLayout.findViewById(R.id.login_button);
		loginButton.setPermissions("email", "publish_actions");

		loginButton.setFragment(this); // FacebookデフォルトがActivityのためFragmentを指定する
		// callbackManager must already exist here; onCreate creates it through initFacebookSdk
		// before the view thread reaches this.
		registerLoginCallback(loginButton);
	}

	/**
	 * ログイン後操作するダイアログ.
	 */
	private void showRecoverDialog() {
		// A first call builds the dialog, and later calls reuse the same instance set back to page
		// 2.
		if (recoverDialog == null) {
			recoverDialog = new ShareMessageDialog();
			recoverDialog.setListener(this);
		} else {
			recoverDialog.setPage(2);
		}
		recoverDialog.setCancelable(false);
		recoverDialog.setListener(this);
		Bundle args = new Bundle();
		args.putInt("PAGE_DIALOG", 2);
		recoverDialog.setArguments(args);
		recoverDialog.show(getActivity().getSupportFragmentManager(), "recover");
	}

	/**
	 * ダイアログの結果を表示.<br>
	 */
	private void showResultDialog(String message, boolean error) {
		int idTitle;
		if (error == false) {
			idTitle = R.string.dialog_confirm_title;
		} else {
			idTitle = R.string.dialog_error_title;
		}
		final String title = getActivity().getResources().getString(idTitle);

		// Not cancelable, so OK is the only way out, and it always leaves this screen through the
		// move_introduce dispatch.
		new AlertDialog.Builder(getActivity())
				// ダイアログのタイトル
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				// positive(右側に表示されるボタン)の設定
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// 完了
						navigation.dispatch(screenName, "move_introduce", -1);
					}
				})
				.show();
	}

	protected void initFacebookSdk() {
		// The null check makes this run once per fragment, so repeated calls neither initialise
		// the SDK again nor replace the manager the login button is registered with.
		if (callbackManager == null) {
			FacebookSdk.sdkInitialize(getActivity());
			callbackManager = CallbackManager.Factory.create();
		}
	}

	public CallbackManager getCallbackManager() {
		return callbackManager;
	}

	protected void registerLoginCallback(LoginButton loginButton) {
		// Only success acts, by opening the message dialog; cancel and error leave the user on the
		// login screen.
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				handleLogin(loginResult);
			}

			protected void handleLogin(LoginResult loginResult) {
				showRecoverDialog();
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the login result to the SDK; without it the callback registered on the login
		// button would never run.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenName = "FacebookFragment";

		initFacebookSdk();
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
		activity.setScreenLock(true);
		shareDialog = new ShareDialog(this);

		// A token left from an earlier login skips the button and goes straight to the message
		// dialog.
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			showRecoverDialog();
		}
		activity.setScreenLock(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The layout is inflated once and kept. On a later call it is first detached from its old
		// parent, since a view can have only one parent.
		if (rootLayout != null) {
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null) {
				parent.removeView(rootLayout);
			}
			return rootLayout;
		} else {
			// レイアウトの読み込み
			rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.button_login_layout, null);
			rootLayout.setBackgroundColor(Color.WHITE);

			// 少し待ってからログインボタンを設定する
			new Thread(this).start();
		}

		return rootLayout;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each time the screen shows, the shared activity chrome is reset: navigation bar modes,
		// footer badge and footer visibility.
		if (activity != null) {

			activity.refreshScreen();
			activity.currentScreen = 6;
			NavigationBar navigationBar = activity.navigationBar;
			if (navigationBar != null) {
				navigationBar.setLeftButtonMode(0);
				navigationBar.setLeftIconMode(0);
				navigationBar.setRightButtonMode(2);
				navigationBar.setRightIconMode(2);
			}
			FooterFragment footer = activity.footerFragment;
			if (footer != null) {
				footer.updateBadge();
				activity.setFooterVisible(true);
			}
		}
	}

	@Override
	public void onSubmit() {
		// The text from the dialog is sent unchanged as the message field of a POST to the current
		// user's feed.
		message = recoverDialog.getMessage();

		Bundle params = new Bundle();
		params.putString("message", message);
		new GraphRequest(
				AccessToken.getCurrentAccessToken(),
				"/me/feed",
				params,
				HttpMethod.POST,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						// A post the Graph API refused is told as an error.
						if (response.getError() != null) {
							showResultDialog(getResources().getString(R.string.twitter_share_error), true);
							return;
						}
						String message = getResources().getString(R.string.sns_share_success);
						showResultDialog(message, false);
					}
				}
		).executeAsync();
	}

	@Override
	public void cancel() {
		activity.pendingShare = null;

		navigation.dispatch(screenName, "move_introduce", null);
	}

	@Override
	public void run() {
		try {
			// Runs on the worker thread from onCreateView, so the 400 ms pause stays off the main
			// thread; the view work is then posted to the main looper, where views may be touched.
			Thread.sleep(400);
			Handler mainThreadHandler = new Handler(Looper.getMainLooper());
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					// The screen may have been closed while this waited.
					if (getActivity() == null) {
						// getActivity is null here, so the cached activity field is used to
						// release the screen lock.
						activity.setScreenLock(false);
						return;
					}
					setupLoginButton();
					//画面ロック解除
					activity.setScreenLock(false);
					activity.refreshScreen();
					activity.sendScreenName(getActivity().getString(R.string.ga_introduce));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
