package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the latest frames of a recording in a BoundedFrameStore bounded by the capture config's
 * frame limit.
 */
class LatestStrategy extends OverflowStrategy {

    /**
     * Both fields are transient, so state is carried through getState/fromProperties instead
     * of serialization.
     */
    private transient BoundedFrameStore frameStore;
    transient File recordingDirectory;

    protected LatestStrategy(Context context) {
        super(context);
    }

    @Override
    public void configure(CaptureConfig captureConfig) {
        // Must run before onFrame, getFiles or getState, or frameStore is null.
        recordingDirectory = GarladorUtils.recordingDir(context, captureConfig.getIdentifier());
        frameStore = new BoundedFrameStore(recordingDirectory, captureConfig.getMaxFrames());
    }

    @Override
    public String getName() {
        return "latest";
    }

    @Override
    public Map<String, String> getState() {
        Map<String, String> params = new HashMap<String, String>();

        params.put("recordingDirectory", recordingDirectory.getPath());
        params.put("size", Integer.toString(frameStore.size));
        params.put("maxSize", Integer.toString(frameStore.maxSize));

        return params;
    }

    /**
     * Restores state written by getState; a missing or non-numeric value throws during
     * parsing.
     */
    public void fromProperties(Map<String, String> properties) {
        recordingDirectory = new File(properties.get("recordingDirectory"));
        frameStore = BoundedFrameStore.open(recordingDirectory);
        // Size and limit are overwritten after opening so the store matches the saved state.
        frameStore.size = Integer.parseInt(properties.get("size"));
        frameStore.maxSize = Integer.parseInt(properties.get("maxSize"));
    }

    @Override
    public void onFrame(Frame frame, String recordingId) {
        frameStore.add(frame);
    }

    @Override
    public List<File> getFiles() {
        return frameStore.getFiles();
    }

    @Override
    public int getPriority() {
        return frameStore.size;
    }
}
