/*
 * Stores a file's directory record: its name, its id, its byte size, and startOffset, the sequence
 * of its first data chunk. readFrom follows the layout given in its comment, and save adds the
 * record the first time and overwrites it after that.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

class FileEntry extends MailItem {

	protected boolean isNew = true;
	long id;
	long startOffset;
	String name = "";
	int size = 0;

	static {
		CalraRel.classLoaded("FileEntry");
	}

	public FileEntry() {
	}

	/**
	 * Leaves id and startOffset at 0, because the write-mode FileInStore constructor assigns both.
	 */
	public FileEntry(String name) {
		this.name = name;
	}

	/**
	 * Layout: int flags, long id, a version byte, long startOffset, the name in modified UTF-8,
	 * int size.
	 */
	boolean readFrom(byte[] input, int capacity) throws Throwable {
		ByteArrayInputStream bis = new ByteArrayInputStream(input, 0, capacity);
		DataInputStream dis = new DataInputStream(bis);
		flags = dis.readInt();
		id = uid = dis.readLong();
		// format version, not used
		dis.readByte();
		startOffset = dis.readLong();
		name = dis.readUTF();
		size = dis.readInt();
		isNew = false;
		return true;
	}

	String getTitle() {
		return name;
	}

	boolean save() {
		RecordManager rm = FileInStore.getFileEntries();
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

	ActionHandler createEditor(int mode) {
		return null;
	}

	Image getIcon() {
		return null;
	}

	RecordBuffer serialize() throws Throwable {
		// Sizes the buffer from the header, name.length() characters, the size int and 32 spare
		// bytes.
		int maxLen = 25 + name.length() + 4 + 32;
		RecordBuffer buf = new RecordBuffer(maxLen);
		DataOutputStream dos = new DataOutputStream(buf);
		flags &= 0xFFFF;
		// As with data chunks, the high half of flags carries the low 16 bits of id.
		flags |= ((id & 0x0000FFFF) << 16);
		dos.writeInt(flags);
		dos.writeLong(uid = id);
		dos.writeByte(1);
		dos.writeLong(startOffset);
		dos.writeUTF(name);
		dos.writeInt(size);
		dos.flush();
		return buf;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("FileEntry");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
