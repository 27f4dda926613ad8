/*
 * Builds a dialog that shows the member number from the shared user data, padded to seven digits.
 */
package app.membercard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

/**
 * Shows the member number large, for reading out at the register.
 */
public class CardNumberDialog extends DialogFragment {

    public static CardNumberDialog newInstance() {
        return new CardNumberDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // "%1$07d" pads with leading zeros, so 1234 shows as "0001234". The close button has no
        // listener and only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle("NO.")
                .setMessage(String.format("%1$07d", RootActivityImpl.userData.getMemberNumber()))
                .setPositiveButton(R.string.dialog_button_close, null)
                .create();
    }
}
