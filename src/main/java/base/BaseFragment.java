package base;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * 各画面の基底クラス。画面からの操作は navigation.dispatch でホスト(RootActivityImpl)へ送る。
 */
public class BaseFragment extends Fragment {

    /**
     * Receives every action a screen sends: the sending screen's name, the action string, and an
     * extra that is a Bundle, a String, an Integer (-1) or null.
     */
    public interface EventSink {
        void dispatch(String sender, String action, Object extra);
    }

    protected String screenName;
    protected EventSink navigation;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EventSink) {
            navigation = (EventSink) context;
        }
    }

    /**
     * Called by the host when the screen already shown is opened again with new arguments.
     */
    public void readArguments(Bundle args) {
    }
}
