package co.garlador.garlador;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;

/**
 * Adds a Hawk Authorization header to each request and retries once when the server reports its
 * clock in a 401.
 */
class HawkInterceptor implements Interceptor {
    /**
     * Bodies whose content type is in this set are signed without a payload.
     */
    private final Set<String> unhashedContentTypes = new HashSet<>();
    private HawkSigner signer;
    private Object extraData;

    // Regex to match and parse the timestamp value from a Hawk WWW-Authenticate header.
    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("ts=\"([0-9]+)\"");

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = signRequest(chain.request());
        return retryOnUnauthorized(request, chain.proceed(request), chain);
    }

    private Request signRequest(Request source) throws IOException {
        final long start = System.nanoTime();
        Buffer payload = null;
        RequestBody body = source.body();
        String contentKey = null;

        if (body != null) {
            MediaType contentType = body.contentType();
            // The content key joins the body's type and subtype with "/".
            contentKey = contentType.type() + "/" + contentType.subtype();

            // Bodies whose content key is not among the unhashed content types are
            // buffered and handed to the signer as payload.
            if (!unhashedContentTypes.contains(contentKey)) {
                Buffer buffer = new Buffer();
                BufferedSink sink = Okio.buffer(Okio.sink(buffer.outputStream()));
                body.writeTo(sink);
                // Closing the sink flushes the written body into the buffer before it becomes the
                // payload.
                sink.close();
                payload = buffer;
            }
        }

        URI uri = source.url().uri();

        String header = signer.generateHeader(uri, source.method(), contentKey,
                extraData != null ? extraData.toString() : null, payload);

        // Removing first keeps a single Authorization header, since the retry re-signs an
        // already-signed request.
        Request newRequest = source.newBuilder()
                .removeHeader("Authorization")
                .addHeader("Authorization", header)
                .build();

        Logger.logTiming("HawkInterceptor.addAuthHeader", start);
        return newRequest;
    }

    private Response retryOnUnauthorized(Request request, Response response, Chain chain) throws IOException {
        // Retry once on HTTP 401 responses whose Hawk WWW-Authenticate header
        // carries a server timestamp, after adjusting the time offset.
        if (response.code() == 401) {
            String header = response.header("www-authenticate");
            if (header != null && header.startsWith("Hawk")) {
                Matcher m = TIMESTAMP_PATTERN.matcher(header);
                if (m.find()) {
                    // The header's ts is in seconds; the offset is set in milliseconds.
                    long timestamp = Long.parseLong(m.group(1)) * 1000;
                    Clock.setLocalTimeOffset(timestamp - System.currentTimeMillis());
                    // The 401 response is closed before the second request replaces it.
                    response.close();

                    // Only one retry; a second 401 is returned to the caller unchanged.
                    response = chain.proceed(signRequest(request));
                }
            }
        }
        return response;
    }

    /**
     * Builder to make building a HawkInterceptor easier and easier to read.
     */
    public static class Builder {
        private final String hawkId;
        private final String hawkKey;
        /**
         * No setter exists, so every built signer uses HMAC_SHA256.
         */
        private HawkSigner.Algorithm algorithm = HawkSigner.Algorithm.HMAC_SHA256;
        private HawkInterceptor interceptor;

        public Builder(String hawkId, String hawkKey) {
            this.interceptor = new HawkInterceptor();
            this.hawkId = hawkId;
            this.hawkKey = hawkKey;
        }

        public Builder setExtraData(Object extraData) {
            interceptor.extraData = extraData;
            return this;
        }

        public Builder addUnhashedContentType(String contentType) {
            interceptor.unhashedContentTypes.add(contentType);
            return this;
        }

        /**
         * Returns the same instance on every call, and later Builder calls still change it.
         */
        public HawkInterceptor build() {
            interceptor.signer = new HawkSigner(hawkId, hawkKey, algorithm);
            return interceptor;
        }
    }

    /**
     * Instances are created only through Builder.
     */
    private HawkInterceptor() {
    }
}
