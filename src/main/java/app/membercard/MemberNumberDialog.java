/*
 * Builds a dialog that shows the card number from the shared user data, as the text it returns.
 */
package app.membercard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

/**
 * Shows the member's card number large, for reading out at the register.
 */
public class MemberNumberDialog extends DialogFragment {

    public static MemberNumberDialog newInstance() {
        return new MemberNumberDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The card number goes in unformatted, unlike the zero-padded number in CardNumberDialog.
        // The close button has no listener and only dismisses.
        return new AlertDialog.Builder(getActivity())
                .setTitle("NO.")
                .setMessage(RootActivityImpl.userData.getCardNumber())
                .setPositiveButton(R.string.dialog_button_close, null)
                .create();
    }
}
