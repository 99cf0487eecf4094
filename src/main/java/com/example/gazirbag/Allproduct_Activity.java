package com.example.gazirbag;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists every product, filtered by title as the user types, and opens DetailActivity on a tap.
 */
public class Allproduct_Activity extends AppCompatActivity {
    private GridView gridView;
    private ArrayList<HashMap<String, Object>> productList = new ArrayList<>();  // all products
    private ArrayList<HashMap<String, Object>> shownList = new ArrayList<>();    // products matching the search
    private ProductAdapter adapter = new ProductAdapter();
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
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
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
                            JSONObject product = productsArray.getJSONObject(i);
                            HashMap<String, Object> productData = new HashMap<>();
                            productData.put("title", product.getString("title"));
                            productData.put("price", product.getString("price"));
                            productData.put("brand", product.getString("brand"));
                            productData.put("stock", product.getString("stock"));
                            productData.put("thumbnail", product.getString("thumbnail"));
                            productData.put("description", product.getString("description"));
                            productData.put("discount", product.getString("discountPercentage"));
                            productData.put("code", product.getString("id"));
                            JSONArray imagesArray = product.getJSONArray("images");
                            ArrayList<String> imageList = new ArrayList<>();
                            for (int j = 0; j < imagesArray.length(); j++) imageList.add(imagesArray.optString(j));
                            productData.put("images", imageList);
                            productList.add(productData);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Failed to parse data", Toast.LENGTH_SHORT).show();
                    }
                    filter();
                },
                error -> {
                    Toast.makeText(this, "Failed to load data: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    Log.e("VolleyError", error.toString());
                });
        Volley.newRequestQueue(this).add(jsonObjectRequest);
    }

    public class ProductAdapter extends BaseAdapter {
        @Override public int getCount() { return shownList.size(); }
        @Override public Object getItem(int position) { return shownList.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(Allproduct_Activity.this).inflate(R.layout.list_product, parent, false);
            }
            TextView discoutTxt = convertView.findViewById(R.id.discntview);
            RoundedImageView imageView = convertView.findViewById(R.id.imageView1);
            TextView ptite = convertView.findViewById(R.id.protitle);
            TextView price = convertView.findViewById(R.id.price);
            HashMap<String, Object> product = shownList.get(position);
            String imageUrl = (String) product.get("thumbnail");

            ptite.setText((String) product.get("title"));
            price.setText("Tk." + product.get("price"));
            discoutTxt.setText(product.get("discount") + "%");
            if (Build.VERSION.SDK_INT < 29) {
                Glide.with(Allproduct_Activity.this).load(imageUrl).placeholder(R.drawable.product)
                        .error(R.drawable.cancelbtn).into(imageView);
            }
            Picasso.get().load(imageUrl).fit().placeholder(R.drawable.product).into(imageView);

            RelativeLayout itemlay = convertView.findViewById(R.id.itemlay);
            itemlay.setOnClickListener(v -> {
                Intent intent = new Intent(Allproduct_Activity.this, DetailActivity.class);
                intent.putExtra("ptitle", (String) product.get("title"));
                intent.putExtra("price", (String) product.get("price"));
                intent.putExtra("discount", (String) product.get("discount"));
                intent.putExtra("description", (String) product.get("description"));
                intent.putExtra("brand", (String) product.get("brand"));
                intent.putExtra("stock", (String) product.get("stock"));
                intent.putExtra("thumbnail", (String) product.get("thumbnail"));
                intent.putExtra("code", (String) product.get("code"));
                intent.putStringArrayListExtra("images", (ArrayList<String>) product.get("images"));
                startActivity(intent);
            });
            return convertView;
        }
    }
}
