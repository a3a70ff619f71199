/*
 * Tests ChessGame's rules directly, without key presses: board builds a position holding just the
 * pieces named, and isLegalMove, tryMove and hasMove are checked for the result codes they return.
 * Other cases check the setup placement codes, settleExperience through a Phone with its screen
 * set by hand, SaveStore fields written and read back through a new store, and the game's dialog
 * table against its texts. A move answers 1 when it is allowed and a negative code when refused,
 * each code naming one reason.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the game rests on, on the real board network and resources. */
@RunWith(InPhone.class)
public class RulesTest {

	/** A board holding only the given pieces, each as slot, side, col, row. */
	private static ChessGame board(int... pieces) {
		ChessGame board = new ChessGame();
		// Walks all 289 squares of the 17 by 17 grid, with square 40 giving column 6 and row 2.
		for (int square = 0; square < 17 * 17; square++) {
			// A non-negative index means a piece stands there, so only occupied squares are
			// cleared.
			if (board.squareIndex(square % 17, square / 17) >= 0) {
				board.removePiece(square % 17, square / 17);
			}
		}
		board.initRow(0);
		board.initRow(1);
		// Each piece takes four values, so the array length is a multiple of four.
		for (int i = 0; i < pieces.length; i += 4) {
			board.placePiece(pieces[i], pieces[i + 1], pieces[i + 2], pieces[i + 3]);
		}
		return board;
	}

	private static boolean lost(ChessGame board, int slot, int side) {
		// The enemy's cells follow ours, 25 further on.
		return (board.cells[slot + 25 * side] & ChessGame.disabledFlag) != 0;
	}

	// slots: 1 mine, 4 bomb, 6 marshal, 7 general, 12 engineer, 15 and 16 brigadiers
	@Test
	public void movesFollowRoadsRailwaysCampsAndTheRiver() {
		assertEquals(1, board(15, 0, 8, 16).isLegalMove(8, 16, 8, 15)); // a road's step
		// A road allows one step, so two squares along it are refused.
		assertEquals(-100, board(15, 0, 8, 16).isLegalMove(8, 16, 8, 14));
		assertEquals(1, board(15, 0, 6, 15).isLegalMove(6, 15, 6, 11)); // a railway run
		// A piece on the railway between blocks the run, whichever side it belongs to.
		assertEquals(-100, board(15, 0, 6, 15, 16, 1, 6, 13).isLegalMove(6, 15, 6, 11));
		assertEquals(1, board(12, 0, 6, 15).isLegalMove(6, 15, 10, 11)); // the engineer turns
		// Only the engineer's railway run can turn a corner.
		assertEquals(-100, board(15, 0, 6, 15).isLegalMove(6, 15, 10, 11));
		assertEquals(1, board(15, 0, 7, 12).isLegalMove(7, 12, 6, 11)); // a camp's diagonal
		assertEquals(-100, board(15, 0, 7, 13).isLegalMove(7, 13, 8, 14));
		assertEquals(1, board(15, 0, 8, 11).isLegalMove(8, 11, 8, 5)); // over the river
		assertEquals(-100, board(15, 0, 7, 11).isLegalMove(7, 11, 7, 5));
		assertEquals(-100, board(15, 0, 6, 8).isLegalMove(6, 8, 8, 8));
	}

	@Test
	public void refusedMovesGiveTheirCodes() {
		ChessGame board = board(15, 0, 8, 16, 16, 0, 8, 15, 1, 0, 6, 16, 7, 0, 7, 16, 6, 0, 6, 11, 6, 1, 7, 12);
		// The codes are: -1 the same square, -2 no piece at the start, -3 one of our pieces at the
		// target, -5 a mine, which can't move, -7 a piece in a headquarters.
		assertEquals(-1, board.isLegalMove(8, 16, 8, 16));
		assertEquals(-2, board.isLegalMove(8, 14, 8, 13));
		assertEquals(-3, board.isLegalMove(8, 16, 8, 15));
		assertEquals(-5, board.isLegalMove(6, 16, 6, 15)); // a mine
		assertEquals(-7, board.isLegalMove(7, 16, 7, 15)); // a headquarters
		// The enemy marshal at (7,12) stands in a camp, so the capture is refused with -999.
		assertEquals(-999, board.tryMove(6, 11, 7, 12)); // a camp
		assertFalse(board(15, 1, 7, 5, 1, 1, 6, 5, 2, 1, 8, 5, 15, 0, 7, 4).hasMove(1)); // its only move is into one
		// tryMove answers a target held by our own piece with -888, where isLegalMove gave -3 for
		// the same move.
		assertEquals(-888, board.tryMove(8, 16, 8, 15)); // one side
		// A refused tryMove leaves the board as it was.
		assertEquals(6, board.getSlot(6, 11));
	}

	@Test
	public void capturesResolveByType() {
		ChessGame board = board(6, 0, 8, 15, 7, 1, 8, 14); // higher rank
		assertEquals(1, board.tryMove(8, 15, 8, 14));
		assertTrue(lost(board, 7, 1) && !lost(board, 6, 0));
		assertEquals(6, board.getSlot(8, 14));
		// The attacker's square reads -1 for side, empty after it moves on.
		assertEquals(-1, board.getSide(8, 15));

		board = board(7, 0, 8, 15, 7, 1, 8, 14); // equal ranks
		board.tryMove(8, 15, 8, 14);
		assertTrue(lost(board, 7, 0) && lost(board, 7, 1));
		assertEquals(-1, board.getSide(8, 14));
		assertEquals(-1, board.getSide(8, 15));

		board = board(6, 0, 8, 15, 4, 1, 8, 14); // a bomb
		board.tryMove(8, 15, 8, 14);
		assertTrue(lost(board, 6, 0) && lost(board, 4, 1));

		board = board(12, 0, 8, 15, 1, 1, 8, 14); // the engineer clears a mine
		board.tryMove(8, 15, 8, 14);
		assertTrue(lost(board, 1, 1) && !lost(board, 12, 0));
		assertEquals(12, board.getSlot(8, 14));

		board = board(7, 0, 8, 15, 1, 1, 8, 14); // a mine takes any other piece
		board.tryMove(8, 15, 8, 14);
		assertTrue(lost(board, 7, 0) && !lost(board, 1, 1));
		assertEquals(1, board.getSlot(8, 14));

		board = board(6, 0, 8, 15, 6, 1, 8, 14); // a lost marshal shows its side's flag
		// The enemy flag is face down until a marshal is lost.
		assertEquals(0, board.cells[25] & ChessGame.faceUpFlag);
		board.tryMove(8, 15, 8, 14);
		assertTrue((board.cells[25] & ChessGame.faceUpFlag) != 0);
		// Here side 1's marshal attacks our bomb, and its loss turns up the same flag, cells[25].
		board = board(6, 1, 8, 15, 4, 0, 8, 14);
		board.tryMove(8, 15, 8, 14);
		assertTrue((board.cells[25] & ChessGame.faceUpFlag) != 0);
	}

	@Test
	public void setupPlacementCodes() {
		ChessGame board = new ChessGame();
		// The codes run from 0, allowed, to 4.
		assertEquals(0, board.classifyCell(1, 1, 5));
		assertEquals(1, board.classifyCell(1, 1, 3)); // a camp, before the flag's rule
		assertEquals(2, board.classifyCell(1, 2, 5));
		assertEquals(3, board.classifyCell(2, 0, 0));
		assertEquals(0, board.classifyCell(2, 0, 1));
		assertEquals(4, board.classifyCell(12, 0, 3));
		assertEquals(0, board.classifyCell(12, 0, 4));
		assertEquals(0, board.flipCoordinate(8, 5)); // the enemy's front row, as setCell puts it
	}

	/** Settles a battle won (18) or lost (19) from ranks and experience: {expGain, levelGain, rank, exp}. */
	private static int[] settle(Phone phone, int screen, int ours, int theirs, int exp) {
		// The screen tells settleExperience whether the battle was won, 18, or lost, 19.
		phone.game.screen = screen;
		phone.game.rankLevels[0] = ours;
		phone.game.rankLevels[1] = theirs;
		phone.game.expPoints = exp;
		phone.game.settleExperience();
		return new int[] { phone.game.expGain, phone.game.levelGain, phone.game.rankLevels[0], phone.game.expPoints };
	}

	@Test
	public void experienceGainsLossesAndBounds() {
		Phone phone = new Phone();
		// A win gains their rank * 10 less ours * 5, here 40 - 10 = 30; 80 + 30 = 110 passes 100,
		// so the rank rises by one and 10 is left, and both are saved.
		assertArrayEquals(new int[] { 30, 1, 3, 10 }, settle(phone, 18, 2, 4, 80));
		assertEquals(3, new SaveStore().read(0x10010001));
		assertEquals(10, new SaveStore().read(0x10010002));
		// 0 - 25 is raised to the floor of 10; at rank 10 with 100 points nothing rises further.
		assertArrayEquals(new int[] { 10, 0, 5, 10 }, settle(phone, 18, 5, 0, 0)); // the floor
		assertArrayEquals(new int[] { 50, 0, 10, 100 }, settle(phone, 18, 10, 10, 100)); // the top
		// A loss costs our rank * 10 less theirs * 5, at least 10: 30 - 10 = 20 from 50 leaves 30,
		// while 30 - 30 = 0 costs 10.
		assertArrayEquals(new int[] { 20, 0, 3, 30 }, settle(phone, 19, 3, 2, 50));
		assertArrayEquals(new int[] { 10, 0, 3, 40 }, settle(phone, 19, 3, 6, 50)); // the floor
		// 5 - 10 falls below zero, so the rank drops by one and 100 is added back, giving 95; at
		// rank 0 the points stop at 0.
		assertArrayEquals(new int[] { 10, 1, 2, 95 }, settle(phone, 19, 3, 6, 5)); // a rank down
		assertArrayEquals(new int[] { 10, 0, 0, 0 }, settle(phone, 19, 0, 0, 5)); // the bottom
	}

	@Test
	public void saveStoreFieldsSurviveANewStore() {
		// The new phone deletes the record, so the first store reads all zeros.
		new Phone(); // a new phone
		SaveStore store = new SaveStore();
		assertEquals(0, store.read(0x10010000));
		store.write((byte) 21, 0x10010000);
		store.write((byte) 7, 0x10010001);
		store.write((byte) 100, 0x10010002);
		// Offsets 3 + 124 = 127 and 0x80 = 128 are next to each other; the length in bits 16-23
		// plays no part in readAt or writeAt.
		store.writeAt(4, 0x107D0003, 124);
		store.writeAt(5, 0x107D0080, 0);
		store.save();
		store = new SaveStore();
		assertEquals(21, store.read(0x10010000));
		assertEquals(7, store.read(0x10010001));
		assertEquals(100, store.read(0x10010002));
		assertEquals(4, store.readAt(0x107D0003, 124));
		assertEquals(5, store.readAt(0x107D0080, 0));
		// Writing byte 127 left byte 3 of the field untouched.
		assertEquals(0, store.readAt(0x107D0003, 0));
	}

	@Test
	public void dialogTableLeadsOnAndNamesEachMessage() {
		String[] texts = { "开始布阵", "按 2 4 6 8 移动光标", "按 5 选择棋子", "按 0 取消选择", "再移到其他棋子按5交换", "按左软键游戏菜单",
				"按 * 键开始战斗", "军旗必须放在大本营", "地雷必须放在后两排", "炸弹不许放在第一排", "行营不许布置棋子", "这里没有你的棋子", "开始战斗",
				"按方向键移动光标", "按 5 选择棋子", "按 0 取消选择", "再移到新位置按5移动", "按左软键游戏菜单", "我方棋子大", "我方棋子小", "同归于尽",
				"干掉对方司令", "我方司令阵亡", "无法移动到这里", "该棋子无法移动", "不能吃行营里的棋子" };
		// Each entry is the dialog that follows: setup hints run 1 to 6 and go back to 1, battle
		// hints run 13 to 17 and go back to 13, and the others lead to 1 or 13.
		byte[] next = { 1, 2, 3, 4, 5, 6, 1, 1, 1, 1, 1, 1, 13, 14, 15, 16, 17, 13, 13, 13, 13, 13, 13, 13, 13, 13 };
		Phone phone = new Phone();
		assertEquals(26, phone.get("dialogCount"));
		assertArrayEquals(next, (byte[]) phone.field("dialogCodes"));
		byte[] lengths = (byte[]) phone.field("dialogLengths");
		short[] offsets = (short[]) phone.field("dialogOffsets");
		// Offsets index the texts laid end to end, so offsets[1] is 4, the length of 开始布阵.
		StringBuffer footer = new StringBuffer(); // the footer's text, as paintFooterHelp draws it
		for (String text : texts) {
			footer.append(text);
		}
		for (int i = 0; i < 26; i++) {
			assertEquals(texts[i], footer.substring(offsets[i], offsets[i] + lengths[i]));
		}
	}
}
