/*
 * Robolectric tests of the product screens: a category grid, the all-products search, the
 * newest-first list and the notification list, each filled from the stub server's seeded data. The
 * helpers wait until a grid's adapter holds the expected number of rows, build each row view from
 * that adapter, and read its TextViews. Tapping a row's item layout must start the next activity
 * with the right extra, which the tests read through the base class's nextStarted or follow.
 */
package com.example.gazirbag;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProductsTest extends AppTestBase {
    /**
     * The category sent as the "items" extra. The seed has three products in it, and the newest
     * notification's tap must pass this same value on.
     */
    private static final String LADIES = "লেডিস কলেজ ব্যাগ";

    /**
     * Extras come as key, value pairs, so intent(cls, "items", LADIES) puts one string extra; an
     * odd count reads past the end of the array and throws.
     */
    private static Intent intent(Class<?> cls, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return i;
    }

    private static GridView grid(Activity a, int id, int rows) {
        GridView g = a.findViewById(id);
        // Waits for an exact count, so the test reads the loaded list rather than an empty or
        // partly filled one.
        waitFor(rows + " rows", () -> g.getAdapter() != null && g.getAdapter().getCount() == rows);
        return g;
    }

    private static View row(GridView g, int i) {
        // Passing a null convertView makes the adapter inflate and bind a fresh view on each call,
        // so every call returns a new view for that position.
        return g.getAdapter().getView(i, null, g);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static List<String> titles(GridView g) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < g.getAdapter().getCount(); i++) t.add(text(row(g, i), R.id.protitle));
        return t;
    }

    /** Taps the row and returns the code (product id) of the product DetailActivity is asked to show. */
    private static String tap(GridView g, int i) {
        // Checks that the tap starts DetailActivity before reading the "code" extra the detail
        // screen is given.
        row(g, i).findViewById(R.id.itemlay).performClick();
        Intent next = nextStarted();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("code");
    }

    @Test
    public void categoryGridShowsItsProductsAndATapShowsTheDetail() {
        Product_Activity a = start(Product_Activity.class, intent(Product_Activity.class, "items", LADIES));
        // The headline is the category name followed by a fixed Bengali suffix.
        assertEquals(LADIES + " এর প্রডাক্টগুলো..", text(a.getWindow().getDecorView(), R.id.itemhedline));
        GridView g = grid(a, R.id.girdview, 3);
        assertEquals(List.of("Ladies College Bag Red", "Ladies College Bag Blue", "Ladies College Bag Black"), titles(g));
        View first = row(g, 0);
        assertEquals("Tk.850", text(first, R.id.price));
        assertEquals("5%", text(first, R.id.discntview));

        first.findViewById(R.id.itemlay).performClick();
        DetailActivity d = follow(DetailActivity.class);
        View v = d.getWindow().getDecorView();
        assertEquals("Ladies College Bag Red", text(v, R.id.dtitle));
        assertEquals("Tk.850", text(v, R.id.priceTv));
        assertEquals("5%", text(v, R.id.discntview));
        assertEquals("Red ladies college bag with two zip pockets.", text(v, R.id.dDescription));
        assertEquals("Gazi", text(v, R.id.brandtv));
        assertEquals(d.getIntent().getStringExtra("stock"), text(v, R.id.dstock)); // stock changes with orders
        assertEquals("101", text(v, R.id.pcodenumber));
        // The seeded product 101 has two images, so the pager adapter holds two pages.
        assertEquals(2, ((ViewPager) d.findViewById(R.id.viewPager)).getAdapter().getCount());
    }

    @Test
    public void searchNarrowsAllProductsToMatchingTitles() {
        Allproduct_Activity a = start(Allproduct_Activity.class);
        // 12 is the size of the whole seeded catalogue, since the all-products endpoint applies no
        // filter.
        GridView g = grid(a, R.id.allpgirdview, 12);
        SearchView search = a.findViewById(R.id.searchView);
        search.setQuery("backpack", false);
        assertEquals(List.of("College Backpack Grey", "College Backpack Navy"), titles(g));
        // The upper-case query still matches "College Backpack Navy", so the filter ignores case,
        // and that product's code is "105".
        search.setQuery("NAVY", false);
        assertEquals("105", tap(g, 0));
    }

    @Test
    public void newProductsComeNewestFirst() throws Exception {
        // The path is relative to the working directory, so the test expects to run from the
        // project root, where the server reads the same seed.
        JSONArray seed = new JSONObject(Files.readString(Path.of("stubs/server/seed.json"))).getJSONArray("products");
        Map<String, String> added = new HashMap<>();
        for (int i = 0; i < seed.length(); i++) added.put(seed.getJSONObject(i).getString("title"), seed.getJSONObject(i).getString("added"));
        GridView g = grid(start(Newproduct.class), R.id.girdview, seed.length());
        List<String> t = titles(g);
        // The "added" values are compared as strings, which orders them as dates only while all
        // share one fixed-width format. The >= lets equal dates pass in either order; the server
        // breaks such ties by id.
        for (int i = 1; i < t.size(); i++) assertTrue(t.toString(), added.get(t.get(i - 1)).compareTo(added.get(t.get(i))) >= 0);
        assertEquals("103", tap(g, 0));
    }

    @Test
    public void notificationTapOpensThatProductList() {
        GridView g = grid(start(Shownoty.class), R.id.notygirdview, 3);
        View newest = row(g, 0);
        assertEquals("Ladies college bags: new colours", text(newest, R.id.noty_message));
        assertEquals("2024-03-05 09:15:00", text(newest, R.id.datetext));
        newest.findViewById(R.id.itemlay).performClick();
        assertEquals(LADIES, follow(Product_Activity.class).getIntent().getStringExtra("items"));
    }

    @Test
    public void aFailedRequestShowsTheListsFailureToast() {
        // The stub refuses an empty category (Volley's error callback).
        start(Product_Activity.class, intent(Product_Activity.class, "items", ""));
        // String.valueOf turns a null latest toast into "null", which fails startsWith, so the
        // wait keeps polling instead of throwing.
        waitFor("failure toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to load data: "));
    }
}
