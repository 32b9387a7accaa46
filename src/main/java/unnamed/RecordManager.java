/*
 * Loads, orders and stores the items of one record type, all of which live in the single store
 * MailMan.recordStore. load fills the linked list from the store, add and save write items back,
 * and remove and deleteRecord delete them, each applying its change to the static recordIndex as
 * well. That index holds recordId, flags and size for every record of every type. It is built by
 * scanning the whole store whenever a load finds it null, and later loads walk it instead, reading
 * only the records whose indexed type and flags match. A failure while building or updating the
 * index sets it to null, so the next load rebuilds it.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;

import calrarel.CalraRel;

/**
 * Keeps the loaded items of one record type as a singly linked list starting at head, linked
 * through next. Adds, updates and deletes are mirrored into the shared record store. The low
 * four bits of a record's flags give its type.
 */
class RecordManager {
    static {
        // Reports this class to CalraRel under the tag "ef" when the class is initialized.
        CalraRel.classLoaded("ef");
    }

    MailItem head = null;
    /**
     * Only the low four bits of a record's flags are compared with this, so the usable types are 0
     * to 15.
     */
    int type;
    /**
     * 0 orders the list by ascending uid, and any other value orders it by getTitle.
     */
    int sortMode;
    /**
     * Maps an Integer type to a MailItem Class for types that create has no case for; the class
     * needs a public no-argument constructor for newInstance.
     */
    static Hashtable typeRegistry = new Hashtable();
    /**
     * Static, so one index serves every RecordManager. Each entry is an int[3] of recordId, flags
     * and serialized size, and null means the index has not been built or was dropped.
     */
    static Vector recordIndex = null;

    /**
     * Matches on position, not on recordId; returns null if no item matches.
     */
    MailItem findByPosition(int position) {
        MailItem item = head;

        while (item != null) {
            if (item.position == position) {
                return item;
            }
            item = item.next;
        }
        return null;
    }

    public RecordManager(int type) {
        this.type = type;
        sortMode = 0;
    }

    /**
     * The target must be in the list, since the walk stops only on reaching it; target.next is
     * left as it was.
     */
    void unlink(MailItem target) {
        if (target == head) {
            head = target.next;
            return;
        }

        MailItem prev = head;
        while (prev.next != target) {
            prev = prev.next;
        }
        prev.next = target.next;
    }

    // When appendToEnd is set the item goes to the end of the list instead of its sorted place
    MailItem insert(MailItem newItem, boolean appendToEnd) {
        // Returns the item after which newItem was placed, or null when newItem became head.
        MailItem prev = null;

        // This branch does not set newItem.next, so callers clear it first, as add and load do.
        if (head == null) {
            head = newItem;
        } else {
            MailItem curr = head;

            if (sortMode == 0) {
                long uid = newItem.uid;
                // Using <= places a new item after existing ones with an equal uid, e.g. inserting
                // uid 5 into 3,5,8 gives 3,5,5,8 with the new item third. appendToEnd makes the
                // test always true, so the walk reaches the tail.
                while (curr != null && (appendToEnd || curr.uid <= uid)) {
                    prev = curr;
                    curr = curr.next;
                }
            } else {
                String title = newItem.getTitle();
                // Titles are ordered by String.compareTo, which compares character codes, and ties
                // also go after the existing items.
                while (curr != null && (appendToEnd || curr.getTitle().compareTo(title) <= 0)) {
                    prev = curr;
                    curr = curr.next;
                }
            }

            newItem.next = curr;
            if (prev != null) {
                prev.next = newItem;
            } else {
                head = newItem;
            }
        }

        return prev;
    }

    // Operation 0 adds an index entry, 1 updates it, 2 removes it
    void updateIndex(int operation, int recordId, int flags, int size) {
        // While the index is not built or has been dropped, changes are not tracked; the next full
        // scan reads them from the store.
        if (recordIndex == null) {
            return;
        }

        try {
            int[] arr;
            if (operation == 0) {
                arr = new int[3];
                arr[0] = recordId;
                arr[1] = flags;
                arr[2] = size;
                recordIndex.addElement(arr);
                return;
            }

            if (operation != 1 && operation != 2) {
                return;
            }

            // A linear search by recordId, in which only the first matching entry is changed or
            // removed.
            for (int i = 0; i < recordIndex.size(); i++) {
                if ((arr = (int[])recordIndex.elementAt(i))[0] == recordId) {
                    if (operation == 1) {
                        arr[1] = flags;
                        arr[2] = size;
                        recordIndex.setElementAt(arr, i);
                    } else {
                        recordIndex.removeElementAt(i);
                    }
                    break;
                }
            }
        } catch (Throwable e) {
            // Any failure, such as running out of memory while the vector grows, drops the index
            // rather than leaving it out of step with the store.
            recordIndex = null;
        }
    }

    /**
     * Walks to the tail and returns null for an empty list.
     */
    MailItem last() {
        MailItem curr = head;
        if (curr != null) {
            while (curr.next != null) {
                curr = curr.next;
            }
        }
        return curr;
    }

    boolean updateFlags(int id, int setMask, int clearMask) {
        MailItem item = findByPosition(id);

        if (item != null) {
            // Clearing before setting means a bit present in both masks ends set, e.g. flags 0101
            // with set 0010 and clear 0001 give 0110. The flags change in memory even if the save
            // that follows fails.
            item.flags &= ~clearMask;
            item.flags |= setMask;
            return save(item);
        }
        return false;
    }

    boolean remove(int id, int mode) {
        MailItem item;

        // A negative id, a missing item, a refusal from allowRemove or a failed store delete each
        // return false, leaving the list unchanged.
        if (-1 >= id || (item = findByPosition(id)) == null
                || !item.allowRemove(mode)
                || !deleteRecord(item.recordId)) {
            return false;
        }

        unlink(item);
        // Positions above the removed one shift down by one, e.g. removing 2 from 0..4 turns 3 and
        // 4 into 2 and 3, so no gap is left where the item was.
        MailItem curr = head;
        while (curr != null) {
            if (curr.position > id) {
                curr.position--;
            }
            curr = curr.next;
        }
        return true;
    }

    synchronized boolean save(MailItem item) {
        // resultId ends at 0 only if the write completed without throwing, so false means there
        // was no store, the item was null or the write failed.
        int resultId = -1;
        if (item != null && MailMan.recordStore != null) {
            try {
                // serialize runs inside the try, so a failure in it also makes save return false.
                RecordBuffer buffer = item.serialize();

                // recordId -1 marks an item that was never stored, and addRecord's id becomes
                // its recordId. The index gets the serialized size, so load can size its read
                // without asking the store.
                if (item.recordId != -1) {
                    MailMan.recordStore.setRecord(item.recordId, buffer.getBuffer(), 0, buffer.size());
                    updateIndex(1, item.recordId, item.flags, buffer.size());
                } else {
                    resultId = MailMan.recordStore.addRecord(buffer.getBuffer(), 0, buffer.size());
                    item.recordId = resultId;
                    updateIndex(0, item.recordId, item.flags, buffer.size());
                }
                resultId = 0;
            } catch (Throwable e) {
                ;
            }
        }
        return resultId == 0;
    }

    synchronized boolean deleteRecord(int recordId) {
        // The index entry is removed only after the store delete succeeds; a throw gives false and
        // leaves both the store and the index as they were.
        boolean success = false;
        // -1 is the recordId of an item that was never stored.
        if (MailMan.recordStore != null && recordId != -1) {
            try {
                MailMan.recordStore.deleteRecord(recordId);
                updateIndex(2, recordId, 0, 0);
                success = true;
            } catch (Throwable e) {
                // Ignore exception
            }
        }
        return success;
    }

    MailItem create() {
        MailItem item = null;
        try {
            // Types 1 and 4 both create a MailMessage. An unknown type with no registered class,
            // or a failed instantiation, gives null.
            switch (type) {
                case 1:
                case 4:
                    item = new MailMessage();
                    break;
                case 2:
                    item = new OutgoingMail(true);
                    break;
                case 6:
                    item = new MailContact();
                    break;
                case 7:
                    item = new AccountSettings();
                    break;
                case 8:
                    item = new SettingEntry();
                    break;
                default:
                    Class cls = (Class)typeRegistry.get(new Integer(type));
                    if (cls != null) {
                        item = (MailItem)cls.newInstance();
                    }
            }
        } catch (Throwable e) {
            // Ignore exception
        }
        return item;
    }

    MailItem add(MailItem item, boolean appendToEnd) {
        // -16 clears the low four bits, and this manager's type is put in their place, e.g. flags
        // 0x35 with type 7 become 0x37.
        item.flags = item.flags & -16 | type;
        item.next = null;
        item.position = -1;
        // The item joins the list only after it is stored, so a failed save leaves the list
        // unchanged and returns null.
        if (!save(item)) {
            return null;
        }
        insert(item, appendToEnd);
        return item;
    }

    MailItem loadAll(int flagMask) {
        // A flagMask of 0 accepts any flags, and with no filter every readable record of this type
        // is loaded.
        return load(flagMask, null);
    }

    /**
     * Always returns null, and the result is the list at head, which is cleared and rebuilt. A
     * record is kept when its type matches, flagMask is 0 or shares a bit with its flags, and
     * neither filter call sets bit 1; bit 2 stops loading after the current item.
     */
    synchronized MailItem load(int flagMask, Filter filter) {
        head = null;

        if (MailMan.recordStore != null) {

            // Read records from RMS
            byte[] buff = null;
            // One 2048-byte buffer is reused for small records to avoid an allocation per record.
            // If it cannot be allocated, each record is read into a fresh array.
            byte[] cacheBuff = null;
            try {
                cacheBuff = new byte[2048];
            } catch (Throwable e) {
                // Ignore exception
            }

            // With an index, only entries whose stored type and flags match are read from the
            // store, and a stop request just ends this loop, keeping the index intact.
            if (recordIndex != null) {
                for (int i = 0; i < recordIndex.size(); i++) {
                    int[] entry = (int[])recordIndex.elementAt(i);
                    int flags = entry[1];

                    if ((flags & 15) == type
                            && (flagMask == 0 || (flags & flagMask) != 0)) {

                        int r = 0;
                        if (filter != null) {
                            r = filter.checkFlags(flags);
                        }

                        // Check if filter should reject this
                        if ((r & 1) == 0) {
                            try {
                                int size = entry[2];
                                buff = null;

                                // The cached read counts only if it returns exactly the indexed
                                // size; otherwise the record is read again into its own array.
                                if (size <= 2048 && cacheBuff != null && MailMan.recordStore.getRecord(entry[0], cacheBuff, 0) == size) {
                                    buff = cacheBuff;
                                }

                                if (buff == null) {
                                    buff = MailMan.recordStore.getRecord(entry[0]);
                                }
                                // If rec buffer valid
                                if (buff != null && size >= 4) {
                                    // size is passed on to readFrom because the reused buffer can
                                    // hold leftover bytes from an earlier, longer record.
                                    MailItem loaded = create();
                                    // If new record create success
                                    if (loaded != null && loaded.readFrom(buff, size)) {
                                        // Let the filter inspect the loaded item
                                        if (filter != null) {
                                            r |= filter.checkItem(loaded);
                                        }

                                        if ((r & 1) == 0) {
                                            loaded.next = null;
                                            loaded.position = -1;
                                            // recordId is set from the index, so a later save
                                            // updates this record instead of adding a new one.
                                            loaded.recordId = entry[0];
                                            insert(loaded, false);

                                            // If filter want abort
                                            if ((r & 2) != 0) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                // Ignore exception
                            }
                        }
                    }
                }
                return null;
            }

            // Generate index table, maybe OOM occur
            try {
                // Sized to the current record count plus 50 spare slots for adds. If this
                // allocation fails, the index stays null and the scan still loads items without
                // indexing them.
                recordIndex = new Vector(MailMan.recordStore.getNumRecords() + 50, 50);
            } catch (Throwable e) {
                // Ignore exception
            }

            try {
                // Build the index while loading every record
                RecordEnumeration e = MailMan.recordStore.enumerateRecords(null, null, false);
                while (e.hasNextElement()) {
                    buff = null;
                    int recordId = e.nextRecordId();
                    // The size comes from the store here, because no index exists yet.
                    int size = MailMan.recordStore.getRecordSize(recordId);

                    if (size <= 2048 && cacheBuff != null && MailMan.recordStore.getRecord(recordId, cacheBuff, 0) == size) {
                        buff = cacheBuff;
                    }
                    if (buff == null) {
                        buff = MailMan.recordStore.getRecord(recordId);
                    }

                    // If record buffer invalid
                    if (buff == null || size < 4) {
                        // Records under 4 bytes are skipped and left out of the index, since the
                        // flags need the first four bytes.
                        continue;
                    }

                    // Every readable record is indexed before the type test, so the index covers
                    // all types for the other managers too.
                    int flags = MailItem.readIntAt(buff, 0);
                    updateIndex(0, recordId, flags, size);

                    if ((flags & 15) != type
                            || flagMask != 0 && (flags & flagMask) == 0) {
                        continue;
                    }

                    // Check if filter want continue
                    int r = 0;
                    if (filter != null) {
                        r = filter.checkFlags(flags);
                    }
                    // If filter reject
                    if ((r & 1) != 0) {
                        continue;
                    }

                    try {
                        MailItem item = this.create();
                        // A record that fails to parse stays in the index but is not loaded into
                        // the list.
                        if (item == null || !item.readFrom(buff, size)) {
                            continue;
                        }

                        if (filter != null) {
                            r |= filter.checkItem(item);
                        }

                        if ((r & 1) != 0) {
                            continue;
                        }

                        item.next = null;
                        item.position = -1;
                        item.recordId = recordId;
                        this.insert(item, false);
                        if ((r & 2) == 0) {
                            continue;
                        }
                    } catch (Throwable ex) {
                        continue;
                    }
                    // Reached only when the filter asked to stop after this item; the records
                    // after it are not indexed, so the index is dropped.
                    recordIndex = null;
                    break;
                }
                // destroy releases the enumeration both when the scan ends normally and after a
                // stop request.
                e.destroy();
                return null;
            } catch (Throwable ex) {
                // A failed scan leaves the index partial; it is dropped so the next load rebuilds it.
                recordIndex = null;
            }
        }
        return null;
    }

    public static void staticClinitSuperClone() {
        // Resets the statics to an empty type registry and no index, so the next load scans the
        // store again.
        CalraRel.classLoaded("ef");
        typeRegistry = new Hashtable();
        recordIndex = null;
    }

    public static void staticSuperCleaningRoutine() {
        // Drops both statics. Until staticClinitSuperClone runs again, create's lookup for
        // unregistered types fails inside its try and returns null.
        typeRegistry = null;
        recordIndex = null;
    }
}
