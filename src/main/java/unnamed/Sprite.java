package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of equal cells: column frame, row row is the cell at (frame * width, row * height).
 */
public class Sprite {

	private Image image; // 精灵图
	public int width; // 每格的宽
	public int height; // 每格的高

	// 参数：path＝图片名字 width＝每格的宽 height＝每格的高
	public Sprite(String path, int width, int height) {
		this.image = ArmyChessCanvas.loadImage(path);
		this.width = width;
		this.height = height;
	}

	// 画出一格
	// 参数：(x,y)＝坐标 frame＝列 row＝行
	public void draw(Graphics graphics, int x, int y, int frame, int row) {
		ArmyChessCanvas.drawClipped(graphics, image, x, y, frame * width, row * height, width, height);
	}
}
