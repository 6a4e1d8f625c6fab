/*
 * Stand-in for the phone's camera (JSR-135), for runs and tests in the emulator.
 *
 * The VideoControl of the stand-in camera Player. In USE_GUI_PRIMITIVE mode it gives an ImageItem
 * that shows a preview picture; getSnapshot draws a new picture at that moment (CameraPicture)
 * and answers it encoded as PNG, or as JPEG when "encoding=jpeg" is asked for.
 */
package javax.microedition.media;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;

/**
 * Shows the camera preview in a Form and takes snapshots.
 */
final class CameraVideoControl implements VideoControl {

    private final CameraPlayer player;

    /** The preview Item, or null until initDisplayMode. */
    private ImageItem item;

    /** In USE_GUI_PRIMITIVE mode the video is visible until setVisible(false). */
    private boolean visible = true;

    CameraVideoControl(CameraPlayer player) {
        this.player = player;
    }

    public synchronized Object initDisplayMode(int mode, Object arg) {
        if (item != null) {
            throw new IllegalStateException("display mode already set");
        }
        if (mode == USE_DIRECT_VIDEO) {
            throw new IllegalArgumentException("USE_DIRECT_VIDEO is not supported by this camera");
        }
        if (mode != USE_GUI_PRIMITIVE) {
            throw new IllegalArgumentException("unknown display mode " + mode);
        }
        if (arg != null && !"javax.microedition.lcdui.Item".equals(arg)) {
            throw new IllegalArgumentException("unsupported GUI primitive " + arg);
        }
        item = new ImageItem("Camera", previewImage(), Item.LAYOUT_CENTER, "camera preview");
        return item;
    }

    public synchronized void setVisible(boolean visible) {
        checkDisplayMode();
        this.visible = visible;
        item.setImage(visible ? previewImage() : null);
    }

    /**
     * Draws a picture now and answers it encoded. imageType null or "encoding=png" gives PNG,
     * "encoding=jpeg" (or "jpg", "image/jpeg") gives JPEG; other parameters such as width and
     * height are ignored; other encodings throw MediaException.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        synchronized (this) {
            checkDisplayMode();
        }
        String format = snapshotFormat(imageType);
        if (format == null) {
            throw new MediaException("unsupported snapshot encoding: " + imageType);
        }
        return CameraPicture.take(format);
    }

    /** Called by the player when it starts: the preview shows a fresh picture. */
    synchronized void playerStarted() {
        if (item != null && visible) {
            item.setImage(previewImage());
        }
    }

    private void checkDisplayMode() {
        if (player.isClosed()) {
            throw new IllegalStateException("player is closed");
        }
        if (item == null) {
            throw new IllegalStateException("initDisplayMode has not been called");
        }
    }

    /** "png" or "jpeg" for the requested encoding, or null if it is not supported. */
    private static String snapshotFormat(String imageType) {
        if (imageType == null) {
            return "png";
        }
        String encoding = null;
        int start = 0;
        while (start <= imageType.length()) {
            int end = imageType.indexOf('&', start);
            if (end < 0) {
                end = imageType.length();
            }
            String param = imageType.substring(start, end).trim();
            if (param.startsWith("encoding=")) {
                encoding = param.substring("encoding=".length()).trim().toLowerCase();
            }
            start = end + 1;
        }
        if (encoding == null || encoding.equals("png") || encoding.equals("image/png")) {
            return "png";
        }
        if (encoding.equals("jpeg") || encoding.equals("jpg") || encoding.equals("image/jpeg")) {
            return "jpeg";
        }
        return null;
    }

    private static Image previewImage() {
        try {
            byte[] png = CameraPicture.take("png");
            return Image.createImage(png, 0, png.length);
        } catch (Exception e) {
            // No preview picture: the Item shows its alternate text.
            return null;
        }
    }
}
