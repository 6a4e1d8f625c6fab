package ellarel;

import static ellarel.Phone.*;
import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import gateway.MailGateway;

/** J6 (cancel, gateway mode) and J7: the account list; and an expired session. */
public class AccountTest extends MailRig {

	/** A refused direct connection is retried through the gateway setting, and that mode is kept. */
	@Test
	public void refusedServerIsReachedThroughGateway() throws Exception {
		setUpPhone("127.0.0.1:1", "demo", "secret");
		connect();
		assertEquals("1", settingsField(4));
	}

	/** A reply other than 200 is retried on the same route, without switching to the gateway. */
	@Test
	public void failedStatusIsRetriedDirectly() throws Exception {
		HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		AtomicInteger calls = new AtomicInteger();
		flaky.createContext("/", ex -> {
			if (calls.incrementAndGet() == 1) {
				ex.sendResponseHeaders(500, -1);
			} else {
				byte[] url = new URL("http://" + gatewayHost() + "/j2me/qauth21").openStream().readAllBytes();
				ex.sendResponseHeaders(200, url.length);
				ex.getResponseBody().write(url);
			}
			ex.close();
		});
		flaky.start();
		try {
			setUpPhone("127.0.0.1:" + flaky.getAddress().getPort(), "demo", "secret");
			connect();
			assertEquals(2, calls.get());
			assertEquals("0", settingsField(4));
		} finally {
			flaky.stop(0);
		}
	}

	/** Cancel while the server does not answer: back to the menu, and a later connect works. */
	@Test
	public void cancelledLoginReturnsToMenu() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			setUpPhone("127.0.0.1:" + silent.getLocalPort(), "demo", "secret");
			select(0);
			Socket held = silent.accept();
			waitFor("Connecting");
			command("Cancel");
			waitFor("Mail");
			Vector<?> queue = (Vector<?>) field(staticField("ellarel.MainMIDlet", "monitor"), "urls");
			assertEquals(1, queue.size()); // the worker still holds the cancelled request and removes it itself
			held.close();
			silent.close();
			for (int i = 0; i < 200 && !queue.isEmpty(); i++) {
				Thread.sleep(50);
			}
			assertEquals("Mail", current().getTitle());
			connect();
		}
	}

	/** Opening an account logs in to POP3; a wrong mail password gets the alert. */
	@Test
	public void openAccountChecksMailPassword() throws Exception {
		setUpPhone("demo", "wrong");
		connect();
		select(0);
		assertTrue(text(waitFor("Failed: ")).contains("Failed: "));
		command("OK");
		waitFor("Mail accounts");
		command("Edit");
		waitFor("Edit");
		type("Password", "secret");
		command("Save");
		waitFor("Mail accounts");
		select(0);
		waitForTitle("/");
	}

	/** Add, delete, address book and log out from the account list. */
	@Test
	public void accountListCommands() throws Exception {
		setUpPhone("demo", "secret");
		connect();
		command("Add");
		waitFor("Add");
		type("E-mail", "bob@mail.test");
		type("Password", "secret");
		command("Save");
		String accounts = text(waitFor("Mail accounts"));
		assertEquals(2, accounts.split("\n").length);
		((javax.microedition.lcdui.List) current()).setSelectedIndex(accounts.startsWith("alice") ? 0 : 1, true);
		command("Delete");
		assertEquals("bob@mail.test\n", text(waitFor("Mail accounts")));
		command("Address book");
		assertEquals("bob@mail.test(myself)\n", text(waitFor("Address book")));
		command("Back");
		waitFor("Mail accounts");
		command("Delete");
		assertEquals("", text(waitFor("Mail accounts")));
		command("Open");
		assertEquals("Mail accounts", current().getTitle());
		command("Log out");
		assertTrue(text(waitFor("Log out")).contains("Log out and return to the menu ?"));
		command("No");
		waitFor("Mail accounts");
		command("Log out");
		waitFor("Log out");
		command("Yes");
		waitFor("Mail");
		assertTrue(((Map<?, ?>) field(gateway, "sessions")).isEmpty());
	}

	/** A save that the store cannot take alerts and keeps the form (the record is gone here). */
	@Test
	public void failedAccountSaveAlerts() throws Exception {
		setUpPhone("demo", "secret");
		connect();
		command("Edit");
		waitFor("Edit");
		RecordStore.deleteRecordStore("mails_store");
		command("Save");
		assertTrue(text(waitFor("Alert")).startsWith("Save Err:"));
		command("OK");
		waitFor("Edit");
	}

	/** After the gateway restarted, the next request gets the expired-session alert. */
	@Test
	public void expiredSessionAlerts() throws Exception {
		deliver(12, "Hello ");
		openInbox();
		int port = gateway.getPort();
		gateway.stop();
		gateway = new MailGateway(port, Collections.singletonMap("demo", "demo"));
		gateway.start();
		command("Next page");
		assertTrue(text(waitFor("Error: ")).contains("Session expired:"));
		command("OK");
		waitFor("Mail");
	}

	private static String settingsField(int index) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("mail_settings_store", false);
		try {
			return new String(rs.getRecord(1), "UTF-8").split("\0")[index];
		} finally {
			rs.closeRecordStore();
		}
	}
}
