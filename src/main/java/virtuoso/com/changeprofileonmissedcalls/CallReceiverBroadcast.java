/*
 * Counts missed calls from phone-state broadcasts. Once enough of them fall inside a time window
 * while the ringer is silent or on vibrate, it switches the ringer to normal, sets the ring volume
 * and posts a notification. onReceive keeps the last call state in a static field and reads the
 * change between states: RINGING followed by IDLE counts as a missed call, and OFFHOOK followed by
 * IDLE clears the count. Settings are reloaded from KeyValueDB on every IDLE broadcast before any
 * check runs. The caller number saved on the RINGING broadcast is read later by isValidCall.
 */
package virtuoso.com.changeprofileonmissedcalls;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import java.util.Set;
import java.util.Vector;

public class CallReceiverBroadcast extends BroadcastReceiver {

    /**
     * Static, so every instance of the receiver in the process shares it. Starting at IDLE means
     * an IDLE broadcast with no earlier RINGING or OFFHOOK changes nothing.
     */
    private static String previousState = TelephonyManager.EXTRA_STATE_IDLE;
    /**
     * Timestamps in milliseconds of counted missed calls that are still inside the window.
     * addAndManageCalls prunes old entries and appends new ones.
     */
    private Vector<Long> validCallTimes = new Vector<>();
    /**
     * Set to the size of validCallTimes after each append, and reset to 0 when a call is answered.
     */
    private static int nrOfMissedCalls = 0;
    /**
     * Set on the RINGING broadcast and read by isValidCall on the IDLE broadcast that follows.
     */
    private String phoneNumber;
    private static int nrOfMaxMissedCalls;
    /**
     * True counts every caller and false counts only stored contacts. KeyValueDB defaults it to
     * true.
     */
    private boolean everyoneOrSelected;
    private Set<String> contactsSet;
    private static int volumeToSetTo;
    /**
     * Window length in minutes used to prune old missed calls. The stored default is 15.
     */
    private static int numberOfMinutes;
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Kept because the helper methods read the context from this field, not from a parameter.
        mContext = context;
        Bundle bundle = intent.getExtras();
        if(bundle != null){

            // Stored into previousState at the end, so the next broadcast can see which transition
            // happened.
            String state = bundle.getString(TelephonyManager.EXTRA_STATE);
            //missed call
            if(state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                // Loaded before the checks so that changes made in MainActivity apply from the
                // next missed call.
                getSavedValues(context);
                if(previousState.equals(TelephonyManager.EXTRA_STATE_RINGING))
                {
                    // Also requires the ringer to be silent or on vibrate, so missed calls with a
                    // normal ringer are never counted.
                    if (isValidCall())
                    {
                        long currTime = System.currentTimeMillis();
                        addAndManageCalls(currTime);
                        // Example: with the threshold at 3 and a 15-minute window, missed calls at
                        // minutes 0, 5 and 12 give a count of 3 here, and the profile changes.
                        if(areEnoughMissedCalls())
                        {
                            changeProfileAndVolume(context);
                        }
                    }
                }
                //a call that went off hook resets the missed calls.
                else if(previousState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
                {
                    // An answered call wipes the history, so the count starts again from zero.
                    validCallTimes.clear();
                    nrOfMissedCalls = 0;
                }
            }

            //incoming call
           if(state.equals(TelephonyManager.EXTRA_STATE_RINGING))
            {
                // Can be null when the number is withheld, and isValidCall then treats the caller
                // as not matching.
                phoneNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            }
            //answer call
            if(state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
            {}

            // Must run after the checks above, because they compare against the state from the
            // previous broadcast.
            previousState = state;
        }
    }

    /**
     * Works only while the ringer is silent or on vibrate. It drops timestamps at least
     * numberOfMinutes old, then appends the new one. Example with a 15-minute window and stored
     * calls 20 and 10 minutes ago: the 20-minute entry goes, the 10-minute one stays, the current
     * time is added, and the count becomes 2.
     */
    private void addAndManageCalls(long currTime) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int currentProfile = audioManager.getRingerMode();
        if(currentProfile==AudioManager.RINGER_MODE_SILENT || currentProfile==AudioManager.RINGER_MODE_VIBRATE) {
            //drop missed calls older than the configured number of minutes.
            if (!validCallTimes.isEmpty()) {
                // Iterates from the end so that removing an element does not shift the indices
                // still to be visited.
                for (int i = validCallTimes.size() - 1; i >= 0; i--) {
                    long valueToCheck = validCallTimes.elementAt(i);

                    // The window is numberOfMinutes times 60000 ms, for example 15 minutes is
                    // 900000 ms. An entry exactly that old is removed because the test is >=.
                    if (currTime - valueToCheck >= DateUtils.MINUTE_IN_MILLIS * numberOfMinutes) {
                        validCallTimes.removeElementAt(i);
                    }
                }
            }
            //add the current call.
            validCallTimes.add(currTime);
            //update number of misssed calls.
            nrOfMissedCalls = validCallTimes.size();
        }

    }

    private boolean areEnoughMissedCalls() {
        // Reaching the threshold is enough; it does not have to be exceeded.
        return (nrOfMissedCalls >= nrOfMaxMissedCalls);
    }

    /**
     * Checks the ringer mode again, then notifies, sets the ringer to normal and applies the
     * stored ring volume. Once the ringer is normal, later calls are no longer counted.
     */
    private void changeProfileAndVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentProfile = audioManager.getRingerMode();
        if(currentProfile==AudioManager.RINGER_MODE_SILENT || currentProfile==AudioManager.RINGER_MODE_VIBRATE) {
            sendNotification();
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            volumeToSetTo = KeyValueDB.getVolumeToSetTo(mContext);
            // Flags 0 asks for no volume panel or sound when the volume changes.
            audioManager.setStreamVolume(AudioManager.STREAM_RING, volumeToSetTo, 0);
        }
    }

    /**
     * Posts a notification that opens MainActivity when tapped.
     */
    private void sendNotification() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.notificationicon)
                        .setContentTitle("Your sound profile and volume have been changed")
                        .setContentText("Tap to configure application settings.");
// Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(mContext, MainActivity.class);

        // FLAG_UPDATE_CURRENT reuses a matching pending intent and updates its extras instead of
        // creating a new one.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // A fixed id means each new notification replaces the one shown before.
        int mNotificationId = 1;
        NotificationManager mNotifyMgr =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
// Builds an anonymous Notification object from the builder, and
// passes it to the NotificationManager
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    /**
     * Reads the threshold, the caller mode, the stored contacts and the window, falling back to
     * KeyValueDB's defaults when nothing is saved.
     */
    private void getSavedValues(Context context) {
        nrOfMaxMissedCalls = KeyValueDB.getNrOfMaxMissedCalls(context);
        everyoneOrSelected = KeyValueDB.getToggleSwitchDefValue(context);
        contactsSet = KeyValueDB.getStringSet(context);
        numberOfMinutes = KeyValueDB.getMinuteReset(context);
    }

    /**
     * In selected-contacts mode a call counts only if some saved entry ends with the caller's
     * number; saved entries are "name digits", so this is a suffix match on the number, stripped
     * of spaces, plus signs and punctuation as the saved ones are. A withheld number matches none.
     */
    public boolean isValidCall()
    {
        // Stays false while the ringer is normal, so such calls are never valid.
        boolean ret = false;
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int currentProfile = audioManager.getRingerMode();
        if(currentProfile==AudioManager.RINGER_MODE_SILENT || currentProfile==AudioManager.RINGER_MODE_VIBRATE) {
            if(!everyoneOrSelected)
            {
                for(String contact: contactsSet) {
                    // Example: an incoming number 071-234-5678 is stripped to 0712345678, which
                    // matches a stored entry ending in 0712345678.
                    if(phoneNumber != null && contact.endsWith(phoneNumber.replaceAll("[^A-Za-z0-9]", "")))
                    {

                        return true;
                    }
                }
            }
            else
            {
                // Everyone mode accepts any caller, including a withheld number.
                ret = true;
            }
        }

        return ret;

    }


}
