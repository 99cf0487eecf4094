/*
 * Loads a product list from a JSON endpoint once per onCreate and keeps every product in
 * productList. The grid shows only shownList, the products whose title contains the current search
 * text, ignoring case. Both the fetch and each search change end in filter(), which refills
 * shownList in place and notifies the adapter. Subclasses reuse the same flow by passing their own
 * layout, grid id and URL to the protected constructor.
 */
package com.example.gazirbag;

import android.os.Bundle;
import android.util.Log;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists every product in Product_Activity's rows, filtered by title as the user types, and opens DetailActivity
 * on a tap.
 */
public class Allproduct_Activity extends AppCompatActivity {
    private GridView gridView;
    private ArrayList<HashMap<String, Object>> productList = new ArrayList<>();  // all products
    private ArrayList<HashMap<String, Object>> shownList = new ArrayList<>();    // products matching the search
    /**
     * The adapter holds this exact list object, so filter() must clear and refill it rather than
     * assign a new list.
     */
    private Product_Activity.ProductAdapter adapter = new Product_Activity.ProductAdapter(shownList);
    /**
     * Starts empty, and contains("") is true for any title, so every product shows until the user
     * types.
     */
    private String query = "";
    private final int layout, gridId;
    private final String apiUrl;

    public Allproduct_Activity() {
        this(R.layout.activity_allproduct, R.id.allpgirdview, "https://shop-server.example/allproduct.php");
    }

    /** For product lists of the same shape: Newproduct, whose layout has no search. */
    protected Allproduct_Activity(int layout, int gridId, String apiUrl) {
        this.layout = layout;
        this.gridId = gridId;
        this.apiUrl = apiUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.navy_blue));
        gridView = findViewById(gridId);
        gridView.setAdapter(adapter);
        SearchView searchView = findViewById(R.id.searchView);
        // Null when the layout has no view with this id. Then query stays "" and the grid shows
        // everything.
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Returning false leaves submit to the SearchView's default handling, since the
                // grid already follows each keystroke.
                @Override public boolean onQueryTextSubmit(String text) { return false; }
                @Override public boolean onQueryTextChange(String text) { query = text; filter(); return true; }
            });
        }
        fetchData();
    }

    private void filter() {
        shownList.clear();
        String q = query.toLowerCase();
        for (HashMap<String, Object> product : productList) {
            // Example: the query "Bag" lowercases to "bag" and matches the title "School BAG".
            if (((String) product.get("title")).toLowerCase().contains(q)) shownList.add(product);
        }
        adapter.notifyDataSetChanged();
    }

    private void fetchData() {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, apiUrl, null,
                response -> {
                    try {
                        JSONArray productsArray = response.getJSONArray("products");
                        for (int i = 0; i < productsArray.length(); i++) {
                            // productData turns each JSON element into the map the adapter reads.
                            productList.add(Product_Activity.productData(productsArray.getJSONObject(i)));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Failed to parse data", Toast.LENGTH_SHORT).show();
                    }
                    // Runs after a parse error too, so products added before the failing element
                    // are still shown.
                    filter();
                },
                error -> {
                    Toast.makeText(this, "Failed to load data: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    Log.e("VolleyError", error.toString());
                });
        Volley.newRequestQueue(this).add(jsonObjectRequest);
    }
}
