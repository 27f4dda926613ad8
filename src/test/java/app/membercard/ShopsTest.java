/*
 * Tests shop search, shop details, the access page, phone, map and mail actions, favourites and
 * the call permission path on the running activity. setUp starts a returning member before every
 * test. openShopList and openShop move between pages by dispatching page names with a Bundle, and
 * they wait until the page's key view is built. Favourite changes are checked in the shared
 * favourite store and in the request bodies held by the server field, and pages that share the
 * store must agree after moving back. Dialogs are read from Robolectric's shown dialogs, and
 * started intents from the activity shadow.
 */
package app.membercard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;
import model.AppSettings;
import prefs.FavoritePrefs;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShopsTest extends StandInTest {

    RootActivityImpl activity;

    @Before
    public void setUp() {
        activity = Screens.start();
    }

    /**
     * Opens the shop search with the given arguments. It returns once the RecyclerView has laid
     * out at least one row, so rows can be tapped at once.
     */
    ShopFragment openShopList(Bundle args) {
        activity.dispatch("test", "move_search_shop", args);
        ShopFragment list = Screens.page(activity, "search_shop", RecyclerView.class);
        RecyclerView rows = Screens.find(list.getView(), RecyclerView.class).get(0);
        Screens.waitFor(() -> rows.getChildCount() > 0);
        return list;
    }

    /**
     * Opens one shop's detail page through the access_shop move and returns once an ImageButton is
     * built.
     */
    AccessFragment openShop(int shopId) {
        Bundle args = new Bundle();
        args.putInt("shop_id", shopId);
        activity.dispatch("ShopFragment", "move_access_shop", args);
        return Screens.page(activity, "access_shop", ImageButton.class);
    }

    @Test
    public void shopSearchTabListsEveryShopWithItsServerPicture() {
        // With the settings loaded here, the footer's access tab leads to the search page.
        activity.footerFragment.getView().findViewById(R.id.access_frame).performClick();
        ShopFragment list = Screens.page(activity, "search_shop", RecyclerView.class);
        RecyclerView rows = Screens.find(list.getView(), RecyclerView.class).get(0);
        Screens.waitFor(() -> rows.getChildCount() > 0);
        // The adapter must hold three shops, however many rows are laid out.
        assertEquals(3, rows.getAdapter().getItemCount());
        List<String> texts = Screens.texts(list.getView());
        assertTrue(texts.contains("現在地から探す"));
        assertTrue(texts.contains("MODS 仙台本店"));
        assertTrue(texts.contains("1.25"));
        // The first row's thumbnail is replaced by the stand-in's picture 1 (320 x 240).
        ShopFragment.ShopRow row = Screens.find(rows.getChildAt(0), ShopFragment.ShopRow.class).get(0);
        // loadedImage stays null until the picture download has finished.
        Screens.waitFor(() -> row.loadedImage != null);
        assertEquals(320, row.loadedImage.getWidth());
    }

    @Test
    public void rowTapOpensThatShop() {
        ShopFragment list = openShopList(new Bundle());
        RecyclerView rows = Screens.find(list.getView(), RecyclerView.class).get(0);
        // The second row opens shop id 2.
        Screens.find(rows.getChildAt(1), ShopFragment.ShopRow.class).get(0).performClick();
        AccessFragment shop = Screens.page(activity, "access_shop", ImageButton.class);
        assertEquals(2, shop.shop.getId());
        assertTrue(Screens.texts(shop.getView()).contains("MODS 一番町店"));
    }

    @Test
    public void accessTabShowsTheRootInfoAndItsBranches() throws Exception {
        // With shop search off, the access move shows the root shop info and its branch rows. A
        // branch row opens the page tagged branch with its own info, id 12.
        RootActivityImpl.appSettings = new AppSettings(new JSONObject("{\"shop_search\":false,\"images\":[1]}"));
        activity.dispatch("FooterFragment", "move_access", null);
        AccessFragment info = Screens.page(activity, "access", ImageButton.class);
        List<String> texts = Screens.texts(info.getView());
        assertTrue(texts.contains("MODS仙台"));
        assertTrue(texts.contains("一番町店"));
        // A branch row opens that branch.
        Screens.tap(info.getView(), "一番町店");
        AccessFragment branch = Screens.page(activity, "branch", ImageButton.class);
        assertEquals(12, branch.info.getId());
    }

    @Test
    public void callMapAndMailStartTheirIntents() {
        // With CALL_PHONE granted, confirming the dialog must start ACTION_CALL directly, with no
        // permission request.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        AccessFragment shop = openShop(1);
        List<ImageButton> buttons = Screens.find(shop.getView(), ImageButton.class);
        // In button order, 0 calls and 1 opens the map.
        buttons.get(0).performClick();
        Screens.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0222000001", call.getDataString());

        buttons.get(1).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        // The map intent is a geo query with the shop's position, checked only by its prefix.
        assertTrue(map.getDataString().startsWith("geo:0,0?q=38.2602"));

        // Mail has no ImageButton, so it is tapped by its label.
        Screens.tap(shop.getView(), activity.getString(R.string.access_mail));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:honten@example.jp", mail.getDataString());
    }

    @Test
    public void closingTheNoNumberDialogPlacesNoCall() {
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        // Shop 3 has no phone number, so the call button shows the call error. Confirming that
        // dialog starts nothing.
        AccessFragment shop = openShop(3);
        Screens.find(shop.getView(), ImageButton.class).get(0).performClick();
        Screens.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_call_error), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void favouriteAddAndRemoveReachTheServerAndBothScreens() {
        AccessFragment shop = openShop(3);
        // Shop 3 is not a favourite at the start, so the add frame shows. After the server call,
        // the remove frame takes its place.
        assertEquals(View.VISIBLE, shop.favoriteAddFrame.getVisibility());
        shop.favoriteAddFrame.getChildAt(0).performClick();
        Screens.waitFor(() -> shop.favoriteRemoveFrame.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, shop.favoriteAddFrame.getVisibility());
        assertTrue(RootActivityImpl.favoriteStore.getFavoriteIds().contains(3));
        // Comparing sets of the &-split body ignores field order. The body must carry exactly
        // FAVORITE_REGIST=true and FAVORITE_ID=3.
        assertEquals(java.util.Set.of("FAVORITE_REGIST=true", "FAVORITE_ID=3"), java.util.Set.of(new String(server.saved("favorites")).split("&")));

        // The favourites list (category -1, opened by page name) shows it: the store was kept.
        Bundle favourites = new Bundle();
        favourites.putInt("CATEGORY_ID", -1);
        // Category id -1 with a relaunch opens the favourites list, which must flag
        // filteredByFavorites and show one row.
        activity = Screens.launch("category_shop", favourites);
        ShopFragment list = Screens.page(activity, "category_shop", RecyclerView.class);
        RecyclerView rows = Screens.find(list.getView(), RecyclerView.class).get(0);
        Screens.waitFor(() -> rows.getChildCount() > 0);
        assertTrue(list.filteredByFavorites);
        assertEquals(1, rows.getChildCount());
        assertTrue(Screens.texts(rows).contains("MODS 泉中央店"));

        // Removing it from the list empties the list.
        tapStar(rows.getChildAt(0));
        // The star on the only row removes shop 3, and the store is polled until the removal
        // arrives.
        Screens.waitFor(() -> !RootActivityImpl.favoriteStore.getFavoriteIds().contains(3));
        assertFalse(RootActivityImpl.favoriteStore.getFavoriteIds().contains(3));
    }

    /** Taps the star of the list row that shows. */
    static void tapStar(View row) {
        for (ImageView star : Screens.find(row, ImageView.class)) {
            // ImageButtons are excluded so that other row buttons are not hit, and hidden stars
            // are skipped. If nothing matches, the method does nothing.
            if (star.getVisibility() == View.VISIBLE && star.hasOnClickListeners() && !(star instanceof ImageButton)) {
                star.performClick();
                return;
            }
        }
    }

    @Test
    public void theFavouritesListShowsAFavouriteAddedOnAnotherScreen() {
        // The add and the favourites list both stay in the same activity, unlike the relaunch in
        // the test above.
        openShop(3).favoriteAddFrame.getChildAt(0).performClick();
        Screens.waitFor(() -> RootActivityImpl.favoriteStore.getFavoriteIds().contains(3));
        Bundle favourites = new Bundle();
        favourites.putInt("CATEGORY_ID", -1);
        activity.dispatch("test", "move_category_shop", favourites);
        ShopFragment list = Screens.page(activity, "category_shop", RecyclerView.class);
        RecyclerView rows = Screens.find(list.getView(), RecyclerView.class).get(0);
        Screens.waitFor(() -> rows.getChildCount() > 0);
        assertEquals(1, rows.getAdapter().getItemCount());

        openShop(2).favoriteAddFrame.getChildAt(0).performClick();
        Screens.waitFor(() -> RootActivityImpl.favoriteStore.getFavoriteIds().contains(2));
        // Back returns to the list fragment built earlier. Without being rebuilt, it must pick up
        // shop 2 from the shared store, so its adapter grows from 1 to 2.
        activity.dispatch("test", "page_back", null);
        Screens.waitFor(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    @Test
    public void aFavouriteChangeTheServerRefusesLeavesNoDialogBehind() throws Exception {
        // After maintenance(), the changes from both the list's star and the detail page's add
        // frame are refused.
        maintenance();
        ShopFragment list = openShopList(new Bundle());
        tapStar(Screens.find(list.getView(), RecyclerView.class).get(0).getChildAt(0));
        AccessFragment shop = openShop(2);
        shop.favoriteAddFrame.getChildAt(0).performClick();
        // Every dialog shown so far is scanned, and exactly two ProgressDialogs must exist, one
        // for each screen's wait.
        List<ProgressDialog> waits = new ArrayList<>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                waits.add((ProgressDialog) dialog);
            }
        }
        assertEquals(2, waits.size());
        // Both screens poll about 20 s for a change the server never made.
        Screens.sleep(20500);
        Screens.waitFor(() -> !waits.get(0).isShowing() && !waits.get(1).isShowing());
        assertFalse(waits.get(0).isShowing());
        assertFalse(waits.get(1).isShowing());
        assertEquals(View.VISIBLE, shop.favoriteAddFrame.getVisibility());
    }

    @Test
    public void aRefusedCallPermissionIsNotAskedAgainOnReturnAndTheDialerCalls() {
        // Built with its own controller so that the activity can be paused and resumed. The intent
        // opens shop 1 directly.
        Intent intent = new Intent(activity, RootActivityImpl.class).putExtra("page", "access_shop").putExtra("shop_id", 1);
        ActivityController<RootActivityImpl> controller = Robolectric.buildActivity(RootActivityImpl.class, intent).setup();
        Screens.overlay(controller.get()).performClick();
        AccessFragment shop = Screens.page(controller.get(), "access_shop", ImageButton.class);
        Screens.find(shop.getView(), ImageButton.class).get(0).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        // CALL_PHONE is not granted, so the call button must request it with request code 1001.
        assertEquals(1001, asked.requestCode);

        // Refused: Android would now explain before asking again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.CALL_PHONE, true);
        // After a pause and resume with the rationale flag set, the last request must be the same
        // object, so nothing was asked again. An explanation dialog shows instead, and confirming
        // it opens the dialer with ACTION_DIAL.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(asked == shadowOf(controller.get()).getLastRequestedPermission());
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0222000001", dial.getDataString());
    }

    @Test
    public void aShopPictureInMaintenanceShowsTheNotice() throws Exception {
        // Under maintenance, the picture load on shop 1's page must bring up the maintenance
        // notice.
        maintenance();
        openShop(1);
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.dialog_maintenance),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void localFavouritesListFollowsTheKeptIds() {
        // The kept ids are a comma-ended list, here holding only shop 2. CategoryToShop is set as
        // the list's argument.
        FavoritePrefs.getInstance(activity).setIds("2,");
        Bundle args = new Bundle();
        args.putInt("CATEGORY_ID", -1);
        args.putBoolean("CategoryToShop", true);
        activity = Screens.launch("category_shop", args);
        ShopFragment list = Screens.page(activity, "category_shop", RecyclerView.class);
        RecyclerView rows = Screens.find(list.getView(), RecyclerView.class).get(0);
        Screens.waitFor(() -> rows.getChildCount() > 0);
        // Exactly one row must show, for the one kept shop.
        assertEquals(1, rows.getChildCount());
        assertTrue(Screens.texts(rows).contains("MODS 一番町店"));
    }
}
