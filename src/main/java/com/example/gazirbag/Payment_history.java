/*
 * Shows a user's payment records in a grid. onCreate reads the user id from the launching intent
 * and calls fetchOrderData, which sends a GET through the activity's Volley queue. On success the
 * "Orders" array becomes Receivedarry records in the shared customers list. setupGridView then
 * either hides the grid when the list is empty or attaches a Receivedadapter over that same list.
 * Each row shows date, received amount and due, plus a figure computed from its own numbers and
 * the due of the row before it, so the order of rows from the server matters; onDestroy stops the
 * queue.
 */
package com.example.gazirbag;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment_history extends AppCompatActivity {
    private GridView gridView;
    /**
     * Filled only by the response handler and read by reference by the adapter, so both must keep
     * using this same list object.
     */
    private ArrayList<Receivedarry> customers = new ArrayList<>();
    private RequestQueue requestQueue;
    private String serverUrl = "https://shop-server.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_history);

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.navy_blue));

        gridView = findViewById(R.id.historygirdview);
        // Created before fetchOrderData so the request has a queue to join, and kept in a field so
        // onDestroy can stop it.
        requestQueue = Volley.newRequestQueue(this);

        Intent intent = getIntent();
        // Java string concatenation turns a null id into the text "null" in the query.
        String userid = intent.getStringExtra("useridnumber");
        fetchOrderData(userid);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatching so requests still queued are not processed after the
        // activity is destroyed.
        requestQueue.stop();
    }

    private void fetchOrderData(String userid) {
        // The id is appended without encoding, so it reaches the query exactly as received.
        String apiUrl = serverUrl + "delivery_receiveamount.php?userid=" + userid;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, apiUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Access the "Orders" array from the response
                            JSONArray jsonArray = response.getJSONArray("Orders");
                            // Clearing first makes a repeated response replace the records instead
                            // of adding to them.
                            customers.clear();

                            // Parse each object in the "Orders" array
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // A missing key throws JSONException and ends the loop: records
                                // added so far stay in the list, but setupGridView is not reached.
                                String title = jsonObject.getString("address");
                                String pdf = jsonObject.getString("memo");
                                String orderId = jsonObject.getString("Id");
                                String recvd = jsonObject.getString("received_amount");
                                String due=jsonObject.getString("due");
                                String date=jsonObject.getString("date");
                                // Argument order follows the constructor: address, memo, Id,
                                // received_amount, due, date.
                                customers.add(new Receivedarry(title, pdf, orderId, recvd,due,date));
                            }

                            // Set up the adapter or any other required setup
                            setupGridView();

                        } catch (JSONException e) {
                            Toast.makeText(Payment_history.this, "Error parsing data", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures only show a toast; the list and grid are left
                // unchanged.
                Toast.makeText(Payment_history.this, "Failed to fetch data", Toast.LENGTH_SHORT).show();
            }
        });

        requestQueue.add(request);
    }


    private void setupGridView() {
        // With zero records the grid is hidden rather than shown empty.
        if (customers.isEmpty()) {
            gridView.setVisibility(View.GONE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            // Create the adapter and set it to the GridView
            Receivedadapter adapter = new Receivedadapter(customers);
            gridView.setAdapter(adapter);
        }
    }
    // Payment record class
    private class Receivedarry {
        /**
         * Fields keep the raw JSON strings: pdfUrl holds the "memo" value and addressName the
         * "address" value, and amounts are parsed only when a row is drawn.
         */
        private String pdfUrl;
        private String orderId;
        private String addressName;
        private String recvd;
        private String due;
        private String date;

        public Receivedarry(String addressName, String pdfUrl, String orderId, String recvd,String due,String date) {
            this.addressName = addressName;
            this.pdfUrl = pdfUrl;
            this.orderId = orderId;
            this.recvd=recvd;
            this.due=due;
            this.date=date;
        }

        public String getPdfUrl() {
            return pdfUrl;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getTitle() {
            return addressName;
        }

        public String getRecvd() {
            return recvd;
        }

        public String getDue() {
            return due;
        }
        public String getDate() {
            return date;
        }

    }

    // Receivedadapter class
    private class Receivedadapter extends BaseAdapter {
        /**
         * Same list object as the activity's customers field, so getCount follows its size.
         */
        private ArrayList<Receivedarry> customers;

        public Receivedadapter(ArrayList<Receivedarry> customers) {
            this.customers = customers;
        }

        @Override
        public int getCount() {
            return customers.size();
        }

        @Override
        public Object getItem(int pos) {
            return customers.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            // A fresh row is inflated on every call; the recycled view passed in is not reused.
            View convertView = getLayoutInflater().inflate(R.layout.history_item, parent, false);
            TextView date = convertView.findViewById(R.id.datetext);
            TextView recvd = convertView.findViewById(R.id.sentamount);
            TextView newdue = convertView.findViewById(R.id.newdue);
            TextView nowdue = convertView.findViewById(R.id.nowdueeamount);
            Receivedarry customer = customers.get(pos);

            date.setText(customer.getDate());
            recvd.setText(customer.getRecvd());
            nowdue.setText(customer.getDue());

// Calculate the new due
            try {
                // Convert due and received values to integers
                int due = Integer.parseInt(customer.getDue());
                // A value Integer.parseInt rejects, such as a decimal "10.5", in this row or in
                // the previous row's due, sends the row to the N/A branch.
                int newRecev= Integer.parseInt(customer.getRecvd());

                int result;

                // Example: previous due 500, received 200 and due 300 give (500 + 200) - 300 =
                // 400; a first row with received 200 and due 300 shows -100.
                if (pos > 0) { // Check if there is a previous item
                    // Get the previous Receivedarry item
                    Receivedarry previousCustomer = customers.get(pos - 1);
                    int previousDue = Integer.parseInt(previousCustomer.getDue());

                    // Formula: (previousDue + newRecev) - due
                    result = (previousDue + newRecev) - due;
                } else {
                    // The first item has no previous due: (0 + newRecev) - due
                    result = newRecev - due;
                }

                // Set the calculated due value in the new_due TextView
                newdue.setText(String.valueOf(result));

            } catch (NumberFormatException e) {
                // Handle cases where the values are not valid integers
                newdue.setText("N/A");
            }

            return convertView;
        }
    }

}
