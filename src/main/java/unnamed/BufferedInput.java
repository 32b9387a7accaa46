package unnamed;

import java.io.IOException;

import calrarel.CalraRel;

//Buffered input over a byte source. Remembers read material and reduces needed reads.
public abstract class BufferedInput extends DataStream {
    //Start address, length and contents of the buffered data
    protected int bufStart;
    protected int bufLen;
    protected byte[] buffer;

    //Pointer position
    protected int pos;

    static {
        CalraRel.classLoaded("in");
    }

    //Marks the buffer content as invalid
    protected void resetBuffer() {
        // Zero length puts every position outside the buffered range, so the next read refills.
        bufLen = 0;
    }

    protected BufferedInput(String fileName, boolean buffering) throws Exception {
        //Do underlying initialisation. Can throw exceptions!
        super(fileName);
        //Reserve memory if buffered input being sought
        if (buffering) {
            GameUtil.collectGarbage();
            //Low-memory device gets a smaller buffer
            buffer = new byte[Runtime.getRuntime().totalMemory() > 300000 ? 0x1000 : 0x400];
        }//if
        //Clear buffer, useless data
        resetBuffer();
        //Initialize offset(s)
        this.pos = 0;
    }//Constructor

    public int getPosition() {
        return this.pos;
    }//getPosition()

    public void seek(int pos) {
        // Position stays in 0..capacity; capacity itself means end of file.
        if (pos > this.capacity) {
            pos = this.capacity;
        }//if
        if (pos < 0) {
            this.pos = 0;
        } else {
            this.pos = pos;
        }//else
    }//seek(int)

    //Starts filling buffer and return value indicates failure or success
    protected abstract boolean fillBuffer();

    //Reads a block of data through the buffer
    public int read(byte[] data, int dstPos, int len) {
        //Truncate block to read at end of file
        if (this.pos + len > this.capacity) {
            // Example: capacity 100, position 90, request 20 reads 10.
            len = this.capacity - this.pos;
        }//if
        //Nothing to do
        if (len == 0) {
            return 0;
        }//if
        //Refill buffer if data is in some other range
        if (this.pos < this.bufStart || this.pos >= this.bufStart + this.bufLen) {
            // Nothing is read when the refill fails or doesn't cover pos.
            if (!fillBuffer() || this.pos < this.bufStart || this.pos >= this.bufStart + this.bufLen) {
                return 0;
            }//if
            return read(data, dstPos, len);
        }//if
        //Bytes available in buffer from current position
        int survived = this.bufStart + this.bufLen - this.pos;
        //All read from buffer
        if (survived >= len) {
            System.arraycopy(this.buffer, this.pos - this.bufStart,
                    data, dstPos, len);
            this.pos += len;
            return len;
        }//if
        //Insufficient data in buffer
        //Transfer portion of buffer that already has data
        System.arraycopy(this.buffer, this.pos - this.bufStart,
                data, dstPos, survived);
        this.pos += survived;
        //Refill buffer
        fillBuffer();
        //Read the rest
        return survived + read(data, dstPos + survived, len - survived);
    }//read(byte[],int,int)

    //Reads one byte at the current position and advances
    public boolean tryRead(byte[] data, int dstPos) {
        //Getting byte at end of file can't be done
        if (this.pos >= this.capacity) {
            return false;
        }//if
        //Refill if data isn't in the buffer
        boolean accepted = true;
        if (this.pos < this.bufStart || this.pos >= this.bufStart + this.bufLen) {
            accepted = fillBuffer();
        }//if
        if (!accepted) {
            return false;
        }//if
        //Read one byte from buffer to original array
        data[dstPos] = this.buffer[this.pos - this.bufStart];
        //Advance the file pointer to the next item
        this.pos++;
        return accepted;
    }//tryRead(byte[],int)

    //Steps back one byte and reads it
    public boolean readBack(byte[] data, int dstPos) {
        if (this.pos == 0) {
            return false;
        }//if
        //Step back one byte
        this.pos--;
        //Refill if data is out of range
        boolean OK = true;
        if (this.pos < this.bufStart || this.pos >= this.bufStart + this.bufLen) {
            OK = fillBuffer();
        }//if
        if (!OK) {
            //Stay where we were
            this.pos++;
            return false;
        }//if
        //Read one byte from buffer to original array
        data[dstPos] = this.buffer[this.pos - this.bufStart];
        return OK;
    }//readBack(byte[],int)

    //Read byte at open address
    //Returns zero at end of file
    public byte readByte() throws IOException {
        if (this.pos >= this.capacity) {
            // Zero at end of file can't be told apart from a zero byte.
            return 0;
        }//if
        //Read buffer in again if required
        if (this.pos < this.bufStart || this.pos >= this.bufStart + this.bufLen) {
            if (!fillBuffer()) {
                throw new IOException();
            }//if
        }//if
        byte piece = buffer[this.pos - this.bufStart];
        this.pos++;
        return piece;
    }//readByte()

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("in");
    }

    public static void staticSuperCleaningRoutine() {}

}//class BufferedInput
