/*
 * Builds and submits a shop order from a list of items kept in static lists that outlive each
 * launch of this screen. Each launch appends the item from its intent extras to two parallel
 * static lists: one of text fields and one of product images. An inner adapter shows and totals
 * them. Sending checks stock for each item on the server, then opens an address dialog filled in
 * from the server. Confirming it queues stock updates, draws a one-page PDF invoice, saves it to
 * app storage and opens the confirmation screen with the totals. Pressing back clears both lists,
 * so the next order starts empty.
 */
package com.example.gazirbag;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All order state lives in static fields, so any instance of this screen sees the same items, user
 * id and due amount.
 */
public class SavedList_Activity extends AppCompatActivity {





    /**
     * Item text data, one map per item with the keys title, picenumber, rate, totalsingle and
     * codeid. Because the list is static, entries survive when this activity is finished and
     * started again. Index i here pairs with index i in ordierlist, and every add and remove in
     * this class changes both lists together.
     */
    public static ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();

    /**
     * Product image for each item under the key image, parallel to arrayList by index. An entry's
     * image is null when no bitmap was decoded for that launch.
     */
    public static ArrayList<HashMap<String, Bitmap>> ordierlist = new ArrayList<>();

    public static String numberm ="";
    /**
     * Sent as the id field of the address lookup and passed on to the confirmation screen; this
     * class only reads it.
     */
    public static String userId ="";
    /**
     * Previous due as text. Both the address dialog and the PDF totals turn an empty value into
     * zero.
     */
    public static String dueamount ="";

    ListView listView;
    ImageView pdfimageview;
    ImageButton plus,sentbtn;

    TextView totalview;
    /**
     * Holders for the most recent entry. UpdateListview replaces both with fresh maps before each
     * add, so putting new values never changes maps already stored in the lists.
     */
    HashMap<String, String> hashMap = new HashMap<>();
    HashMap<String, Bitmap> imagehashMap = new HashMap<>();

    /**
     * Image attached to the next item added by UpdateListview. Being static, it keeps its old
     * value when a launch carries no image path.
     */
    public static Bitmap orderImage;
    ItemAdapter itemAdapter;

    int position=0;

    /**
     * Endpoint that returns the saved delivery address for userId.
     */
    String url ="https://shop-api.example/customer_address.php";

    /**
     * The adapter is an inner class instance, so it can read the static lists and this activity's
     * totalview and layout inflater.
     */
    public SavedList_Activity() {
        itemAdapter = new ItemAdapter();
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_list);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.navy_blue));



        listView = findViewById(R.id.selected_items_list);
        plus = findViewById(R.id.increment_button);
        sentbtn = findViewById(R.id.send_button);

        totalview =findViewById(R.id.totalview);





        position = 0;

        // Decoding happens before UpdateListview so the new item gets this launch's image.
        // BitmapFactory.decodeFile returns null for an unreadable file, which leaves that row
        // without a picture.
        String orderImagePath = getIntent().getStringExtra("orderImagePath");
        if (orderImagePath != null) {
            orderImage = BitmapFactory.decodeFile(orderImagePath);
        }

        // Every creation adds one item from the intent extras, so opening this screen again with a
        // new item grows the shared order list.
        UpdateListview();


        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SavedList_Activity.this, MainActivity.class);
                // Request code 2 identifies this launch when a result comes back.
                startActivityForResult(intent, 2);
            }
        });
        sentbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both parallel lists must hold at least one item before any network call is made.
                if (arrayList.isEmpty() || ordierlist.isEmpty()) {
                    Toast.makeText(SavedList_Activity.this, "Please select a minimum order to proceed.", Toast.LENGTH_SHORT).show();
                } else {
                    // Stock is checked first. The address dialog opens only from inside
                    // validateStock, after every item has passed.
                    validateStock();
                }

            }
        });


    }



    /**
     * Shows the delivery dialog and prefills it from the saved address for userId. The stock of the
     * items is taken only when the user confirms with OK.
     */
    public void address() {
        // Inflate the layout
        View view = getLayoutInflater().inflate(R.layout.addres, null);

        // Create an alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(SavedList_Activity.this);
        builder.setView(view);
        // A new request queue is created for this dialog's address lookup.
        RequestQueue requestQueue = Volley.newRequestQueue(SavedList_Activity.this);

        // Initialize views
        EditText tiet_owner_name = view.findViewById(R.id.tiet_owner_name);
        EditText tiet_mobile_number = view.findViewById(R.id.tiet_mobile_number);
        EditText tiet_shop_name = view.findViewById(R.id.tiet_shop_name);
        AutoCompleteTextView actv_select_market = view.findViewById(R.id.actv_select_market);
        AutoCompleteTextView actv_market_name = view.findViewById(R.id.actv_market_name);
        Button btn_ok = view.findViewById(R.id.btn_ok);
        TextView dueid = view.findViewById(R.id.dueid);
        TextView curenttotalid = view.findViewById(R.id.curenttotalid);
        // For example, dueamount 150.50 gives "Your last Due is150.50Tk". The OK handler later
        // strips this back to its digits and dots.
        String madtotal = dueamount + "Tk";
        dueid.setText("Your last Due is"+ madtotal);
        // The current total is copied as displayed, including the leading space written by
        // calculateAndDisplayTotal.
        String curenttotal = totalview.getText().toString().trim();
        curenttotalid.setText(curenttotal);


        // The lookup is queued before the dialog is shown and answers later on the main thread.
        // Its response then overwrites whatever is in the five address fields, including anything
        // the user has already typed.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        try {
                            // Parse the JSON response
                            JSONObject jsonResponse = new JSONObject(response);

                            // Check if the response contains the required fields
                            if (jsonResponse.has("mplace")) {
                                // getString throws JSONException when a key is missing. So a
                                // response that has mplace but lacks any of the other four keys
                                // ends in the catch below with the parsing toast.
                                String mplace = jsonResponse.getString("mplace");
                                String mname = jsonResponse.getString("mname");
                                String shopname = jsonResponse.getString("shopname");
                                String number = jsonResponse.getString("number");
                                String owner = jsonResponse.getString("owner");

                                // Set the data to the input fields
                                actv_select_market.setText(mplace);
                                actv_market_name.setText(mname);
                                tiet_shop_name.setText(shopname);
                                tiet_mobile_number.setText(number);
                                tiet_owner_name.setText(owner);

                                // Ask the user to check the delivery address
                                Toast.makeText(SavedList_Activity.this, "ডেলিভারি ঠিকানা যাচাই করুন", Toast.LENGTH_SHORT).show();

                            } else {
                                // If required fields are missing, show an error message
                                Toast.makeText(SavedList_Activity.this, "ডেলিভারি ঠিকানা নেই", Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Handle the JSON parsing error
                            Toast.makeText(SavedList_Activity.this, "Error parsing data", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError volleyError) {
                        volleyError.printStackTrace();
                        Toast.makeText(SavedList_Activity.this, "Error fetching data: " + volleyError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Add the id parameter to the request
                Map<String, String> params = new HashMap<>();
                // For a POST StringRequest, Volley sends these getParams entries as form-encoded
                // body fields.
                params.put("id", userId);
                return params;
            }
        };

        // Add the request to the queue
        requestQueue.add(stringRequest);


        // Set up the OK button click listener
        btn_ok.setOnClickListener(v -> {
            // Not cancelable, so the user cannot close it while the PDF is drawn and saved on the
            // main thread.
            ProgressDialog progressDialog = new ProgressDialog(SavedList_Activity.this);
            progressDialog.setMessage("Generating memo, please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // For example, "Your last Due is150.50Tk" becomes "150.50". An empty due leaves "" and
            // counts as 0.
            String dueAmountString = dueid.getText().toString().replaceAll("[^\\d.]", ""); // Extract numeric value
            double dueAmount = dueAmountString.isEmpty() ? 0 : Double.parseDouble(dueAmountString);
            // A total shown as " 350.00" becomes "350.00".
            String todayTotalString = curenttotalid.getText().toString().replaceAll("[^\\d.]", ""); // Extract numeric value
            double todayTotal = Double.parseDouble(todayTotalString);
            // Previous due plus today's order; for example, 150.50 + 350.00 = 500.50. This sum
            // goes to the confirmation screen as the dueamount extra.
            double allddueamount = dueAmount + todayTotal  ;
            // Queues an update for each item in the order list. These requests answer
            // asynchronously, so the PDF is generated without waiting for them.
            updateAllStock(arrayList, "https://shop-api.example/update_stock.php");
            generatePDF(tiet_owner_name, tiet_mobile_number, tiet_shop_name, actv_select_market, actv_market_name,allddueamount,progressDialog);
            // Dismiss the progress dialog
            progressDialog.dismiss();
        });

        // Create and show the dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Draws the invoice from the dialog fields and the current order lists, then hands the
     * document to saveAndOpenPDF. The order of steps matters: header and items must be drawn on
     * the page's canvas before finishPage, and the page must be finished before the document is
     * written.
     */
    private void generatePDF(EditText tiet_owner_name, EditText tiet_mobile_number, EditText tiet_shop_name, AutoCompleteTextView actv_select_market, AutoCompleteTextView actv_market_name, double dueAmount, ProgressDialog progressDialog) {


        // The header artwork is stretched to exactly 1200 by 318, the full page width, without
        // filtering.
        Bitmap headerImage = BitmapFactory.decodeResource(getResources(), R.drawable.invoice_pdf_uper);
        int pdfWidth = 1200;
        int pdfHeight = 318;
        Bitmap scaledHeader = Bitmap.createScaledBitmap(headerImage, pdfWidth, pdfHeight, false);

        // One Date is used for both the printed invoice date and the file name, so the two agree.
        Date currentDate = new Date();

        // Retrieve user input
        String customerName = tiet_owner_name.getText().toString().trim();
        String mobileNumber = tiet_mobile_number.getText().toString().trim();
        String shopName = tiet_shop_name.getText().toString().trim();
        String marketName = actv_market_name.getText().toString().trim();
        String selectedMarket = actv_select_market.getText().toString().trim();
        // Taken from the on-screen total, so it keeps the leading space added by
        // calculateAndDisplayTotal.
        String totalAmount = totalview.getText().toString();

        // Prepare PDF elements
        int rowHeight = 100;
        // The page height grows by 100 per item on top of a fixed 1200 for the header, the table
        // header and the three total rows. Three items give 1500.
        int contentHeight = (listView.getCount() * rowHeight) + 1200; // Add space for header and footer

        PdfDocument document = new PdfDocument();
        // Page number 1. The whole invoice is a single page whose height was sized above to fit
        // the rows.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pdfWidth, contentHeight, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);

        Canvas canvas = page.getCanvas();

        // Draw header
        drawHeader( canvas, scaledHeader, customerName, mobileNumber, shopName, marketName,  selectedMarket,currentDate);

        // Draw order items
        drawOrderItems( canvas, document, page);

        // Finish the page after drawing content
        document.finishPage(page);

        // Save the PDF and open the confirmation screen
        saveAndOpenPDF(document, currentDate, customerName, mobileNumber,totalAmount, dueAmount);

        // Dismiss progress dialog safely
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Also advances the invoice counter in the InvoicePrefs store. The stored number is read (1
     * when absent), the next value is saved with apply, and the value that was read is printed. So
     * the first invoice shows 0001 and the counter then holds 2. The counter moves on every PDF
     * drawn, even if saving the file fails later.
     */
    private void drawHeader(Canvas canvas, Bitmap headerBitmap, String customerName, String mobileNumber, String shopName, String marketName, String area, Date currentDate) {
        SharedPreferences sharedPreferences = getSharedPreferences("InvoicePrefs", MODE_PRIVATE);
        int invoiceNumber = sharedPreferences.getInt("invoice_number", 1);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("invoice_number", invoiceNumber + 1);
        editor.apply();
        Paint paint = new Paint();

        // Draw the header image at the top
        canvas.drawBitmap(headerBitmap, 0, 0, paint);

        // Draw company name and address
        paint.setTextAlign(Paint.Align.CENTER);
        // With center alignment, the x given to drawText is the midpoint of the line, so 630 and
        // 670 centre these two lines.
        paint.setTextSize(55);
        paint.setColor(Color.BLACK);
        canvas.drawText("Sample Enterprise", 630, 200, paint);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(30);
        paint.setColor(Color.BLACK);
        canvas.drawText("নমুনা রোড, উদাহরণ বাজার, নমুনা শহর", 670, 290, paint);

        // Draw contact details
        paint.setColor(Color.rgb(0, 113, 128));
        paint.setTextSize(30);
         // Right alignment makes 1160 the end point of each phone line, keeping them flush with
         // the invoice number and date drawn below.
         paint.setTextAlign(Paint.Align.RIGHT); // Align to the right
        canvas.drawText("Call : 00000-000001", 1160, 40, paint);
        canvas.drawText("Call : 00000-000002", 1160, 80, paint);

        // Draw customer and address details
        paint.setTextSize(35);
        paint.setTextAlign(Paint.Align.LEFT); // Align to the left for customer and address details
        paint.setColor(Color.BLACK);
        canvas.drawText("Customer name: " + customerName, 15, 380, paint);
        canvas.drawText("Mobile: " + mobileNumber, 15, 420, paint);
        canvas.drawText("Address: " + shopName + ", " + marketName + ", " + area, 15, 470, paint);

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
        paint.setTextAlign(Paint.Align.RIGHT); // Align to the right
        // %04d pads to four digits, so 7 prints as 0007; numbers above 9999 print in full.
        canvas.drawText("Invoice No: " + String.format("%04d", invoiceNumber), 1160, 380, paint);
        canvas.drawText("Date: " + sdf.format(currentDate), 1160, 420, paint);

    }




    /**
     * Lays out the item table below the header. It draws a gray header row from y 480 to 580, then
     * one row 100 high per item, then gray rows for subtotal, last due and total. Rows are read by
     * index from both static lists, so both must be at least as long as the list view's count.
     */
    private void drawOrderItems(Canvas canvas, PdfDocument document, PdfDocument.Page page) {
        Paint paint = new Paint();
        paint.setTextSize(30);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.LEFT);

        // Draw background of the header row
        Paint borderPaint = new Paint();
        borderPaint.setColor(Color.LTGRAY);
        float borderMargin = 40;
        // The table spans x 40 to 1150. Right-aligned amounts end at 1140, 10 inside the border.
        float contentWidth = 1110; // Table ends at x = 1150
        float headerSpacing = 100; // Height of the header row
        float rowHeight = 100;    // Row spacing for items

// Draw header
        float headerStartY = 480;
        float headerEndY = headerStartY + headerSpacing;
        canvas.drawRect(borderMargin, headerStartY, borderMargin + contentWidth, headerEndY, borderPaint);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.LEFT);

// Header text baseline
        float headerTextY = headerStartY + headerSpacing / 2 + 10;

// Column x positions
        float col1 = 50;   // SL No.
        float col2 = 160;  // Name
        float col3 = 490;  // Picture
        float col4 = 760;  // Qty
        float col5 = 890;  // Price
        float col6 = 1020; // Total

        // The header text baseline is 480 + 50 + 10 = 540, roughly centring size-30 text in the
        // row.
        canvas.drawText("SL No.", col1, headerTextY, paint);
        canvas.drawText("Name", col2, headerTextY, paint);
        canvas.drawText("Picture", col3 ,headerTextY, paint);
        canvas.drawText("Qty", col4, headerTextY, paint);
        canvas.drawText("Price", col5, headerTextY, paint);
        canvas.drawText("Total", col6, headerTextY, paint);


        // Draw header border
        paint.setStyle(Paint.Style.STROKE);
        // The same paint switches to stroke for borders. Row text later sets fill again so glyphs
        // are drawn solid.
        paint.setStrokeWidth(2);
        canvas.drawRect(borderMargin, headerStartY, borderMargin + contentWidth, headerEndY, paint); // Draw header border

// Draw content rows
        float currentY = headerEndY + rowHeight; // Start drawing rows below header
        double subtotal = 0;
        // listView.getCount() is the adapter count, which equals arrayList.size(). currentY marks
        // the bottom edge of the row being drawn. The first item row spans 580 to 680, and its
        // text baseline is 680 - 50 + 10 = 640.
        for (int i = 0; i < listView.getCount(); i++) {
            HashMap<String, Bitmap> itemImage = ordierlist.get(i);
            HashMap<String, String> item = arrayList.get(i);

            String title = item.get("title");
            String picenumber = item.get("picenumber");
            String rate = item.get("rate");
            String totalsingle = item.get("totalsingle");
            Bitmap imageBitmap = itemImage.get("image");
            // The subtotal is summed here from totalsingle, which must parse as a number. Unlike
            // calculateAndDisplayTotal, this loop does not skip null or empty values.
            subtotal += Double.parseDouble(totalsingle);

            // Reset to fill each time, since the row border at the end of the previous pass left
            // the paint in stroke mode.
            paint.setStyle(Paint.Style.FILL);

            // Draw row content
            canvas.drawText(Integer.toString(i + 1), col1, currentY - rowHeight / 2 + 10, paint);
            canvas.drawText(title, col2, currentY - rowHeight / 2 + 10, paint);

            // Draw and scale image
            if (imageBitmap != null) {
                // Each image is scaled to 150 by 150 on every draw. Its top edge sits 120 above
                // the row bottom, which is y 560 for the first row.
                Bitmap scaledImage = Bitmap.createScaledBitmap(imageBitmap, 150, 150, false);
                canvas.drawBitmap(scaledImage, col3, currentY - rowHeight - 20, paint);
            }

            canvas.drawText(picenumber, col4, currentY - rowHeight / 2 + 10, paint);
            canvas.drawText(rate, col5, currentY - rowHeight / 2 + 10, paint);
            canvas.drawText(totalsingle, col6, currentY - rowHeight / 2 + 10, paint);

            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(borderMargin, currentY - rowHeight, borderMargin + contentWidth, currentY, paint); // Draw row border

            currentY += rowHeight; // Move to the next row
        }

// Subtotal
        paint.setStyle(Paint.Style.FILL);
        // With three items currentY is 980 here. The subtotal row then covers 980 to 1080 and the
        // last due row 1080 to 1180.
        paint.setColor(Color.LTGRAY); // Keep background color consistent
        canvas.drawRect(borderMargin, currentY, borderMargin + contentWidth, currentY + rowHeight, paint);

        paint.setColor(Color.BLACK); // Text in black for subtotal
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("Subtotal = ", 780, currentY + (rowHeight / 2) + 10, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        // Locale.US forces a dot as the decimal separator whatever the device locale.
        canvas.drawText(String.format(Locale.US, "%.2f", subtotal), borderMargin + contentWidth - 10, currentY + (rowHeight / 2) + 10, paint);

        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(borderMargin, currentY, borderMargin + contentWidth, currentY + rowHeight, paint); // Border for subtotal row
        currentY += rowHeight; // Move to next row

// Last Due Amount
        // An empty dueamount counts as no due.
        double lastDue = dueamount.isEmpty() ? 0 : Double.parseDouble(dueamount);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(borderMargin, currentY, borderMargin + contentWidth, currentY + rowHeight, paint);

        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("Last Due Amount = ", 780, currentY + (rowHeight / 2) + 10, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(String.format(Locale.US, "%.2f", lastDue), borderMargin + contentWidth - 10, currentY + (rowHeight / 2) + 10, paint);

        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(borderMargin, currentY, borderMargin + contentWidth, currentY + rowHeight, paint); // Border for due amount row
        currentY += rowHeight; // Move to next row

// Total Amount
        double totaldueamount = subtotal + lastDue;

        // For example, subtotal 350.00 and last due 150.50 give a total of 500.50.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(borderMargin, currentY, borderMargin + contentWidth, currentY + rowHeight, paint);

        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.LEFT);
        // Here currentY moves to the text baseline, row top + 60, instead of staying at the row
        // top. The border below is therefore drawn from currentY - 60 to currentY + 40, covering
        // the same 100-high band as the gray fill.
        currentY += rowHeight - 40;
        canvas.drawText("Total Amount = ", 780, currentY , paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(String.format(Locale.US, "%.2f", totaldueamount), borderMargin + contentWidth - 10, currentY , paint);

        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(borderMargin, currentY - 60, borderMargin + contentWidth, currentY + 40, paint); // Border for total amount row
    }


    /**
     * Writes the finished document to a timestamped file. Only if the file exists afterwards does
     * it open Sent_confirmation with the file path and order details. If the directory cannot be
     * made or the write fails, it logs, shows a toast and stays on this screen.
     */
    private void saveAndOpenPDF(PdfDocument document, Date dateTime, String customerName, String mobileNumber, String totalAmount,double dueAmount) {

        // Format the date to be used in the filename
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        // The timestamp runs to the second, giving names of the form Order_yyyyMMdd_HHmmss.pdf.
        String timestamp = sdf.format(dateTime);

        // Create Order Form name
        String fileName = "Order_" + timestamp + ".pdf";

        // Get the directory for saving the file
        File folder = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Sample Enterprise");
        // The folder sits in app-specific external storage, under the documents directory.
        if (!folder.exists()) {
            if (!folder.mkdirs()) {

                Log.e("PDF_Save_Error", "Failed to create directory: " + folder.getAbsolutePath());
                Toast.makeText(this, "Failed to create save directory.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Two PDFs made within the same second get the same name and path.
        File pdfFile = new File(folder, fileName);

        try {
            FileOutputStream fos = new FileOutputStream(pdfFile);
            document.writeTo(fos);
            fos.close();
            // Closing releases the document's resources once its bytes are written.
            document.close();

            // Check if the file exists after saving

            if (pdfFile.exists()) {

                Log.d("PDF_Save", "PDF successfully saved at: " + pdfFile.getAbsolutePath());

                // Success
                Toast.makeText(this, "PDF saved at: " + pdfFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(this, Sent_confirmation.class);
                intent.putExtra("pdfFilePath",pdfFile.getAbsolutePath());
                intent.putExtra("name",customerName);
                intent.putExtra("number",mobileNumber);
                // todaytotal is the on-screen total text, passed as a String.
                intent.putExtra("todaytotal",totalAmount);
                intent.putExtra("useridnumber",userId);
                // This is the combined previous due plus today's total from the OK handler, passed
                // as a double extra.
                intent.putExtra("dueamount",dueAmount);
                startActivity(intent);
            } else {
                // Failed to find the saved PDF file
                Log.e("PDF_Save_Error", "PDF file not found after saving: " + pdfFile.getAbsolutePath());
                Toast.makeText(this, "PDF save failed. File not found.", Toast.LENGTH_SHORT).show();
            }

        } catch (IOException e) {
            // Log the error if something goes wrong
            Log.e("PDF_Save_Error", "Error saving PDF", e);
            Toast.makeText(this, "Error saving PDF: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }



    private void UpdateListview() {



        // Get the item data from the intent
        String itemtitle = getIntent().getExtras().getString("title");
        // Each getString returns null for an absent key, and that null is stored in the item map
        // as it is.
        String picenumber = getIntent().getExtras().getString("picenumber");
        String itemrate = getIntent().getExtras().getString("rate");
        String itemtotalsingle = getIntent().getExtras().getString("totalsingle");
        String codeid = getIntent().getExtras().getString("codeid");


        // Either branch appends one text map and one image map, so the two lists stay the same
        // length.
        if (arrayList.size() != 0 && ordierlist.size() != 0) {
                // Create a NEW HashMap for the new item
                hashMap = new HashMap<>(); // Fresh instance
                hashMap.put("title", itemtitle);
                hashMap.put("picenumber", picenumber);
                hashMap.put("rate", itemrate);
                hashMap.put("totalsingle", itemtotalsingle);
                hashMap.put("codeid", codeid);
                arrayList.add(hashMap);

                // Create a NEW HashMap for the image
                imagehashMap = new HashMap<>(); // Fresh instance
                imagehashMap.put("image", orderImage);
                ordierlist.add(imagehashMap);


        }else{

            // Create a NEW HashMap for the new item
            hashMap = new HashMap<>(); // Fresh instance
            hashMap.put("title", itemtitle);
            hashMap.put("picenumber", picenumber);
            hashMap.put("rate", itemrate);
            hashMap.put("totalsingle", itemtotalsingle);
            hashMap.put("codeid", codeid);
            arrayList.add(hashMap);

            // Create a NEW HashMap for the image
            imagehashMap = new HashMap<>(); // Fresh instance
            imagehashMap.put("image", orderImage);
            ordierlist.add(imagehashMap);

        }

                // Setting the adapter on every creation binds the new ListView to the static
                // lists, which may already hold items from earlier launches.
                listView.setAdapter(itemAdapter);
                // Notify the adapter that the data has changed
                itemAdapter.notifyDataSetChanged();
                // Recomputes totalview from every entry, not just the one just added.
                itemAdapter.calculateAndDisplayTotal();

    }

    /**
     * Adapter over the static lists. Positions map straight to list indices, and each item id is
     * its position.
     */
    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int i) {
            return arrayList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call, so the recycled view passed in is not reused.
            view = getLayoutInflater().inflate(R.layout.product_slip,null);

            // Find views in the layout
            RoundedImageView productImage = view.findViewById(R.id.product_image);
            TextView productName = view.findViewById(R.id.product_name_text);
            TextView price = view.findViewById(R.id.price_text);
            TextView quantity = view.findViewById(R.id.quantity_text);
            TextView total = view.findViewById(R.id.total_text);
            TextView id = view.findViewById(R.id.id_name_text);
            ImageButton cancelbtn = view.findViewById(R.id.cancel_button);

            // The tag carries the row position, which is read back when the cancel button is
            // tapped.
            cancelbtn.setTag(i);

            cancelbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (int) view.getTag();

                    AlertDialog.Builder builder = new AlertDialog.Builder(viewGroup.getContext());
                    builder.setTitle("Delete Item");
                    builder.setMessage("Are you sure you want to delete this item?");

                    builder.setPositiveButton("Yes", (dialog, which) -> {
                        // Remove the item from the lists
                        arrayList.remove(index);
                        // Removing at the same index from both lists keeps text and image entries
                        // paired. Later entries shift down one place, and the refresh tags each
                        // row again with its new position.
                        ordierlist.remove(index);

                        // Notify the adapter to update the UI
                        itemAdapter.notifyDataSetChanged();

                        // Recomputes totalview from the items that remain.
                        calculateAndDisplayTotal();

                        Toast.makeText(viewGroup.getContext(), "Item deleted", Toast.LENGTH_SHORT).show();
                    });

                    builder.setNegativeButton("No", (dialog, which) -> {
                        // User canceled, just dismiss the dialog
                        dialog.dismiss();
                    });

                    // Show the dialog
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
            // Fetch the product data from the lists
            HashMap<String, String> item = arrayList.get(i); // General data
            HashMap<String, Bitmap> itempicture = ordierlist.get(i); // Image data

            // Get individual data components
            String title = item.get("title"); // Product title
            String picenumber = item.get("picenumber"); // Quantity or piece number
            String rate = item.get("rate"); // Price rate
            String totalsingle = item.get("totalsingle"); // Total price for the item
            String codeid = item.get("codeid");

            Bitmap image = itempicture.get("image"); // Product image

            // Set data to the corresponding views
            productName.setText(title); // Set product name
            price.setText(rate); // Set price
            // Quantity is shown with a P suffix, so 3 becomes 3P.
            quantity.setText(picenumber+"P"); // Set quantity
            total.setText(totalsingle); // Set total price
            id.setText("Id:"+codeid);

            // Set image
            productImage.setImageBitmap(image);

            return view;
        }
        /**
         * Sums totalsingle over every item, skipping null or empty values. For totals 120 and 80.5
         * the view shows " 200.50", with a leading space from the format string.
         */
        private void calculateAndDisplayTotal() {
            double total = 0;

            for (HashMap<String, String> item : arrayList) {
                String totalsingle = item.get("totalsingle");
                if (totalsingle != null && !totalsingle.isEmpty()) {
                    total += Double.parseDouble(totalsingle);
                }
            }

            // Ensure the TextView is updated
                totalview.setText(String.format(Locale.US, " %.2f", total));
        }
    }

    /**
     * Sends one stock-check request per item. Responses arrive asynchronously and in any order, so
     * the items that pass are collected, and the address dialog opens only when the collected count
     * equals the item count. If any item fails the check or errors, the count never matches and
     * nothing further runs.
     */
    private void validateStock() {
        // Prepare a list to hold data for requests
        ArrayList<HashMap<String, String>> itemsToUpdate = new ArrayList<>();

        // A new queue is created on each send tap, and all per-item checks go through it.
        RequestQueue requestQueue = Volley.newRequestQueue(this);

        // Loop through the items in arrayList
        for (HashMap<String, String> item : arrayList) {
            // Both values are captured for each item, for its request body and its error toast.
            String productId = item.get("codeid");
            String quantity = item.get("picenumber");

            // Volley request to check stock
            StringRequest stockCheckRequest = new StringRequest(
                    Request.Method.POST,
                    "https://shop-api.example/check_stock.php", // Server URL for stock check
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonResponse = new JSONObject(response);

                                // An item counts as validated only when status is success and
                                // isPossible is true. getBoolean throws JSONException when
                                // isPossible is missing, which leads to the parse toast.
                                if (jsonResponse.getString("status").equals("success")) {
                                    boolean isPossible = jsonResponse.getBoolean("isPossible");

                                    if (isPossible) {
                                        // Stock is sufficient, add to itemsToUpdate
                                        itemsToUpdate.add(item);

                                        // If all items are validated, ask for the delivery address
                                        if (itemsToUpdate.size() == arrayList.size()) {
                                            // Compared against arrayList's size at the moment each
                                            // response arrives.
                                            address();
                                        }
                                    } else {
                                        // Stock insufficient, show error
                                        Toast.makeText(SavedList_Activity.this,
                                                "Stock insufficient for product ID: " + productId,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // Handle error
                                    Toast.makeText(SavedList_Activity.this, "Error validating stock.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(SavedList_Activity.this, "Error parsing stock response.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            Toast.makeText(SavedList_Activity.this, "Error validating stock: " + error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // Product id and quantity are sent as POST form fields.
                    params.put("productId", productId);
                    params.put("quantity", quantity);
                    return params;
                }
            };

            // Add request to the queue
            requestQueue.add(stockCheckRequest);
        }
    }

    /**
     * Queues one update request per item, each with its own progress dialog that only its own
     * response or error dismisses.
     */
    private void updateAllStock(ArrayList<HashMap<String, String>> itemsToUpdate, String updateUrl) {
        // Each item gets its own non-cancelable dialog, so several may be stacked while requests
        // are outstanding.
        for (HashMap<String, String> item : itemsToUpdate) {
            // Each update request below goes through a newly created queue.
            String productId = item.get("codeid");
            String quantity = item.get("picenumber");
            ProgressDialog progressDialog = new ProgressDialog(SavedList_Activity.this);
            progressDialog.setMessage("Pleas wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Volley request to update stock
            StringRequest updateStockRequest = new StringRequest(
                    Request.Method.POST,
                    updateUrl, // Server URL for stock update
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Dismissed first, so the dialog closes even when parsing below fails.
                            progressDialog.dismiss();
                            try {
                                JSONObject jsonResponse = new JSONObject(response);

                                if (jsonResponse.getString("status").equals("success")) {
                                    // A success response must carry an integer updatedStock. If it
                                    // is missing, getInt throws and the parse error toast shows.
                                    jsonResponse.getInt("updatedStock");
                                } else {
                                    Toast.makeText(SavedList_Activity.this,
                                            "Error updating stock for Product ID: " + productId,
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(SavedList_Activity.this, "Error parsing stock update response.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressDialog.dismiss();
                            error.printStackTrace();
                            Toast.makeText(SavedList_Activity.this, "Error updating stock: " + error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("productId", productId);
                    params.put("quantity", quantity);
                    return params;
                }
            };

            // Add request to the queue
            Volley.newRequestQueue(this).add(updateStockRequest);
        }
    }

    @Override
    public void onBackPressed() {
        // Clearing the static lists here throws away the whole order; otherwise they would carry
        // over into the next launch of this screen.
        arrayList.clear();
        ordierlist.clear();
        itemAdapter.notifyDataSetChanged();
        super.onBackPressed();
    }
}
