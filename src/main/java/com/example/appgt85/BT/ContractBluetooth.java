/*
 * Groups the callback interfaces of the Bluetooth screen: ViewBluetooth is what BluetoothActivity
 * implements for search, connection, log, data and websocket events. PresenterDevice carries a
 * connected socket or a failed connection, and BluetoothThread carries connect, disconnect and
 * received text.
 */
package com.example.appgt85.BT;

import android.bluetooth.BluetoothSocket;

public interface ContractBluetooth {
    public interface ViewBluetooth {

        void connectBluetooth();

        void disconnectBluetooth();

        void enableBluetooth();

        void startBluetooth();

        void foundBluetooth(String text);

        void foundEnd();

        void errorConnect();

        void addLog(String s);

        void receiveData(String receiveBuffer);

        void connectedSocket();

        void disconnectedSocket();
    }

    public interface PresenterBluetooth {

    }

    public interface PresenterDevice {

        void connectBluetooth(BluetoothSocket mmSocket);

        void errorConnect();
    }

    public interface BluetoothThread {

        void connectBluetoothThread();

        void disconnectBluetoothThread();

        void receiveText(String receiveBuffer);
    }
}
