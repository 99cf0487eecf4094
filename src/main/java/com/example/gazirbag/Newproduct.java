package com.example.gazirbag;

/**
 * Lists the newest products (the server sends them newest first) in Allproduct_Activity's rows, without the
 * search, and opens DetailActivity on a tap.
 */
public class Newproduct extends Allproduct_Activity {
    public Newproduct() {
        super(R.layout.activity_newproduct, R.id.girdview, "https://shop-server.example/newproduct.php");
    }
}
