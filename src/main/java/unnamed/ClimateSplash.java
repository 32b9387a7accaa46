/*
 * A splash canvas that loads images on a background thread and moves a progress bar forward after
 * each loading step. startLoading copies the screen size and colour count into UiHelper statics
 * and creates the thread. run fills statics in UiHelper, ForecastCanvas and ClimateControl,
 * calling advanceFrame between steps so paint redraws the bar with a larger frame count.
 * Afterwards it builds the title bar image and the optional overlay, then has the midlet, cast to
 * ClimateControl, create components and build the UI.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.FakeMIDlet;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public class ClimateSplash
  extends Canvas
  implements Runnable, PublicKeys
{
  int frame = 0;
  final int barSize = 21;
  int canvasWidth = getWidth();
  int canvasHeight = getHeight();
  private FakeMIDlet midlet;
  public Thread thread;
  
  static
  {
    CalraRel.classLoaded("hs");
  }
  
  public ClimateSplash(FakeMIDlet midlet)
  {
    this.midlet = midlet;
  }
  
  public void startLoading(int colors)
  {
    UiHelper.screenWidth = this.canvasWidth;
    UiHelper.screenHeight = this.canvasHeight;
    UiHelper.colorCount = colors;
    
    this.thread = new Thread(this);
    // The thread is only created and prioritised here; run executes once something calls start on
    // the public thread field.
    this.thread.setPriority(7);
  }
  
  public synchronized void advanceFrame()
  {
    // serviceRepaints blocks until paint has drawn this frame, so each loading step shows on
    // screen before the next begins.
    this.frame += 1;
    
    repaint();
    serviceRepaints();
  }
  
  protected void paint(Graphics g)
  {
    // The bar is a 13-pixel strip along the bottom edge, spanning columns 0 to width-1.
    UiHelper.drawProgressBar(g, 
      0, this.canvasHeight - 13, this.canvasWidth - 1, this.canvasHeight - 1, 
      barSize, this.frame, false, null);
  }
  
  // Draws a horizontal colour gradient using fixed-point steps (scaled by 10000)
  private void drawGradient(Graphics g, int x1, int y1, int x2, int y2, int r1, int g1, int b1, int r2, int g2, int b2)
  {
    int exp = 10000;
    int width = x2 - x1;
    
    int r = r1 * exp;
    int green = g1 * exp;
    int b = b1 * exp;
    
    // Integer division truncates toward zero, e.g. width 54 and red 255 to 179 gives -760000/54 =
    // -14074 per column; a zero width throws ArithmeticException, and column x2 itself is never
    // drawn.
    int dr = (r2 - r1) * exp / width;
    int dg = (g2 - g1) * exp / width;
    int db = (b2 - b1) * exp / width;
    for (int i = 0; i < width; i++)
    {
      g.setColor(r / exp, green / exp, b / exp);
      g.drawLine(x1 + i, y1, x1 + i, y2);
      
      r += dr;
      green += dg;
      b += db;
    }
  }
  
  public void run()
  {
    try
    {
      UiHelper.backgroundImage = CalraRel.createImage("/res/splash.png", "hs");
      
      advanceFrame();
      for (short i = 0; i < 14; i = (short)(i + 1))
      {
        // Keys are lowercase hex strings, so i from 0 to 13 yields "0" to "d".
        String key = Integer.toHexString(i);
        ForecastCanvas.imageCache.put(key, CalraRel.createImage(
          "/res/" + key + ".png", "hs"));
        advanceFrame();
      }
      ForecastCanvas.bannerImage = ((Image)ForecastCanvas.imageCache.get("1"));
      ForecastCanvas.running = ForecastCanvas.bannerImage.getHeight() > 32;
      
      UiHelper.arrowImage = CalraRel.createImage("/res/arrow.png", "hs");
      
      // For example, a canvas height of 320 gives (320-14)/58 = 5.
      UiHelper.framesPerScreen = ((this.canvasHeight - 14) / 58);
      advanceFrame();
      
      UiHelper.glyphSheet = CalraRel.createImage("/res/font.png", "hs");
      // The sheet is split into a 16 by 14 grid, so a 128x112 image gives 8x8 cells.
      UiHelper.charWidth = (UiHelper.glyphSheet.getWidth() / 16);
      UiHelper.lineHeight = (UiHelper.glyphSheet.getHeight() / 14);
      advanceFrame();
      for (short i = 0; i < 4; i = (short)(i + 1)) {
        ClimateControl.slot_i[i] = CalraRel.createImage("/res/h" + i + ".png", 
          "hs");
      }
      advanceFrame();
    }
    catch (Exception ex)
    {
      CalraRel.out.println("ебом!");
    }
    UiHelper.titleBarImage = Image.createImage(this.canvasWidth, 14);
    Graphics g = UiHelper.titleBarImage.getGraphics();
    g.setColor(16773053);
    g.drawLine(0, 0, this.canvasWidth, 0);
    g.drawLine(0, 0, 0, 13);
    g.setColor(8678144);
    g.drawLine(1, 13, this.canvasWidth, 13);
    g.drawLine(this.canvasWidth - 1, 1, this.canvasWidth - 1, 13);
    drawGradient(g, this.canvasWidth - 55, 1, this.canvasWidth - 1, 12, 255, 
      204, 0, 179, 143, 3);
    g.setColor(16763904);
    // Drawn after the gradient, this fill overwrites the gradient's first two columns, w-55 and
    // w-54.
    g.fillRect(1, 1, this.canvasWidth - 54, 12);
    // The overlay exists only when the colour count passed to startLoading exceeds 65535.
    if (UiHelper.colorCount > 65535)
    {
      UiHelper.overlayImage = Image.createImage(this.canvasWidth / 2, 12);
      drawGradient(UiHelper.overlayImage.getGraphics(), 0, 
        0, this.canvasWidth / 2, 12, 252, 175, 90, 225, 220, 170);
    }
    advanceFrame();
    ((ClimateControl)this.midlet).createComponents();
    
    advanceFrame();
    ((ClimateControl)this.midlet).buildUi();
    
    advanceFrame();
    System.gc();
  }
  
  public static void staticClinitSuperClone()
  {
    CalraRel.classLoaded("hs");
  }
  
  public static void staticSuperCleaningRoutine() {}
  
  public void __keyPressed(int keyCode) {}
  
  public void __keyRepeated(int keyCode) {}
  
  public void __keyReleased(int keyCode) {}
  
  /**
   * Key events are passed to CalraRel together with this canvas.
   */
  public void keyPressed(int keyCode)
  {
    CalraRel.globalKeyPressed(this,keyCode);
  }
  
  public void keyRepeated(int keyCode)
  {
    CalraRel.globalKeyRepeated(this,keyCode);
  }
  
  public void keyReleased(int keyCode)
  {
    CalraRel.globalKeyReleased(this,keyCode);
  }
}
