/*
 * A WorkManager worker that, on each run, downloads the notification list over HTTP. It takes the
 * list's first element as the newest and compares its numeric id with the id stored in
 * "NotificationPrefs". Only a larger id is stored and posted as a system notification whose tap
 * opens Shownoty. IO and JSON failures ask WorkManager to retry. Success is returned even when
 * nothing new arrived.
 */
package com.example.gazirbag;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Periodic background job (scheduled by MainActivity): fetches the notifications and, when the
 * newest one is newer than the last one seen, posts a system notification that opens Shownoty.
 */
public class NotificationWorker extends Worker {
    private static final String CHANNEL_ID = "gazirbag_notifications";

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // The worker runs off the main thread, so a plain blocking request is fine.
            HttpURLConnection connection = (HttpURLConnection) new URL("https://shop-backend.example/get_notifications.php").openConnection();
            StringBuilder body = new StringBuilder();
            // Lines are joined without separators; JSON needs no newlines between tokens.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            } finally {
                // The connection is released even when reading throws.
                connection.disconnect();
            }
            JSONArray notifications = new JSONObject(body.toString()).getJSONArray("notifications");
            if (notifications.length() > 0) {
                JSONObject newest = notifications.getJSONObject(0);  // the server sends newest first
                int id = newest.getInt("id");
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE);
                // The default 0 lets the first run show any newest id above 0. Example: stored 7
                // and newest 9 stores 9 and shows it; a later newest of 9 again shows nothing.
                if (id > prefs.getInt("last_notification_id", 0)) {
                    prefs.edit().putInt("last_notification_id", id).apply();
                    // The server's id doubles as the notification id, so different ids give
                    // separate notifications.
                    showNotification(id, newest.getString("title"), newest.getString("message"));
                }
            }
            return Result.success();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return Result.retry();
        }
    }

    private void showNotification(int id, String title, String message) {
        Context context = getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from API 26. Creating an existing channel again with the same values
            // does nothing, so doing it on each call is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, Shownoty.class);
        // NEW_TASK is required when an activity is started from a non-activity context such as the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and the same intent are used each time, so the system treats these
        // PendingIntents as one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }
}
