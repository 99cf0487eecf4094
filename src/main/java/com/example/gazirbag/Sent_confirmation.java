/*
 * Shows the first page of a PDF passed in through the launching Intent and, when the confirm
 * button is pressed, uploads that PDF as a form POST together with the customer's name, number,
 * due amount and user id. Intent extras are read once in onCreate into fields that the request's
 * getParams reads later. The click disables the button, hides the preview, shows the sending icon
 * and starts an endless flying animation. The file is read and Base64-encoded on a background
 * thread before the request is queued. A success response stops the animation, clears the
 * saved-order lists, sends an admin push notification and opens a dialog leading to the main or
 * memo screen, while a failure re-enables the button.
 */
package com.example.gazirbag;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sent_confirmation extends AppCompatActivity {
    /**
     * Both come from Intent extras; name is sent as the "Name" field and is also placed in the
     * push notification text.
     */
    private String pdfFilePath,name;
    private ImageView pdfImage;
    private Button button;
    RoundedImageView sendingimage;
    ScrollView scrollView;
    /**
     * userid is sent with the order and passed on to the memo screen from the success dialog.
     */
    private String total,userid;
    private String user_number;
    /**
     * Text form of the "dueamount" extra, sent to the server as the "total" field.
     */
    private String finaltotal;
    /**
     * Created by startsendAnimation and cancelled by stopsendAnimation.
     */
    private AnimatorSet animatorSet;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);setContentView(R.layout.activity_sent_confirmation);
        pdfImage = findViewById(R.id.pdfviews);button=findViewById(R.id.confirm);
        sendingimage = findViewById(R.id.sendingicon); scrollView=findViewById(R.id.scrlpdf);
        pdfFilePath = getIntent().getStringExtra("pdfFilePath");name = getIntent().getStringExtra("name");
        total=getIntent().getStringExtra("todaytotal");userid = getIntent().getStringExtra("useridnumber");
        user_number = getIntent().getStringExtra("number"); double finalTotal = getIntent().getDoubleExtra("dueamount", 0.0); // Default value is 0.0
        // String.valueOf turns 1250.5 into "1250.5", and a missing extra gives "0.0", so the
        // server always receives a number-like total.
        finaltotal=String.valueOf(finalTotal);
        Log.d("Sent_confirmation", "PDF file path: " + pdfFilePath);
        Log.d("Sent_confirmation", "Name parameter: " + name);
        // The preview is drawn only for an existing file; otherwise the screen still opens, and
        // the upload later refuses the same path with its own message.
        if (pdfFilePath != null && new File(pdfFilePath).exists()) {displayPdf(pdfFilePath);
        } else {showToast("PDF file path not found or file does not exist");
            Log.e("Sent_confirmation", "PDF file path invalid or file missing: " + pdfFilePath);
        }
        // Disabling the button first keeps a second tap from queuing a duplicate order while one
        // is in flight; only the error listener enables it again.
        button.setOnClickListener(view -> {button.setEnabled(false);
            uploadPDFToServer(pdfFilePath);sendingimage.setVisibility(View.VISIBLE);scrollView.setVisibility(View.GONE); startsendAnimation();});
    }
    private void displayPdf(String pdfFilePath) {
        File file = new File(pdfFilePath);
        if (!file.exists()) { showToast("PDF file does not exist");return;
        }
        // Try-with-resources closes the descriptor and the renderer; the page must be closed
        // before the renderer, which the explicit close inside the block ensures.
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            // Only page 0 is shown, drawn into a bitmap sized to that page's own width and height.
            PdfRenderer.Page page = renderer.openPage(0);
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pdfImage.setImageBitmap(bitmap);
            page.close();
            // The bitmap outlives this method, so it is recycled later, when the image view leaves
            // the window.
            pdfImage.addOnAttachStateChangeListener(new BitmapAttacher(bitmap));
        } catch (IOException e) {
            Log.e("Display PDF Error", "Error displaying PDF", e);
            showToast("Error displaying PDF");
        }
    }

    /**
     * The path is checked on the calling thread, and the file read and encoding run on a new
     * thread so the UI is not blocked; errors from that thread reach the user through showToast.
     */
    private void uploadPDFToServer(String pdfFilePath) {
        if (pdfFilePath == null || !new File(pdfFilePath).exists()) {
            showToast("PDF file path invalid"); Log.e("Sent_confirmation", "File does not exist at path: " + pdfFilePath);
            return; }
        new Thread(() -> {
            try {
                File pdfFile = new File(pdfFilePath);
                byte[] pdfBytes = readFileToByteArray(pdfFile);
                // A null result means an IOException and an empty array means a zero-byte file;
                // both stop the upload before anything is sent.
                if (pdfBytes == null || pdfBytes.length == 0) {showToast("Error reading PDF file");return;
                }String encodedPDF = Base64.encodeToString(pdfBytes, Base64.DEFAULT);
                // Base64.DEFAULT output includes line breaks, and the server receives it as sent.
                if (encodedPDF.isEmpty()) { Log.e("Sent_confirmation", "Encoded PDF string is empty.");
                    showToast("Failed to encode PDF."); return; }
                // Called on the worker thread; Volley delivers the listeners on the main thread,
                // which lets them update views directly.
                sendPDFToServer(encodedPDF);
            } catch (Exception e) {Log.e("Sent_confirmation", "Exception during upload: ", e);
                showToast("Error: " + e.getMessage()); }
        }).start(); }
    // Utility method to read a file as a byte array
    private byte[] readFileToByteArray(File file) {
        // The file is copied in 1 KB chunks until read returns -1; a 3000-byte file takes reads of
        // 1024, 1024 and 952 bytes.
        try (FileInputStream fis = new FileInputStream(file);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) { bos.write(buffer, 0, bytesRead);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            Log.e("File Reading Error", "Failed to read file", e);
            // Callers treat null as a failed read.
            return null;
        }
    }
    // Function to send the encoded PDF to the server as a POST request
    private void sendPDFToServer(String encodedPDF) {
        // Volley form-encodes the map from getParams into the POST body.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://www.shop-backend.example/finalorder.php",
                response -> {// Handle server response
                    Log.d("Server Response", response);
                    Toast.makeText(Sent_confirmation.this, "Order Sent Successfully!", Toast.LENGTH_SHORT).show();
                    sendNotification();
                    sendingimage.setVisibility(View.GONE);
                    stopsendAnimation();
                    // These static lists in SavedList_Activity hold the order just sent, so they
                    // are emptied only after the server accepts it.
                    SavedList_Activity.arrayList.clear();
                    SavedList_Activity.ordierlist.clear();
                    showSuccessDialog();
                },error -> {// Handle error response
                    Log.e("Server Error", error.toString());
                    Toast.makeText(Sent_confirmation.this, "Failed to upload PDF: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    // Re-enabling here lets the user retry the same PDF after a failed upload.
                    button.setEnabled(true);
                }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The keys are the field names the order endpoint reads; the values come from the
                // fields filled in onCreate and from the encoded file.
                params.put("Name", name);params.put("number", user_number);params.put("pdfData", encodedPDF);
                params.put("total",finaltotal);params.put("userid",userid);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }
    // Animation functions
    private void startsendAnimation() {
        // Uses the system display width in pixels; on a 1080 px screen the icon sweeps from -540
        // to 540.
        float screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        // Horizontal and vertical animation
        ObjectAnimator horizontalAnimator = ObjectAnimator.ofFloat(sendingimage, "translationX", -screenWidth / 2f, screenWidth / 2f);
        // At the same time the icon rises from 1000 px below its laid-out spot back to it, so each
        // 700 ms cycle is a diagonal flight that restarts from the lower left.
        ObjectAnimator verticalAnimator = ObjectAnimator.ofFloat(sendingimage, "translationY", 1000f, 0f);

        long duration = 700;
        horizontalAnimator.setDuration(duration); verticalAnimator.setDuration(duration);
        horizontalAnimator.setRepeatCount(ObjectAnimator.INFINITE); verticalAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        horizontalAnimator.setRepeatMode(ObjectAnimator.RESTART); verticalAnimator.setRepeatMode(ObjectAnimator.RESTART);
        animatorSet = new AnimatorSet();
        // One linear interpolator on the set gives both axes a constant speed, which keeps the
        // path straight.
        animatorSet.playTogether(horizontalAnimator, verticalAnimator); animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.start(); }
    /**
     * Only reached from the success listener, which follows a click that already ran
     * startsendAnimation, so animatorSet is set; cancel ends both infinite animators.
     */
    private void stopsendAnimation() { sendingimage.clearAnimation(); animatorSet.cancel();}

    private void showToast(String message) {
        // Posting to the UI thread lets the upload worker thread call this method too.
        runOnUiThread(() -> Toast.makeText(Sent_confirmation.this, message, Toast.LENGTH_SHORT).show());
    }
    // Recycles the rendered page bitmap once the image view is detached
    private class BitmapAttacher implements View.OnAttachStateChangeListener {
        /**
         * The preview bitmap rendered from the PDF's first page.
         */
        private final Bitmap bitmap;
        public BitmapAttacher(Bitmap bitmap) { this.bitmap = bitmap;
        }
        @Override
        public void onViewAttachedToWindow(View v) {
        }
        @Override
        public void onViewDetachedFromWindow(View v) {
            // Recycling frees the pixel memory once the image is off screen; removing the listener
            // keeps this from running again for the same bitmap.
            bitmap.recycle();
            pdfImage.removeOnAttachStateChangeListener(this);
        }
    }


    /**
     * Builds a JSON push request that targets only devices whose "app_type" tag equals "admin" and
     * carries the customer's name in its English text; failures to build the JSON are only
     * printed.
     */
    private void sendNotification() {
        try {
            // Create the notification payload
            JSONObject notificationBody = new JSONObject();
            notificationBody.put("app_id", "YOUR_ONESIGNAL_APP_ID");

            // Send only to devices tagged as admin
            JSONArray filters = new JSONArray();
            JSONObject filterObject = new JSONObject();
            filterObject.put("field", "tag"); filterObject.put("key", "app_type");
            filterObject.put("relation", "="); filterObject.put("value", "admin");
            // The filters array holds a single tag filter, so no other device group is addressed.
            filters.put(filterObject); notificationBody.put("filters", filters);

            // Create content for notifications
            JSONObject contents = new JSONObject();
            contents.put("en", "New Order আসছে!: " + name);
            notificationBody.put("contents", contents);

            // Send notification
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST, "https://onesignal.com/api/v1/notifications", notificationBody,
                    response -> Toast.makeText(Sent_confirmation.this, "Notification Sent!", Toast.LENGTH_SHORT).show(),
                    error -> Toast.makeText(Sent_confirmation.this, "Failed to send notification", Toast.LENGTH_SHORT).show()) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    // The service reads the key from the Authorization header, and Content-Type
                    // marks the body as JSON.
                    headers.put("Authorization", "YOUR_ONESIGNAL_REST_API_KEY");
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            requestQueue.add(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown only after a successful upload, this dialog's two buttons lead away from this screen.
     */
    private void showSuccessDialog() {
        // Create the AlertDialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Order Sent Successfully!!!");

        // Create the content dynamically
        ScrollView scrollView = new ScrollView(this);
        TextView textView = new TextView(this);
        textView.setPadding(30, 30, 30, 30);
        textView.setText("আপনার অর্ডারটি আমাদের কাছে সফলভাবে এসেছে। খুব শীঘ্রই আমাদের টিম আপনাকে কল নিশ্চিত করবেন। ধন্যবাদ স্যার।");
        scrollView.addView(textView);

        // Set the content view
        builder.setView(scrollView);

        // Add Close and memo buttons
        builder.setPositiveButton("Close", (dialog, which) -> {
            // Return to the main screen
            Intent intent = new Intent(Sent_confirmation.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // Clears all activities and starts fresh
            // Together with the clearing flags, finishing here leaves the main screen as the only
            // activity in the new task.
            startActivity(intent); finish();
        });
        // Opens the memo screen for the same user without finishing this activity, so back returns
        // here.
        builder.setNegativeButton("মেমো দেখুন", (dialog, which) -> {
            Intent intent = new Intent(Sent_confirmation.this, Mymemo_Activity.class);
            intent.putExtra("useridnumber", userid);
            startActivity(intent);
        });
        // Create and show the AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

}
