/*
 * Runs one military chess game on a fixed 240×320 screen as a mode-numbered state machine that
 * covers the title screen, menus, army placement, battle, result screens and help. Input arrives
 * through onKeyPressed, which dispatches on the current mode; handlers never switch screens
 * directly but call requestMode, and onEnterMode later applies that request, resets counters and
 * registers the touch regions whose ids come back as key codes. tickState advances placement and
 * battle each frame, and paintMode draws the current mode, skipping the board and side panel
 * unless the static dirty flags ask for it. initGame and initEffects must both run before input
 * arrives, because the handlers use the board, the step table and the sound players they create.
 * Experience and saved formations are read from and written to SaveStore.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MilitaryChessScreen {
    /**
     * Created only by initEffects; until that runs these fields are null, and any handler that
     * calls play() on them throws.
     */
    private SoundPlayer menuFx;
    private SoundPlayer moveFx;
    private SoundPlayer attackFx;
    private SoundPlayer bombFx;
    private SoundPlayer resultFx;
    
    /**
     * Current screen mode; the values handled here are 0, 1, 3, 4, 16 to 22, 33 and 34, and -1
     * matches no case in tickState or paintMode.
     */
    public int mode;
    /**
     * Mode waiting to be applied by onEnterMode; -1 means no change is pending.
     */
    public int pendingMode = -1;
    /**
     * In mode 0 it cycles 0 to 7, and paintMode shows the prompt only while it is below 4, so the
     * prompt blinks.
     */
    public int frame;
    public int tick;
    private int listIndex;
    private GameCanvas canvas;
    /**
     * Mode the help screen returns to on key -7: 1 when help is opened from the start menu, 16
     * when it is opened from the in-game options.
     */
    private int modeDelay;
    /**
     * Seeded from the clock, so opponent levels differ between runs.
     */
    public static Random random = new Random(System.currentTimeMillis());
    public GameResources gameData;
    /**
     * Picks what the formation list does with a row: true saves the current layout into it, false
     * loads it.
     */
    private boolean dragMode = false;
    
    /**
     * Six four-character labels read with drawSubstring at offset i << 2; the sixth, at offset 20,
     * replaces the third (sound on) when sound is muted.
     */
    private String optionTexts = "继续游戏投降认输音效 开游戏说明退出游戏音效 关";
    /**
     * Four four-character labels whose order matches the region ids 34848 to 34851 handled in
     * handleFormationMenuKey.
     */
    private String formationMenuTexts = "开始战斗保存阵形载入阵形自动重排";
    private String formationNames = "阵形 一阵形 二阵形 三阵形 四";
    /**
     * Its length divided by 4 gives the four start-menu regions registered in onEnterMode.
     */
    private String startMenuTexts = "开始游戏游戏说明关  于退出游戏";
    
    private PieceSprite frameSprite;
    private PieceSprite cursorSprite;
    private PieceSprite rankSprite;
    private PieceSprite badgeSprite;
    private PieceSprite levelSprite;
    
    /**
     * Board rows scrolled; drawBoard and drawCursors subtract it from the row and multiply by 20
     * pixels.
     */
    public static int scrollOffset = 0;
    public static boolean scrollDirty = true;
    /**
     * drawSidePanel and drawBoard return at once while their flag is false and clear it after
     * drawing, so any state change that should appear on screen must set the matching flag.
     */
    public static boolean panelDirty = true;
    public static boolean boardDirty = true;
    
    /**
     * Cursor in board coordinates; in the two-side layout columns run 6 to 10, and rows 6, 7, 9
     * and 10 are skipped.
     */
    private int cursorCol = 9;
    private int cursorRow = 0;
    private int animFrame = 0;
    
    /**
     * Selected cell; -1 in selCol means nothing is selected, and every check in this class tests
     * selCol alone.
     */
    private int selCol = -1;
    private int selRow = -1;
    
    private BoardModel board;
    
    /**
     * Badge frames for the side panel: index 0 is drawn at the bottom with armyLevels[0], index 1
     * at the top with armyLevels[1]; each holds the pieceStrength of that side's piece that was
     * just lost, or 0.
     */
    public byte[] sideRanks = new byte[4];
    
    /**
     * Side that moves first in the next game; arrangeArmy rotates it modulo SIDE_COUNT.
     */
    private int turn = 0;
    
    /**
     * Parallel arrays loaded by loadStepTable: stepCodes gives the next step, stepPoints the
     * character offset and stepKinds the character count of the hint text that drawIntroText
     * shows.
     */
    private byte[] stepCodes;
    private byte[] stepKinds;
    private short[] stepPoints;
    private int stepCount = 0;
    /**
     * Index into the step arrays; tickPendingStep stops advancing while it is negative.
     */
    private int pendingStep;
    private int stepTimer;
    
    public SaveStore saveStore;
    /**
     * Bit n is set once formation n has been saved; ids 0 to 3 are the user slots and id 4 is
     * written whenever a battle starts and reloaded by arrangeArmy.
     */
    public int formationMask = 0;
    /**
     * Indexes pairs of characters in rankNames; settleExperience keeps the player's own level
     * within 0 to 10.
     */
    public int[] armyLevels = new int[4];
    /**
     * Experience toward the next level, 0 to 100; the side-panel bar fills expPoints / 5 pixels,
     * at most 20.
     */
    public int expPoints;
    /**
     * Levels gained on a win or lost on a defeat in the last settlement, after clamping at level 0
     * and level 10.
     */
    public int levelUp;
    public int expGained;
    
    /**
     * Eleven two-character titles, so level n starts at offset n << 1; level 3, for example,
     * starts at offset 6.
     */
    public String rankNames = "小兵排长连长营长团长旅长师长军长司令将军元帅";

    /**
     * Leaves mode at -1, so no case in tickState or paintMode matches until a mode is requested
     * and onEnterMode applies it.
     */
    public MilitaryChessScreen(GameCanvas canvas) {
        this.canvas = canvas;
        GameCanvas.reset();
        this.mode = -1;
    }

    /**
     * Inclusive range; for randomInt(0, 6) the absolute value of nextInt() modulo 7 gives 0 to 6
     * before min is added.
     */
    public static int randomInt(int min, int max) {
        if (min == max) {
            return min;
        }
        return Math.abs(random.nextInt()) % ((max - min) + 1) + min;
    }

    /**
     * Opens the data stream three times because each reader consumes its own copy: the board
     * layout, then the hint step table, then the army data; release() runs only after all three
     * are read.
     */
    public void initGame() {
        this.saveStore = new SaveStore();
        
        canvas.title = "声色棋牌之军棋 " + canvas.title;
        
        canvas.settings[0] = 7;
        canvas.settings[1] = 1;
        
        this.board = new BoardModel();
        this.gameData = new GameResources('r', 2, 0);
        
        this.rankSprite = new PieceSprite(this.gameData.spriteSheet(), 24, 10);
        this.board.sprite = new PieceSprite(this.gameData.spriteSheet(), 15, 15);
        this.cursorSprite = new PieceSprite(this.gameData.spriteSheet(), 15, 15);
        this.badgeSprite = new PieceSprite(this.gameData.spriteSheet(), 24, 11);
        this.frameSprite = new PieceSprite(this.gameData.spriteSheet(), 6, 11);
        this.levelSprite = new PieceSprite(this.gameData.spriteSheet(), 24, 3);
        
        this.board.load(this.gameData.openStepTable());
        loadStepTable(this.gameData.openStepTable());
        
        canvas.armyData = new ArmyData(this.gameData.openStepTable());
        canvas.unitCount = canvas.armyData.count;
        // Ceiling division into pages of 13 units; for example 27 units gives 2 full pages plus 1
        // for the remainder, 3 in all.
        canvas.pageCount = canvas.unitCount / 13;
        if (canvas.unitCount % 13 != 0) {
            canvas.pageCount++;
        }
        
        this.gameData.release();
    }

    public void initEffects() {
        this.menuFx = new SoundPlayer(1);
        this.moveFx = new SoundPlayer(2);
        this.attackFx = new SoundPlayer(3);
        this.bombFx = new SoundPlayer(4);
        this.resultFx = new SoundPlayer(5);
    }

    /**
     * Draws only the clipW × clipH part of img that starts at clipX, clipY, placing it at x, y by
     * shifting the image left and up by the clip origin; anchor 20 is TOP | LEFT, and the clip is
     * reset to the full 240×320 screen afterwards.
     */
    public static void drawClipped(Graphics g, Image img, int x, int y, int clipX, int clipY, int clipW, int clipH) {
        g.setClip(x, y, clipW, clipH);
        g.drawImage(img, x - clipX, y - clipY, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Steps forward one place and either wraps to 0 or stops at the last index; for index 2 and
     * length 3 it returns 0 with wrap and 2 without, and with length 0 and no wrap it returns -1.
     */
    public static int nextIndex(int index, int length, boolean wrap) {
        index++;
        if (index >= length) {
            index = wrap ? 0 : length - 1;
        }
        return index;
    }

    /**
     * Mirror of nextIndex: below 0 it wraps to length - 1 or stops at 0, so with length 0 and wrap
     * set it returns -1.
     */
    public static int prevIndex(int index, int length, boolean wrap) {
        index--;
        if (index < 0) {
            index = wrap ? length - 1 : 0;
        }
        return index;
    }

    /**
     * Region ids 34848 | i come from the five option rows registered on entering mode 20, in the
     * order of optionTexts: continue, surrender, sound, help and quit.
     */
    private void handleOptionKey(int key) {
        switch (key) {
            case -7:
                requestMode(16);
                break;
            case 34848:
                requestMode(16);
                break;
            case 34849:
                requestMode(34);
                break;
            case 34850:
                // Toggles the shared sound level between 0 and 255; drawOptionMenu reads the same
                // value to choose the row label.
                SoundPlayer.soundLevel = SoundPlayer.soundLevel != 0 ? 0 : 255;
                break;
            case 34851:
                // Sets the return mode before opening help, so key -7 on the help screen goes back
                // to the battle rather than the start menu.
                this.modeDelay = 16;
                requestMode(4);
                break;
            case 34852:
                requestMode(33);
                break;
        }
    }

    /**
     * Rows 34848 to 34851 come from mode 21 and match formationMenuTexts; 34849 and 34850 open the
     * same list and only dragMode tells save from load.
     */
    private void handleFormationMenuKey(int key) {
        switch (key) {
            case -7:
                requestMode(17);
                break;
            // Same steps as key 42 in handlePlacementKey: the battle starts with the cursor at
            // column 8, row 8, and the current layout is saved into slot 4, which arrangeArmy
            // loads again for the next game.
            case 34848:
                requestMode(16);
                this.cursorCol = 8;
                this.cursorRow = 8;
                this.selCol = -1;
                this.selRow = -1;
                scrollTo(this.cursorCol, this.cursorRow);
                this.resultFx.play();
                saveFormation(4);
                break;
            case 34849:
                requestMode(22);
                this.dragMode = true;
                break;
            case 34850:
                requestMode(22);
                this.dragMode = false;
                break;
            case 34851:
                // Calls arrangeArmy without randomizing, so opponent levels stay as they are while
                // the board is reset and slot 4 is reloaded.
                arrangeArmy(false);
                requestMode(17);
                break;
        }
    }

    /**
     * key & 15 turns region ids 34848 to 34851 into slot numbers 0 to 3. Saving always succeeds,
     * but loading an empty slot does nothing and leaves the list open.
     */
    private void handleFormationSelectKey(int key) {
        switch (key) {
            case -7:
                requestMode(17);
                break;
            case 34848:
            case 34849:
            case 34850:
            case 34851:
                if (this.dragMode) {
                    saveFormation(key & 15);
                    requestMode(17);
                } else if ((this.formationMask & (1 << (key & 15))) > 0) {
                    loadFormation(key & 15);
                    requestMode(17);
                }
                break;
        }
    }

    /**
     * Region ids 34832 to 34835 are the four start-menu rows registered in onEnterMode for mode 1.
     */
    private void handleStartMenuKey(int key) {
        switch (key) {
            case 34832:
                // Randomizes opponent levels, then enters placement mode 17.
                arrangeArmy(true);
                requestMode(17);
                break;
            case 34833:
                this.modeDelay = 1;
                requestMode(4);
                break;
            case 34834:
                requestMode(3);
                break;
            case 34835:
                canvas.quit();
                break;
        }
    }

    public void onPointerDragged(int x, int y) {
    }

    public void onKeyReleased(int key) {
    }

    /**
     * Every screen change below goes through requestMode, so the new mode takes effect only when
     * onEnterMode next runs.
     */
    public void onKeyPressed(int key) {
        switch (this.mode) {
            case 0:
                // Any key except this one code leaves the title screen for the start menu.
                if (key != 268435455) {
                    requestMode(1);
                    break;
                }
                break;
            case 1:
                handleStartMenuKey(key);
                break;
            case 3:
                switch (key) {
                    case -7:
                        requestMode(1);
                        break;
                }
                break;
            case 4:
                handleListKey(key);
                break;
            case 16:
                // Battle input is ignored while a move animation is running, that is while
                // animTicks is not 0, so the player cannot act during an opponent's move or their
                // own.
                if (this.board.animTicks == 0) {
                    handleMoveKey(key);
                    break;
                }
                break;
            case 17:
                handlePlacementKey(key);
                break;
            // Both result screens start a new game on these keys, randomizing opponents and
            // returning to placement.
            case 18:
            case 19:
                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        arrangeArmy(true);
                        requestMode(17);
                        break;
                }
                break;
            case 20:
                handleOptionKey(key);
                break;
            case 21:
                handleFormationMenuKey(key);
                break;
            case 22:
                handleFormationSelectKey(key);
                break;
            case 33:
                switch (key) {
                    case -7:
                        requestMode(16);
                        break;
                    case -6:
                        // settleExperience takes its loss branch for any mode other than 18; mode
                        // is then set back to 33 so this screen stays until the pending start-menu
                        // request is applied.
                        this.mode = 19;
                        settleExperience();
                        this.mode = 33;
                        requestMode(1);
                        break;
                }
                break;
            case 34:
                switch (key) {
                    case -7:
                        requestMode(16);
                        break;
                    case -6:
                        // Entering mode 19 runs settleExperience, so a surrender is scored as a
                        // defeat.
                        requestMode(19);
                        break;
                }
                break;
        }
    }

    /**
     * Only the title, battle and placement modes change state over time; every other mode waits
     * for input.
     */
    public void tickState() {
        switch (this.mode) {
            case 0:
                this.frame++;
                this.frame &= 7;
                break;
            case 16:
                updateBattle();
                break;
            case 17:
                updateAnimation();
                break;
        }
    }

    /**
     * Runs only when a request is pending, and runs it once: the touch regions of the previous
     * screen are cleared before the new mode registers its own, so stale menu rows cannot fire.
     */
    public void onEnterMode() {
        if (this.pendingMode < 0) {
            return;
        }
        
        canvas.clearRegions();
        
        this.mode = this.pendingMode;
        this.pendingMode = -1;
        this.frame = 0;
        this.tick = 0;
        
        switch (this.mode) {
            case 0:
                this.gameData.setStage(1);
                this.menuFx.stop();
                GameCanvas.pause(50);
                // One full-screen region, so a tap anywhere reaches the title screen's any-key
                // check.
                canvas.addRegion(144, 0, 0, 240, 320);
                break;
            case 1:
                this.listIndex = 0;
                this.gameData.setStage(1);
                SoundPlayer.startMusic();
                GameCanvas.reset();
                int y = 200;
                // Four rows 22 pixels apart starting at y = 200, the same positions drawStartMenu
                // uses for the labels.
                for (int i = 0; i < this.startMenuTexts.length() / 4; i++) {
                    canvas.addRegion(34832 | i, 90, y, 60, 22);
                    y += 22;
                }
                break;
            case 4:
                canvas.selectedIndex = 0;
                break;
            case 16:
                boardDirty = true;
                // Battle starts at hint step 8 and placement at step 0; both register region
                // 723581 over the board area from x 100 to 200 and y 10 to 270, which the move and
                // placement handlers convert to cells.
                setPendingStep(8);
                boardDirty = true;
                panelDirty = true;
                scrollDirty = true;
                canvas.addRegion(723581, 100, 10, 100, 260);
                break;
            case 17:
                this.gameData.setStage(0);
                boardDirty = true;
                setPendingStep(0);
                boardDirty = true;
                panelDirty = true;
                scrollDirty = true;
                canvas.addRegion(723581, 100, 10, 100, 260);
                break;
            case 18:
                boardDirty = true;
                panelDirty = true;
                scrollDirty = true;
                // Experience is settled on entering either result mode, so drawResultPanel shows
                // the updated expGained, levelUp and rank.
                settleExperience();
                break;
            case 19:
                boardDirty = true;
                panelDirty = true;
                scrollDirty = true;
                settleExperience();
                break;
            case 20:
                this.listIndex = 0;
                y = 70;
                // Five option rows from y = 70, matching drawOptionMenu; modes 21 and 22 below
                // register four rows from y = 80.
                for (int i = 0; i < 5; i++) {
                    canvas.addRegion(34848 | i, 90, y, 60, 22);
                    y += 22;
                }
                break;
            case 21:
                this.listIndex = 0;
                y = 80;
                for (int i = 0; i < 4; i++) {
                    canvas.addRegion(34848 | i, 90, y, 60, 22);
                    y += 22;
                }
                break;
            case 22:
                this.listIndex = 0;
                y = 80;
                for (int i = 0; i < 4; i++) {
                    canvas.addRegion(34848 | i, 90, y, 60, 22);
                    y += 22;
                }
                break;
        }
    }

    /**
     * Only records the request, so the last call before onEnterMode wins; in updateBattle, for
     * example, a requestMode(18) followed in the same tick by requestMode(19) ends on mode 19.
     */
    public void requestMode(int mode) {
        this.pendingMode = mode;
    }

    public void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Anchor values follow the Graphics constants: 20 is TOP | LEFT, 17 is TOP | HCENTER and 33 is
     * BOTTOM | HCENTER.
     */
    public void paintMode(Graphics g) {
        g.setFont(GameCanvas.font);
        switch (this.mode) {
            case 0:
                g.drawImage(this.gameData.background, 0, 0, 20);
                if (this.frame < 4) {
                    // Four black copies offset by one pixel, with the white text drawn over them
                    // last, give the prompt a dark outline.
                    g.setColor(0);
                    g.drawString("按任意键开始", 120 - 1, 200, 17);
                    g.drawString("按任意键开始", 120 + 1, 200, 17);
                    g.drawString("按任意键开始", 120 + 0, 200 + 1, 17);
                    g.drawString("按任意键开始", 120 + 0, 200 - 1, 17);
                    g.setColor(16777215);
                    g.drawString("按任意键开始", 120 + 0, 200, 17);
                }
                
                g.setColor(0);
                g.drawString("掌上乐园", 120 + 1, 320 - 22 + 1, 33);
                g.drawString("www.studio.example", 120 + 1, 320 + 0, 33);
                g.setColor(16777215);
                g.drawString("掌上乐园", 120 + 0, 320 - 22, 33);
                g.drawString("www.studio.example", 120 + 0, 320 - 1, 33);
                break;
                
            case 1:
                g.drawImage(this.gameData.background, 0, 0, 20);
                drawStartMenu(g);
                break;
                
            case 3:
                canvas.drawAbout(g);
                break;
                
            case 4:
                canvas.drawHelp(g);
                break;
                
            case 16:
                drawBoardScene(g);
                drawHint(g, "菜单", 16777215);
                break;
                
            case 17:
                drawBoardScene(g);
                drawHint(g, "菜单", 16777215);
                break;
                
            case 18:
                drawResultPanel(g, 100);
                break;
                
            case 19:
                drawResultPanel(g, 100);
                break;
                
            case 20:
                drawOptionMenu(g);
                break;
                
            case 21:
                drawFormationMenu(g);
                break;
                
            case 22:
                drawFormationList(g);
                break;
                
            case 33:
                drawResultPanel(g, 56);
                break;
                
            case 34:
                drawResultPanel(g, 56);
                break;
        }
    }

    /**
     * Redraws the board scene and lays a box over it at y = 70; the result screens pass a height
     * of 100 for four text rows, and the confirm screens pass 56 for two.
     */
    private void drawResultPanel(Graphics g, int boxHeight) {
        drawBoardScene(g);
        int y = 70;
        drawPanel(g, 120 - 100, 70, 200, boxHeight, 2795020, 68423);
        g.setColor(1274605);
        g.fillRect(0, 272, 240, 48);
        g.setColor(16777215);
        y += 6;
        switch (this.mode) {
            case 18:
                // 胜利
                g.drawString("大获全胜", 120, y, 17);
                y += 22;
                // expGained is the amount added on a win or subtracted on a loss, as set by
                // settleExperience.
                g.drawString("获得经验值 " + this.expGained + " 点", 120, y, 17);
                y += 22;
                
                if (this.levelUp > 0) {
                    g.drawString("升了 " + this.levelUp + " 级", 120, y, 17);
                    y += 22;
                    // Anchor 24 (TOP | RIGHT) and anchor 20 (TOP | LEFT) place the word and the
                    // rank name on either side of x = 120 with a 3-pixel gap.
                    g.drawString("成为", 120 - 3, y, 24);
                    g.drawSubstring(this.rankNames, this.armyLevels[this.board.mySide] << 1, 2, 120 + 3, y, 20);
                } else {
                    g.drawString("仍为", 120 - 3, y, 24);
                    g.drawSubstring(this.rankNames, this.armyLevels[this.board.mySide] << 1, 2, 120 + 3, y, 20);
                }
                y += 22;
                
                // Level 10 is the cap that settleExperience enforces, so the top-rank line shows
                // only once it is reached.
                if (this.armyLevels[this.board.mySide] == 10) {
                    g.drawString("您已是最高统帅了", 120, y, 17);
                }
                break;
                
            case 19:
                // 失败
                g.drawString("全线溃败", 120, y, 17);
                y += 22;
                g.drawString("损失经验值 " + this.expGained + " 点", 120, y, 17);
                y += 22;
                
                if (this.levelUp > 0) {
                    g.drawString("降了 " + this.levelUp + " 级", 120, y, 17);
                    y += 22;
                    g.drawString("成为", 120 - 3, y, 24);
                    g.drawSubstring(this.rankNames, this.armyLevels[this.board.mySide] << 1, 2, 120 + 3, y, 20);
                } else {
                    g.drawString("仍为", 120 - 3, y, 24);
                    g.drawSubstring(this.rankNames, this.armyLevels[this.board.mySide] << 1, 2, 120 + 3, y, 20);
                }
                break;
                
            case 33:
                // 退出
                g.drawString("要退出吗？", 120, y, 17);
                y += 22;
                g.drawString("将被自动判负。", 120, y, 17);
                y += 22;
                drawLabel(g, "返回", 16777215);
                break;
                
            case 34:
                // 投降
                g.drawString("要投降吗？", 120, y, 17);
                y += 22;
                g.drawString("将被判负。", 120, y, 17);
                y += 22;
                drawLabel(g, "返回", 16777215);
                break;
        }
        drawHint(g, "确定", 16777215);
    }

    public void drawHint(Graphics g, String text, int color) {
        canvas.drawSoftKey(g, text, color);
    }

    public void drawLabel(Graphics g, String text, int color) {
        canvas.drawCaption(g, text, color);
    }

    /**
     * The border is drawn one pixel smaller than the fill so that it lies inside the filled
     * rectangle.
     */
    public void drawPanel(Graphics g, int x, int y, int width, int height, int bgColor, int borderColor) {
        g.setColor(bgColor);
        g.fillRect(x, y, width, height);
        g.setColor(borderColor);
        g.drawRect(x, y, width - 1, height - 1);
    }

    private void drawOptionMenu(Graphics g) {
        int y = 70;
        drawPanel(g, 120 - 75, 70 - 6, 150, 122, 2795020, 68423);
        for (int i = 0; i < 5; i++) {
            g.setColor(16777215);
            // Each row reads four characters at i << 2; row 3, for example, reads from offset 12.
            int offset = i << 2;
            switch (i) {
                case 2:
                    // Row 2 switches to the label at offset 20 while the sound level is 0.
                    if (SoundPlayer.soundLevel == 0) {
                        offset = 20;
                    }
                    break;
            }
            g.drawSubstring(this.optionTexts, offset, 4, 120, y, 17);
            y += 22;
        }
        drawLabel(g, "返回", 16777215);
    }

    private void drawFormationMenu(Graphics g) {
        int y = 80;
        drawPanel(g, 120 - 75, 80 - 6, 150, 100, 2795020, 68423);
        for (int i = 0; i < 4; i++) {
            g.setColor(16777215);
            g.drawSubstring(this.formationMenuTexts, i << 2, 4, 120, y, 17);
            y += 22;
        }
        drawLabel(g, "返回", 16777215);
    }

    private void drawFormationList(Graphics g) {
        int y = 80;
        drawPanel(g, 120 - 75, 80 - 6, 150, 100, 2795020, 68423);
        for (int i = 0; i < 4; i++) {
            g.setColor(16777215);
            // Names are shifted 10 pixels left of centre to make room for the empty marker, which
            // is right-aligned at x = 190.
            g.drawSubstring(this.formationNames, i << 2, 4, 120 - 10, y, 17);
            if ((this.formationMask & (1 << i)) == 0) {
                g.drawString("(空)", 120 + 70, y, 24);
            }
            y += 22;
        }
        drawLabel(g, "返回", 16777215);
    }

    private void drawStartMenu(Graphics g) {
        int y = 200;
        drawPanel(g, 120 - 75, 200 - 6, 150, 100, 2795020, 68423);
        for (int i = 0; i < 4; i++) {
            g.setColor(16777215);
            g.drawSubstring(this.startMenuTexts, i << 2, 4, 120, y, 17);
            y += 22;
        }
    }

    /**
     * Pages through the help text, stopping at the first and last page instead of wrapping; -7
     * leaves for the mode stored in modeDelay.
     */
    private void handleListKey(int key) {
        switch (key) {
            case -7:
                requestMode(this.modeDelay);
                break;
            case -4:
            case 54:
                canvas.selectedIndex = nextIndex(canvas.selectedIndex, canvas.pageCount, false);
                break;
            case -3:
            case 52:
                canvas.selectedIndex = prevIndex(canvas.selectedIndex, canvas.pageCount, false);
                break;
        }
    }

    private void drawBoardScene(Graphics g) {
        drawSidePanel(g);
        drawBoard(g);
        drawCursors(g);
        drawIntroText(g);
    }

    /**
     * Maps the placement rule codes 1 to 4 to hint steps 6, 3, 5 and 4; any other positive code
     * only plays the sound.
     */
    private void reportBattleResult(int result) {
        switch (result) {
            case 1:
                setPendingStep(6);
                break;
            case 2:
                setPendingStep(3);
                break;
            case 3:
                setPendingStep(5);
                break;
            case 4:
                setPendingStep(4);
                break;
        }
        this.bombFx.play();
    }

    /**
     * Placement only swaps the player's own pieces; nothing moves until the battle starts with key
     * 42 or the formation menu.
     */
    private void handlePlacementKey(int key) {
        switch (key) {
            case -6:
                requestMode(21);
                break;
            // Same start sequence as row 34848 in handleFormationMenuKey, including saving the
            // layout to slot 4.
            case 42:
                requestMode(16);
                this.cursorCol = 8;
                this.cursorRow = 8;
                this.selCol = -1;
                this.selRow = -1;
                scrollTo(this.cursorCol, this.cursorRow);
                this.resultFx.play();
                saveFormation(4);
                break;
            // Columns are 20 pixels wide from x = 100, and screen column 0 is board column 6; for
            // example x = 145 gives 6 + 45 / 20 = 8.
            case 723581:
                // 触点坐标换算为棋盘行列
                this.cursorCol = 6 + (GameCanvas.pointerX - 100) / 20;
                // Rows are 20 pixels tall from y = 10; screen row 6 becomes board row 8 and later
                // rows gain 4, so y = 135 gives row 6, then board row 8, and y = 155 gives row 7,
                // then row 11.
                this.cursorRow = (GameCanvas.pointerY - 10) / 20;
                if (this.cursorRow == 6) {
                    this.cursorRow = 8;
                } else if (this.cursorRow > 6) {
                    this.cursorRow += 4;
                }
                // Row 8 has no cells at columns 7 and 9, so a tap there moves the cursor to row 5
                // of the same column.
                if (this.cursorRow == 8 && (this.cursorCol == 7 || this.cursorCol == 9)) {
                    this.cursorRow = 5;
                }
                // The first tap on an own piece selects it and the second tap on another own piece
                // tries the swap; a tap on anything else shows hint step 7.
                int idx = this.board.indexOf(this.cursorCol, this.cursorRow);
                if (idx >= 0) {
                    int owner = this.board.ownerOf(this.cursorCol, this.cursorRow);
                    if (owner == this.board.mySide) {
                        if (this.selCol >= 0) {
                            int selectedIdx = this.board.indexOf(this.selCol, this.selRow);
                            int selectedRank = this.board.cells[selectedIdx] & 15;
                            int targetRank = this.board.cells[idx] & 15;
                            int selectedCellType = this.board.cellType(this.selCol, this.selRow);
                            int selectedCellTag = this.board.cellTag(this.selCol, this.selRow);
                            int targetCellType = this.board.cellType(this.cursorCol, this.cursorRow);
                            int targetCellTag = this.board.cellTag(this.cursorCol, this.cursorRow);
                            // The swap is checked both ways, the selected piece's rank against the
                            // target cell's type and tag and then the target's rank against the
                            // selected cell's, and a positive result from either rejects it.
                            int result = this.board.duel(selectedRank, targetCellType, targetCellTag);
                            if (result > 0) {
                                reportBattleResult(result);
                                // This return keeps the selection so that another target can be
                                // tapped, and it skips marking the board dirty.
                                return;
                            }
                            result = this.board.duel(targetRank, selectedCellType, selectedCellTag);
                            if (result > 0) {
                                reportBattleResult(result);
                                return;
                            }
                            // Both pieces belong to the same side, so the same owner is passed for
                            // source and target.
                            int selectedSlot = this.board.slotOf(this.selCol, this.selRow);
                            int targetSlot = this.board.slotOf(this.cursorCol, this.cursorRow);
                            this.board.movePiece(selectedSlot, owner, targetSlot, owner);
                            this.selCol = -1;
                            this.selRow = -1;
                        } else {
                            this.selCol = this.cursorCol;
                            this.selRow = this.cursorRow;
                        }
                    } else {
                        setPendingStep(7);
                    }
                } else {
                    setPendingStep(7);
                }
                boardDirty = true;
                break;
        }
    }

    private void handleMoveKey(int key) {
        switch (key) {
            case -6:
                requestMode(20);
                break;
            // The tap is mapped to a cell exactly as in handlePlacementKey.
            case 723581:
                // 触点坐标换算为棋盘行列
                this.cursorCol = 6 + (GameCanvas.pointerX - 100) / 20;
                this.cursorRow = (GameCanvas.pointerY - 10) / 20;
                if (this.cursorRow == 6) {
                    this.cursorRow = 8;
                } else if (this.cursorRow > 6) {
                    this.cursorRow += 4;
                }
                if (this.cursorRow == 8 && (this.cursorCol == 7 || this.cursorCol == 9)) {
                    this.cursorRow = 5;
                }
                int idx = this.board.indexOf(this.cursorCol, this.cursorRow);
                if (idx >= 0) {
                    // Tapping an own piece always replaces the selection; it never moves onto it.
                    if (this.board.ownerOf(this.cursorCol, this.cursorRow) == this.board.mySide) {
                        this.selCol = this.cursorCol;
                        this.selRow = this.cursorRow;
                    } else if (this.selCol >= 0) {
                        // An occupied enemy cell is an attack, so resolveMove decides the outcome,
                        // and a positive result starts the 16-tick animation that updateBattle
                        // scores at its end.
                        this.board.markMove(this.selCol, this.selRow, this.cursorCol, this.cursorRow);
                        int result = this.board.resolveMove(this.selCol, this.selRow, this.cursorCol, this.cursorRow);
                        if (result > 0) {
                            this.board.animTicks = 16;
                        } else {
                            this.bombFx.play();
                            // Rejection codes are grouped into three hint steps; codes not listed
                            // play the sound but leave the hint unchanged.
                            switch (result) {
                                case -999:
                                    setPendingStep(18);
                                    break;
                                case -888:
                                case -200:
                                case -100:
                                case -4:
                                case -3:
                                case -2:
                                case -1:
                                    setPendingStep(16);
                                    break;
                                case -7:
                                case -5:
                                    setPendingStep(17);
                                    break;
                            }
                        }
                        // The selection is cleared after an attack, whether it succeeded or not.
                        this.selCol = -1;
                        this.selRow = -1;
                    }
                } else if (this.selCol >= 0) {
                    // A cell with no piece is a plain move: validateMove checks it, and only a
                    // positive result commits it and starts the animation.
                    int result = this.board.validateMove(this.selCol, this.selRow, this.cursorCol, this.cursorRow);
                    if (result > 0) {
                        this.board.markMove(this.selCol, this.selRow, this.cursorCol, this.cursorRow);
                        this.board.commitMove(this.selCol, this.selRow, this.cursorCol, this.cursorRow);
                        this.board.animTicks = 16;
                    } else {
                        this.bombFx.play();
                        switch (result) {
                            case -200:
                            case -100:
                            case -4:
                            case -3:
                            case -2:
                            case -1:
                                setPendingStep(16);
                                break;
                            case -7:
                            case -5:
                                setPendingStep(17);
                                break;
                        }
                    }
                    this.selCol = -1;
                    this.selRow = -1;
                }
                boardDirty = true;
                break;
            default:
                // Any other key moves the cursor or scrolls the board.
                handleCursorKey(key);
                break;
        }
    }

    /**
     * During placement nothing else changes over time, so each tick only advances the hint text
     * and the cursor blink.
     */
    private void updateAnimation() {
        tickPendingStep();
        this.animFrame++;
        this.animFrame &= 3;
    }

    /**
     * Turns a piece's rank value into a badge frame from 1 to 5; rank 7, for example, gives 4, and
     * any value not listed gives 1.
     */
    public byte pieceStrength(int piece) {
        switch (piece) {
            case 1:
            case 10:
            case 11:
                return 5;
            case 2:
            case 3:
            case 9:
                return 2;
            case 4:
            case 5:
            case 6:
                return 3;
            case 7:
            case 8:
                return 4;
            case 12:
                return 4;
            default:
                return 1;
        }
    }

    /**
     * Each tick advances the hint and the cursor blink, then either starts the next turn when no
     * animation is running or steps the running one.
     */
    private void updateBattle() {
        tickPendingStep();
        this.animFrame++;
        this.animFrame &= 3;
        
        // When no animation is running, the active side is first checked for elimination; a side
        // that is not the player's then gets an automatic move with a fresh 16-tick animation, so
        // the player's input is only taken on the player's own turn.
        if (this.board.animTicks == 0) {
            // When isOut reports the side to move out, that side is removed and the result screen
            // follows: 19 if the player's bit is in deadMask, 18 if not.
            if (this.board.isOut(this.board.activeSide)) {
                this.board.removeSide(this.board.activeSide);
                this.board.advance();
                
                if ((1 << this.board.mySide & this.board.deadMask) > 0) {
                    requestMode(19);
                } else {
                    requestMode(18);
                }
            }
            
            if (this.board.activeSide != this.board.mySide) {
                this.board.select(this.board.activeSide);
                this.board.animTicks = 16;
            }
        } else {
            // Of the 16 ticks, the cursor and scroll follow the start cell while more than 8
            // remain and the end cell after that; the outcome is scored on the tick the count
            // reaches 0.
            this.board.animTicks--;
            if (this.board.animTicks > 8) {
                this.cursorCol = this.board.startCol;
                this.cursorRow = this.board.startRow;
                scrollTo(this.board.startCol, this.board.startRow);
            } else {
                this.cursorCol = this.board.endCol;
                this.cursorRow = this.board.endRow;
                scrollTo(this.board.endCol, this.board.endRow);
                
                if (this.board.animTicks == 0) {
                    // A negative toCell marks a plain move; only a capture is scored before the
                    // turn passes with advance().
                    if (this.board.toCell >= 0) {
                        // Each side's pieces occupy a block of BOARD_COLS cells, so dividing the
                        // cell index gives the owner; DEAD_FLAG on either cell shows which piece
                        // was lost.
                        boolean moverLost = (this.board.cells[this.board.fromCell] & BoardModel.DEAD_FLAG) > 0;
                        boolean targetLost = (this.board.cells[this.board.toCell] & BoardModel.DEAD_FLAG) > 0;
                        int moverSide = this.board.fromCell / BoardModel.BOARD_COLS;
                        int targetSide = this.board.toCell / BoardModel.BOARD_COLS;
                        int targetRank = this.board.cells[this.board.toCell] & 15;
                        int moverRank = this.board.cells[this.board.fromCell] & 15;
                        
                        // Side-panel slot 0 is always the player and slot 1 the opponent, so the
                        // mover and target roles swap between the two branches. Example: the
                        // player's rank-7 piece loses its attack, so slot 0 becomes
                        // pieceStrength(7) = 4 and slot 1 becomes 0.
                        if (moverSide == this.board.mySide) {
                            if (moverLost && targetLost) {
                                setPendingStep(13);
                                this.sideRanks[0] = pieceStrength(moverRank);
                                this.sideRanks[1] = pieceStrength(targetRank);
                                this.moveFx.play();
                            } else {
                                if (targetLost) {
                                    setPendingStep(11);
                                    this.sideRanks[0] = 0;
                                    this.sideRanks[1] = pieceStrength(targetRank);
                                    this.attackFx.play();
                                }
                                if (moverLost) {
                                    setPendingStep(12);
                                    this.sideRanks[1] = 0;
                                    this.sideRanks[0] = pieceStrength(moverRank);
                                    this.moveFx.play();
                                }
                            }
                            // Rank 11 losses and rank 1 losses both override the hint or the
                            // slots; losing a rank 1 piece also removes that side and ends the
                            // game, 18 when the opponent's piece is lost and 19 when the player's
                            // is.
                            if (targetRank == 11 && targetLost) {
                                setPendingStep(14);
                                this.sideRanks[0] = 0;
                            }
                            if (moverRank == 11 && moverLost) {
                                setPendingStep(15);
                                this.sideRanks[1] = 0;
                            }
                            if (targetRank == 1 && targetLost) {
                                requestMode(18);
                                this.sideRanks[0] = 0;
                                this.board.removeSide(targetSide);
                            }
                            if (moverRank == 1 && moverLost) {
                                requestMode(19);
                                this.sideRanks[1] = 0;
                                this.board.removeSide(moverSide);
                            }
                        } else {
                            if (moverLost && targetLost) {
                                setPendingStep(13);
                                this.sideRanks[1] = pieceStrength(moverRank);
                                this.sideRanks[0] = pieceStrength(targetRank);
                                this.moveFx.play();
                            } else {
                                if (targetLost) {
                                    setPendingStep(12);
                                    this.sideRanks[1] = 0;
                                    this.sideRanks[0] = pieceStrength(targetRank);
                                    this.moveFx.play();
                                }
                                if (moverLost) {
                                    setPendingStep(11);
                                    this.sideRanks[0] = 0;
                                    this.sideRanks[1] = pieceStrength(moverRank);
                                    this.attackFx.play();
                                }
                            }
                            if (moverRank == 11 && moverLost) {
                                setPendingStep(14);
                                this.sideRanks[0] = 0;
                            }
                            if (targetRank == 11 && targetLost) {
                                setPendingStep(15);
                                this.sideRanks[1] = 0;
                            }
                            if (moverRank == 1 && moverLost) {
                                requestMode(18);
                                this.sideRanks[0] = 0;
                                this.board.removeSide(moverSide);
                            }
                            if (targetRank == 1 && targetLost) {
                                requestMode(19);
                                this.sideRanks[1] = 0;
                                this.board.removeSide(targetSide);
                            }
                        }
                        // The badges changed, so the side panel must be redrawn.
                        panelDirty = true;
                    }
                    // The turn passes only after the animation has finished and been scored.
                    this.board.advance();
                }
            }
        }
    }

    /**
     * Moves the cursor on the board grid; columns stop at 6 and 10 in the two-side layout (0 and
     * 16 otherwise), and rows stop at 0 and 16.
     */
    private void handleCursorKey(int keyCode) {
        switch (keyCode) {
            case -4:
            case 54:
                this.cursorCol++;
                if (BoardModel.SIDE_COUNT == 2) {
                    if (this.cursorCol > 10) {
                        this.cursorCol = 10;
                    }
                } else if (this.cursorCol > 16) {
                    this.cursorCol = 16;
                }
                // On row 8 columns 7 and 9 are skipped in the direction of travel: right from 6
                // lands on 8 and right from 8 on 10, while left goes from 8 to 6 and from 10 to 8.
                if (this.cursorRow == 8) {
                    if (this.cursorCol == 7) {
                        this.cursorCol = 8;
                    }
                    if (this.cursorCol == 9) {
                        this.cursorCol = 10;
                    }
                }
                boardDirty = true;
                break;
                
            case -3:
            case 52:
                this.cursorCol--;
                if (BoardModel.SIDE_COUNT == 2) {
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
                boardDirty = true;
                break;
                
            case -2:
            case 56:
                this.cursorRow++;
                if (this.cursorRow > 16) {
                    this.cursorRow = 16;
                }
                // Rows 6, 7, 9 and 10 are skipped: down from 5 lands on 8 and down from 8 on 11; a
                // gap column on row 8 sends the cursor straight to 11.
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
                if (BoardModel.SIDE_COUNT == 2) {
                    int row = this.board.displayRow(this.cursorRow);
                    // Raises scrollOffset, never past 0, while the display row of the cursor is at
                    // or beyond scrollOffset + 13.
                    while (row >= scrollOffset + 13) {
                        scrollOffset++;
                        if (scrollOffset > 0) {
                            scrollOffset = 0;
                        }
                        scrollDirty = true;
                    }
                }
                boardDirty = true;
                break;
                
            case -1:
            case 50:
                this.cursorRow--;
                if (this.cursorRow < 0) {
                    this.cursorRow = 0;
                }
                // Upward mirror: up from 11 lands on 8 and up from 8 on 5, and a gap column on row
                // 8 goes to 5.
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
                if (BoardModel.SIDE_COUNT == 2) {
                    int row = this.board.displayRow(this.cursorRow);
                    while (row < scrollOffset) {
                        scrollOffset--;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                        scrollDirty = true;
                    }
                }
                boardDirty = true;
                break;
                
            // Returns the cursor to the selected cell, if there is one, and clears the selection.
            case 48:
                if (this.selCol >= 0) {
                    this.cursorCol = this.selCol;
                    this.cursorRow = this.selRow;
                }
                this.selCol = -1;
                this.selRow = -1;
                break;
                
            // Keys 51 and 57 scroll the view by three rows at a time, and scrollOffset is bounded
            // in both directions.
            case 51:
                scrollOffset -= 3;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                scrollDirty = true;
                boardDirty = true;
                break;
                
            case 57:
                scrollOffset += 3;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
                scrollDirty = true;
                boardDirty = true;
                break;
        }
    }

    /**
     * Draws only when boardDirty is set. The board image is placed at x = 99 and moves up 20
     * pixels per scrolled row, and the cells are drawn over it.
     */
    private void drawBoard(Graphics g) {
        if (!boardDirty) {
            return;
        }
        
        g.setColor(1490966);
        g.fillRect(50, 0, 190, 272);
        int y = 11 - 20 * scrollOffset;
        g.drawImage(this.gameData.background, 99, y, 20);
        this.board.drawCells(g);
        boardDirty = false;
    }

    /**
     * In the two-side layout column 6 is the first screen column; for example the cursor at column
     * 8, display row 3, with no scroll, is drawn at x = 99 + 40 + 1 = 140 and y = 11 + 60 - 1 =
     * 70.
     */
    private void drawCursors(Graphics g) {
        int col = this.cursorCol;
        int row = this.cursorRow;
        
        if (BoardModel.SIDE_COUNT == 2) {
            col = this.cursorCol - 6;
            row = this.board.displayRow(this.cursorRow);
        }
        
        int x = 99 + col * 20 + 1;
        int y = 11 + (row - scrollOffset) * 20 - 1;
        // animFrame >> 1 switches the sprite frame every two ticks; the last argument picks the
        // cursor row (0) or the selection row (1).
        this.cursorSprite.draw(g, x, y, this.animFrame >> 1, 0);
        
        if (this.selCol >= 0) {
            col = this.selCol;
            row = this.selRow;
            
            if (BoardModel.SIDE_COUNT == 2) {
                col = this.selCol - 6;
                row = this.board.displayRow(this.selRow);
            }
            
            x = 99 + col * 20 + 1;
            y = 11 + (row - scrollOffset) * 20 - 1;
            this.cursorSprite.draw(g, x, y, this.animFrame >> 1, 1);
        }
    }

    /**
     * Only the two-side layout scrolls: the target offset is two rows above the display row of the
     * given row, then bounded by the checks below.
     */
    private void scrollTo(int col, int row) {
        if (BoardModel.SIDE_COUNT == 2) {
            scrollOffset = this.board.displayRow(row) - 2;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
            scrollDirty = true;
            boardDirty = true;
        }
    }

    /**
     * Draws only when panelDirty is set; side 1 sits at the top and side 0 at the bottom, each
     * with its badge, level sprites and rank name.
     */
    public void drawSidePanel(Graphics g) {
        if (!panelDirty) {
            return;
        }
        
        g.setColor(15113472);
        g.fillRect(0, 0, 50, 320 - 48);
        drawRankBadge(g, 1, 1, this.sideRanks[1], 1);
        drawRankBadge(g, 1, 222, this.sideRanks[0], 0);
        g.setColor(16777215);
        g.drawSubstring(this.rankNames, this.armyLevels[0] << 1, 2, 1, 244, 20);
        g.drawSubstring(this.rankNames, this.armyLevels[1] << 1, 2, 1, 23, 20);
        g.setColor(255 << 16);
        // expPoints / 5 pixels fill the bar; 65 points, for example, give 13 pixels inside the
        // 21-pixel outline, and the cap of 100 gives 20.
        g.fillRect(1, 265, this.expPoints / 5, 4);
        g.setColor(0);
        g.drawRect(1, 265, 21, 4);
        panelDirty = false;
    }

    /**
     * Stacks three sprites: the rank sprite at y, taking its row from the side, the piece badge at
     * y + 8, and the level sprite at y + 18.
     */
    private void drawRankBadge(Graphics g, int x, int y, int rank, int side) {
        this.badgeSprite.draw(g, x, y + 8, rank, 0);
        this.rankSprite.draw(g, x, y, this.armyLevels[side], side);
        this.levelSprite.draw(g, x, y + 18, this.armyLevels[side], 0);
    }

    /**
     * Resets the board and reloads formation slot 4, which loadFormation skips when slot 4 has
     * never been saved, then puts the cursor on the player's first piece and rotates the starting
     * side.
     */
    private void arrangeArmy(boolean randomize) {
        this.board.prepare();
        loadFormation(4);
        
        int slot = this.board.pieceSlot(0, this.board.mySide);
        int cell = this.board.cells[slot];
        
        // If that piece carries DEAD_FLAG, the method returns here and skips the cursor placement,
        // the turn rotation and the randomizing of opponents.
        if ((cell & BoardModel.DEAD_FLAG) > 0) {
            return;
        }
        
        int col = this.board.colOf(cell);
        int row = this.board.rowOf(cell);
        this.cursorCol = col;
        this.cursorRow = row;
        this.selCol = -1;
        this.selRow = -1;
        scrollTo(col, row);
        boardDirty = true;
        panelDirty = true;
        scrollDirty = true;
        this.sideRanks[0] = 0;
        this.sideRanks[1] = 0;
        // With two sides the starting side alternates 0, 1, 0 from one game to the next.
        this.board.activeSide = (byte) this.turn;
        this.turn++;
        this.turn %= BoardModel.SIDE_COUNT;
        
        if (randomize) {
            for (int i = 0; i < BoardModel.SIDE_COUNT; i++) {
                if (i != this.board.mySide) {
                    // Opponents stay at levels 0 to 6 until the player is above level 6; after
                    // that they range over 0 to 10.
                    if (this.armyLevels[this.board.mySide] <= 6) {
                        this.armyLevels[i] = randomInt(0, 6);
                    } else {
                        this.armyLevels[i] = randomInt(0, 10);
                    }
                }
            }
        }
    }

    /**
     * Format: one unsigned byte giving the count, then four bytes per entry (next step, character
     * count, then a short character offset). Any read error is ignored, so entries not yet read
     * stay 0, and the arrays stay null if the count itself could not be read.
     */
    private void loadStepTable(DataInputStream stream) {
        try {
            this.stepCount = stream.readUnsignedByte();
            this.stepCodes = new byte[this.stepCount];
            this.stepKinds = new byte[this.stepCount];
            this.stepPoints = new short[this.stepCount];
            for (int i = 0; i < this.stepCount; i++) {
                this.stepCodes[i] = stream.readByte();
                this.stepKinds[i] = stream.readByte();
                this.stepPoints[i] = stream.readShort();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resetting the timer gives every new hint the full delay before tickPendingStep moves on.
     */
    public void setPendingStep(int step) {
        this.pendingStep = step;
        this.stepTimer = 0;
    }

    /**
     * A hint stays for 21 ticks, until the timer exceeds 20, and then moves to the step named in
     * stepCodes; a step that names itself is shown again with a fresh timer.
     */
    private void tickPendingStep() {
        if (this.pendingStep >= 0) {
            this.stepTimer++;
            if (this.stepTimer > 20) {
                setPendingStep(this.stepCodes[this.pendingStep]);
            }
        }
    }

    private void drawIntroText(Graphics g) {
        g.setColor(1274605);
        g.fillRect(0, 272, 240, 48);
        g.setColor(16777215);
        // Draws the current step's slice of the hint text, from offset stepPoints for stepKinds
        // characters, centred at x = 120 in the bottom strip from y = 272.
        g.drawSubstring(
            "开始布阵点击要选择的棋子再点击要交换的棋子军旗必须放在大本营地雷必须放在后两排炸弹不许放在第一排行营不许布置棋子这里没有你的棋子开始战斗点击要移动的棋子再点击要移到的位置我方棋子大我方棋子小同归于尽干掉对方司令我方司令阵亡无法移动到这里该棋子无法移动不能吃行营里的棋子",
            this.stepPoints[this.pendingStep], 
            this.stepKinds[this.pendingStep], 
            240 >> 1, 273, 17
        );
    }

    /**
     * Scores a finished game from the player's level and the total level of the other sides; mode
     * 18 is a win and every other mode a loss. Level and experience are then written to SaveStore
     * and flushed.
     */
    public void settleExperience() {
        int totalRank = 0;
        for (int i = 0; i < BoardModel.SIDE_COUNT; i++) {
            if (i != this.board.mySide) {
                totalRank += this.armyLevels[i];
            }
        }
        
        this.levelUp = 0;
        
        // Loss example with two sides, opponent level 4 and own level 3: average 4 * 5 / 1 = 20
        // and loss 30 - 20 = 10; starting from 5 points the total goes to -5, so one level is
        // lost, 95 points remain and the level becomes 2.
        if (this.mode != 18) {
            // 失败
            int avgRank = totalRank * 5 / (BoardModel.SIDE_COUNT - 1);
            int myPoints = this.armyLevels[this.board.mySide] * 10 - avgRank;
            // Never fewer than 10 points are lost or gained, however the levels compare.
            if (myPoints < 10) {
                myPoints = 10;
            }
            this.expGained = myPoints;
            this.expPoints -= myPoints;
            
            while (this.expPoints < 0) {
                this.levelUp++;
                this.expPoints += 100;
            }
            
            this.armyLevels[this.board.mySide] -= this.levelUp;
            this.expPoints %= 100;
        } else {
            // 胜利
            int avgRank = totalRank * 10 / (BoardModel.SIDE_COUNT - 1);
            // Win example with opponent level 4 and own level 3: 4 * 10 - 15 = 25 points; starting
            // from 90 the total is 115, so the level rises by 1 to 4 and 15 points remain.
            int myPoints = avgRank - this.armyLevels[this.board.mySide] * 5;
            if (myPoints < 10) {
                myPoints = 10;
            }
            this.expGained = myPoints;
            this.expPoints += myPoints;
            this.levelUp = this.expPoints / 100;
            
            if (this.expPoints >= 100) {
                this.armyLevels[this.board.mySide] += this.expPoints / 100;
                this.expPoints %= 100;
            }
        }
        
        // Clamping at 0 shrinks levelUp by the excess; for example level 1 losing two levels ends
        // at 0 with levelUp 1 and 0 points.
        if (this.armyLevels[this.board.mySide] < 0) {
            this.levelUp += this.armyLevels[this.board.mySide];
            this.armyLevels[this.board.mySide] = 0;
            this.expPoints = 0;
        }
        
        // At the cap the excess comes off levelUp and experience is pinned at 100; a win at level
        // 10 therefore shows no level gained and a full bar.
        if (this.armyLevels[this.board.mySide] >= 10) {
            this.levelUp -= this.armyLevels[this.board.mySide] - 10;
            this.armyLevels[this.board.mySide] = 10;
            this.expPoints = 100;
        }
        
        this.saveStore.writeByte((byte) this.armyLevels[this.board.mySide], 268500993);
        this.saveStore.writeByte((byte) this.expPoints, 268500994);
        this.saveStore.flush();
    }

    /**
     * Sets bit id in the mask and stores the player's pieces from pieceSlot(0, mySide) onward into
     * a block of 25 entries per id; id 4, for example, uses entries 100 onward, so blocks stay
     * apart as long as BOARD_COLS is at most 25.
     */
    public void saveFormation(int id) {
        this.formationMask = this.saveStore.readInt(268500992);
        this.formationMask |= 1 << id;
        // The mask is stored as a byte, which holds the bits of the ids 0 to 4 used here.
        this.saveStore.writeByte((byte) this.formationMask, 268500992);
        
        int slot = this.board.pieceSlot(0, this.board.mySide);
        int saveSlot = id * 25;
        int count = 0;
        while (count < BoardModel.BOARD_COLS) {
            int col = this.board.colOf(this.board.cells[slot]);
            int row = this.board.rowOf(this.board.cells[slot]);
            this.saveStore.writeAt(this.board.cellType(col, row), 276627459, saveSlot);
            this.saveStore.writeAt(this.board.cellTag(col, row), 276627584, saveSlot);
            slot++;
            count++;
            saveSlot++;
        }
        this.saveStore.flush();
    }

    /**
     * Does nothing when bit id is clear; otherwise it writes BOARD_COLS stored type and tag pairs
     * back into the player's slots in order. It does not mark the board dirty; arrangeArmy sets
     * the flags itself, and the formation list returns to mode 17, whose entry sets them.
     */
    public void loadFormation(int id) {
        this.formationMask = this.saveStore.readInt(268500992);
        if ((this.formationMask & (1 << id)) == 0) {
            return;
        }
        
        int saveSlot = id * 25;
        int count = 0;
        while (count < BoardModel.BOARD_COLS) {
            int type = this.saveStore.readAt(276627459, saveSlot);
            int mode = this.saveStore.readAt(276627584, saveSlot);
            this.board.setSlot(count, this.board.mySide, type, mode);
            count++;
            saveSlot++;
        }
    }
}
