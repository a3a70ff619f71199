package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * The player's progress in one RMS record. An id names a field of the record: bits 0-15 its byte
 * offset, bits 16-23 its length.
 */
public class SaveStore {

	private byte data[] = new byte[256]; // 记录内容（新手机上全为0）

	// 打开本地存储，读出已保存的记录
	public SaveStore() {
		try {
			RecordStore store = RecordStore.openRecordStore("armychess", true);
			if (store.getNumRecords() > 0) {
				data = store.getRecord(1);
			}
			store.closeRecordStore();
		} catch (Exception _ex) {
		}
	}

	// 读取字段的字节
	public int read(int id) {
		return readAt(id, 0);
	}

	// 写入字段的字节
	public void write(byte value, int id) {
		writeAt(value, id, 0);
	}

	// 读取字段内第pos个字节
	public int readAt(int id, int pos) {
		return data[(id & 0xFFFF) + pos];
	}

	// 写入字段内第pos个字节
	public void writeAt(int value, int id, int pos) {
		data[(id & 0xFFFF) + pos] = (byte) value;
	}

	// 把记录写入本地存储
	public void save() {
		try {
			RecordStore store = RecordStore.openRecordStore("armychess", true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception _ex) {
		}
	}
}
