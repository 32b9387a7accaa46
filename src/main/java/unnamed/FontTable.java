/*
 * Keeps a static table of selectable fonts and builds a RenderableItem for a chosen slot.
 * initialize fills slots 0 to 3 with the device's small plain, small bold, medium and large system
 * fonts, labelled from measured heights. It then appends one slot for each config key font1, font2
 * and so on, up to five. createFont switches on the id stored in a slot, and indexOf maps an id
 * back to its slot; both need initialize to have run first.
 */
package unnamed;

import javax.microedition.lcdui.Font;

import calrarel.CalraRel;

public class FontTable
{
   public static String[] fontNames;
   public static int[] fontIds;
   public static boolean[] fontAvailable;
   public static int fontCount;
   public static int lastFontId;
   public static boolean loadFailed;
   /**
    * Returned by createFont when the lookup itself throws, for example for an index of 20 or more.
    */
   private static RenderableItem defaultFont;

   static
   {
      CalraRel.classLoaded("hz");
      fontNames = new String[20];
      fontIds = new int[20];
      fontAvailable = new boolean[20];
   }

   public static void initialize(RenderableItem fallbackFont)
   {
      defaultFont = fallbackFont;
      // Labels are the height minus 2: a small font 14 pixels high gives "Std 12" and "Std
      // 12(Bold)".
      int h0 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
      int h1 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
      int h2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
      GameUtil.collectGarbage();

      fontNames[0] = new String("Std " + (h0 - 2));
      // Ids 5 to 8 pick system fonts in createFont and the config loop gives ids 0 to 4, so no two
      // filled slots share an id.
      fontIds[0] = 5;
      fontAvailable[0] = true;
      fontNames[1] = new String("Std " + (h0 - 2) + "(Bold)");
      fontIds[1] = 6;
      fontAvailable[1] = true;
      fontNames[2] = new String("Std " + (h1 - 2));
      fontIds[2] = 7;
      fontAvailable[2] = true;
      fontNames[3] = new String("Std " + (h2 - 2));
      fontIds[3] = 8;
      fontAvailable[3] = true;
      fontCount = 4;
      lastFontId = 5;
      String fv;
      // Reading stops at the first missing key, so font1 and font3 without font2 yield only one
      // image font, in slot 4.
      for (int i = 0; i <= 4; i++)
      {
         fv = GameUtil.getConfigValue("font" + (i + 1));
         if (fv == null)
         {
            break;
         }
         fontNames[4 + i] = new String(fv);
         fontIds[4 + i] = i;
         lastFontId = i;
         // The slot is counted even when this check fails; fontAvailable only records the result.
         fontAvailable[4 + i] = ImageFont.isFontFile("resource:res/" + fontNames[4 + i] + ".fnt");
         fontCount++;
      }
   }

   /**
    * A failed image load sets loadFailed and returns a small plain system font with colour indices
    * 0 and 1 rather than the AppState ink and paper.
    */
   public static RenderableItem createFont(int idx, byte direction, byte style)
   {
      loadFailed = false;
      try
      {
         switch (fontIds[idx])
         {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
               RenderableItem rf;
               try
               {
                  rf = new ImageFont("resource:res/" + fontNames[idx] + ".fnt", direction, AppState.fontColor, style,
                     AppState.fontInverted);
                  rf.index = fontIds[idx];
               }
               catch (Exception e)
               {
                  loadFailed = true;
                  rf = new SystemFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, direction, AppState.fontColor, style,
                     AppState.fontInverted, 0, 1);
               }
               return rf;
            case 5:
               return new SystemFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, direction, AppState.fontColor, style,
                  AppState.fontInverted, AppState.inkIndex, AppState.paperIndex);
            case 6:
               return new SystemFont(Font.STYLE_BOLD, Font.SIZE_SMALL, 6, direction, AppState.fontColor, style,
                  AppState.fontInverted, AppState.inkIndex, AppState.paperIndex);
            case 7:
               return new SystemFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 7, direction, AppState.fontColor, style,
                  AppState.fontInverted, AppState.inkIndex, AppState.paperIndex);
            case 8:
               return new SystemFont(Font.STYLE_PLAIN, Font.SIZE_LARGE, 8, direction, AppState.fontColor, style,
                  AppState.fontInverted, AppState.inkIndex, AppState.paperIndex);
            default:
               try
               {
                  return new ImageFont(fontNames[idx], direction, AppState.fontColor, style, AppState.fontInverted);
               }
               catch (Exception e)
               {
                  loadFailed = true;
                  return new SystemFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, direction, AppState.fontColor, style,
                     AppState.fontInverted, 0, 1);
               }
         }
      }
      catch (Exception e)
      {
         return defaultFont;
      }
   }

   /**
    * Scans only the filled slots; with just the four system fonts, id 7 gives 2 and an unknown id
    * gives -1.
    */
   public static int indexOf(int id)
   {
      for (int i = 0; i < fontCount; i++)
      {
         if (fontIds[i] == id)
         {
            return i;
         }
      }
      return -1;
   }

   /**
    * Repeats the static initializer so the table can be filled again after
    * staticSuperCleaningRoutine.
    */
   public static void staticClinitSuperClone()
   {
      CalraRel.classLoaded("hz");
      fontNames = new String[20];
      fontIds = new int[20];
      fontAvailable = new boolean[20];
   }

   /**
    * Nulls the arrays, so a later createFont lands in its outer catch and returns defaultFont,
    * which is null by then; staticClinitSuperClone must run before initialize again.
    */
   public static void staticSuperCleaningRoutine()
   {
      fontNames = null;
      fontIds = null;
      fontAvailable = null;
      fontCount = 0;
      lastFontId = 0;
      loadFailed = false;
      defaultFont = null;
   }
}
