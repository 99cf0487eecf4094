package com.example.gazirbag;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * Shows the about text; the layout's aboutText takes it from @string/about_text.
 */
public class AboutusActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.navy_blue));
    }
}
