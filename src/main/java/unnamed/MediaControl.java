package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import calrarel.CalraRel;

/**
 * The mediactl module, the new-mail notice: loadMelody loads a melody (kind 0 a file:// URL, 1 a
 * resource), control(1) plays it and control(10) stops it, bit 1 of getState is set while it
 * plays; flashBacklight flashes the backlight and vibrate vibrates for so many ms.
 */
class MediaControl implements MediaModule {

    Player player;

    static {
        CalraRel.classLoaded("MediaControl");
    }

    public int getState() {
        return player != null && player.getState() == Player.STARTED ? 1 : 0;
    }

    public void control(int action) {
        if (player == null) {
            return;
        }
        if (action == 10) {
            player.close();
            player = null;
        } else if (action == 1) {
            try {
                player.start();
            } catch (MediaException e) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    public void flashBacklight(int ms) {
        MailMan.display.flashBacklight(ms);
    }

    public void loadMelody(String path, int kind) throws Exception {
        control(10);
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

    public void vibrate(int ms) {
        MailMan.display.vibrate(ms);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("MediaControl");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
