/*
 * Draws a stamp card screen: a card image, card number, point counter, an optional QR button, an
 * example image and explanation text go into the scroll view's stamp frame, and one image view
 * plus one name label per collected stamp sit on a grid over the card. onCreateView inflates the
 * layout once and starts a thread whose run waits, then on the main thread either builds the card
 * (buildStampLayout) or updates it for the current type, and adds any stamp views still missing.
 * Each stamp image comes from a bundled drawable or StampCache, or is requested through
 * ImageLoader; onImageLoaded caches and resizes the result and updateStampImage fills the matching
 * views, found by the tags "STAMP_i" and "STAMP_TEXT_i". applyGridLayout must set the grid fields
 * (columnOffsets, rowOffsets, stampSlots, scale, label ratios) before stamps are placed, and
 * topOffset comes from buildStampLayout or updateLayoutFor.
 */
package app.membercard;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import base.BaseFragment;
import cache.StampCache;
import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;
import image.ImageLoader;
import model.BeaconStore.BeaconEntry;
import model.CardInfo.StampInfo;
import model.StampData.StampEntry;
import util.BitmapUtil;

/**
 * Runs as its own background Runnable (started from onCreateView) and receives ImageLoader results
 * as its listener, so stamp images can arrive after the card has been drawn.
 */
public class StampFragment extends BaseFragment  implements Runnable, ImageLoader.ImageLoadListener {
    //メインレイアウト
    RelativeLayout rootView = null;
    /**
     * Card background view, created on first build and reused; updateLayoutFor only swaps its
     * bitmap when the card type changes.
     */
    ImageView badgeImage = null;
    /**
     * Shows the point text; run, refreshStamps and updateLayoutFor reset its text from pointInfo.
     */
    TextView countView;
    /**
     * Bordered box holding the caption label and countView, placed just below the card image.
     */
    FrameLayout countFrame;
    /**
     * Text inside the red band; reused if it already exists, and its being null is one of the two
     * signals that run still has to build the card.
     */
    TextView explainView = null;
    /**
     * Vertical column holding the QR button, example image and explanation text, positioned below
     * the card.
     */
    LinearLayout explainLayout = null;
    /**
     * Created in onCreate with this fragment as listener, so every load result comes back through
     * onImageLoaded carrying the tag given to load().
     */
    ImageLoader loader;

    ImageView exampleImage;
    ImageButton moveButton = null;

    /**
     * Card type the frame is drawn for, stored raw from stampState and so possibly null;
     * isCurrentType and refresh treat null or empty as "regular".
     */
    String stampType = null;

    //スタンプを貼る位置の補正値
    double topOffset = 0.00;//スタンプを貼り込むトップ位置の補正
    /**
     * Label offset from the stamp's top-left corner as a fraction of the stamp bitmap width (and,
     * below, its height).
     */
    double labelXRatio = 0;
    double labelYRatio = 0;

    /**
     * Upper bound for every stamp loop; index stampSlots - 1 is the slot whose animation sends
     * "complete_stamp".
     */
    int stampSlots; // 1つのカードごとのスタンプ最大数
    /**
     * Stamp size factor relative to stamp_normal, multiplied with the activity scale when a stamp
     * bitmap is resized.
     */
    double scale; // スタンプのサイズ補正値
    double baseSize;
    /**
     * Column x positions in card units, multiplied by density at use; stamp i uses index i %
     * columnOffsets.length.
     */
    double[] columnOffsets;
    /**
     * Row y positions in card units; stamp i uses row i / columnOffsets.length, so the array needs
     * enough rows for stampSlots.
     */
    double[] rowOffsets;

    // 既にリクエスト済みのIDを管理するリスト (重複リクエスト防止用)
    ArrayList requestedIds = new ArrayList();

    /**
     * Host activity cached in onCreate; also used from posted runnables after getActivity() may
     * already return null.
     */
    RootActivityImpl activity;
    Resources resources;

    boolean pendingFlag = false;
    boolean restartPending = false;

    // ビーコンのスタンプキーから slot 番号を取得する
    private int findBeaconSlot(String beaconStampKey) {
        // Without a dot there is no id part, and split(...)[1] below would fail.
        if (beaconStampKey.indexOf(".") == -1) {
            return -1;
        }

        // The dot is escaped because split takes a regex; only the second segment is used, e.g.
        // "beacon.1203" gives 1203 and "beacon.12.3" gives 12; a non-numeric part throws
        // NumberFormatException.
        int beaconMajorMinor = Integer.valueOf(beaconStampKey.split("\\.")[1]);
        ArrayList beaconList = RootActivityImpl.beaconStore.getBeacons();

        for (Object obj : beaconList) {
            BeaconEntry beacon = (BeaconEntry) obj;

            if (beacon.getBeaconId() == beaconMajorMinor) {
                return beacon.getStamp().getSlot();
            }
        }
        return -1;
    }

    // スタンプキーから slot 番号を取得する共通処理
    private int resolveStampSlot(String stampKey, int index) {
        // Keys with neither separator and not exactly "QR" carry no number, so they cannot map to
        // a slot.
        if (stampKey.indexOf(".") == -1 && stampKey.indexOf(",") == -1 && !stampKey.equals("QR")) {
            return -1;
        }

        int stampNumber;

        if (stampKey.equals("QR")) {
            // QR の場合は stampData 経由で number を取得
            stampNumber = RootActivityImpl.stampData.getStamp(index).getNumber();
        } else {
            // beacon / qr の両方に対応
            String key = stampKey.replace(",", ".");
            stampNumber = Integer.valueOf(key.split("\\.")[1]);
        }

        // Linear search; the first StampInfo with a matching id wins.
        ArrayList cards = RootActivityImpl.cardInfo.getStampInfos();

        for (Object obj : cards) {
            StampInfo card = (StampInfo) obj;
            if (card.getId() == stampNumber) {
                return card.getSlot();
            }
        }

        return -1;
    }

    /**
     * Builds the whole card once inside stamp_frame in a fixed order: card image, card number,
     * point box, then the QR/example/explanation column, and finally sets topOffset. Any exception
     * is printed and the remaining steps are skipped, leaving only the views added so far.
     */
    private void buildStampLayout() {
        try {
            RootActivityImpl activity = (RootActivityImpl) getActivity();

            //スタンプ配列と応答テキストを配置するレイアウト
            ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
            FrameLayout frame = (FrameLayout) scrollView.findViewById(R.id.stamp_frame);

            // レイアウト画像
            stampType = RootActivityImpl.stampState.getCurrentType();

            String layoutType = RootActivityImpl.stampState.getCurrentType();
            // Only the layout resource lookup falls back to "regular"; stampType above keeps the
            // raw value.
            if( layoutType == null || layoutType.isEmpty() || layoutType.length() == 0) {
                layoutType = "regular";//未設定時の使用画像を設定
            }
            int layoutId = RootActivityImpl.stampData.getLayoutResource(layoutType);
            Bitmap layoutBitmap = BitmapFactory.decodeResource(resources, layoutId);
            // Resizing by the activity scale keeps the card image in step with the stamp
            // positions, which also use that scale through density.
            if (activity.getScale() != 1) {
                layoutBitmap = BitmapUtil.resize(layoutBitmap, layoutBitmap.getWidth() * activity.getScale(),
                        layoutBitmap.getHeight() * activity.getScale());
            }
            float imageHeight = layoutBitmap.getHeight();
            // 端末密度 × 表示倍率
            float density = activity.getDensity() * activity.getScale();
            float scale = activity.getScale();



            if (badgeImage == null) {
                badgeImage = new ImageView(getActivity());
            }
            badgeImage.setImageBitmap(layoutBitmap);
            int screenWidth = activity.getScreenWidth();
            int contentWidth = layoutBitmap.getWidth();

            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            // Card image top margin is 2.5% of screen width, e.g. 27 px on a 1080 px screen.
            int addMargin = (int)(screenWidth * 0.025);
            params1.topMargin = addMargin;
            badgeImage.setLayoutParams(params1);
            frame.addView(badgeImage);


            //カード番号のテキストラベル
            TextView numberLabel = new TextView(getActivity());
            // Zero-pads to at least seven digits, e.g. 42 becomes "0000042"; longer numbers are
            // printed in full.
            String number = String.format("%1$07d", RootActivityImpl.stampState.getStampNumber());
            numberLabel.setText(number);
            numberLabel.setTextColor(Color.BLACK);
            numberLabel.setTextSize(16 * scale);
            FrameLayout.LayoutParams params0 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params0.gravity = Gravity.TOP;
            // Fixed card coordinates times density × scale, so the number stays over the same spot
            // on the resized card image.
            params0.leftMargin = (int)(466 * density);
            params0.topMargin = (int)(36 * density);
            numberLabel.setLayoutParams(params0);
            frame.addView(numberLabel);


            //ポイント表示エリア用のテキストラベル
            countFrame = new FrameLayout(getActivity());
            countFrame.setBackgroundResource(R.drawable.frame_border_stamp_black);

            // Box height is 8.8% of screen width, e.g. 95 px on a 1080 px screen.
            FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)(screenWidth * 0.088));
            params4.gravity = Gravity.RIGHT | Gravity.TOP;
            params4.rightMargin = (int)(screenWidth * 0.025);
            // Placed below the card image plus 3% of screen width, so it follows the resized card
            // height.
            params4.topMargin = (int)(layoutBitmap.getHeight() + screenWidth * 0.03);
            countFrame.setLayoutParams(params4);


            //テキストを表示する数値の取得
            int displayValue = Integer.parseInt(RootActivityImpl.pointInfo.getPointText());

            TextView textLabel = new TextView(getActivity());
            textLabel.setText(R.string.stamp_count_text);
            textLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textLabel.setTypeface(Typeface.DEFAULT_BOLD);
            textLabel.setTextColor(Color.rgb(0xff, 0xff, 0xff));
            textLabel.setGravity(Gravity.CENTER);

            FrameLayout.LayoutParams params5 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params5.gravity = Gravity.LEFT;
            params5.leftMargin = (int)(screenWidth * 0.03);
            // Leaves room on the right for the number in countView, growing with its digit count:
            // under 10 uses 8.5%, 10–99 uses 10.5%, otherwise 14%; e.g. 250 on a 1080 px screen
            // gives 151 px.
            if(displayValue < 10) {
                params5.rightMargin = (int)(screenWidth * 0.085);
            }
            else if(displayValue >= 10 && displayValue < 100) {
                params5.rightMargin = (int)(screenWidth * 0.105);
            }
            else {
                params5.rightMargin = (int)(screenWidth * 0.14);
            }
            textLabel.setLayoutParams(params5);
            countFrame.addView(textLabel);


        // Right-aligned in the same box as the caption, so the caption's right margin above keeps
        // the two from overlapping.
        countView = new TextView(getActivity());
            countView.setText(RootActivityImpl.pointInfo.getPointText());
            countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
            countView.setTypeface(Typeface.DEFAULT_BOLD);
            countView.setTextColor(Color.rgb(0xff, 0xff, 0xff));
            countView.setGravity(Gravity.CENTER);

            FrameLayout.LayoutParams params6 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params6.gravity = Gravity.RIGHT;
            params6.rightMargin = (int)(screenWidth * 0.03);
            countView.setLayoutParams(params6);
            countFrame.addView(countView);

            frame.addView(countFrame);

            //QRコード・説明文を並べるレイアウト
            int b = (int)(screenWidth * 0.28 / 2) + (int)imageHeight;
            FrameLayout.LayoutParams params7 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params7.gravity = Gravity.TOP;
            params7.topMargin = b;

            explainLayout = new LinearLayout(getActivity());
            explainLayout.setOrientation(LinearLayout.VERTICAL);
            explainLayout.setLayoutParams(params7);

            //QRコードが有効か確認
            //有効の場合は配置
            if (RootActivityImpl.cardInfo.isQrEnabled()) {
                moveButton = new ImageButton(getActivity());
                moveButton.setImageResource(R.drawable.button_qrcode2);
                moveButton.setBackground(null);
                moveButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                moveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigation.dispatch(screenName, "move_qrcode", null);
                    }
                });
                LinearLayout.LayoutParams params01 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params01.gravity = Gravity.CENTER_HORIZONTAL;
                params01.leftMargin = (int) (30 * scale);
                params01.rightMargin = (int) (30 * scale);
                moveButton.setLayoutParams(params01);
                explainLayout.addView(moveButton);
            }

            Bitmap exampleImageBitmap;
            // Rank-up cards show a different example image, resized by the same activity scale as
            // the card.
            if (RootActivityImpl.cardInfo.isRankUp()) {
                exampleImageBitmap = BitmapFactory.decodeResource(resources, R.drawable.stamp_example_rankup);
            } else {
                exampleImageBitmap = BitmapFactory.decodeResource(resources, R.drawable.stamp_example);
            }
            if (activity.getScale() != 1) {
                exampleImageBitmap = BitmapUtil.resize(exampleImageBitmap,
                        exampleImageBitmap.getWidth() * activity.getScale(),
                        exampleImageBitmap.getHeight() * activity.getScale());
            }

            exampleImage = new ImageView(getActivity());
            exampleImage.setImageBitmap(exampleImageBitmap);
            LinearLayout.LayoutParams params0e = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params0e.gravity = Gravity.CENTER_HORIZONTAL;
            // Without the QR button above it, the example image gets its own 25 × scale top gap.
            if (!RootActivityImpl.cardInfo.isQrEnabled()) {
                params0e.topMargin = (int) (25 * scale);
            }
            exampleImage.setLayoutParams(params0e);
            explainLayout.addView(exampleImage);


            // Padding is 3.6% of screen width on all four sides, e.g. 38 px on a 1080 px screen.
            int paddingDp = (int)(screenWidth * 0.036);


            screenWidth = activity.getScreenWidth();


            //赤帯の中に説明文を入れる
            if (explainView == null) {
                explainView = new TextView(getActivity());
            }
            explainView.setBackgroundResource(R.drawable.stamp_explain);
            // The text is looked up by the raw current type, not the "regular" fallback used for
            // the image.
            String stampExplainLabel = RootActivityImpl.stampData.getExplainText(RootActivityImpl.stampState.getCurrentType()) ;
            explainView.setText( stampExplainLabel );
            explainView.setTextColor(Color.RED);
            explainView.setTextSize(16 * scale);
            explainView.setPadding(paddingDp,paddingDp,paddingDp,paddingDp);


                // Band is 90.1% of screen width, e.g. 973 px on a 1080 px screen.
                int areaWidth = (int)(screenWidth * 0.901);
                // A bottom margin of 130 card units keeps space below the band when scrolled to
                // the end.
                int bottomMargin = (int)(130 * density);

            LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(areaWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                params8.gravity = Gravity.CENTER_HORIZONTAL;
                params8.leftMargin = (int)(30 * scale);
                params8.rightMargin = (int)(30 * scale);
                params8.bottomMargin = bottomMargin;
                explainView.setLayoutParams(params8);
                explainLayout.addView(explainView);

            frame.addView(explainLayout);


            //レイアウトの種類ごとの補正
            //スタンプ画像を貼り込む際に上部にオフセットをつける
            topOffset = 0;
            // Non-regular cards push every stamp down by 9.05% of screen width; this must be set
            // before addStamp runs, since addStamp reads it.
            if (this.stampType != null && this.stampType.length() != 0 && !this.stampType.equals("regular")) {
                topOffset = (int) (activity.getScreenWidth() * 0.0905);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds the image view and name label for stamp i. The image is picked by key: "install" and
     * "introduce" use bundled drawables, "beacon…", "StampPlus" and "qr…"/"QR" use StampCache or
     * start a load, and anything else uses stamp_normal. When a load is started the view is added
     * empty with a hidden label, and updateStampImage fills both later. For example, in a 5×5 grid
     * i = 7 lands in column 7 % 5 = 2 (285) and row 7 / 5 = 1 (229).
     */
    private void addStamp(int i, boolean animation) {

        // 入力チェック
        if (columnOffsets == null || rowOffsets == null) {
            reloadLayout();
        }

        // The column count doubles as the row length for the i % width and i / width split.
        int width = columnOffsets.length;

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        FrameLayout frame2 = (FrameLayout) scrollView.findViewById(R.id.stamp_frame);

        //キャッシュにスタンプ画像が含まれているかを確認
        //キャッシュに存在している場合は、キャッシュからデータを取得
        Bitmap stampImageBitmap;


        //キャッシュ情報の参照先を条件から判別し、取得した画像を配置
        if (RootActivityImpl.stampData.getStampKey(i).equals("install")) {
            stampImageBitmap = BitmapFactory.decodeResource(resources, R.drawable.stamp_install);
        } else if (RootActivityImpl.stampData.getStampKey(i).equals("introduce")) {
            stampImageBitmap = BitmapFactory.decodeResource(resources, R.drawable.stamp_friends);

        } else {


                // Beacon stamps: a cache hit is used directly; on a miss the beacon's slot is
                // requested with the beacon id as tag, and onImageLoaded stores the result under
                // "beacon." + id, the same key looked up here next time.
                if (RootActivityImpl.stampData.getStampKey(i).startsWith("beacon")) {
                    // ビーコンは持っているが「対象のID」のキャッシュがまだ無い場合リクエスト
                    if (StampCache.get(getActivity(), RootActivityImpl.stampData.getStampKey(i)) != null) {
                        stampImageBitmap = StampCache.get(getActivity(), RootActivityImpl.stampData.getStampKey(i));
                        if (stampImageBitmap == null) {
                            stampImageBitmap = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                        }
                    } else {
                        int slot = findBeaconSlot(RootActivityImpl.stampData.getStampKey(i));

                        // Slot 0 and -1 both mean no loadable image, so the plain stamp is shown.
                        if (slot > 0) {
                            if (!requestedIds.contains(String.valueOf(slot))) {
                                requestedIds.add(String.valueOf(slot));
                                int beaconId = Integer.valueOf(RootActivityImpl.stampData.getStampKey(i).split("\\.")[1]);
                                loader.load(getActivity(), "id=" + slot, String.valueOf(beaconId));
                            }
                            // Null marks the stamp as pending, which hides its label and skips
                            // resizing below.
                            stampImageBitmap = null;
                        }
                        // ビーコンのIDに対応するスロットが見つからない場合は通常スタンプ
                        else {
                            stampImageBitmap = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                        }
                    }
                } else if (RootActivityImpl.stampData.getStampKey(i).equals("StampPlus")){
                    if (StampCache.get(getActivity(), RootActivityImpl.stampData.getStampKey(i)) != null) {
                        stampImageBitmap = StampCache.get(getActivity(), RootActivityImpl.stampData.getStampKey(i));
                        if (stampImageBitmap == null) {
                            stampImageBitmap = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                        }
                    } else {
                        // StampPlus 専用 ID を使用
                        int plusSlot = RootActivityImpl.cardInfo.getStampPlusId();
                        if (plusSlot > 0) {
                            if (!requestedIds.contains(String.valueOf(plusSlot))) {
                                requestedIds.add(String.valueOf(plusSlot));
                                loader.load(getActivity(), "id=" + plusSlot, "StampPlus");
                            }
                            stampImageBitmap = null;
                        } else {
                            stampImageBitmap = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                        }
                    }
                } else if (RootActivityImpl.stampData.getStampKey(i).startsWith("qr") || RootActivityImpl.stampData.getStampKey(i).equals("QR")) {

                    // QR stamps may be cached under their own key or under "qr," + slot, so both
                    // are checked.
                    StampEntry stampEntry = RootActivityImpl.stampData.getStamp(i);
                    int slot = resolveStampSlot(RootActivityImpl.stampData.getStampKey(i), i);

                    if (StampCache.get(getActivity(), RootActivityImpl.stampData.getStampKey(i)) != null ||
                            StampCache.get(getActivity(), "qr," + String.valueOf(slot)) != null) {

                        // Entries with a positive number read the slot-keyed cache, others read
                        // their own key.
                        if (stampEntry.getNumber() > 0) {
                            stampImageBitmap = StampCache.get(getActivity(), "qr," + String.valueOf(slot));
                        } else {
                            stampImageBitmap = StampCache.get(getActivity(), RootActivityImpl.stampData.getStampKey(i));
                        }

                        if (stampImageBitmap == null) {
                            stampImageBitmap = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                        }

                    } else {
                        // Requests use the tag "qr," + slot, which onImageLoaded caches under that
                        // same string and updateStampImage matches by slot.
                        if (slot > 0) {
                            if (!requestedIds.contains(String.valueOf(slot))) {
                                requestedIds.add(String.valueOf(slot));

                                int stampNumber;
                                if (RootActivityImpl.stampData.getStampKey(i).equals("QR")) {
                                    // QR の場合は stampData 経由で number を取得
                                    stampNumber = stampEntry.getNumber();
                                } else {
                                    stampNumber = Integer.valueOf(RootActivityImpl.stampData.getStampKey(i).split(",")[1]);
                                }

                                loader.load(getActivity(), "id=" + slot, "qr," + String.valueOf(slot));
                            }
                            stampImageBitmap = null;
                        } else {
                            stampImageBitmap = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                        }
                    }
                } else {
                    stampImageBitmap = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                }
            }
        //リサイズ処理（キャッシュ取得時もnullでない場合は実行する）
        if (stampImageBitmap != null) {
            if (activity.getScale() != 1 || this.scale != 1) {
                Bitmap normalBitmap = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                stampImageBitmap = BitmapUtil.resize(stampImageBitmap,
                        normalBitmap.getWidth() * activity.getScale() * this.scale,
                        normalBitmap.getHeight() * activity.getScale() * this.scale);
            }
        }


        // 端末密度 × 表示倍率
        float density = activity.getDensity() * activity.getScale();


        // スタンプ
            ImageView stampView = new ImageView(getActivity());
            stampView.setBackgroundColor(Color.TRANSPARENT);

            // The tag is how run, updateStampImage and removeStampViews find this view again.
            stampView.setTag("STAMP_" + String.valueOf(i));
            if (stampImageBitmap != null) {
                stampView.setImageBitmap(stampImageBitmap);//nullの場合onImageLoadedで更新
            }


            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.gravity = Gravity.TOP;
            params2.leftMargin = (int) (columnOffsets[i % width] * density);
            // topOffset is added after the density multiply because it is already in pixels.
            params2.topMargin = (int) (rowOffsets[i / width] * density + topOffset);
            stampView.setLayoutParams(params2);
            frame2.addView(stampView);

            // スタンプ情報を取得
            StampEntry stampEntry = RootActivityImpl.stampData.getStamp(i);


            //スタンプの下にテキストラベルの任意追加
            TextView LabelTextView = new TextView(getActivity());
            LabelTextView.setTag("STAMP_TEXT_" + String.valueOf(i));
            // Font is read from assets on every call, once per stamp label.
            Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MrDafoe-Regular.ttf");
            LabelTextView.setTypeface(typeFace);
            LabelTextView.setTextColor(Color.rgb(0x3f, 0x3f, 0x3f));

            LabelTextView.setTextSize(14);
            LabelTextView.setText(stampEntry.getName());


            // Label position depends on the bitmap size, so a pending stamp's label is hidden
            // until updateStampImage places it.
            if (stampImageBitmap != null) {
                FrameLayout.LayoutParams paramL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                paramL.gravity = Gravity.TOP;

                //横座標
                paramL.leftMargin = (int) (columnOffsets[i % width] * density) + (int) (stampImageBitmap.getWidth() * labelXRatio);
                //縦座標
                paramL.topMargin = (int) (rowOffsets[i / width] * density) + (int)(stampImageBitmap.getHeight() * labelYRatio) + (int)topOffset;

                LabelTextView.setLayoutParams(paramL);
            }
            else {
                LabelTextView.setVisibility(View.INVISIBLE);
            }

            frame2.addView(LabelTextView);



        // Animation also covers the last-slot completion event in playStampAnimation.
        if (animation == true) {
            playStampAnimation(stampView, i);
        }
    }


    /**
     * Applies the grid for the raw current type; a null type reaches applyGridLayout as null and
     * gets the 5×5 default.
     */
    private void reloadLayout(){
        String layoutType = RootActivityImpl.stampState.getCurrentType();
        applyGridLayout(layoutType);
    }

    /**
     * スタンプ座標用の計算
     *  タイプごとの設定
     */
    private void applyGridLayout(String layoutType) {
        String layoutText = RootActivityImpl.stampData.getLayoutType(layoutType);
        // The 5×5 case is also the default, so layouts without text share these positions.
        if (layoutText == null || layoutText.isEmpty() || layoutText.equals("") || layoutText.equals("5×5")) {
            stampSlots = 25;
            labelXRatio = 0.30;
            labelYRatio = 0.75;
            scale = 0.50;

            columnOffsets = new double[] {
                    58,
                    170,
                    285,
                    397,
                    508,
            };

            rowOffsets = new double[] {
                    135,
                    229,
                    320,
                    412,
                    505,
            };
        }
        else if (layoutText.equals("3×2")) {
            stampSlots = 6;
            labelXRatio = 0.65;
            labelYRatio = 0.90;
            scale = 1.00;

            columnOffsets = new double[] {
                    56,
                    250,
                    440,
            };

            rowOffsets = new double[] {
                    145,
                    335,
            };
        }
        else if (layoutText.equals("3×3")) {
            stampSlots = 9;
            labelXRatio = 0.65;
            labelYRatio = 0.85;
            // The float literal widens to a double slightly above 0.8, which only affects bitmap
            // size by a fraction of a pixel.
            scale = 0.8f;
            baseSize = 16;

            columnOffsets = new double[] {
                    73,
                    262,
                    450,
            };

            rowOffsets = new double[] {
                    135,
                    273,
                    410,
            };
        }
        else if (layoutText.equals("4×4")) {
            stampSlots = 16;
            labelXRatio = 0.45;
            labelYRatio = 0.85;
            scale = 0.65f;

            columnOffsets = new double[] {
                    60,
                    202,
                    342,
                    485,
            };

            rowOffsets = new double[] {
                    137,
                    259,
                    380,
                    505,
            };
        }
        else if (layoutText.equals("5×2")) {
            stampSlots = 10;
            labelXRatio = 0.45;
            labelYRatio = 0.85;
            scale = 0.75;

            columnOffsets = new double[] {
                    52,
                    194,
                    334,
                    477,
            };

            rowOffsets = new double[] {
                    142,
                    282,
                    422,
            };
        }

        else if (layoutText.equals("5×8")) {
            stampSlots = 40;
            labelXRatio = 0.30;
            labelYRatio = 0.75;
            scale = 0.50;

            columnOffsets = new double[] {
                    58,
                    170,
                    285,
                    397,
                    508,
            };

            rowOffsets = new double[] {
                    135,
                    229,
                    320,
                    412,
                    505,
                    596,
                    688,
                    780,
            };
        }

        else if (layoutText.equals("5×6")) {
            stampSlots = 30;
            labelXRatio = 0.30;
            labelYRatio = 0.75;
            scale = 0.50;

            columnOffsets = new double[] {
                    58,
                    170,
                    285,
                    397,
                    508,
            };

            rowOffsets = new double[] {
                    135,
                    229,
                    320,
                    412,
                    505,
                    596,
            };
        }

        else if (layoutText.equals("5×10")) {
            stampSlots = 50;
            labelXRatio = 0.30;
            labelYRatio = 0.75;
            scale = 0.50;

            columnOffsets = new double[] {
                    58,
                    170,
                    285,
                    397,
                    508,
            };

            rowOffsets = new double[] {
                    135,
                    229,
                    320,
                    412,
                    505,
                    596,
                    688,
                    780,
                    872,
                    964,
            };
        }

        else if (layoutText.equals("4×3＋1")) {
            stampSlots = 13;
            labelXRatio = 0.45;
            labelYRatio = 0.85;
            scale = 0.65f;

            columnOffsets = new double[] {
                    60,
                    202,
                    342,
                    485,
            };

            rowOffsets = new double[] {
                    137,
                    259,
                    380,
                    505,
            };
        }
    }

    /**
     * Posts to the main looper because ImageLoader may call back off the UI thread. For every
     * stamp index whose key matches the loaded tag it sets the bitmap, animates unread stamps,
     * repositions the stamp and its label with the new bitmap size, and shows the label.
     */
    private void updateStampImage(Bitmap bitmap, String url) {

        // UIスレッドで画像をセット
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // 端末密度 × 表示倍率
                float density = activity.getDensity() * activity.getScale();

                int width;

                ImageView stampView;

                int stampCount = RootActivityImpl.stampData.getStampCount();
                int notIconCount = RootActivityImpl.stampState.getUnreadCount();

                // Bounded by both the collected count and the grid size, matching addStamp's
                // loops.
                for (int i = 0; i < stampCount && i < stampSlots; ++i) {
                    String stampKey = "beacon." + url;
                    String stampQrKey = RootActivityImpl.stampData.getStampKey(i);
                    int slot = resolveStampSlot(stampQrKey, i);

                    // stampKey / url / qrKey のいずれかに一致するスタンプだけを更新する
                    if (!stampQrKey.equals(stampKey) && !stampQrKey.equals(url) && !(new String("qr," + String.valueOf(slot)).equals(url))) {
                        continue;
                    }

                    //入力チェック
                    if (columnOffsets == null || rowOffsets == null) {
                        reloadLayout();
                    }

                    width = columnOffsets.length;
                    // Relies on addStamp having already created the view with this tag.
                    stampView = (ImageView) rootView.findViewWithTag("STAMP_" + String.valueOf(i));
                    stampView.setImageBitmap(bitmap);


                    // Only stamps at or past the unread count animate, so already-seen stamps
                    // update silently.
                    if( i >= notIconCount ) {
                            playStampAnimation(stampView, i);
                    }

                    FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params2.gravity = Gravity.TOP;

                    params2.leftMargin = (int) (columnOffsets[i % width] * density);
                    params2.topMargin = (int) (rowOffsets[i / width] * density + topOffset);
                    stampView.setLayoutParams(params2);
                    stampView.invalidate();



                    //テキストラベルの表示位置の補正
                    TextView LabelTextView2 = (TextView) rootView.findViewWithTag("STAMP_TEXT_" + String.valueOf(i));




                    FrameLayout.LayoutParams paramL2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    paramL2.gravity = Gravity.TOP;

                    //横座標
                    paramL2.leftMargin = (int) (columnOffsets[i % width] * density) + (int)(bitmap.getWidth() * labelXRatio);
                    //縦座標
                    paramL2.topMargin = (int) (rowOffsets[i / width] * density) + (int)(bitmap.getHeight() * labelYRatio) + (int)topOffset;

                    LabelTextView2.setLayoutParams(paramL2);

                    LabelTextView2.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // スタンプ追加アニメーション（最後のスロットでは完了イベントを送る）
    private void playStampAnimation(ImageView view, int index) {
        // Plays the stamp-add animation on the view; only for the last slot of the grid is a
        // listener attached, which sends "complete_stamp" when the animation ends.
        Animation anim = AnimationUtils.loadAnimation(
                getActivity(),
                R.anim.stamp_add_anim
        );

        if(index == stampSlots - 1){
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    navigation.dispatch(screenName, "complete_stamp", null);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }

        view.startAnimation(anim);
    }




    /**
     * True when this fragment's type and the current type are equal; an unset type is "regular",
     * the card it shows.
     */
    public boolean isCurrentType() {
        String shownType = this.stampType;
        if( shownType == null || shownType.length() == 0) {
            shownType = "regular";
        }

        String layoutType = RootActivityImpl.stampState.getCurrentType();
        if( layoutType == null || layoutType.length() == 0) {
            layoutType = "regular";
        }

        // Both sides are normalised to "regular" first, so a stored null and a current null or
        // empty type count as equal.
        if( !shownType.equals(layoutType) ) {
            return false;
        }

        return true;
    }

    /**
     * Removes every stamp view and label for indices 0 to stampSlots - 1 by tag, so it must run
     * while stampSlots still describes the card being removed; a label is removed only when its
     * stamp view exists.
     */
    public void removeStampViews() {

        ScrollView scrollView = (ScrollView) this.rootView.findViewById(R.id.scrollView1);
        FrameLayout frame = (FrameLayout)scrollView.findViewById(R.id.stamp_frame);

        for (int i = 0; i < stampSlots; ++i) {
            ImageView stampView = (ImageView) this.rootView.findViewWithTag("STAMP_" + String.valueOf(i));
            TextView LabelTextView = (TextView) this.rootView.findViewWithTag("STAMP_TEXT_" + String.valueOf(i));

            if (stampView != null) {
                frame.removeView(stampView);
                frame.removeView(LabelTextView);
            }

        }

    }

    /**
     * Switches the drawn card to another type: applies its grid, swaps the card image, moves the
     * point box and explanation column to the new card height, updates texts and resets topOffset.
     * It neither removes nor adds stamp views; callers handle those.
     */
    public void updateLayoutFor(String layoutType) {
        applyGridLayout(layoutType);
        int layoutId = RootActivityImpl.stampData.getLayoutResource(layoutType);
        Bitmap layoutBitmap = BitmapFactory.decodeResource(resources, layoutId);
        if (activity.getScale() != 1) {
            layoutBitmap = BitmapUtil.resize(layoutBitmap, layoutBitmap.getWidth() * activity.getScale(),
                    layoutBitmap.getHeight() * activity.getScale());
        }
        float imageHeight = layoutBitmap.getHeight();
        float density = activity.getDensity();
        float scale = activity.getScale();

        this.badgeImage.setImageBitmap(layoutBitmap);

        FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params4.gravity = Gravity.RIGHT | Gravity.TOP;
        int screenWidth = activity.getScreenWidth();
        params4.rightMargin = (int)(screenWidth * 0.025);
        // Same position formula as buildStampLayout: card height plus 3% of screen width.
        params4.topMargin = (int)(imageHeight + screenWidth * 0.03);
        this.countFrame.setLayoutParams(params4);


        this.countView.setText(RootActivityImpl.pointInfo.getPointText());

        // Same column start as buildStampLayout: half of 28% of screen width plus the card height.
        int b = (int)(screenWidth * 0.28 / 2) + (int)imageHeight;
        screenWidth = activity.getScreenWidth();

        String text = RootActivityImpl.stampData.getExplainText(layoutType);
        this.explainView.setText(text);


        // Replaces the column's params with a 90.1%-wide, centred frame placement at the new top.
        FrameLayout.LayoutParams params8 = new FrameLayout.LayoutParams((int)(screenWidth * 0.901), FrameLayout.LayoutParams.WRAP_CONTENT);
        params8.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params8.topMargin = b;
        this.explainLayout.setLayoutParams(params8);

        this.topOffset = 0;
        // Uses the type passed in, so callers decide whether null or empty means "regular" here.
        if (layoutType != null && layoutType.length() != 0 && !layoutType.equals("regular")) {
            this.topOffset = (int) (screenWidth * 0.0905);
        }

    }

    /**
     * Normalises the current type to "regular" when unset and hands it to refreshStamps, which
     * relays out the card on a type change.
     */
    public void refresh(boolean reset) {
        String layoutType = RootActivityImpl.stampState.getCurrentType();
        if( layoutType == null || layoutType.length() == 0) {
            layoutType = "regular";//未設定時の使用画像を設定
        }
        refreshStamps(reset, layoutType);

    }

    /**
     * The card must already be built by buildStampLayout. A changed type relays out the card.
     * With all false, only stamps from the unread count onward are added.
     */
    public void refreshStamps(boolean all, String stamptype){

        // A stored null stampType differs from the normalised "regular", so the first refresh
        // after such a build runs updateLayoutFor.
        if( !stamptype.equals(this.stampType) ) {
            this.stampType = stamptype;
            updateLayoutFor(stamptype);
        }
        else {
            this.countView.setText(RootActivityImpl.pointInfo.getPointText());
        }


        int stampCount = RootActivityImpl.stampData.getStampCount();
        int notIconCount = RootActivityImpl.stampState.getUnreadCount();

        // E.g. 5 stamps with 3 unread-counted: all = false adds indices 3 and 4, all = true adds 0
        // to 4.
        int start = all ? 0 : notIconCount;

        // Each index gets a new view pair with animation; addStamp does not check for an existing
        // tag.
        for (int i = start; i < stampCount && i < stampSlots; ++i){
            addStamp(i, true);
        }

        // A difference between total and unread counts signals navigation to update the unread
        // state.
        if (stampCount != notIconCount) {
            // 未確認スタンプ分更新する
            navigation.dispatch(screenName, "unread_stamp_update", null);
        }

    }


    @Override
    public void onImageLoaded(Bitmap bitmap, String url) {
        if (url.equals("maintenance")) {
            navigation.dispatch(screenName, "maintenance", null);
            return;
        }

        Bitmap stampImageBitmap;
        if (bitmap == null)
        {
            stampImageBitmap = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
        }
        else {
            if (url.equals("StampPlus") || url.startsWith("qr,") || url.startsWith("QR")) {
                StampCache.put(getActivity(), url, bitmap);
            } else {
                StampCache.put(getActivity(), "beacon." + url, bitmap);
            }
            stampImageBitmap = bitmap;
        }

        //リサイズ処理
        if (activity.getScale() != 1 || this.scale != 1) {
            // Same target size as addStamp: stamp_normal size × activity scale × grid scale.
            Bitmap normalBitmap = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
            stampImageBitmap = BitmapUtil.resize(stampImageBitmap,
                    normalBitmap.getWidth() * activity.getScale() * this.scale,
                    normalBitmap.getHeight() * activity.getScale() * this.scale);
        }

        updateStampImage(stampImageBitmap, url);
    }






    //初期起動
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // screenName identifies this screen in every navigation.dispatch call made from here.
        super.onCreate(savedInstanceState);
        this.screenName = "StampFragment";
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        this.loader = new ImageLoader(getActivity());
        this.loader.setListener(this);

        // Loading indicator stays on until run's posted task turns it off.
        activity.setLoading(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;

        //二回目の表示
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            rootView = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_stamp, null);
            rootView.setBackgroundResource(R.drawable.base_wood_bg);

            // Grid fields are set here before run posts any addStamp call.
            reloadLayout();
        }
        Thread thread = new Thread(this);
        thread.start();
        view = rootView;
        return view;

    }




    @Override
    public void onPause() {
        super.onPause();
        if(activity != null) {
            // Tells the activity the stamp screen is no longer in front.
            activity.stampVisible = false;
        }
    }

    //前面に表示された時

    @Override
    public void onResume() {
        // Marks the stamp screen as visible and selects menu index 2 and drawer tab 2; when
        // coupons exist they are reset and the loading indicator is shown again.
        super.onResume();

        if (activity != null) {
            activity.refreshScreen();
            activity.stampVisible = true;
            activity.selectedMenuIndex = 2;
            if( activity.drawer != null ) {
                activity.drawer.setSection(0);
                activity.drawer.setSubsection(0);
                activity.drawer.setTab(2);
                activity.drawer.setTabMode(2);
            }
            if(activity.coupons != null) {
                activity.coupons.reset();
                activity.setLoading(true);
            }

        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Clears the restart flag each time the fragment starts.
        restartPending = false;
    }

    @Override
    public void run() {
        // Sleeps 400 ms off the main thread, then posts the card work to the main looper. If the
        // sleep is interrupted the catch only prints the trace and nothing is posted.
        try {
            // 少し待ってから UI スレッドでスタンプを配置する
            Thread.sleep(400);
            // UIスレッドでビットマップ追加
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {


                    // The screen may have been closed while this waited.
                    if (getActivity() == null) {
                        // Uses the field cached in onCreate, since getActivity() is null here.
                        activity.setLoading(false);
                        return;
                    }
                    // Both views are created by buildStampLayout, so either being null means the
                    // card was never built.
                    if(explainView == null || badgeImage==null) {
                        buildStampLayout();
                    }
                    else {

                        //スタンプタイプのチェック
                        if( isCurrentType() == false) {
                            // Stored raw, as buildStampLayout does.
                            stampType = RootActivityImpl.stampState.getCurrentType();

                            // The old card's stamps go while stampSlots still counts them.
                            removeStampViews();

                            // Grid, card image and topOffset change here, so stamps added below
                            // use the new type's positions.
                            updateLayoutFor(RootActivityImpl.stampState.getCurrentType());
                        }
                        else {
                            //スタンプタイプが同じ場合は説明文だけ変更する
                            explainView.setText(RootActivityImpl.stampData.getExplainText(RootActivityImpl.stampState.getCurrentType()));
                        }
                        //有効ポイント数変更
                        countView.setText(RootActivityImpl.pointInfo.getPointText());
                    }


                    activity.setLoading(false);
                    if( getActivity() != null && getActivity().getString(R.string.ga_stamp) != null ) {
                        activity.sendScreenName(getActivity().getString(R.string.ga_stamp));
                    }

                    int stampCount = RootActivityImpl.stampData.getStampCount();
                    int notIconCount = RootActivityImpl.stampState.getUnreadCount();

                    // Only stamps without a view yet are added, so returning to the screen adds
                    // just the new ones; the loop stops at stampSlots. E.g. 5 stamps, 3 counted as
                    // read, 25 slots: indices 0–2 appear still and 3–4 animate.
                    for (int i = 0; i < stampCount; ++i) {
                        //既に追加されていないかを確認する
                        ImageView stampView = (ImageView) rootView.findViewWithTag("STAMP_" + String.valueOf(i));
                        if (stampView != null){
                            continue;
                        }

                        if (i >= stampSlots) {
                            break;
                        }

                        // 最後のスロットと未読スタンプはアニメーション付きで追加
                        if (i == stampSlots - 1 || i >= notIconCount) {
                            addStamp(i, true);
                        }
                        else {
                            addStamp(i, false);
                        }
                    }

                    // Same unread update signal as in refreshStamps, sent whenever total and
                    // unread counts differ.
                    if (stampCount != notIconCount) {
                        // 未確認スタンプ分更新する
                        navigation.dispatch(screenName, "unread_stamp_update", null);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }



    }
}
