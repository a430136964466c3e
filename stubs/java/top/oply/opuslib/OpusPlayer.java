// Stand-in for opuslib (top.oply.opuslib): the native Opus player is not rebuilt; play() reports
// failure through the event sender and nothing ever plays.
package top.oply.opuslib;

public class OpusPlayer {
    private static OpusPlayer sInstance;
    private OpusEvent mEventSender;

    public static synchronized OpusPlayer getInstance() {
        if (sInstance == null) sInstance = new OpusPlayer();
        return sInstance;
    }

    public void setEventSender(OpusEvent eventSender) {
        mEventSender = eventSender;
    }

    public void play(String path) {
        if (mEventSender != null) mEventSender.sendEvent(OpusEvent.PLAYING_FAILED);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void release() {
    }

    public boolean isWorking() {
        return false;
    }

    /** Duration of the playing file in seconds. */
    public long getDuration() {
        return 0;
    }
}
