package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;

import model.PickedImage;

/**
 * Asks the member for a picture: "choose" opens the picker, and the picture (or null on cancel)
 * goes to the listener.
 */
public class ImagePickerDialog extends DialogFragment {

    public interface OnImagePickedListener {
        void onImagePicked(PickedImage image);
    }

    /**
     * This must be set before any button is tapped, because both paths call it without a null
     * check.
     */
    private OnImagePickedListener listener;

    public void setOnImagePickedListener(OnImagePickedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("写真を選ぶ")
                .setPositiveButton("選ぶ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button closes this dialog before the picker answers, so the
                        // activity's registry takes the answer to the listener.
                        final OnImagePickedListener picked = listener;
                        // Registering through the activity's registry ties the callback to the
                        // activity rather than to this dialog, which has already closed when the
                        // result comes back.
                        requireActivity().getActivityResultRegistry().register("image_picker",
                                new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
                                    @Override
                                    public void onActivityResult(Uri uri) {
                                        // A null Uri means the picker was closed without a choice,
                                        // so it gives null, the same as the cancel button.
                                        picked.onImagePicked(uri != null ? new PickedImage(uri) : null);
                                    }
                                }).launch("image/*");
                    }
                })
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the dialog sends null, the same as a cancelled picker.
                        listener.onImagePicked(null);
                    }
                })
                .create();
    }
}
