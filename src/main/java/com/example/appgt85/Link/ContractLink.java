/*
 * Callbacks a screen implements so the presenter can toggle busy state, confirm commands, log
 * messages and show socket status.
 */
package com.example.appgt85.Link;

public interface ContractLink {

    public interface ViewLink {
        void wait_send_begin();
        void wait_send_end();
        boolean viewAlertDialog(String TextAlert, String text_sms);
        void AddListSMS(String msg);
        void connectedSocket();
        void disconnectedSocket();
    }
}
