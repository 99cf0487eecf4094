/*
 * Exercises the cart and the order flow end to end. add reaches each cart entry the way a user
 * would, from product list to detail screen to quantity dialog to cart. The cart lives in
 * SavedList_Activity's static list, which is cleared before each test, so successive add calls
 * within one test accumulate items. stock reads product stock straight from the server, so the
 * tests can check that stock is taken only when an order is confirmed. The last test starts
 * Sent_confirmation directly with an unknown shop id to exercise a failed upload.
 */
package com.example.gazirbag;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Cart and sending an order (products 109-111 only: no other test orders them). */
public class OrderTest extends AppTestBase {
    /**
     * Category names as sent in the "items" extra; the tests find products 109 and 110 under
     * CABLES and 111 under CHARGERS.
     */
    private static final String CABLES = "Excell Type C", CHARGERS = "Oppo,Vivo, Samsung";

    /** A product row tapped in Product_Activity's list → DetailActivity → buy now, + (quantity-1) times, save. */
    private static SavedList_Activity add(String category, String id, int quantity) {
        Product_Activity products = start(Product_Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Product_Activity.class).putExtra("items", category));
        GridView grid = products.findViewById(R.id.girdview);
        waitFor("products", () -> grid.getAdapter() != null);
        // Scans the product maps until one's "code" equals the id; the test relies on the product
        // being in that category.
        for (int i = 0; ; i++) {
            if (id.equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("code"))) {
                grid.getAdapter().getView(i, null, grid).findViewById(R.id.itemlay).performClick();
                break;
            }
        }
        // Buy now opens a quantity dialog that starts at 1, so a quantity of 3 takes two taps on
        // increase.
        follow(DetailActivity.class).findViewById(R.id.buynow).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int k = 1; k < quantity; k++) dialog.findViewById(R.id.increase_button).performClick();
        assertEquals(String.valueOf(quantity), ((TextView) dialog.findViewById(R.id.quantity_text)).getText().toString());
        dialog.findViewById(R.id.save_to_order_button).performClick();
        return follow(SavedList_Activity.class);
    }

    private static String text(Object view, int id) {
        // Dialog and View both provide findViewById but share no common type, hence the cast
        // chosen by instanceof.
        Object v = view instanceof Dialog ? ((Dialog) view).findViewById(id) : ((View) view).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static String row(SavedList_Activity cart, int i) {
        ListView list = cart.findViewById(R.id.selected_items_list);
        View row = list.getAdapter().getView(i, null, list);
        // A row reads as name|quantity|price|total|id, for example "Excell Type C Cable
        // 1m|2P|150|300|Id:109".
        return text(row, R.id.product_name_text) + "|" + text(row, R.id.quantity_text) + "|" + text(row, R.id.price_text)
                + "|" + text(row, R.id.total_text) + "|" + text(row, R.id.id_name_text);
    }

    /** Taps row i's cancel button and answers Yes. */
    private static void delete(SavedList_Activity cart, int i) {
        ListView list = cart.findViewById(R.id.selected_items_list);
        list.getAdapter().getView(i, null, list).findViewById(R.id.cancel_button).performClick();
        // The delete confirmation is an AppCompat dialog, so its title is read from AppCompat's
        // alertTitle view.
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete Item", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper applies the deletion to the list and the total before the
        // caller's next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int stock(String id) throws Exception {
        // Each call fetches the server's product list afresh, so it sees stock changes made by
        // orders.
        JSONArray a = new JSONObject(get("https://shop-server.example/allproduct.php")).getJSONArray("products");
        for (int i = 0; ; i++) if (a.getJSONObject(i).getString("id").equals(id)) return a.getJSONObject(i).getInt("stock");
    }

    @Test
    public void theCartListsDeletesAndRefusesAnEmptySend() {
        Locale.setDefault(Locale.GERMANY); // a comma decimal separator
        // Two of product 109 at 150 each give a row total of 300.
        SavedList_Activity cart = add(CABLES, "109", 2);
        cart.findViewById(R.id.increment_button).performClick(); // add more → home
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        cart = add(CABLES, "110", 1);
        assertEquals(2, ((ListView) cart.findViewById(R.id.selected_items_list)).getAdapter().getCount());
        assertEquals("Excell Type C Cable 1m|2P|150|300|Id:109", row(cart, 0));
        assertEquals("Excell Type C Cable 2m|1P|200|200|Id:110", row(cart, 1));
        // The cart total is 300 + 200 = 500, and it still has a dot under the German default
        // locale set above, so its formatting does not follow that locale.
        assertEquals(" 500.00", text(cart.getWindow().getDecorView(), R.id.totalview));

        delete(cart, 0);
        assertEquals("Item deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ListView) cart.findViewById(R.id.selected_items_list)).getAdapter().getCount());
        assertEquals("Excell Type C Cable 2m|1P|200|200|Id:110", row(cart, 0));
        assertEquals(" 200.00", text(cart.getWindow().getDecorView(), R.id.totalview));

        delete(cart, 0);
        // With both rows deleted the total is zero, and sending is then refused with a toast.
        assertEquals(" 0.00", text(cart.getWindow().getDecorView(), R.id.totalview));
        cart.findViewById(R.id.send_button).performClick();
        assertEquals("Please select a minimum order to proceed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aQuantityAboveTheStockStopsTheOrder() throws Exception {
        int before = stock("111");
        // Asking for one more than the server's stock must be refused when the order is sent.
        SavedList_Activity cart = add(CHARGERS, "111", before + 1);
        cart.findViewById(R.id.send_button).performClick();
        waitForToast("Stock insufficient for product ID: 111");
        // The refused order leaves the server's stock unchanged.
        assertEquals(before, stock("111"));
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok)); // no address dialog
    }

    @Test
    public void aFullOrderIsSentWithItsMemoAndDue() throws Exception {
        // This shop is signed up here rather than through newShop, so its starting due is 250 and
        // its owner name is unique, which the dialog checks rely on.
        String mobile = String.format("018%08d", System.nanoTime() % 100_000_000L), owner = "Owner " + mobile;
        post("https://app-server.example/signup.php", "mplaces", "Sylhet", "mnames", "Zindabazar", "shopnames", "Order " + mobile,
                "owners", owner, "mobiles", mobile, "passwords", "pw", "nulldue", "250", "device_token", "");
        String id = logIn(mobile, "pw").getString("id");
        start(MainActivity.class);
        // The test takes 3 of product 109 at 150 (450) and 2 of product 110 at 200 (400), giving
        // the 850.00 shown in the address dialog.
        int s109 = stock("109"), s110 = stock("110");
        add(CABLES, "109", 3);
        SavedList_Activity cart = add(CABLES, "110", 2);
        cart.findViewById(R.id.send_button).performClick();
        // The dialog's fields are filled from a server answer, so the test waits for the owner
        // name to arrive.
        waitFor("address", () -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null
                && text(ShadowDialog.getLatestDialog(), R.id.tiet_owner_name).equals(owner));
        Dialog address = ShadowDialog.getLatestDialog();
        assertEquals("Order " + mobile + "|" + mobile + "|Sylhet|Zindabazar|Your last Due is250Tk|850.00",
                text(address, R.id.tiet_shop_name) + "|" + text(address, R.id.tiet_mobile_number) + "|"
                        + text(address, R.id.actv_select_market) + "|" + text(address, R.id.actv_market_name) + "|"
                        + text(address, R.id.dueid) + "|" + text(address, R.id.curenttotalid));
        address.cancel(); // no stock is taken for an order not confirmed
        // Sleeping and then running the looper lets any request caused by the cancel reach the
        // server before stock is compared.
        sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s109 + " " + s110, stock("109") + " " + stock("110"));

        cart.findViewById(R.id.send_button).performClick();
        // The new dialog must be a different one from the cancelled dialog.
        waitFor("address", () -> ShadowDialog.getLatestDialog() != address
                && text(ShadowDialog.getLatestDialog(), R.id.tiet_owner_name).equals(owner));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        waitFor("stock update", () -> {
            // BooleanSupplier cannot throw checked exceptions, so the failure of stock is rethrown
            // unchecked.
            try { return stock("109") == s109 - 3 && stock("110") == s110 - 2; } catch (Exception e) { throw new RuntimeException(e); }
        });

        Sent_confirmation confirm = follow(Sent_confirmation.class);
        Bitmap page = ((BitmapDrawable) ((ImageView) confirm.findViewById(R.id.pdfviews)).getDrawable()).getBitmap();
        // The rendered memo page is 1200 by 2*100 + 1200 = 1400 pixels, matching the PDF's
        // MediaBox checked below.
        assertEquals(1200 + "x" + (2 * 100 + 1200), page.getWidth() + "x" + page.getHeight());
        assertEquals(Color.LTGRAY, page.getPixel(1100, 490)); // the memo's table header, as drawn
        confirm.findViewById(R.id.confirm).performClick();
        // The confirm button is disabled as soon as it is tapped, while the upload runs.
        assertFalse(confirm.findViewById(R.id.confirm).isEnabled());
        waitForToast("Notification Sent!");
        // The stub notification endpoint records the push, whose text includes the owner's name.
        assertTrue(get("https://onesignal.com/api/v1/notifications").contains("New Order আসছে!: " + owner));
        // A successful send empties the shared cart.
        assertTrue(SavedList_Activity.arrayList.isEmpty());

        // Memos come newest first, so entry 0 is the order just sent.
        JSONObject memo = new JSONObject(get("https://shop-server.example/my_memos.php?userid=" + id)).getJSONArray("memos").getJSONObject(0);
        // The memo total is the cart's 850 plus the shop's earlier due of 250, giving 1100.0,
        // which also becomes the shop's new due.
        assertEquals("1100.0", memo.getString("total"));
        assertEquals(memo.getString("Id"), get("https://api.example/lastorderid.php?user_id=" + id));
        assertEquals("Pending", get("https://api.example/getstatus.php?order_id=" + memo.getString("Id")));
        assertEquals("1100.0", new JSONObject(get("https://api.example/get_dueamount.php?id=" + id)).getString("due_amount"));
        String pdf = get(memo.getString("memo"));
        // The uploaded memo is a one-page PDF with the same 1200 by 1400 page size.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Count 1 ") && pdf.contains("/MediaBox [0 0 1200 1400]"));

        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Order Sent Successfully!!!", shadowOf(done).getTitle().toString());
        // The negative button opens the shop's memos with its id; the positive button on the same
        // dialog goes home with the task cleared.
        done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent memos = nextStarted();
        assertEquals(Mymemo_Activity.class.getName() + "|" + id, memos.getComponent().getClassName() + "|" + memos.getStringExtra("useridnumber"));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void aFailedUploadTurnsTheButtonBackOn() throws Exception {
        // A minimal PDF header is enough for the screen to attempt the upload.
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "memo.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n".getBytes());
        // Shop id 999999 is unknown to the server, so the upload fails.
        Sent_confirmation confirm = start(Sent_confirmation.class, new Intent(RuntimeEnvironment.getApplication(), Sent_confirmation.class)
                .putExtra("pdfFilePath", pdf.getAbsolutePath()).putExtra("name", "Nobody").putExtra("number", "01900000000")
                .putExtra("todaytotal", " 100.00").putExtra("useridnumber", "999999").putExtra("dueamount", 100.0));
        confirm.findViewById(R.id.confirm).performClick();
        assertFalse(confirm.findViewById(R.id.confirm).isEnabled());
        // After the failure the button is turned back on, so the user can try again.
        waitFor("button on", () -> confirm.findViewById(R.id.confirm).isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to upload PDF"));
        // The failed upload leaves no memo recorded for that id.
        assertEquals("{\"memos\":[]}", get("https://shop-server.example/my_memos.php?userid=999999"));
    }
}
