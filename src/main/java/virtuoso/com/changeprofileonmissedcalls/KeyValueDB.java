/*
 * Stores the app's settings in one private SharedPreferences file through static getter and setter
 * pairs, each pair using a fixed key. Setters call commit, which writes the value synchronously
 * before returning. Getters return defaults when nothing is stored: 15 minutes, 3 missed calls,
 * volume 3, both switches on, and an empty contact set.
 */
package virtuoso.com.changeprofileonmissedcalls;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class KeyValueDB {
    // Sharedpref file name
    private static String PREF_NAME = "MySavedValues";
    private SharedPreferences sharedPreferences;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void setNrOfMinutes(Context c, int i)
    {
        SharedPreferences.Editor e = getPrefs(c).edit();
        e.putInt("nrOfMinutes", i);
        e.commit();
    }

    public static int getMinuteReset(Context c)
    {
        // The window that CallReceiverBroadcast uses to prune old missed calls.
        return getPrefs(c).getInt("nrOfMinutes", 15);
    }

    public static void setNrOfMaxMissedCalls(Context c, int i)
    {
        SharedPreferences.Editor e = getPrefs(c).edit();
        e.putInt("nrOfMaxMissedCalls", i);
        e.commit();
    }

    public static int getNrOfMaxMissedCalls(Context c)
    {
        // The number of missed calls needed before the ringer is switched to normal.
        return getPrefs(c).getInt("nrOfMaxMissedCalls", 3);
    }

    public static void setStringSet(Context c, Set s)
    {
        SharedPreferences.Editor e = getPrefs(c).edit();
        // Replaces the whole stored set, so callers pass the complete new contents.
        e.putStringSet("contactsSet", s);
        e.commit();
    }

    public static Set getStringSet(Context c)
    {
        Set<String> emptySet = new HashSet<String>();
        // The returned set belongs to SharedPreferences, so callers copy it before editing.
        return getPrefs(c).getStringSet("contactsSet", emptySet);
    }

    public static void setVolumeToSetTo(Context c, int i)
    {
        SharedPreferences.Editor e = getPrefs(c).edit();
        e.putInt("volumeToSetTo", i);
        e.commit();
    }

    public static int getVolumeToSetTo(Context c)
    {
        // An index on the ring stream's volume scale, as used by AudioManager.setStreamVolume.
        return getPrefs(c).getInt("volumeToSetTo", 3);
    }

    public static void setToggleSwitchDefValue(Context c, boolean i)
    {
        SharedPreferences.Editor e = getPrefs(c).edit();
        e.putBoolean("toggleSwitchDefValue", i);
        e.commit();
    }

    public static boolean getToggleSwitchDefValue(Context c)
    {
        // True means calls from everyone count, and false means only stored contacts count.
        return getPrefs(c).getBoolean("toggleSwitchDefValue", true);
    }

    public static boolean getBroadcastSwitchDefValue(Context c)
    {
        // Whether the background service should run. MainActivity starts it on launch when this is
        // true.
        return getPrefs(c).getBoolean("broadcastSwitchDefValues", true);

    }

    public static void setBroadcastSwitchDefValue(Context c, boolean i)
    {
        SharedPreferences.Editor e = getPrefs(c).edit();
        e.putBoolean("broadcastSwitchDefValues", i);
        e.commit();
    }
}
