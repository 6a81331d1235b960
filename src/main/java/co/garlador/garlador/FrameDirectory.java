package co.garlador.garlador;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A class for storing and deleting frames in a directory.
 *
 */
class FrameDirectory extends FrameBuffer {
    public FrameDirectory(File recordingDirectory) {
        super(recordingDirectory);
    }

    public static FrameDirectory create(File recordingDirectory) {
        return new FrameDirectory(recordingDirectory);
    }

    /**
     * Save a frame in this directory with the given frame number.
     *
     * @param frame       the frame to save
     * @param frameNumber the frame number to give the saved frame
     */
    public void saveFrame(Frame frame, int frameNumber) {
        JNI.saveFrame(frame.getData(), directory.toString(), frameNumber);
    }

    /**
     * Return an in-order list of this directory's frames' files.
     *
     * @return a list of this directory's frame files
     */
    @Override
    List<File> listFrames() {
        File[] files = directory.listFiles();

        // Null means the path is not a readable directory, so an empty list is returned instead.
        if (files == null) {
            Logger.warn("Could not get frames from invalid directory: %s", directory.toString());
            return new ArrayList<>();
        }

        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return compareFiles(o1, o2);
            }

            public int compareFiles(File f1, File f2) {
                // Orders numerically so frame 10 follows frame 9; a file whose name is not an
                // integer throws NumberFormatException.
                return parseIndex(f1) - parseIndex(f2);
            }

            private int parseIndex(File f) {
                return Integer.parseInt(f.getName());
            }
        });

        return Arrays.asList(files);
    }

    /**
     * Delete the appropriate frames with the given frame number and frame sampling rate.
     *
     * @param frameNumber the highest frame number to consider for deletion
     * @param rate        the sampling rate to use while deleting frames
     * @return the number of deleted frames
     */
    public int deleteFrames(int frameNumber, int rate) {
        // Keeps the newest frame when it falls on a multiple of rate, so it is not deleted by the
        // loop below.
        if (frameNumber % rate == 0) {
            frameNumber -= 1;
        }

        int deletedCount = 0;
        // Deletes the frames halfway between multiples of rate: with rate 4 and frameNumber 15,
        // files 2, 6, 10 and 14 go, leaving 0, 4, 8 and 12. A rate of 0 throws
        // ArithmeticException.
        for (int i = rate / 2; i <= frameNumber; i += rate) {
            File frame = new File(directory, String.format(Locale.ENGLISH, "%d", i));

            // Files that are already gone are not counted, so the result can be less than the
            // number of indices visited.
            if (frame.delete()) {
                deletedCount += 1;
            }
        }

        return deletedCount;
    }
}
