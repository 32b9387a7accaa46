/*
 * Converts between single-byte encoded text and Java strings using tables loaded from res/cp.bin.
 * The constructor fills static arrays: two 128-entry code pages giving characters for bytes 128 to
 * 255, four byte translation tables and one extra table. decode maps bytes to characters through
 * these, encode and urlEncode map characters back through code page 0, and normalize moves
 * characters from page 0 to page 1, so these lookups need a constructor to have run. reverseWords
 * only rearranges bytes.
 */
package unnamed;

import java.io.DataInputStream;

import calrarel.CalraRel;

public class TextCodec
{
   private static char[][] codePage;
   public static byte[][] translationTables;
   public static byte[] extraTable;

   private static String urlSafeChars;

   static
   {
      CalraRel.classLoaded("hw");
      codePage = new char[2][128];
      translationTables = new byte[4][128];
      extraTable = new byte[128];
      urlSafeChars = "*$!@._',()'-";
   }

   TextCodec() throws Exception
   {
      // Layout: two pages of 128 little-endian 16-bit values (256 bytes each), then four 128-byte
      // tables, then the 128-byte extra table, 896 bytes in all; a short file makes readFully
      // throw out of the constructor.
      DataInputStream ins = new DataInputStream(FileBrowser.openResource("res/cp.bin"));
      byte[] bytes = new byte[256];
      int j;
      int k;
      for (int i = 0; i < 2; i++)
      {
         ins.readFully(bytes, 0, 256);
         j = 0;
         for (k = 0; k < 128; k++)
         {
            int ch = bytes[j] & 0xFF;
            // Low byte first: bytes 0x41 and 0x04 give U+0441.
            codePage[i][k] = (char) (ch + ((bytes[j + 1] & 0xFF) << 8));
            j += 2;
         }
      }
      for (int i = 0; i < 4; i++)
      {
         ins.readFully(translationTables[i], 0, 128);
      }
      ins.readFully(extraTable, 0, 128);
      ins.close();
   }

   /**
    * tab 1 to 4 selects a translation table, 0 none. A byte of 128 or more passes first through
    * that table, then, if extra is set and it is still 128 or more, through extraTable. Values up
    * to 0x20 become spaces, a nonzero set upper-cases ASCII letters, and higher values come from
    * code page set; reverse flips the whole character order at the end.
    */
   public String decode(int set, boolean extra, byte tab, byte[] buf, int start, int count, boolean reverse)
   {
      StringBuffer sb = new StringBuffer(count);
      int k = 0;
      int end = start + count;
      byte[] table = null;
      if (tab > 0)
      {
         table = translationTables[tab - 1];
      }
      char[] map = codePage[set];
      // Testing i != end means a count of 0 gives an empty string.
      for (int i = start; i != end; i++, k++)
      {
         int ch = buf[i] & 0xFF;
         if (tab > 0 && ch >= 128)
         {
            ch = table[ch - 128] & 0xFF;
         }
         if (extra && ch >= 128)
         {
            ch = extraTable[ch - 128] & 0xFF;
         }
         if (ch <= 127)
         {
            if (ch <= 0x20)
            {
               sb.append(' ');
            }
            else
            {
               if (set != 0 && ch >= 'a' && ch <= 'z')
               {
                  ch -= 32;
               }
               sb.append((char) ch);
            }
         }
         else
         {
            sb.append(map[ch - 128]);
         }
      }
      if (reverse)
      {
         sb.reverse();
      }
      return sb.toString();
   }

   public String normalize(String ins)
   {
      // Upper-cases, then replaces each character above 128 found in page 0 with the page 1
      // character in the same slot; the search does not stop, so the last matching slot wins.
      StringBuffer sb = new StringBuffer(ins.toUpperCase());
      int len = ins.length();
      for (int i = 0; i < len; i++)
      {
         char ch = sb.charAt(i);
         if (ch > 128)
         {
            for (int j = 0; j < 128; j++)
            {
               if (ch == codePage[0][j])
               {
                  sb.setCharAt(i, codePage[1][j]);
               }
            }
         }
      }
      return sb.toString();
   }

   /**
    * A character under 128 is kept; any other becomes the character 128 plus its first slot in
    * page 0, or a space when absent, so each output char fits in one byte.
    */
   public String encode(String ins)
   {
      int len = ins.length();
      StringBuffer sb = new StringBuffer(len);
      for (int i = 0; i < len; i++)
      {
         char ch = ins.charAt(i);
         if (ch < 128)
         {
            sb.append(ch);
         }
         else
         {
            boolean found = false;
            for (int k = 0; k < 128 && !found; k++)
            {
               if (codePage[0][k] == ch)
               {
                  sb.append((char) (k + 128));
                  found = true;
               }
            }
            if (!found)
            {
               sb.append(" ");
            }
         }
      }
      return sb.toString();
   }

   /**
    * Letters, digits and urlSafeChars pass through, space becomes '+', and the rest becomes '%'
    * plus lowercase hex of its byte: '#' gives "%23", '\n' gives "%0a" through the padding zero,
    * and a character missing from page 0 gives "%20".
    */
   public static String urlEncode(String ins)
   {
      int len = ins.length();
      StringBuffer sb = new StringBuffer(len);
      for (int i = 0; i < len; i++)
      {
         char ch = ins.charAt(i);
         if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9' || urlSafeChars.indexOf(ch) >= 0)
         {
            sb.append(ch);
         }
         else if (ch == ' ')
         {
            sb.append('+');
         }
         else if (ch == '%')
         {
            sb.append("%25");
         }
         else
         {
            sb.append('%');
            int c = ch;
            boolean found = false;
            if (c >= 128)
            {
               for (int k = 0; k < 128; k++)
               {
                  if (codePage[0][k] == c)
                  {
                     c = k + 128;
                     found = true;
                     break;
                  }
               }
               if (!found)
               {
                  c = 0x20;
               }
            }
            if (c < 16)
            {
               sb.append('0');
            }
            sb.append(Integer.toHexString(c));
         }
      }
      return sb.toString();
   }

   // space and punctuation that separate words
   private static final boolean isSeparator(byte b)
   {
      return b == 0x20 || b == 0x22 || b == 0x2c || b == 0x2e || b == 0x3a || b == 0x3b || b == 0x3f;
   }

   /**
    * Copies the bytes back to front. Runs of bytes under 128 keep their inner order, while
    * bytes of 128 and up, and separators at the start of a run, go one by one. Example: H1 H2 ' '
    * 'a' 'b', with H bytes at 128 or above, gives 'a' 'b' ' ' H2 H1.
    */
   public static final byte[] reverseWords(byte[] buf, int start, int count)
   {
      int wl;
      byte[] res = new byte[count];
      int i = start + count - 1;
      int k = 0;
      while (i >= start)
      {
         // Bytes are signed, so >= 0 means below 128; a run starts only on a non-separator, so
         // trailing separators are copied singly.
         if (buf[i] >= 0 && !isSeparator(buf[i]))
         {
            wl = 0;
            while (i - wl >= start && buf[i - wl] >= 0)
            {
               wl++;
            }
            i -= wl;
            // Separators at the front of the run are handed back by advancing i, so the next
            // iterations copy them one at a time.
            while (wl > 0 && isSeparator(buf[i + 1]))
            {
               wl--;
               i++;
            }
            for (int j = 1; j <= wl; j++)
            {
               res[k++] = buf[i + j];
            }
         }
         else
         {
            res[k++] = buf[i--];
         }
      }
      return res;
   }

   public static void staticClinitSuperClone()
   {
      CalraRel.classLoaded("hw");
      codePage = new char[2][128];
      translationTables = new byte[4][128];
      extraTable = new byte[128];
      urlSafeChars = "*$!@._',()'-";
   }

   public static void staticSuperCleaningRoutine()
   {
      codePage = null;
      translationTables = null;
      extraTable = null;
      urlSafeChars = null;
   }
}
