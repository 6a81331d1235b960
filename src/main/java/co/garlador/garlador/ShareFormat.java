package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;

/**
 * The media formats a recording is encoded to and shared as.
 */
enum ShareFormat {
    /**
     * The suffix names the output and temp files; the MIME type describes the shared media.
     */
    GIF(".gif", "image/gif"),
    MP4(".mp4", "video/mp4");

    final String suffix;
    final String mimeType;

    ShareFormat(String suffix, String mimeType) {
        this.suffix = suffix;
        this.mimeType = mimeType;
    }

    /**
     * True when one of the device's encoders produces this format.
     */
    boolean isSupported(@NonNull Context context) {
        // Asks for the encoders on every call; false when none of them produces this format.
        for (MediaEncoder encoder : MediaEncoder.getEncoders(context)) {
            if (encoder.getFormat() == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * The file the encoded recording is shared from.
     */
    @NonNull
    File getOutputFile(@NonNull Context context, @NonNull String recordingId) {
        // The last argument picks the output file over the temp one; both use the same id and
        // suffix.
        return GarladorUtils.outputFile(context, recordingId, suffix, false);
    }

    /**
     * The file an encoder writes to before it is moved to the output file.
     */
    @NonNull
    File getTempFile(@NonNull Context context, @NonNull String recordingId) {
        return GarladorUtils.outputFile(context, recordingId, suffix, true);
    }
}
