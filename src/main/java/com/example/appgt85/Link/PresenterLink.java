/*
 * Links a view to the generator over SMS, over a websocket foreground service, or over both, as
 * chosen by linkMode when the presenter is built. The constructor registers the broadcast
 * receivers each channel needs. sendCommand then either sends through ServiceWebsocket and waits
 * 10 seconds for confirmation, or hands the command to the view's alert dialog. Replies from the
 * service arrive as "MyCustomAction" broadcasts; texts that are not status words go, like SMS
 * texts, into AnalisSMSforGSM, which adds INFO and ALARM messages to the view's list and opens or
 * refreshes InfoActivity. onDestroy undoes what the constructor registered and started.
 */
package com.example.appgt85.Link;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.example.appgt85.InfoActivity;
import com.example.appgt85.R;
import com.example.appgt85.SMS.SmsBroadcastReceiver;
import com.example.appgt85.Websocket.ServiceWebsocket;

import java.util.Timer;
import java.util.TimerTask;

public class PresenterLink implements SmsBroadcastReceiver.ContractSMS{
    /**
     * View callbacks for the wait indicator, socket state, alert dialogs and the message list;
     * every result of this presenter reaches the screen through it.
     */
    ContractLink.ViewLink mView;
    private Context context;

    /**
     * Actions of the SMS status broadcasts: SendSMS puts them into its PendingIntents and the sent
     * and delivered receivers listen for them, so the two sides must match.
     */
    String SENT = "SMS_SENT";
    String DELIVERED = "SMS_DELIVERED";

    /**
     * Each stays null when the link mode does not use its channel, which is how onDestroy knows
     * what to unregister.
     */
    private BroadcastReceiver sent=null, delivered=null, receiver=null;
    /**
     * Confirmation timeout for the last websocket send; it is replaced on each send and cancelled
     * by OK, NOT_CLIENT, DISCONNECTED or onDestroy.
     */
    private Timer timerSend;

    String firstPhone;
    String secondPhone;

    /**
     * Alert text and command of the last sendCommand, kept so a later NOT_CLIENT reply or timeout
     * in auto mode can show the alert again and offer the same command.
     */
    String lastAlert;
    String lastCommand;
    public int linkMode;
    /**
     * Set by the CONNECTED and DISCONNECTED broadcasts from the service; sendCommand only sends
     * over the socket while it is true.
     */
    public boolean isConnectSocket=false;

    SmsBroadcastReceiver smsBroadcastReceiver;


    public PresenterLink(Context context, ContractLink.ViewLink view, String firstPhone, String secondPhone, int linkMode) {
        this.context = context;
        mView = view;
        this.firstPhone = firstPhone;
        this.secondPhone = secondPhone;
        this.linkMode = linkMode;

        // Every mode but internet-only listens for SMS here, and every mode but SMS-only starts
        // the socket service below, so auto mode does both.
        if(linkMode != context.getResources().getInteger(R.integer.linkModeInternet)) {
            smsBroadcastReceiver = new SmsBroadcastReceiver(this);
            IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            // Incoming SMS go to SmsBroadcastReceiver, which calls back into this presenter
            // through ContractSMS.
            context.registerReceiver(smsBroadcastReceiver, intentFilter);
            IntentFilter intentFilter1 = new IntentFilter(SENT);
            sent =new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String result;
                    // The code is the one the SMS manager set when firing sentPI; a code not
                    // listed gives an empty toast.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            result = "\n" + context.getString(R.string.SMS_sent) + "\n";
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            result = "\n" + context.getString(R.string.SMS_sent_Error) + "\n";
                            break;
                        default:
                            result = "";
                            break;
                    }
                    Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                }
            };
            // Not exported, so it hears broadcasts from inside this app, such as the
            // PendingIntents of SendSMS.
            ContextCompat.registerReceiver(context, sent, intentFilter1, ContextCompat.RECEIVER_NOT_EXPORTED);

            IntentFilter intentFilter2 = new IntentFilter(DELIVERED);
            delivered = new BroadcastReceiver() {
                String tv = "";

                @Override
                public void onReceive(Context context, Intent intent) {
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            tv = "\n" + context.getString(R.string.SMS_result_Ok) + "\n";
                            break;
                        case Activity.RESULT_CANCELED:
                            tv = context.getString(R.string.SMS_result_Canceled) + "\n";
                            break;
                    }
                    Toast.makeText(context, tv, Toast.LENGTH_LONG).show();
                }
            };
            ContextCompat.registerReceiver(context, delivered, intentFilter2, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if(linkMode != context.getResources().getInteger(R.integer.linkModeSMS)) {
            // The start action opens the connection; its state comes back as broadcasts to the
            // receiver registered below.
            context.startForegroundService(new Intent(context, ServiceWebsocket.class).setAction(ServiceWebsocket.ACTION_START_FOREGROUND_SERVICE));

            IntentFilter intentFilter3 = new IntentFilter("MyCustomAction");
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String message;

                    // The service puts a status word or the received text into the "data" extra,
                    // and each branch tests only its start.
                    String msgText=intent.getStringExtra("data");
                    if (msgText.startsWith("CONNECTED")){
                        message="\n" + context.getString(R.string.websocket_connected) + "\n";
                        isConnectSocket=true;
                        mView.connectedSocket();
                    }
                    else if (msgText.startsWith("DISCONNECTED")){
                        message = "\n"+ context.getString(R.string.websocket_error) + "\n";
                        isConnectSocket=false;
                        mView.disconnectedSocket();
                        // A lost socket ends any pending wait, so the wait state is cleared and
                        // the timeout cannot fire later.
                        mView.wait_send_end();
                        if(timerSend!=null) {
                            timerSend.cancel();
                        }

                    } else if (msgText.startsWith("NOT_CLIENT")){
                        // NOT_CLIENT ends the wait; in auto mode the dialog repeats the last alert
                        // and offers the last command, otherwise it shows only the message.
                        message = "\n"+ context.getString(R.string.websocket_no_generator) + "\n";
                        mView.wait_send_end();
                        if(timerSend!=null) {
                            timerSend.cancel();
                        }

                        if (linkMode==context.getResources().getInteger(R.integer.linkModeAuto)){
                            mView.viewAlertDialog(context.getString(R.string.websocket_no_generator) + "\n" + lastAlert, lastCommand);
                        }else {
                            mView.viewAlertDialog(context.getString(R.string.websocket_no_generator), null);
                        }

                    }else if (msgText.startsWith("SENT")){
                        message = "\n" + context.getString(R.string.websocket_sent) + "\n";
                    }
                    else if (msgText.startsWith("OK")) {
                        // OK is the acknowledgement from the generator side, so the pending
                        // confirmation timeout is cancelled.
                        mView.wait_send_end();
                        if(timerSend!=null) {
                            timerSend.cancel();
                        }
                        message = "\n" + context.getString(R.string.websocket_ok) + "\n";
                    }
                    else{
                        // Anything else is a message from the generator side; the 1 marks it as
                        // arriving over the socket, which makes AnalisSMSforGSM acknowledge it.
                        AnalisSMSforGSM(1, msgText);
                    }
                }
            };
            ContextCompat.registerReceiver(context, receiver, intentFilter3, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Returns 0 in every case. With the socket connected, the command goes to the service, a 10000
     * ms timer starts and the view shows its wait state; without a connection, or in SMS-only
     * mode, the view gets a dialog with the command instead.
     */
    public int sendCommand(String alert, String command){
        lastAlert=alert;
        lastCommand=command;

        // The socket path is taken for link modes whose integer is below the SMS mode's; any other
        // mode goes straight to the dialog at the end.
        if(linkMode<context.getResources().getInteger(R.integer.linkModeSMS)) {
            if (isConnectSocket) {
                SendWS(command);
                // Cancelling the previous timer first keeps one timeout pending, so two quick
                // sends give one dialog, for the last command.
                if(timerSend!=null) {
                    timerSend.cancel();
                }
                timerSend = new Timer();
                timerSend.schedule(new SendTimeTask(), 10000);
                mView.wait_send_begin();
            }else {
                if (linkMode==context.getResources().getInteger(R.integer.linkModeAuto)){
                    mView.viewAlertDialog(context.getString(R.string.webcoket_not_connect) + "\n" + alert, command);
                }else {
                    mView.viewAlertDialog(context.getString(R.string.webcoket_not_connect) + " Измените в приложении настройки связи.", command);
                }
            }
        } else {
            mView.viewAlertDialog(alert, command);
        }
        return 0;
    }


    /**
     * Hands the text to ServiceWebsocket as the "data" extra of a send action; it returns true
     * whatever the service later does with it.
     */
    private boolean SendWS(String str){
        Intent serviceIntent = new Intent(context, ServiceWebsocket.class);
        serviceIntent.putExtra("data", str);
        context.startForegroundService(serviceIntent.setAction(ServiceWebsocket.ACTION_SEND_FOREGROUND_SERVICE));
        return true;
    }

    /**
     * Runs on the Timer's own thread 10 seconds after a send unless it was cancelled first, and
     * shows a dialog only in auto and internet-only modes.
     */
    class SendTimeTask extends TimerTask {
        @Override
        public void run() {
            Log.d("TimerSend", "Не доставлено");
            mView.wait_send_end();
            if (linkMode==context.getResources().getInteger(R.integer.linkModeAuto)){
                mView.viewAlertDialog(context.getString(R.string.websocket_no_confirm) + "\n" + lastAlert, lastCommand);
            }else if (linkMode==context.getResources().getInteger(R.integer.linkModeInternet)){
                mView.viewAlertDialog(context.getString(R.string.websocket_no_confirm), lastCommand);
            }
        }
    }

    /**
     * Sends to secondPhone. Numbers shorter than 11 characters are refused with a toast:
     * "+7999123456" (11) passes, "8999123456" (10) does not.
     */
    public void SendSMS(String text){
        if(secondPhone.length()<11) {
            Toast.makeText(context, "Неверный номер телефона", Toast.LENGTH_LONG).show();
            return;
        }

        Intent sentIntent = new Intent(SENT);

        // Both PendingIntents use request code 0 but differ in action, so they stay separate and
        // each fires its own receiver.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sentIntent,PendingIntent.FLAG_IMMUTABLE);

        Intent deliveryIntent = new Intent(DELIVERED);

        PendingIntent deliverPI = PendingIntent.getBroadcast(context, 0, deliveryIntent, PendingIntent.FLAG_IMMUTABLE);

        SmsManager sms = SmsManager.getDefault();

        sms.sendTextMessage(secondPhone, null, text, sentPI, deliverPI);
    }

    /**
     * The receivers were registered on the given context and would outlive the presenter if this
     * were not called. The timer is cancelled first so no dialog appears afterwards.
     */
    public void onDestroy(){
        if(timerSend!=null) {
            timerSend.cancel();
        }
        if (sent!=null){
            context.unregisterReceiver(sent);
        }
        if (delivered!=null){
            context.unregisterReceiver(delivered);
        }

        if (receiver!=null){
            context.unregisterReceiver(receiver);
            // The service is stopped only when this presenter started it, which is exactly when
            // the socket receiver exists.
            context.startForegroundService(new Intent(context, ServiceWebsocket.class).setAction(ServiceWebsocket.ACTION_STOP_FOREGROUND_SERVICE));
        }

        if (smsBroadcastReceiver!=null){
            context.unregisterReceiver(smsBroadcastReceiver);
        }
    }

    @Override
    public void AnalisSMSforBLUE(int c, String s) {
        // Only logs the text.
        final String TAG="TAG";
        Log.d(TAG, "AnalisSMSforBLUE: "+s);
    }


    @Override
    public void AnalisSMSforGSM(int c, String s) {
        final String TAG="TAG";
        Log.d(TAG, "AnalisSMSforGSM: "+s);

        // A c of 1 comes from the socket receiver; the reply "OK\r\n" is the same word that
        // cancels the sender's confirmation timer in that receiver.
        if(c==1){
            SendWS("OK\r\n");
        }

        if (s.startsWith("INFO")){
            // Removes every "INFO\n", so "INFO\nЗаряд=50%" becomes the list entry
            // "Состояние:\nЗаряд=50%".
            String s1 = s.replace("INFO\n","");
            mView.AddListSMS("Состояние:\n"+s1);
            // While InfoActivity is on screen it only pulls the new entries; otherwise it is
            // started with the whole list. FLAG_ACTIVITY_NEW_TASK lets the start work from a
            // context that is not an activity.
            if (!InfoActivity.active) {
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(), InfoActivity.class.getName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("listMSG", GSMActivity.listMSG);
                context.startActivity(intent);
            } else {
                InfoActivity.updateView();
            }

        } else if (s.startsWith("ALARM")) {
            // The character right after "ALARM" picks the text: "ALARM3" has '3' at index 5 and
            // gives alarm3; any character other than 1 to 6 gives "Error".
            char ac = s.charAt(5);
            String alarmStr;
            switch (ac){
                case '1': {
                    alarmStr = context.getResources().getString(R.string.alarm1);
                } break;
                case '2': {alarmStr = context.getResources().getString(R.string.alarm2);} break;
                case '3': {alarmStr = context.getResources().getString(R.string.alarm3);} break;
                case '4': {alarmStr = context.getResources().getString(R.string.alarm4);} break;
                case '5': {alarmStr = context.getResources().getString(R.string.alarm5);} break;
                case '6': {alarmStr = context.getResources().getString(R.string.alarm6);} break;
                default: alarmStr = "Error";
            }
            mView.AddListSMS("Внимание!\n" + alarmStr);
            if (!InfoActivity.active) {
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(), InfoActivity.class.getName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("listMSG", GSMActivity.listMSG);
                context.startActivity(intent);
            } else {
                InfoActivity.updateView();
            }

        }
    }
}
