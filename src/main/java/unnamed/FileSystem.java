/*
 * Static facade that forwards file operations to a single implementation instance loaded as the
 * fsmodule module by init. The static helpers call through implementation directly, so init must
 * have returned true before any of them is used. The abstract methods are what a loaded module has
 * to provide.
 */
package unnamed;

import java.io.IOException;

import calrarel.CalraRel;

/**
* <p>Access to the file system module loaded at run time
*/
public abstract class FileSystem
{
 public static SettingEntry settings;

 static
 {
  CalraRel.classLoaded("ec");
  settings=null;
  implementation=null;
 }

 public abstract FileSystem openPath(String path, int mode);

 public abstract void delete(String path);

 public abstract void close();

 public abstract boolean exists(String path);

 public abstract int getLength();

 public abstract int getSize();

 public abstract String getCurrentDirectory();

 public abstract int read(byte[] dst, int offset, int len) throws IOException;

 public abstract void write(byte[] src, int offset, int len) throws IOException;

 public abstract int getFreeSpace();

 public abstract String[] roots();

 public abstract String[] listEntries(String prefix);

 /**
 * <p>Loads the file system module; false when it is not available
 */
 public static boolean init(SettingEntry settings)
 {
  // Settings are stored even when loading the module fails.
  FileSystem.settings=settings;
  implementation=(FileSystem)MailMan.loadModule("fsmodule",false);
  if(implementation==null)
   return false;
  return true;
 }

 public static String[] listDirectory(String path)
 {
  return implementation.listEntries(path);
 }

 public static FileSystem open(String path, int i)
 {
  return implementation.openPath(path,i);
 }
 
 public static void deleteFile(String path)
 {
  implementation.delete(path);
 }
 
 public static int currentSize()
 {
  return implementation.getSize();
 }

 /**
 * <p>Current directory with backslashes and a trailing backslash
 */
 public static String getDirectoryPath()
 {
  String s=implementation.getCurrentDirectory().trim();
  s=s.replace('/','\\');
  // For example "a/b" becomes a\b\ with a trailing backslash, while an empty path stays empty.
  if(s.length()>0)
   if(!s.endsWith("\\")) s+='\\';
  return s;
 }

 public static int freeSpace()
 {
  return implementation.getFreeSpace();
 }

 public static boolean fileExists(String name)
 {
  return implementation.exists(name);
 }

 public static String[] listRoots()
 {
  return implementation.roots();
 }

 /**
  * Null until init succeeds, and cleared again by the cleaning routine.
  */
 public static FileSystem implementation;

 /**
  * Repeats the static initializer.
  */
 public static void staticClinitSuperClone()
 {
  CalraRel.classLoaded("ec");
  settings=null;
  implementation=null;
 }

 /**
  * After this, the static helpers need init to be called again.
  */
 public static void staticSuperCleaningRoutine()
 {
  settings=null;
  implementation=null;
 }
}
