package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The main menu's screens and the game menu. */
@RunWith(InPhone.class)
public class MenuTest {

	@Test
	public void job02AboutScreenAndBack() {
		Phone phone = Phone.atMainMenu();
		assertEquals(1, phone.game.screen);
		phone.press(DOWN, DOWN, FIVE);
		assertEquals(3, phone.game.screen);
		phone.press(RIGHT_SOFT);
		assertEquals(1, phone.game.screen);
	}

	@Test
	public void job03HelpPagesStopAtBothEndsAndReturnWhereOpened() {
		Phone phone = Phone.atMainMenu();
		phone.press(DOWN, FIVE);
		assertEquals(4, phone.game.screen);
		TextFile help = (TextFile) phone.field("helpText");
		assertEquals("【游戏目标】", help.getLine(0));
		int pages = phone.get("helpPageCount");
		assertEquals((help.lineCount + 7) / 8, pages);
		assertTrue(pages > 1);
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
		phone.press(LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, FIVE);
		assertEquals(4, phone.game.screen);
		assertEquals(0, phone.get("helpPage"));
		phone.press(RIGHT_SOFT);
		assertEquals(16, phone.game.screen);
	}

	/** The pixels of game menu item i. */
	private static int[] menuItem(Phone phone, int i) {
		int[] pixels = new int[60 * 14];
		phone.screen.getRGB(pixels, 0, 60, 34, 15 + 14 * i, 60, 14);
		return pixels;
	}

	@Test
	public void job10GameMenuContinuesAndSwitchesSoundAndVibration() {
		Phone phone = Phone.inBattle();
		phone.press(LEFT_SOFT);
		assertEquals(20, phone.game.screen);
		phone.press(FIVE);
		assertEquals(16, phone.game.screen);

		phone.press(LEFT_SOFT, DOWN, DOWN);
		int[] soundOn = menuItem(phone, 2);
		phone.press(FIVE);
		assertEquals(0, SoundPlayer.soundLevel);
		assertFalse(Arrays.equals(soundOn, menuItem(phone, 2)));
		phone.press(FIVE);
		assertEquals(SoundPlayer.defaultLevel, SoundPlayer.soundLevel);
		assertTrue(SoundPlayer.soundLevel != 0);
		assertTrue(Arrays.equals(soundOn, menuItem(phone, 2)));

		phone.press(DOWN);
		int[] vibrationOn = menuItem(phone, 3);
		assertTrue(DisplayHost.vibrationOn);
		phone.press(FIVE);
		assertFalse(DisplayHost.vibrationOn);
		assertFalse(Arrays.equals(vibrationOn, menuItem(phone, 3)));
		phone.press(FIVE);
		assertTrue(DisplayHost.vibrationOn);
		assertTrue(Arrays.equals(vibrationOn, menuItem(phone, 3)));
		assertEquals(20, phone.game.screen);
	}
}
