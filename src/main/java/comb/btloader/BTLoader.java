/*
 * Starts the desktop app: main builds the window, createContents puts a Login composite over the
 * whole shell and gives it a reference back to this object, and open then runs SWT's event loop.
 */
package comb.btloader;

import comb.btloader.data.BTLoaderData;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class BTLoader {

	protected Shell shell;
	public Login login;
	public BTLoaderData btData;

	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			BTLoader window = new BTLoader();
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open the window.
	 */
	public void open() {
		Display display = Display.getDefault();
		createContents();
		shell.open();
		shell.layout();
		// Blocks for the app's lifetime; when no event is queued the thread sleeps instead of
		// spinning.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		shell = new Shell();
		shell.setSize(566, 489);
		shell.setText("BT Loader");

		login = new Login(shell, SWT.NONE);
		login.setBounds(0, 0, 550, 450);
		login.btLoader = this;
	}
}
