package io.ixlefen.sdk;

import io.ixlefen.sdk.api.IxlefenRequest;

import java.io.IOException;
import java.util.Locale;

/**
 * Public API client interface. You should not implement this manually.
 */
public interface IxlefenClient {

    /**
     * Verification request method. This method is
     * synchronous and will NOT run any background threads. You should launch request inside <code>Runnable</code>
     *
     * @param phoneNumber Phone number to be verified
     * @param method Verification method. Optional
     * @param locale Language code for notifications. Optional
     * @return Registration request object
     * @throws IOException in case of connection issues
     * @throws IxlefenException in case of unsuccessful result from server
     */
    IxlefenRequest verify(final String phoneNumber, final Ixlefen.Method method, final Locale locale) throws IOException, IxlefenException;

    /**
     * Checks verification code with request.
     * This method is synchronous and will NOT run any background threads.
     * You should launch request inside <code>Runnable</code>
     *
     * @param requestId Unique request identifier. Can be obtained when initializing a verification process
     * @param verificationCode Verification code that been received via SMS or another notification
     * @return Verified phone number
     * @throws IOException in case of connection issues
     * @throws IxlefenException in case of unsuccessful result from server
     */
    String check(final String requestId, final String verificationCode) throws IOException, IxlefenException;

}
