/*
 * Stand-in for the phone's camera (JSR-135), for runs and tests in the emulator.
 *
 * The Player that Manager.createPlayer answers for "capture://image" and "capture://video". It
 * follows the JSR-135 life cycle (UNREALIZED, REALIZED, PREFETCHED, STARTED, CLOSED) and has one
 * control, a VideoControl that shows a preview Item and takes snapshot pictures.
 */
package javax.microedition.media;

import java.util.Vector;

import org.microemu.MIDletBridge;

/**
 * A live camera source: it has no duration, and its media time runs while it is started.
 */
final class CameraPlayer implements Player {

    private static final String VIDEO_CONTROL = "VideoControl";

    private static final String VIDEO_CONTROL_FULL = "javax.microedition.media.control.VideoControl";

    private final CameraVideoControl videoControl = new CameraVideoControl(this);

    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();

    /** Volatile so that isClosed() needs no lock (the VideoControl calls it under its own). */
    private volatile int state = UNREALIZED;

    /** Media time in microseconds gathered in earlier STARTED periods. */
    private long mediaTime;

    /** When the current STARTED period began (System.currentTimeMillis), or -1 if not started. */
    private long startedAt = -1;

    CameraPlayer() {
    }

    /** True for "capture://image" and "capture://video", with or without "?parameters". */
    static boolean isCameraLocator(String locator) {
        if (locator == null) {
            return false;
        }
        int query = locator.indexOf('?');
        String device = query < 0 ? locator : locator.substring(0, query);
        return device.equals("capture://image") || device.equals("capture://video");
    }

    public synchronized void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            realize();
        }
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        checkNotClosed();
        if (state == STARTED) {
            return;
        }
        prefetch();
        state = STARTED;
        startedAt = System.currentTimeMillis();
        videoControl.playerStarted();
        notifyListeners(PlayerListener.STARTED, Long.valueOf(mediaTime));
    }

    public synchronized void stop() throws MediaException {
        checkNotClosed();
        if (state != STARTED) {
            return;
        }
        mediaTime = currentMediaTime();
        startedAt = -1;
        state = PREFETCHED;
        notifyListeners(PlayerListener.STOPPED, Long.valueOf(mediaTime));
    }

    public synchronized void deallocate() {
        checkNotClosed();
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
                // stop() of this player does not throw
            }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        if (state == STARTED) {
            mediaTime = currentMediaTime();
            startedAt = -1;
        }
        state = CLOSED;
        MIDletBridge.removeMediaPlayer(this);
        notifyListeners(PlayerListener.CLOSED, null);
        listeners.removeAllElements();
    }

    /** A live camera cannot be repositioned. */
    public synchronized long setMediaTime(long now) throws MediaException {
        checkRealized();
        throw new MediaException("the camera is a live source; its media time cannot be set");
    }

    public synchronized long getMediaTime() {
        checkNotClosed();
        return currentMediaTime();
    }

    public synchronized int getState() {
        return state;
    }

    /** A live camera has no duration. */
    public synchronized long getDuration() {
        checkNotClosed();
        return TIME_UNKNOWN;
    }

    /** The stand-in camera's frames are PNG pictures. */
    public synchronized String getContentType() {
        checkRealized();
        return "image/png";
    }

    /** Accepted and ignored: a live source does not loop. */
    public synchronized void setLoopCount(int count) {
        checkNotClosed();
        if (state == STARTED) {
            throw new IllegalStateException("player is started");
        }
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
    }

    public synchronized void addPlayerListener(PlayerListener listener) {
        checkNotClosed();
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public synchronized void removePlayerListener(PlayerListener listener) {
        checkNotClosed();
        listeners.removeElement(listener);
    }

    public synchronized Control[] getControls() {
        checkRealized();
        return new Control[] { videoControl };
    }

    /** "VideoControl" (or its full class name) answers the VideoControl; other names null. */
    public synchronized Control getControl(String controlType) {
        if (controlType == null) {
            throw new IllegalArgumentException("control type is null");
        }
        checkRealized();
        if (controlType.equals(VIDEO_CONTROL) || controlType.equals(VIDEO_CONTROL_FULL)) {
            return videoControl;
        }
        return null;
    }

    boolean isClosed() {
        return state == CLOSED;
    }

    private long currentMediaTime() {
        if (startedAt < 0) {
            return mediaTime;
        }
        return mediaTime + (System.currentTimeMillis() - startedAt) * 1000L;
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
    }

    private void checkRealized() {
        checkNotClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("player is not realized");
        }
    }

    private void notifyListeners(String event, Object eventData) {
        PlayerListener[] current = listeners.toArray(new PlayerListener[0]);
        for (int i = 0; i < current.length; i++) {
            current[i].playerUpdate(this, event, eventData);
        }
    }
}
