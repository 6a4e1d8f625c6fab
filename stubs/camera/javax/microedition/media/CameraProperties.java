/*
 * Stand-in for the phone's camera (JSR-135), for runs and tests in the emulator.
 *
 * Declares the device's JSR-135 system property "microedition.media.version", which the MIDlet
 * reads to know that the phone has a camera. MicroEmulator loads this class at start-up when the
 * command line names it with "--impl javax.microedition.media.CameraProperties" (both
 * org.microemu.app.Headless and org.microemu.app.Main accept that option), before the MIDlet
 * starts. The emulator answers a MIDlet's System.getProperty from its own MIDlet properties and
 * then from the Java system properties, so setting the Java system property is enough, whichever
 * class loader runs the MIDlet. A value already given with -D is kept.
 */
package javax.microedition.media;

import java.util.Map;

import org.microemu.microedition.ImplementationInitialization;

/**
 * Emulator extension that declares the camera's system property.
 */
public final class CameraProperties implements ImplementationInitialization {

    /** The JSR-135 version the stand-in camera declares. */
    public static final String MEDIA_VERSION = "1.1";

    @SuppressWarnings("rawtypes") // the emulator's interface uses a raw Map
    public void registerImplementation(Map parameters) {
        if (System.getProperty("microedition.media.version") == null) {
            System.setProperty("microedition.media.version", MEDIA_VERSION);
        }
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
