/*
 * Builds a top screen inside the top_frame FrameLayout of an inflated layout: a swipeable image
 * slideshow, a row of page dots over its lower edge, and five themed navigation buttons.
 * onCreateView inflates the layout once and starts a thread that only posts setupAll to the main
 * looper. setupAll creates the pager, the dots and the buttons, wires their taps, and styles and
 * sizes them from the static RootActivityImpl.themeConfig and shopInfo. When the slideshow is on,
 * scheduleSlide chains delayed runnables on one Handler to advance the pager, a touch listener
 * pauses and restarts that chain around drags, and onPause and onResume stop and restart it.
 */
package app.membercard;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import base.BaseFragment;
import util.BitmapUtil;
import widget.PageAdapter;
import widget.PageControl;
import widget.SlideScroller;
import model.ThemeConfig;
import model.SlideData.ImageItem;
import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

/**
 * Implements PageControl's listener so dot taps move the pager, and Runnable so that run() can be
 * started on the thread created in onCreateView.
 */
public class TopFragment extends BaseFragment implements PageControl.OnPageControlListener, Runnable {

    /**
     * Cached from getActivity() in onCreate. createButtons and styleButtons declare a local of the
     * same name, so inside them only their first ratio line reads this field.
     */
    RootActivityImpl activity;
    /**
     * Resources of the host activity, taken in onCreate and used to decode and load the theme's
     * drawables.
     */
    Resources resources;

    /**
     * Stays null until setupViewPager runs from the posted setupAll; onResume checks for null so
     * it does not schedule slides before setup.
     */
    private ViewPager viewPager = null;
    /**
     * Holds one page per slide image, plus a copy of the first image when the slideshow has three
     * or more slides.
     */
    private PageAdapter pageAdapter;
    /**
     * Created in setupPageControl. pageListener dereferences it, so it has to exist before the
     * pager reports a page change.
     */
    private PageControl pageControl;

    /**
     * The five buttons are created in createButtons and then given listeners in bindClickListeners
     * and looks in styleButtons, in that order.
     */
    private Button stampButton;
    private Button historyButton;
    private Button newsButton;
    private Button webButton;
    private Button introduceButton;

    /**
     * One animation, loaded in onCreateView and shared by all five buttons; each tap replaces its
     * listener before starting it.
     */
    Animation buttonAnim;

    // スライドショーに関する宣言
    SlideScroller slideScroller;
    /**
     * Delay in ms before the next slide runnable. scheduleSlide sets it to 550 when currentSlide
     * is 0 and to activity.slideInterval otherwise.
     */
    int slideDelay;
    /**
     * Set true by the first slide run and not cleared by any code here, so after that run every
     * finger move on the pager stops the timer.
     */
    boolean autoSliding = false;
    /**
     * True from a move that stopped the timer until the following ACTION_UP, which restarts it and
     * clears the flag.
     */
    boolean userDragging = false;
    boolean wrapAround = false;
    /**
     * Index of the next pager page the slide runnable will show; it returns to 0 after the last
     * page.
     */
    int currentSlide;
    /**
     * Pager page count when the first image is appended again: itemCount + 1. Index loopLimit - 1
     * is that copy.
     */
    int loopLimit;
    /**
     * Number of slides in shopInfo, without the appended copy.
     */
    int itemCount;
    /**
     * The runnable most recently posted by scheduleSlide.
     */
    Runnable slideRunnable;
    /**
     * Created when the fragment object is created, so it posts to that thread's looper. stopSlide
     * clears everything queued on it.
     */
    final Handler handler = new Handler();
    /**
     * Inflated once in onCreateView and kept across view recreation; every view lookup in the
     * setup methods starts from it.
     */
    RelativeLayout rootLayout;

    /**
     * Keeps the dots in step with the pager. setupViewPager attaches it when there is no
     * slideshow; otherwise every slide run attaches it again.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            // Reads the pager instead of a callback argument: once a scroll settles, the dot for
            // the page the pager rests on is selected.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                int selectedItem = viewPager.getCurrentItem();
                pageControl.setSelectedControl(selectedItem);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // Same sync as the idle case, done as soon as a new page is chosen, before the scroll
            // ends.
            int selectedItem = viewPager.getCurrentItem();
            pageControl.setSelectedControl(selectedItem);
        }
    };

    // ------------------------------------------------------------------- //
    // フォーム部品の作成
    // ------------------------------------------------------------------- //
    private void createButtons() {

        // Scale factor for the layout's design-unit offsets such as 510 below. It is read from the
        // cached field before the local activity on the next line hides that field.
        float ratio = (activity.getDensity() * activity.getScale());

        RootActivityImpl activity = (RootActivityImpl) getActivity();
        FrameLayout buttonAreaLayout = null;

        // top_frame is the FrameLayout inside the ScrollView that also holds the pager and the
        // dots; the buttons, or their band, are added to it after them.
        ViewGroup layout = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_frame);

        // ボタンの作成
        this.stampButton = new Button(getActivity());
        this.historyButton = new Button(getActivity());
        this.newsButton = new Button(getActivity());
        this.webButton = new Button(getActivity());
        this.introduceButton = new Button(getActivity());

        // With clear-color borders or full width, the five buttons go into a new FrameLayout band.
        // Otherwise they sit straight in top_frame, and styleButtons places them there with top
        // margins.
        if (RootActivityImpl.themeConfig.borderStyle == ThemeConfig.BorderStyle.CLEAR_COLOR
                || RootActivityImpl.themeConfig.layoutMode == ThemeConfig.LayoutMode.FULL_WIDTH) {
            buttonAreaLayout = new FrameLayout(getActivity());
            buttonAreaLayout.addView(this.stampButton);
            buttonAreaLayout.addView(this.historyButton);
            buttonAreaLayout.addView(this.newsButton);
            buttonAreaLayout.addView(this.webButton);
            buttonAreaLayout.addView(this.introduceButton);
        } else if (RootActivityImpl.themeConfig.layoutMode != ThemeConfig.LayoutMode.FULL_WIDTH) {
            layout.addView(this.stampButton);
            layout.addView(this.historyButton);
            layout.addView(this.newsButton);
            layout.addView(this.webButton);
            layout.addView(this.introduceButton);
        }

        // 全幅モードでボタンのサイズを変更
        if (RootActivityImpl.themeConfig.layoutMode == ThemeConfig.LayoutMode.FULL_WIDTH
                || RootActivityImpl.themeConfig.borderStyle == ThemeConfig.BorderStyle.CLEAR_COLOR) {

            // 配置予定の帯の設定
            if (RootActivityImpl.themeConfig.buttonAreaBackground != 0) {
                // A background of 0 means the band gets none.
                buttonAreaLayout.setBackgroundResource(RootActivityImpl.themeConfig.buttonAreaBackground);
            }

            float listHeight = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 50,
                    getActivity().getResources().getDisplayMetrics());

            // Space left below the band: 48 dp, or 58 dp with clear-color borders.
            int panelMargin = BitmapUtil.dpToPx(getActivity(), 48);
            if (RootActivityImpl.themeConfig.borderStyle == ThemeConfig.BorderStyle.CLEAR_COLOR) {
                panelMargin = BitmapUtil.dpToPx(getActivity(), 58);
            }

            // パネルの配置位置
            LayoutParams param1 = null;
            // The band spans the screen and is screenWidth * buttonAreaHeightRatio tall; for
            // example a 1080 px screen with a ratio of 0.6 gives 648 px. In these modes
            // styleButtons anchors the upper row to its top edge and the lower row to its bottom
            // edge.
            param1 = new LayoutParams(activity.getScreenWidth(),
                    (int) (activity.getScreenWidth() * RootActivityImpl.themeConfig.buttonAreaHeightRatio));

            param1.gravity = Gravity.TOP;
            // The band starts 510 units down, 30 units above the pager's 540-unit bottom edge, so
            // it overlaps the lower strip of the slides.
            param1.topMargin = (int) (510.0f * ratio);
            param1.bottomMargin = panelMargin;

            buttonAreaLayout.setLayoutParams(param1);

            // Added after the pager and the dots, so where they overlap the band draws over them.
            layout.addView(buttonAreaLayout);
        }
    }

    // ------------------------------------------------------------------- //
    // ViewPagerの作成
    // ------------------------------------------------------------------- //
    private void setupViewPager() {

        // Same density times scale factor as in createButtons.
        float ratio = (activity.getDensity() * activity.getScale());

        viewPager = (ViewPager) ((FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1))
                .findViewById(R.id.top_frame)).findViewById(R.id.viewPager);

        // SlideScrollerの設定
        try {
            AccelerateInterpolator sInterpolator = new AccelerateInterpolator();
            Field mScroller = null;
            // ViewPager's declared field "mScroller" is set to slideScroller. If the field is missing or
            // can't be set, the exception is dropped and the pager keeps its own value.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            slideScroller = new SlideScroller(viewPager.getContext(), sInterpolator);
            mScroller.set(viewPager, slideScroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        // The pager fills the width and is 540 units tall, scaled by ratio.
        LayoutParams param1 = new LayoutParams(
                LayoutParams.FILL_PARENT,
                (int) (540 * ratio));
        viewPager.setLayoutParams(param1);

        // Slide count. setupPageControl reads the same list, so the dots match the real slides and
        // not the appended copy.
        itemCount = RootActivityImpl.shopInfo.getSlideItems().size();

        ImageItem item;
        // If anything in this block throws, the trace is printed and the rest of it is skipped,
        // including making the pager visible.
        try {
            pageAdapter = new PageAdapter(getActivity());
            /**
             * 各ページ値をセット
             */
            for (int i = 0; i < itemCount; i++) {
                // One page per slide image, in list order.
                item = RootActivityImpl.shopInfo.getSlideItems().get(i);
                pageAdapter.addItem(item.getImage());
            }

            // スライドショーの設定
            if (activity.slideShowEnabled && itemCount > 1) {
                // With three or more slides, slide 0 is appended again as the last page. The
                // runnable can then scroll forward onto that copy and jump back to the real page 0
                // with zero duration. With exactly two slides no copy is added, and scheduleSlide
                // alternates between them.
                if (itemCount > 2) {
                    item = RootActivityImpl.shopInfo.getSlideItems().get(0);
                    pageAdapter.addItem(item.getImage());
                }

                viewPager.setAdapter(pageAdapter);

                // Starts the first timer; with currentSlide at 0 it fires after 550 ms.
                scheduleSlide(viewPager);

                // ユーザーによるドラッグを検出
                viewPager
                        .setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {

                                // The masked action drops the pointer index bits, so a move is
                                // detected whatever finger made it.
                                final int action = event.getActionMasked();
                                if (action == MotionEvent.ACTION_MOVE) {
                                    // Before the first run autoSliding is false, so a drag then
                                    // neither stops the pending timer nor reschedules it at
                                    // ACTION_UP.
                                    if (autoSliding) {
                                        userDragging = true;
                                        stopSlide();
                                        // Returning false leaves the event to the pager, so the
                                        // swipe itself still scrolls.
                                        return false;
                                    }
                                }
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    if (userDragging) {
                                        // The scroller duration is set to 100 before the pager
                                        // itself handles this ACTION_UP.
                                        slideScroller.setDuration(100);
                                        // If the drag left the pager on the last real slide or on
                                        // the copy, the next run starts again from slide 0. For
                                        // example, with 5 slides the last real slide is index 4,
                                        // so pages 4 and 5 both reset currentSlide to 0.
                                        // scheduleSlide then sets slideDelay itself, which gives
                                        // 550 ms when currentSlide is 0.
                                        if (viewPager.getCurrentItem() >= itemCount - 1) {
                                            wrapAround = true;
                                            slideDelay = 100;
                                            currentSlide = 0;
                                        }
                                        // In other cases the next run resyncs currentSlide from
                                        // the page the user chose.
                                        scheduleSlide(viewPager);
                                        // The drag is over: a later tap schedules nothing more.
                                        userDragging = false;
                                    }
                                }
                                return false;
                            }

                        });

            } else {
                // Without a slideshow the dot listener is attached once, here.
                viewPager.setAdapter(pageAdapter);
                viewPager.setOnPageChangeListener(pageListener);
            }
            // Shown only after the adapter is set.
            viewPager.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------- //
    // PageControlの作成
    // ------------------------------------------------------------------- //
    private void setupPageControl() {

        // Same density times scale factor as the other setup methods.
        float ratio = (activity.getDensity() * activity.getScale());

        FrameLayout layout = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1))
                .findViewById(R.id.top_frame);

        // This white background is cleared again in styleButtons, which runs later in setupAll.
        layout.setBackgroundColor(Color.WHITE);

        pageControl = new PageControl(getActivity());
        // Dot taps come back through onPageControlSelected.
        pageControl.setOnPageControlListener(this);

        // A color of 0 keeps the control's own default.
        if (RootActivityImpl.themeConfig.pageControlSelectedColor != 0) {
            pageControl.setPageControlSelectedColor(RootActivityImpl.themeConfig.pageControlSelectedColor);
        }
        if (RootActivityImpl.themeConfig.pageControlColor != 0) {
            pageControl.setPageControlColor(RootActivityImpl.themeConfig.pageControlColor);
        }

        int pageCount = RootActivityImpl.shopInfo.getSlideItems().size();
        // One dot per slide; the copy page appended in setupViewPager gets none.
        for (int i = 0; i < pageCount; i++) {
            pageControl.addControl();
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The dots sit 480 units down, 60 units above the pager's 540-unit bottom edge, so they
        // lie over the lower part of the slides.
        params.topMargin = (int) (480 * ratio);
        pageControl.setLayoutParams(params);
        layout.addView(pageControl);
    }

    /**
     * Called once per inflated layout, from the runnable that run() posts. The order matters: the
     * buttons must exist before listeners and styles are applied. styleButtons must also come
     * after setupPageControl so that it clears the white background set there.
     */
    private void setupAll() {
        setupViewPager();
        setupPageControl();
        createButtons();
        bindClickListeners();
        styleButtons();
    }

    // ボタンのスタイルを適用
    private void styleButtons() {

        float ratio = (activity.getDensity() * activity.getScale());

        RootActivityImpl activity = (RootActivityImpl) getActivity();
        ScrollView outerlayout = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout layout = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1))
                .findViewById(R.id.top_frame);

        // setBackground exists from API 16 (JELLY_BEAN); older devices use the deprecated
        // setBackgroundDrawable. Both the scroll view and top_frame lose their backgrounds so the
        // root background shows through.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            outerlayout.setBackgroundDrawable(null);
            layout.setBackgroundDrawable(null);
        } else {
            outerlayout.setBackground(null);
            layout.setBackground(null);
        }

        // Priority for the root background is solid color, then resource, then tiled image, with 0
        // meaning unset. If all three are 0, the root keeps the background from its layout.
        if (RootActivityImpl.themeConfig.backgroundColor != 0) {
            rootLayout.setBackgroundColor(RootActivityImpl.themeConfig.backgroundColor);
        } else if (RootActivityImpl.themeConfig.backgroundResource != 0) {
            rootLayout.setBackgroundResource(RootActivityImpl.themeConfig.backgroundResource);
        } else if (RootActivityImpl.themeConfig.backgroundTileImage != 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(this.resources,
                    RootActivityImpl.themeConfig.backgroundTileImage);
            BitmapDrawable d = new BitmapDrawable(resources, bitmap);
            // mutate gives this drawable its own state, so the tile mode set next does not change
            // other drawables made from the same resource.
            d.mutate();
            d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rootLayout.setBackgroundDrawable(d);
            } else {
                rootLayout.setBackground(d);
            }
        }

        // Button backgrounds follow the border style; a style that no case here matches keeps the
        // buttons' default backgrounds.
        switch (RootActivityImpl.themeConfig.borderStyle) {

            case CLEAR_COLOR:
                // Transparent buttons let the band's background show through.
                this.stampButton.setBackgroundColor(Color.TRANSPARENT);
                this.historyButton.setBackgroundColor(Color.TRANSPARENT);
                this.newsButton.setBackgroundColor(Color.TRANSPARENT);
                this.webButton.setBackgroundColor(Color.TRANSPARENT);
                this.introduceButton.setBackgroundColor(Color.TRANSPARENT);

                break;

            case USE_IMG:
                // Each button takes its own image from the theme.
                this.stampButton.setBackgroundResource(RootActivityImpl.themeConfig.stampButtonImage);
                this.historyButton.setBackgroundResource(RootActivityImpl.themeConfig.historyButtonImage);
                this.newsButton.setBackgroundResource(RootActivityImpl.themeConfig.newsButtonImage);
                this.webButton.setBackgroundResource(RootActivityImpl.themeConfig.webButtonImage);
                this.introduceButton.setBackgroundResource(RootActivityImpl.themeConfig.introduceButtonImage);
                break;

            case USE_IMG_BORDER:
                // Each button ends with the same theme image as in USE_IMG, because the next lines
                // set them.
                this.stampButton.setBackgroundResource(R.drawable.button_border);

                int borderColor = RootActivityImpl.themeConfig.strokeColor;

                this.stampButton.setBackgroundResource(RootActivityImpl.themeConfig.stampButtonImage);
                this.historyButton.setBackgroundResource(RootActivityImpl.themeConfig.historyButtonImage);
                this.newsButton.setBackgroundResource(RootActivityImpl.themeConfig.newsButtonImage);
                this.webButton.setBackgroundResource(RootActivityImpl.themeConfig.webButtonImage);
                this.introduceButton.setBackgroundResource(RootActivityImpl.themeConfig.introduceButtonImage);
                break;

            case USE_COLOR:
                // With no corner radius top_border is used, otherwise button_border. The
                // background is cast to LayerDrawable right after, so each resource must be a
                // layer list with a button_color layer, or the cast throws.
                if (RootActivityImpl.themeConfig.cornerRadius == 0) {
                    this.stampButton.setBackgroundResource(R.drawable.top_border);
                } else {
                    this.stampButton.setBackgroundResource(R.drawable.button_border);
                }
                // getBackground returns the drawable just set. Swapping only its button_color
                // layer for a ColorDrawable recolors that layer and keeps the other layers from
                // the resource.
                LayerDrawable stampLayer = (LayerDrawable) this.stampButton.getBackground();
                stampLayer.setDrawableByLayerId(R.id.button_color,
                        new ColorDrawable(RootActivityImpl.themeConfig.stampButtonColor));
                stampLayer.invalidateSelf();

                if (RootActivityImpl.themeConfig.cornerRadius == 0) {
                    this.historyButton.setBackgroundResource(R.drawable.top_border);
                } else {
                    this.historyButton.setBackgroundResource(R.drawable.button_border);
                }
                LayerDrawable historyLayer = (LayerDrawable) this.historyButton.getBackground();
                // As for the stamp button, this fill layer gets stampButtonColor; the same holds
                // for the three buttons below.
                historyLayer.setDrawableByLayerId(R.id.button_color,
                        new ColorDrawable(RootActivityImpl.themeConfig.stampButtonColor));
                historyLayer.invalidateSelf();

                if (RootActivityImpl.themeConfig.cornerRadius == 0) {
                    this.newsButton.setBackgroundResource(R.drawable.top_border);
                } else {
                    this.newsButton.setBackgroundResource(R.drawable.button_border);
                }
                LayerDrawable newsLayer = (LayerDrawable) this.newsButton.getBackground();
                newsLayer.setDrawableByLayerId(R.id.button_color,
                        new ColorDrawable(RootActivityImpl.themeConfig.stampButtonColor));
                newsLayer.invalidateSelf();

                if (RootActivityImpl.themeConfig.cornerRadius == 0) {
                    this.webButton.setBackgroundResource(R.drawable.top_border);
                } else {
                    this.webButton.setBackgroundResource(R.drawable.button_border);
                }
                LayerDrawable webLayer = (LayerDrawable) this.webButton.getBackground();
                webLayer.setDrawableByLayerId(R.id.button_color,
                        new ColorDrawable(RootActivityImpl.themeConfig.stampButtonColor));
                webLayer.invalidateSelf();

                if (RootActivityImpl.themeConfig.cornerRadius == 0) {
                    this.introduceButton.setBackgroundResource(R.drawable.top_border);
                } else {
                    this.introduceButton.setBackgroundResource(R.drawable.button_border);
                }
                LayerDrawable introduceLayer = (LayerDrawable) this.introduceButton.getBackground();
                introduceLayer.setDrawableByLayerId(R.id.button_color,
                        new ColorDrawable(RootActivityImpl.themeConfig.stampButtonColor));
                introduceLayer.invalidateSelf();
                break;

            case USE_COLOR_NO_BORDER:
                // In full width with no border the backgrounds are removed entirely, so the band
                // shows through.
                if (RootActivityImpl.themeConfig.layoutMode == ThemeConfig.LayoutMode.FULL_WIDTH) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        this.stampButton.setBackgroundDrawable(null);
                        this.historyButton.setBackgroundDrawable(null);
                        this.newsButton.setBackgroundDrawable(null);
                        this.webButton.setBackgroundDrawable(null);
                        this.introduceButton.setBackgroundDrawable(null);
                    } else {
                        this.stampButton.setBackground(null);
                        this.historyButton.setBackground(null);
                        this.newsButton.setBackground(null);
                        this.webButton.setBackground(null);
                        this.introduceButton.setBackground(null);
                    }
                } else {

                    // A radius of 0 gives flat rectangles in each button's own color.
                    if (RootActivityImpl.themeConfig.cornerRadius == 0) {
                        this.stampButton.setBackgroundColor(RootActivityImpl.themeConfig.stampButtonColor);
                        this.historyButton.setBackgroundColor(RootActivityImpl.themeConfig.historyButtonColor);
                        this.newsButton.setBackgroundColor(RootActivityImpl.themeConfig.newsButtonColor);
                        this.webButton.setBackgroundColor(RootActivityImpl.themeConfig.webButtonColor);
                        this.introduceButton.setBackgroundColor(RootActivityImpl.themeConfig.introduceButtonColor);

                    } else {
                        // The cast truncates the theme radius, for example 8.7 becomes 8.
                        int radius = (int) RootActivityImpl.themeConfig.cornerRadius;

                        // RoundRectShape takes 8 values, an x and a y radius for each of the four
                        // corners going clockwise from top-left, so all four corners get the same
                        // radius here.
                        float f1[] = {radius, radius, radius, radius, radius,
                                radius, radius, radius};

                        float f2[] = {1, 1, 0, 0, 1, 1, 0, 0};

                        // Each button gets its own ShapeDrawable, so each paint can carry that
                        // button's color.
                        ShapeDrawable stampButtonDrawable = new ShapeDrawable(
                                new RoundRectShape(f1, null, f2));
                        stampButtonDrawable.getPaint().setColor(
                                RootActivityImpl.themeConfig.stampButtonColor);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            this.stampButton
                                    .setBackgroundDrawable(stampButtonDrawable);
                        } else {
                            this.stampButton.setBackground(stampButtonDrawable);
                        }

                        ShapeDrawable historyButtonDrawable = new ShapeDrawable(
                                new RoundRectShape(f1, null, f2));
                        historyButtonDrawable.getPaint().setColor(
                                RootActivityImpl.themeConfig.historyButtonColor);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            this.historyButton
                                    .setBackgroundDrawable(historyButtonDrawable);
                        } else {
                            this.historyButton.setBackground(historyButtonDrawable);
                        }

                        ShapeDrawable newsButtonDrawable = new ShapeDrawable(
                                new RoundRectShape(f1, null, f2));
                        newsButtonDrawable.getPaint().setColor(
                                RootActivityImpl.themeConfig.newsButtonColor);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            this.newsButton.setBackgroundDrawable(newsButtonDrawable);
                        } else {
                            this.newsButton.setBackground(newsButtonDrawable);
                        }

                        ShapeDrawable webButtonDrawable = new ShapeDrawable(
                                new RoundRectShape(f1, null, f2));
                        webButtonDrawable.getPaint().setColor(
                                RootActivityImpl.themeConfig.webButtonColor);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            this.webButton.setBackgroundDrawable(webButtonDrawable);
                        } else {
                            this.webButton.setBackground(webButtonDrawable);
                        }

                        ShapeDrawable introduceButtonDrawable = new ShapeDrawable(
                                new RoundRectShape(f1, null, f2));
                        introduceButtonDrawable.getPaint().setColor(
                                RootActivityImpl.themeConfig.introduceButtonColor);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            this.introduceButton
                                    .setBackgroundDrawable(introduceButtonDrawable);
                        } else {
                            this.introduceButton.setBackground(introduceButtonDrawable);
                        }
                    }
                }
                break;

            case USE_COLOR_NO_SHADOW:

                if (RootActivityImpl.themeConfig.cornerRadius == 0) {
                    this.stampButton.setBackgroundColor(RootActivityImpl.themeConfig.stampButtonColor);
                    this.historyButton.setBackgroundColor(RootActivityImpl.themeConfig.historyButtonColor);
                    this.newsButton.setBackgroundColor(RootActivityImpl.themeConfig.newsButtonColor);
                    this.webButton.setBackgroundColor(RootActivityImpl.themeConfig.webButtonColor);
                    this.introduceButton.setBackgroundColor(RootActivityImpl.themeConfig.introduceButtonColor);
                } else {
                    // Both values are truncated to int.
                    int strokeWidth = (int) RootActivityImpl.themeConfig.strokeWidth;
                    int radius = (int) RootActivityImpl.themeConfig.cornerRadius;

                    // Used as insets of the inner hole on each side, so the shape is a ring
                    // strokeWidth px thick. For example, strokeWidth 3 and radius 12 give a 3 px
                    // outline with 12 px corners.
                    RectF rectF = new RectF(strokeWidth, strokeWidth, strokeWidth,
                            strokeWidth);
                    float radiusArray[] = {radius, radius, radius, radius, radius,
                            radius, radius, radius};
                    ShapeDrawable drawable = null;

                    // i picks each button and its fill color in turn, from 0 for stamp to 4 for
                    // introduce.
                    for (int i = 0; i < 5; i++) {

                        int fillColor = 0;
                        View button = null;

                        switch (i) {
                            case 0:
                                fillColor = RootActivityImpl.themeConfig.stampButtonColor;
                                button = this.stampButton;
                                break;
                            case 1:
                                fillColor = RootActivityImpl.themeConfig.historyButtonColor;
                                button = this.historyButton;
                                break;
                            case 2:
                                fillColor = RootActivityImpl.themeConfig.newsButtonColor;
                                button = this.newsButton;
                                break;
                            case 3:
                                fillColor = RootActivityImpl.themeConfig.webButtonColor;
                                button = this.webButton;
                                break;
                            case 4:
                                fillColor = RootActivityImpl.themeConfig.introduceButtonColor;
                                button = this.introduceButton;
                                break;
                        }

                        // A new ring for each button, painted in strokeColor.
                        drawable = new ShapeDrawable(new RoundRectShape(
                                radiusArray, rectF, radiusArray));
                        drawable.getPaint().setColor(RootActivityImpl.themeConfig.strokeColor);
                        // Layer 0 is the fill and layer 1 the ring, so the ring is drawn over the
                        // fill.
                        Drawable d[] = {new ColorDrawable(fillColor), drawable};
                        LayerDrawable layerDrawable = new LayerDrawable(d);

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            button.setBackgroundDrawable(layerDrawable);
                        } else {
                            button.setBackground(layerDrawable);
                        }

                    }

                }

                break;
        }

        // イメージの取得と大きさ算出
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds makes decodeResource fill only the size fields of options, without
        // creating a bitmap.
        options.inJustDecodeBounds = true;
        options.inDensity = getResources().getDisplayMetrics().densityDpi;
        options.inScaled = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeResource(resources,
                RootActivityImpl.themeConfig.stampIcon, options);

        // setTextSize takes sp, so the text is getScale() * 11 sp.
        int stampTextSize = (int) (activity.getScale() * 11f);
        // Large icons for the two upper buttons are 23.4% of the screen width wide, and 79% of
        // that tall. On a 1080 px screen that is 252 by 199.
        int stampWidth = (int) (activity.getScreenWidth() * 0.234);
        int stampHeight = (int) (stampWidth * 0.79);
        // With largeIconOffset 0 and a height of 199, the icon is shifted 31 px down and the text
        // sits 39 px below it. A positive offset adds that fraction of the height to both values.
        int stampDrawableTopMargin = (int) ((stampHeight * 0.16) + (stampHeight * RootActivityImpl.themeConfig.largeIconOffset));
        int stampDrawablePadding = (int) ((stampHeight * 0.20) + (stampHeight * RootActivityImpl.themeConfig.largeIconOffset));
        // largeIconOffset is read as dp here for the side padding. Half of that is taken off the
        // top padding, and getScale() * 15 px is taken off the bottom padding.
        int stampPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, RootActivityImpl.themeConfig.largeIconOffset,
                getActivity().getResources().getDisplayMetrics());
        int stampPaddingBottom = (int) (activity.getScale() * 15f);

        Drawable stampTopDrawable = this.resources
                .getDrawable(RootActivityImpl.themeConfig.stampIcon);
        // setCompoundDrawables draws with these bounds instead of the intrinsic size, so the top
        // value pushes the icon down inside its slot.
        stampTopDrawable.setBounds(0, stampDrawableTopMargin, stampWidth,
                stampDrawableTopMargin + stampHeight);
        this.stampButton.setCompoundDrawables(null, stampTopDrawable, null, null);
        this.stampButton.setCompoundDrawablePadding(stampDrawablePadding);
        this.stampButton.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        this.stampButton.setText(RootActivityImpl.themeConfig.stampButtonText);
        this.stampButton.setTextSize(stampTextSize);
        this.stampButton.setTextColor(RootActivityImpl.themeConfig.buttonTextColor);
        // The side padding is replaced; the top and bottom are reduced from the button's current
        // padding. The results are not clamped, so large offsets can make them negative.
        this.stampButton.setPadding(stampPadding,
                this.stampButton.getPaddingTop() - (stampPadding / 2),
                stampPadding,
                this.stampButton.getPaddingBottom() - stampPaddingBottom);

        Drawable historyTopDrawable = this.resources
                .getDrawable(RootActivityImpl.themeConfig.historyIcon);
        // The history button shares the stamp button's icon size, offsets and padding.
        historyTopDrawable.setBounds(0, stampDrawableTopMargin, stampWidth,
                stampDrawableTopMargin + stampHeight);
        this.historyButton.setCompoundDrawables(null, historyTopDrawable, null,
                null);
        this.historyButton.setCompoundDrawablePadding(stampDrawablePadding);
        this.historyButton.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        this.historyButton.setText(RootActivityImpl.themeConfig.historyButtonText);
        this.historyButton.setTextSize(stampTextSize);
        this.historyButton.setTextColor(RootActivityImpl.themeConfig.buttonTextColor);
        this.historyButton.setPadding(stampPadding,
                this.historyButton.getPaddingTop() - (stampPadding / 2),
                stampPadding,
                this.historyButton.getPaddingBottom() - stampPaddingBottom);

        // Fresh options for the news icon; again only its size fields are filled.
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inDensity = getResources().getDisplayMetrics().densityDpi;
        options.inScaled = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeResource(resources,
                RootActivityImpl.themeConfig.newsIcon, options);

        // Small icons for the three lower buttons are 16.4% of the screen width wide, and 77.4% of
        // that tall. On a 1080 px screen that is 177 by 136. With smallIconOffset 0 the icon is
        // shifted 27 px down and the text sits 34 px below it.
        int newsWidth = (int) (activity.getScreenWidth() * 0.164);
        int newsHeight = (int) (newsWidth * 0.774);
        int newsDrawableTopMargin = (int) ((newsHeight * 0.20) + (newsHeight * RootActivityImpl.themeConfig.smallIconOffset));
        int newsDrawablePadding = (int) ((newsHeight * 0.25) + (newsHeight * RootActivityImpl.themeConfig.smallIconOffset));

        Drawable newsTopDrawable = this.resources
                .getDrawable(RootActivityImpl.themeConfig.newsIcon);
        newsTopDrawable.setBounds(0, newsDrawableTopMargin, newsWidth,
                newsDrawableTopMargin + newsHeight);
        this.newsButton
                .setCompoundDrawables(null, newsTopDrawable, null, null);
        this.newsButton.setCompoundDrawablePadding(newsDrawablePadding);
        this.newsButton.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        this.newsButton.setText(RootActivityImpl.themeConfig.newsButtonText);
        // All five buttons share the stamp text size and the stamp side padding.
        this.newsButton.setTextSize(stampTextSize);
        this.newsButton.setTextColor(RootActivityImpl.themeConfig.buttonTextColor);
        this.newsButton.setPadding(stampPadding, this.newsButton.getPaddingTop()
                - (stampPadding / 2), stampPadding,
                this.newsButton.getPaddingBottom() - stampPaddingBottom);

        Drawable webTopDrawable = this.resources
                .getDrawable(RootActivityImpl.themeConfig.webIcon);
        // The web and introduce buttons reuse the news icon's size and offsets.
        webTopDrawable.setBounds(0, newsDrawableTopMargin, newsWidth,
                newsDrawableTopMargin + newsHeight);
        this.webButton.setCompoundDrawables(null, webTopDrawable, null, null);
        this.webButton.setCompoundDrawablePadding(newsDrawablePadding);
        this.webButton.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        this.webButton.setText(RootActivityImpl.themeConfig.webButtonText);
        this.webButton.setTextSize(stampTextSize);
        this.webButton.setTextColor(RootActivityImpl.themeConfig.buttonTextColor);
        this.webButton.setPadding(stampPadding, this.webButton.getPaddingTop()
                - (stampPadding / 2), stampPadding,
                this.webButton.getPaddingBottom() - stampPaddingBottom);

        Drawable introduceTopDrawable = this.resources
                .getDrawable(RootActivityImpl.themeConfig.introduceIcon);
        introduceTopDrawable.setBounds(0, newsDrawableTopMargin, newsWidth,
                newsDrawableTopMargin + newsHeight);
        this.introduceButton.setCompoundDrawables(null, introduceTopDrawable,
                null, null);
        this.introduceButton.setCompoundDrawablePadding(newsDrawablePadding);
        this.introduceButton.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        this.introduceButton.setText(RootActivityImpl.themeConfig.introduceButtonText);
        this.introduceButton.setTextSize(stampTextSize);
        this.introduceButton.setTextColor(RootActivityImpl.themeConfig.buttonTextColor);
        this.introduceButton.setPadding(stampPadding, this.introduceButton.getPaddingTop()
                - (stampPadding / 2), stampPadding,
                this.introduceButton.getPaddingBottom() - stampPaddingBottom);

        LayoutParams param1 = null;
        LayoutParams param2 = null;
        LayoutParams param3 = null;
        LayoutParams param4 = null;
        LayoutParams param5 = null;

        // 全幅表示の場合
        if (RootActivityImpl.themeConfig.layoutMode == ThemeConfig.LayoutMode.FULL_WIDTH) {
            // In full width the buttons sit in the band from createButtons. The upper row has two
            // buttons, each 1 px narrower than half the screen, at the band's top corners. On a
            // 1080 px screen each is 539 by 359, which leaves 2 px between them.
            param1 = new LayoutParams(
                    activity.getScreenWidth() / 2 - 1,
                    (activity.getScreenWidth() / 6 * 2) - 1);
            param1.gravity = Gravity.TOP;
            param1.topMargin = 1;
            this.stampButton.setLayoutParams(param1);

            param2 = new LayoutParams(
                    activity.getScreenWidth() / 2 - 1,
                    (activity.getScreenWidth() / 6 * 2) - 1);
            param2.gravity = Gravity.TOP | Gravity.RIGHT;
            param2.topMargin = 1;
            this.historyButton.setLayoutParams(param2);

            // The lower row has three buttons on the band's bottom edge. The height uses integer
            // division before the multiply: 1080 / 15 * 4 - 1 = 287. The outer buttons are 359
            // wide and the middle one 358.
            param3 = new LayoutParams(
                    activity.getScreenWidth() / 3 - 1,
                    (activity.getScreenWidth() / 15 * 4) - 1);
            param3.gravity = Gravity.BOTTOM | Gravity.LEFT;
            param3.topMargin = (int) RootActivityImpl.themeConfig.lowerButtonTopMargin;
            this.newsButton.setLayoutParams(param3);

            param4 = new LayoutParams(
                    activity.getScreenWidth() / 3 - 2,
                    (activity.getScreenWidth() / 15 * 4) - 1);
            param4.gravity = Gravity.BOTTOM
                    | Gravity.CENTER_HORIZONTAL;
            param4.topMargin = (int) RootActivityImpl.themeConfig.lowerButtonTopMargin;
            this.webButton.setLayoutParams(param4);

            param5 = new LayoutParams(
                    activity.getScreenWidth() / 3 - 1,
                    (activity.getScreenWidth() / 15 * 4) - 1);
            param5.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            param5.topMargin = (int) RootActivityImpl.themeConfig.lowerButtonTopMargin;
            this.introduceButton.setLayoutParams(param5);

        } else if (RootActivityImpl.themeConfig.borderStyle == ThemeConfig.BorderStyle.CLEAR_COLOR) {

            // With clear-color borders the buttons also sit in the band. margineSize is 10 dp in
            // px, and (margineSize * 3) / 3 equals margineSize. At 30 px, each upper button is 540
            // - 30 = 510 px wide and 360 tall, set 20 px in from its side.
            int margineSize = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10,
                    getActivity().getResources().getDisplayMetrics());

            param1 = new LayoutParams((int) ((activity.getScreenWidth() / 2.0) - ((margineSize * 3) / 3)),
                    activity.getScreenWidth() / 6 * 2);
            param1.gravity = Gravity.TOP;
            param1.leftMargin = (margineSize * 2) / 3;
            this.stampButton.setLayoutParams(param1);

            param2 = new LayoutParams((int) ((activity.getScreenWidth() / 2.0) - ((margineSize * 3) / 3)),
                    activity.getScreenWidth() / 6 * 2);
            param2.gravity = Gravity.TOP | Gravity.RIGHT;
            param2.rightMargin = (margineSize * 2) / 3;
            this.historyButton.setLayoutParams(param2);

            // Lower buttons are 30.5% of the width wide and 85% of that tall, 329 by 279 on a 1080
            // px screen. With margineSize 30 they are set 22 px in from the sides and 15 px up
            // from the band's bottom.
            int newsButtonWidth = (int) (activity.getScreenWidth() * (0.305));
            int newsButtonHeight = (int) (newsButtonWidth * (0.85));
            param3 = new LayoutParams(newsButtonWidth, newsButtonHeight);
            param3.gravity = Gravity.BOTTOM | Gravity.LEFT;
            param3.leftMargin = (margineSize * 3) / 4;
            param3.bottomMargin = (margineSize * 1) / 2;
            this.newsButton.setLayoutParams(param3);

            param4 = new LayoutParams(newsButtonWidth, newsButtonHeight);
            param4.gravity = Gravity.BOTTOM
                    | Gravity.CENTER_HORIZONTAL;
            param4.bottomMargin = (margineSize * 1) / 2;
            this.webButton.setLayoutParams(param4);

            param5 = new LayoutParams(newsButtonWidth, newsButtonHeight);
            param5.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            param5.rightMargin = (margineSize * 3) / 4;
            param5.bottomMargin = (margineSize * 1) / 2;
            this.introduceButton.setLayoutParams(param5);
        } else if (RootActivityImpl.themeConfig.layoutMode == ThemeConfig.LayoutMode.COLOR_WIDTH) {

            int margineSize = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10,
                    getActivity().getResources().getDisplayMetrics());

            // In COLOR_WIDTH the buttons sit straight in top_frame, so top margins place them. The
            // upper row starts 510 units down, where the band starts in the other modes, and each
            // button is widened by screenWidth * upperButtonWidthRatio.
            param1 = new LayoutParams((int) ((activity.getScreenWidth() / 2.0) - ((margineSize * 3) / 3) + (activity.getScreenWidth() * RootActivityImpl.themeConfig.upperButtonWidthRatio)),
                    activity.getScreenWidth() / 6 * 2);
            param1.gravity = Gravity.TOP;
            param1.topMargin = (int) (ratio * 510);
            param1.leftMargin = (margineSize * 2) / 3;
            param1.bottomMargin = margineSize;
            this.stampButton.setLayoutParams(param1);

            param2 = new LayoutParams((int) ((activity.getScreenWidth() / 2.0) - ((margineSize * 3) / 3) + (activity.getScreenWidth() * RootActivityImpl.themeConfig.upperButtonWidthRatio)),
                    activity.getScreenWidth() / 6 * 2);
            param2.gravity = Gravity.TOP | Gravity.RIGHT;
            param2.topMargin = (int) (ratio * 510);
            param2.rightMargin = (margineSize * 2) / 3;
            param2.bottomMargin = margineSize;
            this.historyButton.setLayoutParams(param2);

            int newsButtonWidth = (int) (activity.getScreenWidth() * (0.305));
            int newsButtonHeight = (int) (newsButtonWidth * (0.85));
            // The lower row starts 725 units down plus a third of the margin, and each button is
            // widened by screenWidth * lowerButtonWidthRatio.
            param3 = new LayoutParams((int) (activity.getScreenWidth() * RootActivityImpl.themeConfig.lowerButtonWidthRatio + newsButtonWidth), newsButtonHeight);
            param3.gravity = Gravity.TOP | Gravity.LEFT;
            param3.topMargin = (int) (ratio * 725) + (margineSize / 3);
            param3.leftMargin = (margineSize * 3) / 4;
            this.newsButton.setLayoutParams(param3);

            param4 = new LayoutParams((int) (activity.getScreenWidth() * RootActivityImpl.themeConfig.lowerButtonWidthRatio + newsButtonWidth), newsButtonHeight);
            param4.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            param4.topMargin = (int) (ratio * 725) + (margineSize / 3);
            this.webButton.setLayoutParams(param4);

            param5 = new LayoutParams((int) (newsButtonWidth + activity.getScreenWidth() * RootActivityImpl.themeConfig.lowerButtonWidthRatio),
                    newsButtonHeight);
            param5.gravity = Gravity.TOP | Gravity.RIGHT;
            param5.topMargin = (int) (ratio * 725) + (margineSize / 3);
            param5.rightMargin = (margineSize * 3) / 4;
            param5.bottomMargin = (int) (ratio * 110);
            this.introduceButton.setLayoutParams(param5);
        } else {

            int margineSize = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10,
                    getActivity().getResources().getDisplayMetrics());

            // Each upper button is screenWidth * w wide and that width times h tall, placed 510
            // units down like the other direct layouts.
            float w = RootActivityImpl.themeConfig.upperButtonWidth / 640;
            float h = RootActivityImpl.themeConfig.upperButtonHeight / RootActivityImpl.themeConfig.upperButtonWidth;

            param1 = new LayoutParams(
                    (int) (activity.getScreenWidth() * w),
                    (int) ((activity.getScreenWidth() * w) * h));
            param1.gravity = Gravity.TOP;
            param1.topMargin = (int) (ratio * 510);
            param1.leftMargin = (margineSize * 2) / 3;
            param1.bottomMargin = margineSize;
            this.stampButton.setLayoutParams(param1);

            param2 = new LayoutParams(
                    (int) (activity.getScreenWidth() * w),
                    (int) ((activity.getScreenWidth() * w) * h));
            param2.gravity = Gravity.TOP | Gravity.RIGHT;
            param2.topMargin = (int) (ratio * 510);
            param2.rightMargin = (margineSize * 2) / 3;
            param2.bottomMargin = margineSize;
            this.historyButton.setLayoutParams(param2);

            // 上段ボタンの下端位置
            float upperBottom = activity.getScreenWidth() * w * h + (ratio * 510);

            // w and h are reused for the lower row. Its top margin is upperBottom, the upper row's
            // bottom edge, plus half a margin.
            w = RootActivityImpl.themeConfig.lowerButtonWidth / 640;
            h = RootActivityImpl.themeConfig.lowerButtonHeight / RootActivityImpl.themeConfig.lowerButtonWidth;

            param3 = new LayoutParams(
                    (int) (activity.getScreenWidth() * w),
                    (int) ((activity.getScreenWidth() * w) * h));
            param3.gravity = Gravity.TOP | Gravity.LEFT;
            param3.topMargin = (int) upperBottom + (margineSize / 2);
            param3.leftMargin = (margineSize * 3) / 4;
            this.newsButton.setLayoutParams(param3);

            param4 = new LayoutParams(
                    (int) (activity.getScreenWidth() * w),
                    (int) ((activity.getScreenWidth() * w) * h));
            param4.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            param4.topMargin = (int) upperBottom + (margineSize / 2);
            this.webButton.setLayoutParams(param4);

            param5 = new LayoutParams(
                    (int) (activity.getScreenWidth() * w),
                    (int) ((activity.getScreenWidth() * w) * h));
            param5.gravity = Gravity.TOP | Gravity.RIGHT;
            param5.topMargin = (int) upperBottom + (margineSize / 2);
            param5.rightMargin = (margineSize * 3) / 4;
            param5.bottomMargin = (int) (ratio * 120);
            this.introduceButton.setLayoutParams(param5);

        }

    }

    /*
     * ------------------------------------------------------------------- //
	 * ボタンタップ時の処理を記述 ------------------------------------------------------------------- //
	 */
    private void bindClickListeners() {

        /**
         * スタンプボタン処理
         */
        this.stampButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap sets a new listener on the shared animation, replacing the previous
                // one, so the dispatch that runs at the end is the one set by the latest tap.
                buttonAnim.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // Navigation happens only after the press animation has finished.
                        navigation.dispatch(screenName, "move_stamp", -1);
                    }
                });
                // The animation plays on the tapped view itself.
                v.startAnimation(buttonAnim);
            }
        });

        /**
         * 利用履歴ボタン処理
         */
        this.historyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonAnim.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {

                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        navigation.dispatch(screenName, "move_history", -1);
                    }
                });
                v.startAnimation(buttonAnim);
            }
        });

        /**
         * おしらせボタン処理
         */
        this.newsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonAnim.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        navigation.dispatch(screenName, "move_news", -1);
                    }
                });
                v.startAnimation(buttonAnim);
            }
        });

        /**
         * HPボタン処理
         */
        this.webButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonAnim.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // With the web tab on, the action is dispatched without a URL. Otherwise
                        // the target is chosen in this order: payment URL, then external reserve,
                        // then in-app reserve, then the homepage URL; both reserve kinds try the
                        // phone before the URL.
                        if (activity.webTabEnabled) {
                            navigation.dispatch(screenName, "move_web", null);
                        } else {
                            String url = "";
                            activity.sendScreenName(getActivity().getString(R.string.ga_homepage));
                            // The step name of the shop's order step. When payment is enabled it
                            // is replaced by "Payment".
                            String orderStep = RootActivityImpl.orderStepMap.getStepName(RootActivityImpl.shopInfo.getOrderStepId());

                            if (RootActivityImpl.shopInfo.isPaymentEnabled()) {
                                orderStep = "Payment";
                            }
                            // For example, with payment disabled but a step named "Payment", the
                            // payment URL is still opened here.
                            if (orderStep.equals("Payment")) {
                                url = RootActivityImpl.shopInfo.getPaymentUrl();
                                Bundle data = new Bundle();
                                data.putString("MOVE_URL", url);
                                navigation.dispatch(screenName, "move_web", data);
                            } else {
                                if (RootActivityImpl.shopInfo.isPaymentEnabled()) {
                                    url = RootActivityImpl.shopInfo.getPaymentUrl();
                                } else if (RootActivityImpl.shopInfo.isExternalReserve()) {
                                    // With external reserve, a phone number dispatches
                                    // CALL_RESERVE and returns. With only a URL, that URL opens
                                    // with ACCESS set to "1". With neither, the code falls through
                                    // and opens an empty MOVE_URL.
                                    if (RootActivityImpl.shopInfo.getReservePhone() != null
                                            && !RootActivityImpl.shopInfo.getReservePhone().equals("")) {
                                        navigation.dispatch(screenName,
                                                "CALL_RESERVE", null);
                                        return;
                                    }
                                    if (RootActivityImpl.shopInfo.getReserveUrl() != null
                                            && !RootActivityImpl.shopInfo.getReserveUrl().equals("")) {
                                        Bundle data = new Bundle();
                                        data.putString("MOVE_URL",
                                                RootActivityImpl.shopInfo.getReserveUrl());
                                        data.putString("ACCESS", "1");
                                        navigation.dispatch(screenName,
                                                "move_web", data);
                                        return;
                                    }
                                } else {
                                    // In-app reserve also tries the phone first, then the reserve
                                    // URL, else an empty URL. With reserve off, the app's homepage
                                    // URL is used.
                                    if (RootActivityImpl.shopInfo.isReserveEnabled()) {
                                        if (RootActivityImpl.shopInfo.getReservePhone() != null
                                                && !RootActivityImpl.shopInfo.getReservePhone().equals("")) {
                                            navigation.dispatch(screenName,
                                                    "CALL_RESERVE", null);
                                            return;
                                        }
                                        if (RootActivityImpl.shopInfo.getReserveUrl() != null
                                                && !RootActivityImpl.shopInfo.getReserveUrl().equals("")) {
                                            url = RootActivityImpl.shopInfo.getReserveUrl();
                                        } else {
                                            url = "";
                                        }
                                    } else {
                                        url = RootActivityImpl.appSettings.getHomepageUrl();
                                    }
                                }
                                // Every branch that did not return opens url through the same
                                // move_web dispatch.
                                Bundle data = new Bundle();
                                data.putString("MOVE_URL", url);
                                navigation.dispatch(screenName, "move_web", data);
                            }
                        }

                    }
                });
                v.startAnimation(buttonAnim);
            }
        });
        /**
         * 店舗紹介ボタン処理
         */
        this.introduceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonAnim.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {

                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        navigation.dispatch(screenName, "move_introduce", -1);
                    }
                });
                v.startAnimation(buttonAnim);
            }
        });
    }

    // スライドショーのタイマーを設定
    public void scheduleSlide(final ViewPager viewpager) {
        // Each run shows one slide and then calls scheduleSlide again, so the show is a chain of
        // one-shot posts. stopSlide breaks the chain by clearing the handler's queue.
        slideRunnable = new Runnable() {
            public void run() {
                autoSliding = true;
                int currentPage = viewpager.getCurrentItem();
                // Page count including the appended copy.
                loopLimit = itemCount + 1;
                if (itemCount == 2) {
                    // With two slides the pages go 0, 1, 0, 1..., each with a 500 ms scroll. The
                    // first run selects page 0, where the pager already is.
                    if (currentSlide == itemCount) {
                        currentSlide = 0;
                    }
                    slideScroller.setDuration(500);
                    viewpager.setCurrentItem(currentSlide++, true);
                    viewpager.setOnPageChangeListener(pageListener);
                } else {
                    // Resync after a manual swipe: if the pager is ahead of the planned slide
                    // (other than on the copy), or more than one page behind it, the next slide
                    // becomes the page after the current one. For example, with 5 slides, planned
                    // slide 2 and the pager at 4, the next slide is 5, the copy.
                    if ((currentPage > currentSlide && currentPage != (loopLimit - 1))
                            || currentPage < currentSlide - 1) {
                        currentSlide = currentPage + 1;
                    }
                    // From the copy page the move to index 0 uses a zero-length scroll, so the
                    // jump to the identical first slide is not seen.
                    if (currentPage == (loopLimit - 1)) {
                        slideScroller.setDuration(0);
                    } else {
                        slideScroller.setDuration(500);
                    }
                    viewpager.setCurrentItem(currentSlide, true);
                    viewpager.setOnPageChangeListener(pageListener);
                    // With 3 slides the pages go 0, 1, 2, 3 (the copy). currentSlide then reaches
                    // 4, wraps to 0, and the next run jumps at once from page 3 to 0.
                    currentSlide++;
                    if (currentSlide >= loopLimit) {
                        slideScroller.setDuration(0);
                        currentSlide = 0;
                    }
                }
                scheduleSlide(viewpager);
            }
        };
        // The 550 ms delay applies whenever the next slide is 0: the first run, and the run that
        // jumps back from the copy.
        slideDelay = (currentSlide == 0) ? 550 : activity.slideInterval;
        handler.postDelayed(slideRunnable, slideDelay);
    }

    // スライドショーの停止
    public void stopSlide() {
        // A null token removes every pending callback and message on this handler, not only
        // slideRunnable.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPageControlSelected(int position) {
        // The control's position minus one is used as the pager index, so position 1 shows the
        // first page.
        viewPager.setCurrentItem(position - 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passed as the source name to every navigation.dispatch call.
        screenName = "TopFragment";
        // Cached here. run() and onDestroyView use this field, including when getActivity() has
        // started returning null.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup parent = null;
        // Without a container no view is created.
        if (container == null) {
            return null;
        }

        // A kept layout is taken off its old parent before being returned, since a view can have
        // only one parent. Setup is not run again for it.
        if (rootLayout != null) {
            parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        // Inflated without a parent; the container attaches it.
        rootLayout = (RelativeLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_top, null);
        // アニメーション設定
        buttonAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.top_btn_anim);
        // The thread only posts setupAll to the main looper, so setup runs after this method has
        // returned the layout.
        new Thread(this).start();

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // After the superclass call, the static shake flag is turned off.
        super.onDestroy();

        //　シェイク機能を無効化
        RootActivityImpl.shakeEnabled = false;
    }

    @Override
    public void onDestroyView() {
        ViewGroup parent = null;
        // Cleared when the view goes away; onResume sets it again.
        activity.topVisible = false;
        super.onDestroyView();
        if (rootLayout != null) {
            parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                // Detaching here lets the next onCreateView reuse the same layout.
                parent.removeView(rootLayout);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The show stops while the screen is away; onResume starts it again.
        stopSlide();
    }

    @Override
    public void onResume() {

        super.onResume();

        if (activity != null) {
            // The refresh request is cleared before refreshScreen runs.
            activity.refreshRequested = false;
            activity.refreshScreen();

            //　ＣＴＡタップフラグをもとに戻す
            activity.ctaTapped = false;

            //　他のActivityへ遷移時のトラッカー用にパラメータをセット
            activity.topVisible = true;
            activity.selectedMenuIndex = 0;

            //ナビゲーションバーの選択状態をすべて未選択にする
            if (activity.navigationBar != null) {
                // All four navigation bar modes are reset to 0.
                activity.navigationBar.setLeftButtonMode(0);
                activity.navigationBar.setLeftIconMode(0);
                activity.navigationBar.setRightButtonMode(0);
                activity.navigationBar.setRightIconMode(0);
            }
            if (activity.footerFragment != null) {
                // The footer is shown with tab 0 selected.
                activity.setFooterVisible(true);
                activity.footerFragment.selectTab(0);
            }
            // On the first resume the pager is not set up yet: setupAll starts the show.
            if (viewPager != null && activity.slideShowEnabled && itemCount > 1) {
                // Restarts the timer from the current currentSlide; the delay is 550 ms if that is
                // 0.
                scheduleSlide(viewPager);
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void run() {
        try {
            // The handler on the main looper makes setupAll run on the UI thread, although run()
            // itself runs on the thread started in onCreateView.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The screen may have been closed before this ran.
                    if (getActivity() == null) {
                        // Uses the cached activity field, since getActivity() is null here.
                        activity.setLoading(false);
                        return;
                    }
                    // The loading indicator is turned off and the screen name is sent only after
                    // all views are built.
                    setupAll();
                    activity.setLoading(false);
                    activity.sendScreenName(getActivity().getString(R.string.ga_top));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
