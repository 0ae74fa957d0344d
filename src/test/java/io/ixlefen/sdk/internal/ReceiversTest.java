/*
 * Sends real SMS and phone-state broadcasts after a verification against ApiStub, and checks which
 * of them end in onVerificationCompleted and which are ignored without any callback. SMS bodies
 * are built as raw PDUs by pdu(), and each broadcast is followed by run() so callbacks are
 * delivered before the assertions.
 */
package io.ixlefen.sdk.internal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.telephony.TelephonyManager;

import io.ixlefen.sdk.ApiStubTest;
import io.ixlefen.sdk.Ixlefen;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Broadcasts reach the receivers that the library's manifest registers. */
public class ReceiversTest extends ApiStubTest {

    private static final String SENDER = "+15550999";

    @Test
    public void smsWithTheCodeInItsSecondPartCompletesTheVerification() {
        String code = verify("+15550100", Ixlefen.Method.sms);
        // The code is split over two PDUs from one sender, so it is found only if the parts are
        // joined.
        receiveSms(pdu(SENDER, "Your "), pdu(SENDER, "code: " + code));

        assertNotNull(callback.completed);
    }

    @Test
    public void smsPartsAreJoinedOnlyFromOneSenderAndOversizedPdusAreSkipped() {
        String code = verify("+15550100", Ixlefen.Method.sms);
        // A message without the code neither completes nor fails the verification.
        receiveSms(pdu(SENDER, "Hello, no code here"));
        // Parts from two senders must not complete it, even though the second part alone holds the
        // full code.
        receiveSms(pdu(SENDER, "Your "), pdu("+15550888", "code: " + code));
        assertNull(callback.completed);
        assertNull(callback.failed);

        // The 1000-byte array is skipped, and the valid PDU after it in the same broadcast still
        // completes the verification.
        receiveSms(new byte[1000], pdu(SENDER, "Your code: " + code));
        assertNotNull(callback.completed);
    }

    @Test
    public void ringingCallFromTheDeliveredNumberCompletesTheVerification() {
        verify("+15550100", Ixlefen.Method.call);
        // For a call verification the delivered value is the caller number, "+1555000" followed by
        // the code.
        ring(TelephonyManager.EXTRA_STATE_RINGING, stub.getDelivered(callback.sent.getId()));

        assertNotNull(callback.completed);
    }

    @Test
    public void callsCheckOnlyWhenRingingForACallVerification() {
        String code = verify("+15550100", Ixlefen.Method.sms);
        // A ringing call during an SMS verification is ignored.
        ring(TelephonyManager.EXTRA_STATE_RINGING, "+15550003" + code);
        code = verify("+15550100", Ixlefen.Method.call);
        // An IDLE state is ignored even during a call verification.
        ring(TelephonyManager.EXTRA_STATE_IDLE, "+15550003" + code);
        assertNull(callback.completed);
        assertNull(callback.failed);

        // Ending a +371 call fails here and is only logged; the check still goes on.
        ring(TelephonyManager.EXTRA_STATE_RINGING, "+37120003" + code);
        assertNotNull(callback.completed);
    }

    private static void receiveSms(byte[]... pdus) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // Stored as an Object[] of byte arrays, the form in which SMS_RECEIVED carries its pdus.
        intent.putExtra("pdus", (Object[]) pdus);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        run();
    }

    private static void ring(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        run();
    }

    /** An SMS-DELIVER PDU with no SMSC, an international sender and a UCS2 body. */
    private static byte[] pdu(String sender, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = sender.substring(1);
        // SMSC information length 0: no service-centre address follows.
        out.write(0x00);
        // First octet 0x04: an SMS-DELIVER with no user-data header.
        out.write(0x04);
        // Address length counts digits, not octets: "15550999" gives 8.
        out.write(digits.length());
        // Type of address: international number, ISDN numbering plan.
        out.write(0x91);
        // An odd digit count gets an F filler nibble to complete the last octet.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            // Digits are packed as swapped semi-octets: "15" becomes 0x51, so "15550999" yields 51
            // 55 90 99.
            out.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        }
        // Protocol identifier 0, then data coding scheme 0x08 for UCS2.
        out.write(0x00);
        out.write(0x08);
        // Fixed seven-octet service-centre timestamp, the same in every PDU.
        out.writeBytes(new byte[] {0x62, 0x21, 0x51, 0x12, 0x00, 0x00, 0x00});
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // For UCS2 the user data length is a byte count: "Your code: 1234" is 15 characters, so 30
        // bytes. Bodies must stay under 128 characters for the count to fit one octet.
        out.write(text.length);
        out.writeBytes(text);
        return out.toByteArray();
    }
}
