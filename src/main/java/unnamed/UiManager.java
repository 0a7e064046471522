package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads a page from a layout resource, UTF-8 text with one widget a line (blank lines and lines
 * starting with '#' are skipped):
 *
 * <pre>
 * kind name x y w h colour frame id text
 * </pre>
 *
 * kind is panel, label, button, textbox or image; x y w h are screen pixels; colour and frame are
 * RRGGBB in hex, '-' for none (colour fills a panel and colours the text of the others); id is the
 * item id sent on activation, '-' for a widget that is not an item; text is the rest of the line
 * (for an image, the name of the image). The first line is the root, the others its children.
 */
public final class UiManager {

	private static UiManager instance;

	private static ImageSource images;

	private EventHandler handler;

	private UiManager() {
	}

	/** The one loader, bound to this handler. */
	public static UiManager forCanvas(EventHandler handler) {
		if (instance == null)
			instance = new UiManager();
		instance.handler = handler;
		return instance;
	}

	public static void setImageSource(ImageSource source) {
		images = source;
	}

	public Widget loadWidget(String path) {
		String data;
		try {
			InputStream in = new Object().getClass().getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			data = new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(path);
		}
		Widget root = null;
		Vector children = new Vector();
		for (int start = 0, end; start < data.length(); start = end + 1) {
			end = data.indexOf('\n', start);
			if (end < 0)
				end = data.length();
			String line = data.substring(start, end).trim();
			if (line.length() == 0 || line.charAt(0) == '#')
				continue;
			Widget widget = parse(line);
			if (root == null)
				root = widget;
			else
				children.addElement(widget);
			if (widget.id != null)
				root.itemCount++;
		}
		root.handler = handler;
		root.elements = new Widget[children.size()];
		children.copyInto(root.elements);
		return root;
	}

	private Widget parse(String line) {
		String[] field = new String[9];
		int pos = 0;
		for (int i = 0; i < field.length; i++) {
			while (line.charAt(pos) == ' ')
				pos++;
			int end = line.indexOf(' ', pos);
			if (end < 0)
				end = line.length();
			field[i] = line.substring(pos, end);
			pos = end;
		}
		String text = line.substring(pos).trim();
		Widget widget = field[0].equals("textbox") ? new TextBox() : new Widget();
		widget.kind = field[0].charAt(0);
		widget.name = field[1];
		widget.x = Integer.parseInt(field[2]);
		widget.y = Integer.parseInt(field[3]);
		widget.w = Integer.parseInt(field[4]);
		widget.h = Integer.parseInt(field[5]);
		widget.color = colour(field[6]);
		widget.frameColor = colour(field[7]);
		if (!field[8].equals("-"))
			widget.id = field[8];
		if (widget.kind == 'i')
			widget.image = image(text);
		else if (text.length() > 0)
			widget.setText(text);
		return widget;
	}

	private static int colour(String field) {
		return field.equals("-") ? -1 : Integer.parseInt(field, 16);
	}

	private Image image(String name) {
		return images.loadImage(name);
	}
}
