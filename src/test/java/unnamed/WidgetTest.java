package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import game.Emulated;

@RunWith(Emulated.class)
public class WidgetTest {

	static class Handler implements EventHandler {
		String id;

		public void onKeyPressed(int keyCode) {
		}

		public void onKeyReleased(int keyCode) {
		}

		public void onSoftKey(String id) {
			this.id = id;
		}

		public Image loadImage(String path) {
			return null;
		}

		public void onPause() {
		}

		public void onStop() {
		}
	}

	private final Handler handler = new Handler();

	@Test
	public void aShippedLayoutHoldsTheNamedChildrenAndItemIds() {
		Widget page = UiManager.forCanvas(handler).loadWidget("/purchase.uid");
		String[] names = { "label13", "label15", "label9", "label17", "label18", "textbox0" };
		for (int i = 0; i < names.length; i++)
			assertTrue(names[i], Arrays.asList(page.elements).contains(page.find(names[i])));
		assertTrue(page.find("textbox0") instanceof TextBox);
		assertEquals(4, page.itemCount);
		page.setAction(16);
		assertEquals("\u8d2d\u4e70\u88c5\u7532", handler.id);
	}

	@Test
	public void actionsMoveTheFocusWithWrapAndSendIds() {
		Widget page = UiManager.forCanvas(handler).loadWidget("/mission.uid");
		page.setAction(1);
		assertEquals(3, page.cursor);
		page.setAction(16);
		assertEquals("\u4efb\u52a1\u56db", handler.id);
		page.setAction(8);
		page.setAction(2);
		page.setAction(-1);
		assertEquals(1, page.cursor);
		page.setAction(2);
		assertEquals(2, page.cursor);
		page.setAction(16);
		assertEquals("\u4efb\u52a1\u4e09", handler.id);
		page.setAction(32);
		assertEquals("LSOFT", handler.id);
		page.setAction(64);
		assertEquals("RSOFT", handler.id);
	}

	@Test
	public void aTextBoxPagesWithItsCursorAndScrollsOneLineAKey() {
		Widget page = UiManager.forCanvas(handler).loadWidget("/help.uid");
		TextBox box = (TextBox) page.find("textbox0");
		int rows = box.getVisibleLines();
		StringBuffer text = new StringBuffer("0");
		for (int i = 1; i <= 2 * rows; i++)
			text.append(',').append(i);
		box.setText(text.toString());
		assertEquals(2 * rows + 1, box.lineCount);
		assertEquals(rows, box.getLineCount());
		page.setAction(2);
		assertEquals(rows, box.cursor);
		page.setAction(1);
		page.setAction(-1);
		page.setAction(1);
		assertEquals(2 * rows, box.cursor);
		page.setAction(2);
		assertEquals(0, box.cursor);
		box.cursor = (byte) (rows - 1);
		box.cursor += rows;
		page.refresh();
		page.setAction(-1);
		page.setAction(2);
		assertEquals(2 * rows, box.cursor);
	}
}
