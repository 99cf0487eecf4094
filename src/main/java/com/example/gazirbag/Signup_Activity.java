/*
 * Registers a new shop account in two stages: the phone number is first confirmed with a Firebase
 * SMS one-time code, and then the form fields are posted to the signup server with Volley. The
 * signup button builds the phone number and opens the OTP dialog, which starts verification, while
 * initiateOtp stores the verification ID that the dialog's submit button needs. A successful
 * Firebase sign-in calls sendSignupRequest, which reads the form and a OneSignal player ID saved
 * earlier in the "MyPrefs" preferences. A server reply stores the session in "UserSession" and
 * moves to the login screen. A separate auto-location button fills the place field from the last
 * known location.
 */
package com.example.gazirbag;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.onesignal.OSDeviceState;
import com.onesignal.OneSignal;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Signup_Activity extends AppCompatActivity {
    /**
     * mplace receives the geocoded place name from fetchLocationAndSetText; both fields are read
     * as plain text when the signup request is built.
     */
    private AutoCompleteTextView mplace, mname;
    private EditText shopname, owner, mobile, password;
    private Button signup,haveAcc;
    /**
     * Holds the "UserSession" preferences, which the signup response handler fills; the device
     * token is kept in a separate "MyPrefs" file.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Every signup POST goes to this endpoint.
     */
    private String url = "https://app-server.example/signup.php";
    private ImageButton autolocation;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
    /**
     * otpid is the verification ID from the latest onCodeSent and is paired with the typed code on
     * submit; phonenumber is set by the signup button before initiateOtp reads it.
     */
    private String otpid, phonenumber;
    private FirebaseAuth firebaseAuth;
    /**
     * Sent to the server as its String.valueOf form, so 0.0 is posted as "0.0".
     */
    double due = 0.0;


    /**
     * Wires up the views and asks for the notification permission. It also records the OneSignal
     * player ID if one exists yet, and sets up the location, signup and login buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // Ask for POST_NOTIFICATIONS permission at runtime (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Request code 101 is not handled in onRequestPermissionsResult, so the user's answer
            // only affects later notifications.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }

        // Set status bar color
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.navy_blue));

        // Opened here so that the signup success handler can write the session through the field.
        sharedPreferences = getSharedPreferences("UserSession", MODE_PRIVATE);

        // UI references
        autolocation = findViewById(R.id.autolocation);
        mplace = findViewById(R.id.mplace);
        mname = findViewById(R.id.mname);
        shopname = findViewById(R.id.shopname);
        owner = findViewById(R.id.owner);
        mobile = findViewById(R.id.mobile);
        password = findViewById(R.id.password);
        signup = findViewById(R.id.signup);
        haveAcc = findViewById(R.id.haveAcc);

        // OneSignal Setup
        OneSignal.initWithContext(this);
        OneSignal.setAppId(ONESIGNAL_APP_ID);

        // Request notification permission (Android 13+)
        OneSignal.promptForPushNotifications();

        // Initial PlayerId fetch
        OSDeviceState deviceState = OneSignal.getDeviceState();
        // The player ID may not exist yet on first launch; the subscription observer below saves
        // it once the device subscribes.
        if (deviceState != null && deviceState.getUserId() != null) {
            saveDeviceToken(deviceState.getUserId());
            Log.d("OneSignal", "Player ID on init: " + deviceState.getUserId());
        } else {
            Log.d("OneSignal", "Player ID not ready on init");
        }

        // Observe subscription status changes
        OneSignal.addSubscriptionObserver(changes -> {
            // Only transitions into a subscribed state with a non-null ID overwrite the stored
            // token.
            if (changes.getTo().isSubscribed()) {
                String playerId = changes.getTo().getUserId();
                if (playerId != null) {
                    saveDeviceToken(playerId);
                    Log.d("OneSignal", "Player ID (observer): " + playerId);
                }
            }
        });

        // Firebase & Location
        firebaseAuth = FirebaseAuth.getInstance();
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // Shows a confirmation dialog first, then either fetches the location or requests the
        // fine-location permission with code 100, which onRequestPermissionsResult uses to retry
        // the fetch.
        autolocation.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Confirm Auto Location")
                    .setMessage("Auto location may not provide the correct location. Do you want to proceed?")
                    .setPositiveButton("Yes", (dialog, which) -> {
                        if (ActivityCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            fetchLocationAndSetText();
                        } else {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                        }
                    })
                    .setNegativeButton("No", (dialog, which) -> dialog.dismiss());
            builder.create().show();
        });

        signup.setOnClickListener(view -> {
            // phonenumber is built before validation, so it changes even when the check below
            // fails; an 11-character entry becomes "+88" followed by those characters.
            phonenumber = "+88" + mobile.getText().toString();
            // Only the length is checked: a 10-character entry shows the toast, while an
            // 11-character one starts the OTP flow.
            if (!mobile.getText().toString().isEmpty() && mobile.getText().toString().length() == 11) {
                // Check again before starting OTP flow
                OSDeviceState deviceState1 = OneSignal.getDeviceState();
                if (deviceState1 != null && deviceState1.getUserId() != null) {
                    saveDeviceToken(deviceState1.getUserId());
                    Log.d("OneSignal", "Player ID before OTP: " + deviceState1.getUserId());
                } else {
                    Log.d("OneSignal", "Player ID not ready yet before OTP");
                }

                // phonenumber must already be set here, because showOtpDialog calls initiateOtp
                // right away.
                showOtpDialog(); // Start OTP verification
            } else {
                Toast.makeText(Signup_Activity.this, "Please enter a valid 11-digit phone number", Toast.LENGTH_SHORT).show();
            }
        });

        haveAcc.setOnClickListener(view -> {
            Intent intent = new Intent(Signup_Activity.this, Activity_login.class);
            startActivity(intent);
        });
    }
    /**
     * Writes to "MyPrefs" through a local variable, not the session preferences held in the field;
     * signInWithPhoneAuthCredential reads the token back from the same key.
     */
    private void saveDeviceToken(String deviceToken) {
        SharedPreferences sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        sharedPreferences.edit().putString("device_token", deviceToken).apply();
    }
    /**
     * Posts the form as URL-encoded parameters. On any response the session is saved and the login
     * screen opens; on a Volley error only a toast is shown.
     */
    private void sendSignupRequest(String mplaces,String mnames,String shopnames, String owners,  String mobiles, String passwords, double due, String devicetoken) {
        String nulldue = String.valueOf(due);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // The server's reply text is shown as is and treated as success, whatever its
                    // content.
                    Toast.makeText(Signup_Activity.this, response, Toast.LENGTH_SHORT).show();
                    // Save user session in SharedPreferences
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("isLoggedIn", true);
                    // Session values are read from the views again when the response arrives, not
                    // taken from the parameters that were sent.
                    editor.putString("mobile", mobile.getText().toString());
                    editor.putString("name", mname.getText().toString());
                    editor.putString("shopname", shopname.getText().toString());
                    editor.putString("owner", owner.getText().toString());
                    editor.putString("password", password.getText().toString());
                    editor.apply();

                    // Launch login screen
                    Intent intent = new Intent(Signup_Activity.this, Activity_login.class);
                    startActivity(intent);
                    finish(); // Close Signup
                },
                error -> Toast.makeText(Signup_Activity.this, "Failed to Register", Toast.LENGTH_SHORT).show()
        ) {


            // Volley calls this when it builds the request body; the keys must match the names the
            // server script reads.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("mplaces", mplaces);
                params.put("mnames", mnames);
                params.put("shopnames", shopnames);
                params.put("owners", owners);
                params.put("mobiles", mobiles);
                params.put("passwords", passwords);

                params.put("nulldue", nulldue);
                params.put("device_token", devicetoken);
                return params;
            }

            // Handling UTF-8 for response
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The body is decoded as UTF-8 whatever charset the response headers declare,
                    // so non-ASCII replies keep their characters.
                    String utf8Data = new String(response.data, "UTF-8");
                    return Response.success(utf8Data, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    // A decoding failure is turned into a ParseError, which reaches the error
                    // listener and shows "Failed to Register".
                    return Response.error(new ParseError(e));
                }
            }
        };

        // Volley Queue
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // A new queue is created for each call to this method.
        requestQueue.add(stringRequest);
    }
    /**
     * Shows the six-field code dialog and starts verification right away. Submit joins the fields
     * and signs in with otpid, and resend starts a new verification for the same phonenumber.
     */
    private void showOtpDialog() {
        // Inflate the OTP dialog
        View dialogView = LayoutInflater.from(this).inflate(R.layout.otp_dialog, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);

        final AlertDialog otpDialog = dialogBuilder.create();
        // The dialog is shown before its fields are looked up and wired; the views exist once the
        // layout is inflated.
        otpDialog.show();

        final EditText otpDigits[] = setupOtpFields(dialogView);
        Button btnOTP = dialogView.findViewById(R.id.btn_otpsubmit);
        TextView resend = dialogView.findViewById(R.id.resend);

        initiateOtp();

        btnOTP.setOnClickListener(v -> {
            StringBuilder otpBuilder = new StringBuilder();
            for (EditText et : otpDigits) {
                otpBuilder.append(et.getText().toString().trim());
            }

            // Each field is trimmed before joining, so fields "1","2","3","","5","6" give "12356"
            // (length 5) and a toast instead of a sign-in.
            if (otpBuilder.length() == 6) {
                PhoneAuthCredential credential = PhoneAuthProvider.getCredential(otpid, otpBuilder.toString());
                signInWithPhoneAuthCredential(credential, otpDialog);
            } else {
                Toast.makeText(Signup_Activity.this, "Please enter all OTP digits", Toast.LENGTH_SHORT).show();
            }
        });

        // Each resend goes through initiateOtp again, and the next onCodeSent replaces otpid.
        resend.setOnClickListener(view -> initiateOtp());
    }
    /**
     * Looks up the six digit fields in order and adds auto-advance, so typing in one field moves
     * the cursor to the next.
     */
    private EditText[] setupOtpFields(View dialogView) {
        EditText[] otpDigits = new EditText[6];
        otpDigits[0] = dialogView.findViewById(R.id.otp_digit1);
        otpDigits[1] = dialogView.findViewById(R.id.otp_digit2);
        otpDigits[2] = dialogView.findViewById(R.id.otp_digit3);
        otpDigits[3] = dialogView.findViewById(R.id.otp_digit4);
        otpDigits[4] = dialogView.findViewById(R.id.otp_digit5);
        otpDigits[5] = dialogView.findViewById(R.id.otp_digit6);

        // The loop stops at index 4 because the sixth field has no next field; i = 4 moves focus
        // to otpDigits[5].
        for (int i = 0; i < otpDigits.length - 1; i++) {
            final int nextIndex = i + 1;
            otpDigits[i].addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Focus moves only when the text is not blank after trimming, so deleting a
                    // digit leaves the cursor where it is.
                    if (!s.toString().trim().isEmpty()) {
                        otpDigits[nextIndex].requestFocus();
                    }
                }
            });
        }

        return otpDigits;
    }
    /**
     * Starts Firebase phone verification with a 60-second timeout for the current phonenumber. The
     * callbacks store the verification ID, sign in automatically when the code is verified without
     * typing, or report failure with a toast.
     */
    private void initiateOtp() {
        PhoneAuthOptions options = PhoneAuthOptions.newBuilder(firebaseAuth)
                .setPhoneNumber(phonenumber)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(this)
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                    @Override
                    public void onCodeSent(@NonNull String s, @NonNull PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                        otpid = s;
                    }

                    @Override
                    public void onVerificationCompleted(@NonNull PhoneAuthCredential phoneAuthCredential) {
                        // This path passes no dialog, so any open OTP dialog is not dismissed by
                        // the sign-in that follows.
                        signInWithPhoneAuthCredential(phoneAuthCredential, null);
                    }

                    @Override
                    public void onVerificationFailed(@NonNull FirebaseException e) {
                        Toast.makeText(Signup_Activity.this, "OTP Verification Failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                })
                .build();

        PhoneAuthProvider.verifyPhoneNumber(options);
    }
    /**
     * On a successful Firebase sign-in, closes the dialog if one was given and posts the signup
     * with the current form values and the stored device token. Otherwise it reports "Invalid
     * OTP".
     */
    private void signInWithPhoneAuthCredential(@NonNull PhoneAuthCredential credential, @Nullable AlertDialog otpDialog) {
        // Retrieve device token from SharedPreferences
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // If no token has been saved yet, the default given here is sent as device_token.
        String devicetoken = prefs.getString("device_token", "");

        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // Dismiss dialog if it's provided
                if (otpDialog != null) {
                    otpDialog.dismiss();
                }

                // Send signup request to server
                String mplaces = mplace.getText().toString();
                String mnames = mname.getText().toString();
                String shopnames = shopname.getText().toString();
                String owners = owner.getText().toString();
                String mobiles = mobile.getText().toString();
                String passwords = password.getText().toString();
                // The signup request is sent only after Firebase accepts the credential, so the
                // server receives only verified numbers.
                sendSignupRequest(mplaces, mnames, shopnames, owners, mobiles, passwords, due, devicetoken);
            } else {
                // Authentication failed
                Toast.makeText(Signup_Activity.this, "Invalid OTP", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Uses the last known location, not a fresh fix, and reverse-geocodes it to at most one
     * address to fill mplace.
     */
    private void fetchLocationAndSetText() {
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(location -> {
            // getLastLocation can yield null (for example with no recent fix), in which case the
            // field is left unchanged.
            if (location != null) {
                Geocoder geocoder = new Geocoder(Signup_Activity.this, Locale.getDefault());
                try {
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (!addresses.isEmpty()) {
                        Address address = addresses.get(0);

                        String locality = address.getLocality(); // City or Town
                        String subLocality = address.getSubLocality(); // Nearby Area

                        // Joins the two names when both exist, so "A" and "B" give "A, B"; if
                        // locality is null the sub-locality is used alone, and it may also be
                        // null.
                        String locationText = locality == null ? subLocality : subLocality == null ? locality : locality + ", " + subLocality;

                        mplace.setText(locationText);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Handles only request code 100, the location request from the auto-location dialog; a grant
     * fetches the location at once and anything else shows a denial toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            fetchLocationAndSetText();
        } else if (requestCode == 100) {
            Toast.makeText(this, "Location permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills in the two unused TextWatcher callbacks so each OTP field's watcher only needs
     * onTextChanged.
     */
    private abstract class SimpleTextWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        @Override public void afterTextChanged(Editable editable) {}
}

}
