/*
 * Robolectric tests of sign-up, log-in, log-out and the automatic market-place lookup, driven
 * through the real activities against the stub server. In the stub Firebase phone auth,
 * verifyPhoneNumber logs a random six-digit code and posts onCodeSent to the main looper. The
 * tests idle the looper so the OTP dialog appears, then type the code read back with
 * PhoneAuthProvider.lastCodeFor. Outcomes are checked in the "UserSession" preferences, in the
 * toasts, in the activities started next, and by posting straight to the server's login endpoint.
 */
package com.example.gazirbag;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.gazirbag.shadows.ShadowPlaceGeocoder;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.auth.PhoneAuthProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignupLoginTest extends AppTestBase {
    /**
     * The OTP boxes in the order of the code's digits; submit writes digit i into OTP[i].
     */
    private static final int[] OTP = {R.id.otp_digit1, R.id.otp_digit2, R.id.otp_digit3, R.id.otp_digit4, R.id.otp_digit5, R.id.otp_digit6};

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences session() {
        return app().getSharedPreferences("UserSession", Context.MODE_PRIVATE);
    }

    /**
     * Reads any TextView subclass, so EditText fields are read the same way.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, among them the onCodeSent the stub
        // PhoneAuthProvider posts through a Handler.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sign-up form as the app opens it from the launcher's "Create an account". */
    private static Signup_Activity signupForm(String mobile) {
        // Opens sign-up the way a user does, through the login screen's create-account link, so
        // the test also covers that navigation.
        start(Activity_login.class).findViewById(R.id.creatacc).performClick();
        Signup_Activity s = follow(Signup_Activity.class);
        type(s, R.id.mplace, "Sylhet");
        type(s, R.id.mname, "Amberkhana");
        // The shop, owner and password are built from the mobile number, so each run's values are
        // unique and can be matched later in the server's login reply.
        type(s, R.id.shopname, "Shop " + mobile);
        type(s, R.id.owner, "Owner " + mobile);
        type(s, R.id.mobile, mobile);
        type(s, R.id.password, "pw" + mobile);
        return s;
    }

    /** Taps signup and returns the OTP dialog, with the code the stand-in "sent" to the number. */
    private static AlertDialog otpDialog(Signup_Activity s) {
        s.findViewById(R.id.signup).performClick();
        // Without idling, the posted onCodeSent has not run yet and the latest dialog would not be
        // the OTP dialog.
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static void submit(AlertDialog d, String code) {
        // The code must have six characters; each box gets one.
        for (int i = 0; i < 6; i++) ((EditText) d.findViewById(OTP[i])).setText(code.substring(i, i + 1));
        d.findViewById(R.id.btn_otpsubmit).performClick();
    }

    private static String newMobile() {
        // Always starts with "018" followed by eight digits, 11 digits in all. For example, a
        // nanoTime of 123456789012 gives 56789012 and so "01856789012". The server keeps its users
        // in memory, so a fresh number keeps signup from being refused as already registered.
        return String.format("018%08d", System.nanoTime() % 100_000_000L);
    }

    private static JSONObject login(String mobile, String password) throws Exception {
        // Asks the server directly, so a check does not depend on the app's own screens.
        return new JSONObject(post("https://app-server.example/login.php", "mobile", mobile, "password", password));
    }

    private static String waitForStarted() {
        waitFor("an activity started", () -> shadowOf(app()).peekNextStartedActivity() != null);
        // peekNextStartedActivity leaves the intent queued, so a later follow can still consume
        // it.
        return shadowOf(app()).peekNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void signUpWithTheSentCodeStoresTheShopAndOpensLoginPrefilled() throws Exception {
        String mobile = newMobile();
        Signup_Activity s = signupForm(mobile);
        AlertDialog d = otpDialog(s);
        // The app sends the number with the +88 prefix, and lastCodeFor looks up codes by the
        // number exactly as given.
        submit(d, PhoneAuthProvider.lastCodeFor("+88" + mobile));
        waitForToast("Registration successful");
        assertTrue(s.isFinishing());
        // A successful signup stores the mobile number and password, and the login screen then
        // opens with them filled in.
        assertEquals(mobile, session().getString("mobile", null));
        assertEquals("pw" + mobile, session().getString("password", null));
        Activity_login login = follow(Activity_login.class);
        assertEquals(mobile, text(login, R.id.lmobil));
        assertEquals("pw" + mobile, text(login, R.id.lpass));
        JSONObject shop = login(mobile, "pw" + mobile);
        assertEquals("success", shop.getString("status"));
        assertEquals("Shop " + mobile, shop.getString("shopname"));
        assertEquals("Owner " + mobile, shop.getString("owner"));
    }

    @Test
    public void signupRefusesATenDigitMobileAWrongCodeAndARegisteredNumber() throws Exception {
        String mobile = newMobile();
        // Dropping the leading 0 leaves ten digits, which the app must refuse before any code is
        // sent, so no dialog exists.
        Signup_Activity s = signupForm(mobile.substring(1));
        s.findViewById(R.id.signup).performClick();
        idle();
        waitForToast("Please enter a valid 11-digit phone number");
        assertNull(ShadowDialog.getLatestDialog());

        type(s, R.id.mobile, mobile);
        AlertDialog d = otpDialog(s);
        String code = PhoneAuthProvider.lastCodeFor("+88" + mobile);
        // Only the last digit changes: '9' becomes '0', any other digit goes up by one. For
        // example, "123459" becomes "123450" and "123454" becomes "123455", so the entered code
        // always differs from the sent one.
        submit(d, code.substring(0, 5) + (code.charAt(5) == '9' ? '0' : (char) (code.charAt(5) + 1)));
        waitForToast("Invalid OTP");
        assertTrue(d.isShowing());
        assertFalse(s.isFinishing());
        // After a wrong code the app never posts the signup, so the server has no such user.
        assertEquals("error", login(mobile, "pw" + mobile).getString("status"));

        type(s, R.id.mobile, "01711000000"); // the seeded shop's number
        // The OTP check passes here. The server answers 409 because the number is already
        // registered, and the app reports that as "Failed to Register".
        submit(otpDialog(s), PhoneAuthProvider.lastCodeFor("+8801711000000"));
        waitForToast("Failed to Register");
        assertFalse(s.isFinishing());
        assertTrue(session().getAll().isEmpty());
        // The refused signup left the seeded user's password unchanged.
        assertEquals("success", login("01711000000", "123456").getString("status"));
    }

    @Test
    public void logInOpensMainWithTheShopAndKeepsTheSession() throws Exception {
        Activity_login login = start(Activity_login.class);
        type(login, R.id.lmobil, "01711000000");
        type(login, R.id.lpass, "123456");
        login.findViewById(R.id.loginButton).performClick();
        // Waits only by peeking, so the follow below can still take the same MainActivity intent.
        assertEquals(MainActivity.class.getName(), waitForStarted());
        assertTrue(login.isFinishing());
        MainActivity main = follow(MainActivity.class);
        assertEquals("Seed Store", text(main, R.id.user_name));
        assertEquals("1", text(main, R.id.useridnumber));
        JSONObject shop = login("01711000000", "123456");
        // Every field the server returns for the shop must be copied into the session under the
        // same key.
        for (String key : new String[]{"id", "shopname", "owner", "due", "number"})
            assertEquals(key, shop.getString(key), session().getString(key, null));
    }

    @Test
    public void emptyPasswordSendsNothingAndARefusedLoginShowsTheServersMessage() {
        Activity_login login = start(Activity_login.class);
        type(login, R.id.lmobil, "01711000000");
        login.findViewById(R.id.loginButton).performClick();
        waitForToast("Please enter mobile and password");
        // The pause and the extra idle give a late toast, for example from a request sent anyway,
        // time to appear before the count proves there was only one.
        sleep(1000);
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(nextStarted());
        type(login, R.id.lpass, "wrong");
        login.findViewById(R.id.loginButton).performClick();
        waitForToast("Invalid mobile number or password");
        assertNull(nextStarted());
        // The default "" stands for "no id stored".
        assertTrue(session().getString("id", "").isEmpty());
    }

    @Test
    public void logOutFromTheToolbarReturnsToLoginWithTheSessionEmpty() throws Exception {
        logIn("01722000000", "654321");
        // With a session already stored, the login screen is expected to start MainActivity
        // immediately.
        start(Activity_login.class);
        MainActivity main = follow(MainActivity.class);
        ((MaterialToolbar) main.findViewById(R.id.mtoolbar)).getMenu().performIdentifierAction(R.id.logout, 0);
        // Confirms the logout dialog; without the positive button nothing is cleared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        assertTrue(session().getAll().isEmpty());
        Activity_login login = follow(Activity_login.class);
        // After logout the login form is empty, not prefilled as after signup.
        assertEquals("", text(login, R.id.lmobil));
        assertNull(nextStarted());
    }

    @Test
    public void autoLocationFillsTheMarketPlaceFromTheDevicesPosition() {
        // The stub FusedLocationProviderClient reads LocationManager's last known location, GPS
        // first, so a simulated GPS fix is enough.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(23.7925);
        here.setLongitude(90.4078);
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(here);
        Address place = new Address(Locale.getDefault());
        place.setLatitude(23.7925);
        place.setLongitude(90.4078);
        place.setLocality("Dhaka");
        place.setSubLocality("Gulshan");
        // The geocoder shadow answers for these same coordinates.
        ShadowPlaceGeocoder.addPlace(place);
        // The permission is granted before the tap, so the app goes straight to the location
        // lookup.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Signup_Activity s = signupForm(newMobile());
        s.findViewById(R.id.autolocation).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The locality and sub-locality are joined with ", ".
        assertEquals("Dhaka, Gulshan", text(s, R.id.mplace));
    }
}
