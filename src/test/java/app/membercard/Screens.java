package app.membercard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.gartador.modssendai.RootActivityImpl;

/** Starts the app as a person would and waits for what its screens build on their threads. */
public final class Screens {

    /** Starts the app as a member who has finished the first-launch guide, and taps its overlay. */
    public static RootActivityImpl start() {
        returningMember();
        return launch(null, null);
    }

    /** The first-launch guide is behind the member: installing has ended. */
    public static void returningMember() {
        RuntimeEnvironment.getApplication().getSharedPreferences("modssendai_member", 0).edit()
                .putString("INSTALL_TAG", "INSTALL_END").commit();
    }

    /** Starts the app with the page and its arguments, if any, named in the launch intent: its overlay shows. */
    public static RootActivityImpl open(String page, Bundle args) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RootActivityImpl.class);
        if (page != null) {
            intent.putExtras(args).putExtra("page", page);
        }
        return Robolectric.buildActivity(RootActivityImpl.class, intent).setup().visible().get();
    }

    /** The view on top of the app's layout: the overlay until it is closed. */
    public static View overlay(RootActivityImpl activity) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return layout.getChildAt(layout.getChildCount() - 1);
    }

    /** Starts the app as open does and taps the overlay. */
    public static RootActivityImpl launch(String page, Bundle args) {
        RootActivityImpl activity = open(page, args);
        overlay(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Idles the main looper until the condition holds (at most 5 s of real time). */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The fragment of the page once its view is built and holds a view of the type. */
    public static <T extends Fragment> T page(RootActivityImpl activity, String page, Class<?> built) {
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(page);
            return fragment != null && fragment.getView() != null && !find(fragment.getView(), built).isEmpty();
        });
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getSupportFragmentManager().findFragmentByTag(page);
        return fragment;
    }

    /** Taps the first view with a click listener that shows the text. */
    public static void tap(View root, String text) {
        for (View view : find(root, View.class)) {
            if (view.hasOnClickListeners() && texts(view).contains(text)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("nothing to tap shows " + text);
    }

    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : find(root, TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    public static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        return found;
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
