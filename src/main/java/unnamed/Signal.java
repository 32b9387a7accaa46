/*
 * One-shot wake-up flag: signal sets it and wakes waiters, and waitFor returns at once if it is
 * set, otherwise after a wake-up or ms milliseconds.
 */
package unnamed;

import calrarel.CalraRel;

public class Signal
{
   private boolean signaled = false;

   static
   {
      CalraRel.classLoaded("hy");
   }

   public synchronized void waitFor(long ms)
   {
      if (!signaled)
      {
         try
         {
            wait(ms);
         }
         catch (Exception e)
         {
         }
      }
      // Cleared on every return, so a signal is consumed by the next waitFor that returns.
      signaled = false;
   }

   public synchronized void signal()
   {
      if (!signaled)
      {
      }
      signaled = true;
      try
      {
         notifyAll();
      }
      catch (Exception e)
      {
      }
   }

   public static void staticClinitSuperClone()
   {
      CalraRel.classLoaded("hy");
   }

   public static void staticSuperCleaningRoutine()
   {
   }
}
