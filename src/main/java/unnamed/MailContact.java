/*
 * Represents one address-book contact (name, e-mail, a flag bit and a timestamp) and also serves
 * as its own editor screen. createEditor builds a Form whose items sit at fixed indexes: 0 is the
 * name, 1 the e-mail and 2 a one-entry checkbox. open stores the display and the parent listener
 * and shows that form. commandAction then routes by command priority to save, confirm or close,
 * and hands control back through listener.show. serialize and readFrom share the layout flags,
 * uid, version byte, timestamp, name, email.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import calrarel.FakeDisplay;
import calrarel.CalraRel;

public class MailContact extends MailItem implements ActionHandler, CommandListener
{
    static final int BUFFER_SIZE = 256;

    String name;
    String email;
    long timestamp = System.currentTimeMillis();
    String cachedTitle;
    FakeDisplay display;
    ActionHandler listener;
    int editIndex;
    Form form;

    static
    {
        CalraRel.classLoaded("ea");
    }

    /**
     * Acting as a handler, a contact accepts no item, returning false for every call.
     */
    public boolean accept(int index, MailItem item)
    {
        return false;
    }

    boolean readFrom(byte[] data, int length) throws Throwable
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, length);
        DataInputStream dis = new DataInputStream(bais);

        this.flags = dis.readInt();
        this.uid = dis.readLong();
        // The version byte is read and discarded; serialize writes 1, and the layout is read the
        // same whatever its value.
        dis.readByte();
        this.timestamp = dis.readLong();
        this.name = dis.readUTF();
        this.email = dis.readUTF();

        return true;
    }

    /**
     * Needs display set by open and form built by createEditor. It registers this object so
     * commandAction receives the form's commands.
     */
    public void show()
    {
        this.display.setCurrent(this.form);
        this.form.setCommandListener(this);
    }

    public void open(FakeDisplay display, ActionHandler listener)
    {
        this.display = display;
        this.listener = listener;
        this.show();
    }

    String getTitle()
    {
        if(this.name == null && this.email == null)
        {
            return MailMan.getText("mi03");
        }
        else if(this.cachedTitle != null)
        {
            return this.cachedTitle;
        }
        else
        {
            StringBuffer sb = new StringBuffer();
            sb.append(this.name);
            sb.append(" <");
            sb.append(this.email);
            sb.append(">");
            this.cachedTitle = sb.toString();
            return this.cachedTitle;
        }
    }

    public void commandAction(Command cmd, Displayable disp)
    {
        if(!CalraRel.previewCommandAction(this, cmd, disp))
        {
            if(cmd == null) return;
            // Dispatch is by priority, not by command identity. 2 is the save command from
            // createEditor and 100 the back command. 101 and 20 are the priorities passed to
            // showConfirm: 101 closes the editor and 20 shows the form again.
            switch(cmd.getPriority())
            {
                case 2:
                    String tmpName = ((TextField)this.form.get(0)).getString().trim();
                    String tmpEmail = ((TextField)this.form.get(1)).getString().trim();

                    // Saves only a non-empty, valid e-mail; otherwise a message is shown and the
                    // form stays open.
                    if(tmpEmail.length() > 0 && MailMan.isValidEmail(tmpEmail))
                    {
                        this.name = tmpName;
                        // uid is reset to 0 and the flag byte 0xFF00 is cleared before bit 0x100
                        // is set again from the checkbox. For example, flags 0x0105 become 0x0005,
                        // then 0x0105 again if the box is checked.
                        this.uid = 0;
                        this.email = tmpEmail;
                        this.cachedTitle = null;
                        this.flags = (this.flags & ~0xFF00);
                        if(((ChoiceGroup)this.form.get(2)).isSelected(0))
                        {
                            this.flags |= 0x100;
                        }

                        // The listener decides whether to keep the contact; if it refuses, the
                        // form is kept so the user can go on editing.
                        if(this.listener.accept(this.editIndex, this))
                        {
                            this.listener.show();
                            this.form = null;
                        }
                    } else
                    {
                        MailMan.showMessage(null);
                    }
                    break;

                case 20:
                    this.show();
                    return;

                case 100:
                    // ask for confirmation only when something was changed
                    if(!((TextField)this.form.get(0)).getString().trim().equals(this.name)
                            || !((TextField)this.form.get(1)).getString().trim().equals(this.email)
                            || ((ChoiceGroup)this.form.get(2)).isSelected(0) != ((this.flags & 0x100) != 0))
                    {
                        MailMan.showConfirm(this, null, 101, 20);
                        return;
                    }

                // Reached directly from the confirmation, or by falling through from case 100 when
                // the form matches the saved values. Either way, the listener's screen returns and
                // the form is released.
                case 101:
                    this.listener.show();
                    this.form = null;
                    break;
            }
        }
    }

    Image getIcon()
    {
        // Contacts with bit 0x100 get the selected-account image; all others have no icon.
        return (this.flags & 0x100) != 0 ? MailMan.loadImage("accsel.png") : null;
    }

    /**
     * Any Throwable while building the form yields null with form cleared, so callers must check
     * for null. The e-mail field uses constraint 1 (EMAILADDR) and the choice group type 2
     * (MULTIPLE), which makes a single checkbox.
     */
    ActionHandler createEditor(int index)
    {
        this.form = null;

        try
        {
            this.form = new Form(this.getTitle());
            this.form.addCommand(new Command(MailMan.getText("mi04"), 4, 2));
            this.form.addCommand(new Command(MailMan.getText("mi00"), 2, 100));
            this.form.append(new TextField(MailMan.getText("mi05"), this.name == null ? "" : this.name, 128, 0));
            this.form.append(new TextField("E-mail", this.email == null ? "@.ru" : this.email, 64, 1));
            ChoiceGroup cg;
            this.form.append(cg = new ChoiceGroup("", 2));
            cg.insert(0, MailMan.getText("ad00"), null);
            cg.setSelectedIndex(0, (this.flags & 0x100) != 0);
            this.editIndex = index;
            return this;
        }
        catch(Throwable e)
        {
            this.form = null;
            return null;
        }
    }

    RecordBuffer serialize() throws Throwable
    {
        // 21 covers flags, uid, version and timestamp, and the total is only a capacity hint. name
        // and email must be non-null here, since length() and writeUTF throw NullPointerException
        // on null.
        int estimatedSize = 21 + this.name.length() + this.email.length() + 4 + 32;

        RecordBuffer rb = new RecordBuffer(estimatedSize);
        DataOutputStream dos = new DataOutputStream(rb);

        dos.writeInt(this.flags);
        dos.writeLong(this.uid);
        dos.writeByte(1);
        dos.writeLong(this.timestamp);
        dos.writeUTF(this.name);
        dos.writeUTF(this.email);

        dos.flush();

        return rb;
    }

    /**
     * Repeats the static initializer's single step.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("ea");
    }

    public static void staticSuperCleaningRoutine() {}
}
