/*
 * Checks the settings screen, launched as the launcher would, against stored settings and user
 * actions. It expects the screen to show values stored through KeyValueDB and to write each
 * control's new value back as it changes. It also expects the switch to start and stop AppService,
 * and to stay inert when the phone state permission is refused. The help dialog and the button
 * that opens the contacts screen are checked too. The click and pick helpers act on views the way
 * a user would, and click is shared with the contacts screen's tests.
 */
package virtuoso.com.changeprofileonmissedcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static virtuoso.com.changeprofileonmissedcalls.StartApp.launch;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Clicks the button that shows the given text, as a user would. */
    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case.
        // The first match is clicked, and if no view shows the text, get(0) throws and ends the
        // test.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Turns a picker to a new value the way its own scroll or buttons do, which tells its listener. */
    private static void pick(NumberPicker picker, int value) {
        // NumberPicker.setValue does not call the value-change listener, so the hidden
        // setValueInternal is called with notify set to true, as scrolling does.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    @Test
    public void opensWithStoredSettingsAndLeavesADisabledServiceOff() {
        KeyValueDB.setNrOfMaxMissedCalls(app, 5);
        KeyValueDB.setNrOfMinutes(app, 30);
        KeyValueDB.setVolumeToSetTo(app, 2);
        KeyValueDB.setToggleSwitchDefValue(app, false);
        // With the service switch stored off, launch finds no start request, which leaves
        // StartApp.service null.
        KeyValueDB.setBroadcastSwitchDefValue(app, false);
        Activity activity = launch(PackageManager.PERMISSION_GRANTED);

        assertEquals(5, ((NumberPicker) activity.findViewById(R.id.nrOfCallsToMiss)).getValue());
        assertEquals(30, ((NumberPicker) activity.findViewById(R.id.minutePicker)).getValue());
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.volumeSeekBar)).getProgress());
        assertFalse(((CompoundButton) activity.findViewById(R.id.toggleButton)).isChecked());
        assertFalse(((CompoundButton) activity.findViewById(R.id.broadcastToggle)).isChecked());
        assertEquals("The service is currently offline",
                ((TextView) activity.findViewById(R.id.serviceActiveText)).getText().toString());
        assertNull(StartApp.service);
    }

    @Test
    public void savesEachSettingAsItChanges() {
        Activity activity = launch(PackageManager.PERMISSION_GRANTED);

        pick((NumberPicker) activity.findViewById(R.id.nrOfCallsToMiss), 4);
        pick((NumberPicker) activity.findViewById(R.id.minutePicker), 45);
        ((SeekBar) activity.findViewById(R.id.volumeSeekBar)).setProgress(6);
        // One click is expected to turn the everyone switch off, so under fresh settings it starts
        // on, and a toast then explains the new mode.
        activity.findViewById(R.id.toggleButton).performClick();

        assertEquals(4, KeyValueDB.getNrOfMaxMissedCalls(app));
        assertEquals(45, KeyValueDB.getMinuteReset(app));
        assertEquals(6, KeyValueDB.getVolumeToSetTo(app));
        assertFalse(KeyValueDB.getToggleSwitchDefValue(app));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Missed calls will now only count"));
    }

    @Test
    public void serviceSwitchStopsAndStartsTheService() {
        Activity activity = launch(PackageManager.PERMISSION_GRANTED);
        TextView status = activity.findViewById(R.id.serviceActiveText);

        // The switch starts on because launch started the service. The first click stops the
        // service and the second starts it again, each saving the state and updating the status
        // text.
        activity.findViewById(R.id.broadcastToggle).performClick();
        assertFalse(KeyValueDB.getBroadcastSwitchDefValue(app));
        assertEquals(AppService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("The service is currently offline", status.getText().toString());

        activity.findViewById(R.id.broadcastToggle).performClick();
        assertTrue(KeyValueDB.getBroadcastSwitchDefValue(app));
        assertEquals(AppService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("The service is currently online", status.getText().toString());
    }

    @Test
    public void refusedPhoneStatePermissionLeavesTheSwitchUnwired() {
        Activity activity = launch(PackageManager.PERMISSION_DENIED);

        // With the permission refused, the click is expected to change neither the stored state,
        // nor the service, nor the status text.
        activity.findViewById(R.id.broadcastToggle).performClick();

        assertTrue(KeyValueDB.getBroadcastSwitchDefValue(app));
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals("The service is currently online",
                ((TextView) activity.findViewById(R.id.serviceActiveText)).getText().toString());
    }

    @Test
    public void helpButtonShowsTheHelpText() {
        Activity activity = launch(PackageManager.PERMISSION_GRANTED);

        click(activity, "Help");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.helpTextdialog),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog's dismiss button sits in the neutral slot and is labelled Ok.
        assertEquals("Ok", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void contactsMenuButtonOpensTheContactsScreen() {
        Activity activity = launch(PackageManager.PERMISSION_GRANTED);

        click(activity, "Contacts Menu");

        // getNextStartedActivity returns the intent the button started; the contacts activity
        // itself is not built here.
        assertEquals(ContactsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
