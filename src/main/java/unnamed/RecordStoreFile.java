package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;

/**
 * A file is kept in RMS as three kinds of record: a 43-byte header in the "FileList" store, one
 * block table record, and one record per 1024-byte data block in stores named by a short number.
 */
public class RecordStoreFile extends DataStream {
	/**
	 * Kept within 0..capacity by seek; writeBytes may move it past capacity, and capacity then
	 * grows to match.
	 */
	private int position_;

	/**
	 * Record in the FileList store holding the header of this file.
	 */
	private TRecord header_;
	/**
	 * Its stored length is always (capacity + 1023) / 1024 * 6 bytes, which the constructor
	 * checks on open.
	 */
	private TRecord tableRecord_;
	// block table: 2 bytes store id + 4 bytes record id per block
	private byte[] table_;

	/**
	 * Record backing buffer_; a null store means buffer_ is not backed by a record yet.
	 */
	private TRecord cache_;
	/**
	 * Always a multiple of 1024: the file offset of buffer_[0].
	 */
	private int cacheStart_;
	/**
	 * Sized from blockSize_, so the static initializer or staticClinitSuperClone must run before
	 * any instance is built.
	 */
	private byte[] buffer_ = new byte[blockSize_];
	/**
	 * Set when buffer_ differs from its record; cleared by flushBuffer.
	 */
	private boolean dirty_;
	private boolean headerDirty_;
	private boolean tableDirty_;

	/**
	 * Store handle plus the numeric store name and record id of one RMS record.
	 */
	private static final class TRecord {
		public RecordStore store;
		public short storeId;
		public int recordId;

		static {
			CalraRel.classLoaded("ih");
		}

		/**
		 * Clinits all static fields.
		 */
		public static void staticClinitSuperClone() {
			CalraRel.classLoaded("ih");
		}

		/**
		 * Cleans up all static fields.
		 */
		public static void staticSuperCleaningRoutine() {
		}
	};

	static {
		CalraRel.classLoaded("ij");
		openFiles_ = new Vector();
		blockSize_ = 1024;
	}

	/**
	 * Upper-cases the name, so matching ignores case. Only 43-byte records with a name length of
	 * 32 or less count as headers. On a match the store is left open and the caller must close it;
	 * otherwise null is returned and the store is closed.
	 */
	private static TRecord findFileRecord(String name) {
		name = name.toUpperCase();
		if (name.length() > 32)
			name = name.substring(0, 32);
		// compared as writeHeader stores it: a char the encoding lacks is stored as '?'
		name = GameUtil.fromBytes(GameUtil.toBytes(name), 0, name.length());
		byte[] rec;
		TRecord fileRecord = new TRecord();
		fileRecord.store = null;
		RecordEnumeration re = null;
		try {
			fileRecord.store = CalraRel.openRecordStore("FileList", false,
					"ij");

			// find the record with the same name
			re = fileRecord.store.enumerateRecords(null, null, false);
			for (; re.hasNextElement();) {
				fileRecord.recordId = re.nextRecordId();
				rec = fileRecord.store.getRecord(fileRecord.recordId);
				if (rec != null && rec.length == 43 && rec[0] <= 32
						&& name.equals(GameUtil.fromBytes(rec, 1, rec[0]))) {
					re.destroy();
					return fileRecord;
				}
			}
			re.destroy();
		} catch (Exception e) {
		}
		if (fileRecord.store != null)
			try {
				fileRecord.store.closeRecordStore();
				fileRecord.store = null;
			} catch (Exception e) {
			}
		if (re != null)
			try {
				re.destroy();
			} catch (Exception e) {
			}
		return null;
	}

	/**
	 * Returns whether a file with the given name exists in storage.
	 */

	static boolean exists(String name) {
		TRecord fileRecord = findFileRecord(name);
		if (fileRecord == null)
			return false;
		try {
			fileRecord.store.closeRecordStore();
			fileRecord.store = null;
		} catch (Exception e) {
		}
		fileRecord = null;
		return true;
	}

	/**
	 * Add a new record to a store holding fewer than 50 records, creating a
	 * new store if none is available. The record is added to the returned
	 * object, together with a storeId
	 * 
	 * @return null = no space
	 */
	private TRecord findFreeStore() {
		TRecord result = new TRecord();
		String[] rml = CalraRel.listRecordStores("ij");

		// check for absolutely free table record in existing files
		if (rml != null) {
			for (int i = 0; i < rml.length; i++)
				if (!rml[i].equals("FileList") && !rml[i].equals("crash")) {
					result.store = null;
					try {
						result.store = CalraRel.openRecordStore(rml[i], false,
								"ij");
						int lim = result.store.getNumRecords();
						if (lim < 50) {
							byte[] tmp = new byte[1];
							result.recordId = result.store
									.addRecord(tmp, 0, 1);
							result.storeId = Short.parseShort(rml[i]);
							return result;
						}
						// Sends a full store (50 or more records) to the close path in the catch.
						throw new Exception();
					} catch (Exception e) {
						try {
							if (result.store != null)
								result.store.closeRecordStore();
						} catch (Exception e2) {
						}
					}
				}
		}

		// need to create a new store
		result.store = null;
		for (; result.store == null;) {
			// Gives a store name in 0..32766. If a store of that name exists, it is closed and the
			// loop tries again with a later clock value.
			result.storeId = (short) (System.currentTimeMillis() % (long) Short.MAX_VALUE);
			String sstr = String.valueOf(result.storeId);
			// check to see whether store does not exist
			try {
				result.store = CalraRel.openRecordStore(sstr, false, "ij");
				result.store.closeRecordStore();
				result.store = null;
			} catch (Exception e) {
				// does not exist, create new one
				try {
					result.store = CalraRel.openRecordStore(sstr, true, "ij");
				} catch (Exception e2) {
					e2.printStackTrace();
					result.store = null;
					return null; // nothing we can do...
				}
			}
		}

		// we now have a valid store - add a new record
		try {
			byte[] tmp = new byte[1];
			result.recordId = result.store.addRecord(tmp, 0, 1);
			return result;
		} catch (Exception e) {
			try {
				result.store.closeRecordStore();
				result.store = null;
			} catch (Exception e3) {
				e3.printStackTrace();
			}
			return null; // couldn't create new record
		}
	}

	/**
	 * Write header record to the file list.
	 * 
	 */
	private void writeHeader() throws Exception {
		// All numbers are big-endian. For example, storeId 300 gives bytes 1, 44.
		byte[] bytes = new byte[43];

		// byte 0 - length of filename
		bytes[0] = (byte) Math.min(32, fileName.length());
		// bytes 1-32 - filename, not NULL terminated
		System.arraycopy(GameUtil.toBytes(fileName), 0, bytes, 1, bytes[0]);

		// bytes 33-38 block table pointer;
		// (2 bytes) store number;
		int i = (int) tableRecord_.storeId;
		bytes[33] = (byte) (i >> 8);
		bytes[34] = (byte) (i % 256);

		// (4 bytes) record number in the store
		i = tableRecord_.recordId;
		bytes[35] = (byte) (i >> 24);
		bytes[36] = (byte) (i >> 16 & 0xff);
		bytes[37] = (byte) (i >> 8 & 0xff);
		bytes[38] = (byte) (i & 0xff);

		// (4 bytes) capacity
		i = capacity;
		bytes[39] = (byte) (i >> 24);
		bytes[40] = (byte) (i >> 16 & 0xff);
		bytes[41] = (byte) (i >> 8 & 0xff);
		bytes[42] = (byte) (i & 0xff);

		header_.store.setRecord(header_.recordId, bytes, 0, 43);
	}

	/**
	 * Open a RMS file, creating it if it does not exist
	 */
	private RecordStoreFile(String name) throws Exception {
		// Upper-casing here makes fileName match the names written by writeHeader. If any part of
		// an existing file is inconsistent, the file is deleted and recreated empty.
		super(name.toUpperCase());
		header_ = null;
		position_ = 0;
		header_ = findFileRecord(fileName);

		tableRecord_ = null;
		if (header_ != null)
			try {
				byte[] data = header_.store.getRecord(header_.recordId);
				// check header record is valid
				if (data == null || data.length != 43)
					throw new Exception();
				// file exists, read it
				tableRecord_ = new TRecord();
				tableRecord_.storeId = (short) (((int) data[33] & 0xff) * 256 + ((int) data[34] & 0xff));
				tableRecord_.recordId = (((int) data[35] & 0xff) * 0x1000000)
						+ (((int) data[36] & 0xff) << 16)
						+ (((int) data[37] & 0xff) << 8)
						+ (((int) data[38] & 0xff));
				capacity = (((int) data[39] & 0xff) << 24)
						+ (((int) data[40] & 0xff) << 16)
						+ (((int) data[41] & 0xff) << 8)
						+ (((int) data[42] & 0xff));
				tableRecord_.store = CalraRel.openRecordStore(
						String.valueOf(tableRecord_.storeId), false, "ij");
				table_ = tableRecord_.store.getRecord(tableRecord_.recordId);

				// A 1-byte table is the placeholder from findFreeStore and means no blocks.
				if (table_ == null || table_.length == 1)
					table_ = new byte[0];

				// For example, capacity 2500 needs 3 blocks, so the table must be 18 bytes.
				if ((capacity + 1023) / 1024 * 6 != table_.length) /*
																	 * crude
																	 * checksum
																	 */
					throw new Exception();
			} catch (Exception e) {
				// couldn't open file, just delete it
				try {
					if (tableRecord_ != null)
						tableRecord_.store.closeRecordStore();
				} catch (Exception te) {
					;
				}
				try {
					if (header_ != null)
						header_.store.closeRecordStore();
				} catch (Exception te2) {
					;
				}
				// Clearing header_ lets the block below create a fresh empty file under the same
				// name.
				deleteFile(fileName, false);
				header_ = null;
			}
		if (header_ == null) {
			header_ = new TRecord();
			// -1 tells the cleanup code that no header record has been added yet.
			header_.recordId = -1;

			// open FileList record store
			header_.store = null;
			try {
				header_.store = CalraRel.openRecordStore("FileList", true, "ij"); // always
																			// created
				int rem = header_.store.getSizeAvailable();
				// Creation needs at least 2000 free bytes in FileList.
				if (rem < 2000) {
					header_.store.closeRecordStore();
					header_.store = null;
					throw new Exception("LowSpace");
				}

				byte[] tmp = new byte[1];
				header_.recordId = header_.store.addRecord(tmp, 0, 1); // create
																// temp header
				// create new file
				capacity = 0;
				// A null result makes writeHeader throw, and the catch below undoes the partial
				// creation.
				tableRecord_ = findFreeStore();
				table_ = new byte[0];
				writeHeader();
			} catch (Exception e) {
				// no free space
				try {
					if (header_ != null) {
						if (header_.recordId != -1)
							header_.store.deleteRecord(header_.recordId);
						header_.store.closeRecordStore();
					}
				} catch (Exception f2) {
					;
				}
				try {
					if (tableRecord_ != null) {
						tableRecord_.store.deleteRecord(tableRecord_.recordId);
						tableRecord_.store.closeRecordStore();
					}
				} catch (Exception f2) {
					;
				}
				throw new IOException("No free space to create file "
						+ fileName + ":" + e.getMessage() + e.toString());
			}
		}
		cache_ = new TRecord();
		cache_.store = null;
		dirty_ = false;
		headerDirty_ = tableDirty_ = false;
		// Registered until close removes it.
		openFiles_.addElement(this);
	}

	/**
	 * Public file opening function.
	 */
	public static final RecordStoreFile open(String name) throws Exception {
		return new RecordStoreFile(name);
	}

	/**
	 * Flush buffer to cache record; dirty_ stays set when that fails
	 */
	private void flushBuffer() {
		try {
			cache_.store.setRecord(
					cache_.recordId,
					buffer_,
					0,
					Math.max(1,
							Math.min(1024, capacity - cacheStart_)));
			dirty_ = false;
		} catch (Exception e) {
		}
	}

	/**
	 * table_ may be larger after growth, so only the used prefix is stored.
	 */
	private void flushTable() {
		try {
			tableRecord_.store.setRecord(tableRecord_.recordId, table_, 0,
					(capacity + 1023) / 1024 * 6);
		} catch (Exception e) {
		}
		tableDirty_ = false;
	}

	/**
	 * Close file
	 */
	public void close() {
		if (dirty_)
			flushBuffer();
		try {
			if (headerDirty_)
				writeHeader();
		} catch (Exception e) {
		}
		if (tableDirty_)
			flushTable();
		try {
			if (cache_.store != null)
				cache_.store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			tableRecord_.store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			header_.store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

		fileName = null;
		header_.store = null;
		header_ = null;
		tableRecord_.store = null;
		tableRecord_ = null;
		cache_.store = null;
		cache_ = null;
		buffer_ = null;
		openFiles_.removeElement(this);
	}

	/**
	 * Changes cacheStart_ to position associated with position_ and reloads
	 * buffer.
	 */
	private void loadBlock() {
		if (dirty_)
			flushBuffer();

		try {
			if (cache_.store != null)
				cache_.store.closeRecordStore();
		} catch (Exception e) {
		}

		cacheStart_ = position_ / 1024 * 1024;
		cache_.store = null;
		if (cacheStart_ == capacity)
			return;

		// load from store to buffer
		int pos = position_ / 1024 * 6;
		try {
			if (table_.length < pos + 6)
				throw new Exception();
			cache_.storeId = (short) (((int) table_[pos] & 0xff) * 256 + ((int) table_[pos + 1] & 0xff));
			cache_.recordId = ((int) table_[pos + 2] & 0xff) * 0x1000000
					+ ((int) table_[pos + 2 + 1] & 0xff) * 0x10000
					+ ((int) table_[pos + 2 + 2] & 0xff) * 0x100
					+ ((int) table_[pos + 2 + 3] & 0xff);
			cache_.store = CalraRel.openRecordStore(String
					.valueOf(cache_.storeId), false, "ij");
			byte[] data = cache_.store.getRecord(cache_.recordId);
			System.arraycopy(data, 0, buffer_, 0, data.length);
		} catch (Exception e) {
			cache_.store = null;
			buffer_ = new byte[1024];
			for (int i = 0; i < 1024; i++)
				buffer_[i] = 0;
		}
	}

	/**
	 * Read RMS block
	 */
	public int read(byte[] data, int begin, int count) {
		// Reload when no record backs buffer_ or the position lies outside its 1024-byte window.
		if (cache_.store == null || position_ < cacheStart_
				|| position_ >= cacheStart_ + 1024)
			loadBlock();

		// do not read past the end of the file
		if (position_ + count > capacity) {
			count = capacity - position_;
			if (count <= 0)
				return 0;
		}

		// calc num bytes we want to read from this block
		int num = Math.min(count, cacheStart_ + 1024 - position_);

		// copy it
		System.arraycopy(buffer_, position_ - cacheStart_, data, begin, num);

		// continue into the next block if needed
		position_ += num;
		// Recurses once for each further block the read crosses.
		if (count > num)
			return num + read(data, begin + num, count - num);
		return num;
	}

	/**
	 * Efficiently load next byte into array.
	 */
	public boolean tryRead(byte[] data, int pos) {
		// Returns false at end of file.
		if (position_ > capacity - 1)
			return false;
		if (cache_.store == null || position_ < cacheStart_
				|| position_ >= cacheStart_ + 1024)
			loadBlock();
		data[pos] = buffer_[position_ - cacheStart_];
		++position_;
		return true;
	}

	/**
	 * Load byte at current position into array, then decrement position.
	 */
	public boolean readBack(byte[] data, int pos) {
		// Moves backward; returns false at position 0.
		if (position_ == 0)
			return false;
		if (cache_.store == null || position_ < cacheStart_
				|| position_ >= cacheStart_ + 1024)
			loadBlock();
		data[pos] = buffer_[position_ - cacheStart_];
		--position_;
		return true;
	}

	/**
	 * Read single byte from file and advance position.
	 */
	public byte readByte() throws IOException {
		// Returns 0 at end of file, the same value as a stored zero byte.
		if (position_ > capacity - 1)
			return 0;

		if (cache_.store == null || position_ < cacheStart_
				|| position_ >= cacheStart_ + 1024)
			loadBlock();

		int i = position_ - cacheStart_;
		++position_;
		return buffer_[i];
	}

	/**
	 * Write RMS block
	 */
	public int writeBytes(byte[] data, int begin, int count) throws IOException {
		if (cache_.store == null || position_ < cacheStart_
				|| position_ >= cacheStart_ + 1024) {
			loadBlock();
			// the block written before could not be saved
			if (dirty_)
				throw new IOException("No free space to write file " + fileName);
		}
		// attach new record if necessary. this is only called when:
		// - extending the end of the file
		// - the record is corrupted
		if (cache_.store == null) {
			// One new record is taken for each block that has none yet.
			TRecord free = findFreeStore();
			if (free == null)
				throw new IOException("No free space to extend file " + fileName);
			cache_ = free;
			tableDirty_ = true;
			int test = (position_ / 1024) * 6;
			if (table_.length < test + 6) {
				// Grows to at least 600 bytes, enough for 100 blocks (102400 bytes of data), or by
				// half of its current size.
				byte[] table2 = new byte[Math
						.max(600, table_.length * 3 / 2)];
				System.arraycopy(table_, 0, table2, 0, table_.length);
				table_ = table2;
			}
			table_[test + 0] = (byte) (cache_.storeId >> 8);
			table_[test + 1] = (byte) (cache_.storeId & 0xff);
			table_[test + 2] = (byte) (cache_.recordId >> 24 & 0xff);
			table_[test + 2 + 1] = (byte) (cache_.recordId >> 16 & 0xff);
			table_[test + 2 + 2] = (byte) (cache_.recordId >> 8 & 0xff);
			table_[test + 2 + 3] = (byte) (cache_.recordId & 0xff);
		}

		// any extra bytes to store in another record?
		int num = Math.min(count, cacheStart_ + 1024 - position_);

		// write it
		System.arraycopy(data, begin, buffer_, position_ - cacheStart_, num);
		position_ += num;
		// The header is rewritten only at close, when headerDirty_ is set.
		if (position_ > capacity) {
			capacity = position_;
			// position exceeds end of file - must increase
			headerDirty_ = true;
		}

		dirty_ = true;

		// continue into the next block if needed
		if (num < count)
			return num
					+ writeBytes(data, begin + num, count - num);
		return count;
	}

	/**
	 * Return maximum space it is possible to allocate
	 */
	static int availableSpace() {
		try {
			RecordStore store = CalraRel.openRecordStore("sizetest", true,
					"ij");
			int result = store.getSizeAvailable();
			store.closeRecordStore();
			CalraRel.deleteRecordStore("sizetest", "ij");
			return result;
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Return position.
	 */
	public int getPosition() {
		return position_;
	}

	/**
	 * Clamps to 0..capacity. No block is loaded here; the next access reloads if the position
	 * left the window.
	 */
	public void seek(int newPos) {
		if (newPos > capacity) {
			newPos = capacity;
		}
		if (newPos < 0) {
			position_ = 0;
		} else
			position_ = newPos;
	}

	/**
	 * Removes the header, block table and data records of a file. Dirty flags
	 * of open files are never flushed.
	 */
	private static final void deleteFileRecords(String name) {
		// The header is removed first, then the table, then each block. Failures on single blocks
		// are skipped. A failure before that ends the call with no error.
		byte[] data;
		TRecord rec = findFileRecord(name);
		if (rec == null)
			return;
		try {
			// load header and remove it
			data = rec.store.getRecord(rec.recordId);
			rec.store.deleteRecord(rec.recordId);
			rec.store.closeRecordStore();

			// read file data
			TRecord table = new TRecord();
			table.storeId = (short) (((int) data[33] & 0xff) * 256 + ((int) data[34] & 0xff));
			table.recordId = ((int) data[35] & 0xff) * 0x1000000
					+ ((int) data[36] & 0xff) * 0x10000
					+ ((int) data[37] & 0xff) * 0x100
					+ ((int) data[38] & 0xff);
			int cap = ((int) data[39] & 0xff) * 0x1000000
					+ ((int) data[40] & 0xff) * 0x10000
					+ ((int) data[41] & 0xff) * 0x100
					+ ((int) data[42] & 0xff);
			table.store = null;
			table.store = CalraRel.openRecordStore(
					String.valueOf(table.storeId), false, "ij");
			data = table.store.getRecord(table.recordId);
			table.store.deleteRecord(table.recordId);
			table.store.closeRecordStore();

			// delete records listed in table
			int numRecords = (data == null) ? 0 : data.length / 6;

			TRecord current = new TRecord();
			current.store = null;
			for (int i = 0; i < numRecords; i++) {
				int pos = i * 6;
				short storeId = (short) (((int) data[pos] & 0xff) * 256 + ((int) data[pos + 1] & 0xff));
				// Keeps one store open while consecutive entries share a store id.
				if (current.store != null && current.storeId != storeId) {
					try {
						current.store.closeRecordStore();
					} catch (Exception fse3) {
						;
					}
					current.store = null;
				}
				current.storeId = storeId;
				current.recordId = ((int) data[pos + 2] & 0xff) * 0x1000000
						+ ((int) data[pos + 2 + 1] & 0xff) * 0x10000
						+ ((int) data[pos + 2 + 2] & 0xff) * 0x100
						+ ((int) data[pos + 2 + 3] & 0xff);
				try {
					if (current.store == null)
						current.store = CalraRel.openRecordStore(String
								.valueOf(current.storeId), false, "ij");
					current.store.deleteRecord(current.recordId);
				} catch (Exception fse3) {
					;
				}
			}

			// clean up
			if (current.store != null)
				current.store.closeRecordStore();
			current = null;
			table = null;
			data = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Public function which removes all records associated with a file from
	 * storage.
	 */
	public static final void deleteFile(String fileName, boolean includeIndex) {
		// Also removes the index files derived from the name, including those for each zip entry.
		if (includeIndex) {
			if (FileSystemUtil.isZipFile(fileName)) {
				String[] subFiles = FileSystemUtil.listZipEntries(fileName);
				if (subFiles != null)
					for (int i = 0; i < subFiles.length; i++)
						deleteFileRecords(indexFileName("zipfile:"
								+ fileName + "," + subFiles[i]));
			}
			if (CompressedFile.isTcrFile(fileName))
				deleteFileRecords(CompressedFile.indexName(fileName));
			deleteFileRecords(DataStream.indexFileName(fileName));
		}
		deleteFileRecords(fileName);
	}

	/**
	 * Checks for the crash marker left by a previous run and creates it if
	 * absent.
	 * 
	 * @return true if the marker already existed
	 */
	static boolean checkCrashMarker() throws Exception {
		// When FileBrowser.ignoreCrash is set, the existing marker is ignored, so this returns false.
		try {
			if (FileBrowser.ignoreCrash)
				throw new Exception("");
			RecordStore store = CalraRel.openRecordStore("crash", false,
					"ij");
			store.closeRecordStore();
			return true;
		} catch (Exception startup) {
			try {
				RecordStore store = CalraRel.openRecordStore("crash", true, "ij");
				store.closeRecordStore();
				return false;
			} catch (Exception ex) {
				// If even the marker can't be created, every store is wiped before the exception
				// is thrown.
				deleteAllStorage();
				throw new Exception(
						"Unable to access RMS - possibly no free space left. Initialising to default state. Please restart midlet.");
			}
		}
	}

	/**
	 * Remove crash marker
	 */
	static void deleteCrashMarker() {
		try {
			CalraRel.deleteRecordStore("crash", "ij");
		} catch (Exception e) {
		}
	}

	/**
	 * Delete all data
	 */
	public static void deleteAllStorage() {
		// Deletes FileList and the crash marker as well.
		String[] rml = CalraRel.listRecordStores("ij");
		if (rml == null) {
			return;
		}
		for (int i = 0; i < rml.length; i++)
			try {
				CalraRel.deleteRecordStore(rml[i], "ij");
			} catch (Exception e2) {
			}
	}

	private static Vector openFiles_;
	private static int blockSize_;

	/**
	 * Clinits all static fields.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("ij");
		openFiles_ = new Vector();
		blockSize_ = 1024;
	}

	/**
	 * Cleans up all static fields.
	 */
	public static void staticSuperCleaningRoutine() {
		// After this, staticClinitSuperClone must run before the next instance is built, or
		// buffer_ will have 0 length.
		openFiles_ = null;
		blockSize_ = 0;
	}
}
