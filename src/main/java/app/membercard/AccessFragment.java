/*
 * Builds the access and contact screen for one location, either a shop from the shop list or an
 * info item from the root info tree, entirely in code inside the access_frame container of an
 * inflated layout. onCreate resolves the shop, the info item and an optional bundled header image
 * from the arguments and the static RootActivityImpl data. onCreateView then starts a worker
 * thread whose run waits 400 ms and, on the main looper, calls buildShopView when shop search is
 * enabled or buildInfoView otherwise. Both builders start asynchronous loads through ImageLoader,
 * and onImageLoaded routes each result to the header image, the rounded map image or a maintenance
 * dispatch. The call button goes through showCallDialog, which may ask for CALL_PHONE first and
 * relies on callPending and onResume to show the dialog afterwards. Favorite buttons dispatch a
 * change, toggleFavorite polls the favorite store until it reflects it, and onDestroy asks the
 * shop list to refresh after a removal.
 */
package app.membercard;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import base.BaseFragment;
import util.BitmapUtil;
import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;
import config.AppConfig;
import data.InfoItem;
import model.ShopItem;
import image.ImageLoader;

/**
 * Serves as the ImageLoader listener and as the Runnable whose run delays view building. The
 * builders and the image callback read the fields below, so they depend on onCreate having filled
 * activity, resources, info and shop first.
 */
public class AccessFragment extends BaseFragment implements ImageLoader.ImageLoadListener, Runnable {
	/**
	 * Host activity, cast in onCreate. It supplies density, scale, screen width, the map request
	 * counter, the navigation bar and the footer used throughout the screen.
	 */
	RootActivityImpl activity;
	/**
	 * Either RootActivityImpl.rootInfo itself or the child whose id equals infoId. It is left
	 * unset when no child id matches.
	 */
	InfoItem info;
	/**
	 * Starts as an empty ShopItem and is replaced in onCreate by the last list entry whose id
	 * equals shopId, but only when shop search is enabled.
	 */
	ShopItem shop;
	Resources resources;
	
	/**
	 * True only when info was found among the root's children. It suppresses the header in both
	 * builders unless a bundled image is set, keeps buildInfoView to a single panel, and switches
	 * the left navigation button mode in onResume.
	 */
	boolean singleInfo = false;
	int infoId = 0;
	/**
	 * Drawable id of the bundled header image, or -1 when none. Only ACCESS_IMG values 1 to 8 set
	 * it; any other value leaves -1.
	 */
	int accessImageRes = -1;
	/**
	 * Read from appSettings in onCreate. It decides which builder run calls and also affects the
	 * left navigation button mode.
	 */
	boolean hasShopList;
	int shopId = 0;
	/**
	 * Set by buildShopView from the matching shop's hasReservation; it decides whether the reserve
	 * button is added.
	 */
	boolean hasReservation;
	String note = "";
	/**
	 * Target favorite state. The add and remove buttons set it before calling toggleFavorite,
	 * whose poll compares the store against it. buildShopView also uses it for the initial button
	 * visibility.
	 */
	boolean isFavorite;
	/**
	 * Starts true and is cleared only by the remove button. Together with isFavorite being false,
	 * this lets onDestroy refresh the favorites-filtered shop list.
	 */
	boolean skipFavoriteSync;
	
	/**
	 * Set by showCallDialog and cleared by every dialog button. While it is true, onResume shows
	 * callDialog again.
	 */
	private boolean callPending = false;
	/**
	 * Rebuilt on each tap of the call button, so it always holds the dialog for the latest tap.
	 */
	private AlertDialog callDialog = null;
	/**
	 * Limits the permission request to one per start unless the system asks for a rationale;
	 * onStart resets it.
	 */
	private boolean permissionRequested = false;

	/**
	 * Created in onCreateView with this fragment as listener. It must exist before run posts the
	 * builders, because both builders call it.
	 */
	ImageLoader imageLoader;
	RelativeLayout rootView;
	LinearLayout infoPanel;
	/**
	 * Raw list of root children whose type is "0", filled by buildInfoView and read by the branch
	 * row click handlers.
	 */
	ArrayList branches;
	/**
	 * Targets for onImageLoaded. Either can still be null when a result arrives, so the callback
	 * checks both.
	 */
	ImageView headerImage, mapImage;
	/**
	 * The two favorite buttons share one FrameLayout slot, and visibility decides which one shows.
	 * toggleFavorite flips them.
	 */
	FrameLayout favoriteRemoveFrame, favoriteAddFrame;

	/**
	 * skipFavoriteSync starts true so that onDestroy skips the shop list refresh unless the remove
	 * button was pressed.
	 */
	public AccessFragment(){
		isFavorite = false;
		skipFavoriteSync = true;
	}
	
	/**
	 * Builds the screen for an info item: an optional header, the call and map bar, a bordered
	 * panel with name, text rows, contact rows and a map, and finally a list of other branches
	 * when more than one exists. Sizes come from two factors: denjity is density times scale and
	 * scale is used alone. For example, density 2 and scale 1.5 give denjity 3, so a 20-unit
	 * margin becomes 60 px. It needs rootView, imageLoader and info set, and it must run on the
	 * main thread.
	 */
	private void buildInfoView(){
		
		float denjity = activity.getDensity() * activity.getScale();
		float scale = activity.getScale();
		
		ScrollView sv = (ScrollView)rootView.findViewById(R.id.scrollView1);
		LinearLayout container = (LinearLayout)sv.findViewById(R.id.access_frame);
		
		// The header is built unless this is a single child item without a bundled image.
		if(!singleInfo || accessImageRes != -1){
			
			headerImage = new ImageView(getActivity());
			Bitmap img = null;
			
			// With no bundled image, the first appSettings image is requested with its id as the
			// message, so onImageLoaded treats the result as a header. The view is screen width
			// wide and 0.74 of it tall, for example 1080 x 799 px.
			if(accessImageRes == -1){
				headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				// No appSettings image means no load, and the header stays empty at its fixed
				// size.
				if( RootActivityImpl.appSettings.getImages() != null && RootActivityImpl.appSettings.getImages().size()>0){
					String id = String.valueOf(RootActivityImpl.appSettings.getImages().get(0).getId());
					imageLoader.load(getActivity(), "id=" + id, id);
				}
				
				LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(
						Double.valueOf(activity.getScreenWidth()).intValue(),
						Double.valueOf(activity.getScreenWidth() * 0.74).intValue());
			    lpi.gravity = Gravity.TOP;
			    headerImage.setLayoutParams(lpi);
				
		        container.addView(headerImage);
			}else{
				// A bundled image is decoded, scaled by scale, and then laid out at exactly the
				// resulting bitmap size.
				img = BitmapFactory.decodeResource(resources, accessImageRes);
				
				if(scale != 1.0f){
					img = BitmapUtil.resize(img, img.getWidth() * scale, img.getHeight() * scale);
				}
				
				headerImage.setImageBitmap(img);
				
				LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(
						img.getWidth(), img.getHeight());
			    lpi.gravity = Gravity.TOP;
			    headerImage.setLayoutParams(lpi);
				
		        container.addView(headerImage);
			}
		}
		
		LinearLayout callBar = new LinearLayout(getActivity());
		callBar.setOrientation(LinearLayout.HORIZONTAL);
		
		Bitmap tabImage = BitmapFactory.decodeResource(resources, R.drawable.info_btn_call);
		
		if(scale != 1.0f){
			tabImage = BitmapUtil.resize(tabImage, tabImage.getWidth()*scale, tabImage.getHeight() *scale);
		}
		
		ImageButton imgBtn = new ImageButton(getActivity());
		
		// Clearing the background removes the default button frame so only the bitmap shows;
		// before JellyBean only setBackgroundDrawable is available.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			imgBtn.setBackgroundDrawable(null);
		}else{
			imgBtn.setBackground(null);
		}
		imgBtn.setImageBitmap(tabImage);
		
		// Each tap builds a new dialog. A non-empty phone number gives a yes/no confirm with the
		// number appended to the message; a missing or empty number gives a single-button error
		// dialog.
		imgBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				
				if(info.getTel() != null && !info.getTel().equals("") )
				{
					String createMessage;
					String title = resources.getString(R.string.dialog_confirm_title);
					String message = resources.getString(R.string.dialog_call_confirm);
					String positive = resources.getString(R.string.dialog_button_yes);
					String negative = resources.getString(R.string.dialog_button_no);
					createMessage = message + info.getTel();
					
					callDialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(createMessage)
							.setPositiveButton(positive, new DialogInterface.OnClickListener(){
								// Yes dispatches "CALLING" with the number to the navigation
								// handler and clears callPending so that onResume stops showing
								// the dialog again.
								public void onClick(DialogInterface dialog,int whichButton){
							    	
							    	// confirm YES
									navigation.dispatch(screenName, "CALLING", info.getTel());
									
									callPending = false;
						        }
						    })
					    .setNegativeButton(negative, new DialogInterface.OnClickListener(){
					        public void onClick(DialogInterface dialog,int whichButton){
					        	// confirm NO
					        	
					        	callPending = false;
					        }
					    }).create();
				}else{
					String title = resources.getString(R.string.dialog_confirm_title);
					String message = resources.getString(R.string.dialog_call_error);
					String close = resources.getString(R.string.dialog_button_close);
					
					
					callDialog = new AlertDialog.Builder(getActivity()).setTitle(title)
						    .setMessage(message)
						    .setPositiveButton(close, new DialogInterface.OnClickListener(){
						    	public void onClick(DialogInterface dialog,int whichButton){
						    	
						    		callPending = false;
						    	}})
						    .create();
				}
				// Not cancelable, so the dialog closes only through a button, and each button
				// clears callPending.
				callDialog.setCancelable(false);
				showCallDialog();
			}
		});

		// Weight 1 on both buttons splits the bar evenly; the call button takes the left margin
		// and the map button the right margin.
		LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1.0f);
		
		// With denjity 3 this is 60 px. The same value also serves as the hours row bottom margin
		// and as the branch row padding.
		int margin = Double.valueOf(20*denjity).intValue();
		lpBtn.leftMargin = margin;
		
		imgBtn.setLayoutParams(lpBtn);

		callBar.addView(imgBtn);
		
		Bitmap mapButtonImage = null;
		mapButtonImage = BitmapFactory.decodeResource(resources, R.drawable.info_btn_map);

		// The scale is read again from activity here; it is the same value held in scale.
		if(activity.getScale() != 1.0f){
			mapButtonImage = BitmapUtil.resize(mapButtonImage, mapButtonImage.getWidth()*scale, mapButtonImage.getHeight() *scale);
		}
		
		ImageButton mapBtn = new ImageButton(getActivity());
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			mapBtn.setBackgroundDrawable(null);
		}else{
			mapBtn.setBackground(null);
		}
		mapBtn.setImageBitmap(mapButtonImage);
		
		// Sends "open_map" with a "lat,lng" string built from info, for example 38.26 and 140.87
		// give "38.26,140.87", together with the item name.
		mapBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				
				Bundle params = new Bundle();
				params.putString("LOCATION",  String.valueOf(info.getLat()) + 
						 "," + String.valueOf(info.getLng()));
				params.putString("SHOP_NAME", info.getName());
				navigation.dispatch(screenName, "open_map", params);
			}
		});

		LinearLayout.LayoutParams lpBtn2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1.0f);
		
		lpBtn2.rightMargin = margin;
		
		mapBtn.setLayoutParams(lpBtn2);

		callBar.addView(mapBtn);
				
		container.addView(callBar);
		
		infoPanel = new LinearLayout(getActivity());
		infoPanel.setOrientation(LinearLayout.VERTICAL);
		infoPanel.setBackgroundResource(R.drawable.frame_border);
		
		// Panel width is screen width minus 34 * scale, for example 1080 - 51 = 1029 px at scale
		// 1.5. The layout is replaced later when no branch list follows.
		LinearLayout.LayoutParams lpPanel = new LinearLayout.LayoutParams(
				Double.valueOf(activity.getScreenWidth() - (34 * scale)).intValue(),
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1.0f);
		lpPanel.gravity = Gravity.CENTER_HORIZONTAL;
		infoPanel.setLayoutParams(lpPanel);
		
		TextView title = new TextView(getActivity());
		title.setText(info.getName());
		// The single-argument setTextSize takes scaled pixels, so scale is applied on top of the
		// user font setting.
		title.setTextSize(20 * scale);
		title.setTextColor(Color.BLACK);
		title.setTypeface(Typeface.SERIF, Typeface.BOLD);
		
		title.setPadding(Double.valueOf(25 * denjity).intValue(),
				 		 Double.valueOf(10 * denjity).intValue(),
				 		 Double.valueOf(25 * denjity).intValue(),
				 		 0);

		infoPanel.addView(title);
		
		Bitmap img1 = BitmapFactory.decodeResource(resources, R.drawable.common_dot_line);
		
		if(scale != 1.0f){
			// The dotted line is widened to the full screen width and its height scaled. FIT_XY
			// with MATCH_PARENT then stretches it to the panel width.
			img1 = BitmapUtil.resize(img1, activity.getScreenWidth(), img1.getHeight() *scale);
		}

		ImageView imgV1 = new ImageView(getActivity());
		
		imgV1.setScaleType(ImageView.ScaleType.FIT_XY);
		imgV1.setImageBitmap(img1);
		
		LinearLayout.LayoutParams lpImg1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				img1.getHeight());
		
		lpImg1.topMargin = Double.valueOf(10 * scale).intValue();
		imgV1.setLayoutParams(lpImg1);

		infoPanel.addView(imgV1);
		
		TextView sub_title = new TextView(getActivity());
		sub_title.setText(info.getSubtitle());
		sub_title.setTextSize(14 * scale);
		sub_title.setTextColor(Color.parseColor("#b5b4b2"));
		sub_title.setPadding(Double.valueOf(25 * denjity).intValue(),
				 			 Double.valueOf(10 * denjity).intValue(),
				 			 Double.valueOf(25 * denjity).intValue(),
				 			 0);

		infoPanel.addView(sub_title);

		// Address
		LinearLayout row = new LinearLayout(getActivity());
		row.setOrientation(LinearLayout.HORIZONTAL);
		
		// The literal is used only when resources is null; otherwise the string resource replaces
		// it. The other labels follow the same pattern.
		String labelText = "住所";
		if(resources!=null){
			labelText = resources.getString(R.string.access_address);
		}

		TextView label = new TextView(getActivity());
		label.setText(labelText);
		label.setTextSize(12 * scale);
		label.setTextColor(Color.parseColor("#b5b4b2"));
		label.setBackgroundColor(Color.parseColor("#f0efed"));
		
		// The label is 20% of screen width, and its MATCH_PARENT height lets the grey background
		// fill the row even when the content wraps to two lines.
		LinearLayout.LayoutParams llp_label = new LinearLayout.LayoutParams(
				Double.valueOf((activity.getScreenWidth() * 0.2)).intValue(),
				LinearLayout.LayoutParams.MATCH_PARENT);
		label.setLayoutParams(llp_label);
		 
		label.setPadding(Double.valueOf(15 * denjity).intValue(),
				 		 Double.valueOf(10 * denjity).intValue(),
				 		 Double.valueOf(15 * denjity).intValue(),
				 		 Double.valueOf(10 * denjity).intValue());		
		
		row.addView(label);

		TextView content = new TextView(getActivity());
		content.setGravity(Gravity.CENTER_VERTICAL);
		
		content.setTextSize(14 * scale);
		content.setTextColor(Color.parseColor("#b5b4b2"));
		
		// The address is shown only when both postcode and address are non-empty, with the
		// postcode on the first line. If either is missing, only "-" appears.
		if(info.getAddress() != null &&
				!info.getAddress().isEmpty() &&
				!info.getAddress().equals("") &&
				info.getPostcode() != null &&
				!info.getPostcode().isEmpty() &&
				!info.getPostcode().equals("")){
			content.setText(info.getPostcode() + "\n" + info.getAddress());
		}else{
			content.setText("-");
		}
		 
		LinearLayout.LayoutParams llp_content = new LinearLayout.LayoutParams(
				 				LinearLayout.LayoutParams.MATCH_PARENT,
				 				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Bottom spacing uses scale alone here, while row margins and padding use denjity.
		llp_content.bottomMargin = Double.valueOf(20 * scale).intValue();
		content.setLayoutParams(llp_content);
		 
		content.setPadding(Double.valueOf(25 * denjity).intValue(), 
				 		   0,
				 		   Double.valueOf(25 * denjity).intValue(),
				 		   0);		
		
		row.addView(content);
		
		LinearLayout.LayoutParams llp_row1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// The first row has a 10-unit top gap, and later rows use 2 units, so the rows sit close
		// together under the subtitle.
		llp_row1.topMargin = Double.valueOf(10 * denjity).intValue();
		llp_row1.leftMargin = Double.valueOf(17 * denjity).intValue();
		llp_row1.rightMargin = Double.valueOf(17 * denjity).intValue();
		row.setLayoutParams(llp_row1);
		
		infoPanel.addView(row);

		// TEL
		LinearLayout row2 = new LinearLayout(getActivity());
		row2.setOrientation(LinearLayout.HORIZONTAL);
	
		String labelText2 = "電話番号";
		if(resources!=null){
			labelText2 = resources.getString(R.string.access_telephone);
		}
	
		TextView label2 = new TextView(getActivity());
		label2.setText(labelText2);
		label2.setTextSize(12 * scale);
		label2.setTextColor(Color.parseColor("#b5b4b2"));
		label2.setBackgroundColor(Color.parseColor("#f0efed"));
		
		LinearLayout.LayoutParams llp_label2 = new LinearLayout.LayoutParams(
				Double.valueOf((activity.getScreenWidth() * 0.2)).intValue(),
				LinearLayout.LayoutParams.MATCH_PARENT);
		label2.setLayoutParams(llp_label2);
		 
		label2.setPadding(Double.valueOf(15 * denjity).intValue(),
				 		  Double.valueOf(10 * denjity).intValue(),
				 		  Double.valueOf(15 * denjity).intValue(),
				 		  Double.valueOf(10 * denjity).intValue());		
		
		row2.addView(label2);
		
		TextView content2 = new TextView(getActivity());
		content2.setGravity(Gravity.CENTER_VERTICAL);
		 
		content2.setTextSize(14 * scale);
		content2.setTextColor(Color.parseColor("#b5b4b2"));
		
		// A null or empty phone number shows "-". The call button checks the same field separately
		// when tapped.
		if(info.getTel() != null &&
				!info.getTel().isEmpty() &&
				!info.getTel().equals("") ){
			content2.setText(info.getTel());
		}else{
			content2.setText("-");
		}
			 
		LinearLayout.LayoutParams llp_content2 = new LinearLayout.LayoutParams(
				 				LinearLayout.LayoutParams.MATCH_PARENT,
				 				LinearLayout.LayoutParams.WRAP_CONTENT);
			
		llp_content2.bottomMargin = Double.valueOf(20 * scale).intValue();
		content2.setLayoutParams(llp_content2);
			 
		content2.setPadding(Double.valueOf(25 * denjity).intValue(), 
				 			0,
				 			Double.valueOf(25 * denjity).intValue(),
				 			0);	
		row2.addView(content2);
		
		LinearLayout.LayoutParams llp_row2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		llp_row2.topMargin = Double.valueOf(2 * denjity).intValue();
		llp_row2.leftMargin = Double.valueOf(17 * denjity).intValue();
		llp_row2.rightMargin = Double.valueOf(17 * denjity).intValue();
		row2.setLayoutParams(llp_row2);
		
		infoPanel.addView(row2);
		
		// 営業時間
		LinearLayout row3 = new LinearLayout(getActivity());
		row3.setOrientation(LinearLayout.HORIZONTAL);
		
		String labelText3 = "営業時間";
		if(resources!=null){
			labelText3 = resources.getString(R.string.access_officehour);
		}

		TextView label3 = new TextView(getActivity());
		label3.setText(labelText3);
		label3.setTextSize(12 * scale);
		label3.setTextColor(Color.parseColor("#b5b4b2"));
		label3.setBackgroundColor(Color.parseColor("#f0efed"));
		
		LinearLayout.LayoutParams llp_label3 = new LinearLayout.LayoutParams(
				Double.valueOf((activity.getScreenWidth() * 0.2)).intValue(),
				LinearLayout.LayoutParams.MATCH_PARENT);
		label3.setLayoutParams(llp_label3);
		 
		label3.setPadding(Double.valueOf(15 * denjity).intValue(),
				 		  Double.valueOf(10 * denjity).intValue(),
				 		  Double.valueOf(15 * denjity).intValue(),
				 		  Double.valueOf(10 * denjity).intValue());		
		
		row3.addView(label3);

		TextView content3 = new TextView(getActivity());
		content3.setGravity(Gravity.CENTER_VERTICAL);
		 
		content3.setTextSize(14 * scale);
		content3.setTextColor(Color.parseColor("#b5b4b2"));
		
		if(info.getHours() != null &&
				!info.getHours().isEmpty() &&
				!info.getHours().equals("") ){
			content3.setText(info.getHours());
		}else{
			content3.setText("-");
		}
			 
		LinearLayout.LayoutParams llp_content3 = new LinearLayout.LayoutParams(
				 				LinearLayout.LayoutParams.MATCH_PARENT,
				 				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The hours row reuses margin (20 * denjity) as its bottom spacing, unlike the 20 * scale
		// used by the rows above.
		llp_content3.bottomMargin = margin;
		content3.setLayoutParams(llp_content3);
			 
		content3.setPadding(Double.valueOf(25 * denjity).intValue(), 
				 			0,
				 			Double.valueOf(25 * denjity).intValue(),
				 			0);		
		
		row3.addView(content3);
		
		LinearLayout.LayoutParams llp_row3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp_row3.topMargin = Double.valueOf(2 * denjity).intValue();
		llp_row3.leftMargin = Double.valueOf(17 * denjity).intValue();
		llp_row3.rightMargin = Double.valueOf(17 * denjity).intValue();
		row3.setLayoutParams(llp_row3);
		
		infoPanel.addView(row3);
		
		// 定休日
		LinearLayout row4 = new LinearLayout(getActivity());
		row4.setOrientation(LinearLayout.HORIZONTAL);
		
		String labelText4 = "定休日";
		if(resources!=null){
			labelText4 = resources.getString(R.string.access_holiday);
		}

		TextView label4 = new TextView(getActivity());
		label4.setText(labelText4);
		label4.setTextSize(12 * scale);
		label4.setTextColor(Color.parseColor("#b5b4b2"));
		label4.setBackgroundColor(Color.parseColor("#f0efed"));
		
		LinearLayout.LayoutParams llp_label4 = new LinearLayout.LayoutParams(
				Double.valueOf((activity.getScreenWidth() * 0.2)).intValue(),
				LinearLayout.LayoutParams.MATCH_PARENT);
		// The holiday row alone gives its label a bottom margin and adds 30 * denjity under the
		// row, which separates the text rows from the contact table.
		llp_label4.bottomMargin = Double.valueOf(10 * denjity).intValue();
		label4.setLayoutParams(llp_label4);
		 
		label4.setPadding(Double.valueOf(15 * denjity).intValue(),
				 		  Double.valueOf(10 * denjity).intValue(),
				 		  Double.valueOf(15 * denjity).intValue(),
				 		  Double.valueOf(10 * denjity).intValue());		
		
		row4.addView(label4);

		TextView content4 = new TextView(getActivity());
		content4.setGravity(Gravity.CENTER_VERTICAL);
		 
		content4.setTextSize(14 * scale);
		content4.setTextColor(Color.parseColor("#b5b4b2"));

		if(info.getHoliday() != null &&
				!info.getHoliday().isEmpty() &&
				!info.getHoliday().equals("") ){
			content4.setText(info.getHoliday());
		}else{
			content4.setText("-");
		}
						 
		LinearLayout.LayoutParams llp_content4 = new LinearLayout.LayoutParams(
				 				LinearLayout.LayoutParams.MATCH_PARENT,
				 				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp_content4.bottomMargin = Double.valueOf(30 * denjity).intValue();
		content4.setLayoutParams(llp_content4);
			 
		content4.setPadding(Double.valueOf(25 * denjity).intValue(), 
				 		    0,
				 		    Double.valueOf(25 * denjity).intValue(),
				 		    0);	
		
		row4.addView(content4);
		
		LinearLayout.LayoutParams llp_row4 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		llp_row4.topMargin = Double.valueOf(2 * denjity).intValue();
		llp_row4.leftMargin = Double.valueOf(17 * denjity).intValue();
		llp_row4.rightMargin = Double.valueOf(17 * denjity).intValue();
		llp_row4.bottomMargin = Double.valueOf(30 * denjity).intValue();
		row4.setLayoutParams(llp_row4);
		
		infoPanel.addView(row4);
		
		// Contact rows appear in a fixed order (homepage, mail, then the four link kinds) and only
		// for values that are present. Each ContactRow is both the row view and the click target,
		// because buildRow returns itself.
		TableLayout table = new TableLayout(getActivity());
		
		ContactRow webRow = new ContactRow(getActivity());

		// The homepage row checks only for null, so an empty string still adds a row.
		if(info.getHomepage() != null){
			table.addView(webRow.buildRow(0));
		    webRow.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					
					// Every link row sends "move_web" with the URL and ACCESS set to "1"; only the
					// mail row sends "open_mail" instead.
					Bundle params = new Bundle();
					params.putString("MOVE_URL", info.getHomepage());
					params.putString("ACCESS",  "1");
					navigation.dispatch(screenName, "move_web", params);
				}
			});
		}
		
		ContactRow mailRow = new ContactRow(getActivity());
		if(info.getMail() != null &&
				!info.getMail().isEmpty() &&
				!info.getMail().equals("") ){
			table.addView(mailRow.buildRow(1));
			mailRow.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					Bundle params = new Bundle();
					params.putString("SHOP_MAIL", info.getMail());
					params.putString("ACCESS",  "1");
					navigation.dispatch(screenName, "open_mail", params);
				}
			});
		}
		
		ContactRow nRow = new ContactRow(getActivity());
		if(info.getLineUrl() != null &&
				!info.getLineUrl().isEmpty() &&
				!info.getLineUrl().equals("") ){
			table.addView(nRow.buildRow(2));
			nRow.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					
					Bundle params = new Bundle();
					params.putString("MOVE_URL", info.getLineUrl());
					params.putString("ACCESS",  "1");
					navigation.dispatch(screenName, "move_web", params);
				}
			});
		}
		
		ContactRow mRow = new ContactRow(getActivity());
		if(info.getXUrl() != null &&
				!info.getXUrl().isEmpty() &&
				!info.getXUrl().equals("") ){
			table.addView(mRow.buildRow(3));
			mRow.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					
					Bundle params = new Bundle();
					params.putString("MOVE_URL", info.getXUrl());
					params.putString("ACCESS",  "1");
					navigation.dispatch(screenName, "move_web", params);
				}
			});
		}
		
		ContactRow fbRow = new ContactRow(getActivity());
		if(info.getFacebookUrl() != null &&
				!info.getFacebookUrl().isEmpty() &&
				!info.getFacebookUrl().equals("") ){
			table.addView(fbRow.buildRow(4));
			fbRow.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					
					Bundle params = new Bundle();
					params.putString("MOVE_URL", info.getFacebookUrl());
					params.putString("ACCESS",  "1");
					navigation.dispatch(screenName, "move_web", params);
				}
			});
		}
		
		ContactRow blogRow = new ContactRow(getActivity());
		if(info.getBlogUrl() != null &&
				!info.getBlogUrl().isEmpty() &&
				!info.getBlogUrl().equals("") ){
			table.addView(blogRow.buildRow(5));
			blogRow.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					
					Bundle params = new Bundle();
					params.putString("MOVE_URL", info.getBlogUrl());
					params.putString("ACCESS",  "1");
					navigation.dispatch(screenName, "move_web", params);
				}
			});
		}
		
		infoPanel.addView(table);
		
		// Map
	    mapImage = new ImageView(getActivity());
	    
		// The map URL points at the configured endpoint with the center and a single marker at the
		// same "lat,lng", zoom 15 and a fixed 300x300 request size; the bitmap is resized to the
		// display size when it arrives.
		String apiUrl = AppConfig.getInstance().getMapUrl();
	    String apiKey = AppConfig.getInstance().getMapKey();
	    String params = String.valueOf(info.getLat()) + 
	    				 "," + String.valueOf(info.getLng());
	    // Display size is screen width minus 50 * scale, kept as a string and parsed back for the
	    // square layout params. For example, 1080 - 75 gives "1005". onImageLoaded computes the
	    // same value.
	    String mapSize = String.valueOf(Double.valueOf(activity.getScreenWidth() - (activity.getScale() * 50)).intValue());
	    
	    String url = apiUrl + "?" +
	    			 "center=" + params + 
	    			 "&zoom=15" +
	    			 "&size=300x300" +
	    			 "&sensor=false" +
	    			 "&maptype=roadmap" +
	    			 "&markers=color:" + 
	    			 "|label:" + 
	    			 "|" + params + 
	    			 "&sensor=false" +
	    			 "&language=ja" +
	    			 "&key=" + apiKey;

		// The shared counter is passed as it is and then advanced, so each map request from any
		// build gets a different value.
		imageLoader.loadMap(getActivity(), url, activity.mapRequestId);
		activity.mapRequestId++;
		
		LinearLayout.LayoutParams lpi2 = new LinearLayout.LayoutParams(Integer.valueOf(mapSize).intValue(), 
																	   Integer.valueOf(mapSize).intValue());
		lpi2.gravity = Gravity.CENTER_HORIZONTAL;
		mapImage.setLayoutParams(lpi2);
		
		// Tapping the map does the same as the map button.
		mapImage.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				
				Bundle params = new Bundle();
				params.putString("LOCATION", String.valueOf(info.getLat()) + 
											 "," + String.valueOf(info.getLng()));
				params.putString("SHOP_NAME", info.getName());
				navigation.dispatch(screenName, "open_map", params);
			}
		});
		
		infoPanel.addView(mapImage);
		
		infoPanel.setClipToPadding(true);
	    infoPanel.setClipChildren(true);
		
		container.addView(infoPanel);
		
		// Rebuilt on every call from the root's current children, keeping list order and only
		// entries of type "0".
		branches = new ArrayList();
		
		for(int i=0; i<RootActivityImpl.rootInfo.getChildren().size(); i++) {
			 if(RootActivityImpl.rootInfo.getChildren().get(i).getType().equals("0")) {
			     InfoItem item = RootActivityImpl.rootInfo.getChildren().get(i);
			     branches.add(item);
			 }
		}
		
		// Single items, a bundled image, or at most one branch end the screen here. The panel then
		// gets a 110 * denjity bottom margin, for example 330 px, so it clears the footer.
		if(singleInfo || branches.size() <= 1 || accessImageRes != -1){
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					Double.valueOf(activity.getScreenWidth() - (34 * scale)).intValue(),
					LinearLayout.LayoutParams.WRAP_CONTENT,
					1.0f);
			
			llp.gravity = Gravity.CENTER_HORIZONTAL;
			llp.bottomMargin = Double.valueOf(110 * denjity).intValue();
			infoPanel.setLayoutParams(llp);
			return;
		}

		/*
		 * 複数拠店のアクセス設定
		 */
		
        float containerWidth = img1.getWidth();
		
		Bitmap arrowBtn = BitmapFactory.decodeResource(resources, R.drawable.info_icon_arrow);
		
		if(scale != 1.0f){
			arrowBtn = BitmapUtil.resize(arrowBtn, arrowBtn.getWidth()*scale, arrowBtn.getHeight() *scale);
		}
		
		// The list starts with the entry at index 1, and the entry at index 0 gets no row. A later
		// loop covers index 2 onward.
		InfoItem infoItem = (InfoItem) branches.get(1);
		
		// リストコンテナ
		LinearLayout frame = new LinearLayout(getActivity());
		frame.setOrientation(LinearLayout.VERTICAL);
		frame.setBackgroundResource(R.drawable.frame_border);
		
		FrameLayout fframe = new FrameLayout(getActivity());
		
		TextView tName = new TextView(getActivity());
		tName.setTextColor(Color.BLACK);
		tName.setGravity(Gravity.CENTER_VERTICAL);
		tName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		tName.setText(infoItem.getName());
		tName.setPadding(margin, 0, margin, 0);

		// Title width is containerWidth minus the arrow width minus 50 * scale, for example 1080 -
		// 60 - 75 = 945 px. containerWidth is the dotted line bitmap width, which is the screen
		// width whenever scale is not 1.
		FrameLayout.LayoutParams lpTitle = new FrameLayout.LayoutParams(
				Double.valueOf(containerWidth).intValue() - arrowBtn.getWidth() - Double.valueOf(50 * scale).intValue(),
				LinearLayout.LayoutParams.MATCH_PARENT);
		lpTitle.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		lpTitle.topMargin = Double.valueOf(10 * denjity).intValue();
		lpTitle.bottomMargin = Double.valueOf(10 * denjity).intValue();
		tName.setLayoutParams(lpTitle);
		fframe.addView(tName);		

		Bitmap arrowBtn2 = BitmapFactory.decodeResource(resources, R.drawable.info_icon_arrow);
		
		if(scale != 1.0f){
			arrowBtn2 = BitmapUtil.resize(arrowBtn2, arrowBtn2.getWidth()*scale, arrowBtn2.getHeight() *scale);
		}
		
		ImageView imgBtnArrow = new ImageView(getActivity());
		imgBtnArrow.setImageBitmap(arrowBtn2);
		
		FrameLayout.LayoutParams lpArrow = new FrameLayout.LayoutParams(
				arrowBtn2.getWidth(),
				arrowBtn2.getHeight());
		lpArrow.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		lpArrow.rightMargin = margin;
		imgBtnArrow.setLayoutParams(lpArrow);
		fframe.addView(imgBtnArrow);
		
		// Tapping the first row sends "move_branch" with that branch's id.
		fframe.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// 拠点情報画面へ遷移
				InfoItem infoItem = (InfoItem)branches.get(1);

				Bundle params = new Bundle();
				params.putInt("INFO_ID", infoItem.getId());
				navigation.dispatch(screenName, "move_branch", params);
			}
		});
		
		frame.addView(fframe);

		/*
		 * ループ
		 */
		for(int i=2; i<branches.size(); i++) {
			
			// Divider
			Bitmap img_line = BitmapFactory.decodeResource(resources, R.drawable.common_line);
			
			// Each later branch is preceded by a divider line, so dividers only appear between
			// rows. The divider width feeds that row's title width, in the same way as the first
			// row.
			if(scale != 1.0f){
				img_line = BitmapUtil.resize(img_line, activity.getScreenWidth(), img_line.getHeight() *scale);
			}
			
			float containerWidth2 = img_line.getWidth();
			
			ImageView imgLine = new ImageView(getActivity());
			imgLine.setImageBitmap(img_line);

			LinearLayout.LayoutParams llp_img_line = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
			imgLine.setLayoutParams(llp_img_line);
			
			frame.addView(imgLine);
			
			Bitmap arrowBtn3 = BitmapFactory.decodeResource(resources, R.drawable.info_icon_arrow);
			
			if(scale != 1.0f){
				arrowBtn3 = BitmapUtil.resize(arrowBtn3, arrowBtn3.getWidth()*scale, arrowBtn3.getHeight() *scale);
			}
			
			InfoItem infoItem2 = (InfoItem) branches.get(i);
			
			FrameLayout fframe2 = new FrameLayout(getActivity());
			
			TextView tName2 = new TextView(getActivity());
			tName2.setTextColor(Color.BLACK);
			tName2.setGravity(Gravity.CENTER_VERTICAL);
			tName2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			tName2.setText(infoItem2.getName());
			tName2.setPadding(margin, 0, margin, 0);
			
			FrameLayout.LayoutParams lpTitle2 = new FrameLayout.LayoutParams(
					Double.valueOf(containerWidth2).intValue() - arrowBtn3.getWidth() - Double.valueOf(50 * scale).intValue(),
					LinearLayout.LayoutParams.MATCH_PARENT);
			lpTitle2.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			lpTitle2.topMargin = Double.valueOf(10 * denjity).intValue();
			lpTitle2.bottomMargin = Double.valueOf(10 * denjity).intValue();
			tName2.setLayoutParams(lpTitle2);
			fframe2.addView(tName2);
			
			ImageView imgBtnArrow2 = new ImageView(getActivity());
			imgBtnArrow2.setImageBitmap(arrowBtn3);
			
			FrameLayout.LayoutParams lpArrow2 = new FrameLayout.LayoutParams(
					arrowBtn3.getWidth(),
					arrowBtn3.getHeight());
			lpArrow2.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			lpArrow2.rightMargin = margin;
			imgBtnArrow2.setLayoutParams(lpArrow2);
			fframe2.addView(imgBtnArrow2);
			
			// A final copy of the index is needed for the anonymous listener, so each row reads
			// its own branch when tapped.
			final int idx = i;
			fframe2.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					InfoItem infoItemx = (InfoItem)branches.get(idx);
					
					Bundle params = new Bundle();
					params.putInt("INFO_ID", infoItemx.getId());
					navigation.dispatch(screenName, "move_branch", params);
				}
			});
			
			frame.addView(fframe2);
			
		}
		
		// The branch list takes the 30 dp top gap and the 110 * denjity bottom margin, while
		// infoPanel keeps its original layout without a bottom margin because the list follows it.
		LinearLayout.LayoutParams llPanel = new LinearLayout.LayoutParams(
				Double.valueOf(activity.getScreenWidth() - (34 * scale)).intValue(),
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1.0f);
		llPanel.gravity = Gravity.CENTER_HORIZONTAL;
		llPanel.topMargin = BitmapUtil.dpToPx(getActivity(), 30);
		llPanel.bottomMargin = Double.valueOf(110 * denjity).intValue();
		frame.setLayoutParams(llPanel);
		
		container.addView(frame);
	}	

	/**
	 * A table row built for one contact kind. It uses the fragment's resources and activity, so it
	 * is created only while the fragment is attached.
	 */
	private class ContactRow extends TableRow{
		public ContactRow(Context context){
			super(context);
		}
		
		/**
		 * Item codes 0 to 5 pick the icon and label, and only 0 and 1 have localized resource
		 * labels. Any other code keeps iconRes 0 and an empty label. The icon is resized to a
		 * square of 10% of screen width, for example 108 px at 1080, and it sits 60 dp in from the
		 * left.
		 */
		private TableRow buildRow(int item){
			setBackgroundResource(R.drawable.info_table_bg);

			int iconRes = 0;
			String message = "";

			switch(item){
			case 0:
				iconRes = R.drawable.info_icon_web;
				message = "ホームページ";
				if(resources!=null){
					message = resources.getString(R.string.access_homepage);
				}
				break;
			case 1:
				iconRes = R.drawable.info_icon_mail;
				message = "メールを送る";
				if(resources!=null){
					message = resources.getString(R.string.access_mail);
				}
				break;
			case 2:
				iconRes = R.drawable.info_icon_line;
				message = "LINE";
				break;
			case 3:
				iconRes = R.drawable.info_icon_x;
				message = "X";
				break;
			case 4:
				iconRes = R.drawable.info_icon_facebook;
				message = "Facebook";
				break;
			case 5:
				iconRes = R.drawable.info_icon_blog;
				message = "Blog";
				break;
		    }
			
			int margin = BitmapUtil.dpToPx(getActivity(), 60);
			int vmargin = BitmapUtil.dpToPx(getActivity(), 0);

			ImageView imgView = new ImageView(getActivity());
			imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			Bitmap bmp = BitmapFactory.decodeResource(resources, iconRes);
			
			// The size is truncated to an int first and then widened back to double for resize, so
			// it is always a whole pixel count.
			double imgBtnSize = Double.valueOf(activity.getScreenWidth() * 0.1).intValue();
			
			imgView.setImageBitmap(BitmapUtil.resize(bmp, imgBtnSize, imgBtnSize));
			
			TextView tView = new TextView(getActivity());
			tView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			tView.setTypeface(null, Typeface.BOLD);
			
			tView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			tView.setTextColor(Color.parseColor("#5b5b5a"));
			tView.setMaxLines(1);
			tView.setText(message);
			
			TableRow.LayoutParams lp_img = new TableRow.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			lp_img.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
			lp_img.leftMargin = margin;
			lp_img.topMargin = vmargin;
			lp_img.bottomMargin = vmargin;
			
			addView(imgView, lp_img);
			
			// The row height comes from the text's layout height of 15% of screen width, for
			// example 162 px at 1080.
			double textWidth = activity.getScreenWidth() * 0.15;
			TableRow.LayoutParams lp_text = new TableRow.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					Double.valueOf(textWidth).intValue());
			lp_text.gravity = Gravity.LEFT;
			
			addView(tView, lp_text);
			
			// Returning this lets the caller add the row to the table and then attach the click
			// listener to the same object.
			return this;
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		screenName = "AccessFragment";
		
		// 親Activity
		activity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();
		
		activity.setLoading(true);
		
		hasShopList = RootActivityImpl.appSettings.isShopSearchEnabled();
		Bundle bundle = getArguments();
		
		// getInt returns 0 for a missing key, so a missing INFO_ID or shop_id is treated as id 0.
		infoId = bundle.getInt("INFO_ID");
		shopId = bundle.getInt("shop_id");
		
		if(bundle.containsKey("ACCESS_IMG")){
			int i = bundle.getInt("ACCESS_IMG");
			switch(i){
			case 1:
				accessImageRes = R.drawable.access_01;
				break;
			case 2:
				accessImageRes = R.drawable.access_02;
				break;
			case 3:
				accessImageRes = R.drawable.access_03;
				break;
			case 4:
				accessImageRes = R.drawable.access_04;
				break;
			case 5:
				accessImageRes = R.drawable.access_05;
				break;
			case 6:
				accessImageRes = R.drawable.access_06;
				break;
			case 7:
				accessImageRes = R.drawable.access_07;
				break;
			case 8:
				accessImageRes = R.drawable.access_08;
				break;
			}
		}
		
		// The loop has no break, so with duplicate ids the last match wins. With no match, the
		// empty ShopItem stays.
		shop = new ShopItem();
		if(hasShopList){
			ArrayList<ShopItem> list = RootActivityImpl.shops.getItems();
			
			for(int i=0; i<list.size(); i++){
				if(list.get(i).getId() == shopId){
					shop = list.get(i);
				}
			}
		}
		
		// An infoId of -1 or the root's own id selects the root. Any other id is searched among
		// the direct children, and a match sets singleInfo.
		if(infoId == RootActivityImpl.rootInfo.getId() || infoId == -1){
			info = RootActivityImpl.rootInfo;
		}else{
			if(infoId != -1){
				for(InfoItem mitem : RootActivityImpl.rootInfo.getChildren()){
					if(mitem.getId() == infoId){
						singleInfo = true;
						info = mitem;
						break;
					}
				}
			}else{
				return;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// Inflated without a parent, so the RelativeLayout supplies its own layout params. The
		// content is added later by the builders.
		rootView = (RelativeLayout) getActivity().getLayoutInflater()
				.inflate(R.layout.fragment_access, null);
		rootView.setBackgroundResource(R.drawable.base_wood_bg);

		imageLoader = new ImageLoader(getActivity());
		imageLoader.setListener(this);

		// A new worker thread starts on every view creation, and each one runs one build once its
		// delay has passed.
		Thread thread = new Thread(this);
		thread.start();
		return rootView;
	}
	
	@Override
	public void onDestroy(){
		// Drops all child views so the built tree, its bitmaps and listeners are released with the
		// fragment.
		if(rootView != null){
			rootView.removeAllViews();
			rootView = null;
		}
		
		// The favorites-filtered shop list is refreshed only when the last favorite action here
		// was a removal. An add after a remove sets isFavorite true again and skips it.
		if(!this.isFavorite && !this.skipFavoriteSync
			&& activity.shopFragment != null && activity.shopFragment.filteredByFavorites) {
			activity.shopFragment.refreshFavorites(this.shopId);
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onStart(){
        super.onStart();
        // Resetting here allows the permission request again each time the screen starts.
        permissionRequested = false;
	}

	@Override
	public void onPause(){
        super.onPause();
        this.activity.setPaused(true);
	}
	
	@Override
	public void onResume(){
        super.onResume();
        // activity is set in onCreate, so this guard covers a resume before that has run.
        if(this.activity != null){
        	activity.refreshScreen();

     		activity.currentScreen = 7;
    		if(activity.navigationBar!=null){

    			// The left button and icon switch to mode 1 when the screen shows a single item, a
    			// bundled image or a shop, and use mode 0 for the root info screen.
    			if(singleInfo || accessImageRes != -1 || hasShopList){
        			activity.navigationBar.setLeftButtonMode(1);
        			activity.navigationBar.setLeftIconMode(1);
    			}else{
        			activity.navigationBar.setLeftButtonMode(0);
        			activity.navigationBar.setLeftIconMode(0);
    			}
    			activity.navigationBar.setRightButtonMode(2);
    			activity.navigationBar.setRightIconMode(2);
    		}
    		if(activity.footerFragment!=null){
    			activity.footerFragment.selectTab(2);
    			activity.setFooterVisible(true);
    		}

			// After the permission prompt the pending call prompt shows whatever the answer: without
			// the permission the dialer places the call.
			if(this.callPending) {
				this.callDialog.show();
			}
        }
	}
	
	@Override
	public void run(){

		try{
			// The worker waits 400 ms and then hands the build to the main looper, since views may
			// only be created and attached on the main thread.
			Thread.sleep(400);

			Handler uiHandler = new Handler(Looper.getMainLooper());
			uiHandler.post(new Runnable(){
				public void run(){
					// The screen may have been closed while this waited.
					if (getActivity() == null) {
						// The cached activity field still clears the loading state, because
						// getActivity is already null at this point.
						activity.setLoading(false);
						return;
					}
					if(hasShopList){
						buildShopView();						
					}else{
						buildInfoView();
					}
					activity.setLoading(false);
					// The screen name is sent once per build, after loading has been cleared.
					activity.sendScreenName(getActivity().getString(R.string.ga_access));
				}
			});

		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onImageLoaded(Bitmap source, String message){
		// Any message other than "request_map" and "maintenance" is a header image load. It is scaled by getScale
		// and applied only if headerImage was built.
		if(message!=null && !message.equals("request_map") && !message.equals("maintenance")){
			if(source != null){
				if(activity.getScale() != 1.0f){
					source = BitmapUtil.resize(source, source.getWidth() *activity.getScale(), source.getHeight() *activity.getScale());
				}
				if(headerImage != null){
					headerImage.setImageBitmap(source);
				}
			}
			return;
		}
		
		// A "maintenance" message only hands control to the navigation handler; no bitmap is used.
		if("maintenance".equals(message)){
			navigation.dispatch(screenName, "maintenance", null);
			return;
		}
		
		if(source == null){
			return;
		}
		
		// The name margin holds the scale. The size matches the one used to lay out mapImage, for
		// example 1080 - 75 = 1005 px.
		float margin = activity.getScale();
		
		double mapSize = Double.valueOf(activity.getScreenWidth() - (margin * 50)).intValue();

		source = BitmapUtil.resize(source, mapSize, mapSize);
		Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
		Rect rect2 = new Rect(0, 0, source.getWidth(), source.getHeight() - 5);
		RectF rectf = new RectF(0, 0, source.getWidth(), source.getHeight() );
		 
		// ARGB_8888 keeps an alpha channel, which the corner cut-outs need to stay transparent.
		Bitmap target = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		 
		// The corner radius is the size over 24 in integer division, for example 1005 / 24 = 41
		// px.
		int denominator = 24;
		   
		Paint paint = new Paint();
		// The opaque rounded rectangle serves as a mask. SRC_IN then draws the map only where the
		// mask is opaque, which cuts the corners.
		canvas.drawRoundRect(rectf, source.getWidth()/denominator, source.getHeight()/denominator, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, rect, rect, paint);
		
		// DST_ATOP with the default opaque paint over all but the last 5 pixel rows fills the
		// cut-out corners in again above that strip. The second SRC_IN pass redraws the map over
		// the whole filled area, so the cut corners remain only in those bottom 5 rows.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
		canvas.drawRect(rect2, paint);
		
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, rect, rect, paint);
        
		
        // The map can arrive before the builder created mapImage or after the view was cleared, so
        // it is applied only if the view exists.
        if(mapImage != null){
        	mapImage.setImageBitmap(target);	
        }		
	}
	
	/**
	 * callPending stays true until a dialog button clears it. A call is not lost if the permission
	 * request takes the screen away; onResume shows the dialog then.
	 */
	private void showCallDialog() {
		this.callPending = true;
		// On API 23 and later, without CALL_PHONE the permission is asked for first: once per
		// start, or again when the system says to show a rationale. A permission refused for good
		// shows the dialog at once.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The request code 1001 identifies this request to the host activity's permission
			// callback.
			String[] permissions = new String[] { Manifest.permission.CALL_PHONE };
			if(ContextCompat.checkSelfPermission(getActivity(), permissions[0])
					!= PackageManager.PERMISSION_GRANTED) {
				if(ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(), permissions[0])
						|| !this.permissionRequested) {
					this.permissionRequested = true;
					ActivityCompat.requestPermissions(this.getActivity(), permissions, 1001);
					// Returns without showing the dialog; the next onResume with callPending still
					// set shows it once the user has answered.
					return;
				}
			}
		}
		// Reached before API 23, when the permission is granted, or when it was refused and no new
		// request is due in this start.
		callDialog.show();
	}
	
	/**
	 * Builds the shop variant of the screen from shop: an optional header, the call and map bar, a
	 * frame with the favorite toggle and optional reserve button, and the info panel with text
	 * rows, contact rows and a map. It has no branch list. The size factors match buildInfoView,
	 * and it needs rootView, imageLoader and shop set on the main thread.
	 */
	public void buildShopView(){
		
		float denjity = activity.getDensity() * activity.getScale();
		float scale = activity.getScale();
		
		ScrollView sv = (ScrollView)rootView.findViewById(R.id.scrollView1);
		LinearLayout container = (LinearLayout)sv.findViewById(R.id.access_frame);
		
		if(!singleInfo || accessImageRes != -1){
			
			headerImage = new ImageView(getActivity());
			// CENTER_INSIDE with adjustViewBounds lets a screen-wide header take its height from
			// the image's aspect ratio once the bitmap arrives.
			headerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			headerImage.setAdjustViewBounds(true);
			Bitmap img = null;
			
			if(accessImageRes == -1){
				
				// Without shop search the first appSettings image is used; with it, the matching
				// shop's own image is used.
				if(!RootActivityImpl.appSettings.isShopSearchEnabled()){
					if( RootActivityImpl.appSettings.getImages() != null && RootActivityImpl.appSettings.getImages().size()>0){
						String id = String.valueOf(RootActivityImpl.appSettings.getImages().get(0).getId());
						imageLoader.load(getActivity(), "id=" + id, id);
					}
				}else{
					ArrayList<ShopItem> list = RootActivityImpl.shops.getItems();
					
					for(int i=0; i<list.size(); i++){
						if(RootActivityImpl.shops.getItems().get(i).getId() == shopId){
							String id = RootActivityImpl.shops.getItems().get(i).getImageId();
							
							// The image id is a string parsed as an int. Only a positive value
							// starts a load and sets screen-wide layout params, and the loop stops
							// at that shop.
							if(Integer.parseInt(id) > 0){
								imageLoader.load(getActivity(), "id=" + id, id);
								
								LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(
										Double.valueOf(activity.getScreenWidth()).intValue(),
										LinearLayout.LayoutParams.WRAP_CONTENT);
							    lpi.gravity = Gravity.TOP;
							    headerImage.setLayoutParams(lpi);
								break;
							}else{
								// A non-positive id leaves the header without image or params, and
								// the loop goes on to any later entry with the same id.
								headerImage.setBackground(null);
							}
						}
					}
				}
				
				
			}else{
				img = BitmapFactory.decodeResource(resources, accessImageRes);
				
				if(scale != 1.0f){
					img = BitmapUtil.resize(img, img.getWidth() * scale, img.getHeight() * scale);
				}
				
				headerImage.setImageBitmap(img);
				
				LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(
						img.getWidth(), img.getHeight());
			    lpi.gravity = Gravity.TOP;
			    headerImage.setLayoutParams(lpi);
			}
	        // The header is added in every case here, even when no load was started.
	        container.addView(headerImage);
		}
		
		LinearLayout callBar = new LinearLayout(getActivity());
		callBar.setOrientation(LinearLayout.HORIZONTAL);
		
		Bitmap tabImage = BitmapFactory.decodeResource(resources, R.drawable.info_btn_call);
		
		if(scale != 1.0f){
			tabImage = BitmapUtil.resize(tabImage, tabImage.getWidth()*scale, tabImage.getHeight() *scale);
		}
		
		ImageButton imgBtn = new ImageButton(getActivity());
		
		imgBtn.setBackground(null);
		imgBtn.setImageBitmap(tabImage);
		
		// Same confirm and error flow as on the info screen, but it reads the number from shop.
		imgBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				
				if(shop.getTel() != null && !shop.getTel().equals("") )
				{
					String createMessage;
					String title = resources.getString(R.string.dialog_confirm_title);
					String message = resources.getString(R.string.dialog_call_confirm);
					String positive = resources.getString(R.string.dialog_button_yes);
					String negative = resources.getString(R.string.dialog_button_no);
					createMessage = message + shop.getTel();
					
					callDialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(createMessage)
							.setPositiveButton(positive, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog,int whichButton){
							    	
							    	// confirm YES
									navigation.dispatch(screenName, "CALLING", shop.getTel());
									
									callPending = false;
						        }
						    })
					    .setNegativeButton(negative, new DialogInterface.OnClickListener(){
					        public void onClick(DialogInterface dialog,int whichButton){
					        	// confirm NO
					        	
					        	callPending = false;
					        }
					    }).create();
				}else{
					String title = resources.getString(R.string.dialog_confirm_title);
					String message = resources.getString(R.string.dialog_call_error);
					String close = resources.getString(R.string.dialog_button_close);
					
					
					callDialog = new AlertDialog.Builder(getActivity()).setTitle(title)
						    .setMessage(message)
						    .setPositiveButton(close, new DialogInterface.OnClickListener(){
						    	public void onClick(DialogInterface dialog,int whichButton){
						    	
						    		callPending = false;
						    	}})
						    .create();
				}
				callDialog.setCancelable(false);
				showCallDialog();
			}
		});

		LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1.0f);
		
		int margin = Double.valueOf(20*denjity).intValue();
		lpBtn.leftMargin = margin;
		// Both bar buttons get a 10 * denjity top gap so they sit below the header.
		lpBtn.topMargin = Double.valueOf(10*denjity).intValue();
		
		imgBtn.setLayoutParams(lpBtn);

		callBar.addView(imgBtn);
		
		Bitmap mapButtonImage = null;
		mapButtonImage = BitmapFactory.decodeResource(resources, R.drawable.info_btn_map);

		if(activity.getScale() != 1.0f){
			mapButtonImage = BitmapUtil.resize(mapButtonImage, mapButtonImage.getWidth()*scale, mapButtonImage.getHeight() *scale);
		}
		
		ImageButton mapBtn = new ImageButton(getActivity());
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			mapBtn.setBackgroundDrawable(null);
		}else{
			mapBtn.setBackground(null);
		}
		mapBtn.setImageBitmap(mapButtonImage);
		
		// Sends "open_map" with the shop's "lat,lng" and name.
		mapBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				
				Bundle params = new Bundle();
				params.putString("LOCATION",  String.valueOf(shop.getLat()) + 
						 "," + String.valueOf(shop.getLng()));
				params.putString("SHOP_NAME", shop.getName());
				navigation.dispatch(screenName, "open_map", params);			}
		});

		LinearLayout.LayoutParams lpBtn2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1.0f);
		
		lpBtn2.rightMargin = margin;
		lpBtn2.topMargin = Double.valueOf(10*denjity).intValue();
		
		mapBtn.setLayoutParams(lpBtn2);

		callBar.addView(mapBtn);
				
		container.addView(callBar);
		
		// Bordered frame holding the favorite toggle and, when the shop has reservations, the
		// reserve button, placed above the info panel.
		LinearLayout frame = new LinearLayout(getActivity());
		frame.setOrientation(LinearLayout.VERTICAL);
		frame.setBackgroundResource(R.drawable.frame_border);
		
		LinearLayout.LayoutParams llFrame = new LinearLayout.LayoutParams(
				Double.valueOf(activity.getScreenWidth() - (34 * scale)).intValue(),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llFrame.gravity = Gravity.CENTER_HORIZONTAL;
		frame.setLayoutParams(llFrame);
		
		FrameLayout flbtn = new FrameLayout(getActivity());
		

		 
		LinearLayout.LayoutParams llp_flbtn = new LinearLayout.LayoutParams(
				 LinearLayout.LayoutParams.WRAP_CONTENT,
				 LinearLayout.LayoutParams.WRAP_CONTENT);
		 llp_flbtn.gravity = Gravity.CENTER;
		 llp_flbtn.topMargin = Double.valueOf(8 * scale).intValue();
		 // setMargins replaces the topMargin set on the line before, so the final top margin is 8
		 // * denjity, not 8 * scale.
		 llp_flbtn.setMargins(Double.valueOf(18 * denjity).intValue(),
		 		 			 Double.valueOf(8 * denjity).intValue(),
		 		 			 Double.valueOf(18 * denjity).intValue(),
		 		 			 0);
		flbtn.setLayoutParams(llp_flbtn);
		
		favoriteAddFrame = new FrameLayout(getActivity());

		Bitmap bitmap_p = BitmapFactory.decodeResource(resources, R.drawable.multi_info_add);
		
		// The add image is scaled to screen width rather than by scale. For example, a 540 px wide
		// image on a 1080 px screen gives diff 2.0 and a 1080 px button.
		float diff = activity.getScreenWidth() / (float) bitmap_p.getWidth();
		if(diff != 1.0f){
			bitmap_p = BitmapUtil.resize(bitmap_p, bitmap_p.getWidth() *diff, bitmap_p.getHeight() *diff);
		}
		
		ImageButton imgBtnP = new ImageButton(getActivity());
		imgBtnP.setBackground(null);
		imgBtnP.setImageBitmap(bitmap_p);
		// Adding sets the target state only; skipFavoriteSync is left alone, so a pure add never
		// triggers the refresh in onDestroy.
		imgBtnP.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				
				isFavorite = true;
				toggleFavorite();
			}
		});

		LinearLayout.LayoutParams lpBtnCommon = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		imgBtnP.setLayoutParams(lpBtnCommon);

		favoriteAddFrame.addView(imgBtnP);

		flbtn.addView(favoriteAddFrame);

		favoriteRemoveFrame = new FrameLayout(getActivity());

		Bitmap bp = BitmapFactory.decodeResource(resources, R.drawable.multi_info_added);
		
		if(activity.getScale() != 1.0f){
			bp = BitmapUtil.resize(bp, bp.getWidth()*scale, bp.getHeight() *scale);
		}
		
		ImageButton imgBtnRemove = new ImageButton(getActivity());
		imgBtnRemove.setBackground(null);
		imgBtnRemove.setImageBitmap(bp);
		// Removing also clears skipFavoriteSync so that onDestroy can refresh the
		// favorites-filtered shop list.
		imgBtnRemove.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				
				isFavorite = false;
				skipFavoriteSync = false;
				toggleFavorite();
			}
		});

		LinearLayout.LayoutParams lpBtnCommon2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		imgBtnRemove.setLayoutParams(lpBtnCommon2);

		favoriteRemoveFrame.addView(imgBtnRemove);

		flbtn.addView(favoriteRemoveFrame);

		// The first choice uses INVISIBLE from isFavorite. When the store has any ids, its
		// membership check overrides this with GONE, so an empty or null list leaves the
		// isFavorite choice in place.
		if(isFavorite){
			favoriteRemoveFrame.setVisibility(View.VISIBLE);
			favoriteAddFrame.setVisibility(View.INVISIBLE);
		}else{
			favoriteRemoveFrame.setVisibility(View.INVISIBLE);
			favoriteAddFrame.setVisibility(View.VISIBLE);
		}

		if(RootActivityImpl.favoriteStore.getFavoriteIds() != null && RootActivityImpl.favoriteStore.getFavoriteIds().size()!=0){
			if(RootActivityImpl.favoriteStore.getFavoriteIds().contains(shopId)){
				favoriteRemoveFrame.setVisibility(View.VISIBLE);
				favoriteAddFrame.setVisibility(View.GONE);
			}else{
				favoriteRemoveFrame.setVisibility(View.GONE);
				favoriteAddFrame.setVisibility(View.VISIBLE);
			}
		}
		
		frame.addView(flbtn);
		
		// The last shop with a matching id decides the flag; with no match, the flag keeps its
		// previous value.
		ArrayList<ShopItem> list = RootActivityImpl.shops.getItems();
		
		for(int i=0; i<list.size(); i++){
			if(RootActivityImpl.shops.getItems().get(i).getId() == shopId){
				if(RootActivityImpl.shops.getItems().get(i).hasReservation()){
					hasReservation = true;
				}else{
					hasReservation = false;
				}
			}
		}
		
		if(hasReservation){
			Bitmap bitmap_re = BitmapFactory.decodeResource(resources, R.drawable.multi_info_reserve);
			
			if(scale != 1.0f){
				bitmap_re = BitmapUtil.resize(bitmap_re, bitmap_re.getWidth()*scale, bitmap_re.getHeight() *scale);
			}
			
			ImageButton imgBtn_re = new ImageButton(getActivity());
			imgBtn_re.setBackground(null);
			imgBtn_re.setImageBitmap(bitmap_re);
			// The reserve URL is looked up on tap rather than captured, and every matching shop
			// with a non-empty URL sends its own "move_web".
			imgBtn_re.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					
					ArrayList<ShopItem> list = RootActivityImpl.shops.getItems();
							
					for(int i=0; i<list.size(); i++){
						if(list.get(i).getId() == shopId &&
								list.get(i).getReserveUrl() != null &&
								!list.get(i).getReserveUrl().equals("")){
						
							Bundle params = new Bundle();
							params.putString("MOVE_URL", list.get(i).getReserveUrl());
							params.putString("ACCESS", "1");
							navigation.dispatch(screenName, "move_web", params);
						}
					}
				}
			});

			LinearLayout.LayoutParams lpBtn_re = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// A negative top margin of 15 * scale, for example -22 px at scale 1.5, pulls the
			// reserve button up under the favorite toggle.
			lpBtn_re.topMargin = -(Double.valueOf(15 * scale).intValue());
			imgBtn_re.setLayoutParams(lpBtn_re);
			
			frame.addView(imgBtn_re);
		}
		
		container.addView(frame);
		
		infoPanel = new LinearLayout(getActivity());
		infoPanel.setOrientation(LinearLayout.VERTICAL);
		infoPanel.setBackgroundResource(R.drawable.frame_border);
		
		LinearLayout.LayoutParams lpPanel = new LinearLayout.LayoutParams(
				Double.valueOf(activity.getScreenWidth() - (34 * scale)).intValue(),
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1.0f);
		lpPanel.gravity = Gravity.CENTER_HORIZONTAL;
		// The panel is the last block on this screen, so it carries the 110 * denjity bottom
		// margin itself.
		lpPanel.topMargin = Double.valueOf(15 * denjity).intValue();
		lpPanel.bottomMargin = Double.valueOf(110 * denjity).intValue();
		infoPanel.setLayoutParams(lpPanel);
		
		TextView title = new TextView(getActivity());
		title.setText(shop.getName());
		title.setTextSize(20 * scale);
		title.setTextColor(Color.BLACK);
		title.setTypeface(Typeface.SERIF, Typeface.BOLD);
		
		title.setPadding(Double.valueOf(25 * denjity).intValue(),
				 		 Double.valueOf(10 * denjity).intValue(),
				 		 Double.valueOf(25 * denjity).intValue(),
				 		 0);

		infoPanel.addView(title);

		Bitmap img1 = BitmapFactory.decodeResource(resources, R.drawable.common_dot_line);
		
		if(scale != 1.0f){
			img1 = BitmapUtil.resize(img1, activity.getScreenWidth(), img1.getHeight() *scale);
		}

		ImageView imgV1 = new ImageView(getActivity());
		
		imgV1.setScaleType(ImageView.ScaleType.FIT_XY);
		imgV1.setImageBitmap(img1);
		
		LinearLayout.LayoutParams lpImg1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				img1.getHeight());
		
		lpImg1.topMargin = Double.valueOf(10 * scale).intValue();
		imgV1.setLayoutParams(lpImg1);

		infoPanel.addView(imgV1);
		
		TextView sub_title = new TextView(getActivity());
		sub_title.setText(shop.getSubtitle());
		sub_title.setTextSize(14 * scale);
		sub_title.setTextColor(Color.parseColor("#b5b4b2"));
		sub_title.setPadding(Double.valueOf(25 * denjity).intValue(),
				 			 Double.valueOf(10 * denjity).intValue(),
				 			 Double.valueOf(25 * denjity).intValue(),
				 			 0);

		infoPanel.addView(sub_title);

		// Address
		LinearLayout row = new LinearLayout(getActivity());
		row.setOrientation(LinearLayout.HORIZONTAL);
		
		String labelText = "住所";
		if(resources!=null){
			labelText = resources.getString(R.string.access_address);
		}

		TextView label = new TextView(getActivity());
		label.setText(labelText);
		label.setTextSize(12 * scale);
		label.setTextColor(Color.parseColor("#b5b4b2"));
		label.setBackgroundColor(Color.parseColor("#f0efed"));
		
		LinearLayout.LayoutParams llp_label = new LinearLayout.LayoutParams(
				Double.valueOf((activity.getScreenWidth() * 0.2)).intValue(),
				LinearLayout.LayoutParams.MATCH_PARENT);
		label.setLayoutParams(llp_label);
		 
		label.setPadding(Double.valueOf(15 * denjity).intValue(),
				 		 Double.valueOf(10 * denjity).intValue(),
				 		 Double.valueOf(15 * denjity).intValue(),
				 		 Double.valueOf(10 * denjity).intValue());		
		
		row.addView(label);

		TextView content = new TextView(getActivity());
		content.setGravity(Gravity.CENTER_VERTICAL);
		
		content.setTextSize(14 * scale);
		content.setTextColor(Color.parseColor("#b5b4b2"));
		
		// Same display rules as the info screen, with an address shown only when both postcode and
		// address are present and "-" otherwise, applied to shop fields.
		if(shop.getAddress() != null &&
				!shop.getAddress().isEmpty() &&
				!shop.getAddress().equals("") &&
				shop.getPostcode() != null &&
				!shop.getPostcode().isEmpty() &&
				!shop.getPostcode().equals("")){
			content.setText(shop.getPostcode() + "\n" + shop.getAddress());
		}else{
			content.setText("-");
		}
		 
		LinearLayout.LayoutParams llp_content = new LinearLayout.LayoutParams(
				 				LinearLayout.LayoutParams.MATCH_PARENT,
				 				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp_content.bottomMargin = Double.valueOf(20 * scale).intValue();
		content.setLayoutParams(llp_content);
		 
		content.setPadding(Double.valueOf(25 * denjity).intValue(), 
				 		   0,
				 		   Double.valueOf(25 * denjity).intValue(),
				 		   0);		
		
		row.addView(content);
		
		LinearLayout.LayoutParams llp_row1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		llp_row1.topMargin = Double.valueOf(10 * denjity).intValue();
		llp_row1.leftMargin = Double.valueOf(17 * denjity).intValue();
		llp_row1.rightMargin = Double.valueOf(17 * denjity).intValue();
		row.setLayoutParams(llp_row1);
		
		infoPanel.addView(row);

		// TEL
		LinearLayout row2 = new LinearLayout(getActivity());
		row2.setOrientation(LinearLayout.HORIZONTAL);
	
		String labelText2 = "電話番号";
		if(resources!=null){
			labelText2 = resources.getString(R.string.access_telephone);
		}
	
		TextView label2 = new TextView(getActivity());
		label2.setText(labelText2);
		label2.setTextSize(12 * scale);
		label2.setTextColor(Color.parseColor("#b5b4b2"));
		label2.setBackgroundColor(Color.parseColor("#f0efed"));
		
		LinearLayout.LayoutParams llp_label2 = new LinearLayout.LayoutParams(
				Double.valueOf((activity.getScreenWidth() * 0.2)).intValue(),
				LinearLayout.LayoutParams.MATCH_PARENT);
		label2.setLayoutParams(llp_label2);
		 
		label2.setPadding(Double.valueOf(15 * denjity).intValue(),
				 		  Double.valueOf(10 * denjity).intValue(),
				 		  Double.valueOf(15 * denjity).intValue(),
				 		  Double.valueOf(10 * denjity).intValue());		
		
		row2.addView(label2);
		
		TextView content2 = new TextView(getActivity());
		content2.setGravity(Gravity.CENTER_VERTICAL);
		 
		content2.setTextSize(14 * scale);
		content2.setTextColor(Color.parseColor("#b5b4b2"));
		
		if(shop.getTel() != null &&
				!shop.getTel().isEmpty() &&
				!shop.getTel().equals("") ){
			content2.setText(shop.getTel());
		}else{
			content2.setText("-");
		}
			 
		LinearLayout.LayoutParams llp_content2 = new LinearLayout.LayoutParams(
				 				LinearLayout.LayoutParams.MATCH_PARENT,
				 				LinearLayout.LayoutParams.WRAP_CONTENT);
			
		llp_content2.bottomMargin = Double.valueOf(20 * scale).intValue();
		content2.setLayoutParams(llp_content2);
			 
		content2.setPadding(Double.valueOf(25 * denjity).intValue(), 
				 			0,
				 			Double.valueOf(25 * denjity).intValue(),
				 			0);	
		row2.addView(content2);
		
		LinearLayout.LayoutParams llp_row2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		llp_row2.topMargin = Double.valueOf(2 * denjity).intValue();
		llp_row2.leftMargin = Double.valueOf(17 * denjity).intValue();
		llp_row2.rightMargin = Double.valueOf(17 * denjity).intValue();
		row2.setLayoutParams(llp_row2);
		
		infoPanel.addView(row2);
		
		// 営業時間
		LinearLayout row3 = new LinearLayout(getActivity());
		row3.setOrientation(LinearLayout.HORIZONTAL);
		
		String labelText3 = "営業時間";
		if(resources!=null){
			labelText3 = resources.getString(R.string.access_officehour);
		}

		TextView label3 = new TextView(getActivity());
		label3.setText(labelText3);
		label3.setTextSize(12 * scale);
		label3.setTextColor(Color.parseColor("#b5b4b2"));
		label3.setBackgroundColor(Color.parseColor("#f0efed"));
		
		LinearLayout.LayoutParams llp_label3 = new LinearLayout.LayoutParams(
				Double.valueOf((activity.getScreenWidth() * 0.2)).intValue(),
				LinearLayout.LayoutParams.MATCH_PARENT);
		label3.setLayoutParams(llp_label3);
		 
		label3.setPadding(Double.valueOf(15 * denjity).intValue(),
				 		  Double.valueOf(10 * denjity).intValue(),
				 		  Double.valueOf(15 * denjity).intValue(),
				 		  Double.valueOf(10 * denjity).intValue());		
		
		row3.addView(label3);

		TextView content3 = new TextView(getActivity());
		content3.setGravity(Gravity.CENTER_VERTICAL);
		 
		content3.setTextSize(14 * scale);
		content3.setTextColor(Color.parseColor("#b5b4b2"));
		
		if(shop.getHours() != null &&
				!shop.getHours().isEmpty() &&
				!shop.getHours().equals("") ){
			content3.setText(shop.getHours());
		}else{
			content3.setText("-");
		}
			 
		LinearLayout.LayoutParams llp_content3 = new LinearLayout.LayoutParams(
				 				LinearLayout.LayoutParams.MATCH_PARENT,
				 				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp_content3.bottomMargin = margin;
		content3.setLayoutParams(llp_content3);
			 
		content3.setPadding(Double.valueOf(25 * denjity).intValue(), 
				 			0,
				 			Double.valueOf(25 * denjity).intValue(),
				 			0);		
		
		row3.addView(content3);
		
		LinearLayout.LayoutParams llp_row3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp_row3.topMargin = Double.valueOf(2 * denjity).intValue();
		llp_row3.leftMargin = Double.valueOf(17 * denjity).intValue();
		llp_row3.rightMargin = Double.valueOf(17 * denjity).intValue();
		row3.setLayoutParams(llp_row3);
		
		infoPanel.addView(row3);
		
		// 定休日
		LinearLayout row4 = new LinearLayout(getActivity());
		row4.setOrientation(LinearLayout.HORIZONTAL);
		
		String labelText4 = "定休日";
		if(resources!=null){
			labelText4 = resources.getString(R.string.access_holiday);
		}

		TextView label4 = new TextView(getActivity());
		label4.setText(labelText4);
		label4.setTextSize(12 * scale);
		label4.setTextColor(Color.parseColor("#b5b4b2"));
		label4.setBackgroundColor(Color.parseColor("#f0efed"));
		
		LinearLayout.LayoutParams llp_label4 = new LinearLayout.LayoutParams(
				Double.valueOf((activity.getScreenWidth() * 0.2)).intValue(),
				LinearLayout.LayoutParams.MATCH_PARENT);
		llp_label4.bottomMargin = Double.valueOf(10 * denjity).intValue();
		label4.setLayoutParams(llp_label4);
		 
		label4.setPadding(Double.valueOf(15 * denjity).intValue(),
				 		  Double.valueOf(10 * denjity).intValue(),
				 		  Double.valueOf(15 * denjity).intValue(),
				 		  Double.valueOf(10 * denjity).intValue());		
		
		row4.addView(label4);

		TextView content4 = new TextView(getActivity());
		content4.setGravity(Gravity.CENTER_VERTICAL);
		 
		content4.setTextSize(14 * scale);
		content4.setTextColor(Color.parseColor("#b5b4b2"));

		if(shop.getHoliday() != null &&
				!shop.getHoliday().isEmpty() &&
				!shop.getHoliday().equals("") ){
			content4.setText(shop.getHoliday());
		}else{
			content4.setText("-");
		}
						 
		LinearLayout.LayoutParams llp_content4 = new LinearLayout.LayoutParams(
				 				LinearLayout.LayoutParams.MATCH_PARENT,
				 				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp_content4.bottomMargin = Double.valueOf(30 * denjity).intValue();
		content4.setLayoutParams(llp_content4);
			 
		content4.setPadding(Double.valueOf(25 * denjity).intValue(), 
				 		    0,
				 		    Double.valueOf(25 * denjity).intValue(),
				 		    0);	
		
		row4.addView(content4);
		
		LinearLayout.LayoutParams llp_row4 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		llp_row4.topMargin = Double.valueOf(2 * denjity).intValue();
		llp_row4.leftMargin = Double.valueOf(17 * denjity).intValue();
		llp_row4.rightMargin = Double.valueOf(17 * denjity).intValue();
		llp_row4.bottomMargin = Double.valueOf(30 * denjity).intValue();
		row4.setLayoutParams(llp_row4);
		
		infoPanel.addView(row4);
		
		TableLayout table = new TableLayout(getActivity());
		
		ContactRow webRow = new ContactRow(getActivity());

		// As on the info screen, only null hides the homepage row, so an empty homepage still adds
		// it.
		if(shop.getHomepage() != null){
			table.addView(webRow.buildRow(0));
		    webRow.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					
					Bundle params = new Bundle();
					params.putString("MOVE_URL", shop.getHomepage());
					params.putString("ACCESS", "1");
					navigation.dispatch(screenName, "move_web", params);
				}
			});
		}
		
		ContactRow mailRow = new ContactRow(getActivity());
		if(shop.getMail() != null &&
				!shop.getMail().isEmpty() &&
				!shop.getMail().equals("") ){
			table.addView(mailRow.buildRow(1));
			mailRow.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					Bundle params = new Bundle();
					params.putString("SHOP_MAIL", shop.getMail());
					params.putString("ACCESS", "1");
					navigation.dispatch(screenName, "open_mail", params);
				}
			});
		}
		
		ContactRow nRow = new ContactRow(getActivity());
		if(shop.getLineUrl() != null &&
				!shop.getLineUrl().isEmpty() &&
				!shop.getLineUrl().equals("") ){
			table.addView(nRow.buildRow(2));
			nRow.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					
					Bundle params = new Bundle();
					params.putString("MOVE_URL", shop.getLineUrl());
					params.putString("ACCESS", "1");
					navigation.dispatch(screenName, "move_web", params);
				}
			});
		}
		
		ContactRow mRow = new ContactRow(getActivity());
		if(shop.getXUrl() != null &&
				!shop.getXUrl().isEmpty() &&
				!shop.getXUrl().equals("") ){
			table.addView(mRow.buildRow(3));
			mRow.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					
					Bundle params = new Bundle();
					params.putString("MOVE_URL", shop.getXUrl());
					params.putString("ACCESS", "1");
					navigation.dispatch(screenName, "move_web", params);
				}
			});
		}
		
		ContactRow fbRow = new ContactRow(getActivity());
		if(shop.getFacebookUrl() != null &&
				!shop.getFacebookUrl().isEmpty() &&
				!shop.getFacebookUrl().equals("") ){
			table.addView(fbRow.buildRow(4));
			fbRow.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					
					Bundle params = new Bundle();
					params.putString("MOVE_URL", shop.getFacebookUrl());
					params.putString("ACCESS", "1");
					navigation.dispatch(screenName, "move_web", params);
				}
			});
		}
		
		ContactRow blogRow = new ContactRow(getActivity());
		if(shop.getBlogUrl() != null &&
				!shop.getBlogUrl().isEmpty() &&
				!shop.getBlogUrl().equals("") ){
			table.addView(blogRow.buildRow(5));
			blogRow.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					
					Bundle params = new Bundle();
					params.putString("MOVE_URL", shop.getBlogUrl());
					params.putString("ACCESS", "1");
					navigation.dispatch(screenName, "move_web", params);
				}
			});
		}
		
		infoPanel.addView(table);
		
		// Map
	    mapImage = new ImageView(getActivity());
	    
		// Same map request and sizing as buildInfoView, centered on the shop's coordinates.
		String apiUrl = AppConfig.getInstance().getMapUrl();
	    String apiKey = AppConfig.getInstance().getMapKey();
	    String params = String.valueOf(shop.getLat()) + 
	    				 "," + String.valueOf(shop.getLng());
	    String mapSize = String.valueOf(Double.valueOf(activity.getScreenWidth() - (activity.getScale() * 50)).intValue());
	    
	    String url = apiUrl + "?" +
	    			 "center=" + params + 
	    			 "&zoom=15" +
	    			 "&size=300x300" +
	    			 "&sensor=false" +
	    			 "&maptype=roadmap" +
	    			 "&markers=color:" + 
	    			 "|label:" + 
	    			 "|" + params + 
	    			 "&sensor=false" +
	    			 "&language=ja" +
	    			 "&key=" + apiKey;

		imageLoader.loadMap(getActivity(), url, activity.mapRequestId);
		activity.mapRequestId++;
		
		LinearLayout.LayoutParams lpi2 = new LinearLayout.LayoutParams(Integer.valueOf(mapSize).intValue(), 
																	   Integer.valueOf(mapSize).intValue());
		lpi2.gravity = Gravity.CENTER_HORIZONTAL;
		mapImage.setLayoutParams(lpi2);
		
		mapImage.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				Bundle params = new Bundle();
				params.putString("LOCATION", String.valueOf(shop.getLat()) + 
											 "," + String.valueOf(shop.getLng()));
				params.putString("SHOP_NAME", shop.getName());
				navigation.dispatch(screenName, "open_map", params);
			}
		});
		
		infoPanel.addView(mapImage);
		
		infoPanel.setClipToPadding(true);
	    infoPanel.setClipChildren(true);
		
		container.addView(infoPanel);
		
	}
	
	/**
	 * Called from a button tap on the main thread, so this Handler posts back to the main looper.
	 * The progress dialog blocks input until the poll sees the change or gives up.
	 */
	public void toggleFavorite(){
		final Handler handler = new Handler();
		String message = resources.getString(R.string.dialog_load_message);

		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		// The dialog cannot be cancelled. It is dismissed by the poll below.
		progressDialog.show();
		
		
		// Both branches send the same "FAVORITE_CHANGE" event with the shop id; FAVORITE_REGIST
		// carries the target state.
		if(isFavorite){
			Bundle params = new Bundle();
			params.putBoolean("FAVORITE_REGIST", true);
			params.putInt("FAVORITE_ID", shopId);
			navigation.dispatch(screenName, "FAVORITE_CHANGE", params);
		}else{
			Bundle params = new Bundle();
			params.putBoolean("FAVORITE_REGIST", false);
			params.putInt("FAVORITE_ID", shopId);
			navigation.dispatch(screenName, "FAVORITE_CHANGE", params);
		}
		
		// Poll the favorites list and update the buttons once it changes
		Thread thread = new Thread(new Runnable(){
			public void run(){
				// About 100 checks at 200 ms intervals give roughly 20 seconds. Each check runs on
				// the main thread, and once the store matches, the dialog is dismissed and the
				// buttons are flipped.
				for(int i=0; i<100; i++){
					handler.post(new Runnable(){
						public void run(){
							// Adding waits for the id to appear, removing for it to leave.
							if(RootActivityImpl.favoriteStore.getFavoriteIds().contains(shopId) == isFavorite){
								
								progressDialog.dismiss();
								
								if(isFavorite){
									favoriteRemoveFrame.setVisibility(View.VISIBLE);
									favoriteAddFrame.setVisibility(View.GONE);
								}else{
									favoriteRemoveFrame.setVisibility(View.GONE);
									favoriteAddFrame.setVisibility(View.VISIBLE);
								}
							}
						}
					});
					
					try{
						// An interrupt only shortens one wait; polling continues for the remaining
						// iterations.
						Thread.sleep(200);
					}catch(InterruptedException e){
					}
				}
				// The dialog goes when polling ends, also when the list never took the change.
				handler.post(new Runnable(){
					public void run(){
						progressDialog.dismiss();
					}
				});
			}
		});
		
		thread.start();
	}
}
