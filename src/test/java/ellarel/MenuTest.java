package ellarel;

import static ellarel.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import unnamed.MailSettings;

/** J1-J5: the jobs that need no server, run in the emulator. */
public class MenuTest {

	@Before
	public void startPhone() throws Exception {
		start("127.0.0.1:1", "127.0.0.1:1");
	}

	/** J1: a first start shows the menu with its icons, and the login form over it. */
	@Test
	public void firstStartOpensLoginOverMenu() throws Exception {
		waitFor("Login");
		command("Cancel");
		List menu = (List) waitFor("Mail");
		assertEquals("Connect\nAccount\nAbout\n", text(menu));
		for (int i = 0; i < 3; i++) {
			assertNotNull(menu.getImage(i));
		}
	}

	/** J2: save stores user and password, blanks whitespace-only input, then asks for a mail account. */
	@Test
	public void loginFormSavesCredentials() throws Exception {
		waitFor("Login");
		type("User name", "demo");
		type("Password", "   ");
		command("Save");
		waitFor("Mail account");
		command("Back");
		waitFor("Mail");
		select(1);
		Displayable login = waitFor("Login");
		assertEquals("Your gateway user name and password\nUser name: demo\nPassword: \n", text(login));
		command("Cancel");
		waitFor("Mail");
	}

	/** J3: About shows title, version, install time and logo; Back returns. */
	@Test
	public void aboutShowsVersionAndInstallTime() throws Exception {
		waitFor("Login");
		command("Cancel");
		waitFor("Mail");
		select(2);
		Form about = (Form) waitFor("About");
		assertTrue(about.get(0) instanceof ImageItem);
		String text = text(about);
		assertTrue(text, text.contains("Mail\nMobile Mail V1.0"));
		assertTrue(text, text.matches("(?s).*Installed\\S* \\d{4}-\\d+-\\d+ \\d+:\\d+:\\d+.*"));
		command("Back");
		waitFor("Mail");
	}

	/** J4: Exit asks; No returns, Yes ends the MIDlet and its request thread. */
	@Test
	public void exitAsksThenEnds() throws Exception {
		waitFor("Login");
		command("Cancel");
		waitFor("Mail");
		command("Exit");
		assertTrue(text(waitFor("Exit")).contains("Close the program ?"));
		command("No");
		waitFor("Mail");
		Thread worker = (Thread) field(staticField("ellarel.MainMIDlet", "monitor"), "workerThread");
		assertTrue(worker.isAlive());
		command("Exit");
		waitFor("Exit");
		command("Yes");
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	/** J5: the mail account form checks its input, then stores the account and its address entry. */
	@Test
	public void mailAccountFormChecksAndStores() throws Exception {
		waitFor("Login");
		type("User name", "demo");
		type("Password", "pw");
		command("Save");
		waitFor("Mail account");
		type("E-mail", "alice");
		type("Password", "secret");
		command("Save");
		assertTrue(text(waitFor("Alert")).contains("Enter a valid e-mail address."));
		command("OK");
		waitFor("Mail account");
		type("E-mail", "alice@localhost.test");
		type("Password", "  ");
		command("Save");
		assertTrue(text(waitFor("Alert")).contains("Enter the password."));
		command("OK");
		type("Password", "secret");
		type("POP3 server", "127.0.0.1");
		command("Save");
		waitFor("Mail");
		assertEquals("demo|alice@localhost.test|secret|127.0.0.1|110|smtp..com|25|||",
				record("mails_store"));
		assertEquals("demo|alice@localhost.test|myself|", record("address_store"));
	}

	/** The settings record: save stores every field, load reads them back, a damaged one gives defaults. */
	@Test
	public void settingsSaveAndLoad() throws Exception {
		waitFor("Login");
		MailSettings saved = new MailSettings();
		String installed = saved.timestamp;
		assertNotNull(installed);
		saved.userName = "demo";
		saved.password = "pw";
		saved.deleteAfterRead = true;
		saved.autoSync = false;
		saved.save();
		MailSettings loaded = new MailSettings();
		assertEquals("demo", loaded.userName);
		assertEquals("pw", loaded.password);
		assertTrue(loaded.deleteAfterRead);
		assertFalse(loaded.autoSync);
		assertEquals(installed, loaded.timestamp);

		RecordStore rs = RecordStore.openRecordStore("mail_settings_store", false);
		rs.setRecord(1, "demo\0pw".getBytes(), 0, 7);
		rs.closeRecordStore();
		loaded.load();
		assertEquals("", loaded.userName);
		assertTrue(loaded.autoSync);
	}

	/** Tile browsing: the up key shows the tile above and the down key the one below, as Up and Down do. */
	@Test
	public void tileKeysMoveLikeTheirCommands() throws Exception {
		waitFor("Login");
		Canvas browser = (Canvas) make("unnamed.TileBrowser", midlet(), current(), "a", "f", "s");
		Vector<Object> tiles = (Vector<Object>) field(browser, "tiles");
		for (int y = -1; y <= 1; y++) {
			Object tile = midletClass("unnamed.IconState").getConstructor().newInstance();
			tile.getClass().getField("offsetY").setInt(tile, y);
			tile.getClass().getField("icon").set(tile, Image.createImage(1, 1));
			tiles.addElement(tile);
		}
		invoke(browser, "showOrLoadTile", 0, 0);
		invoke(browser, "keyPressed", browser.getKeyCode(Canvas.UP));
		assertEquals(-1, field(field(browser, "selectedTile"), "offsetY"));
		invoke(browser, "keyPressed", browser.getKeyCode(Canvas.DOWN));
		invoke(browser, "keyPressed", browser.getKeyCode(Canvas.DOWN));
		assertEquals(1, field(field(browser, "selectedTile"), "offsetY"));
	}

	private static String record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			assertEquals(1, rs.getNumRecords());
			return new String(rs.getRecord(1), "UTF-8").replace('\0', '|');
		} finally {
			rs.closeRecordStore();
		}
	}
}
