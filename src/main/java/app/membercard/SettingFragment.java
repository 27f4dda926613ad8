/*
 * Builds the member settings screen inside one FrameLayout: a header image, the profile photo,
 * birthday, name and member number, optional attribute pickers, optional favorites, a notification
 * switch and a menu table, each placed by absolute margins. onCreate reads the feature flags and
 * turns on the activity's loading indicator. onCreateView inflates an empty layout once and starts
 * a thread whose run() waits, then posts buildLayout() to the main thread and clears the
 * indicator. User edits are written into RootActivityImpl.userData and reported as named events
 * through navigation.dispatch. The host feeds results back through setBirthdayText, applyNewPhoto
 * and setIconId, and the avatar arrives in onImageLoaded.
 */
package app.membercard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import base.BaseFragment;
import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;
import image.ImageLoader;
import config.AppConfig;
import model.ShopItem;
import util.BitmapUtil;
import widget.FavoriteFrameView;
import widget.ItemPicker;

/**
 * Serves three callback roles: ImageLoadListener receives the avatar bitmap, Runnable is the body
 * of the delayed build thread, and ActivityCallback receives changes from the card-style favorites
 * frame. Every event it raises passes screenName as the source, so handlers can tell this screen
 * apart from others.
 */
public class SettingFragment extends BaseFragment implements ImageLoader.ImageLoadListener, Runnable, FavoriteFrameView.ActivityCallback {
    /**
     * Host activity, cast once in onCreate. The nested row classes also read it for density, scale
     * and screen size, so they work only after onCreate has run.
     */
    RootActivityImpl rootActivity;
    /**
     * Display metrics used for the dp-to-pixel conversions in the notification section and in
     * SettingItemView.
     */
    private DisplayMetrics metrics;
    /**
     * Kept across onCreateView calls so a recreated view reuses the tree that is already built.
     * Only onDestroy clears it, so only a new fragment instance inflates and builds the layout
     * again.
     */
    RelativeLayout rootView;

    Resources resources;
    /**
     * Fetches the stored avatar. It is created in onCreateView before the build thread starts,
     * because buildLayout calls load on it.
     */
    ImageLoader avatarLoader;

    /**
     * Server id of the profile image, written only by setIconId.
     */
    int iconId;
    /**
     * Uri of the last photo passed to applyNewPhoto. getPhotoUri returns it, and it stays null
     * until a photo is applied.
     */
    Uri photoUri;

    /**
     * Inner photo view inside the icon frame. It is null until buildLayout runs, which is why
     * onImageLoaded checks it before use.
     */
    ImageView profileView;
    /**
     * Public so that code outside the fragment can reach the field. setBirthdayText rewrites it
     * once a birthday has been saved.
     */
    public TextView birthdayView;
    EditText nameField;
    TextView genderView, ageView, attr1View, attr2View;
    /**
     * Each picker is added to the layout but kept invisible. The TextView above it sets the
     * matching picking flag and calls performClick on the picker, so the picker never receives a
     * tap of its own.
     */
    ItemPicker genderPicker, agePicker, attr1Picker, attr2Picker;
    /**
     * Chevron beside the birthday row. It is hidden as soon as a birthday is shown, because the
     * row can no longer be tapped.
     */
    ImageView arrowView;
    private final int unsetCodeA = -1;
    private final int unsetCodeB = -1;

    /**
     * Copied from appSettings in onCreate and read only in buildLayout. A settings change
     * therefore shows only in a new fragment instance.
     */
    boolean showAttributes = false;
    boolean showFavorites = false;
    boolean showExtra = false;

    int pendingCount = 0;
    boolean birthdayEmpty = false;
    String firstText = "";
    String secondText = "";
    String hintText = "";
    /**
     * Gates for the picker listeners. Only a tap on the matching TextView sets a flag true, and
     * the listener clears it on its first call, so a selection report with no tap before it is
     * ignored. A tap also produces at most one update event.
     */
    boolean genderPicking = false;
    boolean agePicking = false;
    boolean attr1Picking = false;
    boolean attr2Picking = false;

    /**
     * Decide which optional rows go into the menu table, in the same way as the flags above.
     */
    boolean showGuide = false;
    boolean showRule = false;
    boolean showPrivacy = false;


    /**
     * Reads every feature flag once, before any view exists. The loading indicator is switched on
     * here and switched off only by the runnable that run() posts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used as the source argument of every navigation.dispatch call in this class.
        this.screenName = "SettingFragment";
        this.rootActivity = (RootActivityImpl) getActivity();
        this.resources = getActivity().getResources();
        this.metrics = getActivity().getResources().getDisplayMetrics();
        // These three flags come from RootActivityImpl.appSettings. Rule and privacy come from
        // AppConfig. The contact flag is read from AppConfig later, while the layout is being
        // built.
        this.showAttributes = RootActivityImpl.appSettings.isAttributeEnabled();
        this.showFavorites = RootActivityImpl.appSettings.isFavoriteEnabled();
        this.showGuide = RootActivityImpl.appSettings.isGuideEnabled();
        this.showRule = AppConfig.getInstance().isRuleEnabled();
        this.showPrivacy = AppConfig.getInstance().isPrivacyEnabled();

        // Chooses the favorites layout: true builds a scrolling list of rows, false builds a
        // FavoriteFrameView.
        this.favoriteListMode = RootActivityImpl.appSettings.isFavoriteListMode();

        // Must stay paired with the setLoading(false) calls in run(). Both of those branches clear
        // it, whether or not the activity is still attached.
        this.rootActivity.setLoading(true);
    }

    /**
     * A fragment can be asked for its view again while the instance is kept, for example after
     * returning from the back stack. Reusing rootView keeps the built controls and their state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup parent;
        if(rootView != null ){
            // A View can have only one parent. The cached view is detached from its old container
            // first, otherwise the framework would throw IllegalStateException when it adds the
            // view again.
            parent = (ViewGroup)rootView.getParent();
            if(parent != null){
                parent.removeView(rootView);
            }
            return rootView;
        }

        // The views are filled in later by run(), so the first rootView returned is still empty.
        rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_setting, null);
        // The screen background is set here in code, behind the header and sections that
        // buildLayout adds.
        rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));

        // The listener must be set before buildLayout calls load, or the decoded avatar would have
        // nowhere to go.
        avatarLoader = new ImageLoader(getActivity());
        avatarLoader.setListener(this);

        // The thread runs this.run(). It starts only on the branch that inflates a new rootView,
        // so buildLayout runs once per inflated view.
        new Thread(this).start();

        return rootView;
    }

    /**
     * Empties and drops the cached tree so no views outlive the fragment, then tells the activity
     * through settingClosed that this screen is gone.
     */
    @Override
    public void onDestroy(){

        if(rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }

        rootActivity.settingClosed = true;

        super.onDestroy();
    }

    /**
     * Runs on every resume, so returning from another screen restores this screen's navigation-bar
     * modes, the screen code 10 and footer tab 4. The activity interprets these numbers.
     */
    @Override
    public void onResume(){
        super.onResume();

        // Guards against a resume without a host, so no activity state is touched.
        if(rootActivity == null){
            return;
        }
        rootActivity.refreshScreen();

        rootActivity.currentScreen = 10;

        // The left button and icon use mode 0 and the right ones mode 2. Each setter is applied
        // only when the bar exists.
        if(rootActivity.navigationBar != null){

            rootActivity.navigationBar.setLeftButtonMode(0);
            rootActivity.navigationBar.setLeftIconMode(0);
            rootActivity.navigationBar.setRightButtonMode(2);
            rootActivity.navigationBar.setRightIconMode(2);
        }

        // Selects tab 4 and shows the footer, again only when the footer fragment exists.
        if(rootActivity.footerFragment != null) {
            rootActivity.footerFragment.selectTab(4);
            rootActivity.setFooterVisible(true);
        }
    }

    /**
     * Runs on the background thread started in onCreateView. It waits 400 ms and then posts the
     * build to the main looper, because views may be created and changed only on the main thread.
     */
    @Override
    public void run() {
        try {
            // If this sleep throws, nothing is posted. The exception is only printed, and the
            // loading indicator set in onCreate stays on.
            Thread.sleep(400);

            // The Handler is bound to the main looper, so the runnable runs on the UI thread
            // whatever thread calls post.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The screen may have been closed while this waited.
                    if (getActivity() == null) {
                        // Clears the indicator even when the screen is gone, so the host is not
                        // left showing it.
                        SettingFragment.this.rootActivity.setLoading(false);
                        return;
                    }
                    // buildLayout is called only from here. It needs rootView, avatarLoader and
                    // rootActivity, which onCreate and onCreateView have already set.
                    SettingFragment.this.buildLayout();

                    // The indicator is cleared only after all views are added, so the user never
                    // sees a half-built screen without it.
                    SettingFragment.this.rootActivity.setLoading(false);

                    // 画面表示の計測
                    SettingFragment.this.rootActivity.sendScreenName(getActivity().getString(R.string.ga_setting));
                }
            });

        }catch(Exception e){
            e.printStackTrace();
        }
    } // run

    AlertDialog loadingDialog = null;

    /**
     * Set from appSettings in onCreate. It selects between the list-mode favorites and
     * FavoriteFrameView in buildLayout.
     */
    boolean favoriteListMode = false;
    /**
     * Holds one FavoriteItemRow per matched favorite, with the most recently added favorite first.
     */
    TableLayout favoriteTable;

    /**
     * In list mode this holds the measured height of the whole favorites list once buildLayout
     * finishes. It stays 0 in frame mode.
     */
    int favoriteHeight = 0;

    /**
     * Adds every control to setting_frame in paint order, so later views are drawn over earlier
     * ones. Vertical positions are design units times currentRadio, or sums of scaled bitmap
     * heights. Each optional section moves the notification section down through baseTopMargin.
     */
    private void buildLayout(){

        // Converts design units to pixels. For example, density 3.0 and scale 0.9 give 2.7, so the
        // section top of 530 units lands at 1431 px.
        float currentRadio = rootActivity.getDensity() * rootActivity.getScale();

        ScrollView srcView = rootView.findViewById(R.id.scrollView1);
        FrameLayout frame =  srcView.findViewById(R.id.setting_frame);

        // The header is decoded so its pixel size can drive the LayoutParams. It is resized only
        // when the scale is not 1, so the view and the bitmap always have the same size.
        Bitmap original = BitmapFactory.decodeResource(resources, R.drawable.setting_header_img);
        if(rootActivity.getScale() != 1.0f)
            original = BitmapUtil.resize(original, original.getWidth()*rootActivity.getScale(), original.getHeight()*rootActivity.getScale());
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(original);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(original.getWidth(), original.getHeight());
        imageView.setLayoutParams(params);
        frame.addView(imageView);


        //region プロフィール画像
        Bitmap benefitsIconOriginal = BitmapFactory.decodeResource(resources, R.drawable.setting_profile_icon);
        // The icon bitmap is decoded only to size the frame below. The frame draws the same
        // drawable as its background.
        if(rootActivity.getScale() != 1.0f)
            benefitsIconOriginal = BitmapUtil.resize(benefitsIconOriginal, benefitsIconOriginal.getWidth()*rootActivity.getScale(), benefitsIconOriginal.getHeight()*rootActivity.getScale());

        FrameLayout framebg;

        // This frame wraps the photo. Its background is the icon drawable, and the photo's 2-unit
        // padding lets the frame edge show around the photo.
        framebg = new FrameLayout(getActivity());

        framebg.setBackgroundResource(R.drawable.setting_profile_icon);
        // A tap on the icon only raises setting_img_get. applyNewPhoto is the method in this class
        // that takes a new bitmap and shows it.
        framebg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                SettingFragment.this.navigation.dispatch(SettingFragment.this.screenName, "setting_img_get", null);
            }
        });

        FrameLayout.LayoutParams paramsbg = new FrameLayout.LayoutParams(benefitsIconOriginal.getWidth(), benefitsIconOriginal.getHeight());
        paramsbg.gravity = Gravity.TOP;
        // The icon sits 320 units below the frame top and 17 units from the left edge, over the
        // lower part of the header.
        paramsbg.topMargin = (int)(320 * currentRadio);
        paramsbg.leftMargin = (int)(17*currentRadio);
        framebg.setLayoutParams(paramsbg);
        frame.addView(framebg);

        profileView = new ImageView(getActivity());

        profileView.setPadding((int)(2 * currentRadio), (int)(2 * currentRadio), (int)(2 * currentRadio), (int)(2 * currentRadio));
        // CENTER_CROP fills the square frame with any image ratio by cropping the overflow.
        profileView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Only a positive stored id is fetched. The id in decimal is both the query text after
        // "id=" and the cache key, and onImageLoaded receives that key.
        if(RootActivityImpl.userData.getImageId()>0){
            String imageUrlStr = String.valueOf(RootActivityImpl.userData.getImageId());
            avatarLoader.load(getActivity(), "id="+imageUrlStr, imageUrlStr);
        }
        // MATCH_PARENT makes the photo take the icon frame's size minus its padding.
        FrameLayout.LayoutParams paramsicon = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        profileView.setLayoutParams(paramsicon);
        framebg.addView(profileView);

        //region setting_birthday_explain
        int fontSizeexplain = (int)(10*rootActivity.getScale());
        //explain
        String birthdayExplainText = resources.getString(R.string.birthday_explain);
        TextView explainView = new TextView(getActivity());
        // The size is truncated to whole sp before it is set. For example, scale 0.85 gives 8.5,
        // which becomes 8.
        explainView.setTextSize(fontSizeexplain);
        // Adds 1.2 px to each line and multiplies the spacing by 1.2, which loosens the multi-line
        // explanation.
        explainView.setLineSpacing(1.2f,1.2f);
        explainView.setTextColor(Color.parseColor("#767573"));
        explainView.setTypeface(null, Typeface.BOLD);
        explainView.setPadding((int)(25*currentRadio), (int)(10*currentRadio), (int)(25*currentRadio), 0);
        explainView.setText(birthdayExplainText);

        // Width is 70% of the screen width, with a 200-unit left margin, so the text sits to the
        // right of the profile icon.
        FrameLayout.LayoutParams parans = new FrameLayout.LayoutParams((int)(rootActivity.getScreenWidth()*0.70), FrameLayout.LayoutParams.WRAP_CONTENT);
        parans.gravity = Gravity.TOP;
        parans.topMargin = (int)(380*currentRadio);
        parans.leftMargin = (int)(200*currentRadio);
        explainView.setLayoutParams(parans);
        frame.addView(explainView);
        //endregion setting_birthday_explain

        int right = (int)(25*currentRadio);

        //region setting_section_shadow
        // セクション外枠
        Bitmap sectionshadow = BitmapFactory.decodeResource(resources, R.drawable.section_1);
        // meacaMode swaps the section frame image. The decoded bitmap and the background resource
        // must be the same image, because the view is sized from the bitmap.
        if(rootActivity.meacaMode) {
            sectionshadow = BitmapFactory.decodeResource(resources, R.drawable.section_1_meaca);
        }
        if( rootActivity.getScale() != 1.0f )
            sectionshadow = BitmapUtil.resize(sectionshadow, sectionshadow.getWidth()*rootActivity.getScale(), sectionshadow.getHeight()*rootActivity.getScale());
        // Height of the first section frame. Every later section starts at top plus this height
        // plus a 55-unit gap.
        int sectionshadowalyout = sectionshadow.getHeight();

        // An ImageView despite its name. The variable is reused later for the attribute frame.
        ImageView textView = new ImageView(getActivity());
        if(rootActivity.meacaMode)
            textView.setBackgroundResource(R.drawable.section_1_meaca);
        else
            textView.setBackgroundResource(R.drawable.section_1);

        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(sectionshadow.getWidth(), sectionshadow.getHeight());

        params1.gravity = Gravity.TOP;
        // Top edge of the first section, 530 units. An empty birthday row uses the same value.
        int top = (int)(530*currentRadio);
        params1.topMargin = top;

        textView.setLayoutParams(params1);
        frame.addView(textView);
        //endregion setting_section_shadow

        Bitmap arrowBitmapOriginal = BitmapFactory.decodeResource(resources, R.drawable.setting_icon_arrow);
        if(rootActivity.getScale() != 1.0f)
            arrowBitmapOriginal = BitmapUtil.resize(arrowBitmapOriginal, arrowBitmapOriginal.getWidth()*rootActivity.getScale(), arrowBitmapOriginal.getHeight()*rootActivity.getScale());

        arrowView = new ImageView(getActivity());
        arrowView.setImageBitmap(arrowBitmapOriginal);
        FrameLayout.LayoutParams arrowparams = new FrameLayout.LayoutParams(arrowBitmapOriginal.getWidth(), arrowBitmapOriginal.getHeight());
        // The chevron aligns with the birthday row, 560 units down and 40 units from the right.
        arrowparams.topMargin = (int)(560*currentRadio);
        arrowparams.rightMargin = (int)(40*currentRadio);
        arrowparams.gravity = Gravity.RIGHT;
        arrowView.setLayoutParams(arrowparams);
        frame.addView(arrowView);

        //region setting_birthday_hint--birthday
        String hint = resources.getString(R.string.birthday_hint);
        birthdayView = new TextView(getActivity());
        birthdayView.setLines(1);
        birthdayView.setMaxLines(1);
        birthdayView.setHint(hint);
        // setBackground exists only from API 16. Older devices need the deprecated
        // setBackgroundDrawable to remove the default background.
        final int SDK_INT = Build.VERSION.SDK_INT;
        if(SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            birthdayView.setBackgroundDrawable(null);

        }else{
            birthdayView.setBackground(null);
        }
        // Sets the hint size in sp, truncated to an int. The branches below may replace it.
        birthdayView.setTextSize((int)(12*rootActivity.getScale()));
        birthdayView.setGravity(Gravity.RIGHT);
        // The second call replaces the first, so the text is right-aligned and centred vertically.
        birthdayView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // A non-empty stored birthday is shown locked: bold, 35 dp, disabled, with the chevron
        // hidden. The top margin here is 82.5% of the screen width rather than design units, so a
        // 1080 px wide screen gives 891 px.
        if(RootActivityImpl.userData.getBirthday() != null && !RootActivityImpl.userData.getBirthday().equals("")){
            birthdayView.setText(RootActivityImpl.userData.getBirthday());
            birthdayView.setTextColor(Color.BLACK);
            birthdayView.setTypeface(null, Typeface.BOLD);
            birthdayView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35.0f);
            birthdayView.setEnabled(false);
            arrowView.setVisibility(View.INVISIBLE);
            BitmapUtil.dpToPx(getActivity(), 320);
            FrameLayout.LayoutParams params6 = new FrameLayout.LayoutParams((int) (400 * currentRadio), (int) (90 * currentRadio));
            params6.gravity = Gravity.RIGHT;
            params6.topMargin = (int) (rootActivity.getScreenWidth() * 0.825);
            params6.rightMargin = (int) (45 * currentRadio);
            birthdayView.setLayoutParams(params6);
        }else{
            // With no birthday, the row stays tappable and opens the birthday dialog.
            // setBirthdayText is the method here that switches the row to the locked look
            // afterwards.
            birthdayEmpty = true;

            FrameLayout.LayoutParams params6 = new FrameLayout.LayoutParams((int) (400 * currentRadio), (int) (90 * currentRadio));
            params6.gravity = Gravity.RIGHT;
            params6.topMargin = top;
            params6.rightMargin = (int) (75 * currentRadio);
            birthdayView.setLayoutParams(params6);
            birthdayView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The transaction comes from the host activity's fragment manager, so the
                    // dialog is shown over the whole activity.
                    FragmentTransaction fragmentTransaction = SettingFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                    BirthdayDialogFragment dialog = BirthdayDialogFragment.newInstance();
                    dialog.show(fragmentTransaction, "Tag");

                }
            });
        }
        frame.addView(birthdayView);
        //endregion setting_birthday_hint--birthday

        //region setting_name_hint--nameField
        hint = resources.getString(R.string.username_not_selected);
        // Editable display name, right-aligned in the same 400-by-90-unit box as the birthday row.
        nameField = new EditText(getActivity());
        if(SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            nameField.setBackgroundDrawable(null);

        }else{
            nameField.setBackground(null);
        }
        // TYPE_CLASS_TEXT without a multi-line flag keeps the field to one line, so Enter reaches
        // the key listener below instead of adding a line break.
        nameField.setInputType(InputType.TYPE_CLASS_TEXT);
        nameField.setTextSize((int)(16*rootActivity.getScale()));
        nameField.setHint(hint);
        nameField.setGravity(Gravity.RIGHT);
        nameField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        nameField.setLines(1);
        // A stored name is filled in only when it is non-empty. Otherwise the hint is shown.
        if(RootActivityImpl.userData.getName() != null && !RootActivityImpl.userData.getName().equals("")){
            nameField.setText(RootActivityImpl.userData.getName());
        }
        FrameLayout.LayoutParams parans6 = new FrameLayout.LayoutParams((int)(400*currentRadio), (int)(90*currentRadio));
        parans6.gravity = Gravity.RIGHT;
        parans6.topMargin = (int)(645*currentRadio);
        parans6.rightMargin = right;
        nameField.setLayoutParams(parans6);
        // The name is saved only when Enter is pressed. Editing and then leaving the field another
        // way changes the text on screen but not userData.
        nameField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keCode, KeyEvent ke) {
                // Enter arrives as a down event and an up event. Acting only on ACTION_DOWN sends
                // one update per press.
                if (ke.getAction() == KeyEvent.ACTION_DOWN && keCode == KeyEvent.KEYCODE_ENTER) {

                    // キーボードを隠す
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) SettingFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is closed through the window token of the field that received
                    // the key.
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    SpannableStringBuilder editable = (SpannableStringBuilder)SettingFragment.this.nameField.getText();
                    String strName = editable.toString();
                    // The submitted text is read once. This same string is written back to the
                    // field, stored in userData and sent as NAME.
                    String downloadName = SettingFragment.this.nameField.getText().toString();

                    SettingFragment.this.nameField.setText(downloadName);

                    // The local model is updated first, then update_name is dispatched with the
                    // new value under the key NAME.
                    RootActivityImpl.userData.setName(downloadName);

                    Bundle params = new Bundle();
                    params.putString("NAME", downloadName);

                    SettingFragment.this.navigation.dispatch(SettingFragment.this.screenName, "update_name", params);

                    return true;
                }
                return false;
            }
        });
        frame.addView(nameField);
        //endregion setting_name_hint--nameField


        TextView pointView = new TextView(getActivity());
        // Shows the member number in a custom font, right-aligned at 735 units down.
        pointView.setInputType(InputType.TYPE_CLASS_TEXT);
        // The font is loaded from assets each time the layout is built. A missing asset file makes
        // createFromAsset throw.
        final Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
        pointView.setTypeface(typeFace);
        pointView.setTextSize(36*rootActivity.getScale());

        pointView.setTextColor(Color.BLACK);
        pointView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // %1$07d pads with zeros to seven digits, so 1234 becomes 0001234. A longer number prints
        // in full. The value must be an integral type, or the formatter throws.
        String str = String.format("%1$07d", RootActivityImpl.userData.getMemberNumber());
        pointView.setText(str);
        FrameLayout.LayoutParams parans7 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        parans7.gravity = Gravity.TOP| Gravity.RIGHT;
        parans7.topMargin = (int)(735*currentRadio);
        parans7.rightMargin = right;
        pointView.setLayoutParams(parans7);
        frame.addView(pointView);

        // 属性欄が無い場合は矢印画像の幅をお気に入り枠に使う
        Bitmap filedOriginal = arrowBitmapOriginal;
        // Extra height added by the optional attribute and favorites sections. The notification
        // section is placed after it.
        int baseTopMargin;
        // Without attributes, baseTopMargin is 0 and filedOriginal stays the arrow bitmap.
        if(showAttributes){

            //region attribute_shadow
            filedOriginal = BitmapFactory.decodeResource(resources, R.drawable.attribute);

            // Shown as the hint of all four attribute value views while no value is chosen.
            String attributeTitle = resources.getString(R.string.attribute_setting_selected);
            if(rootActivity.getScale()  != 1f)
                filedOriginal = BitmapUtil.resize(filedOriginal, filedOriginal.getWidth()*rootActivity.getScale(), filedOriginal.getHeight()*rootActivity.getScale());
            textView = new ImageView(getActivity());
            textView.setBackgroundResource(R.drawable.attribute);
            FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(filedOriginal.getWidth(), filedOriginal.getHeight());
            params3.gravity = Gravity.TOP;
            // Places the attribute frame below the first section, with the same 55-unit gap used
            // between every section.
            params3.topMargin = top + sectionshadowalyout + (int) (55*currentRadio);
            textView.setLayoutParams(params3);
            frame.addView(textView);

            //region attribute_dropdown
            //region gender
            String attrTitle = resources.getString(R.string.dialog_attribute_title);
            // The picker shows genderList. The listener below indexes that same list by position,
            // so both must be the same list.
            genderPicker = BitmapUtil.createPicker(getActivity(), RootActivityImpl.appSettings.genderList);
            genderPicker.set_title(attrTitle);
            genderPicker.set_cancelable(true);
            // A tap sets genderPicking, so the first report after it updates the view, stores the
            // value in userData and dispatches update_gender with GENDER.
            AdapterView.OnItemSelectedListener genderListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    if (!SettingFragment.this.genderPicking) return;
                    SettingFragment.this.genderPicking = false;

                    String selectedValue = RootActivityImpl.appSettings.genderList.get(position);
                    SettingFragment.this.genderView.setText(selectedValue);
                    RootActivityImpl.userData.setGender(selectedValue);

                    Bundle params = new Bundle();
                    params.putString("GENDER", selectedValue);

                    SettingFragment.this.navigation.dispatch(SettingFragment.this.screenName, "update_gender", params);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            };
            // The same listener is registered through both setters, so either kind of selection
            // report goes through the same picking-flag check.
            genderPicker.setOnItemSelectedListener(genderListener);
            genderPicker.setOnItemSelectedEvenIfUnchangedListener(genderListener);

            genderView = new TextView(getActivity());
            genderView.setTextSize((int)(16*rootActivity.getScale()));
            genderView.setTextColor(Color.BLACK) ;
            genderView.setHint(attributeTitle);
            genderView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            genderView.setPadding(20, 0, 0, 0);
            String genderStr = RootActivityImpl.userData.getGender();
            // The stored value is shown only when it is non-empty and contains none of the three
            // listed markers. Matching uses contains, so any value that includes a marker is
            // treated as unset and the hint shows.
            if (genderStr != null && !genderStr.equals("") && !genderStr.contains("UnSelected")
                    && !genderStr.contains("ไม่ระบุ") && !genderStr.contains("未選択"))
                genderView.setText(genderStr);
            // Sets the flag first, then clicks the invisible picker, so the report that follows is
            // accepted.
            genderView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SettingFragment.this.genderPicking = true;
                    SettingFragment.this.genderPicker.performClick();
                }
            });

            // Each value box is 54.7% of the screen width and 22% of the frame height. The rows
            // start at 10.4%, 32.7%, 55.24% and 76.72% of the frame height, so a 600 px frame puts
            // them 62, 196, 331 and 460 px below its top.
            FrameLayout.LayoutParams paramsgv = new FrameLayout.LayoutParams((int)(rootActivity.getScreenWidth()*0.547), (int) (filedOriginal.getHeight() * 0.22));
            paramsgv.gravity = Gravity.RIGHT;
            paramsgv.rightMargin = right;
            paramsgv.topMargin = params3.topMargin + (int) (filedOriginal.getHeight() * 0.104 );
            // INVISIBLE keeps the picker in the layout without drawing it. It stays in the frame
            // so that performClick from the text view can reach it.
            genderPicker.setVisibility(View.INVISIBLE);
            frame.addView(genderPicker);
            genderView.setLayoutParams(paramsgv);
            frame.addView(genderView);

            //endregion gender

            //region age
            agePicker = BitmapUtil.createPicker(getActivity(), RootActivityImpl.appSettings.ageList);
            // All four pickers share one dialog title string and can be cancelled.
            agePicker.set_title(attrTitle);
            agePicker.set_cancelable(true);
            AdapterView.OnItemSelectedListener ageListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    if (!SettingFragment.this.agePicking) return;
                    SettingFragment.this.agePicking = false;

                    // Same pattern as gender: the position indexes ageList, and the value is sent
                    // as AGE with update_age.
                    String selectedValue = RootActivityImpl.appSettings.ageList.get(position);
                    SettingFragment.this.ageView.setText(selectedValue);
                    RootActivityImpl.userData.setAge(selectedValue);

                    Bundle params = new Bundle();
                    params.putString("AGE", selectedValue);

                    SettingFragment.this.navigation.dispatch(SettingFragment.this.screenName, "update_age", params);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            };
            agePicker.setOnItemSelectedListener(ageListener);
            agePicker.setOnItemSelectedEvenIfUnchangedListener(ageListener);

            ageView = new TextView(getActivity());
            ageView.setTextColor(Color.BLACK) ;
            ageView.setTextSize((int)(16*rootActivity.getScale()));
            ageView.setHint(attributeTitle);
            ageView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            ageView.setPadding(20, 0, 0, 0);
            // The same empty-and-marker rule as gender decides whether the stored age or the hint
            // is shown.
            String ageStr = RootActivityImpl.userData.getAge();
            if(ageStr != null && !ageStr.equals("") && !ageStr.contains("UnSelected")
                    && !ageStr.contains("ไม่ระบุ") && !ageStr.contains("未選択"))
                ageView.setText(ageStr);
            ageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SettingFragment.this.agePicking = true;
                    SettingFragment.this.agePicker.performClick();
                }
            });

            // The second row, 32.7% of the frame height below its top.
            FrameLayout.LayoutParams paramsav = new FrameLayout.LayoutParams((int)(rootActivity.getScreenWidth()*0.547), (int) (filedOriginal.getHeight() * 0.22));
            paramsav.gravity = Gravity.RIGHT;
            paramsav.rightMargin = right;
            paramsav.topMargin = params3.topMargin + (int) (filedOriginal.getHeight() * 0.327 );
            agePicker.setVisibility(View.INVISIBLE);
            frame.addView(agePicker);
            ageView.setLayoutParams(paramsav);
            frame.addView(ageView);
            //endregion age

            //region attr1
            TextView attrView = new TextView(getActivity());
            // Gray left-side caption for the first custom attribute. Its title comes from
            // appSettings.
            attrView.setTextColor(Color.rgb(187,187,187));
            attrView.setTypeface(null, Typeface.BOLD);
            attrView.setTextSize((int)(14*rootActivity.getScale()));
            attrView.setGravity(Gravity.CENTER_VERTICAL);
            attrView.setLines(1);
            attrView.setText(RootActivityImpl.appSettings.getAttribute1Title());
            FrameLayout.LayoutParams paramsattr = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.500), (int) (filedOriginal.getHeight() * 0.22));
            paramsattr.gravity = Gravity.LEFT;
            // The caption starts 3.9% of the screen width from the left edge, on the same row as
            // its value view.
            paramsattr.leftMargin = (int) (rootActivity.getScreenWidth() * 0.039);
            paramsattr.topMargin = params3.topMargin + (int) (filedOriginal.getHeight() * 0.5524);
            attrView.setLayoutParams(paramsattr);
            frame.addView(attrView);

            // A null attribute list is replaced by an empty list, so createPicker never receives
            // null.
            if(RootActivityImpl.appSettings.getAttribute1List() !=null)
                attr1Picker = BitmapUtil.createPicker(getActivity(), RootActivityImpl.appSettings.getAttribute1List());
            else
                attr1Picker = BitmapUtil.createPicker(getActivity(), new ArrayList<String>());
            attr1Picker.set_title(attrTitle);
            attr1Picker.set_cancelable(true);
            AdapterView.OnItemSelectedListener attr1Listener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    if (!SettingFragment.this.attr1Picking) return;
                    SettingFragment.this.attr1Picking = false;

                    // The position indexes getAttribute1List() at the time of selection. Its value
                    // goes to userData and is sent as ATTR1 with update_attr1.
                    String selectedValue = RootActivityImpl.appSettings.getAttribute1List().get(position);
                    SettingFragment.this.attr1View.setText(selectedValue);
                    RootActivityImpl.userData.setAttribute1(selectedValue);

                    Bundle params = new Bundle();
                    params.putString("ATTR1", selectedValue);

                    SettingFragment.this.navigation.dispatch(SettingFragment.this.screenName, "update_attr1", params);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            };
            attr1Picker.setOnItemSelectedListener(attr1Listener);
            attr1Picker.setOnItemSelectedEvenIfUnchangedListener(attr1Listener);

            attr1View = new TextView(getActivity());
            attr1View.setTextColor(Color.BLACK) ;
            attr1View.setTextSize((int)(16*rootActivity.getScale()));
            attr1View.setHint(attributeTitle);
            attr1View.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            attr1View.setPadding(20, 0, 0, 0);
            String attr1Str = RootActivityImpl.userData.getAttribute1();
            // Uses the same test as gender and age to choose between the stored value and the
            // hint.
            if(attr1Str != null && !attr1Str.equals("") && !attr1Str.contains("UnSelected")
                    && !attr1Str.contains("ไม่ระบุ") && !attr1Str.contains("未選択"))
                attr1View.setText(attr1Str);
            attr1View.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SettingFragment.this.attr1Picking = true;
                    SettingFragment.this.attr1Picker.performClick();
                }
            });

            FrameLayout.LayoutParams paramsattr1v = new FrameLayout.LayoutParams((int)(rootActivity.getScreenWidth()*0.547), (int) (filedOriginal.getHeight() * 0.22));
            paramsattr1v.gravity = Gravity.RIGHT;
            paramsattr1v.rightMargin = right;
            // The caption and the value view share this top offset, 55.24% of the frame height.
            paramsattr1v.topMargin = params3.topMargin + (int) (filedOriginal.getHeight() * 0.5524);
            attr1Picker.setVisibility(View.INVISIBLE);
            frame.addView(attr1Picker);
            attr1View.setLayoutParams(paramsattr1v);
            frame.addView(attr1View);
            //endregion attr1

            //region attr2
            TextView attr2Title = new TextView(getActivity());
            // Caption for the second custom attribute, on the fourth row of the frame.
            attr2Title.setTextColor(Color.rgb(187,187,187));
            attr2Title.setTypeface(null, Typeface.BOLD);
            attr2Title.setTextSize((int)(14*rootActivity.getScale()));
            attr2Title.setGravity(Gravity.CENTER_VERTICAL);
            attr2Title.setLines(1);
            attr2Title.setText(RootActivityImpl.appSettings.getAttribute2Title());

            FrameLayout.LayoutParams paramsattr2title = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.500), (int) (filedOriginal.getHeight() * 0.22));
            paramsattr2title.gravity = Gravity.LEFT;
            paramsattr2title.leftMargin = (int) (rootActivity.getScreenWidth() * 0.039);
            paramsattr2title.topMargin = params3.topMargin + (int) (filedOriginal.getHeight() * 0.7672);
            attr2Title.setLayoutParams(paramsattr2title);
            frame.addView(attr2Title);

            // As for attribute 1, a null list gives an empty picker rather than a null argument.
            if(RootActivityImpl.appSettings.getAttribute2List() !=null)
                attr2Picker = BitmapUtil.createPicker(getActivity(), RootActivityImpl.appSettings.getAttribute2List());
            else
                attr2Picker = BitmapUtil.createPicker(getActivity(), new ArrayList<String>());
            attr2Picker.set_title(attrTitle);
            attr2Picker.set_cancelable(true);

            AdapterView.OnItemSelectedListener attr2Listener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    if (!SettingFragment.this.attr2Picking) return;
                    SettingFragment.this.attr2Picking = false;

                    // The position indexes getAttribute2List(). The value is sent as ATTR2 with
                    // update_attr2.
                    String selectedValue = RootActivityImpl.appSettings.getAttribute2List().get(position);
                    SettingFragment.this.attr2View.setText(selectedValue);
                    RootActivityImpl.userData.setAttribute2(selectedValue);

                    Bundle params = new Bundle();
                    params.putString("ATTR2", selectedValue);

                    SettingFragment.this.navigation.dispatch(SettingFragment.this.screenName, "update_attr2", params);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            };
            attr2Picker.setOnItemSelectedListener(attr2Listener);
            attr2Picker.setOnItemSelectedEvenIfUnchangedListener(attr2Listener);

            attr2View = new TextView(getActivity());
            attr2View.setTextSize((int)(16*rootActivity.getScale()));
            attr2View.setTextColor(Color.BLACK) ;
            attr2View.setHint(attributeTitle);
            attr2View.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            attr2View.setPadding(20, 0, 0, 0);
            String attr2Str = RootActivityImpl.userData.getAttribute2();
            // Uses the same visibility test as the other three attributes.
            if(attr2Str != null && !attr2Str.equals("") && !attr2Str.contains("UnSelected")
                    && !attr2Str.contains("ไม่ระบุ") && !attr2Str.contains("未選択"))
                attr2View.setText(attr2Str);
            attr2View.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SettingFragment.this.attr2Picking = true;
                    SettingFragment.this.attr2Picker.performClick();
                }
            });

            FrameLayout.LayoutParams paramsattr2 = new FrameLayout.LayoutParams((int)(rootActivity.getScreenWidth()*0.547), (int) (filedOriginal.getHeight() * 0.22));
            paramsattr2.gravity = Gravity.RIGHT;
            paramsattr2.rightMargin = right;
            // The fourth row, 76.72% of the frame height below its top, level with its caption.
            paramsattr2.topMargin = params3.topMargin + (int) (filedOriginal.getHeight() * 0.7672);
            attr2Picker.setVisibility(View.INVISIBLE);
            frame.addView(attr2Picker);
            attr2View.setLayoutParams(paramsattr2);
            frame.addView(attr2View);
            //endregion attr2

            //endregion attribute_dropdown
            baseTopMargin = filedOriginal.getHeight()+ (int)(55*currentRadio);
        }else{
            // No attribute block, so favorites or notifications start straight after the first
            // section.
            baseTopMargin = 0;
        }

        // favHeight collects the favorites block height plus its trailing gap, then moves
        // everything after it down.
        if(showFavorites){
            int favHeight = 0;
            // In list mode the rows are wrap_content. favoriteHeight is built from bitmap heights
            // and 15-unit gaps, then replaced by the list's measured height, and the notification
            // section is positioned from it.
            if(favoriteListMode){
                // A vertical column of title image, category button, favorites table and footer
                // image, positioned as one block.
                LinearLayout listLayout = new LinearLayout(getActivity());
                listLayout.setOrientation(LinearLayout.VERTICAL);

                FrameLayout.LayoutParams paramsListLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                paramsListLayout.gravity = Gravity.TOP;
                // Starts after the first section, its gap and any attribute block.
                paramsListLayout.topMargin = top + sectionshadowalyout + (int) (55*currentRadio) + baseTopMargin;
                listLayout.setLayoutParams(paramsListLayout);

                // お気に入りラベル
                ImageView favimageTextView = new ImageView(getActivity());
                Bitmap fTitleBitmap = BitmapFactory.decodeResource(resources, R.drawable.install_attribute_favtitle);
                // scaleBitmap resizes only when the scale is not 1, as the inline resizes
                // elsewhere in this method do.
                fTitleBitmap = scaleBitmap(fTitleBitmap);
                favimageTextView.setImageBitmap(fTitleBitmap);
                favoriteHeight = fTitleBitmap.getHeight();

                LinearLayout.LayoutParams paramsimagefav = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                paramsimagefav.gravity = Gravity.START;
                paramsimagefav.topMargin = (int) (15 * currentRadio);
                favimageTextView.setLayoutParams(paramsimagefav);
                listLayout.addView(favimageTextView);

                // カテゴリ設定ボタン
                ImageView categoryImage = new ImageView( getActivity());
                Bitmap categoryBG = BitmapFactory.decodeResource(resources, R.drawable.multi_setting);
                categoryBG = scaleBitmap(categoryBG);
                // Adds the category button height and a 15-unit gap to the running estimate.
                favoriteHeight += categoryBG.getHeight() + (int) (15 * currentRadio);
                categoryImage.setImageBitmap(categoryBG);

                LinearLayout.LayoutParams paramscateImage = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The variable right, 25 units, serves here as a top margin.
                paramscateImage.topMargin = right;
                categoryImage.setLayoutParams(paramscateImage);
                listLayout.addView(categoryImage);
                // Opens the category screen. memberToShop false is passed so the handler can tell
                // which screen the request came from.
                categoryImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle params = new Bundle();
                        params.putBoolean("memberToShop", false);
                        SettingFragment.this.navigation.dispatch(SettingFragment.this.screenName, "move_category", params);
                    }
                });

                // The current shop list. Favorites are matched against it by id.
                ArrayList<ShopItem> newShopsArray = RootActivityImpl.shops.getItems();
                this.favoriteTable = new TableLayout(getActivity());
                int favCount = 0;
                // With no ids, or a null list, the table stays empty and favCount remains 0.
                if(RootActivityImpl.favoriteStore.getFavoriteIds()!=null && RootActivityImpl.favoriteStore.getFavoriteIds().size()!=0){

                    int max = RootActivityImpl.favoriteStore.getFavoriteIds().size();
                    // favCount counts stored ids, not rows added. The estimate it feeds is
                    // replaced by the measured height anyway.
                    favCount = max;

                    // 最新のお気に入り順で表示する
                    for( int i = max-1; i >= 0 ; --i ){
                        // Looks up each favorite by a linear search of the shops, so the work
                        // grows with favorites times shops. An id with no shop adds no row, and a
                        // shop that matches twice adds two rows.
                        for (int index = 0; index < newShopsArray.size(); index++) {
                            if (newShopsArray.get(index).getId() == RootActivityImpl.favoriteStore.getFavoriteIds().get(i)) {
                                FavoriteItemRow row = new FavoriteItemRow(getActivity());
                                // The row takes the shop's index and reads its name from
                                // RootActivityImpl.shops itself.
                                TableRow favrow = row.createFavoriteRow(index);
                                // Both arguments are MATCH_PARENT, and createFillParams returns
                                // params that fill in both dimensions.
                                this.favoriteTable.addView(favrow, createFillParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                            }
                        }
                    }
                }

                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params2.gravity = Gravity.TOP;
                this.favoriteTable.setLayoutParams(params2);
                listLayout.addView(favoriteTable);
                // Adds one category-button height per stored id to the estimate.
                favoriteHeight += (categoryBG.getHeight()*favCount);

                //For the end of favorite list
                ImageView favimageText = new ImageView(getActivity());
                Bitmap fBottomBitmap = BitmapFactory.decodeResource(resources, R.drawable.setting_attribute_favtxt);
                fBottomBitmap = scaleBitmap(fBottomBitmap);
                favimageText.setImageBitmap(fBottomBitmap);

                LinearLayout.LayoutParams paramsimageText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                paramsimageText.topMargin = (int) (15 * currentRadio);
                favimageText.setLayoutParams(paramsimageText);
                listLayout.addView(favimageText);

                // The column is added to the frame before it is measured. The measure below does
                // not depend on the parent.
                frame.addView(listLayout);
                // The rows are wrap_content: the list's own measure gives its height.
                listLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                // The measured height replaces the estimate built above and is the value that
                // positions the notification section.
                favoriteHeight = listLayout.getMeasuredHeight();
                // Adds the standard 55-unit gap after the block.
                favHeight = favoriteHeight + (int) (55*currentRadio);
            }else{
                // Card-style alternative. setup receives the activity, and this fragment is
                // registered so onFavoriteChanged relays the view's changes.
                FavoriteFrameView favFrameView = new FavoriteFrameView(getActivity());
                favFrameView.setup(this.rootActivity);
                favFrameView.setOnFavoriteChangeFrameCallbackListener(this);

                // Width is that of the attribute frame, or of the arrow bitmap when attributes are
                // off. Height is the view's frameHeight, read right after setup.
                FrameLayout.LayoutParams paramsFrame = new FrameLayout.LayoutParams(filedOriginal.getWidth(), favFrameView.frameHeight);
                paramsFrame.gravity = Gravity.TOP;
                paramsFrame.topMargin = top + sectionshadowalyout + (int) (55*currentRadio) + baseTopMargin;
                favFrameView.setLayoutParams(paramsFrame);
                frame.addView(favFrameView);
                favHeight += (favFrameView.frameHeight+ (int)(55*currentRadio));
            }
            // Adds the favorites block to the offset used by the notification section.
            baseTopMargin += favHeight;
        }

        // お知らせ通知
        LinearLayout notificationLayout = this.buildNotificationSection();
        // The notification container is full width with wrap_content height, placed after every
        // enabled section.
        FrameLayout.LayoutParams paramsNotification = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsNotification.gravity = Gravity.TOP;
        // Uses the same offset formula as the favorites block, with baseTopMargin now covering
        // attributes and favorites.
        paramsNotification.topMargin = top + sectionshadowalyout + (int) (55*currentRadio) + baseTopMargin;
        notificationLayout.setLayoutParams(paramsNotification);

        // テーブルレイアウト
        TableLayout tableLayout = new TableLayout(getActivity());

        // The rows are added in display order: FAQ, how-to, then guide, rule, privacy and contact
        // when enabled, and license last. The type codes differ from this order, so license is
        // code 3 but always the bottom row.
        MenuRow tableFaq = new MenuRow(getActivity());
        TableRow tableRowFaq = tableFaq.createMenuRow(0);
        tableLayout.addView(tableRowFaq);

        MenuRow tableHowto = new MenuRow(getActivity());
        TableRow tableRowHowto = tableHowto.createMenuRow(1);
        tableLayout.addView(tableRowHowto);

        // Code 2, the guide row, appears only when appSettings enabled it in onCreate.
        if(showGuide){
            MenuRow tableGuide= new MenuRow(getActivity());
            TableRow tableRowGuide= tableGuide.createMenuRow(2);
            tableLayout.addView(tableRowGuide);
        }

        if(this.showRule ){
            MenuRow menuRule= new MenuRow(getActivity());
            TableRow menuRowRule= menuRule.createMenuRow(4);
            tableLayout.addView(menuRowRule);
        }

        if(this.showPrivacy ){
            MenuRow menuPrivacy= new MenuRow(getActivity());
            TableRow menuRowPrivacy= menuPrivacy.createMenuRow(5);
            tableLayout.addView(menuRowPrivacy);
        }

        // Unlike the other flags, the contact flag is read from AppConfig at build time.
        if(AppConfig.getInstance().isContactEnabled()){
            MenuRow tableContact = new MenuRow(getActivity());
            TableRow tableRowContact = tableContact.createMenuRow(6);
            tableLayout.addView(tableRowContact);
        }

        MenuRow tableLicense = new MenuRow(getActivity());
        TableRow tablerowLicense = tableLicense.createMenuRow(3);
        // Code 3 gives the bottom-cell background, which closes the table's rounded border.
        tableLayout.addView(tablerowLicense);

        // A 30 dp gap, used as the table's top margin despite the variable's name.
        int leftPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        params2.topMargin = leftPadding;
        // 150 units of bottom margin leave room under the last row at the end of the scroll.
        params2.bottomMargin = (int)(150*currentRadio);
        tableLayout.setLayoutParams(params2);
        // The table goes inside the notification container, so the one top margin computed above
        // places both.
        notificationLayout.addView(tableLayout);

        frame.addView(notificationLayout);

    } // buildLayout

    /**
     * Returns the input bitmap unchanged when the scale is 1. Otherwise it returns a copy resized
     * by the scale in both dimensions.
     */
    private Bitmap scaleBitmap(Bitmap original){
        if(rootActivity.getScale() != 1.0f) {
            float width = (float) original.getWidth();
            float height = (float) original.getHeight();
            original = BitmapUtil.resize(original, width * rootActivity.getScale(), height * rootActivity.getScale());
        }
        return original;
    }


    /**
     * The bitmap is resized on the calling thread, and the view update is posted to the main
     * looper. This works whichever thread the loader calls back on.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String cacheKey) {

        // A cache key of maintenance makes the screen send a maintenance event instead of showing
        // an image.
        if (cacheKey.equals("maintenance")) {

            this.navigation.dispatch(screenName, "maintenance", null);
        } else {

            float outputWidth = (float) bitmap.getWidth();
            float outputHeight = (float) bitmap.getHeight();
            // Resized by the scale even when it is 1. For example, a 200 by 200 image at scale 0.9
            // becomes 180 by 180.
            final Bitmap bitmap2 = BitmapUtil.resize(bitmap, outputWidth * rootActivity.getScale(), outputHeight * rootActivity.getScale());
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The view may not exist yet if the image arrives early, so the update is
                    // skipped in that case.
                    if (SettingFragment.this.profileView != null) {
                        SettingFragment.this.profileView.setImageBitmap(bitmap2);
                    }
                }
            });
        }
    }

    /**
     * 登録された生年月日を表示し、入力できない状態にする
     * @param birthString 表示する生年月日
     */
    public void setBirthdayText(String birthString){
        // Must run on the main thread after buildLayout, because birthdayView and arrowView are
        // used without null checks.
        this.birthdayView.setText(birthString);
        this.birthdayView.setTextColor(Color.BLACK);
        this.birthdayView.setTypeface(null, Typeface.BOLD);
        // Uses 30 dp here, while buildLayout shows a stored birthday at 35 dp.
        this.birthdayView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0f);
        this.birthdayView.setEnabled(false);
        this.arrowView.setVisibility(View.INVISIBLE);
        // Recomputes the same density-times-scale factor that buildLayout uses.
        float radio = this.rootActivity.getDensity() * this.rootActivity.getScale();
        BitmapUtil.dpToPx(getActivity(), 320);
        FrameLayout.LayoutParams params6 = new FrameLayout.LayoutParams((int)(400 *radio), (int)(90*radio));
        params6.gravity = Gravity.RIGHT;
        // The row stays at 530 units with a 75-unit right margin, the position of an empty
        // birthday row, rather than the 82.5%-of-width position used for a stored birthday.
        params6.topMargin = (int) (530 * radio);
        params6.rightMargin = (int)(75 * radio);
        this.birthdayView.setLayoutParams(params6);
    }

    /**
     * Passes the bundle from FavoriteFrameView through unchanged as FAVORITE_CHANGE.
     */
    @Override
    public void onFavoriteChanged(Bundle bundle) {
        this.navigation.dispatch(this.screenName, "FAVORITE_CHANGE", bundle);
    }

    /**
     * Scales the bitmap down, keeping its shape, until it fits the screen width and then the
     * screen height. It shows the result, stores the uri, and then dispatches setting_img_regist.
     */
    public void applyNewPhoto(Bitmap bitmap, Uri imageUri){
        Bitmap temp = bitmap;
        if(temp.getWidth() >rootActivity.getScreenWidth()){
            // For example, a 4000 by 3000 image on a 1080 px wide screen gets ratio 0.27 and
            // becomes 1080 by 810. That passes the height check on a 1920 px tall screen.
            float radio = (float)rootActivity.getScreenWidth()/temp.getWidth();
            temp = BitmapUtil.resize(temp, temp.getWidth()*radio, temp.getHeight()*radio);
        }
        // Applied after the width step, so an image that is still too tall shrinks again by the
        // height ratio.
        if(temp.getHeight()>rootActivity.getScreenHeight()){
            float radio = (float)rootActivity.getScreenHeight()/temp.getHeight();
            temp = BitmapUtil.resize(temp, temp.getWidth()*radio, temp.getHeight()*radio);
        }
        this.profileView.setImageBitmap(temp);
        // Requests a redraw so the new photo appears without waiting for another layout pass.
        this.profileView.invalidate();
        // The uri is stored before the event is dispatched.
        this.photoUri = imageUri;

        this.navigation.dispatch(this.screenName, "setting_img_regist", null);
    }

    /**
     * Stores the server id in userData and in iconId. buildLayout loads the avatar by this id the
     * next time it runs, provided the id is positive.
     */
    public void setIconId(int serverId){
        RootActivityImpl.userData.setImageId(serverId);
        this.iconId = serverId;
    }

    /**
     * Returns null until applyNewPhoto has stored a uri.
     */
    public Uri getPhotoUri(){
        if(this.photoUri != null){
            return this.photoUri;
        }

        return null;
    }

    /**
     * A settings row with a label, plus either a chevron (kind 0) or a seek-bar on/off switch (any
     * other kind). The outer class recolours labelView after bind, so bind must run first.
     */
    public class SettingItemView extends FrameLayout {
        private TextView labelView;
        private SeekBar switchView;

        public SettingItemView(Context context){
            super(context);
        }

        /**
         * The two switch backgrounds. The listener swaps between them when the switch settles in
         * one position.
         */
        private Drawable onDrawable = null;
        private Drawable offDrawable = null;

        /**
         * Adds children on each call, so it should be called once per instance. It reads
         * rootActivity and metrics from the outer fragment.
         */
        public void bind(String label, int kind){
            float radio = rootActivity.getDensity() * rootActivity.getScale();

            // The background is set before children are added, so the label and controls draw over
            // it.
            this.setBackgroundResource(R.drawable.favorite_table_bg);

            labelView = new TextView(getContext());

            labelView.setTypeface(null, Typeface.BOLD);
            // Labels default to red. buildNotificationSection overrides the colour for each row.
            labelView.setTextColor(Color.rgb(239,59,50));
            labelView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            labelView.setTextSize(14 * rootActivity.getScale());
            labelView.setText(label);
            FrameLayout.LayoutParams labelParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The label fills the row with a left inset of 3.9% of the screen width. The chevron
            // or switch sits over its right end.
            labelParam.leftMargin = (int)(0.039*rootActivity.getScreenWidth());
            labelView.setLayoutParams(labelParam);
            this.addView(labelView);

            // Chevron row: the icon is used at its resource size, right-aligned 25 units from the
            // edge.
            if(kind == 0){//矢印
                Bitmap arrowImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.info_icon_arrow);
                ImageView arrowView = new ImageView(getActivity());
                arrowView.setImageBitmap(arrowImage);
                int buttonHeight = (int)( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics) );
                FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                arrowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                arrowParams.rightMargin = (int)(25 *radio);
                arrowView .setLayoutParams(arrowParams);
                this.addView(arrowView);
            }else{//切替

                // Switch row: the on image is scaled and also sets the switch's pixel size through
                // the LayoutParams below.
                Bitmap onImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.setting_switch_bg);
                if(rootActivity.getScale() != 1.0f)
                    onImage = BitmapUtil.resize(onImage, onImage.getWidth()*rootActivity.getScale(), onImage.getHeight()*rootActivity.getScale());
                this.onDrawable = new BitmapDrawable(this.getResources() , onImage);
                SettingItemView.this.switchView = new SeekBar(SettingFragment.this.getActivity());

                // The thumb is square, 11.5% of the screen width on each side, so a 1080 px screen
                // gives 124 px.
                int setting_thumb_width = (int) (rootActivity.getScreenWidth() * 0.115);
                Bitmap original = BitmapFactory.decodeResource(this.getResources(), R.drawable.setting_switch_thumb);
                Bitmap sizeSwitch_thumb = BitmapUtil.resize(original, setting_thumb_width, setting_thumb_width);
                Drawable drawableSwitch_thumb = new BitmapDrawable(this.getResources(), sizeSwitch_thumb);
                SettingItemView.this.switchView.setThumb(drawableSwitch_thumb);

                SettingItemView.this.switchView.setBackground(this.onDrawable);
                // Removing the progress drawable leaves only the thumb over the on or off image.
                SettingItemView.this.switchView.setProgressDrawable(null);
                SettingItemView.this.switchView.setPadding(5, 2, 5, 6); // indentation such as ON and OFF
                SettingItemView.this.switchView.setThumbOffset(10);

                Bitmap offImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.setting_switch_bg_off);
                this.offDrawable = new BitmapDrawable(this.getResources(), offImage);

                // The starting position follows userData: full for on, 0 for off. The background
                // follows the same state.
                if (RootActivityImpl.userData.isNewsPublish()) {
                    SettingItemView.this.switchView.setProgress(SettingItemView.this.switchView.getMax());
                    SettingItemView.this.switchView.setBackground(this.onDrawable);
                } else {
                    SettingItemView.this.switchView.setProgress(0);
                    SettingItemView.this.switchView.setBackground(this.offDrawable);
                }
                // Only the release matters. Dragging changes nothing until the thumb is let go.
                SettingItemView.this.switchView.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                Bundle params = new Bundle();

                                // The switch snaps to the nearer end. With the SeekBar default max
                                // of 100, progress 49 turns it off and 50 turns it on.
                                if (SettingItemView.this.switchView.getProgress() < SettingItemView.this.switchView.getMax() / 2.0) {//OFF
                                    RootActivityImpl.userData.setNewsPublish(false);
                                    SettingItemView.this.switchView.setProgress(0);
                                    params.putInt("NEWS_PUBLISH", 0);
                                    SettingItemView.this.switchView.setBackground(SettingItemView.this.offDrawable);
                                } else {//ON
                                    RootActivityImpl.userData.setNewsPublish(true);
                                    SettingItemView.this.switchView.setProgress(SettingItemView.this.switchView.getMax());
                                    params.putInt("NEWS_PUBLISH", 1);
                                    SettingItemView.this.switchView.setBackground(SettingItemView.this.onDrawable);
                                }
                                // An update event with NEWS_PUBLISH set to 0 or 1 is sent after
                                // every release, even when the state did not change.
                                SettingFragment.this.navigation.dispatch(SettingFragment.this.screenName, "PUBLISH_UPDATE", params);
                            }
                        }

                );
                // The switch takes the scaled on image's size, with gravity right and centred
                // vertically.
                FrameLayout.LayoutParams switchParams = new FrameLayout.LayoutParams(
                        onImage .getWidth(), onImage .getHeight() );
                switchParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                // The left margin of 450 units and right margin of 25 units keep the switch clear
                // of the label text.
                switchParams.leftMargin = (int)(450 *radio);
                switchParams.rightMargin  = (int)(25 *radio);
                SettingItemView.this.switchView.setLayoutParams(switchParams);
                this.addView(SettingItemView.this.switchView);
            }
        }
    }

    /**
     * Always returns params that match the parent in both width and height.
     */
    private TableLayout.LayoutParams createFillParams(int width, int height){
        TableLayout.LayoutParams params =
                new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return params;
    }


    /**
     * Returns a vertical container holding a bold title, the news switch row, and two chevron rows
     * for transcode actions. buildLayout then adds the menu table below them.
     */
    private LinearLayout buildNotificationSection(){

        LinearLayout baseContainer = new LinearLayout(getActivity());
        baseContainer.setOrientation(LinearLayout.VERTICAL);

        // Height of each settings row: 50 dp converted to pixels with the screen metrics.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, metrics);

        String notification = this.getResources().getString(R.string.setting_notif_tag);
        //region tag
        TextView tagView = new TextView(getContext());

        tagView.setTypeface(null, Typeface.BOLD);
        tagView.setTextColor(Color.rgb(63,63,63));
        tagView.setTextSize(20*this.rootActivity.getScale());
        tagView.setText(notification);
        // The title is inset 20 dp from the left, with 5 dp below it.
        int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
        LinearLayout.LayoutParams tagParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tagParam.leftMargin = leftMargin;
        tagParam.bottomMargin = bottomMargin;
        tagView.setLayoutParams(tagParam);
        baseContainer.addView(tagView);
        //endregion tag

        String notice = this.getResources().getString(R.string.setting_notif_placeholder);
        //region notice
        SettingItemView noticeView = new SettingItemView(getActivity());
        // Kind 1 gives a switch row. Its label is turned gray after bind has set it red.
        noticeView.bind(notice, 1);
        noticeView.labelView.setTextColor(Color.rgb(187, 187, 187));
        // 40 dp of space separates the switch row from the two navigation rows below it.
        int noticeBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics);
        LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        noticeParams.bottomMargin = noticeBottomMargin;
        noticeView.setLayoutParams(noticeParams);
        baseContainer.addView(noticeView);
        //endregion notice


        String transcodeChange= this.getResources().getString(R.string.setting_transcode_change_tag);
        //region tag
        SettingItemView transcodeChangeView = new SettingItemView(getActivity());
        // Kind 0 gives a chevron row. A tap dispatches move_settingtrans.
        transcodeChangeView.bind(transcodeChange, 0);
        transcodeChangeView.labelView.setTextColor(Color.rgb(62,62,62));

        transcodeChangeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SettingFragment.this.navigation.dispatch(SettingFragment.this.screenName, "move_settingtrans", null);
            }
        });

        LinearLayout.LayoutParams transcodeChangeViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        transcodeChangeView.setLayoutParams(transcodeChangeViewParams);
        baseContainer.addView(transcodeChangeView);
        //endregion tag

        String transcode= this.getResources().getString(R.string.setting_transcode_tag);
        //region tag
        SettingItemView transcodeView = new SettingItemView(getActivity());
        // Second chevron row. A tap dispatches move_transfer.
        transcodeView.bind(transcode, 0);
        transcodeView.labelView.setTextColor(Color.rgb(62,62,62));

        transcodeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SettingFragment.this.navigation.dispatch(SettingFragment.this.screenName, "move_transfer", null);
            }
        });

        LinearLayout.LayoutParams transcodeParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        transcodeView.setLayoutParams(transcodeParam);
        baseContainer.addView(transcodeView);
        //endregion tag

        return baseContainer;
    }


    /**
     * Each instance builds one menu row. createMenuRow fills the instance and returns it, so every
     * call needs a new MenuRow.
     */
    private class MenuRow extends TableRow{

        public MenuRow(Context context){
            super(context);
        }


        /**
         * Codes 0 to 6 each choose a background, an icon and a label. Code 0 uses the top cell
         * image, code 3 the bottom one, and the rest the middle one, so the caller must add 0
         * first and 3 last.
         */
        private TableRow createMenuRow(int itype){
            ImageView imageView1;
            TextView labelTextView;

            float radio = rootActivity.getDensity() * rootActivity.getScale();

            Bitmap labelImage = null;
            String lableText = "";

            // Only codes 0 to 6 set an icon and a label. Other codes leave the icon null and the
            // label empty.
            switch (itype){
                case 0://faq
                    // 背景
                    setBackgroundResource(R.drawable.stting_cell_bg_top);
                    //アイコン
                    labelImage = BitmapFactory.decodeResource(resources, R.drawable.setting_icon_faq);


                    // ラベル
                    lableText = "よくあるご質問";
                    break;
                case 1://howto
                    // 背景
                    setBackgroundResource(R.drawable.stting_cell_bg_center);
                    //アイコン
                    labelImage = BitmapFactory.decodeResource(resources, R.drawable.setting_icon_howto);

                    // ラベル
                    lableText = "アプリの使い方";
                    break;
                case 2://guide
                    // 背景
                    setBackgroundResource(R.drawable.stting_cell_bg_center);
                    //アイコン
                    labelImage = BitmapFactory.decodeResource(resources, R.drawable.setting_icon_guide);

                    // ラベル
                    lableText = "アプリガイド";
                    break;
                case 3://License
                    // 背景
                    setBackgroundResource(R.drawable.stting_cell_bg_bottom);
                    //アイコン
                    labelImage = BitmapFactory.decodeResource(resources, R.drawable.setting_icon_license);
                    // Codes 0 to 3 use fixed label text. Codes 4 to 6 take their labels from
                    // string resources.
                    lableText = "License";
                    break;
                case 4://規約
                    // 背景
                    setBackgroundResource(R.drawable.stting_cell_bg_center);
                    //アイコン
                    labelImage = BitmapFactory.decodeResource(resources, R.drawable.setting_icon_rule);

                    // ラベル
                    lableText = SettingFragment.this.resources.getString(R.string.setting_rule);
                    break;
                case 5://プライバシー
                    // 背景
                    setBackgroundResource(R.drawable.stting_cell_bg_center);
                    //アイコン
                    labelImage = BitmapFactory.decodeResource(resources, R.drawable.setting_icon_privacy);

                    // ラベル
                    lableText = SettingFragment.this.resources.getString(R.string.setting_privacy);
                    break;
                case 6://お問い合わせ
                    // 背景
                    setBackgroundResource(R.drawable.stting_cell_bg_center);
                    //アイコン
                    labelImage = BitmapFactory.decodeResource(resources, R.drawable.setting_icon_contact);

                    // ラベル
                    lableText = SettingFragment.this.resources.getString(R.string.setting_contact);
                    break;
            }

            // 15 units of padding on each side of the icon, truncated to an int.
            int imagepadding = (int)(15 *rootActivity.getScale());

            imageView1 = new ImageView(getActivity());
            imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The icon is scaled only when the scale is not 1. The row then shows it with its
            // padding.
            if( rootActivity.getScale() != 1.0f )
                labelImage = BitmapUtil.resize(labelImage, labelImage.getWidth() * rootActivity.getScale(),
                        labelImage.getHeight() * rootActivity.getScale());
            imageView1.setImageBitmap(labelImage);
            imageView1.setPadding(imagepadding, imagepadding, imagepadding, imagepadding);

            labelTextView = new TextView(getActivity());
            labelTextView.setTextSize((int)(15*rootActivity.getScale()));
            labelTextView.setTypeface(null, Typeface.BOLD);
            labelTextView.setGravity(Gravity.CENTER_VERTICAL);
            labelTextView.setTextColor(Color.parseColor("#5b5b5a"));
            labelTextView.setMaxLines(1);
            labelTextView.setText(lableText);
            TableRow.LayoutParams imageParam =
                    new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.MATCH_PARENT);
            imageParam.gravity = Gravity.CENTER_VERTICAL;

            this.addView( imageView1, imageParam);
            TableRow.LayoutParams textParam =
                    new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // The label starts 30 units to the right of the icon.
            textParam.leftMargin = (int) (30 * radio);
            this.addView( labelTextView, textParam);

            // The code is captured as a final value so the click listener can pick the event.
            final int position = itype;
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    BaseFragment.EventSink eventSinkInstance = SettingFragment.this.navigation;

                    // Codes 0, 1, 2, 4, 5 and 6 map to their own events. Any other code, including
                    // 3, falls through to move_license.
                    if(position==0){//FAQ

                        eventSinkInstance.dispatch(SettingFragment.this.screenName, "move_faq", null);

                    }else if(position ==1){
                        eventSinkInstance.dispatch(SettingFragment.this.screenName, "move_howto", null);

                    }else if(position ==2){
                        eventSinkInstance.dispatch(SettingFragment.this.screenName, "move_guide", null);

                    }else if(position ==4){
                        eventSinkInstance.dispatch(SettingFragment.this.screenName, "move_rule", null);

                    }else if(position ==5){
                        eventSinkInstance.dispatch(SettingFragment.this.screenName, "move_privacy", null);

                    }else if(position ==6){
                        eventSinkInstance.dispatch(SettingFragment.this.screenName, "move_contact", null);

                    }else{
                        eventSinkInstance.dispatch(SettingFragment.this.screenName, "move_license", null);

                    }
                }
            });

            return this;
        }
    }

    /**
     * One favorite shop as a table row: the shop name on white, with a thin divider drawn below
     * it.
     */
    private class FavoriteItemRow extends TableRow{
        /**
         * Decoded again for every row and kept only to build the divider view.
         */
        Bitmap divider;
        public FavoriteItemRow(Context context){
            super(context);
        }

        /**
         * The index points into RootActivityImpl.shops.getItems(). It must be valid in that list
         * when the row is built.
         */
        private TableRow createFavoriteRow(final int index){
            float radio = rootActivity.getDensity() * rootActivity.getScale();

            FrameLayout frame = new FrameLayout(getActivity());

            Bitmap background = BitmapFactory.decodeResource(resources, R.drawable.stting_cell_bg_center);
            if(rootActivity.getScale() != 1.0f)
                background = BitmapUtil.resize(background, background.getWidth()*rootActivity.getScale(), background.getHeight()*rootActivity.getScale());
            // The row height is taken from the scaled middle cell image, so rows match the menu
            // cells.
            int frameHeight = background.getHeight();

            TextView textView = new TextView(getActivity());

            // The text spans the full screen width. One line with an end ellipsis cuts long shop
            // names.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rootActivity.getScreenWidth(), frameHeight);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setLayoutParams(params);
            textView.setSingleLine();
            textView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding((int)(rootActivity.getScreenWidth()*0.045) , (int)(10*radio),(int)(15*radio),(int)(10*radio));
            textView.setTextColor(Color.rgb(187,187,187));
            textView.setTextSize((int)(14*rootActivity.getScale()));
            // Reads the shop name directly from the shared list at build time.
            textView.setText(RootActivityImpl.shops.getItems().get(index).getName());
            frame.addView(textView);

            //区切り線
            divider = BitmapFactory.decodeResource(SettingFragment.this.resources, R.drawable.common_line );
            // When the scale is not 1, the divider is resized to the screen width with a scaled
            // height. FIT_XY then stretches it into its view.
            if(SettingFragment.this.rootActivity.getScale() != 1.0f)
                divider = BitmapUtil.resize(divider,
                        SettingFragment.this.rootActivity.getScreenWidth(),
                        divider.getHeight()*SettingFragment.this.rootActivity.getScale());

            ImageView imageTextView = new ImageView(getActivity());
            imageTextView.setImageBitmap(divider);
            imageTextView.setScaleType(ImageView.ScaleType.FIT_XY);

            // Two units tall. Its top margin equals the text height, so it sits directly under the
            // name and makes the row that much taller.
            FrameLayout.LayoutParams paramsimageText = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(2*radio));
            paramsimageText.gravity = Gravity.LEFT | Gravity.TOP;
            paramsimageText.topMargin = frameHeight;
            imageTextView.setLayoutParams(paramsimageText);
            frame.addView(imageTextView);

            // The frame is this row's only child, and the row returns itself for the caller to
            // add.
            this.addView(frame);

            return this;
        }

    }
}
