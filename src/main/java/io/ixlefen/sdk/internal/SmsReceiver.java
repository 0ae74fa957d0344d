/*
 * Forwards each received broadcast's extras bundle, without reading it, to the SmsHandler this
 * receiver instance creates and keeps.
 */
package io.ixlefen.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each incoming SMS to SmsHandler, which completes an SMS verification with its code.
 */
public class SmsReceiver extends BroadcastReceiver {

    private final SmsHandler handler = new SmsHandler();

    @Override
    public void onReceive(Context context, Intent intent) {
        // getExtras() returns null for an intent with no extras, and that null is passed on as is.
        handler.onSmsReceived(intent.getExtras());
    }
}
