package ellarel;

import static ellarel.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J14: a file of the phone's memory sent as an attachment. MicroEmulator's JSR-75 FileSystem
 * finds its roots in the folders of user.home/.microemulator/filesystem (read on every access);
 * this test makes one root, c/, in a temporary user.home.
 */
public class AttachTest extends MailRig {
	private static String home;
	private static File root;

	@BeforeClass
	public static void makeRoot() throws Exception {
		home = System.getProperty("user.home");
		File tmp = Files.createTempDirectory("phone-home").toFile();
		root = new File(tmp, ".microemulator/filesystem/c");
		assertTrue(root.mkdirs());
		System.setProperty("user.home", tmp.getPath());
	}

	@AfterClass
	public static void restoreHome() {
		System.setProperty("user.home", home);
	}

	/** Writes a file of this many random bytes into the root c/. */
	private static byte[] file(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		Files.write(new File(root, name).toPath(), bytes);
		return bytes;
	}

	/** Compose to bob, then browse from "Attach file and send" into c/ and choose the file. */
	private Object attach(String name) throws Exception {
		openInbox();
		command("Write to sender");
		Displayable compose = waitFor("New mail");
		type("To", "bob@mail.test");
		type("Subject", "Report");
		type("Text", "See the file.");
		command("Attach file and send");
		Object folder = field(compose, "fileBrowser");
		idle(folder);
		assertEquals("c/\n", text(waitFor("Attach file and send")));
		select(0);
		idle(folder);
		List files = (List) waitFor("Attach file and send");
		assertEquals("..", files.getString(0));
		for (int i = 0; i < files.size(); i++) {
			if (files.getString(i).equals(name)) {
				select(i);
				return folder;
			}
		}
		throw new AssertionError(name + " not listed: " + text(files));
	}


	/** The file goes up in several chunks and bob receives it attached, byte for byte. */
	@Test
	public void chosenFileArrivesAttached() throws Exception {
		byte[] sent = file("report.bin", 4700); // chunks of 1024: 4 full ones and the rest
		Object folder = attach("report.bin");
		assertEquals("The mail was sent.\n", text(waitFor("Info")));
		idle(folder);
		MimeMessage[] got = inbox("bob@mail.test");
		assertEquals(1, got.length);
		assertEquals("Report", got[0].getSubject());
		MimeMultipart parts = (MimeMultipart) got[0].getContent();
		assertEquals(2, parts.getCount());
		assertEquals("See the file.", ((String) parts.getBodyPart(0).getContent()).trim());
		Part file = parts.getBodyPart(1);
		assertEquals("report.bin", file.getFileName());
		assertArrayEquals(sent, file.getInputStream().readAllBytes());
		command("OK");
		waitFor("New mail");
	}

	/** A file over the gateway's upload limit is refused on the phone; nothing is sent. */
	@Test
	public void fileOverLimitIsRefused() throws Exception {
		gateway.setMaxUploadBytes(4000);
		file("big.bin", 4001);
		idle(attach("big.bin"));
		assertEquals("The file is larger than the gateway accepts.\n", text(waitFor("Failed: ")));
		command("OK");
		waitFor("New mail");
		assertEquals(0, mail.getReceivedMessages().length);
	}
}
