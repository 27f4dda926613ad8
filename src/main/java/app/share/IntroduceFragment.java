/*
 * Offers two ways to share the app. The Facebook button hands off to the host through dispatch.
 * The Twitter button opens ShareMessageDialog, and its submit drives a TwitterSender. If tokens
 * are kept in the "<appId>_twitter" preferences, the sender posts at once; otherwise it starts a
 * login. The login calls back openAuthPage. authorize then reads the verifier off that page on a
 * background thread and returns to the main thread, where it feeds the kept sender. The sender's
 * callbacks finish the flow by dropping the sender or going back.
 */
package app.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.membercard.ShareMessageDialog;
import base.BaseFragment;
import config.AppConfig;
import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

/**
 * 友達紹介: shares the app on Facebook or on Twitter.
 */
public class IntroduceFragment extends BaseFragment implements ShareMessageDialog.ShareMessageListener,
        TwitterSender.TwitterSenderListener {

    /**
     * The dialog is kept so onSubmit can read its message.
     */
    ShareMessageDialog messageDialog;
    /**
     * The sender is kept across the login steps so authorize can hand it the verifier later.
     */
    TwitterSender sender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This name is the sender argument of every dispatch from this screen.
        screenName = "IntroduceFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        Button facebook = new Button(getActivity());
        facebook.setText("Facebookで紹介");
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host performs the Facebook step when it receives "move_facebook".
                navigation.dispatch(screenName, "move_facebook", null);
            }
        });
        Button twitter = new Button(getActivity());
        twitter.setText("Twitterで紹介");
        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap makes a fresh dialog. The argument 2 gives it the "友達に紹介する" title.
                messageDialog = new ShareMessageDialog();
                messageDialog.setListener(IntroduceFragment.this);
                Bundle args = new Bundle();
                args.putInt("PAGE_DIALOG", 2);
                messageDialog.setArguments(args);
                messageDialog.show(getChildFragmentManager(), "message");
            }
        });
        layout.addView(facebook);
        layout.addView(twitter);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((RootActivityImpl) getActivity()).refreshScreen();
        ((RootActivityImpl) getActivity()).sendScreenName(getString(R.string.ga_introduce));
    }

    /** The message is in: post it, logging in first unless the tokens are kept. */
    @Override
    public void onSubmit() {
        // Reading the message needs the dialog from the Twitter tap, so onSubmit only runs after
        // that tap.
        TwitterSender sender = new TwitterSender(getActivity(), messageDialog.getMessage());
        sender.setListener(this);
        // With an app id of "abc", this is "abc_twitter", which matches AppConfig's suffix.
        String prefs = AppConfig.getInstance().getAppId() + "_" + AppConfig.getInstance().getPreferenceSuffix();
        // Only the presence of the key is checked, not its value.
        if (getActivity().getSharedPreferences(prefs, Context.MODE_PRIVATE).contains("OAUTH_TOKEN")) {
            sender.sendStatusUpdate();
        } else {
            sender.startLogin();
        }
        // The sender is stored so the later authorize and onFailure steps reach it.
        this.sender = sender;
    }

    /**
     * The dialog dismisses itself, so nothing else happens on cancel.
     */
    @Override
    public void cancel() {
    }

    /** Shows the authorise step; once allowed, the verifier the page answers goes on to the token request. */
    @Override
    public void openAuthPage(final String url) {
        new AlertDialog.Builder(getActivity())
                .setTitle("Twitter")
                .setMessage("アプリにTwitterへの投稿を許可しますか?")
                .setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only "yes" fetches the page. "No" just closes the dialog and leaves the
                        // sender waiting.
                        authorize(url);
                    }
                })
                .setNegativeButton(R.string.dialog_button_no, null)
                .show();
    }

    void authorize(final String url) {
        // Network I/O cannot run on Android's main thread, so the fetch runs on a new thread. This
        // handler brings the result back to the main thread for the dialogs and the sender.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String verifier = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = connection.getInputStream();
                    // The "\A" delimiter makes the whole body a single token. An empty body throws
                    // and ends with a null verifier.
                    String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    in.close();
                    // A page holding "oauth_verifier=ab-12&x" yields "ab-12", because the match
                    // stops at the first character that is not a word character or hyphen.
                    Matcher found = Pattern.compile("oauth_verifier=([\\w-]+)").matcher(page);
                    verifier = found.find() ? found.group(1) : null;
                } catch (Exception e) {
                    // Any failure in fetching or reading leaves the verifier null, which leads to
                    // the error dialog below.
                    verifier = null;
                }
                final String answer = verifier;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (answer == null) {
                            new AlertDialog.Builder(getActivity()).setMessage(R.string.twitter_share_error)
                                    .setPositiveButton("OK", null).show();
                            return;
                        }
                        // The verifier must be set before the token request starts.
                        sender.setVerifier(answer);
                        sender.startTokenRequest();
                    }
                });
            }
        }).start();
    }

    /** The sender has shown its error: the next post starts afresh. */
    @Override
    public void onFailure() {
        // Dropping the sender makes the next submit build a new one.
        sender = null;
    }

    @Override
    public void onDialogConfirmed() {
        // Once the sender's closing dialog is confirmed, the host is asked to leave this screen.
        navigation.dispatch(screenName, "page_back", null);
    }
}
