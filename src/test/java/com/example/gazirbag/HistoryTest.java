/*
 * Checks the shop's payment history, memo list and delivered-order screens against the stub
 * server's seeded data for shop "1", and against a freshly signed-up shop that has none. Each test
 * opens a screen with the same user-id extra the toolbar passes. It then waits until the grid's
 * adapter is set, which happens only once the network answer has run on the main looper. Finally
 * it reads every row's TextViews into joined strings, so one list comparison checks both the order
 * and the content of the rows.
 */
package com.example.gazirbag;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class HistoryTest extends AppTestBase {
    /** The screen for the shop, started with the extra MainActivity's toolbar passes. */
    private static <T extends Activity> T open(Class<T> cls, String userid) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("useridnumber", userid));
    }

    private static GridView rows(Activity a, int id) {
        GridView g = a.findViewById(id);
        // A null adapter means the server's answer has not been handled yet; reading rows before
        // this would fail.
        waitFor("rows", () -> g.getAdapter() != null);
        return g;
    }

    /** Each row's texts of the given views, joined by " ". */
    private static List<String> texts(GridView g, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            // Passing a null convertView builds a fresh row from the adapter's data for each
            // position, independent of what is laid out on screen.
            View row = g.getAdapter().getView(i, null, g);
            StringBuilder s = new StringBuilder();
            // The length check puts a space before each text except while the builder is still
            // empty, so ids datetext and sentamount give "2024-01-12 1000".
            for (int id : ids) s.append(s.length() == 0 ? "" : " ").append(((TextView) row.findViewById(id)).getText());
            rows.add(s.toString());
        }
        return rows;
    }

    @Test
    public void paymentHistoryShowsEachPaymentAndTheNewDue() {
        GridView g = rows(open(Payment_history.class, "1"), R.id.historygirdview);
        // Each expected string holds the date, sent amount, due at that time and new due, in that
        // order.
        assertEquals(List.of("2024-01-12 1000 200 800", "2024-02-01 200 0 400", "2024-02-18 600 350 250", "2024-03-05 150.5 199.5 N/A"),
                texts(g, R.id.datetext, R.id.sentamount, R.id.nowdueeamount, R.id.newdue));
    }

    @Test
    public void memosListTheShopsOrdersAndATapViewsTheMemo() {
        GridView g = rows(open(Mymemo_Activity.class, "1"), R.id.girdvieworder);
        List<String> memos = texts(g, R.id.datetext, R.id.pcodenumber, R.id.totalviewtext);
        // Orders sent by other tests are newer; the seeded ones come last, newest first.
        assertEquals(List.of("2024-03-20 1003 500", "2024-02-15 1002 950", "2024-01-10 1001 1200"), memos.subList(memos.size() - 3, memos.size()));
        // The last row is order 1001, as the assertion above shows, so the intent must open that
        // order's memo PDF.
        g.getAdapter().getView(memos.size() - 1, null, g).findViewById(R.id.itemlay).performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop-server.example/memos/1001.pdf", view.getDataString());
    }

    @Test
    public void deliveredListsOnlyDeliveredOrders() {
        GridView g = rows(open(DeliveryActivity.class, "1"), R.id.girdvieworder);
        // Order 1003 is among the memos but must not appear here.
        assertEquals(List.of("1002", "1001"), texts(g, R.id.pcodenumber));
    }

    @Test
    public void aShopWithNoOrdersSeesNoMemosAndNoPayments() throws Exception {
        String id = newShop().getString("id");
        Mymemo_Activity memos = open(Mymemo_Activity.class, id);
        // The grid is hidden and the "no orders" text is shown only after the empty answer
        // arrives, hence the wait.
        waitFor("no memos text", () -> memos.findViewById(R.id.no_orders_text).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, memos.findViewById(R.id.girdvieworder).getVisibility());
        Payment_history history = open(Payment_history.class, id);
        waitFor("history hidden", () -> history.findViewById(R.id.historygirdview).getVisibility() == View.GONE);
    }
}
