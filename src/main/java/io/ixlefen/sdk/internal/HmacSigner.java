/*
 * Computes the HMAC-SHA256 of data keyed with secret and returns it as single-line Base64, which
 * ApiClient sends as the signature header.
 */
package io.ixlefen.sdk.internal;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner {

	public static String sign(String data, String secret) throws Exception {
		Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
		// Both the key and the data are converted to bytes with the platform default charset.
		SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
		sha256_HMAC.init(secret_key);
		return Base64.encodeToString(sha256_HMAC.doFinal(data.getBytes()), Base64.NO_WRAP);
	}
}
