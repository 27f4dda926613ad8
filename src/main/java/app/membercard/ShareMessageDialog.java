/*
 * Builds a text-entry dialog for a share message. A tap on "投稿" or "キャンセル" calls the listener,
 * which then reads the typed text through getMessage. The page number comes from the "PAGE_DIALOG"
 * argument or from setPage, and it only decides the title.
 */
package app.membercard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

/**
 * Asks for the message to share (page 2, the message page): submit or cancel go to the listener.
 */
public class ShareMessageDialog extends DialogFragment {

    /**
     * Neither callback carries the text, so onSubmit implementations call getMessage on this
     * dialog.
     */
    public interface ShareMessageListener {
        void onSubmit();

        void cancel();
    }

    private ShareMessageListener listener;
    private EditText messageEdit;
    /**
     * The default is 2. A "PAGE_DIALOG" argument read in onCreateDialog overrides both this value
     * and setPage.
     */
    private int page = 2;

    public void setListener(ShareMessageListener listener) {
        this.listener = listener;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getMessage() {
        // This returns "" before onCreateDialog has made the field.
        return messageEdit == null ? "" : messageEdit.getText().toString();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            // If the key is missing, the current page stays as the default.
            page = getArguments().getInt("PAGE_DIALOG", page);
        }
        messageEdit = new EditText(getActivity());
        messageEdit.setHint("メッセージを入力してください");
        // Only page 2 gets the "友達に紹介する" title. Other pages get an empty title.
        return new AlertDialog.Builder(getActivity())
                .setTitle(page == 2 ? "友達に紹介する" : "")
                .setView(messageEdit)
                .setPositiveButton("投稿", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // setListener must be called before either button is tapped, because the
                        // listener is used unchecked.
                        listener.onSubmit();
                    }
                })
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.cancel();
                    }
                })
                .create();
    }
}
