/*
 * Signs requests with the Hawk header scheme. generateHeader takes a timestamp from Clock, draws a
 * random nonce, hashes the payload if one is given, builds the normalized string, signs it with an
 * HMAC of the key and assembles the header attributes. Each instance holds only its id, key and
 * algorithm, and all instances share one SecureRandom.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okio.Buffer;
import okio.ByteString;

/** Builds Hawk Authorization headers for one id and key. */
final class HawkSigner {
    /**
     * Pairs the JCA name of the MAC with that of the payload digest; there is only one pair.
     */
    enum Algorithm {
        HMAC_SHA256("HmacSHA256", "SHA-256");

        final String macName;
        final String digestName;

        Algorithm(String macName, String digestName) {
            this.macName = macName;
            this.digestName = digestName;
        }
    }

    private static final Random random = new SecureRandom();

    private final String id;
    private final String key;
    private final Algorithm algorithm;

    HawkSigner(@NonNull String id, @NonNull String key, @NonNull Algorithm algorithm) {
        this.id = id;
        this.key = key;
        this.algorithm = algorithm;
    }

    /**
     * Returns the Authorization header value for a request. The payload hash is included only
     * when payload is given; contentType is then the body's type without parameters.
     */
    @NonNull
    String generateHeader(@NonNull URI uri, @NonNull String method, @Nullable String contentType,
                          @Nullable String ext, @Nullable Buffer payload) throws IOException {
        // Seconds since the epoch from Clock's server-corrected time, so a learned offset shifts
        // the timestamp.
        long ts = Clock.nowMillis() / 1000;
        // Masking the sign bit keeps the value non-negative; base 36 gives at most 13 characters
        // of digits and lowercase letters.
        String nonce = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        String hash = payload != null ? payloadHash(contentType, payload) : null;

        // The raw, still-encoded path and query, as they appear in the request line.
        String resource = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        // When the URI has no port, 443 is used for https and 80 otherwise.
        int port = uri.getPort() != -1 ? uri.getPort() : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
        // Field order and the final newline are part of the signed string; absent hash or ext
        // leave empty lines, and any change makes the mac differ from the server's.
        String normalized = "hawk.1.header\n"
                + ts + "\n"
                + nonce + "\n"
                + method.toUpperCase(Locale.ENGLISH) + "\n"
                + resource + "\n"
                + uri.getHost().toLowerCase(Locale.ENGLISH) + "\n"
                + port + "\n"
                + (hash != null ? hash : "") + "\n"
                + (ext != null ? ext : "") + "\n";

        String mac;
        try {
            // A new Mac per call, so calls on several threads share no MAC state.
            Mac hmac = Mac.getInstance(algorithm.macName);
            hmac.init(new SecretKeySpec(key.getBytes(Bytes.UTF8), algorithm.macName));
            mac = ByteString.of(hmac.doFinal(normalized.getBytes(Bytes.UTF8))).base64();
        } catch (GeneralSecurityException e) {
            // Security errors become IOException, the method's only checked exception.
            throw new IOException("Failed to sign request", e);
        }

        StringBuilder header = new StringBuilder("Hawk id=\"").append(id)
                .append("\", ts=\"").append(ts)
                .append("\", nonce=\"").append(nonce).append('"');
        // hash and ext appear as attributes only when they were also in the signed string.
        if (hash != null) header.append(", hash=\"").append(hash).append('"');
        if (ext != null) header.append(", ext=\"").append(ext).append('"');
        header.append(", mac=\"").append(mac).append('"');
        return header.toString();
    }

    /** base64(digest("hawk.1.payload\n<content type>\n<body>\n")) */
    private String payloadHash(@Nullable String contentType, @NonNull Buffer payload) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm.digestName);
            digest.update(("hawk.1.payload\n" + contentType + "\n").getBytes(Bytes.UTF8));
            // snapshot() reads the body without consuming the buffer, so it can still be sent.
            digest.update(payload.snapshot().toByteArray());
            digest.update((byte) '\n');
            return ByteString.of(digest.digest()).base64();
        } catch (GeneralSecurityException e) {
            throw new IOException("Failed to hash payload", e);
        }
    }
}
