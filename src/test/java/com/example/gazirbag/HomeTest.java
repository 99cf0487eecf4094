/*
 * Drives MainActivity's notice, shop header, tiles, drawer and toolbar menus, plus
 * NotificationWorker, against the stub servers. Most tests log in as the seeded shop, whose
 * session holds id "1" and the name "Seed Store". Tests that need a shop with no orders sign up a
 * new one. Menu items are triggered directly through their menus, and results are read from
 * dialogs, toasts, started intents or posted notifications after waitFor has run the main looper.
 */
package com.example.gazirbag;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {
    /**
     * Invokes the navigation menu item as a tap would, without opening the drawer.
     */
    private static void drawer(MainActivity home, int id) {
        ((NavigationView) home.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(id, 0);
    }

    private static AlertDialog dialogShowing() {
        // The dialog may only appear after a network answer is handled, so the test waits until
        // the latest one exists and is showing.
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void homeShowsNoticeShopAndTwelveTilesAndSchedulesTheWorker() throws Exception {
        logIn("01711000000", "123456");
        MainActivity home = start(MainActivity.class);
        // The expected notice is read straight from the server, so the test does not depend on its
        // exact text.
        String notice = new JSONArray(get("https://api.example/show_notice.php")).getJSONObject(0).getString("notice_text");
        TextView marquee = home.findViewById(R.id.maequee);
        waitFor("the notice", () -> notice.equals(marquee.getText().toString()));
        assertTrue(notice.endsWith("Welcome to the stub shop."));
        assertEquals("Seed Store", ((TextView) home.findViewById(R.id.user_name)).getText().toString());
        assertEquals("1", ((TextView) home.findViewById(R.id.useridnumber)).getText().toString());
        GridView grid = home.findViewById(R.id.gridviewid);
        assertEquals(12, grid.getAdapter().getCount());
        Set<String> titles = new HashSet<>();
        // Every tile must show its arrayList entry's title in the sutonymj font and must have an
        // icon drawable.
        for (int i = 0; i < 12; i++) {
            android.view.View tile = grid.getAdapter().getView(i, null, grid);
            TextView title = tile.findViewById(R.id.titleid);
            assertEquals(home.arrayList.get(i).get("title"), title.getText().toString());
            assertEquals(ResourcesCompat.getFont(home, R.font.sutonymj), title.getTypeface());
            assertNotNull(((ImageView) tile.findViewById(R.id.travelicon)).getDrawable());
            titles.add(title.getText().toString());
        }
        // Twelve distinct entries in the set means no two tiles share a title.
        assertEquals(12, titles.size());
        // Starting MainActivity must have enqueued the unique work named "NotificationWorker".
        assertFalse(WorkManager.getInstance(home).getWorkInfosForUniqueWork("NotificationWorker").get().isEmpty());
    }

    @Test
    public void tileOptionOpensProductsAndTheTapFetchesTheDue() throws Exception {
        JSONObject shop = newShop();
        MainActivity home = start(MainActivity.class);
        // The wait below passes only once tapping the tile has fetched the new shop's due and
        // replaced this placeholder.
        SavedList_Activity.dueamount = "stale";
        GridView grid = home.findViewById(R.id.gridviewid);
        // Tile 0 opens a dialog of options, and option 0 starts the product list with that tile's
        // category in the "items" extra.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        ListView options = dialogShowing().getListView();
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        assertEquals("লেডিস কলেজ ব্যাগ", nextStarted().getStringExtra("items"));
        waitFor("the due", () -> shop.optString("due").equals(SavedList_Activity.dueamount));
    }

    @Test
    public void orderStatusShowsTheLastOrdersStatusOrNotFound() throws Exception {
        logIn("01711000000", "123456");
        drawer(start(MainActivity.class), R.id.orderstatus);
        // The seeded shop's last order has the status "Pending", which the dialog shows as its
        // message.
        waitFor("the status", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Pending".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // A newly signed-up shop has no orders, so the same menu item shows a toast instead of a
        // dialog.
        newShop();
        drawer(start(MainActivity.class), R.id.orderstatus);
        waitForToast("\u0995\u09cb\u09a8\u09cb \u0985\u09b0\u09cd\u09a1\u09be\u09b0 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf");
    }

    @Test
    public void privacyShowsTheServersTextWithoutHtml() throws Exception {
        logIn("01711000000", "123456");
        drawer(start(MainActivity.class), R.id.privacy);
        // The policy dialog's view is a ScrollView whose first child is the TextView holding the
        // text.
        TextView text = (TextView) ((ScrollView) shadowOf(dialogShowing()).getView()).getChildAt(0);
        waitFor("the policy", () -> text.getText().toString().contains("Nothing is shared with third parties."));
        assertTrue(text.getText().toString().startsWith("Privacy Policy"));
        // The absence of any '<' shows that the server's HTML markup was not shown as raw tags.
        assertFalse(text.getText().toString().contains("<"));
    }

    @Test
    public void drawerHomeNotificationsAndAboutUs() throws Exception {
        logIn("01711000000", "123456");
        MainActivity home = start(MainActivity.class);
        drawer(home, R.id.mhome);
        waitForToast("Home clicked");
        drawer(home, R.id.notification);
        // The notifications item only asks to start Shownoty, and the test checks that request
        // without starting it.
        assertEquals(Shownoty.class.getName(), nextStarted().getComponent().getClassName());
        drawer(home, R.id.aboutus);
        TextView about = follow(AboutusActivity.class).findViewById(R.id.aboutText);
        assertTrue(about.getText().toString().startsWith("Gazir Bag is a wholesale shop app"));
    }

    @Test
    public void shareShowsTheQrCode() throws Exception {
        logIn("01711000000", "123456");
        MainActivity home = start(MainActivity.class);
        ((MaterialToolbar) home.findViewById(R.id.mtoolbar)).getMenu().performIdentifierAction(R.id.share, 0);
        // The share dialog must show a rendered QR image.
        assertNotNull(((ImageView) dialogShowing().findViewById(R.id.qrImage)).getDrawable());
    }

    @Test
    public void workerPostsTheNewestNotificationOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JSONObject newest = new JSONObject(get("https://shop-backend.example/get_notifications.php"))
                .getJSONArray("notifications").getJSONObject(0);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Building the parameters by hand lets doWork run synchronously on the test thread,
        // outside WorkManager.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(),
                new WorkerParameters.RuntimeExtras(), 1, null, null, null, null, null);
        // The first run must post exactly one notification, whose title, text and tap target come
        // from the newest server entry.
        assertEquals(ListenableWorker.Result.success(), new NotificationWorker(app, params).doWork());
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(newest.getString("title"), posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(newest.getString("message"), posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Shownoty.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        // The posted notifications are cleared, so any notification the second run posts would
        // show up below.
        manager.cancelAll();
        assertEquals(ListenableWorker.Result.success(), new NotificationWorker(app, params).doWork());
        // The second run succeeds but must not post the same newest notification again.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
