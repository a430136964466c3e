// Stand-in for opuslib (top.oply.opuslib): the native Opus decoder is not rebuilt, so no file opens
// and callers fall back to another format.
package top.oply.opuslib;

public class OpusTool {
    /** Returns 1 when the file is opened; always 0 (failure) here. */
    public int openOpusFile(String path) {
        return 0;
    }

    public void closeOpusFile() {
    }

    /** Duration of the opened file in seconds, 0 when none is open. */
    public long getTotalDuration() {
        return 0;
    }
}
