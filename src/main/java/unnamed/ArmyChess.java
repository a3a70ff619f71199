/*
 * Runs a grid board game on a 176x204 screen as a state machine: handleKey and update never switch
 * state directly but call requestState, and applyState later moves pendingState into state and
 * runs that state's entry work, so applyState must run for any requested change to take effect.
 * paint then draws whatever the current state needs. initGame has to run before any input, because
 * it creates the Board and SaveStore and reads every image, board table, event table and text page
 * from the packed "/raw" stream in one fixed order. Board rules live in Board and persistence in
 * SaveStore. The static scroll position and redraw flags are shared between handlers and the draw
 * methods: handlers set a flag, and the matching draw method repaints its area once and clears it.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ArmyChess {

	public Font font;

	private Image cornerImage;
	private Image sliderImage;

	private Image backgroundImage;

	private Option mainOption;
	private Option attackOption;
	private Option defeatOption;
	private Option boomOption;
	private Option finishOption;

	/**
	 * Current screen or phase; every switch in handleKey, update and paint branches on it, and -1
	 * (set by the constructor) matches none of them.
	 */
	public int state;

	/**
	 * Next state waiting for applyState; -1 means nothing is pending, and a later request
	 * overwrites an earlier one that has not been applied yet.
	 */
	public int pendingState;
	/**
	 * Per-state tick counter, reset to 0 by applyState on every state change.
	 */
	public int frameCounter;
	/**
	 * Second per-state counter, also reset by applyState; the splash states use it as a phase
	 * number or a tick count.
	 */
	public int subState;

	/**
	 * Highlighted entry, shared by every menu; applyState resets it to 0 on entering states 1, 20,
	 * 21 and 22.
	 */
	private int menuIndex;
	public int scrollOffset;
	private Platform host;
	private TextTable textTable;
	private int listIndex;
	private int pageCount;
	private int linesPerPage;
	private int totalItems;
	/**
	 * State that the paged list (state 4) returns to when key 21 is pressed: 16 when opened from
	 * the in-game menu, 1 when opened from the options menu.
	 */
	private int selectedAction;
	public static Random random = new Random(System.currentTimeMillis());
	/**
	 * Number of leading "/raw" blocks kept in frameData as full-screen frames; setFrame ignores
	 * any higher frame number.
	 */
	private final int spriteCount;
	/**
	 * Frame currently decoded into backgroundImg, or -1 after a failed or not yet made decode.
	 */
	private int loadedFrame;
	private byte[] frameData;
	/**
	 * Cumulative block positions read from the head of "/raw"; block i is frameOffsets[i+1] -
	 * frameOffsets[i] bytes long, and the blocks follow one another in the stream.
	 */
	private int[] frameOffsets;
	public Image backgroundImg;
	private boolean autoPlace;
	/**
	 * Character counts of the consecutive lines that drawRules cuts out of rulesText, in drawing
	 * order.
	 */
	private byte[] rulesLineLengths;
	private String rulesText;
	/**
	 * Fixed four-character entries addressed as index << 2; the entry at offset 20 replaces entry
	 * 2 while sound is off.
	 */
	private String menuTexts;
	private String placeMenuTexts;
	private String formationNames;
	private String helpTexts;

	private Sprite scrollArrows;
	private Sprite pieceSelector;
	private Sprite pieceSprite;
	private Sprite pieceShadow;
	private Sprite pieceLabel;

	/**
	 * First visible board row in two-side mode, clamped to 0..4 everywhere it changes; each step
	 * moves the view 20 pixels.
	 */
	public static int scrollX = 0;
	/**
	 * Redraw flags: handlers set them, and drawScoreBars, drawSidebar and drawBoardBackground each
	 * skip their area unless their flag is set, then clear it.
	 */
	public static boolean redrawSide = true;
	public static boolean redrawLeft = true;
	public static boolean redrawBoard = true;

	/**
	 * Cursor position in board coordinates; in two-side mode columns run 6..10 and rows are mapped
	 * through board.viewRow for display.
	 */
	private int cursorCol ;
	private int cursorRow ;

	private int animTick= 0;

	/**
	 * Selected piece, or -1 in both fields when nothing is selected; drawCursors draws a second
	 * marker here.
	 */
	private int selectedCol ;
	private int selectedRow ;

	private Board board;

	/**
	 * Shadow-sprite frame per sidebar slot: index 0 belongs to the bottom slot drawn with
	 * ranks[0], index 1 to the top slot drawn with ranks[1]; 0 is written when a slot should show
	 * no piece.
	 */
	public byte[] sideMoveCodes;
	/**
	 * Rotating counter that arrangeArmy copies into board.focusSide and then advances modulo
	 * Board.sides.
	 */
	private int formationIndex;
	/**
	 * Per-event tables from loadEvents: eventCodes holds the event that follows after the timeout,
	 * eventValues the start offset and eventParams the character count of the message drawn by
	 * drawTopText.
	 */
	private byte[] eventCodes;
	private byte[] eventParams;
	private short[] eventValues;
	private int eventCount;
	private int currentEvent;
	/**
	 * Ticks since the last setEvent, counted by handleCountdownTick.
	 */
	private int eventTimer;
	public SaveStore saveStore;
	/**
	 * Bit n set means formation slot n has been saved; saveFormation and loadFormation reload it
	 * from the store before use.
	 */
	public int unlockedMask;
	/**
	 * Rank per side, kept within 0..10 by settleBattle and by arrangeArmy's random picks;
	 * rankNames holds two characters per rank, so rank r is drawn from offset r << 1.
	 */
	public int[] ranks;
	/**
	 * Progress towards the next rank, 0..100 after settleBattle; the sidebar bar is experience / 5
	 * pixels wide, so 100 fills 20 pixels.
	 */
	public int experience;
	/**
	 * Ranks gained or lost in the last settlement, corrected when the rank is clamped at 0 or 10.
	 */
	public int levelChange;
	public int expGained;
	public String rankNames;

	/**
	 * Sets default values only; the first real state comes from initGame's request for 60, since
	 * state starts at -1.
	 */
	public ArmyChess(Platform host) {
		this.font = Font.getFont(0, 0, 8);
		this.pendingState = -1;
		this.linesPerPage = 9;
		this.spriteCount = 2;
		this.loadedFrame = -1;
		this.autoPlace = false;
		this.rulesLineLengths = new byte[] { 7, 1, 7, 7, 10, 1, 13, 16 };
		this.rulesText = "\u58f0\u8272\u68cb\u724c\u4e4b\u519b\u68cb \u7248\u672c\uff1aV1.0\u4e2d\u56fd\u5927\u9646\u5730\u533a\u7531\u661f\u6cb3\u6570\u7801\u516c\u53f8\u72ec\u5bb6\u53d1\u884c (C) \u84dd\u6e7e\u8f6f\u4ef6 2004Power by GAMEDEV";
		this.menuTexts = "\u7ee7\u7eed\u6e38\u620f\u6295\u964d\u8ba4\u8f93\u97f3\u6548 \u5f00\u6e38\u620f\u8bf4\u660e\u9000\u51fa\u6e38\u620f\u97f3\u6548 \u5173";
		this.placeMenuTexts = "\u5f00\u59cb\u6218\u6597\u4fdd\u5b58\u9635\u5f62\u8f7d\u5165\u9635\u5f62\u81ea\u52a8\u91cd\u6392";
		this.formationNames = "\u9635\u5f62 \u4e00\u9635\u5f62 \u4e8c\u9635\u5f62 \u4e09\u9635\u5f62 \u56db";
		this.helpTexts = "\u5f00\u59cb\u6e38\u620f\u6e38\u620f\u8bf4\u660e\u5173  \u4e8e\u9000\u51fa\u6e38\u620f";
		this.cursorCol = 9;
		this.cursorRow = 0;
		this.animTick = 0;
		this.selectedCol = -1;
		this.selectedRow = -1;
		this.sideMoveCodes = new byte[4];
		this.formationIndex = 0;
		this.eventCount = 0;
		this.unlockedMask = 0;
		this.ranks = new int[4];
		this.rankNames = "\u5c0f\u5175\u6392\u957f\u8fde\u957f\u8425\u957f\u56e2\u957f\u65c5\u957f\u5e08\u957f\u519b\u957f\u53f8\u4ee4\u5c06\u519b\u5143\u5e05";
		this.host = host;
		Platform.init();
		this.state = -1;
	}

	/**
	 * Returns a value from min to max inclusive: for 0 and 6 the remainder is taken modulo 7,
	 * giving 0..6, which is then shifted by min.
	 */
	public static int randomInRange(final int min, final int max) {
		if (min == max) {
			return min;
		}
		return Math.abs(ArmyChess.random.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * Decodes one full-screen frame from frameData into backgroundImg. Asking again for the frame
	 * already loaded does nothing. Both fields are cleared before decoding, so a failed decode
	 * leaves backgroundImg null and loadedFrame -1, and the next call tries again. For frame 1 the
	 * bytes run from frameOffsets[1] for frameOffsets[2] - frameOffsets[1] bytes.
	 */
	public void setFrame(final int frame) {
		if (frame >= spriteCount) {
			return;
		}
		if (loadedFrame == frame) {
			return;
		}
		this.loadedFrame = -1;
		this.backgroundImg = null;
		try {
			final int offset = frameOffsets[frame];
			final int length = frameOffsets[frame + 1] - frameOffsets[frame]; 
			backgroundImg = Image.createImage(frameData, offset, length);
			this.loadedFrame = frame;
		} catch (final Exception ex) {
		}
	}

	/**
	 * The Board must exist before loadResources, which stores a sprite on it and fills it from the
	 * stream. pageCount is the ceiling of totalItems / linesPerPage: 20 items at 9 lines give 2
	 * full pages plus a remainder of 2, so 3 pages.
	 */
	public void initGame() {
		this.saveStore = new SaveStore();
		this.board = new Board();
		this.loadResources();
		this.mainOption = new Option(1);
		this.attackOption = new Option(2);
		this.defeatOption = new Option(3);
		this.boomOption = new Option(4);
		this.finishOption = new Option(5);
		this.totalItems = this.textTable.count;
		this.pageCount = this.totalItems / this.linesPerPage;
		if (this.totalItems % this.linesPerPage != 0) {
			++this.pageCount;
		}
		requestState(60);
		scrollOffset = -100;
	}

	// Reads the offset table of "/raw", then the frame images, sprites, board data, events and help text.
	private void loadResources() {
		int index = -1;
		DataInputStream stream = null;
		try {
			final Class cls = "".getClass();
			stream = new DataInputStream(cls.getResourceAsStream("/raw"));
			// Header: one unsigned byte holds the count, followed by that many int positions.
			final int count = stream.readUnsignedByte();
			frameOffsets = new int[count];
			for (int i = 0; i < count; ++i) {
				frameOffsets[i] = stream.readInt();
			}
			// The first spriteCount blocks are read together, so the stream now stands at block 2,
			// the first one read through loadImage.
			if (this.spriteCount > 0) {
				frameData = new byte[frameOffsets[this.spriteCount]];
				stream.readFully(frameData);
			}
			// Each loadImage call reads the block whose number it is given, so these calls must
			// stay in the order the blocks appear in the stream.
			index = 2;
			pieceSprite = new Sprite(loadImage(stream, index), 24, 10);
			++index;
			board.sideSprite = new Sprite(loadImage(stream, index), 15, 15);
			++index;
			pieceSelector = new Sprite(loadImage(stream, index), 15, 15);
			++index;
			pieceShadow = new Sprite(loadImage(stream, index), 24, 11);
			++index;
			scrollArrows = new Sprite(loadImage(stream, index), 6, 11);
			++index;
			cornerImage = loadImage(stream, index);
			++index;
			sliderImage = loadImage(stream, index);
			++index;
			pieceLabel = new Sprite(loadImage(stream, index), 24, 3);
			++index;
			board.loadBoard(stream);
			++index;
			loadEvents(stream);
			textTable = new TextTable(stream);
		} catch (final Exception ex2) {
		}
		closeStream(stream);
		stream = null;
	}

	/**
	 * Reads exactly the length of block index from the current stream position and decodes it;
	 * returns null when reading or decoding fails.
	 */
	private Image loadImage(final DataInputStream stream, final int index) {
		try {
			final byte[] data = new byte[this.frameOffsets[index + 1] - this.frameOffsets[index]];
			stream.readFully(data);
			final Image image = Image.createImage(data, 0, data.length);
			return image;
		} catch (final Exception ex) {
			return null;
		}
	}

	public static void closeStream(final DataInputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (final Exception ex) {
			}
		}
	}

	/**
	 * Draws the width x height region at (srcX, srcY) of image onto (x, y) by clipping to the
	 * target rectangle and shifting the image up-left by the source offset; afterwards the clip is
	 * set to the full 176x204 screen, not to whatever clip was active before.
	 */
	public static void drawClipped(final Graphics graphics, final Image image, final int x, final int y, final int srcX,
								   final int srcY, final int width, final int height) {
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - srcX, y - srcY, 20);
		graphics.setClip(0, 0, 176, 204);
	}

	/**
	 * With wrap, stepping past count - 1 returns 0; without it the index stays at count - 1. For
	 * count 5 and index 4, the result is 0 or 4.
	 */
	public static int nextIndex(int index, final int count, final boolean wrap) {
		if (++index >= count) {
			index = (wrap ? 0 : (count - 1));
		}
		return index;
	}

	public static int prevIndex(int index, final int count, final boolean wrap) {
		if (--index < 0) {
			index = (wrap ? (count - 1) : 0);
		}
		return index;
	}

	/**
	 * Menu of five entries in state 20. Keys 1/50 and 6/56 move up and down without wrapping, and
	 * keys 20, 22 and 53 confirm. Entry 2 flips Option.sound between 0 and 255 and stays in the
	 * menu. Key 21 goes back to state 16.
	 */
	private void handleMainMenuKey(final int key) {
		switch (key) {
			case 1:
			case 50: {
				this.menuIndex = prevIndex(this.menuIndex, 5, false);
				break;
			}
			case 6:
			case 56: {
				this.menuIndex = nextIndex(this.menuIndex, 5, false);
				break;
			}
			case 20:
			case 22:
			case 53: {
				switch (this.menuIndex) {
					case 2: {
						Option.sound = ((Option.sound != 0) ? 0 : 255);
						break;
					}
					case 0: {
						requestState(16);
						break;
					}
					case 1: {
						requestState(34);
						break;
					}
					case 3: {
						this.selectedAction = 16;
						requestState(4);
						break;
					}
					case 4: {
						requestState(33);
						break;
					}
				}
				break;
			}
			case 21: {
				requestState(16);
				break;
			}
		}
	}

	/**
	 * Setup menu of state 21 with four entries. Entry 0 starts play the same way as key 42 in
	 * handleBoardKey: it moves the cursor to (8, 8), clears the selection and saves the current
	 * layout into slot 4, which arrangeArmy later reloads.
	 */
	private void handleSetupKey(final int key) {
		switch (key) {
			case 1:
			case 50: {
				this.menuIndex = prevIndex(this.menuIndex, 4, false);
				break;
			}
			case 6:
			case 56: {
				this.menuIndex = nextIndex(this.menuIndex, 4, false);
				break;
			}
			case 20:
			case 22:
			case 53: {
				switch (this.menuIndex) {
					case 0: {
						requestState(16);
						this.cursorCol = 8;
						this.cursorRow = 8;
						this.selectedCol = -1;
						this.selectedRow = -1;
						this.alignScroll(this.cursorCol, this.cursorRow);
						this.finishOption.reset();
						this.saveFormation(4);
						break;
					}
					case 1: {
						// Both of these entries open the slot menu; autoPlace decides whether
						// choosing a slot there saves to it (true) or loads from it (false).
						requestState(22);
						this.autoPlace = true;
						break;
					}
					case 2: {
						requestState(22);
						this.autoPlace = false;
						break;
					}
					case 3: {
						arrangeArmy(false);
						requestState(17);
						break;
					}
				}
				break;
			}
			case 21: {
				requestState(17);
				break;
			}
		}
	}

	/**
	 * Slot menu of state 22 with indices clamped to 0..3. While saving, any slot can be chosen.
	 * While loading, a slot whose bit in unlockedMask is clear is ignored and the menu stays open:
	 * with mask 0b0101, slot 2 (bit value 4) loads but slot 1 does not.
	 */
	private void handlePlacementKey(final int key) {
		switch (key) {
			case 1:
			case 50: {
				--this.menuIndex;
				if (this.menuIndex < 0) {
					this.menuIndex = 0;
					break;
				}
				break;
			}
			case 6:
			case 56: {
				++this.menuIndex;
				if (this.menuIndex > 3) {
					this.menuIndex = 3;
					break;
				}
				break;
			}
			case 20:
			case 22:
			case 53: {
				if (this.autoPlace) {
					this.saveFormation(this.menuIndex);
					requestState(17);
					break;
				}
				if ((this.unlockedMask & 1 << this.menuIndex) > 0) {
					loadFormation(this.menuIndex);
					requestState(17);
					break;
				}
				break;
			}
			case 21: {
				requestState(17);
				break;
			}
		}
	}

	/**
	 * Menu of state 1 with four entries and no back key. Entry 0 begins a new layout with random
	 * opponent ranks, entry 1 opens the paged list and returns here, entry 2 shows the rules
	 * screen, and entry 3 asks the host to exit.
	 */
	private void handleOptionsKey(final int key) {
		switch (key) {
			case 1:
			case 50: {
				this.menuIndex = prevIndex(this.menuIndex, 4, false);
				break;
			}
			case 6:
			case 56: {
				this.menuIndex = nextIndex(this.menuIndex, 4, false);
				break;
			}
			case 20:
			case 22:
			case 53: {
				switch (this.menuIndex) {
					case 0: {
						arrangeArmy(true);
						requestState(17);
						break;
					}
					case 1: {
						this.selectedAction = 1;
						requestState(4);
						break;
					}
					case 2: {
						requestState(3);
						break;
					}
					case 3: {
						this.host.exit();
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Every state falls to the default branch, so the call returns without doing anything.
	 */
	public void skipTick(final int tick, final int delta) {
		switch (this.state) {
			default: {
				return;
			}
		}
	}

	/**
	 * Like skipTick, this returns without effect in every state.
	 */
	public void skipKey(final int key) {
		switch (this.state) {
			default: {
				return;
			}
		}
	}

	/**
	 * Sends each key to the handler of the current state. States without a case ignore input.
	 */
	public void handleKey(final int key) {
		switch (this.state) {
			case 0: {
				// Every key code except this one leaves the title screen.
				if (key != 268435455) {
					requestState(1);
					break;
				}
				break;
			}
			case 1: {
				handleOptionsKey(key);
				break;
			}
			case 3: {
				switch (key) {
					case 21: {
						requestState(1);
						break;
					}
				}
				break;
			}
			case 4: {
				this.handleRankKey(key);
				break;
			}
			case 16: {
				// A nonzero moveTimer means a move is still being animated, and keys are dropped
				// until it reaches 0.
				if (this.board.moveTimer == 0) {
					this.handleBattleKey(key);
					break;
				}
				break;
			}
			case 17: {
				this.handleBoardKey(key);
				break;
			}
			case 18:
			case 19: {
				switch (key) {
					case 20:
					case 22:
					case 53: {
						arrangeArmy(true);
						requestState(17);
						break;
					}
				}
				break;
			}
			case 20: {
				handleMainMenuKey(key);
				break;
			}
			case 21: {
				this.handleSetupKey(key);
				break;
			}
			case 22: {
				this.handlePlacementKey(key);
				break;
			}
			case 33: {
				switch (key) {
					case 21: {
						requestState(16);
						break;
					}
					case 22: {
						// state is set to 19 for a moment so that settleBattle takes its loss
						// branch (any state other than 18); it is then restored so that applyState
						// can switch to 1 normally.
						this.state = 19;
						this.settleBattle();
						this.state = 33;
						requestState(1);
						break;
					}
				}
				break;
			}
			case 34: {
				switch (key) {
					case 21: {
						requestState(16);
						break;
					}
					case 22: {
						// State 19's entry work in applyState runs settleBattle, so the loss is
						// recorded when the change is applied.
						requestState(19);
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Advances the current state by one tick; only the splash, title and board states have tick
	 * work.
	 */
	public void update() {
		switch (this.state) {
			case 60: {
				++this.frameCounter;
				// The first splash screen stays up until the counter passes 20, that is, 21 ticks.
				if (this.frameCounter > 20) {
					requestState(61);
					break;
				}
				break;
			}
			case 61: {
				// Phase 0 counts six ticks while paint slides the image in by 35 pixels per tick.
				// Phase 1 counts another six ticks while paint eases it left one pixel per tick,
				// ending at the position that state 62 draws.
				if (this.subState == 0) {
					++this.frameCounter;
					if (this.frameCounter > 5) {
						this.subState = 1;
						this.frameCounter = 0;
					}
					break;
				}
				++this.frameCounter;
				if (this.frameCounter > 5) {
					requestState(62);
					break;
				}
				break;
			}
			case 62: {
				// Holds the final splash picture for 20 ticks before the title state.
				++this.subState;
				if (this.subState == 20) {
					requestState(0);
					break;
				}
				break;
			}
		case 0:
		{
			// Masking with 7 makes the counter cycle 0..7, and paint shows the prompt while it is
			// below 4, so the prompt blinks every four ticks.
			this.frameCounter++;
			this.frameCounter &= 7;
			break;
		}
		case 16:
		{
			this.processMove();
			break;
		}
		case 17:
		{
			this.advanceAnimation();
			break;
		}
		}
	}

	/**
	 * The only place where a request takes effect. It copies pendingState into state, clears the
	 * request and both counters, and then runs the entry work of the new state. Because the work
	 * runs here, it happens once per entry and not on every tick.
	 */
	public void applyState() {
		if (this.pendingState < 0) {
			return;
		}
		this.state = this.pendingState;
		this.pendingState = -1;
		this.frameCounter = 0;
		this.subState = 0;
		switch (this.state) {
			case 0: {
				// The splash images are no longer drawn once the title is reached, so their
				// references are dropped.
				this.cornerImage = null;
				this.sliderImage = null;
				this.backgroundImage = null;
				this.setFrame(1);
				mainOption.activate();
				Platform.sleep(50L);
				break;
			}
			case 1: {
				this.menuIndex = 0;
				this.setFrame(1);
				Option.load();
				Platform.init();
				break;
			}
			case 16: {
				redrawBoard = true;
				// The event message is set first, then every board area is flagged so that the
				// next paint redraws the whole board screen.
				setEvent(12);
				redrawBoard = true;
				redrawLeft = true;
				redrawSide = true;
				break;
			}
			case 17: {
				// The board screen uses frame 0 as its background, which replaces frame 1 from the
				// menus.
				this.setFrame(0);
				redrawBoard = true;
				setEvent(0);
				redrawBoard = true;
				redrawLeft = true;
				redrawSide = true;
				break;
			}
			case 4: {
				this.listIndex = 0;
				break;
			}
			case 18: {
				redrawBoard = true;
				redrawLeft = true;
				redrawSide = true;
				// Rank and experience are settled on entry, so the result dialog painted next
				// shows the new values.
				settleBattle();
				break;
			}
			case 19: {
				redrawBoard = true;
				redrawLeft = true;
				redrawSide = true;
				settleBattle();
				break;
			}
			case 20: {
				this.menuIndex = 0;
				break;
			}
			case 21: {
				this.menuIndex = 0;
				break;
			}
			case 22: {
				this.menuIndex = 0;
				break;
			}
		}
	}

	/**
	 * Only records the request; the old state keeps running until applyState is called.
	 */
	private void requestState(final int pending) {
		this.pendingState = pending;
	}

	/**
	 * Draws the framed rules page. Each line is the next slice of rulesText, whose length comes
	 * from rulesLineLengths, starting at y 10 and moving down 19 pixels per line: with lengths 7
	 * and 1, the second line is the single character at offset 7.
	 */
	private void drawRules(final Graphics graphics) {
		graphics.setColor(2263094);
		graphics.fillRect(0, 0, 176, 204);
		graphics.setColor(0);
		graphics.drawRect(2, 2, 176 - 5, 204 - 5);
		graphics.setColor(65331);
		graphics.drawRect(0, 0, 176 - 1, 204 - 1);
		graphics.setColor(2263094);
		graphics.drawRect(1, 1, 176 - 3, 204 - 3);
		graphics.setColor(16777215);
		int y = 10;
		int offset = 0;
		for (int byteCount = this.rulesLineLengths.length, i = 0; i < byteCount; ++i) {
			graphics.drawSubstring(this.rulesText, offset, this.rulesLineLengths[i], 5, y, 20);
			y += 19;
			offset += this.rulesLineLengths[i];
		}
		drawLeftSoftKey(graphics, "\u8fd4\u56de", 16777215);
	}

	private void fillScreen(final Graphics graphics, final int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 176, 204);
	}

	/**
	 * Uses anchor 20 (top-left), 17 (top centre), 33 (bottom centre) and 36 (bottom left) from the
	 * MIDP Graphics constants.
	 */
	public void paint(final Graphics graphics) {
		graphics.setFont(this.font);
		switch (this.state) {
			case 0: {
				graphics.drawImage(backgroundImg, 0, 0, 20);
				if (frameCounter < 4) {
					// The prompt is drawn four times, one pixel off in each direction, before the
					// final copy at the centre, which gives the text an outline.
					graphics.setColor(0);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 87, 140, 17);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 89, 140, 17);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 88, 141, 17);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 88, 139, 17);
					graphics.setColor(16777215);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 88, 140, 17);
				}
				graphics.setColor(0);
				graphics.drawString("\u6e38\u620f\u6e2f", 89, 186, 33);
				graphics.drawString("www.game-portal.example", 89, 204, 33);
				graphics.setColor(16777215);
				graphics.drawString("\u6e38\u620f\u6e2f", 88, 185, 33);
				graphics.drawString("www.game-portal.example", 88, 203, 33);
				break;
			}
			case 1: {
				graphics.drawImage(backgroundImg, 0, 0, 20);
				drawHelpMenu(graphics);
				break;
			}
			case 3: {
				drawRules(graphics);
				break;
			}
			case 4: {
				drawRankList(graphics);
				break;
			}
			case 16: {
				drawBoard(graphics);
				break;
			}
			case 17: {
				drawBoard(graphics);
				break;
			}
			case 18: {
				drawResultDialog(graphics, 88);
				break;
			}
			case 19: {
				drawResultDialog(graphics, 88);
				break;
			}
			case 20: {
				drawMainMenu(graphics);
				break;
			}
			case 21: {
				drawPlaceMenu(graphics);
				break;
			}
			case 22: {
				drawFormationMenu(graphics);
				break;
			}
			case 33: {
				drawResultDialog(graphics, 50);
				break;
			}
			case 34: {
				drawResultDialog(graphics, 50);
				break;
			}
			case 60: {
				fillScreen(graphics, 16777215);
				graphics.drawImage(cornerImage, 5, 5, 20);
				break;
			}
			case 61: {
				fillScreen(graphics, 16777215);
				graphics.drawImage(cornerImage, 5, 5, 20);
				if (subState == 0) {
					graphics.drawImage(sliderImage, frameCounter * 35
							- this.sliderImage.getWidth(), 204, 36);
					break;
				}
				graphics.drawImage(sliderImage, 175
						- this.sliderImage.getWidth() - frameCounter, 204,
						36);
				break;
			}
			case 62: {
				fillScreen(graphics, 16777215);
				graphics.drawImage(cornerImage, 5, 5, 20);
				graphics.drawImage(sliderImage, 175
						- this.sliderImage.getWidth() - 5, 204, 36);
				break;
			}
		}
	}

	/**
	 * Repaints the board first and then overlays a 140-pixel-wide panel centred on x 88 (from 18
	 * to 158), whose height comes from the caller. Text lines start at y 76 and are spaced 19
	 * pixels apart. The rank name is two characters from rankNames at offset rank << 1, so rank 3
	 * reads offset 6. Only the two confirmation states (33 and 34) also get a left soft-key label.
	 */
	private void drawResultDialog(final Graphics graphics, final int height) {
		this.drawBoard(graphics);
		int y = 70;
		this.drawPanel(graphics, 88 - 70, y, 140, height, 2795020, 68423);
		graphics.setColor(1274605);
		graphics.fillRect(0, 183, 176, 21);
		graphics.setColor(16777215);
		y += 6;
		switch (this.state) {
			case 18: {
				graphics.drawString("\u5927\u83b7\u5168\u80dc", 88, y, 17);
				y += 19;
				graphics.drawString("\u83b7\u5f97\u7ecf\u9a8c\u503c " + this.expGained + " \u70b9", 88, y, 17);
				y += 19;
				if (this.levelChange > 0) {
					graphics.drawString("\u5347\u4e86 " + this.levelChange + " \u7ea7", 88, y, 17);
					y += 19;
					graphics.drawString("\u6210\u4e3a", 85, y, 8 + 16);
					graphics.drawSubstring(this.rankNames, this.ranks[this.board.currentSide] << 1, 2, 91, y, 20);
				} else {
					graphics.drawString("\u4ecd\u4e3a", 85, y, 8 + 16);
					graphics.drawSubstring(this.rankNames, this.ranks[this.board.currentSide] << 1, 2, 91, y, 20);
				}
				y += 19;
				// Highest rank reached
				if (this.ranks[this.board.currentSide] == 10) {
					graphics.drawString("\u60a8\u5df2\u662f\u6700\u9ad8\u7edf\u5e05\u4e86", 88, y, 17);
					break;
				}
				break;
			}
			case 19: {
				graphics.drawString("\u5168\u7ebf\u6e83\u8d25", 88, y, 17);
				y += 19;
				graphics.drawString("\u635f\u5931\u7ecf\u9a8c\u503c " + this.expGained + " \u70b9", 88, y, 17);
				y += 19;
				if (this.levelChange > 0) {
					graphics.drawString("\u964d\u4e86 " + this.levelChange + " \u7ea7", 88, y, 17);
					y += 19;
					graphics.drawString("\u6210\u4e3a", 85, y, 8 + 16);
					graphics.drawSubstring(this.rankNames, this.ranks[this.board.currentSide] << 1, 2, 91, y, 20);
				} else {
					graphics.drawString("\u4ecd\u4e3a", 85, y, 8 + 16);
					graphics.drawSubstring(this.rankNames, this.ranks[this.board.currentSide] << 1, 2, 91, y, 20);
				}
				break;
			}
			case 33: {
				graphics.drawString("\u8981\u9000\u51fa\u5417\uff1f", 88, y, 17);
				y += 19;
				graphics.drawString("\u5c06\u88ab\u81ea\u52a8\u5224\u8d1f\u3002", 88, y, 17);
				y += 19;
				drawLeftSoftKey(graphics, "\u8fd4\u56de", 16777215);
				break;
			}
			case 34: {
				graphics.drawString("\u8981\u6295\u964d\u5417\uff1f", 88, y, 17);
				y += 19;
				graphics.drawString("\u5c06\u88ab\u5224\u8d1f\u3002", 88, y, 17);
				y += 19;
				drawLeftSoftKey(graphics, "\u8fd4\u56de", 16777215);
				break;
			}
		}
		drawRightSoftKey(graphics, "\u786e\u5b9a", 16777215);
	}

	/**
	 * Anchor 36 places the label's bottom-left corner in the bottom-left corner of the screen.
	 */
	public void drawLeftSoftKey(final Graphics graphics, final String text, final int color) {
		graphics.setColor(color);
		graphics.drawString(text, 2, 202, 36);
	}

	/**
	 * Anchor 40 places the label's bottom-right corner near the right edge of the screen.
	 */
	public void drawRightSoftKey(final Graphics graphics, final String text, final int color) {
		graphics.setColor(color);
		graphics.drawString(text, 173, 202, 40);
	}

	/**
	 * The border uses width - 1 and height - 1 because drawRect covers one pixel more than its
	 * size, and this keeps the outline on the filled area.
	 */
	public void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height,
						   final int fillColor, final int borderColor) {
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(borderColor);
		graphics.drawRect(x, y, width - 1, height - 1);
	}

	/**
	 * Five four-character entries, 19 pixels apart, with the highlighted one in a different
	 * colour.
	 */
	private void drawMainMenu(final Graphics graphics) {
		int y = 70;
		this.drawPanel(graphics, 88 - 50, y - 6, 100, 107, 2795020, 68423);
		for (int idx = 0; idx < 5; ++idx) {
			graphics.setColor(16777215);
			int offset = idx << 2;
			switch (idx) {
				case 2: {
					// While sound is off, entry 2 shows the sixth text slot (offset 20) in place
					// of its own.
					if (Option.sound == 0) {
						offset = 20;
						break;
					}
					break;
				}
			}
			if (this.menuIndex == idx) {
				graphics.setColor(16776960);
			}
			graphics.drawSubstring(this.menuTexts, offset, 4, 88, y, 17);
			y += 19;
		}
	}

	private void drawPlaceMenu(final Graphics graphics) {
		int y = 80;
		this.drawPanel(graphics, 88 - 50, y - 6, 100, 88, 2795020, 68423);
		for (int idx = 0; idx < 4; ++idx) {
			graphics.setColor(16777215);
			final int offset = idx << 2;
			if (this.menuIndex == idx) {
				graphics.setColor(16776960);
			}
			graphics.drawSubstring(this.placeMenuTexts, offset, 4, 88, y, 17);
			y += 19;
		}
	}

	/**
	 * Slot entries are drawn 10 pixels left of centre so that a marker can follow at x 104 for
	 * every slot whose bit in unlockedMask is clear.
	 */
	private void drawFormationMenu(final Graphics graphics) {
		int y = 80;
		this.drawPanel(graphics, 88 - 50, y - 6, 100, 88, 2795020, 68423);
		for (int idx = 0; idx < 4; ++idx) {
			graphics.setColor(16777215);
			final int offset = idx << 2;
			if (this.menuIndex == idx) {
				graphics.setColor(16776960);
			}
			graphics.drawSubstring(this.formationNames, offset, 4, 88 - 10, y, 17);
			if ((this.unlockedMask & 1 << idx) == 0x0) {
				graphics.drawString("(\u7a7a)", 88 + 16, y, 20);
			}
			y += 19;
		}
		graphics.setColor(1274605);
		graphics.fillRect(0, 183, 176, 21);
		drawRightSoftKey(graphics, "\u9009\u62e9", 16777215);
		drawLeftSoftKey(graphics, "\u53d6\u6d88", 16777215);
	}

	private void drawHelpMenu(final Graphics graphics) {
		int y = 120;
		this.drawPanel(graphics, 88 - 50, y - 6, 100, 88, 2795020, 68423);
		for (int idx = 0; idx < 4; ++idx) {
			graphics.setColor(16777215);
			if (this.menuIndex == idx) {
				graphics.setColor(16776960);
			}
			graphics.drawSubstring(this.helpTexts, idx << 2, 4, 88, y, 17);
			y += 19;
		}
	}

	/**
	 * Draws one page of the text list. The arrow at a side is drawn only when a previous or next
	 * page exists. Lines start at index listIndex * linesPerPage and stop early at totalItems:
	 * page 1 with 9 lines shows items 9..17. A "- n/m -" page label sits at the bottom.
	 */
	private void drawRankList(final Graphics graphics) {
		graphics.setColor(2263094);
		graphics.fillRect(0, 0, 176, 204);
		graphics.setColor(0);
		graphics.drawRect(2, 2, 176 - 5, 204 - 5);
		graphics.setColor(65331);
		graphics.drawRect(0, 0, 176 - 1, 204 - 1);
		graphics.setColor(2263094);
		graphics.drawRect(1, 1, 176 - 3, 204 - 3);
		graphics.setColor(16777215);
		if (this.listIndex > 0) {
			graphics.drawLine(6, 204 >> 1, 6, (204 >> 1) - 6);
			graphics.drawLine(5, 204 >> 1, 2, (204 >> 1) - 3);
			graphics.drawLine(2, (204 >> 1) - 3, 5, (204 >> 1) - 6);
		}
		if (this.listIndex < this.pageCount - 1) {
			graphics.drawLine(169, 204 >> 1, 169, (204 >> 1) - 6);
			graphics.drawLine(170, 204 >> 1, 173, (204 >> 1) - 3);
			graphics.drawLine(173, (204 >> 1) - 3, 170, (204 >> 1) - 6);
		}
		int y = 7;
		int line = this.listIndex * this.linesPerPage;
		for (int idx = 0; idx < this.linesPerPage && line < this.totalItems; ++idx, ++line) {
			graphics.drawString(this.textTable.line(line), 10, y, 20);
			y += 19;
		}
		graphics.drawString("- " + (this.listIndex + 1) + "/" + this.pageCount + " -",
				176 >> 1, 204 - 3, 33);
		drawLeftSoftKey(graphics, "\u8fd4\u56de", 16777215);
	}

	/**
	 * Keys 2/52 and 5/54 turn pages, clamped to 0..pageCount - 1, and key 21 returns to the state
	 * stored in selectedAction.
	 */
	private void handleRankKey(final int key) {
		switch (key) {
			case 2:
			case 52: {
				--this.listIndex;
				if (this.listIndex < 0) {
					this.listIndex = 0;
					break;
				}
				break;
			}
			case 5:
			case 54: {
				++this.listIndex;
				if (this.listIndex >= this.pageCount) {
					this.listIndex = this.pageCount - 1;
					break;
				}
				break;
			}
			case 21: {
				this.requestState(this.selectedAction);
				break;
			}
		}
	}

	/**
	 * The first three parts skip themselves unless their redraw flag is set, while the cursors and
	 * the message bar are drawn on every call, on top of whatever is already there.
	 */
	private void drawBoard(final Graphics graphics) {
		this.drawSidebar(graphics);
		this.drawBoardBackground(graphics);
		this.drawScoreBars(graphics);
		this.drawCursors(graphics);
		this.drawTopText(graphics);
	}

	/**
	 * Turns a positive result from board.fight into a message: 1, 2, 3 and 4 give events 10, 7, 9
	 * and 8. Any other code sets no message, but boomOption is still reset.
	 */
	private void playMoveMessage(final int code) {
		switch (code) {
			case 4: {
				setEvent(8);
				break;
			}
			case 2: {
				setEvent(7);
				break;
			}
			case 3: {
				setEvent(9);
				break;
			}
			case 1: {
				setEvent(10);
				break;
			}
		}
		this.boomOption.reset();
	}

	/**
	 * Key handling during the layout phase (state 17). Confirming on a cell that is not one of the
	 * current side's pieces shows event 11. The first confirm on an own piece selects it. A second
	 * confirm on another own piece swaps their places, but only if board.fight accepts both pieces
	 * in each other's positions.
	 */
	private void handleBoardKey(final int key) {
		switch (key) {
			case 20:
			case 53: {
				final int dstIndex = this.board.indexOf(this.cursorCol, this.cursorRow);
				if (dstIndex >= 0) {
					final int owner = this.board.ownerOf(this.cursorCol, this.cursorRow);
					if (owner == this.board.currentSide) {
						if (this.selectedCol >= 0) {
							final int fighterTwo = this.board.indexOf(this.selectedCol, this.selectedRow);
							final int srcType = this.board.cells[fighterTwo] & 0xF;
							final int dstType = this.board.cells[dstIndex] & 0xF;
							final int srcValue = this.board.cellValue(this.selectedCol, this.selectedRow);
							final int srcExtra = this.board.extraOf(this.selectedCol, this.selectedRow);
							final int dstValue = this.board.cellValue(this.cursorCol, this.cursorRow);
							final int dstExtra = this.board.extraOf(this.cursorCol, this.cursorRow);
							// Each piece's type is checked against the other's value and extra, in
							// both directions; a positive result blocks the move, keeps the
							// selection and shows a message.
							final int fightA = this.board.fight(srcType, dstValue, dstExtra);
							if (fightA > 0) {
								this.playMoveMessage(fightA);
								return;
							}
							final int fightB = this.board.fight(dstType, srcValue, srcExtra);
							if (fightB > 0) {
								this.playMoveMessage(fightB);
								return;
							}
							final int srcSlot = this.board.slotOf(this.selectedCol, this.selectedRow);
							final int dstSlot = this.board.slotOf(this.cursorCol, this.cursorRow);
							this.board.move(srcSlot, owner, dstSlot, owner);
							this.selectedRow = -1;
							this.selectedCol = -1;
						} else {
							this.selectedCol = this.cursorCol;
							this.selectedRow = this.cursorRow;
						}
					} else {
						setEvent(11);
					}
				} else {
					setEvent(11);
				}
				redrawBoard = true;
				break;
			}
			case 22: {
				requestState(21);
				break;
			}
			// Starts the battle the same way as setup menu entry 0: it resets the cursor and
			// selection and saves the layout into slot 4.
			case 42: {
				requestState(16);
				this.cursorCol = 8;
				this.cursorRow = 8;
				this.selectedCol = -1;
				this.selectedRow = -1;
				this.alignScroll(this.cursorCol, this.cursorRow);
				this.finishOption.reset();
				this.saveFormation(4);
				break;
			}
			default: {
				this.handleCommonKey(key);
				break;
			}
		}
	}

	/**
	 * Key handling during battle (state 16). Confirming on an own piece selects or reselects it.
	 * Confirming on another side's piece while something is selected attempts an attack through
	 * board.resolve. Confirming on an empty cell attempts a plain move through board.checkMove. A
	 * positive result starts the 16-tick move animation; otherwise one of events 23 to 25 is
	 * shown, chosen by the group the code falls in. Either way the selection is cleared after the
	 * attempt.
	 */
	private void handleBattleKey(final int key) {
		switch (key) {
			case 20:
			case 53: {
				if (this.board.indexOf(this.cursorCol, this.cursorRow) >= 0) {
					if (this.board.ownerOf(this.cursorCol, this.cursorRow) == this.board.currentSide) {
						this.selectedCol = this.cursorCol;
						this.selectedRow = this.cursorRow;
					} else if (this.selectedCol >= 0) {
						this.board.commitMove(this.selectedCol, this.selectedRow, this.cursorCol, this.cursorRow);
						final int result = this.board.resolve(this.selectedCol, this.selectedRow, this.cursorCol,
								this.cursorRow);
						if (result > 0) {
							this.board.moveTimer = 16;
						} else {
							this.boomOption.reset();
							switch (result) {
							case -4:
							case -3:
							case -2:
							case -1:
							case -200:
							case -100:
							case -888: {
								setEvent(23);
								break;
							}
							case -7:
							case -5: {
								setEvent(24);
								break;
							}
							// This code appears only from resolve; checkMove's results are grouped
							// without it.
							case -999: {
								setEvent(25);
								break;
							}
							}
						}
						this.selectedCol = -1;
						this.selectedRow = -1;
					}
				} else if (this.selectedCol >= 0) {
					final int check = this.board.checkMove(this.selectedCol, this.selectedRow, this.cursorCol, this.cursorRow);
					if (check > 0) {
						this.board.commitMove(this.selectedCol, this.selectedRow, this.cursorCol, this.cursorRow);
						this.board.apply(this.selectedCol, this.selectedRow, this.cursorCol, this.cursorRow);
						this.board.moveTimer = 16;
					} else {
						this.boomOption.reset();
						switch (check) {
						case -4:
						case -3:
						case -2:
						case -1:
						case -200:
						case -100: {
							setEvent(23);
							break;
						}
						case -7:
						case -5: {
							setEvent(24);
							break;
						}
						}
					}
					this.selectedCol = -1;
					this.selectedRow = -1;
				}
				redrawBoard = true;
				break;
			}
			case 22: {
				this.requestState(20);
				break;
			}
			default: {
				this.handleCommonKey(key);
				break;
			}
		}
	}

	/**
	 * Animation tick for the layout state: it ages the event message and cycles animTick through
	 * 0..3, so drawCursors (which uses animTick >> 1) changes the cursor frame every two ticks.
	 */
	private void advanceAnimation() {
		this.handleCountdownTick();
		++this.animTick;
		this.animTick &= 0x3;
	}

	/**
	 * Maps a piece type, the low four bits of a cell, to a shadow-sprite frame from 1 to 5. Any
	 * type not listed, including 0 and 13..15, gets 1, which keeps it apart from the 0 used for an
	 * empty sidebar slot.
	 */
	public byte pieceMoveCode(final int type) {
		switch (type) {
			case 1:
			case 10:
			case 11: {
				return 5;
			}
			case 2:
			case 3:
			case 9: {
				return 2;
			}
			case 4:
			case 5:
			case 6: {
				return 3;
			}
			case 7:
			case 8: {
				return 4;
			}
			case 12: {
				return 4;
			}
			default: {
				return 1;
			}
		}
	}

	/**
	 * Battle tick. With no move running, it first checks whether focusSide has moves left; if not,
	 * the round ends with state 19 when the current side's bit is set in readyMask and state 18
	 * otherwise. It then hands the turn to focusSide if that differs from currentSide. While a
	 * move runs, the timer counts down from 16: ticks 15..9 keep the cursor on the move's to-cell,
	 * and ticks 8..0 keep it on the from-cell.
	 */
	private void processMove() {
		this.handleCountdownTick();
		++this.animTick;
		this.animTick &= 0x3;
		if (this.board.moveTimer == 0) {
			if (!this.board.hasMoves(this.board.focusSide)) {
				this.board.focusOn(this.board.focusSide);
				this.board.advanceSide();
				if ((1 << this.board.currentSide & this.board.readyMask) > 0) {
					requestState(19);
				} else {
					requestState(18);
				}
			}
			if (this.board.focusSide != this.board.currentSide) {
				this.board.setSide(this.board.focusSide);
				this.board.moveTimer = 16;
			}
		} else {
			--this.board.moveTimer;
			if (this.board.moveTimer > 8) {
				this.cursorCol = this.board.toCol;
				this.cursorRow = this.board.toRow;
				this.alignScroll(this.board.toCol, this.board.toRow);
			} else {
				this.cursorCol = this.board.fromCol;
				this.cursorRow = this.board.fromRow;
				this.alignScroll(this.board.fromCol, this.board.fromRow);
				// When the timer reaches 0, the outcome is read from the occupied bits of both
				// cells. Each cell's side is its index divided by Board.width, since cells are
				// stored side by side. The two branches mirror each other so that sideMoveCodes[0]
				// always belongs to the current side's piece. Each later setEvent overwrites an
				// earlier one, and a later requestState overrides an earlier one.
				if (this.board.moveTimer == 0) {
					if (this.board.dstIndex >= 0) {
						final int srcFlag = ((this.board.cells[this.board.srcIndex] & Board.occupiedBit) > 0) ? 1 : 0;
						final int dstFlag = ((this.board.cells[this.board.dstIndex] & Board.occupiedBit) > 0) ? 1 : 0;
						final int srcSide = this.board.srcIndex / Board.width;
						final int dstSide = this.board.dstIndex / Board.width;
						final int srcType = this.board.cells[this.board.srcIndex] & 0xF;
						final int dstType = this.board.cells[this.board.dstIndex] & 0xF;
						if (srcSide == this.board.currentSide) {
							if ((srcFlag & dstFlag) != 0x0) {
								setEvent(20);
								this.sideMoveCodes[0] = this.pieceMoveCode(srcType);
								this.sideMoveCodes[1] = this.pieceMoveCode(dstType);
								this.attackOption.reset();
							} else {
								if (dstFlag != 0x0) {
									setEvent(18);
									this.sideMoveCodes[0] = 0;
									this.sideMoveCodes[1] = this.pieceMoveCode(dstType);
									this.defeatOption.reset();
								}
								if (srcFlag != 0x0) {
									setEvent(19);
									this.sideMoveCodes[1] = 0;
									this.sideMoveCodes[0] = this.pieceMoveCode(srcType);
									this.attackOption.reset();
								}
							}
							if (dstType == 11 && dstFlag != 0x0) {
								setEvent(21);
								this.sideMoveCodes[0] = 0;
							}
							if (srcType == 11 && srcFlag != 0x0) {
								setEvent(22);
								this.sideMoveCodes[1] = 0;
							}
							// A type 1 piece with its flag set on the destination requests state
							// 18, and the same on the source requests state 19; if both hold, the
							// second request is the one applied.
							if (dstType == 1 && dstFlag != 0x0) {
								requestState(18);
								this.sideMoveCodes[0] = 0;
								this.board.focusOn(dstSide);
							}
							if (srcType == 1 && srcFlag != 0x0) {
								requestState(19);
								this.sideMoveCodes[1] = 0;
								this.board.focusOn(srcSide);
							}
						} else {
							if ((srcFlag & dstFlag) != 0x0) {
								setEvent(20);
								this.sideMoveCodes[1] = this.pieceMoveCode(srcType);
								this.sideMoveCodes[0] = this.pieceMoveCode(dstType);
								this.attackOption.reset();
							} else {
								if (dstFlag != 0x0) {
									setEvent(19);
									this.sideMoveCodes[1] = 0;
									this.sideMoveCodes[0] = this.pieceMoveCode(dstType);
									this.attackOption.reset();
								}
								if (srcFlag != 0x0) {
									setEvent(18);
									this.sideMoveCodes[0] = 0;
									this.sideMoveCodes[1] = this.pieceMoveCode(srcType);
									this.defeatOption.reset();
								}
							}
							if (srcType == 11 && srcFlag != 0x0) {
								setEvent(21);
								this.sideMoveCodes[0] = 0;
							}
							if (dstType == 11 && dstFlag != 0x0) {
								setEvent(22);
								this.sideMoveCodes[1] = 0;
							}
							if (srcType == 1 && srcFlag != 0x0) {
								requestState(18);
								this.sideMoveCodes[0] = 0;
								this.board.focusOn(srcSide);
							}
							if (dstType == 1 && dstFlag != 0x0) {
								requestState(19);
								this.sideMoveCodes[1] = 0;
								this.board.focusOn(dstSide);
							}
						}
						redrawLeft = true;
					}
					// The turn passes on after every finished move, whether or not the destination
					// held a piece.
					this.board.advanceSide();
				}
			}
		}
	}

	/**
	 * Cursor movement shared by the layout and battle states. Rows 6, 7, 9 and 10 are skipped, and
	 * so are columns 7 and 9 on row 8. Going up from 11 gives 10, which becomes 8, or 5 when the
	 * column is 7 or 9. Going down from 5 gives 6, which becomes 8, or 11 in the same columns. In
	 * two-side mode, the view scrolls just enough to keep the cursor's display row within the nine
	 * visible rows, scrollX to scrollX + 8, and scrollX stays within 0..4.
	 */
	private void handleCommonKey(final int key) {
		switch (key) {
			case 1:
			case 50: {
				--this.cursorRow;
				if (this.cursorRow < 0) {
					this.cursorRow = 0;
				}
				if (this.cursorRow > 5) {
					if (this.cursorRow < 8) {
						this.cursorRow = 5;
					} else if (this.cursorRow > 8 && this.cursorRow < 11) {
						this.cursorRow = 8;
					}
				}
				if (this.cursorRow == 8 && (this.cursorCol == 7 || this.cursorCol == 9)) {
					this.cursorRow = 5;
				}
				if (Board.sides == 2) {
					final int viewRow = this.board.viewRow(this.cursorRow);
					while (viewRow < ArmyChess.scrollX) {
						--ArmyChess.scrollX;
						if (ArmyChess.scrollX < 0) {
							ArmyChess.scrollX = 0;
						}
						ArmyChess.redrawSide = true;
					}
				}
				redrawBoard = true;
				break;
			}
			case 2:
			case 52: {
				--this.cursorCol;
				if (Board.sides == 2) {
					if (this.cursorCol < 6) {
						this.cursorCol = 6;
					}
				} else if (this.cursorCol < 0) {
					this.cursorCol = 0;
				}
				if (this.cursorRow == 8) {
					if (this.cursorCol == 7) {
						this.cursorCol = 6;
					}
					if (this.cursorCol == 9) {
						this.cursorCol = 8;
					}
				}
				redrawBoard = true;
				break;
			}
			case 5:
			case 54: {
				++this.cursorCol;
				if (Board.sides == 2) {
					if (this.cursorCol > 10) {
						this.cursorCol = 10;
					}
				} else if (this.cursorCol > 16) {
					this.cursorCol = 16;
				}
				if (this.cursorRow == 8) {
					if (this.cursorCol == 7) {
						this.cursorCol = 8;
					}
					if (this.cursorCol == 9) {
						this.cursorCol = 10;
					}
				}
				redrawBoard = true;
				break;
			}
			case 6:
			case 56: {
				++this.cursorRow;
				if (this.cursorRow > 16) {
					this.cursorRow = 16;
				}
				if (this.cursorRow > 5) {
					if (this.cursorRow < 8) {
						this.cursorRow = 8;
					} else if (this.cursorRow > 8 && this.cursorRow < 11) {
						this.cursorRow = 11;
					}
				}
				if (this.cursorRow == 8 && (this.cursorCol == 7 || this.cursorCol == 9)) {
					this.cursorRow = 11;
				}
				if (Board.sides == 2) {
					final int viewRow = this.board.viewRow(this.cursorRow);
					while (viewRow >= ArmyChess.scrollX + 9) {
						++ArmyChess.scrollX;
						if (ArmyChess.scrollX > 4) {
							ArmyChess.scrollX = 4;
						}
						ArmyChess.redrawSide = true;
					}
				}
				redrawBoard = true;
				break;
			}
			case 48: {
				// Key 48 (the MIDP code for 0) sends the cursor back to the selected piece and
				// drops the selection.
				if (this.selectedCol >= 0) {
					this.cursorCol = this.selectedCol;
					this.cursorRow = this.selectedRow;
				}
				this.selectedCol = -1;
				this.selectedRow = -1;
				break;
			}
			case 51: {
				// Keys 51 and 57 (3 and 9) scroll three rows at a time; for example, scrollX 1
				// becomes 0 after the clamp.
				ArmyChess.scrollX -= 3;
				if (ArmyChess.scrollX < 0) {
					ArmyChess.scrollX = 0;
				}
				redrawSide = true;
				redrawBoard = true;
				break;
			}
			case 57: {
				ArmyChess.scrollX += 3;
				if (ArmyChess.scrollX > 4) {
					ArmyChess.scrollX = 4;
				}
				redrawSide = true;
				redrawBoard = true;
				break;
			}
		}
	}

	/**
	 * Fills the board area (x 35 to 170, 183 pixels high), draws the background frame shifted up
	 * 20 pixels per scroll step, then lets the Board draw its pieces over it.
	 */
	private void drawBoardBackground(final Graphics graphics) {
		if (!redrawBoard) {
			return;
		}
		graphics.setColor(1490966);
		graphics.fillRect(35, 0, 135, 183);
		final int y = 0 - 20 * ArmyChess.scrollX;
		graphics.drawImage(backgroundImg, 50, y, 20);
		this.board.draw(graphics);
		redrawBoard = false;
	}

	/**
	 * Draws the scroll bar in the right-most 6 pixels. The track is 169 pixels high from y 11, and
	 * the 117-pixel thumb moves 13 pixels per step: at scrollX 4 it spans 63..180, which matches
	 * the end of the track.
	 */
	private void drawScoreBars(final Graphics graphics) {
		if (!redrawSide) {
			return;
		}
		this.scrollArrows.draw(graphics, 176 - 6, 0, 0, 0);
		this.scrollArrows.draw(graphics, 176 - 6, 204 - 11 - 21, 0, 1);
		graphics.setColor(32768);
		graphics.fillRect(176 - 6, 11, 6, 169);
		graphics.setColor(65280);
		graphics.fillRect(176 - 6, 11 + 13 * ArmyChess.scrollX, 6, 117);
		redrawSide = false;
	}

	/**
	 * Converts board coordinates to screen pixels: x = 50 + col * 20 + 1 and y = (row - scrollX) *
	 * 20 - 1. In two-side mode the column is first reduced by 6 and the row mapped through
	 * viewRow, so column 8 and view row 5 at scrollX 2 land at (91, 59). The cursor uses sprite
	 * row 0 and the selection sprite row 1.
	 */
	private void drawCursors(final Graphics graphics) {
		int col = this.cursorCol;
		int row = this.cursorRow;
		if (Board.sides == 2) {
			col -= 6;
			row = this.board.viewRow(this.cursorRow);
		}
		final int x = 50 + col * 20 + 1;
		final int y = 0 + (row - ArmyChess.scrollX) * 20 - 1;
		this.pieceSelector.draw(graphics, x, y, this.animTick >> 1, 0);
		if (this.selectedCol >= 0) {
			int selCol = this.selectedCol;
			int selRow = this.selectedRow;
			if (Board.sides == 2) {
				selCol -= 6;
				selRow = this.board.viewRow(this.selectedRow);
			}
			final int selX = 50 + selCol * 20 + 1;
			final int selY = 0 + (selRow - ArmyChess.scrollX) * 20 - 1;
			this.pieceSelector.draw(graphics, selX, selY, this.animTick >> 1, 1);
		}
	}

	/**
	 * Scrolls so that the given row's display row sits two rows below the top of the view, within
	 * 0..4; view row 7 gives 5, which is clamped to 4. Nothing changes outside two-side mode.
	 */
	private void alignScroll(final int col, final int row) {
		if (Board.sides == 2) {
			ArmyChess.scrollX = this.board.viewRow(row) - 2;
			if (ArmyChess.scrollX < 0) {
				ArmyChess.scrollX = 0;
			}
			if (ArmyChess.scrollX > 4) {
				ArmyChess.scrollX = 4;
			}
			ArmyChess.redrawSide = true;
			ArmyChess.redrawBoard = true;
		}
	}

	/**
	 * Repaints the left 35-pixel column. Side 1 is drawn at the top and side 0 at the bottom, each
	 * with its rank name. The red experience bar sits inside a frame that drawRect makes 22 pixels
	 * wide.
	 */
	public void drawSidebar(final Graphics graphics) {
		if (!redrawLeft) {
			return;
		}
		graphics.setColor(15113472);
		graphics.fillRect(0, 0, 35, 204 - 21);
		this.drawSideRow(graphics, 1, 1, this.sideMoveCodes[1], 1);
		this.drawSideRow(graphics, 1, 133, this.sideMoveCodes[0], 0);
		graphics.setColor(16777215);
		graphics.drawSubstring(this.rankNames, this.ranks[0] << 1, 2, 1, 155, 20);
		graphics.drawSubstring(this.rankNames, this.ranks[1] << 1, 2, 1, 23, 20);
		graphics.setColor(16711680);
		graphics.fillRect(1, 176, this.experience / 5, 4);
		graphics.setColor(0);
		graphics.drawRect(1, 176, 21, 4);
		redrawLeft = false;
	}

	/**
	 * The shadow frame comes from the move code, while the piece and its label frames come from
	 * the side's rank; the piece uses the side as its sprite row.
	 */
	private void drawSideRow(final Graphics graphics, final int x, final int y, final int code, final int side) {
		this.pieceShadow.draw(graphics, x, y + 8, code, 0);
		this.pieceSprite.draw(graphics, x, y, this.ranks[side], side);
		this.pieceLabel.draw(graphics, x, y + 18, this.ranks[side], 0);
	}

	/**
	 * Restarts a layout: it reloads slot 4 and puts the cursor on the current side's first cell,
	 * using the position stored in that cell's value. If that cell's occupied bit is set, it
	 * returns right after loading, leaving the cursor, focus and ranks unchanged. The focus side
	 * rotates on each call, so with two sides it alternates 0, 1, 0. With randomize, every other
	 * side gets a random rank: 0..6 while the current side's rank is at most 6, otherwise 0..10.
	 */
	private void arrangeArmy(final boolean randomize) {
		this.board.clearSelection();
		this.loadFormation(4);
		final int cell = this.board.firstCell(0, this.board.currentSide);
		final int value = this.board.cells[cell];
		if ((value & Board.occupiedBit) > 0) {
			return;
		}
		final int col = this.board.colOf(value);
		final int row = this.board.rowOf(value);
		this.cursorCol = col;
		this.cursorRow = row;
		this.selectedCol = -1;
		this.selectedRow = -1;
		this.alignScroll(col, row);
		redrawBoard = true;
		redrawLeft = true;
		redrawSide = true;
		this.sideMoveCodes[0] = 0;
		this.sideMoveCodes[1] = 0;
		this.board.focusSide = (byte) this.formationIndex;
		++this.formationIndex;
		this.formationIndex %= Board.sides;
		if (randomize) {
			for (int idx = 0; idx < Board.sides; ++idx) {
				if (idx != this.board.currentSide) {
					if (this.ranks[this.board.currentSide] <= 6) {
						this.ranks[idx] = randomInRange(0, 6);
					} else {
						this.ranks[idx] = randomInRange(0, 10);
					}
				}
			}
			return;
		}
	}

	/**
	 * Reads a count byte followed by four bytes per event: next-event code, character count and a
	 * short start offset. A failure leaves the remaining entries at zero.
	 */
	private void loadEvents(final DataInputStream stream) {
		try {
			this.eventCount = stream.readUnsignedByte();
			this.eventCodes = new byte[this.eventCount];
			this.eventParams = new byte[this.eventCount];
			this.eventValues = new short[this.eventCount];
			for (int idx = 0; idx < this.eventCount; ++idx) {
				this.eventCodes[idx] = stream.readByte();
				this.eventParams[idx] = stream.readByte();
				this.eventValues[idx] = stream.readShort();
			}
		} catch (final Exception ex) {
		}
	}

	/**
	 * Restarting the timer gives every new message its full 20-tick display before it moves on to
	 * its follow-up.
	 */
	public void setEvent(final int event) {
		this.currentEvent = event;
		this.eventTimer = 0;
	}

	// After 20 ticks the current event message is replaced by its follow-up event.
	private void handleCountdownTick() {
		if (this.currentEvent >= 0 && ++this.eventTimer > 20) {
			this.setEvent(this.eventCodes[this.currentEvent]);
		}
	}

	/**
	 * Shows the current event's message as a slice of this string: eventParams characters starting
	 * at eventValues, centred on x 88 in the bottom bar.
	 */
	private void drawTopText(final Graphics graphics) {
		graphics.setColor(1274605);
		graphics.fillRect(0, 183, 176, 21);
		graphics.setColor(16777215);
		graphics.drawSubstring("\u5f00\u59cb\u5e03\u9635\u6309 2 4 6 8 \u79fb\u52a8\u5149\u6807\u6309 5 \u9009\u62e9\u68cb\u5b50\u6309 0 \u53d6\u6d88\u9009\u62e9\u518d\u79fb\u5230\u5176\u4ed6\u68cb\u5b50\u63095\u4ea4\u6362\u6309\u53f3\u8f6f\u952e\u6e38\u620f\u83dc\u5355\u6309 * \u952e\u5f00\u59cb\u6218\u6597\u519b\u65d7\u5fc5\u987b\u653e\u5728\u5927\u672c\u8425\u5730\u96f7\u5fc5\u987b\u653e\u5728\u540e\u4e24\u6392\u70b8\u5f39\u4e0d\u8bb8\u653e\u5728\u7b2c\u4e00\u6392\u884c\u8425\u4e0d\u8bb8\u5e03\u7f6e\u68cb\u5b50\u8fd9\u91cc\u6ca1\u6709\u4f60\u7684\u68cb\u5b50\u5f00\u59cb\u6218\u6597\u6309\u65b9\u5411\u952e\u79fb\u52a8\u5149\u6807\u6309 5 \u9009\u62e9\u68cb\u5b50\u6309 0 \u53d6\u6d88\u9009\u62e9\u518d\u79fb\u5230\u65b0\u4f4d\u7f6e\u63095\u79fb\u52a8\u6309\u53f3\u8f6f\u952e\u6e38\u620f\u83dc\u5355\u6211\u65b9\u68cb\u5b50\u5927\u6211\u65b9\u68cb\u5b50\u5c0f\u540c\u5f52\u4e8e\u5c3d\u5e72\u6389\u5bf9\u65b9\u53f8\u4ee4\u6211\u65b9\u53f8\u4ee4\u9635\u4ea1\u65e0\u6cd5\u79fb\u52a8\u5230\u8fd9\u91cc\u8be5\u68cb\u5b50\u65e0\u6cd5\u79fb\u52a8\u4e0d\u80fd\u5403\u884c\u8425\u91cc\u7684\u68cb\u5b50",
				this.eventValues[this.currentEvent], this.eventParams[this.currentEvent], 88, 184, 17);
	}

	// Updates experience and rank after a win (state 18) or a loss, then stores them.
	public void settleBattle() {
		// total is the sum of every opponent's rank, and it is averaged by dividing by Board.sides
		// - 1.
		int total = 0;
		for (int i = 0; i < Board.sides; ++i) {
			if (i != this.board.currentSide) {
				total += this.ranks[i];
			}
		}
		this.levelChange = 0;
		if (this.state != 18) {
			// Loss: the current side loses its rank * 10 minus half the opponents' average rank *
			// 10, but at least 10. For rank 4 against an opponent of rank 2, that is 40 - 10 = 30;
			// experience 20 becomes -10, which borrows 100 to give 90 and costs one rank.
			final int eventLoss = total * 5 / (Board.sides - 1);
			int lossDelta = this.ranks[this.board.currentSide] * 10 - eventLoss;
			if (lossDelta < 10) {
				lossDelta = 10;
			}
			this.expGained = lossDelta;
			this.experience -= lossDelta;
			while (this.experience < 0) {
				++this.levelChange;
				this.experience += 100;
			}
			final int side = this.board.currentSide;
			this.ranks[side] -= this.levelChange;
			this.experience %= 100;
		} else {
			// Win: the gain is the opponents' average rank * 10 minus own rank * 5, but at least
			// 10. For rank 3 against rank 6, that is 60 - 15 = 45; experience 70 becomes 115,
			// which raises the rank by one and leaves 15.
			int gain = total * 10 / (Board.sides - 1) - this.ranks[this.board.currentSide] * 5;
			if (gain < 10) {
				gain = 10;
			}
			this.expGained = gain;
			this.experience += gain;
			this.levelChange = this.experience / 100;
			if (this.experience >= 100) {
				final int side = this.board.currentSide;
				this.ranks[side] += this.experience / 100;
				this.experience %= 100;
			}
		}
		// Below rank 0, levelChange is reduced by the overshoot and experience resets to 0. At
		// rank 10 or more, the rank is capped at 10 with a full experience bar of 100.
		if (this.ranks[this.board.currentSide] < 0) {
			this.levelChange += this.ranks[this.board.currentSide];
			this.ranks[board.currentSide] = 0;
			this.experience = 0;
		}
		if (this.ranks[this.board.currentSide] >= 10) {
			this.levelChange -= this.ranks[this.board.currentSide] - 10;
			this.ranks[board.currentSide] = 10;
			this.experience = 100;
		}
		this.saveStore.write((byte) this.ranks[this.board.currentSide], 268500993);
		this.saveStore.write((byte) this.experience, 268500994);
		this.saveStore.commit();
	}

	/**
	 * Marks the slot as saved, then writes value and extra for each of the current side's
	 * Board.width cells under two store keys, starting at slot * 25. Slot 2 uses positions 50 and
	 * up. Every path that starts a battle saves into slot 4.
	 */
	public void saveFormation(final int slot) {
		this.unlockedMask = this.saveStore.read(268500992);
		this.unlockedMask |= 1 << slot;
		this.saveStore.write((byte) this.unlockedMask, 268500992);
		int cell = this.board.firstCell(0, this.board.currentSide);
		int offset = slot * 25;
		int count = 0;
		while (count < Board.width) {
			final int col = this.board.colOf(this.board.cells[cell]);
			final int row = this.board.rowOf(this.board.cells[cell]);
			this.saveStore.write(this.board.cellValue(col, row), 276627459, offset);
			this.saveStore.write(this.board.extraOf(col, row), 276627584, offset);
			++cell;
			++count;
			++offset;
		}
		this.saveStore.commit();
	}

	/**
	 * Copies a saved slot into the current side's cells in order. An unsaved slot returns at once
	 * and leaves the board as it was. The stride 0x19 is the same 25 that saveFormation uses.
	 */
	public void loadFormation(final int slot) {
		this.unlockedMask = this.saveStore.read(268500992);
		if ((this.unlockedMask & 1 << slot) == 0x0) {
			return;
		}
		int offset = slot * 0x19;
		int count = 0;
		while (count < Board.width) {
			final int first = this.saveStore.read(276627459, offset);
			final int second = this.saveStore.read(276627584, offset);
			this.board.setCell(count, this.board.currentSide, first, second);
			++count;
			++offset;
		}
	}
}
