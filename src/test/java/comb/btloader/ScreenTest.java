package comb.btloader;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.custom.CLabel;
import org.junit.After;

/** Opens BTLoader's window as main does, and finds the screens' widgets in its tree. */
public abstract class ScreenTest {
	BTLoader btLoader;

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

	/** The first control under root of that type whose text is the given one (any text when null). */
	static <T extends Control> T find(Composite root, Class<T> type, String text) {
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
		return control instanceof Button ? ((Button) control).getText()
				: control instanceof CLabel ? ((CLabel) control).getText() : null;
	}
}
