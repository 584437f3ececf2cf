/*
 * Screen for driving a remote device: the user picks load type, signal generation, frequency, a
 * power or current limit and a voltage limit, and the buttons turn those picks into short text
 * commands handed to PresenterLink. The presenter reports back through the ContractLink.ViewLink
 * callbacks, which toggle a busy state, ask for confirmation before an SMS goes out, show
 * websocket status and append received messages to a shared static list with a notification. Radio
 * group listeners keep each spinner's visibility and enabled state in step with the chosen load
 * type and limit kind. Selections are written to a private preferences file in onStop and restored
 * in onStart, so both sides must use the same int encoding.
 */
package com.example.appgt85.Link;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.example.appgt85.InfoActivity;
import com.example.appgt85.MainActivity;
import com.example.appgt85.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Also the ViewLink the presenter calls back into; onCreate passes this activity to PresenterLink
 * as both context and view.
 */
public class GSMActivity extends AppCompatActivity implements ContractLink.ViewLink {

    private TextView tvConnect;
    Button buttonOn;
    Button buttonOff;
    Button buttonGet;
    Button buttonList;
    ProgressBar progressBar;

    /**
     * adapterF backs the frequency spinner; the inductor branch uses its count to select the last
     * frequency entry.
     */
    ArrayAdapter<CharSequence> adapterF;
    /**
     * adapterP and adapterPinductor are alternative power-limit lists; the load-type listener
     * swaps which one the power spinner shows, so a saved Pmax position refers to whichever list
     * was active.
     */
    ArrayAdapter<CharSequence> adapterP;
    ArrayAdapter<CharSequence> adapterPinductor;
    Spinner spinnerPower;

    PresenterLink presenter;
    /**
     * Static, so the message history outlives this activity instance and is shared by every
     * instance; adapterInfo wraps this same list, so adding through the adapter appends here, and
     * the list is what InfoActivity is given.
     */
    public static ArrayList<String> listMSG = new ArrayList();
    public CustomAdapter adapterInfo;

    /**
     * Private preferences file for this screen's selections, separate from the default preferences
     * that hold the phone numbers, the link mode and the report flag.
     */
    public static final String APP_PREFERENCES = "settingsGSMform";
    /**
     * All keys below hold ints: load type as 1 for cable else 0, limit kind as 1 for Pmax else 0,
     * and the rest as spinner positions.
     */
    public static final String APP_PREFERENCES_EXIT = "type_exit";
    public static final String APP_PREFERENCES_PORI = "pori";
    public static final String APP_PREFERENCES_SIGNAL = "signal";
    public static final String APP_PREFERENCES_FREQ = "freq";
    public static final String APP_PREFERENCES_UMAX = "umax";
    public static final String APP_PREFERENCES_PMAX = "pmax";
    public static final String APP_PREFERENCES_IMAX = "imax";

    private SharedPreferences mSettings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gsm_form);
        setTitle(R.string.title_activity_gsm);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // An unset number reaches the presenter as an empty string.
        String mSmsFirstNumber = sharedPref.getString("first_number", "");
        String mSmsSecondNumber = sharedPref.getString("second_number", "");
        // The link mode is stored as a string preference and parsed here; a non-numeric value
        // throws NumberFormatException and aborts onCreate.
        int linkMode = Integer.parseInt(sharedPref.getString("link", "0"));

        tvConnect = findViewById(R.id.textViewConnect);
        progressBar = findViewById(R.id.progressBar);
        buttonOn = findViewById(R.id.buttonSendSMSon);
        buttonOff = findViewById(R.id.buttonSendSMSoff);
        buttonGet = findViewById(R.id.buttonGetInfo);

        buttonList = findViewById(R.id.buttonLIST);

        // In SMS-only mode the status label is set up front; in other modes it is set later by the
        // socket callbacks or by onStart.
        if (linkMode == getResources().getInteger(R.integer.linkModeSMS))
        {
            tvConnect.setText("Управление только СМС");
            tvConnect.setBackgroundResource(R.drawable.custom_button_red);
        }

        // Created after the views are looked up, because the callbacks it invokes use tvConnect,
        // the buttons and the progress bar assigned just above.
        presenter = new PresenterLink(this, this, mSmsFirstNumber, mSmsSecondNumber, linkMode);
        // Wraps the static listMSG, so messages added by earlier instances show up again.
        adapterInfo = new CustomAdapter(this, android.R.layout.simple_list_item_1, listMSG);

        //-------------- частота -----------------------------------------------------
        Spinner spinner_freq = findViewById(R.id.freq_spinner);

        // All spinners share one row layout; the command string and saved settings record
        // positions, not labels.
        adapterF = ArrayAdapter.createFromResource(this,
                R.array.freq_array, R.layout.freq_spinner);
        adapterF.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_freq.setAdapter(adapterF);


        //-------------- мощность -----------------------------------------------------
        spinnerPower = findViewById(R.id.Pmax_spinner);


        adapterP = ArrayAdapter.createFromResource(this,
                R.array.power_max, R.layout.freq_spinner);

        // Power list for inductor load; it is not attached here, the load-type listener installs
        // it.
        adapterPinductor = ArrayAdapter.createFromResource(this,
                R.array.power_inductor, R.layout.freq_spinner);


        adapterP.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPower.setAdapter(adapterP);
        //-------------- ток -----------------------------------------------------
        Spinner spinner_Imax = findViewById(R.id.Imax_spinner);

        ArrayAdapter<CharSequence> adapterI = ArrayAdapter.createFromResource(this,
                R.array.current_max, R.layout.freq_spinner);
        adapterI.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_Imax.setAdapter(adapterI);
        //-------------- напряжение -----------------------------------------------------
        Spinner spinner_u = findViewById(R.id.u_spinner);

        ArrayAdapter<CharSequence> adapterU = ArrayAdapter.createFromResource(this,
                R.array.U_max, R.layout.freq_spinner);
        adapterU.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_u.setAdapter(adapterU);
        //-------------- поколение -----------------------------------------------------
        Spinner spinner_gen = findViewById(R.id.generacia_spinner);

        ArrayAdapter<CharSequence> adapterGeneration = ArrayAdapter.createFromResource(this,
                R.array.generacia, R.layout.freq_spinner);
        adapterGeneration.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_gen.setAdapter(adapterGeneration);
        //---------------Тип нагрузки --------------------------------------------------------
        final RadioGroup rGroup = findViewById(R.id.rGrup);

        // Inductor hides Imax and the voltage controls, forces the Pmax limit, locks the frequency
        // to its last entry and switches the power list. Cable shows and enables them again (the
        // Imax spinner only while Imax is chosen) but leaves the limit choice and the frequency as
        // they were.
        rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Each branch compares against the button's id looked up on the spot; an id matching
            // neither button changes nothing.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int selectedId = group.getCheckedRadioButtonId();
                // find the radiobutton by returned id
                if (selectedId == findViewById(R.id.radioButtonInductor).getId()) {
                    findViewById(R.id.Imax_spinner).setVisibility(View.INVISIBLE);
                    findViewById(R.id.radioImax).setVisibility(View.INVISIBLE);

                    RadioButton radioPmax = findViewById(R.id.radioPmax);
                    // Checking Pmax fires the limit-kind listener below, which shows and enables
                    // the power spinner and hides and disables the current spinner.
                    radioPmax.setChecked(true);

                    findViewById(R.id.u_spinner).setVisibility(View.INVISIBLE);
                    findViewById(R.id.freq_spinner).setEnabled(false);
                    Spinner mSpinner = findViewById(R.id.freq_spinner);
                    // Selects the last frequency entry; onStart may then overwrite this with a
                    // saved frequency position.
                    mSpinner.setSelection(adapterF.getCount()-1);
                    findViewById(R.id.labelUmax).setVisibility(View.INVISIBLE);
                    // After the swap the power spinner's selected position indexes into the
                    // inductor list.
                    spinnerPower.setAdapter(adapterPinductor);
                }
                else if (selectedId == findViewById(R.id.radioButtonCable).getId()) {
                    // The current spinner comes back only if Imax is the chosen limit kind.
                    findViewById(R.id.Imax_spinner).setVisibility(((RadioButton) findViewById(R.id.radioImax)).isChecked() ? View.VISIBLE : View.INVISIBLE);
                    findViewById(R.id.radioImax).setVisibility(View.VISIBLE);
                    findViewById(R.id.u_spinner).setVisibility(View.VISIBLE);
                    findViewById(R.id.freq_spinner).setEnabled(true);
                    findViewById(R.id.labelUmax).setVisibility(View.VISIBLE);
                    spinnerPower.setAdapter(adapterP);
                }
            }
        });

        //---------------РмаксІмакс --------------------------------------------------------
        RadioGroup PIGroup = findViewById(R.id.radioGroupPorI);

        // Starts in the Pmax layout: the current spinner stays hidden and disabled until Imax is
        // chosen.
        findViewById(R.id.Imax_spinner).setEnabled(false);
        findViewById(R.id.Imax_spinner).setVisibility(View.INVISIBLE);

        // The chosen limit's spinner is shown and enabled and the other one hidden and disabled,
        // so only one limit is editable at a time.
        PIGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int selectedId = group.getCheckedRadioButtonId();
                // find the radiobutton by returned id
                if (selectedId == findViewById(R.id.radioImax).getId()) {
                    findViewById(R.id.Pmax_spinner).setEnabled(false);
                    findViewById(R.id.Pmax_spinner).setVisibility(View.INVISIBLE);
                    findViewById(R.id.Imax_spinner).setEnabled(true);
                    findViewById(R.id.Imax_spinner).setVisibility(View.VISIBLE);
                }
                else if (selectedId == findViewById(R.id.radioPmax).getId()) {
                    findViewById(R.id.Pmax_spinner).setEnabled(true);
                    findViewById(R.id.Pmax_spinner).setVisibility(View.VISIBLE);
                    findViewById(R.id.Imax_spinner).setEnabled(false);
                    findViewById(R.id.Imax_spinner).setVisibility(View.INVISIBLE);
                }
            }
        });
        // onStart and onStop both read and write through this handle, so it has to be set before
        // either runs.
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Records in MainActivity's static field that the app is now in GSM mode.
        MainActivity.MODE_WORK = MainActivity.MODE.MODE_GSM;
        // Shows the connected status at once when the presenter already reports an open socket,
        // rather than waiting for a callback.
        if (presenter.isConnectSocket) connectedSocket();

        // Saved selections exist only after an earlier onStop; on a first run the voltage spinner
        // is put on its second entry instead.
        if(mSettings.contains(APP_PREFERENCES_EXIT)) {
            int cableMode = mSettings.getInt(APP_PREFERENCES_EXIT, 0);
            int cPori = mSettings.getInt(APP_PREFERENCES_PORI, 0);

            // Decodes what onStop wrote: 1 means cable, anything else inductor. Checking the
            // button runs the load-type listener, which for inductor swaps the power list, forces
            // Pmax and selects the last frequency.
            if (cableMode == 1) {
                final RadioGroup rGroup = findViewById(R.id.rGrup);
                rGroup.check(R.id.radioButtonCable);
            }
            else {
                final RadioGroup rGroup = findViewById(R.id.rGrup);
                rGroup.check(R.id.radioButtonInductor);
            }
            // 1 means Pmax, anything else Imax; checking fires the limit-kind listener that shows
            // the matching spinner.
            if (cPori == 1) {
                final RadioGroup rGroup = findViewById(R.id.radioGroupPorI);
                rGroup.check(R.id.radioPmax);
            }
            else {
                final RadioGroup rGroup = findViewById(R.id.radioGroupPorI);
                rGroup.check(R.id.radioImax);
            }
            int cSignal = mSettings.getInt(APP_PREFERENCES_SIGNAL, 0);
            Spinner mSpinner = findViewById(R.id.generacia_spinner);
            mSpinner.setSelection(cSignal);

            // Restored after the radio checks, so the saved frequency replaces the last-entry
            // selection that the inductor branch forces.
            int cFreq = mSettings.getInt(APP_PREFERENCES_FREQ, 0);
            Spinner pSpinner = findViewById(R.id.freq_spinner);
            pSpinner.setSelection(cFreq);
            int cUmax = mSettings.getInt(APP_PREFERENCES_UMAX, 0);
            mSpinner = findViewById(R.id.u_spinner);
            mSpinner.setSelection(cUmax);
            // By now the power spinner holds the list picked by the restored load type, which is
            // the list the position was saved from.
            int cPmax = mSettings.getInt(APP_PREFERENCES_PMAX, 0);
            mSpinner = findViewById(R.id.Pmax_spinner);
            mSpinner.setSelection(cPmax);
            int cImax = mSettings.getInt(APP_PREFERENCES_IMAX, 0);
            mSpinner = findViewById(R.id.Imax_spinner);
            mSpinner.setSelection(cImax);

        }
        else {
            Spinner mSpinner = findViewById(R.id.u_spinner);
            mSpinner.setSelection(1);
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
        //Запоминаем данные
        int cableMode = ((RadioButton) findViewById(R.id.radioButtonCable)).isChecked() ? 1 : 0;
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(APP_PREFERENCES_EXIT, cableMode);
        int cPori = ((RadioButton) findViewById(R.id.radioPmax)).isChecked() ? 1 : 0;
        editor.putInt(APP_PREFERENCES_PORI, cPori);
        editor.putInt(APP_PREFERENCES_SIGNAL, ((Spinner)findViewById(R.id.generacia_spinner)).getSelectedItemPosition());
        editor.putInt(APP_PREFERENCES_FREQ, ((Spinner)findViewById(R.id.freq_spinner)).getSelectedItemPosition());
        editor.putInt(APP_PREFERENCES_UMAX, ((Spinner)findViewById(R.id.u_spinner)).getSelectedItemPosition());
        editor.putInt(APP_PREFERENCES_PMAX, ((Spinner)findViewById(R.id.Pmax_spinner)).getSelectedItemPosition());
        // The Imax position is saved even while that spinner is hidden, so switching back to Imax
        // later brings it back.
        editor.putInt(APP_PREFERENCES_IMAX, ((Spinner)findViewById(R.id.Imax_spinner)).getSelectedItemPosition());
        // apply writes to disk asynchronously, but reads through mSettings see the new values at
        // once.
        editor.apply();

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar up arrow enabled in onCreate goes to this activity's declared parent;
            // other items fall through to the default handling.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }



    public void onClickButSMSon(View v)
    {
        // Rebuilds the command from the current selections into the edit box first, so any manual
        // edit in the box is overwritten before it is read below.
        UpdateSMSstring();
        EditText editText = findViewById(R.id.smsedit);
        if (sendCommand(getString(R.string.Ask_SMS_gen_On), editText.getText().toString()) == 1) AddListSMS(getString(R.string.Msg_gen_On) + editText.getText().toString());
    }
    public void onClickButSMSoff(View v)
    {

        // The off command is SET0 plus one report-flag character from the default preference
        // otchet: SET01 when it is set, SET00 otherwise. Appending a char to a String adds the
        // character itself, not its code.
        String text_sms = "SET0";

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        Boolean checkOtchet = sharedPref.getBoolean("otchet", false);

        text_sms = text_sms + (checkOtchet ? '1': '0');

        if (sendCommand(getString(R.string.Ask_SMS_gen_Off), text_sms) == 1) AddListSMS(getString(R.string.Msg_gen_Off));
    }
    public void onClickGetInfoSMS(View v)
    {

        String text_sms = "INFO?";
        // The status request is fixed text and needs no selections.
        if (sendCommand(getString(R.string.Ask_gen_Info), text_sms) == 1) AddListSMS(getString(R.string.Msg_gen_Info));
    }


    /**
     * Prefixes the entry with the current date and time in the device's default format, then a
     * newline, then the message. The entry goes into the history through the adapter and the raw
     * message is posted as a notification.
     */
    public void AddListSMS(String msgRX) {
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        Date date = new Date();
        String stringDatereaded = dateFormat.format(date);

        adapterInfo.add(stringDatereaded + "\n" + msgRX);
        createNotificationChannel("my_service", "My Background Service",msgRX);
    }

    /**
     * Besides registering the channel, also builds and posts the notification. Registering an
     * existing channel id again changes nothing apart from its name and description.
     */
    private void createNotificationChannel(String id, String name, String notificationText) {
        Intent intent = new Intent(this, InfoActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Tapping the notification opens InfoActivity with its parent stack rebuilt beneath it.
        stackBuilder.addNextIntentWithParentStack(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls;
        // FLAG_IMMUTABLE keeps its intent fixed for the receiving side.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationChannel chan = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, id);
        // Ongoing notifications cannot be swiped away by the user; on devices with channels, the
        // channel's default importance outranks the high priority set here.
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_gt80)
                .setContentTitle("Получено сообщение")
                .setContentText(notificationText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .build();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // notificationId is a unique int for each notification that you must define
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
                return;
        }
        // With the fixed id 1, each new message replaces the previous notification instead of
        // stacking another.
        notificationManagerCompat.notify(1, notificationBuilder.build());
    }


    public void onClickViewListSMS(View v)
    {
        final Intent i = new Intent(getBaseContext(), InfoActivity.class);
        // The whole history list goes as a Serializable extra under the key listMSG.
        i.putExtra("listMSG", listMSG);
        startActivity(i);
    }

    /**
     * Delegates to the presenter with the confirmation prompt text and the command text.
     */
    private int sendCommand(String TextAlert, String text_sms){
        presenter.sendCommand(TextAlert, text_sms);
        return 0;
    }


    public void UpdateSMSstring() {
        EditText editText = findViewById(R.id.smsedit);

        String text_sms = "SET1";
        int selectedPorI = ((RadioGroup)findViewById(R.id.radioGroupPorI)).getCheckedRadioButtonId();

        // Also enables the active limit spinner and recolours the shown item of both;
        // getChildAt(0) is the view showing the current selection, so the spinners must already be
        // laid out or the cast result is null.
        if (selectedPorI  == findViewById(R.id.radioPmax).getId() ){  //Pmax
            findViewById(R.id.Pmax_spinner).setEnabled(true);
            TextView PmaxMessage = (TextView)((Spinner)findViewById(R.id.Pmax_spinner)).getChildAt(0);
            PmaxMessage.setTextColor(getResources().getColor(R.color.enableColor));
            findViewById(R.id.Imax_spinner).setEnabled(false);
            TextView ImaxMessage = (TextView)((Spinner)findViewById(R.id.Imax_spinner)).getChildAt(0);
            ImaxMessage.setTextColor(getResources().getColor(R.color.disableColor));
        }
        else if (selectedPorI  == findViewById(R.id.radioImax).getId() ){  //Imax
            findViewById(R.id.Pmax_spinner).setEnabled(false);
            TextView PmaxMessage = (TextView)((Spinner)findViewById(R.id.Pmax_spinner)).getChildAt(0);
            PmaxMessage.setTextColor(getResources().getColor(R.color.disableColor));
            findViewById(R.id.Imax_spinner).setEnabled(true);
            TextView ImaxMessage = (TextView)((Spinner)findViewById(R.id.Imax_spinner)).getChildAt(0);
            ImaxMessage.setTextColor(getResources().getColor(R.color.enableColor));
        }

        int selectedId = ((RadioGroup)findViewById(R.id.rGrup)).getCheckedRadioButtonId();

        // If neither load button is checked, no load letter is added and the generation digit
        // follows SET1 directly.
        if (selectedId == findViewById(R.id.radioButtonCable).getId()) text_sms = text_sms + "C";
        else if (selectedId == findViewById(R.id.radioButtonInductor).getId()) text_sms = text_sms + "I";

        // Positions are appended as decimal ints, so a position of 10 or more adds two digits with
        // no separator.
        text_sms = text_sms + ((Spinner)findViewById(R.id.generacia_spinner)).getSelectedItemPosition();
        text_sms = text_sms + "F" + ((Spinner)findViewById(R.id.freq_spinner)).getSelectedItemPosition();

        if (selectedPorI  == findViewById(R.id.radioPmax).getId() ){
            text_sms = text_sms + "P" + ((Spinner)findViewById(R.id.Pmax_spinner)).getSelectedItemPosition();
        }
        else if (selectedPorI  == findViewById(R.id.radioImax).getId() ){
            text_sms = text_sms + "I" + ((Spinner)findViewById(R.id.Imax_spinner)).getSelectedItemPosition();
        }

        // The voltage position is sent for inductor load too, even though its spinner is hidden
        // then.
        text_sms = text_sms + "U";
        text_sms = text_sms + ((Spinner)findViewById(R.id.u_spinner)).getSelectedItemPosition();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        Boolean checkOtchet = sharedPref.getBoolean("otchet", false);

        // Same report-flag character as the off command: '1' when otchet is set, '0' otherwise.
        text_sms = text_sms + (checkOtchet ? '1': '0');
        editText.setText(text_sms);
    }

    @Override
    protected void onDestroy() {
        // The presenter is told first, while the activity and its views are still intact.
        presenter.onDestroy();
        super.onDestroy();
    }

    /**
     * Touches the label directly, so it must run on the UI thread; onStart also calls it when the
     * socket is already open.
     */
    @Override
    public void connectedSocket() {
        tvConnect.setText(R.string.websocket_connected);
        tvConnect.setBackgroundResource(R.drawable.custom_button_green);
    }

    @Override
    public void disconnectedSocket() {
        String strConnect = getString(R.string.websocket_connecting);

        // In automatic link mode a lost socket leaves control by SMS only, so the same notice text
        // that onCreate shows for SMS mode is appended.
        if (presenter.linkMode == getResources().getInteger(R.integer.linkModeAuto))
            strConnect = strConnect + ". Управление только СМС";
        tvConnect.setText(strConnect);
        tvConnect.setBackgroundResource(R.drawable.custom_button_red);
    }

    @Override
    public boolean viewAlertDialog(String TextAlert, String text_sms) {
        // Posts the dialog to the UI thread so the presenter may call this from any thread; the
        // method returns true at once, before the user answers.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(GSMActivity.this, R.style.YDialog);

                LayoutInflater inflater = getLayoutInflater();
                View rootView = inflater.inflate(R.layout.alert_form, null);
                TextView textViewAlert = rootView.findViewById(R.id.textViewAlert);

                textViewAlert.setText(TextAlert);
                builder.setView(rootView);

                // Internet link mode shows only a Cancel button; other modes ask Yes or No, and
                // only Yes sends text_sms by SMS through the presenter.
                if (presenter.linkMode == getResources().getInteger(R.integer.linkModeInternet))
                    builder.setPositiveButton(R.string.Cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                else
                    builder.setNegativeButton(R.string.Yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    presenter.SendSMS(text_sms);
                                }
                            })
                            .setPositiveButton(R.string.No,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                AlertDialog dialog = builder.create();
                dialog.show();

                // AlertDialog creates its buttons only during show(), so this styling must come
                // after it.
                Button bPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button bNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                // One LayoutParams object is shared by both buttons, giving each weight 10 and
                // 15-pixel side margins.
                LinearLayout.LayoutParams layoutParams =
                        (LinearLayout.LayoutParams) bPositive.getLayoutParams();
                layoutParams.weight = 10;
                layoutParams.setMargins(15, 0, 15, 0);
                bPositive.setLayoutParams(layoutParams);
                bNegative.setLayoutParams(layoutParams);

                bPositive.setBackgroundColor(Color.WHITE);
                bNegative.setBackgroundColor(Color.WHITE);
                bNegative.setBackgroundResource(R.drawable.draw_but_alert);
                bPositive.setBackgroundResource(R.drawable.draw_but_alert);
            }
        });

        return true;

    }

    @Override
    public void wait_send_begin() {
        // Touches views directly, so it must be called on the UI thread. It shows progress and
        // locks all four action buttons so no other command can start while one is pending.
        progressBar.setVisibility(View.VISIBLE);
        buttonOn.setEnabled(false);
        buttonOff.setEnabled(false);
        buttonGet.setEnabled(false);
        buttonList.setEnabled(false);

    }

    @Override
    public void wait_send_end() {
        // Posted to the UI thread, so the presenter can end the wait from a background thread;
        // re-enables the same four buttons that wait_send_begin disabled.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                buttonOn.setEnabled(true);
                buttonOff.setEnabled(true);
                buttonGet.setEnabled(true);
                buttonList.setEnabled(true);}

        });

    }

}
