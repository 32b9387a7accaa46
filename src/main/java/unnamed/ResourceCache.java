/*
 * Holds a shared static Hashtable that staticSuperCleaningRoutine releases by setting it to null.
 */
package unnamed;

import java.util.Hashtable;

import calrarel.CalraRel;

public class ResourceCache
{
  static Hashtable cache;
  
  static
  {
    CalraRel.classLoaded("ht");
  }
  
  public static void staticClinitSuperClone()
  {
    CalraRel.classLoaded("ht");
  }
  
  public static void staticSuperCleaningRoutine()
  {
    cache = null;
  }
}
