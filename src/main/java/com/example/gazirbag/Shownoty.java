/*
 * Fetches notifications from the backend with one GET when the screen is created and shows them in
 * a grid, each cell with date, message and thumbnail. The response's "notifications" array is
 * parsed into Notyarry records kept in a single list that is cleared before each parse and then
 * handed to a new adapter. Tapping a cell opens the product screen and passes the notification's
 * title as the "items" extra. The activity's own request queue is stopped when it is destroyed.
 */
package com.example.gazirbag;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shownoty extends AppCompatActivity {
    private GridView gridView;private ArrayList<Notyarry> notyarries = new ArrayList<>();
    /**
     * Base address with a trailing slash; endpoint file names are appended to it directly.
     */
    private RequestQueue requestQueue;private String serverUrl = "https://shop-backend.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_shownoty);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.navy_blue));
        gridView = findViewById(R.id.notygirdview); requestQueue = Volley.newRequestQueue(this); // Initialize Volley Request Queue
        fetchNotifications();}

    @Override
    protected void onDestroy() { super.onDestroy(); requestQueue.stop(); }

    private void fetchNotifications() { String url = serverUrl + "get_notifications.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {try {
                        // Clearing before parsing keeps a repeated response from duplicating
                        // items; a missing "notifications" key throws and reaches the catch.
                        JSONArray jsonArray = response.getJSONArray("notifications");notyarries.clear();
                        for (int i = 0; i < jsonArray.length(); i++) { JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // getString throws on any missing key, so one bad entry aborts the loop,
                        // skips setupGridView and shows the parse-error toast, with earlier
                        // entries left in the list.
                        Notyarry notyarry = new Notyarry(jsonObject.getString("id"),jsonObject.getString("message"),jsonObject.getString("product_id"),
                                jsonObject.getString("thumbnail"), jsonObject.getString("created_at"),jsonObject.getString("title"));
                            notyarries.add(notyarry); }setupGridView();} catch (JSONException e) {Toast.makeText(Shownoty.this, "Error parsing data", Toast.LENGTH_SHORT).show();
                            e.printStackTrace(); } }}, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                Toast.makeText(Shownoty.this, "Failed to fetch data", Toast.LENGTH_SHORT).show();}});
        requestQueue.add(jsonObjectRequest);}

    /**
     * An empty list hides the grid instead of showing an empty one.
     */
    private void setupGridView() { if (notyarries.isEmpty()) {gridView.setVisibility(View.GONE); // Hide GridView if there's no data
        } else {gridView.setVisibility(View.VISIBLE);Notyadapter adapter = new Notyadapter(notyarries);
            gridView.setAdapter(adapter);}
    }
    private class Notyarry {private String id, message, product_id,thumbnail,date,title;
        public Notyarry(String id, String message, String product_id, String thumbnail,String date,String title) {
            this.id = id;this.message = message;this.product_id = product_id;this.thumbnail = thumbnail;this.date=date;this.title=title;
        }public String getId() {return id;}public String getMessage() {return message;}
        public String getProduct_id() {return product_id;}
        public String getThumbnail() {return thumbnail;} public String getDate() {return date;}public String getTitle() {return title;}
    }

    /**
     * Holds the activity's list itself, so the count and items follow that list.
     */
    private class Notyadapter extends BaseAdapter {private ArrayList<Notyarry> notyarries;
        public Notyadapter(ArrayList<Notyarry> notyarries) {this.notyarries = notyarries;}
        @Override public int getCount() {return notyarries.size();}@Override public Object getItem(int position) {return notyarries.get(position);}
        @Override public long getItemId(int position) {return position;}
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, and convertView is not reused.
        View view = getLayoutInflater().inflate(R.layout.noty_item, parent, false);
        TextView datetext = view.findViewById(R.id.datetext); TextView message = view.findViewById(R.id.noty_message);
        ImageView thumbnail = view.findViewById(R.id.notyimg);RelativeLayout itemlay = view.findViewById(R.id.itemlay);
            Notyarry notyarry = notyarries.get(position);datetext.setText(notyarry.getDate());
        // The placeholder image shows until Picasso finishes loading the thumbnail address from
        // the server.
        message.setText(notyarry.getMessage()); Picasso.get().load(notyarry.getThumbnail())
        .placeholder(R.drawable.product).into(thumbnail);itemlay.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {Intent intent = new Intent(Shownoty.this, Product_Activity.class);
        // The product screen receives the notification's title, not its product_id, under the
        // "items" key.
        intent.putExtra("items", notyarry.getTitle()); startActivity(intent);}});
                return view;}
    }
}
