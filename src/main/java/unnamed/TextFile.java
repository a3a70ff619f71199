/*
 * Reads a UTF-8 resource one character at a time into a Vector of lines, splitting on newline and
 * dropping carriage returns, so lineCount and getLine serve lines by index once the constructor
 * returns.
 */
package unnamed;

import java.io.InputStreamReader;
import java.util.Vector;

/**
 * A UTF-8 text resource, one screen line per line.
 */
public class TextFile {

	public int lineCount; // 行数
	private Vector lines = new Vector(); // 各行文字

	// 参数：path＝资源名字
	public TextFile(String path) {
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader("".getClass().getResourceAsStream(path), "UTF-8");
			StringBuffer line = new StringBuffer();
			for (int c = reader.read(); c >= 0; c = reader.read()) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			// A last line with no trailing newline is still kept, while a final newline adds no
			// empty line after it.
			if (line.length() > 0) {
				lines.addElement(line.toString());
			}
		} catch (Exception _ex) {
		}
		// If the resource can't be opened, reader stays null and this close throws, which is
		// caught, leaving zero lines.
		try {
			reader.close();
		} catch (Exception _ex) {
		}
		lineCount = lines.size();
	}

	// 取第i行
	public String getLine(int i) {
		return (String) lines.elementAt(i);
	}
}
