package unnamed;

import calrarel.CalraRel;

/**
 * Provides a wrapper around a reader which is able to read and interpret PDB
 * Palm DOC files.
 */
public class PalmDocReader extends BufferedInput {
	/**
	 * The base input stream which we wrapper around.
	 */
	private DataStream file;

	/**
	 * The palm doc record offsets.
	 */
	private int[] recordOffsets;

	/**
	 * If the document is compressed.
	 */
	private boolean compressed;

	/**
	 * The block size of the document. This is unrelated to the buffer block
	 * size. This block size number specifies how records relate to positions in
	 * the uncompressed file.
	 */
	private int blockSize;

	static {
		CalraRel.classLoaded("ik");
	}

	/**
	 * Creates a new PalmDocReader which wraps around and decodes a PDB Palm DOC
	 * file stream.
	 * 
	 * @param file
	 *            The base input stream.
	 * @throws Exception
	 *             If a read error occurs.
	 */
	private PalmDocReader(DataStream file) throws Exception {
		// The fields read below are taken at fixed offsets from 60 onward.
		super(file.fileName, false);

		this.file = file;

		// read version number and num records
		file.seek(60);
		int pdbType = GameUtil.swapBytes(file.readInt());
		int pdbId = GameUtil.swapBytes(file.readInt());
		file.readInt();
		file.readInt();
		int numRecords = GameUtil.swapBytes(file.readShort() << 16);

		// check pdb file type is palm doc
		if (pdbType != 0x54455874 || (pdbId != 0x68734942 && pdbId != 0x546C4463 && pdbId != 0x52454164)) {
			throw new Exception();
		}

		// don't support documents with loads of pages
		if (numRecords > 1000 || numRecords == 0) {
			throw new Exception();
		}

		// read doc offsets
		recordOffsets = new int[numRecords];
		// Each entry is 8 bytes; only its leading offset is kept.
		for (int i = 0; i < numRecords; i++) {
			recordOffsets[i] = GameUtil.swapBytes(file.readInt());
			file.readInt();
		}

		// read header data
		file.seek(recordOffsets[0]);
		int type = GameUtil.swapBytes(file.readShort() << 16);
		file.readShort();
		capacity = GameUtil.swapBytes(file.readInt());
		file.readShort();
		blockSize = GameUtil.swapBytes(file.readShort() << 16);
		if (blockSize == 0) {
			// A zero block size is replaced with 4096.
			blockSize = 4096; // crude
		}

		// check doc is uncompressed or compressed
		if ((type != 1 && type != 2) || blockSize < 1 || blockSize > 16000 || capacity < 1
				|| capacity > 10000000) {
			throw new Exception();
		}

		compressed = (type == 2);

		// reset gc to deal with allocations
		GameUtil.collectGarbage();

		// allocate read buffer
		buffer = new byte[blockSize];
	}

	/**
	 * Returns a value indicating if a file is a pdb file.
	 * 
	 * @param name
	 *            The file name.
	 * @return If it is a pdb file.
	 */
	public static final boolean isPalmFileName(String name) {
		name = name.toUpperCase();
		return (name.endsWith(".PDB") || name.endsWith(".PRC"));
	}

	/**
	 * Opens a Palm DOC file.
	 * 
	 * @param fileName
	 *            The file to open.
	 * @return An input stream which can read the file for usage.
	 * @throws Exception
	 *             If an I/O error occurs.
	 */
	public static final DataStream openPalmFile(String fileName) throws Exception {
		// Any failure to parse closes the file and opens a bundled notice in its place.
		DataStream file = DirectoryReader.openDirectory(fileName, true);
		try {
			return new PalmDocReader(file);
		} catch (Exception e) {
			// bad file type, open the bad format notice instead
			file.close();
			return DataStream.open("resource:res/badformat.txt");
		}
	}

	/**
	 * Closes this file. This will also close the wrappered stream.
	 */
	public void close() {
		file.close();
	}

	/**
	 * Record 0 is the header, so data for pos is in record pos / blockSize + 1. For example,
	 * blockSize 4096 and pos 9000 give bufStart 8192 and record 3. The last record's size comes
	 * from the file capacity. Returns false when the size is outside 1..16000 or the read fails.
	 */
	protected final boolean fillBuffer() {
		// load new buffer data
		int block = pos / blockSize;
		bufStart = block * blockSize;
		block++;

		// find buffer len
		bufLen = capacity - bufStart;
		if (bufLen > blockSize) {
			bufLen = blockSize;
		}

		// find buffer lengths
		int size;
		if (block == recordOffsets.length - 1) {
			size = file.capacity - recordOffsets[block];
		} else {
			size = recordOffsets[block + 1] - recordOffsets[block];
		}

		if (size > 16000 || size < 1) {
			resetBuffer();
			return false;
		}

		// create arrays for compressed data
		byte[] source, dest;
		if (compressed) {
			GameUtil.collectGarbage();
			source = new byte[size];
			dest = buffer;
		} else {
			// work directly with raw data if no decomp required
			size = bufLen;
			source = dest = buffer;
		}

		// read record
		try {
			file.seek(recordOffsets[block]);
			file.read(source, 0, size);
		} catch (Exception f) {
			resetBuffer();
			return false;
		}

		// uncompressed data was read directly into the buffer
		if (source == dest) {
			return true;
		}

		try {
			// decompress data using textCompr
			int pos = 0, pos2 = 0;
			int n, n2;
			// Bytes 1..8 start a literal run, 0 and 0x09..0x7F are single literals, 0xC0..0xFF
			// give a space plus the byte XOR 0x80, and 0x80..0xBF start a two-byte back reference.
			for (; pos < size; pos++) {
				n = (int) source[pos] & 0xff;
				if (n > 0 && n < 9) {
					// x uncompressed bytes
					System.arraycopy(source, pos + 1, dest, pos2, n);
					pos += n;
					pos2 += n;
				} else if (n < 0x80) {
					// 1 byte literal
					dest[pos2++] = (byte) n;
				} else if (n >= 0xC0) {
					// space followed by a character
					dest[pos2++] = (byte) 0x20;
					dest[pos2++] = (byte) (n ^ 0x80);
				} else {
					// back reference to earlier output
					n2 = ((n << 8) | ((int) source[pos + 1] & 0xff));
					pos++;

					// calc distance
					int dist = (n2 & 0x3fff) >> 3;
					n2 = 3 + (n2 & 0x07); // length = (3-10)
					for (; n2-- > 0; pos2++) {
						dest[pos2] = dest[pos2 - dist];
					}
				}
			}
			// pad with zeros for bytes not read
			for (; pos2 < blockSize; pos2++) {
				dest[pos2] = 0;
			}
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Clinits all static fields.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("ik");
	}

	/**
	 * Cleans up all static fields.
	 */
	public static void staticSuperCleaningRoutine() {
	}
}
