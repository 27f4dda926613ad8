/*
 * Each guide page is a PageFragment whose drawable id travels in its arguments Bundle under
 * "image". This lets FragmentStatePagerAdapter recreate a page from saved state without asking the
 * adapter. setPagerId must come before resetPager, which clears the pictures and attaches this
 * adapter to the pager under that id.
 */
package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * The guide's pages: one fragment showing one picture for each image added.
 */
public class GuidePagerAdapter extends FragmentStatePagerAdapter {

    /** One guide page. */
    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageView image = new ImageView(getActivity());
            image.setScaleType(ImageView.ScaleType.FIT_START);
            image.setAdjustViewBounds(true);
            // Arguments are set in getItem and restored by the framework when the fragment is
            // recreated, so only pages built by getItem may be shown.
            image.setImageResource(getArguments().getInt("image"));
            return image;
        }
    }

    private final List<Integer> images = new ArrayList<>();
    private int pagerId;

    public GuidePagerAdapter(FragmentManager manager) {
        // Only the page on screen is resumed; the pages kept beside it stop at STARTED.
        super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /** The id of the ViewPager the pages go in. */
    public void setPagerId(int pagerId) {
        this.pagerId = pagerId;
    }

    public void addImage(int drawableRes) {
        images.add(drawableRes);
    }

    /** Empties the pages and hands the emptied adapter to the pager again. */
    public void resetPager(ViewPager pager) {
        images.clear();
        // The adapter adds page fragments into the container by its id, so a pager without a
        // usable id has nowhere to put them.
        pager.setId(pagerId);
        pager.setAdapter(this);
    }

    @Override
    public Fragment getItem(int position) {
        PageFragment page = new PageFragment();
        Bundle args = new Bundle();
        args.putInt("image", images.get(position));
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return images.size();
    }
}
