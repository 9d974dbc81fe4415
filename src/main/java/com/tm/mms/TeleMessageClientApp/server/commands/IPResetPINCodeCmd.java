/*
 * Clears the stored PIN and raises the flag that makes the app ask for a new one.
 */
package com.tm.mms.TeleMessageClientApp.server.commands;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.utils.DialogManager;

/**
 * Forgets the user's PIN code; the app then asks for a new one.
 */
public class IPResetPINCodeCmd extends Command {

    public IPResetPINCodeCmd(Context context) {
        super(context);
    }

    @Override
    protected void execute() {
        // An empty string stands for no PIN.
        ServerSettings.getInstance(mContext).setPINCode(mContext, "");
        // The flag is raised after the PIN is cleared, so when the dialog appears there is no old
        // PIN left.
        DialogManager.turnOnFlag(mContext, DialogManager.SET_PIN_CODE);
    }
}
