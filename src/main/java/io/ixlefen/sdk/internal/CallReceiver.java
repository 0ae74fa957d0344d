/*
 * Handles phone-state broadcasts for the call verification method. When a call starts ringing, it
 * takes the last four characters of the caller's number as the code and passes it to
 * Ixlefen.check. check then reports through the callback stored by verifyNumber.
 */
package io.ixlefen.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import io.ixlefen.sdk.Ixlefen;

import java.lang.reflect.Method;

public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the ringing state is handled; all other phone states are ignored.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
            onIncomingCall(context, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
        }
    }

    public void onIncomingCall(Context context, String phoneNumber) {
        try {
            Logger.debug("onIncomingCall from " + phoneNumber);
            Ixlefen ixlefen = Ixlefen.getInstance();
            if (ixlefen == null || ixlefen.getCurrentRequest() == null) {
                return;
            }

            // The call is used only if there is a caller number, the current request used the call
            // method, and the request is under 60 000 ms old. A call 61 seconds after verify is
            // ignored. A number shorter than four characters makes the substring throw, and the
            // outer catch logs it.
            if (phoneNumber == null ||
                ixlefen.getCurrentRequest().getMethod() != Ixlefen.Method.call ||
                System.currentTimeMillis() - ixlefen.getCurrentRequest().getTime() >= 1000 * 60) {
                return;
            }
            // the code is the last four digits of the calling number
            String code = phoneNumber.substring(phoneNumber.length() - 4);

            Logger.debug("CallReceiver", "on verification call received, code = " + code);
            ixlefen.check(code);

            // Only callers whose number starts with one of these two prefixes are hung up.
            if (phoneNumber.startsWith("+371") || phoneNumber.startsWith("00371")) {
                disconnectCall(context);
            }

        } catch (Exception ex) {
            Logger.error("CallReceiver", "", ex);
        }
    }

    private void disconnectCall(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // getITelephony is looked up by reflection on the TelephonyManager's runtime class and
            // made accessible; endCall is then invoked on the object it returns. Any failure is
            // only logged at debug level.
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyService = m.invoke(tm);
            c = Class.forName(telephonyService.getClass().getName());
            m = c.getDeclaredMethod("endCall");
            m.invoke(telephonyService);

        } catch (Exception ex) {

            Logger.debug("CallReceiver", "PhoneStateReceiver **" + ex.toString());
        }
    }


}
