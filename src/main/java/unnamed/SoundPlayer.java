package unnamed;

import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One of the game's sounds, an MMAPI player made once from its MIDI resource. A phone without
 * sound leaves the player null and the game silent.
 */
public class SoundPlayer {

	public static final int SOUND_IDLE = 0; // 标题音乐
	public static final int SOUND_ATTACK = 1; // 我方棋子阵亡
	public static final int SOUND_MOVE = 2; // 对方棋子阵亡
	public static final int SOUND_ALERT = 3; // 提示音
	public static final int SOUND_SELECT = 4; // 开始战斗

	private static String paths[] = { "/idle.mid", "/attack.mid", "/move.mid", "/alert.mid", "/select.mid" };

	public static int defaultLevel = 100; // 音效打开时的音量
	public static int soundLevel = defaultLevel; // 当前音量（0表示关闭）

	private static Vector players = new Vector(); // 所有声音

	private Player player;

	// 参数：id＝声音编号
	public SoundPlayer(int id) {
		try {
			player = Manager.createPlayer("".getClass().getResourceAsStream(paths[id]), "audio/midi");
			player.realize();
		} catch (Exception _ex) {
			player = null;
		}
		players.addElement(this);
	}

	// 从头播放一次
	public void play() {
		start(1);
	}

	// 循环播放，直到停止
	public void playLoop() {
		start(-1);
	}

	private void start(int loopCount) {
		if (soundLevel == 0 || player == null) {
			return;
		}
		try {
			player.stop();
			player.setMediaTime(0);
			player.setLoopCount(loopCount);
			player.start();
		} catch (Exception _ex) {
		}
	}

	// 停止所有声音
	public static void stopAll() {
		for (int i = 0; i < players.size(); i++) {
			SoundPlayer sound = (SoundPlayer) players.elementAt(i);
			try {
				sound.player.stop();
			} catch (Exception _ex) {
			}
		}
	}
}
