// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: the two
// members that ArmyChessCanvas calls, done with MIDP 2.0's images with alpha and drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	private Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	// 用ARGB颜色填充多边形（按透明度混合）
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++) {
			left = Math.min(left, xPoints[xOffset + i]);
			right = Math.max(right, xPoints[xOffset + i]);
			top = Math.min(top, yPoints[yOffset + i]);
			bottom = Math.max(bottom, yPoints[yOffset + i]);
		}
		int width = right - left + 1;
		int height = bottom - top + 1;
		if (nPoints < 3 || width <= 0 || height <= 0) {
			return;
		}
		int[] pixels = new int[width * height];
		// A pixel is inside when a ray from its centre to the right crosses the outline an odd
		// number of times.
		for (int row = 0; row < height; row++) {
			double py = top + row + 0.5;
			for (int col = 0; col < width; col++) {
				double px = left + col + 0.5;
				boolean inside = false;
				for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
					int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
					int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
					if ((yi > py) != (yj > py) && px < xi + (py - yi) * (xj - xi) / (yj - yi)) {
						inside = !inside;
					}
				}
				if (inside) {
					pixels[col + row * width] = argbColor;
				}
			}
		}
		// An image with alpha is blended over what is drawn already.
		graphics.drawImage(Image.createRGBImage(pixels, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
	}

	// 画出翻转或旋转后的图片：0原样，8192左右翻转，16384上下翻转，180旋转半周
	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		int transform = Sprite.TRANS_NONE;
		switch (manipulation) {
		case 8192:
			transform = Sprite.TRANS_MIRROR;
			break;
		case 16384:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case 180:
			transform = Sprite.TRANS_ROT180;
			break;
		}
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}
}
