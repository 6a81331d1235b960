/*
 * Stores CaptureConfig recordings as JSON in the per-identifier state file given by
 * GarladorUtils.stateFileFor and reads them back with Gson. It also reports whether a recording's
 * directory exists and passes recordings that pass isValid to a MediaEncoder. File reads and
 * writes run on the calling thread, and their failures are logged rather than thrown.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;

class RecordingStore {
    static final AtomicBoolean saving = new AtomicBoolean(false);

    private final Context appContext;
    private final Gson serializer;
    private Handler handler;

    public RecordingStore(Context context, Gson serializer) {
        this.handler = GarladorUtils.createBackgroundHandler("RecordingPersistentStoreHandler");
        // Keeping the application context means the store does not hold on to an Activity.
        this.appContext = context.getApplicationContext();
        this.serializer = serializer;
    }

    public void save(CaptureConfig recording) {
        String serializedState = serializer.toJson(recording);
        File file = GarladorUtils.stateFileFor(appContext, recording.getIdentifier());
        FileWriter writer = null;
        try {
            // FileWriter replaces any previous contents of the file and encodes with the platform
            // default charset.
            writer = new FileWriter(file);
            writer.write(serializedState);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Logger.debugFormatted("Failed to save state of recording '%s' to disk: %s",
                    recording.getIdentifier(), Logger.stackTraceToString(e));
        } finally {
            // This also closes the writer when an exception is thrown before the explicit close is
            // reached.
            GarladorUtils.closeQuietly(writer);
        }
    }

    @Nullable
    public CaptureConfig load(String identifier) {
        return loadFromFile(GarladorUtils.stateFileFor(appContext, identifier));
    }

    @Nullable
    public CaptureConfig loadFromFile(File file) {
        CaptureConfig recording = null;
        FileReader reader = null;
        try {
            // A missing file yields null without any log line.
            if (file.exists()) {
                reader = new FileReader(file);
                JsonReader serializedReader = serializer.newJsonReader(reader);
                recording = serializer.fromJson(serializedReader, CaptureConfig.class);
                recording.matchesConfig(RecordingConfig.getDefault());
                reader.close();
                serializedReader.close();
            }
        } catch (Exception e) {
            Logger.debugFormatted("Got exception when deserializing recording, ignoring: %s", e.toString());
            recording = null;
        } finally {
            GarladorUtils.closeQuietly(reader);
        }
        return recording;
    }

    public boolean existsOnDisk(CaptureConfig recording) {
        return existsOnDisk(recording.getIdentifier());
    }

    public boolean existsOnDisk(@NonNull String recordingId) {
        // This checks the recording directory from existingRecordingDir, not the state file that
        // save writes.
        File recordingDir = GarladorUtils.existingRecordingDir(appContext, recordingId);
        return recordingDir.exists();
    }

    /**
     * When the recording is not valid this returns without calling the encoder or the API client.
     */
    void createMedia(@NonNull final MediaEncoder encoder, @NonNull final CaptureConfig recording,
                     @NonNull final ShareConfig config, @NonNull final Share share,
                     @NonNull final ApiClient apiClient,
                     @Nullable final CyclicBarrier barrier) {
        if (!recording.isValid(appContext)) {
            Logger.debug("Not creating media since recording isn't shareable.");
            return;
        }
        encoder.encode(appContext, recording, config, share, apiClient, barrier);
    }
}
