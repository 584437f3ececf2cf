/*
 * Bridges a Bluetooth serial device and a remote operator reached by SMS, by a websocket
 * foreground service, or by both, as linkMode selects. searchBT runs discovery and reports bonded
 * devices named with the GT80 prefix. connectBluetooth(BluetoothDevice) starts
 * ThreadConnectBTdevice, which calls back connectBluetooth(BluetoothSocket) to start the
 * ThreadConnected reader. Operator commands from the websocket broadcast reach AnalisSMSforBLUE,
 * which writes to the device or reports an alarm when no link exists. Lines from the device return
 * through receiveText and leave through SendData. BroadcastReceiver() sets up the listeners, and
 * onDestroy releases what was registered.
 */
package com.example.appgt85.BT;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.appgt85.R;
import com.example.appgt85.SMS.SmsBroadcastReceiver;
import com.example.appgt85.Websocket.ServiceWebsocket;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves as the view's presenter, as the callback sink for both Bluetooth threads and
 * as the SMS receiver's contract, so ThreadConnectBTdevice, ThreadConnected and
 * SmsBroadcastReceiver all hold this same object.
 */
public class PresenterBluetooth implements ContractBluetooth.PresenterDevice, ContractBluetooth.BluetoothThread, SmsBroadcastReceiver.ContractSMS {
    BluetoothAdapter bluetoothAdapter;
    /**
     * secondPhone is the destination of every outgoing SMS; firstPhone is only stored here.
     */
    String firstPhone;
    String secondPhone;
    /**
     * Compared with R.integer.linkModeInternet, linkModeSMS and linkModeAuto; SendData also relies
     * on numeric order, treating every mode below linkModeSMS as websocket-first.
     */
    int linkMode;

    /**
     * These action strings tie the PendingIntents built in SendSMS to the sent and delivered
     * receivers, so both sides must use the same values.
     */
    String SENT = "SMS_SENT";
    String DELIVERED = "SMS_DELIVERED";
    private BroadcastReceiver sent = null;
    private BroadcastReceiver delivered = null;
    private BroadcastReceiver receiver = null;
    private BroadcastReceiver blueReceive = null;
    private Context context;
    SmsBroadcastReceiver smsBroadcastReceiver;
    private ContractBluetooth.ViewBluetooth mView;
    private final static int REQUEST_CODE_PERMISSION_BLUETOOTH_SCAN = 1;
    /**
     * Set by connectBluetooth(BluetoothDevice); the ACL disconnect receiver and
     * disconnectBluetoothThread call cancel on it.
     */
    ThreadConnectBTdevice myThreadConnectBTdevice;
    /**
     * Stays null until a socket connects; GenOff, GenINFO, GSMtoBLUE and AnalisSMSforBLUE treat
     * null or isConnect false as no Bluetooth link.
     */
    ThreadConnected myThreadConnected;

    public PresenterBluetooth(Context context, ContractBluetooth.ViewBluetooth mView, String firstPhone, String secondPhone, int linkMode) {
        this.context = context;
        this.mView = mView;
        this.firstPhone = firstPhone;
        this.secondPhone = secondPhone;
        this.linkMode = linkMode;
    }

    /**
     * Registers receivers by linkMode. The ACL disconnect receiver is always registered. SMS
     * receivers are registered unless the mode is internet-only, and the websocket receiver unless
     * it is SMS-only. onDestroy unregisters each receiver only when it is non-null.
     */
    public void BroadcastReceiver() {
        //Ждем окончания соединения
        IntentFilter filterBlue = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        blueReceive = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An ACL disconnect closes the connect thread's socket; cancel does nothing unless
                // that thread reached isStart.
                myThreadConnectBTdevice.cancel();
            }
        };
        // Exported because the ACL broadcast comes from the system, not from this app.
        ContextCompat.registerReceiver(context,blueReceive,filterBlue, ContextCompat.RECEIVER_EXPORTED);

        //Слушаем SMS
        if (linkMode != context.getResources().getInteger(R.integer.linkModeInternet)) {
            smsBroadcastReceiver = new SmsBroadcastReceiver(this);
            IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            context.registerReceiver(smsBroadcastReceiver, intentFilter);

            //Ждем ответа на SMS
            IntentFilter filter = new IntentFilter(SENT);
            sent = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String strSMS = "";
                    // Result codes not listed leave strSMS empty, so only the time is logged.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            strSMS = context.getString(R.string.SMS_sent);
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            strSMS = context.getString(R.string.SMS_sent_Error);
                            break;
                    }
                    String dateForLog = DateFormat.getTimeInstance().format(new Date());
                    mView.addLog(dateForLog + strSMS);
                }
            };
            // Not exported, since only this app's own PendingIntents send these actions.
            ContextCompat.registerReceiver(context,sent,filter, ContextCompat.RECEIVER_NOT_EXPORTED);

            IntentFilter filter2 = new IntentFilter(DELIVERED);
            delivered = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String strSMS = "";
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            strSMS = context.getString(R.string.SMS_result_Ok);
                            break;
                        case Activity.RESULT_CANCELED:
                            strSMS = context.getString(R.string.SMS_result_Canceled);
                            break;
                    }
                    String dateForLog = DateFormat.getTimeInstance().format(new Date());
                    mView.addLog(dateForLog + strSMS);
                }
            };
            ContextCompat.registerReceiver(context,delivered,filter2, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        //Слушаем Websocket
        if (linkMode != context.getResources().getInteger(R.integer.linkModeSMS)) {
            //Стартуем сервис Websocket
            context.startForegroundService(new Intent(context, ServiceWebsocket.class).
                    setAction(ServiceWebsocket.ACTION_START_FOREGROUND_SERVICE));

            //Отвечаем на действия сокета
            IntentFilter filter = new IntentFilter("MyCustomAction");
            receiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent){
                    String dateForLog = DateFormat.getTimeInstance().format(new Date());
                    String command = intent.getStringExtra("data");
                    // Prefixes are tested in this order, and any text matching none of them is
                    // treated as an operator command arriving with transport 1.
                    if (command.startsWith("CONNECTED")) {
                        isConnectSocket = true;
                        mView.connectedSocket();
                    }
                    else if (command.startsWith("DISCONNECTED")) {
                        isConnectSocket = false;
                        // A disconnect cancels the pending confirmation timer, so SendTimeTask
                        // does not also log a missing confirmation.
                        if (timerSend != null) timerSend.cancel();
                        mView.disconnectedSocket();
                    }
                    else if (command.startsWith("NOT_CLIENT")) {
                        if (timerSend != null) timerSend.cancel();
                        String string = "\n" + context.getString(R.string.websocket_no_operator) + "\n";
                        mView.addLog(dateForLog + string);
                        // In auto mode, an absent operator makes the last command go out again as
                        // an SMS.
                        if (linkMode == context.getResources().getInteger(R.integer.linkModeAuto)) {
                            SendSMS(lastCommand);
                        }
                    }
                    else if (command.startsWith("SENT")) {
                        String string = "\n" + context.getString(R.string.websocket_sent) + "\n";
                        mView.addLog(dateForLog + string);
                    } else if (command.startsWith("OK")) {
                        // OK is the server's confirmation; cancelling the timer here stops the 10
                        // s no-confirmation log.
                        if (timerSend != null) timerSend.cancel();
                        String string = "\n" + context.getString(R.string.websocket_ok) + "\n";
                        mView.addLog(dateForLog + string);

                    }
                    else
                        AnalisSMSforBLUE(1, command);
                }
            };
            ContextCompat.registerReceiver(context,receiver,filter,ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Last text given to SendData; the NOT_CLIENT branch resends it by SMS in auto mode.
     */
    String lastCommand;

    public void SendData(String text) {
        this.lastCommand = text;
        // Websocket-first modes send over the socket when it is up. Otherwise only auto mode falls
        // back to SMS, so in internet-only mode with no socket the text is dropped. Modes at or
        // above linkModeSMS always use SMS.
        if (linkMode < context.getResources().getInteger(R.integer.linkModeSMS)) {
            if (isConnectSocket) {
                SendWS(text);
                //Стартуем таймер ожидания
                if (timerSend != null) timerSend.cancel();
                // If no OK, NOT_CLIENT or DISCONNECTED arrives within 10000 ms, SendTimeTask logs
                // that the message was not confirmed; each new send replaces the previous timer.
                timerSend = new Timer();
                timerSend.schedule(new SendTimeTask(), 10000);
            }
            else {
                if (linkMode == context.getResources().getInteger(R.integer.linkModeAuto))
                    SendSMS(text);
            }
        }
        else {
            SendSMS(text);
        }
    }

    /**
     * The text goes to the service as the "data" extra; the socket state is not checked here.
     */
    private void SendWS(String text) {
        context.startForegroundService(new Intent(context, ServiceWebsocket.class).putExtra("data", text).
                setAction(ServiceWebsocket.ACTION_SEND_FOREGROUND_SERVICE));
    }


    /**
     * Multipart send on the UI thread. Every part carries the same sent and delivered
     * PendingIntent, so a three-part message produces three status lines in the log.
     */
    public void SendSMS(String SMS_text) {
        Log.d("TAG","SendSMS: " + SMS_text);
        //Не бить по экрану, когда не настроили!!!
        if(secondPhone.length() < 11) return;
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                Intent sentIntent = new Intent(SENT);
                // Request code 0 with FLAG_IMMUTABLE, so repeated sends reuse a matching
                // PendingIntent for the same action.
                PendingIntent sentPIntent = PendingIntent.getBroadcast(context, 0, sentIntent, PendingIntent.FLAG_IMMUTABLE);
                Intent deliveryIntent = new Intent(DELIVERED);
                PendingIntent deliveredPIntent = PendingIntent.getBroadcast(context, 0, deliveryIntent, PendingIntent.FLAG_IMMUTABLE);
                SmsManager smsManager = SmsManager.getDefault();
                ArrayList<String> parts = smsManager.divideMessage(SMS_text);
                ArrayList<PendingIntent> sentPendingIntentList = new ArrayList();
                ArrayList<PendingIntent> deliveredPendingIntentList = new ArrayList();

                for (int i = 0 ; i < parts.size() ; i++) {
                    sentPendingIntentList.add(sentPIntent);
                    deliveredPendingIntentList.add(deliveredPIntent);
                }
                smsManager.sendMultipartTextMessage(secondPhone, null, parts, sentPendingIntentList, deliveredPendingIntentList);

            }
        });
        // The log entry is written on the calling thread right after posting the send, so it can
        // appear before the send runs; newlines become spaces to keep one log line.
        String dateForLog = DateFormat.getTimeInstance().format(new Date());
        mView.addLog(dateForLog + " -> " + SMS_text.replace('\n', ' '));
    }

    /**
     * Single-part send with no status intents, so neither status receiver logs anything; the
     * localized alarm1 text is appended to the given text.
     */
    private void SendSMSalarm(String text) {
        //Не бить по экрану, когда не настроили!!!
        if(secondPhone.length() < 11) return;
        String alarm = text + context.getResources().getString(R.string.alarm1);
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(secondPhone, null, alarm, null, null);
    }

    /**
     * Without a live link, an alarm SMS goes out instead. Otherwise the character at index 4 picks
     * the device byte: "SET01" plus "\n" has '1' there and sends "O\n". For "SET0" the appended
     * newline sits at index 4, so "o\n" is sent.
     */
    public void GenOff(String secretText) {
        if (myThreadConnected == null) {
            SendSMSalarm("ALARM1\n");
        } else if (!myThreadConnected.isConnect) { //Bluetooth not connected
            SendSMSalarm("ALARM1\n");
        } else {
            secretText = secretText + "\n";
            byte[] bytes;
            if (secretText.charAt(4) == '1')
                bytes = "O\n".getBytes();
            else
                bytes = "o\n".getBytes();
            myThreadConnected.write(bytes);
        }
    }

    /**
     * Sends the same "?\n" query that ThreadConnected sends when it starts.
     */
    public void GenINFO() {
        if (myThreadConnected == null) {
            SendSMSalarm("ALARM1\n");
        } else if (!myThreadConnected.isConnect) { //Bluetooth not connected
            SendSMSalarm("ALARM1\n");
        } else if (myThreadConnected != null) {
            byte[] mmBuffer = "?\n".getBytes();
            myThreadConnected.write(mmBuffer);
        }
    }

    /**
     * Forwards the whole command with a trailing newline, e.g. "SET1xyz" becomes "SET1xyz\n".
     */
    public void GSMtoBLUE(String secretText) {
        if (myThreadConnected == null) {
            SendSMSalarm("ALARM1\n");
        } else if (!myThreadConnected.isConnect) { //Bluetooth not connected
            SendSMSalarm("ALARM1\n");
        } else if (myThreadConnected != null) {
            secretText = secretText + "\n";
            byte[] bytes = secretText.getBytes();
            myThreadConnected.write(bytes);
        }
    }
    /**
     * Set to "ALARM3" when the device reports ALARM3, and reset on each new socket connection;
     * disconnectBluetoothThread skips its ALARM1 report while it holds that value.
     */
    String old_SMS = "";
    /**
     * The websocket service is stopped only if a Bluetooth link was made at some point; later
     * sends then leave the socket alone. The reader is interrupted before the connect thread's
     * socket is closed.
     */
    public void onDestroy() {
        if (blueReceive != null)
            context.unregisterReceiver(blueReceive);
        //Завершение отложенного ожидания SMS
        if (sent !=null)
            context.unregisterReceiver(sent);
        if (delivered !=null)
            context.unregisterReceiver(delivered);
        //Завершение ожидания SMS от операторов
        if (smsBroadcastReceiver!=null)
            context.unregisterReceiver(smsBroadcastReceiver);
        //Завершение ожидания команд от WS + Отключение от сервера
        if (receiver!=null) {
            context.unregisterReceiver(receiver);
            // Clearing the flag makes any later SendData skip the websocket path.
            isConnectSocket = false;
            if (isBluetoothConnect) {
                context.startForegroundService(new Intent(context, ServiceWebsocket.class).setAction(ServiceWebsocket.ACTION_STOP_FOREGROUND_SERVICE));
            }
        }
        //Завершение поиска
        if (bluetoothAdapter!=null) {
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
            bluetoothAdapter.cancelDiscovery();
            // receiverFound is registered only by searchBT, which is also the only place that sets
            // bluetoothAdapter, so a non-null adapter means the receiver is registered.
            context.unregisterReceiver(receiverFound);
        }
        //Завершение поиска соединения
        if (myThreadConnectBTdevice != null) {
            if (myThreadConnected != null) {
                // The reader is interrupted first; its loop then calls disconnectBluetoothThread,
                // which also cancels the connect thread.
                if (myThreadConnected.isConnect) myThreadConnected.interrupt();
            }
            if (myThreadConnectBTdevice.isStart) myThreadConnectBTdevice.cancel();
        }
    }

    /**
     * The receiver is registered before discovery starts so that no events are missed.
     */
    public void searchBT() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        ContextCompat.registerReceiver(context, receiverFound, filter, ContextCompat.RECEIVER_EXPORTED);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
        bluetoothAdapter.startDiscovery();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        }
    };

    private final BroadcastReceiver receiverFound = new BroadcastReceiver() {
        int cnt_start = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Найдено устройство
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                if (deviceName == null) return;
                String deviceHardwareAddress = device.getAddress();

                try {
                    // Only names starting with GT80 are considered, and only if a bonded device's
                    // address starts with the discovered address. The view gets "name\naddress"
                    // for each match, and any exception is ignored.
                    if (deviceName.startsWith("GT80")) {
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice foundDevice : pairedDevices) {
                            if (foundDevice.getAddress().startsWith(deviceHardwareAddress)) {
                                mView.foundBluetooth(foundDevice.getName() + "\n" + foundDevice.getAddress());
                            }
                        }
                    }
                } catch (Exception e) {
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                cnt_start++;
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Tells the view the scan is over, whether or not anything was reported.
                mView.foundEnd();
            }
        }
    };

    /**
     * Uses the adapter set by searchBT, so searchBT must run first. Discovery is cancelled before
     * connecting.
     */
    public void connectBluetooth(BluetoothDevice bluetoothDevice) {
        ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
        bluetoothAdapter.cancelDiscovery(); //Отключаем сканирование
        myThreadConnectBTdevice = new ThreadConnectBTdevice(bluetoothDevice, this);
        myThreadConnectBTdevice.start();
    }

    @Override
    public void connectBluetooth(BluetoothSocket bluetoothSocket) {
        isBluetoothConnect = true;
        old_SMS = "";
        myThreadConnected = new ThreadConnected(bluetoothSocket, this);
        myThreadConnected.start();
    }

    public boolean isBluetoothConnect = false;

    @Override
    public void errorConnect() {
        mView.errorConnect();
    }

    /**
     * Called on the reader thread and moved to the UI thread. ALARM1 to ALARM6 are forwarded to
     * the operator with their localized text, e.g. "ALARM2" becomes SendData("ALARM2\n" + alarm2
     * text); any other line goes to the view.
     */
    @Override
    public void receiveText(String text) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                switch (text) {
                    case "ALARM1": //Авария подключения GSM
                        SendData(text + "\n" + context.getString(R.string.alarm1));
                        break;
                    case "ALARM2": //Ошибка отправки
                        SendData(text + "\n" + context.getString(R.string.alarm2));
                        break;
                    case "ALARM3": //Авария соединения Bluetooth
                        SendData(text + "\n" + context.getString(R.string.alarm3));
                        old_SMS = "ALARM3";
                        break;
                    case "ALARM4": //Ошибка присвоения ID объекту
                        SendData(text + "\n" + context.getString(R.string.alarm4));
                        break;
                    case "ALARM5": //Ошибка установки APN
                        SendData(text + "\n" + context.getString(R.string.alarm5));
                        break;
                    case "ALARM6": //Авария по входу/выходу
                        SendData(text + "\n" + context.getString(R.string.alarm6));
                        break;
                    default:
                        mView.receiveData(text);
                }
            }
        });
    }

    @Override
    public void connectBluetoothThread() {
        mView.connectBluetooth();
    }

    @Override
    public void disconnectBluetoothThread() {
        myThreadConnectBTdevice.cancel();
        if (old_SMS != "ALARM3") //Авария, когда отключили устройство
            SendData("ALARM1\n" + context.getString(R.string.alarm1)); //Авария, когда рухнул сервер
        mView.disconnectBluetooth();
    }

    @Override
    public void AnalisSMSforBLUE(int transport, String text) {
        String dateForLog = DateFormat.getTimeInstance().format(new Date());
        mView.addLog(dateForLog + " <- " + text.replace('\n', ' '));

        if (myThreadConnected == null || !myThreadConnected.isConnect) { //bluetooth not connected
            String errorBT = "OK\r\n";
            if (transport == 1) SendWS(errorBT); //Подтверждение для оператора
            SendData("ALARM1\n" + context.getString(R.string.alarm1)); //Message to the server
        }
        else {
            if (text.startsWith("SET")) { //Управление задвижками
                if (text.length() >= 4) {
                    if (text.charAt(3) == '0') { //Output OFF
                        GenOff(text);
                        if (transport == 1) SendWS("OK\r\n"); //Подтверждение для оператора
                    } else if (text.charAt(3) == '1') { //Output ON
                        GSMtoBLUE(text);
                        if (transport == 1) SendWS("OK\r\n"); //Подтверждение для оператора
                    }
                }
            } else if (text.startsWith("INFO?")) { //Запрос на информацию
                GenINFO();
                if (transport == 1) SendWS("OK\r\n"); //Подтверждение для оператора
            }
        }
    }

    @Override
    public void AnalisSMSforGSM(int transport, String text) {

    }

    private Timer timerSend;
    /**
     * Runs on the Timer's background thread, so addLog is called off the UI thread.
     */
    class SendTimeTask extends TimerTask {
        @Override
        public void run() {
            Log.d("TimerSend", "Не доставлено");
            String dateForLog = DateFormat.getTimeInstance().format(new Date());
            String string = "\n" + context.getString(R.string.websocket_no_confirm_1) + "\n";
            mView.addLog(dateForLog + string);
        }
    }

    /**
     * Set by the websocket CONNECTED and DISCONNECTED broadcasts and cleared in onDestroy;
     * SendData reads it to choose between the socket and the SMS fallback.
     */
    private boolean isConnectSocket = false;
}
