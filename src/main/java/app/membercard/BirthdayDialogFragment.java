/*
 * Turns the member's birthday choice into "yyyy/MM/dd" text, keeps it in the shared user data,
 * then dispatches "update_birthday" so the host can refresh what shows it.
 */
package app.membercard;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import jp.gartador.modssendai.RootActivityImpl;

/**
 * Lets the member enter the birthday once: it is kept and shown on the settings screen.
 */
public class BirthdayDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public static BirthdayDialogFragment newInstance() {
        return new BirthdayDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The picker opens on 1 January 1990, because month 0 is January in DatePickerDialog.
        return new DatePickerDialog(getActivity(), this, 1990, 0, 1);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The picker's months are zero-based, so one is added: year 1990, month 0, day 5 becomes
        // "1990/01/05".
        String birthday = String.format("%04d/%02d/%02d", year, month + 1, day);
        // The value is stored before the dispatch, so the host reads the new birthday when it
        // handles the update.
        RootActivityImpl.userData.setBirthday(birthday);
        ((RootActivityImpl) getActivity()).dispatch("BirthdayDialogFragment", "update_birthday", null);
    }
}
