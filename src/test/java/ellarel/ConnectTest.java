/*
 * Drives the phone's login through the gateway and GreenMail running in this JVM: the right
 * gateway password reaches the account list, and a wrong one raises an error alert that leads back
 * to the menu.
 */
package ellarel;

import static ellarel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** J6: connect and log in through the gateway. */
public class ConnectTest extends MailRig {

	@Test
	public void connectShowsAccountList() throws Exception {
		setUpPhone("demo", "secret");
		select(0);
		waitFor("Connecting");
		assertEquals("alice@mail.test\n", text(waitFor("Mail accounts")));
	}

	@Test
	public void wrongPasswordAlertsAndReturnsToMenu() throws Exception {
		// Only the gateway password is wrong here; the mail password stays "secret", so the
		// failure comes from the gateway's demo/demo user.
		setUpPhone("wrong", "secret");
		select(0);
		assertTrue(text(waitFor("Error: ")).contains("wrong user name or password"));
		command("OK");
		waitFor("Mail");
	}
}
