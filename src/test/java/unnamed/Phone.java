package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A game as DisplayHost joins it, driven frame by frame: a key goes to onKeyPressed, then each
 * frame runs changeScreen, onTick and paint into one offscreen image.
 */
class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, FIVE = 53, ZERO = 48,
			STAR = 42;

	static DisplayHost host; // the running MIDlet, set by InPhone

	final ArmyChessCanvas game;
	final Image screen = Image.createImage(128, 128);
	final Graphics graphics = screen.getGraphics();

	/** A new phone: the game's record store is deleted first. */
	Phone() {
		this(false);
	}

	/** keepStore: the next start of the program on the same phone. */
	Phone(boolean keepStore) {
		if (!keepStore) {
			try {
				RecordStore.deleteRecordStore("armychess");
			} catch (Exception e) {
			}
		}
		game = new ArmyChessCanvas(host);
		game.loadResources();
		frame();
	}

	/** The main menu, as a key on the cover opens it. */
	static Phone atMainMenu() {
		Phone phone = new Phone();
		for (int i = 0; i < 100 && phone.game.screen != 0; i++) {
			phone.frame();
		}
		phone.press(FIVE);
		return phone;
	}

	/** The setup screen of 开始游戏. */
	static Phone atSetup() {
		Phone phone = atMainMenu();
		phone.press(FIVE);
		return phone;
	}

	/** The battle, started with * from the setup screen. */
	static Phone inBattle() {
		Phone phone = atSetup();
		phone.press(STAR);
		return phone;
	}

	void frame() {
		game.changeScreen();
		game.onTick();
		game.paint(graphics);
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	void press(int... keys) {
		for (int key : keys) {
			game.onKeyPressed(key);
			frame();
		}
	}

	/** Moves the cursor with the arrow keys, off row 8 before it changes column there. */
	void cursorTo(int col, int row) {
		for (int turn = get("cursorRow") == 8 ? 0 : 1; turn < 3; turn++) {
			String axis = turn == 1 ? "cursorCol" : "cursorRow";
			int target = turn == 1 ? col : row;
			for (int i = 0; i < 20 && get(axis) != target; i++) {
				press(get(axis) < target ? (turn == 1 ? RIGHT : DOWN) : (turn == 1 ? LEFT : UP));
			}
		}
		if (get("cursorCol") != col || get("cursorRow") != row) {
			throw new AssertionError("cursor can't reach " + col + "," + row);
		}
	}

	/** Selects the piece at (fromCol, fromRow) and presses 5 on (toCol, toRow). */
	void move(int fromCol, int fromRow, int toCol, int toRow) {
		cursorTo(fromCol, fromRow);
		press(FIVE);
		cursorTo(toCol, toRow);
		press(FIVE);
	}

	ChessGame board() {
		return (ChessGame) field("board");
	}

	int get(String name) {
		return ((Number) field(name)).intValue();
	}

	Object field(String name) {
		try {
			return declared(name).get(game);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field declared(String name) {
		try {
			Field field = ArmyChessCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}
}
