package com.example.gazirbag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The host for every test: the stub server, the device's content providers, and the app's shared state fresh. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static int shops;

    @BeforeClass
    public static void startServer() throws Exception {
        AppStart.startServer();
    }

    @Before
    public void setUpDevice() {
        // MainActivity sets night mode for the process; set it first, so that setting it does not recreate the
        // activities earlier tests left alive (they would put their items back in the shared cart).
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        AppStart.setUpProviders();
        SavedList_Activity.arrayList.clear();
        SavedList_Activity.ordierlist.clear();
        SavedList_Activity.userId = "";
        SavedList_Activity.dueamount = "";
    }

    /** Runs the main looper (where the network answers arrive) until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(20);
        }
    }

    public static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity the app asked for, as the device would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Class<T> cls) {
        Intent intent = nextStarted();
        org.junit.Assert.assertNotNull("no activity started", intent);
        org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    /** A logged-in session as Activity_login saves it, from login.php's answer for that shop. */
    public static JSONObject logIn(String mobile, String password) throws Exception {
        JSONObject shop = new JSONObject(post("https://app-server.example/login.php", "mobile", mobile, "password", password));
        RuntimeEnvironment.getApplication().getSharedPreferences("UserSession", Context.MODE_PRIVATE).edit()
                .putString("id", shop.getString("id")).putString("shopname", shop.getString("shopname"))
                .putString("owner", shop.getString("owner")).putString("due", shop.getString("due"))
                .putString("number", shop.getString("number")).commit();
        return shop;
    }

    /** A new shop signed up on the server (with a mobile no other test uses), logged in. */
    public static JSONObject newShop() throws Exception {
        String mobile = String.format("019%08d", System.nanoTime() % 100_000_000L + ++shops);
        post("https://app-server.example/signup.php", "mplaces", "Sylhet", "mnames", "Amberkhana", "shopnames", "Shop " + mobile,
                "owners", "Owner", "mobiles", mobile, "passwords", "pw", "nulldue", "0.0", "device_token", "");
        return logIn(mobile, "pw");
    }

    public static String get(String url) throws IOException {
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    /** A form POST, as the app's Volley requests send it; fields are name, value pairs. */
    public static String post(String url, String... fields) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    private static String read(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
