package comb.btloader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.AfterClass;

/** Opens BTLoader's window as main does, finds the screens' widgets, and talks to the server stand-in. */
public abstract class ScreenTest {
	/**
	 * Shared by all tests in a class. startServer sets it and stopServer clears it.
	 */
	static Process server;
	/** What the server stand-in prints, a line a request. */
	static BlockingQueue<String> serverLines = new LinkedBlockingQueue<>();
	BTLoader btLoader;

	/** Starts stubs/server.py on a free port and points the program at it. */
	static void startServer() throws Exception {
		// Port 0 lets the OS pick a free port. stderr is merged into the lines read below.
		server = new ProcessBuilder("python3", "stubs/server.py", "0").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// A first line of "listening on port 41234" gives "41234".
		String port = out.readLine().replace("listening on port ", "");
		System.setProperty("btloader.url", "http://localhost:" + port + "/");
		// A daemon thread drains the remaining output, so a full pipe cannot stall the server and
		// the JVM can still exit.
		Thread reader = new Thread(() -> out.lines().forEach(serverLines::add));
		reader.setDaemon(true);
		reader.start();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null)
			server.destroy();
		server = null;
	}

	/** Whether the server stand-in prints that line within 5 seconds. */
	static boolean serverSaid(String line) throws InterruptedException {
		// Lines before the match are consumed, so each expected line must come after the last one
		// checked. The 5 s wait applies to each line, not to the total.
		for (String said; (said = serverLines.poll(5, TimeUnit.SECONDS)) != null;)
			if (said.equals(line))
				return true;
		return false;
	}

	/**
	 * Like BTLoader.open but without its event loop, so the test thread keeps control and acts as
	 * the UI thread.
	 */
	BTLoader open() {
		btLoader = new BTLoader();
		btLoader.createContents();
		btLoader.shell.open();
		return btLoader;
	}

	@After
	public void close() {
		if (btLoader != null)
			btLoader.shell.dispose();
	}

	/** Types the user and password on the Login screen and clicks Login; the Assign Remote screen or null. */
	AssignRemote login(String user, String password) throws Exception {
		((Text) field(btLoader.login, "userNameTxt")).setText(user);
		((Text) field(btLoader.login, "passwordTxt")).setText(password);
		click(find(btLoader.login, Button.class, "Login"));
		return find(btLoader.shell, AssignRemote.class, null);
	}

	/** Runs the action and closes the message box it opens; the box's title and message, or null. */
	static String answer(Callable<?> action) throws Exception {
		// This must run on the UI thread, because getCurrent is null on any other thread.
		Display display = Display.getCurrent();
		String[] seen = { null };
		Runnable closer = () -> {
			try {
				// Reads SWT internals (Display.modalDialog and the widget handle), so this works
				// only on SWT's GTK 3 port.
				MessageBox box = (MessageBox) field(display, "modalDialog");
				seen[0] = box.getText() + ": " + box.getMessage();
				// hiding the native dialog ends its loop, as pressing OK would; keys posted to it get lost without a window manager
				GTK3.gtk_widget_hide((Long) field(box, "handle"));
			} catch (Exception e) {
				seen[0] = e.toString();
			}
		};
		// The closer fires after 300 ms, and only if the action spins this thread's event loop, as
		// an open MessageBox does.
		display.timerExec(300, closer);
		try {
			action.call();
		} finally {
			// Cancels the closer if no box opened, so it cannot fire during a later action.
			display.timerExec(-1, closer);
		}
		return seen[0];
	}

	static void click(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField sees only the object's own class, not the fields it inherits.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The first control under root of that type whose text is the given one (any text when null). */
	static <T extends Control> T find(Composite root, Class<T> type, String text) {
		// Searches depth-first with children in order, and the first match wins.
		for (Control child : root.getChildren()) {
			if (type.isInstance(child) && (text == null || text.equals(text(child))))
				return type.cast(child);
			if (child instanceof Composite) {
				T found = find((Composite) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static String text(Control control) {
		// Only Button and CLabel texts take part in matching. Other controls match only when text
		// is null.
		return control instanceof Button ? ((Button) control).getText()
				: control instanceof CLabel ? ((CLabel) control).getText() : null;
	}
}
