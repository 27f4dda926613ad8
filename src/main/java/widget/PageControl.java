package widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of dots, one per page. A tapped dot reports its position counted from 1; the selection is
 * set counted from 0, and the page after the last (a repeat of the first) selects the first dot.
 */
public class PageControl extends LinearLayout {

    public interface OnPageControlListener {
        void onPageControlSelected(int position);
    }

    private OnPageControlListener listener;
    private int selectedColor = Color.DKGRAY;
    private int color = Color.LTGRAY;
    private int selected = 0;

    public PageControl(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setOnPageControlListener(OnPageControlListener listener) {
        this.listener = listener;
    }

    public void setPageControlSelectedColor(int color) {
        this.selectedColor = color;
    }

    public void setPageControlColor(int color) {
        this.color = color;
    }

    public void addControl() {
        addControl(8, 6);
    }

    /** Adds a dot of size dp with spacing dp on each side. */
    public void addControl(int size, int spacing) {
        float density = getResources().getDisplayMetrics().density;
        View dot = new View(getContext());
        LayoutParams params = new LayoutParams((int) (size * density), (int) (size * density));
        params.leftMargin = params.rightMargin = (int) (spacing * density);
        final int position = getChildCount() + 1;
        dot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPageControlSelected(position);
                }
            }
        });
        addView(dot, params);
        setSelectedControl(selected);
    }

    public void setSelectedControl(int index) {
        selected = index >= getChildCount() ? 0 : index;
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == selected ? selectedColor : color);
            getChildAt(i).setBackground(shape);
            getChildAt(i).setSelected(i == selected);
        }
    }
}
