package com.example.appgt85;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.example.appgt85.BT.BluetoothActivity;
import com.example.appgt85.Link.GSMActivity;

/**
 * Main menu: opens the Bluetooth screen, the GSM screen and the settings.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * What the app works as now. Each screen sets it in onStart; SmsBroadcastReceiver routes by it.
     */
    public enum MODE { MODE_BLUE, MODE_GSM, MODE_SETTING }
    public static MODE MODE_WORK;
    /**
     * The other phone's number from the settings; SmsBroadcastReceiver takes SMS only from it.
     */
    public static String secondPhone = "";

    private static final int REQUEST_CODE_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_form);
        // Bluetooth and location are asked for by the Bluetooth screen itself.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_PERMISSION);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on each return, so a number changed in the settings counts at once.
        secondPhone = PreferenceManager.getDefaultSharedPreferences(this).getString("second_number", "");
    }

    public void onClickBlue(View v) {
        startActivity(new Intent(this, BluetoothActivity.class));
    }

    public void onClickGSM(View v) {
        startActivity(new Intent(this, GSMActivity.class));
    }

    public void onClickSettings(View v) {
        startActivity(new Intent(this, SettingsActivity.class));
    }
}
