/*
 * Tests sending mail and managing the address book through the emulated phone's screens, then
 * checks delivery on the mail server. The alert, pick and mark helpers wrap repeated steps: alert
 * waits for a screen by title, reads its text and presses OK; pick selects a list entry by its
 * exact text; mark waits for the address book, picks an entry and fires a command. sorted turns a
 * list into a sorted string so assertions do not depend on entry order.
 */
package ellarel;

import static ellarel.Phone.*;
import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.List;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.internet.MimeMessage;

import org.junit.Test;


import gateway.MailGateway;

/** J11: compose and send; J12: the address book. */
public class ComposeTest extends MailRig {

	/** J11: To and Cc are checked before sending (a name in parentheses goes); a sent mail reaches To and Cc. */
	@Test
	public void sendChecksAddressesThenDelivers() throws Exception {
		openInbox();
		command("Write to sender");
		waitFor("New mail");
		// Without an @ the To field fails the check and the form stays open.
		type("To", "bob at mail.test");
		command("Send");
		assertEquals("Check the To and Cc addresses.\n", alert("Alert"));
		waitFor("New mail");
		// The spaces and the name in parentheses are accepted in To, but Cc "alice@mail" still
		// fails, so the alert comes again.
		type("To", " (Bob) bob@mail.test ");
		type("Cc", "alice@mail");
		command("Send");
		assertEquals("Check the To and Cc addresses.\n", alert("Alert"));
		waitFor("New mail");
		type("Cc", "alice@mail.test");
		type("Subject", "Lunch");
		type("Text", "At noon?");
		command("Send");
		assertEquals("The mail was sent.\n", alert("Sent"));
		waitForTitle("/");
		MimeMessage[] got = inbox("bob@mail.test");
		assertEquals(1, got.length);
		MimeMessage m = got[0];
		assertEquals("Lunch", m.getSubject());
		assertEquals("At noon?", ((String) m.getContent()).trim());
		assertEquals("alice@mail.test", m.getFrom()[0].toString());
		assertEquals("alice@mail.test", m.getRecipients(RecipientType.CC)[0].toString());
		assertEquals(1, inbox("alice@mail.test").length);
	}

	/** J11: To and Cc picked from the address book (To's address comes checked); a mark is refused twice, after a reload too, and past 13. */
	@Test
	public void addressBookFillsToAndCc() throws Exception {
		openInbox();
		command("Write to sender");
		waitFor("New mail");
		type("To", "alice@mail.test");
		command("Address book");
		List book = (List) waitFor("Address book");
		assertEquals("alice@mail.test(myself)\n", text(book));
		// Adds p1 to p13; with the account's own entry the book then holds 14.
		for (int i = 1; i <= 13; i++) {
			command("New");
			waitFor("New address");
			type("E-mail", "p" + i + "@mail.test");
			type("Name", "P" + i);
			command("Save");
			waitFor("Address book");
		}
		assertEquals(14, book.size());
		mark("p1@mail.test(P1)", "Add to To");
		assertEquals("The address was added.\n", alert("Info"));
		mark("p2@mail.test(P2)", "Add to Cc");
		alert("Info");
		command("New");
		waitFor("New address");
		type("E-mail", "p14@mail.test");
		type("Name", "P14");
		command("Save");
		waitFor("Address book");
		// p1 was marked for To before the book reloaded with p14, and the mark still counts, so Cc
		// is refused.
		mark("p1@mail.test(P1)", "Add to Cc");
		assertEquals("This address is marked already.\n", alert("Alert"));
		// Marks so far: alice from To, p1, p2, then p3 to p12 make 13, so p13 would be the 14th
		// and is refused.
		for (int i = 3; i <= 12; i++) {
			mark("p" + i + "@mail.test(P" + i + ")", "Add to To");
			alert("Info");
		}
		mark("p13@mail.test(P13)", "Add to Cc");
		assertEquals("No more than 13 addresses can be marked.\n", alert("Alert"));
		command("Back");
		waitFor("New mail");
		// The expected To line: the typed address first, then the marked ones in marking order,
		// joined by semicolons.
		StringBuilder to = new StringBuilder("alice@mail.test;p1@mail.test");
		for (int i = 3; i <= 12; i++) {
			to.append(";p" + i + "@mail.test");
		}
		assertEquals("To: " + to + "\nCc: p2@mail.test\nSubject: \nText: \n", text(current()));
	}

	/** J12: New (the e-mail is checked), Edit and Delete from the account list's address book. */
	@Test
	public void addressBookNewEditDelete() throws Exception {
		setUpPhone("demo", "secret");
		connect();
		command("Address book");
		waitFor("Address book");
		command("New");
		waitFor("New address");
		type("E-mail", "carol@mail");
		type("Name", "Carol");
		command("Save");
		assertEquals("Enter a valid e-mail address.\n", alert("Alert"));
		waitFor("New address");
		type("E-mail", "carol@mail.test");
		command("Save");
		List book = (List) waitFor("Address book");
		// Compared sorted, since the test does not rely on the list's order.
		assertEquals("[alice@mail.test(myself), carol@mail.test(Carol)]", sorted(book));
		pick("carol@mail.test(Carol)");
		command("Edit");
		assertEquals("E-mail: carol@mail.test\nName: Carol\n", text(waitFor("Edit")));
		type("E-mail", "carol@mail.org");
		type("Name", "C. Smith");
		command("Save");
		waitFor("Address book");
		assertEquals("[alice@mail.test(myself), carol@mail.org(C. Smith)]", sorted(book));
		pick("carol@mail.org(C. Smith)");
		command("Delete");
		assertEquals("alice@mail.test(myself)\n", text(book));
		command("Back");
		waitFor("Mail accounts");
	}

	/** J12: the entries belong to the user logged in; the message list opens the same book. */
	@Test
	public void addressBookBelongsToTheUser() throws Exception {
		// The gateway is restarted with a second user, carol; port 0 lets it take any free port.
		Map<String, String> users = new HashMap<>(Collections.singletonMap("demo", "demo"));
		users.put("carol", "pw");
		gateway.stop();
		gateway = new MailGateway(0, users);
		gateway.start();
		openInbox();
		command("Address book");
		waitFor("Address book");
		command("New");
		waitFor("New address");
		type("E-mail", "dave@mail.test");
		type("Name", "Dave");
		command("Save");
		assertEquals("[alice@mail.test(myself), dave@mail.test(Dave)]", sorted((List) waitFor("Address book")));
		command("Back");
		waitForTitle("/");
		command("Back");
		waitFor("Mail accounts");
		command("Log out");
		waitFor("Log out");
		command("Yes");
		waitFor("Mail");
		// The second menu entry leads to the login form for a different gateway user.
		select(1);
		waitFor("Login");
		type("User name", "carol");
		type("Password", "pw");
		command("Save");
		waitFor("Mail account");
		enterMailAccount("bob@mail.test", "secret");
		connect();
		command("Address book");
		// carol's book holds only her own account's address, not the entry made as demo.
		assertEquals("bob@mail.test(myself)\n", text(waitFor("Address book")));
	}

	/** Fires OK on the alert with this title and returns what it said. */
	static String alert(String title) throws Exception {
		// The alert text is read before OK is pressed, since OK leaves that screen.
		String said = text(waitFor(title));
		command("OK");
		return said;
	}

	/** Selects the entry with this text on the current list without opening it. */
	static void pick(String entry) {
		// The current screen must be a List; selecting does not fire the list's select command.
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (entry.equals(list.getString(i))) {
				list.setSelectedIndex(i, true);
				return;
			}
		}
		// Fails with the whole list's text so a missing entry is easy to see.
		throw new AssertionError("no entry " + entry + " in " + text(list));
	}

	/**
	 * Waits for the address book first, since the previous alert may still be showing.
	 */
	static void mark(String entry, String command) throws Exception {
		waitFor("Address book");
		pick(entry);
		command(command);
	}

	/**
	 * Collects every entry into a Java list, sorts it and returns its bracketed, comma-separated
	 * string form.
	 */
	static String sorted(List list) {
		java.util.List<String> all = new java.util.ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			all.add(list.getString(i));
		}
		Collections.sort(all);
		return all.toString();
	}
}
