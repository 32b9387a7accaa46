/*
 * Stands in for the platform Display for one FakeMIDlet class, and passes screen changes to a
 * single shared real Display only while CalraRel reports that MIDlet as current. When it is not
 * current, setCurrent and setCurrentItem queue PendingAction objects that flushPending later
 * replays in order. Meanwhile getCurrent answers from the newest queued action, so callers see the
 * screen they asked for. Every screen shown goes through applyMinimizeCommand, which adds or
 * removes the shared cmdMINIMIZE command according to CalraRel options. setRealDisplay must run
 * before any method that reaches realDisplay.
 */
package calrarel;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public class FakeDisplay {
    /**
     * Maps a MIDlet class to its FakeDisplay, so every instance of the same class shares one
     * FakeDisplay, and the FakeMIDlet passed first stays as its midlet.
     */
    private static Hashtable displays = new Hashtable();
    /**
     * One real Display shared by all FakeDisplay objects, assigned through setRealDisplay.
     */
    private static Display realDisplay;
    private FakeMIDlet midlet;
    /**
     * True only while flushPending replays the queue; ensureActive then returns false, so
     * setCurrent calls made meanwhile are queued rather than shown.
     */
    private boolean dispatching;
    /**
     * Holds PendingAction objects in the order they were requested; flushPending and clear empty
     * it.
     */
    private Vector pending;
    private Displayable current;
    /**
     * In minimizeMode 1, the one displayable allowed to carry cmdMINIMIZE; it is null until the
     * first eligible screen is shown, or after its type is turned off.
     */
    private Displayable remembered;
    /**
     * A single Command instance of type SCREEN with priority 1000, added to and removed from
     * whichever displayables qualify.
     */
    public static final Command cmdMINIMIZE = new Command("\u0421\u0432\u0435\u0440\u043d\u0443\u0442\u044c", Command.SCREEN, 1000);

    public FakeDisplay(FakeMIDlet midlet) {
        this.dispatching = false;
        this.pending = new Vector();
        this.midlet = midlet;
    }

    public static FakeDisplay getDisplay(FakeMIDlet midlet) {
        if (!displays.containsKey(midlet.getClass())) {
            displays.put(midlet.getClass(), new FakeDisplay(midlet));
        }
        return (FakeDisplay)displays.get(midlet.getClass());
    }

    /**
     * Reports whether this MIDlet is current in CalraRel, first switching to it when
     * activateMidlet and the autoSwitch option are both set; while dispatching it returns false
     * without checking.
     */
    private boolean ensureActive(boolean activateMidlet) {
        if (this.dispatching) {
            return false;
        }
        if (CalraRel.calraRel.currentMIDlet() != this.midlet.getClass() && activateMidlet && CalraRel.currOptions.autoSwitch) {
            CalraRel.calraRel.switchTo(this.midlet);
        }
        if (CalraRel.calraRel.currentMIDlet() == this.midlet.getClass()) {
            return true;
        }
        return false;
    }

    private void applyMinimizeCommand(Displayable d) {
        // minimizeFor holds the Form, List and TextBox flags in that order; a remembered screen
        // whose type was turned off is forgotten, so another screen may take the command.
        if (this.remembered instanceof Form && !CalraRel.currOptions.minimizeFor[0] || this.remembered instanceof List && !CalraRel.currOptions.minimizeFor[1] || this.remembered instanceof TextBox && !CalraRel.currOptions.minimizeFor[2]) {
            this.remembered = null;
        }
        // minimizeMode 0 never adds the command, 1 adds it only to the remembered screen (adopting
        // the first eligible one), and 2 adds it to every eligible screen. Example in mode 1: a
        // Form shown first becomes remembered and gets the command; a List shown next is not the
        // remembered screen, so the command is removed from it.
        if (d != null && CalraRel.currOptions.minimizeMode != 0 && (d == this.remembered || this.remembered == null || CalraRel.currOptions.minimizeMode == 2) && (d instanceof Form && CalraRel.currOptions.minimizeFor[0] || d instanceof List && CalraRel.currOptions.minimizeFor[1] || d instanceof TextBox && CalraRel.currOptions.minimizeFor[2])) {
            if (CalraRel.currOptions.minimizeMode == 1) {
                this.remembered = d;
            }
            d.addCommand(cmdMINIMIZE);
        } else {
            d.removeCommand(cmdMINIMIZE);
        }
    }

    private void showAlert(Alert a, Displayable d) {
        // current is set before showing, so getCurrent and the no-queue branch of flushPending see
        // this screen.
        this.current = d;
        this.applyMinimizeCommand(this.current);
        realDisplay.setCurrent(a, d);
    }

    private void showDisplayable(Displayable d) {
        this.current = d;
        this.applyMinimizeCommand(this.current);
        realDisplay.setCurrent(d);
    }

    /**
     * The real display picks the screen that holds the item, so after a 200 ms pause that screen
     * is read back into current; an interrupt only cuts the pause short.
     */
    private void showItem(Item item) {
        realDisplay.setCurrentItem(item);
        try {
            Thread.sleep(200L);
        }
        catch (InterruptedException e) {}
        this.current = realDisplay.getCurrent();
        this.applyMinimizeCommand(this.current);
    }

    public void setCurrent(final Alert alert, final Displayable nextDisplayable) {
        if (this.ensureActive(true)) {
            this.showAlert(alert, nextDisplayable);
        } else {
            // kind 1 marks an alert action; the execute switch is identical in all three anonymous
            // actions and reaches the private show methods through owner and the static helpers.
            this.pending.addElement(new PendingAction(){
                {
                    this.owner = FakeDisplay.this;
                    this.kind = 1;
                    this.pendingAlert = alert;
                    try {
                        this.pendingDisplayable = nextDisplayable;
                    }
                    catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }

                public void execute() {
                    switch (this.kind) {
                        case 0: {
                            FakeDisplay.showDisplayable(this.owner, this.pendingDisplayable);
                            break;
                        }
                        case 1: {
                            FakeDisplay.showAlert(this.owner, this.pendingAlert, this.pendingDisplayable);
                            break;
                        }
                        case 2: {
                            FakeDisplay.showItem(this.owner, this.pendingItem);
                        }
                    }
                }
            }
            );
        }
    }

    public void setCurrent(final Displayable nextDisplayable) {
        if (this.ensureActive(true)) {
            // Null shows the CalraRel list when active; when inactive, null is not queued at all.
            if (nextDisplayable != null) {
                this.showDisplayable(nextDisplayable);
            } else {
                CalraRel.calraRel.showList();
            }
        } else if (nextDisplayable != null) {
            // kind keeps its default of 0, which execute treats as a plain displayable.
            this.pending.addElement(new PendingAction(){
                {
                    this.owner = FakeDisplay.this;
                    try {
                        this.pendingDisplayable = nextDisplayable;
                    }
                    catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }

                public void execute() {
                    switch (this.kind) {
                        case 0: {
                            FakeDisplay.showDisplayable(this.owner, this.pendingDisplayable);
                            break;
                        }
                        case 1: {
                            FakeDisplay.showAlert(this.owner, this.pendingAlert, this.pendingDisplayable);
                            break;
                        }
                        case 2: {
                            FakeDisplay.showItem(this.owner, this.pendingItem);
                        }
                    }
                }
            }
            );
        }
    }

    public void setCurrentItem(final Item item) {
        if (this.ensureActive(true)) {
            this.showItem(item);
        } else {
            this.pending.addElement(new PendingAction(){
                {
                    this.owner = FakeDisplay.this;
                    this.pendingItem = item;
                    // kind 2 replays through showItem, so pendingAlert and pendingDisplayable stay
                    // null.
                    this.kind = 2;
                }

                public void execute() {
                    switch (this.kind) {
                        case 0: {
                            FakeDisplay.showDisplayable(this.owner, this.pendingDisplayable);
                            break;
                        }
                        case 1: {
                            FakeDisplay.showAlert(this.owner, this.pendingAlert, this.pendingDisplayable);
                            break;
                        }
                        case 2: {
                            FakeDisplay.showItem(this.owner, this.pendingItem);
                        }
                    }
                }
            }
            );
        }
    }

    public Displayable getCurrent() {
        // With actions queued, the newest one decides: its alert is returned before its follow-up
        // displayable, and a queued item action yields null.
        if (this.pending.size() > 0) {
            PendingAction a = (PendingAction)this.pending.elementAt(this.pending.size() - 1);
            if (a.pendingAlert != null) {
                return a.pendingAlert;
            }
            if (a.pendingDisplayable != null) {
                return a.pendingDisplayable;
            }
            return null;
        }
        return this.current;
    }

    public void flushPending() {
        if (this.pending.size() > 0) {
            this.dispatching = true;
            // The size is read on every pass, so actions appended during the replay also run
            // before the vector is emptied.
            for (int i = 0; i < this.pending.size(); ++i) {
                PendingAction a = (PendingAction)this.pending.elementAt(i);
                a.execute();
            }
            this.dispatching = false;
            this.pending.removeAllElements();
        } else if (this.current != null) {
            this.showDisplayable(this.current);
        }
    }

    public void callSerially(Runnable r) {
        realDisplay.callSerially(r);
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        return false;
    }

    public boolean flashBacklight(int duration) {
        // Passes false, so a backlight flash never switches MIDlets and only happens when this
        // MIDlet is already current.
        if (this.ensureActive(false)) {
            return realDisplay.flashBacklight(duration);
        }
        return false;
    }

    public int getBestImageHeight(int imageType) {
        return realDisplay.getBestImageHeight(imageType);
    }

    public int getBestImageWidth(int imageType) {
        return realDisplay.getBestImageWidth(imageType);
    }

    public int getBorderStyle(boolean highlighted) {
        return realDisplay.getBorderStyle(highlighted);
    }

    public int getColor(int colorSpecifier) {
        return realDisplay.getColor(colorSpecifier);
    }

    /**
     * Every FakeDisplay returns the real display's hash, which stays consistent with the identity
     * equals above.
     */
    public int hashCode() {
        return realDisplay.hashCode();
    }

    public boolean isColor() {
        return realDisplay.isColor();
    }

    public int numAlphaLevels() {
        return realDisplay.numAlphaLevels();
    }

    public int numColors() {
        return realDisplay.numColors();
    }

    public String toString() {
        return realDisplay.toString();
    }

    public boolean vibrate(int duration) {
        return realDisplay.vibrate(duration);
    }

    public static void setRealDisplay(Display d) {
        realDisplay = d;
    }

    public Display getRealDisplay() {
        return realDisplay;
    }

    public FakeMIDlet getMidlet() {
        return this.midlet;
    }

    /**
     * Drops queued actions and the current screen but keeps the instance in the map, so a later
     * getDisplay for the class returns the same object.
     */
    public static void clear(FakeMIDlet midlet) {
        if (displays.containsKey(midlet.getClass())) {
            FakeDisplay disp = (FakeDisplay)displays.get(midlet.getClass());
            disp.pending.removeAllElements();
            disp.current = null;
        }
    }

    /**
     * Static entry points that PendingAction.execute uses to reach the private show methods of its
     * owner.
     */
    public static void showDisplayable(FakeDisplay disp, Displayable d) {
        disp.showDisplayable(d);
    }

    public static void showAlert(FakeDisplay disp, Alert a, Displayable d) {
        disp.showAlert(a, d);
    }

    public static void showItem(FakeDisplay disp, Item i) {
        disp.showItem(i);
    }

    // Отложенный показ экрана, пока мидлет не активен
    private static abstract class PendingAction {
        /**
         * 0 shows pendingDisplayable, 1 shows pendingAlert followed by pendingDisplayable, and 2
         * moves focus to pendingItem.
         */
        public int kind;
        public Alert pendingAlert;
        public Displayable pendingDisplayable;
        public Item pendingItem;
        public FakeDisplay owner;

        private PendingAction() {
        }

        public abstract void execute();
    }
}
