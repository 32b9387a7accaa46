/*
 * Downloads guide data for each channel flagged 1 in channelFlags, one HTTP GET per channel, on a
 * worker thread that the constructor starts, and shows progress as a bar on this canvas. For each
 * response longer than 30 bytes, run puts the payload in pendingData and pendingName and records
 * the decoded date in lastDates through storeDate. It then starts a RecordSaver and joins it
 * before the next channel, so only one save runs at a time. When the loop ends, normally or on
 * error, finished is set and the next paint runs saveAll and downloadFinished on the painting
 * thread.
 */
package com.melterix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

import com.alvotec.gzip.GzipInflater;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public class ChannelDownloader extends MenuCanvas implements Runnable, PublicKeys {
    static {
        CalraRel.classLoaded("com.melterix.f");
    }

    /**
     * Builds three parallel vectors and starts the download at once. channelIds receives the
     * TextResources.channelIds entry, used as the channel id in the URL and as the record store
     * name.
     */
    public ChannelDownloader() {
        // The three vectors stay index-aligned: position k in each one describes the k-th channel
        // to download.
        channelIndexes = new Vector();
        channelIds = new Vector();
        channelDates = new Vector();

        // only channels marked with 1 are downloaded
        int i = TextResources.channelNames.length;
        for (int j = 0; j < i; j++) {
            // A non-numeric flag throws NumberFormatException out of the constructor. The loop
            // bound is channelNames.length, so channelFlags, channelIds and lastDates must be at
            // least that long.
            if (Integer.parseInt(channelFlags[j]) == 1) {
                channelIds.addElement(TextResources.channelIds[j]);
                // The original channel index is kept as a string so that storeDate can map a
                // download position back into lastDates.
                channelIndexes.addElement(String.valueOf(j));
                channelDates.addElement(lastDates[j]);
            }

        }

        // Constructing the object begins network activity at once; callers make no separate start
        // call.
        this.workerThread = new Thread(this);
        this.workerThread.start();
    }

    private final String baseUrl = "http://tv.guide.example/mob2/";
    /**
     * progressMax and progressValue are the bar's maximum and current value; run resets
     * progressMax for each channel from the response length.
     */
    private int progressMax = 100;
    private int progressValue = 1;
    private String errorMessage;
    private String statusText = "подготовка";
    /**
     * The worker thread sets finished, and paint reads and clears it.
     */
    private boolean finished = false;
    private boolean showError = false;

    private Vector channelIndexes;

    private Vector channelIds;

    private Vector channelDates;

    /**
     * pendingData and pendingName hand one channel's payload from run to RecordSaver, which clears
     * both after writing.
     */
    private byte[] pendingData;
    private String pendingName;

    /**
     * serviceRepaints makes the paint happen before this returns, so the bar updates during the
     * blocking byte-by-byte read in run.
     */
    public void setStatus(String status, int progress) {
        statusText = status;
        progressValue = progress;
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics graphics) {
        // While an error is shown the completion branch is skipped, so saveAll and
        // downloadFinished wait until a key clears showError.
        if (showError) {
            drawDialog(graphics, "Ошибка", errorMessage);
        } else {
            if (finished) {
                // finished is cleared before saving, so a later repaint does not run saveAll or
                // downloadFinished again.
                finished = false;
                saveAll();
                ((TVControl) midlet).downloadFinished();

                workerThread = null;
            }

            // The bar spans the bottom rows from screenHeight - 13 to screenHeight - 1, across the
            // full width.
            drawProgressBar(graphics, 0, screenHeight - 13, screenWidth - 1,
                            screenHeight - 1, progressMax, progressValue, statusText);
        }
    }

    public String decodeDate(byte[] data) {
        byte[] result = new byte[10];
        try {
            result = GzipInflater.inflate(data);

            // a trailing '~' marks the warning flag
            if (126 == result[result.length - 1]) TvMenuCanvas.versionWarning = true;

            // sliceFixed10 receives the number of '^' characters minus one, together with the
            // separator; content with three '^' passes 2.
            result = sliceFixed10(result, countChar(result, '^') - 1, '^');
        } catch (IOException e) {
            // A gzip inflation failure yields the all-zero date, the same value
            // MainLoader.applySettings puts in lastDates when no dates record exists.
            return "0000-00-00";
        }

        return new String(result);
    }

    public void storeDate(int position) {
        // This must run while pendingData still holds this channel's payload, before RecordSaver
        // clears it; run calls it just before starting the saver.
        String date = decodeDate(pendingData);

        // position indexes the download vectors, and channelIndexes maps it back. If only channels
        // 2 and 5 are flagged, position 1 writes lastDates[5].
        lastDates[Integer.parseInt((String) channelIndexes.elementAt(position))] = date;
    }

    /**
     * Each close is attempted separately, so a failing stream close still lets the connection
     * close. A failure goes to setError, which shows its error.
     */
    void closeConnection(HttpConnection connection, InputStream stream) {
        try {
            if (stream != null) stream.close();
        } catch (IOException e) {
            setError(e);
        }

        try {
            if (connection != null) connection.close();
        } catch (IOException e) {
            setError(e);
        }

        System.gc();
    }

    void setError(Throwable error) {
        error.printStackTrace();

        String name = error.getClass().getName();
        String message = error.getMessage();
        if (name == null) name = "";
        if (message == null) message = "";
        
        // An IOException with no message gives "java.io.IOException " with a trailing space.
        errorMessage = new StringBuffer().append(name).append(" ").append(message).toString();
        // Besides switching paint to the dialog, this holds back the completion branch in paint
        // until a key dismisses it.
        showError = true;
    }

    public void run() {
        setStatus("подготовка", 2);

        HttpConnection httpConnection = null;
        InputStream is = null;

        int index = 0;
        int pos = 0;
        byte[] buffer = null;
        // total counts only the flagged channels, not every known channel.
        int total = channelIds.size();
        try {
            for (index = 0; index < total; index++) {
                String channelId = (String) channelIds.elementAt(index);
                String date = (String) channelDates.elementAt(index);

                // The URL is built from TvMenuCanvas.version, the channel's last stored date and
                // its id, in the form base/version/date/id.htm.
                String url = "http://tv.guide.example/mob2/" + TvMenuCanvas.version + "/" + date + "/" + channelId + ".htm";

                httpConnection = (HttpConnection) Connector.open(url);
                httpConnection.setRequestMethod("GET");

                String status = index == 0 ? "соединение" : "закачано " + index + " из " + total;
                setStatus(status, 3);

                is = httpConnection.openInputStream();
                // getLength gives -1 when the length is unknown. The read loop then continues
                // until read returns -1, and progressMax becomes 30.
                int length = (int) httpConnection.getLength();
                ByteArrayOutputStream received = new ByteArrayOutputStream();

                status = index == 0 ? "установлено" : "закачано " + index + " из " + total;
                setStatus(status, 4);

                int chunkCounter = 0;
                int step = 5;
                // the bar advances one step per 25 bytes read
                progressMax = length < 31 ? 30 : length / 25;
                setStatus("закачано " + index + " из " + total, 5);
                for (pos = 0; length < 0 || pos < length; pos++) {
                    int b = is.read();
                    if (b == -1) break;
                    received.write(b);

                    if (++chunkCounter == 25) {
                        step++;
                        setStatus("закачано " + index + " из " + total, step);

                        chunkCounter = 0;
                    }
                }
                buffer = received.toByteArray();
                received = null;
                // After the read the bar jumps to progressMax, and the counter shows this channel
                // as done.
                setStatus("закачано " + (index + 1) + " из " + total, progressMax);

                // Responses of 30 bytes or fewer get no date update and no record write.
                if (buffer.length > 30) {
                    pendingName = channelId;
                    pendingData = buffer;
                    storeDate(index);
                    // join blocks the worker until the save ends, so the next channel cannot
                    // overwrite pendingData mid-write.
                    new RecordSaver(this).join();
                    status = null;
                    date = null;
                    url = null;
                }

                // downloadedInSession counts every received byte, including short responses that
                // were not stored.
                downloadedInSession += buffer.length;
                pos = 0;

                closeConnection(httpConnection, is);
                httpConnection = null;
                is = null;
            }
        } catch (OutOfMemoryError e) {
            setError(e);
        } catch (Exception e) {
            // Any other exception closes the current connection and leaves the loop, so the
            // remaining channels are not fetched.
            closeConnection(httpConnection, is);
            setError(e);
        } finally {
            // finished is set even after an error, so paint still runs saveAll and
            // downloadFinished.
            finished = true;
            repaint();
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("com.melterix.f");
    }

    public void keyPressed(int keyCode) {
        CalraRel.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(int k) {
        // A key closes the error, and the next paint goes on to the guide.
        if (showError) {
            showError = false;
            repaint();
        }
        super.__keyPressed(k);
    }

    public void keyRepeated(int keyCode) {
        CalraRel.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int k) {
        super.__keyRepeated(k);
    }

    public void keyReleased(int keyCode) {
        CalraRel.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int k) {
        super.__keyReleased(k);
    }

    public static void staticSuperCleaningRoutine() {
    }

    /** Writes the downloaded data of one channel into its record store. */
    private static class RecordSaver extends Thread {
        private final ChannelDownloader owner;

        static {
            CalraRel.classLoaded("com.melterix.f$a");
        }

        /**
         * The thread starts as soon as it is constructed, and the caller in run joins it.
         */
        public RecordSaver(ChannelDownloader downloader) {
            this.owner = downloader;
            start();
        }

        public void run() {
            try {
                // Saving any channel's data turns versionNoticeDue on.
                versionNoticeDue = true;

                // The record store is named after the channel id in pendingName, and the payload
                // goes into record 1.
                owner.store = new RmsStore(owner.pendingName);

                // A false return only prints a console line; pendingData and pendingName are
                // cleared either way.
                if (!owner.store.writeRecordData(1, owner.pendingData)) {
                    CalraRel.out.println("Косяк");
                }

                owner.store.closeStore();
                owner.pendingData = null;
                owner.pendingName = null;
            } catch (NullPointerException e) {
                owner.setError(e);
            }
        }

        public static void staticClinitSuperClone() {
            CalraRel.classLoaded("com.melterix.f$a");
        }

        public static void staticSuperCleaningRoutine() {
        }
    }
}
