/*
 * Shows the detail screen for one coupon. onCreate finds the coupon whose id matches the COUPON_ID
 * argument and picks its start and end dates. onCreateView inflates an empty root and starts a
 * thread running run(), which waits 400 ms and then, on the main looper, builds either the scratch
 * seal (for a promotion coupon that is not yet scratched) or the detail card. CouponCardView lays
 * out the card and its status box. Its countdown is a Timer whose ticks post to the fragment's
 * handler and read and advance the shared timeOffset; it ends by animating a used stamp over the
 * card, which a successful use also triggers. All screen changes go out as navigation.dispatch
 * events tagged with screenName. The reserve-by-phone dialog is kept in callDialog with
 * callPending so that it can reappear in onResume after a permission prompt.
 */
package app.membercard;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import base.BaseFragment;
import util.BitmapUtil;
import util.LinkHandler;
import model.CouponData;
import image.ImageLoader;
import prefs.FavoritePrefs;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

/**
 * Implements Runnable so that onCreateView can hand the fragment itself to a new Thread. It
 * implements LinkHandler.LinkClickListener so that taps on web links in the description come back
 * to onLinkClick.
 */
public class CouponDetailFragment extends BaseFragment
	implements
		Runnable,
		LinkHandler.LinkClickListener {

	// インナークラス members {
	class CouponCardView extends LinearLayout
		implements
			ImageLoader.ImageLoadListener {

		/**
		 * Set to true in some status-box branches of buildCouponView, and set back to false in
		 * stopCountdown just before the stamp is shown.
		 */
		boolean expired = false;

		/**
		 * Holds the remote coupon image. It is created only when the detail's image id is positive
		 * and stays null otherwise, which onImageLoaded checks before touching it.
		 */
		ImageView stampView = null;
		TextView limitLabel = null;
		TextView extraLabel = null;
		/**
		 * The left cell of the black status box. Its text and size depend on whether the coupon
		 * has started and whether it has an end date.
		 */
		TextView statusLabel = null;
		/**
		 * showStampMark reads this box's width and top to place the stamp, so it must already be
		 * laid out when the stamp is shown.
		 */
		LinearLayout detailBox;
		/**
		 * Non-null only when the status box has a countdown cell. startCountdown returns early
		 * while it is null, so no timer runs for coupons that have not started or have no end
		 * date.
		 */
		TextView countdownView = null;

		ImageLoader imageLoader;

		/**
		 * The view registers itself as the loader's listener before buildCouponView calls load, so
		 * a loaded image reaches onImageLoaded.
		 */
		public CouponCardView(Context context) {
			super(context);
			imageLoader = new ImageLoader(getActivity());
			imageLoader.setListener(this);
			setOrientation(LinearLayout.VERTICAL);
		}

		// indicate stamp mark
		private void showStampMark() {
			// with animation

			ViewGroup rl = (FrameLayout) ((ScrollView) root.findViewById(R.id.scrollView1))
				.findViewById(R.id.coupon_detail_frame);

			// The stamp is decoded fresh on each call and added as a new ImageView, so calling
			// this twice stacks two stamps.
			Bitmap stampBitmap = BitmapFactory.decodeResource(resources,
				R.drawable.coupon_detail_used_mark);
			float windowWidth = rootActivity.getScreenWidth();
			int stampWidth  = stampBitmap.getWidth();

			// The bitmap is resized by the app's scale factor only when that factor differs from
			// 1. The same pattern repeats for every drawable in this file.
			if (rootActivity.getScale() != 1.0f) {
				stampBitmap = BitmapUtil.resize(stampBitmap,
					stampBitmap.getWidth()  * rootActivity.getScale(),
					stampBitmap.getHeight() * rootActivity.getScale());
			}

			// Converts design units to pixels. For example, density 2 and scale 1.5 give a ratio
			// of 3, so a 50-unit margin becomes 150 px.
			float ratio = rootActivity.getDensity() * rootActivity.getScale();

			// stamp image
			ImageView stamp = new ImageView(getActivity());
			stamp.setImageBitmap(stampBitmap);
			FrameLayout.LayoutParams lp_stamp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
			// The stamp sits at 73% of the detail box width. For example, a 1000 px box gives a
			// 730 px left margin in the scroll frame.
			lp_stamp.leftMargin = (int) ((0.73) * detailBox.getWidth());
			// getTop is measured from detailBox's parent, the card. With ratio 3 and a top of 400
			// px, the stamp lands 150 + 400 = 550 px down.
			lp_stamp.topMargin = (int) (50 * ratio + detailBox.getTop());
			stamp.setLayoutParams(lp_stamp);
			// The scroll frame is a FrameLayout, so the stamp is drawn above the card built
			// earlier rather than pushing it aside.
			rl.addView(stamp);

			// animation
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.stamp_add_anim);
			// Only the end of the animation matters. It tells navigation that the stamp sequence
			// is finished.
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation arg0) {
					navigation.dispatch(screenName, "coupon_stamp_end", null);
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationStart(Animation arg0) {
				}
			});
			stamp.startAnimation(animation);
		}

		@Override
		public void onImageLoaded(Bitmap bitmap, String url) {
			// The loader reports the url "maintenance" instead of an image. That becomes a
			// maintenance event, and nothing is drawn.
			if (url.equals("maintenance")) {
				navigation.dispatch(screenName, "maintenance", null);
				return;
			}
			// A null bitmap leaves stampView GONE, as buildCouponView set it.
			if (bitmap == null) {
				return;
			}

			float ratio = rootActivity.getDensity() * rootActivity.getScale();

			// Fits the image to the screen width minus the outer and inner margins. For example, a
			// 1080 px screen with scale 1 and ratio 3 gives 1080 − 32 − 96 = 952, so a 476 px wide
			// image gets scale 2.
			float scale = (rootActivity.getScreenWidth() - 32 * rootActivity.getScale() - 32 * ratio)
				/ bitmap.getWidth();
			if (scale != 0) {
				bitmap = BitmapUtil.resize(bitmap,
					bitmap.getWidth()  * scale,
					bitmap.getHeight() * scale);
			}

			try {
				// Acts only when buildCouponView created stampView, and only on a bitmap that has
				// not been recycled.
				if (this.stampView != null && bitmap != null && !bitmap.isRecycled()) {

					// The old image is cleared before the framed bitmap replaces it.
					this.stampView.setImageBitmap(null);

					int f_width     = 6;
					int f_height    = 6;
					// Adds a 6 px frame around the scaled image. The framed size is then used for
					// the LayoutParams, so the view matches the bitmap exactly.
					bitmap = BitmapUtil.addFrame(bitmap, f_width, f_height);

					this.stampView.setImageBitmap(bitmap);

					// Inside this LinearLayout subclass, LayoutParams resolves to
					// LinearLayout.LayoutParams, so the margins apply within the card.
					LayoutParams lp = new LayoutParams(bitmap.getWidth(), bitmap.getHeight());
					lp.topMargin = (int)(30 * ratio);
					lp.leftMargin = (int)(16 * ratio);
					lp.rightMargin = (int)(16 * ratio);
					stampView.setLayoutParams(lp);

					stampView.setPadding(0, 0, 0, 0);
					stampView.setBackgroundResource(R.drawable.frame_border_no_shadow);
					// The image becomes visible only here, after a successful load and framing.
					stampView.setVisibility(View.VISIBLE);

				}
			} catch (RuntimeException re) {
				// If resizing or framing throws, the image is cleared and the view keeps its
				// current visibility.
				this.stampView.setImageBitmap(null);
			}
		}

		// LinearLayout
		public LinearLayout buildCouponView() {

			float ratio = rootActivity.getDensity() * rootActivity.getScale();

			// One colour per coupon type is used both for the card background and for the
			// description text. A type outside these six leaves both at 0, and the background is
			// not set.
			int bgColor = 0;
			int txColor = 0;
			LinearLayout head = new LinearLayout(getActivity());
			head.setOrientation(LinearLayout.HORIZONTAL);

			// use background color depending on coupon-type
			if (coupon.getDetail().getType() == CouponData.CouponType.COUPON_NORMAL) {

				bgColor = Color.parseColor("#c61511");
				txColor = Color.parseColor("#c61511");
				this.setBackgroundColor(bgColor);

			} else if (coupon.getDetail().getType() == CouponData.CouponType.COUPON_BIRTH) {

				bgColor = Color.parseColor("#ee396e");
				txColor = Color.parseColor("#ee396e");
				this.setBackgroundColor(bgColor);

			} else if (coupon.getDetail().getType() == CouponData.CouponType.COUPON_PROMOTION) {

				bgColor = Color.parseColor("#daa727");
				txColor = Color.parseColor("#daa727");
				this.setBackgroundColor(bgColor);

			} else if (coupon.getDetail().getType() == CouponData.CouponType.COUPON_STAMP) {

				bgColor = Color.parseColor("#0077ce");
				txColor = Color.parseColor("#0077ce");
				this.setBackgroundColor(bgColor);

			} else if (coupon.getDetail().getType() == CouponData.CouponType.COUPON_INSTALL) {

				bgColor = Color.parseColor("#12a94e");
				txColor = Color.parseColor("#12a94e");
				this.setBackgroundColor(bgColor);

			} else if (coupon.getDetail().getType() == CouponData.CouponType.COUPON_INTRODUCE) {

				bgColor = Color.parseColor("#f18742");
				txColor = Color.parseColor("#f18742");
				this.setBackgroundColor(bgColor);

			}

			// A type icon is chosen the same way, keyed on the same six types.
			int icon = 0;

			// use icon depending on coupon-type
			if (coupon.getDetail().getType() == CouponData.CouponType.COUPON_NORMAL) {
				icon = R.drawable.coupon_detail_icon_normal;
			} else if (coupon.getDetail().getType() == CouponData.CouponType.COUPON_BIRTH) {
				icon = R.drawable.coupon_detail_icon_present;
			} else if (coupon.getDetail().getType() == CouponData.CouponType.COUPON_PROMOTION) {
				icon = R.drawable.coupon_detail_icon_scratch;
			} else if (coupon.getDetail().getType() == CouponData.CouponType.COUPON_STAMP) {
				icon = R.drawable.coupon_detail_icon_complete;
			} else if (coupon.getDetail().getType() == CouponData.CouponType.COUPON_INSTALL) {
				icon = R.drawable.coupon_detail_icon_install;
			} else if (coupon.getDetail().getType() == CouponData.CouponType.COUPON_INTRODUCE) {
				icon = R.drawable.coupon_icon_friends;
			}

			Bitmap typeIconBitmap = BitmapFactory.decodeResource(resources, icon);
			if (rootActivity.getScale() != 1.0f) {
				typeIconBitmap = BitmapUtil.resize(typeIconBitmap,
					typeIconBitmap.getWidth()  * rootActivity.getScale(),
					typeIconBitmap.getHeight() * rootActivity.getScale());
			}

			ImageView typeIcon = new ImageView(getActivity());
			typeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			typeIcon.setImageBitmap(typeIconBitmap);
			head.addView(typeIcon);

			// textsize holds the header size in sp. It is reused later for the status label sizes.
			int textsize = (int) (16 * rootActivity.getScale());

			TextView typeName = new TextView(getActivity());
			typeName.setTypeface(null, Typeface.BOLD);
			typeName.setTextColor(Color.WHITE);
			typeName.setTextSize(textsize);
			typeName.setText(coupon.getDetail().getTitle());
			typeName.setPadding((int) (20 * ratio), 0, (int) (0 * ratio), 0);
			head.addView(typeName);

			head.setPadding((int) (20 * ratio), (int) (35 * ratio), (int) (20 * ratio), 0);
			this.addView(head);

			// descriptionView is created in onCreateView, which always runs before the delayed
			// build reaches this method.
			descriptionView.setTextColor(txColor);
			descriptionView.setBackgroundResource(
				R.drawable.frame_border_no_shadow);
			descriptionView.setTextSize(14.0f * rootActivity.getScale());
			descriptionView.setText(coupon.getDetail().getDescription());

			LayoutParams lp = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
			// This 30-unit top margin is shared by the description and the remote image so that
			// they are spaced evenly.
			int createThreePatternTabInit = (int) (30 * ratio);
			lp.topMargin = createThreePatternTabInit;
			lp.leftMargin = (int) (16 * ratio);
			lp.rightMargin = (int) (16 * ratio);
			// Padding is in raw pixels, unlike the margins, which are scaled by ratio.
			descriptionView.setPadding(20, 20, 20, 20);
			descriptionView.setLayoutParams(lp);
			this.addView(descriptionView);
			// Link taps in the description go through LinkHandler, which calls back onLinkClick on
			// this fragment.
			descriptionView.setMovementMethod(linkHandler);

			// stamp image
			int stamp = coupon.getDetail().getImageId();
			// Only a positive image id starts a load. The key sent is "id=" followed by the id,
			// and the view stays GONE until onImageLoaded fills it asynchronously.
			if (stamp > 0) {
				stampView = new ImageView(getActivity());
				stampView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				stampView.setImageBitmap(null);
				stampView.setBackgroundColor(Color.WHITE);
				stampView.setBackgroundResource(
					R.drawable.frame_border_no_shadow);

				stampView.setVisibility(View.GONE);
				lp = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
				lp.topMargin = createThreePatternTabInit;
				lp.leftMargin = (int) (16 * ratio);
				lp.rightMargin = (int) (16 * ratio);
				stampView.setLayoutParams(lp);

				String id = String.valueOf(stamp);

				this.imageLoader.load(getActivity(), "id=" + id, id);
				this.addView(stampView);
			}

			detailBox = new LinearLayout(getActivity());
			detailBox.setOrientation(LinearLayout.VERTICAL);
			detailBox.setBackgroundResource(R.drawable.frame_border_no_shadow);

			// target
			LinearLayout rowStamp = new LinearLayout(getActivity());
			rowStamp.setOrientation(LinearLayout.HORIZONTAL);

			String requireSpatial =
				resources.getString(R.string.coupon_require_spatial);
			TextView labelSpatial = new TextView(getActivity());
			labelSpatial.setTextColor(Color.parseColor("#5d5d5d"));
			labelSpatial.setTextSize(10 * rootActivity.getScale());
			labelSpatial.setText(requireSpatial);
			labelSpatial.setPadding(0, 0, (int) (35 * ratio), 0);
			rowStamp.addView(labelSpatial);

			TextView detailSpatial = new TextView(getActivity());
			detailSpatial.setTextColor(Color.parseColor("#939393"));
			detailSpatial.setTextSize(11 * rootActivity.getScale());
			detailSpatial.setText(coupon.getDetail().getTarget());

			lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, 1.0f);
			lp.bottomMargin = (int) (10 * ratio);
			rowStamp.setLayoutParams(lp);
			rowStamp.addView(detailSpatial);

			// This replaces the weighted params set just above it. rowStamp ends up with a 15-unit
			// left margin and a 10-unit bottom margin inside the detail box.
			lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
			lp.leftMargin = (int) (15 * ratio);
			lp.bottomMargin = (int) (10 * ratio);
			rowStamp.setLayoutParams(lp);
			detailBox.addView(rowStamp);

			// Dashed-border
			Bitmap linebmp = BitmapFactory.decodeResource(resources,
				R.drawable.common_dot_line);
			// The dotted divider is stretched only in width. Its height stays at the drawable's
			// own height so the line keeps its thickness.
			if (rootActivity.getScale() != 1.0f) {
				linebmp = BitmapUtil.resize(linebmp,
					linebmp.getWidth()  * rootActivity.getScale(),
					linebmp.getHeight());
			}
			ImageView line = new ImageView(getActivity());
			line.setImageBitmap(linebmp);
			detailBox.addView(line);

			// usage condition
			LinearLayout rowUse = new LinearLayout(getActivity());
			rowUse.setOrientation(LinearLayout.HORIZONTAL);

			String requireUse =
				resources.getString(R.string.coupon_require_use);
			TextView labelUse = new TextView(getActivity());
			labelUse.setText(requireUse);
			labelUse.setTextSize(10 * rootActivity.getScale());
			labelUse.setTextColor(Color.parseColor("#5d5d5d"));
			labelUse.setPadding(0, 0, (int) (35 * ratio), 0);
			rowUse.addView(labelUse);

			TextView detailUse = new TextView(getActivity());
			detailUse.setTextColor(Color.parseColor("#939393"));
			detailUse.setTextSize(11 * rootActivity.getScale());
			detailUse.setText(coupon.getDetail().getCondition());
			rowUse.addView(detailUse);

			lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
			lp.topMargin = (int) (10 * ratio);
			lp.leftMargin = (int) (15 * ratio);
			lp.bottomMargin = (int) (10 * ratio);
			rowUse.setLayoutParams(lp);
			detailBox.addView(rowUse);

			// Dashed-border
			linebmp = BitmapFactory.decodeResource(resources,
				R.drawable.common_dot_line);
			if (rootActivity.getScale() != 1.0f) {
				linebmp = BitmapUtil.resize(linebmp,
					linebmp.getWidth()  * rootActivity.getScale(),
					linebmp.getHeight());
			}
			line = new ImageView(getActivity());
			line.setImageBitmap(linebmp);
			detailBox.addView(line);


			// period
			LinearLayout rowPeriod = new LinearLayout(getActivity());
			rowPeriod.setOrientation(LinearLayout.HORIZONTAL);

			String requirePeriod = resources.getString(R.string.coupon_require_term);
			TextView labelPeriod = new TextView(getActivity());
			labelPeriod.setTextSize(10 * rootActivity.getScale());
			labelPeriod.setText(requirePeriod);
			labelPeriod.setTextColor(Color.parseColor("#5d5d5d"));
			labelPeriod.setPadding(0, 0, (int) (35 * ratio), 0);
			rowPeriod.addView(labelPeriod);

			TextView detailPeriod = new TextView(getActivity());
			detailPeriod.setTextSize(11 * rootActivity.getScale());
			detailPeriod.setTextColor(Color.parseColor("#939393"));
			// A null endDate means the coupon has no limit. Otherwise the end is shown with a "～ "
			// prefix in the pattern yyyy<year>MM<month>dd<day>, where the suffixes come from
			// string resources.
			if (endDate == null) {
				// without period
				detailPeriod.setText(resources.getString(R.string.coupon_limit_without));
			} else {
				String dateYear = resources.getString(R.string.date_year);
				String dateMonth = resources.getString(R.string.date_month);
				String dateDay = resources.getString(R.string.date_day);

				detailPeriod.setText(
					"～ " + new SimpleDateFormat(
						"yyyy" + dateYear + "MM" + dateMonth + "dd" + dateDay).format(endDate));
			}
			rowPeriod.addView(detailPeriod);

			lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
			lp.topMargin = (int) (10 * ratio);
			lp.leftMargin = (int) (15 * ratio);
			rowPeriod.setLayoutParams(lp);
			detailBox.addView(rowPeriod);

			lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
			lp.topMargin = (int) (15 * ratio);
			lp.leftMargin = (int) (16 * ratio);
			lp.rightMargin = (int) (16 * ratio);
			lp.bottomMargin = (int) (20 * ratio);
			// Raw pixel padding, the same as the description's.
			detailBox.setPadding(20, 20, 20, 20);
			detailBox.setLayoutParams(lp);
			this.addView(detailBox);

			// status box
			LinearLayout statusBox = new LinearLayout(getActivity());
			statusBox.setOrientation(LinearLayout.HORIZONTAL);
			statusBox.setBackgroundColor(Color.BLACK);

			Calendar calender = Calendar.getInstance();

			calender.setTimeInMillis(System.currentTimeMillis());

			// The reference "now" is the coupon's server date, not the device clock.
			long currentTime = coupon.getServerDate().getTime();

			// Milliseconds since the start, as a float; a negative value means the coupon has not
			// started. For example, a start 5000 ms after the server date gives −5000 and the
			// "before" label. When couponUsed is set, it becomes the milliseconds left until the
			// end instead.
			float displayStartFlg = currentTime - startDate.getTime();
			if (couponUsed) {
				displayStartFlg = endDate.getTime() - currentTime;

			}

			// assign valid-period
			statusLabel = new TextView(getActivity());
			statusLabel.setGravity(Gravity.CENTER);
			statusLabel.setTextColor(Color.WHITE);

			String limit;
			int size;

			// Three label cases follow: the coupon has not started, it has started with no end
			// date, or it has started with an end date (which also gets a countdown cell).
			if (displayStartFlg < 0) {
				limit = resources.getString(R.string.coupon_limit_before);
				size = (int) (20 * rootActivity.getScale());

			} else {

				// without valid-period
				if (endDate == null) {

					limit = resources.getString(R.string.coupon_limit_without);
					size = (int) (17 * rootActivity.getScale());

					expired = true;

				} else {

					// with valid-period
					limit = resources.getString(R.string.coupon_limit_between);
					size = (int) (12 * rootActivity.getScale());

				}
			}

			statusLabel.setText(limit);
			statusLabel.setTextSize(size);

			lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, 3.0f);
			lp.gravity = Gravity.CENTER;
			statusLabel.setLayoutParams(lp);
			statusBox.addView(statusLabel);

			// with valid-period: count-down
			if (!(displayStartFlg < 0) && endDate != null) {
				long endTimeSec = endDate.getTime();

				long useTimeSec = coupon.getServerDate().getTime();
				long serverTime = FavoritePrefs.getInstance(rootActivity.getApplicationContext()).getSyncTime();
				long ServerTimeSec = serverTime;

				long timerflg = ServerTimeSec - useTimeSec;

				// timeOffset estimates the server's current time as the server date plus the
				// device time elapsed since the last sync. For example, a server date of
				// 1,000,000, a sync time of 900,000 and a device time of 960,000 give timerflg
				// −100,000 and timeOffset 1,060,000.
				timeOffset = new Date().getTime() - timerflg;

				// The milliseconds left between that estimated server time and the end date.
				long diffSec = endTimeSec - timeOffset;

				if (couponUsed) {
					diffSec = (long) displayStartFlg;
				}
				// long2int first holds the milliseconds in a day and is then reused as the
				// countdown text size. For example, diffSec 90,061,000 gives 1 day, 01 h, 01 min
				// and 01 s, shown as 1<day>01:01:01.
				int long2int = 86400000;
				int diffDay = (int) (diffSec / long2int);
				int diffHour = (int) (diffSec / (1000 * 60 * 60)) % 24;
				int diffMin = (int) (diffSec / (1000 * 60.0)) % 60;
				int diffSc = (int) (diffSec / 1000.0) % 60;
				String timeHour = String.format("%1$02d", diffHour);
				String timeMinSec = String.format("%1$02d", diffMin);
				String timeSc = String.format("%1$02d", diffSc);

				// Longer spans get a smaller font so that the day count and clock fit beside the
				// label. The size tiers are more than 100 days, 10 days or more, 1 day or more,
				// and under a day.
				if (diffDay > 100) {
					textsize = (int) (12 * rootActivity.getScale());
					statusLabel.setTextSize(textsize);
					long2int = (int) (21 * rootActivity.getScale());
				} else if (diffDay >= 10) {
					textsize = (int) (13 * rootActivity.getScale());
					statusLabel.setTextSize(textsize);
					long2int = (int) (27 * rootActivity.getScale());
				} else if (diffDay >= 1) {
					textsize = (int) (13 * rootActivity.getScale());
					statusLabel.setTextSize(textsize);
					long2int = (int) (29 * rootActivity.getScale());
				} else {
					textsize = (int) (14 * rootActivity.getScale());
					statusLabel.setTextSize(textsize);
					long2int = (int) (29 * rootActivity.getScale());
				}

				new LinearLayout(getActivity());
				countdownView = new TextView(getActivity());
				countdownView.setGravity(Gravity.CENTER);
				countdownView.setTextSize(long2int);
				countdownView.setTypeface(null, Typeface.BOLD);
				countdownView.setTextColor(Color.WHITE);

				String counterdown;

				// The day count and the day suffix are shown only when at least one whole day
				// remains.
				if (diffDay > 0) {
					String day = resources.getString(R.string.date_day);
					counterdown = diffDay + day +
						timeHour + ":" +
						timeMinSec + ":" +
						timeSc;
				} else {
					counterdown = timeHour + ":" +
						timeMinSec + ":" +
						timeSc;
				}

				// A negative remainder shows all zeros instead of negative fields.
				if (diffSec < 0.0) {
					countdownView.setText("00:00:00");
				} else {
					expired = true;
					countdownView.setText(counterdown);
				}

				// The label's weight of 3 and the countdown's weight of 2 share the status row.
				LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, 2.0f);
				lpc.gravity = Gravity.CENTER;
				countdownView.setLayoutParams(lpc);

				statusBox.addView(countdownView);
			}

			LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
			lps.gravity = Gravity.CENTER_HORIZONTAL;
			statusBox.setPadding(10, 10, 10, 10);
			statusBox.setLayoutParams(lps);
			this.addView(statusBox);
			// Returns the card itself, which buildDetailLayout adds between the upper and lower
			// frame strips.
			return this;
		}

		// call for CountDown timer
		public void startCountdown() {

			// A second call while a timer exists does nothing, so only one countdown runs at a
			// time.
			if (timer != null) {
				return;
			}

			if (countdownView == null) {
				return;
			}

			// Non-daemon timer thread. It runs until cancel() in stopCountdown or onDestroyView.
			timer = new Timer(false);
			startNanos = System.nanoTime();

			// count-down target time [msec]
			long endTimeSec = endDate.getTime();

			// Recomputes timeOffset the same way buildCouponView does, so the first tick starts
			// from a fresh server-time estimate.
			long useTimeSec = coupon.getServerDate().getTime();
			long serverTime = FavoritePrefs.getInstance(rootActivity.getApplicationContext()).getSyncTime();
			long ServerTimeSec = serverTime;
			long timerflg = ServerTimeSec - useTimeSec;
			timeOffset = new Date().getTime() - timerflg;

			// The first tick comes after 100 ms, then one about every 1000 ms. The run time of
			// each tick is added to the period because schedule() uses fixed delay.
			timer.schedule(new CountdownTask(endTimeSec), 100, 1000);
		}

		// Stop count-down [param] true: force stopping, false: stop after expiring
		public void stopCountdown(boolean boolForce) {
			// Returns at once when no timer is running, so a repeated call has no effect.
			if (timer == null) {
				return;
			}
			timer.cancel();
			timer = null;

			// This check uses the device clock against endDate, not timeOffset. With boolForce
			// false, the timer is cancelled either way, but the stamp appears only if the device
			// clock has also passed the end.
			int timeoutMillis = (int) Math.ceil(endDate.getTime() - new Date().getTime());
			// not yet expired
			if (timeoutMillis > 0 && !boolForce) {
				return;
			}
			// Reaching this point means the coupon is forced or past its end. expired is cleared
			// and the stamp animation starts.
			expired = false;
			// animate stamp...
			this.showStampMark();
		}

		/**
		 * Runs on the Timer's own thread. Each run only posts a CountdownTick, so all view changes
		 * happen on the handler's thread.
		 */
		class CountdownTask extends TimerTask {
			/**
			 * The end date in epoch milliseconds, captured when the task is scheduled.
			 */
			final long time;

			CountdownTask(long time) {
				this.time = time;
			}

			@Override
			public void run() {
				handler.post(new CountdownTick());
			}

			// executing count-down at each 1 second
			class CountdownTick implements Runnable {

				@Override
				public void run() {

					// Milliseconds left to the end date, never below 0. After this the estimate advances by
					// exactly 1000 per tick instead of rereading the clock. schedule() is
					// fixed-delay, so the shown time follows the tick count, not the clock.
					double diffSec = Math.max(0, time - timeOffset);

					timeOffset = timeOffset + 1000;

					// The same day, hour, minute and second split as in buildCouponView, applied
					// to the clamped remainder.
					int diffDay = (int) (diffSec / (1000 * 60 * 60 * 24));
					int diffHour = (int) (diffSec / (1000 * 60 * 60)) % 24;
					int diffMin = (int) (diffSec / (1000 * 60.0)) % 60;
					int diffSc = (int) (diffSec / 1000.0) % 60;
					String timeHour = String.format("%1$02d", diffHour);
					String timeMinSec = String.format("%1$02d", diffMin);
					String timeSc = String.format("%1$02d", diffSc);
					String timeHourMinSec;

					if (diffDay > 0) {
						// Date display
						String day = resources.getString(R.string.date_day);
						timeHourMinSec = diffDay + day +
							timeHour + ":" +
							timeMinSec + ":" +
							timeSc;
					} else {
						timeHourMinSec = timeHour + ":" +
							timeMinSec + ":" +
							timeSc;
					}
					countdownView.setText(timeHourMinSec);

					// Because diffSec is clamped at 0, this reaches 0 only once the estimate
					// passes the end. The tick that first shows 00:00:00 then calls
					// stopCountdown(false).
					int timeoutMagnitude = (int) Math.ceil(diffSec);

					if (timeoutMagnitude <= 0) {
						stopCountdown(false);
					}
				}

			}
		}

	}

	/**
	 * A scratch seal drawn from a mutable bitmap. Each touch stroke paints fully transparent
	 * pixels into that bitmap, so the answer image added underneath shows through.
	 */
	public class ScratchView extends View
		implements View.OnTouchListener {
		/**
		 * Decoded and immutable in the constructor, then replaced in onSizeChanged by a mutable
		 * copy that the canvas draws into.
		 */
		private Bitmap sealBitmap = null;

		/**
		 * Set in onSizeChanged and wraps sealBitmap. Strokes from onTouch are drawn here rather
		 * than on the view's own canvas.
		 */
		private Canvas canvas;
		/**
		 * A single stroke path. Each new press resets it, and every move redraws the whole path
		 * from its first point.
		 */
		private Path path = new Path();
		ArrayList points = new ArrayList();

		public ScratchView(Context context) {
			super(context);

			// This immutable bitmap is what onDraw shows until onSizeChanged swaps in the mutable
			// one.
			sealBitmap = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_scratch_seal);

			if (rootActivity.getScale() != 1.0f) {
				sealBitmap = BitmapUtil.resize(sealBitmap,
					sealBitmap.getWidth()  * rootActivity.getScale(),
					sealBitmap.getHeight() * rootActivity.getScale());
			}

			setOnTouchListener(this);
		}

		/**
		 * SRC mode with a colour of alpha 0 replaces each pixel under the 60 px round stroke with
		 * transparency, rather than blending over it.
		 */
		private void drawStroke(Canvas canvas, Path path) {
			Paint mPaint = new Paint();
			mPaint.setDither(true); //dither mode
			mPaint.setAntiAlias(true);
			mPaint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.SRC));
			mPaint.setColor(Color.argb(0, 0, 0, 0));
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeWidth(60);
			canvas.drawPath(path, mPaint);
		}

		// draw the seal bitmap
		@Override
		protected void onDraw(Canvas canvas) {
			try {
				// The bitmap is drawn at 0,0 without scaling. buildScratchView sizes the view to
				// the seal bitmap so that the two match.
				canvas.drawBitmap(sealBitmap, 0, 0, null);
				super.onDraw(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Recreate the mutable seal bitmap and its canvas
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Canvas needs a mutable bitmap, so the seal is decoded again with inMutable set
			// before being wrapped.
			try {
				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inMutable = true;

				sealBitmap = null;
				sealBitmap = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_scratch_seal, op);

				if (rootActivity.getScale() != 1.0f) {
					sealBitmap = BitmapUtil.resize(sealBitmap,
						sealBitmap.getWidth()  * rootActivity.getScale(),
						sealBitmap.getHeight() * rootActivity.getScale());
				}

				canvas = null;
				canvas = new Canvas(sealBitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.onSizeChanged(w, h, oldw, oldh);
		}

		/**
		 * Main draw during touch-move
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float eventX = event.getX();
			float eventY = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press on a pixel that is still opaque starts a stroke. A press on an already
				// cleared pixel instead dispatches scratch_clear with the coupon id.
				if (sealBitmap.getPixel((int) eventX, (int) eventY) != Color.TRANSPARENT) {
					// draw
					path.reset();
					path.moveTo(eventX, eventY);
					drawStroke(canvas, path);
					invalidate();

					// Returning true for ACTION_DOWN keeps the MOVE and UP events of this gesture
					// coming to this listener.
					return true;
				}
				Bundle args = new Bundle();
				args.putInt("COUPON_ID", coupon.getId());
				navigation.dispatch(screenName, "scratch_clear", args);
				return false;

			// Each move extends the path and repaints it. The shared invalidate after the switch
			// redraws the view.
			case MotionEvent.ACTION_MOVE:
				path.lineTo(eventX, eventY);
				drawStroke(canvas, path);
				break;

			case MotionEvent.ACTION_UP:
				path.lineTo(eventX, eventY);
				drawStroke(canvas, path);

				RectF bounds = new RectF();
				path.computeBounds(bounds, true);
				bounds.left -= 30;
				bounds.right += 30;
				bounds.top -= 30;
				bounds.bottom += 30;
				break;

			default:
				return false;
			}
			invalidate();
			return false;
		}
	}
	// インナークラス members }

	RootActivityImpl rootActivity;

	/**
	 * Inflated in onCreateView and emptied and cleared in onDestroy. All built views hang from its
	 * scroll frame.
	 */
	RelativeLayout root;
	/**
	 * Created in buildDetailLayout. handleUseResult calls it, so it is present only on the detail
	 * layout, not on the scratch seal.
	 */
	CouponCardView cardView;
	TextView descriptionView;
	LinkHandler linkHandler;
	Resources resources;
	/**
	 * Stays null when no coupon in couponManager matches couponId.
	 */
	CouponData.CouponItem coupon;
	private Date startDate;
	/**
	 * Chosen in onCreate. A null value means the coupon has no end date, which changes the period
	 * row, the status label and whether a countdown runs.
	 */
	private Date endDate;
	/**
	 * The estimated current server time in milliseconds. buildCouponView and startCountdown set
	 * it, and each countdown tick advances it by 1000.
	 */
	long timeOffset;
	/**
	 * Counts automatic re-dispatches of COUPON_USE after failed results. It is reset to 0 when the
	 * error dialog is shown.
	 */
	int retryCount = 0;
	/**
	 * Non-null while a countdown runs. handleUseResult uses it to choose between stopping the
	 * countdown and showing the stamp directly.
	 */
	Timer timer = null;
	/**
	 * Bound to the looper of the thread that constructs the fragment. Countdown ticks post to it.
	 */
	Handler handler = new Handler();
	long startNanos = 0;
	/**
	 * The coupon id from the fragment arguments. It is used for lookup and in COUPON_USE events.
	 */
	int couponId = 0;
	/**
	 * Reset to false on each onResume. When true, it changes the status-box timing math and skips
	 * the not-yet-valid dialog.
	 */
	boolean couponUsed = false;
	/**
	 * True from showCallConfirm until a button in callDialog is pressed. While true, onResume
	 * shows the dialog again.
	 */
	private boolean callPending = false;
	private AlertDialog callDialog = null;
	/**
	 * Cleared in onStart, so the CALL_PHONE permission is requested at most once per start.
	 */
	private boolean permissionRequested = false;

	private View.OnClickListener useClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			long nowTime = Calendar.getInstance().getTimeInMillis();
			long useTime = FavoritePrefs.getInstance(rootActivity.getApplicationContext()).getSyncTime();
			// The device time elapsed since the last server sync.
			long validTime = nowTime - useTime;
			long startTime = startDate.getTime();

			// Checks only the start. For example, a server date of 1,000,000 plus 60,000 elapsed
			// gives 1,060,000, which must exceed the start time for the coupon to be usable.
			boolean validPeriod = (coupon.getServerDate().getTime() + validTime) > startTime;

			AlertDialog.Builder dialog;

			// A coupon that has not started (and is not marked used) gets a single-button notice;
			// otherwise a yes/no confirmation is shown.
			if (!validPeriod && !couponUsed) {

				String title = resources.getString(R.string.dialog_confirm_title);
				String message = resources.getString(R.string.dialog_coupon_invalid);
				String buttonText = resources.getString(R.string.dialog_button_close);

				dialog = new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(
						buttonText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});

			} else {

				String title = resources.getString(R.string.dialog_confirm_title);
				String message = resources.getString(R.string.dialog_coupon_use);
				String buttonYes = resources.getString(R.string.dialog_button_yes);
				String buttonNo = resources.getString(R.string.dialog_button_no);

				dialog = new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(
						buttonYes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// The analytics event is sent before the use request is
								// dispatched.
								rootActivity.sendAnalyticsEvent(getActivity().getString(R.string.ga_coupon_detail),
									getActivity().getString(R.string.ga_coupon_use_act),
									getActivity().getString(R.string.ga_coupon_use));

								Bundle args = new Bundle();
								args.putInt("COUPON_ID", couponId);
								// Asks navigation to use the coupon. handleUseResult re-dispatches
								// this same event when told the attempt failed.
								navigation.dispatch(screenName, "COUPON_USE", args);
							}
						})
					.setNegativeButton(
						buttonNo,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});

			}
			// show() returns the dialog, so it is made non-cancelable right after it appears, and
			// only its buttons close it.
			dialog.show().setCancelable(false);
		}
	};

	/**
	 * Builds the card screen inside the scroll frame: a tiled upper strip, the coupon card, a
	 * tiled lower strip, then either one large use button or use and reserve buttons side by side.
	 * The countdown starts last because it needs the card's countdownView.
	 */
	private void buildDetailLayout() {

		float ratio = rootActivity.getDensity() * rootActivity.getScale();
		ViewGroup scrollRoot = (FrameLayout) ((ScrollView) root.findViewById(R.id.scrollView1))
			.findViewById(R.id.coupon_detail_frame);

		// wrapping frame layout
		LinearLayout frameLayout = new LinearLayout(getActivity());
		frameLayout.setOrientation(LinearLayout.VERTICAL);

		View contents = null;
		ImageView frameView = null;
		int iconResId = 0;

		// get upper frame image
		if (coupon.getDetail().getType() == CouponData.CouponType.COUPON_NORMAL) {
			iconResId = R.drawable.coupon_detail_upper_normal;
		} else if (coupon.getDetail().getType() == CouponData.CouponType.COUPON_BIRTH) {
			iconResId = R.drawable.coupon_detail_upper_present;
		} else if (coupon.getDetail().getType() == CouponData.CouponType.COUPON_PROMOTION) {
			iconResId = R.drawable.coupon_detail_upper_scratch;
		} else if (coupon.getDetail().getType() == CouponData.CouponType.COUPON_STAMP) {
			iconResId = R.drawable.coupon_detail_upper_complete;
		} else if (coupon.getDetail().getType() == CouponData.CouponType.COUPON_INSTALL) {
			iconResId = R.drawable.coupon_detail_upper_install;
		} else if (coupon.getDetail().getType() == CouponData.CouponType.COUPON_INTRODUCE) {
			iconResId = R.drawable.coupon_box_pat_upper_orange;
		}

		// frame 1:
		Bitmap bitmapFrame = BitmapFactory.decodeResource(resources, iconResId);
		if (rootActivity.getScale() != 1.0f) {
			bitmapFrame = BitmapUtil.resize(bitmapFrame,
				bitmapFrame.getWidth()  * rootActivity.getScale(),
				bitmapFrame.getHeight() * rootActivity.getScale());
		}

		// The frame width is the screen width minus 32 scaled units. For example, a 1080 px screen
		// with scale 1.5 gives 1032 px.
		int viewWidth = (int) (rootActivity.getScreenWidth() - 32 * rootActivity.getScale());
		BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmapFrame);
		bitmapDrawable.mutate();
		// Tiling on X repeats a narrow strip image across the whole frame width.
		bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
		frameView = new ImageView(getActivity());

		// NOTE: lower API, BitmapDrawable Api
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			frameView.setBackgroundDrawable(bitmapDrawable);
		} else {
			frameView.setBackground(bitmapDrawable);
		}

		FrameLayout.LayoutParams frameViewLayoutParam
			= new FrameLayout.LayoutParams(viewWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
		frameViewLayoutParam.topMargin = (int) (30 * ratio);
		frameViewLayoutParam.leftMargin
			= (int) (0 * bitmapFrame.getWidth() + 16 * rootActivity.getScale());
		frameView.setLayoutParams(frameViewLayoutParam);

		frameLayout.addView(frameView);

		// frame 2
		cardView = new CouponCardView(getActivity());
		contents = cardView.buildCouponView();
		frameLayout.addView(contents);

		LinearLayout frameLayout2 = new LinearLayout(getActivity());
		frameLayout2.setOrientation(LinearLayout.HORIZONTAL);

		int iconResId3 = R.drawable.coupon_detail_bottom;

		Bitmap bitmapFrame3 = BitmapFactory.decodeResource(resources, iconResId3);
		if (rootActivity.getScale() != 1.0f) {
			bitmapFrame3 = BitmapUtil.resize(bitmapFrame3,
				bitmapFrame3.getWidth()  * rootActivity.getScale(),
				bitmapFrame3.getHeight() * rootActivity.getScale());
		}

		BitmapDrawable bitmapDrawable3 = new BitmapDrawable(resources, bitmapFrame3);
		bitmapDrawable3.mutate();
		bitmapDrawable3.setTileModeX(Shader.TileMode.REPEAT);
		ImageView frameView3 = new ImageView(getActivity());

		// NOTE: for lower API, BitmapDrawable Api
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			frameView3.setBackgroundDrawable(bitmapDrawable3);
		} else {
			frameView3.setBackground(bitmapDrawable3);
		}
		FrameLayout.LayoutParams frameViewLayoutParam3 = new FrameLayout.LayoutParams(viewWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
		frameView3.setLayoutParams(frameViewLayoutParam3);

		frameLayout2.addView(frameView3);

		frameLayout.addView(frameLayout2);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(viewWidth,
			FrameLayout.LayoutParams.WRAP_CONTENT);
		// The whole frame is pushed down by 30 units plus 80% of the bottom strip's height. For
		// example, ratio 3 and a 50 px strip give 90 + 40 = 130 px.
		lp.topMargin = (int) (30 * ratio + bitmapFrame3.getHeight() * 0.80);
		lp.leftMargin = (int) (16 * rootActivity.getScale());
		frameLayout.setLayoutParams(lp);

		// Without reservation, a single large use button is centred under the card.
		if (!RootActivityImpl.shopInfo.isReserveEnabled()) {
			Bitmap useButton = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_btn_use_large);

			if (rootActivity.getScale() != 1.0f) {
				useButton = BitmapUtil.resize(useButton,
					useButton.getWidth()  * rootActivity.getScale(),
					useButton.getHeight() * rootActivity.getScale());
			}

			ImageButton useButtonView = new ImageButton(getActivity());
			useButtonView.setOnClickListener(useClickListener);
			// NOTE: for lower API, BitmapDrawable Api
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				useButtonView.setBackgroundDrawable(null);
			} else {
				useButtonView.setBackground(null);
			}

			useButtonView.setImageBitmap(useButton);
			useButtonView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonLp.gravity = Gravity.CENTER_HORIZONTAL;
			buttonLp.topMargin = (int) (20 * ratio);
			buttonLp.bottomMargin = (int) (100 * ratio);
			useButtonView.setLayoutParams(buttonLp);
			frameLayout.addView(useButtonView);
		} else {
			// With reservation, the use and reserve buttons are each 40% of the screen width, with
			// a height of 0.359 × width. For example, a 1080 px screen gives 432 × 155 px buttons.
			int widthUse = (int) (0.4 * rootActivity.getScreenWidth());

			LinearLayout box = new LinearLayout(getActivity());
			frameLayout2.setOrientation(LinearLayout.HORIZONTAL);
			frameLayout2.setPadding(0, 0, 0, 0);

			Bitmap useButton = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_btn_use);
			int heightUse = (int) (0.359 * widthUse);
			useButton = BitmapUtil.resize(useButton, widthUse, heightUse);

			ImageButton useButtonView = new ImageButton(getActivity());
			useButtonView.setOnClickListener(useClickListener);
			// NOTE: for lower API, BitmapDrawable Api
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				useButtonView.setBackgroundDrawable(null);
			} else {
				useButtonView.setBackground(null);
			}
			useButtonView.setImageBitmap(useButton);
			useButtonView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonLp.rightMargin = -(int) (10 * rootActivity.getScale());
			buttonLp.leftMargin = (int) (20 * ratio);
			useButtonView.setRight(-10);
			useButtonView.setLayoutParams(buttonLp);
			box.addView(useButtonView);

			Bitmap reservButton = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_btn_reserve);

			widthUse = (int) (0.4 * rootActivity.getScreenWidth());
			heightUse = (int) (0.359 * widthUse);
			reservButton = BitmapUtil.resize(reservButton, widthUse, heightUse);

			// reservation button event
			ImageButton reserButtonView = new ImageButton(getActivity());
			// Reservation picks its route in order. A non-empty reserve URL opens in-app with
			// ACCESS "1"; otherwise a non-empty phone number gets a call confirmation with the
			// number appended; otherwise a notice says no reservation is registered.
			reserButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// go to URL
					if ((RootActivityImpl.shopInfo.getReserveUrl() != null)
						&& !RootActivityImpl.shopInfo.getReserveUrl().equals("")) {
						Bundle args = new Bundle();
						args.putString("MOVE_URL", RootActivityImpl.shopInfo.getReserveUrl());
						args.putString("ACCESS", "1");

						navigation.dispatch(screenName, "move_web", args);
						return;
					}
					// reservation confirm phone-calling dialog
					else {

						if ((RootActivityImpl.shopInfo.getReservePhone() != null)
							&& !RootActivityImpl.shopInfo.getReservePhone().equals("")) {

							String title;
							String message;
							String buttonText;
							String buttonCloseText;

							title = resources.getString(R.string.dialog_confirm_title);
							message = resources.getString(R.string.dialog_call_confirm);
							buttonText = resources.getString(R.string.dialog_button_yes);
							buttonCloseText = resources.getString(R.string.dialog_button_no);

							callDialog = new AlertDialog.Builder(getActivity())
								.setTitle(title)
								.setMessage(message + RootActivityImpl.shopInfo.getReservePhone())
								.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Dispatching CALLING and clearing callPending keeps
										// onResume from showing the dialog again after the call
										// screen returns.
										navigation.dispatch(screenName, "CALLING", null);
										callPending = false;
									}
								})
								.setNegativeButton(buttonCloseText, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										callPending = false;
									}
								})
								.create();
							// Non-cancelable, so only the buttons can close it, and each button
							// clears callPending.
							callDialog.setCancelable(false);

							// Goes through showCallConfirm, which may request CALL_PHONE before
							// the dialog appears.
							showCallConfirm();

						} else {

							String title;
							String message;
							String buttonCloseText;
							title = resources.getString(R.string.dialog_confirm_title);
							message = resources.getString(R.string.dialog_reserve_unregister);
							buttonCloseText = resources.getString(R.string.dialog_button_close);

							callDialog = new AlertDialog.Builder(getActivity())
								.setTitle(title)
								.setMessage(message)
								.setPositiveButton(
									buttonCloseText,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											callPending = false;
										}
									})
								.create();
							callDialog.setCancelable(false);

							showCallConfirm();

						}
					}
				}
			});

			// NOTE: for lower API, BitmapDrawable API
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				reserButtonView.setBackgroundDrawable(null);
			} else {
				reserButtonView.setBackground(null);
			}
			reserButtonView.setImageBitmap(reservButton);
			reserButtonView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			buttonLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonLp.gravity = Gravity.LEFT;

			reserButtonView.setLayoutParams(buttonLp);
			box.addView(reserButtonView);

			buttonLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonLp.topMargin = (int) (20 * ratio);
			buttonLp.bottomMargin = (int) (100 * ratio);

			box.setLayoutParams(buttonLp);
			frameLayout.addView(box);
		}

		scrollRoot.addView(frameLayout);

		// Runs after the card is built, because startCountdown returns early while countdownView
		// is null.
		cardView.startCountdown();
	}

	/**
	 * Replaces the wood background with a solid colour and stacks the answer image under a
	 * ScratchView of the seal's exact size, both horizontally centred. The seal sits 15 units
	 * higher than the answer (105 versus 120).
	 */
	private void buildScratchView() {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			root.setBackgroundDrawable(null);
		} else {
			root.setBackground(null);
		}

		root.setBackgroundColor(Color.parseColor("#C61511"));
		float ratio = rootActivity.getDensity() * rootActivity.getScale();
		ViewGroup scrollRoot = (FrameLayout) ((ScrollView) root.findViewById(R.id.scrollView1))
			.findViewById(R.id.coupon_detail_frame);

		Bitmap anwerBitmap;

		// [Answers]
		try {
			anwerBitmap = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_scratch_hit);
			if (rootActivity.getScale() != 1.0f) {
				anwerBitmap = BitmapUtil.resize(anwerBitmap,
					anwerBitmap.getWidth()  * rootActivity.getScale(),
					anwerBitmap.getHeight() * rootActivity.getScale());
			}

			ImageView answerView = new ImageView(getActivity());
			answerView.setImageBitmap(anwerBitmap);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			lp.topMargin = (int) (120 * ratio);
			answerView.setLayoutParams(lp);

			scrollRoot.addView(answerView);

			// The seal is decoded here only to size the ScratchView, which decodes and scales its
			// own copy.
			Bitmap sealBitmap = BitmapFactory
				.decodeResource(resources, R.drawable.coupon_detail_scratch_seal);

			if (rootActivity.getScale() != 1.0f) {
				sealBitmap = BitmapUtil.resize(sealBitmap,
					sealBitmap.getWidth()  * rootActivity.getScale(),
					sealBitmap.getHeight() * rootActivity.getScale());
			}

			// Added after answerView, so in the FrameLayout it is drawn on top and covers the
			// answer.
			View sealView = new ScratchView(getActivity());
			lp = new FrameLayout.LayoutParams(
				sealBitmap.getWidth(),
				sealBitmap.getHeight());
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			lp.topMargin = (int) (105 * ratio);
			sealView.setLayoutParams(lp);

			scrollRoot.addView(sealView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showCallConfirm() {

		// Set before any permission request, so onResume can show the dialog once the system
		// prompt closes.
		callPending = true;
		// Before API 23, permissions are granted at install, so the dialog is shown directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			callDialog.show();
			return;
		}

		String[] CALL_PHONE_PERMISSION = {Manifest.permission.CALL_PHONE};
		int hasCallPhone = ContextCompat.checkSelfPermission(getActivity(),
			Manifest.permission.CALL_PHONE);

		if (hasCallPhone != PackageManager.PERMISSION_GRANTED) {
			// Asks at most once per start. Once asked, with no rationale to show, the dialog shows
			// at once: without the permission the dialer places the call.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
				Manifest.permission.CALL_PHONE) && permissionRequested) {
				callDialog.show();
				return;
			}

			// The permission prompt pauses the activity; onResume sees callPending and shows the
			// dialog, whatever the answer.
			permissionRequested = true;
			// Request code 1001. Whatever the answer, the dialog appears through onResume because
			// callPending is already true.
			ActivityCompat.requestPermissions(getActivity(),
				CALL_PHONE_PERMISSION,
				1001);
			return;
		}

		// The permission is already granted, so the dialog appears at once.
		callDialog.show();
	}

	public void handleUseResult(boolean succeeded) {
		if (succeeded) {
			// On success, a running countdown is force-stopped, which cancels it and shows the
			// stamp. Without a timer, the stamp is shown directly.
			if (this.timer != null) {
				cardView.stopCountdown(true);
			} else {
				cardView.showStampMark();
			}
		} else {
			// retry up to five times
			if (retryCount < 5) {
				retryCount++;
				Bundle args = new Bundle();
				args.putInt("COUPON_ID", couponId);
				navigation.dispatch(screenName, "COUPON_USE", args);
			} else {
				// presentation-message
				String title = resources.getString(R.string.dialog_error_title);
				String message = resources.getString(R.string.dialog_coupon_use_error);
				// reset
				retryCount = 0;
				showErrorDialog(title, message);
			}
		}
	}

	// move to the scratch screen
	public void openScratch() {

		// Sends the coupon's own id, not the argument couponId, with move_scratch.
		Bundle args = new Bundle();
		args.putInt("COUPON_ID", coupon.getId());
		navigation.dispatch(screenName, "move_scratch", args);
	}

	public void showErrorDialog(String title, String message) {

		String buttonText = resources.getString(R.string.dialog_button_close);
		// A single close button, made non-cancelable after it is shown.
		new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(
				buttonText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
					}
				})
			.show().setCancelable(false);
	}

	// link action
	@Override
	public void onLinkClick(TextView view, Uri uri) {
		String url = uri.toString();
		if (!url.contains("www.youtube")) {
			Bundle args = new Bundle();
			args.putString("MOVE_URL", uri.toString());
			args.putString("ACCESS", "1");
			navigation.dispatch(screenName, "move_web", args);
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// screenName tags every navigation.dispatch from this fragment as its source.
		screenName = "CouponDetailFragment";
		rootActivity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
		// Loading stays on until the posted build in run() finishes or finds the activity gone.
		rootActivity.setLoading(true);
		Bundle args = getArguments();

		couponId = args.getInt("COUPON_ID");
		// An unread coupon triggers update_unread_coupon with the same arguments.
		if (RootActivityImpl.unreadCoupons.isUnread(couponId)) {
			navigation.dispatch(screenName, "update_unread_coupon", args);
		}
		// An id of −1 skips the search and leaves coupon null. Otherwise the first coupon with a
		// matching id is used.
		if (couponId != -1) {
			ArrayList<CouponData.CouponItem> coupons = RootActivityImpl.couponManager.getCoupons();
			for (CouponData.CouponItem getCoupon : coupons) {
				if (getCoupon.getId() != couponId)
					continue;

				coupon = getCoupon;
				break;
			}
		}

		if (null != coupon) {
			// Normal, promotion and any other types take their dates from the coupon detail.
			// Birth, stamp, install and introduce coupons use the item's own dates, and a start
			// equal to the end there means no end date.
			if (coupon.getDetail().getType() != CouponData.CouponType.COUPON_BIRTH
				&& coupon.getDetail().getType() != CouponData.CouponType.COUPON_STAMP
				&& coupon.getDetail().getType() != CouponData.CouponType.COUPON_INSTALL
				&& coupon.getDetail().getType() != CouponData.CouponType.COUPON_INTRODUCE) {
				startDate = coupon.getDetail().getStartDate();
				endDate = coupon.getDetail().getEndDate();
			} else {
				startDate = coupon.getStartDate();
				endDate = coupon.getEndDate();
				if (startDate.compareTo(endDate) == 0) {
					endDate = null;
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The layout is built by run() on the main looper after the delay. root is returned empty
		// until then.
		root = (RelativeLayout)
			getActivity().getLayoutInflater().inflate(R.layout.fragment_coupon_detail, null);
		// The wood background stays unless buildScratchView replaces it.
		root.setBackgroundResource(R.drawable.base_wood_bg);

		// Created here so that buildCouponView can style it and add it later. Only web URLs become
		// links.
		descriptionView = new TextView(getActivity());
		descriptionView.setAutoLinkMask(Linkify.WEB_URLS);
		descriptionView.setLinksClickable(true);

		// The instance from LinkHandler.getInstance is pointed at this fragment. buildCouponView
		// installs it as the description's movement method.
		linkHandler = LinkHandler.getInstance();
		linkHandler.setListener(this);

		// Starts run() on a new thread, which builds the layout later on the main looper.
		new Thread(this).start();

		return root;
	}

	@Override
	public void onDestroyView() {
		// The countdown belongs to this view's card: the next view starts its own.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Cancels any countdown still running, in case onDestroyView did not already.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// Detaches all built views and drops the root.
		if (root != null) {
			root.removeAllViews();
			root = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// rootActivity is set in onCreate, so this guards a resume without it.
		if (rootActivity == null) {
			return;
		}
		// Refreshes the activity screen, then resets couponUsed.
		rootActivity.refreshScreen();
		couponUsed = false;

		// Sets the navigation bar's left and right button and icon modes for this screen.
		if (rootActivity.navigationBar != null) {
			rootActivity.navigationBar.setLeftButtonMode(1);
			rootActivity.navigationBar.setLeftIconMode(1);
			rootActivity.navigationBar.setRightButtonMode(2);
			rootActivity.navigationBar.setRightIconMode(2);
		}

		// Selects footer tab 1 and shows the footer.
		if (rootActivity.footerFragment != null) {
			rootActivity.footerFragment.selectTab(1);
			rootActivity.setFooterVisible(true);
		}

		// Shows the call dialog again after a permission prompt or other pause, until one of its
		// buttons clears callPending.
		if (callPending) {
			callDialog.show();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Allows one new CALL_PHONE request for each start of the fragment.
		permissionRequested = false;
	}

	@Override
	public void run() {
		// build the layout on the main thread after a short delay
		try {
			// Waits on the background thread, then posts the build to the main looper, because
			// views must be built there.
			Thread.sleep(400);

			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// The screen may have been closed while this waited.
					if (getActivity() == null) {
						rootActivity.setLoading(false);
						return;
					}
					// A promotion coupon that has not been scratched gets the seal screen; every
					// other coupon gets the detail card.
					if (coupon.getDetail().getType() == CouponData.CouponType.COUPON_PROMOTION
						&& !coupon.isScratched()) {
						buildScratchView();
					} else {
						buildDetailLayout();
					}
					// Turns loading off and reports the coupon detail screen name to analytics
					// once the layout is built.
					rootActivity.setLoading(false);
					rootActivity.sendScreenName(getActivity().getString(R.string.ga_coupon_detail));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
