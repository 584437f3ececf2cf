/*
 * Computes a CRC-16 with polynomial 0x1021 and start value 0xFFFF, most significant bit first;
 * each short should hold a byte value from 0 to 255.
 */
package com.example.appgt85.BT;

public class CRC {

    public static int crc16(short data[], int dataLenght) {
        int crc = 0xFFFF; //Запоминаем сумму
        for (int i = 0; i < dataLenght; i++) {
            crc ^= data[i] << 8; // XOR
            for (int j = 0; j < 8; j++) {
                crc = crc << 1;
                if ((crc & 0x10000) == 0x10000) /// Статуc carry
                    crc = crc ^ 0x1021;
                crc &= 0xffff;
            }
        }
        return crc;
    }
}
