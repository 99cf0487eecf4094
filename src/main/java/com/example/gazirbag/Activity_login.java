/*
 * Decides at launch whether to skip the login screen: a non-empty "id" in the "UserSession"
 * preferences sends the user straight to MainActivity. Otherwise it shows the login form,
 * pre-filled from those same preferences. On a tap it checks both fields and posts them with
 * Volley. On a "success" status it stores the returned account fields and moves on to
 * MainActivity. The preferences object is the shared state: the login step writes what the launch
 * check reads on the next start.
 */
package com.example.gazirbag;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher: logs the user in with mobile and password and keeps the session in "UserSession".
 * A session that still holds an id (not logged out) goes straight to MainActivity.
 */
public class Activity_login extends AppCompatActivity {
    private EditText lmobil, lpass;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened before setContentView because the session check may end the activity without ever
        // showing the layout.
        sharedPreferences = getSharedPreferences("UserSession", MODE_PRIVATE);
        if (!sharedPreferences.getString("id", "").isEmpty()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            // finish() does not stop onCreate, so without this return the layout and listeners
            // would still be set up on an activity that is finishing.
            return;
        }
        setContentView(R.layout.activity_login);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.navy_blue));

        lmobil = findViewById(R.id.lmobil);
        lpass = findViewById(R.id.lpass);
        Button loginButton = findViewById(R.id.loginButton);
        TextView creatacc = findViewById(R.id.creatacc);

        // Signup_Activity saves the mobile and password it registered with.
        lmobil.setText(sharedPreferences.getString("mobile", ""));
        lpass.setText(sharedPreferences.getString("password", ""));

        loginButton.setOnClickListener(v -> {
            String mobile = lmobil.getText().toString().trim();
            String password = lpass.getText().toString().trim();
            // The values are trimmed, so a field holding only spaces counts as empty and no
            // request is sent.
            if (mobile.isEmpty() || password.isEmpty()) {
                Toast.makeText(Activity_login.this, "Please enter mobile and password", Toast.LENGTH_SHORT).show();
            } else {
                login(mobile, password);
            }
        });
        creatacc.setOnClickListener(v -> startActivity(new Intent(Activity_login.this, Signup_Activity.class)));
    }

    private void login(String mobile, String password) {
        String url = "https://app-server.example/login.php";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        // A body that is not a JSON object, or has no "status" key, throws
                        // JSONException and ends in the catch below with a generic toast.
                        JSONObject object = new JSONObject(response);
                        if (object.getString("status").equals("success")) {
                            // The keys MainActivity reads.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // getString throws if any of the five keys is absent. Then apply() is
                            // never reached, the editor is dropped, and nothing is stored.
                            editor.putString("id", object.getString("id"));
                            editor.putString("shopname", object.getString("shopname"));
                            editor.putString("owner", object.getString("owner"));
                            editor.putString("due", object.getString("due"));
                            editor.putString("number", object.getString("number"));
                            editor.apply();
                            startActivity(new Intent(Activity_login.this, MainActivity.class));
                            // Finishing removes the login screen, so Back from MainActivity does
                            // not return to it.
                            finish();
                        } else {
                            // optString falls back to "Login failed" when the answer carries no
                            // "message".
                            Toast.makeText(Activity_login.this, object.optString("message", "Login failed"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(Activity_login.this, "Login failed", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(Activity_login.this, "Login failed: " + error.getMessage(), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", mobile);
                params.put("password", password);
                return params;
            }
        };
        // Each login attempt builds a new request queue for this single request.
        Volley.newRequestQueue(this).add(request);
    }
}
