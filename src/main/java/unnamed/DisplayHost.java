package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows a full-screen Canvas and runs the game's frames on one thread, about every
 * 100 ms. Each frame hands over the key pressed since the last one, then changeScreen, onTick
 * and paint into one offscreen image, which the Canvas shows.
 */
public class DisplayHost extends MIDlet implements Runnable {

	public static int screenWidth; // 屏幕宽
	public static int screenHeight; // 屏幕高
	public static boolean vibrationOn = true; // 震动开关

	static final int NO_KEY = 268435455; // 没有按键
	private static volatile int pendingKey = NO_KEY; // 上一帧以来按下的键
	private static Display display;

	private ArmyChessCanvas game;
	private Canvas canvas;
	private Image frame; // 离屏图片
	private volatile boolean running;

	protected void startApp() {
		// A resume after a pause keeps the game that is already running.
		if (game != null) {
			return;
		}
		display = Display.getDisplay(this);
		canvas = new Canvas() {
			protected void paint(Graphics graphics) {
				graphics.drawImage(frame, 0, 0, 20);
			}

			protected void keyPressed(int keyCode) {
				pendingKey = keyCode;
			}

			protected void pointerPressed(int x, int y) {
				game.onPointerPressed(x, y);
			}

			protected void pointerReleased(int x, int y) {
				game.onPointerReleased(x);
			}
		};
		canvas.setFullScreenMode(true);
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		frame = Image.createImage(screenWidth, screenHeight);
		display.setCurrent(canvas);
		game = new ArmyChessCanvas(this);
		game.loadResources();
		running = true;
		new Thread(this).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
	}

	// 游戏循环
	public void run() {
		Graphics graphics = frame.getGraphics();
		while (running) {
			long start = System.currentTimeMillis();
			int key = pendingKey;
			pendingKey = NO_KEY;
			if (key != NO_KEY) {
				game.onKeyPressed(key);
			}
			game.changeScreen();
			game.onTick();
			game.paint(graphics);
			canvas.repaint();
			canvas.serviceRepaints();
			delay(100 - (System.currentTimeMillis() - start));
		}
	}

	// 退出程序
	public void exit() {
		running = false;
		notifyDestroyed();
	}

	// 丢弃还未处理的按键
	public static void reset() {
		pendingKey = NO_KEY;
	}

	// 暂停当前线程
	public static void delay(long ms) {
		try {
			Thread.sleep(Math.max(ms, 0));
		} catch (InterruptedException e) {
		}
	}

	// 震动
	// 参数：strength＝强度 ms＝毫秒
	public static void vibrate(int strength, int ms) {
		if (vibrationOn) {
			display.vibrate(ms);
		}
	}
}
