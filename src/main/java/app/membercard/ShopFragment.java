/*
 * Lists member shops in a RecyclerView, choosing which shops to show from the fragment arguments
 * and building each row's layout in code. onCreate reads the arguments and shows a loading state.
 * onCreateView inflates the layout once and starts a thread that waits 400 ms, then posts
 * buildView to the main thread, which filters RootActivityImpl.shops into visibleItems and
 * attaches the list. Each ShopRow rebuilds its children on every bind, loads a thumbnail and
 * toggles star icons. Favorites live in FavoritePrefs, changed at once, or in favoriteStore,
 * changed by a dispatched FAVORITE_CHANGE and confirmed by polling threads sharing favoriteDone.
 */
package app.membercard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import base.BaseFragment;
import util.BitmapUtil;
import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;
import model.ShopItem;
import image.ImageLoader;
import prefs.FavoritePrefs;

/**
 * Implements Runnable so that the first onCreateView can start this fragment on a thread: run
 * waits 400 ms and then posts buildView to the main thread.
 */
public class ShopFragment extends BaseFragment implements Runnable{

    /**
     * Inflated once and kept while the fragment lives. onCreateView reuses it whenever it is
     * non-null, and onDestroy clears it.
     */
    View	rootView;
    RootActivityImpl activity;
    Resources resources;

    private final int defaultCategory = -1;
    private final int defaultType = -1;

    RecyclerView recyclerView;
    ShopAdapter adapter;

    int categoryId;
    String categoryName;

    LinearLayout accessLayout;
    TextView accessText;

    /**
     * Set in onPause and cleared in onStart. While it is true, rows drop thumbnails that finish
     * loading.
     */
    boolean paused = false;
    /**
     * Read from the CategoryToShop argument, which reads as false when absent. When true,
     * favorites come from FavoritePrefs and change without a dispatched request, row taps do
     * nothing, the drawer is disabled and the list gets no bottom margin.
     */
    boolean categoryToShop;
    /**
     * Set when a list is built from favoriteStore ids. FavoriteRemoveTask then rebuilds the list
     * instead of only flipping the star. Nothing here sets it back to false.
     */
    public boolean filteredByFavorites = false;

    /**
     * Set when buildView picks the FavoritePrefs list. Removing a favorite then drops the row from
     * the list instead of flipping its star.
     */
    boolean favoriteMode = false;
    /**
     * Shared by the add and remove polling tasks. It is reset to false before each task starts and
     * set true on the main thread by a check that sees the change. The worker thread reads it
     * between sleeps to stop polling.
     */
    boolean favoriteDone = false;

    /**
     * Holds the TYPE_SEARCH argument. The value search_map switches to the all-shops list, a
     * distance label and taller rows. It must be non-null, since equals is called on it.
     */
    String searchType = "";
    /**
     * The shops currently listed. It is rebuilt by buildView, by the delayed refresh in
     * onCreateView, by removeFavoriteItem and by refreshFavorites, and each rebuild is handed to
     * adapter.setItems.
     */
    List visibleItems = new ArrayList<>();
    /**
     * Reference to RootActivityImpl.shops.getItems(), taken again at each full rebuild.
     * refreshFavorites searches it without fetching it again.
     */
    ArrayList allItems = new ArrayList<>();

    /**
     * Runs on the main thread, once per inflated view. It sets the title from the arguments,
     * creates the RecyclerView and adapter, picks visibleItems by mode and adds the list to the
     * news_frame inside the ScrollView. It needs rootView inflated and activity set before it
     * runs.
     */
    private void buildView() {

        // Scale factor for every hard-coded size. For example, density 2 and scale 1.5 give 3, so
        // the 80-unit title height becomes 240 px.
        float relativeRadio = activity.getDensity() * activity.getScale();

        FrameLayout contentLayer = (FrameLayout) ((ScrollView)rootView.findViewById(R.id.scrollView1)).findViewById(R.id.news_frame);

        LinearLayout.LayoutParams lyaoutParams;

        Bundle bundle = this.getArguments();

        // カテゴリー名表示
        TextView	shopCategoryTextView;
        shopCategoryTextView = ((TextView)rootView.findViewById(R.id.titlecate));

        // In search_map mode the category argument is not read, so categoryId keeps its field
        // default of 0. That sends the selection below to the branch that lists every shop.
        if (searchType.equals("search_map")) {
            categoryName = "現在地から探す";
        } else {
            // getInt returns 0 when CATEGORY_ID is absent, which also lands in the category
            // branch. Only a negative id selects a favorites list.
            categoryId = bundle.getInt("CATEGORY_ID");
            categoryName = bundle.getString("CATEGORY_SHOP");
        }


        // The title bar is 80 units high with a 5-unit top margin, both scaled by relativeRadio.
        lyaoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(80 * relativeRadio));
        lyaoutParams.topMargin = (int)(5 * relativeRadio);
        shopCategoryTextView.setLayoutParams(lyaoutParams);
        shopCategoryTextView.setText(categoryName);
        shopCategoryTextView.setBackgroundColor(Color.WHITE);
        shopCategoryTextView.setGravity(Gravity.CENTER_VERTICAL);
        int paddingTop = (int)(10 * relativeRadio);
        int paddingLeft = (int)(15 * relativeRadio);
        shopCategoryTextView.setPadding(paddingTop,paddingTop,paddingLeft,paddingLeft);
        shopCategoryTextView.setSingleLine();
        shopCategoryTextView.setTextColor(Color.rgb(64,64,64));
        shopCategoryTextView.setTextSize(14.0f*activity.getScale());

        //全てのアイテムのリストを作成
        allItems = RootActivityImpl.shops.getItems();
        // The list is created in code here and appended to contentLayer. The reuse path in
        // onCreateView calls adapter.setItems instead of buildView, so this view is created once
        // per inflated rootView.
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        //アダプターをセット
        adapter = new ShopAdapter();
        recyclerView.setAdapter(adapter);

        // Selection by mode. A negative categoryId lists favorites, from FavoritePrefs when
        // categoryToShop is set and from favoriteStore otherwise. search_map lists every shop, and
        // any other id keeps the shops whose category matches. The refresh in onCreateView repeats
        // these rules, so the two must change together.
        visibleItems = new ArrayList<>();
        if (categoryId < 0) {
            //カテゴリーIDがデフォルト値だった場合の処理
            if (categoryToShop) {
                // FavoritePrefs keeps ids as text with a trailing comma, e.g. "3,7,12,". split
                // drops trailing empty strings, giving [3, 7, 12]. An empty string gives one empty
                // entry, which matches no shop.
                String ids = FavoritePrefs.getInstance(activity.getApplicationContext()).getIds();
                List<String> items = new ArrayList<String>(Arrays.asList(ids.split(",")));

                favoriteMode = true;
                // Keeps the order of allItems. A shop matches when its id, as a string, equals one
                // of the entries.
                for (int i = 0; i < allItems.size(); i++) {
                    if (items.contains(String.valueOf(RootActivityImpl.shops.getItems().get(i).getId())))
                        visibleItems.add((ShopItem) allItems.get(i));
                }
            } else {
                // With no favoriteStore ids the list stays empty and filteredByFavorites stays
                // false.
                if (RootActivityImpl.favoriteStore.getFavoriteIds() == null || RootActivityImpl.favoriteStore.getFavoriteIds().size() == 0) {
                    //special 何もしない
                } else {
                    filteredByFavorites = true;
                    // Walks the favorite ids from last to first, so the list follows reverse
                    // favorite order: ids [5, 9, 2] list shop 2, then 9, then 5. Each id is
                    // matched against every shop, so an id stored twice shows its shop twice.
                    for (int i = RootActivityImpl.favoriteStore.getFavoriteIds().size() - 1; i >= 0; i--) {
                        for (int j = 0; j < allItems.size(); j++) {
                            if (((ShopItem) allItems.get(j)).getId() == RootActivityImpl.favoriteStore.getFavoriteIds().get(i)) {
                                visibleItems.add(allItems.get(j));
                            }
                        }
                    }
                }
            }
        } else {
            //カテゴリーIDが選択されていた場合の処理
            if (searchType.equals("search_map")) {
                for (int i = 0; i < allItems.size(); i++)
                    visibleItems.add((ShopItem) allItems.get(i));
            } else {
                for (int i = 0; i < allItems.size(); i++) {
                    if (((ShopItem) allItems.get(i)).getCategoryId() == categoryId) {
                        visibleItems.add((ShopItem) allItems.get(i));
                    }
                }
            }
        }
        adapter.setItems(visibleItems);

        FrameLayout.LayoutParams recyclerLayoutParams;
        recyclerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        recyclerLayoutParams.gravity = Gravity.TOP;
        // Only the categoryToShop list sits flush with the bottom. The other modes keep 108 scaled
        // units free below it.
        if (categoryToShop) {
            recyclerLayoutParams.bottomMargin = 0;
        } else {
            recyclerLayoutParams.bottomMargin = (int)(108 * relativeRadio);
        }
        recyclerView.setLayoutParams(recyclerLayoutParams);
        contentLayer.addView(recyclerView);
    }

    /**
     * Holds its own copy of the shop list. Each bind rebuilds the whole row from one ShopItem.
     */
    private class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ShopViewHolder> {

        private List items = new ArrayList();

        /**
         * Clears and refills its own list before notifying, so the caller's list is never shared.
         * notifyDataSetChanged then rebinds every row on screen.
         */
        public void setItems(List items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every holder gets a fresh ShopRow with its own ImageLoader. The row's children are
            // built later, in bind.
            ShopRow shopRow = new ShopRow(parent.getContext());
            return new ShopViewHolder(shopRow);
        }

        @Override
        public void onBindViewHolder(ShopAdapter.ShopViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void bindItem(ShopFragment.ShopAdapter.ShopViewHolder holder, int position) {
            holder.bind(position);
        }

        // ViewHolder
        private class ShopViewHolder extends RecyclerView.ViewHolder {
            public ShopViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * position indexes the adapter's copy, not the fragment's visibleItems.
             */
            public void bind(int position) {
                ShopRow rowView = (ShopRow) itemView;
                // A recycled row still holds the previous shop's views, so they are removed before
                // bindShop adds a new set. bindShop also overwrites shopId, so a late thumbnail
                // for the old shop is ignored.
                rowView.removeAllViews();

                ShopItem shop = (ShopItem) items.get(position);
                rowView.bindShop(shop);
            }
        }
    }

    // 初回のみ読み込み
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenName = "ShopFragment";

        Bundle bundle = this.getArguments();

        // The arguments must be present, since bundle is used without a null check.
        categoryToShop = bundle.getBoolean("CategoryToShop");

        searchType = bundle.getString("TYPE_SEARCH");
        // This cast reference stays set for the fragment's life. run uses it even after
        // getActivity() has returned null.
        activity = (RootActivityImpl) getActivity();


        // ヘッダー・メニュー表示
        activity.headerVisible = false;
        activity.menuVisible	= true;

        // メニュー更新
        activity.refreshScreen();

        // The loading state set below is cleared only in run, after buildView or after the
        // detached check.
        resources = getActivity().getResources();

        // ローディング表示
        activity.setLoading(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuse path: the fragment kept rootView from an earlier view. A View can have only one
        // parent, so it is detached from the old one and returned as it is.
        if (rootView != null){
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }

            // Instead of rebuilding the views, this thread waits 400 ms. It then reselects
            // visibleItems on the main thread from current shop and favorite data, using the same
            // rules as buildView, and so picks up any change made since.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // If the sleep is interrupted, the empty catch below skips the refresh.
                        Thread.sleep(400);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {

                                //全てのアイテムのリストを作成
                                allItems = RootActivityImpl.shops.getItems();
                                visibleItems.clear();

                                // categoryId and searchType still hold the values from the first
                                // build, so the same mode is chosen.
                                if (categoryId < 0) {
                                    //カテゴリーIDがデフォルト値だった場合の処理
                                    if (categoryToShop) {
                                        String ids = FavoritePrefs.getInstance(activity.getApplicationContext()).getIds();
                                        List<String> items = new ArrayList<String>(Arrays.asList(ids.split(",")));

                                        for (int i = 0; i < allItems.size(); i++) {
                                            if (items.contains(String.valueOf(RootActivityImpl.shops.getItems().get(i).getId())))
                                                visibleItems.add((ShopItem) allItems.get(i));
                                        }
                                    } else {
                                        if (RootActivityImpl.favoriteStore.getFavoriteIds() == null || RootActivityImpl.favoriteStore.getFavoriteIds().size() == 0) {
                                            //special 何もしない
                                        } else {
                                            filteredByFavorites = true;
                                            for (int i = RootActivityImpl.favoriteStore.getFavoriteIds().size() - 1; i >= 0; i--) {
                                                for (int j = 0; j < allItems.size(); j++) {
                                                    if (((ShopItem) allItems.get(j)).getId() == RootActivityImpl.favoriteStore.getFavoriteIds().get(i)) {
                                                        visibleItems.add(allItems.get(j));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    //カテゴリーIDが選択されていた場合の処理
                                    if (searchType.equals("search_map")) {
                                        for (int i = 0; i < allItems.size(); i++)
                                            visibleItems.add((ShopItem) allItems.get(i));
                                    } else {
                                        for (int i = 0; i < allItems.size(); i++) {
                                            if (((ShopItem) allItems.get(i)).getCategoryId() == categoryId) {
                                                visibleItems.add((ShopItem) allItems.get(i));
                                            }
                                        }
                                    }
                                }

                                // The adapter shows its own copy: the rebuilt list is handed to it.
                                adapter.setItems(visibleItems);
                            }
                        });

                    } catch (Exception e) {

                    }
                }
            }).start();

            return rootView;
        }

        // インフレータからxmlを読み込む
        rootView = inflater.inflate(R.layout.fragment_shop, container, false);
        // First creation inflates the layout once and gives it the background color that the row
        // spacers also use.
        rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));

        // Starts run on a new thread, so buildView runs about 400 ms later on the main thread.
        new Thread(this).start();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // With rootView cleared, a later onCreateView on this instance inflates afresh instead of
        // reusing.
        if (rootView != null) {
            rootView = null;

        }

        System.gc();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // activity is null only if onCreate never ran. Otherwise the navigation bar and drawer are
        // reset each time the screen resumes.
        if (activity != null) {
            activity.refreshScreen();

            if (activity.navigationBar != null) {
                // ヘッダー表示
                activity.navigationBar.setLeftButtonMode(1);

                // フッター表示
                activity.navigationBar.setLeftIconMode(1);

                // The right button and icon are set only outside categoryToShop mode. In that mode
                // they keep whatever state they already had.
                if (!categoryToShop) {
                    activity.navigationBar.setRightButtonMode(2);
                    activity.navigationBar.setRightIconMode(2);
                }
            }

            if (categoryToShop) {
                activity.setDrawerEnabled(false);
            } else {
                // With no drawer menu the method returns without enabling the drawer.
                if (activity.drawerMenu == null) return;
                activity.setDrawerEnabled(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        paused = false;
    }

    @Override
    public void run() {
        try {
            // Gives the fragment 400 ms before building. An interruption lands in the empty catch,
            // so neither buildView nor the loading reset runs.
            Thread.sleep(400);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {

                    // The screen may have been closed while this waited.
                    if (getActivity() == null) {
                        // Without an attached activity the view is not built. The loading state is
                        // still cleared through the stored activity reference.
                        activity.setLoading(false);
                        return;
                    }
                    buildView();

                    // ローディング非表示
                    activity.setLoading(false);
                }
            });
        } catch (Exception e) {

        }
    }

    // ShopRowはテーブルレイアウト
    class ShopRow extends TableRow implements ImageLoader.ImageLoadListener, Runnable{
        // 読み込む店舗画像ID
        String shopId = "";
        // 店舗画像を読み込むオブジェクト
        ImageLoader imageLoader;
        // 読み込んだ店舗画像
        Bitmap loadedImage;
        // 店舗画像を表示するビュー
        ImageView thumbnail;

        /**
         * Each row owns one ImageLoader and is its listener, so every result comes back to this
         * row's onImageLoaded.
         */
        public ShopRow(Context context){
            super(context);

            imageLoader = new ImageLoader(getActivity());
            imageLoader.setListener(this);
        }

        // 店舗1件分の表示を組み立てる
        private TableRow bindShop(final ShopItem shop) {

            // Builds the row as nested FrameLayouts placed at fixed scaled offsets: a top rule,
            // the name, a thumbnail block with stars, a text column, a bottom rule and a
            // background-colored spacer. It is called on every bind, after removeAllViews.
            FrameLayout.LayoutParams lyaoutParams;

            float relativeRadio =  activity.getDensity() *  activity.getScale();

            // remMargin is 10 dp converted with the display metrics, unlike the other sizes, which
            // use relativeRadio. It sets the thumbnail block's right margin (half of it) and its
            // bottom margin.
            int remMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

            thumbnail = new ImageView(getActivity());
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // リスト画像を含むレイヤ
            FrameLayout frameLayout = new FrameLayout(getActivity());

            // 線の追加
            Bitmap originalImage1;
            // Bitmaps are resized only when scale is not 1. The rule image is stretched to the
            // item width and keeps a scaled height.
            originalImage1 = BitmapFactory.decodeResource(resources, R.drawable.common_line);
            if (activity.getScale() != 1) {
                originalImage1 = BitmapUtil.resize(originalImage1, activity.getItemWidth(), originalImage1.getHeight() * activity.getScale());
            }
            ImageView ImageView2 = new ImageView(getActivity());
            ImageView2.setImageBitmap(originalImage1);
            ImageView2.setScaleType(ImageView.ScaleType.FIT_XY);
            // The rule is 1 scaled unit high and uses FIT_XY, so the bitmap is squeezed to that
            // height.
            lyaoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(1 * relativeRadio));
            lyaoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            ImageView2.setLayoutParams(lyaoutParams);
            frameLayout.addView(ImageView2);

            // 店舗名
            TextView shopName = new TextView(getActivity());
            // The name is fixed to the item width and kept on one line, so a long name is cut with
            // an ellipsis.
            lyaoutParams = new FrameLayout.LayoutParams((int)activity.getItemWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
            lyaoutParams.gravity = Gravity.LEFT;
            lyaoutParams.topMargin = (int)(15 * relativeRadio);
            shopName.setEllipsize(TextUtils.TruncateAt.END);
            shopName.setLayoutParams(lyaoutParams);
            shopName.setSingleLine();
            int remMargin2 = (int)(15 * relativeRadio);
            int remMargin3 = (int)(2 * relativeRadio);
            shopName.setPadding(remMargin2,remMargin3,remMargin2,remMargin3);
            shopName.setTypeface(null, Typeface.BOLD);
            int colorInt = Color.parseColor("#646464");
            shopName.setTextColor(colorInt);
            shopName.setTextSize(13.0f * activity.getScale());
            shopName.setText(shop.getName());
            frameLayout.addView(shopName);

            // 画像を含むレイヤ
            FrameLayout frameLayout2 = new FrameLayout(getActivity());
            // search_map rows get a 230-unit thumbnail block instead of 214, which leaves room for
            // the distance label at 190.
            if ((searchType.equals("search_map"))) {
                lyaoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (230 * relativeRadio));
                ;
            } else {
                lyaoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (214 * relativeRadio));
            }
            lyaoutParams.gravity = Gravity.LEFT;
            // Margins of 16 and 70 scaled units place the block below the name. For example, at
            // relativeRadio 2 the block starts 140 px down.
            lyaoutParams.setMargins((int)(16 * relativeRadio), (int)(70 * relativeRadio), (remMargin / 2), (remMargin));
            frameLayout2.setLayoutParams(lyaoutParams);

            Bitmap originalImage2;
            originalImage2 = BitmapFactory.decodeResource(resources, R.drawable.no_img);
            if (activity.getScale() != 1) {
                originalImage2 = BitmapUtil.resize(originalImage2, originalImage2.getWidth() * activity.getScale(), originalImage2.getHeight() * activity.getScale());
            }

            // The scaled size of the no-image placeholder fixes the thumbnail's size, whatever
            // image loads later. Through width and height it also fixes the text column's left
            // edge and the bottom rule's position.
            int height = originalImage2.getHeight();
            int width = originalImage2.getWidth();
            int targetImageId = 0;

            // imageId must be null, empty or numeric text, because Integer.valueOf throws on any
            // other text. Only a positive id starts a load, keyed by shopId so that onImageLoaded
            // can match it.
            shopId = shop.getImageId();
            if (shopId != null && !shopId.equals("")) {
                targetImageId = Integer.valueOf(shopId);
            }
            if (targetImageId > 0) {
                // 画像IDがあれば店舗画像を読み込む
                String uri = "id=" + shopId;

                imageLoader.load(getActivity(), uri, shopId);
            } else {
                thumbnail.setImageBitmap(originalImage2);
            }
            // The placeholder stays until onImageLoaded posts the loaded bitmap over it.
            thumbnail.setImageBitmap(originalImage2);
            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(width, height);
            thumbnail.setLayoutParams(lp1);
            frameLayout2.addView(thumbnail);

            // お気に入りの星画像

            ImageView imageView;
            imageView = new ImageView(getActivity());
            Bitmap store_star_off_image2;

            store_star_off_image2 = BitmapFactory.decodeResource(resources, R.drawable.multi_list_star_off);

            if (activity.getScale() != 1) {
                store_star_off_image2 = BitmapUtil.resize(store_star_off_image2, store_star_off_image2.getWidth() * activity.getScale(), store_star_off_image2.getHeight() * activity.getScale());
            }

            // Both star images sit at the same spot, 136 scaled units down, and visibility decides
            // which one shows.
            int topMargin = (int)(136 * relativeRadio);
            lyaoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);

            lyaoutParams.topMargin = topMargin;

            imageView.setLayoutParams(lyaoutParams);
            imageView.setImageBitmap(store_star_off_image2);

            frameLayout2.addView(imageView);

            ImageView imageView2;
            imageView2 = new ImageView(getActivity());
            Bitmap store_star_on_image2;

            store_star_on_image2 = BitmapFactory.decodeResource(resources, R.drawable.multi_list_star_on);

            if (activity.getScale() != 1) {
                store_star_on_image2 = BitmapUtil.resize(store_star_on_image2 , store_star_on_image2.getWidth() * activity.getScale(), store_star_on_image2.getHeight() * activity.getScale());
            }

            lyaoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
            lyaoutParams.topMargin = topMargin;
            imageView2.setLayoutParams(lyaoutParams);
            imageView2.setImageBitmap(store_star_on_image2);
            frameLayout2.addView(imageView2);

            // By default the off star shows. That state stays when favoriteStore has no ids.
            imageView2.setVisibility(View.GONE);

            imageView.setVisibility(View.VISIBLE);
            // categoryToShop rows compare the id, as text, with the FavoritePrefs entries. Other
            // rows look up the int id in favoriteStore.
            if (categoryToShop) {
                String ids = FavoritePrefs.getInstance(activity.getApplicationContext()).getIds();
                List<String> items = new ArrayList<String>(Arrays.asList(ids.split(",")));

                if (!items.contains(String.valueOf(shop.getId()))) {
                    imageView2.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView2.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                }
            } else {
                if (RootActivityImpl.favoriteStore.getFavoriteIds() == null || RootActivityImpl.favoriteStore.getFavoriteIds().size() == 0) {
                    // 初期値
                } else if (!RootActivityImpl.favoriteStore.getFavoriteIds().contains(shop.getId())) {
                    imageView2.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView2.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                }
            }

            // Distance label for search_map rows, centered 190 units down. A distance of 1.234
            // shows as 1.23 km, with the decimal mark of the default locale.
            if (searchType.equals("search_map")) {
                LinearLayout layoutDistance = new LinearLayout(getActivity());
                layoutDistance.setOrientation(LinearLayout.HORIZONTAL);
                lyaoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lyaoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                lyaoutParams.topMargin = (int) (190 * relativeRadio);
                ;
                layoutDistance.setLayoutParams(lyaoutParams);

                //距離(数値のみ)
                String strDisplayDistance = String.format("%.2f", shop.getDistance());
                TextView distanceValueTextView = new TextView(getActivity());
                distanceValueTextView.setTextSize(14.0f * activity.getScale());
                distanceValueTextView.setText(strDisplayDistance);
                distanceValueTextView.setTypeface(Typeface.DEFAULT_BOLD);
                distanceValueTextView.setTextColor(Color.rgb(7, 140, 216));
                lyaoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutDistance.addView(distanceValueTextView);

                //距離の単位
                TextView distanceUnitTextView = new TextView(getActivity());
                distanceUnitTextView.setTextSize(11.0f * activity.getScale());
                distanceUnitTextView.setText("km");
                distanceUnitTextView.setTextColor(Color.rgb(7, 140, 216));
                lyaoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutDistance.addView(distanceUnitTextView);

                frameLayout2.addView(layoutDistance);
            }
            frameLayout.addView(frameLayout2);

            LinearLayout layout = new LinearLayout(getActivity());
            // The text column is 415 by 240 scaled units and sits 61 units down.
            lyaoutParams = new FrameLayout.LayoutParams((int)(415 * relativeRadio), (int)(240 * relativeRadio));
            lyaoutParams.topMargin = (int)(61 * relativeRadio);
            // The column starts 35 scaled units past the thumbnail's width. For example, width 150
            // px at relativeRadio 2 gives a left margin of 220 px.
            lyaoutParams.leftMargin = (int)(width + 35 * relativeRadio);
            layout.setLayoutParams(lyaoutParams);
            layout.setOrientation(LinearLayout.VERTICAL);

            // アクセス
            accessLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams lpAccess = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            accessLayout.setLayoutParams(lpAccess);

            accessText = new TextView(getActivity());
            LinearLayout.LayoutParams lpAccessText = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lpAccessText.gravity = Gravity.TOP;
            accessText.setLayoutParams(lpAccessText);
            accessText.setEllipsize(TextUtils.TruncateAt.END);
            accessText.setMaxLines(2);
            accessText.setTextColor(Color.parseColor("#9b9b9b"));

            accessText.setTextSize(11.0f * activity.getScale());

            // お店側から情報受け取る項目（アクセス)
            accessText.setText(shop.getAccessText());
            accessLayout.addView(accessText);
            layout.addView(accessLayout);

            // 住所情報
            LinearLayout LayoutAddress = new LinearLayout(getActivity());
            LinearLayout.LayoutParams lpAddress = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lpAddress.topMargin = (int)(12 * relativeRadio);
            LayoutAddress.setLayoutParams(lpAddress);
            LayoutAddress.setOrientation(LinearLayout.HORIZONTAL);

            ImageView AddressImageView = new ImageView(getActivity());

            Bitmap address_image2;
            address_image2 = BitmapFactory.decodeResource(resources, R.drawable.multi_list_address);
            if (activity.getScale() != 1) {
                address_image2 = BitmapUtil.resize(address_image2 , address_image2.getWidth() * activity.getScale(), address_image2.getHeight() * activity.getScale());
            }

            lyaoutParams = new FrameLayout.LayoutParams(address_image2.getWidth(), address_image2.getHeight());
            AddressImageView.setLayoutParams(lyaoutParams);
            AddressImageView.setImageBitmap(address_image2);
            LayoutAddress.addView(AddressImageView);

            TextView AddressTextView = new TextView(getActivity());
            lyaoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            AddressTextView.setLayoutParams(lyaoutParams);

            AddressTextView.setEllipsize(TextUtils.TruncateAt.END);
            AddressTextView.setMaxLines(2);

            int remMargin4 = (int)(10 * relativeRadio);
            AddressTextView.setPadding(remMargin4,0,0,0);
            AddressTextView.setTextColor(Color.parseColor("#9b9b9b"));
            AddressTextView.setTextSize(10.0f * activity.getScale());

            AddressTextView.setLineSpacing(0.1f,1.2f);

            AddressTextView.setText(shop.getAddress());

            LayoutAddress.addView(AddressTextView);
            layout.addView(LayoutAddress);

            // 電話番号
            LinearLayout LayoutTel = new LinearLayout(getActivity());
            LinearLayout.LayoutParams lpTel = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lpTel.topMargin = (int)(8 * relativeRadio);
            LayoutTel.setLayoutParams(lpTel);
            LayoutTel.setOrientation(LinearLayout.HORIZONTAL);

            ImageView TelImageView = new ImageView(getActivity());

            Bitmap tel_image2;
            tel_image2 = BitmapFactory.decodeResource(resources, R.drawable.multi_list_tel);
            if (activity.getScale() != 1) {
                tel_image2 = BitmapUtil.resize(tel_image2, tel_image2.getWidth() * activity.getScale(), tel_image2.getHeight() * activity.getScale());
            }
            lyaoutParams = new FrameLayout.LayoutParams(tel_image2.getWidth(), tel_image2.getHeight());
            TelImageView.setLayoutParams(lyaoutParams);
            TelImageView.setImageBitmap(tel_image2);
            LayoutTel.addView(TelImageView);

            TextView TelTextView = new TextView(getActivity());
            lyaoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            TelTextView.setLayoutParams(lyaoutParams);

            TelTextView.setEllipsize(TextUtils.TruncateAt.END);
            TelTextView.setSingleLine();

            int remMargin5 = (int)(10 * relativeRadio);
            TelTextView.setPadding(remMargin5,0,0,0);
            TelTextView.setTextColor(Color.parseColor("#9b9b9b"));
            TelTextView.setTextSize(10.0f * activity.getScale());
            TelTextView.setText(shop.getTel());
            LayoutTel.addView(TelTextView);
            layout.addView(LayoutTel);


            // 定休日
            String holidayStr = shop.getHoliday();

            LinearLayout layoutHoliday = new LinearLayout(getActivity());
            LinearLayout.LayoutParams lpHoliday = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lpHoliday.topMargin = (int)(5 * relativeRadio);
            layoutHoliday.setLayoutParams(lpHoliday);
            layoutHoliday.setOrientation(LinearLayout.HORIZONTAL);

            ImageView oclockImageView = new ImageView(getActivity());
            Bitmap multi_list_holiday_image2;
            multi_list_holiday_image2 = BitmapFactory.decodeResource(resources, R.drawable.multi_list_holiday);
            if (activity.getScale() != 1) {
                multi_list_holiday_image2 = BitmapUtil.resize(multi_list_holiday_image2, multi_list_holiday_image2.getWidth() * activity.getScale(), multi_list_holiday_image2.getHeight() * activity.getScale());
            }
            lyaoutParams = new FrameLayout.LayoutParams(multi_list_holiday_image2.getWidth(), multi_list_holiday_image2.getHeight());
            oclockImageView.setLayoutParams(lyaoutParams);
            oclockImageView.setImageBitmap(multi_list_holiday_image2);

            layoutHoliday.addView(oclockImageView);

            TextView OclockTextView = new TextView(getActivity());
            lyaoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            OclockTextView.setLayoutParams(lyaoutParams);

            OclockTextView.setEllipsize(TextUtils.TruncateAt.END);
            OclockTextView.setSingleLine();
            int remMargin6 = (int)(10 * relativeRadio);
            OclockTextView.setPadding(remMargin6,0,0,0);
            OclockTextView.setTextColor(Color.parseColor("#9b9b9b"));
            OclockTextView.setTextSize(10.0f * activity.getScale());
            OclockTextView.setText(holidayStr);

            layoutHoliday.addView(OclockTextView);

            layout.addView(layoutHoliday);
            frameLayout.addView(layout);

            Bitmap originalImage3;
            originalImage3 = BitmapFactory.decodeResource(resources, R.drawable.common_line);
            if (activity.getScale() != 1) {
                originalImage3 = BitmapUtil.resize(originalImage3, activity.getItemWidth(), originalImage3.getHeight() * activity.getScale());
            }
            ImageView ImageView3 = new ImageView(getActivity());
            ImageView3.setImageBitmap(originalImage3);
            ImageView3.setScaleType(ImageView.ScaleType.FIT_XY);
            lyaoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(1 * relativeRadio));
            lyaoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            // The bottom rule sits below the thumbnail, at the placeholder height plus 170 units,
            // or plus 190 for search_map. For example, a height of 200 px at relativeRadio 2 gives
            // 540 px.
            if ((searchType.equals("search_map"))) {
                lyaoutParams.topMargin = (int)(height+(190*relativeRadio));
            } else {
                lyaoutParams.topMargin = (int)(height+(170*relativeRadio));
            }
            ImageView3.setLayoutParams(lyaoutParams);
            frameLayout.addView(ImageView3);

            // The spacer is one unit below the rule and 10 units high. It is painted in the screen
            // background color, which separates one row from the next.
            View viewTmp = new View(getActivity());

            lyaoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, remMargin5);
            if ((searchType.equals("search_map"))) {
                lyaoutParams.topMargin = (int)(height + (191*relativeRadio));
            } else {
                lyaoutParams.topMargin = (int)(height + (171*relativeRadio));
            }
            viewTmp.setLayoutParams(lyaoutParams);
            viewTmp.setBackgroundColor(Color.parseColor("#f3f0ea"));
            frameLayout.addView(viewTmp);
            // The finished frame becomes the row's only child, since bind cleared the previous
            // one.
            this.addView(frameLayout);

            // クリックリスナの設定（星）
            imageView.setOnClickListener(new FavoriteAddListener(this, shop, imageView, imageView2));
            // The arguments are ordered so that each listener's off and on fields hold the off and
            // on stars. The add listener receives off then on, and the remove listener receives on
            // then off.
            imageView2.setOnClickListener(new FavoriteRemoveListener(this, shop, imageView2, imageView));

            // クリックリスナの設定（リスト部）
            final ShopItem cShop = shop;
            // Tapping the row opens the shop's access screen with its id. In categoryToShop mode
            // the tap does nothing.
            this.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("shop_id", cShop.getId());

                    if(!categoryToShop) navigation.dispatch(screenName, "move_access_shop", bundle);
                }
            });
            this.setBackgroundColor(Color.WHITE);

            return this;
        }

        @Override
        public void onImageLoaded(Bitmap	image, String	imageId) {

            // The loader may report the id maintenance instead of a shop image. That switches to
            // the maintenance screen, and nothing else is done.
            if(imageId.equals("maintenance")){
                navigation.dispatch(screenName, "maintenance", null);
                return;
            }

            // Drops results for a shop this row no longer shows, failed loads and anything that
            // arrives while the fragment is paused.
            if (!imageId.equals(shopId)) return;
            if (image == null) return;
            if (paused) return;

            loadedImage = image;

            // The thread only posts the bitmap to the main thread, where the view can be changed.
            new Thread(this).start();

        }

        @Override
        public void run() {
            try {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {

                        if(thumbnail != null) {
                            thumbnail.setImageBitmap(loadedImage);
                        }
                    }
                });
            } catch (Exception e) {

            }
        }

        /**
         * Turns a star on. In categoryToShop mode it appends to FavoritePrefs at once. Otherwise
         * it dispatches FAVORITE_CHANGE and waits, behind a progress dialog that cannot be
         * cancelled, for favoriteStore to hold the id.
         */
        class FavoriteAddListener implements OnClickListener  {
            final ShopItem shop;
            final ImageView onIv;
            final ImageView offIv;
            final ShopRow tRow;



            FavoriteAddListener(ShopRow tRow, ShopItem shop, ImageView offIv, ImageView onIv) {
                this.tRow = tRow;
                this.shop = shop;
                this.onIv = onIv;
                this.offIv = offIv;
            }

            @Override
            public void onClick(View v) {
                if (categoryToShop) {
                    int id = shop.getId();

                    String old = FavoritePrefs.getInstance(activity.getApplicationContext()).getIds();
                    // Appends the id and a comma: "3,7," with id 12 becomes "3,7,12,". An id that
                    // is already present is stored again, and removal deletes every copy.
                    String regist= old + id +",";
                    FavoritePrefs.getInstance(activity.getApplicationContext()).setIds(regist);

                    offIv.setVisibility(View.GONE);
                    onIv.setVisibility(View.VISIBLE);
                } else {
                    // Created here on the main thread, so it posts to the main looper. The worker
                    // uses it to reach the views and the dialog.
                    final Handler handler = new Handler();
                    String message = resources.getString(R.string.dialog_load_message);

                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(message);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("FAVORITE_REGIST", true);

                    final int tmpId = shop.getId();

                    bundle.putInt("FAVORITE_ID", tmpId);
                    navigation.dispatch(screenName, "FAVORITE_CHANGE", bundle);
                    // If favoriteDone were left true from an earlier change, the new task would
                    // stop at once.
                    favoriteDone = false;

                    new Thread(new FavoriteAddTask(this, handler, tmpId, progressDialog)).start();
                }
            }

            /**
             * Worker-thread poll for an add. It holds the listener, for its star views, and the
             * dialog, so that the main-thread check can reach both.
             */
            class FavoriteAddTask implements Runnable {

                final FavoriteAddListener listener;
                final Handler handler;
                final int id;
                final ProgressDialog progressDialog;

                FavoriteAddTask(FavoriteAddListener listener, Handler handler, int id, ProgressDialog progressDialog) {
                    this.listener = listener;
                    this.handler = handler;
                    this.id = id;
                    this.progressDialog = progressDialog;
                }

                @Override
                public void run() {
                    // Polls up to 100 times, 200 ms apart, about 20 s in all. A successful check in
                    // FavoriteAddCheck dismisses the dialog, and so does the end of polling.
                    for (int i = 0; i < 100; i++) {
                        // favoriteDone is written on the main thread and read here between sleeps.
                        if (favoriteDone) break;

                        // Each pass posts a check to the main thread, where favoriteStore and the
                        // views are read.
                        handler.post(
                                new FavoriteAddCheck(this));

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {

                        }
                    }
                    // The list may never take the change: the dialog goes when polling ends.
                    handler.post(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }

                /**
                 * Runs on the main thread. Once the id is in favoriteStore, it marks the change
                 * done, closes the dialog and shows the on star. Checks already queued may repeat
                 * those same steps.
                 */
                class FavoriteAddCheck implements Runnable {
                    final FavoriteAddTask task;

                    FavoriteAddCheck(FavoriteAddTask task) {
                        this.task = task;
                    }

                    @Override
                    public void run() {
                        if (RootActivityImpl.favoriteStore.getFavoriteIds().contains(task.id)) {
                            favoriteDone = true;
                            task.progressDialog.dismiss();

                            task.listener.offIv.setVisibility(View.GONE);
                            task.listener.onIv.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        /**
         * Turns a star off, mirroring the add listener. In categoryToShop mode FavoritePrefs is
         * edited at once. Otherwise FAVORITE_CHANGE is dispatched and favoriteStore is polled
         * until the id is gone.
         */
        class FavoriteRemoveListener implements OnClickListener {

            final ShopItem shop;
            final ImageView onIv;
            final ImageView offIv;

            final ShopRow tRow;

            FavoriteRemoveListener(ShopRow tRow, ShopItem shop, ImageView onIv, ImageView offIv) {
                this.tRow = tRow;
                this.shop = shop;
                this.onIv = onIv;
                this.offIv = offIv;
            }

            @Override
            public void onClick(View v) {
                if (categoryToShop) {
                    int id = shop.getId();

                    String ids = FavoritePrefs.getInstance(activity.getApplicationContext()).getIds();
                    List<String> items = new ArrayList<String>(Arrays.asList(ids.split(",")));

                    // Removes every copy of the id. i-- re-checks the slot that the next entry has
                    // shifted into.
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).equals(String.valueOf(id))) {
                            items.remove(i);
                            i--;
                        }
                    }

                    // Rebuilds the stored text with a comma after each id, the same format the add
                    // listener appends to: [3, 12] becomes "3,12,".
                    StringBuilder newIds = new StringBuilder();
                    for (int s = 0; s < items.size(); s++) {
                        newIds.append(items.get(s));
                        newIds.append(",");
                    }

                    FavoritePrefs.getInstance(activity.getApplicationContext()).setIds(newIds.toString());

                    // In the FavoritePrefs list the row leaves the list; in other lists only the
                    // star flips.
                    if (favoriteMode) {
                        removeFavoriteItem(id);
                    } else {
                        onIv.setVisibility(View.GONE);
                        offIv.setVisibility(View.VISIBLE);
                    }
                } else {
                    final Handler handler = new Handler();

                    String message = resources.getString(R.string.dialog_load_message);

                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(message);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("FAVORITE_REGIST", false);

                    final int tmpId = shop.getId();

                    bundle.putInt("FAVORITE_ID", tmpId);
                    navigation.dispatch(screenName, "FAVORITE_CHANGE", bundle);
                    // Reset before polling starts, as in the add listener, so that a stale true
                    // does not end the loop at once.
                    favoriteDone = false;
                    new Thread(new FavoriteRemoveTask(this, handler, tmpId, progressDialog)).start();
                }
            }

            class FavoriteRemoveTask implements Runnable {
                final FavoriteRemoveListener listener;
                final Handler handler;
                final int id;
                final ProgressDialog progressDialog;

                FavoriteRemoveTask(FavoriteRemoveListener listener, Handler handler, int id, ProgressDialog progressDialog) {
                    this.listener = listener;
                    this.handler = handler;
                    this.id = id;
                    this.progressDialog = progressDialog;
                }

                @Override
                public void run() {
                    // Polls like FavoriteAddTask: up to 100 passes, 200 ms apart, ending early
                    // once favoriteDone is set.
                    for (int i = 0; i < 100; i++) {
                        if (favoriteDone) break;

                        final int tmpId = id;
                        final ImageView tmpOnIv = listener.onIv;
                        final ImageView tmpOffIv = listener.offIv;
                        final ProgressDialog tmpProgressDialog = progressDialog;
                        handler.post(
                                () -> {
                                    // While favoriteStore still holds the id, the removal has not
                                    // landed yet and the check does nothing.
                                    if (RootActivityImpl.favoriteStore.getFavoriteIds().contains(tmpId)) return;

                                    // When the list was built from favoriteStore, it is rebuilt
                                    // without this id and polling stops. Otherwise the stars flip
                                    // back and favoriteDone stays unset, so each later check
                                    // repeats this until the loop ends.
                                    if (filteredByFavorites) {
                                        refreshFavorites(tmpId);
                                        favoriteDone = true;
                                    } else {
                                        tmpOnIv.setVisibility(View.GONE);
                                        tmpOffIv.setVisibility(View.VISIBLE);
                                    }

                                    tmpProgressDialog.dismiss();
                                });

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {

                        }
                    }
                    // The list may never take the change: the dialog goes when polling ends.
                    handler.post(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        }
    }

    /**
     * Used by the FavoritePrefs list. It copies visibleItems, then refills it with every shop
     * whose id differs, keeping their order: ids [3, 7, 12] without 7 give [3, 12].
     */
    final void removeFavoriteItem(int rmId) {
        List oldVisibleItems = new ArrayList<>(visibleItems);
        visibleItems.clear();

        for (int i = 0, count = oldVisibleItems.size(); i < count; i++)
            if (((ShopItem)oldVisibleItems.get(i)).getId() != rmId)
                visibleItems.add((ShopItem)oldVisibleItems.get(i));

        adapter.setItems(visibleItems);
    }

    /**
     * Rebuilds visibleItems from favoriteStore in reverse favorite order, as buildView does, and
     * also skips the given id. It searches the allItems held from the last full rebuild.
     */
    public void refreshFavorites(int id) {
        visibleItems.clear();

        for (int i = RootActivityImpl.favoriteStore.getFavoriteIds().size() - 1; i >= 0; i--) {
            for (int j = 0; j < allItems.size(); j++) {
                if ((((ShopItem) allItems.get(j)).getId() == RootActivityImpl.favoriteStore.getFavoriteIds().get(i))
                        && (((ShopItem) allItems.get(j)).getId() != id)) {
                    visibleItems.add(allItems.get(j));
                }
            }
        }

        adapter.setItems(visibleItems);
    }
}
