/*
 * Drives the emulated phone from the inbox through composing a mail and opening the camera, then
 * checks what the mail server received. The compose helper reaches the "New mail" form through
 * "Write to sender" and fills To, Subject and Text, and preview waits for the picture screen and
 * reads its image. One test captures, goes back, captures again and sends, comparing the snapshot
 * bytes with the attachment; the other checks that addresses are validated before the camera opens
 * and that leaving the camera sends nothing.
 */
package ellarel;

import static ellarel.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.Test;

/** J13: a photo from the camera sent with the composed mail. */
public class CameraTest extends MailRig {

	private void compose(String to) throws Exception {
		openInbox();
		command("Write to sender");
		waitFor("New mail");
		type("To", to);
		type("Subject", "Snap");
		type("Text", "From the phone.");
	}

	/** Waits for the preview canvas and returns the picture it shows. */
	private static Image preview() throws Exception {
		// The screen is matched by class name and polled at most 200 times, 50 ms apart, so about
		// 10 seconds pass before the assertion below reports whichever screen is showing.
		for (int i = 0; i < 200 && !current().getClass().getName().equals("unnamed.ImageCanvas"); i++) {
			Thread.sleep(50);
		}
		assertEquals("unnamed.ImageCanvas", current().getClass().getName());
		return (Image) field(current(), "image");
	}


	/** Capture shows the picture; Back returns to the camera; Send mails the PNG to bob. */
	@Test
	public void capturedPhotoIsMailed() throws Exception {
		compose("bob@mail.test");
		command("Photo");
		Displayable camera = waitFor("Camera");
		command("CAPTURE");
		Image picture = preview();
		assertEquals(160, picture.getWidth());
		assertEquals(120, picture.getHeight());
		command("Back");
		assertSame(camera, waitFor("Camera"));
		command("CAPTURE");
		preview();
		// The second capture's bytes are taken from the camera screen before Send, so the
		// attachment can be compared with them byte for byte.
		byte[] png = (byte[]) field(camera, "snapshot");
		command("Send");
		assertEquals("The mail was sent.\n", text(waitFor("Info")));
		idle(camera);
		MimeMessage[] got = inbox("bob@mail.test");
		assertEquals(1, got.length);
		assertEquals("Snap", got[0].getSubject());
		MimeMultipart parts = (MimeMultipart) got[0].getContent();
		assertEquals("From the phone.", ((String) parts.getBodyPart(0).getContent()).trim());
		Part photo = parts.getBodyPart(1);
		// The name must be four digits, an underscore, digits, an underscore, digits, a space,
		// three dot-separated digit groups and .png.
		assertTrue(photo.getFileName(), photo.getFileName().matches("\\d{4}_\\d+_\\d+ \\d+\\.\\d+\\.\\d+\\.png"));
		assertTrue(photo.isMimeType("image/png"));
		assertArrayEquals(png, photo.getInputStream().readAllBytes());
		Gauge gauge = (Gauge) field(field(camera, "handler"), "gauge");
		// After sending, the progress gauge must stand at its maximum.
		assertEquals(gauge.getMaxValue(), gauge.getValue());
		command("OK");
		waitForTitle("/");
	}

	/** Photo checks the fields first; EXIT leaves the camera for the compose form. */
	@Test
	public void photoNeedsValidFieldsAndExitReturns() throws Exception {
		// "bob@" has no domain, so Photo must stop at the address alert instead of opening the
		// camera.
		compose("bob@");
		command("Photo");
		assertEquals("Check the To and Cc addresses.\n", text(waitFor("Alert")));
		command("OK");
		waitFor("New mail");
		type("To", "bob@mail.test");
		command("Photo");
		waitFor("Camera");
		command("EXIT");
		assertEquals("To: bob@mail.test\nCc: \nSubject: Snap\nText: From the phone.\n", text(waitFor("New mail")));
		assertEquals(0, mail.getReceivedMessages().length);
	}
}
