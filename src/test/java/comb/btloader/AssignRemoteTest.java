/*
 * Drives the AssignRemote screen through its widgets, after logging in as operator against a
 * python HTTP server started once per class; each test opens a fresh window. The helpers select
 * combo items and fire their listeners, fill text fields by reflection, and press buttons inside
 * answer, which returns the message box shown. serverSaid checks what the server logged, and read
 * runs a python script on a serial port, then checks that the port was closed.
 */
package comb.btloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AssignRemoteTest extends ScreenTest {
	AssignRemote screen;

	@BeforeClass
	public static void start() throws Exception {
		startServer();
	}

	@Before
	public void logIn() throws Exception {
		open();
		screen = login("operator", "secret");
	}

	/** Picks the item as the operator does, which tells the combo's listeners. */
	void choose(String combo, String item) throws Exception {
		// cbPerson is taken as the first Combo under grpTenentDetail rather than by field name, so
		// another combo placed ahead of it would be picked instead.
		Combo widget = combo.equals("cbPerson") ? find(screen.grpTenentDetail, Combo.class, null) : (Combo) field(screen, combo);
		// An item not in the list gives indexOf -1, which select ignores, so the listeners fire
		// with the old selection.
		widget.select(widget.indexOf(item));
		widget.notifyListeners(SWT.Selection, new Event());
	}

	void type(String text, String value) throws Exception {
		((Text) field(screen, text)).setText(value);
	}

	/** Clicks the button; the message it shows, or null. */
	String press(String button) throws Exception {
		// Any message box opened during the click is closed and reported; null means none
		// appeared.
		return answer(() -> {
			click(find(screen, Button.class, button));
			return null;
		});
	}

	/** Searches the unit in the chosen organisation; the message it shows, or null. */
	String search(String unitCode) throws Exception {
		type("edUnitCode", unitCode);
		return press("Search");
	}

	CLabel unitDesc() {
		// Relies on the description label being the third child of the tenant group.
		return (CLabel) screen.grpTenentDetail.getChildren()[2];
	}

	@Test
	public void searchShowsTheUnitAndItsTenants() throws Exception {
		choose("cbOrg", "Harbour View Body Corporate");
		assertNull(search("A101"));
		assertEquals("Block A, unit 101", unitDesc().getText());
		assertArrayEquals(new String[] { "Anna Smith", "Ben Smith" }, find(screen.grpTenentDetail, Combo.class, null).getItems());
	}

	@Test
	public void assignsToTheOrganisationsStore() throws Exception {
		choose("cbOrg", "Riverside Estate");
		choose("cbAssign", "Remote Store");
		assertFalse(screen.grpTenentDetail.isVisible());
		type("edSerialNo", "1234567");
		type("edRemoteId", "42");
		assertEquals("Info: Remote assigned successfully", press("Assign Remote"));
		// serverSaid discards each line it skips, so checks must follow the order in which the
		// server logs them.
		assertTrue(serverSaid("recorded remote 1234567 (id 42) on organisation 2"));
	}

	@Test
	public void assignsToATenant() throws Exception {
		choose("cbOrg", "Harbour View Body Corporate");
		choose("cbAssign", "Individual Tenant");
		assertTrue(screen.grpTenentDetail.isVisible());
		search("A101");
		choose("cbPerson", "Ben Smith");
		type("edSerialNo", "7654321");
		type("edRemoteId", "43");
		assertEquals("Info: Remote assigned successfully", press("Assign Remote"));
		assertTrue(serverSaid("recorded remote 7654321 (id 43) on person 12"));
	}

	/** Starts the loader stand-in with these arguments, picks its port and clicks Read Remote Details; the message shown, or null. */
	String read(String... arguments) throws Exception {
		List<String> command = new ArrayList<>(List.of("python3", "stubs/loader.py"));
		command.addAll(List.of(arguments));
		Process loader = new ProcessBuilder(command).start();
		try {
			// Blocks until the script prints its first line, so the port path exists before
			// toRealPath resolves it.
			new BufferedReader(new InputStreamReader(loader.getInputStream())).readLine(); // it is linked
			// The resolved path is what the /proc/self/fd links name, so the check below compares
			// against it rather than the symlink.
			Path port = Paths.get("/dev/ttyUSB9").toRealPath();
			click(find(screen, Button.class, ".."));
			choose("cbPorts", "/dev/ttyUSB9");
			String message = press("Read Remote Details");
			// Lists this JVM's open descriptors on Linux; a link to the port means the read left
			// it open.
			try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
				assertFalse("port left open", open.anyMatch(fd -> port.equals(target(fd))));
			}
			return message;
		} finally {
			// Waiting for exit keeps a second read in the same test from overlapping this script.
			loader.destroy();
			loader.waitFor();
		}
	}

	/**
	 * Null for descriptors that are not links or that closed after listing; port.equals(null)
	 * never matches.
	 */
	static Path target(Path link) {
		try {
			return Files.readSymbolicLink(link);
		} catch (IOException e) {
			return null;
		}
	}

	@Test
	public void readsTheSerialFromTheLoader() throws Exception {
		assertNull(read("180150001"));
		assertEquals("180150001", ((Text) field(screen, "edSerialNo")).getText());
	}

	@Test
	public void readTellsOfBadDataAndOfNoRemote() throws Exception {
		assertEquals("Error: Error incorrect byte 0", read("180150001", "/dev/ttyUSB9", "33"));
		assertEquals("Error: Remote not found", read("180150001", "/dev/ttyUSB9", "00"));
		// Neither failed read fills the serial field.
		assertEquals("", ((Text) field(screen, "edSerialNo")).getText());
	}

	@Test
	public void checksWhatIsMissingInOrder() throws Exception {
		// Each press reports only the first thing missing, in the order organisation, allocation
		// method, serial, remote id, tenant.
		assertEquals("Error: Organisation not selected", press("Search"));
		assertEquals("Error: Organisation not selected", press("Assign Remote"));
		choose("cbOrg", "Harbour View Body Corporate");
		assertEquals("Error: Allocation method not selected", press("Assign Remote"));
		choose("cbAssign", "Individual Tenant");
		assertEquals("Error: No remote data found", press("Assign Remote"));
		type("edSerialNo", "1234567");
		assertEquals("Error: Remote Id not set", press("Assign Remote"));
		type("edRemoteId", "42");
		assertEquals("Error: Tenant not selected", press("Assign Remote"));
		// The unknown unit's message carries a second Error prefix, and the description label is
		// left showing an underscore.
		assertEquals("Error: Error : Unit Z9 not found", search("Z9"));
		assertEquals("_", unitDesc().getText());
	}
}
