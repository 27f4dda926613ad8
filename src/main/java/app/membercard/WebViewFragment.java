/*
 * Shows a web page inside the app with back, forward, open-in-browser and reload controls, and
 * carries the member's session into selected pages. onCreate reads the target URL from the
 * arguments. onCreateView inflates the layout and starts a background thread that waits briefly
 * and then, on the main thread, configures the WebView, loads the page and wires the buttons.
 * loadPage opens the URL in one of three ways: with client-credential headers, with the member
 * number appended after a one-time cookie wipe, or with cookies restored from SharedPreferences,
 * which also turns on per-host cookie saving in the WebViewClient. Links with non-web schemes are
 * handed to other apps, and file-chooser results come back through onUriChosen and onFilesChosen.
 */
package app.membercard;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import base.BaseFragment;
import config.AppConfig;
import config.RemoteConfig;
import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * コンテンツ表示用のWebViewを統包するFragmentクラス
 */
public class WebViewFragment extends BaseFragment implements Runnable {
    String moveUrl;
    RelativeLayout rootLayout;

    /**
     * True when the arguments contain the ACCESS key, whatever its value; onResume uses it to
     * choose the left navigation-bar button and icon modes.
     */
    boolean accessMode = false;

    RootActivityImpl rootActivity;
    LinearLayout webFrame;

    Resources resources;
    WebView webView;

    private ValueCallback uriCallback;
    /**
     * Static, so the pending file callback is shared by every instance of this fragment;
     * onFilesChosen clears it after one delivery.
     */
    public static ValueCallback pendingFileCallback;

    public boolean isActive;
    private final int requestCode = 1002; //識別番号

    /**
     *  Cookie保存用(falseになるまでCookieの保存・復元をスキップ)
     */
    private boolean skipCookieSync = true;

    //WebViewClientクラス
    private WebViewClient webViewClient = new WebViewClient() {
        // Holds the last cookie string read for a URL; onLoadResource and onPageFinished both
        // overwrite it.
        private String cookie = null;

        @Override
        public void onLoadResource(WebView view, String url) {
            // Runs only after loadPage has taken the restore-cookies path. Each loaded resource's
            // cookies are stored under that resource's host, so subresources from other hosts get
            // their own entries.
            if (!skipCookieSync) {
                cookie = CookieManager.getInstance().getCookie(url);
                try {
                    saveCookie(url, cookie);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url,
                                  Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView webView, String url) {//Web表示が終了のイベント

            if (!skipCookieSync) {
                // The page's own cookies, not those of the last resource it loaded.
                cookie = CookieManager.getInstance().getCookie(url);
                // Setting each cookie again with an expiry turns session cookies into persistent
                // ones before they are saved.
                applyCookies(url, cookie);
                try {
                    saveCookie(url, cookie);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            // These enabled states drive the StateListDrawables set in initWebView, so each button
            // swaps to its disabled image when there is no history in that direction.
            if (webView.canGoBack()) {
                ((ImageButton) webFrame.findViewById(R.id.imageButton1)).setEnabled(true);//戻るボタン有効化
            } else {
                ((ImageButton) webFrame.findViewById(R.id.imageButton1)).setEnabled(false);//戻るボタン無効化
            }
            if (webView.canGoForward()) {
                ((ImageButton) webFrame.findViewById(R.id.imageButton2)).setEnabled(true);//進むボタン有効化
            } else {
                ((ImageButton) webFrame.findViewById(R.id.imageButton2)).setEnabled(false);//進むボタン無効化
            }
        }

        //エラー時処理
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Only informs the user; no retry or navigation happens here.
            Toast.makeText(getActivity(), "通信エラー", Toast.LENGTH_LONG).show();
        }

        //エラー時処理2（SSL）
        @Override
        public void onReceivedSslError(WebView view,
                                       final SslErrorHandler handler, SslError error) {
            // Loading waits on this dialog. Both buttons cancel the handler, so the request with
            // the certificate error is never continued.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_security_title);
            builder.setMessage(R.string.dialog_security_warning_message);
            builder.setPositiveButton(R.string.dialog_security_continue_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // A page with a bad certificate is never shown.
                            handler.cancel();
                        }
                    });
            builder.setNegativeButton(R.string.dialog_security_cancel_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // Besides cancelling, asks navigation to go back one screen,
                            // identified by this fragment's screen name.
                            handler.cancel();

                            // 1つ前の画面に戻る
                            navigation.dispatch(screenName, "page_back", null);
                        }
                    });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        //リンククリックをフック
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // http で始まるリンクは全てWebView内で開く
            if (url.startsWith("http:") || url.startsWith("https:")) {
                // Returning false lets the WebView load web links itself.
                return false;
            }

            // それ以外のリンクは外部アプリで開く
            if (url.startsWith("intent:")) {
                // intent: links are launched only when the given package is installed; otherwise
                // its app store listing is opened instead.
                if (isAppInstalled("jp.naver.line.android")) {
                    try {
                        // intent:スキームのURIからIntentを生成して開く
                        Intent sendIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        // BROWSABLE plus a cleared component and selector make the system resolve
                        // the intent from its action, data and categories, so a link cannot name a
                        // specific component to start.
                        sendIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        sendIntent.setComponent(null);
                        sendIntent.setSelector(null);
                        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        try {
                            getActivity().startActivity(sendIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // The market: scheme needs a store app. If none handles it,
                        // ActivityNotFoundException falls back to the store's web page in a
                        // browser.
                        Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android"));
                        startActivity(googlePlayIntent);
                    } catch (ActivityNotFoundException activityNotFoundException) {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android")));
                    }
                }
            } else {
                try {
                    // 外部アプリに任せる
                    Uri data = Uri.parse(url);
                    // Other schemes, such as mailto: or tel:, are opened with ACTION_VIEW; any
                    // failure, including no matching app, is swallowed.
                    Intent intent = new Intent(Intent.ACTION_VIEW, data);
                    view.getContext().startActivity(intent);
                } catch (Exception e) {
                    // 何もしない
                }
            }
            // True tells the WebView not to load the URL itself, because it was handed off or
            // dropped.
            return true;
        }
    };

    /**
     * webviewの項目初期化
     */
    private void initWebView() {
        // rootLayout must already be inflated by onCreateView; run() guarantees this by calling
        // here only after the view is created.
        webFrame = (LinearLayout) rootLayout.findViewById(R.id.web_frame);

        webView = (WebView) webFrame.findViewById(R.id.webView1);//インスタンス取得
        webView.setWebViewClient(webViewClient);//以後リンクをクリックするとwebViewClientが開く
        webView.setWebChromeClient(new WebChromeClient());

        //以下標準ブラウザ対応
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        //JavaScript対応
        webView.getSettings().setJavaScriptEnabled(true);

        //パソコンサイトに対応
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        //データ保存対応
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setDomStorageEnabled(true);

        // プラグインのロードを許可
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // ソフトウェア描画
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // ユーザーエージェントに識別子を追加
        String userAgent = webView.getSettings().getUserAgentString();
        // Appends a fixed token to the default user agent so pages can recognise requests from
        // this app.
        webView.getSettings().setUserAgentString(userAgent + " PalletApp");

        // ズーム機能対応
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);

        // ズームコントロールを非表示にする
        webView.getSettings().setDisplayZoomControls(false);

        // Loads only a non-empty URL; loadPage needs webView, which is assigned above.
        if (moveUrl != null && !moveUrl.equals("")) {
            loadPage();
        }

        webView.setScrollContainer(true);

        //戻るボタンの有効無効状態
        ImageView btn_back = (ImageButton) webFrame.findViewById(R.id.imageButton1);
        // A StateListDrawable uses the first state spec that matches. Enabled shows the normal
        // image, and the negated attribute matches the disabled state that onPageFinished sets.
        final Drawable backBtnOn = resources.getDrawable(R.drawable.homepage_controll_back);
        final Drawable backBtnOff = resources.getDrawable(R.drawable.homepage_controll_back_disable);
        final StateListDrawable backBtnStates = new StateListDrawable();
        backBtnStates.addState(new int[]{android.R.attr.state_enabled}, backBtnOn);
        backBtnStates.addState(new int[]{-android.R.attr.state_enabled}, backBtnOff);
        btn_back.setImageDrawable(backBtnStates);

        //次に進むボタンの有効無効状態
        ImageView btn_next = (ImageButton) webFrame.findViewById(R.id.imageButton2);
        final Drawable nextBtnOn = resources.getDrawable(R.drawable.homepage_controll_next);
        final Drawable nextBtnOff = resources.getDrawable(R.drawable.homepage_controll_next_disable);
        final StateListDrawable nextBtnStates = new StateListDrawable();
        nextBtnStates.addState(new int[]{android.R.attr.state_enabled}, nextBtnOn);
        nextBtnStates.addState(new int[]{-android.R.attr.state_enabled}, nextBtnOff);
        btn_next.setImageDrawable(nextBtnStates);
    }

    /**
     * Reads the cookie string that saveCookie stored, from the preferences file named after the
     * app ID and shop ID, keyed by the URL's host. Returns an empty string for a null or empty URL
     * or when nothing is stored; a URL without a valid protocol throws MalformedURLException.
     */
    private String loadSavedCookie(String url) throws MalformedURLException {
        if (url == null || url.length() == 0) { return ""; }
        String preKeyName = AppConfig.getInstance().getAppId() + "_" + AppConfig.getInstance().getShopId();
        return getActivity().getSharedPreferences(preKeyName, Context.MODE_PRIVATE).getString((new URL(url)).getHost(), "");
    }

    private void loadPage() {
        // When the target equals the auth URL from apiSettings, it is loaded with the client ID
        // and secret as request headers and with no cookie handling.
        String encryptedPassword = RootActivityImpl.apiSettings.getAuthUrl();
        if (moveUrl.equals(encryptedPassword)) {

            String key1 = RootActivityImpl.apiSettings.getClientId();
            String key2 = RootActivityImpl.apiSettings.getClientSecret();

            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("X-Pallet-Client-Id", key1);
            extraHeaders.put("X-Pallet-Client-Secret", key2);

            webView.loadUrl(moveUrl, extraHeaders);
        } else {
            String timetableUrl = AppConfig.getInstance().getTimetableUrl();
            String histroyUrl = RootActivityImpl.apiSettings.getHistoryUrl();
            boolean urlConds = false;
            // Remote config may list extra URL fragments, and the target matches when it contains
            // any of them. A missing or malformed append_url_list is logged and leaves urlConds
            // false.
            if (RemoteConfig.getInstance(getActivity()).isAvailable()) {
                JSONObject obj = RemoteConfig.getInstance(getActivity()).getConfig();
                try {

                    JSONArray appendUrlList = obj.getJSONArray("append_url_list");
                    int len = appendUrlList.length();
                    for (int i = 0; i < len; i++) {
                        String item = appendUrlList.getString(i);
                        if (moveUrl.contains(item)) {
                            urlConds = true;
                            break;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Empty configured URLs are excluded because every string contains the empty string,
            // which would make every target match.
            if (((moveUrl.contains(timetableUrl) && !timetableUrl.isEmpty()) ||
                    (moveUrl.contains(histroyUrl) && !histroyUrl.isEmpty())) ||
                    urlConds) {
                clearCookiesOnce();
                // Pads the member number to seven digits with leading zeros, e.g. 123 becomes
                // 0000123.
                String ownerId = String.format("%1$07d", RootActivityImpl.userData.getMemberNumber());

                // Appended only when the URL does not already contain ?members, so reopening the
                // same URL does not add the query twice.
                if (!moveUrl.contains("?members")) {
                    moveUrl += "?members=" + ownerId;
                }

            } else {
                // Enables cookie saving in the WebViewClient from now on. It is never set back to
                // true, so later loads in this fragment keep syncing.
                skipCookieSync = false;
                try {
                    // Saved cookies for the host go into the CookieManager before loadUrl, so the
                    // page request carries them.
                    String cookie = loadSavedCookie(moveUrl);
                    applyCookies(moveUrl, cookie);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            webView.loadUrl(moveUrl);
        }
    }

    /**
     * Stores the whole cookie string under the URL's host, replacing any earlier value. A null or
     * empty cookie or URL is ignored, and commit writes synchronously.
     */
    private void saveCookie(String url, String cookie) throws MalformedURLException {
        if (cookie == null || cookie.length() == 0) {
            return;
        }
        if (url == null || url.length() == 0) {
            return;
        }
        String host = (new URL(url)).getHost();
        String preKeyName = AppConfig.getInstance().getAppId() + "_" + AppConfig.getInstance().getShopId();
        SharedPreferences prefs = getActivity().getSharedPreferences(preKeyName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(host, cookie);
        editor.commit();
    }

    private void applyCookies(String url, String cookies) {
        if (cookies == null) {
            return;
        }
        if (cookies.length() == 0) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        // Splits the header form "a=1; b=2" into "a=1" and " b=2"; trim removes the leading space
        // of each part.
        String[] values = cookies.split(";");
        // Each cookie is set again with an expiry, so that it outlives the session.
        for (String value : values) {
            cookieManager.setCookie(url, value.trim() + "; expires=Tue, 1-Jan-2030 00:00:00 GMT");
        }
    }


    /**
     * Wires the four toolbar buttons. It requires webFrame from initWebView, so it is called after
     * that method.
     */
    private void setupButtons() {
        //戻るボタン
        ((ImageButton) webFrame.findViewById(R.id.imageButton1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goBack();
            }
        });

        //次へボタン
        ((ImageButton) webFrame.findViewById(R.id.imageButton2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });

        //外部ブラウザで開くボタン
        ((ImageButton) webFrame.findViewById(R.id.imageButton3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the currently displayed URL to whatever app handles ACTION_VIEW, typically
                // a browser.
                String loadingUrl = webView.getUrl();
                Uri aa = Uri.parse(loadingUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, aa);
                startActivity(intent);
            }
        });

        //更新ボタン
        ((ImageButton) webFrame.findViewById(R.id.imageButton4)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
    }

    /**
     * Wipes all WebView cookies only the first time for this preferences file. The IS_ONCE_REMOVE
     * flag is written before the wipe, so later calls return early. removeAllCookies completes
     * asynchronously and reports through the callback.
     */
    private void clearCookiesOnce() {
        Resources res = getActivity().getResources();
        String preKeyName = AppConfig.getInstance().getAppId() + "_" + AppConfig.getInstance().getShopId();
        SharedPreferences prefs = getActivity().getSharedPreferences(preKeyName, Context.MODE_PRIVATE);
        boolean isOnce = prefs.getBoolean("IS_ONCE_REMOVE", false);
        if (isOnce) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IS_ONCE_REMOVE", true);
        editor.commit();

        CookieManager cookieManager = CookieManager.getInstance();
        // 破棄
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                // 完了
            }
        });
    }


    //アプリインストール確認用のメソッド
    public boolean isAppInstalled(String packageName) {
        // getApplicationInfo throws NameNotFoundException for a package that is not installed,
        // which leaves ai null and yields false.
        PackageManager pm = rootActivity.getPackageManager();

        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return ai != null;
    }

    /**
     * Delivers the chosen URI to the pending callback once and then drops it, so a later result
     * cannot reach an old request.
     */
    public void onUriChosen(Uri uri) {
        if (null != webView) {
            webView.requestFocus();
        }

        if (uriCallback != null) {
            uriCallback.onReceiveValue(uri);
        }
        uriCallback = null;
    }

    /**
     * A null path is reported as an empty array, which tells the page that nothing was chosen. The
     * static callback is then cleared so it is not invoked twice.
     */
    public void onFilesChosen(String path, Uri uri) {
        if (null != webView) {
            webView.requestFocus();
        }

        try {
            if (null != pendingFileCallback) {
                if (path != null) {
                    pendingFileCallback.onReceiveValue(new String[]{path});
                } else {
                    pendingFileCallback.onReceiveValue(new String[0]);
                }
            }
            pendingFileCallback = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    //フラグメント系
    public void readArguments(Bundle argument) {
        // Lets a caller retarget the fragment after creation. Loading here requires webView to
        // exist already.
        if (argument.containsKey("MOVE_URL")) {
            moveUrl = argument.getString("MOVE_URL");
        }
        if (argument.containsKey("ACCESS")) {
            accessMode = true;
        }

        if (moveUrl != null && !moveUrl.equals("")) {
            loadPage();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    //生成
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 画面名を設定
        screenName = "WebFragment";
        // Turns the loading indicator on here; run() turns it off once the WebView is set up.
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        rootActivity.setLoading(true);
        Bundle bundle = getArguments();
        if(bundle.containsKey("MOVE_URL")) {
            moveUrl = bundle.getString("MOVE_URL");
        }

        if (!moveUrl.contains("http")) {
            moveUrl = "https://" + moveUrl;
        }
        if (bundle.containsKey("ACCESS")) {
            accessMode = true;
        }

    }

    //生成2
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initWebView searches this layout for the web frame and buttons.
        rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web, null);
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // 後処理の開始
        new Thread(this).start();
        return rootLayout;
    }

    //破棄
    @Override
    public void onDestroy() {
        // Clients are detached before destroy so no callback reaches this fragment afterwards.
        // webView is set to null so onUriChosen and onFilesChosen skip focusing it.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    //停止
    @Override
    public void onPause() {
        super.onPause();

        if (rootActivity != null) {
            // アクティブ化の状態を変更
            rootActivity.setPaused(true);
        }

    }

    //再開
    @Override
    public void onResume() {
        super.onResume();

        if (rootActivity != null) {
            // アクティブ化の状態を変更
            rootActivity.setPaused(false);

            // Resets the shared screen chrome for this page: hides the sticky area, sets the
            // navigation-bar modes and clears the footer selection.
            rootActivity.refreshScreen();
            rootActivity.stickyVisibility = View.GONE;
            if(rootActivity.navigationBar!=null) {
                // accessMode picks a different left button and icon mode; the right side is set
                // the same way in both cases.
                if (this.accessMode) {
                    rootActivity.navigationBar.setLeftButtonMode(1);
                    rootActivity.navigationBar.setLeftIconMode(1);
                } else {
                    rootActivity.navigationBar.setLeftButtonMode(0);
                    rootActivity.navigationBar.setLeftIconMode(0);
                }
                rootActivity.navigationBar.setRightButtonMode(2);
                rootActivity.navigationBar.setRightIconMode(2);
            }
            if (rootActivity.footerFragment != null) {
                rootActivity.footerFragment.clearSelection();

                // ヘッダアイコンチェック初期化
                rootActivity.setHeaderIconChecked(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    //後処理
    @Override
    public void run() {
        try {
            //0.4秒待つ
            Thread.sleep(400);
            // WebView and other view calls must run on the main thread, so setup is posted to the
            // main Looper after the wait.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The screen may have been closed while this waited.
                    if (getActivity() == null) {
                        // Still clears the loading indicator so it does not stay on after the
                        // screen closes; rootActivity was captured in onCreate.
                        rootActivity.setLoading(false);
                        return;
                    }
                    // Order matters: initWebView assigns webFrame, which setupButtons then
                    // searches for the buttons.
                    initWebView();

                    setupButtons();

                    // 処理の完了
                    rootActivity.setLoading(false);

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
