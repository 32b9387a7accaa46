package unnamed;

import calrarel.CalraRel;

/** Progress of the running download, shown by the reading screen. */
public class DownloadStatus {
    public static int totalKb;
    public static int downloadedKb;
    // 0..70 of a known length; negative and cycling for an unknown one
    public static int progress;
    // still skipping the bytes before the resume offset
    public static boolean active;

    static {
        CalraRel.classLoaded("DownloadStatus");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("DownloadStatus");
    }

    public static void staticSuperCleaningRoutine() {
        totalKb = downloadedKb = progress = 0;
        active = false;
    }
}
