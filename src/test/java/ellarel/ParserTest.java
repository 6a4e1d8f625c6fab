/*
 * Calls the MIDlet's reply parsers, screens and request classes directly through reflection inside
 * the emulator, so no real gateway is involved. Replies are built by hand from separator
 * characters and fed to the parsing methods or to a screen's onResponse. The checks then read the
 * resulting fields or the alert on screen. The last test starts a local HTTP server that refuses
 * every request, points the session URL at it, and counts the request bodies the classes send.
 */
package ellarel;

import static ellarel.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The reply parsers and the screens' error codes, run by the MIDlet's own classes in the emulator. */
public class ParserTest {
	/**
	 * A separates the fields of a reply, C separates the values inside one field, and L separates
	 * the reply head from its entries, as the replies below are built.
	 */
	private static final String A = "\u0018", C = "\u0015", L = "\u0019";

	@Before
	public void startPhone() throws Exception {
		start("127.0.0.1:1", "127.0.0.1:1");
		// Waiting for the login form ensures the MIDlet has started before its classes are called.
		waitFor("Login");
	}

	@Test
	public void loginReplyGivesCodeMessageProgressAndValues() throws Exception {
		// The second field becomes the user id. The third, split at C, gives the progress text and
		// then the arguments, and the empty middle value is kept, which makes three arguments.
		Object p = invoke("unnamed.ResponseParser", "parseAccount",
				"LOGINOK" + A + "welcome" + A + "step 2" + C + "http://send" + C + "" + C + "http://att");
		assertEquals(2, field(p, "command"));
		assertEquals("welcome", field(p, "currentUserId"));
		assertEquals("[http://send, , http://att]", field(p, "arguments").toString());
		assertEquals("step 2", field(staticField("ellarel.MainMIDlet", "screens"), "progressText"));

		assertEquals(12, field(invoke("unnamed.ResponseParser", "parseAccount", "OSERR" + A + "no"), "command"));
		try {
			// An unknown command name fails with a message that names it. An empty reply fails
			// with ReplyException instead.
			invoke("unnamed.ResponseParser", "parseAccount", "NOPE" + A + "x");
			fail();
		} catch (Exception e) {
			assertEquals("NOPE is not a valid command.", e.getMessage());
		}
		try {
			invoke("unnamed.ResponseParser", "parseAccount", "");
			fail();
		} catch (Exception e) {
			assertEquals("unnamed.ReplyException", e.getClass().getName());
		}
	}

	/** Page 0 means new mails: they go on top and raise the counts; a page number inserts that page. */
	@Test
	public void messageLinesFillPages() throws Exception {
		Object list = make("unnamed.MessageListScreen", midlet(), null);
		// Each row's third field holds key, unread flag, sender, subject, date and two numbers
		// separated by C. The key lands in the item's folder field.
		String row = "x" + A + "INBOX" + A + "k%d" + C + "1" + C + "bob@mail.test" + C + "Subject %d" + C + "Mon" + C + "10" + C + "-1";
		String[] lines = { "QEPOK", String.format(row, 1, 1), String.format(row, 2, 2) };
		String[] head = ("QEPOK" + A + "ok" + A + "1" + A + "3" + A + "5" + A + "2" + A + "0").split(A);
		// A page number of 1 in head[2] loads the two rows as that page, and pageCount takes 3
		// from the head.
		assertEquals(2, invoke("unnamed.ResponseParser", "loadMessages", list, lines, head));
		assertEquals(3, field(list, "pageCount"));
		Object mail = invoke(list, "getItem", 0, 1);
		assertEquals("k2", field(mail, "folder"));
		assertEquals("Subject 2", field(mail, "subject"));
		assertEquals("1", field(mail, "unread"));

		// head[2] = "0" marks the rows as new mails. loadCount becomes 7, pageCount rises from 3
		// to 4, and the new k9 row comes first.
		head[2] = "0";
		lines[1] = String.format(row, 9, 9);
		assertEquals(2, invoke("unnamed.ResponseParser", "loadMessages", list, lines, head));
		assertEquals(7, field(list, "loadCount"));
		assertEquals(4, field(list, "pageCount"));
		assertEquals("k9", field(invoke(list, "getItem", 0, 0), "folder"));
	}

	@Test
	public void attachmentEntriesNeedSixFields() throws Exception {
		// The first entry has all seven fields and is kept. The second has only three and is
		// dropped, so one entry remains.
		Vector<?> v = (Vector<?>) invoke("unnamed.ResponseParser", "parseEntries", (Object) new String[] {
				"a.png" + A + "-" + A + "Mail" + A + "120" + A + "1" + A + "0" + A + "a.png (120 bytes)",
				"short" + A + "-" + A + "Mail" });
		assertEquals(1, v.size());
		assertEquals("Mail", field(v.get(0), "host"));
		assertEquals(false, field(v.get(0), "active"));
		assertEquals("a.png (120 bytes)", field(v.get(0), "extra"));
	}

	/** Each screen turns its error reply into an alert that returns where it says. */
	@Test
	public void errorRepliesAlert() throws Exception {
		MIDlet m = midlet();
		Displayable back = current();
		Object list = make("unnamed.MessageListScreen", m, back);
		// A QEPERR reply shows an "Error" alert, and OK returns to the screen the list was created
		// with.
		invoke(list, "onResponse", "QEPERR" + A + "no folder", null, null);
		assertTrue(text(waitFor("Error")).contains("Error:no folder"));
		command("OK");
		assertSame(back, current());

		Object compose = make("unnamed.ComposeForm", "", false, back);
		invoke(compose, "onResponse", "MRERR" + A + "bad address", null, null);
		assertTrue(text(waitFor("Alert")).contains("Send Error :bad address"));

		// HAS_LOGIN alerts from any screen and leads back to the main menu, not to the list's
		// previous screen.
		invoke(list, "onResponse", "HAS_LOGIN" + A + "x", null, null);
		assertTrue(text(waitFor("Error: ")).contains("This user has logged in elsewhere."));
		command("OK");
		waitFor("Mail");
	}

	/** A reply may be its command name alone; an attachment page without a folder keeps the folder. */
	@Test
	public void bareRepliesAndPagesWithoutFolder() throws Exception {
		Displayable back = current();
		Object list = make("unnamed.MessageListScreen", midlet(), back);
		invoke(list, "onResponse", "Q_NEWOK", null, null);
		// A short pause gives a screen change time to happen, so the check proves Q_NEWOK alone
		// changes nothing.
		Thread.sleep(200);
		assertSame(back, current());
		Object compose = make("unnamed.ComposeForm", "", false, back);
		invoke(compose, "onResponse", "MROK", null, null);
		assertEquals("The mail was sent.\n", text(waitFor("Sent")));

		Object header = midletClass("unnamed.MailHeader").newInstance();
		Object att = make("unnamed.AttachmentListScreen", midlet(), back, header, "k1", "Drafts");
		invoke(att, "onResponse", "QATTOK" + A + "ok" + A + "1" + A + "1" + A + "5" + A + "1" + L
				+ "a.png" + A + "-" + A + "Mail" + A + "120" + A + "1" + A + "0" + A + "a.png", null, null);
		assertEquals("Drafts", field(att, "folder"));
	}

	/** The call's exception as "Type: message". */
	private static String failure(Object target, String method, Object... args) throws Exception {
		try {
			invoke(target, method, args);
		} catch (Exception e) {
			// The simple class name plus the message lets callers match both the exception type
			// and the server's text.
			return e.getClass().getSimpleName() + ": " + e.getMessage();
		}
		throw new AssertionError(method + " did not fail");
	}

	/** The waiter's reads, and the uploads and downloads through it, against a gateway that refuses every request. */
	@Test
	public void waiterReadsAndRefusedRequests() throws Exception {
		// The handler runs on the server's thread, not the test thread, so the collected bodies go
		// into a synchronized list.
		List<byte[]> bodies = Collections.synchronizedList(new ArrayList<>());
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		refusing.createContext("/", ex -> {
			bodies.add(ex.getRequestBody().readAllBytes());
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			// Every request gets the same refusal, encoded with writeUTF and sent with status 200.
			new DataOutputStream(reply).writeUTF("UFERR" + A + "refused");
			ex.sendResponseHeaders(200, reply.size());
			ex.getResponseBody().write(reply.toByteArray());
			ex.close();
		});
		refusing.start();
		try {
			Object screens = staticField("ellarel.MainMIDlet", "screens");
			// Sets the session URL and user name so that every request below goes to the refusing
			// server.
			screens.getClass().getField("sessionUrl").set(screens, "http://127.0.0.1:" + refusing.getAddress().getPort() + "/s");
			screens.getClass().getField("username").set(screens, "demo");
			Object waiter = make("unnamed.ResponseWaiter", (Object) null);
			// Delivering the reply before waitForWake checks that a wake already posted is not
			// lost. The first read then gives 0 bytes and sends no request.
			invoke(waiter, "onResponse", "DFD" + A + "end of data" + A + "0", null, null); // before the wait
			invoke(waiter, "waitForWake");
			assertEquals(0, invoke(waiter, "readResponse", new byte[4]));
			assertTrue(failure(waiter, "readResponse", new byte[4]).matches("Exception: .*refused"));
			assertTrue(failure(waiter, "readResponse", new byte[4]).matches("Exception: .*refused"));
			assertEquals(2, bodies.size()); // each read after a failed one asks anew

			Object uploader = make("unnamed.MailUploader", make("unnamed.ResponseWaiter", (Object) null), "f.bin");
			// The uploader's close and endMessage, and the fetcher's runCommand and appendMessage,
			// each send one request and fail. With the two reads, that makes 6 bodies.
			assertTrue(failure(uploader, "close").matches("AppException: .*refused"));
			assertTrue(failure(uploader, "endMessage", (Object) null).matches("AppException: .*refused"));
			Object fetcher = make("unnamed.MessageFetcher", (Object) null);
			assertTrue(failure(fetcher, "runCommand", (Object) null).matches("AppException: .*refused"));
			Object file = make("unnamed.Contact", "f.bin", (byte) 2);
			Object progress = make("unnamed.ProgressController", null, null, null);
			assertTrue(failure(fetcher, "appendMessage", file, null, progress, null).matches("AppException: .*refused"));
			// The failed append leaves the contact's recordId at 0.
			assertEquals(0L, field(file, "recordId"));
			assertEquals(6, bodies.size());

			// A queued body range (start 2, end 5) sends those three bytes after the command.
			Object cmd = make("unnamed.MailCommand", 93, "s");
			invoke(cmd, "addItem", "3");
			// The enqueued request passes bytes 2 to 5 of the array together with the waiter that
			// is woken when the reply arrives.
			invoke(staticField("ellarel.MainMIDlet", "monitor"), "enqueue", field(screens, "sessionUrl"), cmd, waiter, false,
					new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 }, 2, 5);
			invoke(waiter, "waitForWake");
			DataInputStream sent = new DataInputStream(new ByteArrayInputStream(bodies.get(6)));
			// readUTF consumes the encoded command, so only the appended body bytes remain.
			sent.readUTF();
			assertArrayEquals(new byte[] { 2, 3, 4 }, sent.readAllBytes());
		} finally {
			// Stopping in finally with no delay frees the port even when an assertion fails.
			refusing.stop(0);
		}
	}
}
