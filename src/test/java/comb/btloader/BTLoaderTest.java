/*
 * Checks that a freshly opened window shows the Login composite with Username and Password labels
 * and a Login button; no server is started, since nothing is submitted.
 */
package comb.btloader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.junit.Test;

public class BTLoaderTest extends ScreenTest {

	@Test
	public void opensOnLoginScreen() {
		BTLoader window = open();
		assertTrue(window.shell.isVisible() && window.login.isVisible());
		assertNotNull(find(window.login, CLabel.class, "Username"));
		assertNotNull(find(window.login, CLabel.class, "Password"));
		assertNotNull(find(window.login, Button.class, "Login"));
	}
}
