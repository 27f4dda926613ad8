/*
 * Builds a settings screen that shows, under a header image, either an FAQ list (settingId 0) or a
 * how-to list (any other id). onCreate reads SETTING_ID and turns the activity's loading indicator
 * on. onCreateView inflates and caches the layout once and starts a thread whose run only posts
 * the build work to the main looper. That work adds the header, then one section, then turns
 * loading off. Each section is a RelativeLayout of Cell rows stacked by id, where tapping a row
 * shows or hides the hidden row(s) after it, and link rows open a detail screen.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import base.BaseFragment;
import util.BitmapUtil;
import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

/**
 * Implements Runnable only so that it can be handed to a Thread in onCreateView; run itself does
 * no view work off the main thread.
 */
public class SettingTableFragment extends BaseFragment implements Runnable {

	/**
	 * Kept from onCreate so that run's posted block can still clear the loading indicator after
	 * getActivity() has started returning null.
	 */
	RootActivityImpl activity;
	Resources resources;
	/**
	 * Kept across view re-creation so the built list is reused, and set to null in onDestroy so
	 * that a later create builds it again.
	 */
	RelativeLayout rootLayout;
	boolean loaded = false;
	/**
	 * 0 selects the FAQ section, and any other value selects the how-to section; Cell.buildItem
	 * also reads it to choose how answer rows are laid out.
	 */
	int settingId = 0;
	/**
	 * Pixel height of the header bitmap after scaling; it stays 0 until addHeaderImage runs and is
	 * then used as the list's top margin.
	 */
	int headerHeight = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		screenName = "SettingTableFragment";
		
		Bundle param = getArguments();
		// Requires an arguments bundle; a missing SETTING_ID key reads as 0 and so selects the FAQ
		// list.
		settingId = param.getInt("SETTING_ID");
		
		activity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();
		// Turned off only in the block that run posts, after the header and section have been
		// added.
		activity.setLoading(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A View can have only one parent, so the cached layout is detached before it is returned
		// for the new container; the thread is not started again, so the rows are not built twice.
		if (rootLayout != null) {
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null) {
				parent.removeView(rootLayout);
			}
			return rootLayout;
		}
		
		LayoutInflater inflater2 = getActivity().getLayoutInflater();
		// A null root inflates the layout without attaching it; the fragment manager attaches the
		// returned view later.
		rootLayout = (RelativeLayout) inflater2.inflate(R.layout.fragment_setting_table, null);
		rootLayout.setBackgroundColor(Color.parseColor("#f3f0ea"));
			
		// The build work is posted to the main queue, so it runs on a later loop turn, after
		// onCreateView has returned the still empty layout.
		new Thread(this).start();		// 別スレッド
		return rootLayout;
	}
	
	@Override
	public void onDestroy() {
		// Drops all rows and the cache so that the next onCreateView inflates and fills a new
		// layout.
		if (rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		super.onDestroy();
	}
		
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume, so the bar modes and the footer tab are set again each time this
		// screen returns to the foreground.
		if (activity != null) {
			activity.refreshScreen();
		}
		
		// Navigation設定
		if (activity != null) {
			if(activity.navigationBar != null){
				activity.navigationBar.setLeftButtonMode(1);
				activity.navigationBar.setLeftIconMode(1);
				activity.navigationBar.setRightButtonMode(2);
				activity.navigationBar.setRightIconMode(2);
			}
			if (activity.footerFragment != null) {
				activity.footerFragment.selectTab(4);
				activity.setFooterEnabled(true);
			}			
		}
	}

	// 別スレッドからUIスレッドへ描画処理を渡す
	@Override
	public void run() {
		try{
			// Views may only be changed on the thread that owns the main Looper; the catch covers
			// only the post call, not exceptions thrown later inside the posted block.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// The screen may have been closed before this ran.
					if (getActivity() == null) {
						// getActivity() is null once the fragment is detached; the reference saved
						// in onCreate still lets loading be cleared before returning.
						activity.setLoading(false);
						return;
					}
					// The header goes first because it sets headerHeight, which both section
					// builders read for the list's top margin.
					addHeaderImage();
					if (settingId == 0) {
						// FAQ画面の追加
						addFaqSection();
					} else {
						// HowTo画面の追加
						addHowtoSection();
					}
					activity.setLoading(false);
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void addHeaderImage() {
		ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		FrameLayout frame = (FrameLayout) scrollView.findViewById(R.id.setting_table_frame);		
		
		// ヘッダーイメージの追加
		Bitmap headerImage = BitmapFactory.decodeResource(resources, R.drawable.setting_table_header_img);
		// Resizes only when the app scale is not 1.0; for example, a 640x200 bitmap at scale 1.5
		// is resized to 960x300.
		if (activity.getScale() != 1.0f) {
			float width = headerImage.getWidth() * activity.getScale();
			float height = headerImage.getHeight() * activity.getScale();
			headerImage = BitmapUtil.resize(headerImage, width, height);				
		}
		
		ImageView headerImageView = new ImageView(getActivity());
		headerImageView.setImageBitmap(headerImage);
		rootLayout.addView(headerImageView);		
		
		// Read from the bitmap after resizing, so the list's top margin matches the image height
		// as drawn.
		headerHeight = headerImage.getHeight();	// リストの上余白に利用

	}
	
	/**
	 * Adds the how-to title at the root, then 17 Cells in which title rows toggle their following
	 * description rows and two rows under the visit history title open a detail screen.
	 */
	private void addHowtoSection() {
		ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		FrameLayout frame = (FrameLayout) scrollView.findViewById(R.id.setting_table_frame);		

		// Density times app scale turns the design values below into pixels; for example, density
		// 2 and scale 1 make the 22 left margin 44 px.
		float deviceScalingFactor = activity.getDensity() * activity.getScale();
		int offsetMargin = BitmapUtil.dpToPx(getActivity(), 80);
		
		// セクションヘッダーの追加
		String headerString = resources.getString(R.string.setting_table_howto);
		TextView howtoHeader = new TextView(getActivity());
		howtoHeader.setTextColor(Color.parseColor("#41413f"));
		howtoHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		howtoHeader.setTypeface(null, Typeface.BOLD);
		howtoHeader.setText(headerString);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The 80 dp top margin places the section title in the root layout, separate from the
		// scrolling list.
		params.topMargin = offsetMargin;
		params.leftMargin = (int) (22.0f * deviceScalingFactor);
		howtoHeader.setLayoutParams(params);
		rootLayout.addView(howtoHeader);
		
		// 各Cellの設定
		final RelativeLayout list = new RelativeLayout(getActivity());
		// CELLの個数が変わった場合は必ずtotalCounteを変更すること
		int totalCount = 17;
		// The loop bound must equal the number of switch cases (0 to 16 here); an index without a
		// case gets an empty title.
		for (int i = 0; i < totalCount; i++) {
			//Cellを生成
			final Cell item = new Cell(getActivity());
			// The tag equals the id, so click handlers can find the row after this one with
			// findViewWithTag(cellId + 1).
			final int cellId = i + 1;	// index=0で1を入れる為idには常に1を追加する
			item.setId(cellId);
			item.setTag(cellId);		// index取得用にcellIdでTagをセット
			
			// 間隔等を設定
			RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Positioning each row BELOW the id of the row before it stacks every row into one
			// column; the first row has no rule and sits at the top.
			if (i > 0) {
				// 2つ目以降のアイテムは追加するたびにその直前のアイテムに合わせて追加
				itemParams.addRule(RelativeLayout.BELOW, cellId - 1);
			}
			item.setLayoutParams(itemParams);
			
			// 説明セルは子セルとして非表示にし、来店履歴の子セルは詳細画面へのリンクにする
			String titleString = "";
			// Title rows are at indexes 0, 2, 4, 6, 9, 11, 13 and 15; every other index is a child
			// row, and indexes 7 and 8 are also links.
			boolean isChild = false;
			boolean isLink = false;
			// Each case uses the string resource and falls back to the inline literal only when
			// resources is null.
			switch(i) {
			case 0:	titleString = resources != null ? resources.getString(R.string.howto_coupon_title) : "クーポン"; break;
			case 1:	titleString = resources != null ? resources.getString(R.string.howto_coupon_text) : "お店で使えるお得なクーポンが配信されます。"; isChild = true; break;
			
			case 2:	titleString = resources != null ? resources.getString(R.string.howto_news_title) : "ニュース"; break;
			case 3:	titleString = resources != null ? resources.getString(R.string.howto_news_text) : "お店からのお知らせが配信されます。セールなどのタイムリーな情報など、確認出来ます。"; isChild = true; break;
			
			case 4:	titleString = resources != null ? resources.getString(R.string.howto_menu_title) : "メニュー"; break;
			case 5:	titleString = resources != null ? resources.getString(R.string.howto_menu_text) : "お店の商品やサービスなどを確認出来ます。"; isChild = true; break;
			
			case 6:	titleString = resources != null ? resources.getString(R.string.howto_history_title) : "来店履歴"; break;
			case 7:	titleString = resources != null ? resources.getString(R.string.howto_history_reserve_text) : "次回来店予定とは"; isChild = true; isLink = true; break;
			case 8:	titleString = resources != null ? resources.getString(R.string.howto_history_timeline_text) : "タイムラインとは"; isChild = true; isLink = true; break;
			
			case 9:	titleString = resources != null ? resources.getString(R.string.howto_introduce_title) : "お友達に紹介"; break;
			case 10: titleString = resources != null ? resources.getString(R.string.howto_introduce_text) : "お友達にご紹介してスタンプをGET!\nお友達がこのアプリをインストールして、あなたの紹介番号を入力した時点でスタンプをプレゼント！\n※スタンププレゼントは、お一人10人までとなります。"; isChild = true; break;

			case 11: titleString = resources != null ? resources.getString(R.string.howto_stamp_title) : "スタンプ"; break;
			case 12: titleString = resources != null ? resources.getString(R.string.howto_stamp_text) : "スタンプを貯めてお得なクーポンをGETしよう!クーポンは、来店時に係員までご提示下さい。"; isChild = true; break;
			
			case 13: titleString = resources != null ? resources.getString(R.string.howto_setting_title) : "設定"; break;
			case 14: titleString = resources != null ? resources.getString(R.string.howto_setting_text) : "誕生日を登録することで、誕生日の月に素敵なクーポンをプレゼント!\nその他、通知設定やよくある質 問、アプリの使い方などがご確認頂けます。"; isChild = true; break;
			
			case 15: titleString = resources != null ? resources.getString(R.string.howto_access_title) : "アクセス"; break;
			case 16: titleString = resources != null ? resources.getString(R.string.howto_access_text) : "店舗の住所や電話番号などの店舗情報を確認出来ます。"; isChild = true; break;
			}
			// buildRow turns the two flags into the index that buildItem styles by: 21 for links,
			// 1 for other children and 0 for titles.
			FrameLayout faqItem = item.buildRow(isChild, titleString, isLink);
			list.addView(faqItem);
			
			// Children start hidden; only title rows that are not links get the expand listener,
			// and link rows get their own listener below.
			if (isChild) {
				item.setVisibility(View.GONE);	// 子供セルは非表示にしておく
			} else {
				if (!isLink) {
					item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Cell cell = (Cell) v;
							
							// The row right after a title is its first child; for example, the
							// coupon title (cellId 1) toggles cellId 2.
							Cell nextView = (Cell) list.findViewWithTag(cellId + 1);
							if (nextView == null) {
								return;
							}
							if ((nextView.getVisibility() == View.GONE)) {
								// Passing false shows the down arrow while the child is visible,
								// and passing true shows the up arrow again when it is hidden.
								cell.setArrowDirection(false);
								nextView.setVisibility(View.VISIBLE);
							} else {
								cell.setArrowDirection(true);
								nextView.setVisibility(View.GONE);
							}
							
							// 来店履歴は子セルが2つあるので2つ目も開閉する
							if(cellId == 7) {
								// The visit history title (index 6) has two children, cellIds 8
								// and 9; the second is toggled on its own visibility, and the two
								// stay in step because both start hidden and always change
								// together.
								Cell lastItem = (Cell) list.findViewWithTag(cellId + 2);
								if ((lastItem.getVisibility() == View.GONE)) {
									lastItem.setVisibility(View.VISIBLE);
								} else {
									lastItem.setVisibility(View.GONE);
								}
							}
						}
					});					
				}
			}
			
			// 詳細画面へ遷移するリスナーを張る
			if (isLink) {
				// Link rows are also children, so they can only be tapped after the history title
				// has been expanded.
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle param = new Bundle();
						// cellId 8 (the next-visit row) sends SETTING_ID 0, and cellId 9 (the
						// timeline row) sends 1, to the "move_setting_detail" navigation event.
						param.putInt("SETTING_ID", cellId == 8 ? 0 : 1);
						navigation.dispatch(screenName, "move_setting_detail", param);
					}
				});
			}
		}
		
		FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The list sits inside the scroll view frame, offset down by the header height, with 150
		// scaled units of space below it (300 px when the factor is 2).
		scrollParams.topMargin = headerHeight;
		scrollParams.bottomMargin = (int) (150.0f * deviceScalingFactor);
		list.setLayoutParams(scrollParams);
		list.setBackgroundColor(Color.parseColor("#000000"));
		frame.addView(list);
	}
	
	/**
	 * Adds the FAQ title and 18 Cells that alternate question (even index) and answer (odd index),
	 * where each question toggles the answer right after it.
	 */
	private void addFaqSection() {
		ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		FrameLayout frame = (FrameLayout) scrollView.findViewById(R.id.setting_table_frame);		
		
		float deviceScalingFactor = activity.getDensity() * activity.getScale();
		int offsetMargin = BitmapUtil.dpToPx(getActivity(), 80);

		// セクションヘッダーの追加
		String headerString = resources.getString(R.string.setting_table_faq);
		TextView faqHeader = new TextView(getActivity());
		faqHeader.setTextColor(Color.parseColor("#41413f"));
		faqHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		faqHeader.setTypeface(null, Typeface.BOLD);
		faqHeader.setText(headerString);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = offsetMargin;
		params.leftMargin = (int) (22.0f * deviceScalingFactor);
		faqHeader.setLayoutParams(params);
		rootLayout.addView(faqHeader);
		
		final RelativeLayout list = new RelativeLayout(getActivity());
		// CELLの個数が変わった場合は必ずtotalCounteを変更すること
		int totalCount = 18;
		// Must stay even and equal to the number of cases (0 to 17), so that every question has an
		// answer row after it.
		for (int i = 0; i < totalCount; i++) {
			//Cellを生成
			final Cell item = new Cell(getActivity());
			final int cellId = i + 1;	// index=0で1を入れる為idには常に1を追加する
			item.setId(cellId);
			item.setTag(cellId);		// index取得用にcellIdでTagをセット
			
			// 間隔等を設定
			RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (i > 0) {
				// 2つ目以降のアイテムは追加するたびにその直前のアイテムに合わせて追加
				itemParams.addRule(RelativeLayout.BELOW, cellId - 1);
			}
			item.setLayoutParams(itemParams);
			
			String contentString = "";
			switch(i) {
			case 0:	contentString = resources != null ? resources.getString(R.string.faq_spec_title) : "推奨環境を教えて下さい。"; break;
			case 1: contentString = resources != null ? resources.getString(R.string.faq_spec_text) : "推奨環境は以下になります。\n・iOS6以上\n・Android OS 2.3以上"; break;
			case 2: contentString = resources != null ? resources.getString(R.string.faq_coupon_kind_title) : "クーポンの種類を教えて下さい。"; break;
			case 3: contentString = resources != null ? resources.getString(R.string.faq_coupon_kind_text) : "お店から発行されるクーポンと、スタンプが満了した際に発行されるクーポン、お誕生日の月に発行されるクーポンがあります。"; break;
			
			case 4: contentString = resources != null ? resources.getString(R.string.faq_coupon_used_title) : "クーポンの使い方を教えて下さい。"; break;
			case 5: contentString = resources != null ? resources.getString(R.string.faq_coupon_used_text) : "有効期限内にお店の係員までご提示下さい。有効期限付きクーポンは、期限が過ぎますとリストから削除されます。"; break;
			
			case 6: contentString = resources != null ? resources.getString(R.string.faq_coupon_reversion_title) : "誤ってクーポンを利用するにしてしまいましたが、再発行をすることはできますか？"; break;
			case 7: contentString = resources != null ? resources.getString(R.string.faq_coupon_reversion_text) : "ご自身で「利用する」にしますと、使用済みとなりクーポンは削除されます。その後の再発行はできませんでの、ご注意ください。"; break;
			
			case 8: contentString = resources != null ? resources.getString(R.string.faq_stamp_get_title) : "スタンプはどうやってもらえるのですか？"; break;
			case 9: contentString = resources != null ? resources.getString(R.string.faq_stamp_get_text) : "お会計時にスタンプは付与されますが、詳しくはお店係員までお尋ね下さい。\nその他、アプリのインストール時にスタンプをプレゼント致しました。また、お友達にご紹介しアプリをインストールして頂けますと、スタンプをプレゼント致します。"; break;
			
			case 10: contentString = resources != null ? resources.getString(R.string.faq_stamp_complete_title) : "スタンプが貯まるとどうなるのですか？"; break;
			case 11: contentString = resources != null ? resources.getString(R.string.faq_stamp_complete_text) : "お得なクーポンをプレゼント致します。"; break;
			
			case 12: contentString = resources != null ? resources.getString(R.string.faq_history_title) : "来店履歴のタイムラインからお店にお問合せは出来るのですか？"; break;
			case 13: contentString = resources != null ? resources.getString(R.string.faq_history_text) : "来店履歴は、来店時のサービス内容を記録する事ができます。\nお店からのお礼やお知らせなどのメッセージが届きますが、お店へのメッセージを送信する機能はございません。"; break;
			
			case 14: contentString = resources != null ? resources.getString(R.string.faq_reserve_title) : "次回来店予定を登録するとどうなるのですか？"; break;
			case 15: contentString = resources != null ? resources.getString(R.string.faq_reserve_text) : "予約日の前日に、プッシュ通知にてお知らせ致します。"; break;
			
			case 16: contentString = resources != null ? resources.getString(R.string.faq_introduce_title) : "お友達にどうやって紹介するのですか？"; break;
			case 17: contentString = resources != null ? resources.getString(R.string.faq_introduce_text) : "「お友達に紹介」ボタンをタップすると、LINE、Tiwitter、Facebookで紹介することができる画面が表示されます。"; break;
			}
			// The raw index is passed, so buildItem uses its parity (with settingId 0) to style
			// the row as a question or an answer with an icon.
			FrameLayout faqItem = item.buildItem(i, contentString);
			list.addView(faqItem);
			
			// An odd index is always an answer; the question at index i has cellId i+1, and its
			// answer has cellId i+2.
			if (i % 2 != 0) {
				// 奇数indexの回答セルは非表示にしておく
				item.setVisibility(View.GONE);
			} else {
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Cell cell = (Cell) v;
						
						// With an even count, every question has an answer, so the null check only
						// matters if the count or the case pairing changes.
						Cell nextView = (Cell) list.findViewWithTag(cellId + 1);
						if (nextView == null) {
							return;
						}
						if ((nextView.getVisibility() == View.GONE)) {
							cell.setArrowDirection(false);
							nextView.setVisibility(View.VISIBLE);
						} else {
							cell.setArrowDirection(true);
							nextView.setVisibility(View.GONE);
						}
					}
				});				
			}
		}
		FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		scrollParams.topMargin = headerHeight;
		scrollParams.bottomMargin = (int) (150.0f * deviceScalingFactor);
		list.setLayoutParams(scrollParams);
		list.setBackgroundColor(Color.parseColor("#000000"));
		frame.addView(list);
	}	
	
	/**
	 * One list row that holds an optional answer icon, a text view and an arrow; arrow points to
	 * the ImageView made by the latest buildItem call, so setArrowDirection works only after
	 * buildItem.
	 */
	private class Cell extends FrameLayout {
		ImageView arrow;

		public Cell(Context context) {
			super(context);
		}
		
		/**
		 * Decodes and, when the app scale is not 1.0, resizes a new bitmap on each call: the up
		 * arrow when up is true and the down arrow otherwise.
		 */
		private void setArrowDirection(boolean up) {
			int imageResId = 0;
			if (up) {
				imageResId = R.drawable.setting_table_up_arrow;
			} else {
				imageResId = R.drawable.setting_table_down_arrow;
			}
			Bitmap upArrowImage = BitmapFactory.decodeResource(resources, imageResId);
			if (activity.getScale() != 1.0f) {
				float width = upArrowImage.getWidth() * activity.getScale();
				float height = upArrowImage.getHeight() * activity.getScale();
				upArrowImage = BitmapUtil.resize(upArrowImage, width, height);				
			}			
			
			arrow.setImageBitmap(upArrowImage);
			arrow.invalidate();
		}

		/**
		 * The link check comes first because link rows are also children, so they get 21 and not
		 * 1.
		 */
		private FrameLayout buildRow(boolean isChild, String string, boolean isLink) {
			int index = 0;
			if (isLink) {
				index = 21;
				return this.buildItem(index, string);
			}
			if (isChild) {
				index = 1;
				return this.buildItem(index, string);
			}
			return this.buildItem(index, string);
		}
		
		/**
		 * Chooses the layout by settingId and index parity: FAQ answers get an icon and a 73% wide
		 * text at left 90, answers with settingId 1 get 85% at left 50, and every other row gets
		 * 83% at left 30.
		 */
		private FrameLayout buildItem(int index, String string) {
			float deviceFactor = activity.getDensity() * activity.getScale();
			
			// The icon is added before the text view, so the text is drawn on top of it in the
			// FrameLayout.
			if ((settingId == 0) && (index % 2 != 0)) {
				Bitmap faqIcon = BitmapFactory.decodeResource(resources, R.drawable.setting_table_faq_icon);
				if (activity.getScale() != 1.0f) {
					float width = faqIcon.getWidth() * activity.getScale();
					float height = faqIcon.getHeight() * activity.getScale();
					faqIcon = BitmapUtil.resize(faqIcon, width, height);				
				}
				ImageView faqIconView = new ImageView(getActivity());
				faqIconView.setScaleType(ImageView.ScaleType.CENTER);
				faqIconView.setImageBitmap(faqIcon);
				
				FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(faqIcon.getWidth(), faqIcon.getHeight());
				iconParams.topMargin = (int) (20.0f * deviceFactor);
				iconParams.leftMargin = (int) (35.0f * deviceFactor);
				faqIconView.setLayoutParams(iconParams);
				this.addView(faqIconView);
			}
			
			TextView contentTextView = new TextView(getActivity());
			contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			contentTextView.setTypeface(null, Typeface.BOLD);
			contentTextView.setLineSpacing(1.2f, 1.2f);
			FrameLayout.LayoutParams textParams = null;
			// With a settingId other than 0 or 1, an odd index takes the question branch here but
			// still gets answer styling further down, because that part checks only the parity.
			if ((settingId == 0) && (index % 2 != 0)) {
				// Answer
				contentTextView.setTextColor(Color.parseColor("#5b5b5a"));
				textParams = new FrameLayout.LayoutParams((int)(activity.getScreenWidth() * 0.73), ViewGroup.LayoutParams.WRAP_CONTENT);
				textParams.leftMargin = (int) (90.0f * deviceFactor);	// 一つ目の回答と文章をそろえる
			} else if ((settingId == 1) && (index % 2 != 0)) {
				// Answer
				contentTextView.setTextColor(Color.parseColor("#5b5b5a"));
				new FrameLayout.LayoutParams((int)(activity.getScreenWidth() * 0.73), ViewGroup.LayoutParams.WRAP_CONTENT);
				textParams = new FrameLayout.LayoutParams((int)(activity.getScreenWidth() * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
				textParams.leftMargin = (int) (50.0f * deviceFactor);
			} else {
				// Question
				contentTextView.setTextColor(Color.parseColor("#5b5b5a"));
				textParams = new FrameLayout.LayoutParams((int)(activity.getScreenWidth() * 0.83), ViewGroup.LayoutParams.WRAP_CONTENT);
				textParams.leftMargin = (int) (30.0f * deviceFactor);
			}
			// The top and bottom margins set the row height around the text; for example, a factor
			// of 3 gives 60 px on each side.
			textParams.topMargin = (int) (20.0f * deviceFactor);
			textParams.gravity = Gravity.CENTER_VERTICAL;
			textParams.bottomMargin = (int) (20.0f * deviceFactor);

			
			contentTextView.setText(string);
			this.addView(contentTextView, textParams);
			
			// An arrow is always created, but it is attached only for even indexes and index 21;
			// answer rows return before it is added.
			Bitmap upArrowImage = BitmapFactory.decodeResource(resources, R.drawable.setting_table_up_arrow);
			if (activity.getScale() != 1.0f) {
				float width = upArrowImage.getWidth() * activity.getScale();
				float height = upArrowImage.getHeight() * activity.getScale();
				upArrowImage = BitmapUtil.resize(upArrowImage, width, height);				
			}				
			arrow = new ImageView(getActivity());
			arrow.setScaleType(ImageView.ScaleType.CENTER);
			arrow.setImageBitmap(upArrowImage);
			
			FrameLayout.LayoutParams arrowParams = null;
			// 21 is odd, so it has to be checked before the parity test or link rows would fall
			// into the answer branch.
			if (index == 21) {
				setBackgroundResource(R.drawable.setting_table_history_cell);
				Bitmap historyArrowImage = BitmapFactory.decodeResource(resources, R.drawable.setting_table_howto_arrow);
				if (activity.getScale() != 1.0f) {
					float width = historyArrowImage.getWidth() * activity.getScale();
					float height = historyArrowImage.getHeight() * activity.getScale();
					historyArrowImage = BitmapUtil.resize(historyArrowImage, width, height);				
				}
				arrow.setImageBitmap(historyArrowImage);
				arrowParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			} else if (index % 2 == 0) {
				setBackgroundResource(R.drawable.setting_table_question_cell);
				arrowParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			} else{
				// Answer rows use a white background and override the grey text color, and they
				// return without adding the arrow.
				setBackgroundColor(Color.WHITE);
				contentTextView.setTextColor(Color.parseColor("#c86b67"));
				return this;
			}
			// The arrow is placed at the right edge, centered vertically, with a margin of 25
			// scaled units.
			arrowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			arrowParams.rightMargin = (int) (25.0f * deviceFactor);
			
			this.addView(arrow, arrowParams);
			return this;
		}
	}

}
