/*
 * Wraps one RecordStore opened through CalraRel and turns its record-store exceptions into null,
 * false or 0 results, so callers test return values instead of catching. The constructor opens the
 * named store, creating it if missing; reads, writes and size queries then act on it until
 * closeStore releases it, after which they return null, false or 0. The static exists and
 * deleteStore work by name without keeping a store open.
 */
package com.melterix;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import calrarel.CalraRel;

public class RmsStore {
   private RecordStore recordStore = null;

   static {
      CalraRel.classLoaded("com.melterix.h");
   }

   public RmsStore(String name) {
      try {
         this.recordStore = null;
         // The store is created if missing; any failure leaves recordStore null, and every later
         // call then returns its empty result.
         this.recordStore = CalraRel.openRecordStore(name, true, "com.melterix.h");
      } catch (RecordStoreFullException e) {
         this.recordStore = null;
      } catch (RecordStoreNotOpenException e) {
         this.recordStore = null;
      } catch (RecordStoreException e) {
         this.recordStore = null;
      }
   }

   public byte[] getRecordData(int recordId) {
      byte[] data = null;

      try {
         if (this.recordStore != null) {
            // A missing or invalid record id throws InvalidRecordIDException, a
            // RecordStoreException, and so also yields null.
            data = this.recordStore.getRecord(recordId);
         }
      } catch (RecordStoreException e) {
         return null;
      }

      return data;
   }

   // Overwrites the record, or appends a new one if the id does not exist yet.
   public boolean writeRecordData(int recordId, byte[] data) {
      if (this.recordStore != null) {
         try {
            this.recordStore.setRecord(recordId, data, 0, data.length);
         } catch (InvalidRecordIDException e) {
            try {
               // addRecord picks the next id itself, so the new record gets recordId only if that
               // id is next in sequence.
               this.recordStore.addRecord(data, 0, data.length);
            } catch (RecordStoreException addError) {
               return false;
            }
         } catch (RecordStoreException e) {
            return false;
         }

         return true;
      } else {
         return false;
      }
   }

   public boolean closeStore() {
      if (this.recordStore != null) {
         try {
            this.recordStore.closeRecordStore();
            this.recordStore = null;
            return true;
         } catch (RecordStoreException e) {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * true asks for the bytes still free in the store, false for the bytes it uses; 0 when the
    * store is not open.
    */
   public int getStoreSize(boolean available) {
      int size = 0;
      if (this.recordStore == null) {
         return size;
      }

      try {
         if (available) {
            size = this.recordStore.getSizeAvailable();
         } else {
            size = this.recordStore.getSize();
         }
      } catch (RecordStoreNotOpenException e) {
      }

      return size;
   }

   static boolean exists(String name) {
      RecordStore opened = null;
      boolean found = false;

      try {
         // Opening without create makes a missing store throw RecordStoreNotFoundException, a
         // RecordStoreException, so the result is false.
         opened = CalraRel.openRecordStore(name, false, "com.melterix.h");
      } catch (RecordStoreNotOpenException e) {
         opened = null;
         found = false;
      } catch (RecordStoreException e) {
         opened = null;
         found = false;
      }

      if (opened != null) {
         found = true;

         try {
            opened.closeRecordStore();
            opened = null;
         } catch (RecordStoreException e) {
            // A store that opens but fails to close is also reported as not found.
            found = false;
         }
      }

      return found;
   }

   static void deleteStore(String name) {
      try {
         // Failures, including a missing store, are ignored.
         CalraRel.deleteRecordStore(name, "com.melterix.h");
      } catch (RecordStoreException e) {
      }

   }

   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("com.melterix.h");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
