package widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The top screen's slides: one page of its own for each picture added, so that the same picture
 * can be added twice.
 */
public class PageAdapter extends PagerAdapter {

    private final Context context;
    private final List<Integer> items = new ArrayList<>();

    public PageAdapter(Context context) {
        this.context = context;
    }

    /** Adds a page showing the drawable. */
    public void addItem(int image) {
        items.add(image);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView page = new ImageView(context);
        page.setScaleType(ImageView.ScaleType.CENTER_CROP);
        page.setImageResource(items.get(position));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
