/*
 * Downloads the text at a URL over HTTP on a worker thread while drawing a status line and
 * progress bar, then passes the text and the mode to the midlet's handleResponse. start only
 * prepares the public worker; the caller starts it and sets progressMax. run stores the body and
 * sets finished, and the next paint consumes both on the UI side, sets UiHelper.loadingDone and
 * drops the worker. Replacing or clearing worker cancels a download: run checks it between stages
 * and then leaves without handing anything on.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import calrarel.FakeMIDlet;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public class LoadingCanvas extends Canvas implements Runnable, PublicKeys {
	private FakeMIDlet midlet;
	public Thread worker;
	private int idleCounter = 0;
	public int progressMax;
	private int progressValue = 1;
	private String statusText;
	private String responseBody;
	private String url;
	/**
	 * Read once at construction and reused by every paint.
	 */
	private int canvasWidth = this.getWidth();
	private int canvasHeight = this.getHeight();
	private boolean finished = false;
	private short mode;

	static {
		CalraRel.classLoaded("hl");
	}

	/**
	 * Static total of the buffer lengths of every download that leaves its read loop.
	 */
	static int bytesRead = 0;
	static int earlierBytes;

	public LoadingCanvas(final FakeMIDlet midlet) {
		this.midlet = midlet;
	}

	private String lookupText(final String key) {
		return (String)(ResourceCache.cache).get(key);
	}

	public void start(final String url, final short mode) {
		this.statusText = lookupText("PREPARE_MSG");
		this.progressValue = 1;
		this.finished = false;
		this.worker = new Thread(this);
		// 7 is above Thread.NORM_PRIORITY (5) and below the maximum of 10.
		this.worker.setPriority(7);
		this.url = url;
		this.mode = mode;
	}

	private void setStatus(final String statusText, final int progressValue) {
		this.statusText = statusText;
		this.progressValue = progressValue;
		this.repaint();
		// serviceRepaints blocks until the pending paint has run, so each stage is on screen
		// before the download goes on.
		this.serviceRepaints();
	}

	protected void paint(final Graphics g) {
		// finished is set by run on the worker thread and consumed once here, so handleResponse
		// runs on the thread that paints.
		if (this.finished) {
			this.finished = false;
			UiHelper.loadingDone = true;
			if (this.responseBody != null) {
				 ((ClimateControl)this.midlet).handleResponse(this.responseBody, this.mode);
			}
			this.responseBody = null;
			this.worker = null;
			System.gc();
		}
		UiHelper.drawProgressBar(g, 0, this.canvasHeight - 13, this.canvasWidth - 1, this.canvasHeight - 1,
				this.progressMax, this.progressValue, true, this.statusText);
	}

	/**
	 * notifyStopped clears worker, so run gives up at its next check and its finally block does
	 * not set finished.
	 */
	public void __keyPressed(final int keyChar) {
		if (keyChar == ForecastCanvas.keyCodeOf("exit")) {
			this.notifyStopped();
		}
	}

	public void keyPressed(int keyCode) {
		calrarel.CalraRel.globalKeyPressed(this, keyCode);
	}

	public void __keyReleased(int keyCode) {
	}

	public void keyReleased(int keyCode) {
		calrarel.CalraRel.globalKeyReleased(this, keyCode);
	}

	public void __keyRepeated(int keyCode) {
	}

	public void keyRepeated(int keyCode) {
		calrarel.CalraRel.globalKeyRepeated(this, keyCode);
	}

	private void notifyStopped() {
		this.worker = null;
		((ClimateControl)this.midlet).showMessage(this.lookupText("LOAD_STOP"), true, false);
	}

	/**
	 * Each close has its own try, so a failed stream close still closes the connection; failures
	 * are reported only for the current worker, so a stopped download ends silently.
	 */
	private void closeQuietly(final HttpConnection connection, final InputStream stream) {
		Thread thread = Thread.currentThread();
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (final IOException ex) {
			if (thread == this.worker) {
				this.reportError(ex);
			}
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (final IOException ex) {
			if (thread == this.worker) {
				this.reportError(ex);
			}
		}
	}

	private void reportError(final Throwable throwable) {
		((ClimateControl)this.midlet).showError(throwable);
	}

	public void run() {
		StringBuffer responseBuffer = null;
		this.setStatus(this.lookupText("PREPARE_MSG"), 2);
		Thread workerThread = Thread.currentThread();
		String method = "GET";
		HttpConnection connection = null;
		InputStream stream = null;
		this.responseBody = null;
		try {
			connection = (HttpConnection)Connector.open(this.url);
			connection.setRequestMethod(method);
			if (workerThread != this.worker) {
				return;
			}
			this.setStatus(this.lookupText("JOIN_MSG"), 3);
			if (connection != null) {
				stream = connection.openInputStream();
			}
			if (workerThread != this.worker) {
				return;
			}
			this.setStatus(this.lookupText("CONECTED_MSG"), 4);
			if (workerThread != this.worker) {
				return;
			}
			responseBuffer = new StringBuffer(270);
			// The bar steps every byte for modes 0 and 3 and every 17 bytes otherwise; for example
			// mode 1 reading 170 bytes moves it from 5 to 15.
			int progressStep = this.mode != 0 && this.mode != 3 ? 17 : 1;
			int maxLength = 275;
			int tick = 0;
			int steps = 5;
			this.setStatus(this.lookupText("DOWNL_MSG"), 5);
			int nextByte;
			while ((nextByte = stream.read()) != -1) {
				// Bytes up to 32, including line breaks and tabs, are stored as spaces.
				if (nextByte <= 32) {
					nextByte = 32;
				}
				if (++tick == progressStep) {
					steps++;
					this.setStatus(this.lookupText("DOWNL_MSG"), steps);
					tick = 0;
				}
				responseBuffer.append((char)nextByte);
				// Responses of this length or longer are rejected.
				if (responseBuffer.length() >= maxLength) {
					// notifyStopped clears worker, so the partial buffer is not passed on.
					this.reportError(null);
					this.notifyStopped();
					break;
				}
			}
			bytesRead += responseBuffer.length();
			if (workerThread != this.worker) {
				return;
			}
			this.responseBody = responseBuffer.toString();
		} catch (final OutOfMemoryError ignored) {
			ignored.printStackTrace();
			// An OutOfMemoryError is reported only for the current worker, while any other
			// Exception below is reported either way.
			if (workerThread == this.worker) {
				this.reportError(ignored);
			}
		} catch (final Exception ignored) {
			ignored.printStackTrace();
			this.reportError(ignored);
		} finally {
			// Runs on every exit, including the early returns. Only the current worker sets
			// finished, so a stopped one cannot end the download started after it. Stream is
			// closed before connection.
			this.closeQuietly(connection, stream);
			if (workerThread == this.worker) {
				this.finished = true;
			}
			this.repaint();
		}
	}

	public static void staticSuperCleaningRoutine() {
		LoadingCanvas.bytesRead = 0;
		LoadingCanvas.earlierBytes = 0;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("hl");
		LoadingCanvas.bytesRead = 0;
	}
}
