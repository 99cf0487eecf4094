package com.example.gazirbag;

/**
 * Lists the memos of the user's delivered orders, as Mymemo_Activity lists all; a tap opens the memo PDF's URL.
 */
public class DeliveryActivity extends Mymemo_Activity {
    public DeliveryActivity() {
        super(R.layout.activity_delivery, R.layout.pdfile_delivered, "https://shop-server.example/delivered_memos.php?userid=");
    }
}
