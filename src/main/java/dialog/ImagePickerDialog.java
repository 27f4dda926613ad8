package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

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

    static final int PICK = 1007;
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
                        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK);
                    }
                })
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onImagePicked(null);
                    }
                })
                .create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK) {
            listener.onImagePicked(resultCode == Activity.RESULT_OK && data != null ? new PickedImage(data.getData()) : null);
        }
    }
}
