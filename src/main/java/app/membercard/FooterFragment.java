/*
 * Builds and drives a five-tab footer bar. Each tab is a FrameLayout holding an icon ImageView and
 * a label TextView, found in the inflated layout by fixed ids and addressed by index 0 to 4.
 * onCreateView inflates the layout; setupTabs then styles each tab from
 * RootActivityImpl.themeConfig, wires its click handler and applies the frame margin, and
 * updateBadge fills the count badge. Selection works through the view selected state, which the
 * state-list icons, backgrounds and text colours react to, plus a label bottom margin that
 * switches between unselectedMargin and selectedMargin. clearSelection resets all five tabs and
 * selectTab marks one, and a tab click runs both before dispatching a navigation event.
 */
package app.membercard;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import base.BaseFragment;
import config.AppConfig;
import data.AppInfo;
import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

/**
 * フッター
 *
 */
public class FooterFragment extends BaseFragment {

    /**
     * Root view of the footer. It is set in onCreateView and nulled in onDestroy, so the public
     * view methods check it before touching any tab.
     */
    LinearLayout footerLayout;
    RootActivityImpl activity;
    Resources resources;
    /**
     * Bottom margins in pixels for an unselected and a selected tab label. They are computed once
     * in setupTabs and reused by clearSelection and selectTab.
     */
    int unselectedMargin = 0;
    int selectedMargin = 0;
    /**
     * Copied from the app settings in onCreateView. When true, tab 2 shows the shop search icon,
     * label and analytics tag instead of the access ones.
     */
    boolean searchEnabled = false;

    /**
     * Sets the screen name that every tab click passes as its source in the navigation dispatch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = "FooterFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        footerLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_footer, null);
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // searchEnabled and resources must both be set before setupTabs. applyTabStyle skips all
        // styling when resources is null, and both it and setupTabClick choose tab 2's content
        // from searchEnabled.
        searchEnabled = RootActivityImpl.appSettings.isShopSearchEnabled();
        setupTabs();
        updateBadge();
        return footerLayout;
    }

    /**
     * Detaches the tab views and drops the layout reference, after which the public methods that
     * check footerLayout return without doing anything.
     */
    @Override
    public void onDestroy() {
        if (footerLayout != null) {
            footerLayout.removeAllViews();
            footerLayout = null;
        }
        super.onDestroy();
    }

    private void setupTabs() {
        // A background resource wins over a colour. When both are 0, the layout keeps its XML
        // background.
        if (RootActivityImpl.themeConfig.footerBackgroundResource != 0) {
            footerLayout.setBackgroundResource(RootActivityImpl.themeConfig.footerBackgroundResource);
        } else if (RootActivityImpl.themeConfig.footerBackgroundColor != 0) {
            footerLayout.setBackgroundColor(RootActivityImpl.themeConfig.footerBackgroundColor);
        }
        // Example: with footerSelectedTextMargin 2 at density 2.0, unselectedMargin is 3dp = 6px
        // and selectedMargin is (2+3)dp = 10px. The cast truncates footerSelectedTextMargin before
        // 3 is added.
        unselectedMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getActivity().getResources().getDisplayMetrics());
        int t1 = (int) RootActivityImpl.themeConfig.footerSelectedTextMargin + 3;
        selectedMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, t1, getActivity().getResources().getDisplayMetrics());
        // Each tab is styled, wired and sized in the same order. The index must match the case
        // numbers in applyTabStyle, setupTabClick and selectTab, which map 0 to home, 1 to coupon,
        // 2 to access or shop search, 3 to menu and 4 to setting.
        int tabIndex = 0;
        FrameLayout frameHome = (FrameLayout) footerLayout.findViewById(R.id.home_frame);
        ImageView imageHome = (ImageView) footerLayout.findViewById(R.id.imageView1);
        TextView textHome = (TextView) footerLayout.findViewById(R.id.textView1);
        applyTabStyle(frameHome, imageHome, textHome, tabIndex);
        setupTabClick(frameHome, imageHome, textHome, tabIndex);
        setupFrameParams(frameHome);

        tabIndex++;
        FrameLayout frameCoupon = (FrameLayout) footerLayout.findViewById(R.id.coupon_frame);
        ImageView imageCoupon = (ImageView) footerLayout.findViewById(R.id.ImageView01);
        TextView textCoupon = (TextView) footerLayout.findViewById(R.id.TextView01);
        applyTabStyle(frameCoupon, imageCoupon, textCoupon, tabIndex);
        setupTabClick(frameCoupon, imageCoupon, textCoupon, tabIndex);
        setupFrameParams(frameCoupon);

        tabIndex++;
        FrameLayout frameAccess = (FrameLayout) footerLayout.findViewById(R.id.access_frame);
        ImageView imageAccess = (ImageView) footerLayout.findViewById(R.id.ImageView02);
        TextView textAccess = (TextView) footerLayout.findViewById(R.id.TextView02);
        applyTabStyle(frameAccess, imageAccess, textAccess, tabIndex);
        setupTabClick(frameAccess, imageAccess, textAccess, tabIndex);
        setupFrameParams(frameAccess);

        tabIndex++;
        FrameLayout frameMenu = (FrameLayout) footerLayout.findViewById(R.id.menu_frame);
        ImageView imageMenu = (ImageView) footerLayout.findViewById(R.id.ImageView03);
        TextView textMenu = (TextView) footerLayout.findViewById(R.id.TextView03);
        applyTabStyle(frameMenu, imageMenu, textMenu, tabIndex);
        setupTabClick(frameMenu, imageMenu, textMenu, tabIndex);
        setupFrameParams(frameMenu);

        tabIndex++;
        FrameLayout frameSetting = (FrameLayout) footerLayout.findViewById(R.id.setting_frame);
        ImageView imageSetting = (ImageView) footerLayout.findViewById(R.id.ImageView04);
        TextView textSetting = (TextView) footerLayout.findViewById(R.id.TextView04);
        applyTabStyle(frameSetting, imageSetting, textSetting, tabIndex);
        setupTabClick(frameSetting, imageSetting, textSetting, tabIndex);
        setupFrameParams(frameSetting);
    }

    /**
     * A footerFrameMargin of 0 leaves the frame's XML layout params untouched. Any other value
     * replaces them with equal-weight MATCH_PARENT params whose top margin is the truncated value,
     * used directly as pixels without dp conversion.
     */
    public void setupFrameParams(FrameLayout frame) {
        int margin = (int) RootActivityImpl.themeConfig.footerFrameMargin;
        if (margin == 0) {
            return;
        }
        android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        params.topMargin = margin;
        frame.setLayoutParams(params);
    }

    /**
     * Takes a tab index from 0 to 4, as assigned in setupTabs. It clears all tabs first so that
     * one tab ends up selected, sets the selected state on the frame, icon and label so their
     * state lists switch, and raises the label by selectedMargin.
     */
    public void selectTab(int tabId) {
        if (footerLayout == null) {
            return;
        }
        clearSelection();
        FrameLayout frame = null;
        ImageView imageView = null;
        TextView textView = null;
        switch (tabId) {
            case 0:
                frame = footerLayout.findViewById(R.id.home_frame);
                imageView = footerLayout.findViewById(R.id.imageView1);
                textView = footerLayout.findViewById(R.id.textView1);
                break;
            case 1:
                frame = footerLayout.findViewById(R.id.coupon_frame);
                imageView = footerLayout.findViewById(R.id.ImageView01);
                textView = footerLayout.findViewById(R.id.TextView01);
                break;
            case 2:
                frame = footerLayout.findViewById(R.id.access_frame);
                imageView = footerLayout.findViewById(R.id.ImageView02);
                textView = footerLayout.findViewById(R.id.TextView02);
                break;
            case 3:
                frame = footerLayout.findViewById(R.id.menu_frame);
                imageView = footerLayout.findViewById(R.id.ImageView03);
                textView = footerLayout.findViewById(R.id.TextView03);
                break;
            case 4:
                frame = footerLayout.findViewById(R.id.setting_frame);
                imageView = footerLayout.findViewById(R.id.ImageView04);
                textView = footerLayout.findViewById(R.id.TextView04);
                break;
        }

        frame.setSelected(true);
        imageView.setSelected(true);
        textView.setSelected(true);

        // The label's params are cast to FrameLayout params because the label sits directly in the
        // tab frame. Calling setLayoutParams makes the changed margin trigger a new layout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textView.getLayoutParams();
        params.bottomMargin = selectedMargin;
        textView.setLayoutParams(params);
    }

    /**
     * INVISIBLE rather than GONE keeps the footer's space in the layout. The activity is told of
     * every change that passes the null check.
     */
    public void setFooterVisible(boolean visible) {
        if (footerLayout == null) {
            return;
        }
        footerLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        activity.onFooterVisibilityChanged(visible);
    }

    /**
     * Reverses selectTab for all five tabs. It clears the selected state, restores
     * unselectedMargin on each label and invalidates each frame so the state-list drawables
     * redraw.
     */
    public void clearSelection() {
        if (footerLayout == null) {
            return;
        }
        FrameLayout frameHome = (FrameLayout) footerLayout.findViewById(R.id.home_frame);
        ImageView imageHome = (ImageView) footerLayout.findViewById(R.id.imageView1);
        TextView textHome = (TextView) footerLayout.findViewById(R.id.textView1);
        frameHome.setSelected(false);
        imageHome.setSelected(false);
        textHome.setSelected(false);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textHome.getLayoutParams();
        params.bottomMargin = unselectedMargin;
        textHome.setLayoutParams(params);
        frameHome.invalidate();

        FrameLayout frameCoupon = (FrameLayout) footerLayout.findViewById(R.id.coupon_frame);
        ImageView imageCoupon = (ImageView) footerLayout.findViewById(R.id.ImageView01);
        TextView textCoupon = (TextView) footerLayout.findViewById(R.id.TextView01);
        frameCoupon.setSelected(false);
        imageCoupon.setSelected(false);
        textCoupon.setSelected(false);
        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) textCoupon.getLayoutParams();
        params2.bottomMargin = unselectedMargin;
        textCoupon.setLayoutParams(params2);
        frameCoupon.invalidate();

        FrameLayout frameAccess = (FrameLayout) footerLayout.findViewById(R.id.access_frame);
        ImageView imageAccess = (ImageView) footerLayout.findViewById(R.id.ImageView02);
        TextView textAccess = (TextView) footerLayout.findViewById(R.id.TextView02);
        frameAccess.setSelected(false);
        imageAccess.setSelected(false);
        textAccess.setSelected(false);
        FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams) textAccess.getLayoutParams();
        params3.bottomMargin = unselectedMargin;
        textAccess.setLayoutParams(params3);
        frameAccess.invalidate();

        FrameLayout frameMenu = (FrameLayout) footerLayout.findViewById(R.id.menu_frame);
        ImageView imageMenu = (ImageView) footerLayout.findViewById(R.id.ImageView03);
        TextView textMenu = (TextView) footerLayout.findViewById(R.id.TextView03);
        frameMenu.setSelected(false);
        imageMenu.setSelected(false);
        textMenu.setSelected(false);
        FrameLayout.LayoutParams params4 = (FrameLayout.LayoutParams) textMenu.getLayoutParams();
        params4.bottomMargin = unselectedMargin;
        textMenu.setLayoutParams(params4);
        frameMenu.invalidate();

        FrameLayout frameSetting = (FrameLayout) footerLayout.findViewById(R.id.setting_frame);
        ImageView imageSetting = (ImageView) footerLayout.findViewById(R.id.ImageView04);
        TextView textSetting = (TextView) footerLayout.findViewById(R.id.TextView04);
        frameSetting.setSelected(false);
        imageSetting.setSelected(false);
        textSetting.setSelected(false);
        FrameLayout.LayoutParams params5 = (FrameLayout.LayoutParams) textSetting.getLayoutParams();
        params5.bottomMargin = unselectedMargin;
        textSetting.setLayoutParams(params5);
        frameSetting.invalidate();
    }

    /**
     * Removes any earlier listener, then picks the analytics tag for the index. Tab 2's tag
     * follows searchEnabled, matching the content applyTabStyle chose.
     */
    public void setupTabClick(FrameLayout frame, ImageView imageView, TextView textView, int tabId) {
        frame.setOnClickListener(null);

        String analyticsTag = "";
        switch (tabId) {
            case 0:
                analyticsTag = "move_home";
                break;
            case 1:
                analyticsTag = "move_coupon";
                break;
            case 2:
                analyticsTag = searchEnabled ? "move_search_shop" : "move_access";
                break;
            case 3:
                analyticsTag = "move_menu_category";
                break;
            case 4:
                analyticsTag = "move_setting";
                break;
        }

        // Copied into an effectively final local so the anonymous listener can capture it; tabId
        // is captured the same way.
        String finalAnalyticsTag = analyticsTag;
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click updates the local highlight first and only then dispatches the
                // navigation event with this tab's tag.
                clearSelection();
                selectTab(tabId);
                navigation.dispatch(screenName, finalAnalyticsTag, null);
            }
        });
    }

    /**
     * Builds state-list drawables so the selected state alone switches the two icons, the frame
     * background and the two text colours. selectTab and clearSelection then only toggle that
     * state.
     */
    private void applyTabStyle(FrameLayout frame, ImageView imageView, TextView textView, int tabId) {
        if (resources == null) {
            return;
        }
        // Only a selected state is added, so an unselected frame gets no background drawable from
        // this list. Below API 16 the older setBackgroundDrawable call is used.
        if (RootActivityImpl.themeConfig.footerSelectedBackground != 0) {
            StateListDrawable stateListDrawableframe = new StateListDrawable();
            Drawable backgrounFrame = resources.getDrawable(RootActivityImpl.themeConfig.footerSelectedBackground);
            stateListDrawableframe.addState(new int[]{android.R.attr.state_selected}, backgrounFrame);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                frame.setBackgroundDrawable(stateListDrawableframe);
            } else {
                frame.setBackground(stateListDrawableframe);
            }
        }
        int iconOff = 0;
        int iconOn = 0;
        String tag = "";
        switch (tabId) {
            case 0:
                iconOff = RootActivityImpl.themeConfig.homeIcon;
                iconOn = RootActivityImpl.themeConfig.homeIconSelected;
                tag = RootActivityImpl.themeConfig.homeLabel;
                break;
            case 1:
                iconOff = RootActivityImpl.themeConfig.couponIcon;
                iconOn = RootActivityImpl.themeConfig.couponIconSelected;
                tag = RootActivityImpl.themeConfig.couponLabel;
                break;
            case 2:
                if (searchEnabled) {
                    iconOff = RootActivityImpl.themeConfig.searchShopIcon;
                    iconOn = RootActivityImpl.themeConfig.searchShopIconSelected;
                    tag = RootActivityImpl.themeConfig.searchShopLabel;
                } else {
                    iconOff = RootActivityImpl.themeConfig.accessIcon;
                    iconOn = RootActivityImpl.themeConfig.accessIconSelected;
                    tag = RootActivityImpl.themeConfig.accessLabel;
                }
                break;
            case 3:
                iconOff = RootActivityImpl.themeConfig.menuIcon;
                iconOn = RootActivityImpl.themeConfig.menuIconSelected;
                tag = RootActivityImpl.themeConfig.menuLabel;
                break;
            case 4:
                iconOff = RootActivityImpl.themeConfig.settingIcon;
                iconOn = RootActivityImpl.themeConfig.settingIconSelected;
                tag = RootActivityImpl.themeConfig.settingLabel;
                break;
        }

        // inJustDecodeBounds makes this decode read only the bounds of the selected icon, without
        // allocating a bitmap.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.Options options2 = options;
        options2.inDensity = resources.getDisplayMetrics().densityDpi;
        options.inScaled = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeResource(resources, iconOn, options);
        // Icon side is 90 percent of a tenth of the screen width. On a 1080px wide screen, dp3 is
        // 108 and dim is (int)97.2 = 97, with the bounds offset 2dp down.
        int dp3 = activity.getScreenWidth() / 10;
        int dpIcon = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics());
        int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RootActivityImpl.themeConfig.footerIconTopMargin, resources.getDisplayMetrics());
        int dp12 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, resources.getDisplayMetrics());
        int dp11 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, resources.getDisplayMetrics());
        Drawable imageUnSelected = resources.getDrawable(iconOff);
        Drawable imageSelected = resources.getDrawable(iconOn);
        StateListDrawable stateListDrawable = new StateListDrawable();
        // The selected entry is added before the negated (not-selected) entry because a state list
        // uses its first matching entry.
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, imageSelected);
        stateListDrawable.addState(new int[]{-android.R.attr.state_selected}, imageUnSelected);
        int dim = (int) ((double) dp3 * 0.9);
        stateListDrawable.setBounds(0, dpIcon, dim, dim + dpIcon);
        imageView.setImageDrawable(stateListDrawable);

        // The top margin is changed on the existing params object, so requesting a layout on the
        // parent is what makes it take effect.
        android.widget.FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        params3.topMargin = marginTop;
        imageView.getParent().requestLayout();

        // Paired by position with the colors array: the selected state uses
        // footerSelectedTextColor and any other state uses footerTextColor.
        int[][] states = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{-android.R.attr.state_selected},};
        int[] colors = new int[]{RootActivityImpl.themeConfig.footerSelectedTextColor, RootActivityImpl.themeConfig.footerTextColor};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        // setTextSize with no unit is in scaled pixels. A scale of 1.2 gives 12sp after truncation
        // to int.
        textView.setTextSize((int) (activity.getScale() * 10));
        textView.setTextColor(colorStateList);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setText(tag);
    }

    /**
     * Shows the number of the user's badge items on the navi_badge view, hidden when the count is
     * 0 or activity.hideBadge is set. It returns without change when there is no member number,
     * when resources is not yet set, or when the install flag check below fails.
     */
    public void updateBadge() {
        activity = (RootActivityImpl) getActivity();
        int m_num = 0;
        if ((RootActivityImpl.userData.getMemberNumber() == null) || RootActivityImpl.userData.equals("")) {
            return;
        }
        if (resources == null) {
            return;
        }

        // The preferences file name is the app id and the user key joined by an underscore, so the
        // install flag is kept per app and per user.
        String messageKey = AppConfig.getInstance().getAppId() + "_" + AppInfo.getInstance().getUserKey();

        // The badge is only shown once installation has finished and a member id exists
        if (!getActivity().getSharedPreferences(
                messageKey, 0).getString("INSTALL_TAG", "")
                .equals("INSTALL_END") || RootActivityImpl.userData.getMemberNumber().equals("")) {
        } else {
            // If the layout has no navi_badge view, the method returns here.
            TextView textView = (TextView) footerLayout.findViewById(R.id.navi_badge);
            if (textView == null) {
                return;
            }
            if (RootActivityImpl.userData.getBadgeItems() != null
                    && RootActivityImpl.userData.getBadgeItems().size() != 0
                    && !activity.hideBadge) {
                m_num += RootActivityImpl.userData.getBadgeItems().size();
            }
            // Example: 3 items give a fixed 21dp square placed 40dp from the left with white text.
            // 12 items use wrap-content size at the same offset and keep the earlier text colour.
            // A count of 0 is still written as text, but the view is made invisible.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, resources.getDisplayMetrics());
            if (m_num > 0 && m_num < 10) {
                int badgeSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21f, resources.getDisplayMetrics());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(badgeSize, badgeSize);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.leftMargin = margin;
                textView.setLayoutParams(params);
                textView.setTextColor(Color.WHITE);
            } else {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.leftMargin = margin;
                textView.setLayoutParams(params);
            }
            textView.setText(String.valueOf(m_num));
            if (m_num != 0) {
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.INVISIBLE);
            }
            footerLayout.invalidate();
        }
    }
}
