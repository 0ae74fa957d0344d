/*
 * Sends form-encoded POST requests through one OkHttp client with 30-second connect and read
 * timeouts. post builds the body and headers from maps, runs the call on the calling thread and
 * returns the Response unread, so the subclass handles the body. encodeForm runs the same map
 * through the same form builder into a string, so a subclass can sign exactly the bytes that are
 * sent.
 */
package io.ixlefen.sdk.api;

import io.ixlefen.sdk.internal.Logger;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

abstract class AbstractHttpClient {

    private OkHttpClient httpClient;

    AbstractHttpClient() {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    Response post(final String url, final Map<String, Object> formData, final Map<String, String> headers) throws IOException {

        RequestBody body = buildFormBody(formData);
        Logger.debug("AbstractHttpClient", "POST " + url + " " + formData);

        Request request = new Request.Builder()
                .url(url)
                .headers(buildHeaders(headers))
                .post(body)
                .build();

        long time = System.currentTimeMillis();
        // execute() blocks until the response headers arrive, so callers must run off the main
        // thread; Ixlefen does this through AsyncTaskWrapper.
        Response response = httpClient.newCall(request).execute();
        time = System.currentTimeMillis() - time;
        Logger.debug("AbstractHttpClient", "Response[" + response.code() + "] received  by " + time + "ms");

        return response;
    }

    /**
     * The form is written to an in-memory buffer and read back as UTF-8, giving the same encoded
     * text that post sends for an unchanged map.
     */
    String encodeForm(final Map<String, Object> formData) throws IOException {
        Buffer sink = new Buffer();
        buildFormBody(formData).writeTo(sink);
        return sink.readUtf8();
    }

    private RequestBody buildFormBody(final Map<String, Object> formData) {
        final FormBody.Builder builder = new FormBody.Builder();
        // Entries with null values are dropped, so a null locale leaves out "language". Each value
        // is sent via toString, so a Method sends its enum name, such as "sms". Field order
        // follows the map's iteration order.
        for (String name : formData.keySet()) {
            if (formData.get(name) != null)
                builder.add(name, formData.get(name).toString());
        }
        return builder.build();
    }

    /**
     * Headers are added in the map's iteration order; ApiClient passes a TreeMap, which sorts them
     * by name.
     */
    private Headers buildHeaders(final Map<String, String> headers) {
        Headers.Builder build = new Headers.Builder();
        for (String key : headers.keySet()) {
            build.add(key, headers.get(key));
        }
        return build.build();
    }
}
