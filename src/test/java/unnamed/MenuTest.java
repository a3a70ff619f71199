/*
 * Checks the about and help screens and the in-battle game menu by keys pressed through Phone,
 * reading the game's private fields by name. menuItem reads a game menu label without looking at
 * pixels: it paints the game into a Graphics whose drawing calls do nothing except record the
 * string drawn at that item's y.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The main menu's screens and the game menu. */
@RunWith(InPhone.class)
public class MenuTest {

	@Test
	public void aboutScreenAndBack() {
		Phone phone = Phone.atMainMenu();
		assertEquals(1, phone.game.screen);
		// The third main menu item opens screen 3, and right soft returns to screen 1.
		phone.press(DOWN, DOWN, FIVE);
		assertEquals(3, phone.game.screen);
		phone.press(RIGHT_SOFT);
		assertEquals(1, phone.game.screen);
	}

	@Test
	public void helpPagesStopAtBothEndsAndReturnWhereOpened() {
		Phone phone = Phone.atMainMenu();
		phone.press(DOWN, FIVE);
		assertEquals(4, phone.game.screen);
		TextFile help = (TextFile) phone.field("helpText");
		assertEquals("【游戏目标】", help.getLine(0));
		int pages = phone.get("helpPageCount");
		// Eight lines make a page, rounded up, so 17 lines would give (17 + 7) / 8 = 3 pages.
		assertEquals((help.lineCount + 7) / 8, pages);
		assertTrue(pages > 1);
		// Left on the first page stays at page 0, and pressing right once per page stops on the
		// last page without wrapping.
		phone.press(LEFT);
		assertEquals(0, phone.get("helpPage"));
		for (int i = 0; i < pages; i++) {
			phone.press(RIGHT);
		}
		assertEquals(pages - 1, phone.get("helpPage"));
		phone.press(LEFT);
		assertEquals(pages - 2, phone.get("helpPage"));
		phone.press(RIGHT_SOFT);
		assertEquals(1, phone.game.screen);

		phone = Phone.inBattle();
		// Help opened from the game menu's fifth item starts at page 0 and returns to the battle,
		// screen 16, not the main menu.
		phone.press(LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, FIVE);
		assertEquals(4, phone.game.screen);
		assertEquals(0, phone.get("helpPage"));
		phone.press(RIGHT_SOFT);
		assertEquals(16, phone.game.screen);
	}

	/** The text of game menu item i, as the game menu paints it. */
	private static String menuItem(Phone phone, final int i) {
		final String[] text = new String[1];
		phone.game.paint(new Graphics() {
			public void setFont(Font font) {
			}

			public void setColor(int color) {
			}

			public void fillRect(int x, int y, int width, int height) {
			}

			public void drawRect(int x, int y, int width, int height) {
			}

			public void drawString(String string, int x, int y, int anchor) {
				// Item i is drawn at y = 15 + 14 * i, so item 2 is at y 43.
				if (y == 15 + 14 * i) {
					text[0] = string;
				}
			}
		});
		return text[0];
	}

	@Test
	public void gameMenuContinuesAndSwitchesSoundAndVibration() {
		Phone phone = Phone.inBattle();
		phone.press(LEFT_SOFT);
		assertEquals(20, phone.game.screen);
		phone.press(FIVE);
		assertEquals(16, phone.game.screen);

		phone.press(LEFT_SOFT, DOWN, DOWN);
		assertEquals("音效 开", menuItem(phone, 2));
		phone.press(FIVE);
		assertEquals(0, SoundPlayer.soundLevel);
		assertEquals("音效 关", menuItem(phone, 2));
		phone.press(FIVE);
		// Sound back on restores defaultLevel rather than any earlier level.
		assertEquals(SoundPlayer.defaultLevel, SoundPlayer.soundLevel);
		assertTrue(SoundPlayer.soundLevel != 0);
		assertEquals("音效 开", menuItem(phone, 2));

		phone.press(DOWN);
		assertTrue(DisplayHost.vibrationOn);
		assertEquals("震动 开", menuItem(phone, 3));
		phone.press(FIVE);
		assertFalse(DisplayHost.vibrationOn);
		assertEquals("震动 关", menuItem(phone, 3));
		phone.press(FIVE);
		assertTrue(DisplayHost.vibrationOn);
		assertEquals("震动 开", menuItem(phone, 3));
		// Toggling leaves the game menu open on screen 20.
		assertEquals(20, phone.game.screen);
	}
}
