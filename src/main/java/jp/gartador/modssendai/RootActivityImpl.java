/*
 * Builds its whole view tree in code and keeps one fragment at a time in the content frame.
 * onCreate reads assets/app_data.json into the static model fields, sets instance, and then lets
 * super.onCreate restore any saved fragments, so restored screens find their data already loaded.
 * Screens report what the user did through dispatch, which either swaps the content fragment
 * through PageController or posts a URL-encoded form on a new thread; postToServer returns the
 * server's answer to the main thread through a ServerAnswer. A bound beacon service reports
 * sightings, and onBeacon turns each matched beacon into one stamp per activity instance.
 * onActivityResult and onRequestPermissionsResult pass picker and permission results to whichever
 * screen is current.
 */
package jp.gartador.modssendai;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import app.membercard.AccessFragment;
import app.membercard.CouponDetailFragment;
import app.membercard.FooterFragment;
import app.membercard.GuideFragment;
import app.membercard.MemberCardFragment;
import app.membercard.MemberCardNewFragment;
import app.membercard.NavigationBar;
import app.membercard.SettingFragment;
import app.membercard.SettingTableFragment;
import app.membercard.ReserveFragment;
import app.membercard.ShopFragment;
import app.membercard.TimelineEditFragment;
import app.membercard.StampFragment;
import app.membercard.TopFragment;
import app.membercard.WebViewFragment;
import app.share.FacebookShareFragment;
import app.share.IntroduceFragment;
import base.BaseFragment;
import config.AppConfig;
import config.RemoteConfig;
import data.AppInfo;
import data.InfoItem;
import data.ReserveData;
import jp.gartador.modssendai.beacon.service.iBeaconService;
import jp.gartador.modssendai.beacon.service.iBeaconServiceCallback;
import jp.gartador.modssendai.beacon.service.iBeaconServiceInterface;
import jp.gartador.modssendai.network.service.GcmBroadcastReceiver;
import model.ApiSettings;
import model.AppSettings;
import model.BeaconStore;
import model.CardInfo;
import model.CouponData;
import model.FavoriteStore;
import model.OrderStepMap;
import model.PointInfo;
import model.ShopList;
import model.SlideData;
import model.StampData;
import model.StampState;
import model.ThemeConfig;
import model.TimelineData;
import model.UnreadCoupons;
import model.UserData;
import prefs.FavoritePrefs;
import util.BitmapUtil;

/**
 * The launcher activity and the one screen host: header (NavigationBar), a content area where the
 * screens are swapped, and the footer (FooterFragment). Its static fields hold the data the
 * screens read, loaded at start from assets/app_data.json; dispatch routes the screens' actions.
 */
public class RootActivityImpl extends FragmentActivity implements BaseFragment.EventSink {

    private static final String TAG = "RootActivityImpl";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
     * newer activity that has already set it keeps its reference.
     */
    public static RootActivityImpl instance;
    /** True while the activity is in the foreground. */
    public static boolean isAppActive = false;
    public static boolean shakeEnabled = false;

    /**
     * These are replaced by loadData on each onCreate before super.onCreate runs, so restored
     * fragments can read them; a read failure throws from onCreate instead of returning.
     */
    public static AppSettings appSettings;
    public static UserData userData;
    public static ThemeConfig themeConfig;
    public static SlideData shopInfo;
    public static OrderStepMap orderStepMap;
    public static StampData stampData;
    public static StampState stampState;
    public static PointInfo pointInfo;
    public static CardInfo cardInfo;
    public static BeaconStore beaconStore;
    public static ApiSettings apiSettings;
    public static ShopList shops;
    public static FavoriteStore favoriteStore;
    public static InfoItem rootInfo;
    public static CouponData couponManager;
    public static UnreadCoupons unreadCoupons;
    public static TimelineData timelineData;
    public static ReserveData reserveData;

    /** The overlay stays while the data loads. */
    boolean isOverlayLocked = true;
    /**
     * Every page change in dispatch goes through this controller, so screen tags and back-stack
     * rules stay in one place.
     */
    final PageController pageController = new PageController();

    public NavigationBar navigationBar;
    public FooterFragment footerFragment;
    public boolean hideBadge = false;

    // Values the top screen reads and sets.
    public boolean slideShowEnabled = true;
    public int slideInterval = 3000;
    public boolean webTabEnabled = false;
    public boolean refreshRequested = false;
    public boolean ctaTapped = false;
    public boolean topVisible = false;
    public int selectedMenuIndex = 0;
    public boolean stampVisible = false;
    public boolean paused = false;
    public int stickyVisibility = View.GONE;
    public boolean headerIconChecked = false;
    public int currentScreen = 0;
    public boolean headerVisible = true;
    public boolean menuVisible = false;
    public boolean drawerEnabled = false;
    /** The side drawer's menu: none in this program. */
    public Object drawerMenu;
    /** The shop list last opened; the shop screen refreshes it after a favourite is removed. */
    public ShopFragment shopFragment;
    /** Counts the static map requests. */
    public int mapRequestId = 0;
    /** True until the first-launch guide has been finished. */
    public boolean guideMode = false;
    /** Divides the member card's sizes so that the card fits the screen; set by prepareLayout(). */
    public float displayRatio = 1f;
    public boolean menuOpen = false;
    public boolean homeButtonVisible = true;
    public boolean settingClosed = false;
    /** The settings' layout variant for shops of the card partner; off here. */
    public boolean meacaMode = false;
    /** A share waiting to be posted; the share screens clear it. */
    public Object pendingShare;
    /** The theme of the screens' AlertDialogs (0 = the app's). */
    public int dialogTheme = 0;
    public final ImagePreview imagePreview = new ImagePreview();

    /** Shows a picture full screen; a tap closes it. */
    public class ImagePreview {
        /**
         * Each call builds a new dialog; the ImageView is the dialog's whole content, so a tap
         * anywhere on the picture closes it.
         */
        public void show(Bitmap bitmap) {
            final Dialog dialog = new Dialog(RootActivityImpl.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            ImageView image = new ImageView(RootActivityImpl.this);
            image.setImageBitmap(bitmap);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(image);
            dialog.show();
        }
    }

    /** The side drawer and the coupon list are screens this program does not have: both stay null. */
    public interface Drawer {
        void setSection(int section);

        void setSubsection(int subsection);

        void setTab(int tab);

        void setTabMode(int mode);
    }

    public interface CouponList {
        void reset();
    }

    public Drawer drawer;
    public CouponList coupons;

    RelativeLayout rootLayout;
    FrameLayout contentFrame;
    ProgressBar loadingView;
    /** Arguments of the page the launch intent names. */
    Bundle launchArgs = new Bundle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This comes before super.onCreate because that call recreates saved fragments, and they
        // may read instance and the static data right away.
        instance = this;
        loadData();

        // The header is pinned to the top and the footer to the bottom, and the content frame is
        // placed between them by the BELOW and ABOVE rules, which need the ids set first.
        rootLayout = new RelativeLayout(this);
        navigationBar = new NavigationBar(this);
        navigationBar.setId(View.generateViewId());
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rootLayout.addView(navigationBar, headerParams);

        FrameLayout footerFrame = new FrameLayout(this);
        // The frames use fixed resource ids because restored fragments are put back into their
        // containers by id; the header holds no fragment, so a generated id is enough for the
        // layout rules.
        footerFrame.setId(R.id.footer_container);
        // 60dp converted to px at the screen's density: at density 2.0 the footer is 120 px high,
        // at 3.0 it is 180 px.
        RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (60 * getResources().getDisplayMetrics().density));
        footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(footerFrame, footerParams);

        contentFrame = new FrameLayout(this);
        contentFrame.setId(R.id.content_container);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        contentParams.addRule(RelativeLayout.BELOW, navigationBar.getId());
        contentParams.addRule(RelativeLayout.ABOVE, footerFrame.getId());
        rootLayout.addView(contentFrame, contentParams);

        // Added after the content frame, so it draws above the screens; it stays hidden until
        // setLoading(true) or setScreenLock(true).
        loadingView = new ProgressBar(this);
        loadingView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.addView(loadingView, loadingParams);
        // The data and the views are there before a recreated activity restores its screens; the
        // restored footer and shop list are known before the other screens are created.
        getSupportFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(FragmentManager manager, Fragment fragment) {
                // Keeps the restored instances, so the check that follows does not add a second
                // footer and the shop screen can be refreshed later.
                if (fragment instanceof FooterFragment) {
                    footerFragment = (FooterFragment) fragment;
                } else if (fragment instanceof ShopFragment) {
                    shopFragment = (ShopFragment) fragment;
                }
            }
        });
        super.onCreate(savedInstanceState);
        setContentView(rootLayout);

        // Only a fresh start reaches this with no footer; commitNow performs the add at once
        // rather than queuing it, so footerFragment is attached before onCreate continues.
        if (footerFragment == null) {
            footerFragment = new FooterFragment();
            getSupportFragmentManager().beginTransaction().add(footerFrame.getId(), footerFragment).commitNow();
        }

        String page = getIntent().getStringExtra("page");
        // installPrefs() depends on AppConfig and AppInfo, which loadData has already loaded. A
        // launch with no "page" extra before finishGuide has stored INSTALL_END starts in guide
        // mode; a launch that names a page, say "stamp", never does, even on a fresh install.
        guideMode = page == null && !"INSTALL_END".equals(installPrefs().getString("INSTALL_TAG", ""));
        if (page != null && getIntent().getExtras() != null) {
            // Copies the extras without "page"; PageController hands this copy only to the page
            // the intent named.
            launchArgs = new Bundle(getIntent().getExtras());
            launchArgs.remove("page");
        }
        // The overlay: a background and the app's mark, closed by a tap; a restored screen has none.
        if (savedInstanceState == null) {
            ImageView firstImage = new ImageView(this);
            firstImage.setImageResource(R.drawable.splash);
            firstImage.setScaleType(ImageView.ScaleType.FIT_XY);
            ImageView secondImage = new ImageView(this);
            secondImage.setImageResource(R.drawable.icon);
            secondImage.setScaleType(ImageView.ScaleType.CENTER);
            rootLayout.addView(firstImage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            rootLayout.addView(secondImage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            secondImage.setOnClickListener(new RootActivityImpl$ImageCloseClickListener(this, rootLayout, firstImage, secondImage, page != null, page));
        }
        isOverlayLocked = false;
        // Only intents whose type is "notification" and that carry a message show anything; all
        // other launches pass through.
        showNotification(getIntent());
        // BIND_AUTO_CREATE starts the service if it is not running; the callback is registered
        // later, in onServiceConnected, once the binder arrives.
        bindService(new Intent(this, iBeaconService.class).setAction(iBeaconServiceInterface.class.getName()),
                beaconConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // While the activity is already running, a later notification arrives here and not through
        // onCreate.
        showNotification(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onBeacon reads this flag to choose between updating the screen only and also sending the
        // broadcast.
        isAppActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isAppActive = false;
    }

    @Override
    protected void onDestroy() {
        // A recreated activity registers its own callback: this one goes with it.
        if (beaconService != null) {
            // Unregisters before unbinding, while the binder can still be reached.
            beaconService.unregisterCallback(beaconCallback);
        }
        // Matches the bindService call that onCreate always makes.
        unbindService(beaconConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // ------------------------------------------------------------------- //
    // Beacons
    // ------------------------------------------------------------------- //

    /** Beacons met since the app started: each gives its stamp once. */
    final Set<Integer> metBeacons = new HashSet<>();

    /**
     * The service calls this on a binder thread; runOnUiThread moves the work to the main thread,
     * where onBeacon touches fragments and the unsynchronized metBeacons set.
     */
    final iBeaconServiceCallback beaconCallback = new iBeaconServiceCallback.Stub() {
        @Override
        public void onBeaconReceived(final String uuid, final String major, final String minor, int rssi, int txPower) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onBeacon(uuid, major, minor);
                }
            });
        }
    };

    /** The beacon service while bound. */
    iBeaconServiceInterface beaconService;

    final ServiceConnection beaconConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // asInterface gives null for a null binder and otherwise wraps it, which is why the
            // null check follows.
            beaconService = iBeaconServiceInterface.Stub.asInterface(binder);
            try {
                // A host that runs no beacon service hands no binder.
                if (beaconService != null) {
                    beaconService.registerCallback(beaconCallback);
                }
            } catch (RemoteException e) {
                Log.d(TAG, "beacon service: " + e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * A beacon of beaconStore gives its stamp; while the app is in the background its message
     * goes out as the broadcast GcmBroadcastReceiver hands to iBeaconIntentService.
     */
    void onBeacon(String uuid, String major, String minor) {
        for (BeaconStore.BeaconEntry beacon : beaconStore.getBeacons()) {
            // A beacon must match before add is tried, so only matching ids are recorded. add
            // returns false for an id already present, so a second sighting of beacon 7 is skipped
            // while the first one gave the stamp.
            if (!beacon.matches(uuid, major, minor) || !metBeacons.add(beacon.getBeaconId())) {
                continue;
            }
            // The stamp key joins "beacon." and the id, for example "beacon.7", next to the stamp
            // id this beacon grants.
            stampData.addStamp("beacon." + beacon.getBeaconId(), beacon.getStamp().getId(), "Beacon");
            Fragment stamp = getSupportFragmentManager().findFragmentByTag("stamp");
            // The stamp screen is redrawn only while it is both flagged visible and found under
            // the "stamp" tag that showPage gave it.
            if (stampVisible && stamp instanceof StampFragment) {
                ((StampFragment) stamp).refresh(false);
            }
            if (!isAppActive) {
                // setPackage keeps the broadcast inside this app; it carries the beacon's message
                // and the UUID that was seen.
                sendBroadcast(new Intent(GcmBroadcastReceiver.class.getName()).setPackage(getPackageName())
                        .putExtra("message", beacon.getMessage()).putExtra("UUID", uuid));
            }
        }
    }

    /** Reads the app's data file into the model classes. */
    void loadData() {
        try {
            // The asset is read whole and decoded as UTF-8. AppConfig and AppInfo load before
            // anything else because installPrefs and postToServer use their instances.
            JSONObject data = new JSONObject(new String(read(getAssets().open("app_data.json")), "UTF-8"));
            AppConfig.load(this);
            AppInfo.load(data.getJSONObject("app_info"));
            appSettings = new AppSettings(data.getJSONObject("settings"));
            userData = new UserData(this, data.getJSONObject("user"));
            themeConfig = new ThemeConfig();
            shopInfo = new SlideData(this, data.getJSONObject("shop_info"));
            orderStepMap = new OrderStepMap(data.getJSONObject("order_steps"));
            stampData = new StampData(this, data.getJSONObject("stamp"));
            // The "stamp" object feeds both StampData and StampState; pointInfo is built from
            // stampData, so it must come after it.
            stampState = new StampState(this, data.getJSONObject("stamp"));
            pointInfo = new PointInfo(stampData);
            cardInfo = new CardInfo(data.getJSONObject("card"));
            beaconStore = new BeaconStore(data.getJSONArray("beacons"));
            apiSettings = new ApiSettings(data.getJSONObject("api"));
            shops = new ShopList(data.getJSONArray("shops"));
            favoriteStore = new FavoriteStore(this);
            rootInfo = new InfoItem(data.getJSONObject("info"));
            // The coupons' server time is this machine's clock at the sync.
            long now = System.currentTimeMillis();
            // The same instant goes to the preferences and to CouponData, so the stored sync time
            // and the coupons' server time agree.
            FavoritePrefs.getInstance(this).setSyncTime(now);
            couponManager = new CouponData(this, data.getJSONArray("coupons"), new Date(now));
            unreadCoupons = new UnreadCoupons(this, data.getJSONArray("unread_coupons"));
            timelineData = new TimelineData(this, data.getJSONArray("timeline"));
            reserveData = new ReserveData(this, data.getJSONArray("reserve"));
            // The remote config is fetched on its own thread and not waited for, so onCreate does
            // not block on the network.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RemoteConfig.getInstance(RootActivityImpl.this).fetch();
                }
            }).start();
        } catch (Exception e) {
            // Any failure, including a missing key (the JSON getters throw JSONException), is
            // rethrown, and the activity stops in onCreate.
            throw new IllegalStateException("app_data.json", e);
        }
    }

    /** Shows the message of a notification intent (type "notification"). */
    void showNotification(Intent intent) {
        if (!"notification".equals(intent.getType()) || intent.getStringExtra("message") == null) {
            return;
        }
        String title = intent.getStringExtra("title");
        String button = intent.getStringExtra("button");
        // The dialog falls back to the app's own title and close label when the intent has no
        // title or button text.
        new AlertDialog.Builder(this)
                .setTitle(title != null ? title : getString(R.string.dialog_notification_title))
                .setMessage(intent.getStringExtra("message"))
                .setPositiveButton(button != null ? button : getString(R.string.dialog_button_close), null)
                .show();
    }

    // ------------------------------------------------------------------- //
    // Routing
    // ------------------------------------------------------------------- //

    @Override
    public void dispatch(String sender, String action, Object extra) {
        Log.d(TAG, sender + ": " + action);
        // A Bundle extra is used and changed in place by the puts below. Any other extra, such as
        // CALLING's phone string, leaves args empty.
        Bundle args = extra instanceof Bundle ? (Bundle) extra : new Bundle();
        switch (action) {
            case "page_back":
                getSupportFragmentManager().popBackStack();
                break;
            case "maintenance":
                new AlertDialog.Builder(this).setMessage(R.string.dialog_maintenance)
                        .setPositiveButton(R.string.dialog_button_close, null).show();
                break;
            case "move_web":
                // Only a null extra gets the homepage URL; a Bundle is passed as it came.
                if (extra == null) {
                    args.putString("MOVE_URL", appSettings.getHomepageUrl());
                }
                Fragment shown = getSupportFragmentManager().findFragmentById(contentFrame.getId());
                // When the web screen is already showing it loads the new arguments itself, and no
                // second web page is stacked.
                if (shown instanceof WebViewFragment) {
                    ((WebViewFragment) shown).readArguments(args);
                } else {
                    pageController.showPage(false, "web", args);
                }
                break;
            case "complete_stamp":
            case "unread_stamp_update":
                // The unread count is set to the full stamp count, not increased.
                stampState.setUnreadCount(stampData.getStampCount());
                break;
            case "CALL_RESERVE":
                dial(shopInfo.getReservePhone());
                break;
            case "CALLING":
                dial(extra instanceof String ? (String) extra : shopInfo.getReservePhone());
                break;
            case "open_map":
                // The query is "LOCATION(SHOP_NAME)" encoded as one value; Uri.encode leaves the
                // parentheses as they are, and a missing key shows up as the text "null".
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(
                        args.getString("LOCATION") + "(" + args.getString("SHOP_NAME") + ")"))));
                break;
            case "open_mail":
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + args.getString("SHOP_MAIL"))));
                break;
            case "FAVORITE_CHANGE":
                final boolean registered = args.getBoolean("FAVORITE_REGIST");
                final int shopId = args.getInt("FAVORITE_ID");
                // The whole bundle is posted as the form; the local favourite changes only after
                // the server answered 200, using the flag and id read before the thread started.
                postToServer("save/favorites", form(args), new ServerAnswer() {
                    @Override
                    public void onAnswer(String answer) {
                        if (answer != null) {
                            favoriteStore.update(registered, shopId);
                        }
                    }
                });
                break;
            case "update_card_number":
            case "update_name":
                // Both name and card number are always sent from userData, whichever of the two
                // changed.
                args.putString("NAME", userData.getName());
                args.putString("CARD_NUMBER", userData.getCardNumber());
                postToServer("save/profile", form(args), null);
                Fragment card = getSupportFragmentManager().findFragmentByTag("member_card_new");
                // Only a card-number change redraws the new member card, and only when its view
                // exists.
                if (card instanceof MemberCardNewFragment && card.getView() != null && action.equals("update_card_number")) {
                    ((MemberCardNewFragment) card).refresh();
                }
                break;
            case "update_gender":
            case "update_age":
            case "update_attr1":
            case "update_attr2":
            case "PUBLISH_UPDATE":
                // The path is built from the action, so "update_gender" posts to
                // "save/update_gender" and "PUBLISH_UPDATE" to "save/PUBLISH_UPDATE".
                postToServer("save/" + action, form(args), null);
                break;
            case "update_birthday":
                args.putString("BIRTHDAY", userData.getBirthday());
                postToServer("save/birthday", form(args), null);
                Fragment setting = getSupportFragmentManager().findFragmentByTag("setting");
                if (setting instanceof SettingFragment) {
                    ((SettingFragment) setting).setBirthdayText(userData.getBirthday());
                }
                break;
            case "setting_img_get":
                // The chosen picture returns through onActivityResult under request 1003.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1003);
                break;
            case "setting_img_regist":
                final Fragment shownSetting = getSupportFragmentManager().findFragmentByTag("setting");
                if (shownSetting instanceof SettingFragment) {
                    // The server's answer is the picture's id as text; it is trimmed and parsed,
                    // so an answer that is not a decimal number throws NumberFormatException on
                    // the main thread.
                    upload(((SettingFragment) shownSetting).getPhotoUri(), new ServerAnswer() {
                        @Override
                        public void onAnswer(String id) {
                            if (id != null) {
                                ((SettingFragment) shownSetting).setIconId(Integer.parseInt(id.trim()));
                            }
                        }
                    });
                }
                break;
            case "COUPON_USE":
                // The screen is taken when the tap happens; isAdded in the callback skips it if
                // the user has left before the answer, and a failed post reports false.
                final Fragment couponScreen = getSupportFragmentManager().findFragmentById(contentFrame.getId());
                postToServer("save/coupon_use", form(args), new ServerAnswer() {
                    @Override
                    public void onAnswer(String answer) {
                        if (couponScreen instanceof CouponDetailFragment && couponScreen.isAdded()) {
                            ((CouponDetailFragment) couponScreen).handleUseResult(answer != null);
                        }
                    }
                });
                break;
            case "scratch_clear":
                couponManager.setScratched(args.getInt("COUPON_ID"));
                break;
            case "update_unread_coupon":
                unreadCoupons.setRead(args.getInt("COUPON_ID"));
                break;
            case "coupon_stamp_end":
                Log.d(TAG, "coupon used mark shown");
                break;
            case "timeline_edit_get":
                // Request 1005 sends the picked image back to the timeline editor in
                // onActivityResult.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1005);
                break;
            case "timeline_save":
                Fragment editor = getSupportFragmentManager().findFragmentById(contentFrame.getId());
                // saveTimeline starts only when acquireBusy() returns false.
                if (editor instanceof TimelineEditFragment && !((TimelineEditFragment) editor).acquireBusy()) {
                    saveTimeline((TimelineEditFragment) editor);
                }
                break;
            case "timeline_edit_remove":
                Fragment removed = getSupportFragmentManager().findFragmentById(contentFrame.getId());
                if (removed instanceof TimelineEditFragment) {
                    // A removal posts the editor's install query to the same save/timeline path,
                    // so it also goes back on success.
                    postTimeline(((TimelineEditFragment) removed).buildInstallQuery());
                }
                break;
            case "reserve_add":
                postToServer("save/reserve", form(args), new ServerAnswer() {
                    @Override
                    public void onAnswer(String answer) {
                        if (answer != null) {
                            // args is applied to the local reservations only after the server took
                            // it, and the screen then goes back.
                            reserveData.apply(args);
                            getSupportFragmentManager().popBackStack();
                        }
                    }
                });
                break;
            case "move_introduce":
                Fragment current = getSupportFragmentManager().findFragmentById(contentFrame.getId());
                // On the share screen, when the introduce screen is in the back stack, the user
                // goes back to it and no second copy is stacked.
                if (current instanceof FacebookShareFragment && getSupportFragmentManager().findFragmentByTag("introduce") != null) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    pageController.showPage(false, "introduce", args);
                }
                break;
            case "move_faq":
                // The same settings table opens with SETTING_ID 0 here and 1 for the how-to.
                args.putInt("SETTING_ID", 0);
                pageController.showPage(false, "setting_table", args);
                break;
            case "move_howto":
                args.putInt("SETTING_ID", 1);
                pageController.showPage(false, "setting_table", args);
                break;
            case "move_guide":
                // GUIDE_ID 1 opens the guide from the menu; the first-launch guide uses 0.
                args.putInt("GUIDE_ID", 1);
                pageController.showPage(false, "guide", args);
                break;
            case "move_home":
                // After the first-launch guide there is nothing to go back to.
                pageController.showPage(guideMode, "home", args);
                break;
            case "move_member_barcode":
                // The card number is typed on the member card screen.
                pageController.showPage(false, "member_card", args);
                break;
            case "move_search_shop":
                args.putString("TYPE_SEARCH", "search_map");
                pageController.showPage(false, "search_shop", args);
                break;
            default:
                // A generic move: "move_stamp" opens page "stamp"; names that createPage does not
                // know are logged and ignored, and actions without the prefix do nothing.
                if (action.startsWith("move_")) {
                    pageController.showPage(false, action.substring(5), args);
                }
        }
    }

    /** Sends the push token to the shop server. */
    public void updateToken(final String token) {
        Bundle values = new Bundle();
        // The token goes out as the form "TOKEN=…"; nobody waits for the answer.
        values.putString("TOKEN", token);
        postToServer("save/token", form(values), null);
    }

    /** What the shop server answered to a post: null when it did not take it. */
    interface ServerAnswer {
        void onAnswer(String answer);
    }

    /** Hands the answer to the caller on the main thread. */
    void answer(final ServerAnswer caller, final String answer) {
        // A null caller drops the answer; otherwise onAnswer runs on the main thread, where it may
        // touch fragments.
        if (caller != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    caller.onAnswer(answer);
                }
            });
        }
    }

    /** Uploads the picture the Uri names; the server answers the id it keeps it under. */
    void upload(Uri picture, ServerAnswer onId) {
        try {
            // If the Uri cannot be opened or read, only a log line follows and onId is never
            // called.
            InputStream in = getContentResolver().openInputStream(picture);
            postToServer("upload", read(in), onId);
        } catch (Exception e) {
            Log.d(TAG, "upload failed: " + e);
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1 at end of stream; 10,000 bytes arrive
        // as 4096 + 4096 + 1808.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The values as a URL-encoded form: key=value&... */
    static byte[] form(Bundle values) {
        StringBuilder form = new StringBuilder();
        // Pairs follow the bundle's key order, which Bundle does not define; values go through
        // String.valueOf, so an int 5 becomes "5" and null becomes "null".
        for (String key : values.keySet()) {
            form.append(form.length() > 0 ? "&" : "").append(BitmapUtil.encode(key)).append('=')
                    .append(BitmapUtil.encode(String.valueOf(values.get(key))));
        }
        // getBytes uses the platform's default charset, which is UTF-8 on Android.
        return form.toString().getBytes();
    }

    /**
     * Posts the body to the shop server off the main thread; onSuccess (if any) gets the answer
     * on the main thread.
     */
    void postToServer(final String path, final byte[] body, final ServerAnswer onSuccess) {
        // Each post gets its own thread; the caller does not block, and posts can finish in any
        // order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The path is appended to the server URL as it stands, so the URL has to end
                    // where a relative path like "save/token" can follow.
                    HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.getInstance().getServerUrl() + path).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                    int status = connection.getResponseCode();
                    // Only status 200 counts as an answer; any other status, like an exception,
                    // reaches the caller as null.
                    final String answer = status == HttpURLConnection.HTTP_OK ? new String(read(connection.getInputStream()), "UTF-8") : null;
                    connection.disconnect();
                    Log.d(TAG, "posted " + path + ": " + status);
                    answer(onSuccess, answer);
                } catch (Exception e) {
                    Log.d(TAG, "post " + path + " failed: " + e);
                    answer(onSuccess, null);
                }
            }
        }).start();
    }

    /** Uploads the post's pictures one by one, then saves the post. */
    void saveTimeline(final TimelineEditFragment editor) {
        // Calls itself after each upload until no picture is pending, so two pictures mean two
        // uploads and then one post; a failed upload (null id) ends the chain without posting.
        if (editor.hasPendingImage()) {
            upload(editor.getPendingUri(), new ServerAnswer() {
                @Override
                public void onAnswer(String id) {
                    if (id != null) {
                        editor.setImageId(Integer.parseInt(id.trim()));
                        saveTimeline(editor);
                    }
                }
            });
            return;
        }
        String query = editor.buildSaveQuery();
        // An empty query posts nothing.
        if (!query.isEmpty()) {
            postTimeline(query);
        }
    }

    /** Sends the post to the shop server, keeps it, and goes back. */
    void postTimeline(final String query) {
        // The post is kept locally and the editor closed only after the server answered 200.
        postToServer("save/timeline", query.getBytes(), new ServerAnswer() {
            @Override
            public void onAnswer(String answer) {
                if (answer != null) {
                    timelineData.save(query);
                    getSupportFragmentManager().popBackStack();
                }
            }
        });
    }

    /** The photo permission was refused for good: the system's settings can give it. */
    public void showPermissionSettingsDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_explain_permission)
                .setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in the system settings, where the
                        // permission can be granted by hand.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                    }
                })
                .setNegativeButton(R.string.dialog_button_no, null)
                .show();
    }

    /** The timeline editor's photo permission requests (0, 1004, 1006) are answered here. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        Fragment shown = getSupportFragmentManager().findFragmentById(contentFrame.getId());
        // Only the first result is checked, and only the timeline editor is told, when it is the
        // current screen.
        if ((requestCode == 0 || requestCode == 1004 || requestCode == 1006) && shown instanceof TimelineEditFragment
                && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            ((TimelineEditFragment) shown).ensurePermissions();
        }
    }

    /** Calls the number, or opens the dialer with it while the call permission is not granted. */
    void dial(String tel) {
        // A null or empty number does nothing. With CALL_PHONE granted the call starts at once;
        // otherwise the dialer opens with the number filled in.
        if (tel != null && !tel.isEmpty()) {
            boolean granted = checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
            startActivity(new Intent(granted ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
        }
    }

    /**
     * Opens the screens by page name; the page names are the move_ actions without their prefix.
     */
    class PageController {

        /** The overlay's page; on the first launch the guide comes first. */
        void showPage(boolean reset, String page) {
            // In guide mode any requested page is replaced by the guide with GUIDE_ID 0.
            if (guideMode) {
                Bundle guide = new Bundle();
                guide.putInt("GUIDE_ID", 0);
                showPage(reset, "guide", guide);
                return;
            }
            // The launch extras go only to the page the intent named; any other page gets an empty
            // bundle.
            showPage(reset, page, page.equals(getIntent().getStringExtra("page")) ? launchArgs : new Bundle());
        }

        void showPage(boolean reset, String page, Bundle args) {
            // A missing COUPON_ID reads as -1; an unknown coupon sends the user to the app's
            // default page instead of an empty detail screen.
            if ((page.equals("coupon_detail") || page.equals("scratch")) && !couponManager.has(args.getInt("COUPON_ID", -1))) {
                Log.d(TAG, "no coupon " + args.getInt("COUPON_ID", -1));
                page = appSettings.getDefaultPage();
            }
            Fragment fragment = createPage(page);
            if (fragment == null) {
                Log.d(TAG, "no screen for page " + page);
                return;
            }
            // An access screen without INFO_ID gets -1; a shop screen without TYPE_SEARCH gets "",
            // so both keys are always present.
            if (fragment instanceof AccessFragment && !args.containsKey("INFO_ID")) {
                args.putInt("INFO_ID", -1);
            }
            if (fragment instanceof ShopFragment) {
                args.putString("TYPE_SEARCH", args.getString("TYPE_SEARCH", ""));
            }
            fragment.setArguments(args);
            FragmentManager manager = getSupportFragmentManager();
            if (reset) {
                // A null name with POP_BACK_STACK_INCLUSIVE empties the whole back stack before
                // the new screen goes in.
                manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            FragmentTransaction transaction = manager.beginTransaction()
                    .replace(contentFrame.getId(), fragment, page);
            // Only a replacement of an existing screen is stacked, so the first screen is never on
            // the back stack and Back cannot leave an empty frame.
            if (!reset && manager.findFragmentById(contentFrame.getId()) != null) {
                transaction.addToBackStack(page);
            }
            // commit is queued and not run at once, so findFragmentById still returns the old
            // screen right after this.
            transaction.commit();
        }

        Fragment createPage(String page) {
            // Several names share one screen class (access, access_shop and branch, for example),
            // and the arguments tell them apart.
            switch (page) {
                case "home":
                    return new TopFragment();
                case "stamp":
                    return new StampFragment();
                case "web":
                    return new WebViewFragment();
                case "access":
                case "access_shop":
                case "branch":
                    return new AccessFragment();
                case "search_shop":
                case "category_shop":
                    return new ShopFragment();
                case "member_card":
                    return new MemberCardFragment();
                case "member_card_new":
                    return new MemberCardNewFragment();
                case "guide":
                    return new GuideFragment();
                case "setting":
                    return new SettingFragment();
                case "coupon_detail":
                case "scratch":
                    return new CouponDetailFragment();
                case "timeline_edit":
                    return new TimelineEditFragment();
                case "reserve":
                    return new ReserveFragment();
                case "introduce":
                    return new IntroduceFragment();
                case "facebook":
                    return new FacebookShareFragment();
                case "setting_table":
                    return new SettingTableFragment();
                default:
                    return null;
            }
        }
    }

    // ------------------------------------------------------------------- //
    // Members the screens call
    // ------------------------------------------------------------------- //

    /** Screen width in px. */
    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The image scale: the screen's width against the 320dp the pictures are drawn for. Bitmaps
     * and text are scaled by it alone.
     */
    public float getScale() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: 1080 px wide at density 3.0 gives 1080 / 960 = 1.125.
        return metrics.widthPixels / (320f * metrics.density);
    }

    /**
     * The layout factor: the display density against xhdpi, the density of the 640-px design.
     * Times getScale() it gives px per design unit.
     */
    public float getDensity() {
        // Example: density 3.0 gives 1.5; times a scale of 1.125 that is 1.6875 px per design
        // unit, and 640 units × 1.6875 = 1080 px, the full width.
        return getResources().getDisplayMetrics().density / 2f;
    }

    public void setLoading(boolean visible) {
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Analytics go to an outside service that is not rebuilt here: they are logged. */
    public void sendScreenName(String name) {
        Log.d(TAG, "screen " + name);
    }

    public void sendAnalyticsEvent(String category, String action, String label) {
        Log.d(TAG, "event " + category + " " + action + " " + label);
    }

    /** Every screen's first step on resume: header and footer shown and enabled as they are by default. */
    public void refreshScreen() {
        navigationBar.setVisibility(View.VISIBLE);
        navigationBar.setLeftButtonMode(0);
        setFooterVisible(true);
        setFooterEnabled(true);
    }

    SharedPreferences installPrefs() {
        // The file name joins the app id and the user key with "_", so it is only valid after
        // loadData.
        return getSharedPreferences(AppConfig.getInstance().getAppId() + "_" + AppInfo.getInstance().getUserKey(), MODE_PRIVATE);
    }

    /** The first-launch guide is done: installing has ended, the footer and its badge come on. */
    public void finishGuide() {
        // Stores the tag that onCreate checks, so later launches without a page start outside
        // guide mode; apply writes in the background.
        installPrefs().edit().putString("INSTALL_TAG", "INSTALL_END").apply();
        setFooterEnabled(true);
        footerFragment.updateBadge();
    }

    /** Taps on the footer's tabs are taken or ignored. */
    public void setFooterEnabled(boolean enabled) {
        ViewGroup tabs = (ViewGroup) footerFragment.getView();
        // Before the footer has a view, getView is null and nothing changes.
        for (int i = 0; tabs != null && i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setEnabled(enabled);
        }
    }

    /** Closes the number dialog the member card shows (tag "Tag"). */
    public void closeModal() {
        Fragment dialog = getSupportFragmentManager().findFragmentByTag("Tag");
        // The instanceof check skips a missing fragment, as well as any fragment with that tag
        // that is not a dialog.
        if (dialog instanceof DialogFragment) {
            ((DialogFragment) dialog).dismiss();
        }
    }

    public void prepareTransition() {
        // Run before a screen change so that no number dialog or loading indicator is left over
        // the next screen.
        closeModal();
        setLoading(false);
    }

    /** Sizes the member card: on a screen wider than 9:16 the card shrinks to fit its height. */
    public void prepareLayout() {
        // Width × 16 against height × 9: 1080×1920 gives exactly 1; 1600×2560 gives 25600/23040 ≈
        // 1.11; a taller 1080×2340 gives about 0.82, which max raises to 1.
        displayRatio = Math.max(1f, getScreenWidth() * 16f / (getScreenHeight() * 9f));
    }

    /** While locked, the loading indicator shows and the footer takes no taps. */
    public void setScreenLock(boolean locked) {
        // The footer is disabled while locked so that no tab switch starts in the middle of a
        // load.
        setLoading(locked);
        setFooterEnabled(!locked);
    }

    public void setMenuOpen(boolean open) {
        menuOpen = open;
    }

    public void setHomeButtonVisible(boolean visible) {
        homeButtonVisible = visible;
    }

    /** List rows are the screen's width. */
    public float getItemWidth() {
        return getScreenWidth();
    }

    public void setDrawerEnabled(boolean enabled) {
        drawerEnabled = enabled;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setHeaderIconChecked(boolean checked) {
        headerIconChecked = checked;
    }

    /** The web page's file chooser answers here (request 1002), the photo pickers too (1003, 1005). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment shown = getSupportFragmentManager().findFragmentById(contentFrame.getId());
        // Both photo pickers are decoded here; decodeStream gives null for data it cannot decode,
        // and that null is passed on as it is.
        if ((requestCode == 1003 || requestCode == 1005) && resultCode == RESULT_OK && data != null) {
            try {
                Bitmap photo = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
                // The photo goes only to the screen that asked for it; if the user has moved to
                // another screen, the result is dropped.
                if (requestCode == 1005 && shown instanceof TimelineEditFragment) {
                    ((TimelineEditFragment) shown).setSlotImage(photo, data.getData());
                } else if (requestCode == 1003 && shown instanceof SettingFragment) {
                    ((SettingFragment) shown).applyNewPhoto(photo, data.getData());
                }
            } catch (FileNotFoundException e) {
                Log.d(TAG, "photo: " + e);
            }
        }
        if (requestCode == 1002 && shown instanceof WebViewFragment) {
            // A cancel or a missing result still reaches the web screen, with a null Uri and a
            // null path.
            Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
            ((WebViewFragment) shown).onUriChosen(uri);
            ((WebViewFragment) shown).onFilesChosen(uri != null ? uri.getPath() : null, uri);
        }
    }

    public void setFooterVisible(boolean visible) {
        // footerFragment is set in onCreate, so these calls need onCreate to have run.
        footerFragment.setFooterVisible(visible);
    }

    public void onFooterVisibilityChanged(boolean visible) {
        Log.d(TAG, "footer visible " + visible);
    }
}
