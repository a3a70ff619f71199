/*
 * Holds the state and rules of a board game on a 17 x 17 grid for two sides, with branches for
 * four. Two arrays point at each other: cells has one packed word per piece, giving its type,
 * position and flags, and squares has one packed word per board square, giving its occupant plus
 * link and flag bits read from a resource. resetBoard empties the squares and deploys 25 pieces
 * per side at random into each side's own 5 x 6 area. tryMove checks a move with isLegalMove,
 * which follows each square's direction links, settles the fight by comparing types in pairPieces,
 * then removes or moves pieces so both arrays stay in step. makeComputerMove looks first for a
 * move near the opponent's slot-0 piece, then for moves against given opponent slots, then at
 * random; setSelection records the chosen move for paint, and nextPlayer clears it and passes the
 * turn.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class ChessGame {
    
    /**
     * Most position and drawing code runs only when this is 2, and nextPlayer's & (playerCount -
     * 1) wraps correctly only when it is a power of two such as 2 or 4.
     */
    public static byte playerCount = 2;
    /**
     * Slots per side, equal to startLayout's length; a piece's index in cells is slot + side *
     * rowWidth, so side 1 uses indices 25 to 49.
     */
    public static byte rowWidth = 25;
    public byte humanSide = 0;
    /**
     * nextPlayer advances this and skips any side whose doneMask bit is set.
     */
    public byte currentPlayer = 0;
    /**
     * Holds 1 << side for each side finished by markPlayerDone; resetBoard clears it.
     */
    public byte doneMask = 0;
    
    /**
     * One word per piece, indexed slot + side * rowWidth. Bits 0-3 hold the piece type, bits 4-8
     * the board row and bits 9-13 the board column. Bit 14 is disabledFlag and bit 15 is
     * faceUpFlag.
     */
    public int[] cells;
    
    /**
     * Indexed by side in drawCell, so at most four sides can be coloured.
     */
    private static int[] playerColors = {16711680, 255, 8741909, 5066061}; // red, blue, brown, gray
    
    public static int promotionFlag = 65536;
    public static int faceUpFlag = 32768; // piece is shown face up
    public static int disabledFlag = 16384; // piece removed from play
    
    /**
     * The shifts of the column and the row field. Both fields are read back with & 31.
     */
    public static byte columnShift = 9;
    public static byte rowShift = 4;
    
    /**
     * 16368 is bits 4 through 13, the row and column fields together, so clearing it keeps the
     * type and both flags.
     */
    public static int positionMask = 16368;
    
    /**
     * initRow copies these types into cells, and no method here changes a type afterwards, so slot
     * 0 stays type 1, slots 4-5 type 2, slot 6 type 11 and slots 12-14 type 3; findMoveFor and
     * findAttackMove rely on this mapping.
     */
    public byte[] startLayout = {1, 12, 12, 12, 2, 2, 11, 10, 9, 9, 8, 8,  3, 3, 3, 7, 7, 6, 6, 5, 5, 5, 4, 4, 4};
    
    /**
     * One word per board square at index col + row * squareWidth. Bits 0-5 hold the occupant's
     * slot and bits 6-7 its side, with a low byte of 255 meaning empty. Bits 8-9 are a square
     * flag, and each direction code 10, 12, ..., 24 has a 2-bit link at that shift: 1 allows a
     * single step and 2 lets a piece travel along a line.
     */
    public int[] squares;
    public byte squareWidth = 17;
    public byte squareHeight = 17;
    
    /**
     * Bit col + row * 5 is set for each local position barred to setup pieces; setupPlayer starts
     * its occupied mask from it and classifyCell reports such positions as 1.
     */
    public static int campMask = 332096;
    
    public Sprite spriteSheet;
    
    /**
     * Cell indices of the last move's moving piece and target, or -1; setSelection sets them,
     * nextPlayer resets them and paint draws those two pieces at the recorded coordinates.
     */
    public int selectedIndex = -1;
    public int targetIndex = -1;
    
    /**
     * Board coordinates of the last move, written by setSelection.
     */
    public int fromX;
    public int fromY;
    public int toX;
    public int toY;
    
    public int moveFrames;

    public ChessGame() {
        // 17 * 17 = 289 words are read in row order.
        int totalCells = this.squareWidth * this.squareHeight;
        this.squares = new int[this.squareWidth * this.squareHeight];
        DataInputStream stream = null;
        try {
            // A missing or short resource throws inside the loop and the exception is swallowed,
            // leaving every unread square at 0, with no links and no flag.
            stream = new DataInputStream(new String().getClass().getResourceAsStream("/mapnet.net"));
            for (int i = 0; i < totalCells; i++) {
                this.squares[i] = stream.readInt();
            }
        } catch (Exception e) {
            
        }
        // Closing sits in its own try so it still runs after a failed read; a null stream throws
        // here and is ignored.
        try {
            stream.close();
        } catch (Exception e) {
            
        }
        stream = null;
        this.spriteSheet = new Sprite("/chess.png", 15, 15);
        // cells must exist before resetBoard, which writes to it through initRow and setCell.
        this.cells = new int[this.rowWidth * this.playerCount];
        this.resetBoard();
    }

    /**
     * Only the low byte is set to 255, which empties the square while keeping the flag and link
     * bits loaded from the resource.
     */
    private void markAllSquares() { // mark every square as empty
        int length = this.squares.length;
        for (int i = 0; i < length; i++) {
            this.squares[i] |= 255;
        }
    }

    public void resetBoard() { // reset board state
        // Must run first: setCell writes only the new occupants, so squares still naming pieces of
        // the previous game would otherwise keep them.
        this.markAllSquares();
        for (int idx = 0; idx < this.playerCount; idx++) {
            // initRow comes before setupPlayer because its plain assignment wipes the position
            // bits that setupPlayer then fills in.
            this.initRow(idx);
            this.setupPlayer(idx);
        }
        this.doneMask = 0;
    }

    /**
     * Coordinates are local to a player's 5-column, 6-row area. Returns 0 if allowed and 1 on a
     * campMask square, which wins over the type checks. Returns 2 for type 1 outside
     * (1,5)/(3,5), 3 for type 2 on row 0, and 4 for type 12 below row 4.
     */
    public int classifyCell(int type, int col, int row) { // check setup rules for a piece type at a position
        // bitFor works on local coordinates, so the camp test is the same for every side.
        if ((this.bitFor(col, row) & ChessGame.campMask) > 0) {
            return 1; // camp
        }
        switch (type) {
            case 1: { // flag
                if (row != 5) {
                    return 2;
                }
                if (col != 1 && col != 3) {
                    return 2;
                }
                break;
            }
            case 2: { // bomb
                if (row == 0) {
                    return 3;
                }
                break;
            }
            case 12: { // mine
                if (row < 4) {
                    return 4;
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Fills the 5 x 6 area: 30 positions minus the 5 camps leaves exactly 25, one per slot.
     * So the last placement's retry loop has a single free position to find, and more slots would
     * make it spin forever.
     */
    public void setupPlayer(int playerIndex) { // place pieces for a player
        int occupied = ChessGame.campMask;
        // The low bit of the clock decides whether slot 0 takes local column 1 or column 3 of row
        // 5.
        boolean useLeft = (System.currentTimeMillis() & 1) == 0;
        int startCol;
        int startRow;
        if (useLeft) {
            startCol = 1;
            startRow = 5;
        } else {
            startCol = 3;
            startRow = 5;
        }
        // Slot 0, type 1, goes first, and the last slot takes the mirrored column on the same row:
        // start column 1 puts slot 24 on column 3 and start column 3 puts it on column 1.
        this.setCell(0, playerIndex, startCol, startRow);
        occupied |= this.bitFor(startCol, startRow);
        int mirrorCol = 4 - startCol;
        int mask = this.bitFor(mirrorCol, startRow);
        this.setCell(this.rowWidth - 1, playerIndex, mirrorCol, startRow);
        occupied |= mask;
        // mask still holds a bit that is already occupied, so each while loop below draws at least
        // once and never reuses a taken position.
        int posCol = mirrorCol;
        int posRow = startRow;
        // ensure slots 1..3 placed with random positions
        for (int slot = 1; slot <= 3; slot++) {
            while ((occupied & mask) > 0) {
                posCol = ArmyChessCanvas.randomInRange(0, 4);
                posRow = ArmyChessCanvas.randomInRange(4, 5);
                mask = this.bitFor(posCol, posRow);
            }
            this.setCell(slot, playerIndex, posCol, posRow);
            occupied |= mask;
        }
        // slots 4..5
        for (int slot = 4; slot <= 5; slot++) {
            while ((occupied & mask) > 0) {
                posCol = ArmyChessCanvas.randomInRange(0, 4);
                posRow = ArmyChessCanvas.randomInRange(1, 5);
                mask = this.bitFor(posCol, posRow);
            }
            this.setCell(slot, playerIndex, posCol, posRow);
            occupied |= mask;
        }
        // remaining slots placed anywhere
        for (int slot = this.rowWidth - 2; slot >= 6; slot--) {
            while ((occupied & mask) > 0) {
                posCol = ArmyChessCanvas.randomInRange(0, 4);
                posRow = ArmyChessCanvas.randomInRange(0, 5);
                mask = this.bitFor(posCol, posRow);
            }
            this.setCell(slot, playerIndex, posCol, posRow);
            occupied |= mask;
        }
    }

    /**
     * Local position (1, 5) gives bit 1 + 25 = 26; the 5 x 6 area uses bits 0 to 29.
     */
    private int bitFor(int col, int row) {
        return 1 << col + row * 5;
    }

    /**
     * Undoes setCell's two-player row mapping. Board row 16 gives 5 and board row 3 gives 2.
     * col is not consulted.
     */
    public int flipCoordinate(int col, int row) { // compute mirrored position
        int localRow = row;
        if (this.playerCount == 2) {
            if (localRow > 5) {
                localRow -= 11;
            } else {
                localRow = 5 - localRow;
            }
        }
        return localRow;
    }

    /**
     * Local column 0 is board column 6 in the two-player layout, matching setCell's col += 6.
     */
    public int offsetX(int col, int row) { // column relative to the two-player board start
        int offset = col;
        if (this.playerCount == 2) {
            offset -= 6;
        }
        return offset;
    }

    /**
     * Turns local coordinates into board ones: column + 6, and row + 11 for side 0 or 5 - row for
     * side 1, so local (1, 5) is board (7, 16) for side 0 and (7, 0) for side 1. The square at the
     * piece's earlier position is left as it was; resetBoard empties every square beforehand.
     */
    public void setCell(int slot, int playerIndex, int col, int row) { // assign piece to cell
        int index = slot + playerIndex * this.rowWidth;
        // Clearing first lets the ORs below store the new fields without mixing in old bits.
        this.cells[index] &= ~ChessGame.positionMask;
        if (this.playerCount == 2) {
            col += 6;
            if (playerIndex == 0) {
                row += 11;
            } else {
                row = 5 - row;
            }
            this.cells[index] |= col << this.columnShift;
            this.cells[index] |= row << this.rowShift;
            this.squares[col + row * this.squareWidth] &= ~255;
            this.squares[col + row * this.squareWidth] |= playerIndex << 6;
            this.squares[col + row * this.squareWidth] |= slot;
        }
    }

    /**
     * The piece keeps its stored position; disabledFlag is what makes paint and the move searches
     * pass over it.
     */
    public void removePiece(int col, int row) { // remove the piece on a square
        int idx = this.squareIndex(col, row);
        if (idx >= 0) {
            this.cells[idx] |= ChessGame.disabledFlag;
        }
        this.squares[col + this.squareWidth * row] |= 255;
    }

    /**
     * The source square must be occupied, since getSlot returns -1 otherwise. The destination must
     * be empty or already cleared by removePiece, because placePiece does not disable a piece it
     * lands on.
     */
    public void movePiece(int fromX, int fromY, int toX, int toY) { // move logical pieces
        this.placePiece(this.getSlot(fromX,fromY), this.getSide(fromX, fromY), toX, toY);
    }

    /**
     * The arguments are (slot, side) pairs, not board coordinates: fromSlot + fromSide * rowWidth
     * is a cell index. The two pieces exchange positions and each square is re-pointed at its new
     * occupant.
     */
    public void swapSquares(int fromSlot, int fromSide, int toSlot, int toSide) { // swap board positions
        int fromIndex = fromSlot + fromSide * this.rowWidth;
        int toIndex = toSlot + toSide * this.rowWidth;
        int fromCol = this.getColumn(this.cells[fromIndex]);
        int fromRow = this.getRow(this.cells[fromIndex]);
        int toCol = this.getColumn(this.cells[toIndex]);
        int toRow = this.getRow(this.cells[toIndex]);
        this.cells[fromIndex] &= ~ChessGame.positionMask;
        this.cells[fromIndex] |= toCol << this.columnShift;
        this.cells[fromIndex] |= toRow << this.rowShift;
        this.cells[toIndex] &= ~ChessGame.positionMask;
        this.cells[toIndex] |= fromCol << this.columnShift;
        this.cells[toIndex] |= fromRow << this.rowShift;
        // Only the low byte of each square changes, to name the other piece; flag and link bits
        // stay.
        this.squares[fromCol + fromRow * this.squareWidth] &= ~255;
        this.squares[fromCol + fromRow * this.squareWidth] |= (toSide << 6);
        this.squares[fromCol + fromRow * this.squareWidth] |= toSlot;
        this.squares[toCol + toRow * this.squareWidth] &= ~255;
        this.squares[toCol + toRow * this.squareWidth] |= (fromSide << 6);
        this.squares[toCol + toRow * this.squareWidth] |= fromSlot;
    }

    /**
     * The destination square is pointed at (side, slot) without touching any piece already
     * recorded there, so that piece keeps its position and enabled state in cells.
     */
    public void placePiece(int slot, int playerIndex, int col, int row) { // move a piece to a new square
        int idx = slot + playerIndex * this.rowWidth;
        // The old square must be emptied before the position bits are cleared, since those bits
        // are what locate it.
        this.squares[this.getColumn(this.cells[idx]) + this.squareWidth * this.getRow(this.cells[idx])] |= 255;
        this.cells[idx] &= ~ChessGame.positionMask;
        this.cells[idx] |= col << this.columnShift;
        this.cells[idx] |= row << this.rowShift;
        this.squares[col + row * this.squareWidth] &= ~255;
        this.squares[col + row * this.squareWidth] |= playerIndex << 6;
        this.squares[col + row * this.squareWidth] |= slot;
    }

    public void initRow(int playerIndex) { // initialize a row of pieces
        int start = playerIndex * this.rowWidth;
        for (int local = 0; local < this.rowWidth; ++local) {
            // Plain assignment drops position, disabledFlag and faceUpFlag from the previous game.
            // Only player 0's pieces start face up.
            this.cells[start + local] = this.startLayout[local];
            if (playerIndex == 0) {
                this.cells[start + local] |= ChessGame.faceUpFlag;
            }
        }
    }

    /**
     * Two-player only: board columns 6 to 5 + visibleCols and display rows from scrollRow are
     * drawn, each piece at origin + (col - 6) * cellWidth and (displayRow - scrollRow) *
     * cellHeight, shifted by -1 on both axes.
     */
    public void paint(Graphics graphics) { // render the pieces in view
        int originX = ArmyChessCanvas.boardOriginX + 2;
        int originY = ArmyChessCanvas.boardOriginY;
        int viewStartRow = ArmyChessCanvas.scrollRow;
        int cellW = ArmyChessCanvas.cellWidth;
        int cellH = ArmyChessCanvas.cellHeight;
        int offsetX = -1;
        int offsetY = -1;
        int visibleRows = ArmyChessCanvas.visibleRows;
        int visibleCols = ArmyChessCanvas.visibleCols;
        int total = this.cells.length;
        if (this.playerCount == 2) {
            int viewStartCol = 6;
            for (int idx = 0; idx < total; ++idx) {
                // The last move's two pieces are drawn at the recorded coordinates before the
                // disabled and visibility tests, so they stay shown there after tryMove has moved
                // or removed them, until nextPlayer resets the indices.
                if (idx == this.selectedIndex) {
                    // draw selected from-square
                    this.drawCell(graphics, originX + (this.fromX - viewStartCol) * cellW + offsetX, originY + (this.mapDisplayRow(this.fromY) - viewStartRow) * cellH + offsetY, this.cells[idx], idx / this.rowWidth);
                    continue;
                }
                if (idx == this.targetIndex) {
                    // draw target to-square
                    this.drawCell(graphics, originX + (this.toX - viewStartCol) * cellW + offsetX, originY + (this.mapDisplayRow(this.toY) - viewStartRow) * cellH + offsetY, this.cells[idx], idx / this.rowWidth);
                    continue;
                }
                if ((this.cells[idx] & ChessGame.disabledFlag) > 0) {
                    continue;
                }
                int col = this.getColumn(this.cells[idx]);
                if (col < viewStartCol || col >= viewStartCol + visibleCols) {
                    continue;
                }
                // Rows pass through mapDisplayRow before the scroll test, so the window is counted
                // in display rows, not board rows.
                int displayRow = this.mapDisplayRow(this.getRow(this.cells[idx]));
                if (displayRow < viewStartRow || displayRow >= viewStartRow + visibleRows) {
                    continue;
                }
                int screenX = originX + (col - viewStartCol) * cellW + offsetX;
                int screenY = originY + (displayRow - viewStartRow) * cellH + offsetY;
                this.drawCell(graphics, screenX, screenY, this.cells[idx], idx / this.rowWidth);
            }
        }
    }

    /**
     * Each piece gets a block in its side's colour, the size of the sprite sheet's width and
     * height; the face is drawn only with faceUpFlag set, passing the type cell & 15 to the sprite
     * sheet.
     */
    public void drawCell(Graphics graphics, int x, int y, int cell, int playerIndex) { // draw single cell
        graphics.setColor(ChessGame.playerColors[playerIndex]);
        graphics.fillRect(x, y, this.spriteSheet.width, this.spriteSheet.height);
        if ((cell & ChessGame.faceUpFlag) > 0) {
            this.spriteSheet.draw(graphics, x, y, cell & 15, 0);
        }
    }

    public int getColumn(int cell) { // extract column from cell
        // Each field is 5 bits wide, enough for board values 0 to 16.
        return cell >> this.columnShift & 31;
    }
    
    public int getRow(int cell) { // extract row from cell
        return cell >> this.rowShift & 31;
    }

    /**
     * Rows 0-5 stay, 6 becomes 5, 7-9 become 6, 10 becomes 7 and 11 and up drop by 4. So rows 0-5,
     * 8 and 11-16 map one-to-one onto display rows 0-12, for example 16 to 12 and 8 to 6, while
     * rows 6, 7, 9 and 10 share a display row with a neighbour.
     */
    public int mapDisplayRow(int row) { // map logical row to display row
        int mapped = row;
        if (mapped > 5) {
            if (mapped >= 11) {
                mapped -= 4;
            } else if (mapped <= 6) {
                mapped = 5;
            } else if (mapped <= 9) {
                mapped = 6;
            } else if (mapped <= 10) {
                mapped = 7;
            }
        }
        return mapped;
    }

    /**
     * tryMove passes the attacker's type as left and the defender's as right. The low nibble of
     * the result holds the defender's type when the defender is removed and bits 4-7 hold the
     * attacker's type when the attacker is removed; zero in a nibble means that piece stays. Equal
     * types set both: 5 against 5 gives 5 | 80 = 85.
     */
    public int pairPieces(int left, int right) { // determine interaction result of two pieces
        int combined = 0;
        // Attacker of equal or higher type: the defender is removed, and a type 2 defender removes
        // the attacker too, so 12 against 2 gives 2 | 192. The exception is 12 attacking 3, which
        // removes only the attacker.
        if (left >= right) {
            if (right == 3 && left == 12) {
                combined = left << 4;
            } else {
                combined |= right;
                if (right == 2) {
                    combined |= left << 4;
                }
            }
        }
        // Attacker of equal or lower type: the attacker is removed, and a type 2 attacker removes
        // the defender too, though 2 against 1 loses only the 2 in the block above. The exception
        // is 3 attacking 12, which gives 12 and removes only the defender.
        if (left <= right) {
            if (left == 3 && right == 12) {
                combined |= right;
            } else {
                combined |= left << 4;
                if (left == 2) {
                    combined |= right;
                }
            }
        }
        return combined;
    }

    // search a path to the target along connected lines, turning where lines allow
    public int searchLinePath(int fromX, int fromY, int targetX, int targetY, int dir, int depth) {
        // No square is marked as visited, so this depth limit is what bounds the recursion; a
        // branch past 70 levels fails with -1000.
        if (depth > 70) {
            return -1000;
        }
        int squareInfo = this.squares[fromX + fromY * this.squareWidth];
        // Directions are tried from the arrival direction upward in steps of 2, wrapping 24 to 10:
        // arriving with 16 gives 16, 18, 20, 22, 24, 10, 12, 14, so going straight on is tried
        // first.
        int step = dir;
        for (int i = 0; i < 8; ++i, step += 2) {
            if (step > 24) {
                step = 10;
            }
            // Opposite directions sum to 34 (10 and 24, 12 and 22, 14 and 20, 16 and 18), so this
            // skips the way back; only links of value 2 are followed.
            if (34 - step == dir || this.extractBits(squareInfo, step) != 2) {
                continue;
            }
            int nextX = this.stepX(fromX, step);
            int nextY = this.stepY(fromY, step);
            if (nextX == targetX && nextY == targetY) {
                return 1;
            }
            // Only empty squares are passed through; an occupied square other than the target
            // blocks that branch.
            if (this.squareIndex(nextX, nextY) < 0 && this.searchLinePath(nextX, nextY, targetX, targetY, step, depth + 1) > 0) {
                return 1;
            }
        }
        return -10;
    }

    /**
     * Returns 1 when legal, otherwise the code of the first failed check: -1 same square, -7
     * source square flag 3, -2 no piece, -3 own piece, -4 disabled, -5 type 1 or 12, -200 no path
     * for type 3 and -100 no path for any other type. The target square's flag is not checked
     * here; tryMove does that.
     */
    public int isLegalMove(int fromX, int fromY, int toX, int toY) { // validate move legality
        if (fromX == toX && fromY == toY) {
            return -1;
        }
        int sourceInfo = this.squares[fromX + fromY * this.squareWidth];
        if (this.getCellFlag(sourceInfo) == 3) {
            return -7;
        }
        int targetInfo = this.squares[toX + toY * this.squareWidth];
        int fromIndex = this.cellIndex(sourceInfo);
        if (fromIndex < 0) {
            return -2; // no source piece
        }
        // An empty square's low byte is 255, so its side bits read 3 and never equal the mover's
        // side.
        if (this.getCellSide(targetInfo) == this.getCellSide(sourceInfo)) {
            return -3; // cannot move onto own piece
        }
        int toIndex = this.cellIndex(targetInfo);
        if ((this.cells[fromIndex] & ChessGame.disabledFlag) > 0) {
            return -4;
        }
        int pieceType = this.cells[fromIndex] & 15;
        switch (pieceType) {
            case 1:
            case 12: { // flag and mine can't move
                return -5;
            }
            case 3: { // engineer: may turn corners along lines
                int dir = 10;
                // A link of value 1 allows one step. A link of value 2 allows the adjacent square
                // or, through an empty neighbour, any square searchLinePath reaches along lines.
                for (int idx = 0; idx < 8; ++idx, dir += 2) {
                    int neighborInfo = this.extractBits(sourceInfo, dir);
                    int nx = this.stepX(fromX, dir);
                    int ny = this.stepY(fromY, dir);
                    switch (neighborInfo) {
                        case 1: {
                            if (nx != toX || ny != toY) break;
                            return 1;
                        }
                        case 2: {
                            if (nx == toX && ny == toY) {
                                return 1;
                            }
                            if (this.squareIndex(nx, ny) >= 0) break;
                            if (this.searchLinePath(nx, ny, toX, toY, dir, 0) <= 0) break;
                            return 1;
                        }
                    }
                }
                return -200;
            }
            default: {
                // Each direction with link 1 reaches only the adjacent square; with link 2 the
                // walk below follows the line square by square.
                int walkStartX = fromX;
                int walkStartY = fromY;
                int dir = 10;
                for (int idx = 0; idx < 8; ++idx, dir += 2) {
                    int relation = this.extractBits(sourceInfo, dir);
                    int nextX = this.stepX(walkStartX, dir);
                    int nextY = this.stepY(walkStartY, dir);
                    lineCheck:
                    switch (relation) {
                        case 1: {
                            if (nextX != toX || nextY != toY) break;
                            return 1;
                        }
                        case 2: {
                            // walk along the line, following its bends toward the target
                            int sx = nextX;
                            int sy = nextY;
                            int currentDir = dir;
                            // The walk succeeds on reaching the target, whose occupant is never
                            // tested, so a piece at the end of a line can be attacked.
                            while (sx != toX || sy != toY) {
                                int colDiff = Math.abs(sx - walkStartX);
                                int rowDiff = Math.abs(sy - walkStartY);
                                // A direction is dropped once the walk is farther from the start
                                // than the target on either axis: from (8, 16) to (8, 12), any
                                // square off column 8 stops it.
                                if (colDiff > Math.abs(toX - walkStartX) || rowDiff > Math.abs(toY - walkStartY)) break lineCheck;
                                int midSquare = this.squares[sx + sy * this.squareWidth];
                                // Any piece between source and target blocks this direction.
                                if (this.cellIndex(midSquare) >= 0) break lineCheck;
                                // Straight headings 12, 16, 18 and 22 may bend onto a diagonal on
                                // the target's side when the square's straight and diagonal links
                                // are both 2; diagonal headings 10, 14, 20 and 24 switch to a
                                // straight heading when the tested link is 0, and the second test
                                // wins when both hold.
                                switch (currentDir) {
                                    case 12: {
                                        // Example: heading 12 with the target to the right of the
                                        // start, on a square whose links 12 and 10 are both 2,
                                        // turns to 10, a step of (+1, +1); the second test then
                                        // stops at toX >= walkStartX.
                                        if (toX > walkStartX && this.extractBits(midSquare, 12) == 2 && this.extractBits(midSquare, 10) == 2) {
                                            currentDir = 10;
                                        }
                                        if (toX >= walkStartX || this.extractBits(midSquare, 12) != 2 || this.extractBits(midSquare, 14) != 2) break;
                                        currentDir = 14;
                                        break;
                                    }
                                    case 10: {
                                        if (this.extractBits(midSquare, 22) == 0) {
                                            currentDir = 16;
                                        }
                                        if (this.extractBits(midSquare, 18) != 0) break;
                                        currentDir = 12;
                                        break;
                                    }
                                    case 14: {
                                        if (this.extractBits(midSquare, 22) == 0) {
                                            currentDir = 18;
                                        }
                                        if (this.extractBits(midSquare, 16) != 0) break;
                                        currentDir = 12;
                                        break;
                                    }
                                    case 16: {
                                        if (toY > walkStartY && this.extractBits(midSquare, 16) == 2 && this.extractBits(midSquare, 10) == 2) {
                                            currentDir = 10;
                                        }
                                        if (toY >= walkStartY || this.extractBits(midSquare, 16) != 2 || this.extractBits(midSquare, 20) != 2) break;
                                        currentDir = 20;
                                        break;
                                    }
                                    case 18: {
                                        if (toY > walkStartY && this.extractBits(midSquare, 18) == 2 && this.extractBits(midSquare, 14) == 2) {
                                            currentDir = 14;
                                        }
                                        if (toY >= walkStartY || this.extractBits(midSquare, 18) != 2 || this.extractBits(midSquare, 24) != 2) break;
                                        currentDir = 24;
                                        break;
                                    }
                                    case 20: {
                                        if (this.extractBits(midSquare, 18) == 0) {
                                            currentDir = 22;
                                        }
                                        if (this.extractBits(midSquare, 12) != 0) break;
                                        currentDir = 16;
                                        break;
                                    }
                                    case 22: {
                                        if (toX > walkStartX && this.extractBits(midSquare, 22) == 2 && this.extractBits(midSquare, 20) == 2) {
                                            currentDir = 20;
                                        }
                                        if (toX >= walkStartX || this.extractBits(midSquare, 22) != 2 || this.extractBits(midSquare, 24) != 2) break;
                                        currentDir = 24;
                                        break;
                                    }
                                    case 24: {
                                        if (this.extractBits(midSquare, 16) == 0) {
                                            currentDir = 22;
                                        }
                                        if (this.extractBits(midSquare, 12) != 0) break;
                                        currentDir = 18;
                                        break;
                                    }
                                }
                                // The heading chosen above must itself be a line link on this
                                // square, or the whole direction fails.
                                if (this.extractBits(midSquare, currentDir) != 2) break lineCheck;
                                sx = this.stepX(sx, currentDir);
                                sy = this.stepY(sy, currentDir);
                            }
                            return 1;
                        }
                    }
                }
                return -100;
            }
        }
    }

    /**
     * Direction codes as (dx, dy): 10 (+1,+1), 12 (0,+1), 14 (-1,+1), 16 (+1,0), 18 (-1,0), 20
     * (+1,-1), 22 (0,-1), 24 (-1,-1); any other value leaves the coordinate unchanged, and stepY
     * uses the same table.
     */
    public int stepX(int x, int dir) { // compute next x based on direction
        switch (dir) {
            case 16:
            case 20:
            case 10: {
                return x + 1;
            }
            case 24:
            case 18:
            case 14: {
                return x - 1;
            }
        }
        return x;
    }

    public int stepY(int y, int dir) { // compute next y based on direction
        switch (dir) {
            case 12:
            case 14:
            case 10: {
                return y + 1;
            }
            case 24:
            case 22:
            case 20: {
                return y - 1;
            }
        }
        return y;
    }

    /**
     * Gives -1 for an empty square, otherwise the side in bits 6-7.
     */
    public int getSide(int col, int row) { // return owner side for square
        int cellInfo = this.squares[col + row * this.squareWidth];
        if ((cellInfo & 255) == 255) {
            return -1;
        }
        return cellInfo >> 6 & 3;
    }
    
    public int getSlot(int col, int row) { // return piece slot at square
        int cellInfo = this.squares[col + row * this.squareWidth];
        if ((cellInfo & 255) == 255) {
            return -1;
        }
        return cellInfo & 63;
    }

    public int getCellSide(int cellData) { // return side from packed cell data
        return cellData >> 6 & 3;
    }

    /**
     * Also serves as the emptiness test: an empty square decodes to slot 63 and side 3, both out
     * of range, so squareIndex and cellIndex return -1 for it.
     */
    public int toIndex(int slot, int side) { // compute linear index from slot/side
        if (side >= this.playerCount) {
            return -1;
        }
        if (slot >= this.rowWidth) {
            return -1;
        }
        return slot + side * this.rowWidth;
    }

    public int squareIndex(int col, int row) { // compute piece index for square coordinates
        int data = this.squares[col + row * this.squareWidth];
        return this.toIndex(data & 63, data >> 6 & 3);
    }

    public int cellIndex(int cellData) { // compute index from packed cell data
        return this.toIndex(cellData & 63, cellData >> 6 & 3);
    }

    /**
     * tryMove refuses targets where this is 2, and findMoveFor only aims at pieces standing where
     * it is 1, except type 1.
     */
    public int getSquareFlag(int col, int row) { // get flag bits for square
        return this.squares[col + row * this.squareWidth] >> 8 & 3;
    }

    public int getCellFlag(int cellData) { // get flag bits for cell
        return cellData >> 8 & 3;
    }

    /**
     * With a direction code as the shift it reads that direction's link, for example shift 16
     * reads bits 16-17.
     */
    public int extractBits(int value, int shift) { // extract 2-bit field from value
        return value >> shift & 3;
    }

    /**
     * Disabling every slot hides the side's pieces from paint, hasMove and the move searches; the
     * doneMask bit makes nextPlayer skip the side.
     */
    public void markPlayerDone(int playerIndex) { // mark player as finished
        int start = playerIndex * this.rowWidth;
        int i = 0;
        while (i < this.rowWidth) {
            this.cells[start + i] |= ChessGame.disabledFlag;
            ++i;
        }
        this.doneMask |= 1 << playerIndex;
    }

    /**
     * Expects an occupied target: on an empty square getSide is -1, whose low bit equals side 1's,
     * and squareIndex there gives -1. Returns -999 for a target square with flag 2, -888 for a
     * same-team target, isLegalMove's code when that fails, and 1 once the fight is applied.
     */
    public int tryMove(int fromX, int fromY, int toX, int toY) { // attempt to perform a move
        if (this.getSquareFlag(toX, toY) == 2) {
            return -999;
        }
        int targetSide = this.getSide(toX, toY);
        int fromSide = this.getSide(fromX, fromY);
        // Sides of equal parity count as one team, so in a four-sided game sides 0 and 2 cannot
        // attack each other.
        if ((targetSide & 1) == (fromSide & 1)) {
            return -888;
        }
        int moveResult = this.isLegalMove(fromX, fromY, toX, toY);
        if (moveResult <= 0) {
            return moveResult;
        }
        int toIdx = this.squareIndex(toX, toY);
        int fromIdx = this.squareIndex(fromX, fromY);
        int fromType = this.cells[fromIdx] & 15;
        int toType = this.cells[toIdx] & 15;
        int combination = this.pairPieces(fromType, toType);
        // Example: type 9 attacking type 5 gives combination 5, so only the defender is removed
        // and the attacker then moves onto the emptied square.
        if ((combination & 15) == toType) {
            // The defender must be blocked before movePiece runs. removePiece finds it through the
            // square's low bits, which the move overwrites.
            this.removePiece(toX, toY);
            switch (toType) {
                case 11: {
                    // reveal the flag of the side that lost this piece
                    this.cells[this.toIndex(0, targetSide)] |= ChessGame.faceUpFlag;
                }
            }
        }
        // When the attacker loses it is disabled where it stands and nothing moves.
        if ((combination >> 4 & 15) == fromType) {
            this.removePiece(fromX, fromY);
            switch (fromType) {
                case 1: {
                    this.markPlayerDone(fromSide);
                    break;
                }
                case 11: {
                    this.cells[this.toIndex(0, fromSide)] |= ChessGame.faceUpFlag;
                    break;
                }
            }
        } else {
            this.movePiece(fromX, fromY, toX, toY);
        }
        return 1;
    }

    /**
     * With two sides, currentPlayer 1 becomes 2 & 1 = 0; each further step skips a side marked in
     * doneMask.
     */
    public void nextPlayer() { // advance to next active player
        this.selectedIndex = -1;
        this.targetIndex = -1;
        this.moveFrames = 0;
        ++this.currentPlayer;
        this.currentPlayer &= this.playerCount - 1;
        while ((1 << this.currentPlayer & this.doneMask) > 0) {
            ++this.currentPlayer;
            this.currentPlayer &= this.playerCount - 1;
        }
    }

    public void makeComputerMove(int playerIndex) { // compute and apply a computer move
        // The first opponent is the side of the other parity: 1 for side 0 and 0 for side 1; with
        // four sides, enemy + 2 & 3 gives the second opponent.
        int enemy = playerIndex + 1 & 1;
        int move = this.findAttackMove(playerIndex, enemy);
        if (move < 0 && this.playerCount == 4) {
            enemy += 2;
            enemy &= 3;
            move = this.findAttackMove(playerIndex, enemy);
        }
        // Moves arrive packed as fromX << 24 | fromY << 16 | toX << 8 | toY; board coordinates up
        // to 16 fit in one byte each.
        if (move > 0) {
            int fromX = move >> 24 & 255;
            int fromY = move >> 16 & 255;
            int toX = move >> 8 & 255;
            int toY = move & 255;
            this.setSelection(fromX, fromY, toX, toY);
            // An empty destination needs no fight and the search already checked isLegalMove, so
            // the piece moves directly without tryMove.
            if (this.squareIndex(toX, toY) < 0) {
                this.setSelection(fromX, fromY, toX, toY);
                this.movePiece(fromX, fromY, toX, toY);
            } else {
                this.setSelection(fromX, fromY, toX, toY);
                this.tryMove(fromX, fromY, toX, toY);
            }
            return;
        }
        int targetSlot = 0;
        // targetSlot is the opponent slot to aim at, tried from 0 to 24.
        while (targetSlot < this.rowWidth) {
            enemy &= 1;
            move = this.findMoveFor(playerIndex, enemy, targetSlot);
            if (move < 0 && this.playerCount == 4) {
                enemy += 2;
                enemy &= 3;
                move = this.findMoveFor(playerIndex, enemy, targetSlot);
            }
            if (move >= 0) {
                int fromX = move >> 24 & 255;
                int fromY = move >> 16 & 255;
                int toX = move >> 8 & 255;
                int toY = move & 255;
                this.setSelection(fromX, fromY, toX, toY);
                this.tryMove(fromX, fromY, toX, toY);
                return;
            }
            ++targetSlot;
        }
        // no targeted move found: try random moves
        if (!this.hasMove(playerIndex)) {
            return;
        }
        int baseIndex = this.toIndex(0, playerIndex);
        // Reached only when hasMove found a legal neighbour move, which this unbounded loop
        // relies on to end.
        while (true) {
            for (int slot = 4; slot < this.rowWidth; ++slot) {
                int pieceInfo = this.cells[baseIndex + slot];
                if ((pieceInfo & ChessGame.disabledFlag) > 0) continue;
                int fromX = this.getColumn(pieceInfo);
                int fromY = this.getRow(pieceInfo);
                // In two-sided play rows 6, 7, 9 and 10 are skipped and the column is drawn from 6
                // to 10.
                int toY = ArmyChessCanvas.randomInRange(0, 16);
                int toX;
                if (this.playerCount == 2) {
                    if (toY == 6 || toY == 7 || toY == 9 || toY == 10) continue;
                    toX = ArmyChessCanvas.randomInRange(6, 10);
                } else {
                    toX = ArmyChessCanvas.randomInRange(0, 16);
                }
                // Empty targets need only isLegalMove; occupied ones go through tryMove, which
                // also refuses own or same-team pieces and flag-2 squares.
                if (this.squareIndex(toX, toY) < 0) {
                    if (this.isLegalMove(fromX, fromY, toX, toY) > 0) {
                        this.setSelection(fromX, fromY, toX, toY);
                        this.movePiece(fromX, fromY, toX, toY);
                        return;
                    }
                } else {
                    this.setSelection(fromX, fromY, toX, toY);
                    if (this.tryMove(fromX, fromY, toX, toY) > 0) {
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Slots 0-3 are skipped because their types, 1 and 12, can never move. Only the eight adjacent
     * squares are tried, so a piece that can move only farther along a line does not count.
     */
    public boolean hasMove(int playerIndex) { // check whether the player has any legal one-step move
        int base = this.toIndex(0, playerIndex);
        for (int slot = 4; slot < this.rowWidth; ++slot) {
            int pieceInfo = this.cells[base + slot];
            if ((pieceInfo & ChessGame.disabledFlag) > 0) {
                continue;
            }
            int fx = this.getColumn(pieceInfo);
            int fy = this.getRow(pieceInfo);
            for (int nx = fx - 1; nx <= fx + 1; ++nx) {
                for (int ny = fy - 1; ny <= fy + 1; ++ny) {
                    // Bounds are checked before isLegalMove indexes squares. An attack into a camp,
                    // which tryMove refuses, is no move.
                    if (nx < 0 || ny < 0 || nx > 16 || ny > 16 || nx == fx && ny == fy || this.isLegalMove(fx, fy, nx, ny) <= 0 || this.getSquareFlag(nx, ny) == 2 && this.squareIndex(nx, ny) >= 0) continue;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Aims at the opponent's slot 0, which setupPlayer always places as type 1. Columns are tried
     * as flagCol, flagCol + 1, flagCol - 1 and rows in the same order, because each counter is
     * advanced at the loop's end and reset on the last pass: for (7, 16) the order is (7, 16), (7,
     * 17) skipped, (7, 15), then column 8 and then column 6.
     */
    private int findAttackMove(int playerIndex, int opponentIndex) { // find a move onto a square around the opponent's flag
        int oppBase = this.toIndex(0, opponentIndex);
        int ownBase = this.toIndex(0, playerIndex);
        int flagCol = this.getColumn(this.cells[oppBase]);
        int flagRow = this.getRow(this.cells[oppBase]);
        int tx = flagCol;
        for (int dx = -1; dx <= 1; ++dx) {
            if (dx == 1) {
                tx = flagCol - 1;
            }
            int ty = flagRow;
            for (int dy = -1; dy <= 1; ++dy) {
                if (dy == 1) {
                    ty = flagRow - 1;
                }
                if (tx < 0 || ty < 0 || tx > 16 || ty > 16) {
                    // skip invalid coordinate
                } else {
                    int target = this.squareIndex(tx, ty);
                    // Accepts an empty square or a piece below type 9 other than type 2; a square
                    // holding the mover's own side fails later in isLegalMove with -3.
                    if (target < 0 || (this.cells[target] & 15) < 9 && (this.cells[target] & 15) != 2) {
                        // The first own piece from slot 4 upward with a legal move wins; slots 0-3
                        // hold types that cannot move.
                        for (int slot = 4; slot < this.rowWidth; ++slot) {
                            int cell = this.cells[ownBase + slot];
                            if ((cell & ChessGame.disabledFlag) > 0) {
                                continue;
                            }
                            int fx = this.getColumn(cell);
                            int fy = this.getRow(cell);
                            if (this.isLegalMove(fx, fy, tx, ty) > 0) {
                                return (fx << 24) + (fy << 16) + (tx << 8) + ty;
                            }
                        }
                    }
                }
                ++ty;
            }
            ++tx;
        }
        return -100;
    }

    /**
     * Returns a packed move against the opponent's piece in targetSlot, or -1 for a bad slot or
     * side, -10 for a removed piece, -5 when the piece is not on a flag-1 square and not type 1,
     * and -100 when no attacker has a legal move. Attackers are picked by slot range, relying on
     * each slot's fixed type.
     */
    public int findMoveFor(int playerIndex, int opponentIndex, int targetSlot) { // search for a move attacking the opponent's piece in the given slot
        int idx = this.toIndex(targetSlot, opponentIndex);
        if (idx < 0) {
            return -1;
        }
        if ((this.cells[idx] & ChessGame.disabledFlag) > 0) {
            return -10;
        }
        int sx = this.getColumn(this.cells[idx]);
        int sy = this.getRow(this.cells[idx]);
        int pieceType = this.cells[idx] & 15;
        int ownBase = this.toIndex(0, playerIndex);
        if (this.getSquareFlag(sx, sy) != 1 && pieceType != 1) {
            return -5;
        }
        int slot;
        int i;
        switch (pieceType) {
            // Slots 12-24 start as types 3, 7, 6, 5 and 4; against type 2 pairPieces removes both
            // pieces.
            case 2: { // bomb
                i = 12;
                while (i < this.rowWidth) {
                    int other = this.cells[ownBase + i];
                    if ((other & ChessGame.disabledFlag) <= 0) {
                        int fx = this.getColumn(other);
                        int fy = this.getRow(other);
                        if (this.isLegalMove(fx, fy, sx, sy) > 0) {
                            return (fx << 24) + (fy << 16) + (sx << 8) + sy;
                        }
                    }
                    ++i;
                }
                break;
            }
            case 11: { // marshal: attack with bombs, then with own marshal
                // Slots 4-5 hold type 2 and slot 6 type 11, so each of these attacks removes the
                // target and the attacker together.
                slot = 4;
                while (slot <= 5) {
                    int other = this.cells[ownBase + slot];
                    if ((other & ChessGame.disabledFlag) <= 0) {
                        int fx = this.getColumn(other);
                        int fy = this.getRow(other);
                        if (this.isLegalMove(fx, fy, sx, sy) > 0) {
                            return (fx << 24) + (fy << 16) + (sx << 8) + sy;
                        }
                    }
                    ++slot;
                }
                int ownMarshal = this.cells[ownBase + 6];
                if ((ownMarshal & ChessGame.disabledFlag) == 0) {
                    int fx = this.getColumn(ownMarshal);
                    int fy = this.getRow(ownMarshal);
                    if (this.isLegalMove(fx, fy, sx, sy) > 0) {
                        return (fx << 24) + (fy << 16) + (sx << 8) + sy;
                    }
                }
                break;
            }
            case 12: { // mine
                // Slots 12-14 hold type 3, which pairPieces lets remove a type 12 and survive.
                i = 12;
                while (i <= 14) {
                    int other = this.cells[ownBase + i];
                    if ((other & ChessGame.disabledFlag) <= 0) {
                        int fx = this.getColumn(other);
                        int fy = this.getRow(other);
                        if (this.isLegalMove(fx, fy, sx, sy) > 0) {
                            return (fx << 24) + (fy << 16) + (sx << 8) + sy;
                        }
                    }
                    ++i;
                }
                break;
            }
            default: { // pieces of equal or higher rank, or a bomb against high ranks
                // Takes any own piece of equal or higher type, or a type 2 against types 9 and up:
                // against type 7 that means slots 6-11 and 15-16, while slots 4-5 are left out.
                i = 4;
                while (i < this.rowWidth) {
                    int other = this.cells[ownBase + i];
                    int otherType = other & 15;
                    if ((otherType >= pieceType || otherType == 2 && pieceType >= 9) && (other & ChessGame.disabledFlag) <= 0) {
                        int fx = this.getColumn(other);
                        int fy = this.getRow(other);
                        if (this.isLegalMove(fx, fy, sx, sy) > 0) {
                            return (fx << 24) + (fy << 16) + (sx << 8) + sy;
                        }
                    }
                    ++i;
                }
            }
        }
        return -100;
    }

    /**
     * Must run before the move is applied: squareIndex reads the squares as they are, and
     * afterwards the source square would be empty and give -1.
     */
    public void setSelection(int fromX, int fromY, int toX, int toY) {
        this.fromX = fromX;
        this.fromY = fromY;
        this.toX = toX;
        this.toY = toY;
        this.selectedIndex = this.squareIndex(fromX, fromY);
        this.targetIndex = this.squareIndex(toX, toY);
    }
}
