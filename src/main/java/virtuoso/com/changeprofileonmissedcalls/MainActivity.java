/*
 * Main settings screen. It loads the stored settings into the pickers, seek bar, toggle and status
 * text, and writes each change straight back through KeyValueDB, where CallReceiverBroadcast reads
 * it on the next idle phone state. It requests the phone-state and contacts permissions on launch
 * and starts AppService when the stored service flag is on. The service switch only gets its state
 * and listener once the permission callback reports the first permission granted. Interstitial ads
 * are shown when opening the contacts screen or closing help, and a new one is requested after
 * each is shown.
 */
package virtuoso.com.changeprofileonmissedcalls;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity {

    private boolean toggleSwitchDefValue;
    private static final int MY_PHONE_STATE_PERMISSION = 0;
    private NumberPicker numberRequired;
    Context mContext;
    private static int volumeToSetTo;
    private boolean broadcastSwitchDefValue;
    private NumberPicker minutePicker;
    private InterstitialAd myFullScreenAd;
    private AdView myBannerAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_main);
        // The result arrives in onRequestPermissionsResult under the same code. READ_PHONE_STATE
        // is first, so its result is grantResults[0].
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_CONTACTS}, MY_PHONE_STATE_PERMISSION);
        // Runs after setContentView because every setup helper looks up views in the layout.
        instantiatePreferredSettings();
        loadAds();
    }

    private void loadAds()
    {
        loadBannerAd();
        loadInterstitialAdForDisplay();
    }

    private void loadBannerAd() {
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        myBannerAd = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        myBannerAd.loadAd(adRequest);
    }

    private void loadInterstitialAdForDisplay()
    {
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        // Replaces the previous interstitial with a fresh instance; the isLoaded checks below test
        // this instance.
        myFullScreenAd = new InterstitialAd(this);
        myFullScreenAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        myFullScreenAd.loadAd(adRequest);
    }

    private void instantiatePreferredSettings() {
        int maxNrOfMissedCalls = KeyValueDB.getNrOfMaxMissedCalls(this);
        instantiateNumberPicker(maxNrOfMissedCalls);
        int minuteReset = KeyValueDB.getMinuteReset(this);
        instantiateMinutePicker(minuteReset);
        boolean standardSwitchValue = KeyValueDB.getBroadcastSwitchDefValue(this);
        instantiateBroadcastSwitch(standardSwitchValue);
        int volumeToSetTo = KeyValueDB.getVolumeToSetTo(this);
        instantiateSeekBar(volumeToSetTo);
        boolean toggleSwitchValue = KeyValueDB.getToggleSwitchDefValue(this);
        instantiateToggleSwitch(toggleSwitchValue);
        if(standardSwitchValue) {
            Intent intent = new Intent(this, AppService.class);
            startService(intent);
        }
    }

    private void instantiateMinutePicker(int minuteReset) {
        minutePicker = (NumberPicker)findViewById(R.id.minutePicker);
        minutePicker.setMinValue(1);
        // Allows windows from 1 to 60 minutes.
        minutePicker.setMaxValue(60);
        minutePicker.setValue(minuteReset);
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                // Saved on every step of the picker, so the receiver sees the latest value on the
                // next call.
                KeyValueDB.setNrOfMinutes(MainActivity.this, newVal);
            }
        });
    }

    private void instantiateToggleSwitch(boolean toggleSwitchValue) {
        ToggleButton toggle = (ToggleButton) findViewById(R.id.toggleButton);
        toggleSwitchDefValue = toggleSwitchValue;
        toggle.setChecked(toggleSwitchDefValue);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The toggle is enabled
                    toggleSwitchDefValue = true;
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(mContext, "Missed calls will now count from everyone.", duration);
                    toast.show();

                } else {
                    // The toggle is disabled
                    toggleSwitchDefValue = false;
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(mContext, "Missed calls will now only count if they come from your selected contacts. To pick your contacts, use the Contacts Menu button below.", duration);
                    toast.show();
                }
                // Persisting the value here makes it the receiver's everyoneOrSelected from the
                // next idle broadcast on.
                KeyValueDB.setToggleSwitchDefValue(MainActivity.this, toggleSwitchDefValue);
                KeyValueDB.getToggleSwitchDefValue(MainActivity.this);
            }
        });
    }

    /**
     * Sets up the seek bar that picks the ring volume applied when the profile is switched back to normal.
     */
    private void instantiateSeekBar(int standardVolume) {
        volumeToSetTo = standardVolume;
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        SeekBar volumeSeekBar = (SeekBar) findViewById(R.id.volumeSeekBar);
        // The maximum comes from the device's ring stream, so the saved progress is a valid index
        // for setStreamVolume.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
        volumeSeekBar.setProgress(standardVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Saved on every change. The initial setProgress runs before the listener is
                // attached, so it writes nothing.
                KeyValueDB.setVolumeToSetTo(MainActivity.this, progressValue);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Updates the text telling whether the service is currently running.
     */
    private void instantiateBroadcastSwitch(boolean standardSwitchValue) {
        // Also stored in the field, because the permission callback later reads it to set the
        // switch.
        broadcastSwitchDefValue = standardSwitchValue;
        if(broadcastSwitchDefValue==true) {
            ((TextView)(findViewById(R.id.serviceActiveText))).setText("The service is currently online");
        }
        else
        {
            ((TextView)(findViewById(R.id.serviceActiveText))).setText("The service is currently offline");

        }
    }

    /**
     * Sets up the number picker for the number of missed calls needed before the ringer is turned on and the volume raised.
     */
    private void instantiateNumberPicker(int standardValue) {
        numberRequired = (NumberPicker)findViewById(R.id.nrOfCallsToMiss);
        numberRequired.setMinValue(1);
        // Allows a threshold of 1 to 10 missed calls.
        numberRequired.setMaxValue(10);
        numberRequired.setValue(standardValue);
        numberRequired.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                KeyValueDB.setNrOfMaxMissedCalls(MainActivity.this, newVal);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PHONE_STATE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Switch broadcastSwitch = (Switch) findViewById(R.id.broadcastToggle);
                    broadcastSwitch.setChecked(broadcastSwitchDefValue);
                    broadcastSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                broadcastSwitchDefValue = true;
                                // Saved before the service starts or stops, so the flag matches
                                // the switch even if the service call fails.
                                KeyValueDB.setBroadcastSwitchDefValue(mContext, broadcastSwitchDefValue);
                                // The switch is enabled
                                Intent intent = new Intent(MainActivity.this,AppService.class);
                                startService(intent);
                            } else {
                                // The switch is disabled
                                broadcastSwitchDefValue = false;
                                KeyValueDB.setBroadcastSwitchDefValue(mContext, broadcastSwitchDefValue);
                                Intent intent = new Intent(MainActivity.this,AppService.class);
                                stopService(intent);
                            }
                            // Refreshes the status text and the field to the new switch state.
                            instantiateBroadcastSwitch(broadcastSwitchDefValue);
                        }
                    });

                }
            }
        }
    }


    public void goToContactsMenu(View view) {
        Intent intent = new Intent(this, ContactsActivity.class);
        startActivity(intent);
        // The contacts screen opens first. The ad is shown only if one has already loaded;
        // otherwise nothing waits for it.
        if (myFullScreenAd.isLoaded())
        {
            myFullScreenAd.show();
            // Requests the next ad straight away so that one may be ready for the next navigation.
            loadInterstitialAdForDisplay();
        }


    }

    public void initiateHelpDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
        builder.setMessage(R.string.helpTextdialog);
        builder.setTitle("Help Dialog.");
        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Same rule as goToContactsMenu: show the ad only if it is ready, then request
                // another.
                if (myFullScreenAd.isLoaded())
                {
                    myFullScreenAd.show();
                    loadInterstitialAdForDisplay();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
