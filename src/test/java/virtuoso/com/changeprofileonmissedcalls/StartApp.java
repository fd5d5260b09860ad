package virtuoso.com.changeprofileonmissedcalls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * The start command (see README): launches MainActivity as the system's launcher does, in
 * Robolectric, grants the permissions it asks for as the system's dialog would, starts the service
 * it asks for, and prints what the settings screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Run as a test so that Robolectric supplies the Android it needs; it asserts nothing.
     */
    @Test
    public void start() {
        Activity activity = launch(PackageManager.PERMISSION_GRANTED);
        NumberPicker calls = activity.findViewById(R.id.nrOfCallsToMiss);
        NumberPicker minutes = activity.findViewById(R.id.minutePicker);
        SeekBar volume = activity.findViewById(R.id.volumeSeekBar);
        CompoundButton everyone = activity.findViewById(R.id.toggleButton);
        CompoundButton service = activity.findViewById(R.id.broadcastToggle);
        TextView status = activity.findViewById(R.id.serviceActiveText);
        System.out.println("Missed calls needed: " + calls.getValue()
                + " (" + calls.getMinValue() + "-" + calls.getMaxValue() + ")");
        System.out.println("Time window (minutes): " + minutes.getValue()
                + " (" + minutes.getMinValue() + "-" + minutes.getMaxValue() + ")");
        System.out.println("Ring volume to restore: " + volume.getProgress() + " of " + volume.getMax());
        System.out.println("Count calls from: " + (everyone.isChecked() ? "everyone" : "selected contacts"));
        System.out.println("Service switch: " + (service.isChecked() ? "on" : "off"));
        System.out.println(status.getText());
    }

    /** The service that launch() started, as the system would have; null when none was asked for. */
    static ServiceController<AppService> service;

    /**
     * Starts the app as the launcher does, answers its permission request as the system's dialog
     * would, and starts the service it asks for; shared with the tests.
     */
    static MainActivity launch(int permissionResult) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() creates, starts and resumes the activity, which is when it asks for permissions.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Null if MainActivity asked for none, so launch() needs it to ask while starting.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
            // Granted before the callback, so permission checks made inside it already pass.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Every requested permission gets the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, permissionResult);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Robolectric records startService without running the service; this builds and starts it
        // from the recorded intent, with flags 0 and start id 1.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // launch() always reassigns it, so a test sees the service from its own launch.
        service = started == null ? null
                : Robolectric.buildService(AppService.class, started).create().startCommand(0, 1);
        return activity;
    }
}
