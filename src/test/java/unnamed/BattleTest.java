/*
 * Drives a battle through Phone by key presses and frames, then checks the board, the dialog
 * index, the screen number and the bytes the game leaves in SaveStore. Each test starts from fresh
 * phones built from the setup screen or the battle, and a new Phone deletes the record store
 * first, so no case inherits another's progress. Store ids 0x10010000, 0x10010001 and 0x10010002
 * read bytes 0, 1 and 2, which the assertions compare with savedSlotMask, rankLevels[0] and
 * expPoints.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The battle: moves, captures, its end and the progress it leaves. */
@RunWith(InPhone.class)
public class BattleTest {

	/**
	 * Index is the slot for our side and slot + 25 for the enemy's, as in 25 + 7 below.
	 */
	private static boolean lost(ChessGame board, int index) {
		return (board.cells[index] & ChessGame.disabledFlag) != 0;
	}

	@Test
	public void battleStartsAndMovesAreMadeOrRefused() {
		Phone phone = Phone.atSetup();
		// Left soft then 5 starts the battle as * does, and savedSlotMask 16 (bit 4) marks the
		// layout the battle keeps.
		phone.press(LEFT_SOFT, FIVE); // 开始战斗
		assertEquals(16, phone.game.screen);
		assertEquals(16, phone.game.savedSlotMask);

		phone = Phone.atSetup();
		phone.press(STAR);
		assertEquals(16, phone.game.screen);
		assertEquals(12, phone.get("dialogIndex"));
		// The store already holds that mask, so starting the battle writes the record.
		assertEquals(16, new SaveStore().read(0x10010000));
		ChessGame board = phone.board();

		phone.move(6, 11, 8, 8); // no straight line
		// Dialog 23 is 无法移动到这里, 24 below 该棋子无法移动 and 25 不能吃行营里的棋子.
		assertEquals(23, phone.get("dialogIndex"));
		int[] flag = { board.getColumn(board.cells[0]), board.getRow(board.cells[0]) };
		phone.move(flag[0], flag[1], 7, 14); // a headquarters' piece
		assertEquals(24, phone.get("dialogIndex"));
		board.placePiece(board.getSlot(7, 5), 1, 7, 4); // an enemy piece into its camp
		phone.move(6, 11, 7, 4);
		assertEquals(25, phone.get("dialogIndex"));
		// A refused move starts no animation and clears the selection.
		assertEquals(0, board.moveFrames);
		assertEquals(-1, phone.get("selectedCol"));

		int slot = board.getSlot(6, 11);
		phone.move(6, 11, 6, 8); // along the railway
		// A railway move runs 15 animation frames; the piece lands and the turn passes to side 1
		// only after they run.
		assertEquals(15, board.moveFrames);
		phone.frames(15);
		assertEquals(slot, board.getSlot(6, 8));
		assertEquals(0, board.getSide(6, 8));
		assertEquals(1, board.currentPlayer);
		phone.frame();
		assertEquals(16, board.moveFrames);
		// Any index from 25 to 49 divides to 1, so the computer has picked one of the enemy's
		// cells; its move takes 16 frames before the turn comes back.
		assertEquals(1, board.selectedIndex / 25); // the computer's piece
		phone.frames(16);
		assertEquals(0, board.currentPlayer);
	}

	/** Our piece of ourSlot, from row 8, attacks the enemy's piece of theirSlot on (8,5). */
	private static Phone attack(int ourSlot, int theirSlot) {
		Phone phone = Phone.inBattle();
		ChessGame board = phone.board();
		// Swapping puts the enemy piece of theirSlot on (8,5), and our piece of ourSlot is then
		// placed three rows below it.
		board.swapSquares(board.getSlot(8, 5), 1, theirSlot, 1);
		board.placePiece(ourSlot, 0, 8, 8);
		phone.move(8, 8, 8, 5);
		phone.frames(15);
		return phone;
	}

	@Test
	public void capturesResolveByRank() {
		Phone phone = attack(6, 7); // marshal on general
		ChessGame board = phone.board();
		assertTrue(lost(board, 25 + 7));
		assertEquals(6, board.getSlot(8, 5));
		assertEquals(18, phone.get("dialogIndex"));
		assertEquals(0, phone.game.portraitIndex[0]);
		assertEquals(5, phone.game.portraitIndex[1]);

		phone = attack(12, 7); // engineer on general
		board = phone.board();
		assertTrue(lost(board, 12));
		// The losing attacker leaves the enemy's general, index 25 + 7, on the square.
		assertEquals(25 + 7, board.squareIndex(8, 5));
		assertEquals(19, phone.get("dialogIndex"));
		assertEquals(2, phone.game.portraitIndex[0]);
		assertEquals(0, phone.game.portraitIndex[1]);

		phone = attack(7, 7); // general on general
		board = phone.board();
		assertTrue(lost(board, 7) && lost(board, 25 + 7));
		// Equal ranks remove both pieces, so the square reads -1, empty.
		assertEquals(-1, board.squareIndex(8, 5));
		assertEquals(20, phone.get("dialogIndex"));
		assertEquals(5, phone.game.portraitIndex[0]);
		assertEquals(5, phone.game.portraitIndex[1]);
	}

	@Test
	public void takingTheFlagWinsSurrenderAndExitLose() {
		Phone phone = Phone.inBattle();
		ChessGame board = phone.board();
		phone.game.rankLevels[0] = 2;
		phone.game.rankLevels[1] = 4;
		phone.game.expPoints = 80;
		// cells[25] is the enemy's flag, slot 0 of side 1; the square in front of it is cleared
		// and our marshal, slot 6, put there to take it.
		int col = board.getColumn(board.cells[25]);
		board.removePiece(col, 1);
		board.placePiece(6, 0, col, 1);
		phone.move(col, 1, col, 0);
		phone.frames(15);
		// One frame after the 15 of the move switches to screen 18, the win.
		phone.frame();
		assertEquals(18, phone.game.screen);
		assertEquals(2, board.doneMask);
		assertEquals(30, phone.game.expGain);
		assertEquals(1, phone.game.levelGain);
		assertEquals(3, phone.game.rankLevels[0]);
		// The figures fit a win's gain of their rank * 10 less ours * 5: 40 - 10 = 30, and 80 + 30
		// = 110 passes 100, so rank 2 becomes 3 and 10 is left.
		assertEquals(10, phone.game.expPoints);
		assertEquals(3, new SaveStore().read(0x10010001));
		assertEquals(10, new SaveStore().read(0x10010002));
		phone.press(FIVE);
		assertEquals(17, phone.game.screen);

		phone.press(STAR);
		phone.frames(17); // the computer moves first in this battle
		// Left soft, down, 5 picks the game menu's second item and waits on screen 34; right soft
		// backs out to the battle.
		phone.press(LEFT_SOFT, DOWN, FIVE);
		assertEquals(34, phone.game.screen);
		phone.press(RIGHT_SOFT);
		assertEquals(16, phone.game.screen);
		phone.game.rankLevels[1] = 6;
		// Left soft confirms the surrender, and the loss of 3 * 10 - 6 * 5 = 0 is raised to the
		// floor of 10.
		phone.press(LEFT_SOFT, DOWN, FIVE, LEFT_SOFT);
		assertEquals(19, phone.game.screen);
		assertEquals(0, new SaveStore().read(0x10010002)); // 10 less the floor of 10
		phone.press(FIVE);
		assertEquals(17, phone.game.screen);

		phone.press(STAR, LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, DOWN, FIVE); // we move first again
		assertEquals(33, phone.game.screen);
		phone.game.rankLevels[0] = 3;
		phone.game.rankLevels[1] = 2;
		phone.game.expPoints = 50;
		phone.press(LEFT_SOFT);
		assertEquals(1, phone.game.screen);
		// The exit confirmation on screen 33 also settles the battle as lost before the main menu
		// shows.
		assertEquals(30, new SaveStore().read(0x10010002)); // 50 - (3 * 10 - 2 * 5)
	}

	@Test
	public void progressIsReadBackByTheNextStart() {
		Phone phone = Phone.atSetup();
		// Formation slot 2 sets bit 4 of the mask, which is why the next start reads 4 | 16.
		phone.press(LEFT_SOFT, DOWN, FIVE, DOWN, DOWN, FIVE); // 保存阵形 to 阵形 三
		phone.game.rankLevels[0] = 5;
		phone.game.expPoints = 42;
		phone.press(STAR, LEFT_SOFT, DOWN, FIVE, LEFT_SOFT); // the battle, lost
		Phone next = new Phone(true);
		// A rank above zero keeps the comparison from passing on an empty store.
		assertTrue(phone.game.rankLevels[0] > 0);
		assertEquals(phone.game.rankLevels[0], next.game.rankLevels[0]);
		assertEquals(phone.game.expPoints, next.game.expPoints);
		assertEquals(4 | 16, next.game.savedSlotMask);
	}
}
