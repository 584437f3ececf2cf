/*
 * Drives the GSM control screen under Robolectric over its two links. With link "2", commands
 * leave as SMS to the second number, and replies come in as SMS broadcasts built by TestHelper.
 * With link "1", traffic goes through the local relay and the app's websocket service. Each test
 * first calls open, which writes the settings, grants the SMS and notification permissions and
 * reaches the screen through the main menu. tearDown then closes the screen, the service and the
 * relay. GSMActivity.listMSG is static and is shared with the info screen, so the settings step
 * empties it before each test.
 */
package com.example.appgt85.Link;

import static com.example.appgt85.TestHelper.SECOND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.appgt85.InfoActivity;
import com.example.appgt85.R;
import com.example.appgt85.TestHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.WebSocket;
import relay.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class GSMActivityTest {
    Application app;
    ActivityController<GSMActivity> controller;
    GSMActivity gsm;
    /**
     * Set only by the relay test; it stays null elsewhere, and TestHelper.close skips a null
     * relay.
     */
    RelayServer relay;

    /**
     * link selects the channel ("1" relay, "2" SMS) and second is the number that commands go to
     * and replies must come from; the stored report flag is set true.
     */
    void open(String link, String second) {
        app = TestHelper.settings(link, true, second);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.POST_NOTIFICATIONS);
        reopen();
    }

    /**
     * Also called alone to rebuild the screen after it is destroyed, leaving the stored settings
     * untouched; idling the main looper runs work posted during start-up before any assertion.
     */
    void reopen() {
        controller = TestHelper.open(R.id.buttonGSM, GSMActivity.class);
        gsm = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        TestHelper.close(controller, relay);
    }

    Spinner spinner(int id) {
        return gsm.findViewById(id);
    }

    /** Clicks a command button and answers the confirm dialog with Yes. */
    void clickYes(int button) {
        gsm.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless the last SMS went to SECOND; returns its text for the caller to compare.
     */
    String sendBySms(int button) {
        clickYes(button);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(SECOND, sms.getDestinationAddress());
        return sms.getText();
    }

    @Test
    public void onSendsCommandFromControls() {
        open("2", SECOND);
        spinner(R.id.generacia_spinner).setSelection(2);
        spinner(R.id.freq_spinner).setSelection(1);
        spinner(R.id.Pmax_spinner).setSelection(3);
        spinner(R.id.u_spinner).setSelection(0);
        // The expected text carries each chosen spinner position (2, 1, 3, 0) after its letter, so
        // a change to a spinner's order changes the command.
        assertEquals("SET1C2F1P3U01", sendBySms(R.id.buttonSendSMSon));
        assertEquals("SET1C2F1P3U01", ((EditText) gsm.findViewById(R.id.smsedit)).getText().toString());
    }

    @Test
    public void wrongNumberSendsNothing() {
        // An empty second number must be rejected before any SMS leaves.
        open("2", "");
        clickYes(R.id.buttonGetInfo);
        assertEquals("Неверный номер телефона", ShadowToast.getTextOfLatestToast());
        // Null means no SMS was sent since settings cleared the shadow's record.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void offAndInfoCommands() {
        open("2", SECOND);
        assertEquals("SET01", sendBySms(R.id.buttonSendSMSoff));
        assertEquals("INFO?", sendBySms(R.id.buttonGetInfo));
    }

    @Test
    public void repliesBecomeEntriesAndOpenInfo() {
        open("2", SECOND);
        // A reply from a number other than the second one must be dropped.
        TestHelper.receiveSms("+79990000000", "INFO\nUbat=1V");
        assertEquals(0, GSMActivity.listMSG.size());
        TestHelper.receiveSms(SECOND, "INFO\nUbat=12.5V");
        // The entry keeps the reply body after a heading; here the INFO line becomes "Состояние:".
        assertTrue(GSMActivity.listMSG.get(0).endsWith("\nСостояние:\nUbat=12.5V"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // A stored reply also opens the info screen by itself.
        Intent next = shadowOf(gsm).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), next.getComponent().getClassName());
        next.putExtra("listMSG", new ArrayList<>(GSMActivity.listMSG)); // the system hands on a copy
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, next).setup().get();
        // With the info screen already showing, a new reply must update its list instead of
        // starting it again.
        TestHelper.receiveSms(SECOND, "ALARM3\nBluetooth");
        assertNull(shadowOf(gsm).getNextStartedActivity());
        ListView list = info.findViewById(R.id.listInfo);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Row 1 is the alarm just received; ALARM3 maps to the alarm3 string under the "Внимание!"
        // heading.
        assertTrue(((TextView) row).getText().toString().endsWith("\nВнимание!\n" + gsm.getString(R.string.alarm3)));
        assertEquals(R.drawable.draw_alarm_red, shadowOf(row.getBackground()).getCreatedFromResId());
    }

    @Test
    public void inductorSwitchesControlsAndChoicesAreRestored() {
        open("2", SECOND);
        // Choosing the inductor type hides the Imax and Umax controls, forces frequency position 3
        // and cuts the power choices to two.
        gsm.findViewById(R.id.radioButtonInductor).performClick();
        assertEquals(View.INVISIBLE, gsm.findViewById(R.id.Imax_spinner).getVisibility());
        assertEquals(View.INVISIBLE, gsm.findViewById(R.id.labelUmax).getVisibility());
        assertEquals(3, spinner(R.id.freq_spinner).getSelectedItemPosition());
        assertEquals(2, spinner(R.id.Pmax_spinner).getAdapter().getCount());
        spinner(R.id.Pmax_spinner).setSelection(1);
        spinner(R.id.generacia_spinner).setSelection(2);
        // Full teardown, so whatever reopen shows must come from stored state, not from the old
        // views.
        controller.pause().stop().destroy();
        reopen();
        assertTrue(((RadioButton) gsm.findViewById(R.id.radioButtonInductor)).isChecked());
        assertEquals(2, spinner(R.id.generacia_spinner).getSelectedItemPosition());
        assertEquals(1, spinner(R.id.Pmax_spinner).getSelectedItemPosition());
        assertEquals(3, spinner(R.id.freq_spinner).getSelectedItemPosition());
    }

    @Test
    public void internetWithoutSocketShowsNotConnected() {
        open("1", SECOND);
        gsm.findViewById(R.id.buttonGetInfo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.textViewAlert);
        // Link "1" with no relay running: a command click shows the not-connected warning instead
        // of the Yes/No question.
        assertTrue(text.getText().toString().startsWith(gsm.getString(R.string.webcoket_not_connect)));
        // Yes is hidden and the remaining button reads Cancel, so no command can be confirmed.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(gsm.getString(R.string.Cancel), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void infoScreenOpensFromListButtonAndNotification() throws Exception {
        open("2", SECOND);
        TestHelper.receiveSms(SECOND, "ALARM1\nGSM");
        // Consumes the start caused by the alarm SMS, so the next intent read is the one from the
        // list button.
        shadowOf(gsm).getNextStartedActivity();
        gsm.findViewById(R.id.buttonLIST).performClick();
        Intent next = shadowOf(gsm).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, next).setup().get();
        assertEquals(1, ((ListView) info.findViewById(R.id.listInfo)).getAdapter().getCount());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Intent[] fromNotification = shadowOf(notification.contentIntent).getSavedIntents();
        // The notification holds an intent stack; its last entry is the activity shown on top.
        assertEquals(InfoActivity.class.getName(), fromNotification[fromNotification.length - 1].getComponent().getClassName());
    }

    @Test
    public void commandsAndRepliesOverRelay() throws Exception {
        // The relay must be listening before the screen opens so the service can connect at once.
        relay = TestHelper.startRelay();
        open("1", SECOND);
        // Hands the start intent to ServiceWebsocket; without this the service never runs under
        // Robolectric.
        TestHelper.runServices();
        TextView label = gsm.findViewById(R.id.textViewConnect);
        TestHelper.waitFor(() -> label.getText().toString().equals(gsm.getString(R.string.websocket_connected)));
        // The other phone reports and leaves before this screen's OK reaches it; no command was sent yet.
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        WebSocket other = TestHelper.otherPhone(got);
        other.send("INFO\nUbat=12.0V");
        TestHelper.waitFor(() -> !GSMActivity.listMSG.isEmpty());
        other.close(1000, null);
        // One connection left means only the app's service remains on the relay.
        TestHelper.waitFor(() -> relay.getConnections().size() == 1);
        // With no client under the app's second name, the relay can only answer NOT_CLIENT, which
        // surfaces as the no-generator alert.
        TestHelper.runServices();
        TestHelper.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(gsm.getString(R.string.websocket_no_generator),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewAlert)).getText().toString());

        View progress = gsm.findViewById(R.id.progressBar), on = gsm.findViewById(R.id.buttonSendSMSon);
        gsm.findViewById(R.id.buttonGetInfo).performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        // While a command waits for its answer, the progress bar shows and the command buttons are
        // disabled.
        assertFalse(on.isEnabled());
        // Delivers the command to the service; the relay again answers NOT_CLIENT, which hides the
        // progress bar and repeats the alert.
        TestHelper.runServices();
        TestHelper.waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        TextView alert = ShadowDialog.getLatestDialog().findViewById(R.id.textViewAlert);
        assertEquals(gsm.getString(R.string.websocket_no_generator), alert.getText().toString());

        // A fresh other phone reuses got, which still holds nothing because the app sent nothing
        // while it was away.
        other = TestHelper.otherPhone(got);
        gsm.findViewById(R.id.buttonGetInfo).performClick();
        assertEquals("INFO?", TestHelper.next(got));
        other.send("OK\r\n");
        // The OK answer to INFO? ends the wait and enables the buttons again.
        TestHelper.waitFor(on::isEnabled);
        other.send("INFO\nUbat=12.5V");
        // The app acknowledges the incoming report with OK\r\n, and the report becomes the second
        // entry after the one stored earlier.
        assertEquals("OK\r\n", TestHelper.next(got));
        assertTrue(GSMActivity.listMSG.get(1).endsWith("\nСостояние:\nUbat=12.5V"));

        // Stopping the relay drops the socket, and the label returns to connecting while the
        // service retries.
        relay.stop();
        TestHelper.waitFor(() -> label.getText().toString().equals(gsm.getString(R.string.websocket_connecting)));
        // Closed while a reconnect waits: the service stays away from the relay.
        TestHelper.close(controller, null);
        relay = TestHelper.startRelay();
        Thread.sleep(1500);
        assertTrue(relay.getConnections().isEmpty());
    }
}
