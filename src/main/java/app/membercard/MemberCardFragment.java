/*
 * Builds and runs a member card screen whose only editable content is the card number. onCreate
 * turns on the activity's loading indicator and stores the activity, its resources and the
 * MEMBER_ID argument. onCreateView returns the inflated layout at once and starts a thread that
 * waits 400 ms, then posts buildCardView to the main thread, which fills the scroll view and
 * clears the loading indicator. The card number is read from and saved to
 * RootActivityImpl.userData; saving it on Enter dispatches "update_card_number", and the button
 * dispatches "move_member_card_new". onResume picks the header button modes from memberId.
 */
package app.membercard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import base.BaseFragment;
import util.BitmapUtil;
import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

/**
 * Runnable supplies the delayed build in run(); the TextWatcher methods here are empty, and the
 * text-size switching is done by a separate watcher added in buildCardView.
 */
public class MemberCardFragment extends BaseFragment implements TextWatcher, Runnable {

	/**
	 * Captured in onCreate and kept, so the posted build can still clear the loading indicator
	 * after getActivity() has returned null.
	 */
	RootActivityImpl activity;
	Resources resources;

	boolean isLoaded = false;
	boolean isPaused = false;

	/**
	 * A value of 1 selects one set of header button modes in onResume; any other value selects the
	 * other set.
	 */
	int memberId;
	boolean isCardNumberSet = false;
	boolean isNumberEditing = false;
	boolean isCardImageLoaded = false;
	boolean isButtonReady = false;

	/**
	 * Set in onCreateView and nulled in onDestroy; buildCardView looks up the scroll view inside
	 * it, so it must still be set when the posted build runs.
	 */
	RelativeLayout rootLayout;

	ArrayList pendingViews = new ArrayList();
	ArrayList cardViews = new ArrayList();

	boolean isDestroyed = false;
	private boolean isFinished = false;

	/**
	 * Recreated on each buildCardView call; the text and key listeners read this field rather than
	 * their own view argument.
	 */
	EditText cardNumberInput;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		screenName = "MemberCardFragment";
		// buildCardView and onResume both read activity, resources and memberId.
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
		//ローディング表示を開始
		activity.setLoading(true);

		//メンバーカード画面の種別を取得
		memberId = getArguments().getInt("MEMBER_ID");

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means the layout root's own layout_ attributes are not
		// applied; the fragment container supplies the parameters instead.
		rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member_card, null);
		rootLayout.setBackgroundColor(Color.rgb(243, 240, 235));

		//カード画面の構築を別スレッドから開始する
		Thread nextThread = new Thread(this);
		// The returned layout holds no card views yet; they appear only after the thread's delay
		// and the main-thread post.
		nextThread.start();

		return rootLayout;
	}


	@Override
	public void onDestroy() {
		// Detaching the child views before dropping the reference releases the card ImageViews and
		// their bitmaps from the hierarchy.
		if (rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		if(activity != null){

			activity.refreshScreen();
	    	// Set after refreshScreen so the activity records this screen as current for later
	    	// calls.
	    	activity.currentScreen = 1;

	    	//ヘッダーのボタンを画面種別に合わせて設定する
	    	if(activity.navigationBar != null){
	    		// For example, memberId 1 gives left mode 0 and right mode 2, while memberId 2
	    		// gives left mode 3 and right mode 4.
	    		if(memberId == 1){
	    			activity.navigationBar.setLeftButtonMode(0);
	        		activity.navigationBar.setLeftIconMode(0);
	    			activity.navigationBar.setRightButtonMode(2);
	            	activity.navigationBar.setRightIconMode(2);
	    		}else{
	    			activity.navigationBar.setLeftButtonMode(3);
	        		activity.navigationBar.setLeftIconMode(3);
	    			activity.navigationBar.setRightButtonMode(4);
	            	activity.navigationBar.setRightIconMode(4);
	    		}
	    	}

	    	if(activity.footerFragment != null){
	        	//フッター情報を最新化する
	        	activity.footerFragment.updateBadge();
	        	//Homeボタンは表示しない
	        	activity.setHomeButtonVisible(false);
	    	}

		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	public void afterTextChanged(Editable s) {

	}


	/**
	 * Runs on the background thread started in onCreateView; if the sleep is interrupted, the
	 * catch only prints the trace, nothing is posted, and the loading indicator stays on.
	 */
	public void run(){
		try{
			//画面遷移の表示を待ってから処理する
			Thread.sleep(400);

			// View creation and the loading indicator must be touched on the UI thread, so the
			// build is handed to a Handler on the main looper.
			Handler mainHandler = new Handler(Looper.getMainLooper());

			//カード画面の構築はメインスレッドで行う
			mainHandler.post(new Runnable(){

				@Override
				public void run() {
					// The screen may have been closed while this waited.
					if (getActivity() == null) {
						// getActivity() is null here, so the stored activity field is the only way
						// left to turn the indicator off.
						activity.setLoading(false);
						return;
					}
					buildCardView();
					//ローディング表示を消す
					activity.setLoading(false);

				}
			});

		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Adds three children to the scroll view's LinearLayout in this order: the top image, the
	 * card-number frame and the button.
	 */
	public void buildCardView(){

		// Pixel factor for margins; with density 2 and scale 1.5 it is 3, so the 50-unit frame
		// margins become 150 px.
		float navigationRate = activity.getDensity() * activity.getScale();


		//スクロールViewから直下のLinearLayoutを取得
		ScrollView historyScrollView1 = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
		LinearLayout cardParentLayout = (LinearLayout)historyScrollView1.findViewById(R.id.member_card_frame);

		Bitmap mvSrcImage = BitmapFactory.decodeResource(resources,R.drawable.member_card_mv);
		Bitmap mvScaledImage = mvSrcImage;
		// Resizing is skipped at scale 1.0; at scale 0.5 a 600x400 bitmap is resized to 300x200.
		if(activity.getScale() != 1.0f){
			mvScaledImage = BitmapUtil.resize(mvSrcImage, mvSrcImage.getWidth() * activity.getScale(), mvSrcImage.getHeight() * activity.getScale());
		}
		ImageView mvView = new ImageView(getActivity());
		mvView.setImageBitmap(mvScaledImage);
		LinearLayout.LayoutParams mvViewLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mvView.setLayoutParams(mvViewLayoutParam);
		cardParentLayout.addView(mvView);

		//カード番号の画像と入力欄を重ねるフレーム
		FrameLayout cardNumberFrame = new FrameLayout(getActivity());
		Bitmap cardNumberImage = BitmapFactory.decodeResource(resources,R.drawable.member_card_number);
		if(activity.getScale() != 1.0f){
			cardNumberImage = BitmapUtil.resize(cardNumberImage, cardNumberImage.getWidth() * activity.getScale(), cardNumberImage.getHeight() * activity.getScale());
		}
		ImageView cardNumberView = new ImageView(getActivity());
		cardNumberView.setImageBitmap(cardNumberImage);
		LinearLayout.LayoutParams cardNumberFrameLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The frame gets equal top and bottom margins from the same computed value.
		cardNumberFrameLayoutParam.bottomMargin = cardNumberFrameLayoutParam.topMargin = (int)(50 * navigationRate);
		cardNumberFrame.setLayoutParams(cardNumberFrameLayoutParam);
		cardNumberFrame.addView(cardNumberView);

		int cardnumberViewHeight = cardNumberImage.getHeight();
		String defaultCardNumber = resources.getString(R.string.member_cardnumber_hint);



//		カード番号の表示と入力欄の配置＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
		//EditTextの生成
		cardNumberInput = new EditText(getActivity());
	    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
	    //APIレベル16未満ではsetBackgroundDrawableで背景を消す
    	if (currentapiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN){
		    cardNumberInput.setBackgroundDrawable(null);
    	}else{
		    cardNumberInput.setBackground(null);
    	}
		cardNumberInput.bringToFront();
		//入力させる文字種別を数字のみにする
		cardNumberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		//デフォルトテキストサイズの指定
		cardNumberInput.setTextSize((int)(13 * activity.getScale()));
		//右寄せ・縦中央に配置
		cardNumberInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		cardNumberInput.setHint(defaultCardNumber);
		cardNumberInput.setEllipsize(TextUtils.TruncateAt.END);
		cardNumberInput.setSingleLine();
		cardNumberInput.setHintTextColor(Color.rgb(61, 49, 28));
		cardNumberInput.setEnabled(true);
		//複数行入力の許可をしない
		cardNumberInput.setMaxLines(1);

		//入力は20文字まで
		InputFilter[] filters1 = new InputFilter[1];
        // setFilters replaces the whole filter array, so the 20-character limit is the only filter
        // on the field.
        filters1[0] = new InputFilter.LengthFilter(20);
        cardNumberInput.setFilters(filters1);

		//アセットからフォントを作成してセットする
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),"fonts/OSP-DIN.ttf");
		cardNumberInput.setTypeface(tf);


	    //保存済みのカード番号があれば表示する
        if (RootActivityImpl.userData.getCardNumber() != null &&
        		RootActivityImpl.userData.getCardNumber().length() > 0) {
        	// A saved number is shown at size 32 instead of the hint size 13; at scale 1.5 these
        	// become 48 and 19, since 19.5 is truncated by the int cast.
        	cardNumberInput.setText(RootActivityImpl.userData.getCardNumber());
    		cardNumberInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			cardNumberInput.setTextSize((int)(32 * activity.getScale()));
		}

		//入力の有無に合わせて文字サイズを切り替える
		cardNumberInput.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void afterTextChanged(Editable s) {
				// An empty field switches back to the small hint size; any text switches to the
				// large size, so typing the first digit or deleting the last one flips the size.
				SpannableStringBuilder str = (SpannableStringBuilder) cardNumberInput.getText();
				String editStr = str.toString();
				if( editStr == null || editStr.equals("")){
					//未入力時はヒント用のサイズに戻す
					cardNumberInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					cardNumberInput.setTextSize((int)(13 * activity.getScale()));
				}else{
					cardNumberInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					cardNumberInput.setTextSize((int)(32 * activity.getScale()));
				}
			}
		});




    	// Only ACTION_DOWN is handled, so Enter is processed once per press rather than again on
    	// key release.
    	cardNumberInput.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN){
                    //Enterキーで入力確定
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    	SpannableStringBuilder str = (SpannableStringBuilder) cardNumberInput.getText();
        				String editStr = str.toString();


    					//未入力の場合は保存済みのカード番号に戻す
    					if(editStr == null || editStr.equals("")){
    						// An empty field restores the saved number and returns without saving
    						// it or dispatching an update.
    						cardNumberInput.setText(RootActivityImpl.userData.getCardNumber());
							cardNumberInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardNumberInput.setTextSize((int)(32 * activity.getScale()));
							return true;
    					}
    					//会員番号文字列を保持
    					RootActivityImpl.userData.setCardNumber(editStr);
						//カード番号の更新を通知する
	    				navigation.dispatch(screenName,"update_card_number", null);

    					return true;
   				   }

                 }

                 // Returning false leaves digits, delete and other keys to the EditText's normal
                 // handling.
                 return false;
             }

         });

		//入力欄はカード番号画像の右側に、画面幅に対する比率で配置する
		FrameLayout.LayoutParams inputTextLayoutParam
					= new FrameLayout.LayoutParams(activity.getScreenWidth(),(int)(activity.getScreenWidth() * 0.1555));
		inputTextLayoutParam.gravity = Gravity.RIGHT;
		inputTextLayoutParam.topMargin = (int)(activity.getScreenWidth() * 0.155);
		cardNumberInput.setLayoutParams(inputTextLayoutParam);
		cardNumberInput.setPadding(0, 0, (int)(activity.getScreenWidth() * 0.046), 0);	//右余白は幅の4.6%分
		// The input is added after the image, so in the FrameLayout it is drawn over the
		// card-number picture.
		cardNumberFrame.addView(cardNumberInput);
		cardParentLayout.addView(cardNumberFrame);


    	/* カード番号ボタンの追加*/
    	ImageButton trouble_button = new ImageButton(getActivity());
    	trouble_button.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Bitmap troublebtnSrcImage = BitmapFactory.decodeResource(resources,R.drawable.btn_card_number);
		Bitmap troublebtnScaledImage = troublebtnSrcImage;
		if(activity.getScale() != 1.0f){
			troublebtnScaledImage = BitmapUtil.resize(troublebtnSrcImage, troublebtnSrcImage.getWidth() * activity.getScale(), troublebtnSrcImage.getHeight() * activity.getScale());
		}
    	trouble_button.setImageBitmap(troublebtnScaledImage);
        //ボタンの背景を透過
	    currentapiVersion = android.os.Build.VERSION.SDK_INT;
	    //APIレベル16未満ではsetBackgroundDrawableで背景を消す
    	if (currentapiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN){
		    trouble_button.setBackgroundDrawable(null);
    	}else{
		    trouble_button.setBackground(null);
    	}
    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
		layoutParams.leftMargin = (int)(0  * navigationRate);
        // The left margin is always 0, while the bottom margin scales; at a factor of 3 it is 144
        // px.
        layoutParams.bottomMargin = (int)(48  * navigationRate);
		trouble_button.setLayoutParams(layoutParams);
		cardParentLayout.addView(trouble_button);
		// Opening the card-number screen is left to the navigation dispatcher; this fragment only
		// sends the event name.
		trouble_button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				navigation.dispatch(screenName, "move_member_card_new", null);
			}
		});


	}


}
