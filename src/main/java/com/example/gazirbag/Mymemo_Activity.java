/*
 * Fetches the memos of the user whose id arrives as the "useridnumber" extra, appending it to the
 * list URL. It fills a grid with one row per memo showing date, id and total. After a successful
 * parse, setupGridView shows either the grid or, when the list is empty, the "no orders" text. A
 * tap on a row starts an ACTION_VIEW intent with that memo's "memo" string as the URI, so another
 * app does the opening. Subclasses supply their own layout, row layout and URL through the
 * protected constructor.
 */
package com.example.gazirbag;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's memos; a tap opens the memo PDF's URL.
 */
public class Mymemo_Activity extends AppCompatActivity {
    private GridView gridView;
    private TextView noOrdersText;
    private ArrayList<Memoarry> memos = new ArrayList<>();
    private final int layout, rowLayout;
    private final String memosUrl;

    public Mymemo_Activity() {
        this(R.layout.activity_mymemo, R.layout.pdfile_customer, "https://shop-server.example/my_memos.php?userid=");
    }

    /** For lists of the same shape: DeliveryActivity. */
    protected Mymemo_Activity(int layout, int rowLayout, String memosUrl) {
        this.layout = layout;
        this.rowLayout = rowLayout;
        this.memosUrl = memosUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.navy_blue));
        gridView = findViewById(R.id.girdvieworder);
        noOrdersText = findViewById(R.id.no_orders_text);
        // getStringExtra returns null when the extra is absent, and concatenation then puts "null"
        // in the URL.
        fetchMemos(getIntent().getStringExtra("useridnumber"));
    }

    private void fetchMemos(String userid) {
        // Example: a URL ending in "userid=" and the id "42" give "...?userid=42".
        String apiUrl = memosUrl + userid;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, apiUrl, null,
                response -> {
                    try {
                        JSONArray jsonArray = response.getJSONArray("memos");
                        // Cleared only after the "memos" array is found, so an answer without it
                        // leaves the earlier list in place.
                        memos.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // The keys are case-sensitive ("Id" with a capital I). An element
                            // lacking any of the four keys throws, and setupGridView is then
                            // skipped.
                            memos.add(new Memoarry(jsonObject.getString("Id"), jsonObject.getString("date"),
                                    jsonObject.getString("total"), jsonObject.getString("memo")));
                        }
                        setupGridView();
                    } catch (JSONException e) {
                        Toast.makeText(this, "Error parsing data", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                },
                error -> Toast.makeText(this, "Failed to fetch data", Toast.LENGTH_SHORT).show());
        Volley.newRequestQueue(this).add(request);
    }

    private void setupGridView() {
        if (memos.isEmpty()) {
            gridView.setVisibility(View.GONE);
            noOrdersText.setVisibility(View.VISIBLE);
        } else {
            noOrdersText.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            // A new adapter on each refresh; it reads the memos field directly.
            gridView.setAdapter(new Memoadapter());
        }
    }

    private class Memoarry {
        private String orderId, date, total, memo;

        Memoarry(String orderId, String date, String total, String memo) {
            this.orderId = orderId; this.date = date; this.total = total; this.memo = memo;
        }
    }

    private class Memoadapter extends BaseAdapter {
        @Override public int getCount() { return memos.size(); }
        @Override public Object getItem(int pos) { return memos.get(pos); }
        @Override public long getItemId(int pos) { return pos; }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            // A new row is inflated on every call, ignoring the recycled view, so no row keeps
            // state from another memo.
            View convertView = getLayoutInflater().inflate(rowLayout, parent, false);
            TextView date = convertView.findViewById(R.id.datetext);
            TextView orderId = convertView.findViewById(R.id.pcodenumber);
            TextView total = convertView.findViewById(R.id.totalviewtext);
            RelativeLayout itemlay = convertView.findViewById(R.id.itemlay);
            Memoarry memo = memos.get(pos);
            date.setText(memo.date);
            orderId.setText(memo.orderId);
            total.setText(memo.total);
            // The lambda captures this row's memo, so each row opens its own URI.
            itemlay.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(memo.memo))));
            return convertView;
        }
    }
}
