package ellarel;

import static ellarel.Phone.*;

import java.util.Collections;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import gateway.MailGateway;

/**
 * Test helper: GreenMail (mailboxes alice@ and bob@mail.test, password "secret"), the gateway
 * stand-in (user demo/demo) and the phone, all in this JVM; and the screen steps that log in.
 */
public abstract class MailRig {
	protected GreenMail mail;
	protected MailGateway gateway;

	@Before
	public void startServers() throws Exception {
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
		mail.start();
		mail.setUser("alice@mail.test", "alice@mail.test", "secret");
		mail.setUser("bob@mail.test", "bob@mail.test", "secret");
		gateway = new MailGateway(0, Collections.singletonMap("demo", "demo"));
		gateway.start();
	}

	@After
	public void stopServers() {
		gateway.stop();
		mail.stop();
	}

	protected String gatewayHost() {
		return "127.0.0.1:" + gateway.getPort();
	}

	protected void deliver(int count, String subjectPrefix) {
		for (int i = 1; i <= count; i++) {
			GreenMailUtil.sendTextEmail("alice@mail.test", "bob@mail.test", subjectPrefix + i, "Body of " + subjectPrefix + i,
					mail.getSmtp().getServerSetup());
		}
	}

	/** Starts the phone, saves login and password, stores alice's mail account; ends at the menu. */
	protected void setUpPhone(String password, String mailPassword) throws Exception {
		setUpPhone(gatewayHost(), password, mailPassword);
	}

	protected void setUpPhone(String serverHost, String password, String mailPassword) throws Exception {
		start(serverHost, gatewayHost());
		waitFor("Login");
		type("User name", "demo");
		type("Password", password);
		command("Save");
		waitFor("Mail account");
		enterMailAccount("alice@mail.test", mailPassword);
	}

	/** Fills the open mail account form for this mailbox on GreenMail and saves it; ends at the menu. */
	protected void enterMailAccount(String email, String mailPassword) throws Exception {
		type("E-mail", email);
		type("Password", mailPassword);
		type("POP3 server", "127.0.0.1");
		type("POP3 port", "" + mail.getPop3().getPort());
		type("SMTP server", "127.0.0.1");
		type("SMTP port", "" + mail.getSmtp().getPort());
		command("Save");
		waitFor("Mail");
	}

	/** Connect from the menu; ends at the account list. */
	protected void connect() throws Exception {
		select(0);
		waitFor("Mail accounts");
	}

	/** Logs in and opens alice's account; ends at its message list. */
	protected void openInbox() throws Exception {
		setUpPhone("demo", "secret");
		connect();
		select(0);
		waitForTitle("/");
	}

	/** Waits for a screen whose title contains the text. */
	protected static javax.microedition.lcdui.Displayable waitForTitle(String part) throws Exception {
		for (int i = 0; i < 400; i++) {
			javax.microedition.lcdui.Displayable d = current();
			if (d != null && d.getTitle() != null && d.getTitle().contains(part)) {
				return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no screen with \"" + part + "\": " + current().getTitle() + "\n" + text(current()));
	}

	/** The mails in this user's own mailbox. */
	protected MimeMessage[] inbox(String user) throws Exception {
		java.util.List<StoredMessage> stored = mail.getManagers().getImapHostManager()
				.getInbox(mail.getUserManager().getUser(user)).getMessages();
		MimeMessage[] mails = new MimeMessage[stored.size()];
		for (int i = 0; i < mails.length; i++) {
			mails[i] = stored.get(i).getMimeMessage();
		}
		return mails;
	}

	/** Waits, as the user waits for the progress screen, until the owner's task has ended. */
	protected static void idle(Object owner) throws Exception {
		Object runner = field(owner, "state");
		for (int i = 0; i < 400 && (Boolean) field(runner, "busy"); i++) {
			Thread.sleep(50);
		}
		org.junit.Assert.assertFalse("still busy", (Boolean) field(runner, "busy"));
	}
}
