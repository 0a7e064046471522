package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to the box's width, where ',' also breaks the line. The view shows
 * getVisibleLines() lines and moves as little as it must to keep the cursor line in it, so the
 * game can page by adding a page to the cursor.
 */
public class TextBox extends Widget {

	private String[] lines = new String[0];

	private int top;

	public void setText(String text) {
		Vector found = new Vector();
		int start = 0;
		int width = 0;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : ',';
			width += FONT.charWidth(c);
			if (c == ',' || width > w - 4) {
				found.addElement(text.substring(start, i));
				start = c == ',' ? i + 1 : i;
				width = c == ',' ? 0 : FONT.charWidth(c);
			}
		}
		lines = new String[found.size()];
		found.copyInto(lines);
		lineCount = lines.length;
	}

	public int getVisibleLines() {
		return (h - 4) / FONT.getHeight();
	}

	/**
	 * The lines of the first page: the game keeps this minus one as the bottom line in view when it
	 * scrolls the box (scrollTextbox).
	 */
	public int getFirstPageLines() {
		return Math.min(lineCount, getVisibleLines());
	}

	public void refresh() {
		if (cursor < top)
			top = cursor;
		else if (cursor >= top + getVisibleLines())
			top = cursor - getVisibleLines() + 1;
	}

	/**
	 * Moves the view one line, from the last line to the first and back, and puts the cursor on the
	 * line brought in; the game's scrollTextbox then finds the box where it expects it.
	 */
	void scroll(int step) {
		if (lineCount <= getVisibleLines())
			return;
		if (step > 0)
			cursor = (byte) (top + getVisibleLines() < lineCount ? top + getVisibleLines() : 0);
		else
			cursor = (byte) (top > 0 ? top - 1 : lineCount - 1);
		refresh();
	}

	public void paint(Graphics g) {
		super.paint(g);
		refresh();
		g.setColor(color);
		g.setFont(FONT);
		for (int i = top; i < lineCount && i < top + getVisibleLines(); i++)
			g.drawString(lines[i], x + 2, y + 2 + (i - top) * FONT.getHeight(), Graphics.TOP | Graphics.LEFT);
	}
}
