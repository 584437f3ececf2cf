/*
 * Acts as the user and the Android system for the activity tests. settings must run first in each
 * test: it resets the static app state, fakes the phone's SMS service and commits the preferences
 * that the screens read. open reaches a screen through the MainActivity menu, and runServices
 * stands in for the system by handing queued service intents to one ServiceWebsocket instance,
 * kept in the static service field. receiveSms builds a real SMS-DELIVER PDU and broadcasts it.
 * otherPhone, next and waitFor let the relay tests talk to the app as a second phone and poll for
 * results from background threads.
 */
package com.example.appgt85;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import androidx.preference.PreferenceManager;

import com.android.internal.telephony.ISms;
import com.example.appgt85.Link.GSMActivity;
import com.example.appgt85.Websocket.ServiceWebsocket;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import relay.RelayServer;

/** Plays the user's and the system's part for the tests. */
public class TestHelper {
    /**
     * Stored as first_number; otherPhone uses it as the name its relay messages are sent to.
     */
    public static final String FIRST = "+79001112233";
    public static final String SECOND = "+79004445566";
    /**
     * One instance per test; settings sets it to null so a later test builds a fresh service.
     */
    public static ServiceController<ServiceWebsocket> service;

    /** Clean app state and settings as the settings screen stores them. */
    public static Application settings(String link, boolean otchet, String second) {
        Application app = RuntimeEnvironment.getApplication();
        // These statics outlive a single test, so each must be put back to its start value here.
        MainActivity.MODE_WORK = null;
        GSMActivity.listMSG.clear();
        InfoActivity.active = false;
        service = null;
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // The phone's SMS service, which SmsManager asks for its subscription.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        // commit writes at once, so the values are in place before the next activity reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("first_number", FIRST)
                .putString("second_number", second).putString("link", link).putBoolean("otchet", otchet).commit();
        return app;
    }

    /** Starts MainActivity and opens a screen from its menu. */
    public static <T extends Activity> ActivityController<T> open(int button, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Clearing the record means the test's own getNextStartedActivity calls see only starts
        // made by the opened screen.
        shadowOf(main).clearNextStartedActivities();
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Closes the screen and its websocket service, then the relay stand-in if one runs. */
    public static void close(ActivityController<? extends Activity> screen, RelayServer relay) throws InterruptedException {
        // The relay test destroys the screen itself, and destroying twice would fail.
        if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        // Passes the intents sent while closing to the service so it can shut its socket.
        runServices();
        if (relay != null) relay.stop();
    }

    /** Hands the started ServiceWebsocket intents to the service, as the system does. */
    public static void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Only the first intent builds and creates the service; later ones reach the same
            // instance as further start commands.
            if (service == null) service = Robolectric.buildService(ServiceWebsocket.class, intent).create();
            service.withIntent(intent).startCommand(0, 0);
        }
    }

    /** The relay stand-in on 127.0.0.1:9000, where stubs/hosts points gt85.example. */
    public static RelayServer startRelay() {
        RelayServer relay = new RelayServer(9000);
        relay.start();
        return relay;
    }

    /** The other phone: a plain client of the relay; what it receives, but SENT, goes to got. */
    public static WebSocket otherPhone(BlockingQueue<String> got) throws InterruptedException {
        CountDownLatch open = new CountDownLatch(1);
        // Names are swapped against the app: this client registers as SECOND, and the relay routes
        // its texts to the client whose first_name is FIRST.
        WebSocket ws = new OkHttpClient().newWebSocket(new Request.Builder().url("ws://gt85.example:9000/ws?first_name="
                + Uri.encode(SECOND) + "&second_name=" + Uri.encode(FIRST)).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                open.countDown();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // The relay sends SENT to the sender after each routed text; dropping it leaves
                // only real replies in got.
                if (!text.equals("SENT")) got.add(text);
            }
        });
        // Fails the test if the handshake does not finish within ten seconds.
        assertTrue(open.await(10, TimeUnit.SECONDS));
        return ws;
    }

    /** The other phone's next message, once the app's service has sent it. */
    public static String next(BlockingQueue<String> got) {
        // Drains service intents on every poll, so a command queued by a click reaches the relay
        // before got is checked.
        waitFor(() -> {
            runServices();
            return !got.isEmpty();
        });
        return got.poll();
    }

    public static void waitFor(BooleanSupplier condition) {
        // Ten-second limit; past it the assertion fails the test with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Callbacks from socket threads are posted to the main looper and only run when it is
            // idled here, so the condition can see their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** An incoming SMS as the system broadcasts it: one SMS-DELIVER PDU, UCS-2 text. */
    public static void receiveSms(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Appending F pads an odd digit count. For "+79004445566" this gives "79004445566F": 12
        // characters, and the length byte written next is 11.
        String digits = from.replace("+", "") + "F";
        pdu.write(0);
        pdu.write(4);
        pdu.write(digits.length() - 1);
        pdu.write(0x91);
        // Each byte holds a digit pair with the two swapped. For "79" at i=0 the code parses "97"
        // as hex, giving 0x97. A trailing unpaired character is dropped by the loop test.
        for (int i = 0; i + 1 < digits.length(); i += 2)
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        pdu.write(0);
        pdu.write(8);
        // Fixed seven bytes that the layout requires before the text length.
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x71, 0x51, 0, 0, 0});
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // A byte count, not a character count: "INFO\nUbat=12.5V" has 15 characters and writes 30.
        // write keeps only the low eight bits, so bodies over 255 bytes would not fit.
        pdu.write(text.length);
        pdu.writeBytes(text);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        // Idling afterwards runs the receivers, so the message has been handled when this returns.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
