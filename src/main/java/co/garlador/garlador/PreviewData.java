/*
 * Holds the frame paths, playback rate and last-frame delay a preview needs, exposed through
 * getters marked @Keep so they survive code shrinking.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * The data needed to display a preview of a recording.
 */
public class PreviewData {
    private final String[] framePaths;
    private final int playbackFrameRate;
    private final int lastFrameDelayMs;

    /**
     * The array is stored as passed, and getFramePaths returns that same array.
     */
    PreviewData(String[] framePaths, int playbackFrameRate, int lastFrameDelayMs) {
        this.framePaths = framePaths;
        this.playbackFrameRate = playbackFrameRate;
        this.lastFrameDelayMs = lastFrameDelayMs;
    }

    @Keep
    public String[] getFramePaths() {
        return framePaths;
    }

    @Keep
    public int getPlaybackFrameRate() {
        return playbackFrameRate;
    }

    @Keep
    public int getLastFrameDelayMs() {
        return lastFrameDelayMs;
    }
}
