/*
 * Shows the items of a RecordManager as an implicit list and turns menu commands, identified only
 * by their priority numbers, into store operations. reloadItems rebuilds the rows from the store's
 * linked items once per loaded flag and records each row index in the item's position, which later
 * lookups, saves and deletes rely on. Destructive commands go through a confirmation form whose
 * commands re-enter commandAction with new priorities, with pendingIndex carrying the chosen row
 * between the two calls. Editors opened from here report back through accept, which saves the item
 * and updates its row.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import calrarel.FakeDisplay;
import calrarel.CalraRel;

class ItemListScreen extends List implements CommandListener, ActionHandler {
    
    static final int MODE_INBOX = 1;
    static final int MODE_OUTBOX = 2;
    static final int MODE_TREE = 3;
    
    RecordManager store;
    FakeDisplay display;
    ActionHandler listener;
    ActionHandler action;
    MailSyncForm syncForm;
    boolean loaded;
    boolean readOnly;
    /**
     * mode holds the low 4 bits of the value given to setupCommands and flags holds its 0x100 bit,
     * which becomes the store's sortMode when reloadItems creates the store.
     */
    int mode;
    int flags;
    /**
     * markedIndex is the row carrying the 0x10 flag, or -1; pendingIndex is the row picked for a
     * confirmed delete, or -1 when none is pending.
     */
    int markedIndex;
    int pendingIndex;
    
    static {
        CalraRel.classLoaded("ei");
    }
    
    /**
     * Called by an editor with its edited item. A null item or a failed save shows the e02 error
     * alert and returns false, which in SettingEntry keeps the editor open.
     */
    public boolean accept(int part, MailItem data) {
        if (data == null || !saveItem(data)) {
            Alert alert = new Alert("Error!", MailMan.getText("e02"), null, AlertType.ERROR);
            display.setCurrent(alert);
            return false;
        }
        return true;
    }
    
    public boolean hasChanges() {
        return false;
    }
    
    public ItemListScreen() {
        super("", List.IMPLICIT);
    }
    
    public ItemListScreen(String title, int mode, RecordManager store, boolean readOnly) {
        super(MailMan.getText(title), List.IMPLICIT);
        this.store = store;
        // readOnly is set before setupCommands because it decides whether the OK command is added.
        this.readOnly = readOnly;
        setupCommands(mode);
    }
    
    public ItemListScreen(String title, int mode) {
        super(MailMan.getText(title), List.IMPLICIT);
        this.store = null;
        this.readOnly = false;
        setupCommands(mode);
    }
    
    /**
     * Builds the store at once with sort flags 0 and adds no commands; since a store already
     * exists, reloadItems will neither create nor load one for this screen.
     */
    public ItemListScreen(int ofType) {
        super("", List.IMPLICIT);
        this.mode = ofType;
        this.flags = 0;
        this.store = new RecordManager(this.mode);
        this.readOnly = false;
    }
    
    /**
     * Runs only once until loaded is cleared. Each item's position is its append order, and
     * findByPosition later looks items up by that list index.
     */
    boolean reloadItems() {
        if (loaded) {
            return true;
        }
        loaded = true;
        if (readOnly) {
            // Read-only lists draw every row with the shared normal or selected icons, so those
            // are loaded before any row is appended.
            AccountSettings.loadIcons();
        }
        while (size() > 0) {
            delete(0);
        }
        markedIndex = -1;
        boolean created = false;
        // A store is created and loaded only when none was supplied; if construction throws, store
        // stays null and the method returns false with the list left empty.
        if (store == null) {
            try {
                store = new RecordManager(mode);
                created = true;
                store.sortMode = flags;
            } catch (Throwable e) {
            }
        }
        if (store != null) {
            if (created) {
                store.loadAll(0);
            }
            // flag 0x80 marks an entry in the read-only list, 0x10 the selected one
            for (MailItem obj = store.head; obj != null; obj = obj.next) {
                // Clearing 0x80 here means a rebuilt read-only list always starts with no entry
                // picked.
                obj.flags &= ~0x80;
                obj.position = append(obj.getTitle(), readOnly ? AccountSettings.normalIcon : obj.getIcon());
                if ((obj.flags & 0x10) != 0) {
                    markedIndex = obj.position;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * The listener is detached while rebuilding. In mode 1 each unit of autoSyncCount starts one
     * sync (priority 4) when the screen is shown.
     */
    public void show() {
        setCommandListener(null);
        action = null;
        reloadItems();
        display.setCurrent(this);
        setCommandListener(this);
        if (mode == 1) {
            if (MailMan.autoSyncCount > 0) {
               MailMan.autoSyncCount--;
               commandAction(new Command("", Command.SCREEN, 4), null);
            }
        }
    }
    
    /**
     * display must be set before show uses it; listener is where the back, OK and cancel paths
     * return.
     */
    public void open(FakeDisplay fakeDisplay, ActionHandler actionHandler) {
        display = fakeDisplay;
        listener = actionHandler;
        show();
    }
    
    public void commandAction(Command command, Displayable displayable) {
        // The hook gets the first chance at every command; when it returns true nothing else runs.
        if (CalraRel.previewCommandAction(this, command, displayable)) {
            return;
        }
        if (command == null) {
            return;
        }
        int priority = command.getPriority();
        // Selection does one of three things: in a read-only list it toggles the row's 0x80 pick
        // flag and icon; for store type 7 it moves the single 0x10 mark to the chosen row;
        // otherwise it opens the item's editor.
        if (command == List.SELECT_COMMAND) {
            int selIndex = getSelectedIndex();
            if (selIndex >= 0) {
                if (readOnly) {
                    MailItem obj = store.findByPosition(selIndex);
                    if (obj != null) {
                        boolean wasMarked = (obj.flags & 0x80) != 0;
                        if (wasMarked) {
                            obj.flags &= ~0x80;
                        } else {
                            obj.flags |= 0x80;
                        }
                        set(selIndex, obj.getTitle(), wasMarked ? AccountSettings.normalIcon : AccountSettings.selectedIcon);
                        return;
                    }
                }
                else {
                    if (store.type == 7) {
                        if (markedIndex != selIndex) {
                            // The old mark is cleared first; if the store refuses, the method
                            // returns and the old row keeps its mark. Selecting the row that is
                            // already marked does nothing.
                            if (markedIndex != -1) {
                                MailItem obj = store.findByPosition(markedIndex);
                                if (obj != null) {
                                    if (!store.updateFlags(markedIndex, 0, 0x10)) {
                                        return;
                                    }
                                    set(markedIndex, obj.getTitle(), obj.getIcon());
                                    markedIndex = -1;
                                }                            
                            }
                            MailItem obj;
                            if ((obj = store.findByPosition(selIndex)) != null) {
                                if (store.updateFlags(selIndex, 0x10, 0)) {
                                    markedIndex = selIndex;
                                    set(selIndex, obj.getTitle(), obj.getIcon());
                                    return;
                                }
                            }
                        }
                    } else {
                        MailItem obj = store.findByPosition(selIndex);
                        if (obj != null) {
                            action = null;
                            int oldFlags = obj.flags;
                            // Opening the editor can change the item's flags, and only such a
                            // change triggers a save and a row redraw here; edits themselves are
                            // saved later through accept.
                            action = obj.createEditor(selIndex);
                            if (action != null) {
                                action.open(display, this);
                            }
                            if (oldFlags != obj.flags) {
                                store.save(obj);
                                set(selIndex, obj.getTitle(), obj.getIcon());
                                return;
                            }
                        }
                    }
                }
            }
        } else if (priority == 50) {
            //back
            listener.show();
        } else if (priority == 0) {
            // The OK command is added only for read-only lists; the listener receives part -100
            // and a null item.
            listener.accept(-100, null);
        } else if (priority == 1) { 
            //add
            MailItem obj = store.create();
            if (obj != null) {
                action = null;
                // The uid is the current time in milliseconds. The editor gets index -1, and
                // saveItem appends the item as a new row if its position is still -1 when accept
                // is called.
                obj.uid = System.currentTimeMillis();
                action = obj.createEditor(-1);
                if (action != null) {
                    action.open(display, this);
                    return;
                }
            }
        } else if (priority == 2) {
            //edit
            int selIndex = getSelectedIndex();
            if (selIndex > -1) {
                MailItem obj = store.findByPosition(selIndex);
                if (obj != null) {
                    action = null;
                    action = obj.createEditor(selIndex);
                    if (action != null) {
                        action.open(display, this);
                        return;
                    }
                }
            }
        } else if (priority == 90) {
            //cancel delete
            pendingIndex = -1;
            show();
        } else if (priority == 91 || priority == 129 || priority == 127) {
            //delete
            int state = 0; 
            // Confirmation forms use priority + 81, so 10 arrives as 91 with marker 0, 46 as 127
            // with marker 60, and 48 as 129 with marker 100; the marker is passed on to
            // store.remove.
            if (priority == 129) {
                state = 100;
            } else if (priority == 127) {
                state = 60;
            }
            if (pendingIndex >= 0) {
                if (deleteItem(store.findByPosition(pendingIndex), state)) {
                    if (markedIndex == pendingIndex) {
                        markedIndex = -1;
                    }
                }
            }
            pendingIndex = -1;
            show();
        } else if (priority == 92 || priority == 130) {
            //delete all
            int state = 0;
            // Here 11 arrives as 92 with marker 0 and 49 as 130 with marker 100; every item in the
            // store is offered to deleteItem, and the mark is cleared even if some removals fail.
            if (priority == 130) {
                state = 100;
            }                
            if (pendingIndex >= 0) {
                for (MailItem item = store.head; item != null; item = item.next) {
                    deleteItem(item, state);
                }
                markedIndex = -1;
            }
            pendingIndex = -1;
            show();
        } else if (priority == 10 || priority == 11 || priority == 49 || priority == 48 || priority == 46) {
            // Only sets up the confirmation: the selected row is remembered in pendingIndex, 11
            // and 49 ask with text d07 and the others with d08, and the Back command (priority 90)
            // cancels. Nothing is shown when no row is selected.
            pendingIndex = getSelectedIndex();
            if (pendingIndex >= 0) {
                Form form = new Form(MailMan.getText("d00"));
                StringBuffer text = new StringBuffer();
                text.append('\n');
                if ((priority == 11) || (priority == 49)) {
                    text.append(MailMan.getText("d07"));
                } else {
                    text.append(MailMan.getText("d08"));
                }
                text.append('?');
                form.append(text.toString());
                form.addCommand(new Command(MailMan.getText("d01"), Command.SCREEN, priority + 81));
                form.addCommand(new Command(MailMan.getText("d02"), Command.BACK, 90));
                display.setCurrent(form);
                form.setCommandListener(this);
            }
        } else if (priority == 4) {
            try {
                // sending is true only in outbox mode and also picks the co00 title over co01; the
                // form reports back to this screen, and any failure to start it is ignored.
                boolean sending = mode == MODE_OUTBOX;
                syncForm = new MailSyncForm(sending ? MailMan.getText("co00") : MailMan.getText("co01"), display, this, this, sending, null, null);
                syncForm.startWorker();
            } catch (Throwable e) {
            }
        } else if (priority == 45) {
            int selIndex = getSelectedIndex();
            if (selIndex > -1) {
                MailItem obj = store.findByPosition(selIndex);
                if (obj != null) {
                    try {
                        MailItem moved = obj.copyForMove();
                        if (moved != null) {
                            // The low 4 bits of the copy's flags become 4. The copy is saved
                            // first, and the original is deleted only if that save succeeds. Any
                            // failure shows e01.
                            moved.flags &= ~0xf;
                            moved.flags |= 4;
                            if (store.save(moved)) {
                                if (deleteItem(obj, 50)) {
                                   if (markedIndex == selIndex) {
                                       markedIndex = -1;
                                   }
                                }
                                show();
                                return;
                            }
                        }
                    } catch (Throwable e) {
                    }
                    MailMan.showMessage(MailMan.getText("e01"));
                }
            }
        }
    }
    
    /**
     * mode2 packs the list mode in its low 4 bits and a sort flag in bit 0x100: 0x102, for
     * example, gives outbox mode with flags 0x100. Resetting loaded makes the next show rebuild
     * the rows.
     */
    void setupCommands(int mode2) {
        loaded = false;
        markedIndex = -1;
        pendingIndex = -1;
        mode = mode2 & 0xf;
        flags = mode2 & 0x100;
        // Mode 1 gets sync (4) and move (45); modes 6 to 8 get edit (2) and, except 8, add (1);
        // outbox gets sync and add. Every mode then gets the two delete commands and Back.
        if (mode == 1) {
            addCommand(new Command(MailMan.getText("mi90"), Command.SCREEN, 4));
            addCommand(new Command(MailMan.getText("mi91"), Command.SCREEN, 45));
        } else if (mode == 6 || mode == 7 || mode == 8) {
            addCommand(new Command(MailMan.getText("mi01"), Command.SCREEN, 2));
            if (mode != 8) {
                addCommand(new Command(MailMan.getText("mi02"), Command.SCREEN, 1));
            }
        } else if (mode == MODE_OUTBOX) {
            addCommand(new Command(MailMan.getText("mi94"), Command.SCREEN, 4));
            addCommand(new Command(MailMan.getText("mi03"), Command.SCREEN, 1));
        }
        addCommand(new Command(MailMan.getText("d08"), Command.SCREEN, 10));
        addCommand(new Command(MailMan.getText("d07"), Command.SCREEN, 11));
        addCommand(new Command(MailMan.getText("mi00"), Command.BACK, 50));
        if (readOnly) {
            addCommand(new Command("OK", Command.SCREEN, 0));
        }
        // Only modes 1 and 4 get the 48 delete command, and only mode 1 the 49 one; both confirm
        // with marker 100.
        if (mode == 1 || mode == 4) {
            addCommand(new Command(MailMan.getText("mi92"), Command.SCREEN, 48));
            if (mode == 1) {
                addCommand(new Command(MailMan.getText("mi93"), Command.SCREEN, 49));
            }
        }
    }
    
    /**
     * Returns true only when the store removed the record; then the row is deleted and the item's
     * position becomes -1. On a refused removal the store may still have changed the flags, and
     * that change is saved and redrawn.
     */
    boolean deleteItem(MailItem item, int marker) {
        if (item != null) {
            int oldFlags = item.flags;
            int index = item.position;
            if (index >= 0) {
                if (store.remove(index, marker)) {
                    item.position = -1;
                    delete(index);
                    return true;
                }
                if (oldFlags != item.flags) {
                    store.save(item);
                    set(index, item.getTitle(), item.getIcon());
                }
            }
        }
        return false;
    }
    
    /**
     * A position of -1 marks an item not yet in the list: it is added to the store, appended and
     * selected. Otherwise the save goes ahead only when the store maps that position back to this
     * very object, so an item cannot overwrite another row.
     */
    boolean saveItem(MailItem item) {
        if (item != null) {
            if (item.position == -1) {
                if (store.add(item, false) != null) {
                    item.position = append(item.getTitle(), item.getIcon());
                    setSelectedIndex(item.position, true);
                    return true;
                }
            } else if (store.findByPosition(item.position) == item) {
                if (store.save(item)) {
                    set(item.position, item.getTitle(), item.getIcon());
                    return true;
                }
            }
        }
        return false;
    }
    
    public static void staticClinitSuperClone() {
		CalraRel.classLoaded("ei");
    }
    
    public static void staticSuperCleaningRoutine() {
    }
}
