/*
 * Holds the theme's defaults as public mutable fields with no methods of its own, so any code
 * holding an instance can read or overwrite each value directly. Colours are packed ARGB ints
 * built with Color.rgb, so each has full alpha. Pictures are R ids fixed at build time, and sizes
 * and margins are plain floats. The block comments split the fields between the top screen and the
 * footer.
 */
package model;

import android.graphics.Color;

import jp.gartador.modssendai.R;

/**
 * The app's theme: the top screen's buttons and the footer's tabs. Drawables are named by their
 * R ids; 0 means "none" where the screens allow it.
 */
public class ThemeConfig {

    /**
     * The constants carry no fields or behaviour of their own; borderStyle below defaults to
     * USE_COLOR.
     */
    public enum BorderStyle {CLEAR_COLOR, USE_IMG, USE_IMG_BORDER, USE_COLOR, USE_COLOR_NO_BORDER, USE_COLOR_NO_SHADOW}

    /** FULL_WIDTH and COLOR_WIDTH size the buttons from the screen; DESIGN_SIZE from the 640-px design sizes below. */
    public enum LayoutMode {FULL_WIDTH, COLOR_WIDTH, DESIGN_SIZE}

    // Top screen
    public BorderStyle borderStyle = BorderStyle.USE_COLOR;
    /**
     * With the default DESIGN_SIZE, the buttons take the design sizes at the end of this block
     * (upperButtonWidth through lowerButtonHeight) rather than the screen's width.
     */
    public LayoutMode layoutMode = LayoutMode.DESIGN_SIZE;
    public int buttonAreaBackground = 0;
    public float buttonAreaHeightRatio = 0.6f;
    /**
     * Color.rgb sets alpha to 255, so none of these defaults is translucent.
     */
    public int pageControlSelectedColor = Color.rgb(192, 20, 66);
    public int pageControlColor = Color.rgb(204, 204, 204);
    public int backgroundColor = Color.rgb(243, 240, 235);
    public int backgroundResource = 0;
    public int backgroundTileImage = 0;
    /**
     * An R id only exists if the drawable ships with the app, so renaming or removing one of these
     * pictures breaks the build here, not at run time.
     */
    public int stampButtonImage = R.drawable.top_btn_stamp;
    public int historyButtonImage = R.drawable.top_btn_history;
    public int newsButtonImage = R.drawable.top_btn_news;
    public int webButtonImage = R.drawable.top_btn_web;
    public int introduceButtonImage = R.drawable.top_btn_introduce;
    public int strokeColor = Color.rgb(61, 49, 28);
    public float strokeWidth = 2f;
    public float cornerRadius = 0f;
    public int stampButtonColor = Color.rgb(192, 20, 66);
    public int historyButtonColor = Color.rgb(40, 110, 170);
    public int newsButtonColor = Color.rgb(230, 140, 20);
    public int webButtonColor = Color.rgb(60, 140, 60);
    public int introduceButtonColor = Color.rgb(120, 70, 150);
    public int stampIcon = R.drawable.top_icon_stamp;
    public int historyIcon = R.drawable.top_icon_history;
    public int newsIcon = R.drawable.top_icon_news;
    public int webIcon = R.drawable.top_icon_web;
    public int introduceIcon = R.drawable.top_icon_introduce;
    public float largeIconOffset = 0f;
    public float smallIconOffset = 0f;
    /**
     * The labels are Java literals, not string resources, so they stay the same whatever the
     * device's language.
     */
    public String stampButtonText = "スタンプ";
    public String historyButtonText = "利用履歴";
    public String newsButtonText = "お知らせ";
    public String webButtonText = "HP";
    public String introduceButtonText = "紹介";
    public int buttonTextColor = Color.WHITE;
    public float lowerButtonTopMargin = 0f;
    public float upperButtonWidthRatio = 0f;
    public float lowerButtonWidthRatio = 0f;
    /**
     * These are px of the 640-px design, not dp.
     */
    public float upperButtonWidth = 300f;
    public float upperButtonHeight = 200f;
    public float lowerButtonWidth = 196f;
    public float lowerButtonHeight = 160f;

    // Footer
    public int footerBackgroundResource = 0;
    /**
     * This is the same rgb as strokeColor, but the two fields are separate, so changing one leaves
     * the other as it is.
     */
    public int footerBackgroundColor = Color.rgb(61, 49, 28);
    public float footerSelectedTextMargin = 0f;
    public float footerFrameMargin = 0f;
    /**
     * footerSelectedBackground is a drawable id; with 0 meaning "none" only where the screens
     * allow it, this default is a real picture.
     */
    public int footerSelectedBackground = R.drawable.footer_selected_bg;
    public float footerIconTopMargin = 4f;
    public int footerSelectedTextColor = Color.rgb(255, 214, 90);
    public int footerTextColor = Color.WHITE;
    /**
     * Each footer tab has a pair of icons, the normal one and the "_on" one for the selected tab.
     * Keep the pairs together when adding or removing a tab.
     */
    public int homeIcon = R.drawable.footer_home;
    public int homeIconSelected = R.drawable.footer_home_on;
    public int couponIcon = R.drawable.footer_coupon;
    public int couponIconSelected = R.drawable.footer_coupon_on;
    public int searchShopIcon = R.drawable.footer_search;
    public int searchShopIconSelected = R.drawable.footer_search_on;
    public int accessIcon = R.drawable.footer_access;
    public int accessIconSelected = R.drawable.footer_access_on;
    public int menuIcon = R.drawable.footer_menu;
    public int menuIconSelected = R.drawable.footer_menu_on;
    public int settingIcon = R.drawable.footer_setting;
    public int settingIconSelected = R.drawable.footer_setting_on;
    /**
     * There are six labels, one for each icon pair above, in the same tab order.
     */
    public String homeLabel = "ホーム";
    public String couponLabel = "クーポン";
    public String searchShopLabel = "店舗検索";
    public String accessLabel = "アクセス";
    public String menuLabel = "メニュー";
    public String settingLabel = "設定";
}
