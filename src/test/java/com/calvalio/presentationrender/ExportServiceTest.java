/*
 * Drives ExportService directly under Robolectric. A start command with a null intent must put a
 * foreground notification up showing «Exportando…» with an indeterminate bar. Two static update
 * calls must then leave one posted notification, id 1, holding the later progress, without
 * recreating the "export" channel.
 */
package com.calvalio.presentationrender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ExportServiceTest {
    @Test
    public void nullIntentIsIndeterminateAndUpdatesReplaceOneNotification() {
        ExportService service = Robolectric.buildService(ExportService.class).create().get();
        // A null intent checks the default text used when no extras arrive.
        service.onStartCommand(null, 0, 1);
        Notification started = shadowOf(service).getLastForegroundNotification();
        assertEquals("Exportando…", started.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(started.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // Renaming the channel first lets the last assert see whether update replaced it.
        manager.getNotificationChannel("export").setName("Renombrado");
        ExportService.update(service, "Mitad", 50);
        ExportService.update(service, "Casi", 90);
        ShadowNotificationManager shadow = shadowOf(manager);
        // Both updates post under the same id, so the second replaces the first instead of adding
        // one.
        assertEquals(1, shadow.size());
        assertEquals(90, shadow.getNotification(1).extras.getInt(Notification.EXTRA_PROGRESS));
        // Created once: a later use leaves the existing channel as it is.
        assertEquals(1, shadow.getNotificationChannels().size());
        assertEquals("Renombrado", manager.getNotificationChannel("export").getName());
    }
}
