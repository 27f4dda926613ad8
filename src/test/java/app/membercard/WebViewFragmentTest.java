/*
 * Robolectric tests of the web page screen, opened as other screens do by dispatching move_web
 * with a MOVE_URL bundle to the root activity. The open helper waits until the WebView shadow has
 * recorded a loaded URL. Each check can then read the URL, extra headers and button actions the
 * fragment passed to the WebView. The tests cover several behaviours: how the screen completes a
 * URL, client headers for the auth page, the member number added for listed pages, reuse of the
 * shown WebView on a second move_web, and cookies copied into shared preferences per host.
 */
package app.membercard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import config.RemoteConfig;
import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WebViewFragmentTest extends StandInTest {

    RootActivityImpl activity;

    @Before
    public void setUp() {
        activity = Screens.start();
    }

    /** Sends move_web with the URL as a screen does and waits for the page's WebView. */
    WebView open(String url, boolean access) {
        Bundle args = new Bundle();
        args.putString("MOVE_URL", url);
        if (access) {
            // ACCESS is sent as the string 1 only when asked for, and with it the navigation bar's
            // left button mode is 1.
            args.putString("ACCESS", "1");
        }
        activity.dispatch("test", "move_web", args);
        WebViewFragment web = Screens.page(activity, "web", WebView.class);
        WebView view = web.getView().findViewById(R.id.webView1);
        // Loading is asynchronous; polling for the first loaded URL shows the fragment has acted
        // on MOVE_URL.
        Screens.waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
        return view;
    }

    @Test
    public void moveWebOpensThePageAndItsButtonsAct() {
        WebView view = open("127.0.0.1:8089/web/menu", true);
        assertEquals("https://127.0.0.1:8089/web/menu", shadowOf(view).getLastLoadedUrl());
        assertEquals(1, activity.navigationBar.leftButtonMode);
        View buttons = view.getRootView();
        // Two history entries give the back and forward buttons somewhere to go, so the shadow
        // counts each press once.
        shadowOf(view).pushEntryToHistory("http://127.0.0.1:8089/web/a");
        shadowOf(view).pushEntryToHistory("http://127.0.0.1:8089/web/b");
        buttons.findViewById(R.id.imageButton1).performClick();
        buttons.findViewById(R.id.imageButton2).performClick();
        buttons.findViewById(R.id.imageButton4).performClick();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals(1, shadowOf(view).getGoForwardInvocations());
        assertEquals(1, shadowOf(view).getReloadInvocations());
        // imageButton3 hands the page to an outside app through an ACTION_VIEW intent.
        buttons.findViewById(R.id.imageButton3).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
    }

    @Test
    public void aSecondMoveWebReloadsTheShownPage() {
        WebView view = open("http://127.0.0.1:8089/web/a", false);
        Bundle args = new Bundle();
        args.putString("MOVE_URL", "http://127.0.0.1:8089/web/b");
        // Dispatching again while the web page shows loads the new URL into the same WebView
        // instead of opening another page.
        activity.dispatch("test", "move_web", args);
        assertEquals("http://127.0.0.1:8089/web/b", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void authPageGetsTheClientHeaders() {
        // The auth URL gets client id and secret headers, and both values are compared literally.
        WebView view = open(RootActivityImpl.apiSettings.getAuthUrl(), false);
        assertEquals("modssendai-app", shadowOf(view).getLastAdditionalHttpHeaders().get("X-Pallet-Client-Id"));
        assertEquals("s3cr3t-client", shadowOf(view).getLastAdditionalHttpHeaders().get("X-Pallet-Client-Secret"));
    }

    @Test
    public void historyAndListedPagesGetTheMemberNumber() throws Exception {
        WebView view = open(RootActivityImpl.apiSettings.getHistoryUrl(), false);
        // The history URL has no query, so ?members= and the member number are appended.
        assertEquals(RootActivityImpl.apiSettings.getHistoryUrl() + "?members=0001234", shadowOf(view).getLastLoadedUrl());
        // A URL the shop's remote settings list in append_url_list gets it too, once they have
        // come: they are fetched at the app's start.
        Screens.waitFor(() -> RemoteConfig.getInstance(activity).isAvailable());
        // A fresh page is opened first, so the following dispatches reuse its WebView.
        view = open("http://127.0.0.1:8089/web/a", false);
        Bundle args = new Bundle();
        args.putString("MOVE_URL", "http://127.0.0.1:8089/web/coupon?members=7");
        activity.dispatch("test", "move_web", args);
        // A listed URL that already has a members parameter is left unchanged. Without one, the
        // number is added, and an unlisted URL gets none.
        assertEquals("http://127.0.0.1:8089/web/coupon?members=7", shadowOf(view).getLastLoadedUrl());
        args.putString("MOVE_URL", "http://127.0.0.1:8089/web/coupon");
        activity.dispatch("test", "move_web", args);
        assertEquals("http://127.0.0.1:8089/web/coupon?members=0001234", shadowOf(view).getLastLoadedUrl());
        args.putString("MOVE_URL", "http://127.0.0.1:8089/web/other");
        activity.dispatch("test", "move_web", args);
        assertFalse(shadowOf(view).getLastLoadedUrl().contains("members"));
    }

    @Test
    public void cookiesAreKeptPerHost() {
        WebView view = open("http://shop.example/page", false);
        CookieManager.getInstance().setCookie("http://shop.example/page", "session=abc");
        // The page loads a script from another host, which has cookies of its own.
        CookieManager.getInstance().setCookie("http://cdn.example/lib.js", "cdn=1");
        // The client callbacks are driven by hand: a resource from another host loads, then the
        // page finishes, after which the page host's cookies are saved.
        shadowOf(view).getWebViewClient().onLoadResource(view, "http://cdn.example/lib.js");
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://shop.example/page");
        // Cookies are kept in the modssendai_sendai01 preferences keyed by host name, so the other
        // host's cookie must not appear in the page host's entry.
        String kept = activity.getSharedPreferences("modssendai_sendai01", Context.MODE_PRIVATE).getString("shop.example", "");
        assertTrue(kept.contains("session=abc"));
        assertFalse(kept.contains("cdn=1"));
        // The cookie manager's answer for the page holds no expires attribute.
        assertFalse(CookieManager.getInstance().getCookie("http://shop.example/page").contains("expires"));
    }
}
