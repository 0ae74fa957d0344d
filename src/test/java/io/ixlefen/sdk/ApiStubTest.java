/*
 * Base class for Robolectric tests that talk to a real local HTTP server, rebuilt for every test
 * and torn down after it. Because request work runs synchronously while callbacks wait on the
 * paused main looper, a test calls an SDK method, then run(), then reads the Recorder fields.
 * verify() wraps that sequence and also pulls the delivered code out of the server.
 */
package io.ixlefen.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.ixlefen.sdk.api.IxlefenRequest;
import io.ixlefen.stub.ApiStub;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the stand-in API server on a free port, points the SDK at it and initializes the SDK
 * with the key it accepts. Background tasks run at once; run() delivers their callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiStubTest {

    protected static final String KEY = "app:key:secret";

    protected ApiStub stub;
    protected Recorder callback = new Recorder();

    @Before
    public void startStub() throws IOException {
        // Port 0 lets the system choose the port; getPort() then reports the one it picked.
        stub = new ApiStub(0, KEY);
        System.setProperty("ixlefen.url", "http://127.0.0.1:" + stub.getPort());
        // Runs each task's background work on the calling thread, so the HTTP request has finished
        // by the time the SDK call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Ixlefen.initialize(RuntimeEnvironment.getApplication(), KEY);
    }

    @After
    public void stopStub() {
        stub.stop();
        // Cleared so a URL changed inside a test does not carry into the next one.
        System.clearProperty("ixlefen.url");
    }

    protected static void run() {
        // Runs every task queued on the main looper so far; without it the Recorder fields stay
        // null.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a verification and returns the code that the stand-in delivered for it. */
    protected String verify(String number, Ixlefen.Method method) {
        Ixlefen.getInstance().verifyNumber(number, method, callback);
        run();
        // callback.sent is set only once run() delivers onCodeSent; if verification failed, it is
        // null or still holds an earlier request.
        String delivered = stub.getDelivered(callback.sent.getId());
        // Both delivery forms end in the four-digit code: "Your code: 0042" and "+15550000042"
        // both give "0042".
        return delivered.substring(delivered.length() - 4);
    }

    /**
     * Keeps only the latest argument of each callback and never clears a field, so a Recorder
     * reused across calls can still show values from an earlier call.
     */
    public static class Recorder implements IxlefenCallback {
        public IxlefenRequest sent;
        public IxlefenRequest completed;
        public IxlefenException failed;
        public IOException connectionError;

        @Override
        public void onCodeSent(IxlefenRequest request) {
            sent = request;
        }

        @Override
        public void onVerificationCompleted(IxlefenRequest request) {
            completed = request;
        }

        @Override
        public void onVerificationFailed(IxlefenException error) {
            failed = error;
        }

        @Override
        public void onConnectionError(IOException e) {
            connectionError = e;
        }
    }
}
