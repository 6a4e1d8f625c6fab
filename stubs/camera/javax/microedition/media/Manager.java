/*
 * Stand-in for the phone's camera (JSR-135), for runs and tests in the emulator.
 *
 * Replaces MicroEmulator 2.0.4's javax.microedition.media.Manager when it comes ahead of the
 * emulator's jars on the class path. It has the same public API and does the same as the
 * emulator's Manager, except that createPlayer(String) answers a camera Player for the locators
 * "capture://image" and "capture://video" (the emulator's returns null for every locator).
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

/**
 * Creates Players. Everything except the camera locators behaves as in the emulator.
 */
public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    /** As in the emulator: an empty list. */
    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    /** As in the emulator: an empty list. */
    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    /**
     * Answers a camera Player for "capture://image" and "capture://video" (with or without
     * "?parameters"); for every other locator, null as the emulator does.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (CameraPlayer.isCameraLocator(locator)) {
            Player player = new CameraPlayer();
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    /** As in the emulator: sampled audio for wav/basic/mpeg, MIDI for audio/midi, else null. */
    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic")
                || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    /** As in the emulator: plays the tone on the desktop's sound device. */
    public static synchronized void playTone(int note, int duration, int volume)
            throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
