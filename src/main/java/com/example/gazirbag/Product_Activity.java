/*
 * Lists the products of one category in a grid and opens a detail screen for a tapped product.
 * onCreate reads the category name from the intent, shows it in the headline and calls fetchData,
 * which requests that category's products through Volley. Each element of the "products" array is
 * turned by productData into a map of strings plus an image-URL list. These maps are appended to
 * productList, which is handed to a new ProductAdapter. The adapter draws title, price, discount
 * and thumbnail per row and, on a tap, copies the map's entries into intent extras for
 * DetailActivity.
 */
package com.example.gazirbag;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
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
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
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

public class Product_Activity extends AppCompatActivity {

    private TextView itemheadline;
    private GridView gridView;
    /**
     * Only ever appended to: each successful response adds its products after any already present.
     */
    private ArrayList<HashMap<String, Object>> productList = new ArrayList<>();  // Store all product data

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.navy_blue));
        itemheadline = findViewById(R.id.itemhedline);
        gridView = findViewById(R.id.girdview);

        Intent intent = getIntent();
        // The same name feeds both the headline text and the server query.
        String categoryName = intent.getStringExtra("items");

        itemheadline.setText(categoryName+ " এর প্রডাক্টগুলো..");

        fetchData(categoryName);
    }

    @SuppressLint("SetTextI18n")
    private void fetchData(String catagory) {

        // Uri.encode escapes the category so spaces and non-ASCII characters arrive intact in the
        // query string.
        String apiUrl = "https://shop-server.example/showbasedcata.php?category="+Uri.encode(catagory);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, apiUrl, null,
                response -> {
                    try {
                        // Extract the array "products" from the JSON object
                        JSONArray productsArray = response.getJSONArray("products");

                        // A JSONException from any element stops the loop; elements added before
                        // it stay in productList, but no adapter is set.
                        for (int i = 0; i < productsArray.length(); i++) {
                            productList.add(productData(productsArray.getJSONObject(i)));
                        }

                        // Initialize the GridView after data is processed
                        gridView.setAdapter(new ProductAdapter(productList));

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(Product_Activity.this, "Failed to parse data", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    Toast.makeText(Product_Activity.this, "Failed to load data: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    Log.e("VolleyError", error.toString());
                });

        // A new queue is created on each fetchData call and is not kept in a field.
        RequestQueue requestQueue = Volley.newRequestQueue(Product_Activity.this);
        requestQueue.add(jsonObjectRequest);
    }

    /** One product of the server's "products" array, as the list and DetailActivity read it. */
    static HashMap<String, Object> productData(JSONObject product) throws JSONException {
        // getString throws when a key is missing but turns numbers into text, so a numeric price
        // 250 is stored as "250".
        String title = product.getString("title");
        String price = product.getString("price");
        String brand = product.getString("brand");
        String stock = product.getString("stock");
        String thumbnailURL = product.getString("thumbnail");
        String description = product.getString("description");
        String discountPersent = product.getString("discountPercentage");
        // The server's "id" is stored under "code" and "discountPercentage" under "discount", so
        // readers of the map must use these stored keys.
        String code = product.getString("id");

        // Extract image URLs from the sub-array
        JSONArray imagesArray = product.getJSONArray("images");
        ArrayList<String> imageList = new ArrayList<>();
        for (int j = 0; j < imagesArray.length(); j++) {
            // optString converts each element to text without throwing, so the list has one entry
            // per array element.
            String imageUrl = imagesArray.optString(j);
            imageList.add(imageUrl);
        }

        // Store product details in the ArrayList for later use
        HashMap<String, Object> productData = new HashMap<>();
        productData.put("title", title);
        productData.put("price", price);
        productData.put("brand", brand);
        productData.put("stock", stock);
        productData.put("thumbnail", thumbnailURL);
        productData.put("description", description);
        productData.put("discount", discountPersent);
        productData.put("code", code);
        // Every value is a String except "images", an ArrayList<String>; the casts in
        // ProductAdapter depend on this layout.
        productData.put("images", imageList);
        return productData;
    }

    /**
     * Reads the activity's list by reference and casts the map values back to the types stored in
     * productData. Allproduct_Activity shows its rows with it too.
     */
    public static class ProductAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, Object>> productList;

        public ProductAdapter(ArrayList<HashMap<String, Object>> productList) {
            this.productList = productList;
        }

        @Override
        public int getCount() {
            return productList.size();
        }

        @Override
        public Object getItem(int position) {
            return productList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused when one is given, but its child views are looked up again
            // on each call.
            if (convertView == null){
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.list_product, parent, false);
            }
            TextView discoutTxt=convertView.findViewById(R.id.discntview);
            RoundedImageView imageView = convertView.findViewById(R.id.imageView1);
            TextView ptite = convertView.findViewById(R.id.protitle);
            TextView price=convertView.findViewById(R.id.price);

            // Get product data from the list
            HashMap<String, Object> product = productList.get(position);
            // These casts assume the map came from productData; a value of another type under
            // these keys would throw ClassCastException.
            String title = (String) product.get("title");
            String tk = (String) product.get("price");
            String discount = (String) product.get("discount");
            String imageUrl = (String) product.get("thumbnail");

            ptite.setText(title);
            // Example: price "250" and discount "10" display as "Tk.250" and "10%".
            price.setText("Tk."+tk);
            discoutTxt.setText(discount+"%");
            // Set the image using Glide
            if(Build.VERSION.SDK_INT<29) {
            Glide.with(parent.getContext())
                    .load(imageUrl)  // Load image from the URL
                    .placeholder(R.drawable.product)  // Optional: placeholder image while loading
                    .error(R.drawable.cancelbtn)  // Optional: error image if loading fails
                    .into(imageView);
        }
            Picasso.get().load(imageUrl).fit().placeholder(R.drawable.product).into(imageView);

            RelativeLayout itemlay=convertView.findViewById(R.id.itemlay);
            // The listener is replaced each time the row is bound, so a tap uses the map of the
            // position currently shown.
            itemlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(v.getContext(),DetailActivity.class);
                    intent.putExtra("ptitle",(String) product.get("title"));
                    intent.putExtra("price",(String) product.get("price"));
                    intent.putExtra("discount",(String) product.get("discount"));
                    intent.putExtra("description",(String) product.get("description"));
                    intent.putExtra("brand",(String) product.get("brand"));
                    intent.putExtra("stock",(String) product.get("stock"));
                    intent.putExtra("thumbnail",(String) product.get("thumbnail"));
                    intent.putExtra("code",(String) product.get("code"));
                    // This unchecked cast holds because productData always stores an
                    // ArrayList<String> under "images".
                    intent.putStringArrayListExtra("images",(ArrayList<String>) product.get("images"));
                    // Starting from the view's context uses whichever activity hosts the grid, so
                    // no activity type is fixed here.
                    v.getContext().startActivity(intent);
                }
            });
            return convertView;
        }
    }
}
