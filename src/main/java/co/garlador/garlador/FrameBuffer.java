package co.garlador.garlador;

import java.io.File;
import java.util.List;

/**
 * A recording's frames folder, where each frame is a file named by its frame number.
 */
abstract class FrameBuffer {
    /**
     * The frames folder inside the recording folder, created if missing. It holds only frames, as
     * every file name is read as a number.
     */
    final File directory;

    /**
     * Each instance is bound to one recording folder, and directory never changes after this.
     */
    FrameBuffer(File recordingDirectory) {
        this.directory = GarladorUtils.framesDir(recordingDirectory);
    }

    /**
     * @return the frame files, in frame order
     */
    abstract List<File> listFrames();
}
