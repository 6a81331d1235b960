package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Is used for generating an id representing the device we're
 * running on.
 */
class DeviceIdentifier {
    private String deviceId;

    /**
     * The id is computed once at construction; regenerate() replaces it for the rest of this
     * instance's life.
     */
    public DeviceIdentifier(Context context) {
        this.deviceId = computeDeviceId(context);
    }

    /**
     * Returns the device id
     * @return A string that represents the device running this program.
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Replaces the hardware-derived id with a random UUID, so it no longer matches what
     * computeDeviceId would give.
     */
    public void regenerate() {
        this.deviceId = UUID.randomUUID().toString();
    }

    /**
     * Hashes the raw device id with SHA-256 and formats the digest as a UUID,
     * so that ANDROID_ID is not exposed directly.
     */
    private String computeDeviceId(Context context) {
        // Stays null, and is returned as null, only if the runtime has no SHA-256 provider.
        String deviceUniqueIdentifier = null;

        String rawId = readRawId(context);

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // getBytes() uses the platform default charset, so the digest depends on it for
            // non-ASCII input.
            digest.update(rawId.getBytes());
            byte[] digestBytes = digest.digest();
            deviceUniqueIdentifier = formatUuid(digestBytes);
        } catch (NoSuchAlgorithmException e) {
            deviceUniqueIdentifier = null;
        }

        return deviceUniqueIdentifier;
    }

    @SuppressLint("HardwareIds")
    @NonNull
    private String readRawId(Context context) {
        // Use ANDROID_ID and the serial number in combination.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null parts become empty strings so concatenation never yields the text "null"; both
        // missing gives an empty input that still hashes.
        if (androidId == null) androidId = "";

        String serial = Build.SERIAL == null ? "" : Build.SERIAL;

        return androidId + serial;
    }

    /**
     * Takes only the first 16 of the 32 digest bytes: two big-endian longs become the UUID's high
     * and low halves.
     */
    private String formatUuid(byte[] digest){
        ByteBuffer bb = ByteBuffer.wrap(digest);
        return new UUID(bb.getLong(), bb.getLong()).toString();
    }

    @Override
    public String toString() {
        return getDeviceId();
    }
}
