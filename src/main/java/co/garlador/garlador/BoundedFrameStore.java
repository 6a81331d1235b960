package co.garlador.garlador;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the latest maxSize frames of a recording. Frames go round slots 0..maxSize-1 of the frames
 * folder, so each new frame past the limit overwrites the oldest one.
 */
class BoundedFrameStore {
    private final File directory;

    /**
     * The number of frames added so far, which also gives the next slot: size % maxSize.
     */
    int size;

    /**
     * The most frames kept.
     */
    int maxSize;

    BoundedFrameStore(File recordingDirectory, int maxSize) {
        this.directory = GarladorUtils.framesDir(recordingDirectory);
        this.maxSize = maxSize;
    }

    /**
     * Opens the store of an existing recording folder. The caller then restores size and maxSize.
     */
    static BoundedFrameStore open(File recordingDirectory) {
        // maxSize starts at 0, so add and getFiles must not run until the caller restores it above
        // zero.
        return new BoundedFrameStore(recordingDirectory, 0);
    }

    void add(Frame frame) {
        // The slot wraps, e.g. with maxSize 5 the seventh frame (size 6) goes to slot 1.
        JNI.saveFrame(frame.getData(), directory.toString(), size % maxSize);
        size += 1;
    }

    /**
     * @return the kept frame files, oldest first
     */
    List<File> getFiles() {
        int count = Math.min(size, maxSize);
        // Once the store is full, the oldest frame is in the slot the next frame will overwrite.
        int oldest = size < maxSize ? 0 : size % maxSize;
        List<File> files = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            files.add(new File(directory, Integer.toString((oldest + i) % maxSize)));
        }
        return files;
    }
}
