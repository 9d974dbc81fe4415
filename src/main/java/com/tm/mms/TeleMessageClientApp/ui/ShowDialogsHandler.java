/*
 * Shows and dismisses Dialogs through a shared Handler, on the looper of the thread that created
 * the instance. The instance is reference-counted: each getInstance adds a user and each
 * finishWithInstance removes one. At zero the instance is dropped, so the next getInstance creates
 * a new one. Each message carries the command in arg1 and the Dialog in obj.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;

import com.tm.mms.TeleMessageClientApp.data.Log;

public class ShowDialogsHandler extends Handler {
    public static final int SHOW_DIALOG_CODE = 1;
    public static final int DISMISS_DIALOG_CODE = 2;
    private static ShowDialogsHandler _instance = null;
    private static int refCounter;


    private ShowDialogsHandler() {

    }

    public static ShowDialogsHandler getInstance() {
        if (_instance == null) {
            _instance = new ShowDialogsHandler();
        }
        refCounter++;
        return _instance;
    }

    public void finishWithInstance() {
        refCounter--;
        if (refCounter == 0) {
            _instance = null;
        }
    }

    @Override
    public void handleMessage(Message message) {
        // obj must be a Dialog; codes other than SHOW and DISMISS are ignored.
        if (message.obj != null) {
            switch (message.arg1) {
                case SHOW_DIALOG_CODE:
                    ((Dialog) message.obj).show();
                    break;
                case DISMISS_DIALOG_CODE:
                    ((Dialog) message.obj).dismiss();
                    break;
            }
        } else {
            Log.d("handleMessage", "msg.obj is null !");
        }
    }

    public static Message createMessage(int status, final Dialog dialog) {
        Message msg = Message.obtain();
        msg.arg1 = status;
        msg.obj = dialog;
        return msg;
    }

    public void createAndSendMessage(int status, final Dialog dialog) {
        sendMessage(createMessage(status, dialog));
    }
}
