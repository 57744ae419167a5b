/*
 * Logs in through the Login screen against the python server started once for the class. A good
 * login hides Login, shows AssignRemote with the user's organisations and is logged by the server;
 * bad input stays on Login with a message.
 */
package comb.btloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.widgets.Combo;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest extends ScreenTest {

	@BeforeClass
	public static void start() throws Exception {
		startServer();
	}

	@Test
	public void goodLoginShowsTheUsersOrganisations() throws Exception {
		open();
		AssignRemote assignRemote = login("operator", "secret");
		assertFalse(btLoader.login.isVisible());
		assertTrue(assignRemote.isVisible());
		assertTrue(serverSaid("logon operator"));
		assertArrayEquals(new String[] { "Harbour View Body Corporate", "Riverside Estate" },
				((Combo) field(assignRemote, "cbOrg")).getItems());
	}

	@Test
	public void passwordsWithSpecialCharactersLogIn() throws Exception {
		open();
		// Null because a successful login opens no message box, even with %, & and # in the
		// password.
		assertNull(answer(() -> login("clerk", "50% & #1 off")));
		assertTrue(serverSaid("logon clerk"));
	}

	@Test
	public void badLoginsStayOnTheLoginScreen() throws Exception {
		open();
		assertEquals("Error: Error : invalid username or password", answer(() -> login("operator", "wrong")));
		assertEquals("Alert: Please enter username", answer(() -> login("", "secret")));
		assertEquals("Alert: Please enter password", answer(() -> login("operator", "")));
		String url = System.getProperty("btloader.url");
		// Nothing listens on port 1, which yields the generic error; the finally restores the
		// server URL for the remaining checks.
		System.setProperty("btloader.url", "http://localhost:1/");
		try {
			assertEquals("Error: An Error Occurred", answer(() -> login("operator", "secret")));
		} finally {
			System.setProperty("btloader.url", url);
		}
		assertTrue(btLoader.login.isVisible());
		assertNull(find(btLoader.shell, AssignRemote.class, null));
	}
}
