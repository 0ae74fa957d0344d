/*
 * Pulls a verification code out of an incoming SMS bundle and passes it to Ixlefen.check. It joins
 * the bodies of the PDUs from one sender, finds the first run of three to six digits after a
 * colon, and gives it to the SDK instance. Every failure is logged and swallowed, so the caller
 * never sees an exception.
 */
package io.ixlefen.sdk.internal;

import android.os.Bundle;
import android.telephony.SmsMessage;

import io.ixlefen.sdk.Ixlefen;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsHandler {

    /**
     * For example, "Code: 4821" yields "4821" and ": 1234567" yields "123456". "code 4821" has no
     * colon, and ":12" has too few digits, so neither matches.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile(":\\s*(\\d{3,6})");

    public void onSmsReceived(Bundle bundle) {
        try {
            if (bundle == null) return;
            Object[] pdusObj = (Object[]) bundle.get("pdus");
            StringBuilder sb = new StringBuilder();

            if (pdusObj == null) return;
            String sender = null;
            SmsMessage currentMessage;
            try {
                for (Object aPdusObj : pdusObj) {

                    byte[] byPdu = (byte[]) aPdusObj;
                    // PDUs longer than 999 bytes are skipped, not parsed.
                    if (byPdu.length > 999) {
                        continue;
                    }
                    currentMessage = SmsMessage.createFromPdu(byPdu);
                    // Reading stops at the first PDU from a different sender. Parts from A, A, B
                    // give only A's two bodies.
                    if (sender != null && !sender.equalsIgnoreCase(currentMessage.getOriginatingAddress())) {
                        break;
                    }
                    sb.append(currentMessage.getMessageBody());
                    sender = currentMessage.getOriginatingAddress();
                }
            } catch (Exception ex) {
                Logger.error("SmsHandler", "", ex);
            }
            if (sb.length() == 0) {
                Logger.debug("SmsHandler", "Empty message body");
                return;
            }
            String smsBody = sb.toString().trim();
            String code = extractCode(smsBody);
            if (code != null) {
                Logger.debug("SmsHandler", "Received registration code:" + code + ", from: " + sender);
                try {
	                // getInstance throws IllegalStateException before initialize is called; the
	                // catch below logs that case.
	                Ixlefen.getInstance().check(code);
                } catch (Exception ex) {
                	Logger.debug("SmsHandler", "Ixlefen instance is not initialized");
                }
            }

        } catch (Exception ex) {
            Logger.error("SmsHandler", "", ex);
        }
    }

    private String extractCode(String body) {
        Matcher matcher = CODE_PATTERN.matcher(body);
        if (matcher.find()) {
            try {
                return matcher.group(1).trim();
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }
}
