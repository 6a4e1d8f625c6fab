/*
 * Stand-in for the phone's camera (JSR-135), for runs and tests in the emulator.
 *
 * The JSR-135 VideoControl interface, cut down to the members the MIDlet calls, plus the two
 * display-mode constants. MicroEmulator 2.0.4 has no VideoControl of its own.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Controls the display of video (here: the camera picture) and takes snapshots.
 */
public interface VideoControl extends Control {

    /** Display mode in which {@link #initDisplayMode} returns a GUI object (an lcdui Item). */
    int USE_GUI_PRIMITIVE = 0;

    /** Display mode in which the video is drawn directly onto a Canvas. */
    int USE_DIRECT_VIDEO = 1;

    /**
     * Chooses how the video is shown. With {@link #USE_GUI_PRIMITIVE} and a null argument (or the
     * argument "javax.microedition.lcdui.Item") it returns an lcdui Item to append to a Form.
     *
     * @throws IllegalStateException if the display mode was already set
     * @throws IllegalArgumentException if the mode or argument is not supported
     */
    Object initDisplayMode(int mode, Object arg);

    /**
     * Shows or hides the video.
     *
     * @throws IllegalStateException if initDisplayMode has not been called
     */
    void setVisible(boolean visible);

    /**
     * Takes a picture and returns it encoded.
     *
     * @param imageType null for the default encoding, or e.g. "encoding=png", "encoding=jpeg"
     * @throws MediaException if the requested encoding is not supported
     * @throws IllegalStateException if initDisplayMode has not been called
     */
    byte[] getSnapshot(String imageType) throws MediaException;
}
