/*
 * Wraps one shared OkHttp client. Builder gathers a method, URL, headers, an optional body and an
 * optional progress listener, and build turns them into an OkHttp Request, adding the current
 * account's bearer token unless the caller set Authorization. execute and executeAsync turn build
 * errors into IOExceptions, so callers handle a single failure type. With a progress listener the
 * call goes through a clone of the client whose network interceptor wraps the response body in
 * ProgressResponseBody, which counts bytes as they are read.
 */
package com.melvovel.aiq.utils;

import android.util.Log;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.protocol.AiqAccount;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.json.JSONObject;

/**
 * Builds and sends the app's HTTP requests. Every request carries the logged-in account's token as
 * "Authorization: Bearer token", unless the caller sets Authorization itself.
 * <p>
 * Example: {@code new HttpHelper2.Builder().post(url).body(json).execute()}.
 */
public final class HttpHelper2 {

    private static final String TAG = HttpHelper2.class.getSimpleName();

    /**
     * Used by body(JSONObject), and public so callers can build JSON bodies themselves.
     */
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String BEARER_PREFIX = "Bearer ";

    /**
     * The timeouts apply to each operation, not to the whole call: a read fails only when no data
     * arrives for 60 seconds.
     */
    private static final long CONNECT_TIMEOUT_SECONDS = 15;
    private static final long READ_TIMEOUT_SECONDS = 60;
    private static final long WRITE_TIMEOUT_SECONDS = 60;

    /**
     * Shared by all requests, so connections and threads are pooled.
     */
    private static final OkHttpClient client = createClient();

    private HttpHelper2() {
    }

    /**
     * Told of download progress while the response body is read.
     */
    public interface ProgressListener {
        /**
         * @param bytesRead     bytes of the body read so far
         * @param contentLength the body's length (always known and above 0 here)
         * @param done          true once the body has been read to its end
         */
        void update(long bytesRead, long contentLength, boolean done);
    }

    /**
     * A body that streams the input when the request is sent, and closes it. Its length is
     * unknown, so it goes out chunked, and it can be sent only once. A null or unparsable content
     * type sends no Content-Type.
     */
    public static RequestBody getRequestBody(final InputStream stream, final String contentType) {
        // The content type is parsed once, when the body is made, not on each send.
        final MediaType mediaType = parse(contentType);
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                // -1 is OkHttp's marker for an unknown length.
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The stream is closed even when writing fails midway, so passing a stream here
                // hands over its ownership.
                Source source = Okio.source(stream);
                try {
                    sink.writeAll(source);
                } finally {
                    try {
                        source.close();
                    } catch (IOException e) {
                        Log.w(TAG, "Could not close request stream", e);
                    }
                }
            }
        };
    }

    private static MediaType parse(String contentType) {
        // MediaType.parse gives null for text it can't parse, so a null and a malformed type both
        // end up as no Content-Type.
        return contentType == null ? null : MediaType.parse(contentType);
    }

    private static OkHttpClient createClient() {
        // Configured once at class load; clones made for progress reporting inherit these
        // timeouts.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return okHttpClient;
    }

    /**
     * Collects one request. A method with its URL must be given before execute or executeAsync.
     */
    public static final class Builder {

        /**
         * Null until get, post, put or delete is called; build refuses to run without both a
         * method and a URL.
         */
        private String method;
        private String url;
        private RequestBody body;
        /**
         * OkHttp's Headers.Builder is used so that set and removeAll follow OkHttp's
         * case-insensitive matching of header names.
         */
        private final Headers.Builder headers = new Headers.Builder();
        private ProgressListener progressListener;

        public Builder get(String url) {
            return method("GET", url);
        }

        public Builder post(String url) {
            return method("POST", url);
        }

        public Builder put(String url) {
            return method("PUT", url);
        }

        public Builder delete(String url) {
            return method("DELETE", url);
        }

        /**
         * Sends the object as application/json.
         */
        public Builder body(JSONObject json) {
            // json must not be null; the text is encoded with the media type's UTF-8 charset.
            this.body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
            return this;
        }

        public Builder body(RequestBody body) {
            this.body = body;
            return this;
        }

        /**
         * Streams the file's content with the given content type.
         */
        public Builder body(File file, String contentType) {
            // The file is read when the request is sent, not now, and its length is known, so it
            // is not sent chunked.
            this.body = RequestBody.create(parse(contentType), file);
            return this;
        }

        /**
         * Streams the input with the given content type; a null input sends an empty body.
         */
        public Builder body(InputStream stream, String contentType) {
            if (stream == null) {
                // An empty array gives a body of length 0 that still carries the requested content
                // type.
                this.body = RequestBody.create(parse(contentType), new byte[0]);
            } else {
                this.body = getRequestBody(stream, contentType);
            }
            return this;
        }

        /**
         * Sets a header, replacing an earlier value of the same name. A null value removes it.
         */
        public Builder header(String name, String value) {
            if (name != null) {
                if (value == null) {
                    // removeAll drops every value of that name, including one set earlier through
                    // headers(Map).
                    headers.removeAll(name);
                } else {
                    headers.set(name, value);
                }
            }
            return this;
        }

        /**
         * Sets each header of the map; a null map adds nothing.
         */
        public Builder headers(Map<String, String> headers) {
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // Each entry goes through header, so a null value removes that header and a
                    // null key is skipped.
                    header(header.getKey(), header.getValue());
                }
            }
            return this;
        }

        /**
         * Reports the progress of reading the response body. Only responses with a known
         * Content-Length are reported.
         */
        public Builder onProgress(ProgressListener listener) {
            // Null turns progress reporting off, and the shared client is then used.
            this.progressListener = listener;
            return this;
        }

        /**
         * Sends the request and waits for the response, which is returned whatever its status.
         * The caller must close the response body.
         *
         * @throws IOException on network failures, or when the request can't be built (for
         *                     example a missing or malformed URL)
         */
        public Response execute() throws IOException {
            Request request;
            try {
                // Building is put off until now, so the token is read at send time and belongs to
                // the account that is logged in then.
                request = build();
            } catch (IllegalArgumentException | IllegalStateException e) {
                throw new IOException("Invalid request [method, url]: [" + method + ", " + url + "]", e);
            }
            return getClient().newCall(request).execute();
        }

        /**
         * Queues the request; the callback is called on an OkHttp thread. A request that can't be
         * built goes straight to onFailure, with a null request.
         */
        public void executeAsync(Callback callback) {
            Request request;
            try {
                request = build();
            } catch (IllegalArgumentException | IllegalStateException e) {
                // This failure is reported on the caller's thread, unlike network results, which
                // arrive on OkHttp's threads.
                callback.onFailure(null, new IOException("Invalid request [method, url]: [" + method + ", " + url + "]", e));
                return;
            }
            getClient().newCall(request).enqueue(callback);
        }

        /**
         * A later verb call overwrites the earlier method and URL; the body and headers stay.
         */
        private Builder method(String method, String url) {
            this.method = method;
            this.url = url;
            return this;
        }

        private Request build() {
            // Checked before any OkHttp call, so a missing URL gives a clear message instead of a
            // library error.
            if (method == null || url == null) {
                throw new IllegalStateException("No method or URL given");
            }
            Request.Builder builder = new Request.Builder().url(url);

            // No account or an empty token sends no Authorization, and an Authorization value set
            // by the caller, even an empty one, is kept instead of the token.
            String token = getToken();
            if (!StringUtils.isEmpty(token) && headers.get(AUTHORIZATION_HEADER) == null) {
                builder.header(AUTHORIZATION_HEADER, BEARER_PREFIX + token);
            }
            // Copied with Request.Builder.header, which replaces any earlier value of the same
            // name.
            Headers explicitHeaders = headers.build();
            for (int i = 0; i < explicitHeaders.size(); i++) {
                builder.header(explicitHeaders.name(i), explicitHeaders.value(i));
            }

            RequestBody requestBody = body;
            // GET and DELETE go out without a body when none was set.
            if (requestBody == null && ("POST".equals(method) || "PUT".equals(method))) {
                // OkHttp refuses POST and PUT without a body.
                requestBody = RequestBody.create(null, new byte[0]);
            }
            builder.method(method, requestBody);
            return builder.build();
        }

        private OkHttpClient getClient() {
            // Without a listener every request shares the one client, whose network interceptor
            // list stays empty.
            if (progressListener == null) {
                return client;
            }
            // A clone shares the pools of the shared client but has its own interceptor list.
            OkHttpClient progressClient = client.clone();
            // Copied into a final local so the interceptor keeps this listener even if the builder
            // is changed later.
            final ProgressListener listener = progressListener;
            progressClient.networkInterceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Response response = chain.proceed(chain.request());
                    // Only the body is replaced; newBuilder copies the status, headers and
                    // everything else.
                    return response.newBuilder()
                            .body(new ProgressResponseBody(response.body(), listener))
                            .build();
                }
            });
            return progressClient;
        }

        private static String getToken() {
            // A logged-out state, with no account, gives null, and build then adds no
            // Authorization header.
            AiqAccount account = AiqAccountManager.getInstance().getAccount();
            return account == null ? null : account.getToken();
        }
    }

    /**
     * Counts the bytes read from the wrapped body and reports them.
     */
    private static final class ProgressResponseBody extends ResponseBody {

        private final ResponseBody body;
        private final ProgressListener listener;
        /**
         * Created on the first call to source() and reused afterwards, so counting continues
         * across calls and the wrapped source is buffered only once.
         */
        private BufferedSource source;

        ProgressResponseBody(ResponseBody body, ProgressListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            // Delegated, so callers see the server's Content-Length, or -1 when it is unknown.
            return body.contentLength();
        }

        @Override
        public BufferedSource source() throws IOException {
            if (source == null) {
                // The length is read once, here, and handed to the counting source.
                source = Okio.buffer(countingSource(body.source(), body.contentLength()));
            }
            return source;
        }

        private Source countingSource(Source delegate, final long contentLength) {
            return new ForwardingSource(delegate) {
                private long totalBytesRead;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // -1 from the delegate marks the end of the body and is not added to the
                    // total.
                    boolean done = bytesRead == -1;
                    if (!done) {
                        totalBytesRead += bytesRead;
                    }
                    // An unknown or zero length gives no meaningful progress, so nothing is
                    // reported.
                    if (contentLength > 0) {
                        // Example: a 1000-byte body read as 600 bytes, then 400, then the end
                        // reports (600, 1000, false), (1000, 1000, false) and (1000, 1000, true).
                        listener.update(totalBytesRead, contentLength, done);
                    }
                    // The delegate's count is returned unchanged, so the reader gets the same data
                    // as it would without counting.
                    return bytesRead;
                }
            };
        }
    }
}
