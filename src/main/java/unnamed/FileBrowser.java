/*
 * Static helpers for a text-reader MIDlet. They list and sort directory entries into a fixed
 * 40-slot array, load a table of 133 UI strings from a bundled resource, and rotate images. They
 * also draw message boxes, progress bars and an info screen into AppState.graphics, then ask
 * MIDlet1.canvas to repaint. Options are written to a record store in a fixed field order, and
 * loadOptions reads them back with range checks. All state is static: the constructor must run
 * before any method that indexes strings, and the drawing helpers synchronize on lock while they
 * use AppState.graphics.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.FakeDisplay;
import calrarel.CalraRel;

public class FileBrowser
{
  /**
   * Dialog size in pixels; showMessage and drawProgress use it to centre and size their boxes.
   */
  public static int dialogWidth;
  public static int dialogHeight;
  /**
   * Entries of the current listing. Only the first entryCount slots are valid, and the capacity of
   * 40 caps every listing.
   */
  public static String [] fileNames;
  public static int entryCount;
  public static boolean initialized;
  /**
   * UI text table filled by loadStrings and indexed by fixed positions. It is null when loading
   * failed in the constructor.
   */
  public static String [] strings;
  public static boolean colorDisplay;
  /**
   * Directory being listed. The empty string is the top level, where loadEntries adds no "../"
   * entry.
   */
  public static String currentPath;
  public static String [] fileExtensions;
  /**
   * True only when the IGNORECRASH configuration value trims to "1".
   */
  public static boolean ignoreCrash;
  /**
   * Monitor held by showMessage, drawProgress and drawImageAt while they draw into
   * AppState.graphics.
   */
  public static Integer lock;
  /**
   * When true, rotateImage skips the whole-image pixel buffers and uses the row-by-row path. It
   * comes from configuration, and rotateImage switches it on after a failed fast rotation.
   */
  private static boolean alternativeRotation;
  /**
   * Reused pixel buffers of width*height ints for the fast rotation path. They are reallocated
   * only when the pixel count changes.
   */
  public static int [] pixelsIn;
  public static int [] pixelsOut;
  public static int unusedCount;
  /**
   * Shown in kilobytes on the info screen.
   */
  public static long freeMemory;

  /**
   * Allocates the fixed-size arrays and the lock. staticClinitSuperClone repeats these same steps.
   */
  static
  {
    CalraRel.classLoaded("hu");
    fileNames = new String [40];
    initialized = false;
    fileExtensions = new String [4];
    lock = new Integer(0);
    alternativeRotation = false;
    pixelsIn = null;
    pixelsOut = null;
    unusedCount = 0;
  }

  /**
   * Fills the four recognised extensions, reads the display and configuration flags, and loads the
   * string table. A failed load leaves strings null, so methods that index strings depend on this
   * load having succeeded.
   */
  FileBrowser()
  {
    fileExtensions [0] = ".txt";
    fileExtensions [1] = ".pdb";
    fileExtensions [2] = ".prc";
    fileExtensions [3] = ".zip";
    colorDisplay = FakeDisplay.getDisplay(MIDlet1.instance).isColor();
    String crashSetting = GameUtil.getConfigValue("IGNORECRASH");
    ignoreCrash = crashSetting != null && crashSetting.trim().equals("1");
    String rotationSetting = GameUtil.getConfigValue("ALTERNATIVEROTATION");

    // Without an explicit ALTERNATIVEROTATION setting, the alternative rotation is chosen whenever
    // that system property is absent.
    if (rotationSetting != null)
      alternativeRotation = rotationSetting.trim().equals("1");
    else alternativeRotation = System.getProperty("com.siemens.OSVersion") == null;

    currentPath = ".";
    currentPath = "";

    try
    {
      loadStrings();
    }
    catch (Exception e)
    {
      strings = null;
    }
  }

  /** Loads the file list through JSR-75. */
  public static final void loadRootListing()
  {
    // Slot 0 always holds the "\.." parent marker, so at most 39 listed names fit. For example, a
    // listing of 50 names gives entryCount 40 and drops the last 11.
    String [] names = FileSystemUtil.list("JSR75:" + currentPath);
    entryCount = Math.min(40,names.length + 1);
    fileNames [0] = new String("\\..");
    for (int i = 1; i < entryCount; i++)
      fileNames [i] = names [i - 1];
  }
  public static void setBacklight(boolean on)
  {
    BacklightController.getInstance().setLight(MIDlet1.instance, on);
  }
  /**
   * Builds hours, separator, minutes, separator, seconds, padding only minutes and seconds to two
   * digits. For example, 9:05:07 gives "9", strings[11], "05", strings[11], "07".
   */
  public static String currentTimeString()
  {
    Calendar b = Calendar.getInstance();
    int s = b.get(Calendar.SECOND);
    int m = b.get(Calendar.MINUTE);
    int h = b.get(Calendar.HOUR_OF_DAY);

    if (m < 10 && s < 10)
      return h+strings[11]+"0"+m+strings[11]+"0"+s;
    else if (m < 10)
      return h+strings[11]+"0"+m+strings[11]+s;
    else if (s < 10)
      return h+strings[11]+m+strings[11]+"0"+s;
    else return h+strings[11]+m+strings[11]+s;
  }
  /**
   * Tries the CalraRel lookup first and treats both a null result and any exception as failure. It
   * then opens a "resource:" URL through Connector, and an IOException from that fallback reaches
   * the caller.
   */
  public static final InputStream openResource(String name) throws IOException
  {
    InputStream resin;

    try
    {
      resin = CalraRel.getResourceAsStream(MIDlet1.instance.getClass(),name,"hu");

      if (resin == null)
        throw new Exception();
    }
    catch (Exception x)
    {
      resin = Connector.openInputStream("resource:" + name);
    }
    return resin;
  }
  /** Reads the length-prefixed text strings from res/rm.dat. */
  public static final void loadStrings() throws Exception
  {
    GameUtil.collectGarbage();
    strings = new String [133];
    DataInputStream stream = new DataInputStream(openResource("res/rm.dat"));
    byte [] buffer = new byte [100];

    // The file holds exactly 133 entries, each a length byte followed by that many bytes. The
    // length must be 0 to 100 to fit buffer.
    for (int fd = 0; fd < 133; fd++)
    {
      stream.readFully(buffer, 0, 1);
      byte len = buffer [0];
      stream.readFully(buffer, 0, len);
      strings [fd] = GameUtil.fromBytes(buffer, 0, len);
    }
    stream.close();
  }
  /**
   * Appends strings[9] when is01Ended is true, otherwise strings[10].
   */
  public static String withSuffix(String orgname, boolean is01Ended)
  {
    if (is01Ended)
      return orgname + strings[9];
    else return orgname + strings[10];
  }
  /**
   * Bubble sort over the first entryCount names, repeated until a pass makes no swap. Each
   * comparison adds biases to compareTo so that the parent entry and directories sort ahead of
   * plain files.
   */
  public static void sortFileNames()
  {
    boolean hadSwap;

    do
    {
      hadSwap = false;

      for (int dc = 0; dc < entryCount - 1; dc++)
      {
        //directories first (begin with '\' or end with '/'), parent entry before all
        int i0a = fileNames [dc].startsWith("\\") || fileNames [dc].endsWith("/") ? -100 : 0;
        // The parent entry "../" gets -200 so it stays ahead even of directories. The "\.." entry
        // from loadRootListing gets it too. The biases of 100 outweigh compareTo
        // only while the first differing characters are less than 100 apart. For example, "b.txt"
        // before "a/" scores 1+100 and is swapped.
        int i0b = fileNames [dc].startsWith("..") || fileNames [dc].startsWith("\\..") ? -200 : i0a;
        // The right-hand directory bias is +100, so a file followed by a directory scores high and
        // is swapped. Two directories cancel out (-100 + 100) and fall back to plain compareTo.
        int i1a = fileNames [dc + 1].startsWith("\\") || fileNames [dc + 1].endsWith("/") ? 100 : 0;

        // A positive total means the pair is out of order. Swapping sets hadSwap, so another full
        // pass runs.
        if (fileNames [dc].compareTo(fileNames [dc + 1]) + i0b + i1a > 0)
        {
          String dummy = fileNames [dc];
          fileNames [dc] = fileNames [dc + 1];
          fileNames [dc + 1] = dummy;
          hadSwap = true;
        }
      }
    }
    while (hadSwap == true);
  }
  /** Load all files in current directory */
  public static final void loadEntries()
  {
    Vector fileList;

    GameUtil.collectGarbage();

    if (FileSystemUtil.isDirectory(currentPath))
      loadRootListing();
    else
    {
      fileList = DirectoryReader.list(currentPath);
      entryCount = 0;

      if (currentPath.equals("") == false)
        fileNames [entryCount++] = new String("../");

      // Stops at 40 entries, so later names are dropped without notice.
      for (int fd = 0; fd < fileList.size() && entryCount < 40; fd++)
        if (isDataFile((String) fileList.elementAt(fd)) == false)
          fileNames [entryCount++] = new String((String) fileList.elementAt(fd));
    }
    sortFileNames();
  }
  /**
   * Case-insensitive suffix test for .IDX, .IDY, .DAT and .FNT; loadEntries hides these names from
   * listings.
   */
  public static boolean isDataFile(String fname)
  {
    fname = fname.toUpperCase();
    return fname.endsWith(".IDX") || fname.endsWith(".IDY") || fname.endsWith(".DAT") || fname.endsWith(".FNT");
  }
  /**
   * True unless the name ends in .TXT, .HTM or HTML in any case. The last test has no dot, so it
   * matches any name ending in those four letters.
   */
  public static final boolean isNonTextFile(String fname)
  {
    fname = fname.toUpperCase();
    return !fname.endsWith(".TXT") && !fname.endsWith(".HTM") && !fname.endsWith("HTML");
  }
  /** Collects up to 10 web addresses from the document text into urls and returns their count. */
  public static int findUrls(String [] urls)
  {
    int found = 0;

    try
    {
      for (int pass = 0; pass < 2; pass++)
      {
        int start;
        int size;

        // first pass scans around the current position, second pass the start of the document
        if (pass == 0)
        {
          // The first window starts at the reading position, moves back 128 bytes when that
          // position is within 5 bytes of the capacity, and is clamped at 0. Its size runs from
          // the position to 256 bytes past displayEnd.
          start = AppState.position;
          if (start > AppState.document.capacity - 5)
            start -= 128;
          if (start < 0)
            start = 0;
          size = AppState.displayEnd - AppState.position + 256;
        }
        else
        {
          start = 0;
          size = 384;
        }
        byte [] buffer = new byte [size];
        AppState.document.seek(start);
        String text = GameUtil.fromBytes(buffer, 0, AppState.document.read(buffer, 0, size));
        String upper = text.toUpperCase();
        int from = 0;
        int pos;

        do
        {
          pos = upper.indexOf("HTTP://", from);
          if (pos < 0)
            pos = upper.indexOf("WWW.", from);

          if (pos >= 0)
          {
            int end;

            // An address ends at a space or control character, a comma, a parenthesis, or after
            // 159 characters.
            for (end = pos; end < text.length() && text.charAt(end) > ' ' && text.charAt(end) != ','
                    && text.charAt(end) != ')' && text.charAt(end) != '(' && end - pos < 159; end++)
              ;
            urls [found] = text.substring(pos, end);

            if (urls [found].toUpperCase().startsWith("HTTP://"))
              urls [found] = urls [found].substring(7, urls [found].length());

            // skip links to this host
            if (urls [found].toUpperCase().indexOf("WWW.READER-HOME.EXAMPLE") < 0)
              found++;
            // Searching resumes after the match. A skipped address leaves found unchanged, so the
            // next match overwrites its slot.
            from = end;
          }
        }
        while (pos != -1 && found < 10);

        // A hit in the first window returns at once.
        if (found != 0)
          return found;
      }
      return found;
    }
    catch (Exception e)
    {
    }
    return found;
  }
  /**
   * Returns a new image turned by rotation, with width and height swapped for quarter turns. The
   * fast path copies whole-image int arrays. Any OutOfMemoryError or exception there turns
   * alternativeRotation on and falls through to the row-by-row path.
   */
  public static Image rotateImage(int rotation, Image image, Graphics pic)
  {
    int width;
    int height;

    // rotation 1 turns a quarter clockwise, 2 a half turn and 3 a quarter counter-clockwise. rotation 0
    // returns the same Image object.
    if (rotation == 0)
      return image;

    width = image.getWidth();
    height = image.getHeight();

    try
    {
      long ttm;

      ttm = Runtime.getRuntime().totalMemory();

      // The fast path needs more than 600000 bytes of total memory and 16 bytes per pixel below
      // that total. For example, a 100x100 image needs 160000.
      if (ttm > 600000 && alternativeRotation == false && (width * height * 4) * 4 < ttm)
      {
        // The old buffers are dropped and a collection is requested before the new pair is
        // allocated, so the old arrays can be reclaimed first.
        if (pixelsIn == null || pixelsIn.length != width * height)
        {
          pixelsIn = pixelsOut = null;
          System.gc();
          pixelsIn = new int [width * height];
          pixelsOut = new int [width * height];
        }
        image.getRGB(pixelsIn,0,width, 0,0, width,height);

        int pi = 0;
        int po = 0;

        // A half turn is the pixel array reversed end to end.
        if (rotation == 2)
        {
          for (pi = width * height - 1; pi >= 0; pi--)
          {
            pixelsOut [po++] = pixelsIn [pi];
          }
        }
        else for (int y = 0; y < height; y++)
          {
            int x = 0;
            int x2;
            int a;

            // For rotation 1, source pixel (x,y) lands at row x, column height-1-y of the height-wide
            // result. For rotation 3 it lands at row width-1-x, column y. For example, with width 3,
            // height 2 and rotation 1, pixel (0,0) goes to index 1.
            if (rotation == 1)
            {
              a = height - 1 - y;
              x2 = height;
            }
            else
            {
              // For rotation 3 the write index starts in the last result row and steps back one
              // row (height entries) per source column.
              a = y + (width - 1) * height;
              x2 = -height;
            }

            for (; x < width; x++)
            {
              // pi advances by width per source row, matching the row-major layout that getRGB
              // filled.
              pixelsOut [a] = pixelsIn [pi++];
              a += x2;
            }
          }

        // Half turns keep the dimensions; quarter turns swap them.
        if (rotation == 2)
          return (Image.createRGBImage(pixelsOut,width,height,false));
        else return Image.createRGBImage(pixelsOut,height,width,false);
      }
    }
    catch (OutOfMemoryError oome)
    {
      // From here on the fast path stays off until alternativeRotation is reset, and the buffers
      // are released.
      alternativeRotation = true;
      pixelsIn = pixelsOut = null;
    }
    catch (Exception xe)
    {
      alternativeRotation = true;
      pixelsIn = pixelsOut = null;
    }
    // The slow path needs only one row of width ints. Each source row becomes one destination row
    // (rotation 2) or one destination column (rotation 1 and 3).
    int [] row = null;
    row = new int [width];
    Image rotated;
    // Even rotations keep the size; odd ones swap width and height.
    if (rotation % 2 == 0)
      rotated = Image.createImage(width,height);
    else rotated = Image.createImage(height,width);
    Graphics g = rotated.getGraphics();

    for (int fd = 0; fd < height; fd++)
    {
      // rotation 1 and 2 read the source rows bottom up, and rotation 2 and 3 also reverse each row.
      if (rotation == 1 || rotation == 2)
        image.getRGB(row,0,width, 0,height - 1 - fd, width,1);
      else image.getRGB(row,0,width, 0,fd, width,1);

      if (rotation == 2 || rotation == 3)
        for (int fd2 = 0; fd2 < (width / 2); fd2++)
        {
          int pixel = row [fd2];
          row [fd2] = row [width - 1 - fd2];
          row [width - 1 - fd2] = pixel;
        }

      if (rotation == 2)
        g.drawRGB(row,0,width, 0,fd, width,1,false);
      else g.drawRGB(row,0,1, fd,0, 1,width,false);
    }
    return rotated;
  }
  /**
   * Splits mess into fields with GameUtil.countFields, centres each field in a white box with a
   * black border, and repaints only that box. With one field or none the box keeps dialogHeight.
   * Two or more make it 5 + lineHeight per field, so three fields with a lineHeight of 12 give 41.
   */
  public static final void showMessage(String mess)
  {
    int fieldsHeight;
    int dw;
    int dl;
    int dat;
    int xPos;
    int yPos;

    synchronized (lock)
    {
      dw = dialogWidth;
      dat = dialogHeight;
      dl = GameUtil.countFields(mess);

      if (dl > 1)
        fieldsHeight = 5 + AppState.standardFont.lineHeight * dl;
      else fieldsHeight = 0;

      if (fieldsHeight > 0)
        dat = fieldsHeight;

      xPos = (AppState.screenWidth - dialogWidth) / 2;
      yPos = (AppState.screenHeight - dat) / 2;

      AppState.graphics.setClip(0,0, AppState.screenWidth,AppState.screenHeight);
      AppState.graphics.setGrayScale(255);
      AppState.graphics.fillRect(xPos, yPos, dialogWidth - 1, dat - 1);

      AppState.graphics.setGrayScale(0);

      for (int iterat = 0; iterat < dl; iterat++)
      {
        String newMess = GameUtil.getField(mess,iterat);
        AppState.standardFont.drawText(AppState.graphics, xPos + (dw - AppState.standardFont.measureText(newMess)) / 2, yPos + 3 + iterat * AppState.standardFont.lineHeight, newMess);
      }

      AppState.graphics.setClip(0,0, AppState.screenWidth,AppState.screenHeight);
      AppState.graphics.drawRect(xPos, yPos, dialogWidth - 1, dat - 1);
    }
    // The repaint runs after the lock is released. The height passed matches the box drawn.
    repaintRegion(xPos, yPos, dialogWidth, fieldsHeight > 0 ? fieldsHeight : dialogHeight);
  }
  public static final void showNotice()
  {
    showMessage(strings[30]);
  }
  /**
   * Draws a box whose top is 9 pixels below the screen centre, adds an optional KB label, marks
   * progress by inverting part of the box, and then repaints the whole screen.
   */
  public static void drawProgress(int progress, int doneKb, int totalKb) //doneKb=kb done (+)
  {
    int x1 = (AppState.screenWidth - dialogWidth) / 2;
    int y1 = (AppState.screenHeight) / 2 + 9;

    synchronized (lock)
    {
      AppState.graphics.setClip(0,0, AppState.screenWidth,AppState.screenHeight);
      AppState.graphics.setGrayScale(255);
      AppState.graphics.fillRect(x1, y1, dialogWidth - 1, dialogHeight - 1);

      AppState.graphics.setGrayScale(0);
      AppState.graphics.drawRect(x1, y1, dialogWidth - 1, dialogHeight - 1);

      // The KB count is shown only when positive, and the total is appended only when totalKb is
      // positive.
      if (doneKb > 0)
      {
        String pl;

        if (totalKb > 0)
          pl = Integer.toString(doneKb) + "/" + Integer.toString(totalKb) + "Kb";
        else pl = Integer.toString(doneKb) + "Kb";

        AppState.standardFont.drawText(AppState.graphics, x1 + (dialogWidth - AppState.standardFont.measureText(pl)) / 2, y1 + 3, pl);
      }
      AppState.graphics.setClip(0,0, AppState.screenWidth,AppState.screenHeight);

      // progress is a position out of 70. A positive value fills the bar from the left: dialogWidth 100
      // with progress 35 fills 48 pixels. A negative value moves a 4-pixel marker to -progress/70 of the
      // track, and 0 draws no bar.
      if (progress > 0)
      {
        GameUtil.copyInvertedRegion(x1 + 2,y1 + 2, (dialogWidth - 4) * progress / 70, dialogHeight - 4,
                                        AppState.backBuffer, AppState.graphics);
      }
      else if (progress != 0)
      {
        int dist = (dialogWidth - 4 - 4) * -progress / 70;
        GameUtil.copyInvertedRegion(x1 + 2 + dist,y1 + 2, 4,dialogHeight - 4,
                                        AppState.backBuffer, AppState.graphics);
      }
    }
    repaintScreen();
  }
  /**
   * Counts how many characters of mem, starting at curPos - scrollOffset, fit in canvasSize
   * pixels, trimming one character at a time, and advances the scroll state. It returns -1 when
   * the text fits and no scroll has started. Overflowing text advances scrollOffset by one every
   * 300 ms. Once the shifted text fits, the next due tick resets the offset to 0 and holds it for
   * 2000 ms.
   */
  static public final int findScrollOffset(String mem, int curPos, int canvasSize)
  {
    int vectorPos = curPos - AppState.scrollOffset;
    boolean changed = true;

    while (AppState.standardFont.measureText(mem.substring(0,vectorPos)) > canvasSize)
    {
      vectorPos--;
      changed = false;
    }
    if (changed && AppState.scrollOffset == 0)
      return -1;

    long curTime = System.currentTimeMillis();

    if (AppState.scrollTime < curTime)
    {
      if (changed)
      {
        AppState.scrollOffset = 0;
        AppState.scrollTime = curTime + 2000;
      }
      else
      {
        AppState.scrollOffset++;
        AppState.scrollTime = curTime + 300;
      }
    }
    return vectorPos;
  }
  /**
   * Draws a hatched background, a white frame and an inverted title bar with the time. It then
   * centres lines for the document name, page, percentage, size and free memory, and repaints the
   * whole screen.
   */
  public static void drawInfoScreen()
  {
    GameUtil.fillBackground(AppState.backBuffer,AppState.graphics,0);

    AppState.graphics.setClip(0,0, AppState.screenWidth,AppState.screenHeight);
    AppState.graphics.setGrayScale(255);

    for (int y = 0; y < AppState.screenHeight + 10; y += 10)
      for (int x = -10; x < AppState.screenWidth; x += 2)
      AppState.graphics.drawLine(x,y, x + 10,y + 10);

    AppState.graphics.setGrayScale(255);
    AppState.graphics.fillRect(3,3, AppState.screenWidth - 6,AppState.screenHeight - 6);
    AppState.graphics.setGrayScale(0);
    AppState.graphics.drawRect(3,3, AppState.screenWidth - 7,AppState.screenHeight - 7);

    String mess = String.valueOf(strings[66]) + currentTimeString();

    AppState.standardFont.drawText(AppState.graphics, (AppState.screenWidth - AppState.standardFont.measureText(mess)) / 2, 5, mess);
    GameUtil.copyInvertedRegion(4,4, AppState.screenWidth - 8,AppState.standardFont.lineHeight + 2,AppState.backBuffer,AppState.graphics);

    // line spacing, halved when the screen is too small
    int headerSize = 14;
    // yr is the top margin that centres the text block. When it comes out negative, the spacing
    // halves and the block term drops to 37. For example, a screen 80 pixels high gives (80-91)/2
    // = -5, then (80-54)/2 = 13.
    int yr = (AppState.screenHeight - 4 - 74 - 2 - 11) / 2;

    if (yr < 0)
    {
      headerSize = 7;
      yr = (AppState.screenHeight - 4 - 37 - 2 - 11) / 2;
    }

    int dy = 9 + yr;
    String what = strings[67];
    int len = AppState.standardFont.measureText(what);
    AppState.standardFont.drawText(AppState.graphics, (AppState.screenWidth - len) / 2 + 1, dy, what);
    dy += headerSize;
    int maxWidth = AppState.screenWidth - 6 - 5;
    what = MIDlet1.codec.encode(AppState.documentName);
    int len2 = AppState.standardFont.measureText(what);

    if (len2 <= maxWidth)
      AppState.standardFont.drawText(AppState.graphics, (AppState.screenWidth - len2) / 2 + 1, dy, what);
    else
    {
      String tmpstr = what;
      len2 = tmpstr.length();

      // The offset wraps to 0 once it passes the name's last character. The name is then shown
      // from scrollOffset, cut to what findScrollOffset says fits, and not drawn at all when it
      // returns -1.
      if (AppState.scrollOffset > len2 - 1)
        AppState.scrollOffset = 0;
      tmpstr = tmpstr.substring(AppState.scrollOffset,len2);

      int fitting = findScrollOffset(tmpstr,len2,maxWidth);

      if (fitting != -1)
        AppState.standardFont.drawText(AppState.graphics, 6, dy, tmpstr.substring(0,fitting));
    }
    dy += headerSize;
    dy++;
    // Pages are 128 bytes and numbered from 1. For example, position 300 in a 1000-byte document
    // shows 3/8.
    mess = strings[68] + (AppState.position / 128 + 1) + "/" + (AppState.document.capacity / 128 + 1);
    AppState.standardFont.drawText(AppState.graphics, (AppState.screenWidth - AppState.standardFont.measureText(mess)) / 2, dy, mess);
    dy += headerSize;
    long percentage;

    if (AppState.document.capacity > 0)
    {
      // The value is in hundredths of a percent, counts the current 128-byte page as read, and is
      // capped at 100%. position 0 in a 1024-byte document gives 1250, shown as 12, strings[91],
      // 50%. An empty document shows 100%.
      percentage = (((long) (AppState.position + 128)) * 10000) / AppState.document.capacity;
      if (percentage > 10000)
        percentage = 10000;
    }
    else percentage = 10000;

    mess = strings[90] + (percentage / 100) + strings[91] + ((percentage % 100) / 10) + (percentage % 10) + "%";
    AppState.standardFont.drawText(AppState.graphics, (AppState.screenWidth - AppState.standardFont.measureText(mess)) / 2, dy, mess);
    dy += headerSize;
    dy++;
    // Size is rounded up to whole KB, so 1025 bytes shows 2Kb.
    mess = strings[69] + ((AppState.document.capacity + 1023) / 1024) + "Kb";
    AppState.standardFont.drawText(AppState.graphics, (AppState.screenWidth - AppState.standardFont.measureText(mess)) / 2, dy, mess);
    dy += headerSize;
    mess = strings[70] + (freeMemory / 1024) + "Kb";
    AppState.standardFont.drawText(AppState.graphics, (AppState.screenWidth - AppState.standardFont.measureText(mess)) / 2, dy, mess);

    repaintScreen();
  }
  /**
   * Grey level for text: 255 when AppState.inverted, else 0. getPaperColor gives the opposite.
   */
  static public final int getInkColor()
  {
    return AppState.inverted ? 255 : 0;
  }
  static public final int getPaperColor()
  {
    return AppState.inverted ? 0 : 255;
  }
  /**
   * Checks three deadlines against the clock. Once the hint interval (in minutes) has passed,
   * strings[62] is shown; 10 seconds later MIDlet1.onInactivityTimeout runs and the count
   * restarts. The progress interval shows strings[63]. The backlight turns off when idle is 0 and
   * backlightTimeout minutes have passed since the last activity.
   */
  static public final void checkTimers()
  {
    long ctm = System.currentTimeMillis();
    // ttm uses lastActivity from before this call's update. For example, with hintInterval 10 the
    // deadline is lastActivity + 600000 ms.
    long ttm = AppState.lastActivity + AppState.hintInterval * 1000 * 60;
    if (MIDlet1.instance.userActive)
      AppState.lastActivity = ctm;

    if (AppState.hintInterval > 0)
    {
      if (ttm < ctm)
        showMessage(strings[62]);

      if (ttm + 10000 < ctm)
      {
        MIDlet1.onInactivityTimeout();
        AppState.lastActivity = System.currentTimeMillis();
      }
    }

    // check progress interval
    long time = AppState.progressInterval * 60 * 1000;

    if (AppState.lastProgress + time < ctm && AppState.progressInterval != 0)
    {
      // Adding one interval, rather than setting the time to now, keeps reminders on a fixed
      // schedule. When several intervals were missed, one is caught up per call.
      AppState.lastProgress += time;
      showMessage(strings[63]);
    }

    if (AppState.idle == 0 && ctm > AppState.lastActivity + AppState.backlightTimeout * 1000 * 60)
      setBacklight(false);
  }

  /** Repaint a certain area on the screen.
   * Positions and sizes are relative to the top left screen corner before rotation.
   *
   * @param x X position of top left corner
   * @param y Y position of top left corner
   * @param rw repaint width
   * @param rh repaint height
   */
  public static final void repaintRegion(int x, int y, int rw, int rh)
  {
    // Maps the rectangle into the rotated canvas. For rotation 1, a 10x20 box at (5,0) on a screen
    // 100 high becomes a 20x10 box at (80,5).
    switch (AppState.rotation)
    {
      case 0:
        MIDlet1.canvas.repaint(x, y, rw, rh);
        break;
      case 1:
        MIDlet1.canvas.repaint(AppState.screenHeight-y-rh, x, rh, rw);
        break;
      case 2:
        MIDlet1.canvas.repaint(AppState.screenWidth-x-rw, AppState.screenHeight-y-rh, rw, rh);
        break;
      case 3:
        MIDlet1.canvas.repaint(y, AppState.screenWidth-x-rw, rh, rw);
        break;
    }
    // serviceRepaints blocks until pending paints finish, so the region is on screen before this
    // returns.
    MIDlet1.canvas.serviceRepaints();
  }
  public static final void repaintScreen()
  {
    MIDlet1.canvas.repaint();
    MIDlet1.canvas.serviceRepaints();
  }
  /**
   * Joins strings[128] with an entry chosen by helpLanguage: 0 picks strings[129], 1 picks
   * strings[130], and any other value picks strings[131].
   */
  public static String helpFilePath()
  {
    switch (AppState.helpLanguage)
    {
      case 0:
        return strings[128] + strings[129];
      case 1:
        return strings[128] + strings[130];
      default:
        return strings[128] + strings[131];
    }
  }
  /**
   * Writes marker byte 63, then the fields in a fixed order that loadOptions reads back one by
   * one, so adding or reordering a field means changing both. Any exception closes the stream and
   * abandons the save.
   */
  public static void saveOptions(boolean sticky)
  {
    DataStream op = null;

    try
    {
      op = RecordStoreFile.open("options.dat");
      op.writeByte((byte) 63);
      op.writeValue(AppState.hintInterval);
      op.writeValue(AppState.progressInterval);
      op.writeValue(AppState.orientation);
      op.writeValue(AppState.colorScheme);
      op.writeValue(AppState.sortMode);
      op.writeInt(AppState.fontId);
      op.writeValue(AppState.scrollSpeed);
      op.writeValue(AppState.cursorStyle);
      op.writeValue(AppState.zoom);
      op.writeValue(AppState.language);
      op.writeValue(AppState.backlightTimeout);
      op.writeBoolean(AppState.showHelp);
      op.writeBoolean(AppState.showNotices);
      op.writeBoolean(AppState.autoSave);
      op.writeBoolean(AppState.keepScreenOn);
      op.writeBoolean(AppState.vibrate);
      op.writeValue(AppState.variant);

      // The length written is that of documentName before encoding, so it must equal the encoded byte
      // count. loadOptions reads the name back only when the length is 1 to 254.
      int slen = AppState.documentName.length();
      op.writeInt(slen);
      op.writeBytes(GameUtil.toBytes(MIDlet1.codec.encode(AppState.documentName)), 0, slen);

      op.writeBoolean(AppState.inverted);
      op.writeBoolean(AppState.wrapText);
      op.writeBoolean(AppState.showClock);
      op.writeBoolean(AppState.showMemory);
      op.writeBoolean(AppState.showProgress);
      op.writeBoolean(AppState.showUrls);

      // Exactly three delays, each as an int, matching the three reads in loadOptions.
      for (int fd = 0; fd < 3; fd++)
        op.writeInt(AppState.delays [fd]);

      op.writeValue(AppState.helpLanguage);
      op.writeBoolean(AppState.showStatus);

      op.writeValue(AppState.soundMode);
      op.writeBoolean(sticky);

      op.close();
    }
    catch (Exception ex)
    {
      if (op != null)
        op.close();
      return;
    }
  }
  /** Sets the default options, then reads the stored ones; returns the stored flag given to saveOptions. */
  public static boolean loadOptions()
  {
    // Defaults are set first, so a missing or mismatched record leaves them in place. Fields read
    // before a failure keep their stored values.
    AppState.hintInterval = 10;
    AppState.progressInterval = 30;
    AppState.showProgress = true;
    AppState.fontId = FontTable.lastFontId;
    AppState.scrollSpeed = 0;
    AppState.cursorStyle = 0;
    AppState.zoom = 1;
    AppState.language = 1;

    // Below 300000 bytes of total memory the default font id becomes 5.
    if (Runtime.getRuntime().totalMemory() < 300000L)
      AppState.fontId = 5;

    AppState.orientation = 1;
    AppState.colorScheme = 0;
    AppState.sortMode = 0;
    AppState.backlightTimeout = 5;
    AppState.showHelp = true;
    AppState.showNotices = true;
    AppState.autoSave = true;
    AppState.keepScreenOn = true;
    AppState.vibrate = true;
    AppState.variant = 2;
    AppState.inverted = false;
    AppState.wrapText = false;
    AppState.showClock = true;
    AppState.showMemory = false;
    AppState.showUrls = true;
    AppState.showStatus = false;
    AppState.delays [0] = 1200;
    AppState.delays [1] = 900;
    AppState.delays [2] = 600;
    AppState.documentName = "resource:res/rmhelp.txt";
    boolean sticky = false;
    DataStream op = null;

    try
    {
      op = RecordStoreFile.open("options.dat");

      // A wrong marker skips every stored value.
      if (op.readValue() != 63)
        throw new Exception();

      AppState.hintInterval = op.readValue();
      if (AppState.hintInterval < 0 || AppState.hintInterval > 20)
        AppState.hintInterval = 10;

      AppState.progressInterval = op.readValue();
      if (AppState.progressInterval < 0 || AppState.progressInterval > 60)
        AppState.progressInterval = 30;

      AppState.orientation = op.readValue();
      // Orientation accepts -2 to 3. Out of range, it becomes 0 rather than the default 1.
      if (AppState.orientation < -2 || AppState.orientation > 3)
        AppState.orientation = 0;

      AppState.colorScheme = op.readValue();
      if (AppState.colorScheme < 0 || AppState.colorScheme > 3)
        AppState.colorScheme = 0;

      AppState.sortMode = op.readValue();
      if (AppState.sortMode < 0 || AppState.sortMode > 1)
        AppState.sortMode = 0;

      AppState.fontId = op.readInt();
      // An unknown font id falls back to FontTable.lastFontId.
      if (FontTable.indexOf(AppState.fontId) == -1)
      {
        AppState.fontId = FontTable.lastFontId;
        AppState.inverted = false;
      }

      // These values are taken without range checks.
      AppState.scrollSpeed = op.readValue();
      AppState.cursorStyle = op.readValue();
      AppState.zoom = op.readValue();
      AppState.language = op.readValue();
      AppState.backlightTimeout = op.readValue();
      AppState.showHelp = op.readBoolean();
      AppState.showNotices = op.readBoolean();
      AppState.autoSave = op.readBoolean();
      AppState.keepScreenOn = op.readBoolean();
      AppState.vibrate = op.readBoolean();
      AppState.variant = op.readValue();

      int slen = op.readInt();

      if (slen > 0 && slen < 255)
      {
        byte [] buffer = new byte [slen];
        op.read(buffer, 0, slen);
        AppState.documentName = MIDlet1.codec.decode(0, false, (byte) 0, buffer, 0, slen, false);
      }

      AppState.inverted = op.readBoolean();
      AppState.wrapText = op.readBoolean();
      AppState.showClock = op.readBoolean();
      AppState.showMemory = op.readBoolean();
      AppState.showProgress = op.readBoolean();
      AppState.showUrls = op.readBoolean();

      for (int fd = 0; fd < 3; fd++)
      {
        AppState.delays [fd] = op.readInt();
        // Each delay has a floor of 100, so a stored 50 becomes 100.
        if (AppState.delays [fd] < 100)
          AppState.delays [fd] = 100;
      }

      AppState.helpLanguage = op.readValue();
      AppState.showStatus = op.readBoolean();
      AppState.soundMode = op.readValue();
      sticky = op.readBoolean();
      op.close();
    }
    catch (Exception ex)
    {
      if (op != null)
        op.close();
    }
    // The position and cursor restart at 0, and the backlight follows whether a timeout is set,
    // whether the load succeeded or not.
    AppState.position = 0;
    AppState.cursorLine = 0;
    setBacklight(AppState.backlightTimeout > 0);
    return sticky;
  }
  /**
   * Draws the image with its top-left corner at (x, y) while holding lock, then repaints just the
   * image's rectangle.
   */
  public static final void drawImageAt(int x, int y, Image immi)
  {
    synchronized (lock)
    {
      AppState.graphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
      AppState.graphics.drawImage(immi, x, y, Graphics.TOP|Graphics.LEFT);
    }
    repaintRegion(x, y, immi.getWidth(), immi.getHeight());
  }
  /**
   * Repeats the static initializer's assignments, restoring the arrays, lock and rotation flag to
   * their starting state.
   */
  public static void staticClinitSuperClone()
  {
    CalraRel.classLoaded("hu");
    fileNames = new String [40];
    initialized = false;
    fileExtensions = new String [4];
    lock = new Integer(0);
    alternativeRotation = false;
    pixelsIn = null;
    pixelsOut = null;
    unusedCount = 0;
  }
  /**
   * Resets all 16 static fields to null, false or 0. Afterwards lock and the arrays are null, so
   * staticClinitSuperClone and the constructor must run again before the other methods are used.
   */
  public static void staticSuperCleaningRoutine()
  {
    dialogWidth = 0;
    dialogHeight = 0;
    fileNames = null;
    entryCount = 0;
    initialized = false;
    strings = null;
    colorDisplay = false;
    currentPath = null;
    fileExtensions = null;
    ignoreCrash = false;
    lock = null;
    alternativeRotation = false;
    pixelsIn = null;
    pixelsOut = null;
    unusedCount = 0;
    freeMemory = 0L;
  }
}
