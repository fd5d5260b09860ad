package virtuoso.com.changeprofileonmissedcalls;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.TelephonyManager;

/**
 * Background service started by MainActivity: while it runs, one CallReceiverBroadcast gets every
 * phone state broadcast, so the receiver's instance fields last between calls.
 */
public class AppService extends Service {

    private CallReceiverBroadcast callReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        callReceiver = new CallReceiverBroadcast();
        // While this registration lasts, every phone state broadcast reaches the same receiver; a
        // destroyed service counts no calls.
        registerReceiver(callReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate; a service destroyed with its receiver still
        // registered leaks it.
        unregisterReceiver(callReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; null refuses binding.
        return null;
    }
}
