/*
 * Replaces Spinner's popup. performClick turns each adapter item into a string and lists them in
 * an AlertDialog. A choice sets the selection, which fires the usual OnItemSelectedListener only
 * when the position changes, and then always calls the extra listener. The title and cancelable
 * setting are read at each click, so changes take effect the next time the chooser opens.
 */
package widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * A Spinner that chooses in a dialog of its own: a title, cancelable or not, and a listener that
 * hears every choice, the same item again included.
 */
public class ItemPicker extends Spinner {

    private String title;
    private boolean cancelable = true;
    /**
     * Unlike the Spinner's own listener, this one also hears a choice of the already-selected
     * item.
     */
    private AdapterView.OnItemSelectedListener evenIfUnchangedListener;

    public ItemPicker(Context context) {
        super(context);
    }

    public void set_title(String title) {
        this.title = title;
    }

    public void set_cancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
        this.evenIfUnchangedListener = listener;
    }

    /** Opens the chooser. */
    @Override
    public boolean performClick() {
        // An adapter must be set before the first click, as createPicker does.
        CharSequence[] items = new CharSequence[getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(getAdapter().getItem(i));
        }
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setCancelable(cancelable)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSelection(which);
                        if (evenIfUnchangedListener != null) {
                            // The view is null and the id is the position, so the listener must
                            // not rely on either.
                            evenIfUnchangedListener.onItemSelected(ItemPicker.this, null, which, which);
                        }
                    }
                })
                .show();
        // Returning true without calling super keeps Spinner's own popup from opening.
        return true;
    }
}
