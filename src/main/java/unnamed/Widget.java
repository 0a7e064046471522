package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A node of a layout: the root panel of a page, or one of its children (UiManager builds both).
 * Positions are absolute screen coordinates. The children with an id are the page's items, in
 * layout order; the root's cursor is the focused item and itemCount how many items focus may
 * visit.
 */
public class Widget {

	static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private static final int FOCUS_COLOR = 0x3060C0;

	private static final Widget[] NONE = new Widget[0];

	/** The focused item on a root; the line kept in view on a TextBox. */
	public byte cursor;

	public byte itemCount;

	/** The game sets 4 on its tabbed pages, whose items are the four tabs. */
	public byte layoutMode;

	public Widget[] elements = NONE;

	public int x;

	public int y;

	/** Lines of a TextBox's text. */
	public int lineCount;

	/** First letter of the kind in the layout: p(anel), l(abel), b(utton), t(extbox), i(mage). */
	char kind;

	String name;

	String id;

	int w;

	int h;

	/** The fill of a panel, the text colour of the others; -1 is none. */
	int color = -1;

	int frameColor = -1;

	Image image;

	String text;

	EventHandler handler;

	/** The child of that name, null when there is none. */
	public Widget find(String name) {
		for (int i = 0; i < elements.length; i++)
			if (name.equals(elements[i].name))
				return elements[i];
		return null;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setColor(int rgb) {
		color = rgb;
	}

	public void setFrameColor(int rgb) {
		frameColor = rgb;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	/** Brings every text box's view to its cursor. */
	public void refresh() {
		for (int i = 0; i < elements.length; i++)
			elements[i].refresh();
	}

	/**
	 * A key for the page: -1 none; 1 and 2 move the focus up and down, 4 and 8 left and right, or to
	 * the previous and next tab, wrapping over itemCount items; on a page without items 1 and 2
	 * scroll its text box one line. 16 sends the focused item's id to the handler, 32 "LSOFT" and 64
	 * "RSOFT". The handler may close the page, so nothing is touched after it is called.
	 */
	public void sendKey(int code) {
		if (code == 16) {
			if (cursor < itemCount)
				handler.onSoftKey(item(cursor).id);
		} else if (code == 32) {
			handler.onSoftKey("LSOFT");
		} else if (code == 64) {
			handler.onSoftKey("RSOFT");
		} else if (code > 0) {
			int step = (code & 5) != 0 ? -1 : 1;
			if (itemCount > 0)
				cursor = (byte) ((cursor + step + itemCount) % itemCount);
			else if (code < 4)
				for (int i = 0; i < elements.length; i++)
					if (elements[i] instanceof TextBox)
						((TextBox) elements[i]).scroll(step);
		}
	}

	private Widget item(int n) {
		for (int i = 0;; i++)
			if (elements[i].id != null && n-- == 0)
				return elements[i];
	}

	public void paint(Graphics g) {
		if (kind == 'p' && color != -1) {
			g.setColor(color);
			g.fillRect(x, y, w, h);
		}
		if (frameColor != -1) {
			g.setColor(frameColor);
			g.drawRect(x, y, w - 1, h - 1);
		}
		if (image != null)
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		if (text != null) {
			g.setColor(color);
			g.setFont(FONT);
			boolean centred = kind == 'b';
			g.drawString(text, centred ? x + w / 2 : x + 2, y + (h - FONT.getHeight()) / 2,
					Graphics.TOP | (centred ? Graphics.HCENTER : Graphics.LEFT));
		}
		int item = 0;
		for (int i = 0; i < elements.length; i++) {
			Widget e = elements[i];
			if (e.id != null && item++ == cursor && cursor < itemCount) {
				g.setColor(FOCUS_COLOR);
				g.fillRect(e.x, e.y, e.w, e.h);
			}
			e.paint(g);
		}
	}
}
