package unnamed;

import calrarel.CalraRel;

//Reads a part of another file as a file of its own.
public class PartialFile extends DataStream {
    //Base file
    private DataStream base;
    //Base address
    private int start;
    //Length of virtual file
    private int partLength;

    static {
        CalraRel.classLoaded("il");
    }

    //Open virtual file.
    //Uses base file name
    private PartialFile(DataStream base, int start, int part) throws Exception {
        // Name gets a "partialfile:" prefix before the base file name.
        super("partialfile:" + base.fileName);
        //Test if desired segment more than file length
        if (start + part > base.capacity) {
            // The base file is closed before throwing, so after a failed open the caller must not
            // use or close it again.
            base.close();
            throw new Exception();
        }
        //Initialize
        this.base = base;
        this.start = start;
        this.partLength = part;
        // Capacity holds the part length, so end of file and seek limits use the virtual length
        // and not the base length.
        this.capacity = part;
        //Alter pointer of base file
        base.seek(start);
    }

    //Creates a virtual file with given specifications.
    //Uses the base fileName. Throws on failure
    public static final PartialFile open(DataStream base, int start, int part) throws Exception {
        return new PartialFile(base, start, part);
    }

    public void close() {
        //Close base file and remove reference from the object
        base.close();
        // Any later call fails, since every method goes through base.
        base = null;
    }

    //Returns pointer position, converting base file pointer into it
    public int getPosition() {
        // Base pointer minus start. Example: start 100 and base at 130 give position 30.
        return base.getPosition() - start;
    }

    //Cuts off the parameter not to exceed the remaining virtual file length
    private final int clampToRemaining(int length) {
        // Example: capacity 50, position 30, request 40 gives 20.
        return Math.min(length, capacity - getPosition());
    }

    //Reads data
    public int read(byte[] dest, int offset, int length) {
        //Cut off length not to read after the end of the virtual file
        length = clampToRemaining(length);
        //Offset operations are on base file
        //So no need to mess with them
        return base.read(dest, offset, length);
    }

    //Try to read one byte.
    public boolean tryRead(byte[] dst, int offset) {
        //Return false if already at end of file
        if (capacity - getPosition() > 0) {
            //Read from base file
            return base.tryRead(dst, offset);
        }
        return false;
    }

    //Place file pointer one byte back and read byte
    public boolean readBack(byte[] src, int offset) {
        //Fail if already at start of file
        if (getPosition() > 0) {
            //Step back and read byte from base file
            return base.readBack(src, offset);
        } //if
        return false;
    }

    //Return byte at open address if available
    public byte readByte() throws Exception {
        //Test if not at end of file
        if (capacity - getPosition() > 0) {
            return base.readByte();
        }
        //Fail by returning zero byte
        return 0;
    }

    //Changes the file pointer according to parameters.
    //Positions out of range will be made to fit, no errors!
    public void seek(int pos) {
        //Reduce pointer position if above virtual file length
        if (pos > this.capacity) {
            // Example: part length 50 and seek(80) leave the base at start + 50.
            pos = this.capacity;
        }
        //Increase pointer position if below zero
        if (pos < 0) {
            pos = 0;
        }
        //Change file pointer on base file
        base.seek(start + pos);
    }//seek

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("il");
    }

    public static void staticSuperCleaningRoutine() {}

}//class PartialFile
