/*
 * Runs the screen that finds a generator over Bluetooth, connects to it and shows its readings.
 * onCreate reads first_number, second_number and link from the default preferences and builds the
 * PresenterBluetooth. It then checks permissions and whether Bluetooth is on, and asks the
 * presenter to search. onStart sets MODE_BLUE and calls setup, which prepares the device list
 * whose tapped row gives the MAC address passed to presenter.connectBluetooth. The
 * ContractBluetooth.ViewBluetooth callbacks then drive the screen: found rows fill the list, and
 * receiveData decodes each packet, shows it and sends an INFO summary back through the presenter.
 * The search, connection and log callbacks post their view changes with runOnUiThread, while
 * receiveData and the socket callbacks touch views directly.
 */
package com.example.appgt85.BT;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.example.appgt85.MainActivity;
import com.example.appgt85.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Set;

public class BluetoothActivity extends AppCompatActivity implements ContractBluetooth.ViewBluetooth {

    /**
     * Request code for the enable-Bluetooth dialog. It has the same value 1 as
     * REQUEST_CODE_PERMISSION_BLUETOOTH_CONNECT, but activity results and permission results
     * arrive in separate callbacks, so the two never meet.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    BluetoothAdapter bluetoothAdapter;

    // Переменная для разметки
    public ListView listViewLOG;
    /**
     * Status line that connectBluetooth and disconnectBluetooth recolor and relabel.
     */
    public TextView pc;

    // Массив для списка сопряженных устройств
    ListView listViewPairedDevice; // List сопряженных устройств
    /**
     * Control panel with the readings, hidden until connectBluetooth shows it.
     */
    FrameLayout BluePanel;
    /**
     * Rows of the device list. It stays null until setup finds at least one bonded device, and its
     * first row is the waiting placeholder until foundBluetooth replaces it; the click handler,
     * foundBluetooth and foundEnd all read it.
     */
    ArrayList<String> pairedDeviceArrayList;

    ArrayAdapter<String> pairedDeviceAdapter;

    PresenterBluetooth presenter;

    /**
     * Backing list of adapterLOG: ArrayAdapter keeps the list it is given, so adding to or
     * clearing the adapter changes this list too.
     */
    public ArrayList<String> listLOG = new ArrayList<>();
    private CustomAdapterLOG adapterLOG;

    private TextView tvOUT,tvPULSE,tvFREQ,tvCURRENT,tvVOLTAGE,tvUBAT,tvUext1A,tvUext10A,tvTempHeatSink;
    /**
     * Parsed from the "link" preference and handed to the presenter; the callbacks compare
     * presenter.linkMode, not this copy, with the linkModeSMS and linkModeAuto resources.
     */
    private int linkMode;
    private TextView tvWebsocket;

    private static final int REQUEST_CODE_PERMISSION_BLUETOOTH_CONNECT = 1;
    private static final int REQUEST_CODE_PERMISSION_BLUETOOTH_SCAN = 2;
    private static final int REQUEST_CODE_PERMISSION_ACCESS_LOCATION_BTN = 3;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.blue_form);
        setTitle(R.string.title_activity_blue);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String first_number = sharedPref.getString("first_number", "");
        String second_number = sharedPref.getString("second_number", "");
        // The preference is kept as a string, so a stored "1" becomes 1; with nothing stored the
        // default "0" gives 0.
        linkMode = Integer.parseInt(sharedPref.getString("link", "0"));

        // Created before any early return, so onDestroy, which calls presenter.onDestroy, finds it
        // set even when onCreate stops early.
        presenter = new PresenterBluetooth(this,this,first_number,second_number,linkMode);

        tvWebsocket = findViewById(R.id.textViewWebsocket);

        int defaultLinkMode = getResources().getInteger(R.integer.linkModeSMS);

        // Включаем кнопку домой.
        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null)
            actionbar.setDisplayHomeAsUpEnabled(true); //Включаем кнопку домой

        // The Bluetooth prompt stays visible and the control panel hidden until connectBluetooth
        // swaps them.
        findViewById( R.id.tvONBT ).setVisibility(View.VISIBLE);
        (( TextView ) findViewById( R.id.tvONBT )).setText(R.string.tvONBT);
        pc = findViewById(R.id.textViewMsg);
        BluePanel = findViewById(R.id.BluePanel);
        BluePanel.setVisibility( View.GONE );

        // Получить доступ к элементу списка
        listViewPairedDevice = findViewById( R.id.pairedlist );

        //проверка на поддержку BLUETOOTH
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            Toast.makeText(this, "BLUETOOTH NOT support", Toast.LENGTH_LONG).show();
            finish();
            // finish does not end onCreate by itself, so the return keeps the views below from
            // being bound; after finish in onCreate the platform skips onStart, so setup does not
            // run.
            return;
        }

        tvOUT = findViewById(R.id.tvOUT);
        tvPULSE = findViewById(R.id.tvPULSE);
        tvFREQ = findViewById(R.id.tvFREQ);
        tvCURRENT = findViewById(R.id.tvCURRENT);
        tvVOLTAGE = findViewById(R.id.tvVOLTAGE);
        tvUBAT = findViewById(R.id.tvUBAT);
        tvUext1A = findViewById(R.id.tvUext1A);
        tvUext10A = findViewById(R.id.tvUext10A);
        tvTempHeatSink = findViewById(R.id.tvTempHeatSink);

        // simple_list_item_1 has a TextView as its root, which CustomAdapterLOG casts each row to.
        adapterLOG = new CustomAdapterLOG(this, android.R.layout.simple_list_item_1, listLOG);
        listViewLOG = findViewById(R.id.listLOG);
        listViewLOG.setAdapter(adapterLOG);

        // Bluetooth device
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Проверка, включен ли Bluetooth устройства
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // BLUETOOTH_CONNECT exists only from API S. There, onCreate stops here until the user
            // answers, and setup uses the adapter once the screen is shown again. Older versions
            // go straight on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(BluetoothActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CODE_PERMISSION_BLUETOOTH_CONNECT);
                return;
            }
        }

        if (bluetoothAdapter == null) { //проверка на поддержу Bluetooth
            Toast.makeText(this, "Bluetooth is not supported on this hardware platform", Toast.LENGTH_LONG).show();
            // Nothing below runs in this branch, and as finish is called during onCreate, onStart
            // and setup are skipped for this instance.
            finish();
        } else {
            // With Bluetooth off, only the system enable dialog is shown. onActivityResult starts
            // the screen again once the user has turned it on.
            if (bluetoothAdapter.isEnabled() == false) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);

            } else {
                // Location is checked on its own, but its request also lists BLUETOOTH_CONNECT and
                // BLUETOOTH_SCAN; before API S the version check below lets searchBT run without
                // waiting for the answer.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(BluetoothActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, REQUEST_CODE_PERMISSION_ACCESS_LOCATION_BTN);
                }
                // On API S and later the search waits for BLUETOOTH_SCAN. Only one request is shown
                // at a time, so it is also part of the location request above.
                // onRequestPermissionsResult starts it once that permission is granted.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        ActivityCompat.requestPermissions(BluetoothActivity.this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, REQUEST_CODE_PERMISSION_BLUETOOTH_SCAN);
                        return;
                    }
                }
                // Reached only when Bluetooth is on and either BLUETOOTH_SCAN is held or the
                // version is older than S.
                presenter.searchBT();
            }
        }
    }

    // Реагирование на нажатие кнопки "Домой".
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set on every start, including a return to this screen, before setup runs.
        MainActivity.MODE_WORK = MainActivity.MODE.MODE_BLUE;
        // setup runs on each onStart, so the device list, its adapter and click listener are built
        // again each time the screen becomes visible.
        setup();
    }
    //------ПРОЦЕДУРЫ-------
    private void setup() {
        // Same BLUETOOTH_CONNECT guard as in onCreate: on S and later setup stops here and tries
        // again on the next onStart.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(BluetoothActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CODE_PERMISSION_BLUETOOTH_CONNECT);
                return;
            }
        }
        // The bonded set only decides whether a list is built; its devices are not shown, the rows
        // come from foundBluetooth. With Bluetooth off this set is empty, so no list is made.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.isEmpty() == false) {
            pairedDeviceArrayList = new ArrayList<String>();
            // Placeholder row: foundBluetooth removes it on the first result, and the click
            // handler ignores it by its "Идет" prefix.
            pairedDeviceArrayList.add("Идет поиск! Ждите!");
            findViewById( R.id.tvONBT ).setVisibility(View.GONE);
            pairedDeviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, pairedDeviceArrayList);
            listViewPairedDevice.setAdapter(pairedDeviceAdapter);

            listViewPairedDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The waiting placeholder row holds no address.
                    if (((String) listViewPairedDevice.getItemAtPosition(position)).startsWith("Идет")) return;
                    listViewPairedDevice.setVisibility(View.GONE);
                    findViewById( R.id.tvONBT ).setVisibility(View.VISIBLE);
                    (( TextView ) findViewById( R.id.tvONBT )).setText(R.string.connecting_blue);
                    // The row text must end with a 17-character address such as 00:11:22:33:44:55,
                    // since the last 17 characters are cut off as the address; a shorter row
                    // throws StringIndexOutOfBoundsException.
                    String info = (String) listViewPairedDevice.getItemAtPosition(position);
                    //получить MAC адрес
                    String address = info.substring(info.length() - 17);

                    // getRemoteDevice builds the device from the address without a search, and
                    // throws IllegalArgumentException if the text is not a valid address.
                    BluetoothDevice device=bluetoothAdapter.getRemoteDevice(address);

                    // The list stays hidden after this; errorConnect shows it again, while
                    // connectBluetooth replaces the prompt with the control panel.
                    presenter.connectBluetooth(device);
                }
            });
        }
    }


    // нажать кнопку CLEAR
    public void onClickClear( View v )
    {
        // Clearing the adapter also empties listLOG.
        adapterLOG.clear();
    }

    @Override
    public void onBackPressed() {
        // With a live link the presenter sends the ALARM1 line and the alarm1 text before
        // super.onBackPressed closes the screen.
        if( presenter.isBluetoothConnect )
            presenter.SendData("ALARM1\n"+getString(R.string.alarm1));
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The presenter is released first, before the platform teardown in super.onDestroy.
        presenter.onDestroy();
        super.onDestroy();
    }

    // --- ContractBluetooth.ViewBluetooth---
    /**
     * вызывать
     */
    @Override
    public void connectBluetooth() {
        // BroadcastReceiver runs on the calling thread; only the view changes below are posted to
        // the UI thread.
        presenter.BroadcastReceiver();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // In SMS link mode the websocket label turns red at once; in other modes it waits
                // for connectedSocket or disconnectedSocket.
                if( presenter.linkMode == getResources().getInteger(R.integer.linkModeSMS)){
                    tvWebsocket.setText("Управление только СМС");
                    tvWebsocket.setBackgroundResource(R.drawable.custom_button_red);
                }
                findViewById( R.id.tvONBT ).setVisibility(View.GONE);
                BluePanel.setVisibility( View.VISIBLE );
                pc.setTextColor(getResources().getColor(R.color.connectColor));
                pc.setText(R.string.generator_connect);
                // Log lines from earlier attempts are dropped, so the panel starts with an empty
                // log.
                adapterLOG.clear();
            }
        });
    }

    /**
     * вызывать
     */
    @Override
    public void disconnectBluetooth() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Only the status line changes; the panel stays visible and the device list is not
                // shown again.
                pc.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                pc.setText(R.string.disconnect);
            }
        });
    }

    @Override
    public void enableBluetooth() {} //не вызывать

    @Override
    public void startBluetooth() {} //не вызывать

    @Override
    public void foundBluetooth(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The first result replaces the placeholder, recognised by its "Идет" prefix.
                // Later results are appended. Without bonded devices setup made no list.
                if( pairedDeviceArrayList == null) return;
                if( pairedDeviceArrayList.get(0).startsWith("Идет")){
                    pairedDeviceArrayList.remove(0);
                }
                // Example: rows [placeholder] and a first result give [result]; a second result
                // gives two rows.
                pairedDeviceArrayList.add(text);
                pairedDeviceAdapter.notifyDataSetChanged();
                listViewPairedDevice.setAdapter(pairedDeviceAdapter); }
        });
    }
    
    @Override
    public void foundEnd() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Only the first row is checked. If there is no list or it is not a "GT80" entry,
                // the list is hidden and the Bluetooth prompt is shown again.
                if(pairedDeviceArrayList == null || pairedDeviceArrayList.get(0).startsWith("GT80") == false){
                    listViewPairedDevice.setVisibility(View.GONE);
                    findViewById( R.id.tvONBT ).setVisibility(View.VISIBLE);
                    (( TextView ) findViewById( R.id.tvONBT )).setText(R.string.tvONBT);
                }
            }
        });
    }

    @Override
    public void errorConnect() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The list and prompt text come back so another row can be tapped; tvONBT keeps
                // the visibility the click handler gave it.
                Toast.makeText(BluetoothActivity.this, R.string.msg_no_connect, Toast.LENGTH_LONG).show();
                listViewPairedDevice.setVisibility(View.VISIBLE);
                (( TextView ) findViewById( R.id.tvONBT )).setText(R.string.tvONBT);
            }
        });
    }

    @Override
    public void addLog(final String text) {

        runOnUiThread(new Runnable() {
            public void run() {
                adapterLOG.add(text);
                // Scrolls to the newest row: with n rows the last index is n - 1.
                listViewLOG.setSelection(adapterLOG.getCount() - 1);
            }
        });
    }

    @Override
    public void receiveData(String receiveBuffer) {

        // Each char is cut below to its low 8 bits, so each one stands for one packet byte from 0
        // to 255.
        char[] str= receiveBuffer.toCharArray();
        for(int i = 0;i<str.length;i++)
            str[i] = (char) (str[i] & 0xff);

        String[] out = getResources().getStringArray(R.array.out_values);
        String[] generacia = getResources().getStringArray(R.array.generacia);
        String[] freq = getResources().getStringArray(R.array.freq_array);

        // пакет должен содержать как минимум 4 байта состояния и 8 значений с плавающей точкой
        if( str.length < 36 )
            return;
        // These checks let the lookups below stay in range: str[0] indexes out, str[1] may equal
        // generacia.length because it is used minus one, and str[2] is checked against freq only
        // when str[0] is not zero, the only case it is read.
        if( str[0] >= out.length || str[1] > generacia.length )
            return;
        if( str[0] != 0 && str[2] >= freq.length )
            return;

        int i = 0;
        tvOUT.setText(out[str[i]]); i++;
        // Example: str[1] = 1 shows generacia[0], and 0 shows that generation is off.
        if( str[i] > 0 ) {
            tvPULSE.setText( generacia[ str[i] - 1 ] ); }
        else
            tvPULSE.setText("генерация выключена");
        i++;
        // With str[0] == 0 the frequency byte is ignored and a fixed text is shown.
        if( str[0] == 0 )
            tvFREQ.setText("F=33kHz");
        else {
            tvFREQ.setText("F=" + freq[str[i]] + "Hz");
        }
        i++; //i=3

        // значения с плавающей точкой начинаются с 4-го байта
        DecimalFormat df = new DecimalFormat("#.##");
        // Each value is four bytes, little-endian. i starts at 3 and is pre-incremented, so this
        // reads bytes 4 to 7 and byte 3 is stepped over. Shifts bind tighter than ^, and each byte
        // is 8 bits, so ^ acts as |. Example: bytes 00 00 80 3F give 0x3F800000, which is 1.0.
        float CURRENT = Float.intBitsToFloat( (str[i=i+1] ^ str[i=i+1] << 8 ^ str[i=i+1] << 16 ^ str[i=i+1] << 24) );
        tvCURRENT.setText("I=" + df.format(CURRENT) + "A");

        float VOLTAGE = Float.intBitsToFloat( (str[i=i+1] ^ str[i=i+1] << 8 ^ str[i=i+1] << 16 ^ str[i=i+1] << 24) );
        // The voltage is truncated to an int: 229.8 shows as U=229V.
        tvVOLTAGE.setText("U="+ (int) VOLTAGE + "V");

        // Bytes 12 to 15; read here to keep the offsets in order, and used only in the INFO text
        // when the output is not the socket.
        float PWR = Float.intBitsToFloat(str[i = i + 1] ^ str[i = i + 1] << 8 ^ str[i = i + 1] << 16 ^ str[i = i + 1] << 24);
        // The values below show at most one decimal, so 12.46 becomes 12.5.
        df = new DecimalFormat("#.#");
        float Ubat = Float.intBitsToFloat( (str[i=i+1] ^ str[i=i+1] << 8 ^ str[i=i+1] << 16 ^ str[i=i+1] << 24) );
        tvUBAT.setText("Ubat="+ df.format(Ubat) + "V");

        Float GEN1A = Float.intBitsToFloat( (str[i=i+1] ^ str[i=i+1] << 8 ^ str[i=i+1] << 16 ^ str[i=i+1] << 24) );

        Float GEN10A = Float.intBitsToFloat( (str[i=i+1] ^ str[i=i+1] << 8 ^ str[i=i+1] << 16 ^ str[i=i+1] << 24) );

        // Bytes 28 to 31; the next value fills 32 to 35, the last bytes the 36-byte minimum
        // covers.
        float TempHeatSink = Float.intBitsToFloat( (str[i=i+1] ^ str[i=i+1] << 8 ^ str[i=i+1] << 16 ^ str[i=i+1] << 24) );
        tvTempHeatSink.setText("TempHeatSink="+ df.format(TempHeatSink) + "°C");

        // VCLAMP2
        Float VCLAMP2 = Float.intBitsToFloat( (str[i=i+1] ^ str[i=i+1] << 8 ^ str[i=i+1] << 16 ^ str[i=i+1] << 24) );
        // After the VCLAMP2 read i is 35; charge stays 0 unless the packet has at least 46 chars.
        int charge = 0;
        if( str.length>= 46 ) {
            // заряд батареи лежит в байтах 40-43
            i = i + 4;
            Float Bat = Float.intBitsToFloat( (str[i=i+1] ^ str[i=i+1] << 8 ^ str[i=i+1] << 16 ^ str[i=i+1] << 24) );
            // Linear mapping, rounded by adding 0.5 before the cast: Bat = 10.1 gives 10.0 *
            // 7.194245 + 0.5 = 72.44, so 72%. About 14.0 reaches 100, and the result is clamped to
            // 0..100.
            charge = (int) ( (Bat - 0.10f) * 7.194245f + 0.5f );
            if( charge < 0 ) charge = 0;
            if( charge > 100 ) charge = 100;
        }

        // The summary is built from the labels just set, so it matches the screen; the charge line
        // appears only for long packets.
        String s = "INFO\n";
        if( str.length >= 46 )
            s += "Заряд=" + charge+"%\n";
        s += tvUBAT.getText().toString() + "\n";
        s += tvOUT.getText().toString() + " " + tvFREQ.getText().toString() + "\n";
        s += tvPULSE.getText().toString() + "\n";

        // For the socket output P is computed from the unrounded current and voltage, e.g. 2.5 A
        // and 220.0 V give P=550W; otherwise the packet's own power value is used, truncated.
        if( tvOUT.getText().toString().equals(getResources().getString(R.string.socket)) )
            s += tvCURRENT.getText().toString() + " " + tvVOLTAGE.getText().toString() + "\n" + "P=" + (int)(VOLTAGE*CURRENT) + "W";
        else
            s += "P=" + (int)PWR + "W";

        // Sent for every accepted packet; packets rejected by the checks above send nothing.
        presenter.SendData(s);
    }

    @Override
    public void connectedSocket() {
        // Views are changed without runOnUiThread, so this method and disconnectedSocket must be
        // called on the UI thread.
        tvWebsocket.setText(R.string.websocket_connected);
        tvWebsocket.setBackgroundResource(R.drawable.custom_button_green);
    }

    @Override
    public void disconnectedSocket() {
        String s;
        s = getString(R.string.websocket_connecting);
        // In auto mode the SMS-only note is appended; other modes show only the connecting text.
        if( presenter.linkMode == getResources().getInteger(R.integer.linkModeAuto)){
            s += ". Управление только СМС";
        }
        tvWebsocket.setText(s);
        tvWebsocket.setBackgroundResource(R.drawable.custom_button_red);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Bluetooth is on now: onCreate and setup run again and start the search.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) recreate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The scan and location requests resume the search, as both ask for BLUETOOTH_SCAN. The
        // permission is read again instead of relying on grantResults.
        if (requestCode == REQUEST_CODE_PERMISSION_BLUETOOTH_SCAN || requestCode == REQUEST_CODE_PERMISSION_ACCESS_LOCATION_BTN) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                presenter.searchBT();
            }
        }
    }
}
