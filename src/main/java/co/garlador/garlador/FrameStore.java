package co.garlador.garlador;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A frames folder that keeps a range of frames and renumbers them, for the highlight strategy.
 */
class FrameStore extends FrameBuffer {
    FrameStore(File recordingDirectory) {
        super(recordingDirectory);
    }

    static FrameStore create(File recordingDirectory) {
        return new FrameStore(recordingDirectory);
    }

    void saveFrame(Frame frame, int frameNumber) {
        // The native code writes the frame into directory as a file named by frameNumber.
        JNI.saveFrame(frame.getData(), directory.toString(), frameNumber);
    }

    /**
     * A frame that is already gone is ignored.
     */
    void deleteFrame(int frameNumber) {
        // The result of delete is ignored.
        new File(directory, Integer.toString(frameNumber)).delete();
    }

    /**
     * Deletes every frame outside start..end, keeping that range.
     */
    void deleteFrames(int start, int end) {
        for (File frame : listFrames()) {
            // parseInt throws NumberFormatException for any name that is not a number.
            int frameNumber = Integer.parseInt(frame.getName());
            // For example, start 3 and end 7 keep frames 3 through 7.
            if (frameNumber < start || frameNumber > end) {
                frame.delete();
            }
        }
    }

    /**
     * Renumbers frames start..end to 0..end-start. Going up from start, a new name is never one
     * still to be moved.
     */
    void reindexFrames(int start, int end) {
        for (int i = start; i <= end; i++) {
            File frame = new File(directory, Integer.toString(i));
            // For example, with start 5, frame 5 becomes 0 and frame 6 becomes 1. A number missing
            // from the range just makes renameTo return false.
            frame.renameTo(new File(directory, Integer.toString(i - start)));
        }
    }

    @Override
    List<File> listFrames() {
        File[] files = directory.listFiles();
        if (files == null) {
            // A missing or unreadable folder gives an empty list.
            return new ArrayList<>();
        }
        // Numeric order, so frame 10 follows frame 9.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Integer.parseInt(f1.getName()) - Integer.parseInt(f2.getName());
            }
        });
        // The list is fixed-size, so callers cannot add or remove entries.
        return Arrays.asList(files);
    }
}
