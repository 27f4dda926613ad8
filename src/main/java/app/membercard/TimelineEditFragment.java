/*
 * Builds an editing screen for one timeline post: a title, four tappable photo slots in a
 * two-by-two grid, a comment header, the post date, a comment field and, for an existing post, a
 * delete button, all placed by hand in a FrameLayout with margins multiplied by a
 * density-and-scale factor. onCreate reads the date and post id from the arguments and looks up
 * the matching entry, then onCreateView builds the views and fills them from that entry, asking an
 * ImageLoader for stored photos that come back through onImageLoaded matched by id. Tapping a slot
 * records it in pendingSlot, runs the media permission flow and opens a picker, and the chosen
 * bitmap lands in that slot marked as awaiting a server id. The public methods let a caller take
 * pending URIs in slot order, return ids through setImageId, guard against double runs with
 * acquireBusy, and build request strings with buildSaveQuery or buildInstallQuery.
 */
package app.membercard;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.util.ArrayList;

import base.BaseFragment;
import util.BitmapUtil;
import model.PickedImage;
import model.TimelineData.TimelineEntry;
import dialog.ImagePickerDialog;
import image.ImageLoader;
import prefs.FavoritePrefs;
import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

/**
 * Implements ImageLoader.ImageLoadListener so loaded post photos arrive in onImageLoaded; the
 * fragment registers itself on the loader in onCreate.
 */
public class TimelineEditFragment extends BaseFragment implements ImageLoader.ImageLoadListener {

    RelativeLayout rootLayout;
    Resources resources;
    RootActivityImpl activity;

    /**
     * Post being edited; stays null when timelineId is -1 or when no entry in the shared timeline
     * data has that id with content other than the install text, and then loadEntry does nothing.
     */
    TimelineEntry entry = null;

    /**
     * -1 means a new post: no id is put into the queries and no delete button is built.
     */
    int timelineId;
    /**
     * Slash-separated date; both query builders split it on "/" and read parts 0 to 2 as year,
     * month and date, so fewer than three parts throws ArrayIndexOutOfBoundsException.
     */
    String date;

    EditText contentEdit;
    /**
     * Display density times the activity scale, set in buildLayout and used for every margin, so
     * layout numbers such as 80 or 326 grow with both factors.
     */
    float scale;
    /**
     * Content URIs of photos picked per slot, kept so getPendingUri can hand back the file of a
     * slot still awaiting an id.
     */
    Uri photoUri1;
    Uri photoUri2;
    Uri photoUri3;
    Uri photoUri4;


    /**
     * Checked by every slot tap; set through acquireBusy and cleared in onCreate, on a blank
     * comment in buildSaveQuery and on a delete tap.
     */
    boolean busy = false; // 二重起動制御用

    /**
     * setSlotImage reads this to choose the target view and resets it to 0 afterwards; any value
     * outside 1 to 4 places the bitmap in no slot.
     */
    int pendingSlot = 0; // 現在選択中の画像スロット (1-4)
    ImageView photoView1;
    ImageView photoView2;
    ImageView photoView3;
    ImageView photoView4;
    /**
     * Server image id per slot: -1 none, 0 picked on the device but without an id yet, positive a
     * stored image; only positive ids are sent by buildSaveQuery and onImageLoaded matches tags
     * against these values.
     */
    int imageId1 = -1;
    int imageId2 = -1;
    int imageId3 = -1;
    int imageId4 = -1;

    /**
     * Set by setSlotImage and cleared by setImageId; the four flags fix the order in which pending
     * photos are reported and filled, lowest slot first.
     */
    boolean awaitingImage1 = false; // 画像選択済み・ID未取得
    boolean awaitingImage2 = false; // 画像選択済み・ID未取得
    boolean awaitingImage3 = false; // 画像選択済み・ID未取得
    boolean awaitingImage4 = false; // 画像選択済み・ID未取得

    /**
     * Loads stored post photos by id; created in onCreate with this fragment as its listener.
     */
    ImageLoader tracker;

    /**
     * Whether a permission request was made since the last onStart; on the API 23 to 33 paths a
     * refusal with no rationale after that opens the settings dialog instead of asking again.
     */
    private boolean permissionAsked = false;

    /**
     * Creates every view in code and adds it to the FrameLayout inside the inflated scroll view;
     * it needs activity and resources set and date and timelineId already read in onCreate, since
     * the date text and the delete button depend on them.
     */
    private void buildLayout() {

        ScrollView scrollView = rootLayout.findViewById(R.id.scrollView1);
        FrameLayout frame = scrollView.findViewById(R.id.timeline_edit_frame);

        // Example: density 2.0 and scale 1.5 give 3.0, so the 80-unit top margin of the first
        // photo row becomes 240 px.
        scale = activity.getDensity() * activity.getScale();

        // タイトル生成
        String title = resources.getString(R.string.timeline_edit_title);
        TextView textView = new TextView(getActivity());
        // Only the activity scale is applied here, since setTextSize takes sp and the system
        // already accounts for density.
        textView.setTextSize(16.0f * activity.getScale());
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextColor(Color.BLACK);
        textView.setText(title);

        // タイトル FrameLayout
        FrameLayout.LayoutParams textViewLP = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        textViewLP.gravity = Gravity.TOP;
        textViewLP.topMargin = (int) (18.0f * scale);
        textView.setLayoutParams(textViewLP);
        frame.addView(textView);

        // paddingの大きさを決める（3dp）
        Resources r = getActivity().getResources();
        // 3 dp converted with the device metrics; at density 2.0 this gives 6 px of padding on
        // each side of every photo slot.
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                3,
                r.getDisplayMetrics()
        );


        // 写真エリア1生成
        Bitmap tmp_image;
        FrameLayout.LayoutParams imageViewLP;
        // The add icon is decoded only for its size: the slot's width and height come from this
        // bitmap, scaled when the activity scale is not 1.
        tmp_image = BitmapFactory.decodeResource(resources,
                R.drawable.timeline_edit_image_add_icon);
        // Example: a 300x300 icon with scale 1.5 becomes 450x450, and the slot is laid out at that
        // size.
        if (activity.getScale() != 1.0f) {
            tmp_image = BitmapUtil.resize(tmp_image,
                    tmp_image.getWidth() * activity.getScale(),
                    tmp_image.getHeight() * activity.getScale());
        }

        photoView1 = new ImageView(getActivity());
        photoView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The icon is set as background, not as image, so getDrawable stays null until a photo
        // arrives and a long press on an empty slot shows nothing.
        photoView1.setBackgroundResource(R.drawable.timeline_edit_image_add_icon);
        photoView1.setPadding(px, px, px, px);
        photoView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while busy is set through acquireBusy.
                if (busy){
                    return;
                }
                // The slot must be recorded before the permission dialog and picker run, because
                // setSlotImage reads it only when the picked image comes back.
                pendingSlot = 1;
                startImagePick();
            }
        });
        photoView1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (photoView1.getDrawable() != null) {
                    // The cast holds because every image placed on these views is set with
                    // setImageBitmap.
                    activity.imagePreview.show(((BitmapDrawable)photoView1.getDrawable()).getBitmap());
                }
                // Returning true consumes the long press so the click listener does not also open
                // the picker.
                return true;
            }
        });

        // FrameLayout
        imageViewLP = new FrameLayout.LayoutParams(
                tmp_image.getWidth(),
                tmp_image.getHeight());
        imageViewLP.gravity = Gravity.TOP;
        // The slots form a grid in scale units: tops at 80 or 390 and lefts at 15 or 326, giving
        // two rows of two.
        imageViewLP.topMargin = (int) (80.0f * scale);
        imageViewLP.leftMargin = (int) (15.0f * scale);
        photoView1.setLayoutParams(imageViewLP);
        frame.addView(photoView1);


        // 写真エリア2生成
        tmp_image = BitmapFactory.decodeResource(resources,
                R.drawable.timeline_edit_image_add_icon);
        if (activity.getScale() != 1.0f) {
            tmp_image = BitmapUtil.resize(tmp_image,
                    tmp_image.getWidth() * activity.getScale(),
                    tmp_image.getHeight() * activity.getScale());
        }

        photoView2 = new ImageView(getActivity());
        photoView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoView2.setBackgroundResource(R.drawable.timeline_edit_image_add_icon);
        photoView2.setPadding(px, px, px, px);
        photoView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy){
                    return;
                }
                // Same flow as slot 1, for the top-right slot.
                pendingSlot = 2;
                startImagePick();
            }
        });
        photoView2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (photoView2.getDrawable() != null) {
                    activity.imagePreview.show(((BitmapDrawable)photoView2.getDrawable()).getBitmap());
                }
                return true;
            }
        });

        // FrameLayout
        imageViewLP = new FrameLayout.LayoutParams(
                tmp_image.getWidth(),
                tmp_image.getHeight());
        imageViewLP.gravity = Gravity.TOP;
        imageViewLP.topMargin = (int) (80.0f * scale);
        // Second column: 326 units from the left, for example 978 px when scale is 3.0.
        imageViewLP.leftMargin = (int) (326.0f * scale);
        photoView2.setLayoutParams(imageViewLP);
        frame.addView(photoView2);


        // 写真エリア3生成
        tmp_image = BitmapFactory.decodeResource(resources,
                R.drawable.timeline_edit_image_add_icon);
        if (activity.getScale() != 1.0f) {
            tmp_image = BitmapUtil.resize(tmp_image,
                    tmp_image.getWidth() * activity.getScale(),
                    tmp_image.getHeight() * activity.getScale());
        }

        photoView3 = new ImageView(getActivity());
        photoView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoView3.setBackgroundResource(R.drawable.timeline_edit_image_add_icon);
        photoView3.setPadding(px, px, px, px);
        photoView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy){
                    return;
                }
                // Same flow as slot 1, for the bottom-left slot.
                pendingSlot = 3;
                startImagePick();
            }
        });
        photoView3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (photoView3.getDrawable() != null) {
                    activity.imagePreview.show(((BitmapDrawable)photoView3.getDrawable()).getBitmap());
                }
                return true;
            }
        });

        // FrameLayout
        imageViewLP = new FrameLayout.LayoutParams(
                tmp_image.getWidth(),
                tmp_image.getHeight());
        imageViewLP.gravity = Gravity.TOP;
        // The second row starts 390 units down, 310 below the first row.
        imageViewLP.topMargin = (int) (390.0f * scale);
        imageViewLP.leftMargin = (int) (15.0f * scale);
        photoView3.setLayoutParams(imageViewLP);
        frame.addView(photoView3);

        // 写真エリア4生成
        tmp_image = BitmapFactory.decodeResource(resources,
                R.drawable.timeline_edit_image_add_icon);
        if (activity.getScale() != 1.0f) {
            tmp_image = BitmapUtil.resize(tmp_image,
                    tmp_image.getWidth() * activity.getScale(),
                    tmp_image.getHeight() * activity.getScale());
        }

        photoView4 = new ImageView(getActivity());
        photoView4.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoView4.setBackgroundResource(R.drawable.timeline_edit_image_add_icon);
        photoView4.setPadding(px, px, px, px);
        photoView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy){
                    return;
                }
                // Same flow as slot 1, for the bottom-right slot.
                pendingSlot = 4;
                startImagePick();
            }
        });
        photoView4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (photoView4.getDrawable() != null) {
                    activity.imagePreview.show(((BitmapDrawable)photoView4.getDrawable()).getBitmap());
                }
                return true;
            }
        });

        // FrameLayout
        imageViewLP = new FrameLayout.LayoutParams(
                tmp_image.getWidth(),
                tmp_image.getHeight());
        imageViewLP.gravity = Gravity.TOP;
        imageViewLP.topMargin = (int) (390.0f * scale);
        imageViewLP.leftMargin = (int) (326.0f * scale);
        photoView4.setLayoutParams(imageViewLP);
        frame.addView(photoView4);


        // コメントヘッダ生成
        tmp_image = BitmapFactory.decodeResource(resources,
                R.drawable.timeline_edit_comment);
        if (activity.getScale() != 1.0f) {
            tmp_image = BitmapUtil.resize(tmp_image,
                    tmp_image.getWidth() * activity.getScale(),
                    tmp_image.getHeight() * activity.getScale());
        }

        ImageView commentImageView = new ImageView(getActivity());
        // The comment header is a plain image with no listener, sized from its scaled bitmap like
        // the slots.
        commentImageView.setImageBitmap(tmp_image);

        // FrameLayout
        FrameLayout.LayoutParams commentImageViewFL = new FrameLayout.LayoutParams(
                tmp_image.getWidth(),
                tmp_image.getHeight());
        commentImageViewFL.gravity = Gravity.TOP;
        commentImageViewFL.topMargin = (int) (720.0f * scale);
        commentImageViewFL.leftMargin = (int) (15.0f * scale);
        commentImageView.setLayoutParams(commentImageViewFL);
        frame.addView(commentImageView);

        // 投稿日表示
        TextView dateTextView = new TextView(getActivity());
        dateTextView.setTextSize(12.0f * activity.getScale());
        dateTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        dateTextView.setTextColor(Color.LTGRAY);
        // Shows the date string from the arguments as is.
        dateTextView.setText(date);

        // 日付 FrameLayout
        FrameLayout.LayoutParams dateLP = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        dateLP.gravity = Gravity.TOP;
        dateLP.topMargin = (int) (740.0f * scale);
        dateLP.leftMargin = (int) (465.0f * scale);
        dateTextView.setLayoutParams(dateLP);
        frame.addView(dateTextView);

        // コメント
        String content_prompt = resources.getString(R.string.timeline_edit_hint);
        contentEdit = new EditText(getActivity());
        contentEdit.setHint(content_prompt);
        contentEdit.setGravity(Gravity.TOP);
        contentEdit.setPadding(0, 0, 0, 0);
        contentEdit.setBackgroundColor(Color.TRANSPARENT);
        contentEdit.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Returning false leaves each touch to the EditText's own handling, so focus and cursor
        // placement work as usual.
        contentEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // This branch always runs, so the comment field is added for new and existing posts alike.
        if (true) {
            // FrameLayout
            FrameLayout.LayoutParams contentEditFL = new FrameLayout.LayoutParams(
                    (int) (activity.getScreenWidth() * 0.87),
                    (int) (activity.getScreenWidth() * 0.158));
            // 上寄せ
            contentEditFL.gravity = Gravity.TOP;
            // Width is 0.87 and height 0.158 of the screen width; on a 1080 px screen that is 939
            // by 170 px, placed 810 units down and 39 units in.
            contentEditFL.topMargin = (int) (810 * scale);
            contentEditFL.leftMargin = (int) (39 * scale);
            contentEdit.setLayoutParams(contentEditFL);
            frame.addView(contentEdit);
        }

        // 投稿削除ボタン
        if (timelineId != -1) {
            // Reached only for an existing post; the button image is scaled like the other images.
            Bitmap deleteImage = BitmapFactory.decodeResource(resources, R.drawable.timeline_edit_delete);
            if (activity.getScale() != 1.0f) {
                deleteImage = BitmapUtil.resize(deleteImage,
                        deleteImage.getWidth() * activity.getScale(),
                        deleteImage.getHeight() * activity.getScale());
            }
            ImageButton deleteButton = new ImageButton(getActivity());
            deleteButton.setImageBitmap(deleteImage);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears busy so a later acquireBusy succeeds, then sends the remove action
                    // through navigation under this screen's name.
                    busy = false;
                    navigation.dispatch(screenName, "timeline_edit_remove", null);
                }
            });

            // FrameLayout
            FrameLayout.LayoutParams deleteButtonFrame = new FrameLayout.LayoutParams(
                    deleteImage.getWidth(),
                    deleteImage.getHeight()
            );
            deleteButtonFrame.gravity = Gravity.TOP;
            deleteButtonFrame.topMargin = (int) (970 * scale);
            // Adds 10 scaled units beneath the button inside the frame.
            deleteButtonFrame.bottomMargin = (int) (10 * scale);
            deleteButton.setLayoutParams(deleteButtonFrame);
            frame.addView(deleteButton);
        } else {
            // For a new post only the layout params are set again with the same values; the field
            // was already added to the frame above.
            FrameLayout.LayoutParams contentEditFL = new FrameLayout.LayoutParams(
                    (int) (activity.getScreenWidth() * 0.87),
                    (int) (activity.getScreenWidth() * 0.158));
            // 上寄せ
            contentEditFL.gravity = Gravity.TOP;
            contentEditFL.topMargin = (int) (810 * scale);
            contentEditFL.leftMargin = (int) (39 * scale);
            contentEdit.setLayoutParams(contentEditFL);
        }

    }

    /**
     * Picker callback: opens the chosen URI through the content resolver, decodes it at full size
     * and passes it to setSlotImage, which still relies on pendingSlot from the tap.
     */
    private void onImagePicked(PickedImage image) {
        if (image == null) {
            return;
        }
        Uri imageUri = image.getUri();
        // try-with-resources closes the stream even when decoding fails.
        try (InputStream inputStream =
                    requireContext().getContentResolver().openInputStream(imageUri)) {
            Bitmap selectedImageBitmap = BitmapFactory.decodeStream(inputStream);
            // スロットに画像を設定 (a file that is not a picture decodes to null and is skipped)
            if (selectedImageBitmap != null) {
                setSlotImage(selectedImageBitmap, imageUri);
            }
        } catch (java.io.IOException e) {
            // An I/O failure is rethrown unchecked rather than ignored.
            throw new RuntimeException(e);
        }
    }

    /**
     * Shows the picker as a child dialog tagged "image_picker"; its result comes back through
     * onImagePicked.
     */
    private void openImagePicker() {
        ImagePickerDialog imagePickerDialog = new ImagePickerDialog();
        imagePickerDialog.setOnImagePickedListener(this::onImagePicked);
        imagePickerDialog.show(getChildFragmentManager(),"image_picker");
    }

    /**
     * Fills the views from the found entry: the text unless it is a lone space, and one load
     * request per positive image id.
     */
    private void loadEntry() {
        if (entry == null) {
            return;
        }

        // A lone space is what both query builders send for empty content, so it is shown as an
        // empty field.
        if (!entry.getContent().equals(" ")) {
            contentEdit.setText(entry.getContent());
        }

        // タイムラインの写真読み込み
        if (entry.getImage1Id() > 0) {
            // The id is stored before loading so onImageLoaded can match the returned tag to this
            // slot; id 57 requests "id=57" with tag "57".
            imageId1 = entry.getImage1Id();
            String idStr = String.valueOf(imageId1);
            tracker.load(getActivity(), "id=" + idStr, idStr);
        }
        if (entry.getImage2Id() > 0) {
            imageId2 = entry.getImage2Id();
            String idStr = String.valueOf(imageId2);
            tracker.load(getActivity(), "id=" + idStr, idStr);
        }
        if (entry.getImage3Id() > 0) {
            imageId3 = entry.getImage3Id();
            String idStr = String.valueOf(imageId3);
            tracker.load(getActivity(), "id=" + idStr, idStr);
        }
        if (entry.getImage4Id() > 0) {
            imageId4 = entry.getImage4Id();
            String idStr = String.valueOf(imageId4);
            tracker.load(getActivity(), "id=" + idStr, idStr);
        }
    }
    /**
     * Explains the permission request before the first system prompt; only the decision button
     * goes on to ensurePermissions, the other just closes the dialog.
     */
    private void showPermissionDialog(){
        String title = getResources().getString(R.string.dialog_exlain_permisstion_permit);
        String message = getResources().getString(R.string.dialog_explain_permission);
        String buttonDecision = getResources().getString(R.string.dialog_expalain_permission_agree);
        String buttonCancel = getResources().getString(R.string.dialog_expalain_permission_disagree);

        // From API 29 the theme follows the night-mode bits of the configuration; if neither case
        // matches, the activity's earlier dialogTheme is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO: // Night mode is not active, we're using the light theme
                    activity.dialogTheme = 3;
                    break;

                case Configuration.UI_MODE_NIGHT_YES: // Night mode is active, we're using dark theme
                    activity.dialogTheme = 2;
                    break;
            }
        } else {
            // 29未満は固定のテーマで表示
            activity.dialogTheme = 3;
        }

        // setCancelable(false) is applied to the shown dialog, so back and outside taps cannot
        // close it and the user must choose a button.
        new AlertDialog.Builder(getContext(),activity.dialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(buttonDecision, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ensurePermissions();
                    }
                })
                .setPositiveButton(buttonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show().setCancelable(false);
    }
    /**
     * Runs after a slot tap: the first time the explanation dialog is shown, and once
     * FavoritePrefs records a request it goes straight to ensurePermissions.
     */
    private void startImagePick(){
        // 写真取得、ギャラリーから選択
        FavoritePrefs prefsPermit = FavoritePrefs.getInstance(getContext());
        // 許可を求めたかチェック
        if (!prefsPermit.isPermissionRequested()) {
            // 許可を求めてなければまずダイアログで説明
            showPermissionDialog();
        } else {
            // 許可を求めたことがあれば
            ensurePermissions();
        }
    }

    /**
     * Builds a query with fixed content and image fields: the id only for an existing post, then
     * the user id, the three date parts, a single-space content and four image fields.
     */
    public String buildInstallQuery(){
        // 日付を分割
        String[] data = date.split("/");
        // With timelineId -1 the string begins with "&users_id", as no id comes before it.
        String query = "";

        if (timelineId != -1) {
            query += "id=" + String.valueOf(timelineId);
        }

        // user_idをAPIリクエストに追加
        query += "&users_id=" + RootActivityImpl.userData.getUserId();
        query += "&year=" + data[0];
        query += "&month=" + data[1];
        query += "&date=" + data[2];

        query += "&content=";
        query += " ";

        query += "&image1_id=-1";
        query += "&image2_id=0";
        query += "&image3_id=0";
        query += "&image4_id=0";

        return query;
    }

    /**
     * Test-and-set on busy: returns the previous value and sets the flag, so the first caller gets
     * false and proceeds while later callers get true until busy is cleared.
     */
    public boolean acquireBusy() {
        boolean ret = busy;
        if (!ret) {
            busy = true;
        }
        return ret;
    }

    /**
     * Builds the save query from the current field state; on a blank comment it returns an empty
     * string and clears busy, so "" means no request.
     */
    public String buildSaveQuery() {
        // 日付を分割
        String[] data = date.split("/");
        String query = "";

        if (timelineId != -1) {
            query += "id=" + String.valueOf(timelineId);
        }

        // user_idをAPIリクエストに追加
        query += "&users_id=" + RootActivityImpl.userData.getUserId();
        query += "&year=" + data[0];
        query += "&month=" + data[1];
        query += "&date=" + data[2];

        SpannableStringBuilder contentSSB = (SpannableStringBuilder)contentEdit.getText();
        String content = contentSSB.toString();

        // 入力値チェック
        if(content.isEmpty()||content.length() == 0||content.equals(" ")||content.equals("　")){
            // Blank means empty, one ASCII space or one full-width space; any longer text passes,
            // even if it is all spaces.
            Log.d(screenName,"content empty");
            busy = false;
            return "";
        }

        // The text goes through BitmapUtil.encode before being joined; an empty result is sent as
        // a single space, which loadEntry shows as empty.
        content = BitmapUtil.encode(content);
        if (!content.isEmpty()) {
            query += "&content=" + content;
        } else {
            query += "&content=";
            query += " ";
        }

        // 写真
        if (imageId1 > 0) query += "&image1_id=" + String.valueOf(imageId1);
        // As for slot 1, only a positive id is sent; a slot at 0 (picked, no id yet) or -1 is left
        // out, so setImageId must have run for a pending photo before it is included.
        if (imageId2 > 0) query += "&image2_id=" + String.valueOf(imageId2);
        if (imageId3 > 0) query += "&image3_id=" + String.valueOf(imageId3);
        if (imageId4 > 0) query += "&image4_id=" + String.valueOf(imageId4);
        return query;
    }

    /**
     * Records in FavoritePrefs that permission was asked, then checks by API level; with access
     * granted, or below API 23, it dispatches "timeline_edit_get" through navigation, otherwise it
     * prompts or redirects and returns early.
     */
    public void ensurePermissions() {
        FavoritePrefs.getInstance(getContext()).setPermissionRequested(true);

        // On API 34 and up, full image access falls through to the dispatch, access to
        // user-selected photos only opens the picker directly, and neither requests both with
        // request code 1006.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            String[] perms = {
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            };
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {

                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED) {
                    openImagePicker();
                } else {
                    ActivityCompat.requestPermissions(getActivity(), perms, 1006);
                }
                return;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] perms = {Manifest.permission.READ_MEDIA_IMAGES};
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                // Prompts when a rationale is due or nothing was asked since onStart; otherwise
                // shows the activity's settings dialog instead.
                if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_MEDIA_IMAGES)|| !permissionAsked) {
                    // 明示的に拒否されているわけではない場合
                    permissionAsked = true;
                    ActivityCompat.requestPermissions(getActivity(), perms, 1004);
                }else{
                    activity.showPermissionSettingsDialog();
                }
                return;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 33 both storage permissions are requested, but only the read grant is
            // checked.
            String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)|| !permissionAsked) {
                    // 明示的に拒否されているわけではない場合
                    permissionAsked = true;
                    ActivityCompat.requestPermissions(getActivity(), perms, 0);
                }else{
                    activity.showPermissionSettingsDialog();
                }
                return;
            }
        }
        // Below API 23 none of the branches apply, so the flow always reaches this dispatch.
        navigation.dispatch(screenName, "timeline_edit_get", null);
    }

    /**
     * 選択中のスロットにビットマップを設定する（画面サイズを超える場合は縮小）。
     * @param bitmap 選択された画像
     * @param uri    画像のURI
     */
    public void setSlotImage(Bitmap bitmap, Uri uri) {
        // リサイズ処理
        if (bitmap.getWidth() > activity.getScreenWidth()) {
            // Scales by width first, then checks the height of the result, keeping the aspect
            // ratio; 4000x3000 on a 1080x1920 screen becomes 1080x810 and the height step is
            // skipped.
            float scale_a = (float) activity.getScreenWidth() / bitmap.getWidth();
            bitmap = BitmapUtil.resize(bitmap, bitmap.getWidth() * scale_a, bitmap.getHeight() * scale_a);
        }
        if (bitmap.getHeight() > activity.getScreenHeight()) {
            float scale_a = (float) activity.getScreenHeight() / bitmap.getHeight();
            bitmap = BitmapUtil.resize(bitmap, bitmap.getWidth() * scale_a, bitmap.getHeight() * scale_a);
        }

        // Sets the chosen slot to id 0 and awaiting, drops the add icon background and stores the
        // URI; a positive id held by that slot is replaced and no longer sent.
        switch (pendingSlot) {
            case 1:
                imageId1 = 0; awaitingImage1 = true;
                photoView1.setBackground(null);
                photoView1.setImageBitmap(bitmap); photoUri1 =  uri; break;
            case 2:
                imageId2 = 0; awaitingImage2 = true;
                photoView2.setBackground(null);
                photoView2.setImageBitmap(bitmap); photoUri2 =  uri; break;
            case 3:
                imageId3 = 0; awaitingImage3 = true;
                photoView3.setBackground(null);
                photoView3.setImageBitmap(bitmap); photoUri3 =  uri; break;
            case 4:
                imageId4 = 0; awaitingImage4 = true;
                photoView4.setBackground(null);
                photoView4.setImageBitmap(bitmap); photoUri4 =  uri; break;
        }
        // Reset so a later pick without a new tap lands in no slot.
        pendingSlot = 0;
    }

    /**
     * ID未取得の最初のスロットに画像IDをセットする。
     */
    public void setImageId(int id) {
        // Fills the lowest awaiting slot, the same order getPendingUri uses, so each id should
        // answer the URI it last returned; with nothing awaiting, the id is dropped.
        if (awaitingImage1) {
            imageId1 = id; awaitingImage1 = false;
        } else if (awaitingImage2) {
            imageId2 = id; awaitingImage2 = false;
        } else if (awaitingImage3) {
            imageId3 = id; awaitingImage3 = false;
        } else if (awaitingImage4) {
            imageId4 = id; awaitingImage4 = false;
        }
    }

    /** ID未取得のスロットの URI を返す。なければ null。 */
    public Uri getPendingUri() {
        // Uses the same slot order as setImageId; two calls without setImageId in between return
        // the same URI.
        if (awaitingImage1){
            return photoUri1;
        } else if (awaitingImage2) {
            return photoUri2;
        }else if(awaitingImage3) {
            return photoUri3;
        } else if (awaitingImage4) {
            return photoUri4;
        }
        return null;
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String id) {
        // The loader can report the tag "maintenance" instead of an id, which becomes a
        // maintenance navigation action.
        if (id.equals("maintenance")) {
            navigation.dispatch(screenName, "maintenance", null);
            return;
        }

        final String tag = id;
        final Bitmap bitmap_f = bitmap;
        // Posts to the main looper so the views are updated on the UI thread whatever thread makes
        // the callback.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The first slot whose id equals the tag gets the bitmap, so tag "57" fills the
                // slot holding 57; any other non-numeric tag throws NumberFormatException.
                int tagValue = Integer.valueOf(tag);
                if (tagValue == imageId1) {
                    photoView1.setBackground(null);
                    photoView1.setImageBitmap(bitmap_f);
                    photoView1.invalidate();
                } else if (tagValue == imageId2) {
                    photoView2.setBackground(null);
                    photoView2.setImageBitmap(bitmap_f);
                    photoView2.invalidate();
                } else if (tagValue == imageId3) {
                    photoView3.setBackground(null);
                    photoView3.setImageBitmap(bitmap_f);
                    photoView3.invalidate();
                } else if (tagValue == imageId4) {
                    photoView4.setBackground(null);
                    photoView4.setImageBitmap(bitmap_f);
                    photoView4.invalidate();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold TIMELINE_DATE and TIMELINE_ID; a missing bundle throws
        // NullPointerException and a missing id reads as 0.
        screenName = "TimelineEditFragment";

        busy = false;
        // Created here, before onCreateView, because loadEntry calls it.
        tracker = new ImageLoader(getActivity());
        tracker.setListener(this);

        Bundle args = getArguments();
        date = args.getString("TIMELINE_DATE");
        timelineId = args.getInt("TIMELINE_ID");
        Log.d(screenName, String.valueOf(timelineId));

        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();

        String install_txt = resources.getString(R.string.timeline_install_txt);

        // Takes the first entry in the shared timeline data with this id whose content is not the
        // install text.
        if (timelineId != -1) {
            ArrayList<TimelineEntry> entries = RootActivityImpl.timelineData.getEntries();
            for (TimelineEntry tmp_entry : entries) {
                if (tmp_entry.getId() == timelineId &&
                        !tmp_entry.getContent().equals(install_txt)) {
                    entry = tmp_entry;
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ライフサイクルによる
        // レイアウトから
        rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_timeline_edit, null);
        rootLayout.setBackgroundResource(R.drawable.base_wood_bg);

        // 各種変数・オブジェクト初期化
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();

        // buildLayout must come before loadEntry, which writes into contentEdit and needs the slot
        // views for the load callbacks.
        buildLayout();
        loadEntry();
        return rootLayout;
    }



    @Override
    public void onDestroy() {

        // rootLayout may be null when no view was built, hence the check before clearing it.
        if(rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped when activity was never set; each resume sets the navigation bar modes and hides
        // the footer.
        if (activity != null) {
            activity.refreshScreen();

            // ナビゲーションバーの色設定
            if (activity.navigationBar != null) {
                activity.navigationBar.setLeftButtonMode(2);
                activity.navigationBar.setLeftIconMode(2);
                activity.navigationBar.setRightButtonMode(3);
                activity.navigationBar.setRightIconMode(3);
            }

            if (activity.footerFragment!=null) {
                activity.setFooterVisible(false);
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();

        // Reset on each start so the next permission check may prompt again before falling back to
        // the settings dialog.
        permissionAsked = false;
    }

    /**
     * True while any picked photo still lacks a server id, that is, while getPendingUri would
     * return that slot's URI.
     */
    public boolean hasPendingImage() {
        return awaitingImage1 || awaitingImage2 ||
                awaitingImage3 || awaitingImage4;
    }
}
