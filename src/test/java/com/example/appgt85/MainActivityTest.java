/*
 * Checks the main menu's routing and mode switching under Robolectric. The first test changes the
 * settings through the real preference screen and follows the menu buttons to the GSM and
 * Bluetooth screens. It checks MainActivity's static MODE_WORK and secondPhone along the way. The
 * second test shows that an SMS arriving while the settings screen is open is not stored.
 */
package com.example.appgt85;

import static com.example.appgt85.TestHelper.SECOND;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.example.appgt85.BT.BluetoothActivity;
import com.example.appgt85.Link.GSMActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void settingsFromMenuReachScreens() {
        TestHelper.settings("0", false, "");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.buttonSettings).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Opening settings switches the static work mode before any screen is closed.
        assertEquals(MainActivity.MODE.MODE_SETTING, MainActivity.MODE_WORK);
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        ((EditTextPreference) screen.findPreference("second_number")).setText(SECOND);
        ((ListPreference) screen.findPreference("link")).setValue("2");
        // Cycling the lifecycle makes MainActivity read the changed preferences again, which is
        // how secondPhone picks up the new number.
        main.pause().stop().restart().start().resume();
        assertEquals(SECOND, MainActivity.secondPhone);

        main.get().findViewById(R.id.buttonGSM).performClick();
        GSMActivity gsm = Robolectric.buildActivity(GSMActivity.class, shadowOf(main.get()).getNextStartedActivity())
                .setup().get();
        assertEquals(MainActivity.MODE.MODE_GSM, MainActivity.MODE_WORK);
        // With link "2" the GSM screen reports SMS-only control instead of a websocket state.
        assertEquals("Управление только СМС", ((TextView) gsm.findViewById(R.id.textViewConnect)).getText().toString());
        main.get().findViewById(R.id.buttonBlue).performClick();
        assertEquals(BluetoothActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void smsIgnoredWhileSettingsOpen() {
        TestHelper.settings("2", false, SECOND);
        TestHelper.open(R.id.buttonGSM, GSMActivity.class);
        // Built after the GSM screen, so the settings screen is the latest opened when the SMS
        // arrives.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        TestHelper.receiveSms(SECOND, "INFO\nUbat=12.5V");
        // The reply comes from the right number and body, yet no entry is stored.
        assertEquals(0, GSMActivity.listMSG.size());
    }
}
