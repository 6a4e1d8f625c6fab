/*
 * Drives the INBOX screens end to end against GreenMail: the paged message list, the reading
 * canvas and the attachment list. The mails are first delivered to alice, then openInbox logs in
 * and stops at the list. Each step presses a command and then waits for the screen whose title or
 * canvas header names the expected page. The list shows the newest mail first, ten to a page. The
 * canvas helpers read the screens' private fields by reflection and flatten them into text.
 */
package ellarel;

import static ellarel.Phone.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import jakarta.mail.Message;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

/** J8-J10: the message list of the INBOX, reading a mail, and its attachments. */
public class MailboxTest extends MailRig {

	/** J8: the list pages through 23 mails, shows a mail's info, and fetches only new mails. */
	@Test
	public void listPagesShowsInfoAndFetchesNewMail() throws Exception {
		deliver(23, "Mail ");
		openInbox();
		// 23 mails at ten a page give 3 pages, and page 1 holds Mail 23 down to Mail 14.
		List list = (List) waitForTitle("1/3(pages) mails:23");
		assertEquals(10, list.size());
		String info = info(2);
		// The Info alert has this layout: sender, subject, a "Date:" line, the date as yyyy-mm-dd
		// hh:mm, and an empty line.
		assertTrue(info, info.matches("From:bob@mail.test\nMail 21\nDate:\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\n\n"));
		command("Next page");
		assertEquals(10, ((List) waitForTitle("2/3(pages) mails:23")).size());
		// Page 2 continues right after Mail 14, so its first row is Mail 13.
		assertEquals("Mail 13", subject(0));
		command("Last page");
		// The last page holds the 23 - 20 = 3 oldest mails, Mail 3, 2 and 1, so row 2 is Mail 1.
		assertEquals(3, ((List) waitForTitle("3/3(pages) mails:23")).size());
		assertEquals("Mail 1", subject(2));
		command("Previous page");
		waitForTitle("2/3(pages)");
		// Page 2 runs from Mail 13 to Mail 4, so row 9 is Mail 4.
		assertEquals("Mail 4", subject(9));
		command("First page");
		waitForTitle("1/3(pages)");
		assertEquals("Mail 23", subject(0));

		// The two new mails go on top of page 1. 25 mails still make 3 pages, so page 1 becomes
		// New 2, New 1, Mail 23 … Mail 16, and page 2 starts at Mail 15.
		deliver(2, "New ");
		command("Check new mail");
		assertEquals("New mails: 2\n", text(waitFor("Inbox")));
		command("OK");
		assertEquals(10, ((List) waitForTitle("1/3(pages) mails:25")).size());
		assertEquals("New 2", subject(0));
		assertEquals("New 1", subject(1));
		assertEquals("Mail 23", subject(2));
		command("Next page");
		waitForTitle("2/3(pages) mails:25");
		assertEquals("Mail 15", subject(0));
		// A second check with nothing delivered since the first reports no new mail and leaves the
		// count at 25.
		command("Check new mail");
		assertEquals("No new mail.\n", text(waitFor("Inbox")));
		command("OK");
		waitForTitle("mails:25");
	}

	/** J8: "Delete mail" deletes the selected mail on the POP3 server; the pages close up. */
	@Test
	public void deleteMailRemovesItFromTheServer() throws Exception {
		deliver(21, "Mail ");
		openInbox();
		// 21 mails make 3 pages, and the last page holds only Mail 1.
		command("Next page");
		waitForTitle("2/3(pages)");
		command("Next page");
		assertEquals(1, ((List) waitForTitle("3/3(pages) mails:21")).size());
		command("Previous page");
		waitForTitle("2/3(pages)");
		assertEquals("Mail 11", subject(0));
		// Deleting Mail 11, the top row of page 2, leaves 20 mails on 2 pages. The view stays on
		// page 2, which now shows Mail 10 … Mail 1.
		command("Delete mail");
		assertEquals(10, ((List) waitForTitle("2/2(pages) mails:20")).size());
		assertEquals("Mail 10", subject(0));
		assertEquals("Mail 1", subject(9));
		command("First page");
		waitForTitle("1/2(pages)");
		assertEquals("Mail 21", subject(0));
		// Deleting Mail 21 leaves 19 mails. Page 1 becomes Mail 20 … Mail 12 in rows 0 to 8, and
		// Mail 10 is pulled up from page 2 into row 9.
		command("Delete mail");
		assertEquals(10, ((List) waitForTitle("1/2(pages) mails:19")).size());
		assertEquals("Mail 20", subject(0));
		assertEquals("Mail 12", subject(8));
		assertEquals("Mail 10", subject(9));
		command("Last page");
		assertEquals(9, ((List) waitForTitle("2/2(pages) mails:19")).size());
		ArrayList<String> left = new ArrayList<>();
		// Reads GreenMail's own store for alice, so the check proves both deletions reached the
		// POP3 server and did not only change the list.
		for (MimeMessage m : inbox("alice@mail.test")) {
			left.add(m.getSubject());
		}
		assertEquals(19, left.size());
		assertFalse(left.contains("Mail 11") || left.contains("Mail 21"));
	}

	/** J8: the list writes to the selected sender, saves it, and opens the address book. */
	@Test
	public void listWritesToAndSavesTheSender() throws Exception {
		deliver(1, "Mail ");
		// Carol's mail is delivered last, so it is the newest and sits in row 0.
		GreenMailUtil.sendTextEmail("alice@mail.test", "carol@mail.test", "Hello", "Hi Alice",
				mail.getSmtp().getServerSetup());
		openInbox();
		waitForTitle("mails:2");
		((List) current()).setSelectedIndex(0, true);
		command("Write to sender");
		assertTrue(text(waitFor("New mail")).startsWith("To: carol@mail.test\n"));
		command("Back");
		waitForTitle("mails:2");
		command("Address book");
		// Before any sender is saved, the book holds only the entry that the mail account form
		// stored for alice.
		assertEquals("alice@mail.test(myself)\n", text(waitFor("Address book")));
		command("Back");
		waitForTitle("mails:2");
		command("Save sender");
		assertEquals("The sender was saved.\n", text(waitFor("Address book")));
		command("OK");
		waitForTitle("mails:2");
		command("Address book");
		// The saved sender is listed above the existing entry.
		assertEquals("carol@mail.test\nalice@mail.test(myself)\n", text(waitFor("Address book")));
	}

	/** J9: a long mail reads in pages, in two font sizes, and "Mark read" shows its row as read. */
	@Test
	public void readMailInPagesAndMarkRead() throws Exception {
		StringBuilder body = new StringBuilder();
		// The body has 200 numbered words, each followed by a space, which is long enough to fill
		// 4 pages.
		for (int i = 1; i <= 200; i++) {
			body.append("word").append(i).append(' ');
		}
		deliver(1, "Mail ");
		GreenMailUtil.sendTextEmail("alice@mail.test", "bob@mail.test", "Long", body.toString(),
				mail.getSmtp().getServerSetup());
		openInbox();
		List list = (List) waitForTitle("mails:2");
		// The read and unread row icons are shared static images, so assertSame checks which of
		// the two a row shows.
		Image unread = (Image) staticField("unnamed.Strings", "unread");
		assertSame(unread, list.getImage(0));
		select(0);
		String[] pages = new String[4];
		// The pages are visited out of order so that Next, Last, Previous and First are each
		// exercised once.
		pages[0] = canvas("1/4(pages) size:");
		command("Next page");
		pages[1] = canvas("2/4(pages)");
		command("Last page");
		pages[3] = canvas("4/4(pages)");
		command("Previous page");
		pages[2] = canvas("3/4(pages)");
		command("First page");
		assertEquals(pages[0], canvas("1/4(pages)"));
		StringBuilder shown = new StringBuilder();
		for (String page : pages) {
			// startsWith with an offset skips the header line. Every page repeats the sender, the
			// subject and a row holding one space before its body.
			assertTrue(page, page.startsWith("bob@mail.test\nLong\n \n", page.indexOf('\n') + 1));
			shown.append(bodyOf(page)).append(' ');
		}
		// The space appended after each page replaces the gap at the page break, and the last one
		// matches the body's trailing space.
		assertEquals(body.toString(), shown.toString());

		command("Bigger font");
		String big = canvas("1/4(pages)");
		// The bigger font keeps 4 pages and the same words on page 1 but wraps them into more
		// rows.
		assertEquals(bodyOf(pages[0]), bodyOf(big));
		assertTrue(big.split("\n").length > pages[0].split("\n").length);
		command("Smaller font");
		assertEquals(pages[0], canvas("1/4(pages)"));

		command("Mark read");
		// Mark read returns to the same List instance, and only the row of the read mail swaps its
		// icon.
		assertSame(list, waitForTitle("mails:2"));
		assertSame(staticField("unnamed.Strings", "read"), list.getImage(0));
		assertSame(unread, list.getImage(1));
	}

	/** J9: from the reading screen, "Reply" writes to the sender and "Save sender" stores it. */
	@Test
	public void replyAndSaveSenderWhileReading() throws Exception {
		GreenMailUtil.sendTextEmail("alice@mail.test", "carol@mail.test", "Hello", "Hi Alice",
				mail.getSmtp().getServerSetup());
		openInbox();
		select(0);
		String shown = canvas("1/1(pages)");
		// Strips the header line; this one-page mail is sender, subject, the one-space row, then
		// the body.
		assertEquals("carol@mail.test\nHello\n \nHi Alice", shown.substring(shown.indexOf('\n') + 1));
		command("Reply");
		assertTrue(text(waitFor("New mail")).startsWith("To: carol@mail.test\n"));
		command("Back");
		canvas("1/1(pages)");
		command("Save sender");
		assertEquals("The sender was saved.\n", text(waitFor("Address book")));
		command("OK");
		canvas("1/1(pages)");
		command("Address book");
		assertEquals("carol@mail.test\nalice@mail.test(myself)\n", text(waitFor("Address book")));
	}

	/** J10: a mail with 7 attachments lists them from the reading screen, 5 a page. */
	@Test
	public void attachmentsAreListedInPages() throws Exception {
		// The session comes from GreenMail's SMTP setup, so sendMimeMessage delivers straight into
		// alice's mailbox.
		MimeMessage m = new MimeMessage(GreenMailUtil.getSession(mail.getSmtp().getServerSetup()));
		m.setFrom("bob@mail.test");
		m.setRecipients(Message.RecipientType.TO, "alice@mail.test");
		m.setSubject("Files");
		MimeBodyPart text = new MimeBodyPart();
		text.setText("See the files.");
		MimeMultipart parts = new MimeMultipart(text);
		for (int i = 1; i <= 7; i++) {
			MimeBodyPart file = new MimeBodyPart();
			// "content N" is 9 bytes for a one-digit N, which the expected rows in files(int, int)
			// rely on.
			file.setText("content " + i);
			file.setFileName("file" + i + ".txt");
			file.setDisposition(Part.ATTACHMENT);
			parts.addBodyPart(file);
		}
		m.setContent(parts);
		GreenMailUtil.sendMimeMessage(m);
		openInbox();
		select(0);
		assertTrue(canvas("1/1(pages)").endsWith("\nFiles\nAttachments:7\nSee the files."));
		command("Attachments");
		// Seven attachments at five a page give page 1 with file1 to file5 and page 2 with file6
		// and file7.
		assertEquals(files(1, 5), files(canvas("1/2(pages)")));
		command("Next page");
		assertEquals(files(6, 7), files(canvas("2/2(pages)")));
		command("Previous page");
		assertEquals(files(1, 5), files(canvas("1/2(pages)")));
		command("Last page");
		assertEquals(files(6, 7), files(canvas("2/2(pages)")));
		command("First page");
		assertEquals(files(1, 5), files(canvas("1/2(pages)")));
		command("Back");
		assertTrue(canvas("1/1(pages)").endsWith("\nSee the files."));
	}

	/** The subject of list entry i, as its Info alert shows it; back at the list afterwards. */
	private static String subject(int i) throws Exception {
		return info(i).split("\n")[1];
	}

	private static String info(int i) throws Exception {
		List list = (List) current();
		// Selecting the row first makes Info describe that mail. The assertSame after OK confirms
		// the same List came back.
		list.setSelectedIndex(i, true);
		command("Info");
		String info = text(waitFor("Info"));
		command("OK");
		assertSame(list, waitFor(list.getTitle()));
		return info;
	}

	/** Waits for a canvas whose header starts so; returns its header, then one line per row. */
	private static String canvas(String header) throws Exception {
		// Polls up to 400 times at 50 ms, which is about 20 seconds, before failing with the
		// current screen's text.
		for (int i = 0; i < 400; i++) {
			Displayable d = current();
			// The header and rows are private fields. Each row is a Vector of parts, and image
			// parts add nothing to the text.
			if (d instanceof Canvas && ((String) field(d, "header")).startsWith(header)) {
				StringBuilder b = new StringBuilder((String) field(d, "header"));
				for (Object row : (Vector<?>) field(d, "lines")) {
					b.append('\n');
					for (Object part : (Vector<?>) row) {
						b.append(part instanceof Image ? "" : part);
					}
				}
				return b.toString();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no canvas \"" + header + "\": " + current().getTitle() + "\n" + text(current()));
	}

	/** The body rows of a mail canvas (after header, sender, subject, info row), unwrapped. */
	private static String bodyOf(String canvas) {
		// The limit of 5 keeps every body row together in rows[4]. A canvas with fewer than five
		// lines has no body and gives "".
		String[] rows = canvas.split("\n", 5);
		return rows.length < 5 ? "" : rows[4].replace("\n", "");
	}

	/** The attachment rows of an attachment canvas. */
	private static java.util.List<String> files(String canvas) {
		ArrayList<String> out = new ArrayList<>();
		for (String row : canvas.split("\n")) {
			// Only attachment rows start with "file", so the header and any other rows are
			// dropped.
			if (row.startsWith("file")) {
				out.add(row);
			}
		}
		return out;
	}

	/**
	 * The expected row text for each file from "from" to "to" inclusive.
	 */
	private static java.util.List<String> files(int from, int to) {
		ArrayList<String> out = new ArrayList<>();
		for (int i = from; i <= to; i++) {
			out.add("file" + i + ".txt (9 bytes, text/plain)");
		}
		return out;
	}
}
