package ellarel;

import static ellarel.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

/** The reply parsers and the screens' error codes, run by the MIDlet's own classes in the emulator. */
public class ParserTest {
	private static final String A = "\u0018", C = "\u0015", L = "\u0019";

	@Before
	public void startPhone() throws Exception {
		start("127.0.0.1:1", "127.0.0.1:1");
		waitFor("Login");
	}

	@Test
	public void loginReplyGivesCodeMessageProgressAndValues() throws Exception {
		Object p = invoke("unnamed.ResponseParser", "parseAccount",
				"LOGINOK" + A + "welcome" + A + "step 2" + C + "http://send" + C + "" + C + "http://att");
		assertEquals(2, field(p, "command"));
		assertEquals("welcome", field(p, "currentUserId"));
		assertEquals("[http://send, , http://att]", field(p, "arguments").toString());
		assertEquals("step 2", field(staticField("ellarel.MainMIDlet", "screens"), "progressText"));

		assertEquals(12, field(invoke("unnamed.ResponseParser", "parseAccount", "OSERR" + A + "no"), "command"));
		try {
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
		Object list = midletClass("unnamed.MessageListScreen").getConstructors()[0].newInstance(midlet(), null);
		String row = "x" + A + "INBOX" + A + "k%d" + C + "1" + C + "bob@mail.test" + C + "Subject %d" + C + "Mon" + C + "10" + C + "-1";
		String[] lines = { "QEPOK", String.format(row, 1, 1), String.format(row, 2, 2) };
		String[] head = ("QEPOK" + A + "ok" + A + "1" + A + "3" + A + "5" + A + "2" + A + "0").split(A);
		assertEquals(2, invoke("unnamed.ResponseParser", "loadMessages", list, lines, head));
		assertEquals(3, field(list, "pageCount"));
		Object mail = invoke(list, "getItem", 0, 1);
		assertEquals("k2", field(mail, "folder"));
		assertEquals("Subject 2", field(mail, "messageId"));
		assertEquals("1", field(mail, "priority"));

		head[2] = "0";
		lines[1] = String.format(row, 9, 9);
		assertEquals(2, invoke("unnamed.ResponseParser", "loadMessages", list, lines, head));
		assertEquals(7, field(list, "loadCount"));
		assertEquals(4, field(list, "pageCount"));
		assertEquals("k9", field(invoke(list, "getItem", 0, 0), "folder"));
	}

	@Test
	public void attachmentEntriesNeedSixFields() throws Exception {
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
		Object list = midletClass("unnamed.MessageListScreen").getConstructors()[0].newInstance(m, back);
		invoke(list, "onResponse", "QEPERR" + A + "no folder", null, null);
		assertTrue(text(waitFor("Error")).contains("Error:no folder"));
		command("OK");
		assertSame(back, current());

		Object compose = midletClass("unnamed.ComposeForm").getConstructors()[0].newInstance("", false, back);
		invoke(compose, "onResponse", "MRERR" + A + "bad address", null, null);
		assertTrue(text(waitFor("Alert")).contains("Send Error :bad address"));

		invoke(list, "onResponse", "HAS_LOGIN" + A + "x", null, null);
		assertTrue(text(waitFor("Error: ")).contains("This user has logged in elsewhere."));
		command("OK");
		waitFor("Mail");
	}

	/** A reply may be its command name alone; an attachment page without a folder keeps the folder. */
	@Test
	public void bareRepliesAndPagesWithoutFolder() throws Exception {
		Displayable back = current();
		Object list = midletClass("unnamed.MessageListScreen").getConstructors()[0].newInstance(midlet(), back);
		invoke(list, "onResponse", "Q_NEWOK", null, null);
		Thread.sleep(200);
		assertSame(back, current());
		Object compose = midletClass("unnamed.ComposeForm").getConstructors()[0].newInstance("", false, back);
		invoke(compose, "onResponse", "MROK", null, null);
		assertEquals("The mail was sent.\n", text(waitFor("Sent")));

		Object header = midletClass("unnamed.MailHeader").newInstance();
		Object att = midletClass("unnamed.MailListScreen2").getConstructors()[0].newInstance(midlet(), back, header, "k1", "Drafts");
		invoke(att, "onResponse", "QATTOK" + A + "ok" + A + "1" + A + "1" + A + "5" + A + "1" + L
				+ "a.png" + A + "-" + A + "Mail" + A + "120" + A + "1" + A + "0" + A + "a.png", null, null);
		assertEquals("Drafts", field(att, "folder"));
	}
}
