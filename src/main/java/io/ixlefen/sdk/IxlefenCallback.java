package io.ixlefen.sdk;

import io.ixlefen.sdk.api.IxlefenRequest;

import java.io.IOException;

/**
 * Methods run on the main thread, from AsyncTask.onPostExecute. onCodeSent and
 * onVerificationCompleted receive the request object held by Ixlefen.
 */
public interface IxlefenCallback {

    /**
     * Called when a verification code has been sent
     *
     * @param request success request
     */
    void onCodeSent(IxlefenRequest request);

    /**
     * Called when a verification code successfully entered
     *
     * @param request successful result
     */
    void onVerificationCompleted(IxlefenRequest request);

    /**
     * Invoked when an error occurs during a verification process
     *
     * @param error An exception that describes error
     */
    void onVerificationFailed(IxlefenException error);

    /**
     * Invoked when an connection error occurs during a verification process
     *
     * @param e A connection exception that describes error
     */
    void onConnectionError(IOException e);
}
