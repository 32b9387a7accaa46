/*
 * Edits one AccountSettings record through a menu of five sections, where each section opens its
 * own form. The constructor copies every setting into working fields. When a section is chosen,
 * its form is built from those fields. When the form's back command arrives, its values are read
 * back into the fields, checked and clamped, and the menu returns. Commands are told apart by
 * priority: 1 writes all working fields into the account and hands it on, 100 compares the fields
 * with the account and asks before dropping changes, and 10 to 14 close a section. open must run
 * before anything is shown, since show and commandAction use the display it stores.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import calrarel.FakeDisplay;
import calrarel.CalraRel;

/**
 * The list is itself the section menu, and it is also the command listener of the menu and of
 * every section form, so one commandAction serves both screens.
 */
class AccountEditor extends List implements CommandListener, ActionHandler {
    static {
        // Reports this class to CalraRel under the tag "ee" when the class is initialized.
        CalraRel.classLoaded("ee");
    }

    FakeDisplay display;
    ActionHandler resultListener;
    /**
     * accountIndex is passed back unchanged to resultListener.accept when the account is saved.
     */
    int accountIndex;
    AccountSettings account;
    /**
     * The fields from here down to startFlags are working copies of the account's settings. Only
     * the cmdId 1 branch writes them into the account, so leaving through 101 discards every edit.
     */
    String name, email, popLogin, password, popHost;
    int port;
    String server;
    int serverPort;
    int authMode;
    String smtpLogin, smtpPassword;
    long listOrder;
    int sizeLimit, wholeIfUnder;
    boolean keepOnServer, fetchWhole, checkAccount;
    String signature;
    int chunkDelay, maxMessages;
    boolean askBeforeFetch, useSsl, secure;
    int popSslPort, smtpSslPort;
    int topLines;
    boolean fetchTopLines;
    /**
     * Bit 1 makes the first show open the fetch section directly, and it is cleared after use. Bit
     * 2 marks a flow where closing the fetch section saves at once and navigator, not
     * resultListener, takes over afterwards.
     */
    int startFlags;
    MailSyncForm navigator;
    /**
     * This is the section form on screen. The cmdId 10 to 14 branches read its items by index, so
     * each branch assumes this is the form built for its own section.
     */
    Form form;

    public AccountEditor(MailItem account, int accountIndex, int startFlags) {
        // IMPLICIT means that choosing a row delivers List.SELECT_COMMAND to commandAction, which
        // then opens that row's section.
        super(MailMan.getText("mm05"), List.IMPLICIT);
        this.account = (AccountSettings)account;
        this.accountIndex = accountIndex;
        this.startFlags = startFlags;

        // The priorities 1 and 100 double as command ids in commandAction: 1 saves and 100 leaves.
        addCommand(new Command(MailMan.getText("mi04"), Command.OK, 1));
        addCommand(new Command(MailMan.getText("mi00"), Command.BACK, 100));

        // The row order 0 to 4 must match the switch cases that build each section form.
        append(MailMan.getText("ms00"), null);
        append(MailMan.getText("ms01"), null);
        append(MailMan.getText("ms02"), null);
        append(MailMan.getText("ms03"), null);
        append(MailMan.getText("ms04"), null);

        name = this.account.senderName;
        email = this.account.email;
        popLogin = this.account.popLogin;
        password = this.account.popPassword;
        popHost = this.account.popHost;
        port = this.account.popPort;
        server = this.account.smtpHost;
        serverPort = this.account.smtpPort;
        authMode = this.account.smtpAuthMode;
        smtpLogin = this.account.smtpLogin;
        smtpPassword = this.account.smtpPassword;
        fetchWhole = this.account.fetchWhole;
        keepOnServer = this.account.keepOnServer;
        sizeLimit = this.account.maxMessageSize;
        wholeIfUnder = this.account.wholeIfUnder;
        signature = this.account.signature;
        chunkDelay = this.account.chunkDelay;
        maxMessages = this.account.maxMessages;
        askBeforeFetch = this.account.askBeforeFetch;
        popSslPort = this.account.popSslPort;
        smtpSslPort = this.account.smtpSslPort;
        useSsl = this.account.popSsl;
        secure = this.account.smtpSsl;
        listOrder = this.account.uid;
        // Values above 1000 are folded to their last three digits, e.g. uid 12345 becomes 345,
        // while 1000 itself is kept.
        if (listOrder > 1000)
            listOrder %= 1000;
        topLines = this.account.topLines;
        fetchTopLines = this.account.fetchTopLines;
        // Bit 0x100 of the account's flags is edited as the checkAccount checkbox, and on save it
        // is written back without touching the other bits.
        checkAccount = (this.account.flags & 0x100) != 0;
    }

    Item applyLayout(Item item) {
        // setLayout and the layout constants exist only from MIDP 2, so on older devices the item
        // is returned unchanged.
        if (MailMan.midpVersion > 1)
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        return item;
    }

    public void show() {
        // With bit 1 set the menu is skipped: row 3 is selected and a select is simulated, so the
        // fetch form appears without the list ever becoming current. Clearing the bit first makes
        // every later call show the list.
        if ((startFlags & 1) != 0) {
            startFlags &= ~1;
            setSelectedIndex(3, true);
            commandAction(List.SELECT_COMMAND, null);
        } else {
            display.setCurrent(this);
            setCommandListener(this);
        }
    }

    public void open(FakeDisplay display, ActionHandler resultListener) {
        this.display = display;
        this.resultListener = resultListener;
        show();
    }

    public boolean accept(int index, MailItem item) {
        // Always returns false, whatever index or item is offered.
        return false;
    }

    public void commandAction(Command command, Displayable displayable) {
        // CalraRel gets the first look at every command; a true result means it was handled there.
        if (!CalraRel.previewCommandAction(this, command, displayable)) {
            // Commands are identified by priority rather than by object, so the section back
            // commands created below are recognised only by the number they carry.
            int cmdId = command.getPriority();

            if (command == List.SELECT_COMMAND) {
                // Cleared first, so a selected index outside 0 to 4 leaves form null and the
                // method returns below without changing screens.
                form = null;
                int selected = getSelectedIndex();

                switch (selected) {
                    case 0:
                        form = new Form(MailMan.getText("ms00"));
                        form.append(new TextField(MailMan.getText("ms05"), name, 32, TextField.ANY));
                        form.append(new TextField("E-mail", email, 64, TextField.EMAILADDR));
                        form.append(new TextField(MailMan.getText("ms06"), signature, 256, TextField.ANY));
                        break;

                    case 1:
                        form = new Form(MailMan.getText("ms01"));
                        // The items land at indices 0 to 6 in this order: login, password, host,
                        // port, SSL box, SSL port and check box. The cmdId 11 branch reads them
                        // back at those indices.
                        form.append(new TextField(MailMan.getText("ms07"), popLogin, 64, TextField.ANY));
                        form.append(new TextField(MailMan.getText("ms08"), password, 64, TextField.PASSWORD));
                        form.append(new TextField(MailMan.getText("ms09"), popHost, 64, TextField.ANY));
                        form.append(new TextField(MailMan.getText("ms10"), Integer.toString(port), 10, TextField.NUMERIC));

                        // A MULTIPLE group with one entry acts as a checkbox, and its entry 0
                        // holds the flag.
                        ChoiceGroup sslChoice = new ChoiceGroup("SSL:", ChoiceGroup.MULTIPLE);
                        sslChoice.insert(0, MailMan.getText("ms11"), null);
                        sslChoice.setSelectedIndex(0, useSsl);
                        form.append(sslChoice);

                        form.append(new TextField(MailMan.getText("ms14"), Integer.toString(popSslPort), 10, TextField.NUMERIC));

                        ChoiceGroup checkChoice = new ChoiceGroup(MailMan.getText("ms12"), ChoiceGroup.MULTIPLE);
                        checkChoice.insert(0, MailMan.getText("ms13"), null);
                        checkChoice.setSelectedIndex(0, checkAccount);
                        form.append(checkChoice);
                        break;

                    case 2:
                        form = new Form(MailMan.getText("ms02"));
                        // Indices 0 to 6 here are server, port, SSL box, SSL port, auth mode,
                        // login and password, matching the order in which the cmdId 12 branch
                        // reads them.
                        form.append(new TextField(MailMan.getText("ms15"), server, 64, TextField.ANY));
                        form.append(new TextField(MailMan.getText("ms10"), Integer.toString(serverPort), 10, TextField.NUMERIC));

                        ChoiceGroup smtpSslChoice = new ChoiceGroup("SSL:", ChoiceGroup.MULTIPLE);
                        smtpSslChoice.insert(0, MailMan.getText("ms11"), null);
                        smtpSslChoice.setSelectedIndex(0, secure);
                        form.append(smtpSslChoice);

                        form.append(new TextField(MailMan.getText("ms14"), Integer.toString(smtpSslPort), 10, TextField.NUMERIC));

                        ChoiceGroup authChoice = new ChoiceGroup(MailMan.getText("ms16"), ChoiceGroup.EXCLUSIVE);
                        authChoice.insert(0, MailMan.getText("ms17"), null);
                        authChoice.insert(1, MailMan.getText("ms18"), null);
                        authChoice.insert(2, MailMan.getText("ms19"), null);
                        authChoice.insert(3, MailMan.getText("ms20"), null);
                        // authMode must be 0 to 3, one of the four entries; otherwise
                        // setSelectedIndex throws IndexOutOfBoundsException.
                        authChoice.setSelectedIndex(authMode, true);
                        form.append(authChoice);

                        form.append(new TextField(MailMan.getText("ms21"), smtpLogin, 64, TextField.ANY));
                        form.append(new TextField(MailMan.getText("ms22"), smtpPassword, 64, TextField.PASSWORD));
                        break;

                    case 3:
                        form = new Form(MailMan.getText("ms03"));

                        ChoiceGroup fetchChoice = new ChoiceGroup(MailMan.getText("ms23"), ChoiceGroup.EXCLUSIVE);
                        fetchChoice.insert(0, MailMan.getText("ms24"), null);
                        fetchChoice.insert(1, MailMan.getText("ms25"), null);
                        fetchChoice.insert(2, MailMan.getText("ms26"), null);

                        // fetchWhole wins if both flags are set. On save, the exclusive group
                        // lets at most one of them come back true.
                        if (fetchWhole)
                            fetchChoice.setSelectedIndex(1, true);
                        else if (fetchTopLines)
                            fetchChoice.setSelectedIndex(2, true);
                        else
                            fetchChoice.setSelectedIndex(0, true);
                        form.append(fetchChoice);

                        form.append(new TextField(MailMan.getText("ms27"), Integer.toString(topLines), 10, TextField.NUMERIC));

                        ChoiceGroup copyChoice = new ChoiceGroup(MailMan.getText("ms28"), ChoiceGroup.MULTIPLE);
                        copyChoice.insert(0, MailMan.getText("ms29"), null);
                        copyChoice.setSelectedIndex(0, keepOnServer);
                        form.append(copyChoice);

                        // form.append(String) adds a StringItem, so every text here takes an
                        // index. The items end up at 0 fetchChoice, 1 topLines, 2 copyChoice, 4
                        // sizeLimit, 7 wholeIfUnder and 10 maxMessages, and the cmdId 13 branch reads
                        // those indices.
                        form.append(MailMan.getText("ms30"));
                        form.append(new TextField("", Integer.toString(sizeLimit), 10, TextField.NUMERIC));
                        form.append(applyLayout(new StringItem(null, MailMan.getText("ms31"))));
                        form.append(MailMan.getText("ms32"));
                        form.append(new TextField("", Integer.toString(wholeIfUnder), 10, TextField.NUMERIC));
                        form.append(applyLayout(new StringItem(null, MailMan.getText("ms33"))));
                        form.append(MailMan.getText("ms34"));
                        form.append(applyLayout(new TextField("", Integer.toString(maxMessages), 10, TextField.NUMERIC)));
                        form.append(MailMan.getText("ms35"));
                        break;

                    case 4:
                        form = new Form(MailMan.getText("ms04"));

                        ChoiceGroup askChoice = new ChoiceGroup(MailMan.getText("ms36"), ChoiceGroup.MULTIPLE);
                        askChoice.insert(0, MailMan.getText("ms37"), null);
                        askChoice.setSelectedIndex(0, askBeforeFetch);
                        form.append(askChoice);

                        form.append(new TextField(MailMan.getText("ms38"), Integer.toString(chunkDelay), 10, TextField.NUMERIC));
                        form.append(MailMan.getText("ms39"));
                        form.append(new TextField(MailMan.getText("ms40"), Long.toString(listOrder), 10, TextField.NUMERIC));
                        break;
                }

                if (form == null) {
                    return;
                }

                // The section form's command carries the section index plus 10 as its priority
                form.addCommand(new Command(MailMan.getText("mi00"), Command.BACK, selected + 10));
                display.setCurrent(form);
                // The form reports to this same listener, so its back command comes back here as
                // cmdId 10 to 14; for example, the POP section on row 1 sends 11.
                form.setCommandListener(this);
                return;
            } else if (cmdId == 10) {
                // The working fields are overwritten before validation, so a rejected entry still
                // replaces the old values, and the later BACK comparison sees it as a change.
                name = ((TextField)form.get(0)).getString().trim();
                email = ((TextField)form.get(1)).getString().trim();
                signature = ((TextField)form.get(2)).getString().trim();

                // An empty or invalid address falls through every later test to the final else,
                // which calls MailMan.showMessage and leaves this form on screen.
                if (email.length() > 0 && MailMan.isValidEmail(email)) {
                    show();
                    return;
                }
            } else if (cmdId == 11) {
                popLogin = ((TextField)form.get(0)).getString().trim();
                password = ((TextField)form.get(1)).getString().trim();
                popHost = ((TextField)form.get(2)).getString().trim();
                try {
                    // A NUMERIC field may be empty or hold a minus sign. Empty text throws here,
                    // while a negative number parses and is turned away by the positivity test
                    // below.
                    port = Integer.parseInt(((TextField)form.get(3)).getString());
                    useSsl = ((ChoiceGroup)form.get(4)).isSelected(0);
                    popSslPort = Integer.parseInt(((TextField)form.get(5)).getString());
                } catch (NumberFormatException e) {
                    // An empty or too long number is refused with the alert, the form still shown.
                    MailMan.showMessage(null);
                    return;
                }
                // This is read after the try, so if parsing fails checkAccount keeps its old
                // value, while the text fields above have already been updated.
                checkAccount = ((ChoiceGroup)form.get(6)).isSelected(0);

                // The host must be non-empty and both ports positive; for example, port 0 falls
                // through to the message.
                if (popHost.length() > 0 && port > 0 && popSslPort > 0) {
                    show();
                    return;
                }
            } else if (cmdId == 12) {
                server = ((TextField)form.get(0)).getString().trim();
                try {
                    serverPort = Integer.parseInt(((TextField)form.get(1)).getString());
                    secure = ((ChoiceGroup)form.get(2)).isSelected(0);
                    smtpSslPort = Integer.parseInt(((TextField)form.get(3)).getString());
                } catch (NumberFormatException e) {
                    MailMan.showMessage(null);
                    return;
                }
                // getSelectedIndex gives -1 when no entry is selected, and the authMode >= 0 test
                // turns that away.
                authMode = ((ChoiceGroup)form.get(4)).getSelectedIndex();
                smtpLogin = ((TextField)form.get(5)).getString().trim();
                smtpPassword = ((TextField)form.get(6)).getString().trim();

                if (server.length() > 0 && serverPort > 0 && smtpSslPort > 0 && authMode >= 0) {
                    show();
                    return;
                }
            } else if (cmdId == 13) {
                // Both flags come from one exclusive group: entry 0 leaves both false, entry 1
                // sets only fetchWhole, and entry 2 sets only fetchTopLines.
                fetchWhole = ((ChoiceGroup)form.get(0)).isSelected(1);
                fetchTopLines = ((ChoiceGroup)form.get(0)).isSelected(2);
                try {
                    topLines = Integer.parseInt(((TextField)form.get(1)).getString());
                    keepOnServer = ((ChoiceGroup)form.get(2)).isSelected(0);
                    sizeLimit = Integer.parseInt(((TextField)form.get(4)).getString());
                    wholeIfUnder = Integer.parseInt(((TextField)form.get(7)).getString());
                    maxMessages = Integer.parseInt(((TextField)form.get(10)).getString());
                } catch (NumberFormatException e) {
                    MailMan.showMessage(null);
                    return;
                }

                // topLines is clamped to 0..100, e.g. 250 becomes 100 and -5 becomes 0.
                if (topLines < 0)
                    topLines = 0;
                else if (topLines > 100)
                    topLines = 100;

                // sizeLimit is raised first so the split cap uses the final value, e.g. sizeLimit
                // 500 and wholeIfUnder 2000 both end up 1300.
                if (sizeLimit < 1300)
                    sizeLimit = 1300;
                if (wholeIfUnder > sizeLimit)
                    wholeIfUnder = sizeLimit;

                // Without bit 2 the menu returns. With it, cmdId becomes 1 and the save branch
                // below runs at once, so the fetch section is the last step of that flow.
                if ((startFlags & 2) == 0) {
                    show();
                    return;
                }
                cmdId = 1;
            } else if (cmdId == 14) {
                askBeforeFetch = ((ChoiceGroup)form.get(0)).isSelected(0);
                try {
                    chunkDelay = Integer.parseInt(((TextField)form.get(1)).getString());
                    // This is index 3 because the ms39 text at index 2 is a StringItem. Only chunkDelay is
                    // clamped here; listOrder is stored as typed.
                    listOrder = Long.parseLong(((TextField)form.get(3)).getString());
                } catch (NumberFormatException e) {
                    MailMan.showMessage(null);
                    return;
                }

                // chunkDelay is clamped to 0..10000, e.g. 20000 becomes 10000 and -1 becomes 0.
                if (chunkDelay < 0)
                    chunkDelay = 0;
                else if (chunkDelay > 10000)
                    chunkDelay = 10000;

                // This section has no further checks, so it always returns to the menu once both
                // numbers parse.
                show();
                return;
            }

            if (cmdId == 1) {
                // createdTime is stamped only on the first save, while it is still 0, and later
                // saves keep it.
                if (account.createdTime == 0L) {
                    account.createdTime = System.currentTimeMillis();
                }

                account.senderName = name;
                account.email = email;
                account.popLogin = popLogin;
                account.popPassword = password;
                account.popHost = popHost;
                account.popPort = port;
                account.smtpHost = server;
                account.smtpPort = serverPort;
                account.smtpAuthMode = authMode;
                account.smtpLogin = smtpLogin;
                account.smtpPassword = smtpPassword;
                account.fetchWhole = fetchWhole;
                account.keepOnServer = keepOnServer;
                account.maxMessageSize = sizeLimit;
                account.wholeIfUnder = wholeIfUnder;
                account.signature = signature;
                account.flags &= ~0x100;

                if (checkAccount)
                    account.flags |= 0x100;

                account.chunkDelay = chunkDelay;
                account.maxMessages = maxMessages;
                account.askBeforeFetch = askBeforeFetch;
                account.popSslPort = popSslPort;
                account.smtpSslPort = smtpSslPort;
                account.popSsl = useSsl;
                account.smtpSsl = secure;
                account.topLines = topLines;
                account.fetchTopLines = fetchTopLines;
                // listOrder becomes the account's uid, the value RecordManager.insert orders items
                // by when its sortMode is 0.
                account.uid = listOrder;

                // With bit 2 set, control passes to navigator. Otherwise resultListener receives
                // the edited account with its index and is shown. In both cases account is set to
                // null, so the editor is finished after a save.
                if ((startFlags & 2) != 0) {
                    navigator.showForm(0);
                    account = null;
                } else {
                    resultListener.accept(accountIndex, account);
                    resultListener.show();
                    account = null;
                }
                return;
            }

            if (cmdId == 100) {
                // Every working field is compared with the account. If all are equal, no question
                // is asked and the editor exits as 101; any difference asks first. The account's
                // strings must be non-null, since equals is called on them.
                if (account.senderName.equals(name) && account.email.equals(email) && account.popLogin.equals(popLogin) && account.popPassword.equals(password) && account.popHost.equals(popHost) && account.popPort == port && account.smtpHost.equals(server) && account.smtpPort == serverPort && account.smtpAuthMode == authMode && account.smtpLogin.equals(smtpLogin) && account.smtpPassword.equals(smtpPassword) && account.fetchWhole == fetchWhole && account.keepOnServer == keepOnServer && account.maxMessageSize == sizeLimit && account.wholeIfUnder == wholeIfUnder && account.signature.equals(signature) && account.chunkDelay == chunkDelay && account.maxMessages == maxMessages && account.askBeforeFetch == askBeforeFetch && account.popSslPort == popSslPort && account.smtpSslPort == smtpSslPort && account.popSsl == useSsl && account.smtpSsl == secure && account.uid == listOrder && account.topLines == topLines && account.fetchTopLines == fetchTopLines && checkAccount == ((account.flags & 0x100) != 0)) {
                    cmdId = 101;
                } else {
                    // The values 101 and 20 passed here are ids handled below: 101 leaves without
                    // saving and 20 shows the menu again.
                    MailMan.showConfirm(this, null, 101, 20);
                    return;
                }
            }

            if (cmdId == 20) {
                show();
            } else if (cmdId == 101) {
                // Leaving drops the reference to the account along with the working copies, and
                // the account keeps the values it had before editing.
                if ((startFlags & 2) != 0) {
                    navigator.showForm(0);
                    account = null;
                } else {
                    resultListener.show();
                    account = null;
                }
            } else {
                // Reached by any id not handled above, including a failed check in the 10, 11 or
                // 12 branch; the form on screen stays current.
                MailMan.showMessage(null);
            }
        }
    }

    /**
     * Repeats the static initializer's CalraRel registration.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ee");
    }

    /**
     * Does nothing; this class keeps no static fields to clear.
     */
    public static void staticSuperCleaningRoutine() {}
}
