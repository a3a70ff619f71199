package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The program as the emulator starts it: DisplayHost's own game, run by its frames, with keys
 * going in through the emulator. Read from outside the phone, so fields are read by name. The
 * tests run in name order: the second goes on from the main menu that the first reaches.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HostTest {

	private final MIDlet host = InPhone.host();

	private static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	private void key(int code) throws InterruptedException {
		MIDletBridge.getMIDletAccess(host).getDisplayAccess().keyPressed(code);
		Thread.sleep(300);
	}

	/** Waits up to ten seconds for the host's frames to bring its game to a screen. */
	private void waitFor(int screen) throws Exception {
		Object game = field(host, "game");
		for (int i = 0; i < 100 && (Integer) field(game, "screen") != screen; i++) {
			Thread.sleep(100);
		}
		assertEquals(screen, field(game, "screen"));
	}

	@Test
	public void startShowsLogoStagesCoverThenMainMenu() throws Exception {
		assertEquals(128, host.getClass().getField("screenWidth").get(null));
		assertEquals(128, host.getClass().getField("screenHeight").get(null));
		waitFor(61);
		waitFor(62);
		waitFor(0);
		key(35); // #
		waitFor(1);
	}

	@Test
	public void thenExitInTheMainMenuClosesTheMidlet() throws Exception {
		waitFor(1);
		key(Phone.DOWN);
		key(Phone.DOWN);
		key(Phone.DOWN);
		key(Phone.FIVE);
		assertNotSame(host, MIDletBridge.getCurrentMIDlet());
		assertEquals(false, field(host, "running"));
	}
}
