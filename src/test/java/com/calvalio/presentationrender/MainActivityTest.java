/*
 * Runs the app end to end under Robolectric. The tests launch the activity, click its button,
 * answer the picker with a file Uri, then wait for the background export thread. They then read
 * what reached the application's notification manager and its started and stopped services. pick
 * and awaitExports are shared by the export tests: pick builds a fresh activity for each call, and
 * awaitExports waits for the threads those activities started. Notification id 1 holds progress
 * and id 2 the final notice, as the asserts read them.
 */
package com.calvalio.presentationrender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Notifications from every test are read through the application's manager.
     */
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));

    @Test
    public void launcherOpensMainActivityWithItsButton() throws Exception {
        // Resolving the launcher intent from the manifest checks that the launch target is the
        // activity with the button, without naming the class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent()
                .getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertEquals("Exportar", button(activity).getText().toString());
        // This only passes on an SDK level of 33 or higher, where onCreate asks for the
        // permission.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void exportsPickedWavToM4aAndAnnouncesIt() throws Exception {
        // More than one 64 KiB chunk of PCM after the plain 44-byte header.
        byte[] wav = new byte[44 + 100_000];
        // Varying bytes make a shifted, dropped or repeated chunk fail the content compare.
        for (int i = 44; i < wav.length; i++) wav[i] = (byte) (i * 7);
        byte[] pcm = Arrays.copyOfRange(wav, 44, wav.length);
        File file = File.createTempFile("talk", ".wav");
        Files.write(file.toPath(), wav);

        MainActivity activity = pick(Activity.RESULT_OK, Uri.fromFile(file));
        awaitExports();
        Notification notice = notifications.getNotification(2);
        File m4a = new File(activity.getExternalFilesDir(null), "export.m4a");
        // The file must hold exactly the bytes after the header, so none of the 44 header bytes
        // reach the encoder.
        assertArrayEquals(pcm, Files.readAllBytes(m4a.toPath()));
        assertEquals(100,
                notifications.getNotification(1).extras.getInt(Notification.EXTRA_PROGRESS));
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertTrue(notice.extras.getString(Notification.EXTRA_TEXT).contains(m4a.getPath()));
        // Starting a service from the intent the activity sent checks that TEXT travelled with it.
        ExportService service = Robolectric.buildService(ExportService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertEquals("Codificando el audio…", shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TEXT));

        // Sending the notice's PendingIntent must open MainActivity.
        notice.contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledPickStartsNothingAndUnreadableFileFails() throws Exception {
        // The path never exists, so openFileDescriptor throws FileNotFoundException and the
        // failure text is used.
        Uri missing = Uri.fromFile(new File("/nonexistent/talk.wav"));
        pick(Activity.RESULT_CANCELED, missing);
        pick(Activity.RESULT_OK, missing);
        awaitExports();
        assertTrue(notifications.getNotification(2).extras.getString(Notification.EXTRA_TEXT)
                .contains("falló"));
        assertNotNull(shadowOf(app).getNextStoppedService());
        // Only the second pick started the service.
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static Button button(Activity activity) {
        // setContentView(export) makes the button the first child of the content frame.
        return (Button) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static MainActivity pick(int result, Uri uri) {
        // setup runs onCreate, so each call has a fresh button with its click listener.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        button(activity).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Even a cancelled result carries the Uri; onActivityResult must reject it by the result
        // code alone.
        shadowOf(activity).receiveResult(picker, result, new Intent().setData(uri));
        return activity;
    }

    /** Waits, bounded, until the export threads that the activities started have ended. */
    private static void awaitExports() throws InterruptedException {
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        // New threads join their creator's group, so a count above 1 means an export is still
        // running; the wait is capped at 200 × 50 ms, 10 seconds.
        for (int i = 0; i < 200 && group.activeCount() > 1; i++) Thread.sleep(50);
    }
}
