/*
 * Implements a file system rooted at frms:\ inside the record store, and passes any path without
 * that prefix to an optional advfsmodule. A file is a FileEntry plus a chain of FileDataEntry
 * chunks: startOffset is the first chunk's sequence, each chunk's nextOffset is the next chunk's
 * sequence, and 0 ends the chain. openPath returns an instance bound to one entry, which then
 * serves write or read calls and must be closed, because the final size and last chunk are stored
 * only in close. delete marks chunks FLAG_BUSY, and later writes reuse them.
 */
package unnamed;

import java.io.IOException;

import calrarel.CalraRel;

class FileInStore extends FileSystem {

	static {
		CalraRel.classLoaded("FileInStore");
	}

	static final int FILE_ENTRY_TYPE = 10;
	static final int DATA_ENTRY_TYPE = 11;
	static final int FLAG_BUSY = 0x100;
	/**
	 * Supplies file ids and chunk sequences. It is seeded from the clock and advanced on every
	 * use.
	 */
	static long nextId = System.currentTimeMillis();
	static boolean lookupPending = true;
	static FileSystem advfsModule = null;
	static RecordManager fileEntries = null;
	static RecordManager dataEntries = null;
	long lastOffset;
	int openMode;
	int cursor;
	int readCount;
	FileEntry entry = null;
	FileDataEntry chunk = null;

	public FileInStore() {
	}

	/**
	 * Example in write mode with nextId at 100: id becomes 100, startOffset and lastOffset become
	 * 101, and nextId becomes 102, so the first chunk gets sequence 101.
	 */
	public FileInStore(int mode, FileEntry entry) {
		this.entry = entry;
		this.openMode = mode;
		this.cursor = 0;
		// mode 1: read, mode 2: write
		if (mode == 1) {
			lastOffset = this.entry.startOffset;
		} else if (mode == 2) {
			this.entry.id = nextId++;
			this.entry.startOffset = lastOffset = nextId++;
		}
	}

	static RecordManager getFileEntries() {
		if (fileEntries == null) {
			// A failure is swallowed and leaves fileEntries null, so the next call tries again.
			try {
				RecordManager.typeRegistry.put(new Integer(FILE_ENTRY_TYPE),
						Class.forName("unnamed.FileEntry"));
				fileEntries = new RecordManager(FILE_ENTRY_TYPE);
	
				fileEntries.sortMode = FLAG_BUSY;
				fileEntries.loadAll(0);
			} catch (Throwable t) {
			}
		}
		return fileEntries;
	}

	static RecordManager getDataEntries() {
		if (dataEntries == null) {
			try {
				RecordManager.typeRegistry.put(new Integer(DATA_ENTRY_TYPE),
						Class.forName("unnamed.FileDataEntry"));
				dataEntries = new RecordManager(DATA_ENTRY_TYPE);
			} catch (Throwable t) {
			}
		}
		if (dataEntries != null) {
			// Cleared on every call, which drops the result of the previous lookup before the
			// caller loads again.
			dataEntries.head = null;
		}
		return dataEntries;
	}

	static boolean isAdvfsAvailable() {
		if (lookupPending) {
			lookupPending = false;
			advfsModule = (FileSystem) MailMan
					.loadModule("advfsmodule", false);
		}
		if (advfsModule == null) {
			return false;
		}
		return true;
	}

	String stripPrefix(String input) {
		// Returns null for any path outside this store, and callers take that as the signal to
		// delegate to advfsmodule.
		String prefix = "frms:\\";
		if (!input.startsWith(prefix)) {
			return null;
		}
		return input.substring(prefix.length());
	}

	public String getCurrentDirectory() {
		return "frms:\\";
	}

	public String[] roots() {
		String[] avfsRoots = isAdvfsAvailable() ? advfsModule.roots() : null;
		int avfsRootsLen = (avfsRoots == null) ? 0 : (avfsRoots.length);
		String[] roots = new String[1 + avfsRootsLen];
		for (int r = 0; r < avfsRootsLen; ++r) {
			roots[r] = avfsRoots[r];
		}
		roots[avfsRootsLen] = "frms:\\";
		return roots;
	}

	public String[] listEntries(String input) {
		if (stripPrefix(input) == null) {
			if (isAdvfsAvailable()) {
				return advfsModule.listEntries(input);
			} else {
				return null;
			}
		}
		int count = 0;
		RecordManager fe = getFileEntries();
		// Entries are linked through next; the list is walked once to count and again to fill.
		FileEntry j = (FileEntry) fe.head;
		while (j != null) {
			j = (FileEntry) j.next;
			count++;
		}
		String[] list = new String[count];
		j = (FileEntry) fe.head;
		for (int i = 0; i < count && j != null; ++i) {
			list[i] = j.name;
			j = (FileEntry) j.next;
		}
		return list;
	}

	public int getFreeSpace() {
		try {
			// Keeps 1024 bytes in reserve, and reports 0 when less is free or the query throws.
			long free = MailMan.recordStore.getSizeAvailable() - 1024;
			if (free < 0) {
				return 0;
			} else {
				return (int) free;
			}
		} catch (Throwable t) {
			return 0;
		}
	}

	public int getSize() {
		return 3;
	}

	public boolean exists(String input) {
		String path = stripPrefix(input);
		if (path == null) {
			if (isAdvfsAvailable()) {
				return advfsModule.exists(input);
			} else {
				return false;
			}
		}
		FileEntry fe = findEntry(path);
		if (fe == null) {
			return false;
		}
		return true;
	}

	public int getLength() {
		return ((entry != null) ? (entry.size) : 0);
	}

	public void delete(String input) {
		String path = stripPrefix(input);
		if (path == null) {
			if (isAdvfsAvailable()) {
				advfsModule.delete(input);
				return;
			}
			return;
		}

		FileEntry fe = findEntry(path);
		if (fe == null) {
			return;
		}

		// Frees the chain one chunk at a time by setting FLAG_BUSY, which hides the chunk from
		// findDataEntry and offers it to obtainDataEntry. When startOffset is 0, the loop is
		// skipped.
		long offset = fe.startOffset;
		while (offset > 0) {
			FileDataEntry fd = findDataEntry(fe.id, offset);
			if (fd == null) {
				break;
			}
			offset = fd.nextOffset;
			fd.flags |= FLAG_BUSY;
			if (!fd.save()) {
				break;
			}
		}

		RecordManager fes = getFileEntries();
		// The directory record is removed only when the walk reached the 0 that ends the chain, so
		// a failed lookup or save leaves the entry in place.
		if (offset == 0 && fes.deleteRecord(fe.recordId)) {
			fes.unlink(fe);
		}
	}

	public FileSystem openPath(String input, int mode) {
		String path = stripPrefix(input);
		if (path == null) {
			return (isAdvfsAvailable()) ? (advfsModule.openPath(input, mode)) : null;
		}

		// Bit 0x80 is refused, and the low two bits must select exactly one of create (1) or read
		// (2).
		if ((mode & 0x80) != 0) {
			return null;
		}

		if (((mode & 3) == 0)
				|| (mode & 3) == 3) {
			return null;
		}

		FileInStore file = null;

		if ((mode & 1) != 0) {
			// Creating replaces any existing file, and the new entry is saved at once, before any
			// data arrives.
			delete(input);
			file = new FileInStore(2, new FileEntry(path));
			if (!file.entry.save()) {
				return null;
			}
		}

		if ((mode & 2) != 0) {
			FileEntry fe = findEntry(path);
			if (fe != null) {
				file = new FileInStore(1, fe);
			}
		}
		return file;
	}

	FileEntry findEntry(String name) {
		FileEntry fe = (FileEntry) getFileEntries().head;
		while (fe != null) {
			if (fe.name.equals(name)) {
				return fe;
			}
			fe = (FileEntry) fe.next;
		}
		return null;
	}

	FileDataEntry obtainDataEntry() {
		RecordManager de = getDataEntries();
		// Filter kind 2 picks a chunk that delete freed. That chunk is detached, its flag is
		// cleared and its buffer reset. A new chunk is made only when none is found.
		de.load(256, new EntryFilter(2, 0L));
		FileDataEntry fd = (FileDataEntry) de.head;
		if (fd != null) {
			de.head = null;
			fd.next = null;
			fd.resetBuffer();
			fd.flags &= (~FLAG_BUSY);
			return fd;
		}
		fd = new FileDataEntry();
		fd.resetBuffer();
		return fd;
	}

	FileDataEntry findDataEntry(long id, long startOffset) {
		RecordManager de = getDataEntries();
		de.load(0, new EntryFilter(1, startOffset));
		return (FileDataEntry) de.head;
	}

	/**
	 * A full chunk is saved only once more bytes are waiting, so the last chunk is left for close.
	 * Each new chunk takes lastOffset as its sequence and reserves the next id as its nextOffset.
	 * For example, writing 2500 bytes saves two 1000-byte chunks and leaves 500 bytes in memory.
	 */
	public void write(byte[] buff, int offset, int size) throws IOException {
		while (size > 0) {
			if (chunk == null) {
				chunk = obtainDataEntry();
				chunk.owner = entry.id;
				chunk.sequence = lastOffset;
				chunk.nextOffset = lastOffset = nextId++;
			}
			int space = (chunk.data.length - chunk.writePos);
			if (space > size) {
				space = size;
			}
			if (space < 0) {
				throw new IOException();
			} else if (space == 0) {
				if (chunk.save()) {
					chunk = null;
				} else {
					throw new IOException();
				}
			} else {
				System.arraycopy(buff, offset, chunk.data, chunk.writePos,
						space);
				offset += space;
				chunk.writePos += space;
				size -= space;
				cursor += space;
			}
		}
	}

	public int read(final byte[] dest, int offset, int length)
			throws IOException {
		int count = 0;
		// Stops at the byte count close() recorded in entry.size.
		if (length > entry.size - readCount) {
			length = entry.size - readCount;
		}
		// A later call goes on with the chunk after the current one, and a first call starts with
		// the file's first chunk.
		long nextOffset = (chunk != null) ? chunk.nextOffset : entry.startOffset;
		while (length > 0) {
			if (chunk == null) {
				chunk = findDataEntry(entry.id, nextOffset);
				if (chunk == null) {
					// A missing chunk throws IOException.
					throw new IOException();
				} else {
					cursor = 0;
					nextOffset = chunk.nextOffset;
				}
			}
			// cursor restarts at 0 per chunk.
			int space = (chunk.data.length - cursor);
			// A used-up chunk is dropped and the next one is fetched. With size 2500, a 1500-byte
			// read copies 1000 bytes from the first chunk and 500 from the second.
			if (space <= 0) {
				chunk = null;
				continue;
			}
			if (space > length) {
				space = length;
			}
			System.arraycopy(chunk.data, cursor, dest, offset,
					space);
			offset += space;
			cursor += space;
			length -= space;
			count += space;
		}
		readCount += count;
		return count;
	}

	public void close() {
		// Records the byte count in entry.size. The last, partly filled chunk is saved only here,
		// with nextOffset 0 to end the chain.
		if (openMode == 2) {
			entry.size = cursor;
			if (chunk == null) {
				// Nothing was written: the chain is empty, so no walk looks for a chunk.
				entry.startOffset = 0;
			}
			entry.save();
			if (chunk != null) {
				chunk.nextOffset = 0;
				chunk.save();
			}
		} else {
			entry = null;
			chunk = null;
		}
	}

	// kind 1 selects the chunk with a given sequence, kind 2 a free chunk
	class EntryFilter extends Filter {

		int mask;
		int kind;
		long value;

		static {
			CalraRel.classLoaded("FileInStore$a");
		}

		public EntryFilter(int kind, long value) {
			this.kind = kind;
			this.value = value;
			mask = (0x0000FFFF & ((int) value)) << 16;
		}

		/**
		 * For kind 1, only a record without FLAG_BUSY whose upper flag bits equal mask gets 0. For
		 * kind 2, FLAG_BUSY alone decides between 2 and 1.
		 */
		int checkFlags(int flags) {
			if (kind == 2) {
				return (flags & FLAG_BUSY) != 0 ? 2
						: 1;
			}
			return (flags & FLAG_BUSY) == 0 && (flags & 0xFFFF0000) == mask ? 0
					: 1;
		}

		/**
		 * Kind 1 then compares the full uid, because the 16 bits kept in flags can be shared by
		 * other chunks.
		 */
		int checkItem(MailItem item) {
			if (kind == 2) {
				return 0;
			}
			return (item.uid == value) ? 2 : 1;
		}

		public static void staticClinitSuperClone() {
			CalraRel.classLoaded("FileInStore$a");
		}

		public static void staticSuperCleaningRoutine() {
		}
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("FileInStore");
		nextId = java.lang.System.currentTimeMillis();
		lookupPending = true;
		advfsModule = null;
		fileEntries = null;
		dataEntries = null;
	}

	/**
	 * Leaves lookupPending false with no module, so isAdvfsAvailable reports false until
	 * staticClinitSuperClone runs.
	 */
	public static void staticSuperCleaningRoutine() {
		nextId = 0L;
		lookupPending = false;
		advfsModule = null;
		fileEntries = null;
		dataEntries = null;
	}
}
