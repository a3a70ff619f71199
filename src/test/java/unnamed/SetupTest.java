/*
 * Checks the setup screen as the keys drive it: where the new game places both armies, swaps of
 * our pieces and the moves refused with their dialogs, and formations saved, loaded and restored.
 * layout turns our 25 pieces into squares as col + 17 * row, so a whole arrangement compares as
 * one array before and after each step. The last test runs a whole battle and surrender to show
 * that a new setup starts from the battle's layout and that 自动重排 brings it back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The setup screen: the armies as placed, swaps and formations. */
@RunWith(InPhone.class)
public class SetupTest {

	/** Our pieces' squares by slot. */
	private static int[] layout(ChessGame board) {
		int[] squares = new int[25];
		for (int slot = 0; slot < 25; slot++) {
			// Square 0 of a 17-wide grid would be column 0, row 0; (6,11) gives 6 + 187 = 193.
			squares[slot] = board.getColumn(board.cells[slot]) + 17 * board.getRow(board.cells[slot]);
		}
		return squares;
	}

	/** Where our piece of a slot stands, as {col, row}. */
	private static int[] square(ChessGame board, int slot) {
		return new int[] { board.getColumn(board.cells[slot]), board.getRow(board.cells[slot]) };
	}

	@Test
	public void newGameShowsBothArmiesPlacedByTheRules() {
		Phone phone = Phone.atSetup();
		assertEquals(17, phone.game.screen);
		assertEquals(0, phone.get("dialogIndex"));
		ChessGame board = phone.board();
		for (int index = 0; index < 50; index++) {
			int cell = board.cells[index];
			int col = board.getColumn(cell), row = board.getRow(cell);
			// Our rows run from 11 at the front to 16 at the back, the enemy's from 5 at the front
			// to 0 at the back.
			int front = index < 25 ? row - 11 : 5 - row; // 0 front row .. 5 back row
			assertEquals(index, board.squareIndex(col, row));
			assertTrue(col >= 6 && col <= 10 && front >= 0 && front <= 5);
			assertTrue(board.getSquareFlag(col, row) != 2);
			// By the low four bits of a cell, type 1 must stand on a square of flag 3, type 2 off
			// the front row and type 12 in the back two rows.
			switch (cell & 15) {
			case 1:
				assertEquals(3, board.getSquareFlag(col, row));
				break;
			case 2:
				assertTrue(front > 0);
				break;
			case 12:
				assertTrue(front >= 4);
				break;
			}
			// Only our 25 pieces start face up.
			assertEquals(index < 25, (cell & ChessGame.faceUpFlag) != 0);
		}
		int[] flag = square(board, 0);
		assertEquals(flag[0], phone.get("cursorCol"));
		assertEquals(flag[1], phone.get("cursorRow"));
		// the cursor's outline, cut from its sheet, stands on the flag's square
		int[] sheet = new int[1], shown = new int[1];
		ArmyChessCanvas.loadImage("/cursor.png").getRGB(sheet, 0, 1, 0, 0, 1, 1);
		// Squares are 20 pixels; the outline's top line is one pixel above the square's display
		// row less scrollRow, and its left pixel one past x = 25 + (col - 6) * 20.
		int y = (board.mapDisplayRow(flag[1]) - ArmyChessCanvas.scrollRow) * 20 - 1;
		phone.screen.getRGB(shown, 0, 1, 25 + (flag[0] - 6) * 20 + 1, y, 1, 1);
		assertEquals(sheet[0], shown[0]);
	}

	@Test
	public void swapsFollowTheSetupRules() {
		Phone phone = Phone.atSetup();
		ChessGame board = phone.board();
		int left = board.getSlot(6, 11), right = board.getSlot(10, 11);
		phone.move(6, 11, 10, 11);
		// A swap between our own pieces is made and clears the selection.
		assertEquals(right, board.getSlot(6, 11));
		assertEquals(left, board.getSlot(10, 11));
		assertEquals(-1, phone.get("selectedCol"));

		// slot 0 is the flag, 1 a mine, 4 a bomb: none may go to the front row
		int[][] refused = { { 0, 7 }, { 1, 8 }, { 4, 9 } };
		for (int[] slotAndDialog : refused) {
			int[] from = square(board, slotAndDialog[0]);
			int[] before = layout(board);
			phone.move(from[0], from[1], 6, 11);
			assertEquals(slotAndDialog[1], phone.get("dialogIndex"));
			// A refused swap changes nothing and keeps the piece selected; 0 cancels and the
			// cursor goes back to the piece's row.
			assertArrayEquals(before, layout(board));
			assertEquals(from[0], phone.get("selectedCol"));
			phone.press(ZERO);
			assertEquals(-1, phone.get("selectedCol"));
			assertEquals(from[1], phone.get("cursorRow"));
		}

		phone.cursorTo(7, 12); // an empty camp
		phone.press(FIVE);
		// Dialog 11, 这里没有你的棋子, answers 5 on an empty camp and on an enemy piece alike.
		assertEquals(11, phone.get("dialogIndex"));
		phone.frames(21);
		phone.cursorTo(6, 5); // the enemy's
		phone.press(FIVE);
		assertEquals(11, phone.get("dialogIndex"));
		assertEquals(-1, phone.get("selectedCol"));
	}

	@Test
	public void formationsSaveLoadAndAutomaticRearrange() {
		Phone phone = Phone.atSetup();
		ChessGame board = phone.board();
		int[] saved = layout(board);
		phone.press(LEFT_SOFT);
		assertEquals(21, phone.game.screen);
		phone.press(DOWN, FIVE, DOWN, FIVE); // 保存阵形, 阵形 二
		assertEquals(17, phone.game.screen);
		// 阵形 二 is formation slot 1, so the mask is 1 << 1 = 2.
		assertEquals(2, phone.game.savedSlotMask);

		phone.move(6, 11, 10, 11);
		assertFalse(Arrays.equals(saved, layout(board)));
		int[] changed = layout(board);
		phone.press(LEFT_SOFT, DOWN, DOWN, FIVE, DOWN, DOWN, FIVE); // 载入阵形, 阵形 三 (empty)
		assertEquals(22, phone.game.screen);
		// Loading the empty 阵形 三 leaves the layout as it was and stays on the choice screen 22.
		assertArrayEquals(changed, layout(board));
		phone.press(UP, FIVE); // 阵形 二
		assertEquals(17, phone.game.screen);
		assertArrayEquals(saved, layout(board));

		// the battle saves its layout; 自动重排 brings it back
		phone.press(STAR, LEFT_SOFT, DOWN, FIVE, LEFT_SOFT, FIVE); // battle, 投降认输, 确定, new setup
		assertEquals(17, phone.game.screen);
		phone.move(6, 11, 10, 11);
		// The new setup starts from the battle's layout, which was saved, so the same swap gives
		// changed again.
		assertArrayEquals(changed, layout(board));
		phone.press(LEFT_SOFT, DOWN, DOWN, DOWN, FIVE);
		assertEquals(17, phone.game.screen);
		// 自动重排, the menu's fourth item, restores the layout kept by the battle.
		assertArrayEquals(saved, layout(board));
	}
}
