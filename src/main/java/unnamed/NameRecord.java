/*
 * Holds one name and stores it as a single modified UTF-8 string, so writeTo and readFrom must be
 * called at matching stream positions.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import calrarel.CalraRel;

public class NameRecord {

    static {
        CalraRel.classLoaded("eq");
    }

    public String name;

    public NameRecord() {
        // Starts empty rather than null, because writeUTF cannot write null.
        this.name = "";
    }

    public void writeTo(final DataOutput out) throws IOException {
        out.writeUTF(this.name);
    }

    public void readFrom(final DataInput in) throws IOException {
        this.name = in.readUTF();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("eq");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
