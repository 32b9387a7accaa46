package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import calrarel.CalraRel;

/**
 * The mediactl module, the new-mail notice: addEntry loads a melody (kind 0 a file:// URL, 1 a
 * resource), setTopIndex(1) plays it and setTopIndex(10) stops it, bit 1 of getSelectedIndex is
 * set while it plays; setBottomIndex flashes the backlight and selectIndex vibrates for so many ms.
 */
class MediaControl implements ListController {

    Player player;

    static {
        CalraRel.classLoaded("MediaControl");
    }

    public int getSelectedIndex() {
        return player != null && player.getState() == Player.STARTED ? 1 : 0;
    }

    public void setTopIndex(int value) {
        if (player == null) {
            return;
        }
        if (value == 10) {
            player.close();
            player = null;
        } else if (value == 1) {
            try {
                player.start();
            } catch (MediaException e) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    public void setBottomIndex(int value) {
        MailMan.display.flashBacklight(value);
    }

    public void addEntry(String path, int kind) throws Exception {
        setTopIndex(10);
        InputStream in = kind == 0 ? Connector.openInputStream(path)
                : CalraRel.getResourceAsStream(MediaControl.class, path, "MediaControl");
        String name = path.toLowerCase();
        // MicroEmulator's player reads the whole melody here, so the stream is closed after.
        try {
            player = Manager.createPlayer(in, name.endsWith(".wav") ? "audio/x-wav"
                    : name.endsWith(".mp3") ? "audio/mpeg" : "audio/midi");
        } finally {
            in.close();
        }
        // MicroEmulator's MIDI player comes back closed when it can't open the sound device or the
        // melody; its wav and mp3 player always reports closed, so it is not checked.
        if ("audio/midi".equals(player.getContentType()) && player.getState() == Player.CLOSED) {
            player.close();
            player = null;
            throw new MediaException(path);
        }
    }

    public void selectIndex(int value) {
        MailMan.display.vibrate(value);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("MediaControl");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
