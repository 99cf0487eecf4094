/*
 * Runs the app in Robolectric as an interactive console session, through the single test run(),
 * which main executes with JUnitCore and whose result becomes the exit code. run() first starts
 * the local server process if nothing answers on port 443. It then resets the WorkManager and
 * startup singletons, installs the content providers, fakes a GPS fix and a geocoder place, grants
 * fine location, and launches Activity_login. Each loop turn settles the main looper. follow()
 * then starts any activity the app asked for and drops finished ones. print() shows new toasts,
 * logs and notifications and a text tree of the front screen or its dialog. Finally one command is
 * read. The activity stack is a deque of controllers kept here, with the front screen on top.
 */
package com.example.gazirbag;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.example.gazirbag.shadows.ShadowPlaceGeocoder;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine: Android here is Robolectric, the host. It starts the stub server (stubs/server),
 * sets up the manifest's content providers as a device would, launches Activity_login, prints what the screen shows,
 * and then takes a person's commands from standard input (see README.md): tap, type, item, back, quit.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class AppStart {
    /**
     * Only run() and follow() push and pop; peek() is the screen the commands act on.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Counts already printed, so print() reports only what is new.
     */
    private int toasts, logs;
    /**
     * Notifications are compared by identity, so each notification object is printed once across
     * loop turns.
     */
    private final Set<Notification> notifications = Collections.newSetFromMap(new IdentityHashMap<>());

    public static void main(String[] args) {
        // Request.method limits the run to the run() test; any failure exits with 1.
        System.exit(new JUnitCore().run(Request.method(AppStart.class, "run")).wasSuccessful() ? 0 : 1);
    }

    /** Starts the stub server unless it already answers, and waits until it does. */
    public static void startServer() throws Exception {
        // A server already listening, for example from an earlier session, is reused and not
        // restarted.
        if (serverUp()) return;
        // The JVM running this code launches the server's single .java file directly, with
        // json.jar on the classpath and all output appended to the log file.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/stub/json.jar",
                "stubs/server/StubServer.java").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stub/server.log"))).start();
        // Only a server started here is killed when this JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls up to 600 times at 100 ms, about 60 s. If the server never answers, the loop ends
        // silently and the next line throws.
        for (int i = 0; i < 600 && !serverUp(); i++) Thread.sleep(100);
        // The first TLS connection of a JVM is slow: make it here, so the app's first answer comes in time.
        new java.net.URL("https://api.example/show_notice.php").openStream().close();
    }

    private static boolean serverUp() {
        // "Up" means something accepts a TCP connection on loopback port 443. The probe socket is
        // closed at once.
        try (Socket ignored = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** What a device does before the first activity: the manifest's content providers start (WorkManager, Picasso). */
    public static void setUpProviders() {
        // Nulling these static instances makes the InitializationProvider below build new
        // WorkManager and AppInitializer instances instead of finding existing ones.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(androidx.startup.AppInitializer.class, "sInstance", null);
        // The authorities are the package name plus each provider's suffix.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.example.gazirbag.androidx-startup");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.example.gazirbag.com.squareup.picasso");
    }

    /** Runs the main looper until the network answers have arrived (the stub server is on this machine). */
    public static void settle() {
        // Each of the 30 rounds advances the looper's clock by 100 ms and sleeps 50 ms of real
        // time. That gives Volley's background threads time to post their answers, about 3 s of
        // looper time and 1.5 s of wall time in all.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void run() throws Exception {
        startServer();
        // On a device the app's main process carries the package name, and WorkManager runs work only there.
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        ShadowApplication.setProcessName(packageName);
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = packageName;
        setUpProviders();
        // The device's position, as its GPS would give it, and what the geocoder knows of the place.
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(24.8949);
        here.setLongitude(91.8687);
        shadowOf(locations).simulateLocation(here);
        Address address = new Address(Locale.getDefault());
        address.setLatitude(24.8949);
        address.setLongitude(91.8687);
        address.setLocality("Sylhet");
        address.setSubLocality("Zindabazar");
        ShadowPlaceGeocoder.addPlace(address);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);

        // setup() drives the activity through create, start and resume.
        stack.push(Robolectric.buildActivity(Activity_login.class).setup());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            // Settling comes first so answers can start activities; follow() then runs before
            // print(), so the printed screen is the one on top.
            settle();
            follow();
            print();
            System.out.print("> ");
            System.out.flush();
            String line = in.readLine();
            // The session ends on end of input, on "quit", or once every activity has finished.
            if (line == null || line.trim().equals("quit") || stack.isEmpty()) return;
            try {
                command(line.trim());
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
        }
    }

    private void command(String line) {
        // The limit of 3 keeps spaces in typed text: "type lmobil 01 2" gives the words "type",
        // "lmobil" and "01 2".
        String[] words = line.split(" ", 3);
        Activity activity = stack.peek().get();
        switch (words[0]) {
            case "tap" -> {
                // Everything after "tap" is the name, so names with spaces work; a bare "tap"
                // throws and is reported.
                String name = line.substring(4).trim();
                View view = find(root(), name);
                // A view found by id name or text is clicked; otherwise the toolbar and drawer
                // menus are searched.
                if (view != null) view.performClick();
                else if (!tapMenu(name)) System.out.println("! nothing called " + name);
            }
            case "type" -> {
                View field = find(root(), words[1]);
                String text = words.length > 2 ? words[2] : "";
                // setQuery with submit false fires onQueryTextChange, as typing does.
                if (field instanceof androidx.appcompat.widget.SearchView search) search.setQuery(text, false);
                else ((TextView) field).setText(text);
            }
            case "item" -> {
                AdapterView<?> list = list(root());
                int n = Integer.parseInt(words[1]);
                // The row is built fresh from the adapter, so it works for rows that are not laid
                // out on screen.
                View row = list.getAdapter().getView(n, null, list);
                View clickable = clickable(row);
                // A row with its own click listener, such as a memo row, is clicked directly.
                // Otherwise, or for a ListView while a dialog shows, the list's item click runs.
                if (clickable != null && !(list instanceof ListView && dialog() != null)) clickable.performClick();
                else list.performItemClick(row, n, n);
            }
            case "back" -> {
                // Back closes an open dialog first, as on a device.
                if (dialog() != null) dialog().dismiss();
                else activity.onBackPressed();
            }
            default -> System.out.println("! commands: tap NAME | type ID TEXT | item N | back | quit");
        }
    }

    /** Starts what the app asked to start, and leaves the activities that finished. */
    private void follow() {
        // At most 10 started intents are handled per call.
        for (int i = 0; i < 10; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Finished activities are popped before the next intent is handled, and the one
            // beneath is restarted and resumed.
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume();
            }
            if (next == null) return;
            if (next.getComponent() == null) {
                // An intent without a component, such as the memo ACTION_VIEW, is only reported
                // and not run.
                System.out.println("[the device opens " + (next.getData() != null ? next.getData() : next.getAction()) + "]");
                continue;
            }
            // CLEAR_TASK empties the whole stack before the new activity is pushed; otherwise the
            // current top is only paused and stopped.
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
            } else if (!stack.isEmpty()) {
                stack.peek().pause().stop();
            }
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The intent is passed along, so its extras reach the new activity's getIntent().
                stack.push(Robolectric.buildActivity(cls, next).setup());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            // Settles after each push so the new screen's requests answer and any activity it
            // starts is picked up in the next round.
            settle();
        }
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts, and only while it is showing.
        return d != null && d.isShowing() ? d : null;
    }

    private View root() {
        // Commands and printing act on the showing dialog if there is one, otherwise on the top
        // activity.
        return dialog() != null ? dialog().getWindow().getDecorView() : stack.peek().get().getWindow().getDecorView();
    }

    private void print() {
        // Only messages with the "PhoneAuth" tag are printed, skipping those already shown.
        for (String log : ShadowLog.getLogsForTag("PhoneAuth").stream().skip(logs).map(l -> l.msg).toList()) {
            System.out.println("[SMS] " + log);
            logs++;
        }
        // Only the latest toast's text is printed, even if several appeared since the last turn.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (notifications.add(n)) {
                System.out.println("[notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        if (stack.isEmpty()) return;
        System.out.println("== " + stack.peek().get().getClass().getSimpleName() + (dialog() != null ? " + dialog" : ""));
        print(root(), "  ");
    }

    private void print(View v, String indent) {
        // The drawer menu is printed before the visibility check, so a closed drawer still lists
        // its items.
        if (v instanceof NavigationView nav) printMenu(nav.getMenu(), indent + "drawer: ");
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? name(v) : "";
        if (v instanceof TextView t) {
            String text = t.getText().toString().trim();
            String hint = t.getHint() == null ? "" : " (" + t.getHint() + ")";
            // A TextView with no text and no hint is printed only if it is clickable, then as its
            // bare "<id>".
            if (!text.isEmpty() || !hint.isEmpty() || v.isClickable()) {
                System.out.println(indent + (v.isClickable() ? "<" + id + "> " : id.isEmpty() ? "" : id + ": ") + text + hint);
            }
        } else if (v instanceof AdapterView<?> list && list.getAdapter() != null) {
            Adapter adapter = list.getAdapter();
            // Lists print every adapter row, not only those on screen, numbered as the item
            // command expects.
            System.out.println(indent + id + ": " + adapter.getCount() + " items");
            for (int i = 0; i < adapter.getCount(); i++) {
                System.out.print(indent + "  " + i + ":");
                printRow(adapter.getView(i, null, list));
                System.out.println();
            }
        } else if (v instanceof ViewGroup g) {
            if (v instanceof androidx.appcompat.widget.Toolbar bar) printMenu(bar.getMenu(), indent + "toolbar menu: ");
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        } else if (v instanceof android.widget.ImageView image && image.getDrawable() != null && !id.isEmpty()) {
            System.out.println(indent + (v.isClickable() ? "<" + id + ">" : id + ":") + " [image "
                    + image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight() + "]");
        } else if (v.isClickable() && !id.isEmpty()) {
            System.out.println(indent + "<" + id + ">");
        }
    }

    private void printRow(View v) {
        // All texts of a row, depth-first, are joined on one line.
        if (v instanceof TextView t && !t.getText().toString().isEmpty()) System.out.print(" " + t.getText());
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) printRow(g.getChildAt(i));
    }

    private void printMenu(Menu menu, String label) {
        StringBuilder s = new StringBuilder(label);
        for (int i = 0; i < menu.size(); i++) s.append('<').append(name(menu.getItem(i))).append("> ");
        System.out.println(s);
    }

    private boolean tapMenu(String name) {
        for (Menu menu : menus(stack.peek().get().getWindow().getDecorView(), new java.util.ArrayList<>())) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // A menu item matches by its id's resource name or by its title.
                if (name.equals(name(item)) || name.equals(String.valueOf(item.getTitle()))) {
                    // performIdentifierAction runs the item's action as a tap on it would.
                    menu.performIdentifierAction(item.getItemId(), 0);
                    return true;
                }
            }
        }
        return false;
    }

    private java.util.List<Menu> menus(View v, java.util.List<Menu> found) {
        if (v instanceof NavigationView nav) found.add(nav.getMenu());
        if (v instanceof androidx.appcompat.widget.Toolbar bar) found.add(bar.getMenu());
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) menus(g.getChildAt(i), found);
        return found;
    }

    private String name(MenuItem item) {
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(item.getItemId());
    }

    private String name(View v) {
        try {
            // getResourceEntryName throws a RuntimeException for ids with no resource entry,
            // giving "" here.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The visible view whose id name or text is the given one. */
    private View find(View v, String key) {
        // Hidden or gone subtrees are skipped entirely, so their views cannot be tapped or typed
        // into.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() > 0 && key.equals(name(v))) return v;
        // Text is compared trimmed: "tap Login" finds a button whose text is "Login".
        if (v instanceof TextView t && key.equals(t.getText().toString().trim())) return v;
        // AdapterViews are not searched; their rows are reached with the item command instead.
        if (v instanceof ViewGroup g && !(v instanceof AdapterView)) {
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    private AdapterView<?> list(View v) {
        // Returns the first visible AdapterView, depth-first.
        if (v instanceof AdapterView<?> list && v.getVisibility() == View.VISIBLE) return list;
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                AdapterView<?> found = list(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private View clickable(View v) {
        // The row itself is checked first, then its children depth-first, for the first view with
        // a click listener.
        if (v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = clickable(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
