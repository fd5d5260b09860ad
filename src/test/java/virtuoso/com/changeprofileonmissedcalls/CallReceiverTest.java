/*
 * Drives the app's missed-call handling end to end. Each test launches MainActivity through
 * StartApp.launch so that the service and its receiver exist, and sets stored settings through
 * KeyValueDB. It then plays sequences of phone states as broadcasts and reads the ringer mode,
 * ring volume and notifications from the shadowed system services. A missed call is a ringing
 * state followed by idle, while an answered call passes through off-hook. Tests that leave the
 * settings unchanged expect the ringer back after the third missed call in a row.
 */
package virtuoso.com.changeprofileonmissedcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static virtuoso.com.changeprofileonmissedcalls.StartApp.launch;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Missed calls arrive as phone state broadcasts to the receiver that the app's own service
 * registers. The app's classes are instrumented so that their System.currentTimeMillis follows
 * Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "virtuoso.com.changeprofileonmissedcalls")
public class CallReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private MainActivity activity;

    @Before
    public void startAppAndSilencePhone() {
        // Launching with the permission granted makes StartApp start the service, and the
        // service's onCreate registers the receiver that these broadcasts reach.
        activity = launch(PackageManager.PERMISSION_GRANTED);
        // The receiver keeps the last phone state in a static field: start each test from idle.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Starting silent at volume zero makes a restore visible: the tests only see the receiver
        // act when the mode turns normal or the volume moves off zero.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
    }

    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // sendBroadcast only queues delivery on the main looper. Idling the looper runs the
        // receiver before the caller asserts, which keeps each state change in order.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One missed call is ringing then idle with no off-hook in between, so a count of 3 sends six
     * broadcasts.
     */
    private void missedCalls(int count, String number) {
        for (int i = 0; i < count; i++) {
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
            phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        }
    }

    private boolean ringerRestored() {
        return audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    @Test
    public void enoughMissedCallsRestoreRingerVolumeAndNotify() {
        // The restored ring volume comes from this stored value, which is checked as 5 below.
        KeyValueDB.setVolumeToSetTo(app, 5);
        missedCalls(2, "0701234567");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        // This third call meets the count the test leaves unchanged. The receiver is then expected
        // to turn the ringer to normal, set the ring volume and post notification id 1.
        missedCalls(1, "0701234567");

        assertTrue(ringerRestored());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Your sound profile and volume have been changed",
                notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification is expected to open the settings screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void callsInNormalModeDoNotCount() {
        // These three calls ring while the phone is already normal. If they counted, the two calls
        // in vibrate mode would make five and restore the ringer.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        missedCalls(3, "0701234567");
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        missedCalls(2, "0701234567");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void answeredCallStartsTheCountOver() {
        missedCalls(2, "0701234567");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0701234567");
        // Off-hook between ringing and idle marks the call as answered, after which the two
        // earlier missed calls no longer add to the count.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        missedCalls(2, "0701234567");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        missedCalls(1, "0701234567");
        assertTrue(ringerRestored());
    }

    @Test
    public void callsOlderThanTheWindowDropOut() {
        missedCalls(2, "0701234567");
        // Timeline in minutes: two calls at 0, then one at 15, when the first two are 15 minutes
        // old and are expected to drop, leaving one. At 29 the call from 15 is 14 minutes old and
        // still counts, so the count reaches two and then three, which restores the ringer.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        missedCalls(1, "0701234567");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(14));
        missedCalls(1, "0701234567");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        missedCalls(1, "0701234567");
        assertTrue(ringerRestored());
    }

    @Test
    public void selectedContactsModeCountsOnlySavedNumbers() {
        // False means only saved contacts count, and with the threshold at 1 a single matching
        // call is enough.
        KeyValueDB.setToggleSwitchDefValue(app, false);
        // Stored as ContactsActivity stores "+46 70-123 45 67": without spaces, plus or dashes.
        KeyValueDB.setStringSet(app, Collections.singleton("Anna 46701234567"));
        KeyValueDB.setNrOfMaxMissedCalls(app, 1);

        missedCalls(1, "+46709999999");
        missedCalls(1, null); // a withheld number
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        // Stripped of spaces, plus and dashes, the incoming number equals the stored digits, so
        // this call counts.
        missedCalls(1, "+46 70-123 45 67");
        assertTrue(ringerRestored());
    }

    @Test
    public void stoppedServiceCountsNothing() {
        activity.findViewById(R.id.broadcastToggle).performClick();
        assertNotNull(shadowOf(app).getNextStoppedService());
        // Clicking the switch only records a stop request. Destroying the controller runs
        // AppService.onDestroy, which unregisters the receiver so the following broadcasts reach
        // nothing.
        StartApp.service.destroy();

        missedCalls(3, "0701234567");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }
}
