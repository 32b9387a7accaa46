/*
 * Gathers player progress and settings with defaults and writes them as one fixed-order binary
 * record. The record starts with the format version and the slot, and ends with the nested profile
 * and options records. readFrom always consumes the version and the slot. It reads the remaining
 * fields only when the version equals formatVersion, so the two methods must keep the same field
 * order.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import calrarel.CalraRel;

public final class SaveData {

    static {
        CalraRel.classLoaded("eo");
        // Version stamp that is written first and that readFrom compares against.
        formatVersion = 7;
    }

    public int saveSlot;
    public long timestamp;
    public boolean locked;
    public String playerName;
    public byte mode;
    public boolean soundEnabled;
    public boolean musicEnabled;
    public int difficulty;
    public int score;
    public int level;
    public int lives;
    public int coins;
    public int backgroundColor;
    public String themeName;
    public int maxSize;
    public boolean tutorialDone;
    public Options options;
    public NameRecord profile;

    /**
     * Static, so every instance writes and accepts the same version.
     */
    private static int formatVersion;

    public SaveData() {
        // Starts negative; readFrom overwrites it even when the version does not match.
        this.saveSlot = -1;
        // Defaults to the creation time in milliseconds.
        this.timestamp = System.currentTimeMillis();
        this.locked = false;
        this.mode = 2;
        this.options = new Options();
        this.profile = new NameRecord();
        this.playerName = "anonymous";
        this.soundEnabled = true;
        this.musicEnabled = true;
        this.difficulty = 0;
        this.score = 0;
        this.level = 0;
        this.lives = 8;
        this.coins = 0;
        this.backgroundColor = 11534160;
        this.themeName = "Default";
        this.maxSize = 10240;
        this.tutorialDone = false;
    }

    public final void writeTo(final DataOutput out) throws IOException {
        out.writeInt(formatVersion);
        out.writeInt(this.saveSlot);
        out.writeLong(this.timestamp);
        out.writeBoolean(this.locked);
        out.writeUTF(this.playerName);
        out.writeByte(this.mode);
        out.writeBoolean(this.soundEnabled);
        out.writeBoolean(this.musicEnabled);
        out.writeInt(this.score);
        out.writeInt(this.level);
        out.writeInt(this.lives);
        out.writeInt(this.coins);
        out.writeInt(this.backgroundColor);
        out.writeUTF(this.themeName);
        out.writeInt(this.maxSize);
        out.writeBoolean(this.tutorialDone);
        // Difficulty is written after tutorialDone, not in declaration order; readFrom reads it in
        // this same position.
        out.writeInt(this.difficulty);
        this.profile.writeTo(out);
        this.options.writeTo(out);
    }

    public final void readFrom(final DataInput in) throws IOException {
        final int version = in.readInt();
        this.saveSlot = in.readInt();
        // On a mismatch, for example a record stamped 6 against 7, only the slot changes. Every
        // other field keeps its current value, and the stream is left just after the slot with the
        // rest unread.
        if (formatVersion == version) {
            this.timestamp = in.readLong();
            this.locked = in.readBoolean();
            this.playerName = in.readUTF();
            this.mode = in.readByte();
            this.soundEnabled = in.readBoolean();
            this.musicEnabled = in.readBoolean();
            this.score = in.readInt();
            this.level = in.readInt();
            this.lives = in.readInt();
            this.coins = in.readInt();
            this.backgroundColor = in.readInt();
            this.themeName = in.readUTF();
            this.maxSize = in.readInt();
            this.tutorialDone = in.readBoolean();
            this.difficulty = in.readInt();
            this.profile.readFrom(in);
            this.options.readFrom(in);
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("eo");
        formatVersion = 7;
    }

    public static void staticSuperCleaningRoutine() {
        // Once this reset to 0 runs, writeTo stamps records with 0 and readFrom accepts only
        // version-0 records, until staticClinitSuperClone sets the version back to 7.
        formatVersion = 0;
    }

}
