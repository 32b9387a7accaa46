/*
 * Builds a message-composition form from an OutgoingMail. Stored contacts and, when the
 * address-list module loads, address-list entries appear as multiple-choice groups whose last
 * entry opens a picker; the form also holds address, subject, attachment path, signature options
 * and a body preview. open must run first, since show, the pickers and the body editor all use the
 * stored display. Picker results come back through accept (contact screen) or priority 13 (address
 * list), and body edits come back through a TextBox whose commands reach the same commandAction.
 * Commands are told apart only by priority; 9, 10 and 11 copy the fields into the message and pass
 * it to sender or handler, and 9 also starts a MailSyncForm.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import calrarel.FakeDisplay;
import calrarel.CalraRel;

/**
* <p>Form for composing a message
*/
class ComposeForm extends Form implements CommandListener, ActionHandler, ItemStateListener
{
 FakeDisplay display;
 ActionHandler handler;
 public ItemListScreen sender;
 
 /**
  * Shared by every form and built on the first address pick; later picks reuse it until
  * staticSuperCleaningRoutine clears it. pickNames and pickAddresses run parallel to its entries.
  */
 static List pickList;
 static Vector pickNames;
 static Vector pickAddresses;
 /**
  * Parallel to recipientAddresses, and both match addressChoices entry by entry except the
  * trailing picker entry.
  */
 Vector recipientNames;
 Vector recipientAddresses;

 /**
  * Passed unchanged to the receiver's accept when the message is stored.
  */
 int mode;
 OutgoingMail message;
 private TextField toField;
 private TextField subjectField;
 private StringItem bodyPreview;
 private ChoiceGroup contactChoices;
 private TextField extraField;
 private ChoiceGroup addressChoices;
 private ChoiceGroup signatureChoices;
 /**
  * Non-null only while the contact picker is open; accept uses it to tell a picker return from
  * other calls.
  */
 ItemListScreen session;
 RecordManager contactList;
 /**
  * Matches contactChoices index by index; contactChoices has one more entry, the picker entry at
  * the end.
  */
 private Vector contactItems;
 String signature;
 /**
  * Committed body text; the body editor's text replaces it only on priority 30.
  */
 String bodyText;
 private TextBox bodyBox;
 /**
  * Null when the address-list module is not available, and then no address group is built.
  */
 Class addressListClass;

 /**
  * The picker list cached in pickList, pickNames and pickAddresses is static, so it is shared by
  * every compose form and is only built once.
  */
 static
 {
  CalraRel.classLoaded("eb");
  pickList=null;
 }
 
 /**
 * <p>Adds the contacts marked in the contact list screen to the contact choices
 */
 public boolean accept(int mode, MailItem msg)
 {
  // With no open picker session the call is refused and nothing changes.
  if(session!=null)
  {
   // Walks the contact store through next links and takes entries whose flag 0x80 is set.
   for(MailItem mi=session.store.head;mi!=null;mi=mi.next)
    if((mi.flags&0x80)!=0)
    {
     int index=-1;

     // Compares by identity, so the same store entry is never listed twice.
     for(int i1=0;i1<contactItems.size();i1++) if(contactItems.elementAt(i1)==mi){index=i1;break;}

     // A new contact goes in at position count, just before the picker entry. For example, with 2
     // listed contacts the group has 3 entries, and inserting at 2 moves the picker entry to index
     // 3.
     if(index<0)
     {
      int count=contactItems.size();
      contactItems.addElement(mi);
      contactChoices.insert(count,mi.getTitle(),null);
      contactChoices.setSelectedIndex(count,true);
     }
     else
      contactChoices.setSelectedIndex(index,true);
    }
   // show also clears session and unchecks the picker entry.
   show();
   return true;
  }
  return false;
 }
 
 public ComposeForm(MailItem msg, String caption, int mode)
 {
  super(caption);
  message=(OutgoingMail)msg;
  sender=null;
  this.mode=mode;
  session=null;

  contactChoices=null;
  bodyBox=null;

  contactItems=new Vector();
  recipientNames=new Vector();
  recipientAddresses=new Vector();
  addressListClass=(Class)MailMan.loadModule("addrlistmodule",true);

  bodyText=message.body;
  if(bodyText==null) bodyText="";

  if(message.sentTime!=0)
   append(new StringItem(MailMan.getText("ot00"),MailMan.formatDate(message.sentTime)));

  // The field allows 64 characters more than the current address, e.g. a 20-character address
  // gives a maximum of 84.
  toField=new TextField(MailMan.getText("ot01"),message.toAddress==null?"":message.toAddress,message.toAddress==null?64:message.toAddress.length()+64,TextField.EMAILADDR);
  contactChoices=new ChoiceGroup(MailMan.getText("ot02"),Choice.MULTIPLE);
  addressChoices=null;
  if(addressListClass!=null)
   try
   {
    // The instance only supplies the group title; any failure leaves addressChoices null and the
    // group is left out.
    ListProvider addrList=(ListProvider)addressListClass.newInstance();
    addressChoices=new ChoiceGroup(addrList.getTitle(),Choice.MULTIPLE);
   }
   catch(Throwable t0){}
  String subj=message.subject;
  if(subj==null) subj="";
  // Subjects longer than 250 characters keep their first 249, which fits the field's 256 limit.
  if(subj.length()>250) subj=subj.substring(0,249);
  subjectField=new TextField(MailMan.getText("ot04"),subj,256,TextField.ANY);

  signatureChoices=new ChoiceGroup(MailMan.getText("ot05"),Choice.MULTIPLE);
  signatureChoices.append(MailMan.getText("ot06"),null);
  // Flag 0x1000 is the same bit commandAction sets when the first option is checked at store time.
  signatureChoices.setSelectedIndex(0,(message.flags&0x1000)>0);
  signature=message.signature;
  // An empty signature shows the default one, but the check at 139 still reads message.signature,
  // so that default starts unchecked.
  if(signature.length()==0) signature=message.defaultSignature();
  signatureChoices.append(signature,null);
  signatureChoices.setSelectedIndex(1,message.signature.length()>0);

  bodyPreview=new StringItem(MailMan.getText("ot07"),"");
  refreshPreview();

  // Like the address, room for 64 more characters than the stored path
  extraField=new TextField(MailMan.getText("ot08"),message.attachment,message.attachment.length()+64,TextField.ANY);

  // Priorities double as operation codes in commandAction: 1 opens the body editor, 9, 10 and 11
  // store the message, 12 opens the file picker, 100 is back.
  addCommand(new Command(MailMan.getText("ot09"),Command.SCREEN,1));
  addCommand(new Command(MailMan.getText("ot10"),Command.SCREEN,9));
  addCommand(new Command(MailMan.getText("ot11"),Command.SCREEN,10));
  addCommand(new Command(MailMan.getText("mi04"),Command.SCREEN,11));
  addCommand(new Command(MailMan.getText("ot12"),Command.SCREEN,12));

  addCommand(new Command(MailMan.getText("mi00"),Command.BACK,100));
  // one command per stored signature, priorities from 150 up
  for(int i0=0;i0<MailMan.signatures.size();i0++)
   addCommand(new Command(MailMan.getSignature(i0),Command.SCREEN,150+i0));

  // Store 6 is the same one the contact picker screen is opened on in itemStateChanged.
  contactList=new RecordManager(6);
  contactList.loadAll(0);

  // offer contacts already addressed by the message or marked with flag 0x100
  int handledSize=0;
  if(message.addressIds!=null) handledSize=message.addressIds.length;
  for(MailItem mi=contactList.head;mi!=null;mi=mi.next)
  {
   boolean preselect=false;
   boolean offer=false;
   // A contact whose timestamp matches one of addressIds was already addressed, so it is offered
   // and preselected.
   for(int i0=0;i0<handledSize;i0++)
    if(((MailContact)mi).timestamp==message.addressIds[i0])
    {
     offer=true;
     preselect=true;
     break;
    }
   if((mi.flags&0x100)!=0) offer=true;
   if(offer)
   {
    contactItems.addElement(mi);
    int index=contactChoices.append(mi.getTitle(),null);
    if(preselect)
     contactChoices.setSelectedIndex(index,true);
   }
  }
  // This entry opens the contact picker and must stay last; itemStateChanged, show and the
  // send loop rely on that.
  contactChoices.append(MailMan.getText("ot13"),null);
  append(contactChoices);

  // Saved recipients are restored only when the address group exists.
  if(message.recipientNames==null||addressChoices==null);
  else
  {
   for(int height=message.recipientNames.size(),i0=0;i0<height;i0++)
   {
    String aname=(String)message.recipientNames.elementAt(i0),aaddress=(String)message.recipientAddresses.elementAt(i0);
    recipientNames.addElement(aname);
    recipientAddresses.addElement(aaddress);
    // Entries read as name, a space, then the address.
    int index=addressChoices.append(aname.toString()+' '+aaddress,null);
    addressChoices.setSelectedIndex(index,true);
   }
  }
  if(addressChoices!=null)
  {
   addressChoices.append(MailMan.getText("ot13"),null);
   append(addressChoices);
  }

  append(toField);
  append(subjectField);
  append(extraField);
  append(signatureChoices);
  append(bodyPreview);

  setItemStateListener(this);
 }

 public void itemStateChanged(Item item)
 {
  // The first signature option changes how the preview is formatted, so the preview is redrawn.
  if(item!=null&&item==signatureChoices) refreshPreview();
  // the last entry of each choice group opens a picker
  if(item==contactChoices)
  if(contactChoices.isSelected(contactChoices.size()-1))
  {
   // A new picker screen is made on each pick; it returns through accept.
   session=new ItemListScreen("mm04",6,contactList,true);
   session.open(display,this);
  }
  if(item==addressChoices)
  if(addressChoices.isSelected(addressChoices.size()-1))
  {
   if(pickList==null)
    if(addressListClass!=null)
     try
     {
      ListProvider addrList=(ListProvider)addressListClass.newInstance();
      if(addrList!=null)
      {
       // getItems is read as a List, a Vector of names and a Vector of addresses; any failure
       // clears all three caches.
       Object[] objects=addrList.getItems();
       if(objects!=null)
        if(objects[0]!=null)
        {
         pickList=(List)objects[0];
         pickNames=(Vector)objects[1];
         pickAddresses=(Vector)objects[2];
         // Priority 13 on this list is the command commandAction reads the picks from.
         pickList.addCommand(new Command("\u041e\u041a",Command.SCREEN,13));
         pickList.addCommand(new Command(MailMan.getText("mi00"),Command.BACK,31));
        }
      }
     }
     catch(Throwable t0)
     {
      pickList=null;
      pickNames=null;
      pickAddresses=null;
     }

   if(pickList==null) return;
   // Earlier picks are cleared so that only the new selection is taken over.
   for(int i0=0;i0<pickList.size();i0++) pickList.setSelectedIndex(i0,false);
   display.setCurrent(pickList);
   pickList.setCommandListener(this);
  }
 }

 /**
 * <p>Shows the body length and text, formatted when the first signature option is checked
 */
 void refreshPreview()
 {
  boolean wrap=signatureChoices!=null?signatureChoices.isSelected(0):false;
  if(bodyText.length()>0)
  {
   String s0;
   if(wrap) s0=message.formatBody(bodyText);
   else s0=bodyText;
   // The count is the length of the shown text, e.g. an unformatted body "ab" gives the label,
   // ":2", a newline and "ab".
   bodyPreview.setText(MailMan.getText("ot14")+":"+s0.length()+'\n'+s0);
  }
  else bodyPreview.setText(MailMan.getText("ot15"));
 }

 public void show()
 {
  // Unchecking the picker entries lets the next check on them fire itemStateChanged again.
  if(contactChoices!=null) contactChoices.setSelectedIndex(contactChoices.size()-1,false);
  if(addressChoices!=null) addressChoices.setSelectedIndex(addressChoices.size()-1,false);
  session=null;
  display.setCurrent(this);
  setCommandListener(this);
  // Dropping the editor discards any unsaved body edits.
  bodyBox=null;
 }

 public void open(FakeDisplay display, ActionHandler handler)
 {
  this.display=display;
  this.handler=handler;
  show();
 }

 public void commandAction(Command c, Displayable d)
 {
  // Commands consumed by CalraRel are not handled here.
  if(CalraRel.previewCommandAction(this,c,d));
  else
  {
   if(c==null) return;
   int op=c.getPriority();
   // Signature commands span 150 to 149 plus the signature count; with 3 signatures op 151 puts
   // signature 1 into option 1 and checks it.
   if(op>=150&&op<MailMan.signatures.size()+150)
   {
    signatureChoices.set(1,MailMan.getSignature(op-150),null);
    signatureChoices.setSelectedIndex(1,true);
    return;
   }

   if(op==100||op==101)
   {
    // Back first asks for confirmation with codes 101 and 31; 101 then drops the message and
    // contacts and returns to the handler.
    if(op==100)
    {
     MailMan.showConfirm(this,null,101,31);
     return;
    }
    message=null;
    contactItems=null;
    session=null;
    contactList=null;
    handler.show();
    return;
   }

   // store the message; 9 also sends it right away
   if(op>=9&&op<=11)
   {
    int contactCount=0;
    // Only indices below contactItems.size() are counted, which skips the picker entry.
    for(int i0=0;i0<contactItems.size();i0++)
     if(contactChoices.isSelected(i0)) contactCount++;

    int addressCount=0;
    if(addressChoices!=null)
     for(int i0=0;i0<addressChoices.size()-1;i0++)
      if(addressChoices.isSelected(i0)) addressCount++;

    String to=toField.getString().trim();
    String subj=subjectField.getString().trim();
    String attach=extraField.getString().trim();

    // Since && binds tighter than ||, this fails when nothing is addressed at all, or whenever
    // isValidAddress rejects the typed address.
    if(contactCount==0&&to.length()<=0&&addressCount==0||!MailMan.isValidAddress(to))
    {
     MailMan.showMessage(null);
     return;
    }
    // The attachment must exist unless the operation is 11.
    if(attach.length()!=0&&op!=11&&!FileSystem.fileExists(attach)) MailMan.showMessage(MailMan.getText("e04"));
    else
    {
     message.toAddress=to;
     if(signatureChoices.isSelected(1))
      message.signature=signatureChoices.getString(1);
     else message.signature="";
     message.subject=subj;
     message.body=bodyText;
     message.attachment=attach;
     
     // addressIds and recipientList are rebuilt from the current selection.
     message.addressIds=null;
     message.recipientList="";
     if(contactCount>0)
     {
      message.addressIds=new long[contactCount];
      int added=0;
      for(int i0=0;i0<contactItems.size();i0++)
       if(contactChoices.isSelected(i0))
       {
        message.addressIds[added++]=((MailContact)contactItems.elementAt(i0)).timestamp;
        if(message.recipientList.length()>0) message.recipientList+=',';
        message.recipientList+=((MailContact)contactItems.elementAt(i0)).name;
       }
     }

     message.recipientNames=null;
     message.recipientAddresses=null;
     if(addressCount>0)
     {
      message.recipientNames=new Vector(addressCount);
      message.recipientAddresses=new Vector(addressCount);
      for(int i0=0;i0<addressChoices.size()-1;i0++)
       if(addressChoices.isSelected(i0))
       {
        String name=(String)recipientNames.elementAt(i0);
        message.recipientNames.addElement(name);
        message.recipientAddresses.addElement(recipientAddresses.elementAt(i0));
        if(message.recipientList.length()>0) message.recipientList+=',';
        message.recipientList+=name;
       }
     }

     message.sentTime=0;
     message.sendData=null;
     // Bits 0xff00 are cleared, then 0x1000 is set for formatting and 0x100 for operations 9 and
     // 10.
     message.flags&=~0xff00;
     
     if(signatureChoices!=null&&signatureChoices.isSelected(0)) message.flags|=0x1000;

     // A negative current time serves as the uid.
     message.uid=-System.currentTimeMillis();
     if(op<11) message.flags|=0x100;

     // sender, when set, receives the message instead of handler.
     ActionHandler receiver=sender!=null?sender:handler;
     boolean accept=receiver.accept(mode,message);
     
     if(accept)
      if(op==9)
      {
       try
       {
        // A receiver that is not an ItemListScreen makes the cast throw, and the error is shown. A
        // subclass passes the cast but fails isInstance, so outbox becomes null.
        ItemListScreen outbox=(ItemListScreen)receiver;
        try
        {
         Class cc=outbox.getClass();
         Object o=new ItemListScreen();
         if(cc.isInstance(o)) ;
         else outbox=null;
        }
        catch(Throwable t0)
        {
         outbox=null;
        }

        // screen to return to once sending is done
        ActionHandler backed=this;
        // With exitSendNow at its default 1 the send screen returns to handler; otherwise it
        // returns to this form.
        if(SettingEntry.getInt("exitSendNow",1)==1)
         backed=handler;
        new MailSyncForm(MailMan.getText("co00"),display,outbox,backed,true,message,contactList).startWorker();
       }
       catch(Throwable t0)
       {
        MailMan.showMessage("Error: "+t0.getMessage());
       }
      }
      else
      {
       // Storing without sending drops the message and contacts and returns to the handler.
       message=null;
       contactItems=null;
       session=null;
       contactList=null;
       handler.show();
      }
    }
    return;
   }
   if(op==1)
   {
    try
    {
     bodyBox=null;
     // The TextBox constructor throws when the body is longer than 4096, and the catch returns to
     // the form with the error. Editor commands are 30 keep, 33 back, 32 new line and 39 clear.
     bodyBox=new TextBox(MailMan.getText("ot17"),bodyText,4096,TextField.ANY);
     bodyBox.addCommand(new Command(MailMan.getText("mi04"),Command.OK,30));
     bodyBox.addCommand(new Command(MailMan.getText("mi00"),Command.BACK,33));
     bodyBox.addCommand(new Command(MailMan.getText("mi07"),Command.SCREEN,32));
     bodyBox.addCommand(new Command(MailMan.getText("mi06"),Command.SCREEN,39));
     display.setCurrent(bodyBox);
     bodyBox.setCommandListener(this);
    }
    catch(Throwable t0)
    {
     bodyBox=null;
     show();
     MailMan.showMessage(t0.getMessage());
    }
   }
   else if(op==33)
   {
    // leaving the body editor: ask before dropping changes
    if(!bodyBox.getString().equals(bodyText))
     MailMan.showConfirm(this,null,31,29);
    else show();
   }
   else if(op==29)
   {
    display.setCurrent(bodyBox);
    bodyBox.setCommandListener(this);
   }
   else if(op==31)
   {
    show();
   }
   else if(op==12||op==15)
   {
    Picker picker=Picker.getInstance();
    if(op==15)
    {
     // Priority 15 is the picker's result code from the call at 488, and 31 its cancel code.
     extraField.setMaxSize(picker.selectedPath.length()+64);
     extraField.setString(picker.selectedPath);
     show();
    }
    else picker.show(this,31,15,false,display,null);
   }
   else if(op==32)
   {
    // Inserts a line break at the caret.
    bodyBox.insert("\n",bodyBox.getCaretPosition());
   }
   else if(op==39)
   {
    bodyBox.setString("");
   }
   else if(op==30)
   {
    bodyText=bodyBox.getString();
    refreshPreview();
    show();
   }
   else if(op==13&&pickList!=null&&addressChoices!=null)
   {
    // take over the addresses picked in the address list
    for(int psize=pickList.size(),i0=0;i0<psize;i0++)
     if(pickList.isSelected(i0))
     {
      // pickNames supplies the shown name and pickAddresses the address. An address already listed
      // gets its name replaced and is reselected; a new one is inserted before the picker entry.
      Object to=pickNames.elementAt(i0);
      String address=(String)pickAddresses.elementAt(i0);
      int height=recipientNames.size();
      int i1;
      // Leaves i1 equal to height when the address is not yet listed.
      for(i1=0;i1<height;i1++)
      {
       String handledAddress=(String)recipientAddresses.elementAt(i1);
       if(handledAddress.equals(address))
       {
        recipientNames.setElementAt(to,i1);
        addressChoices.setSelectedIndex(i1,true);
        break;
       }
      }
      if(i1==height)
      {
       recipientNames.addElement(to);
       recipientAddresses.addElement(address);
       // Inserting at height keeps the picker entry last.
       addressChoices.insert(height,
        to.toString()+' '+address
        ,null);
       addressChoices.setSelectedIndex(height,true);
      }
     }

    show();
   }
  }
 }

 /**
  * Repeats the static initializer.
  */
 public static void staticClinitSuperClone()
 {
  CalraRel.classLoaded("eb");
  pickList=null;
 }

 /**
  * Clears the shared picker, so the next address pick builds it again.
  */
 public static void staticSuperCleaningRoutine()
 {
  pickList=null;
  pickNames=null;
  pickAddresses=null;
 }
}
