package io.ixlefen.sdk;

import android.content.Context;

import io.ixlefen.sdk.api.IxlefenRequest;
import io.ixlefen.sdk.api.AsyncTaskWrapper;
import io.ixlefen.sdk.api.ApiClient;

import java.io.IOException;
import java.util.Locale;

/**
 * Single entry point. It holds one in-flight request and one callback, so starting a new
 * verification replaces both.
 */
public class Ixlefen {

    /**
     * Registration method
     */
    public static enum Method {call, sms, voice}

    private static Ixlefen instance;
    private IxlefenClient client;
    private IxlefenRequest request;
    private IxlefenCallback callback;

    /**
     * Static instance initialization
     *
     * @param context A context used to build client meta data
     * @param apiKey A Ixlefen API key to use for user verification
     * @return {@link Ixlefen} instance for chaining
     */
    public static synchronized Ixlefen initialize(Context context, String apiKey) {
        // Each call replaces the previous instance and drops any request or callback it held.
        instance = new Ixlefen(context, apiKey);
        return instance;
    }

    /**
     * Returns a instance of SDK
     *
     * @return a static instance of {@link Ixlefen}
     */
    public static Ixlefen getInstance() {
        // Throws instead of returning null, so initialize must be called first.
        if (instance == null) {
            throw new IllegalStateException("Ixlefen instance is not initialized");
        }
        return instance;
    }

    private Ixlefen(Context context, String apiKey) {
        client = new ApiClient(context, apiKey);
    }

    /**
     * Gets a current SDK client for API calls
     *
     * @return client instance
     */
    public IxlefenClient getClient() {
        return client;
    }

    /**
     * Initiates a phone number registration process. Launches network request to send a verification
     * code using specified Method to a number. Use {@link Ixlefen#check(String)} method to complete it
     *
     * @param phoneNumber Phone number to be verified
     * @param method      Verification method
     * @param verifyCallback Registration process callback to handle result
     */
    public void verifyNumber(final String phoneNumber, final Method method, IxlefenCallback verifyCallback) {
        verifyNumber(phoneNumber, method, Locale.getDefault(), verifyCallback);
    }

    /**
     * Initiates a phone number registration process. Launches network request to send a verification
     * code using specified Method to a number. Use {@link Ixlefen#check(String)} method to complete it
     *
     * @param phoneNumber Phone number to be verified
     * @param method      Verification method
     * @param language    Language in which possibly voice notification to be delivered
     * @param verifyCallback Registration process callback to handle result
     */
    public void verifyNumber(final String phoneNumber, final Method method, final Locale language, final IxlefenCallback verifyCallback) {
        // Stored so that check(String), called from the SMS and call handlers, reports to this
        // same callback.
        this.callback = verifyCallback;

        new AsyncTaskWrapper<IxlefenRequest>() {

            @Override
            public IxlefenRequest onTask() throws Exception {
                return client.verify(phoneNumber, method, language);
            }

            @Override
            public void onSuccess(IxlefenRequest result) {
                // Set before the callback runs, so getCurrentRequest and check already see it
                // inside onCodeSent.
                request = result;

                verifyCallback.onCodeSent(request);
            }

            @Override
            public void onFailure(Exception ex) {
                // Any failure that is not a IxlefenException is reported as a connection error; one
                // that is not an IOException, such as a body that is not JSON, is wrapped in one.
                if (ex instanceof IxlefenException) {
                    verifyCallback.onVerificationFailed((IxlefenException) ex);
                } else {
                    verifyCallback.onConnectionError(ex instanceof IOException ? (IOException) ex : new IOException(ex));
                }
            }

        }.execute();
    }

    /**
     * Completes the registration process. Launches network request to verify a code with current
     * request.
     *
     * @param verificationCode Code that been receiver upon initial request. In most cases SDK will call
     *                         this method for you without your interaction.
     */
    public void check(String verificationCode) {
        // Uses the callback from the last verifyNumber. After a successful check it is null, so
        // results are no longer reported.
        check(verificationCode, callback);
    }

    /**
     * Completes the registration process. Launches network request to verify a code with current
     * request.
     *
     * @param verificationCode Code that been receiver upon initial request. In most cases SDK will call
     *                         this method for you without your interaction.
     * @param verifyCallback Registration process callback to handle result
     */
    public void check(final String verificationCode, final IxlefenCallback verifyCallback) {
        new AsyncTaskWrapper<String>() {

            @Override
            public String onTask() throws Exception {
                // Without a prior verifyNumber the id is null, and the form encoder drops null
                // values, so no requestId is sent.
                String requestId = request != null ? request.getId() : null;
                return client.check(requestId, verificationCode);
            }

            @Override
            public void onSuccess(String result) {
                // Mutates the same object that getCurrentRequest returns. The number becomes the
                // one the server confirmed.
                request.setCompleted(true);
                request.setNumber(result);

                if (verifyCallback != null) {
                    verifyCallback.onVerificationCompleted(request);
                }
                // Cleared so that later automatic checks do not report to this callback again. The
                // request itself is kept.
                callback = null;
            }

            @Override
            public void onFailure(Exception ex) {
                if (verifyCallback != null) {
                    if (ex instanceof IxlefenException) {
                        verifyCallback.onVerificationFailed((IxlefenException) ex);
                    } else {
                        verifyCallback.onConnectionError(ex instanceof IOException ? (IOException) ex : new IOException(ex));
                    }
                }
            }

        }.execute();
    }

    /**
     * Gets the current verification request, if process has been started.
     * You should not modify the request properties.
     *
     * @return Current verification request
     */
    public IxlefenRequest getCurrentRequest() {
        return request;
    }
}
