package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the recordings by id, drives their capture, and saves their state with RecordingStore.
 * At most one recording captures continuously at a time.
 */
class Recorder {
    /**
     * Read at start-up: unless set, recordings finished in an earlier run are deleted.
     */
    private static volatile boolean keepCompletedRecordings = false;

    private final Context appContext;
    private final RecordingStore recordingStore;
    /**
     * Keyed by recording id; filled on demand by getCaptureConfig and find.
     */
    private final Map<String, CaptureConfig> recordings = new HashMap<>();

    /**
     * The recording whose capture loop is running, or null.
     */
    @Nullable
    private CaptureConfig current;

    /**
     * The recording last started, running or paused, until it is stopped.
     */
    @Nullable
    private CaptureConfig started;

    Recorder(@NonNull Context appContext, @NonNull RecordingStore recordingStore) {
        this.appContext = appContext;
        this.recordingStore = recordingStore;
    }

    static void setKeepCompletedRecordings(boolean keep) {
        keepCompletedRecordings = keep;
    }

    static boolean isKeepingCompletedRecordings() {
        return keepCompletedRecordings;
    }

    /**
     * Starts capturing the view every frame interval. A paused recording with the same id goes
     * on; a stopped one is replaced by a new recording.
     */
    synchronized void start(@Nullable View view, @Nullable RecordingConfig config) {
        // Stops any running loop and saves every state first, so two recordings never capture
        // continuously at once.
        pause();
        // A null config means the default recording; a finished recording with this id is replaced
        // by a new one.
        current = openRecording(config == null ? RecordingConfig.getDefault() : config);
        // started outlives a later pause, which clears only current, so stop can still finish a
        // paused recording.
        started = current;
        current.scheduleFrame(view);
    }

    /**
     * Captures one frame of the view into the recording, forced in if the config says so.
     */
    synchronized void captureFrame(@Nullable View view, @Nullable RecordingConfig config) {
        if (config == null) {
            config = RecordingConfig.getDefault();
        }
        // Leaves current and started alone, so a running loop is not affected by this single
        // frame.
        openRecording(config).captureFrame(view, config.isForceAdd());
    }

    /**
     * Stops the capture loop and saves every recording's state; a later start goes on.
     */
    synchronized void pause() {
        if (current != null) {
            // Pending work is cancelled before waiting, so no new capture begins while the one in
            // flight finishes.
            current.cancelPending();
            // Lets a capture in flight finish, so the saved state matches the frames on disk.
            current.waitForCaptures();
            current = null;
        }
        // Saves every recording held in memory, including those only captured frame by frame.
        for (CaptureConfig recording : recordings.values()) {
            recordingStore.save(recording);
        }
    }

    /**
     * Finishes the recording last started, running or paused, and saves it. It can still be
     * shared, but a later start with its id begins a new one.
     */
    synchronized void stop() {
        if (started == null) {
            return;
        }
        // Works on started rather than current, so a paused recording is finished as well.
        started.reset();
        // Waits after reset, so the state saved next covers every frame already written.
        started.waitForCaptures();
        recordingStore.save(started);
        current = null;
        started = null;
    }

    /**
     * Passes a score change to the running recording's strategy.
     */
    synchronized void registerScoreChange(int score) {
        // Only a running recording takes score changes; a paused one does not.
        if (current == null) {
            Logger.debug("No recording in progress, ignoring score change");
            return;
        }
        current.getOverflowStrategy().registerScoreChange(score);
    }

    /**
     * Returns the recording with the config's id, from memory or from its saved state, or a new
     * one built from the config.
     */
    @NonNull
    synchronized CaptureConfig getCaptureConfig(@NonNull RecordingConfig config) {
        // find may load the saved state from disk and keep it in memory.
        CaptureConfig recording = find(config.getRecordingId());
        if (recording == null) {
            recording = config.build(appContext);
            // Kept so later lookups by this id return the same instance.
            recordings.put(config.getRecordingId(), recording);
        }
        return recording;
    }

    /**
     * @return the number of frames of the recording, 0 if there is none
     */
    synchronized int getNumberOfFrames(@NonNull String name) {
        CaptureConfig recording = find(name);
        return recording == null ? 0 : recording.getFrameFiles().size();
    }

    /**
     * @return the recording's playback rate, adjusted to the rate it was captured at; 0 if there
     * is no recording
     */
    synchronized int getFrameRate(@NonNull String name) {
        CaptureConfig recording = find(name);
        return recording == null ? 0 : recording.getAdjustedPlaybackFrameRate();
    }

    /**
     * @return the frame paths, playback rate and last-frame delay of the recording, or null if
     * there is none
     */
    @Nullable
    synchronized PreviewData getPreviewData(@Nullable String name, @NonNull String sessionId) {
        Logger.annotate("sessionId", sessionId);
        // A null name means the recording called default, as in deleteRecording.
        CaptureConfig recording = find(name == null ? "default" : name);
        if (recording == null) {
            return null;
        }
        List<File> frames = recording.getFrameFiles();
        if (recording.hasOverlay() && !frames.isEmpty()) {
            // As in the shared media, the last frame shows the overlay. It is stored as a frame
            // file so the preview can load it.
            Bitmap lastFrame = BitmapFactory.decodeFile(frames.get(frames.size() - 1).getPath());
            if (lastFrame != null) {
                Bitmap overlayFrame =
                        MediaEncoder.withLastFrameOverlay(appContext, recording, lastFrame);
                // Copied before the last entry is replaced, so the list from getFrameFiles is not
                // changed.
                frames = new ArrayList<>(frames);
                frames.set(frames.size() - 1,
                        recording.storeOverlayFrame(appContext, overlayFrame));
            }
        }
        String[] framePaths = new String[frames.size()];
        for (int i = 0; i < framePaths.length; i++) {
            framePaths[i] = frames.get(i).getPath();
        }
        return new PreviewData(framePaths, recording.getAdjustedPlaybackFrameRate(),
                recording.getLastFrameDelay());
    }

    /**
     * Stops the recording if it is running, then deletes its folder: frames, state and media.
     */
    synchronized void deleteRecording(@Nullable String name) {
        if (name == null) {
            name = "default";
        }
        // Clears current and started when they hold this id, so neither points at a deleted
        // recording.
        if (current != null && current.getIdentifier().equals(name)) {
            current.cancelPending();
            current = null;
        }
        if (started != null && started.getIdentifier().equals(name)) {
            started = null;
        }
        // Removed from memory as well as disk, so find cannot bring it back.
        recordings.remove(name);
        GarladorUtils.deleteRecursively(GarladorUtils.existingRecordingDir(appContext, name));
    }

    /**
     * Like getCaptureConfig, but a stopped recording is deleted and a new one begins in its place.
     */
    @NonNull
    private CaptureConfig openRecording(@NonNull RecordingConfig config) {
        CaptureConfig recording = getCaptureConfig(config);
        if (recording.isFinished()) {
            deleteRecording(config.getRecordingId());
            // This call builds a new recording, since deleteRecording removed both the entry and
            // its folder.
            recording = getCaptureConfig(config);
        }
        return recording;
    }

    /**
     * Looks the recording up in memory, then on disk; null if it is in neither.
     */
    @Nullable
    private CaptureConfig find(@NonNull String id) {
        CaptureConfig recording = recordings.get(id);
        // The disk check keeps an unknown id from attempting a load.
        if (recording == null && recordingStore.existsOnDisk(id)) {
            recording = recordingStore.load(id);
            // A failed load is not kept, so the next lookup tries the disk again.
            if (recording != null) {
                recordings.put(id, recording);
            }
        }
        return recording;
    }
}
