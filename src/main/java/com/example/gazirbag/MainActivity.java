/*
 * Runs the app's home screen. It reads the logged-in session from the UserSession preferences,
 * wires a navigation drawer and a toolbar menu to other screens, and shows a twelve-cell category
 * grid. Tapping a cell opens a list dialog of sub-options, and the chosen label is sent as the
 * "items" extra to Product_Activity while fetchLatestDueAmount refreshes the due amount in the
 * background. Other Volley requests run on their own: a notice for the scrolling text, a two-step
 * lookup of the last order's status, and the privacy text. State is shared with SavedList_Activity
 * through its static userId and dueamount fields, which onCreate sets first and the grid taps
 * later refresh.
 */
package com.example.gazirbag;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;
import com.onesignal.OSDeviceState;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity keeps its view references and the grid's backing list as fields so that the
 * listeners, the adapter and the network callbacks created in onCreate can reach them later.
 */
public class MainActivity extends AppCompatActivity {

    Button searchbtn,newbtn;
    DrawerLayout drawerLayout;
    MaterialToolbar materialToolbar;
    NavigationView navigationView;
    GridView gridView;
    FrameLayout frameLayout;
    /**
     * Backing data for the category grid. Each map holds an "icon" key with a Base64-encoded PNG
     * and a "title" key with the label text, and list order is the grid position used by the click
     * listener.
     */
    ArrayList<HashMap<String,String>> arrayList = new ArrayList<>();
    /**
     * Scratch reference that is replaced with a fresh map before each grid entry is added. Reusing
     * one map instance for several entries would make them all show the last values put into it.
     */
    HashMap<String,String> hashMap;
    /**
     * The userid TextView is also the source of the user id for later requests.
     * fetchLatestDueAmount and the order-status menu read its text back instead of reading the
     * preferences again.
     */
    TextView user,userid,marquee;
    /**
     * Builds the whole screen in one pass: view lookups and styling, the notice request and
     * background worker, drawer and menu listeners, OneSignal setup, the session values, and then
     * the grid data and its click handling. Listeners capture the session strings read here, so
     * later changes to the preferences reach the menu intents only when the activity is created
     * again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Forces the dark theme for the whole app process, whatever the device setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        getWindow().setStatusBarColor(ContextCompat.getColor(MainActivity.this,R.color.navy_blue));

        user = findViewById(R.id.user_name);
        searchbtn = findViewById(R.id.searchbtn);
        drawerLayout = findViewById(R.id.drawlayout);
        materialToolbar = findViewById(R.id.mtoolbar);
        marquee = findViewById(R.id.maequee);
        // A TextView scrolls its text as a marquee only while it is selected, so this call starts
        // the scrolling when the layout uses marquee ellipsizing.
        marquee.setSelected(true);

        materialToolbar.setTitleTextColor(ContextCompat.getColor(MainActivity.this,R.color.black));
        materialToolbar.setOverflowIcon(ContextCompat.getDrawable(this,R.drawable.more_icon));
        navigationView = findViewById(R.id.navigationView);
        userid = findViewById(R.id.useridnumber);
        newbtn = findViewById(R.id.newhbtn);
        // The notice request is asynchronous. The marquee shows its layout text until the response
        // or the error callback replaces it.
        fetchNotice();
        // Called on every onCreate. The unique-work policy inside keeps a single periodic job
        // rather than adding a new one each time.
        scheduleNotificationWorker();
        // The toggle links the drawer to the toolbar's navigation button, and syncState sets the
        // icon to match whether the drawer is open or closed.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this,drawerLayout,materialToolbar,R.string.open_drawer,R.string.drawer_close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        // The navigation icon is read after syncState so the toggle's drawable is in place before
        // it is tinted black. The null check covers a toolbar with no navigation icon.
        Drawable icon = materialToolbar.getNavigationIcon();
        if (icon != null) {
            icon.setColorFilter(
                    ContextCompat.getColor(MainActivity.this, R.color.black),
                    PorterDuff.Mode.SRC_ATOP);
        }

        // The drawer handler tests each item id separately and returns true for every item,
        // including ids that match no branch.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                if (item.getItemId() ==R.id.mhome){
                    Toast.makeText(MainActivity.this, "Home clicked", Toast.LENGTH_SHORT).show();
                }

                if (item.getItemId() == R.id.notification){
                    startActivity(new Intent(MainActivity.this, Shownoty.class));
                }

                // The order status is looked up with the id shown in the userid view, which came
                // from the session's "id" key. A blank id gives a toast and sends no request.
                if (item.getItemId()==R.id.orderstatus){
                    String userId = userid.getText().toString().trim();
                    if (!userId.isEmpty()) {
                        fetchLastOrderIdAndShowStatus(userId);
                    } else {
                        Toast.makeText(MainActivity.this, "\u0987\u0989\u099c\u09be\u09b0 \u0986\u0987\u09a1\u09bf \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf", Toast.LENGTH_SHORT).show();
                    }
                }

                if (item.getItemId()==R.id.privacy){
                    showPrivacyDialog();
                }

                if (item.getItemId()==R.id.aboutus){
                    Intent intent = new Intent(MainActivity.this,AboutusActivity.class);
                    startActivity(intent);
                }

                return true;
            }
        });

        // Logs the push-permission and subscription flags when OneSignal returns a device state. A
        // null state means nothing is logged.
        OSDeviceState device = OneSignal.getDeviceState();
        if (device != null) {
            Log.d("OneSignal", "Push Disabled: " + device.isPushDisabled() + ", Subscribed: " + device.isSubscribed());
        }
        OneSignal.initWithContext(this);
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");

        // Passing the notification to complete lets a push be displayed while the app is in the
        // foreground instead of being suppressed.
        OneSignal.setNotificationWillShowInForegroundHandler(event -> {
            OSNotification notification = event.getNotification();
            event.complete(notification);
        });

        // Session values saved under UserSession. Any missing key reads as an empty string, so a
        // missing "id" leaves the userid view blank and turns off the order-status lookup and the
        // due-amount refresh.
        SharedPreferences sharedPreferences = getSharedPreferences("UserSession", MODE_PRIVATE);
        String shop_name = sharedPreferences.getString("shopname", "");
        String user_id = sharedPreferences.getString("id", "");
        String owner_name = sharedPreferences.getString("owner", "");
        String due = sharedPreferences.getString("due", "");
        String number = sharedPreferences.getString("number","");


        user.setText(shop_name);
        userid.setText(user_id);
        // Static fields on SavedList_Activity carry the user id and due amount between screens.
        // Here they are seeded from the session, and fetchLatestDueAmount overwrites them later.
        SavedList_Activity.userId = user_id;
        SavedList_Activity.dueamount = due;

        // Each resource is cast to BitmapDrawable below, so these drawables must be bitmap images.
        // A vector or other drawable type would throw ClassCastException during onCreate.
        Drawable travelicon = getResources().getDrawable(R.drawable.travel);
        Drawable shoppingbagicon = getResources().getDrawable(R.drawable.shoppingbag);
        Drawable trolleyicon = getResources().getDrawable(R.drawable.trolly);
        Drawable shoppingicon = getResources().getDrawable(R.drawable.shopping);
        Drawable schoolbagicon = getResources().getDrawable(R.drawable.schoolbag);
        Drawable purseicon = getResources().getDrawable(R.drawable.purse);
        Drawable mibelticon = getResources().getDrawable(R.drawable.belt_icon);
        Drawable headphonicon = getResources().getDrawable(R.drawable.headphone);
        Drawable cableicon = getResources().getDrawable(R.drawable.cable);
        Drawable adapericon = getResources().getDrawable(R.drawable.adapter);
        Drawable othersicon = getResources().getDrawable(R.drawable.others);

        Bitmap bitmap1 = ((BitmapDrawable) travelicon).getBitmap();
        Bitmap bitmap2 = ((BitmapDrawable) shoppingbagicon).getBitmap();
        Bitmap bitmap3 = ((BitmapDrawable) trolleyicon).getBitmap();
        Bitmap bitmap4 = ((BitmapDrawable) shoppingicon).getBitmap();
        Bitmap bitmap5 = ((BitmapDrawable) schoolbagicon).getBitmap();
        Bitmap tbitmap6 = ((BitmapDrawable) purseicon).getBitmap();
        Bitmap bitmap6 = ((BitmapDrawable) mibelticon).getBitmap();
        Bitmap hbitmap6 = ((BitmapDrawable) headphonicon).getBitmap();
        Bitmap cbitmap6 = ((BitmapDrawable) cableicon).getBitmap();
        Bitmap abitmap6 = ((BitmapDrawable) adapericon).getBitmap();
        Bitmap obitmap6 = ((BitmapDrawable) othersicon).getBitmap();

        // Each icon is encoded to a Base64 PNG string so that it fits the String-to-String maps in
        // arrayList, and the adapter decodes it again when it draws a cell.
        String base1  = convertBitmapToBase64(bitmap1);
        String base2  = convertBitmapToBase64(bitmap2);
        String base3  = convertBitmapToBase64(bitmap3);
        String base4  = convertBitmapToBase64(bitmap4);
        String base5  = convertBitmapToBase64(bitmap5);
        String tbase6  = convertBitmapToBase64(tbitmap6);
        String base6  = convertBitmapToBase64(bitmap6);
        String hbase6  = convertBitmapToBase64(hbitmap6);
        String cbase6  = convertBitmapToBase64(cbitmap6);
        String abase6  = convertBitmapToBase64(abitmap6);
        String obase6  = convertBitmapToBase64(obitmap6);


        // Toolbar overflow menu. Memo, payment history and delivered orders each receive the same
        // four extras: name, owner, number and useridnumber, taken from the session values read
        // above.
        materialToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Memo
                if (item.getItemId() == R.id.memo) {
                    Intent intent = new Intent(MainActivity.this, Mymemo_Activity.class);
                    intent.putExtra("name", shop_name);
                    intent.putExtra("owner", owner_name);
                    intent.putExtra("number", number);
                    intent.putExtra("useridnumber", user_id);
                    startActivity(intent);
                }

                // Payment History
                if (item.getItemId() == R.id.history) {
                    Intent intent = new Intent(MainActivity.this, Payment_history.class);
                    intent.putExtra("name", shop_name);
                    intent.putExtra("owner", owner_name);
                    intent.putExtra("number", number);
                    intent.putExtra("useridnumber", user_id);
                    startActivity(intent);
                }

                // Logout
                if (item.getItemId() == R.id.logout) {

                    // Logout asks for confirmation first. Choosing "No" closes the dialog and does
                    // nothing else.
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Logout Confirmation")
                            .setMessage("Are you sure you want to log out?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    SharedPreferences preferences =
                                            getSharedPreferences("UserSession", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    // Clears every key in UserSession, not only the login fields,
                                    // so the next onCreate sees empty strings for all of them.
                                    editor.clear();
                                    editor.apply();

                                    Intent intent =
                                            new Intent(MainActivity.this, Activity_login.class);
                                    startActivity(intent);
                                    // Finishing this screen after starting the login screen
                                    // removes the home screen from the back stack, so Back from
                                    // login does not return to it.
                                    finish();
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }

                // Delivered Orders
                if (item.getItemId() == R.id.deliverd) {
                    Intent intent = new Intent(MainActivity.this, DeliveryActivity.class);
                    intent.putExtra("name", shop_name);
                    intent.putExtra("owner", owner_name);
                    intent.putExtra("number", number);
                    intent.putExtra("useridnumber", user_id);
                    startActivity(intent);
                }

                // Notification
                if (item.getItemId() == R.id.notitoll) {
                    startActivity(new Intent(MainActivity.this, Shownoty.class));
                }

                // Share QR
                if (item.getItemId() == R.id.share) {
                    showQRDialog();
                }

                // Returns false for every item, including those that were handled above.
                return false;
            }
        });

        searchbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, Allproduct_Activity.class);
                startActivity(intent);

            }
        });

        newbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On older Android versions this installs the custom socket factory before the
                // new-product screen starts and makes its own connections.
                verson_check();
                Intent intent = new Intent(MainActivity.this, Newproduct.class);
                startActivity(intent);

            }
        });
        gridView = findViewById(R.id.gridviewid);
        // The adapter reads arrayList only when the grid asks for a count or a view. The list is
        // filled later in this same onCreate, before the first layout, so all twelve entries
        // appear.
        Itemadapter itemadapter = new Itemadapter();
        gridView.setAdapter(itemadapter);
        hashMap = new HashMap<String,String>();

        // Grid entries are added in display order. Position 0 is the first map added and position
        // 11 is the last, matching the position branches in the click listener below.
        hashMap.put("icon",tbase6);
        hashMap.put("title","j\u00a8vwWm e\u00a8vM");
        arrayList.add(hashMap);

        hashMap = new HashMap<String,String>();
        hashMap.put("icon",base5);
        hashMap.put("title","¯‹yj e¨vM");
        arrayList.add(hashMap);

        hashMap = new HashMap<String,String>();
        hashMap.put("icon",base4);
        hashMap.put("title","gvwb e¨vM");
        arrayList.add(hashMap);

        hashMap = new HashMap<String,String>();
        hashMap.put("icon",base1);
        hashMap.put("title","Uªv‡fj e¨vM");
        arrayList.add(hashMap);

        hashMap = new HashMap<String,String>();
        hashMap.put("icon",base2);
        hashMap.put("title","kwcs e¨vM");
        arrayList.add(hashMap);

        hashMap = new HashMap<String,String>();
        hashMap.put("icon",base3);
        hashMap.put("title","Uªwj e¨vM");
        arrayList.add(hashMap);

        hashMap = new HashMap<String,String>();
        hashMap.put("icon",base5);
        hashMap.put("title","Gg AvB e¨vM");
        arrayList.add(hashMap);

        hashMap = new HashMap<String,String>();
        hashMap.put("icon",base6);
        hashMap.put("title","‡eë");
        arrayList.add(hashMap);

        hashMap = new HashMap<String,String>();
        hashMap.put("icon",hbase6);
        hashMap.put("title","Bqvi ‡dvb");
        arrayList.add(hashMap);

        hashMap = new HashMap<String,String>();
        hashMap.put("icon",cbase6);
        hashMap.put("title","K¨vej");
        arrayList.add(hashMap);

        hashMap = new HashMap<String,String>();
        hashMap.put("icon",abase6);
        hashMap.put("title","GWv÷vi");
        arrayList.add(hashMap);

        hashMap = new HashMap<String,String>();
        hashMap.put("icon",obase6);
        hashMap.put("title","Ab¨vb¨");
        arrayList.add(hashMap);


        // Each position opens its own option dialog and also starts a due-amount refresh. The
        // dialog does not wait for the refresh, so SavedList_Activity.dueamount may change after
        // Product_Activity has already started.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions 0 to 5 call verson_check before the popup and the refresh. Positions 6
                // to 11 call it after both.
                if (position == 0){
                    verson_check();
                    ladiesshowPopup();
                    fetchLatestDueAmount();
                }

                if (position == 1){
                    verson_check();
                    schoolshowPopup();
                    fetchLatestDueAmount();
                }

                if (position == 2){
                    verson_check();
                    walletshowPopup();
                    fetchLatestDueAmount();
                }

                if (position == 3){
                    verson_check();
                    travelshowPopup();
                    fetchLatestDueAmount();

                }

                if (position == 4){
                    verson_check();
                    shoppingshowPopup();
                    fetchLatestDueAmount();

                }

                if (position == 5){
                    verson_check();
                    trollyshowPopup();
                    fetchLatestDueAmount();

                }

                //mi bag
                if (position == 6){
                    mishowPopup();
                    fetchLatestDueAmount();
                    verson_check();

                }

                //belt
                if (position == 7){
                    belthowPopup();
                    fetchLatestDueAmount();
                    verson_check();

                }

                //headphoe
                if (position == 8){
                    hedhowPopup();
                    fetchLatestDueAmount();
                    verson_check();

                }

                //cable

                if (position == 9){
                    cblshowPopup();
                    fetchLatestDueAmount();
                    verson_check();

                }

                //adapter

                if (position == 10){
                    adpshowPopup();
                    fetchLatestDueAmount();
                    verson_check();
                }

                //others

                if (position == 11){
                    othershowPopup();
                    fetchLatestDueAmount();
                    verson_check();
                }


            }
        });

    }

    /**
     * Compresses the bitmap losslessly to PNG and returns its Base64 text. For PNG the quality
     * argument of 100 has no effect. Base64.DEFAULT inserts line breaks into long output, which
     * the matching decode accepts.
     */
    public static String convertBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
    /**
     * Reverses convertBitmapToBase64. Base64.decode throws IllegalArgumentException on malformed
     * text, and BitmapFactory returns null when the bytes are not a decodable image.
     */
    public static Bitmap decodeBase64ToBitmap(String base64String) {
        byte[] decodedBytes = Base64.decode(base64String,Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * Each popup method follows the same pattern: a fixed array of labels, an ArrayAdapter with
     * the platform one-line list item, and a dialog whose tap handler forwards the chosen label.
     * Only the labels and the title differ between them.
     */
    private void ladiesshowPopup() {

        final String[] options = {"লেডিস কলেজ ব্যাগ", "ল্যাডিস স্কুল ব্যাগ", "ল্যাডিস বোর্ড ব্যাগ", "ল্যাডিস ব্যানিটি ব্যাগ",
                "ছোট পার্স ব্যাগ", "শিকল ব্যাগ", "ল্যাডিস বেকপার্ট",
                "\u09b2\u09cd\u09af\u09be\u09a1\u09bf\u09b8 \u09b0\u200d\u09cd\u09af\u09be\u09a8\u09cd\u09a1\u09be\u09ae \u09ac\u09cd\u09af\u09be\u0997"};

        // Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(" ল্যাডিস ব্যাগ পছন্দ করুন");
        // setAdapter turns the dialog into a tappable list, and a tap dismisses the dialog and
        // reports the row index as which.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The index maps straight into the options array, so the label sent on is exactly
                // the text shown in that row.
                String items = options[which];

                // Product_Activity receives the label text unchanged under the "items" key.
                // Editing a label's spelling changes the value that screen receives.
                Intent intent = new Intent(MainActivity.this, Product_Activity.class);
                intent.putExtra("items", items);
                startActivity(intent);
            }
        });

        // Show dialog
        builder.show();

    }

    /**
     * Sub-options for position 1. The five labels are passed unchanged as the "items" extra, like
     * the other popups.
     */
    private void schoolshowPopup() {
        final String[] options = {"ক্লাস ১১ থেকে অনার্স", "ক্লাস এইট থেকে নাইন", "ক্লাস সিক্স থেকে সেভেন", "ক্লাস থ্রী থেকে ফাইভ", "প্লে থেকে ক্লাস টু"};

        // Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("নিচের স্কুল ব্যাগ পছন্দ করুন");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String items = options[which];

                Intent intent = new Intent(MainActivity.this, Product_Activity.class);
                intent.putExtra("items", items);
                startActivity(intent);
            }
        });

        // Show dialog
        builder.show();
    }


    /**
     * Sub-options for position 2. Some labels are written as Unicode escapes and some as plain
     * text; both compile to ordinary strings.
     */
    private void walletshowPopup() {

        final String[] options = {"\u099a\u09be\u09ae\u09dc\u09be\u09b0 \u09ae\u09be\u09a8\u09bf\u09ac\u09cd\u09af\u09be\u0997", "উন্নত লেদার মানিব্যাগ",
                "\u09a8\u09b0\u09ae \u09b0\u200d\u09cd\u09af\u09be\u0995\u09cd\u09b8\u09bf\u09a8 \u09ae\u09be\u09a8\u09bf\u09ac\u09cd\u09af\u09be\u0997",
                "মিনি মানিব্যাগ", "কার্ড হোল্ডার মানিব্যাগ",
                "\u0987\u09a8\u09cd\u09a1\u09bf\u09df\u09be\u09a8 \u09ae\u09be\u09a8\u09bf\u09ac\u09cd\u09af\u09be\u0997"
        };

        // Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(" নিচের কোন মানিব্যাগ চাচ্ছেন");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String items = options[which];

                Intent intent = new Intent(MainActivity.this, Product_Activity.class);
                intent.putExtra("items", items);
                startActivity(intent);
            }
        });

        // Show dialog
        builder.show();

    }

    //travelshowPopup
    private void travelshowPopup() {


        // Sub-options for position 3. The first two labels use Unicode escapes and the last two
        // are literal text.
        final String[] options = {"\u099a\u09c7\u0987\u09a8 \u099f\u09cd\u09b0\u09be\u09ad\u09c7\u09cd\u09b2",
                "\u099a\u09c7\u0987\u09a8 \u099b\u09be\u09dc\u09be \u099f\u09cd\u09b0\u09be\u09ad\u09c7\u09b2", "মজবুত ট্রাভেল",
                "নরমাল ট্রাভেল"
        };

        // Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("নিচের কোনটি নিবেন?");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String items = options[which];

                Intent intent = new Intent(MainActivity.this, Product_Activity.class);
                intent.putExtra("items", items);
                startActivity(intent);
            }
        });

        // Show dialog
        builder.show();

    }


    /**
     * Sub-options for position 4, a two-entry list.
     */
    private void shoppingshowPopup() {


        final String[] options = {"মজবুত শপিং ব্যাগ", "নরমাল শপিং ব্যাগ"

        };

        // Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("নিচের কোনটি নিবেন?");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String items = options[which];

                Intent intent = new Intent(MainActivity.this, Product_Activity.class);
                intent.putExtra("items", items);
                startActivity(intent);
            }
        });

        // Show dialog
        builder.show();

    }


    /**
     * Sub-options for position 5, one label per size from 28 down to 16.
     */
    private void trollyshowPopup() {


        final String[] options = {"28 ইঞ্চি ট্রলি", "24 ইঞ্চি ট্রলি", "20 ইঞ্চি ট্রলি",
                "18 ইঞ্চি ট্রলি", "16 ইঞ্চি ট্রলি"
        };

        // Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("কোন সাইজ ট্রলি নিবেন?");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String items = options[which];

                Intent intent = new Intent(MainActivity.this, Product_Activity.class);
                intent.putExtra("items", items);
                startActivity(intent);
            }
        });

        // Show dialog
        builder.show();

    }


    /**
     * Sub-options for position 6. The second label begins with a space, and that leading space is
     * part of the extra that gets sent.
     */
    private void mishowPopup() {


        final String[] options = {"অরর্জিনাল Mi ব্যাগ", " নরমাল Mi ব্যাগ"

        };

        // Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("নিচের কোনটি নিবেন?");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String items = options[which];

                Intent intent = new Intent(MainActivity.this, Product_Activity.class);
                intent.putExtra("items", items);
                startActivity(intent);
            }
        });

        // Show dialog
        builder.show();

    }

    /**
     * Sub-options for position 7. Every label is given as Unicode escapes.
     */
    private void belthowPopup() {


        final String[] options = {"\u09e7\u09e6\u09e6% \u099a\u09be\u09ae\u09dc\u09be\u09b0 \u09ac\u09c7\u09b2\u09cd\u099f",
                "\u09ae\u09bf\u09a1\u09bf\u09df\u09be\u09ae \u099a\u09be\u09ae\u09dc\u09be\u09b0 \u09ac\u09c7\u09b2\u09cd\u099f",
                "\u09a8\u09b0\u09ae\u09be\u09b2 \u099a\u09be\u09ae\u09dc\u09be\u09b0 \u09ac\u09c7\u09b2\u09cd\u099f",
                "\u09ac\u09c7\u09ac\u09bf \u099a\u09be\u09ae\u09dc\u09be\u09b0 \u09ac\u09c7\u09b2\u09cd\u099f",
                "\u0989\u09a8\u09cd\u09a8\u09a4 \u09b0\u200d\u09cd\u09af\u09be\u0995\u09cd\u09b8\u09bf\u09a8 \u09ac\u09c7\u09b2\u09cd\u099f",
                "\u099a\u09be\u09df\u09a8\u09be \u09ac\u09c7\u09b2\u09cd\u099f",
                "\u09a8\u09b0\u09ae\u09be\u09b2 \u09b0\u200d\u09cd\u09af\u09be\u0995\u09cd\u09b8\u09bf\u09a8 \u09ac\u09c7\u09b2\u09cd\u099f",
                "\u09ac\u09c7\u09ac\u09bf \u09b0\u200d\u09cd\u09af\u09be\u0995\u09cd\u09b8\u09bf\u09a8 \u09ac\u09c7\u09b2\u09cd\u099f",
                "\u09ae\u09c7\u09a1\u09bf\u09df\u09be\u09ae \u09b8\u09be\u0987\u099c \u09b0\u200d\u09cd\u09af\u09be\u0995\u09cd\u09b8\u09bf\u09a8 \u09ac\u09c7\u09b2\u09cd\u099f",
                "\u09ac\u09dc \u0995\u09be\u09aa\u09dc \u09ac\u09c7\u09b2\u09cd\u099f",
                "\u099b\u09cb\u099f \u0995\u09be\u09aa\u09dc \u09ac\u09c7\u09b2\u09cd\u099f"

        };

        // Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("নিচের কোন বেল্ট নিতে চান");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String items = options[which];

                Intent intent = new Intent(MainActivity.this, Product_Activity.class);
                intent.putExtra("items", items);
                startActivity(intent);
            }
        });

        // Show dialog
        builder.show();

    }

    /**
     * Sub-options for position 8, mixing Bengali and Latin-script labels. The dialog list scrolls
     * when the entries exceed the screen height.
     */
    private void hedhowPopup() {

        final String[] options = {"ব্লুটুথ", "কিন হেডফোন", "AKG হেডফোন", "Piston হেডফোন",
                "Magnate হেডফোন", "Box হেডফোন", "D21 হেডফোন", "রিমিক্স হেডফোন", "Q Mobile হেডফোন",
                "M520 হেডফোন", "M22 হেডফোন", "Samsung হেডফোন", "Real me হেডফোন",
                "\u09b0\u09bf\u09df\u09c7\u09b2\u09ae\u09bf \u09b9\u09b2\u09c1\u09a6 \u09b9\u09c7\u09a1\u09ab\u09cb\u09a8",
                "Oraimo GH হেডফোন", "U19 GH হেডফোন", "Vmax হেডফোন"};

        // Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("নিচের কোন হেডফোন নিবেন?");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String items = options[which];

                Intent intent = new Intent(MainActivity.this, Product_Activity.class);
                intent.putExtra("items", items);
                startActivity(intent);
            }
        });

        // Show dialog
        builder.show();

    }


    /**
     * Sub-options for position 9.
     */
    private void cblshowPopup() {


        // The trailing comma in a Java array initializer adds no element, so this array has four
        // entries and which ranges from 0 to 3.
        final String[] options = {"Excell Type C", "Excell Type Micro", "Normal Type B",
                "Normal Type Micro",

        };

        // Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose an Option");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String items = options[which];

                Intent intent = new Intent(MainActivity.this, Product_Activity.class);
                intent.putExtra("items", items);
                startActivity(intent);
            }
        });

        // Show dialog
        builder.show();

    }


    /**
     * Sub-options for position 10.
     */
    private void adpshowPopup() {


        // Two labels despite the trailing comma. The first label contains commas, but it is still
        // one string and is sent whole.
        final String[] options = {"Oppo,Vivo, Samsung", "Adapter with cable",

        };

        // Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose an Option");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String items = options[which];

                Intent intent = new Intent(MainActivity.this, Product_Activity.class);
                intent.putExtra("items", items);
                startActivity(intent);
            }
        });

        // Show dialog
        builder.show();

    }


    /**
     * Sub-options for position 11, the last grid cell.
     */
    private void othershowPopup() {


        final String[] options = {"কোমর ব্যাগ", "ক্রস ব্যাগ", "অফিস ব্যাগ", "রশি ব্যাগ", "সাইকেল ব্যাগ"

        };

        // Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("নিচের কোনটি নিবেন?");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String items = options[which];

                Intent intent = new Intent(MainActivity.this, Product_Activity.class);
                intent.putExtra("items", items);
                startActivity(intent);
            }
        });

        // Show dialog
        builder.show();

    }

    /**
     * Grid adapter backed directly by the activity's arrayList. It tracks the list's size at each
     * call, but the grid repaints only on its next layout.
     */
    private class Itemadapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The cell count is the number of maps in arrayList, twelve once onCreate has filled
            // it.
            return arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            // No data object is exposed. The click listener works from the position alone, so
            // getItem is never needed for navigation.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every cell reports id 0, and the click handler reads only position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a new item_list view on each call, attached to the grid's layout parameters
            // but not added to it. Android's GridView adds the view itself.
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View adapterview=layoutInflater.inflate(R.layout.item_list,parent,false);

            ImageView icon = adapterview.findViewById(R.id.travelicon);
            TextView title = adapterview.findViewById(R.id.titleid);

            // Each cell decodes its PNG from the Base64 string again on every call, and the title
            // is set as the stored text unchanged.
            HashMap<String,String> stringHashMap = arrayList.get(position);
            String img = stringHashMap.get("icon");
            String txt = stringHashMap.get("title");
            // A null bitmap, from bytes that are not a decodable image, leaves the ImageView empty
            // instead of failing.
            Bitmap bitmap6 = decodeBase64ToBitmap(img);
            icon.setImageBitmap(bitmap6);
            title.setText(txt);

            // The title is drawn with the bundled sutonymj font, so the stored titles must be text
            // that this font maps to the intended glyphs.
            Typeface typeface = ResourcesCompat.getFont(MainActivity.this,R.font.sutonymj);
            title.setTypeface(typeface);



            return adapterview;
        }
    }

    /**
     * Refreshes SavedList_Activity.dueamount from the server for the current user id. It first
     * writes the id from the userid view into SavedList_Activity.userId, even when that id is
     * empty. The request runs asynchronously and its result arrives on the main thread.
     */
    private void fetchLatestDueAmount() {
        String userId = userid.getText().toString().trim();
        SavedList_Activity.userId = userId;

        // With no user id the method logs and returns before any network call, so dueamount keeps
        // its previous value.
        if (userId.isEmpty()) {
            Log.e("UserError", "User ID is empty!");
            return;
        }

        // The id goes into the query string as it is, without URL encoding.
        String url = "https://api.example/get_dueamount.php?id=" + userId;
        Log.d("DueAmountFetch", "Fetching due amount from: " + url);

        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    Log.d("API Response", response);

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getString throws JSONException when the key is missing, which sends
                        // control to the parsing-error toast below.
                        String status = jsonObject.getString("status");

                        // Only the exact status "success" updates the due amount. Any other status
                        // shows the failure toast and leaves the old value in place.
                        if (status.equals("success")) {
                            // A success response must include both due_amount and number,
                            // otherwise the lookup throws and the update is skipped.
                            String dueAmount = jsonObject.getString("due_amount");
                            String number = jsonObject.getString("number");

                            // Update the global or shared variable
                            SavedList_Activity.dueamount = dueAmount;
                            Log.d("DueAmount", "Updated due amount: " + dueAmount);
                        } else {
                            Log.e("API Error", "Failed to fetch due amount");
                            Toast.makeText(MainActivity.this, "Failed to fetch due amount", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // Malformed JSON or a missing field ends here. The shared due amount stays
                        // unchanged.
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this, "Error parsing response", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Timeouts, HTTP errors and connection failures end here. The toast includes
                    // the error message, which may read "null" when Volley gives none.
                    Log.e("VolleyError", error.toString());
                    Toast.makeText(MainActivity.this, "Network error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                });

        // Each call builds a new request queue with Volley.newRequestQueue and adds the request to
        // it.
        Volley.newRequestQueue(MainActivity.this).add(request);
    }


    /**
     * Schedules NotificationWorker to repeat every 15 minutes. That is the shortest interval
     * WorkManager accepts for periodic work, and the system may run it later than that.
     */
    private void scheduleNotificationWorker() {
        PeriodicWorkRequest periodicRequest = new PeriodicWorkRequest.Builder(NotificationWorker.class, 15, TimeUnit.MINUTES)
                .build();

        // KEEP leaves any job already queued under this unique name untouched and discards the new
        // request, so calling this method on every launch does not reset the schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "NotificationWorker",            // TAG নাম
                ExistingPeriodicWorkPolicy.KEEP,  // আগের কাজ আছে কিনা দেখবে
                periodicRequest);
    }

    //ssl
    private void verson_check(){
        // Compares the device API level against 29 and does nothing on Android 10 or later.
        int version = Build.VERSION.SDK_INT;
        if(version < 29){
            // Sets the process-wide default socket factory for HttpsURLConnection. It applies to
            // connections opened afterwards, including those that Volley opens through
            // HttpsURLConnection.
            HttpsURLConnection.setDefaultSSLSocketFactory(CustomSSLSocketFactory.getSSLSocketFactory());
        }
    }

    /**
     * Loads the scrolling notice. The marquee's text is set in every outcome: the notice, a fixed
     * "not found" message, a JSON error message, or a network error message.
     */
    private void fetchNotice() {
        String url = "https://api.example/show_notice.php";

        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        // JSON থেকে ডেটা পাওয়া
                        JSONArray jsonArray = new JSONArray(response);
                        // The response must be a JSON array. Only its first element is used, and
                        // any later notices are ignored.
                        if (jsonArray.length() > 0) {
                            // A first element without notice_text throws, and that case is handled
                            // as a JSON error below.
                            JSONObject object = jsonArray.getJSONObject(0);
                            String noticeText = object.getString("notice_text");
                            marquee.setText(noticeText);
                        } else {
                            // An empty array shows this fixed message instead of leaving the old
                            // text in place.
                            marquee.setText("\u0995\u09cb\u09a8\u09cb \u09a8\u09cb\u099f\u09bf\u09b6 \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf\u0964");
                        }
                    } catch (Exception e) {
                        // Any exception while parsing, not only JSONException, ends up here, and
                        // its message is shown after the fixed prefix.
                        marquee.setText("JSON ত্রুটি: " + e.getMessage());
                    }
                },
                error -> marquee.setText("\u09a8\u09c7\u099f\u0993\u09df\u09be\u09b0\u09cd\u0995 \u09b8\u09ae\u09b8\u09cd\u09af\u09be: " + error.toString()));

        // The request runs asynchronously, so onCreate continues without waiting for the notice.
        Volley.newRequestQueue(this).add(request);
    }



    /**
     * First step of the order-status lookup. It posts the user id, and the server returns either
     * the last order id as plain text or the literal not_found.
     */
    private void fetchLastOrderIdAndShowStatus(String userId) {
        String url = "https://api.example/lastorderid.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // The comparison is exact, so any other body, including an empty one or one
                    // with extra whitespace, is passed on as an order id.
                    if (!response.equals("not_found")) {
                        fetchOrderStatusAndShowDialog(response); // response = order_id
                    } else {
                        Toast.makeText(MainActivity.this, "\u0995\u09cb\u09a8\u09cb \u0985\u09b0\u09cd\u09a1\u09be\u09b0 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(MainActivity.this, "\u0985\u09b0\u09cd\u09a1\u09be\u09b0 \u0986\u0987\u09a1\u09bf \u0986\u09a8\u09a4\u09c7 \u09b8\u09ae\u09b8\u09cd\u09af\u09be \u09b9\u09df\u09c7\u099b\u09c7", Toast.LENGTH_SHORT).show()) {
            // Volley sends these parameters as a form-encoded POST body, so user_id goes in the
            // body and not in the URL.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userId);
                return params;
            }
        };

        // The second request starts only from the success callback above, so the two lookups
        // always run in order and never overlap for one tap.
        Volley.newRequestQueue(this).add(request);
    }

    /**
     * Second step. It posts the order id and expects either plain status text or the literal
     * not_found.
     */
    private void fetchOrderStatusAndShowDialog(String orderId) {
        String url = "https://api.example/getstatus.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Any body other than exactly not_found is shown to the user unchanged as the
                    // status.
                    if (!response.equals("not_found")) {
                        showStatusDialog(response); // response = status
                    } else {
                        Toast.makeText(MainActivity.this, "\u09b8\u09cd\u099f\u09cd\u09af\u09be\u099f\u09be\u09b8 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(MainActivity.this, "\u09b8\u09cd\u099f\u09cd\u09af\u09be\u099f\u09be\u09b8 \u0986\u09a8\u09a4\u09c7 \u09b8\u09ae\u09b8\u09cd\u09af\u09be \u09b9\u09df\u09c7\u099b\u09c7", Toast.LENGTH_SHORT).show()) {
            // The order id from the first response goes into the form body unchanged.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("order_id", orderId);
                return params;
            }
        };

        Volley.newRequestQueue(this).add(request);
    }


    /**
     * Shows the server's status text as it was received, with a single button that only closes the
     * dialog.
     */
    private void showStatusDialog(String status) {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("আপনার সর্বশেষ অর্ডারটি")
                .setMessage(status)
                .setPositiveButton("ঠিক আছে", null)
                .show();
    }

    /**
     * Opens the dialog right away with placeholder text and then fills it when the download
     * finishes. The TextView is kept in a final local so the response callbacks can update it
     * after the dialog is already on screen.
     */
    private void showPrivacyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Privacy Policy");

        // ডাইনামিক TextView তৈরি করা
        final TextView privacyTextView = new TextView(MainActivity.this);
        // setPadding takes raw pixels, so the 30 pixels of padding look smaller on denser screens.
        privacyTextView.setPadding(30, 30, 30, 30);
        privacyTextView.setText("Loading...");

        // ScrollView তৈরি করা
        ScrollView scrollView = new ScrollView(MainActivity.this);
        // The ScrollView wraps the TextView so that long policy text can scroll inside the dialog.
        scrollView.addView(privacyTextView);
        builder.setView(scrollView);

        // ক্লোজ বাটন
        builder.setPositiveButton("Close", (dialog, which) -> dialog.dismiss());

        // The dialog is shown before the request is queued, so users see the placeholder text
        // until the response arrives.
        builder.create().show();

        // Privacy Policy ডাউনলোড করার জন্য Volley Request
        String url = "https://api.example/get_privacy.php";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                // The response is read as HTML, so tags in it become formatted text rather than
                // appearing as markup.
                privacyTextView.setText(Html.fromHtml(response));

                },
                error -> {
                    // On any network or HTTP error, the placeholder is replaced with a fixed
                    // failure message.
                    privacyTextView.setText("Failed to load privacy policy.");
                }
        );

        Volley.newRequestQueue(MainActivity.this).add(stringRequest);
    }

    /**
     * Shows the qrscanner layout in a dialog with its image set from a bundled drawable. Nothing
     * is fetched or generated at runtime.
     */
    private void showQRDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        // Inflate custom layout
        View view = getLayoutInflater().inflate(R.layout.qrscanner, null);
        // The layout is inflated with a null parent because the dialog becomes its container when
        // it is shown.
        builder.setView(view);

        ImageView qrImageView = view.findViewById(R.id.qrImage);
        qrImageView.setImageResource(R.drawable.frame); // Drawable ID ব্যবহার

        // Close only dismisses the dialog.
        builder.setPositiveButton("Close", (dialog, which) -> dialog.dismiss());

        builder.create().show();
    }



}
