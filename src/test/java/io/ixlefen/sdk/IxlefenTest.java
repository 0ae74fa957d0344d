/*
 * Checks that initialize returns the same instance getInstance() gives, that its client is an
 * ApiClient, and that a key not made of three colon-separated parts is rejected with
 * IllegalArgumentException.
 */
package io.ixlefen.sdk;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.ixlefen.sdk.api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IxlefenTest {

    @Test
    public void initializeWithThreePartKeyMakesTheInstanceAndRejectsOtherKeys() {
        Ixlefen ixlefen = Ixlefen.initialize(RuntimeEnvironment.getApplication(), "a:b:secret");
        assertSame(ixlefen, Ixlefen.getInstance());
        assertTrue(ixlefen.getClient() instanceof ApiClient);

        assertThrows(IllegalArgumentException.class,
                () -> Ixlefen.initialize(RuntimeEnvironment.getApplication(), "a:b"));
    }
}
