/*
 * Performs one blocking HTTP GET and streams the response into a DataStream, optionally resuming
 * from a byte offset given as a "!n" URL suffix. download normalizes the URL, follows redirects,
 * reads chunks of up to bufSize into a cleaning buffer that is flushed to out, and publishes
 * progress through DownloadStatus fields. Other code can stop it by setting cancelled, which is
 * checked before each read. All fields are static, so two overlapping calls would share bufSize,
 * cancelled and resultCode.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import calrarel.CalraRel;

/**
 * Fetches a URL into out. In normal mode it writes a text report: header lines, the body with tags
 * stripped, and on failure a "url!offset" line to resume from. In binary mode the raw bytes are
 * written and failure is reported through resultCode.
 */
public class HttpFetcher
{
   /**
    * 4096 when the runtime's total memory exceeds 300000 bytes, otherwise 512; the cleaning buffer
    * is twice this size.
    */
   private static int bufSize;

   public static boolean cancelled;

   /**
    * Set only in binary mode: 0 for success, 1 for not enough free space, 2 for any other failure.
    * A nonzero value makes the finally block delete the output file.
    */
   public static int resultCode;

   static
   {
      CalraRel.classLoaded("hx");
   }

   // removes "&nbsp;" entities in place and returns the new length
   private static int stripNbsp(byte[] buf, int len)
   {
      // On a match the tail shifts left and the same position is tested again, so "&nbsp;&nbsp;"
      // of length 12 shrinks to 0.
      int read = 0;
      while (read <= len - 6)
      {
         if (buf[read] == 0x26 && buf[read + 1] == 0x6e && buf[read + 2] == 0x62 && buf[read + 3] == 0x73
            && buf[read + 4] == 0x70 && buf[read + 5] == 0x3b)
         {
            len -= 6;
            System.arraycopy(buf, read + 6, buf, read, len - read);
         }
         else
         {
            read++;
         }
      }
      return len;
   }

   public static void download(String url, DataStream out, boolean binary)
   {
      bufSize = Runtime.getRuntime().totalMemory() > 300000 ? 4096 : 512;
      resultCode = 0;
      cancelled = false;

      FileBrowser.showMessage(FileBrowser.strings[102]);
      GameUtil.sleep(500);

      HttpConnection cn = null;
      DataInputStream ins = null;
      int intDataPos = 0;
      boolean noSpace = false;

      int resumeOffset = 0;

      if (!url.toUpperCase().startsWith("HTTP://"))
      {
         url = "http://" + url;
      }

      // A trailing "!n" is a resume offset: "host/a!2048" fetches "host/a" from byte 2048. If the
      // number does not parse, resumeOffset stays 0 but the suffix is still removed.
      int ovrPos = url.lastIndexOf('!');
      if (ovrPos >= 1 && ovrPos <= url.length() - 1)
      {
         try
         {
            resumeOffset = Integer.valueOf(url.substring(ovrPos + 1, url.length()));
         }
         catch (Exception e)
         {
         }
         url = url.substring(0, ovrPos);
      }

      // In binary mode any offset from the URL is dropped and the whole resource is fetched.
      noSpace = binary;
      if (noSpace)
      {
         resumeOffset = 0;
         noSpace = false;
      }

      int clen;
      // Taken once before the transfer; afterwards it is only lowered by bytes flushed inside the
      // loop, never read again from the file system.
      long freeMem = DirectoryReader.getFreeSpace();
      int contentOffset = 0;

      try
      {
         if (!binary)
         {
            // The report opens with url!offset, so even an empty report shows where the fetch
            // started.
            out.writeLine(FileBrowser.strings[71] + url + "!" + resumeOffset + "\r\n\r\n");
         }

         // Each response decrements redirs and a redirect is followed only while it stays
         // positive: at most four Location hops, and a fifth redirect response is kept and read as
         // the body.
         int redirs = 5;
         do
         {
            GameUtil.collectGarbage();
            cn = (HttpConnection) Connector.open(url);
            if (resumeOffset > 0)
            {
               cn.setRequestProperty("Range", "bytes=" + resumeOffset + "-");
            }
            cn.setRequestProperty("Connection", "Close");
            ins = cn.openDataInputStream();

            redirs--;
            int rc = cn.getResponseCode();
            if (rc == HttpConnection.HTTP_MOVED_PERM || rc == HttpConnection.HTTP_MOVED_TEMP || rc == HttpConnection.HTTP_TEMP_REDIRECT)
            {
               if (redirs <= 0)
               {
                  redirs = 0;
               }
               else
               {
                  // The new URL also replaces the one printed in the resume line, and the Range
                  // header is sent again on the next request.
                  url = cn.getHeaderField("Location");
                  ins.close();
                  cn.close();
                  ins = null;
                  cn = null;
               }
            }
            else
            {
               redirs = 0;
            }
         } while (redirs != 0);

         // A Content-Range like "bytes 2048-4095/4096" yields 2048, so offsets count from the
         // start of the whole file. Without the header, contentOffset stays 0 and the check on
         // skipped bytes drops the first resumeOffset bytes received.
         if (resumeOffset > 0)
         {
            String header = cn.getHeaderField("Content-Range");
            if (header != null)
            {
               try
               {
                  contentOffset = Integer.parseInt(header.substring(6, header.indexOf("-")));
               }
               catch (Exception e)
               {
               }
            }
         }

         // HttpConnection gives -1 when the length is not known; clen 100000 then serves only as
         // the period of the spinning progress value.
         clen = (int) cn.getLength();
         boolean knownLen = true;
         if (clen <= 0)
         {
            knownLen = false;
            clen = 100000;
         }
         else
         {
            // clen becomes the end position in the whole file: 2048 bytes sent from offset 2048
            // give 4096 and totalKb 4.
            clen += contentOffset;
            DownloadStatus.totalKb = (clen + 1023) / 1024;
            if (binary)
            {
               // Binary mode refuses to start unless the full length plus 5000 bytes is free.
               // noSpace makes the catch block set resultCode 1.
               if (freeMem < 5000 + clen)
               {
                  noSpace = true;
                  throw new Exception("");
               }
            }
         }

         if (!binary)
         {
            if (knownLen)
            {
               out.writeLine(FileBrowser.strings[72] + clen + FileBrowser.strings[73] + "\r\n\r\n");
            }

            if (resumeOffset > 0)
            {
               out.writeLine(FileBrowser.strings[100] + resumeOffset + "\r\n\r\n");
            }

            // Remembered so a failure can seek back and overwrite this divider with a notice.
            intDataPos = out.getPosition();
            out.writeLine("-------------------------\r\n\r\n");
         }

         byte[] buf = new byte[bufSize];
         byte[] cleanBuf = new byte[bufSize * 2];
         int cleanLen = 0;
         boolean inTag = false;
         int avail, bytesRead;
         long lastDataTime = System.currentTimeMillis();
         // With a known length the loop ends on the first read returning 0 or less; without one it
         // keeps polling until 5 seconds pass with no data.
         do
         {
            if (knownLen)
            {
               // Asks only for what remains, so once contentOffset reaches clen the read length is
               // 0 and the loop ends.
               avail = clen - contentOffset;
               if (avail > bufSize)
               {
                  avail = bufSize;
               }
            }
            else
            {
               // available() may be 0; asking for at least one byte makes read block until data or
               // end of stream.
               avail = ins.available();
               if (avail < 1)
               {
                  avail = 1;
               }
               if (avail > bufSize)
               {
                  avail = bufSize;
               }
            }

            // Free space below 5000 or a cancel flushes what is buffered and throws, so the catch
            // block writes a resume address.
            noSpace = freeMem < 5000;
            if (noSpace || cancelled)
            {
               if (!binary)
               {
                  cleanLen = stripNbsp(cleanBuf, cleanLen);
               }
               if (cleanLen > 0)
               {
                  out.writeBytes(cleanBuf, 0, cleanLen);
               }
               throw new Exception("");
            }

            bytesRead = ins.read(buf, 0, avail);
            if (bytesRead > 0)
            {
               for (int i = 0; i < bytesRead; i++)
               {
                  if (contentOffset + i >= resumeOffset)
                  {
                     if (!binary)
                     {
                        // drop markup tags, replacing each with a space
                        if (buf[i] == '<')
                        {
                           // Everything from '<' to '>' is dropped and the '>' itself becomes a
                           // space, so "a<b>c" yields "a c"; a stray '>' outside a tag also gives
                           // a space.
                           inTag = true;
                        }
                        if (buf[i] != '>' && !inTag)
                        {
                           cleanBuf[cleanLen++] = buf[i];
                        }
                        if (buf[i] == '>')
                        {
                           inTag = false;
                           cleanBuf[cleanLen++] = ' ';
                        }
                     }
                     else
                     {
                        cleanBuf[cleanLen++] = buf[i];
                     }
                     // Each input byte adds at most one byte, so flushing at 10 below capacity
                     // keeps cleanBuf from overflowing.
                     if (cleanLen >= bufSize * 2 - 10)
                     {
                        if (!binary)
                        {
                           cleanLen = stripNbsp(cleanBuf, cleanLen);
                        }
                        // keep the last 10 bytes so an entity split across reads is still found
                        if (cleanLen > 10)
                        {
                           out.writeBytes(cleanBuf, 0, cleanLen - 10);
                           // Only this flush lowers freeMem; the final flush and the stop flush do
                           // not.
                           freeMem -= cleanLen - 10;
                           System.arraycopy(cleanBuf, cleanLen - 10, cleanBuf, 0, 10);
                           cleanLen = 10;
                        }
                     }
                  }
               }
               contentOffset += bytesRead;
               lastDataTime = System.currentTimeMillis();
            }

            // active is true while bytes before the resume offset are still being skipped.
            DownloadStatus.active = contentOffset < resumeOffset;
            DownloadStatus.downloadedKb = contentOffset / 1024;
            if (knownLen)
            {
               // Progress runs 0 to 70, the long product avoids overflow, and 2048 of 4096 gives
               // 35. Without a length the value is negative and cycles every 100000 bytes.
               DownloadStatus.progress = (int) ((long) contentOffset * 70 / clen);
            }
            else
            {
               DownloadStatus.progress = -((contentOffset % clen) * 70 / clen);
            }
            Thread.currentThread().yield();
         } while (bytesRead > 0 || (!knownLen && System.currentTimeMillis() - lastDataTime < 5000));

         // Final flush with no bytes held back, since no later read can complete a split entity.
         if (cleanLen > 0)
         {
            if (!binary)
            {
               cleanLen = stripNbsp(cleanBuf, cleanLen);
            }
            if (cleanLen > 0)
            {
               out.writeBytes(cleanBuf, 0, cleanLen);
            }
         }
         // A connection closed before the known length came in is a failed download.
         if (knownLen && contentOffset < clen)
         {
            throw new Exception("");
         }
      }
      catch (Exception e)
      {
         // In text mode an ordinary error writes strings[76], while running out of space or a
         // cancel writes strings[74] or strings[78] and a resume address; either way the divider
         // at intDataPos is then overwritten. Errors while writing the report are swallowed.
         try
         {
            if (!binary)
            {
               out.writeLine("-------------------------\r\n\r\n");
               if (!noSpace && !cancelled)
               {
                  out.writeLine(FileBrowser.strings[76]);
               }
               else
               {
                  if (noSpace)
                  {
                     out.writeLine(FileBrowser.strings[74]);
                  }
                  else
                  {
                     out.writeLine(FileBrowser.strings[78]);
                  }
                  out.writeLine("\r\n");
                  out.writeLine(FileBrowser.strings[75]);
                  out.writeLine("\r\n");
                  out.writeLine("-------------------------\r\n\r\n");
                  // Resumes 128 bytes before what was received, but never before the original
                  // offset or 0. contentOffset 10000 with resumeOffset 0 gives "url!9872".
                  int resPos = contentOffset - 128;
                  if (resPos < resumeOffset)
                  {
                     resPos = resumeOffset;
                  }
                  if (resPos < 0)
                  {
                     resPos = 0;
                  }
                  out.writeLine(url + "!" + resPos);
                  out.writeLine("\r\n");
               }
               // intDataPos is still 0 when the failure came before the header lines were written,
               // such as a connection error.
               if (intDataPos != 0)
               {
                  out.seek(intDataPos);
                  out.writeLine(FileBrowser.strings[77] + "\r\n\r\n");
               }
            }
            else
            {
               if (noSpace)
               {
                  resultCode = 1;
               }
               else
               {
                  resultCode = 2;
               }
            }
         }
         catch (Exception e2)
         {
         }
      }
      finally
      {
         try
         {
            if (ins != null)
            {
               ins.close();
            }
            if (cn != null)
            {
               cn.close();
            }
         }
         catch (Exception e)
         {
         }

         try
         {
            if (out != null)
            {
               String fName = out.fileName;
               out.close();
               out = null;
               // Only binary failures set resultCode, so a partial text report is kept; the file
               // is addressed by prefixing "JSR75:" to its name.
               if (resultCode != 0)
               {
                  DirectoryReader.deleteFile("JSR75:" + fName, false);
               }
            }
         }
         catch (Exception e)
         {
         }
      }
   }

   /**
    * Repeats the static initializer, for use after staticSuperCleaningRoutine.
    */
   public static void staticClinitSuperClone()
   {
      CalraRel.classLoaded("hx");
   }

   public static void staticSuperCleaningRoutine()
   {
      bufSize = 0;
      cancelled = false;
      resultCode = 0;
   }
}
