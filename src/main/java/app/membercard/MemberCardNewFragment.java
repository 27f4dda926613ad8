/*
 * Builds a membership card screen entirely in code inside the inflated layout's scroll frame. It
 * stacks a header with the rank label, then a rank-specific card image holding an editable name
 * field. Below that come a barcode panel for the prefixed member number, an optional second
 * barcode panel for the card number, and a footer of navigation buttons. buildContent is never
 * called directly from a lifecycle callback: onCreateView and refresh start a thread on this
 * Runnable, which waits briefly and then posts buildContent to the main looper. Children are
 * stacked in one FrameLayout by top margin, so the contentOffset field carries the running
 * vertical position from section to section. onCreate must run first, because it caches the
 * activity, resources and display metrics that buildContent reads.
 */
package app.membercard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.EnumMap;
import java.util.Map;

import base.BaseFragment;
import config.AppConfig;
import util.BitmapUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

public class MemberCardNewFragment extends BaseFragment implements Runnable {

    RootActivityImpl activity;
    RelativeLayout rootView;
    Resources resources;
    DisplayMetrics displayMetrics;
    FrameLayout contentLayout;
    /**
     * Running top edge, in pixels, for the next section added to contentLayout; every section sets
     * its topMargin from it and then adds its own height.
     */
    double contentOffset;
    MemberNumberDialog memberNumberDialog;
    CardNumberDialog cardNumberDialog;
    EditText nameEdit;
    /**
     * Read from userData at the start of buildContent; an empty string means the second barcode
     * section is skipped and the scan button is added to the footer instead.
     */
    String cardNumber;
    /**
     * Raw rank key from userData; the values bronze, silver, gold and platinum pick matching label
     * strings and card images, and any other value falls back to the regular ones.
     */
    String rankName;

    /**
     * Renders contents as a black-on-white bitmap through ZXing, one pixel per matrix cell. It
     * returns null when contents is null or when the writer rejects the input with
     * IllegalArgumentException. A WriterException is passed on to the caller.
     */
    private Bitmap createBarcodeBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {

        if (contents == null) {
            return null;
        }

        String characterSet = encodingFor(contents);
        // Hints stay null unless encodingFor reports a character above 0xFF, so plain Latin-1
        // input is encoded with the writer's own defaults.
        Map<EncodeHintType,Object> hints = null;

        if (characterSet != null) {
            hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, characterSet);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix bitMatrix;

        try {
            bitMatrix = writer.encode(contents, format, width, height, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        int bitWidth = bitMatrix.getWidth();
        int bitHeight = bitMatrix.getHeight();
        // Row-major buffer sized to the matrix the writer actually returned, which setPixels below
        // consumes with a stride of bitWidth; a 1450 by 250 matrix needs 362,500 entries.
        int[] pixels = new int[bitWidth * bitHeight];

        for (int y = 0; y < bitHeight; y++) {
            int offset = y * bitWidth;
            for (int x = 0; x < bitWidth; x++) {
                // Set cells become opaque black (alpha 0xff) and clear cells opaque white, so the
                // barcode has no transparent gaps.
                pixels[offset + x] = bitMatrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, bitWidth, 0, 0, bitWidth, bitHeight);
        return bitmap;
    }

    /**
     * Returns "UTF-8" as soon as any character lies above 0xFF, that is outside the single-byte
     * Latin-1 range; otherwise, including for an empty sequence, it returns null.
     */
    private static String encodingFor(CharSequence contents) {
        for (int x = 0; x < contents.length(); x++) {
            if (contents.charAt(x) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }


    /**
     * Clears the current sections and rebuilds them through the same background-thread path as the
     * first display. contentLayout is assigned in buildContent, so this requires at least one
     * completed build.
     */
    public void refresh(){

        //今画面に表示されている内容をクリア
        contentLayout.removeAllViews();

        activity.setLoading(true);

        //ここでシステムからの読み込みを継続させる
        Thread thread = new Thread(this);
        thread.start();
    }


    //初期表示時のcontent表示内容
    public void buildContent(){

        activity.prepareLayout();

        activity.getScale();

        // contentLayout is the frame nested in the scroll view; every section below is added to it
        // directly rather than to rootView.
        contentLayout = (FrameLayout) ((ScrollView) rootView.findViewById(R.id.scrollView1)).findViewById(R.id.member_card_frame);

        cardNumber = RootActivityImpl.userData.getCardNumber();

        Bitmap bitmap;
        BitmapDrawable drawable;
        FrameLayout.LayoutParams layoutParams;
        FrameLayout frameLayout;
        ImageView imageView;

        //ランク画像
        bitmap = BitmapFactory.decodeResource(resources, R.drawable.member_info_bg_height);
        if(activity.getScale() != 1.0f){

            // Header background is scaled by the activity scale only when that scale differs from
            // 1.0, and its final pixel height becomes both the header frame height and the first
            // contentOffset.
            bitmap = BitmapUtil.resize(bitmap, bitmap.getWidth() * activity.getScale(), bitmap.getHeight() * activity.getScale());
        }

        drawable = new BitmapDrawable(getResources(), bitmap);
        //Layoutを作り背景imageを貼る
        frameLayout = new FrameLayout(getActivity());
        frameLayout.setBackground(drawable);
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bitmap.getHeight());
        frameLayout.setLayoutParams(layoutParams);

        contentOffset = bitmap.getHeight();

        //ランク区分を取得
        rankName = RootActivityImpl.userData.getRank();

        // The regular label is the default, and the chain below replaces it only on an exact,
        // case-sensitive match.
        String rankStringName = resources.getString(R.string.regular);

            if(rankName.equals("bronze")){

                rankStringName = resources.getString(R.string.bronze);

            }else if(rankName.equals("silver")){

                rankStringName = resources.getString(R.string.silver);

            }else if(rankName.equals("gold")){

                rankStringName = resources.getString(R.string.gold);

            }else if(rankName.equals("platinum")){

                rankStringName = resources.getString(R.string.platinum);
            }


        // 20 dip converted to pixels and divided by displayRatio; despite the variable name it is
        // applied as the rank label's right margin.
        int leftMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics) / activity.displayRatio);

        TextView rankText = new TextView(getActivity());
        rankText.setText(rankStringName + "会員");
        rankText.setGravity(Gravity.RIGHT);
        rankText.setTextColor(Color.rgb(255, 255, 255));
        // Text size is in the default sp unit, scaled up by getScale and down by displayRatio.
        rankText.setTextSize((16 * activity.getScale()) / activity.displayRatio);
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        layoutParams2.rightMargin = leftMargin;
        rankText.setLayoutParams(layoutParams2);
        frameLayout.addView(rankText);

        //Layoutをcontentlayoutに追加
        contentLayout.addView(frameLayout);



        //ランク画像
        bitmap = BitmapFactory.decodeResource(resources, R.drawable.regular_card);

            if(rankName.equals("bronze")){

                bitmap = BitmapFactory.decodeResource(resources, R.drawable.bronze_card);

            }else if(rankName.equals("silver")){

                bitmap = BitmapFactory.decodeResource(resources, R.drawable.silver_card);

            }else if(rankName.equals("gold")){

                bitmap = BitmapFactory.decodeResource(resources, R.drawable.gold_card);

            }else if(rankName.equals("platinum")){

                bitmap = BitmapFactory.decodeResource(resources, R.drawable.platinum_card);
            }

            // Reference width for the card image: 480 maps to 540, 1440 maps to 1240, and any
            // other width maps to itself, giving a ratio of 1. For example, a 480-wide screen
            // gives ratio 480/540 ≈ 0.889, and a 1440-wide screen gives 1440/1240 ≈ 1.161.
            int baseh = activity.getScreenWidth();
            if(activity.getScreenWidth() == 480){
                baseh = 540;
            }else if(activity.getScreenWidth() == 768){
                baseh = 768;
            }else if(activity.getScreenWidth() == 1440){
                baseh = 1240;
            }

        // This ratio is also reused later to size the footer buttons.
        float ratio = (float) activity.getScreenWidth() / baseh;

        if(ratio != 1.0){

            bitmap = BitmapUtil.resize(bitmap, bitmap.getWidth() * ratio, bitmap.getHeight() * ratio);
        }

        drawable = new BitmapDrawable(resources, bitmap);
        //Layoutを作り背景imageを貼る
        frameLayout = new FrameLayout(getActivity());
        frameLayout.setBackground(drawable);
        // The frame is sized from the resized bitmap divided by displayRatio, and the same divided
        // height is added to contentOffset so the separator lands right under the card.
        layoutParams = new FrameLayout.LayoutParams((int) (bitmap.getWidth() / activity.displayRatio),(int) (bitmap.getHeight() / activity.displayRatio));
        layoutParams.topMargin = (int) contentOffset;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        frameLayout.setLayoutParams(layoutParams);

        contentOffset += (bitmap.getHeight() / activity.displayRatio);

        leftMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38, displayMetrics) / activity.displayRatio);

        imageView = new ImageView(getActivity());
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.member_card_arrow));
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT;
        layoutParams.rightMargin = leftMargin;
        // The arrow and the name field below are positioned as fractions of screen width, so they
        // track the card image only as far as its size follows the screen width.
        layoutParams.topMargin = (int)(activity.getScreenWidth() * 0.162);
        imageView.setLayoutParams(layoutParams);
        frameLayout.addView(imageView);

        //NAＭＥ用
        FrameLayout nameLayout = new FrameLayout(getActivity());
        // Name container is 92.5% of the screen width and 6% of the screen height, placed at 43.1%
        // of the screen width from the top of the card frame.
        layoutParams = new FrameLayout.LayoutParams((int)(activity.getScreenWidth() * 0.925), (int)(activity.getScreenHeight() * 0.06));
        layoutParams.gravity = Gravity.TOP;
        layoutParams.leftMargin = (int)(activity.getScreenWidth() * 0.0357);
        layoutParams.topMargin = (int)(activity.getScreenWidth() * 0.431);
        nameLayout.setLayoutParams(layoutParams);

        nameEdit = new EditText(getActivity());
        nameEdit.setInputType((InputType.TYPE_CLASS_TEXT));
        nameEdit.setTextSize((18 * activity.getScale()) / activity.displayRatio);
        nameEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        nameEdit.setLines(1);
        nameEdit.setBackground(null);

        //ここで名前がある場合のみ表示
        if(RootActivityImpl.userData.getName() != null && !RootActivityImpl.userData.getName().equals("")) {

            nameEdit.setText(RootActivityImpl.userData.getName());
        }

        // Saves the name only on Enter key-down. That branch hides the keyboard, writes the text
        // to userData and dispatches "update_name" with the text under the key "NAME". It returns
        // true so the Enter key is consumed; every other key returns false and is handled normally
        // by the EditText.
        nameEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Enter が押されたかどうかを判定
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {

                    // キーボードを閉じる
                    InputMethodManager inputMethodManager =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    SpannableStringBuilder builder = (SpannableStringBuilder) nameEdit.getText();
                    String inputName = nameEdit.getText().toString();

                    // Writes the same plain string back into the field before it is stored and
                    // dispatched.
                    nameEdit.setText(inputName);

                    RootActivityImpl.userData.setName(inputName);

                    Bundle bundle = new Bundle();
                    bundle.putString("NAME", inputName);
                    navigation.dispatch(screenName, "update_name", bundle);
                    return true;
                }
                return false;
            }
        });


        // The edit field's own params are wider than nothing else here: 92.5% of the width, 8% of
        // the height, shifted right by 20% of the width inside the name container.
        layoutParams = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() * 0.925), (int) (activity.getScreenHeight() * 0.08));
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.leftMargin = (int) (activity.getScreenWidth() * 0.2);

        // Only 480-wide screens get an extra top offset, 1% of the width, which is 4 px.
        if(activity.getScreenWidth() == 480) {

            layoutParams.topMargin = (int) (activity.getScreenWidth() * 0.01);
        }


        nameEdit.setLayoutParams(layoutParams);
        nameLayout.addView(nameEdit);

        //Layoutをcontentlayoutに追加
        frameLayout.addView(nameLayout);
        contentLayout.addView(frameLayout);

        //区切り線
        bitmap = BitmapFactory.decodeResource(resources, R.drawable.common_line);
        if(activity.getScale() != 1.0f){

            // The separator is stretched to the full screen width only when the scale is not 1.0;
            // FIT_XY then draws it into a 2 px tall strip.
            bitmap = BitmapUtil.resize(bitmap, activity.getScreenWidth(), bitmap.getHeight());
        }
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);

        ImageView image = new ImageView(getActivity());
        image.setImageBitmap(bitmap);
        layoutParams.topMargin = (int) contentOffset;
        image.setLayoutParams(layoutParams);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        contentLayout.addView(image);

        // Advance by the separator's fixed 2 px height so the barcode panel starts right below it.
        contentOffset += 2;

        //会員番号のバーコード用
        frameLayout = new FrameLayout(getActivity());
        // Panel height is 35% of the screen width; on a 1080-wide screen that is 378 px, which is
        // also added to contentOffset.
        layoutParams = new FrameLayout.LayoutParams(activity.getScreenWidth(), (int)(activity.getScreenWidth() * 0.35));
        layoutParams.topMargin = (int) contentOffset;
        frameLayout.setLayoutParams(layoutParams);
        frameLayout.setBackgroundColor(Color.WHITE);

        contentOffset += (activity.getScreenWidth() * 0.35);

        // Zero-pads the member number to at least seven digits, so 42 becomes "0000042", while
        // longer numbers are left as they are. The same string is shown under the barcode, with
        // the configured prefix added only to the encoded value.
        String memberNumber = String.format("%1$07d", RootActivityImpl.userData.getMemberNumber());
        String barcode = AppConfig.getInstance().getBarcodePrefix() + memberNumber;

        //バーコード作成
        ImageView barcodeImage = new ImageView(getActivity());
        try {
            // The barcode is encoded at a fixed 1450 by 250 and then fitted into a view that is
            // the screen width wide and 15% of it tall. If encoding fails or returns null, the
            // image view stays empty and the panel still shows the number text.
            barcodeImage.setImageBitmap(createBarcodeBitmap(barcode, BarcodeFormat.CODE_128, 1450, 250));
        } catch (WriterException e) {
            e.printStackTrace();
        }
        layoutParams = new FrameLayout.LayoutParams(activity.getScreenWidth(), (int)(activity.getScreenWidth() * 0.15));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = (int)(activity.getScreenWidth() * 0.055);
        barcodeImage.setLayoutParams(layoutParams);
        frameLayout.addView(barcodeImage);

        // Tapping anywhere on the white panel opens the dialog with a fresh instance and keeps it
        // in the field, replacing any earlier one.
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                cardNumberDialog = CardNumberDialog.newInstance();
                cardNumberDialog.show(ft, "Tag");
            }
        });

        //番号テキスト用
        LinearLayout textLayout = new LinearLayout(getActivity());
        textLayout.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The number row sits at 21% of the screen width inside the panel, below the barcode,
        // which starts at 5.5% and is 15% tall.
        layoutParams.topMargin = (int)(activity.getScreenWidth() * 0.21);
        textLayout.setLayoutParams(layoutParams);

        TextView textView = new TextView(getActivity());
        textView.setText("NO. ");
        // Text sizes are given in dip and divided by displayRatio, unlike the sp sizes used for
        // the rank label and name field.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 / activity.displayRatio);
        textView.setTextColor(Color.rgb(14, 14, 14));
        textLayout.addView(textView);

        textView = new TextView(getActivity());
        textView.setText(memberNumber);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26 / activity.displayRatio);
        textView.setTextColor(Color.rgb(14, 14, 14));
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textView.setMaxLines(1);
        textLayout.addView(textView);

        frameLayout.addView(textLayout);
        //Layoutをcontentlayoutに追加
        contentLayout.addView(frameLayout);

        //区切り線

        bitmap = BitmapFactory.decodeResource(resources, R.drawable.common_line);
        if(activity.getScale() != 1.0f){

            bitmap = BitmapUtil.resize(bitmap, activity.getScreenWidth(), bitmap.getHeight());
        }

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);

        image = new ImageView(getActivity());
        image.setImageBitmap(bitmap);
        layoutParams.topMargin = (int) contentOffset;
        image.setLayoutParams(layoutParams);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        contentLayout.addView(image);

        contentOffset += 2;


        //会員NO区分
        if(!cardNumber.equals("")){

             frameLayout = new FrameLayout(getActivity());
            // Empty spacer strip 6% of the screen width tall, used only to push the separator and
            // panel down.
            layoutParams = new FrameLayout.LayoutParams(activity.getScreenWidth(), (int)(activity.getScreenWidth() * 0.06));
            layoutParams.gravity = Gravity.TOP;
            layoutParams.topMargin = (int) contentOffset;
            frameLayout.setLayoutParams(layoutParams);
            contentLayout.addView(frameLayout);

            contentOffset += (activity.getScreenWidth() * 0.06);

            //区切り線

            bitmap = BitmapFactory.decodeResource(resources, R.drawable.common_line);
            if(activity.getScale() != 1.0f){

                bitmap = BitmapUtil.resize(bitmap, activity.getScreenWidth(), bitmap.getHeight());
            }

            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);

            image = new ImageView(getActivity());
            image.setImageBitmap(bitmap);
            layoutParams.topMargin = (int) contentOffset;
            image.setLayoutParams(layoutParams);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            contentLayout.addView(image);

            contentOffset += 2;

            //カード番号のバーコード用
            frameLayout = new FrameLayout(getActivity());
            layoutParams = new FrameLayout.LayoutParams(activity.getScreenWidth(), (int)(activity.getScreenWidth() * 0.35));
            layoutParams.gravity = Gravity.TOP;
            layoutParams.topMargin = (int) contentOffset;
            frameLayout.setLayoutParams(layoutParams);
            frameLayout.setBackgroundColor(Color.WHITE);

            contentOffset += (activity.getScreenWidth() * 0.35);

            //バーコード作成
            barcodeImage = new ImageView(getActivity());
            try {
                // Encodes the card number itself with no prefix or padding, at the same fixed 1450
                // by 250 size as the member barcode.
                barcodeImage.setImageBitmap(createBarcodeBitmap(cardNumber, BarcodeFormat.CODE_128, 1450, 250));
            } catch (WriterException e) {
                e.printStackTrace();
            }
            layoutParams = new FrameLayout.LayoutParams(activity.getScreenWidth(), (int)(activity.getScreenWidth() * 0.15));
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams.topMargin = (int)(activity.getScreenWidth() * 0.055);
            barcodeImage.setLayoutParams(layoutParams);
            frameLayout.addView(barcodeImage);

            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    memberNumberDialog = MemberNumberDialog.newInstance();
                    memberNumberDialog.show(ft, "Tag");
                }
            });

            //会員NO用
            textLayout = new LinearLayout(getActivity());
            textLayout.setOrientation(LinearLayout.HORIZONTAL);
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams.topMargin = (int)(activity.getScreenWidth() * 0.21);
            textLayout.setLayoutParams(layoutParams);

            textView = new TextView(getActivity());
            textView.setText("NO. ");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 / activity.displayRatio);
            textView.setTextColor(Color.rgb(14, 14, 14));
            textLayout.addView(textView);

            textView = new TextView(getActivity());
            textView.setText(cardNumber);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26 / activity.displayRatio);
            textView.setTextColor(Color.rgb(14, 14, 14));
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            textView.setMaxLines(1);
            textLayout.addView(textView);

            frameLayout.addView(textLayout);
            //Layoutをcontentlayoutに追加
            contentLayout.addView(frameLayout);

            //区切り線
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.common_line);
            if(activity.getScale() != 1.0f){

                bitmap = BitmapUtil.resize(bitmap, activity.getScreenWidth(), bitmap.getHeight());
            }

            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);

            image = new ImageView(getActivity());
            image.setImageBitmap(bitmap);
            layoutParams.topMargin = (int) contentOffset;
            image.setLayoutParams(layoutParams);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            contentLayout.addView(image);

            contentOffset += 2;
        }

        //フッターカラー用
        FrameLayout colorLayout = new FrameLayout(getActivity());
        colorLayout.setBackgroundColor(Color.rgb(242, 240, 235));

        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(activity.getScreenWidth() * 0.235));
        // Top margin of the item button as a fraction of screen width; it is raised to 0.20 below
        // when the scan button takes the upper slot.
        double btnRatio = 0.05;

        //バーコードが無い場合はバーコード用のボタンも作成
        if (cardNumber.equals("")) {
            //バーコードが無い場合ボタンの位置をずらす
            btnRatio += 0.15;
            layoutParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(activity.getScreenWidth() * 0.435));

            bitmap = BitmapFactory.decodeResource(resources, R.drawable.member_btn_scan);
            if (ratio != 1.0) {
                // Button bitmaps are resized by ratio and divided by displayRatio only when ratio
                // is not 1; when ratio is 1, the bitmap keeps its decoded size.
                bitmap = BitmapUtil.resize(bitmap, (bitmap.getWidth() * ratio) / activity.displayRatio, (bitmap.getHeight() * ratio) / activity.displayRatio);
            }

            ImageView buttonImageView = new ImageView(getActivity());
            buttonImageView.setImageBitmap(bitmap);

            FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            btnParams.gravity = Gravity.CENTER_HORIZONTAL;
            btnParams.topMargin = (int) (activity.getScreenWidth() * 0.05);
            buttonImageView.setLayoutParams(btnParams);

            //タップ処理
            buttonImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The scan button closes any modal and prepares a transition before
                    // dispatching "move_member_barcode" with no arguments.
                    activity.closeModal();

                    activity.prepareTransition();
                    navigation.dispatch(screenName, "move_member_barcode", null);
                }
            });
            colorLayout.addView(buttonImageView);
        }

        // Set after the possible replacement of layoutParams1 so the margin goes onto whichever
        // params object the footer actually uses.
        layoutParams1.topMargin = (int)contentOffset;
        colorLayout.setLayoutParams(layoutParams1);

        bitmap = BitmapFactory.decodeResource(resources, R.drawable.member_btn_item);

        if (ratio != 1.0) {
            bitmap = BitmapUtil.resize(bitmap, (bitmap.getWidth() * ratio) / activity.displayRatio, (bitmap.getHeight() * ratio) / activity.displayRatio);
        }

        ImageView buttonImageView = new ImageView(getActivity());
        buttonImageView.setImageBitmap(bitmap);

        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        btnParams.gravity = Gravity.CENTER_HORIZONTAL;
        btnParams.topMargin = (int) (activity.getScreenWidth() * btnRatio);
        buttonImageView.setLayoutParams(btnParams);

        //タップ処理
        buttonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unlike the scan button, this one dispatches "move_timeline_detail" without
                // calling prepareTransition.
                activity.closeModal();
                navigation.dispatch(screenName, "move_timeline_detail", null);
            }
        });

        colorLayout.addView(buttonImageView);

        contentLayout.addView(colorLayout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // This screen name is passed with every navigation.dispatch call made from the listeners
        // built in buildContent.
        screenName = "MemberCardNewFragment";

        // Cached here for use by buildContent, the listeners and the posted runnable. The loading
        // indicator turned on below is turned off only after the posted build finishes.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = resources.getDisplayMetrics();

        activity.setLoading(true);

        Bundle arg = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // レイアウトのインフレートを行う
        rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member_card_new, null);
        rootView.setBackgroundColor(Color.rgb(243, 240, 235));

        //ここでシステムからの読み込みを継続させる
        Thread thread = new Thread(this);
        thread.start();

        return rootView;
    }

    @Override
    public void onDestroy() {

        // Guards against a view that was never created; clears the hierarchy built by buildContent
        // and drops the reference.
        if(rootView != null){

            rootView.removeAllViews();
            rootView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Each time the screen returns to the foreground, it closes any modal, marks itself as
        // screen 1 and sets the navigation bar button and icon modes.
        if(activity != null) {

            activity.closeModal();

            activity.currentScreen = 1;

            if (activity.navigationBar != null) {

                if (activity.navigationBar != null) {

                    activity.navigationBar.setLeftButtonMode(0);
                    activity.navigationBar.setLeftIconMode(0);
                    activity.navigationBar.setRightButtonMode(2);
                    activity.navigationBar.setRightIconMode(2);
                }
            }

            // The footer selection is cleared and the menu closed only when a footer fragment
            // exists.
            if (activity.footerFragment != null) {

                activity.footerFragment.clearSelection();
                activity.setMenuOpen(false);
            }
        }
    }

    /**
     * Runs on the worker thread started by onCreateView or refresh. It waits 30 ms and then posts
     * the build to the main looper, because views may only be created and changed on the main
     * thread. If the sleep throws, the stack trace is printed and nothing is posted.
     */
    @Override
    public void run() {

        try {

            Thread.sleep(30);

            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The screen may have been closed while this waited.
                    if (getActivity() == null) {
                        // The cached activity field is used here because getActivity has returned
                        // null, so only the loading indicator is cleared and no views are built.
                        activity.setLoading(false);
                        return;
                    }
                    buildContent();

                    activity.setLoading(false);
                }
            });

        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
