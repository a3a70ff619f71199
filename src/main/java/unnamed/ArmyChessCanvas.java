package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen IDs: 0 cover, 1 main menu, 3 about, 4 help, 16 battle, 17 deploy, 18 win, 19 loss, 20
 * game menu, 21 deploy menu, 22 formation slots, 33 exit confirm, 34 surrender confirm, 60..62
 * logo stages. Keys 50, 52, 53, 54, 56 and 42 are the characters 2, 4, 5, 6, 8 and *.
 */
public class ArmyChessCanvas {

	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL); // 默认显示字体

	private DirectGraphics directGraphics;

	private Image logoImage1;
	private Image logoImage2;
	private Image spareImage;
	private SoundPlayer idleSound;
	private SoundPlayer attackSound;
	private SoundPlayer moveSound;
	private SoundPlayer alertSound;
	private SoundPlayer selectSound;

	public int screen;
	public int pendingScreen = -1; // 下一个界面ID（-1表示无需切换）
	public int tick; // 帧数
	public int subTick; // 次阶段帧数

	private byte menuIndex;
	public int introOffset;
	private DisplayHost midlet;
	private TextFile helpText; // 帮助内容

	private int helpPage; // 帮助文本当前页
	private int helpPageCount; // 帮助文本总页数
	private int helpLinesPerPage = 8; // 帮助文本每页行数
	private int helpLineTotal; // 帮助文本总行数
	private int returnScreen;

	/**
	 * randomInRange draws from this shared generator; randomInRange(0, 6) yields one of the seven
	 * values 0..6.
	 */
	public static Random random = new Random(System.currentTimeMillis()); // 随机数生成器

	private boolean savingFormation = false; // 阵形菜单是保存（true）还是载入（false）

	private int polyX[] = new int[4]; // 多边形的X坐标
	private int polyY[] = new int[4]; // 多边形的Y坐标
	/**
	 * The eight lengths are consumed in order from aboutText; their sum, 64, must not exceed the
	 * string's length.
	 */
	private byte aboutLineLengths[] = { 7, 1, 7, 7, 10, 1, 15, 16 }; // 关于界面每行的字符数（必须和aboutText字符数量对应）
	private String aboutText = "声色棋牌之军棋 版本：V1.0中国大陆地区由蓝海示例软件独家发行 (C) ACMEXY 2004Power by EXAMPLO";

	/**
	 * Eight four-character items: six menu entries at offsets 0..20, then the "off" texts for
	 * sound at 24 and vibration at 28.
	 */
	private String gameMenuItems = "继续游戏投降认输音效 开震动 开游戏说明退出游戏音效 关震动 关";
	private String deployMenuItems = "开始战斗保存阵形载入阵形自动重排";
	private String formationNames = "阵形 一阵形 二阵形 三阵形 四";
	private String mainMenuItems = "开始游戏游戏说明关  于退出游戏";
	public Image coverImage;
	private Image boardImage;
	private Sprite iconSprite;
	private Sprite cursorSprite;
	private Sprite capSprite;
	private Sprite faceSprite;
	private Sprite suitSprite;

	// 棋盘定位
	public static int boardOriginX = 25; // 棋盘的左上角的X坐标
	public static int boardOriginY = 0; // 棋盘的左上角的Y坐标
	public static int boardRightX = 73; // 棋盘右半边的X坐标

	/**
	 * The first visible display row, kept within 0..totalRows - visibleRows, that is 0..7.
	 */
	public static int scrollRow = 0; // 滚动条状态

	public static int cellWidth = 20; // 棋格的宽
	public static int cellHeight = 20; // 棋格的高
	public static int totalRows = 13; // 滚动条的总刻度
	public static int reserveRows = 5;
	public static int visibleRows = 6; // 滚动条一次显示的刻度（一刻度对应一排棋格）
	public static int visibleCols = 5;

	public static boolean sidebarDirty = true; // 右边滚动条已修改
	public static boolean infoDirty = true; // 左边个人信息已修改
	public static boolean boardDirty = true; // 棋盘已修改

	private byte sidebarWidth = 6; // 滚动条滑块的宽
	private byte sidebarTopMargin = 11; // 滚动条滑块的上边距

	private int sidebarRowHeight = 7; // 滚动条的每个刻度高度（刻度=一排棋格）

	// 基本状态
	private int cursorCol = 9; // 光标所在列码
	private int cursorRow = 0; // 光标所在排码
	private int cursorFrame = 0; // 光标闪动桢

	private int selectedCol = -1; // 已选中的列码
	private int selectedRow = -1; // 已选中的排码

	// 棋盘数据
	private ChessGame board; // 棋盘对象

	public byte portraitIndex[] = new byte[4]; // 头像表情编号

	private int firstPlayer = 0; // 下一局先手的一方
	// 会话
	private byte dialogCodes[]; // 下一条会话的编号
	private byte dialogLengths[]; // 会话文字长度
	private short dialogOffsets[]; // 会话文字从提示文本的哪里开始
	private int dialogCount = 0; // 会话数量
	private int dialogIndex; // 当前会话的编号
	/**
	 * A dialog stays until dialogTimer exceeds 20, that is 21 frames. Then the entry's dialogCodes
	 * value is shown next, and a negative dialogIndex ends the chain.
	 */
	private int dialogTimer; // 会话停留的时间

	private int bottomBarY = 113; // 底部条的Y坐标
	private int bottomBarHeight = 15; // 底部条的高度

	// 棋盘状态
	public SaveStore saveStore; // 本地存储对象
	/**
	 * Bit n set means formation slot n has been saved; bits 0..4 are used.
	 */
	public int savedSlotMask = 0; // 已保存阵形的档位标记
	/**
	 * Indexed by side, with board.humanSide as ours. Rank 0..10 addresses rankNames at rank <<
	 * 1, so rank 3 starts at offset 6.
	 */
	public int rankLevels[] = new int[4]; // 各方的官衔
	public int expPoints; // 我方经验值（官衔升级=100经验值）
	public int levelGain; // 升降了多少级
	public int expGain; // 获得或损失多少经验

	// 各官衔级别命名
	public String rankNames = "小兵排长连长营长团长旅长师长军长司令将军元帅";

	// 构造函数
	public ArmyChessCanvas(DisplayHost midlet) {
		this.midlet = midlet;
		DisplayHost.reset();
		// -1 matches no case, so nothing paints or reacts until changeScreen applies the first
		// request, which is 60 from loadResources.
		screen = -1; // 当前界面ID
	}

	// 产生一定范围内的随机数
	// 参数：minimum=最小数 maximum=最大数
	public static int randomInRange(int minimum, int maximum) {

		// 如果最大数=最小数…
		if (minimum == maximum) {

			// 直接返回这个数
			return minimum;
		}

		// 否则，返回一个随机数（minimum～maximum）
		return Math.abs(random.nextInt()) % (maximum - minimum + 1) + minimum;
	}

	// 加载资源文件
	public void loadResources() {

		// 加载Logo图片
		logoImage1 = loadImage("/logo1.png");
		logoImage2 = loadImage("/logo2.png");

		// 加载帮助文本
		helpText = new TextFile("/help.txtf");
		helpLineTotal = helpText.lineCount; // 加载帮助文本行数
		// Ceiling division: 20 lines at 8 per page give 2 full pages plus 4 lines, so 3 pages.
		helpPageCount = helpLineTotal / helpLinesPerPage; // 加载帮助文本总页数
		if (helpLineTotal % helpLinesPerPage != 0) { // 总数不能整除每页数？
			helpPageCount++;
		}

		// 加载棋盘、图标精灵
		boardImage = loadImage("/board.png");
		cursorSprite = new Sprite("/cursor.png", 15, 15);
		iconSprite = new Sprite("/icon39.png", 6, 11); // 右边滚动条两个图标精灵
		capSprite = new Sprite("/cap.png", 24, 10); // 帽子的精灵图
		faceSprite = new Sprite("/face.png", 24, 11); // 人头的精灵图
		suitSprite = new Sprite("/suit.png", 24, 3); // 衣服的精灵图

		// board must exist before the store reads below, because board.humanSide picks the
		// rankLevels entry for our saved rank.
		board = new ChessGame(); // 初始化棋盘

		saveStore = new SaveStore(); // 打开本地存储

		int dataId = 0x10010000;

		// Store IDs: 0x10010000 is the slot mask, +1 our rank and +2 our experience.
		// settleExperience and saveFormation write the same IDs.
		savedSlotMask = saveStore.read(dataId++); // 【10010000】读取已保存阵形的档位标记
		rankLevels[board.humanSide] = saveStore.read(dataId++); // 【10010001】读取我方官衔
		expPoints = saveStore.read(dataId++); // 【10010002】读取我方当前经验值

		// 加载会话文件
		loadDialogs();

		// 加载声音
		idleSound = new SoundPlayer(SoundPlayer.SOUND_IDLE);
		attackSound = new SoundPlayer(SoundPlayer.SOUND_ATTACK);
		moveSound = new SoundPlayer(SoundPlayer.SOUND_MOVE);
		alertSound = new SoundPlayer(SoundPlayer.SOUND_ALERT);
		selectSound = new SoundPlayer(SoundPlayer.SOUND_SELECT);

		requestScreen(60);
		System.out.println("loading end");

		introOffset = -100;
	}

	// 加载图片
	public static Image loadImage(String s) {

		// 参数：s＝图片名字
		try {

			// 返回图片对象
			return Image.createImage(s);
		} catch (Exception _ex) {
		}

		// 失败时，返回null
		return null;
	}

	// 在裁剪区域内画出图片的一部分
	public static void drawClipped(Graphics graphics, Image image, int x, int y, int offsetX, int offsetY, int width,
			int height) {
		// Afterwards the clip is reset to the full screen, discarding any clip the caller had set.
		graphics.setClip(x, y, width, height);
		// Shifting by the offset puts image point (offsetX, offsetY) at (x, y), so only a width by
		// height window shows. Anchor 20 is TOP|LEFT.
		graphics.drawImage(image, x - offsetX, y - offsetY, 20);
		graphics.setClip(0, 0, DisplayHost.screenWidth, DisplayHost.screenHeight);
	}

	// 处理游戏菜单
	// 参数：key＝键码
	private void handleGameMenuInput(int key) {

		// Up and down wrap between 0 and 5 here, while the other menus clamp.
		switch (key) {

		// 右软键？
		case -7:

			// 回到对战界面
			requestScreen(16);
			break;

		// 左软键或5键？
		case -6:
		case 53:

			// 通过菜单编号判断
			switch (menuIndex) {

			// 继续游戏？
			case 0:
				requestScreen(16);
				break;

			// 投降认输？
			case 1:
				requestScreen(34);
				break;

			// 音效？
			case 2:
				// Toggles between silence and defaultLevel; any non-zero level counts as on.
				SoundPlayer.soundLevel = SoundPlayer.soundLevel != 0 ? 0 : SoundPlayer.defaultLevel;
				break;

			// 震动？
			case 3:
				DisplayHost.vibrationOn = !DisplayHost.vibrationOn;
				if (DisplayHost.vibrationOn) {
					// Vibrates briefly only when switching on.
					DisplayHost.vibrate(50, 120);
				}
				break;

			// 游戏说明？
			case 4:
				// 说明看完后回到对战界面
				returnScreen = 16;
				requestScreen(4);
				break;

			// 退出游戏？
			case 5:
				requestScreen(33);
				break;
			}
			break;

		// 下？
		case -2:
		case 56:

			// 菜单编号++
			menuIndex++;

			// 如果＞菜单数量…
			if (menuIndex > 5) {

				// 归0
				menuIndex = 0;
			}
			break;

		// 上？
		case -1:
		case 50:

			// 菜单编号--
			menuIndex--;

			// 如果＜0…
			if (menuIndex < 0) {

				// 归5
				menuIndex = 5;
			}
			break;
		}
	}

	// 处理布阵菜单
	// 参数：key＝键码
	private void handleDeployMenuInput(int key) {

		switch (key) {

		// 右软键？
		case -7:

			// 回到布阵界面
			requestScreen(17);
			break;

		// 左软键或5键？
		case -6:
		case 53:

			// 通过菜单编号判断
			switch (menuIndex) {

			// 开始战斗？
			case 0:
				// 对战界面
				requestScreen(16);

				// 光标放到中间
				cursorCol = 8;
				cursorRow = 8;

				// 已选中设为-1
				selectedCol = -1;
				selectedRow = -1;

				// 设定右边滚动条的状态
				scrollToRow(cursorCol, cursorRow);

				// Slot 4, written next, holds the layout that startBattle restores for the
				// following battle.
				selectSound.play();

				// 保存当前布阵
				saveFormation(4);
				break;

			// 保存阵形？
			case 1:
				// 阵形选择界面
				requestScreen(22);

				// true makes screen 22 save into the chosen slot; false makes it load.
				savingFormation = true;
				break;

			// 载入阵形？
			case 2:
				// 阵形选择界面
				requestScreen(22);

				savingFormation = false;
				break;

			// 自动重排？
			case 3:
				// false keeps the opponent ranks; the board is only reset and restored from slot
				// 4.
				startBattle(false);

				// 布阵界面
				requestScreen(17);
				break;

			}
			break;

		// 下？
		case -2:
		case 56:

			// 菜单编号++
			menuIndex++;

			// 如果＞菜单数量…
			if (menuIndex > 3) {

				// 定在最后一项
				menuIndex = 3;
			}
			break;

		// 上？
		case -1:
		case 50:

			// 菜单编号--
			menuIndex--;

			// 如果＜0…
			if (menuIndex < 0) {

				// 归0
				menuIndex = 0;
			}
			break;
		}
	}

	// 处理阵形选择
	// 参数：key＝键码
	private void handleFormationInput(int key) {

		// Loading an empty slot does nothing and leaves this screen open. Saving overwrites the
		// slot.
		switch (key) {

		// 右软键？
		case -7:

			// 布阵界面
			requestScreen(17);
			break;

		// 左软键或5键？
		case -6:
		case 53:

			// 保存阵形？
			if (savingFormation) {

				// 保存到指定的档位
				saveFormation(menuIndex);

				// 布阵界面
				requestScreen(17);

			} else {

				// 指定的档位已保存过？
				if ((savedSlotMask & (1 << menuIndex)) > 0) {

					// 载入阵形
					loadFormation(menuIndex);

					// 布阵界面
					requestScreen(17);
				}
			}

			break;

		// 下？
		case -2:
		case 56:

			// 菜单编号++
			menuIndex++;

			// 如果＞菜单数量…
			if (menuIndex > 3) {

				// 定在最后一项
				menuIndex = 3;
			}
			break;

		// 上？
		case -1:
		case 50:

			// 菜单编号--
			menuIndex--;

			// 如果＜0…
			if (menuIndex < 0) {

				// 归0
				menuIndex = 0;
			}
			break;
		}
	}

	// 处理主菜单
	// 参数：key＝键码
	private void handleMainMenuInput(int key) {

		switch (key) {

		// 左软键或5键？
		case -6:
		case 53:

			// 通过菜单编号判断
			switch (menuIndex) {

			// 开始游戏？
			case 0:
				// true also draws new random opponent ranks.
				startBattle(true);

				// 布阵界面
				requestScreen(17);
				break;

			// 游戏说明？
			case 1:
				// returnScreen is where the help screen's right soft key goes back to.
				returnScreen = 1;
				requestScreen(4); // 游戏说明界面
				break;

			// 关于？
			case 2:
				requestScreen(3); // 关于界面
				break;

			// 退出游戏？
			case 3:
				midlet.exit();
				break;
			}
			break;

		// 下？
		case -2:
		case 56:

			// 菜单编号++
			menuIndex++;

			// 如果＞菜单数量…
			if (menuIndex > 3) {

				// 定在最后一项
				menuIndex = 3;
			}
			break;

		// 上？
		case -1:
		case 50:

			// 菜单编号--
			menuIndex--;

			// 如果＜0…
			if (menuIndex < 0) {

				// 归0
				menuIndex = 0;
			}
			break;
		}
	}

	// 按下屏幕时触发
	// 参数：(x,y)=坐标
	public void onPointerPressed(int x, int y) {

		// 通过当前界面判断
		switch (screen) {
		}
	}

	// 弹起屏幕时触发
	public void onPointerReleased(int x) {
		switch (screen) {
		}
	}

	// 按下键盘时触发
	// 参数：key＝键码
	public void onKeyPressed(int key) {

		// 通过当前界面判断
		switch (screen) {

		// 开机封面界面？
		case 0:

			// 有效按键？
			if (key != DisplayHost.NO_KEY) {

				// 主菜单
				requestScreen(1);
			}
			break;

		// 主菜单？
		case 1:
			handleMainMenuInput(key);
			break;

		// 关于？
		case 3:
			switch (key) {

			// 右软键？
			case -7:

				// 主菜单
				requestScreen(1);
				break;
			}
			break;

		// 游戏说明？
		case 4:
			handleHelpInput(key);
			break;

		// 对战？
		case 16:
			// Keys are ignored while moveFrames > 0, so the player cannot act until an animation
			// has run out.
			if (board.moveFrames == 0) {
				handleBattleInput(key);
			}
			break;

		// 布阵？
		case 17:
			handleDeployInput(key);
			break;

		// 赢了？
		case 18:

		// 输了？
		case 19:

			// 通过键码判断
			switch (key) {

			// 左软键或5键？
			case -6:
			case 53:
				// Confirming on a result screen starts a fresh battle with new opponent ranks.
				startBattle(true);
				requestScreen(17);
				break;
			}
			break;

		// 游戏菜单？
		case 20:
			handleGameMenuInput(key);
			break;

		// 布阵菜单？
		case 21:
			handleDeployMenuInput(key);
			break;

		// 阵形选择？
		case 22:
			handleFormationInput(key);
			break;

		// 退出游戏？
		case 33:

			// 通过键码判断
			switch (key) {

			// 右软键？
			case -7:
				requestScreen(16);
				break;

			// 左软键？
			case -6:
				// screen is set to 19 only while settleExperience runs, so it takes the loss
				// branch. It is set back to 33 before requestScreen(1), so the entry code for
				// screen 19 never runs and the loss is settled once.
				screen = 19; // 按失败结算
				settleExperience();

				screen = 33;
				requestScreen(1);
				break;
			}
			break;

		// 投降？
		case 34:

			// 通过键码判断
			switch (key) {

			// 右软键？
			case -7:
				requestScreen(16);
				break;

			// 左软键？
			case -6:
				// Surrender goes through screen 19, whose entry code settles the loss.
				requestScreen(19);
				break;
			}
			break;
		}
	}

	// 定时器走一帧时触发
	public void onTick() {

		// 通过当前界面判断
		switch (screen) {

		// 开机封面界面？
		case 0:
			tick++;
			// tick cycles 0..7, and paint shows the prompt for 0..3, so it blinks every four
			// frames.
			tick = tick & 7;
			break;

		// 对战？
		case 16:

			// 更新走棋动作
			updateBattle();
			break;

		// 布阵？
		case 17:
			updateDeploy();
			break;

		// Logo第一阶段？
		case 60:

			// 累加时间
			tick++;

			// 时间已达阶段？
			if (tick > 20) {

				// Stage 60 lasts 21 frames.
				requestScreen(61);
			}
			break;

		// Logo第二阶段？
		case 61:

			// 如果次阶段为0…
			if (subTick == 0) {
				// Stage 61 runs two phases of six ticks each: the slide-in while subTick is 0,
				// then the drift back.
				tick++;

				// 时间达阶段？
				if (tick > 5) {

					// 把次阶段赋为1
					subTick = 1;

					// 重置时间
					tick = 0;
				}
			}

			// 否则…
			else {

				// 累加时间
				tick++;

				// 时间达阶段？
				if (tick > 5) {

					requestScreen(62);
				}
			}
			break;

		// Logo第三阶段？
		case 62:
			// changeScreen cleared subTick, so stage 62 holds for 20 frames.
			subTick++;
			if (subTick == 20) {

				// 开机封面界面
				requestScreen(0);
			}
			break;
		}
	}

	// 更换界面
	public void changeScreen() {

		// 不需要切换？
		if (pendingScreen < 0) {
			// requestScreen only records the target, and the switch happens here on the next call.
			// Statements after a requestScreen call therefore still run while screen holds the old
			// value.
			return;
		}

		// 打开新页面
		screen = pendingScreen;

		// 取消页面切换动作
		pendingScreen = -1;

		// 两个时间都归0
		tick = 0;
		// Every screen starts its counters from zero; the logo and cover timing depends on it.
		subTick = 0;

		// 初始化新页面
		switch (screen) {

		// 开机封面界面？
		case 0:

			// 释放Logo图片
			logoImage1 = null;
			// The logos are released once the cover is reached; the cover image is kept for the
			// main menu.
			logoImage2 = null;
			spareImage = null;

			// 如果封面未加载过…
			if (coverImage == null) {

				// 加载开机封面
				coverImage = loadImage("/cover.png");
			}

			idleSound.playLoop();
			DisplayHost.delay(50L);
			break;

		// 主菜单？
		case 1:
			menuIndex = 0;

			// 如果封面未加载过…
			if (coverImage == null) {

				// 加载开机封面
				coverImage = loadImage("/cover.png");
			}

			// 停止所有声音
			SoundPlayer.stopAll();

			DisplayHost.reset();
			break;

		// 游戏说明？
		case 4:
			helpPage = 0;
			break;

		// 对战？
		case 16:
			boardDirty = true;
			// Each board screen starts its own dialog chain: 12 for battle, 0 for deployment.
			showDialog(12);
			// 标记更改
			boardDirty = true;
			infoDirty = true; // 信息（官衔，经验）
			sidebarDirty = true; // 右边滚动条
			break;

		// 布阵？
		case 17:
			boardDirty = true;
			showDialog(0);
			// 标记更改
			boardDirty = true;
			infoDirty = true; // 信息（官衔，经验）
			sidebarDirty = true; // 右边滚动条
			break;

		// 赢了？
		case 18:
			{

				// 标记更改
				boardDirty = true;
				// Arriving on 18 or 19 settles experience once, and the panel then shows expGain
				// and levelGain.
				infoDirty = true; // 信息（官衔，经验）
				sidebarDirty = true; // 右边滚动条

				// 结算
				settleExperience();
				break;
			}

		// 输了？
		case 19:
			{

				// 标记更改
				boardDirty = true;
				infoDirty = true; // 信息（官衔，经验）
				sidebarDirty = true; // 右边滚动条

				// 结算
				settleExperience();
				break;
			}

		// 游戏菜单？
		case 20:
			menuIndex = 0;
			break;

		// 布阵菜单？
		case 21:
			menuIndex = 0;
			break;

		// 阵形选择？
		case 22:
			menuIndex = 0;
			break;
		}
	}

	// 请求切换界面
	// 参数：screen＝界面ID
	private void requestScreen(int screen) {

		// 设定下一界面号
		pendingScreen = screen;
	}

	// 用DirectGraphics填充带透明度的矩形
	public void fillTranslucentRect(int x, int y, int width, int height, int argb) {

		// 左上→右上→右下→左下
		polyX[0] = x;
		// directGraphics is set only in paint, so this must run from painting code after the first
		// paint.
		polyX[1] = x + width - 1;
		polyX[2] = x + width - 1;
		polyX[3] = x;
		polyY[0] = y;
		polyY[1] = y;
		polyY[2] = y + height;
		polyY[3] = y + height;

		// 填充四边形（ARGB颜色）
		directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, argb);
	}

	// 显示关于界面
	private void paintAbout(Graphics graphics) {

		// 绿色背景
		graphics.setColor(2263094);
		graphics.fillRect(0, 0, DisplayHost.screenWidth, DisplayHost.screenHeight);

		// 边框
		graphics.setColor(0);
		graphics.drawRect(2, 2, DisplayHost.screenWidth - 5, DisplayHost.screenHeight - 5);
		graphics.setColor(65331);
		graphics.drawRect(0, 0, DisplayHost.screenWidth - 1, DisplayHost.screenHeight - 1);
		graphics.setColor(2263094);
		graphics.drawRect(1, 1, DisplayHost.screenWidth - 3, DisplayHost.screenHeight - 3);

		// 白色文字
		graphics.setColor(0xffffff);

		// 把文字分行写在屏幕上
		int y = 10;
		int offset = 0;
		for (int i = 0; i < 8; i++) {
			graphics.drawSubstring(aboutText, offset, aboutLineLengths[i], 5, y, 20);
			y = y + 13;
			offset += aboutLineLengths[i];
		}

		// 右软键
		drawRightSoftKey(graphics, "返回", 0xffffff);
	}

	// 填充背景
	// 参数：graphics＝笔刷对象 argb＝颜色
	private void fillScreen(Graphics graphics, int argb) {

		// 填充背景
		graphics.setColor(argb);
		graphics.fillRect(0, 0, DisplayHost.screenWidth, DisplayHost.screenHeight);
	}

	// 无显示
	// 参数：graphics＝笔刷对象
	public void paintNothing(Graphics graphics) {
	}

	// 绘制当前界面
	// 参数：graphics＝笔刷对象
	public void paint(Graphics graphics) {

		// 如果还没有DirectGraphics…
		if (directGraphics == null) {

			// 获取DirectGraphics
			directGraphics = DirectUtils.getDirectGraphics(graphics);
		}

		// 设置字体
		graphics.setFont(font);

		// 通过当前界面判断
		switch (screen) {

		// 开机封面界面？
		case 0: {

			// 画出封面图片
			graphics.drawImage(coverImage, 0, 0, 20);

			// Y坐标
			int y = 80;

			// 闪烁显示**按任意键开始**（8帧一循环）
			if (tick < 4) {

				// 画黑色（阴影色）文字
				graphics.setColor(0);

				// 左右各偏移1像素
				graphics.drawString("按任意键开始", (DisplayHost.screenWidth >> 1) - 1, y, 17);
				// Anchor 17 is TOP|HCENTER. The four one-pixel shifted copies form a black outline
				// around the white text.
				graphics.drawString("按任意键开始", (DisplayHost.screenWidth >> 1) + 1, y, 17);

				// 上下各偏移1像素
				graphics.drawString("按任意键开始", (DisplayHost.screenWidth >> 1), y + 1, 17);
				graphics.drawString("按任意键开始", (DisplayHost.screenWidth >> 1), y - 1, 17);

				// 画出正常的字符串
				graphics.setColor(0xffffff);
				graphics.drawString("按任意键开始", (DisplayHost.screenWidth >> 1), y, 17);
			}

			// 网站信息（带阴影）
			graphics.setColor(0); // 阴影色

			graphics.drawString("示例网", (DisplayHost.screenWidth >> 1) + 1, 103, 17);
			graphics.drawString("www.portal.example", (DisplayHost.screenWidth >> 1) + 1, 117, 17);

			// 画出正常的字符串
			graphics.setColor(0xffffff);
			graphics.drawString("示例网", (DisplayHost.screenWidth >> 1), 102, 17);
			graphics.drawString("www.portal.example", (DisplayHost.screenWidth >> 1), 116, 17);
			break;
		}

		// 主菜单？
		case 1:
			// 画出封面图片
			graphics.drawImage(coverImage, 0, 0, 20);
			paintMainMenu(graphics);
			break;

		// 关于？
		case 3:
			paintAbout(graphics);
			break;

		// 游戏说明？
		case 4:
			paintHelp(graphics);
			break;

		// 对战？
		case 16:
			paintBoard(graphics);
			break;

		// 布阵？
		case 17:
			paintBoard(graphics);
			break;

		// 赢了？
		case 18:
			// Result and confirmation screens draw the board underneath; the panel height is 70
			// for results and 40 for confirmations.
			paintResultPanel(graphics, 70);
			break;

		// 输了？
		case 19:
			paintResultPanel(graphics, 70);
			break;

		// 布阵菜单？
		case 21:
			paintDeployMenu(graphics);
			break;

		// 游戏菜单？
		case 20:
			paintGameMenu(graphics);
			break;

		// 阵形选择？
		case 22:
			paintFormationMenu(graphics);
			break;

		// 投降？
		case 34:

		// 退出游戏？
		case 33:
			paintResultPanel(graphics, 40);
			break;

		// Logo第一阶段
		case 60: {
			fillScreen(graphics, 0xffffff);
			graphics.drawImage(logoImage1, 5, 5, 20);
			break;
		}

		// Logo第二阶段
		case 61: {
			// 白色背景
			fillScreen(graphics, 0xffffff);
			graphics.drawImage(logoImage1, 5, 5, 20);

			// 第二张Logo从左边移入
			if (subTick == 0) {
				// Anchor 36 is BOTTOM|LEFT, and x = tick*26 - width. The last slide-in frame, at
				// tick 5, is at 130 - width, which is where the second phase starts with tick 0.
				graphics.drawImage(logoImage2, tick * 26 - logoImage2.getWidth(), DisplayHost.screenHeight, 36);
			}

			// 第二张Logo回移
			else {
				graphics.drawImage(logoImage2, 130 - logoImage2.getWidth() - tick, DisplayHost.screenHeight, 36);
			}
			break;
		}

		// Logo第三阶段
		case 62: {
			// 白色背景
			fillScreen(graphics, 0xffffff);

			graphics.drawImage(logoImage1, 5, 5, 20);

			// 第二张Logo停在最终位置
			graphics.drawImage(logoImage2, 130 - logoImage2.getWidth() - 5, DisplayHost.screenHeight, 36);
			break;
		}
		}
	}

	// 结算界面及确认对话框
	// 参数：graphics＝笔刷对象 height＝对话框高度
	private void paintResultPanel(Graphics graphics, int height) {

		// 绘制棋盘界面
		paintBoard(graphics);

		// Y坐标
		int y = 20;

		// 画出对话框背景
		drawPanel(graphics, (DisplayHost.screenWidth >> 1) - 50, y, 100, height, 0x2AA60C, 0x010B47);

		// 底部条背景
		graphics.setColor(0x1372ED);
		graphics.fillRect(0, bottomBarY, DisplayHost.screenWidth, bottomBarHeight);

		// 白色文字
		graphics.setColor(0xffffff);
		y = y + 6;

		switch (screen) {

		// 赢了？
		case 18:
			graphics.drawString("大获全胜", DisplayHost.screenWidth >> 1, y, 17);

			y = y + 14;
			graphics.drawString("获得经验值 " + expGain + " 点", DisplayHost.screenWidth >> 1, y, 17);

			// Y坐标往下移动
			y = y + 14;

			// 升级了？
			if (levelGain > 0) {
				graphics.drawString("升了 " + levelGain + " 级", DisplayHost.screenWidth >> 1, y, 17);

				// Y坐标往下移动
				y = y + 14;
				graphics.drawString("成为", (DisplayHost.screenWidth >> 1) - 3, y, 8 + 16);
				// Anchor 24 is TOP|RIGHT, so "成为" ends 3 px left of centre and the two-character
				// rank name starts 3 px right of it.
				graphics.drawSubstring(rankNames, rankLevels[board.humanSide] << 1, 2,
						(DisplayHost.screenWidth >> 1) + 3, y, 20);
			}

			// 没有升级？
			else {
				graphics.drawString("仍为", (DisplayHost.screenWidth >> 1) - 3, y, 8 + 16);
				graphics.drawSubstring(rankNames, rankLevels[board.humanSide] << 1, 2,
						(DisplayHost.screenWidth >> 1) + 3, y, 20);
			}

			y = y + 14;

			// 元帅？
			if (rankLevels[board.humanSide] == 10) {
				graphics.drawString("您已是最高统帅了", DisplayHost.screenWidth >> 1, y, 17);
			}
			break;

		// 输了？
		case 19:

			graphics.drawString("全线溃败", DisplayHost.screenWidth >> 1, y, 17);

			// Y坐标往下移动
			y = y + 14;

			// 损失多少经验值
			graphics.drawString("损失经验值 " + expGain + " 点", DisplayHost.screenWidth >> 1, y, 17);

			// Y坐标往下移动
			y = y + 14;

			// 降级了？
			if (levelGain > 0) {
				graphics.drawString("降了 " + levelGain + " 级", DisplayHost.screenWidth >> 1, y, 17);

				// Y坐标往下移动
				y = y + 14;
				graphics.drawString("成为", (DisplayHost.screenWidth >> 1) - 3, y, 8 + 16);
				graphics.drawSubstring(rankNames, rankLevels[board.humanSide] << 1, 2,
						(DisplayHost.screenWidth >> 1) + 3, y, 20);
			}

			// 没有降级？
			else {
				graphics.drawString("仍为", (DisplayHost.screenWidth >> 1) - 3, y, 8 + 16);
				graphics.drawSubstring(rankNames, rankLevels[board.humanSide] << 1, 2,
						(DisplayHost.screenWidth >> 1) + 3, y, 20);
			}
			break;

		// 退出？
		case 33:

			graphics.drawString("要退出吗？", DisplayHost.screenWidth >> 1, y, 17);
			y = y + 14;
			graphics.drawString("将被自动判负。", DisplayHost.screenWidth >> 1, y, 17);
			y = y + 14;

			drawRightSoftKey(graphics, "返回", 0xffffff);
			break;

		// 投降？
		case 34:

			graphics.drawString("要投降吗？", DisplayHost.screenWidth >> 1, y, 17);
			y = y + 14;
			graphics.drawString("将被判负。", DisplayHost.screenWidth >> 1, y, 17);
			y = y + 14;

			drawRightSoftKey(graphics, "返回", 0xffffff);
			break;
		}

		// 绘制左软键功能提示
		drawLeftSoftKey(graphics, "确定", 0xffffff);
	}

	// 左软键提示
	private void drawLeftSoftKey(Graphics graphics, String label, int argb) {
		graphics.setColor(argb);
		graphics.drawString(label, 6, DisplayHost.screenHeight - 14, 20);
	}

	// 右软键提示
	private void drawRightSoftKey(Graphics graphics, String label, int argb) {
		graphics.setColor(argb);
		// TOP|RIGHT anchor right-aligns the label 6 px from the right edge.
		graphics.drawString(label, DisplayHost.screenWidth - 6, DisplayHost.screenHeight - 14, 8 + 16);
	}

	// 绘制带边框的面板
	// 参数：graphics＝笔刷 x＝X坐标 y＝Y坐标 width＝宽度 height＝高度 fillColor＝填充色 bottomColor＝边框色
	public void drawPanel(Graphics graphics, int x, int y, int width, int height, int fillColor, int bottomColor) {

		// 填充背景色
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, width, height);

		// 边框
		graphics.setColor(bottomColor);
		graphics.drawRect(x, y, width - 1, height - 1);
	}

	// 显示游戏菜单
	private void paintGameMenu(Graphics graphics) {
		// 6行
		int y = 15;
		// 绘制面板
		drawPanel(graphics, (DisplayHost.screenWidth >> 1) - 30, y - 6, 60, 96, 0x2AA60C, 0x010B47);

		for (int i = 0; i < 6; i++) {
			// 重置文字色
			graphics.setColor(0xffffff);

			// Item i starts at i*4; offsets 24 and 28 swap in the "off" texts.
			int offset = i << 2;

			switch (i) {

			// 音效？
			case 2:

				// 没开音效？
				if (SoundPlayer.soundLevel == 0) {

					// 改用“音效 关”
					offset = 24;
				}
				break;

			// 震动？
			case 3:
				if (!DisplayHost.vibrationOn) {
					offset = 28;
				}
				break;
			}

			// 高亮显示（黄色）
			if (menuIndex == i) {
				graphics.setColor(0xffff00);
			}

			// 绘制文字
			graphics.drawSubstring(gameMenuItems, offset, 4, (DisplayHost.screenWidth >> 1), y + 14 * i, 17);
		}
	}

	// 显示布阵菜单
	// 参数：graphics＝笔刷
	private void paintDeployMenu(Graphics graphics) {

		int y = 30;

		// 绘制面板
		drawPanel(graphics, (DisplayHost.screenWidth >> 1) - 30, y - 6, 60, 68, 0x2AA60C, 0x010B47);

		for (int i = 0; i < 4; i++) {

			// 重置文字色
			graphics.setColor(0xffffff);

			int offset = i << 2;

			// 高亮显示（黄色）
			if (menuIndex == i) {
				graphics.setColor(0xffff00);
			}

			// 绘制文字
			graphics.drawSubstring(deployMenuItems, offset, 4, (DisplayHost.screenWidth >> 1), y + 14 * i, 17);
		}
	}

	// 显示阵形选择
	// 参数：graphics＝笔刷
	private void paintFormationMenu(Graphics graphics) {

		int y = 30;

		// 填充色
		graphics.setColor(0x2AA60C);
		graphics.fillRect((DisplayHost.screenWidth >> 1) - 40, y - 6, 80, 68);

		// 边框色
		graphics.setColor(0x010B47);
		graphics.drawRoundRect((DisplayHost.screenWidth >> 1) - 40, y - 6, 80, 68, 2, 2);

		for (int i = 0; i < 4; i++) {

			// 重置文字色
			graphics.setColor(0xffffff);

			int offset = i << 2;

			// 高亮显示（黄色）
			if (menuIndex == i) {
				graphics.setColor(0xffff00);
			}

			// 绘制文字
			graphics.drawSubstring(formationNames, offset, 4, (DisplayHost.screenWidth >> 1) - 10, y, 17);

			// 如果该档位未保存过？
			if ((savedSlotMask & (1 << i)) == 0) {
				// A slot with a clear bit is labelled empty, and handleFormationInput refuses to
				// load it.
				graphics.drawString("(空)", (DisplayHost.screenWidth >> 1) + 16, y, 20);
			}

			// 下一坐标
			y += 14;
		}

		// 底部条背景
		graphics.setColor(0x1372ED);
		graphics.fillRect(0, bottomBarY, DisplayHost.screenWidth, bottomBarHeight);
		drawLeftSoftKey(graphics, "选择", 0xffffff);
		drawRightSoftKey(graphics, "取消", 0xffffff);
	}

	// 显示主菜单
	// 参数：graphics＝笔刷
	private void paintMainMenu(Graphics graphics) {

		int y = 70;

		// 半透明面板
		fillTranslucentRect((DisplayHost.screenWidth >> 1) - 30, y - 6, 60, 68, 0xA0041247);

		// 灰色边框
		graphics.setColor(0xA0A0A0);
		// The panel fill above is ARGB with alpha 0xA0, which is 160 of 255, so the cover shows
		// through.
		graphics.drawRoundRect((DisplayHost.screenWidth >> 1) - 30, y - 6, 60, 68, 2, 2);

		for (int i = 0; i < 4; i++) {

			// 重置文字色
			graphics.setColor(0xffffff);

			int offset = i << 2;

			// 高亮显示（黄色）
			if (menuIndex == i) {
				graphics.setColor(0xffff00);
			}

			// 绘制文字
			graphics.drawSubstring(mainMenuItems, offset, 4, (DisplayHost.screenWidth >> 1), y + 14 * i, 17);
		}
	}

	// 显示游戏说明
	// 参数：graphics＝笔刷
	private void paintHelp(Graphics graphics) {

		// 绿色背景
		graphics.setColor(2263094);
		graphics.fillRect(0, 0, DisplayHost.screenWidth, DisplayHost.screenHeight);

		// 边框
		graphics.setColor(0);
		graphics.drawRect(2, 2, DisplayHost.screenWidth - 5, DisplayHost.screenHeight - 5);
		graphics.setColor(65331);
		graphics.drawRect(0, 0, DisplayHost.screenWidth - 1, DisplayHost.screenHeight - 1);
		graphics.setColor(2263094);
		graphics.drawRect(1, 1, DisplayHost.screenWidth - 3, DisplayHost.screenHeight - 3);

		// 不是第一页？
		if (helpPage > 0) {

			// 左箭头
			graphics.setColor(0xffff00);
			// Three copies one pixel apart give a yellow outline around the arrow.
			graphics.drawString("<", 2, 60, 20);
			graphics.drawString("<", 4, 60, 20);
			graphics.setColor(0xDD77C9);
			graphics.drawString("<", 3, 60, 20);
		}

		// 不是最后一页？
		if (helpPage < helpPageCount - 1) {

			// 右箭头
			graphics.setColor(0xffff00);
			graphics.drawString(">", 120, 60, 20);
			graphics.drawString(">", 118, 60, 20);
			graphics.setColor(0xDD77C9);
			graphics.drawString(">", 119, 60, 20);
		}

		// 绘制帮助文本
		int y = 13;
		graphics.setColor(0xffffff);

		// 开始行码
		int lineIndex = helpPage * helpLinesPerPage;

		// 每页最多helpLinesPerPage行，且不超过总行数
		for (int i = 0; i < helpLinesPerPage && lineIndex < helpLineTotal; i++, lineIndex++) {

			// Page p shows lines p*8 to p*8+7, stopping at the last line. Page 2 of 20 lines shows
			// lines 16..19.
			graphics.drawString(helpText.getLine(lineIndex), 10, y, 20);

			// 行间隔
			y = y + 12;
		}

		// 显示页码
		graphics.drawString("(" + (helpPage + 1) + "/" + helpPageCount + ")", DisplayHost.screenWidth >> 1,
				DisplayHost.screenHeight - 14, 17);

		// 右软键
		drawRightSoftKey(graphics, "返回", 0xffffff);
	}

	// 处理键盘（游戏说明界面用）
	// 参数：key＝键码
	private void handleHelpInput(int key) {

		switch (key) {

		// 右软键：返回上一个界面
		case -7:
			requestScreen(returnScreen);
			break;

		// 下页？
		case -4:
		case 54:

			// 往后翻
			helpPage++;

			// 如果页数＞＝最大页数…
			if (helpPage >= helpPageCount) {

				// 定住在最后一页
				helpPage = helpPageCount - 1;
			}
			break;

		// 上页？
		case -3:
		case 52:

			// 往前翻
			helpPage--;

			// 如果页数＜0…
			if (helpPage < 0) {

				// 定住在第一页
				helpPage = 0;
			}
			break;
		}
	}

	// 显示棋盘界面
	// 参数：graphics＝笔刷
	private void paintBoard(Graphics graphics) {
		// The cursor and footer draw every frame; the other three parts draw only when their dirty
		// flag is set.
		paintInfoPanel(graphics); // 个人信息框（左边）
		paintTiles(graphics); // 棋盘
		paintSidebar(graphics); // 右边滚动条
		paintCursor(graphics); // 光标
		paintFooterHelp(graphics); // 底部条
	}

	// 显示不能交换的原因并发出提示音
	// 参数：reason＝原因代码
	private void showSwapRefusal(int reason) {
		// Reason codes 1..4 map to dialogs 10, 7, 9 and 8. Any other code shows no dialog, but the
		// alert still plays.
		switch (reason) {
		case 1: {
			showDialog(10);
		}
			break;
		case 2: {
			showDialog(7);
		}
			break;
		case 3: {
			showDialog(9);
		}
			break;
		case 4: {
			showDialog(8);
		}
			break;
		default:
			break;
		}
		alertSound.play();
	}

	// 处理键盘（布阵界面用）
	// 参数：key＝键码
	private void handleDeployInput(int key) {

		switch (key) {

		// 左软键：布阵菜单
		case -6:
			requestScreen(21);
			break;
		// *键：开始战斗
		case 42: {
			// 对战界面
			requestScreen(16);
			// 光标放到中间
			cursorCol = 8;
			cursorRow = 8;
			// 已选中设为-1
			selectedCol = -1;
			selectedRow = -1;
			// 设定右边滚动条的状态
			scrollToRow(cursorCol, cursorRow);
			// These are the same start-of-battle steps as the deploy menu's first item, including
			// saving to slot 4.
			selectSound.play();

			// 保存当前布阵
			saveFormation(4);
			break;
		}

		// 选中或交换棋子
		case 53:
			// 获取目标方格索引
			int destIdx = board.squareIndex(cursorCol, cursorRow);

			// 光标位置有棋子？
			if (destIdx >= 0) {

				// 目标棋子属于哪一方
				int destSide = board.getSide(cursorCol, cursorRow);

				// 目标是己方？
				if (destSide == board.humanSide) {

					// 已经选中了一个棋子？
					if (selectedCol >= 0) {

						// 获取已选定棋子的方格索引
						int selectedIdx = board.squareIndex(selectedCol, selectedRow);

						// 获取选中棋子种类（只取低4位）
						int selectedType = board.cells[selectedIdx] & 0x000F;
						// 获取目标棋子种类（只取低4位）
						int targetType = board.cells[destIdx] & 0x000F;

						// Each piece is checked against the other's square. A positive
						// classifyCell result is a reason code that aborts the swap with the
						// selection kept and the board not marked dirty.
						int selectedX = board.offsetX(selectedCol, selectedRow);
						int selectedY = board.flipCoordinate(selectedCol, selectedRow);
						int targetX = board.offsetX(cursorCol, cursorRow);
						int targetY = board.flipCoordinate(cursorCol, cursorRow);

						// 选中棋子能否放到目标位置
						int blockedBySelected = board.classifyCell(selectedType, targetX, targetY);

						// 不能放，提示原因
						if (blockedBySelected > 0) {
							showSwapRefusal(blockedBySelected);
							return;
						}
						// 目标棋子能否放到选中位置
						int blockedByTarget = board.classifyCell(targetType, selectedX, selectedY);

						// 不能放，提示原因
						if (blockedByTarget > 0) {
							showSwapRefusal(blockedByTarget);
							return;
						}
						int selectedSlot = board.getSlot(selectedCol, selectedRow);
						int targetSlot = board.getSlot(cursorCol, cursorRow);
						board.swapSquares(selectedSlot, destSide, targetSlot, destSide);
						// 取消选中
						selectedCol = -1;
						selectedRow = -1;
					} else {

						// 记录点选位置
						selectedCol = cursorCol;
						selectedRow = cursorRow;
					}
				}
				// 不是己方棋子
				else {
					// An opponent piece and an empty square both show dialog 11.
					showDialog(11);
				}
			} else {
				showDialog(11);
			}

			// 标识棋盘状态改变
			boardDirty = true;
			break;

		// 其它键移动光标
		default:
			handleCursorKey(key);
			break;
		}
	}

	// 处理键盘（对战界面用）
	// 参数：key＝键码
	private void handleBattleInput(int key) {
		switch (key) {
		case -6:
			// 游戏菜单
			requestScreen(20);
			break;
		case 53:
			// 获取目标方格索引
			int destIdx = board.squareIndex(cursorCol, cursorRow);
			// 光标位置有棋子？
			if (destIdx >= 0) {
				// 目标棋子属于哪一方
				int destSide = board.getSide(cursorCol, cursorRow);

				// 目标是己方？
				if (destSide == board.humanSide) {

					// 记录点选位置
					selectedCol = cursorCol;
					selectedRow = cursorRow;

				}
				// 己方棋子已点选，攻击对方棋子
				else if (selectedCol >= 0) {
					board.setSelection(selectedCol, selectedRow, cursorCol, cursorRow);
					int result = board.tryMove(selectedCol, selectedRow, cursorCol, cursorRow);
					if (result > 0) {
						// A positive result starts the 16-frame animation; updateBattle
						// resolves the capture and passes the turn when it ends.
						board.moveFrames = 16;

					} else {
						// Negative codes map to dialogs: -999 to 25; -888, -200, -100 and -4..-1
						// to 23; -7 and -5 to 24. Any other code only plays the alert.
						alertSound.play();
						switch (result) {
						case -999:
							showDialog(25);
							break;
						case -888:
						case -200:
						case -100:
						case -4:
						case -3:
						case -2:
						case -1:
							showDialog(23);
							break;
						case -7:
						case -5:
							showDialog(24);
							break;
						default:
							break;
						}
					}

					// 取消选中
					selectedCol = -1;
					selectedRow = -1;
				}
			}
			// 空位且已选中棋子：移动
			else if (selectedCol >= 0) {

				// isLegalMove results use the same code mapping as tryMove below, without -999 and
				// -888.
				int result = board.isLegalMove(selectedCol, selectedRow, cursorCol,
						cursorRow);
				if (result > 0) {
					board.setSelection(selectedCol, selectedRow, cursorCol, cursorRow);

					// 移动棋子
					board.movePiece(selectedCol, selectedRow, cursorCol, cursorRow);
					board.moveFrames = 16;
				} else {
					alertSound.play();
					switch (result) {
					case -200:
					case -100:
					case -4:
					case -3:
					case -2:
					case -1:
						showDialog(23);
						break;
					case -7:
					case -5:
						showDialog(24);
						break;
					default:
						break;
					}
				}
				// 取消选中
				selectedCol = -1;
				selectedRow = -1;
			}
			boardDirty = true;
			break;
		default:

			// 其它键移动光标
			handleCursorKey(key);
			break;
		}
	}

	// 布阵界面每帧更新
	private void updateDeploy() {
		// 会话停留的时间累加（超过限定值就切换下一会话）
		tickDialog();
		// cursorFrame cycles 0..3 and paintCursor uses cursorFrame >> 1, so the cursor frame
		// changes every two ticks.
		cursorFrame++; // 光标闪动一次
		cursorFrame = cursorFrame & 3; // 取值范围0～3
	}

	// 棋子种类对应的头像表情
	public byte portraitFace(int type) {
		// Maps a piece type to a portrait face frame; types not listed use frame 1.
		switch (type) {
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

	// 对战界面每帧更新（电脑走棋、走棋动画和结果）
	private void updateBattle() {

		// 会话停留的时间累加（超过限定值就切换下一会话）
		tickDialog();
		// With no move animating, a side without a move is marked done and the match ends at
		// once: a loss if our bit is set in doneMask, otherwise a win. Then, if it is not our
		// turn, the computer moves and starts a 16-frame animation.
		cursorFrame++; // 光标闪动一次
		cursorFrame = cursorFrame & 3; // 取值范围0～3

		// 没有正在进行的走棋动画？
		if (board.moveFrames == 0) {

			// 如果当前一方已无棋可走…
			if (!board.hasMove(board.currentPlayer)) {

				// 标记这一方出局
				board.markPlayerDone(board.currentPlayer);

				// 轮到下一方
				board.nextPlayer();

				// 如果我方已出局…
				if ((1 << board.humanSide & board.doneMask) > 0) {

					// 输了
					requestScreen(19);
				} else {

					// 赢了
					requestScreen(18);
				}
			}

			// 不是轮到我方？
			if (board.currentPlayer != board.humanSide) {

				// 电脑走一步
				board.makeComputerMove(board.currentPlayer);

				// 设定走棋动画时间
				board.moveFrames = 16;
			}
		}
		// 正在播放走棋动画
		else {

			// The animation lasts 16 frames. While moveFrames is 15..9 the cursor sits on the
			// source, and at 8..0 it sits on the target. The capture is resolved only on the frame
			// moveFrames reaches 0.
			board.moveFrames--;

			// 前半段光标停在起点
			if (board.moveFrames > 8) {

				cursorCol = board.fromX;
				cursorRow = board.fromY;

				scrollToRow(board.fromX, board.fromY);

			} else {

				// 后半段光标停在终点
				cursorCol = board.toX;
				cursorRow = board.toY;

				scrollToRow(board.toX, board.toY);
				// 动画结束
				if (board.moveFrames == 0) {
					// 发生了吃子？
					if (board.targetIndex >= 0) {
						// 走棋的棋子是否阵亡
						boolean selectedLost = (board.cells[board.selectedIndex] & ChessGame.disabledFlag) > 0;
						// 目标棋子是否阵亡
						boolean targetLost = (board.cells[board.targetIndex] & ChessGame.disabledFlag) > 0;
						int selectedSide = board.selectedIndex / ChessGame.rowWidth;
						int targetSide = board.targetIndex / ChessGame.rowWidth;
						int targetType = board.cells[board.targetIndex] & 0xF;
						int selectedType = board.cells[board.selectedIndex] & 0xF;
						// The side is recovered as cell index / rowWidth, because each side's
						// pieces occupy rowWidth consecutive cells. This branch covers our piece
						// as the mover; the else branch covers an opponent piece attacking.
						if (selectedSide == board.humanSide) {
							if (selectedLost && targetLost) {
								// 同归于尽
								showDialog(20);
								// portraitIndex[0] is our portrait, drawn lower, and [1] is the
								// opponent's, drawn upper. The side that lost nothing gets frame
								// 0; the other gets portraitFace of its lost piece.
								portraitIndex[0] = portraitFace(selectedType);
								portraitIndex[1] = portraitFace(targetType);
								attackSound.play();
							} else {
								// 对方棋子阵亡
								if (targetLost) {
									showDialog(18);
									portraitIndex[0] = 0;
									portraitIndex[1] = portraitFace(targetType);
									moveSound.play();
								}

								// 我方棋子阵亡
								if (selectedLost) {
									showDialog(19);
									portraitIndex[1] = 0;
									portraitIndex[0] = portraitFace(selectedType);
									attackSound.play();
								}
							}
							// 对方司令阵亡
							if ((targetType == 11) && targetLost) {
								showDialog(21);
								portraitIndex[0] = 0;
							}
							// 我方司令阵亡
							if ((selectedType == 11) && selectedLost) {
								showDialog(22);
								portraitIndex[1] = 0;
							}
							// 吃掉对方军旗
							if ((targetType == 1) && targetLost) {
								// Losing a type 1 piece ends the match at once: the owner is
								// marked done and the result screen is requested. nextPlayer below
								// still runs.
								requestScreen(18);
								portraitIndex[0] = 0;
								board.markPlayerDone(targetSide);
							}
							// 我方军旗被吃
							if ((selectedType == 1) && selectedLost) {
								requestScreen(19);
								portraitIndex[1] = 0;
								board.markPlayerDone(selectedSide);
							}
						} else {
							// 同归于尽
							if (selectedLost && targetLost) {
								showDialog(20);
								portraitIndex[1] = portraitFace(selectedType);
								portraitIndex[0] = portraitFace(targetType);
								attackSound.play();
							} else {

								// 我方棋子阵亡
								if (targetLost) {
									showDialog(19);
									portraitIndex[1] = 0;
									portraitIndex[0] = portraitFace(targetType);
									attackSound.play();
								}
								// 对方棋子阵亡
								if (selectedLost) {
									showDialog(18);
									portraitIndex[0] = 0;
									portraitIndex[1] = portraitFace(selectedType);
									moveSound.play();
								}
							}
							// 对方司令阵亡
							if ((selectedType == 11) && selectedLost) {
								showDialog(21);
								portraitIndex[0] = 0;
							}
							// 我方司令阵亡
							if ((targetType == 11) && targetLost) {
								showDialog(22);
								portraitIndex[1] = 0;
							}
							// 对方军旗被吃
							if ((selectedType == 1) && selectedLost)
							{
								requestScreen(18);
								portraitIndex[0] = 0;
								board.markPlayerDone(selectedSide);
							}
							// 我方军旗被吃
							if ((targetType == 1) && targetLost)
							{
								requestScreen(19);
								portraitIndex[1] = 0;
								board.markPlayerDone(targetSide);
							}
						}

						// 个人信息有更动
						infoDirty = true;
					}

					// 轮到下一方
					board.nextPlayer();
				}
			}
		}
	}

	// 处理光标键
	// 参数：key＝键码
	private void handleCursorKey(int key) {

		// Columns run 6..10 with two players and 0..16 with four. On row 8, columns 7 and 9 are
		// skipped in the direction of travel.
		switch (key) {

		// 右？
		case -4:
		case 54:

			// 往右动
			cursorCol++;

			// 如果是两人对战…
			if (ChessGame.playerCount == 2) {

				// X坐标不能＞10
				if (cursorCol > 10) {

					// 归10
					cursorCol = 10;
				}
			}
			// 四人对战…
			else {

				// X坐标不能＞16
				if (cursorCol > 16) {

					// 归16
					cursorCol = 16;
				}
			}

			// 如果是中线?
			if (cursorRow == 8) {

				// 跳过中线上不可用的位置
				if (cursorCol == 7) {
					cursorCol = 8;
				}

				if (cursorCol == 9) {
					cursorCol = 10;
				}
			}

			// 标记更改
			boardDirty = true;
			break;

		// 左？
		case -3:
		case 52:

			// 往左动
			cursorCol--;

			// 如果是两人对战…
			if (ChessGame.playerCount == 2) {

				// X坐标不能＜6
				if (cursorCol < 6) {

					// 定在6
					cursorCol = 6;
				}
			}
			// 四人对战…
			else {

				// X坐标不能＜0
				if (cursorCol < 0) {

					// 定在0
					cursorCol = 0;
				}
			}

			// 如果是中线?
			if (cursorRow == 8) {

				// 跳过中线上不可用的位置
				if (cursorCol == 7) {
					cursorCol = 6;
				}

				if (cursorCol == 9) {
					cursorCol = 8;
				}
			}

			// 标记更改
			boardDirty = true;
			break;

		// 下？（Y坐标变大）
		case -2:
		case 56:

			// 往下动
			cursorRow++;

			// 不能超过最后一排
			if (cursorRow > 16) {
				// Rows run 0..16, and rows 6, 7, 9 and 10 hold no squares. Moving down from 5
				// lands on 8, and from 8 on 11.
				cursorRow = 16;
			}

			// 跳过没有棋格的排
			if (cursorRow > 5) {

				if (cursorRow < 8) {
					cursorRow = 8;
				}

				else if (cursorRow > 8 && cursorRow < 11) {
					cursorRow = 11;
				}
			}

			// 中线上不可用的位置直接跳过
			if (cursorRow == 8) {

				// In column 7 or 9 the cursor passes straight over row 8.
				if (cursorCol == 7 || cursorCol == 9) {
					cursorRow = 11;
				}
			}

			// 如果是两人对战，让光标保持在可见范围内
			if (ChessGame.playerCount == 2) {
				// In two-player mode mapDisplayRow gives the display row. scrollRow advances until
				// that row is among the six visible ones, capped at totalRows - visibleRows = 7.
				int displayRow = board.mapDisplayRow(cursorRow); // 显示排码
				while (displayRow >= scrollRow + visibleRows) {
					// 递增滚动条
					scrollRow++;
					if (scrollRow > (totalRows - visibleRows)) {
						scrollRow = (totalRows - visibleRows);
					}

					// 更改
					sidebarDirty = true;
				}
			}

			// 更改
			boardDirty = true;
			break;

		// 上？（Y坐标变小）
		case -1:
		case 50:

			// 往上动
			cursorRow--;

			// 不能小于第一排
			if (cursorRow < 0) {
				cursorRow = 0;
			}

			// 跳过没有棋格的排
			if (cursorRow > 5) {

				if (cursorRow < 8) {
					cursorRow = 5;
				}

				else if (cursorRow > 8 && cursorRow < 11) {
					cursorRow = 8;
				}
			}

			// 中线上不可用的位置直接跳过
			if (cursorRow == 8) {

				if (cursorCol == 7 || cursorCol == 9) {
					cursorRow = 5;
				}
			}

			// 如果是两人对战，让光标保持在可见范围内
			if (ChessGame.playerCount == 2) {
				// Scrolling up mirrors the down case, stopping at 0.
				int displayRow = board.mapDisplayRow(cursorRow); // 显示排码
				while (displayRow < scrollRow) {
					// 开始滚动
					scrollRow--;
					if (scrollRow < 0) {
						scrollRow = 0;
					}

					// 更改
					sidebarDirty = true;
				}
			}

			// 更改
			boardDirty = true;
			break;

		// 数字键0？
		case '0':

			// 已有选中的吗？
			if (selectedCol >= 0) {

				// 光标回到选中位置
				cursorCol = selectedCol;
				// Key 0 returns the cursor to the selected piece. The selection is cleared even
				// when nothing was selected.
				cursorRow = selectedRow;
			}

			// 重置选中坐标
			selectedCol = -1;
			selectedRow = -1;
			break;

		// 数字键3：向上滚动
		case '3':

			// Keys 3 and 9 page by three rows within 0..7 in either player mode.
			scrollRow -= 3;

			// 防止越界
			if (scrollRow < 0) {
				scrollRow = 0;
			}

			// 更改
			sidebarDirty = true;
			boardDirty = true;
			break;

		// 数字键9：向下滚动
		case '9':

			scrollRow += 3;

			// 防止越界
			if (scrollRow > (totalRows - visibleRows)) {
				scrollRow = (totalRows - visibleRows);
			}

			// 更改
			sidebarDirty = true;
			boardDirty = true;
			break;
		}
	}

	// 重画棋盘
	// 参数：graphics＝笔刷
	private void paintTiles(Graphics graphics) {

		// 棋盘没有更改？
		if (!boardDirty) {
			// The previous board stays on screen until boardDirty is set. When drawn, the right
			// half uses 8192 (FLIP_HORIZONTAL). Once scrollRow > 0, a lower half 126 px further
			// down uses 16384 (FLIP_VERTICAL) and 180 (ROTATE_180).
			return;
		}

		// 计算棋盘开始Y坐标
		int tileY = boardOriginY - cellHeight * scrollRow;

		// 画上棋盘（左半边）
		directGraphics.drawImage(boardImage, boardOriginX, tileY, 20, 0);

		// 画上棋盘（右半边，水平翻转）
		directGraphics.drawImage(boardImage, boardRightX, tileY, 20, 8192);

		// 如果滚动条动过…
		if (scrollRow > 0) {

			// 下半部分的开始位置
			tileY += 126;

			// 画下半边（左边，垂直翻转）
			directGraphics.drawImage(boardImage, boardOriginX, tileY, 20, 16384);

			// 画下半边（右边，旋转180度）
			directGraphics.drawImage(boardImage, boardRightX, tileY, 20, 180);
		}

		// 画上棋子
		board.paint(graphics);

		// 标识棋盘已刷新
		boardDirty = false;
	}

	// 重画滚动条（两端图标+背景条+滑块）
	// 参数：graphics＝笔刷
	private void paintSidebar(Graphics graphics) {

		// 滚动条没有更改？
		if (!sidebarDirty) {
			return;
		}

		// 画上上面的图标（右边）
		iconSprite.draw(graphics, DisplayHost.screenWidth - sidebarWidth, 0, 0, 0);

		// 画上下面的图标（右边）
		int y = DisplayHost.screenHeight - sidebarTopMargin - bottomBarHeight;
		// The lower icon sits above the 11-px margin and the 15-px bottom bar.
		iconSprite.draw(graphics, DisplayHost.screenWidth - sidebarWidth, y, 0, 1);

		// 画上深绿色的背景条
		graphics.setColor(0x008000);
		graphics.fillRect(DisplayHost.screenWidth - sidebarWidth, sidebarTopMargin, sidebarWidth,
				sidebarRowHeight * totalRows);

		// 画上绿色的滑块
		graphics.setColor(0x00FF00);
		// The track is 13 * 7 = 91 px high starting at y 11. The thumb is 6 * 7 = 42 px at 11 +
		// 7*scrollRow; at scrollRow 7 it spans 60..102, the end of the track.
		int thumbY = sidebarTopMargin + sidebarRowHeight * scrollRow;
		graphics.fillRect(DisplayHost.screenWidth - sidebarWidth, thumbY, sidebarWidth, sidebarRowHeight
				* visibleRows);

		// 已处理完更改
		sidebarDirty = false;
	}

	// 画出光标和选中标记
	// 参数：graphics＝笔刷
	private void paintCursor(Graphics graphics) {

		// 2人局？
		int x = cursorCol;
		int y = cursorRow;
		if (ChessGame.playerCount == 2) {
			// Two-player games use columns 6..10 only, so subtracting 6 puts column 6 at the
			// board's left edge.
			x -= 6;
			y = board.mapDisplayRow(cursorRow);
		}

		// 计算光标的屏幕坐标
		x = boardOriginX + x * cellWidth + 1;
		// Example: column 8 in a two-player game becomes 2, so x = 25 + 2*20 + 1 = 66. Rows above
		// scrollRow give a negative y.
		y = boardOriginY + (y - scrollRow) * cellHeight - 1;

		// 画上光标
		cursorSprite.draw(graphics, x, y, cursorFrame >> 1, 0);

		// 有选中的棋子？
		if (selectedCol >= 0) {

			int selectX = selectedCol;
			int selectY = selectedRow;

			// 如果是两人对战…
			if (ChessGame.playerCount == 2) {

				// 按偏移量转换
				selectX -= 6;
				selectY = board.mapDisplayRow(selectedRow);
			}

			// 计算选中标记的屏幕坐标
			x = boardOriginX + selectX * cellWidth + 1;
			y = boardOriginY + (selectY - scrollRow) * cellHeight - 1;

			// 画上选中标记
			cursorSprite.draw(graphics, x, y, cursorFrame >> 1, 1);
		}
	}

	// 按指定位置调整右侧滚动条位置
	private void scrollToRow(int col, int row) {

		// 两人模式？
		if (ChessGame.playerCount == 2) {

			// 让指定排显示在第3排附近
			scrollRow = board.mapDisplayRow(row) - 2;

			// 越界？
			if (scrollRow < 0) {

				// 定位为0
				scrollRow = 0;
			}

			// 越界？
			if (scrollRow > (totalRows - visibleRows)) {

				// 定位最大
				scrollRow = (totalRows - visibleRows);
			}

			// 标识更改
			sidebarDirty = true;
			boardDirty = true;
		}
	}

	// 显示左边个人信息框（头像、官衔、经验）
	public void paintInfoPanel(Graphics graphics) {

		// 信息没有更改？
		if (!infoDirty) {
			// Code that changes ranks, portraits or experience must set infoDirty, or the old
			// panel stays visible.
			return;
		}

		// 画出橙色背景
		graphics.setColor(0xE69D00);
		graphics.fillRect(0, 0, 25, 113);

		// 对方头像（上）
		paintPortrait(graphics, 1, 1, portraitIndex[1], 1);

		// 我方头像（下）
		paintPortrait(graphics, 1, 70, portraitIndex[0], 0);

		// 写官衔文字
		graphics.setColor(0xFFFFFF);
		graphics.drawSubstring(rankNames, rankLevels[0] << 1, 2, 1, 92, 20);
		graphics.drawSubstring(rankNames, rankLevels[1] << 1, 2, 1, 23, 20);

		// 经验条
		graphics.setColor(0xFF0000);
		// expPoints 0..100 gives a bar 0..20 px wide inside the 21-px frame.
		graphics.fillRect(1, 106, expPoints / 5, 4);
		graphics.setColor(0x000000);
		graphics.drawRect(1, 106, 21, 4);

		// 处理完更改
		infoDirty = false;
	}

	// 显示个人头像帽子／衣服等
	// 参数：graphics＝笔刷 x＝X坐标 y＝Y坐标 index＝表情帧 side＝方号
	private void paintPortrait(Graphics graphics, int x, int y, int index, int side) {
		faceSprite.draw(graphics, x, y + 8, index, 0);

		// rankLevels selects the cap and suit frames, so it must stay within 0..10 here as well.
		capSprite.draw(graphics, x, y, rankLevels[side], side);

		suitSprite.draw(graphics, x, y + 18, rankLevels[side], 0);
	}

	// 开始一场新的战斗
	// 参数：resetBoard＝是否重新随机对方官衔
	private void startBattle(boolean resetBoard) {

		// 清空棋盘
		board.resetBoard();

		// 从本地存储空间恢复棋盘
		loadFormation(4);

		// 我方第一个棋子
		int flagCell = board.cells[board.toIndex(0, board.humanSide)];

		boolean flagDisabled = (flagCell & ChessGame.disabledFlag) > 0;

		// A first piece carrying disabledFlag ends setup here. The cursor, dirty flags, portraits,
		// turn order and opponent ranks keep their previous values.
		if (flagDisabled) {
			return;
		}

		// 光标放到该棋子位置
		cursorCol = board.getColumn(flagCell);
		cursorRow = board.getRow(flagCell);

		// 重置选择状态
		selectedCol = -1;
		selectedRow = -1;

		// scrollToRow acts only in two-player mode.
		scrollToRow(cursorCol, cursorRow); // 根据光标初始位置调整滚动条的位置

		// 标识棋盘和滚动条已更改
		boardDirty = true;
		infoDirty = true;
		sidebarDirty = true;

		portraitIndex[0] = 0;
		portraitIndex[1] = 0;

		// 设定先手的一方，下一局轮换
		board.currentPlayer = (byte) firstPlayer;
		// The first mover rotates each battle; with four players it runs 0, 1, 2, 3, 0, and so on.
		firstPlayer++;
		firstPlayer = firstPlayer % (ChessGame.playerCount);

		if (resetBoard) {
			for (int i = 0; i < ChessGame.playerCount; i++) {
				if (i != board.humanSide) {
					// Opponents are drawn from 0..6 while our rank is 6 or lower, and from 0..10
					// above that.
					if (rankLevels[board.humanSide] <= 6) {
						rankLevels[i] = randomInRange(0, 6);
					} else {
						rankLevels[i] = randomInRange(0, 10);
					}
				}
			}
		}

	}

	// 读取会话数据
	private void loadDialogs() {

		DataInputStream dataInput = null;
		try {
			dataInput = new DataInputStream("".getClass().getResourceAsStream("/dlg"));

			// 读取内容
			dialogCount = dataInput.readUnsignedByte();
			// Resource layout: an unsigned byte count, then per entry a byte next-dialog code, a
			// byte length and a big-endian short offset into the footer text. A read error leaves
			// the arrays filled only as far as reading got, or null if it failed before
			// allocation.
			dialogCodes = new byte[dialogCount];
			dialogLengths = new byte[dialogCount];
			dialogOffsets = new short[dialogCount];
			for (int i = 0; i < dialogCount; i++) {
				dialogCodes[i] = dataInput.readByte();
				dialogLengths[i] = dataInput.readByte();
				dialogOffsets[i] = dataInput.readShort();
			}
		} catch (Exception _ex) {
		}
		// Closing has its own try so that a stream that never opened is passed over; the
		// NullPointerException is caught here.
		try {
			dataInput.close();
		} catch (Exception _ex) {
		}

		dataInput = null;
	}

	// 显示一条对话
	// 参数：code＝对话序号
	public void showDialog(int code) {

		// 显示对话
		dialogIndex = code;

		// 重置时间
		dialogTimer = 0;
	}

	// 累加对话停留时间
	private void tickDialog() {

		// 对话存在？
		if (dialogIndex >= 0) {

			// 过了多久时间了
			dialogTimer++;

			// 大于20时切换到下一对话
			if (dialogTimer > 20) {

				// 下一对话
				showDialog(dialogCodes[dialogIndex]);
			}
		}
	}

	// 显示底部条、提示
	// 参数：graphics＝笔刷
	private void paintFooterHelp(Graphics graphics) {

		// 画出底部条
		graphics.setColor(0x1372ED);
		// dialogOffsets and dialogLengths give the start and length within the text below. Both
		// must fall inside it, or drawSubstring throws.
		graphics.fillRect(0, bottomBarY, DisplayHost.screenWidth, bottomBarHeight);

		graphics.setColor(0xffffff);

		// 显示白色的文字
		graphics.drawSubstring(
				"开始布阵按 2 4 6 8 移动光标按 5 选择棋子按 0 取消选择再移到其他棋子按5交换按左软键游戏菜单按 * 键开始战斗军旗必须放在大本营地雷必须放在后两排炸弹不许放在第一排行营不许布置棋子这里没有你的棋子开始战斗按方向键移动光标按 5 选择棋子按 0 取消选择再移到新位置按5移动按左软键游戏菜单我方棋子大我方棋子小同归于尽干掉对方司令我方司令阵亡无法移动到这里该棋子无法移动不能吃行营里的棋子",
				dialogOffsets[dialogIndex], dialogLengths[dialogIndex], DisplayHost.screenWidth >> 1,
				DisplayHost.screenWidth - 14, 17);
	}

	// 结算经验值
	public void settleExperience() {

		// 其它各方的官衔总和
		int totalRank = 0;
		for (int i = 0; i < ChessGame.playerCount; i++) {
			if (i != board.humanSide) {
				totalRank += rankLevels[i];
			}
		}
		// 升降了几级
		levelGain = 0;

		// Any screen other than 18 is settled as a loss. The exit confirmation relies on this by
		// setting screen to 19 before calling.
		if (screen == 18) {

			// 胜利时：对方官衔平均值×10－我方官衔×5（至少获取10经验）
			int factor = totalRank * 10 / (ChessGame.playerCount - 1) - (rankLevels[board.humanSide] * 5);

			// 最少也要获取10个经验
			if (factor < 10) {
				// Win example with two players, opponent rank 4 and own rank 2: 4*10/1 - 2*5 = 30.
				// With four players whose opponent ranks sum to 9, the first term is 9*10/3 = 30.
				// The divisor playerCount - 1 needs at least two players.
				factor = 10;
			}
			expGain = factor;

			// 加上本次经验值
			expPoints += factor;

			// 每100经验升一级
			levelGain = expPoints / 100;
			// Example: 80 + 30 = 110 gives levelGain 1. The rank rises by one and 10 points
			// remain.
			if (expPoints >= 100) {

				rankLevels[board.humanSide] += expPoints / 100;
				expPoints %= 100;
			}
		} else {

			// 失败时：我方官衔×10－对方官衔平均值×5（至少损失10经验）
			int factor = rankLevels[board.humanSide] * 10 - (totalRank * 5) / (ChessGame.playerCount - 1);

			// 最少也要损失10个经验
			if (factor < 10) {
				// Loss example with own rank 3 against an opponent at 6: 30 - 30 = 0, which is
				// raised to the floor of 10.
				factor = 10;
			}
			expGain = factor;

			// 减去本次经验值
			expPoints -= factor;

			// 降级？（调整官衔与经验）
			while (expPoints < 0) {
				// Each 100 points borrowed costs one rank. For example, 5 - 10 = -5 becomes 95
				// with levelGain 1.
				levelGain++;
				expPoints += 100;
			}
			rankLevels[board.humanSide] -= levelGain;
			expPoints %= 100;
		}

		// 保证等级在小兵～元帅范围
		if (rankLevels[board.humanSide] < 0) {
			levelGain += rankLevels[board.humanSide]; // levels below 0 were never lost
			// The rank is kept within 0..10 so that rank << 1 addresses a two-character name in
			// rankNames.
			rankLevels[board.humanSide] = 0;
			expPoints = 0; // 经验值变成0
		}
		if (rankLevels[board.humanSide] >= 10) {
			levelGain -= rankLevels[board.humanSide] - 10; // levels past 10 were never gained
			rankLevels[board.humanSide] = 10;
			// At the top rank the experience bar is shown full: 100 / 5 draws a 20-pixel bar.
			expPoints = 100;
		}
		// 保存本地数据
		saveStore.write((byte) rankLevels[board.humanSide], 0x10010001);
		// Both values are stored as bytes; rank 0..10 and experience 0..100 both fit.
		saveStore.write((byte) expPoints, 0x10010002);
		saveStore.save();
	}

	// 保存当前布阵到指定档位
	// 参数：slot＝档位ID
	public void saveFormation(int slot) {
		// The mask is reread from the store before the new bit is ORed in, so any other value held
		// in savedSlotMask is replaced.
		// 读取已保存档位标记
		savedSlotMask = saveStore.read(0x10010000);

		// 标记该档位已保存
		savedSlotMask |= (1 << slot);
		// Slots 0..3 are the formations in the selection menu, and slot 4 is the layout saved at
		// battle start and restored by startBattle. Five bits fit in the byte written here.
		saveStore.write((byte) savedSlotMask, 0x10010000);

		// Each slot owns 25 consecutive store positions; slot 2, for example, uses 50..74.
		// rowWidth must not exceed 25, or one slot's data runs into the next.
		int pos = slot * 25; // 位置偏移量

		// The loop walks rowWidth consecutive cells from our side's first piece and stores each
		// piece's offsetX and flipCoordinate. loadFormation reads them back in the same order.
		int cellIdx = board.toIndex(0, board.humanSide); // 我方第一个棋子的位置
		int cellVal = 0; // 方格数据
		for (int i = 0; i < ChessGame.rowWidth; i++) {

			cellVal = board.cells[cellIdx];
			int col = board.getColumn(cellVal);
			int row = board.getRow(cellVal);

			// 保存棋子位置
			saveStore.writeAt(board.offsetX(col, row), 0x107D0003, pos);
			saveStore.writeAt(board.flipCoordinate(col, row), 0x107D0080, pos);
			cellIdx++;
			pos++;
		}
		saveStore.save();
	}

	// 恢复指定档位的布阵
	// 参数：slot＝档位ID
	public void loadFormation(int slot) {
		// An unsaved slot leaves the board untouched. On a first run, startBattle therefore keeps
		// the layout produced by resetBoard.
		// 读取已保存档位标记
		savedSlotMask = saveStore.read(0x10010000);
		// 当前档位从来未保存过？
		if ((savedSlotMask & 1 << slot) == 0) {

			// 取消
			return;
		}
		// 本地存储数据的开始索引位置
		int pos = slot * 25; // 位置偏移量

		for (int i = 0; i < ChessGame.rowWidth; i++) {

			// Piece i takes the i-th saved coordinate pair, in the order saveFormation wrote
			// them.
			int x = saveStore.readAt(0x107D0003, pos);
			int y = saveStore.readAt(0x107D0080, pos);

			// 放置棋子
			board.setCell(i, board.humanSide, x, y);
			pos++;
		}
	}
}
