/*
 * Implements IxlefenClient against a REST API. verify and check each put their arguments into a
 * parameter map. postRequest builds the URL, attaches signed auth headers, posts the form, and
 * either returns the body on a 2xx response or throws the body parsed as an IxlefenException. The
 * signature is an HMAC-SHA256 over the method, the endpoint path, the auth headers and the encoded
 * form, keyed with the last segment of the constructor's key.
 */
package io.ixlefen.sdk.api;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;

import io.ixlefen.sdk.Ixlefen;
import io.ixlefen.sdk.IxlefenClient;
import io.ixlefen.sdk.IxlefenException;
import io.ixlefen.sdk.internal.AppInfo;
import io.ixlefen.sdk.internal.HmacSigner;
import io.ixlefen.sdk.internal.Logger;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Response;

public class ApiClient extends AbstractHttpClient implements IxlefenClient {

	private String apiKey;
	private String secretKey;
	private String userAgent;

	private Gson gson = new Gson();

	public ApiClient(Context context, String apiKey) {
		// key format: <part>:<part>:<secret>
		String[] parts = (apiKey + "").split(":");
		if (parts.length != 3) {
			throw new IllegalArgumentException("Provided key is not correct");
		}

		this.apiKey = parts[0] + ':' + parts[1];
		this.secretKey = parts[2];

		this.userAgent = buildUserAgent(context);
	}

	@Override
	public IxlefenRequest verify(final String phoneNumber, final Ixlefen.Method method, final Locale locale) throws IOException, IxlefenException {

		Map<String, Object> params = new HashMap<>();
		params.put("number", phoneNumber);
		params.put("method", method);
		if (locale != null) {
			params.put("language", locale.getLanguage());
		}

		String result = postRequest("/v1/verify", params);
		// The time is taken locally when the response is parsed; CallReceiver measures its
		// one-minute window from it. The method comes from the argument, replacing anything parsed
		// from the body.
		IxlefenRequest request = gson.fromJson(result, IxlefenRequest.class);

		request.setTime(System.currentTimeMillis());
		request.setMethod(method);
		return request;
	}

	@Override
	public String check(final String requestId, final String verificationCode) throws IOException, IxlefenException {
		Map<String, Object> params = new HashMap<>();
		params.put("requestId", requestId);
		params.put("code", verificationCode);

		String result = postRequest("/v1/verify/check", params);
		// Only the number is read from the check response; Ixlefen stores it on the current
		// request.
		IxlefenRequest response = gson.fromJson(result, IxlefenRequest.class);
		return response.getNumber();
	}

	private String postRequest(String endpoint, final Map<String, Object> params) throws IOException, IxlefenException {

		// The base URL can be overridden with the "ixlefen.url" system property. Only the endpoint
		// path, not the full URL, goes into the signature.
		String url = System.getProperty("ixlefen.url", "https://api.ixlefen.io") + endpoint;
		Response resp = super.post(url, params, buildAuthHeaders("POST", endpoint, params));

		String result;
		// A missing body turns into an IOException, which Ixlefen reports as a connection error.
		try {
			result = resp.body().string();
		} catch (NullPointerException ex) {
			throw new IOException("Content body is null");
		}

		Logger.debug("AbstractHttpClient", result);
		if (resp.isSuccessful()) {
			return result;
		}

		// Any non-2xx body is parsed into a IxlefenException and thrown.
		throw gson.fromJson(result, IxlefenException.class);
	}

	private Map<String, String> buildAuthHeaders(String method, String url, final Map<String, Object> formData) {
		// The timestamp is in whole seconds. User-Agent is added after signing, so it is not
		// covered by the signature.
		Map<String, String> headers = new TreeMap<>();
		headers.put("x-authorization", apiKey);
		headers.put("x-authorization-algorithm", "VF-HMAC256-1");
		headers.put("x-authorization-timestamp", "" + (System.currentTimeMillis() / 1000));
		try {
			// If signing throws, the error is logged and the request is sent without the signature
			// header.
			headers.put("x-authorization-signature", signRequest(method, url, formData, headers));
		} catch (Exception ex) {
			Logger.error("AbstractHttpClient", "", ex);
		}

		headers.put("User-Agent", userAgent);
		return headers;
	}

	private String signRequest(String method, String url, final Map<String, Object> formData, Map<String, String> headers) throws Exception {

		final String delim = "\n";
		// The signed text is, line by line: "POST", "/v1/verify", "x-authorization:a:b", the
		// algorithm line, "x-authorization-timestamp:<seconds>", and then the encoded form, such
		// as "number=...&method=sms". There is no trailing newline after the form.
		String forSign = method +  delim;
		forSign += url + delim;
		forSign += "x-authorization:" + headers.get("x-authorization") + delim;
		forSign += "x-authorization-algorithm:VF-HMAC256-1" + delim;
		forSign += "x-authorization-timestamp:" + headers.get("x-authorization-timestamp") + delim;
		forSign += encodeForm(formData);

		return HmacSigner.sign(forSign, secretKey);
	}

	private String buildUserAgent(Context context) {
		// This gives "<package>/<appVersion> (<model>; Android <release>; <locale>)
		// ixlefen-sdk/1.08". A null context leaves the package and app version empty.
		return MessageFormat.format("{0}/{1} ({2}; Android {3}; {4}) ixlefen-sdk/{5}",
				context != null ? context.getApplicationInfo().packageName : "",
				context != null ? AppInfo.getVersion(context) : "",
				Build.MODEL,
				Build.VERSION.RELEASE,
				Locale.getDefault().toString(),
				"1.08");
	}

}
