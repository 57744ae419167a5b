// Stand-in for WindowBuilder's SWTResourceManager, which no registry serves: only the members the screens call.
package org.eclipse.wb.swt;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {
	private static Map<String, Image> images = new HashMap<>();
	private static Map<String, Font> fonts = new HashMap<>();

	/** The image at the given resource path of the class, loaded once and kept. */
	public static Image getImage(Class<?> clazz, String path) {
		return images.computeIfAbsent(clazz.getName() + '|' + path, key -> {
			try (InputStream in = clazz.getResourceAsStream(path)) {
				return new Image(Display.getCurrent(), in);
			} catch (Exception e) {
				// An unreadable image gives null here and is loaded again on the next call, unlike
				// WindowBuilder, which caches and returns a placeholder image.
				return null;
			}
		});
	}

	/** The font of the given name, height and style, made once and kept. */
	public static Font getFont(String name, int height, int style) {
		return fonts.computeIfAbsent(name + '|' + height + '|' + style,
				key -> new Font(Display.getCurrent(), name, height, style));
	}
}
