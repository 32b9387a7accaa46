package com.melterix;

import calrarel.CalraRel;
import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;

/**
 * The TV programme guide: loads its resources and settings behind the loader screen, then shows
 * the guide; the download screen comes and goes from there.
 */
public class TVControl extends FakeMIDlet {
    private FakeDisplay display;
    private TvMenuCanvas menu;

    static {
        CalraRel.classLoaded("TVControl");
    }

    public TVControl() {
        display = FakeDisplay.getDisplay(this);
    }

    /**
     * Waits for the loader's steps, then the guide's init shows it through showMenu.
     */
    public void startApp() {
        MenuCanvas.midlet = this;
        MainLoader loader = new MainLoader(display.numColors());
        display.setCurrent(loader);
        loader.workerThread.start();
        try {
            loader.workerThread.join();
        } catch (InterruptedException e) {
        }
        loader = null;
        menu = new TvMenuCanvas();
        menu.init();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        menu = null;
        notifyDestroyed();
    }

    public void showMenu() {
        display.setCurrent(menu);
    }

    /**
     * The download screen; its constructor starts the download.
     */
    public void showDownload() {
        display.setCurrent(new ChannelDownloader());
    }

    /**
     * After the download: back to the guide, which reloads the chosen channel. A first run
     * (selection 100) ends here and opens on the first channel.
     */
    public void downloadFinished() {
        if (TvMenuCanvas.channelSelection == 100) {
            TvMenuCanvas.channelSelection = 1;
            menu.saveAll();
        }
        display.setCurrent(menu);
        menu.init();
    }

    public void exitApp() {
        destroyApp(true);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("TVControl");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
