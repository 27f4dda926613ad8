/*
 * Shows a four-page tutorial in a ViewPager, with a dot page indicator and a skip/start button
 * placed under the pages. onCreate turns on the activity's loading state and reads GUIDE_ID.
 * onCreateView inflates the root and starts this fragment as a background Runnable, which waits
 * 400 ms, then runs setupViews on the main thread and turns loading off. setupViews measures the
 * first tutorial image at the activity scale so the indicator and button can be placed below it,
 * then builds the pager, indicator and button in that order. Swipes and indicator taps keep the
 * pager item, the indicator and the button state in step.
 */
package app.membercard;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import base.BaseFragment;
import widget.FavoriteFrameView;
import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;
import util.BitmapUtil;
import ui.GuidePagerAdapter;
import widget.PageControl;

public class GuideFragment extends BaseFragment implements
        PageControl.OnPageControlListener, Runnable, FavoriteFrameView.ActivityCallback {
    /**
     * Number of indicator dots, matching the four images added to the adapter.
     */
    private final int pageCount = 4;
    /**
     * Read from the GUIDE_ID argument. With 0, the button ends the guide and sets this to 1, so a
     * second press goes back instead; onResume also chooses the navigation bar modes from it.
     */
    int guideId;
    RootActivityImpl activity;
    Resources resources;
    RelativeLayout root;
    private ImageButton skipButton;
    private PageControl pageControl;
    private GuidePagerAdapter pagerAdapter;
    /**
     * Pixel size of the possibly rescaled first tutorial image, set in setupViews. The indicator
     * and button top margins are measured from imageHeight.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = "GuideFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        activity.setLoading(true);
        // Bundle.getInt returns 0 when GUIDE_ID is absent, which selects the end-guide behaviour
        // of the button.
        Bundle args = getArguments();
        guideId = args.getInt("GUIDE_ID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        root = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_guide, null);
        root.setBackgroundColor(Color.rgb(241, 240, 235));
        // The views are built later by run(), so the returned root starts out without a pager,
        // indicator or button.
        new Thread(this).start();
        return root;
    }

    public void setupViews() {
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.tutorial_01);
            if (activity.getScale() != 1.0f) {
                bitmap = BitmapUtil.resize(bitmap, bitmap.getWidth() * activity.getScale(),
                        bitmap.getHeight() * activity.getScale());
            }
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            // Order matters: imageHeight must be set before the indicator and button are placed,
            // and the button must exist before bindSkipButton attaches its listener. On any
            // exception, the trace is printed and the remaining steps are skipped.
            setupViewPager();
            setupPageControl();
            setupSkipButton();
            bindSkipButton();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ViewPager viewPager = null;

    private void setupViewPager() {
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        ScrollView mScrollableContainer = (ScrollView) root.findViewById(R.id.scrollView1);
        FrameLayout frameLayout = (FrameLayout) mScrollableContainer.findViewById(R.id.guide_frame);
        viewPager = (ViewPager) frameLayout.findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(pageChangeListener);

        // The adapter gets the pager's id and the four tutorial images in page order.
        pagerAdapter = new GuidePagerAdapter(getActivity().getSupportFragmentManager());
        pagerAdapter.setPagerId(viewPager.getId());
        pagerAdapter.addImage(R.drawable.tutorial_01);
        pagerAdapter.addImage(R.drawable.tutorial_02);
        pagerAdapter.addImage(R.drawable.tutorial_03);
        pagerAdapter.addImage(R.drawable.tutorial_04);

        viewPager.setAdapter(pagerAdapter);
    }

    private void setupPageControl() {
        float resource_density = activity.getDensity() * activity.getScale();

        ScrollView mScrollableContainer = (ScrollView) root.findViewById(R.id.scrollView1);
        FrameLayout frameLayout = (FrameLayout) mScrollableContainer.findViewById(R.id.guide_frame);

        pageControl = new PageControl(getActivity());
        pageControl.setOnPageControlListener(this);
        pageControl.setPageControlSelectedColor(Color.rgb(192, 20, 66));
        pageControl.setPageControlColor(Color.rgb(204, 204, 204));
        for (int i = 0; i < pageCount; ++i) {
            pageControl.addControl(10, 5);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // Example: imageHeight 600, density 2.0 and scale 1.0 give a top margin of 600 + 30 =
        // 630px, placing the dots just below the image. The button uses 55 instead of 15, giving
        // 710px.
        params.topMargin = (int) ((float) imageHeight + resource_density * 15);
        pageControl.setLayoutParams(params);
        frameLayout.addView(pageControl);
    }

    private void bindSkipButton() {
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press with guideId 0 ends the guide: it navigates home, clears
                // guideMode and calls finishGuide. Any later press, or a press in a guide opened
                // with another id, dispatches page_back.
                if (guideId == 0) {
                    guideId = 1;
                    navigation.dispatch(screenName, "move_home", null);
                    if (activity == null) {
                        return;
                    }
                    activity.guideMode = false;
                    activity.finishGuide();
                } else {
                    navigation.dispatch(screenName, "page_back", null);
                }
            }
        });
    }

    private void setupSkipButton() {
        float skipBtn_resource_density = activity.getDensity()
                * activity.getScale();

        ScrollView mScrollableContainer = (ScrollView) root.findViewById(R.id.scrollView1);
        FrameLayout frameLayout = (FrameLayout) mScrollableContainer.findViewById(R.id.guide_frame);
        skipButton = new ImageButton(getActivity());
        // Starts selected, which shows tutorial_btn_skip. The page listeners deselect it on the
        // last page to show tutorial_btn_start.
        skipButton.setSelected(true);
        Drawable imageUnSelected = getActivity().getResources().getDrawable(R.drawable.tutorial_btn_skip);
        Drawable imageSelected = getActivity().getResources().getDrawable(R.drawable.tutorial_btn_start);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, imageUnSelected);
        stateListDrawable.addState(new int[]{-android.R.attr.state_selected}, imageSelected);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            skipButton.setBackgroundDrawable(stateListDrawable);
        } else {
            skipButton.setBackground(stateListDrawable);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.topMargin = (int) ((float) imageHeight + skipBtn_resource_density * 55);
        skipButton.setLayoutParams(params);
        frameLayout.addView(skipButton);
    }

    /**
     * On every resume, sets the navigation bar modes from guideId and clears and disables the
     * footer.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            activity.refreshScreen();
            activity.currentScreen = 1;
            if (activity.navigationBar != null) {
                if (guideId == 1) {
                    activity.navigationBar.setLeftButtonMode(1);
                    activity.navigationBar.setLeftIconMode(1);
                    activity.navigationBar.setRightButtonMode(2);
                    activity.navigationBar.setRightIconMode(2);
                } else {
                    activity.navigationBar.setLeftButtonMode(3);
                    activity.navigationBar.setLeftIconMode(3);
                    activity.navigationBar.setRightButtonMode(4);
                    activity.navigationBar.setRightIconMode(4);
                }
            }
            if (activity.footerFragment != null) {
                activity.footerFragment.clearSelection();
                activity.setFooterEnabled(false);
            }
        }
        // Refill the pages if the adapter was emptied while paused
        if (pagerAdapter != null && pagerAdapter.getCount() == 0) {
            pagerAdapter.resetPager(viewPager);
            pagerAdapter.addImage(R.drawable.tutorial_01);
            pagerAdapter.addImage(R.drawable.tutorial_02);
            pagerAdapter.addImage(R.drawable.tutorial_03);
            pagerAdapter.addImage(R.drawable.tutorial_04);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (root != null) {
            root.removeAllViews();
            root = null;
        }

        super.onDestroy();
    }

    @Override
    public void onFavoriteChanged(Bundle args) {
    }

    /**
     * page is one-based here: page 1 shows item 0, and only page 4 deselects the button to show
     * the start image.
     */
    @Override
    public void onPageControlSelected(int page) {
        viewPager.setCurrentItem(page - 1);
        if (skipButton == null)
            return;
        skipButton.setSelected(page != 4);
    }

    @Override
    public void run() {
        try {
            // Build the pages on the UI thread after a short delay
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setupViews();
                    // Pairs with setLoading(true) in onCreate. It runs even when setupViews has
                    // caught an exception.
                    activity.setLoading(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getGuideId() {
        return guideId;
    }

    /**
     * Both active callbacks read getCurrentItem rather than their arguments. When scrolling
     * settles, item 3, the last page, deselects the button, any other item reselects it, and the
     * indicator is synced again.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            pageControl.setSelectedControl(viewPager.getCurrentItem());
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (viewPager.getCurrentItem() == 3) {
                    skipButton.setSelected(false);
                } else {
                    skipButton.setSelected(true);
                }
                pageControl.setSelectedControl(viewPager.getCurrentItem());
            }
        }
    };
}
