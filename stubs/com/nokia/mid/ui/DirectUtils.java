// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
// member that ArmyChessCanvas calls, done with MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	// 取得Graphics对应的DirectGraphics
	public static DirectGraphics getDirectGraphics(Graphics graphics) {
		return new DirectGraphics(graphics);
	}
}
