/*
 * Runs a foreground service that owns one WebsocketClient, built in onCreate from two numbers kept
 * in the default shared preferences. Intents carrying one of three action strings drive it. Start
 * posts an ongoing notification and puts the service in the foreground; send passes the intent's
 * "data" extra to the client; stop closes the client and ends the service. onDestroy also closes
 * the client, so the connection lasts as long as the service instance. Because onCreate runs
 * before the first onStartCommand, the client already exists when any action is handled.
 */
package com.example.appgt85.Websocket;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.example.appgt85.MainActivity;
import com.example.appgt85.R;

public class ServiceWebsocket extends Service {
    private static final String TAG_FOREGROUND_SERVICE = "FOREGROUND_SERVICE";
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    public static final String ACTION_SEND_FOREGROUND_SERVICE = "ACTION_SEND_FOREGROUND_SERVICE";


    /**
     * Created once per service instance in onCreate and used by every action and by onDestroy. Its
     * constructor already starts connecting on a background thread.
     */
    WebsocketClient websocketClient;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable, so callers reach it only through start
        // intents carrying one of the action constants.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or null action is ignored, and an unknown action string matches no case,
        // so nothing happens.
        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case ACTION_START_FOREGROUND_SERVICE:
                        startForegroundService();

                        break;
                    case ACTION_STOP_FOREGROUND_SERVICE:
                        // Closing the client first sets its closed flag, which stops its failure
                        // callback from scheduling a reconnect while the service shuts down.
                        websocketClient.close();

                        stopForegroundService();
                        break;
                    case ACTION_SEND_FOREGROUND_SERVICE:
                        // The text travels in the "data" extra. send returns false, which is
                        // ignored here, if the socket has not been created yet.
                        String data = intent.getStringExtra("data");
                        websocketClient.send(data);
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing preferences default to empty strings, and these are still passed on and end up
        // in the connection query.
        String firstNumber = sharedPreferences.getString("first_number", "");
        String secondNumber = sharedPreferences.getString("second_number", "");

        websocketClient = new WebsocketClient(this, firstNumber,secondNumber);
    }
    @Override
    public void onDestroy() {
        // Cancels any pending reconnect timer and the current socket before the base class tears
        // the service down.
        websocketClient.close();
        super.onDestroy();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    private void stopForegroundService() {
        Log.d(TAG_FOREGROUND_SERVICE, "Stop foreground service.");

        // Stop foreground service and remove the notification.
        stopForeground(true);

        // Stop the foreground service.
        stopSelf();
    }

    /**
     * Only the channel id and name are chosen here; createNotificationChannel builds the
     * notification and calls startForeground itself.
     */
    private void startForegroundService() {

        Log.d(TAG_FOREGROUND_SERVICE, "Start foreground service.");

            final String channelId = "my_service";
        final String channelName = "My Background Service";
        createNotificationChannel(channelId, channelName);




    }

    /**
     * Builds the tap-through PendingIntent, registers the channel, builds the ongoing notification
     * and then promotes the service to the foreground with it.
     */
    private void createNotificationChannel(String channelId, String channelName) {
        Intent resultIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adding the parent stack means a tap on the notification opens MainActivity with its
        // declared parent activities behind it.
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 take the new
        // intent's extras. FLAG_IMMUTABLE stops other apps from changing it.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_DEFAULT);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);

        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_gt80)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.contentText))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .build();


        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // The explicit notify is attempted only when POST_NOTIFICATIONS is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(1, notificationBuilder.build());
        }

        // Uses the same id 1 as the notify above, so both calls refer to one notification. This
        // call runs whatever the permission check returned.
        startForeground(1, notification);
    }




}
