/*
 * Foreground service that keeps an export visible and shows its progress in a notification. Static
 * helpers are the entry points: start() launches the service with initial text, update() posts
 * determinate progress under the same id, finish() stops the service, and announce() posts a
 * separate result notification. onStartCommand promotes the service to foreground with an
 * indeterminate bar. All notifications go through a low-importance channel created on first use,
 * and tapping any of them opens MainActivity.
 */
package com.calvalio.presentationrender;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Servicio foreground que acompaña la exportación y muestra su progreso:
 * type mediaProcessing en Android 15+, dataSync en versiones anteriores.
 */
public class ExportService extends Service {
    private static final String CHANNEL = "export";
    /**
     * update() reuses this id to replace the foreground notification in place; announce() uses ID
     * + 1 so it is not removed with it.
     */
    private static final int ID = 1;
    private static final String EXTRA_TEXT = "text";

    /**
     * Once started this way, the service must call startForeground within the system's time limit,
     * which onStartCommand does.
     */
    static void start(Context context, String text) {
        context.startForegroundService(
                new Intent(context, ExportService.class).putExtra(EXTRA_TEXT, text));
    }

    /**
     * Meant to be called after start(); setOnlyAlertOnce in build() keeps repeated updates from
     * alerting again.
     */
    static void update(Context context, String text, int progress) {
        context.getSystemService(NotificationManager.class)
                .notify(ID, build(context, text, progress));
    }

    /**
     * Stopping the service also removes its foreground notification.
     */
    static void finish(Context context) {
        context.stopService(new Intent(context, ExportService.class));
    }

    /** Aviso aparte (no el de progreso, que se libera): queda en el panel. */
    static void announce(Context context, String text) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Auto-cancel removes it once tapped.
        manager.notify(ID + 1, new Notification.Builder(context, channel(context))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Presentation Render")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(openApp(context))
                .setAutoCancel(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Falls back to a default text when no intent is delivered.
        String text = intent == null ? "Exportando…" : intent.getStringExtra(EXTRA_TEXT);
        Notification notification = build(this, text, -1);
        // API 35 is Android 15, where the mediaProcessing foreground type is available.
        if (Build.VERSION.SDK_INT >= 35) {
            startForeground(ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING);
        } else {
            startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        // Not restarted by the system if killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    private static Notification build(Context context, String text, int progress) {
        Notification.Builder builder = new Notification.Builder(context, channel(context))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Exportando el video")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openApp(context));
        // A negative value, such as onStartCommand's -1, shows an indeterminate bar; otherwise
        // progress is out of 100, so 40 fills 40 percent.
        if (progress >= 0) builder.setProgress(100, progress, false);
        else builder.setProgress(0, 0, true);
        return builder.build();
    }

    private static String channel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creates the channel only the first time; later calls find it and just return its id.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Exportación", NotificationManager.IMPORTANCE_LOW));
        }
        return CHANNEL;
    }

    private static PendingIntent openApp(Context context) {
        // Request code 0 makes every notification share one PendingIntent, refreshed by
        // FLAG_UPDATE_CURRENT. SINGLE_TOP reuses MainActivity when it is already on top instead of
        // stacking another.
        return PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
