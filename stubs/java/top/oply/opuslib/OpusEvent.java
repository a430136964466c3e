// Stand-in for opuslib (top.oply.opuslib), the Opus codec wrapper: receiver of player events. Callers
// override both methods; the base ignores events.
package top.oply.opuslib;

import android.content.Context;

public class OpusEvent {
    public static final int PLAYING_FINISHED = 1001;
    public static final int PLAYING_FAILED = 1003;

    protected final Context mContext;

    public OpusEvent(Context context) {
        mContext = context;
    }

    public void sendEvent(int eventType) {
    }

    /** Position and total time in seconds. */
    public void sendProgressEvent(long position, long totalTime) {
    }
}
