/*
 * Robolectric tests of BluetoothActivity in which the GT80 device is played through a shadowed
 * Bluetooth socket: tests write device lines into its input and read what the app writes from its
 * output. setUp stores settings with link "2" and the number SECOND, grants the Bluetooth and
 * location permissions and bonds a GT80 and a phone; reopen changes the link mode. Helpers such as
 * connect, send, device and nextSms poll through waitFor until the app has reacted, so assertions
 * see a finished step. The two shadows make the socket and the device fail as they would on a
 * phone.
 */
package com.example.appgt85.BT;

import static com.example.appgt85.TestHelper.SECOND;
import static com.example.appgt85.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.example.appgt85.R;
import com.example.appgt85.TestHelper;
import com.example.appgt85.Websocket.ServiceWebsocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import android.telephony.SmsManager;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.WebSocket;
import relay.RelayServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothActivityTest.LinkSocket.class, BluetoothActivityTest.OffDevice.class})
public class BluetoothActivityTest {
    /** As on a phone, the socket's stream fails once the link is closed (Robolectric's pipe does not). */
    @Implements(BluetoothSocket.class)
    public static class LinkSocket extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected InputStream getInputStream() {
            return new FilterInputStream(super.getInputStream()) {
                @Override
                public int available() throws IOException {
                    // Code that polls available then sees a closed link as an error rather than as
                    // zero bytes.
                    if (!isConnected()) throw new IOException("link closed");
                    return super.available();
                }
            };
        }
    }

    /** As on a phone, no RFCOMM socket can be made while Bluetooth is off. */
    @Implements(BluetoothDevice.class)
    public static class OffDevice extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Checked on each creation, so failedConnectShowsListAgain can turn Bluetooth off
            // between two clicks and get a second failure.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) throw new IOException("Bluetooth is off");
            return super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    Application app;
    // Both are bonded; only gt80 is expected in the screen's list.
    BluetoothDevice gt80, other;
    ActivityController<BluetoothActivity> controller;
    BluetoothActivity blue;
    // Made once in setUp; tests feed device lines into it and read the app's writes back from it.
    BluetoothSocket socket;
    // Stays null unless a test starts the relay; tearDown passes it to TestHelper.close with the
    // controller.
    RelayServer relay;

    @Before
    public void setUp() throws Exception {
        // Link "2" gives SMS-only control, as connectShowsPanel checks; the relay and auto tests
        // reopen with "1" and "0".
        app = TestHelper.settings("2", false, SECOND);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        gt80 = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(gt80).setName("GT80-01");
        other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(other).setName("Phone");
        shadowOf(adapter).setBondedDevices(Set.of(gt80, other));
        socket = gt80.createRfcommSocketToServiceRecord(UUID.randomUUID());
        controller = TestHelper.open(R.id.buttonBlue, BluetoothActivity.class);
        blue = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        TestHelper.close(controller, relay);
    }

    /** The screen opened again with another link mode. */
    void reopen(String link) {
        // The old screen is destroyed before the setting changes, so only the new screen reads the
        // new link mode.
        controller.pause().stop().destroy();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("link", link).commit();
        controller = TestHelper.open(R.id.buttonBlue, BluetoothActivity.class);
        blue = controller.get();
    }

    /** The screen opened again while the user has not allowed these yet. */
    void reopenWithout(String... permissions) {
        shadowOf(app).denyPermissions(permissions);
        reopen("2");
    }

    void discover() {
        // other is reported before gt80, so a non-GT80 device found first must also be left out.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, gt80));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Discovery, a click on the GT80 row, the reply to "?" : the screen as connected. */
    void connect() throws Exception {
        discover();
        ((ListView) blue.findViewById(R.id.pairedlist)).performItemClick(null, 0, 0);
        // The click makes the app send "?\n" (2 bytes); the reply line below moves the screen to
        // its connected panel.
        assertEquals("?\n", device(2));
        send("GT80 v1\r\n");
        waitFor(() -> blue.findViewById(R.id.BluePanel).getVisibility() == View.VISIBLE);
    }

    /** A device line, once the app has read it (lines that arrive together are one read). */
    void send(String line) throws Exception {
        // ISO-8859-1 maps each char to one byte, so the binary packet from packet() reaches the
        // app byte for byte.
        shadowOf(socket).getInputStreamFeeder().write(line.getBytes(StandardCharsets.ISO_8859_1));
        InputStream in = socket.getInputStream();
        // Waiting until the app has drained the input makes the next step see the reaction to this
        // read; deviceAlarmIsSentOn uses single writes to split a line over two reads.
        waitFor(() -> available(in) == 0);
    }

    String device(int n) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // Waits until n bytes are there, then loops because read may return fewer than asked;
        // device(14) collects "SET1C2F1P3U01\n" whole.
        waitFor(() -> available(sink) >= n);
        byte[] b = new byte[n];
        for (int i = 0; i < n; ) i += sink.read(b, i, n - i);
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    // Wraps the checked IOException so the call fits inside waitFor lambdas.
    static int available(InputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    String text(int id) {
        return ((TextView) blue.findViewById(id)).getText().toString();
    }

    ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    String lastSms() {
        // The app sends multipart SMS; the parts are joined into one text, and every call checks
        // that the destination is SECOND.
        ShadowSmsManager.TextMultipartParams p = sms().getLastSentMultipartTextMessageParams();
        assertEquals(SECOND, p.getDestinationAddress());
        return String.join("", p.getParts());
    }

    String nextSms() {
        waitFor(() -> sms().getLastSentMultipartTextMessageParams() != null);
        String text = lastSms();
        // Clearing makes the next call wait for a new SMS instead of returning this one again.
        sms().clearLastSentMultipartTextMessageParams();
        return text;
    }

    @Test
    public void searchListsBondedGT80() {
        ListView list = blue.findViewById(R.id.pairedlist);
        // A click before discovery hits only the placeholder row and must not hide the list.
        list.performItemClick(null, 0, 0); // the waiting placeholder
        assertEquals(View.VISIBLE, list.getVisibility());
        discover();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("GT80-01\n00:11:22:33:44:55", list.getAdapter().getItem(0));
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void searchWithoutGT80ShowsPrompt() {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        // With no GT80 found the list is hidden and the tvONBT prompt shown; the second half
        // checks the same prompt when nothing is bonded.
        assertEquals(View.GONE, blue.findViewById(R.id.pairedlist).getVisibility());
        assertEquals(blue.getString(R.string.tvONBT), text(R.id.tvONBT));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of());
        reopen("2");
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(blue.getString(R.string.tvONBT), text(R.id.tvONBT));
    }

    @Test
    public void permissionsAllowedLaterLetSearchStart() {
        reopenWithout(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT); // the user allows it and comes back
        controller.pause().stop().restart().resume();
        assertEquals(1, ((ListView) blue.findViewById(R.id.pairedlist)).getAdapter().getCount());

        reopenWithout(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        // The system shows the first request only; the user allows all it asks for.
        ShadowActivity.IntentForResult shown = shadowOf(blue).getNextStartedActivityForResult();
        // The extra names what the system dialog was asked for; granting exactly those and
        // reporting all zeros, which is PERMISSION_GRANTED, must start discovery.
        String[] asked = shown.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(app).grantPermissions(asked);
        blue.onRequestPermissionsResult(shown.requestCode, asked, new int[asked.length]);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void bluetoothTurnedOnStartsSearch() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        reopen("2");
        // With Bluetooth off the screen asks the system to enable it; an OK result must then start
        // the search.
        Intent enable = shadowOf(blue).peekNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(blue).receiveResult(enable, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void connectShowsPanel() throws Exception {
        connect();
        assertEquals(blue.getString(R.string.generator_connect), text(R.id.textViewMsg));
        assertEquals(View.GONE, blue.findViewById(R.id.tvONBT).getVisibility());
        assertEquals("Управление только СМС", text(R.id.textViewWebsocket));
    }

    @Test
    public void failedConnectShowsListAgain() throws Exception {
        // Closing the socket before the click makes the connection attempt fail as if the device
        // did not answer.
        socket.close(); // the device does not answer
        discover();
        ((ListView) blue.findViewById(R.id.pairedlist)).performItemClick(null, 0, 0);
        waitFor(() -> blue.findViewById(R.id.pairedlist).getVisibility() == View.VISIBLE);
        assertEquals(blue.getString(R.string.msg_no_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(blue.getString(R.string.tvONBT), text(R.id.tvONBT));

        // This attempt fails in OffDevice instead; the count of 2 means one toast per failed
        // attempt.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ((ListView) blue.findViewById(R.id.pairedlist)).performItemClick(null, 0, 0);
        waitFor(() -> blue.findViewById(R.id.pairedlist).getVisibility() == View.VISIBLE);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    // Builds a little-endian status packet: four bytes, eight floats, an int and a float fill 44
    // of the 46 bytes, and the last two stay zero. The floats 1.5, 24, 12.5 and 40 come back in
    // the assertions as I, U, Ubat and TempHeatSink.
    static String packet() {
        ByteBuffer b = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 1).put((byte) 2).put((byte) 1).put((byte) 0);
        for (float f : new float[]{1.5f, 24f, 30f, 12.5f, 0f, 0f, 40f, 0f}) b.putFloat(f);
        b.putInt(0).putFloat(7.05f);
        return new String(b.array(), StandardCharsets.ISO_8859_1) + "\r\n";
    }

    @Test
    public void statusPacketIsShownAndSentBySms() throws Exception {
        connect();
        // The ALARM2 SMS is taken off with nextSms, so the next nextSms returns the INFO text of
        // the packet.
        send("short\r\n");
        send("ALARM2\r\n");
        nextSms();
        // Still empty, so neither the short line nor the alarm was taken as status.
        assertEquals("", text(R.id.tvOUT));
        send(packet());
        String sent = nextSms();
        assertEquals("Разъём", text(R.id.tvOUT));
        assertEquals("Импульсная", text(R.id.tvPULSE));
        assertEquals("F=1024Hz", text(R.id.tvFREQ));
        assertEquals("I=1.5A", text(R.id.tvCURRENT));
        assertEquals("U=24V", text(R.id.tvVOLTAGE));
        assertEquals("TempHeatSink=40°C", text(R.id.tvTempHeatSink));
        assertEquals("INFO\nЗаряд=50%\nUbat=12.5V\nРазъём F=1024Hz\nИмпульсная\nI=1.5A U=24V\nP=36W", sent);
    }

    @Test
    public void deviceAlarmIsSentOn() throws Exception {
        connect();
        // "ALA" waits in the buffer until "RM6\r\n" completes it; the empty line sends nothing, or
        // nextSms would not return ALARM5.
        send("ALARM2\r\nALA");
        assertEquals("ALARM2\n" + blue.getString(R.string.alarm2), nextSms());
        send("RM6\r\n");
        assertEquals("ALARM6\n" + blue.getString(R.string.alarm6), nextSms());
        send("\r\n");
        send("ALARM5\r\n");
        assertEquals("ALARM5\n" + blue.getString(R.string.alarm5), nextSms());
    }

    @Test
    public void smsCommandsReachDevice() throws Exception {
        connect();
        // An SMS from an unknown number must not reach the device: the first two bytes read are
        // the reply to SECOND's SET01.
        TestHelper.receiveSms("+79990000000", "SET01");
        TestHelper.receiveSms(SECOND, "SET01");
        // SET01 becomes "O\n", INFO? becomes "?\n", and a longer SET command passes as it is with
        // "\n"; the last check shows nothing else was written.
        assertEquals("O\n", device(2));
        TestHelper.receiveSms(SECOND, "INFO?");
        assertEquals("?\n", device(2));
        TestHelper.receiveSms(SECOND, "SET1C2F1P3U01");
        assertEquals("SET1C2F1P3U01\n", device(14));
        assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
    }

    @Test
    public void linkLostSendsAlarm1() throws Exception {
        connect();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, gt80));
        waitFor(() -> text(R.id.textViewMsg).equals(blue.getString(R.string.disconnect)));
        assertEquals("ALARM1\n" + blue.getString(R.string.alarm1), lastSms());
        sms().clearLastSentMultipartTextMessageParams();
        // Once the reader thread has stopped, an INFO? request is answered with ALARM1 instead of
        // a status.
        waitFor(() -> !blue.presenter.myThreadConnected.isConnect);
        TestHelper.receiveSms(SECOND, "INFO?");
        assertEquals("ALARM1\n" + blue.getString(R.string.alarm1), lastSms());
    }

    @Test
    public void backWhileConnectedSendsAlarm1() throws Exception {
        connect();
        // Leaving while connected reports the lost link by SMS, and destroying the screen must
        // leave no ACL receiver registered.
        blue.onBackPressed();
        assertEquals("ALARM1\n" + blue.getString(R.string.alarm1), lastSms());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)).isEmpty());
    }

    @Test
    public void logShowsTrafficAndClears() throws Exception {
        connect();
        TestHelper.receiveSms(SECOND, "INFO?");
        send("ALARM2\r\n");
        waitFor(() -> sms().getLastSentMultipartTextMessageParams() != null);
        // An ordered broadcast with RESULT_OK as its initial code plays the sent callback, whose
        // toast text also lands in the log.
        app.sendOrderedBroadcast(new Intent("SMS_SENT").setPackage(app.getPackageName()), null, null, null,
                Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView log = blue.findViewById(R.id.listLOG);
        // Three entries: the incoming request, the outgoing alarm with its text, and the sent
        // result.
        assertEquals(3, log.getAdapter().getCount());
        assertTrue(((String) log.getAdapter().getItem(0)).endsWith(" <- INFO?"));
        assertTrue(((String) log.getAdapter().getItem(1)).endsWith(" -> ALARM2 " + blue.getString(R.string.alarm2)));
        assertTrue(((String) log.getAdapter().getItem(2)).endsWith(blue.getString(R.string.SMS_sent)));
        blue.onClickClear(null);
        assertEquals(0, log.getAdapter().getCount());
    }

    @Test
    public void commandsAndStatusOverRelay() throws Exception {
        // Link "1" works over the relay only, so no SMS may be sent here, as the last check before
        // closing shows.
        relay = TestHelper.startRelay();
        reopen("1");
        connect();
        TestHelper.runServices();
        waitFor(() -> text(R.id.textViewWebsocket).equals(blue.getString(R.string.websocket_connected)));
        // No notification permission here: the service is in the foreground all the same.
        assertNotNull(shadowOf(TestHelper.service.get()).getLastForegroundNotification());
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        WebSocket other = TestHelper.otherPhone(got);
        other.send("OK\r\n"); // a late acknowledgement, before this screen has sent anything
        ListView log = blue.findViewById(R.id.listLOG);
        waitFor(() -> log.getAdapter().getCount() == 1);
        assertTrue(((String) log.getAdapter().getItem(0)).endsWith(blue.getString(R.string.websocket_ok) + "\n"));
        other.send("INFO?");
        // A command from the other phone reaches the device and is acknowledged with "OK\r\n" over
        // the socket.
        assertEquals("?\n", device(2));
        assertEquals("OK\r\n", TestHelper.next(got));
        send(packet());
        // The device's status goes to the other phone instead of by SMS.
        assertTrue(TestHelper.next(got).startsWith("INFO\nЗаряд=50%\n"));
        other.send("OK\r\n");
        assertNull(sms().getLastSentMultipartTextMessageParams());

        // Closed: the service is stopped, and the reader's ALARM1 does not start it again.
        controller.pause().stop().destroy();
        waitFor(() -> !blue.presenter.myThreadConnected.isConnect);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The last service intent must be the stop action, even with the reader's ALARM1 coming
        // after the close.
        assertEquals(ServiceWebsocket.ACTION_STOP_FOREGROUND_SERVICE, started.get(started.size() - 1).getAction());
    }

    @Test
    public void autoFallsBackToSmsWithoutRelay() throws Exception {
        // Auto mode without a relay: the socket keeps reconnecting and the screen shows SMS-only
        // control.
        reopen("0");
        connect();
        TestHelper.runServices();
        String reconnecting = blue.getString(R.string.websocket_connecting) + ". Управление только СМС";
        waitFor(() -> text(R.id.textViewWebsocket).equals(reconnecting));
        send(packet());
        // While the socket is not connected, the status goes out by SMS.
        assertTrue(nextSms().startsWith("INFO\nЗаряд=50%\n"));
    }
}
