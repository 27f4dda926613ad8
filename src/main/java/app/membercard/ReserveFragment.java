/*
 * Shows a form for adding or editing one reservation on a single date. onCreate reads RESERVE_DATE
 * and RESERVE_ID from the arguments and, when the id is not -1, looks the item up in
 * RootActivityImpl.reserveData. onCreateView then inflates the layout and calls buildViews, which
 * places a title field, start and end time rows and an add button at fixed scaled offsets in a
 * FrameLayout. For existing items it also adds a remove button. The fields startTime and endTime
 * are filled first by updateStartTimeText and updateEndTimeText, then by the time picker
 * callbacks, and are read by the add button when it builds the Bundle it dispatches as
 * "reserve_add".
 */
package app.membercard;

import android.app.TimePickerDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import base.BaseFragment;
import data.ReserveData;
import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;
import util.BitmapUtil;

public class ReserveFragment extends BaseFragment {
    RelativeLayout rootView;
    RootActivityImpl activity;
    Resources resources;
    /**
     * Id of the reservation being edited; -1 means a new entry, and any other value also makes
     * onCreate search the reserve list.
     */
    int reserveId;
    /**
     * Date from the arguments, concatenated with " HH:mm:ss" and parsed as "yyyy/MM/dd HH:mm:ss",
     * so it must be in yyyy/MM/dd form for the parses to match.
     */
    String date;
    EditText titleEdit;
    TextView startText;
    TextView endText;
    /**
     * Guards the add button against repeated taps; it stays true after a successful dispatch and
     * is reset only by failed validation or onCreate.
     */
    boolean saving = false;
    /**
     * Stays null for a new entry or when no item in the list has reserveId.
     */
    ReserveData.ReserveItem reserveItem = null;
    Date startTime = null;
    Date endTime = null;


    /**
     * Builds every child of the reserve_frame FrameLayout with absolute top margins; it needs
     * rootView, activity, resources, date and reserveItem to be set first.
     */
    private void buildViews() {
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        FrameLayout base = (FrameLayout) scrollView.findViewById(R.id.reserve_frame);
        float rate = activity.getScale();

        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.reserve_add_event_pic);
        // Skipping the resize at scale 1 keeps the decoded bitmap as is; the image view then takes
        // the bitmap's own pixel size.
        if (rate != 1) {
            bitmap = BitmapUtil.resize(bitmap, bitmap.getWidth() * rate, bitmap.getHeight() * rate);
        }
        rate = activity.getScale();
        float fixRate = activity.getDensity();
        // sizeRate equals the later rate and is used only for the bottom margins under the last
        // button.
        float sizeRate = rate * fixRate;

        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(bitmap);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        param.gravity = Gravity.TOP;
        imageView.setLayoutParams(param);
        base.addView(imageView);

        bitmap = BitmapFactory.decodeResource(resources, R.drawable.reserve_event_add);
        if (rate != 1) {
            bitmap = BitmapUtil.resize(bitmap, bitmap.getWidth() * rate, bitmap.getHeight() * rate);
        }
        // From here on, rate is getScale times getDensity and is used for all margins and heights,
        // while bitmaps are scaled by getScale alone. For example, getScale 1.5 and getDensity 0.8
        // give rate 1.2, so the title sits at (int)(456 * 1.2) = 547.
        rate = activity.getDensity() * activity.getScale();

        ImageView imageView3 = new ImageView(getActivity());
        imageView3.setImageBitmap(bitmap);

        FrameLayout.LayoutParams param3 = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        param3.gravity = Gravity.TOP;
        param3.topMargin = (int)(400*rate);
        imageView3.setLayoutParams(param3);
        base.addView(imageView3);

        titleEdit = new EditText(getActivity());

        // Clearing the background removes the default EditText frame; API 16 and later use
        // setBackground, older versions the deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            titleEdit.setBackground(null);
        }
        else {
            titleEdit.setBackgroundDrawable(null);
        }
        titleEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        titleEdit.setTextColor(Color.BLACK);
        titleEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        String hintString = resources.getString(R.string.reserve_edit_title);
        titleEdit.setHint(hintString);
        // A title of "" or a single space is treated as empty, so the hint shows instead; the
        // single-space title also decides the button layout near the end of this method.
        if (reserveItem != null && !reserveItem.getTitle().equals("") && !reserveItem.getTitle().equals(" ")) {
            titleEdit.setText(reserveItem.getTitle());
        }
        // One shared row height for the title, both time texts and both transparent buttons.
        int height = (int)(86*rate);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        lp.gravity = Gravity.TOP;
        lp.topMargin = (int) (456.0*rate);
        lp.leftMargin = (int) (0.0*rate);
        titleEdit.setLayoutParams(lp);
        base.addView(titleEdit);

        //開始日時
        startText = new TextView(getActivity());
        // The text size is in scaled pixels, multiplied by getScale only, without the density.
        startText.setTextSize(16*activity.getScale());
        startText.setTextColor(Color.BLACK);
        startText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        lp2.gravity = Gravity.TOP;
        lp2.topMargin = (int) (630.0*rate);
        lp2.rightMargin = (int) (20.0*rate);
        startText.setLayoutParams(lp2);
        base.addView(startText);
        // Must run after startText exists, since it writes into it and sets startTime.
        updateStartTimeText();

        //Button -- 開始フォーム
        Button beginButton = new Button(getActivity());
        // Transparent full-width button at 620 over the start text at 630, so tapping the row
        // opens the picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            beginButton.setBackground(null);
        }
        else {
            beginButton.setBackgroundDrawable(null);
        }
        beginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current start time, or at 0:00 when startTime is null;
                // getHours and getMinutes read the Date in the default time zone.
                int h = 0, m = 0;
                if (startTime != null) {
                    h = startTime.getHours();
                    m = startTime.getMinutes();
                }
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity()
                        , new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int min) {
                        // When the picker's hour field text can be read and is non-empty it
                        // overrides the hour argument; parseInt throws if that text is not a
                        // number.
                        String h = getHourText(view);
                        int hh = hour;
                        if (!TextUtils.isEmpty(h)) {
                            hh = Integer.parseInt(h);
                        }
                        String mm = getMinuteText(view);
                        int sm = min;
                        if (!TextUtils.isEmpty(mm)) {
                            sm = Integer.parseInt(mm);
                        }
                        // Zero-padding to two digits makes the string match the HH:mm pattern,
                        // e.g. hour 9 and minute 5 give date + " 09:05:00".
                        String strH = String.format("%1$02d", hh);
                        String strM = String.format("%1$02d", sm);
                        String dateStr = date +" " + strH + ":" + strM + ":00";
                        // Only the time changes; the day always comes from the fragment's date
                        // argument.
                        startTime = BitmapUtil.parseDate(dateStr, "yyyy/MM/dd HH:mm:ss");
                        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                        String strStartTime = sdf.format(startTime);
                        startText.setText(strStartTime);

                    }
                }, h, m, true);
                timePickerDialog.show();
            }
        });
        // Same layout as the start button, but the offsets differ: the button sits at 620 and the
        // text at 630, a 10*rate gap.
        FrameLayout.LayoutParams lp7 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        lp7.gravity = Gravity.TOP;
        lp7.topMargin = (int) (620.0*rate);
        beginButton.setLayoutParams(lp7);
        base.addView(beginButton);

        //終了フォーム
        endText = new TextView(getActivity());
        endText.setTextSize(16* activity.getScale());
        endText.setTextColor(Color.BLACK);
        endText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        lp3.gravity = Gravity.TOP;
        lp3.topMargin = (int) (715.0*rate);
        lp3.rightMargin = (int) (20.0*rate);
        endText.setLayoutParams(lp3);
        base.addView(endText);
        updateEndTimeText();

        //Button --　終了フォーム
        Button endButton = new Button(getActivity());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            endButton.setBackground(null);
        }
        else {
            endButton.setBackgroundDrawable(null);
        }
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults to 0:00 because endTime stays null for new entries and for items
                // without an end date.
                int h = 0, m = 0;
                if (endTime != null) {
                    h = endTime.getHours();
                    m = endTime.getMinutes();
                }
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity()
                        , new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int min) {
                        String h = getHourText(view);
                        int hh = hour;
                        if (!TextUtils.isEmpty(h)) {
                            hh = Integer.parseInt(h);
                        }
                        String mm = getMinuteText(view);
                        int sm = min;
                        if (!TextUtils.isEmpty(mm)) {
                            sm = Integer.parseInt(mm);
                        }
                        String strH = String.format("%1$02d", hh);
                        String strM = String.format("%1$02d", sm);
                        String dateStr = date +" " + strH + ":" + strM + ":00";
                        // Same rebuild as the start picker, so the end time is also always on the
                        // fragment's date.
                        endTime = BitmapUtil.parseDate(dateStr, "yyyy/MM/dd HH:mm:ss");
                        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                        String strEndTime = sdf.format(endTime);
                        endText.setText(strEndTime);
                    }
                }, h, m, true);
                timePickerDialog.show();
            }
        });
        FrameLayout.LayoutParams lp8 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        lp8.gravity = Gravity.TOP;
        lp8.topMargin = (int) (700.0*rate);
        endButton.setLayoutParams(lp8);
        base.addView(endButton);

        // Bitmaps are scaled by getScale only, while the margins below use rate, which also
        // includes density.
        bitmap = BitmapFactory.decodeResource(resources, R.drawable.reserve_event_add_cell);
        if (activity.getScale() != 1) {
            bitmap = BitmapUtil.resize(bitmap, bitmap.getWidth() * activity.getScale(), bitmap.getHeight() * activity.getScale());
        }


        ImageButton button = new ImageButton(getActivity());
        button.setImageBitmap(bitmap);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(null);
        }
        else {
            button.setBackgroundDrawable(null);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 連打防止
                if (saving) {
                    return;
                }
                // The flag is set before validation, and each early return below resets it so the
                // user can correct the form and tap again.
                saving = true;
                Bundle args = new Bundle();
                args.putInt("RESERVE_ID", reserveId);
                // The cast relies on getText returning a SpannableStringBuilder.
                SpannableStringBuilder sb = (SpannableStringBuilder) titleEdit.getText();
                String content = sb.toString();
                if (content.isEmpty() || content.length() == 0) {
                    saving = false;
                    return;
                }
                args.putString("RESERVE_CONTENT", content);
                // A start time is required; the end time is optional and RESERVE_END is added only
                // when endTime is set.
                if (startTime == null) {
                    saving = false;
                    return;
                }
                else {
                    args.putString("RESERVE_DATE", date);
                    // Only the time of day is sent as HH:mm; the day travels separately in
                    // RESERVE_DATE.
                    SimpleDateFormat sdfStart = new SimpleDateFormat("HH:mm");
                    String alarmStartTime = sdfStart.format(startTime);
                    args.putString("RESERVE_START", alarmStartTime);
                    if (endTime != null) {
                        SimpleDateFormat sdfEnd = new SimpleDateFormat("HH:mm");
                        String alarmEndTime = sdfEnd.format(endTime);
                        args.putString("RESERVE_END", alarmEndTime);
                    }
                }
                navigation.dispatch(screenName, "reserve_add", args);
            }
        });
        FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        lp4.gravity = Gravity.TOP;
        lp4.topMargin   = (int) (842.0 * rate);
        lp4.rightMargin  = (int)(20.0*rate);
        button.setLayoutParams(lp4);
        base.addView(button);

        // New entries, and items whose title is a single space, get no remove button; the add
        // button's params are replaced without the right margin and with a bottom margin of
        // 50*sizeRate as space below it.
        if (reserveId == -1 || (reserveItem != null && reserveItem.getTitle().equals(" "))) {
            FrameLayout.LayoutParams lp6 = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            lp6.gravity = Gravity.TOP;
            lp6.topMargin = (int) (842.0 * rate);
            lp6.bottomMargin = (int) (50 * sizeRate);
            button.setLayoutParams(lp6);
        }
        else {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.reserve_event_remove);
            if (activity.getScale() != 1) {
                bitmap = BitmapUtil.resize(bitmap, bitmap.getWidth() * activity.getScale(), bitmap.getHeight() * activity.getScale());
            }

            ImageButton removeButton = new ImageButton(getActivity());
            removeButton.setImageBitmap(bitmap);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                removeButton.setBackground(null);
            }
            else {
                removeButton.setBackgroundDrawable(null);
            }
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal sends the same "reserve_add" action; it differs from a save only in
                    // the empty RESERVE_CONTENT and RESERVE_START and the missing RESERVE_END.
                    Bundle args = new Bundle();
                    args.putInt("RESERVE_ID", reserveId);
                    String content = "";
                    args.putString("RESERVE_CONTENT", content);
                    args.putString("RESERVE_DATE", date);
                    args.putString("RESERVE_START", "");
                    navigation.dispatch(screenName, "reserve_add", args);
                }
            });
            int margin_bottom = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    2,
                    getActivity().getResources().getDisplayMetrics());

            // The overlap used is 2 times getScale, truncated, e.g. 3 at scale 1.5.
            margin_bottom = (int)(2 * activity.getScale());

            // Bottom margin under the remove button, the last view in the frame.
            int margin_bottom2 = (int)(50*sizeRate);



            FrameLayout.LayoutParams lp5 = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            lp5.gravity = Gravity.TOP;
            // The remove button sits directly below the add button, pulled up by margin_bottom so
            // the two overlap slightly. For example, with rate 1.2, a bitmap height of 90 and
            // getScale 1.5, the top margin is (int)(1010.4 + 90 - 3) = 1097.
            lp5.topMargin = (int) (842.0 * rate + bitmap.getHeight() - margin_bottom);
            lp5.bottomMargin = margin_bottom2;
            removeButton.setLayoutParams(lp5);
            base.addView(removeButton);
        }

    }

    /**
     * 時刻ピッカーでの時情報を取得.
     * @param view 時刻ピッカー
     * @return 時情報
     */
    private String getHourText(TimePicker view) {
        // Returns "" when the reflective lookup fails or the hour view is not an EditText, so the
        // caller falls back to the callback's hour.
        String hour = "";
        try{
            // getHourView is a declared method of TimePicker reached by reflection; setAccessible
            // is needed to call it.
            Method method = TimePicker.class.getDeclaredMethod("getHourView");
            method.setAccessible(true);
            View ev = (View) method.invoke(view);
            if (ev instanceof EditText) {
                hour = ((EditText)ev).getText().toString();
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return hour;
    }

    /**
     * 時刻ピッカーでの分情報を取得.
     * @param view 時刻ピッカー
     * @return 分情報
     */
    private String getMinuteText(TimePicker view) {
        // Same reflective approach as getHourText, using getMinuteView; "" makes the caller use
        // the callback's minute.
        String minute = "";
        try{
            Method method = TimePicker.class.getDeclaredMethod("getMinuteView");
            method.setAccessible(true);
            View ev = (View) method.invoke(view);
            if (ev instanceof EditText) {
                minute = ((EditText)ev).getText().toString();
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return minute;
    }

    /**
     * 日時セット 終了時間
     */
    private void updateEndTimeText() {
        // Formatting to HH:mm and parsing back with ":00" drops seconds, so endTime holds whole
        // minutes; otherwise the text is cleared and endTime keeps its current value.
        if (reserveId != -1 && reserveItem != null && reserveItem.getEndDate() != null) {
            DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            String dateString = sdf.format(reserveItem.getEndDate());
            endText.setText(dateString);
            endTime = BitmapUtil.parseDate(dateString + ":00", "yyyy/MM/dd HH:mm:ss");
        }
        else {
            endText.setText("");
        }
    }
    /**
     * 日時セット 開始時間
     */
    private void updateStartTimeText() {
        // Unlike the end time, this branch does not check getStartDate for null before formatting.
        if (reserveId != -1 && reserveItem != null) {
            DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            String dateString = sdf.format(reserveItem.getStartDate());
            startText.setText(dateString);
            startTime = BitmapUtil.parseDate(dateString + ":00", "yyyy/MM/dd HH:mm:ss");
        }
        else {
            // A new entry, or an id with no matching item, starts at midnight of date, e.g. date +
            // " 00:00" is shown; so startTime is set before the add button can run.
            startTime = BitmapUtil.parseDate(date + " 00:00:00", "yyyy/MM/dd HH:mm:ss");
            DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            String dateString = sdf.format(startTime);
            startText.setText(dateString);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = "ReserveFragment";
        saving = false;

        // getArguments must be non-null; a missing RESERVE_ID reads as 0, not -1.
        Bundle args = getArguments();
        date = args.getString("RESERVE_DATE");
        reserveId = args.getInt("RESERVE_ID");
        if (reserveId != -1) {
            ArrayList<ReserveData.ReserveItem> list = RootActivityImpl.reserveData.getReserveList();
            // The first item with a matching id wins; if none matches, reserveItem stays null
            // while reserveId is not -1, so the form shows as new but still gets a remove button.
            for (ReserveData.ReserveItem r : list) {
                if (r.getId() != reserveId) {
                    continue;
                }
                reserveItem = r;
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initialize
        LayoutInflater inflater_layout = getActivity().getLayoutInflater();
        // Inflating with a null parent means layout params on the layout's root are not applied.
        rootView = (RelativeLayout) inflater_layout.inflate(R.layout.fragment_reserve, null);
        rootView.setBackgroundResource(R.drawable.base_wood_bg);
        // activity and resources must be assigned before buildViews, which reads both.
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();

        buildViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Removing the children and dropping rootView lets the views be collected; onResume relies
        // on activity rather than rootView.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // activity is null until onCreateView has run, so navigation bar setup and screen
        // reporting are skipped before then.
        if (activity != null) {
            activity.refreshScreen();

            if (activity.navigationBar != null) {
                // Left button and icon use mode 2, and the right ones are hidden while this screen
                // is shown.
                activity.navigationBar.setLeftButtonMode(2);
                activity.navigationBar.setLeftIconMode(2);
                activity.navigationBar.setRightButtonMode(View.INVISIBLE);
                activity.navigationBar.setRightIconMode(View.INVISIBLE);
            }
            if (activity.footerFragment != null) {
                activity.footerFragment.updateBadge();
                // The footer badge is refreshed, and then the footer is hidden for this screen.
                activity.setFooterVisible(false);
            }

            activity.sendScreenName(this.getActivity().getString(R.string.ga_reserve));
        }
    }
}
