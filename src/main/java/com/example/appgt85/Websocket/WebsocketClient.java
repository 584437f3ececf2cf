/*
 * Keeps one OkHttp WebSocket to a fixed server, with the two phone values passed as encoded query
 * parameters. Everything it receives is relayed as app-local "MyCustomAction" broadcasts whose
 * "data" extra is the message text, "CONNECTED" or "DISCONNECTED". The constructor builds the
 * request and listener, then opens the socket on a new thread. When the server closes or a
 * connection fails, the listener schedules a one-second Timer task that opens a new socket with
 * the same request and listener. close sets a flag that the failure path checks, then cancels both
 * the timer and the current socket.
 */
package com.example.appgt85.Websocket;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class WebsocketClient {


    /**
     * Values come from the service's preferences and are used only to build the request URL.
     */
    String firstPhone,secondPhone;
    WebSocketListener listener ;
    Request request;
    /**
     * Written by the starter thread and by timer tasks. It stays null until the first newWebSocket
     * call returns, and send checks for that.
     */
    private WebSocket my_webSocket;
    private Context context;
    private OkHttpClient client;
    /**
     * Holds the pending reconnect. Each new schedule cancels the previous timer, so at most one
     * reconnect is queued.
     */
    Timer timer;

    /**
     * Set by close. onFailure reads it so that a deliberate cancel, which OkHttp reports as a
     * failure, does not trigger a reconnect.
     */
    private boolean isClose = false;
    public WebsocketClient(Context context,String firstPhone,String second) {
        this.context = context;

        this.firstPhone = firstPhone;
        this.secondPhone = second;

        // Uri.encode escapes each value so characters like '+' or '&' cannot break the query, for
        // example "+7 900" becomes "%2B7%20900".
        request = new Request.Builder().url("ws://gt85.example:9000/ws?first_name="+Uri.encode(firstPhone)+"&second_name="+Uri.encode(second)).build();

        listener= new EchoWebSocketListener();

        // Connecting starts off the calling thread, so client and my_webSocket are assigned later
        // on that thread.
        new Thread(runnable).start();
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Здесь выполните ваш код, который должен выполняться в фоновом потоке
            client = new OkHttpClient();

            my_webSocket = client.newWebSocket(request, listener);

        }
    };

    public boolean send(String text)
    {
        Log.d("webSocket", "send: "+text);
        // Returns false when no socket exists yet or OkHttp refuses the message because the socket
        // is closed or its outgoing queue is full.
        return my_webSocket != null && my_webSocket.send(text);
    }

    public void close()
    {
        isClose =true;
        if(timer != null)
            timer.cancel();
        // cancel drops the connection at once, without a close handshake.
        if(my_webSocket != null)
            my_webSocket.cancel();
    }
    private final class EchoWebSocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {

            Intent broadIntent = new Intent("MyCustomAction");
            broadIntent.putExtra("data", "CONNECTED");
            // Setting the package limits delivery to receivers inside this app.
            broadIntent.setPackage(context.getPackageName());
            ContextWrapper contextWrapper = new ContextWrapper(context);
            contextWrapper.sendBroadcast(broadIntent);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {

            Log.d("TAG", "onClosing: "+reason);
            Intent broadIntent = new Intent("MyCustomAction");
            broadIntent.putExtra("data", "DISCONNECTED");
            broadIntent.setPackage(context.getPackageName());
            ContextWrapper contextWrapper = new ContextWrapper(context);
            contextWrapper.sendBroadcast(broadIntent);

            if(timer != null)
                timer.cancel();
            // A reconnect is scheduled 1000 ms after the server starts closing the connection.
            timer= new Timer();
            timer.schedule(new WebsocketTimeTask(),1000);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.d("TAG", "onFailure: "+t.getMessage());
            if(!isClose)
            {
                Intent broadIntent = new Intent("MyCustomAction");
                broadIntent.putExtra("data", "DISCONNECTED");
                broadIntent.setPackage(context.getPackageName());
                ContextWrapper contextWrapper = new ContextWrapper(context);
                contextWrapper.sendBroadcast(broadIntent);

                if(timer != null)
                    timer.cancel();
                timer= new Timer();
                timer.schedule(new WebsocketTimeTask(),1000);
            }


        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {

            Log.d("TAG", "onMessage: "+text);

            Intent broadIntent = new Intent("MyCustomAction");
            // The raw server text is forwarded unchanged, so receivers can tell it from the status
            // values only by its content.
            broadIntent.putExtra("data", text);
            broadIntent.setPackage(context.getPackageName());
            ContextWrapper contextWrapper = new ContextWrapper(context);
            contextWrapper.sendBroadcast(broadIntent);
        }
    }

    class WebsocketTimeTask extends TimerTask {
        public void run() {
            Log.d("Timer" , "Reconnect websocket");
            // Reuses the original client, request and listener, so the new socket reports through
            // the same callbacks and can schedule another reconnect if it also fails.
            my_webSocket = client.newWebSocket(request, listener);
        }
    }
}
