/*
 * Stand-in for the phone's camera (JSR-135), for runs and tests in the emulator.
 *
 * Draws the stand-in camera's picture: a small 160x120 scene with the date and the time of the
 * shot (to the millisecond) written in it, encoded with javax.imageio. Nothing is read from files;
 * the digits are drawn with a built-in pixel font so that no system fonts are needed.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * The picture the stand-in camera sees.
 */
final class CameraPicture {

    static final int WIDTH = 160;

    static final int HEIGHT = 120;

    /** 3x5 pixel glyphs for the characters of a date and time. */
    private static final String GLYPH_CHARS = "0123456789-:.";

    private static final String[][] GLYPHS = {
        { "111", "101", "101", "101", "111" },
        { "010", "110", "010", "010", "111" },
        { "111", "001", "111", "100", "111" },
        { "111", "001", "111", "001", "111" },
        { "101", "101", "111", "001", "001" },
        { "111", "100", "111", "001", "111" },
        { "111", "100", "111", "101", "111" },
        { "111", "001", "001", "010", "010" },
        { "111", "101", "111", "101", "111" },
        { "111", "101", "111", "001", "111" },
        { "000", "000", "111", "000", "000" },
        { "000", "010", "000", "010", "000" },
        { "000", "000", "000", "000", "010" },
    };

    private CameraPicture() {
    }

    /**
     * Draws the picture now and encodes it.
     *
     * @param format "png" or "jpeg"
     */
    static byte[] take(String format) throws MediaException {
        BufferedImage image = draw(new Date());
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageOutputStream out = new MemoryCacheImageOutputStream(bytes);
            boolean written = ImageIO.write(image, format, out);
            out.close();
            if (!written) {
                throw new MediaException("no image writer for " + format);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new MediaException("cannot encode the picture: " + e.getMessage());
        }
    }

    static BufferedImage draw(Date when) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            // sky, sun, ground and a house
            g.setPaint(new GradientPaint(0, 0, new Color(0x3A7BD5), 0, 80, new Color(0xBFE3FF)));
            g.fillRect(0, 0, WIDTH, 80);
            g.setColor(new Color(0xFFD23F));
            g.fillOval(118, 10, 28, 28);
            g.setColor(new Color(0x4C9A2A));
            g.fillRect(0, 80, WIDTH, HEIGHT - 80);
            g.setColor(new Color(0xE8D8B0));
            g.fillRect(20, 52, 40, 32);
            g.setColor(new Color(0xB03A2E));
            g.fillPolygon(new int[] { 14, 40, 66 }, new int[] { 54, 34, 54 }, 3);
            g.setColor(new Color(0x6B4226));
            g.fillRect(34, 66, 12, 18);

            // date and time of the shot, white on a dark band
            g.setColor(new Color(0x202020));
            g.fillRect(0, 92, WIDTH, 28);
            g.setColor(Color.WHITE);
            drawText(g, new SimpleDateFormat("yyyy-MM-dd").format(when), 4, 95, 2);
            drawText(g, new SimpleDateFormat("HH:mm:ss.SSS").format(when), 4, 108, 2);
        } finally {
            g.dispose();
        }
        return image;
    }

    /** Draws text with the pixel font; each glyph pixel becomes a scale x scale square. */
    private static void drawText(Graphics2D g, String text, int x, int y, int scale) {
        for (int i = 0; i < text.length(); i++) {
            int index = GLYPH_CHARS.indexOf(text.charAt(i));
            if (index >= 0) {
                String[] glyph = GLYPHS[index];
                for (int row = 0; row < glyph.length; row++) {
                    for (int col = 0; col < glyph[row].length(); col++) {
                        if (glyph[row].charAt(col) == '1') {
                            g.fillRect(x + col * scale, y + row * scale, scale, scale);
                        }
                    }
                }
            }
            x += 4 * scale;
        }
    }
}
