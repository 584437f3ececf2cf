package com.example.appgt85.BT;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * One-shot thread that opens an RFCOMM socket to the device. On success it hands the socket to the
 * presenter.
 */
public class ThreadConnectBTdevice extends Thread {
    /**
     * Standard Serial Port Profile UUID.
     */
    final String UUID_STRING_WELL_KNOWN_SPP =
            "00001101-0000-1000-8000-00805F9B34FB";

    private BluetoothSocket bluetoothSocket = null;
    public boolean isStart;

    ContractBluetooth.PresenterDevice presenterDevice;
    public ThreadConnectBTdevice(BluetoothDevice device, ContractBluetooth.PresenterDevice presenterDevice) {
        this.presenterDevice = presenterDevice;
        // If creation throws, the socket stays null and run() reports a failed connection.
        try {
            bluetoothSocket = device.
                    createRfcommSocketToServiceRecord(UUID.fromString(UUID_STRING_WELL_KNOWN_SPP));

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        if (bluetoothSocket == null) {
            presenterDevice.errorConnect();
            return;
        }
        // Connect to the remote device through the socket. This call blocks
        // until it succeeds or throws an exception.
        try {
            bluetoothSocket.connect();

        } catch (IOException connectException) {
            // Unable to connect; close the socket and get out
            connectException.printStackTrace();
            // The failure is reported before the socket is closed.
            presenterDevice.errorConnect();
            try {
                bluetoothSocket.close();
            } catch (IOException closeException) {
                closeException.printStackTrace();
            }
            return;
        }
        // The connection attempt succeeded. Perform work associated with
        // the connection in a separate thread.
        presenterDevice.connectBluetooth(bluetoothSocket);
        // Set only after the hand-over, so cancel() before this point does nothing.
        isStart = true;
    }
    /**
     * Closes only a socket that connected and is still connected. Repeated calls are harmless.
     */
    public void cancel() {
        try {
            if (isStart) {
                if (bluetoothSocket.isConnected())
                    bluetoothSocket.close();
                isStart = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
