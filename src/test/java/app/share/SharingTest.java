/*
 * Drives the introduce screen's Twitter and Facebook sharing end to end in one Robolectric app per
 * test, which openIntroduce starts on first use and then reuses. The helpers idle the main looper
 * before each lookup so that pending fragment transactions and dialogs are in place. They then
 * find screens by fragment tag, buttons by exact label, and the first EditText in a view tree.
 * tweet fills in and submits the share dialog, and each test then polls with Screens.waitFor for
 * posts recorded by the server or for the text of the latest dialog.
 */
package app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.login.widget.LoginButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.membercard.Screens;
import app.membercard.StandInTest;
import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SharingTest extends StandInTest {

    /**
     * Set by the first openIntroduce call and kept for the rest of the test, so later calls reopen
     * the screen in the same app.
     */
    RootActivityImpl activity;

    Fragment screen(String page) {
        // Idling first runs queued fragment transactions, so a screen that was just dispatched can
        // be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(page);
    }

    /** Opens the introduce screen as the top screen's introduce button does, in the app started once. */
    IntroduceFragment openIntroduce() {
        if (activity == null) {
            activity = Screens.start();
        }
        activity.dispatch("TopFragment", "move_introduce", -1);
        // The fragment must have built its view before the cast and button lookups can use it, so
        // both are polled for.
        Screens.waitFor(() -> screen("introduce") != null && screen("introduce").getView() != null);
        return (IntroduceFragment) screen("introduce");
    }

    static Button button(Fragment screen, String text) {
        ViewGroup layout = (ViewGroup) screen.getView();
        // Looks only at direct children of the screen's root view and matches the label exactly;
        // when none matches, the AssertionError carries the label so the failure names the missing
        // button.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (((Button) layout.getChildAt(i)).getText().toString().equals(text)) {
                return (Button) layout.getChildAt(i);
            }
        }
        throw new AssertionError(text);
    }

    static EditText edit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Searches depth-first with children in order, returning the first EditText met or null
        // when the tree has none; a view that is neither an EditText nor a ViewGroup ends the loop
        // at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = edit(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        // Gives null while no dialog has been shown, so polls that compare with equals can start
        // before any dialog exists.
        return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Types the message into the share dialog and submits it. */
    void tweet(IntroduceFragment introduce, String message) {
        button(introduce, "Twitterで紹介").performClick();
        // messageDialog and its dialog exist only after the click has been handled, so both are
        // polled for before the text is typed.
        Screens.waitFor(() -> introduce.messageDialog != null && introduce.messageDialog.getDialog() != null);
        AlertDialog ask = (AlertDialog) introduce.messageDialog.getDialog();
        edit(ask.getWindow().getDecorView()).setText(message);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void twitterLogsInAuthorisesPostsAndKeepsItsTokensEncrypted() {
        // Registers the consumer key and secret the server checks requests against; the second
        // test keeps the key but changes the secret to make posts fail.
        server.twitterConsumer("modssendai-consumer", "modssendai-consumer-secret");
        IntroduceFragment introduce = openIntroduce();
        tweet(introduce, "MODS仙台 おすすめです");
        // The dialog titled Twitter is the login step, and confirming it lets the queued message
        // go out.
        Screens.waitFor(() -> dialog() != null && "Twitter".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> !server.statuses().isEmpty());
        assertEquals("MODS仙台 おすすめです", server.statuses().get(0));
        Screens.waitFor(() -> activity.getString(R.string.sns_share_success).equals(message()));
        assertEquals(activity.getString(R.string.sns_share_success), message());
        // The kept token must be non-empty, and its Base64-decoded text must not begin with "at";
        // this is how the test checks that the token is not kept in plain form.
        String kept = activity.getSharedPreferences("modssendai_twitter", Context.MODE_PRIVATE).getString("OAUTH_TOKEN", "");
        assertFalse(kept.isEmpty());
        assertFalse(new String(android.util.Base64.decode(kept, android.util.Base64.DEFAULT)).startsWith("at"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A second post needs no login.
        introduce = openIntroduce();
        // No Twitter dialog is confirmed this time, so the second post only reaches the server if
        // the kept tokens are read back.
        tweet(introduce, "二回目");
        Screens.waitFor(() -> server.statuses().size() == 2);
        assertEquals("二回目", server.statuses().get(1));
    }

    @Test
    public void aWrongSignatureIsRefusedAndTheErrorShows() {
        server.twitterConsumer("modssendai-consumer", "another-secret");
        IntroduceFragment introduce = openIntroduce();
        tweet(introduce, "届かない");
        Screens.waitFor(() -> activity.getString(R.string.twitter_share_error).equals(message()));
        assertEquals(activity.getString(R.string.twitter_share_error), message());
        // A refused request leaves the server's list of statuses empty.
        assertTrue(server.statuses().isEmpty());
    }

    @Test
    public void facebookShowsItsLoginAndWithATokenPostsThroughTheMessageDialogAndSaysWhenItFails() {
        button(openIntroduce(), "Facebookで紹介").performClick();
        Screens.waitFor(() -> screen("facebook") != null && ((FacebookShareFragment) screen("facebook")).loginButton != null);
        FacebookShareFragment facebook = (FacebookShareFragment) screen("facebook");
        assertTrue(facebook.getView().findViewById(R.id.login_button) instanceof LoginButton);
        // Without a token the Facebook screen shows its LoginButton, which asks for exactly these
        // two permissions in this order.
        assertEquals(java.util.List.of("email", "publish_actions"), facebook.loginButton.getPermissions());

        // A run may set the token itself: the sign-in service can't be reached here.
        activity.dispatch("test", "page_back", null);
        shadowOf(Looper.getMainLooper()).idle();
        // A token for the app's own Facebook app id and user "1", with the remaining fields left
        // null.
        AccessToken.setCurrentAccessToken(new AccessToken("token", activity.getString(R.string.facebook_app_id), "1",
                null, null, null, null, null, null, null));
        button(openIntroduce(), "Facebookで紹介").performClick();
        Screens.waitFor(() -> screen("facebook") != null && ((FacebookShareFragment) screen("facebook")).loginButton != null);
        // With a token set, the screen opens the message dialog under the tag "recover" instead of
        // waiting for a login.
        Screens.waitFor(() -> screen("recover") != null && ((app.membercard.ShareMessageDialog) screen("recover")).getDialog() != null);
        app.membercard.ShareMessageDialog recover = (app.membercard.ShareMessageDialog) screen("recover");
        ((AlertDialog) recover.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Facebook's servers can't be reached here: the post fails and the member is told so.
        Screens.waitFor(() -> activity.getString(R.string.twitter_share_error).equals(message()));
        assertEquals(activity.getString(R.string.twitter_share_error), message());
        // The failure shows under the error title, with the same error text the Twitter share
        // uses.
        assertEquals(activity.getString(R.string.dialog_error_title), String.valueOf(shadowOf(dialog()).getTitle()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen("introduce").isVisible());
    }
}
