/*
 * End-to-end checks of Ixlefen's verify and check calls against the local ApiStub. They cover the
 * request the server returns, completion with the delivered code, each error the server reports,
 * and responses that can't be reached or parsed.
 */
package io.ixlefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.ixlefen.sdk.api.IxlefenRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class VerificationTest extends ApiStubTest {

    @Test
    public void verifyNumberReachesOnCodeSentWithTheServersRequest() {
        verify("+15550100", Ixlefen.Method.sms);
        IxlefenRequest first = callback.sent;
        verify("+15550200", Ixlefen.Method.call);
        IxlefenRequest second = callback.sent;

        assertEquals("+15550100", first.getNumber());
        assertEquals(Ixlefen.Method.sms, first.getMethod());
        assertEquals("+15550200", second.getNumber());
        assertEquals(Ixlefen.Method.call, second.getMethod());
        assertNotNull(second.getId());
        // The server gives every verification a fresh UUID, so two requests never share an id.
        assertTrue(!second.getId().equals(first.getId()));
        assertTrue(second.getTime() > 0);
        // The instance tracks only the most recent request.
        assertSame(second, Ixlefen.getInstance().getCurrentRequest());
    }

    @Test
    public void checkWithTheDeliveredCodeCompletesTheRequest() {
        String code = verify("+15550100", Ixlefen.Method.sms);
        Ixlefen.getInstance().check(code);
        run();

        assertSame(callback.sent, callback.completed);
        assertTrue(callback.completed.isCompleted());
        assertEquals("+15550100", callback.completed.getNumber());
    }

    @Test
    public void serverAndConnectionErrorsReachTheirCallbacks() {
        // An empty number fails the server's digit pattern, so no request is stored.
        Ixlefen.getInstance().verifyNumber("", Ixlefen.Method.sms, callback);
        run();
        assertEquals(IxlefenException.INVALID_NUMBER, callback.failed.getErrorCode());

        String code = verify("+15550100", Ixlefen.Method.sms);
        Recorder checkCallback = new Recorder();
        // Prefixing "9" makes five digits, which can never equal the stored four-digit code.
        Ixlefen.getInstance().check("9" + code, checkCallback);
        run();
        assertEquals(IxlefenException.INVALID_CODE, checkCallback.failed.getErrorCode());
        assertNull(checkCallback.completed);

        // The same first two key parts with a different secret still match the x-authorization
        // header, but the HMAC signature does not, so the server answers 401. This overwrites
        // callback.failed, which held INVALID_NUMBER from above.
        Ixlefen.initialize(RuntimeEnvironment.getApplication(), "app:key:other");
        Ixlefen.getInstance().verifyNumber("+15550100", Ixlefen.Method.sms, callback);
        run();
        assertEquals(IxlefenException.AUTHORIZATION_REQUIRED, callback.failed.getErrorCode());

        // With the server stopped the connection is refused, and that goes to onConnectionError,
        // not onVerificationFailed.
        stub.stop();
        Ixlefen.getInstance().verifyNumber("+15550100", Ixlefen.Method.sms, callback);
        run();
        assertNotNull(callback.connectionError);
    }

    @Test
    public void bodiesThatAreNotJsonReachOnConnectionError() {
        // The code is fetched before the URL is changed, so the check below is sent through the
        // same wrong path.
        String code = verify("+15550100", Ixlefen.Method.sms);
        // No context answers under /none, so the server sends its plain 404 page.
        System.setProperty("ixlefen.url", "http://127.0.0.1:" + stub.getPort() + "/none");
        Ixlefen.getInstance().verifyNumber("+15550100", Ixlefen.Method.sms, callback);
        run();
        // The 404 page is not JSON, so the failure arrives as a connection error rather than a
        // server error code.
        assertNotNull(callback.connectionError);

        Recorder checkCallback = new Recorder();
        Ixlefen.getInstance().check(code, checkCallback);
        run();
        assertNotNull(checkCallback.connectionError);
    }
}
