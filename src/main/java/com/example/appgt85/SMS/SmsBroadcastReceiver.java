/*
 * Receives incoming SMS broadcasts, rebuilds the message text from its PDUs, and hands it to the
 * ContractSMS callback when the sender matches MainActivity.secondPhone. The static
 * MainActivity.MODE_WORK picks the route: MODE_BLUE calls AnalisSMSforBLUE, MODE_GSM calls
 * AnalisSMSforGSM, and MODE_SETTING ignores every SMS. A matched message is shown as a toast and
 * its broadcast is aborted.
 */
package com.example.appgt85.SMS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.example.appgt85.MainActivity;

public class SmsBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "SmsBroadcastReceiver";
    private SmsMessage smsMessage;
    ContractSMS contractSMS;

    /**
     * The callback must be set before a matching SMS arrives, because onReceive calls it without
     * checking it.
     */
    public SmsBroadcastReceiver(ContractSMS v) {
        this.contractSMS = v;
    }

    public interface ContractSMS {

        public void AnalisSMSforBLUE(int c, String s);
        public void AnalisSMSforGSM(int c, String s);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (MainActivity.MODE_WORK==MainActivity.MODE.MODE_SETTING) return;

        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            // Получает sms.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Object[] smsBundle = (Object[]) bundle.get("pdus");
                if (smsBundle == null) {
                    // Никакие данные не были получены
                    Log.e(TAG, "SmsBundle had no pdus key");
                    return;
                }
                SmsMessage[] messages = new SmsMessage[smsBundle.length];

                StringBuilder sb = new StringBuilder();

                // Собирает все части сообщения из PDU
                for (int i = 0; i < messages.length; i++) {
                    // Each PDU is one part of a possibly multipart message, so the parts are
                    // decoded in order.
                    messages[i] = SmsMessage.createFromPdu((byte[]) smsBundle[i]);
                    sb.append(messages[i].getMessageBody());
                }
                // Получить номер входящего и сравнить с необходимым для программы
                String phoneNumber = messages[0].getOriginatingAddress();
                // Senders shorter than ten characters are dropped, and the rest are cut to their
                // last ten, so "+71234567890" becomes "1234567890" and is matched as a suffix of
                // secondPhone.
                if(phoneNumber.length()<10) return;
                phoneNumber = phoneNumber.substring(phoneNumber.length() - 10);


                boolean fBlue = (MainActivity.secondPhone.endsWith(phoneNumber)) & (MainActivity.MODE_WORK==MainActivity.MODE.MODE_BLUE);
                boolean fGSM = (MainActivity.secondPhone.endsWith(phoneNumber)) & (MainActivity.MODE_WORK==MainActivity.MODE.MODE_GSM);
                if (fGSM|fBlue) {

                    String strMessage = "";
                    // Concatenating every part gives the full text of a multipart SMS.
                    for (int i = 0; i < smsBundle.length; i++) {
                        strMessage += messages[i].getMessageBody();

                    }
                    // On an ordered broadcast this keeps lower-priority receivers from getting the
                    // message.
                    abortBroadcast();
                    Toast.makeText(context.getApplicationContext(), strMessage, Toast.LENGTH_SHORT).show();
                    if(MainActivity.MODE_WORK==MainActivity.MODE.MODE_BLUE){
                        // The first argument is always 0 in both calls.
                        contractSMS.AnalisSMSforBLUE(0, strMessage);
                    }else if (MainActivity.MODE_WORK==MainActivity.MODE.MODE_GSM){
                        contractSMS.AnalisSMSforGSM(0, strMessage);
                    }

                }
            }

        }
    }
}
