/*
 * Reads CRLF-terminated text lines from a connected Bluetooth socket on its own thread and writes
 * raw bytes back to it. run first sends a "?\n" query, then polls available() and splits the
 * collected text into lines. The first line only signals that the device answered; later lines go
 * to receiveText. An IOException or an interrupt ends the loop, reports disconnectBluetoothThread
 * and clears isConnect, which the presenter checks before each write.
 */
package com.example.appgt85.BT;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ThreadConnected extends Thread {
    private final InputStream connectedInputStream;
    private final OutputStream connectedOutputStream;
    ContractBluetooth.BluetoothThread presenterBluetoothThread;
    /**
     * True from construction, so the presenter may write before the device's first line arrives.
     */
    public boolean isConnect;
    /**
     * Counts complete lines so that the first one is treated as the connection signal.
     */
    private int cnt_msg = 0;
    public ThreadConnected(BluetoothSocket socket, ContractBluetooth.BluetoothThread presenterBluetoothThread) {
        this.presenterBluetoothThread = presenterBluetoothThread;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        connectedInputStream = in;
        connectedOutputStream = out;
        isConnect = true;
    }

    @Override
    public void run() {
        write("?\n".getBytes());
        StringBuilder buffer = new StringBuilder();
        int bytes; // bytes returned from read()
        try {
            // Keep listening to the InputStream until an exception occurs.
            while (true) {
                byte[] readBuffer = new byte[100];
                // The loop polls and does not block in read, so this check lets interrupt() from
                // onDestroy end it.
                if (isInterrupted()) throw new InterruptedException();
                // Read from the InputStream.
                bytes = connectedInputStream.available();
                if (bytes > 0) {
                    bytes = connectedInputStream.read(readBuffer, 0, bytes);
                    char[] charBuffer = new char[bytes];
                    for (int i = 0; i < bytes; i++) {
                        // Each byte becomes one char with no charset decoding, so only single-byte
                        // text arrives unchanged.
                        charBuffer[i] = (char) readBuffer[i];
                    }
                    buffer.append(new String(charBuffer , 0, bytes));
                    // On "AB\r\nCD", "AB" is passed on and "CD" stays for the next read. An empty
                    // line is passed on as "".
                    int endIndex = buffer.indexOf("\r\n");
                    while (endIndex >= 0) { // если в буфере имеются завершённые строки
                        String inputStr = buffer.substring(0, endIndex);
                        buffer.delete(0, endIndex + 2);
                        if (cnt_msg > 0) {
                            presenterBluetoothThread.receiveText(inputStr);
                        }
                        else {
                            presenterBluetoothThread.connectBluetoothThread();
                        }
                        cnt_msg++;
                        endIndex = buffer.indexOf("\r\n");
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            presenterBluetoothThread.disconnectBluetoothThread();
            isConnect = false;
        }
    }
    /* Send data to the remote device */
    public void write(byte[] bytes) {
        try {
            // A failed write is only printed; the caller is not told and isConnect stays
            // unchanged.
            connectedOutputStream.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
