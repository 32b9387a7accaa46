/*
 * Holds one chunk of a stored file's bytes as a record. sequence is the chunk's key, and
 * nextOffset is the key of the chunk that follows, which makes the chain that FileInStore walks.
 * readFrom and serialize share one layout, and save adds the record the first time and overwrites
 * it after that.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

class FileDataEntry extends MailItem {

	protected boolean isNew = true;
	long owner;
	long sequence;
	long nextOffset;
	byte[] data = null;
	int writePos = 0;

	static {
		CalraRel.classLoaded("FileDataEntry");
	}

	public FileDataEntry() {
	}

	boolean readFrom(byte[] input, int capacity) throws Throwable {
		// Makes sure the 1000-byte buffer exists before the read below fills it.
		resetBuffer();
		ByteArrayInputStream bis = new ByteArrayInputStream(input, 0, capacity);
		DataInputStream dis = new DataInputStream(bis);
		flags = dis.readInt();
		sequence = uid = dis.readLong();
		// format version, not used
		dis.readByte();
		nextOffset = dis.readLong();
		dis.read(data);
		isNew = false;
		return true;
	}

	String getTitle() {
		return null;
	}

	boolean save() {
		RecordManager rm = FileInStore.getDataEntries();
		boolean ok = false;
		if (isNew) {
			ok = rm.add(this, false) != null;
		} else {
			ok = rm.save(this);
		}
		if (ok) {
			isNew = false;
		}
		return ok;
	}

	void resetBuffer() {
		writePos = 0;
		if (data == null) {
			data = new byte[1000];
		}
	}

	ActionHandler createEditor(int mode) {
		return null;
	}

	Image getIcon() {
		return null;
	}

	RecordBuffer serialize() throws Throwable {
		// 21 is the fixed header (int, long, byte, long). The whole data array is written, however
		// far writePos got, plus 32 spare bytes.
		int maxLen = 21 + data.length + 32;
		RecordBuffer buf = new RecordBuffer(maxLen);
		DataOutputStream dos = new DataOutputStream(buf);
		flags &= 0xFFFF;
		// The high 16 bits of flags carry the low 16 bits of sequence, which EntryFilter checks
		// before it compares uid. For example, sequence 0x12345 puts 0x2345 in the top half.
		flags |= ((sequence & 0x0000FFFF) << 16);
		dos.writeInt(flags);
		dos.writeLong(uid = sequence);
		dos.writeByte(1);
		dos.writeLong(nextOffset);
		dos.write(data);
		dos.flush();
		return buf;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("FileDataEntry");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
